package com.vallalor.tti.tools.headphone.wave;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Defines how to draw a waveform and a spectrum.
 * <p>
 * The vertex buffers are grown to four entries per sample before the
 * subclass's drawWave / drawSpectrum is called.
 */
public abstract class WaveRenderer {

    protected float[] waveVertices;
    protected float[] spectrumVertices;

    public final void renderWave(Canvas canvas, Waveform waveform, Rect rect) {
        // The buffer only grows and is reused across frames, so it can be longer than the current
        // frame.
        if (waveVertices == null || waveVertices.length < waveform.samples.length * 4) {
            waveVertices = new float[waveform.samples.length * 4];
        }

        drawWave(canvas, waveform, rect);
    }

    public final void renderSpectrum(Canvas canvas, FftFrame fft, Rect rect) {
        if (spectrumVertices == null || spectrumVertices.length < fft.data.length * 4) {
            spectrumVertices = new float[fft.data.length * 4];
        }

        drawSpectrum(canvas, fft, rect);
    }

    public abstract void drawWave(Canvas canvas, Waveform waveform, Rect inset);

    public abstract void drawSpectrum(Canvas canvas, FftFrame fftFrame, Rect inset);
}
