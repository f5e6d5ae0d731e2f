/*
 * Abstract base for the activity_mode_selection binding. It holds views found in that layout as
 * public final fields and offers static inflate helpers that build it through
 * ViewDataBinding.inflateInternal.
 */
package com.obrenia.tti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.obrenia.phoneworks.R;

public abstract class ModeSelectionBinding extends ViewDataBinding {
  public final AppCompatTextView modeBasic;

  public final AppCompatTextView modeFull;

  public final ImageView modeIcon;

  public final AppCompatTextView modeLabel;

  public final AppCompatTextView modeWtd;

  public final WidgetTutorialHeaderBinding tutorialHeader;

  /**
   * blank, blank2 and modePsm are accepted so the subclass can pass every mapped view in order,
   * but none is stored, so only the six fields above are reachable from callers.
   */
  protected ModeSelectionBinding(Object bindingComponent, View root,
      int localFieldCount, View blank, View blank2, AppCompatTextView modeBasic, AppCompatTextView modeFull,
      ImageView modeIcon, AppCompatTextView modeLabel, AppCompatTextView modePsm,
      AppCompatTextView modeWtd, WidgetTutorialHeaderBinding tutorialHeader) {
    super(bindingComponent, root, localFieldCount);
    this.modeBasic = modeBasic;
    this.modeFull = modeFull;
    this.modeIcon = modeIcon;
    this.modeLabel = modeLabel;
    this.modeWtd = modeWtd;
    this.tutorialHeader = tutorialHeader;
  }

  public static ModeSelectionBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ModeSelectionBinding inflate(LayoutInflater inflater,
      Object bindingComponent) {
    // The layout is inflated with no parent and attach false, so the caller must add getRoot() to
    // a view hierarchy itself.
    return (ModeSelectionBinding)inflateInternal(inflater, R.layout.activity_mode_selection, null, false, bindingComponent);
  }
}
