/*
 * Lets the user set or replace the app password with a security question and answer, or remove it,
 * and closes the screen when either is done. When a password already exists, onCreate shows the
 * remove button, fills in the stored question and asks for the current password first. Saving
 * validates the fields in order and writes hashes to shared preferences; removal goes through
 * PasswordHelper, which reports back with a PasswordRemovedEvent. The screen is registered on the
 * EventBus only between onStart and onStop, so that event reaches it only while it is started.
 */
package com.obsavan.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.async.bus.PasswordRemovedEvent;
import com.obsavan.android.utils.EncryptionUtils;
import com.obsavan.android.utils.PasswordHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sets, changes or removes the app password with its security question and answer. The password
 * and the answer are stored as md5 hashes, as PasswordHelper checks them. An existing password
 * must be entered before it can be changed or removed.
 */
public class PasswordActivity extends BaseActivity {

  private EditText password;
  private EditText passwordCheck;
  private EditText question;
  private EditText answer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_password);
    setToolbar(true);
    setActionBarTitle(getString(R.string.password));

    password = findViewById(R.id.password);
    passwordCheck = findViewById(R.id.password_check);
    question = findViewById(R.id.question);
    answer = findViewById(R.id.answer);
    findViewById(R.id.password_confirm).setOnClickListener(v -> savePassword());
    Button remove = findViewById(R.id.password_remove);
    remove.setOnClickListener(v -> confirmRemove());

    // A stored password means this visit is a change or removal rather than a first set.
    if (ObsaVan.getInstance().getUserPassword() != null) {
      remove.setVisibility(View.VISIBLE);
      question.setText(ObsaVan.getSharedPreferences().getString("password_question", ""));
      // Leaving without the current password closes the screen.
      PasswordHelper.requestPassword(this, R.string.enter_password_unlock, valid -> {
        if (!valid) {
          finish();
        }
      });
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with unregister in onStop; a removal event posted while the screen is stopped is not
    // delivered here.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  private void savePassword() {
    // The password and answer are taken untrimmed, so spaces are part of what gets hashed; only
    // the question is trimmed.
    String passwordText = password.getText().toString();
    String questionText = question.getText().toString().trim();
    String answerText = answer.getText().toString();

    // Checks run in order and stop at the first failure, which gets the error and the focus.
    if (TextUtils.isEmpty(passwordText)) {
      password.setError(getString(R.string.err_password));
      password.requestFocus();
    } else if (!passwordText.equals(passwordCheck.getText().toString())) {
      passwordCheck.setError(getString(R.string.err_confirmpassword));
      passwordCheck.requestFocus();
    } else if (TextUtils.isEmpty(questionText)) {
      question.setError(getString(R.string.password_question_missing));
      question.requestFocus();
    } else if (TextUtils.isEmpty(answerText)) {
      answer.setError(getString(R.string.password_answer_missing));
      answer.requestFocus();
    } else {
      SharedPreferences.Editor editor = ObsaVan.getSharedPreferences().edit()
          .putString("password", EncryptionUtils.md5(passwordText))
          .putString("password_question", questionText)
          .putString("password_answer", EncryptionUtils.md5(answerText));
      // A caller opened from a switch that needs a password gets that switch turned on.
      if (getIntent().getBooleanExtra("ENABLE_PASSWORD_ACCESS", false)) {
        editor.putBoolean("settings_password_access", true);
      }
      if (getIntent().getBooleanExtra("settings_use_biometric", false)) {
        editor.putBoolean("settings_use_biometric", true);
      }
      // apply() writes the edits to disk asynchronously; later reads from the same preferences
      // already see the new values.
      editor.apply();
      notifyAppWidgets(this);
      showMessage(R.string.password_saved);
      finish();
    }
  }

  private void confirmRemove() {
    new MaterialDialog.Builder(this)
        .iconRes(R.mipmap.ic_launcher)
        .title(R.string.password_remove)
        .content(R.string.password_remove_confirm)
        .positiveText(R.string.ok)
        .negativeText(R.string.dialog_close)
        .onPositive((dialog, which) -> PasswordHelper.removePassword())
        .build()
        .show();
  }

  /**
   * Posted by PasswordHelper once the password is removed, from this screen or from the
   * security answer in the password dialog.
   */
  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(PasswordRemovedEvent event) {
    // MAIN_ORDERED runs this on the main thread through a queue, so the message and finish happen
    // after the posting code has returned.
    notifyAppWidgets(this);
    showMessage(R.string.password_removed);
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's home arrow closes the screen without saving.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
