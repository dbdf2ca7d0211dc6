/*
 * Connects the activity's five configuration views to its fields by id and clears them again on
 * unbind. Each lookup fails if its view is missing or has another type, so a layout change must
 * keep these ids and view classes.
 */
package com.obsavan.android.widget;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obsavan.android.R;

public class CalendarWidgetConfigurationActivity_ViewBinding implements Unbinder {
  private CalendarWidgetConfigurationActivity target;

  /**
   * Source is the view the activity was bound against, and its view ids must be present in it.
   */
  public CalendarWidgetConfigurationActivity_ViewBinding(
      CalendarWidgetConfigurationActivity target, View source) {
    this.target = target;

    target.config_text_color = Utils.findRequiredViewAsType(source, R.id.config_text_color, "field 'config_text_color'", ImageView.class);
    target.config_bg_color = Utils.findRequiredViewAsType(source, R.id.config_bg_color, "field 'config_bg_color'", ImageView.class);
    target.config_events_list = Utils.findRequiredViewAsType(source, R.id.config_events_list, "field 'config_events_list'", RecyclerView.class);
    target.config_bg_seekbar = Utils.findRequiredViewAsType(source, R.id.config_bg_seekbar, "field 'config_bg_seekbar'", SeekBar.class);
    target.config_save = Utils.findRequiredViewAsType(source, R.id.config_save, "field 'config_save'", Button.class);
  }

  @Override
  public void unbind() {
    CalendarWidgetConfigurationActivity target = this.target;
    // Unbinding twice throws, because the target is dropped after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.config_text_color = null;
    target.config_bg_color = null;
    target.config_events_list = null;
    target.config_bg_seekbar = null;
    target.config_save = null;
  }
}
