/*
 * Turns raw touch events on a view into tap and swipe callbacks that subclasses override. onTouch
 * records the touched view and feeds the event to a GestureDetector. Its SwipeGestureListener
 * classifies flings by dominant axis, distance and speed, then calls onTap, onSwipeLeft or
 * onSwipeRight with the view, or onSwipeUp or onSwipeDown. Only the last touched view is kept, so
 * one instance shared by several views reports whichever was touched most recently.
 */
package com.vallalor.tti.utils.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector;
    private View touchedView;

    public SwipeTouchListener (Context context) {
		gestureDetector = new GestureDetector(context, new SwipeGestureListener());
	}
    
    @Override
    public boolean onTouch (View view, MotionEvent motionEvent) {
        touchedView = view;
        if (gestureDetector.onTouchEvent(motionEvent)) {
            return true;
        }
        return gestureDetector.onTouchEvent(motionEvent);
    }

	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		
        /**
         * Distance is in raw pixels and velocity in pixels per second, neither scaled by screen
         * density.
         */
        private static final int SWIPE_THRESHOLD = 100;
	    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	    @Override
	    public boolean onDown (MotionEvent e) {
	        // GestureDetector keeps delivering the rest of a gesture, including the fling, only
	        // when onDown returns true.
	        return true;
	    }
        
	    @Override
        public boolean onSingleTapConfirmed (MotionEvent e) {
            // This fires once a double tap is ruled out, so taps arrive after a short delay.
            onTap(touchedView);
            return super.onSingleTapConfirmed(e);
        }

	    @Override
	    public boolean onFling (MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
	        boolean result = false;
	        try {
	            // event is the down and event2 the up. For example, a move from x=50 to x=220
	            // gives diffX=170, above SWIPE_THRESHOLD, so with enough speed it becomes a right
	            // swipe.
	            float diffY = event2.getY() - event.getY();
	            float diffX = event2.getX() - event.getX();
                // Equal horizontal and vertical distances fall into the else branch but fail its
                // strict test, so they trigger nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight(touchedView);
                        } else {
                            onSwipeLeft(touchedView);
                        }
                    }
                } else {
                    if (Math.abs(diffX) < Math.abs(diffY)) {
                        if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffY > 0) {
                                onSwipeDown();
                            } else {
                                onSwipeUp();
                            }
                        } else {
                            // Only short or slow vertical flings reach onFlingCancelled; a short
                            // or slow horizontal fling calls nothing.
                            onFlingCancelled();
                        }
                    }
                }
	        } catch (Exception exception) {
	        }
	        // result is never changed, so onFling always returns false.
	        return result;
	    }
    }

    public void onFlingCancelled () {
        // vertical fling too short or too slow
    }

    public void onTap (View tappedView) {

    }

    public void onSwipeUp () {

    }

    public void onSwipeDown () {

    }

    public void onSwipeRight (View swipedView) {

    }

    public void onSwipeLeft (View swipedView) {

    }
}
