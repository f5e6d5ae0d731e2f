/*
 * Custom view that draws an outline of the current measurement shape (line, square, triangle or
 * cube) and makes one edge blink. While the view is attached to a window, a Timer invalidates it
 * every 500 ms on the UI thread. Each onDraw flips blinkOn, so the blinking edge is drawn on every
 * other frame while the rest stay steady. onSizeChanged derives the padding and inner sizes from
 * the view size, and onDraw passes them to the draw helper for the current shape. The hosting
 * Context must be an Activity, because the timer posts its redraws through it.
 */
package com.vallalor.tti.tools.ldm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vallalor.tti.tools.ldm.Measurement.ShapeType;

import java.util.Timer;
import java.util.TimerTask;

public class MeasurementCanvasView extends View {
    public ShapeType shape = ShapeType.LINE;
    /**
     * Picks the edge that blinks, and its meaning depends on the shape: square and triangle test 0
     * and 1, and the cube also tests 2. LINE ignores it, and a value that no helper tests leaves
     * every edge solid.
     */
    public int hiddenSide = 0;
    int canvasWidth;
    int canvasHeight;
    private int padding;
    private int innerWidth;
    private int innerHeight;
    /**
     * Flipped at the end of each onDraw, so any extra invalidate, such as one from setShape, also
     * advances the blink phase.
     */
    private boolean blinkOn = false;

    Timer blinkTimer;
    TimerTask blinkTask;

    private final Paint linePaint;
    private final Paint dashedPaint;
    private final Paint blankPaint;

    private final float density;

    /**
     * Used only for runOnUiThread in the timer task.
     */
    private Activity activity;

    public MeasurementCanvasView(Context context) {
        this(context, null);
        activity = (Activity) context;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * The context is cast to Activity, so inflating this view with a non-Activity context throws
     * ClassCastException.
     */
    public MeasurementCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        density = context.getResources().getDisplayMetrics().density;
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        /* Transparent paint used when no shape is drawn */
        blankPaint = new Paint();
        blankPaint.setColor(Color.TRANSPARENT);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.WHITE);
        // The stroke width scales with screen density (3 dp), while the 10/10 dash intervals below
        // stay in raw pixels.
        linePaint.setStrokeWidth(3 * density);
        linePaint.setStyle(Paint.Style.STROKE);

        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setColor(Color.WHITE);
        dashedPaint.setStrokeWidth(3 * density);
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
    }

    private void stopBlinking() {
        // The null check makes repeated detaches harmless. Clearing the field lets startBlinking
        // create a fresh Timer on the next attach, since a cancelled Timer cannot be scheduled
        // again.
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer.purge();
            blinkTimer = null;
        }
    }

    /**
     * With NONE, onDraw draws nothing visible, but the timer keeps invalidating.
     */
    void clearShape() {
        shape = ShapeType.NONE;
        invalidate();
    }

    /**
     * Draws a front rectangle whose lower-left corner is (startX, startY), plus a back top and
     * right edge offset right by 30% of wide and up by 30% of tall, joined by diagonals.
     * hiddenSide 0 blinks the front bottom edge, 1 the lower right diagonal and 2 the front right
     * edge.
     */
    protected void drawCube(Canvas canvas, float startX, float startY, float wide, float tall) {
        canvas.drawLine(startX, startY, startX, startY - tall, linePaint);
        canvas.drawLine(startX, startY - tall, startX + wide, startY - tall, linePaint);
        if (hiddenSide == 2) {
            if (blinkOn) canvas.drawLine(startX + wide, startY - tall, startX + wide, startY, linePaint);
        } else {
            canvas.drawLine(startX + wide, startY - tall, startX + wide, startY, linePaint);
        }
        if (hiddenSide == 0) {
            if (blinkOn) canvas.drawLine(startX, startY, startX + wide, startY, linePaint);
        } else {
            canvas.drawLine(startX, startY, startX + wide, startY, linePaint);
        }
        // Example for a 400x300 view: padding 20, wide 260, tall 185, so this back top edge runs
        // from x 98 to x 358 at y 39.5.
        canvas.drawLine((float)(startX + wide * .3), (float)(startY - tall - tall * .3), (float)(startX + wide + wide * .3), (float)(startY - tall - tall * .3), linePaint);    // near top
        canvas.drawLine((float)(startX + wide + wide * .3), (float)(startY - tall - tall * .3), (float)(startX + wide + wide * .3), (float)(startY - tall - tall * .3 + tall), linePaint);  // near right
        canvas.drawLine(startX, startY - tall, (float)(startX + wide * .3), (float)(startY - tall - tall * .3), linePaint);    // left top
        canvas.drawLine(startX + wide, startY - tall, (float)(startX + wide + wide * .3), (float)(startY - tall - tall * .3), linePaint);   // front top
        if (hiddenSide == 1) {
            if (blinkOn) canvas.drawLine(startX + wide, startY, (float)(startX + wide + wide * .3), (float)(startY - tall - tall * .3 + tall), linePaint);    // right front
        } else {
            canvas.drawLine(startX + wide, startY, (float)(startX + wide + wide * .3), (float)(startY - tall - tall * .3 + tall), linePaint);    // right front
        }
    }

    /**
     * The blinking part here is always the main horizontal line, whatever hiddenSide holds. The
     * end ticks stay steady and reach width/4 above and below the line, so a width of 360 gives
     * ticks 180 tall.
     */
    protected void drawLineShape(Canvas canvas, float startX, float startY, float width) {
        if (blinkOn) canvas.drawLine(startX, startY, startX + width, startY, linePaint);

        // tick marks start and end
        canvas.drawLine(startX, startY - width / 4, startX, startY + width / 4, linePaint);
        canvas.drawLine(startX + width, startY - width / 4, startX + width, startY + width / 4, linePaint);
    }

    /**
     * hiddenSide 0 blinks the bottom edge and 1 the left edge; the top and right edges are always
     * drawn.
     */
    protected void drawSquare(Canvas canvas, float startX, float startY, float wide, float tall) {
        if (hiddenSide == 1) {
            if (blinkOn) canvas.drawLine(startX, startY, startX, startY - tall, linePaint);
        } else {
            canvas.drawLine(startX, startY, startX, startY - tall, linePaint);
        }
        canvas.drawLine(startX, startY - tall, startX + wide, startY - tall, linePaint);
        canvas.drawLine(startX + wide, startY - tall, startX + wide, startY, linePaint);
        if (hiddenSide == 0) {
            if (blinkOn) canvas.drawLine(startX, startY, startX + wide, startY, linePaint);
        } else {
            canvas.drawLine(startX, startY, startX + wide, startY, linePaint);
        }
    }

    /**
     * A right-angle triangle with a solid vertical side on the right. The hypotenuse (hiddenSide
     * 1) and the base (hiddenSide 0) use the dashed paint and can blink.
     */
    protected void drawTriangle(Canvas canvas, float startX, float startY, float wide, float tall) {
        canvas.drawLine(startX + wide, startY - tall, startX + wide, startY, linePaint);
        if (hiddenSide == 1) {
            if (blinkOn) canvas.drawLine(startX, startY, startX + wide, startY - tall, dashedPaint);
        } else {
            canvas.drawLine(startX, startY, startX + wide, startY - tall, dashedPaint);
        }
        if (hiddenSide == 0) {
            if (blinkOn) canvas.drawLine(startX, startY, startX + wide, startY, dashedPaint);
        } else {
            canvas.drawLine(startX, startY, startX + wide, startY, dashedPaint);
        }
    }

    /*
     Redraws every 500 ms on the UI thread; each draw toggles the blinking side.
     */
    void startBlinking() {
        blinkTimer = new Timer();
        blinkTask = new TimerTask() {
            private void redraw() {
                invalidate();
            }

            @Override
            public void run() {
                // A TimerTask runs on the Timer's own thread, so invalidate is posted to the UI
                // thread through the Activity.
                activity.runOnUiThread(this::redraw);
            }
        };
        // A delay of 0 redraws at once, then every 500 ms. Because each draw toggles blinkOn, the
        // edge is shown for about 500 ms and hidden for about 500 ms.
        blinkTimer.schedule(blinkTask, 0, 500);
    }

    void setShape(ShapeType shape) {
        this.shape = shape;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startBlinking();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopBlinking();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // padding and the inner sizes stay 0 until onSizeChanged runs, so shapes collapse at the
        // origin before the first layout.
        switch (shape) {
            case NONE:
                canvas.drawLine(0, 0, 0, 0, blankPaint);
                break;
            case LINE:
                // LINE is centred vertically; the other shapes start at the bottom-left corner,
                // inset by padding.
                drawLineShape(canvas, padding, canvasHeight/2, innerWidth);
                break;
            case SQUARE:
                drawSquare(canvas, padding, canvasHeight - padding, innerWidth, innerHeight);
                break;
            case TRIANGLE:
                drawTriangle(canvas, padding, canvasHeight - padding, innerWidth, innerHeight);
                break;
            case CUBE:
                // The cube's front face uses 75% of each dimension minus twice the padding, which
                // leaves room for the 30% back offset inside the view.
                drawCube(canvas, padding, canvasHeight - padding,
                        (int)(canvasWidth * .75) - padding * 2,
                        (int)(canvasHeight * .75) - padding * 2);
                break;
        }
        // Toggled after drawing, so the next frame draws the opposite blink state.
        blinkOn = !blinkOn;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        canvasWidth = w;
        canvasHeight = h;
        // Padding is 5% of the width, truncated, and applies on all four sides. A 400x300 view
        // gives padding 20, innerWidth 360 and innerHeight 260.
        padding = (int)(w * .05);
        innerWidth = w - padding * 2;
        innerHeight = h - padding * 2;
    }
}
