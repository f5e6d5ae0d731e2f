/*
 * Draws a waveform as connected line segments and switches to the peak paint on frames whose mean
 * level beats a slowly decaying earlier peak. Spectrum drawing does nothing.
 */
package com.vallalor.tti.tools.headphone.wave;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class WaveformRenderer extends WaveRenderer {

    private final Paint linePaint;
    private final Paint peakPaint;

    private final boolean clearBeforeDraw;

    private float lastPeak;

    public WaveformRenderer(Paint linePaint, Paint peakPaint, boolean clearBeforeDraw) {
        this.linePaint = linePaint;
        this.peakPaint = peakPaint;
        this.clearBeforeDraw = clearBeforeDraw;
    }

    private void resetColor() {
        linePaint.setColor(Color.RED);
    }

    @Override
    public void drawWave(Canvas canvas, Waveform waveform, Rect inset) {
        if (clearBeforeDraw) {
            resetColor();
        }

        for (int i = 0; i < waveform.samples.length - 1; i++) {

            // Each segment joins sample i to sample i+1 in integer pixels, so 4 samples across 300
            // px put x at 0, 100, 200 and 300. For y, a sample of -64 recentres to 64, and with a
            // height of 300 it lands at 150 + 64*100/128 = 200.
            waveVertices[i * 4] = 1 * inset.width() * i / (waveform.samples.length - 1);
            waveVertices[i * 4 + 1] = inset.height() / 2 + ((byte) (waveform.samples[i] + 128)) * (inset.height() / 3) / 128;
            waveVertices[i * 4 + 2] = 1 * inset.width() * (i + 1) / (waveform.samples.length - 1);
            waveVertices[i * 4 + 3] = inset.height() / 2 + ((byte) (waveform.samples[i + 1] + 128)) * (inset.height() / 3) / 128;
        }

        // Mean absolute recentred sample divided by 128, which gives roughly 0 (silence) to 1.
        float peak = 0;
        for (int i = 0; i < waveform.samples.length - 1; i++) {
            peak += Math.abs((byte) (waveform.samples[i] + 128));
        }

        peak /= (waveform.samples.length * 128);

        if (peak > lastPeak) {
            lastPeak = peak;
            canvas.drawLines(waveVertices, 0, (waveform.samples.length - 1) * 4, peakPaint);
        } else {
            // A quieter frame lowers the reference by 1%, so after a loud burst the peak paint
            // returns once a frame exceeds the decayed level.
            lastPeak *= 0.99;
            canvas.drawLines(waveVertices, 0, (waveform.samples.length - 1) * 4, linePaint);
        }
    }
    @Override
    public void drawSpectrum(Canvas canvas, FftFrame fftFrame, Rect inset) {

    }
}
