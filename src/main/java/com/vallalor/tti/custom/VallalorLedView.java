/*
 * Shows an LED bitmap over a translucent background with a yellow bar behind it running from
 * levelY down to the bitmap's bottom. While ledOn is 0, releasing a touch snaps the bar to one of
 * three bands and reports the band to the context, which must implement LedLevelListener or
 * construction throws ClassCastException. setLedOnOff sets the bar from a percentage and can lock
 * touch input.
 */
package com.vallalor.tti.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vallalor.tti.callback.LedLevelListener;
import com.obrenia.phoneworks.R;

public class VallalorLedView extends View {
    public VallalorLedView(Context context) {
        super(context);
        rectPaint = new Paint();
        ledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ledt);
        levelListener = (LedLevelListener ) context;
    }

    public VallalorLedView(Context context, AttributeSet attrs) {
        super(context,attrs);
        rectPaint = new Paint();
        ledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ledt);
        bitmapPaint.setColor(Color.parseColor("#b6c503"));
        levelListener = (LedLevelListener ) context;
    }


    private final Bitmap ledBitmap;
    int offsetX = 0;
    float levelY;
    private Paint rectPaint;
    int ledOn = 0;
    private final LedLevelListener levelListener;
    private final Paint bitmapPaint = new Paint();

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        rectPaint.setColor(Color.YELLOW);
        bitmapPaint.setColor(Color.BLUE);
        canvas.drawColor(Color.parseColor("#34ffffff"));
        canvas.drawRect(offsetX,levelY,ledBitmap.getWidth(),ledBitmap.getHeight(),rectPaint);
        canvas.drawBitmap(ledBitmap, 0f, 0f, bitmapPaint);
    }

    public boolean onTouchEvent(MotionEvent event) {

        super.onTouchEvent(event);

        if (ledOn == 0) {

            if (event.getAction() == MotionEvent.ACTION_UP) {


                levelY = (int)event.getY();
                event.getY();
                event.getY();

                // Example: with a 300 px bitmap, a release at y 150 gives 50%, level 2, and the
                // bar snaps to 99 px; the top third is level 3 with the bar at 0. A release at 0,
                // below the bitmap or exactly on a band edge reports level 0 and keeps the
                // truncated touch y.
                float convertLevelY = levelY / ledBitmap.getHeight() * 100;
                /*Level 1 : 66~100%, Level 2 : 33~66%, Level 3 : 0~33%*/
                int level = 0;
                if (convertLevelY > 0 && convertLevelY < 33.33){
                    levelY = 0;
                    level = 3;
                }else if(convertLevelY > 33.33 && convertLevelY < 66.66){
                    levelY = (float)ledBitmap.getHeight() * 33 / 100;
                    level = 2;
                }else if (convertLevelY > 66.66 && convertLevelY < 100){
                    levelY = (float)ledBitmap.getHeight() * 66 / 100;
                    level = 1;
                }
                levelListener.ledLevelChange(level);
                invalidate();
            }
        }

        // Consuming every event, including ACTION_DOWN, is what lets the later ACTION_UP reach
        // this view.
        return true;
    }

    /**
     * levelY is a percentage of the bitmap height: 50 on a 300 px bitmap puts the bar at 150. Any
     * onOff other than 0 locks touch input.
     */
    public void setLedOnOff(float levelY, int onOff){

       this.levelY = (float)ledBitmap.getHeight() * levelY / 100;
        ledOn = onOff;
        invalidate();
    }

}
