/*
 * Attaches the views of a BackupConfigActivity to its fields and detaches them again, following
 * ButterKnife's Unbinder contract. The constructor looks up each view by id inside the given
 * source view and assigns it to the matching activity field. unbind then nulls every one of those
 * fields and drops the stored activity, so the views can be released.
 */
package com.obsavan.android;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class BackupConfigActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled; set to null by unbind, which is how a second unbind call
   * is detected.
   */
  private BackupConfigActivity target;

  /**
   * Each lookup goes through Utils.findRequiredViewAsType, which fails at once if the id is
   * missing from source or the view is not of the requested class, so a layout change surfaces
   * here rather than later as a null field.
   */
  public BackupConfigActivity_ViewBinding(BackupConfigActivity target, View source) {
    this.target = target;

    target.tv_last_backup = Utils.findRequiredViewAsType(source, R.id.tv_last_backup, "field 'tv_last_backup'", TextView.class);
    target.btn_restore = Utils.findRequiredViewAsType(source, R.id.btn_restore, "field 'btn_restore'", Button.class);
    target.tv_last_backup_email = Utils.findRequiredViewAsType(source, R.id.tv_last_backup_email, "field 'tv_last_backup_email'", TextView.class);
    target.tv_last_backup_success = Utils.findRequiredViewAsType(source, R.id.tv_last_backup_success, "field 'tv_last_backup_success'", TextView.class);
    target.btn_save = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'btn_save'", Button.class);
    target.tv_uploaded_to_drive = Utils.findRequiredViewAsType(source, R.id.tv_uploaded_to_drive, "field 'tv_uploaded_to_drive'", TextView.class);
    target.tv_saved_on = Utils.findRequiredViewAsType(source, R.id.tv_saved_on, "field 'tv_saved_on'", TextView.class);
    target.upload_over_wifi = Utils.findRequiredViewAsType(source, R.id.upload_over_wifi, "field 'upload_over_wifi'", CheckBox.class);
    target.tv_save_location = Utils.findRequiredViewAsType(source, R.id.tv_save_location, "field 'tv_save_location'", TextView.class);
    target.tv_save_path = Utils.findRequiredViewAsType(source, R.id.tv_save_path, "field 'tv_save_path'", TextView.class);
    target.tv_backup_password = Utils.findRequiredViewAsType(source, R.id.tv_backup_password, "field 'tv_backup_password'", TextView.class);
    target.tv_drive_account = Utils.findRequiredViewAsType(source, R.id.tv_drive_account, "field 'tv_drive_account'", TextView.class);
    target.tv_repeat_interval = Utils.findRequiredViewAsType(source, R.id.tv_repeat_interval, "field 'tv_repeat_interval'", TextView.class);
  }

  @Override
  public void unbind() {
    // Copies the field to a local so the activity's fields can still be cleared after this.target
    // has been nulled.
    BackupConfigActivity target = this.target;
    // Guards against a second unbind, since the first call leaves target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_last_backup = null;
    target.btn_restore = null;
    target.tv_last_backup_email = null;
    target.tv_last_backup_success = null;
    target.btn_save = null;
    target.tv_uploaded_to_drive = null;
    target.tv_saved_on = null;
    target.upload_over_wifi = null;
    target.tv_save_location = null;
    target.tv_save_path = null;
    target.tv_backup_password = null;
    target.tv_drive_account = null;
    target.tv_repeat_interval = null;
  }
}
