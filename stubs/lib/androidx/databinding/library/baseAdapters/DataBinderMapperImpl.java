// Stands in for androidx.databinding.library.baseAdapters.DataBinderMapperImpl (databinding-adapters,
// not served): the adapters module has no layouts, so it binds none.
package androidx.databinding.library.baseAdapters;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.d_2;
import androidx.databinding.e;

public class DataBinderMapperImpl extends d_2 {

    @Override
    public ViewDataBinding b(e bindingComponent, View view, int layoutId) {
        return null;
    }

    @Override
    public ViewDataBinding c(e bindingComponent, View[] views, int layoutId) {
        return null;
    }
}
