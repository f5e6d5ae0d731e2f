/*
 * Holds one block of waveform bytes for a renderer to draw; the array is stored by reference.
 */
package com.vallalor.tti.tools.headphone.wave;

public class Waveform {

    public byte[] samples;

    public Waveform(byte[] samples) {
        this.samples = samples;
    }
}
