/*
 * Value holder pairing a reading's timestamp in epoch milliseconds with its humidity percentage.
 * Equality and the hash use only the timestamp, so two readings taken at the same instant compare
 * equal whatever their humidity.
 */
package com.vallalor.tti.graph;

public class MoistureReading{
    long timestamp;
    float humidity;

    public MoistureReading(long timestamp, float humidity) {
        this.timestamp = timestamp;
        this.humidity = humidity;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (MoistureReading.class != o.getClass())
            return false;
        MoistureReading other = (MoistureReading) o;

        return this.timestamp == other.timestamp;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result =1;
        result = prime * result + (int) (timestamp ^  (timestamp >>> 32) );
        return result;
    }

}
