package com.vallalor.tti

/**
 * Holds the last reading, a running count and a validity flag for one measurement.
 */
class MeasurementState {

    var lastValue = 0

    var count = 0

    var isValid = false
}
