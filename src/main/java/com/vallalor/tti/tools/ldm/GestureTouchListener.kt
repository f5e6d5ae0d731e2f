/*
 * Forwards each touch event on a view to the given GestureDetector and returns whether it consumed
 * it.
 */
package com.vallalor.tti.tools.ldm

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

internal class GestureTouchListener(private val gestureDetector: GestureDetector) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?) = gestureDetector.onTouchEvent(event)

}
