/*
 * Concrete binding for widget_tutorial_header. mapBindings fills a three-slot array from the
 * inflated tree: slot 0 holds the LinearLayout root, slot 1 the menu icon and slot 2 the close
 * icon. It has no variables and no includes, so executeBindings only clears the dirty flags.
 * ModeSelectionBindingImpl invalidates it and runs it as its included header.
 */
package com.obrenia.tti.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obrenia.phoneworks.R;

public class WidgetTutorialHeaderBindingImpl extends WidgetTutorialHeaderBinding {

    private static final ViewDataBinding.IncludedLayouts INCLUDES;

    private static final SparseIntArray VIEW_IDS;

    static {
        // No included layouts, so mapBindings receives null for them.
        INCLUDES = null;
        VIEW_IDS = new SparseIntArray();
        VIEW_IDS.put(R.id.tutorial_header_menu, 1);
        VIEW_IDS.put(R.id.tutorial_header_close, 2);
    }

    private final LinearLayout root;

    private long mDirtyFlags;

    public WidgetTutorialHeaderBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, INCLUDES, VIEW_IDS));
    }

    private WidgetTutorialHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base constructor takes close first, so slot 2 is passed before slot 1; swapping them
        // would put the close icon in tutorialHeaderMenu.
        super(bindingComponent, root, 0,
                (ImageView)bindings[2],
                (ImageView)bindings[1]
        );
        this.mDirtyFlags = -1L;
        this.root = (LinearLayout)bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Set to 0x1 so hasPendingBindings reports true until the next executeBindings clears
            // it.
            this.mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
}
