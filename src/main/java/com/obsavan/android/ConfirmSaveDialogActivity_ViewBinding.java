/*
 * Looks up the start, save and close buttons in a source view, stores them in fields of a
 * ConfirmSaveDialogActivity and sends their clicks to its startAgain, saveCategory and close
 * methods through debouncing listeners; unbind undoes all of it. unbind works only once: the first
 * call clears the target reference, so a second call throws IllegalStateException.
 */
package com.obsavan.android;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ConfirmSaveDialogActivity_ViewBinding implements Unbinder {
  private ConfirmSaveDialogActivity target;

  /**
   * Each view field keeps its bound view so unbind can detach the click listener after the
   * target's own button fields are set to null.
   */
  private View view7f0a0502;

  private View view7f0a0434;

  private View view7f0a00f9;

  public ConfirmSaveDialogActivity_ViewBinding(final ConfirmSaveDialogActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the quoted description when the id is not in the source view, so
    // each of the three buttons must exist in the layout.
    view = Utils.findRequiredView(source, R.id.start, "field 'start' and method 'startAgain'");
    target.start = Utils.castView(view, R.id.start, "field 'start'", Button.class);
    view7f0a0502 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startAgain();
      }
    });
    view = Utils.findRequiredView(source, R.id.save, "field 'saveBtn' and method 'saveCategory'");
    target.saveBtn = Utils.castView(view, R.id.save, "field 'saveBtn'", Button.class);
    view7f0a0434 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveCategory();
      }
    });
    view = Utils.findRequiredView(source, R.id.close, "field 'closeBtn' and method 'close'");
    target.closeBtn = Utils.castView(view, R.id.close, "field 'closeBtn'", Button.class);
    view7f0a00f9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    ConfirmSaveDialogActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.start = null;
    target.saveBtn = null;
    target.closeBtn = null;

    // Removing the listeners drops the anonymous classes that capture target, so the views no
    // longer lead back to it.
    view7f0a0502.setOnClickListener(null);
    view7f0a0502 = null;
    view7f0a0434.setOnClickListener(null);
    view7f0a0434 = null;
    view7f0a00f9.setOnClickListener(null);
    view7f0a00f9 = null;
  }
}
