/*
 * Wires the activity's annotated view fields to views found under a given root view, and clears
 * them again. The constructor looks up each of the 13 ids and casts it to its field's type. unbind
 * nulls the same fields, so both lists must stay in step with the activity's @BindView fields.
 */
package com.obsavan.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class PasswordResetActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound. unbind sets it to null, which marks the binding as cleared.
   */
  private PasswordResetActivity target;

  public PasswordResetActivity_ViewBinding(PasswordResetActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when an id is missing under source or has the wrong type, and
    // the quoted field name appears in that error.
    target.et_email = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'et_email'", EditText.class);
    target.layout_email = Utils.findRequiredViewAsType(source, R.id.layout_email, "field 'layout_email'", TextInputLayout.class);
    target.btn_back = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btn_back'", Button.class);
    target.btn_reset_password = Utils.findRequiredViewAsType(source, R.id.btn_reset_password, "field 'btn_reset_password'", Button.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tv_forgot_desc = Utils.findRequiredViewAsType(source, R.id.tv_forgot_desc, "field 'tv_forgot_desc'", TextView.class);
    target.layout_changePassword = Utils.findRequiredViewAsType(source, R.id.layout_changePassword, "field 'layout_changePassword'", ViewGroup.class);
    target.et_otp = Utils.findRequiredViewAsType(source, R.id.et_otp, "field 'et_otp'", EditText.class);
    target.layout_otp = Utils.findRequiredViewAsType(source, R.id.layout_otp, "field 'layout_otp'", TextInputLayout.class);
    target.et_newPassword = Utils.findRequiredViewAsType(source, R.id.et_newPassword, "field 'et_newPassword'", EditText.class);
    target.layout_newPassword = Utils.findRequiredViewAsType(source, R.id.layout_newPassword, "field 'layout_newPassword'", TextInputLayout.class);
    target.et_confirmNewPassword = Utils.findRequiredViewAsType(source, R.id.et_confirmNewPassword, "field 'et_confirmNewPassword'", EditText.class);
    target.layout_confirmNewPassword = Utils.findRequiredViewAsType(source, R.id.layout_confirmNewPassword, "field 'layout_confirmNewPassword'", TextInputLayout.class);
  }

  @Override
  public void unbind() {
    PasswordResetActivity target = this.target;
    // A second unbind call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields; the local copy is used to null them below.
    this.target = null;

    target.et_email = null;
    target.layout_email = null;
    target.btn_back = null;
    target.btn_reset_password = null;
    target.progressBar = null;
    target.tv_forgot_desc = null;
    target.layout_changePassword = null;
    target.et_otp = null;
    target.layout_otp = null;
    target.et_newPassword = null;
    target.layout_newPassword = null;
    target.et_confirmNewPassword = null;
    target.layout_confirmNewPassword = null;
  }
}
