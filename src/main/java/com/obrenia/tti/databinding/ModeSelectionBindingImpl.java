/*
 * Concrete binding for activity_mode_selection. mapBindings walks the inflated tree once and fills
 * a ten-slot array, whose slots are then cast and passed to the base constructor. Slot 0 is the
 * RelativeLayout root, slot 1 the included tutorial header binding, and slots 2 to 9 the views
 * listed in VIEW_IDS. The layout binds no variables, so executeBindings only clears the dirty
 * flags and forwards to the included header.
 */
package com.obrenia.tti.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obrenia.phoneworks.R;

public class ModeSelectionBindingImpl extends ModeSelectionBinding {

    private static final ViewDataBinding.IncludedLayouts INCLUDES;

    private static final SparseIntArray VIEW_IDS;

    static {
        // The include hangs off slot 0 and is stored at index 1, matching the bindings[1] cast
        // below; the size 10 must equal the count given to mapBindings.
        INCLUDES = new ViewDataBinding.IncludedLayouts(10);
        INCLUDES.setIncludes(0, new String[]{"widget_tutorial_header"}, new int[]{1}, new int[]{R.layout.widget_tutorial_header});
        // Each value is an index into the bindings array, so changing one means changing the
        // matching cast in the private constructor.
        VIEW_IDS = new SparseIntArray();
        VIEW_IDS.put(R.id.blank, 2);
        VIEW_IDS.put(R.id.mode_basic, 3);
        VIEW_IDS.put(R.id.mode_full, 4);
        VIEW_IDS.put(R.id.blank2, 5);
        VIEW_IDS.put(R.id.mode_label, 6);
        VIEW_IDS.put(R.id.mode_icon, 7);
        VIEW_IDS.put(R.id.mode_psm, 8);
        VIEW_IDS.put(R.id.mode_wtd, 9);
    }

    private final RelativeLayout root;

    private long mDirtyFlags;

    public ModeSelectionBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, INCLUDES, VIEW_IDS));
    }

    private ModeSelectionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1,
                (View)bindings[2],
                (View)bindings[5],
                (AppCompatTextView)bindings[3],
                (AppCompatTextView)bindings[4],
                (ImageView)bindings[7],
                (AppCompatTextView)bindings[6],
                (AppCompatTextView)bindings[8],
                (AppCompatTextView)bindings[9],
                (WidgetTutorialHeaderBinding) bindings[1] );
        // Starts with all bits set; invalidateAll, called last in this constructor, narrows it to
        // 0x2.
        this.mDirtyFlags = -1L;
        this.root = (RelativeLayout)bindings[0];
        // The tag was only needed by the mapper to choose this class; it is cleared, then
        // setRootTag records this binding on the root.
        this.root.setTag(null);
        setContainedBinding(this.tutorialHeader);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // Flag reads and writes all share the instance lock, matching invalidateAll and
        // hasPendingBindings.
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
        executeBindingsOn(this.tutorialHeader);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included header also counts, so this binding reports pending until
        // both are clean.
        if (tutorialHeader.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 0x2L;
        }
        tutorialHeader.invalidateAll();
        // Any non-zero flag value marks the binding pending; requestRebind schedules the
        // executeBindings call that clears it.
        requestRebind();
    }
}
