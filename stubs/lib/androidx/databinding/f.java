// Stands in for androidx.databinding.DataBindingUtil (data-binding runtime, not served), under the
// name the app's bindings use: d() = getDefaultComponent. Its mappers are the app's
// com.obrenia.tti.DataBinderMapperImpl and those it depends on, as the generated
// androidx.databinding.DataBinderMapperImpl would merge them.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class f {
    private static final List<d_2> MAPPERS = new ArrayList<>();

    static {
        add(new com.obrenia.tti.DataBinderMapperImpl());
    }

    private static void add(d_2 mapper) {
        MAPPERS.add(mapper);
        for (d_2 dependency : mapper.a()) {
            add(dependency);
        }
    }

    /** The component bindings get when none is given: this app sets none. */
    public static e d() {
        return null;
    }

    static ViewDataBinding inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent, e bindingComponent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        return bind(bindingComponent, attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root, layoutId);
    }

    /** The binding of the first mapper that knows the layout, or null. */
    static ViewDataBinding bind(e bindingComponent, View root, int layoutId) {
        for (d_2 mapper : MAPPERS) {
            ViewDataBinding binding = mapper.b(bindingComponent, root, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }
}
