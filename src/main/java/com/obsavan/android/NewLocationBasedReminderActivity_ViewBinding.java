/*
 * Assigns the activity's six view fields from the inflated layout, and unbind clears them so the
 * activity no longer holds those views.
 */
package com.obsavan.android;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NewLocationBasedReminderActivity_ViewBinding implements Unbinder {
  private NewLocationBasedReminderActivity target;

  /**
   * findRequiredViewAsType throws if a view with that ID is missing or has another type; the
   * quoted field name appears in that error.
   */
  public NewLocationBasedReminderActivity_ViewBinding(NewLocationBasedReminderActivity target,
      View source) {
    this.target = target;

    target.instructionTitle = Utils.findRequiredViewAsType(source, R.id.instructionTitle, "field 'instructionTitle'", TextView.class);
    target.instructionSubtitle = Utils.findRequiredViewAsType(source, R.id.instructionSubtitle, "field 'instructionSubtitle'", TextView.class);
    target.marker = Utils.findRequiredViewAsType(source, R.id.marker, "field 'marker'", ImageView.class);
    target.radiusBar = Utils.findRequiredViewAsType(source, R.id.radiusBar, "field 'radiusBar'", SeekBar.class);
    target.radiusBarDescription = Utils.findRequiredViewAsType(source, R.id.radiusDescription, "field 'radiusBarDescription'", TextView.class);
    target.next = Utils.findRequiredViewAsType(source, R.id.next, "field 'next'", Button.class);
  }

  /**
   * Can succeed only once: a second call finds target already null and throws.
   */
  @Override
  public void unbind() {
    NewLocationBasedReminderActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.instructionTitle = null;
    target.instructionSubtitle = null;
    target.marker = null;
    target.radiusBar = null;
    target.radiusBarDescription = null;
    target.next = null;
  }
}
