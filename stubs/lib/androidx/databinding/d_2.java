// Stands in for androidx.databinding.DataBinderMapper (data-binding runtime, not served), under the
// names the app's com.obrenia.tti.DataBinderMapperImpl uses: a() = collectDependencies,
// b() = getDataBinder for one root view, c() = getDataBinder for merged roots.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class d_2 {

    public abstract ViewDataBinding b(e bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding c(e bindingComponent, View[] views, int layoutId);

    /** The mappers of the modules this one depends on. */
    public List<d_2> a() {
        return Collections.emptyList();
    }
}
