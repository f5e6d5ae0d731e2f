// Stands in for androidx.databinding.DataBindingUtil (data-binding runtime, not served). Its
// mappers are the app's com.obrenia.tti.DataBinderMapperImpl and those it depends on, as the
// generated androidx.databinding.DataBinderMapperImpl would merge them.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DataBindingUtil {
    private static final List<DataBinderMapper> MAPPERS = new ArrayList<>();

    static {
        add(new com.obrenia.tti.DataBinderMapperImpl());
    }

    /**
     * Unlike the merged mapper of androidx, which skips a mapper class already added, this adds a
     * shared dependency again.
     */
    private static void add(DataBinderMapper mapper) {
        MAPPERS.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            add(dependency);
        }
    }

    /** The component bindings get when none is given: this app sets none. */
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    static ViewDataBinding inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        return bind(bindingComponent, attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root, layoutId);
    }

    /** The binding of the first mapper that knows the layout, or null. */
    static ViewDataBinding bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        for (DataBinderMapper mapper : MAPPERS) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, root, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }
}
