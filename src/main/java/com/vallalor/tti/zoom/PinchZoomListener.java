/*
 * Turns pinch gestures into zoom-in or zoom-out calls on the Context, when that Context implements
 * ZoomCallback, by tracking a running scale and comparing it with the previous one.
 */
package com.vallalor.tti.zoom;

import android.content.Context;
import android.view.ScaleGestureDetector;

public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    float lastScale = 0;
    private float scale = 0.4f;
    private ZoomCallback zoomCallback = null;

    public interface ZoomCallback {
        void zoomIn();
        void zoomOut();
    }

    public PinchZoomListener(Context context) {
        if (context instanceof ZoomCallback) {
            zoomCallback = (ZoomCallback) context;
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Example: starting at 0.4 with lastScale 0, a factor of 1.1 gives 0.44, which is above 0,
        // so the first event zooms in. Clamping to 0.1–10 happens only when a callback exists.
        scale *= detector.getScaleFactor();

        if (zoomCallback != null) {
            if (lastScale < scale) {
                zoomCallback.zoomIn();
            } else {
                zoomCallback.zoomOut();
            }

            scale = Math.max(0.1f, Math.min(scale, 10.0f));

            lastScale = scale;
        }
        return true;
    }
}
