/*
 * Drives a two-step password reset screen for one email address. The first press of the reset
 * button validates the email and POSTs a "request" to the forgot-password endpoint. A SUCCESS
 * reply sets otpSent, locks the email field and reveals the key and new-password fields. Later
 * presses validate those fields and POST a "reset" carrying the key and the new password; a
 * SUCCESS there updates the cached logged-in user and closes the screen once the result dialog is
 * dismissed. Both calls go through one method whose listeners branch on the type they were called
 * with.
 */
package com.obsavan.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.models.User;
import com.obsavan.android.utils.PasswordHelper;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetActivity extends BaseActivity {

	@BindView(R.id.et_email)
	EditText et_email;

	@BindView(R.id.layout_email)
	TextInputLayout layout_email;

	@BindView(R.id.btn_back)
	Button btn_back;

	@BindView(R.id.btn_reset_password)
	Button btn_reset_password;

	@BindView(R.id.progressBar)
	ProgressBar progressBar;

	@BindView(R.id.tv_forgot_desc)
	TextView tv_forgot_desc;

	@BindView(R.id.layout_changePassword)
	ViewGroup layout_changePassword;

	@BindView(R.id.et_otp)
	EditText et_otp;

	@BindView(R.id.layout_otp)
	TextInputLayout layout_otp;

	@BindView(R.id.et_newPassword)
	EditText et_newPassword;

	@BindView(R.id.layout_newPassword)
	TextInputLayout layout_newPassword;

	@BindView(R.id.et_confirmNewPassword)
	EditText et_confirmNewPassword;

	@BindView(R.id.layout_confirmNewPassword)
	TextInputLayout layout_confirmNewPassword;

	/**
	 * Normalised email from the most recent press. getParams reads this field when Volley builds
	 * the body, so the request carries the address captured at that press.
	 */
	private String email="";
	/**
	 * False until the server accepts a key request. It decides whether the reset button asks for a
	 * key or submits a new password.
	 */
	private boolean otpSent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_reset);
		ButterKnife.bind(this);
		setToolbar(true);

		btn_reset_password.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Once a key has been sent, the same button submits the new password instead of
				// asking for another key.
				if (otpSent) {
					validateNewPassword();
				} else {
					// Key and password are null here because getParams adds them only for the
					// "reset" type.
					passwordReset("request", null, null);
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Runs after the listeners are attached. For a logged-in user with an email, it fills and
		// locks the field so the reset targets that account.
		setUserEmail();
	}

	/**
	 * Checks the key, then the new password, then the confirmation, and stops at the first
	 * failure, flagging only that field. All three are trimmed first, so "  abc " and "abc" count
	 * as equal.
	 */
	private void validateNewPassword() {
		String otp = et_otp.getText().toString().trim();
		String newPassword = et_newPassword.getText().toString().trim();
		String confirmPassword = et_confirmNewPassword.getText().toString().trim();

		if (otp == null || otp.equals("")) {
			layout_otp.setError(getText(R.string.err_passresetkey));
			et_otp.requestFocus();
		} else if (newPassword == null || newPassword.equals("")) {
			layout_newPassword.setError(getText(R.string.err_newpassword));
			et_newPassword.requestFocus();
		} else if (confirmPassword == null || !newPassword.equals(confirmPassword)) {
			et_confirmNewPassword.setError(getText(R.string.err_confirmpassword));
			layout_confirmNewPassword.requestFocus();
		} else {
			passwordReset("reset", otp,newPassword);
		}
	}

	/**
	 * Switches the screen into the second step. Disabling the email field keeps the later reset
	 * bound to the address the key was sent to.
	 */
	private void otpSent() {
		otpSent = true;
		tv_forgot_desc.setText(getResources().getString(R.string.txt_enter_new_password_details));
		btn_reset_password.setText(getResources().getString(R.string.txt_change_password));
		et_email.setEnabled(false);
		layout_changePassword.setVisibility(View.VISIBLE);
	}

	private void setUserEmail() {
		if(ObsaVan.getInstance().getLoggedInUser() != null && ObsaVan.getInstance().getLoggedInUser().getEmail() != null){
			et_email.setText(ObsaVan.getInstance().getLoggedInUser().getEmail());
			et_email.setEnabled(false);
		}
	}

	private void passwordReset(final String type, final String key, final String newPass) {
		email = et_email.getText().toString().trim().toLowerCase();

		if (email == null || email.equals("") || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			layout_email.setError(getResources().getString(R.string.txt_enter_valid_email));
			et_email.requestFocus();
		} else {
			// Clears any earlier email error before sending.
			layout_email.setError(null);
			// The current app language is passed as the lang query parameter.
			String url = "https://www.sample-app.example/" + "api/user/forgotpassword" + "?lang="
					+ LanguageHelper.getCurrentLanguage(this);
			final StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, url,
																  new Response.Listener<String>() {
																	  public void onResponse(String response) {

																		  // Hidden first so the spinner clears on every exit
																		  // from this listener, including the early returns.
																		  progressBar.setVisibility(View.GONE);

																		  JSONObject json = null;

																		  try {
																			  json = new JSONObject(response);
																			  // A successful key request only moves to the second
																			  // step and shows no dialog. Every other outcome
																			  // falls through to the dialog below.
																			  if (json.optString("status")
																					  .equalsIgnoreCase("SUCCESS")
																					  && type.equalsIgnoreCase("request")) {
																				  otpSent();
																				  return;
																			  }
																		  } catch (JSONException e) {
																			  // On an unparseable body this shows a generic toast
																			  // and stops, so json is never null further down.
																			  Toast.makeText(PasswordResetActivity.this,
																							 "Error Occured.",
																							 Toast.LENGTH_LONG).show();
																			  return;
																		  }

																		  try {
																			  // A successful request has already returned, so a
																			  // SUCCESS status here means a successful reset. The
																			  // cached user then gets the value encodePassword
																			  // produces from the new password.
																			  if (json.optString("status")
																					  .equalsIgnoreCase("SUCCESS")) {
																				  User user = ObsaVan
																						  .getInstance()
																						  .getLoggedInUser();
																				  if (user != null) {
																					  user.setPassword(
																							  PasswordHelper.bCryptPasswordEncoder.encodePassword(
																									  newPass, null));
																					  ObsaVan.getInstance()
																								   .setLoggedInUser(
																										   user);
																				  }
																			  }
																		  } catch (Exception e) {
																			  // Failures while updating the cached user go to
																			  // handleException and do not stop the dialog.
																			  Utilities.handleException(e);
																		  }

																		  // Show the server's status and message
																		  MaterialDialog dialog;

																		  // Prefers whichever activity the app reports as
																		  // current, falling back to this one.
																		  Activity activity = ObsaVan
																				  .getInstance().getCurrentActivity() != null
																						  ?
																						  ObsaVan.getInstance().getCurrentActivity()
																						  : PasswordResetActivity.this;
																		  final JSONObject finalJson = json;
																		  dialog = new MaterialDialog.Builder(activity)
																				  .iconRes(R.mipmap.ic_launcher)
																				  .content(finalJson.optString(
																						  "message"))
																				  .title(finalJson.optString(
																						  "status"))
																				  .positiveText(
																						  R.string.dialog_close)
																				  .onPositive(new MaterialDialog.SingleButtonCallback() {
																					  @Override
																					  public void onClick(
																							  MaterialDialog dialog,
																							  DialogAction which) {
																						  dialog.dismiss();
																						  // Closes the screen only after a successful reset; a
																						  // failed attempt leaves it open for another try.
																						  if (finalJson.optString(
																								  "status")
																								  .equalsIgnoreCase(
																										  "SUCCESS")
																								  && type.equalsIgnoreCase(
																										  "reset")) {
																							  finish();
																						  }
																					  }

																				  }).build();

																		  // If the dialog cannot be shown, the server message
																		  // falls back to a toast on the application context.
																		  try {
																			  dialog.show();
																		  } catch (Exception e) {
																			  Toast.makeText(ObsaVan
																									 .getInstance()
																									 .getApplicationContext(),
																							 json.optString("message"),
																							 Toast.LENGTH_LONG)
																				   .show();
																		  }
																	  }
																  },
																  new Response.ErrorListener() {
																	  public void onErrorResponse(VolleyError error) {

																		  progressBar.setVisibility(View.GONE);
																		  int errormsg;
																		  // Connectivity failures get the offline message;
																		  // every other Volley error gets the generic error
																		  // text.
																		  if ((error instanceof NetworkError) || (error instanceof NoConnectionError)) {
																			  errormsg = R.string.device_offline;
																		  } else {
																			  errormsg = R.string.error;
																		  }
																		  Utilities.handleException(error);
																		  Utilities.showMessage(
																				  PasswordResetActivity.this,
																				  errormsg);
																	  }
																  }
			) {

				// Volley calls this when building the POST body. It returns the map from
				// getRequestMap plus one "data" entry, a JSON string holding type and username,
				// and for "reset" also resetkey and password. Any other type sends only type.
				protected Map<String, String> getParams() {
					Map<String, String> parame = Utilities.getRequestMap(PasswordResetActivity.this
																				 .getApplicationContext());
					try {
						JSONObject data = new JSONObject();
						data.put("type", type);
						if (type.equals("request")) {
							data.put("username", email);
						} else if (type.equals("reset")) {
							data.put("resetkey", key);
							data.put("password", newPass);
							data.put("username", email);
						}
						parame.put("data", data.toString());

					} catch (JSONException e) {
						// On a JSON error the map is still returned, possibly without the data
						// entry.
						Utilities.handleException(e);
					}
					return parame;
				}

				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
					// Delegates unchanged to StringRequest's parsing.
					return super.parseNetworkResponse(response);
				}
			};

			int socketTimeout = 0;//0 seconds
			// The initial timeout comes from socketTimeout, with Volley's default retry count and
			// backoff multiplier.
			RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
														DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
														DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
			stringRequest.setRetryPolicy(policy);
			// The spinner is shown only after the request is queued; both listeners hide it again.
			ObsaVan.getInstance().getRequestQueue().add(stringRequest);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// On leaving the screen, replication restarts only when a user is logged in; any
			// failure goes to handleException.
			if(ObsaVan.getInstance() != null && ObsaVan.getInstance().getLoggedInUser() != null){
				ObsaVan.getInstance().startReplication();
			}
		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}
}
