// Stands in for com.devsmart.android.ui.HorizontalListView (devsmart, never published as an
// artifact): an AdapterView that lays its adapter's views out side by side, scrolls sideways when
// dragged and reports a tapped item to its OnItemClickListener.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private int offset;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            removeAllViewsInLayout();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    /**
     * Dragging scrolls the list, but there is no fling: this stub never keeps scrolling after the
     * finger lifts, unlike devsmart's list, which flings with a Scroller.
     */
    private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            offset += (int) distanceX;
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Rect hit = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).getHitRect(hit);
                if (hit.contains((int) e.getX(), (int) e.getY())) {
                    return performItemClick(getChildAt(i), i, adapter.getItemId(i));
                }
            }
            return false;
        }
    });

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        offset = 0;
        observer.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /** One child per item, side by side from the scroll offset, each measured by its layout params. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        // Every item's view is built once, after each data change, and all of them are kept as
        // children. Devsmart's list adds only the views that fit on screen and recycles those that
        // scroll out.
        if (getChildCount() == 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                addViewInLayout(child, -1, params != null ? params : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
            }
        }
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, child.getLayoutParams().width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, child.getLayoutParams().height));
            width += child.getMeasuredWidth();
        }
        offset = Math.max(0, Math.min(offset, width - getWidth()));
        int x = -offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev) | gestures.onTouchEvent(ev);
    }
}
