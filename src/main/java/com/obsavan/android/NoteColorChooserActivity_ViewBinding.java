/*
 * Connects NoteColorChooserActivity's six annotated fields and click methods to views under a
 * given root view. The constructor looks up each id, checks its type and stores it in the
 * activity. It then sets a click listener that calls the matching activity method and keeps its
 * own reference to the view. unbind reverses this once: it clears the activity's fields, removes
 * every listener and drops its references, so the views stop pointing back to the activity.
 */
package com.obsavan.android;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class NoteColorChooserActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind treats null as already unbound.
   */
  private NoteColorChooserActivity target;

  /**
   * Kept apart from the activity's fields so unbind can still reach the views after clearing those
   * fields.
   */
  private View saveView;
  private View closeView;
  private View useDefaultsView;
  private View bgColorChooserView;
  private View textColorChooserView;
  private View textColorContentChooserView;

  public NoteColorChooserActivity_ViewBinding(final NoteColorChooserActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing under source, and castView throws if the view
    // is not a Button; the description strings name the field and method in that error.
    view = Utils.findRequiredView(source, R.id.save, "field 'saveBtn' and method 'saveColor'");
    target.saveBtn = Utils.castView(view, R.id.save, "field 'saveBtn'", Button.class);
    saveView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap on save does
    // not stack extra saveColor calls.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveColor();
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "field 'closeBtn' and method 'close'");
    target.closeBtn = Utils.castView(view, R.id.close, "field 'closeBtn'", Button.class);
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
    // The delete id is bound to the use_defaults field and the useDefaults method.
    view = Utils.findRequiredView(source, R.id.delete, "field 'use_defaults' and method 'useDefaults'");
    target.use_defaults = Utils.castView(view, R.id.delete, "field 'use_defaults'", Button.class);
    useDefaultsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.useDefaults();
      }
    });
    view = Utils.findRequiredView(source, R.id.bg_color_chooser, "field 'bgColorChooser' and method 'showColorChooserCustomColors'");
    target.bgColorChooser = Utils.castView(view, R.id.bg_color_chooser, "field 'bgColorChooser'", ImageView.class);
    bgColorChooserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showColorChooserCustomColors();
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_chooser, "field 'textColorChooser' and method 'showTextColorChooserCustomColors'");
    target.textColorChooser = Utils.castView(view, R.id.text_color_chooser, "field 'textColorChooser'", ImageView.class);
    textColorChooserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showTextColorChooserCustomColors();
      }
    });
    view = Utils.findRequiredView(source, R.id.text_color_content_chooser, "field 'textColorContentChooser' and method 'showTextColorContentChooserCustomColors'");
    target.textColorContentChooser = Utils.castView(view, R.id.text_color_content_chooser, "field 'textColorContentChooser'", ImageView.class);
    textColorContentChooserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showTextColorContentChooserCustomColors();
      }
    });
  }

  @Override
  public void unbind() {
    NoteColorChooserActivity target = this.target;
    // A second call stops here instead of dereferencing views that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the views be freed even if the activity instance lives on.
    target.saveBtn = null;
    target.closeBtn = null;
    target.use_defaults = null;
    target.bgColorChooser = null;
    target.textColorChooser = null;
    target.textColorContentChooser = null;

    // Each listener holds target, so it is removed before the view reference is dropped.
    saveView.setOnClickListener(null);
    saveView = null;
    closeView.setOnClickListener(null);
    closeView = null;
    useDefaultsView.setOnClickListener(null);
    useDefaultsView = null;
    bgColorChooserView.setOnClickListener(null);
    bgColorChooserView = null;
    textColorChooserView.setOnClickListener(null);
    textColorChooserView = null;
    textColorContentChooserView.setOnClickListener(null);
    textColorContentChooserView = null;
  }
}
