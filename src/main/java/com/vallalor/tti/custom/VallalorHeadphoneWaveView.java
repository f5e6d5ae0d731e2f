/*
 * Draws one red waveform of 16-bit audio samples scaled to the view's size. setSampleCount defines
 * the sample space, onSizeChanged defines the pixel space and creates the path and paint, and
 * setSamples maps each sample to pixels and rebuilds the path that draw paints. setSampleCount
 * must be called before setSamples, because mapping reads both bounds.
 */
package com.vallalor.tti.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class VallalorHeadphoneWaveView extends View {

    public VallalorHeadphoneWaveView(Context context) {
        super(context);
    }

    public VallalorHeadphoneWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VallalorHeadphoneWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private WaveBounds sampleBounds;
    private WaveBounds viewBounds;

    private Path wavePath;
    private Paint wavePaint;

    public static class Range {
        public float min;
        public float max;

        public Range(float min, float max) {
            this.min = min;
            this.max = max;
        }

        public float length() {
            return max - min;
        }

        @Override
        public String toString() {
            return "min:" + min + "\tmax:" + max;
        }
    }

    /**
     * Linear map from src to dest: with dest 0..400 and src 0..100, value 25 gives 400*(25/100)+0
     * = 100. A reversed src range flips the direction, and a zero-length dest throws.
     */
    private static float scaleValue(Range dest, Range src, float value)
    {
        if (dest.length() == 0) {
            throw new IllegalArgumentException("Destination bound length is zero");
        } else {
            return dest.length() * ((value - (src.min))/(src.length())) + (dest.min);
        }
    }

    private static void mapPoint(PointF orig, WaveBounds origWci, WaveBounds dstWci, PointF out)
    {
        float destX = scaleValue(dstWci.xRange, origWci.xRange, orig.x);
        float destY = scaleValue(dstWci.yRange, origWci.yRange, orig.y);

        out.set(destX, destY);
    }

    private void buildPath(short[] samples, int len, Path outPath){
        outPath.reset();
        PointF tmpPointF = new PointF();
        PointF tmpPointF2 = new PointF();




        for (int i = 0; i < len; i++) {
            tmpPointF.x = i;
            tmpPointF.y = samples[i];

            // The first and last points are pinned to sample value 0 at x 0 and x len, so the line
            // starts and ends on the centre line.
            if (i == 0) {

                    tmpPointF.x = 0;
                    tmpPointF.y = 0;


            } else if (i == len - 1) {

                    tmpPointF.x = len;
                    tmpPointF.y = 0;


            }
            mapPoint(tmpPointF, sampleBounds, viewBounds, tmpPointF2);

            // build a path out of the list of points
            if (i == 0) {
                outPath.moveTo(tmpPointF2.x, tmpPointF2.y);
            } else if (i == len - 1) {
                // Path.setLastPoint moves the point added in the previous step to these
                // coordinates instead of adding a new segment.
                outPath.setLastPoint(tmpPointF2.x, tmpPointF2.y);
            } else {
                outPath.lineTo(tmpPointF2.x, tmpPointF2.y);
            }
        }
    }

    /**
     * Synchronized with draw so the path is not rebuilt while it is painted; postInvalidate allows
     * calls from a non-UI thread. Before the first size change there is no path and the samples
     * are dropped.
     */
    public synchronized void setSamples(short[] samples, int len){

        if (wavePath == null) {
            return ;
        }
       buildPath(samples, len, wavePath);
        postInvalidate();
    }


    public synchronized void draw(Canvas canvas) {
        super.draw(canvas);

        if (sampleBounds == null) {
            return ;
        }

        canvas.drawPath(wavePath, wavePaint);
    }

    public void setSampleCount(int sampleCount){
        if(sampleBounds == null){
            sampleBounds = new WaveBounds();
            sampleBounds.xRange = new Range(0,sampleCount);
            // min holds the largest sample and max the smallest, so the length is -65535 and y
            // flips: 32767 maps to pixel 0 at the top, -32768 to h at the bottom, and 0 to about
            // 0.5h.
            sampleBounds.yRange = new Range(32767, -32768);
        }else{
            sampleBounds.xRange.max = sampleCount;
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.viewBounds = new WaveBounds();
        viewBounds.xRange = new Range(0,w);
        viewBounds.yRange = new Range(0,h);

        wavePath = new Path();
        wavePaint = new Paint();

        wavePaint.setColor(Color.RED);
    }

    public static final class WaveBounds {
        public Range xRange;
        public Range yRange;

        public String toString() {
            return "xBound :: " + xRange + "\tyBound :: " + yRange;
        }
    }

}
