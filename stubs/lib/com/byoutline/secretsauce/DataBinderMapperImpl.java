// Stands in for com.byoutline.secretsauce.DataBinderMapperImpl (byoutline secretsauce, not served):
// the app uses none of its layouts, so it binds none.
package com.byoutline.secretsauce;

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
