package com.vallalor.tti

/**
 * One tool cell of the menu grid: its icon, its label and whether it is the selected tool.
 */
class MeasurementState {

    var labelRes = 0

    var iconRes = 0

    var isSelected = false
}
