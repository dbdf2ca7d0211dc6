/*
 * Binds SettingsActivity's toolbar and crouton container from the given root view into the
 * activity's fields, throwing if either view is missing or of the wrong type; unbind clears them.
 */
package com.obsavan.android;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.croutonViewContainer = Utils.findRequiredViewAsType(source, R.id.crouton_handle, "field 'croutonViewContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // A second unbind finds target null and throws, so bindings are released exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.croutonViewContainer = null;
  }
}
