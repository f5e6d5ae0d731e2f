// Stands in for androidx.databinding.ViewDataBinding (data-binding runtime, not served).
package androidx.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public abstract class ViewDataBinding {

    /** The layouts included under each binding slot: their names, slots and layout ids. */
    public static class IncludedLayouts {
        final String[][] layouts;
        final int[][] indexes;
        final int[][] layoutIds;

        public IncludedLayouts(int bindingCount) {
            layouts = new String[bindingCount][];
            indexes = new int[bindingCount][];
            layoutIds = new int[bindingCount][];
        }

        public void setIncludes(int index, String[] layouts, int[] indexes, int[] layoutIds) {
            this.layouts[index] = layouts;
            this.indexes[index] = indexes;
            this.layoutIds[index] = layoutIds;
        }
    }

    private final View mRoot;

    private ViewDataBinding mContainingBinding;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    protected static ViewDataBinding inflateInternal(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent, (DataBindingComponent) bindingComponent);
    }

    /**
     * The views of the layout by slot: the root in slot 0, each included layout's binding in its
     * slot, and the views whose ids viewsWithIds lists in theirs.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        mapBindings(bindingComponent, root, bindings, includes, viewsWithIds);
        return bindings;
    }

    private static void mapBindings(DataBindingComponent bindingComponent, View view, Object[] bindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // An included layout's root carries the tag "layout/<name>_0"; it gets its own binding.
            String tag = child.getTag() instanceof String ? (String) child.getTag() : "";
            int include = includes != null && tag.matches("layout/.+_0")
                    ? Arrays.asList(includes.layouts[0]).indexOf(tag.substring(7, tag.length() - 2)) : -1;
            if (include >= 0) {
                bindings[includes.indexes[0][include]] = DataBindingUtil.bind(bindingComponent, child, includes.layoutIds[0][include]);
                continue;
            }
            int index = viewsWithIds == null ? -1 : viewsWithIds.get(child.getId(), -1);
            if (index >= 0) {
                bindings[index] = child;
            }
            mapBindings(bindingComponent, child, bindings, includes, viewsWithIds);
        }
    }

    /** Makes the included binding pass its rebind requests to this one. */
    protected void setContainedBinding(ViewDataBinding binding) {
        if (binding != null) {
            binding.mContainingBinding = this;
        }
    }

    /**
     * Unlike androidx, which from API 14 keys the binding under its own tag id, this takes the
     * view's plain tag.
     */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    public abstract void invalidateAll();

    /** Runs the pending bindings on the next pass of the root's message queue. */
    protected void requestRebind() {
        // Unlike androidx, which skips a rebind already pending, this posts every request;
        // executeBindingsOn then runs only while bindings are pending.
        if (mContainingBinding != null) {
            mContainingBinding.requestRebind();
        } else {
            mRoot.post(() -> executeBindingsOn(this));
        }
    }

    protected abstract void executeBindings();

    public abstract boolean hasPendingBindings();

    protected static void executeBindingsOn(ViewDataBinding binding) {
        if (binding.hasPendingBindings()) {
            binding.executeBindings();
        }
    }
}
