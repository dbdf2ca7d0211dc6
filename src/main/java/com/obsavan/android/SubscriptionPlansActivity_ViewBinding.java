/*
 * Looks up the toolbar and app bar in the given view, assigns them to the activity's fields, and
 * clears them again on unbind.
 */
package com.obsavan.android;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Binds toolbar and appBarLayout on SubscriptionPlansActivity, as ButterKnife's generated
 * bindings do for the other screens.
 */
public class SubscriptionPlansActivity_ViewBinding implements Unbinder {
  private SubscriptionPlansActivity target;

  public SubscriptionPlansActivity_ViewBinding(SubscriptionPlansActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // field name is used in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
  }

  @Override
  public void unbind() {
    SubscriptionPlansActivity target = this.target;
    // A second unbind fails because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.appBarLayout = null;
  }
}
