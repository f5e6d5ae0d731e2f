package com.vallalor.tti.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.vallalor.tti.callback.CompletionListener;
import com.vallalor.tti.tools.headphone.wave.FftFrame;
import com.vallalor.tti.tools.headphone.wave.WaveRenderer;
import com.vallalor.tti.tools.headphone.wave.Waveform;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class VallalorVisualizationView extends View {

    private byte[] waveData;
    private byte[] fftData;
    boolean clearPending = false;

    private Set<WaveRenderer> renderers;
    private Visualizer visualizer;
    private CompletionListener playbackCallback = null;

    private final Rect bounds = new Rect();
    Bitmap buffer;
    Canvas bufferCanvas;

    private final Paint flashPaint = new Paint();
    private final Paint overlayPaint = new Paint();

    public VallalorVisualizationView(Context context) {
        this(context, null, 0);
        // Every constructor requires the Context to implement CompletionListener; otherwise the
        // cast throws ClassCastException.
        playbackCallback = (CompletionListener) context;
    }

    public VallalorVisualizationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        playbackCallback = (CompletionListener) context;
    }

    public VallalorVisualizationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        resetState();

        playbackCallback = (CompletionListener) context;
    }

    private void resetState() {
        waveData = null;
        fftData = null;

        flashPaint.setColor(Color.RED);
        overlayPaint.setColor(Color.RED);
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        renderers = new HashSet<WaveRenderer>();
    }

    /**
     * Add a renderer to the class.
     *
     * @param renderer The renderer to add
     */
    public void addRenderer(WaveRenderer renderer) {
        if (renderer != null) {
            renderers.add(renderer);
        }
    }

    /**
     * Clear the list of renderers.
     */
    public void clearRenderers() {
        renderers.clear();
    }

    /**
     * Link to a mediaplayer to read waveform and FFT data.
     *
     * @param player The media player with which to link
     */
    public void linkMediaPlayer(MediaPlayer player) {
        Objects.requireNonNull(player, "Cannot link to null MediaPlayer");

        // Release the Visualizer of an earlier player, then create one attached to this player.
        if (visualizer != null) {
            visualizer.release();
        }
        visualizer = new Visualizer(player.getAudioSessionId());
        // Capture size may only be changed while the Visualizer is disabled, so it is turned off
        // before configuring and on again afterwards.
        visualizer.setEnabled(false);
        // Index 1 of getCaptureSizeRange is the largest capture size the device supports.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {

            @Override
            public void onWaveFormDataCapture(Visualizer vis, byte[] data,
                                              int samplingRate) {
                setWaveData(data);
            }

            @Override
            public void onFftDataCapture(Visualizer vis, byte[] data,
                                         int samplingRate) {
                setFftData(data);
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);
        visualizer.setEnabled(true);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Capture stops when playback ends, before the host is notified through
                // CompletionListener.
                visualizer.setEnabled(false);
                playbackCallback.onComplete();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    public void setWaveData(byte[] waveData) {
        this.waveData = waveData;
        invalidate();
    }

    public void setFftData(byte[] fftData) {
        this.fftData = fftData;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Get the size of the view and set that as a boundary for renderers
        bounds.set(0, 0, getWidth(), getHeight());

        // The buffer is sized on the first draw and never recreated, so it does not follow later
        // size changes.
        if (buffer == null) {
            buffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        if (bufferCanvas == null) {
            bufferCanvas = new Canvas(buffer);
        }

        if (waveData != null) {
            Waveform waveform = new Waveform(waveData);
            // The buffer is cleared once, so every renderer's waveform stays. FFT output below is
            // layered on top without clearing.
            bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            for (WaveRenderer renderer : renderers) {
                renderer.renderWave(bufferCanvas, waveform, bounds);
            }
        }

        if (fftData != null) {
            FftFrame fft = new FftFrame(fftData);
            for (WaveRenderer renderer : renderers) {
                renderer.renderSpectrum(bufferCanvas, fft, bounds);
            }
        }

        // Tint the buffer with the overlay paint
        bufferCanvas.drawPaint(overlayPaint);

        // If the clearPending flag is TRUE, flash the screen
        // By drawing over everything with a solid red
        if (clearPending) {
            clearPending = false;
            bufferCanvas.drawPaint(flashPaint);
        }

        canvas.drawBitmap(buffer, new Matrix(), null);
        // Invalidating inside onDraw schedules another frame at once, so the view redraws
        // continuously even when no new capture data arrives.
        invalidate();


    }
}
