/*
 * Holds one frame of FFT bytes; the array is stored by reference.
 */
package com.vallalor.tti.tools.headphone.wave;

public class FftFrame {

    public byte[] data;

    public FftFrame(byte[] data) {
        this.data = data;
    }
}
