/*
 * Wraps RelativeLayout so it sees key events before the input method does and reports back-key
 * releases to a listener supplied as a Context.
 */
package com.vallalor.tti.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class VallalorRelativeLayout extends RelativeLayout {


    public VallalorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VallalorRelativeLayout(Context context) {
        super(context);
    }

    public static void setSearchActivity(Activity activity){
    }

    /**
     * Stays null until setCallBack is called; while null, back releases notify no one.
     */
    BackKeyListener callBack;

    /**
     * Always returns true, reporting every pre-IME key event as handled. onBackKey fires once,
     * when the back key is released.
     */
    public boolean  dispatchKeyEventPreIme(KeyEvent event) {
        super.dispatchKeyEventPreIme(event);
        if (callBack != null) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                callBack.onBackKey();
            }
        }
        return true;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * The Context must implement BackKeyListener, or the cast throws ClassCastException.
     */
    public void setCallBack(Context  callBack) {
        this.callBack = (BackKeyListener)callBack;
    }

    public interface BackKeyListener
    {
        public void onBackKey();
    }
}
