/*
 * Abstract base for the widget_tutorial_header binding that exposes its menu icon as a field; the
 * close view given to the constructor is not kept.
 */
package com.obrenia.tti.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

public abstract class WidgetTutorialHeaderBinding extends ViewDataBinding {
  public final ImageView tutorialHeaderMenu;

  protected WidgetTutorialHeaderBinding(Object bindingComponent, View root,
                                        int localFieldCount, ImageView close, ImageView tutorialHeaderMenu) {
    super(bindingComponent, root, localFieldCount);
    this.tutorialHeaderMenu = tutorialHeaderMenu;
  }

}
