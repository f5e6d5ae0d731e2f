/*
 * Draws the same line, square, triangle or cube outlines as the blinking canvas, but with every
 * edge always shown and no timer. onSizeChanged sets a 5% padding and the inner sizes, and onDraw
 * passes them to the helper for the current shape. setShapeAndColor changes the shape and the
 * stroke colour together and requests a redraw.
 */
package com.vallalor.tti.tools.ldm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vallalor.tti.tools.ldm.Measurement.ShapeType;

public class SimpleMeasurementCanvasView extends View {
    /**
     * This field is public, but writing it directly does not call invalidate; setShapeAndColor
     * does.
     */
    public ShapeType shape = ShapeType.LINE;
    int canvasWidth;
    int canvasHeight;
    private int padding;
    private int innerWidth;
    private int innerHeight;

    private final Paint linePaint;
    private final Paint dashedPaint;
    private final Paint blankPaint;

    private final float density;

    public SimpleMeasurementCanvasView(Context context) {
        // Delegates to the two-argument constructor, which builds the paints.
        this(context, null);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public SimpleMeasurementCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any Context works here, since this view posts no work to the UI thread.
        density = context.getResources().getDisplayMetrics().density;
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        /* Transparent paint used when no shape is drawn */
        blankPaint = new Paint();
        blankPaint.setColor(Color.TRANSPARENT);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.WHITE);
        // The stroke is 3 dp, while the dash intervals of 10 px on and 10 px off below are not
        // scaled by density.
        linePaint.setStrokeWidth(3 * density);
        linePaint.setStyle(Paint.Style.STROKE);

        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setColor(Color.WHITE);
        dashedPaint.setStrokeWidth(3 * density);
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
    }

    /**
     * Draws a front rectangle rising up and right from (startX, startY), plus a back top and right
     * edge shifted right by 30% of wide and up by 30% of tall, joined by three diagonals.
     */
    protected void drawCube(Canvas canvas, float startX, float startY, float wide, float tall) {
        canvas.drawLine(startX, startY, startX, startY - tall, linePaint);
        canvas.drawLine(startX, startY - tall, startX + wide, startY - tall, linePaint);
        canvas.drawLine(startX + wide, startY - tall, startX + wide, startY, linePaint);
        canvas.drawLine(startX, startY, startX + wide, startY, linePaint);
        canvas.drawLine((float)(startX + wide * .3), (float)(startY - tall - tall * .3), (float)(startX + wide + wide * .3), (float)(startY - tall - tall * .3), linePaint);    // near top
        canvas.drawLine((float)(startX + wide + wide * .3), (float)(startY - tall - tall * .3), (float)(startX + wide + wide * .3), (float)(startY - tall - tall * .3 + tall), linePaint);  // near right
        canvas.drawLine(startX, startY - tall, (float)(startX + wide * .3), (float)(startY - tall - tall * .3), linePaint);    // left top
        canvas.drawLine(startX + wide, startY - tall, (float)(startX + wide + wide * .3), (float)(startY - tall - tall * .3), linePaint);   // front top
        canvas.drawLine(startX + wide, startY, (float)(startX + wide + wide * .3), (float)(startY - tall - tall * .3 + tall), linePaint);    // right front
    }

    /**
     * Draws the main line plus end ticks reaching width/4 on either side; with a width of 360,
     * each tick is 180 long.
     */
    protected void drawLineShape(Canvas canvas, float startX, float startY, float width) {
        canvas.drawLine(startX, startY, startX + width, startY, linePaint);
        // tick marks start and end
        canvas.drawLine(startX, startY - width / 4, startX, startY + width / 4, linePaint);
        canvas.drawLine(startX + width, startY - width / 4, startX + width, startY + width / 4, linePaint);
    }

    protected void drawSquare(Canvas canvas, float startX, float startY, float wide, float tall) {
        canvas.drawLine(startX, startY, startX, startY - tall, linePaint);
        canvas.drawLine(startX, startY - tall, startX + wide, startY - tall, linePaint);
        canvas.drawLine(startX + wide, startY - tall, startX + wide, startY, linePaint);
        canvas.drawLine(startX, startY, startX + wide, startY, linePaint);
    }

    /**
     * The right vertical side is solid, while the hypotenuse and base use the dashed paint.
     */
    protected void drawTriangle(Canvas canvas, float startX, float startY, float wide, float tall) {
        canvas.drawLine(startX + wide, startY - tall, startX + wide, startY, linePaint);
        canvas.drawLine(startX, startY, startX + wide, startY - tall, dashedPaint);
        canvas.drawLine(startX, startY, startX + wide, startY, dashedPaint);
    }

    /**
     * color must be a colour resource id, not an ARGB value, because it is resolved through
     * getResources().getColor before being applied to both stroke paints.
     */
    public void setShapeAndColor(ShapeType shape, int color) {
        this.shape = shape;
        linePaint.setColor(getResources().getColor(color));
        dashedPaint.setColor(getResources().getColor(color));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until onSizeChanged runs, padding and the sizes are 0, so every shape collapses at the
        // origin.
        switch (shape) {
            case NONE:
                canvas.drawLine(0, 0, 0, 0, blankPaint);
                break;
            case LINE:
                drawLineShape(canvas, padding, canvasHeight/2, innerWidth);
                break;
            case SQUARE:
                drawSquare(canvas, padding, canvasHeight - padding, innerWidth, innerHeight);
                break;
            case TRIANGLE:
                drawTriangle(canvas, padding, canvasHeight - padding, innerWidth, innerHeight);
                break;
            case CUBE:
                // The cube uses 75% of each dimension minus twice the padding, which leaves room
                // for the 30% back offset; for a 400x300 view that gives wide 260 and tall 185.
                drawCube(canvas, padding, canvasHeight - padding,
                        (int)(canvasWidth * .75) - padding * 2,
                        (int)(canvasHeight * .75) - padding * 2);
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        canvasWidth = w;
        canvasHeight = h;
        // Integer truncation applies here: a 390-wide view gives padding 19 and innerWidth 352.
        padding = (int)(w * .05);
        innerWidth = w - padding * 2;
        innerHeight = h - padding * 2;
    }
}
