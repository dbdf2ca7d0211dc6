/*
 * Validates the typed email and password, posts them with the shared request parameters, and on a
 * successful reply stores the returned user as the logged-in user before opening the main screen.
 * A click goes through validateLogin, then login, whose response callback either re-owns notes
 * made while login was skipped or goes straight to loginSuccess. The progress bar is shown once
 * the request is queued, and is hidden in both the success and error callbacks and again around
 * the note update. Failures end in a toast or message and leave the user on this screen to try
 * again.
 */
package com.obsavan.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.models.User;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. It posts the email and password to the account service and, on success, stores
 * the returned user and goes on into the app. It also leads to the sign-up and password-reset
 * screens.
 */
public class LoginActivity extends BaseActivity {
  /**
   * Views looked up once in onCreate; the validation and request callbacks read and update them.
   */
  private EditText et_email;
  private EditText et_password;
  private TextInputLayout input_layout_email;
  private TextInputLayout input_layout_password;
  private ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    setToolbar(true);
    et_email = findViewById(R.id.et_email);
    et_password = findViewById(R.id.et_password);
    input_layout_email = findViewById(R.id.input_layout_email);
    input_layout_password = findViewById(R.id.input_layout_password);
    progressBar = findViewById(R.id.progressBar);

    Button btn_login = findViewById(R.id.btn_login);
    // Login runs only through validation, so login() always gets a non-empty, pattern-matching
    // email and a non-empty password.
    btn_login.setOnClickListener(v -> validateLogin());
    findViewById(R.id.btn_signup).setOnClickListener(
        v -> startActivity(new Intent(this, SignupActivity.class)));
    findViewById(R.id.btn_forgot_password).setOnClickListener(
        v -> startActivity(new Intent(this, PasswordResetActivity.class)));
  }

  /**
   * The toolbar's up arrow closes this screen, returning to whatever started it.
   */
  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  /**
   * Stops at the first invalid field, showing its error and focusing it, as the sign-up screen
   * does.
   */
  private void validateLogin() {
    String email = et_email.getText().toString().trim().toLowerCase();
    String password = et_password.getText().toString().trim();
    if (email.equals("") || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      input_layout_email.setError(getResources().getString(R.string.err_useremail));
      et_email.requestFocus();
    } else if (password.equals("")) {
      // Clears an email error left from an earlier attempt before flagging the password.
      input_layout_email.setErrorEnabled(false);
      input_layout_password.setError(getResources().getString(R.string.err_password));
      et_password.requestFocus();
    } else {
      input_layout_email.setErrorEnabled(false);
      input_layout_password.setErrorEnabled(false);
      login(email, password);
    }
  }

  private void loginSuccess() {
    Bundle bundle = new Bundle();
    bundle.putString("LOGIN_SOURCE", "account");
    logEvent("login", bundle);
    Intent i = new Intent(this, MainActivity.class);
    // CLEAR_TOP with NEW_TASK makes the main screen the entry point, so back does not return to
    // this login screen; finish() removes it as well.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(i);
    finish();
  }

  /**
   * The reply is the same as for sign-up: "success", a "message" and the user JSON in "data".
   */
  private void login(final String email, final String password) {
    final StringRequest request = new StringRequest(Request.Method.POST,
        "https://www.signup-service.example/api/user/login/?lang=" + LanguageHelper.getCurrentLanguage(this),
        response -> {
          progressBar.setVisibility(View.GONE);
          try {
            JSONObject jsonObject = new JSONObject(response);
            // optBoolean gives false when "success" is missing or not boolean, so such replies go
            // to the message branch; a missing "data" object throws JSONException and ends in the
            // generic toast.
            if (jsonObject.optBoolean("success")) {
              User user = gson.fromJson(jsonObject.getJSONObject("data").toString(), User.class);
              ObsaVan.getInstance().setLoggedInUser(user);
              // Notes made while login was skipped are handed to the account first.
              if (ObsaVan.getSharedPreferences().getBoolean("LOGIN_SKIPPED", false)) {
                updateNotesToLoggedInUser();
              } else {
                loginSuccess();
              }
            } else {
              String message = jsonObject.optString("message", "Error Occured.");
              Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
          } catch (JSONException e) {
            Toast.makeText(LoginActivity.this, "Error Occured.", Toast.LENGTH_LONG).show();
          }
        },
        error -> {
          progressBar.setVisibility(View.GONE);
          // Default message for errors that are neither a 406 nor a network failure.
          int messageResource = R.string.error;
          // 406 is the server's "unable to authenticate you".
          if (error.networkResponse != null && error.networkResponse.statusCode == 406) {
            Utilities.showMessage(LoginActivity.this, R.string.invalid_credentials);
            // Wrong credentials return early, so they are not passed to handleException like other
            // failures.
            return;
          } else if (error instanceof NetworkError || error instanceof NoConnectionError) {
            messageResource = R.string.device_offline;
          }
          Utilities.handleException(error);
          Utilities.showMessage(LoginActivity.this, messageResource);
        }) {
      @Override
      protected Map<String, String> getParams() {
        // The shared request map from Utilities is extended with the credentials, and all its
        // entries are sent as form fields of the POST body.
        Map<String, String> params = Utilities.getRequestMap(getApplicationContext());
        params.put("email", email);
        params.put("password", password);
        return params;
      }
    };
    request.setRetryPolicy(new DefaultRetryPolicy(
        0,
        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    ObsaVan.getInstance().getRequestQueue().add(request);
    progressBar.setVisibility(View.VISIBLE);
  }

  /**
   * As on the sign-up screen: if re-owning the notes fails, a notice is shown and the user still
   * goes on after OK.
   */
  private void updateNotesToLoggedInUser() {
    progressBar.setVisibility(View.VISIBLE);
    try {
      // Runs synchronously inside the response callback; loginSuccess follows here only if it
      // returns without throwing.
      DbHelper.getInstance().updateAllDocsOwnerToLoggedInUser();
      progressBar.setVisibility(View.GONE);
      loginSuccess();
    } catch (Exception e) {
      progressBar.setVisibility(View.GONE);
      Utilities.handleException(e);
      new MaterialDialog.Builder(this)
          .iconRes(R.mipmap.ic_launcher)
          .title(R.string.text_notice)
          .content(R.string.notes_not_migrated)
          .positiveText(R.string.ok)
          .onPositive((dialog, which) -> {
            dialog.dismiss();
            loginSuccess();
          })
          .show();
    }
  }
}
