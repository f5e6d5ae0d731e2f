/*
 * Turns a layout resource id plus an inflated root view into the generated binding object for this
 * module's two layouts. getDataBinder translates the resource id through INTERNAL_LAYOUT_ID_LOOKUP
 * into a small local number. It then checks the root view's tag against the expected
 * "layout/<name>_0" string before constructing the binding. A resource id not in the table yields
 * null, and collectDependencies lists the mappers of the other modules this one depends on.
 */
package com.obrenia.tti;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obrenia.phoneworks.R;
import com.obrenia.tti.databinding.ModeSelectionBindingImpl;
import com.obrenia.tti.databinding.WidgetTutorialHeaderBindingImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps this module's layout ids to their binding classes; mappers for other modules come from
 * collectDependencies().
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids must stay above 0, because the > 0 test in getDataBinder treats 0 as an unknown
   * layout.
   */
  private static final int LAYOUT_ACTIVITYMODESELECTION = 1;

  private static final int LAYOUT_WIDGETTUTORIALHEADER = 2;

  /**
   * Layouts missing from this table read back as 0, so getDataBinder returns null for them.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_mode_selection, LAYOUT_ACTIVITYMODESELECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.widget_tutorial_header, LAYOUT_WIDGETTUTORIALHEADER);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.byoutline.secretsauce.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A null tag on a known layout is an error rather than a miss, so a view from a plain layout
      // fails at once instead of silently binding nothing.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYMODESELECTION: {
          // Only the _0 tag is accepted; any other tag on a known layout throws instead of
          // returning null.
          if ("layout/activity_mode_selection_0".equals(tag)) {
            return new ModeSelectionBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_mode_selection is invalid. Received: " + tag);
        }
        case  LAYOUT_WIDGETTUTORIALHEADER: {
          if ("layout/widget_tutorial_header_0".equals(tag)) {
            return new WidgetTutorialHeaderBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for widget_tutorial_header is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Only the first view's tag is checked for multi-root layouts. With no switch after the check,
    // even a known id with a tagged first view ends at null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
