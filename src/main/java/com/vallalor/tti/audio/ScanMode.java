package com.vallalor.tti.audio;

/**
 * What the tone played to a headset tool asks for: IDENTIFY makes the tool send its mode, READ
 * makes it send readings.
 */
public enum ScanMode {
    /**
     * DataBank starts in IDENTIFY, and unplugging returns it there.
     */
    IDENTIFY,
    READ
}
