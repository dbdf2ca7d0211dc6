/*
 * Gates an action behind the app's lock password and reports the outcome through
 * PasswordValidator.onPasswordValidated. The requestPassword overloads all lead into the
 * six-argument form. That form sends the user to PasswordActivity when no password is stored, and
 * otherwise shows either a BiometricPrompt or a password dialog; each of these can hand over to
 * the other. The dialog checks a bcrypt hash of the logged-in user's password when there is such a
 * user, and an md5 digest of the stored lock password otherwise. resetPassword checks the md5 of a
 * security answer, and removePassword then unlocks the notes DbHelper reports as locked and clears
 * the password preferences.
 */
package com.obsavan.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.BaseActivity;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.PasswordActivity;
import com.obsavan.android.PasswordResetActivity;
import com.obsavan.android.R;
import com.obsavan.android.async.bus.PasswordRemovedEvent;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.PasswordValidator;
import com.obsavan.android.utils.security.BCryptPasswordEncoder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;

/**
 * Helper class to force the user to input password lock was activated in Settings
 */
public class PasswordHelper {

    /**
     * One shared encoder, used by the dialog's positive button to compare the typed text with the
     * logged-in user's stored hash.
     */
    public static BCryptPasswordEncoder bCryptPasswordEncoder = new BCryptPasswordEncoder();

    /**
     * Help method to ask password input if lock option is enabled.
     *
     * @param mActivity         The BaseActivity instance
     * @param mTitle            The dialog Title
     * @param mPasswordValidator PasswordValidator to validate password
     */
    public static void requestPassword(final BaseActivity mActivity, final int mTitle, final PasswordValidator mPasswordValidator) {
        // Passes -1 as the message, which the six-argument overload reads as "no help text", so
        // the help view stays hidden.
        requestPassword(mActivity, mTitle, -1, mPasswordValidator);
    }

    /**
     * Shows the system biometric prompt on the main executor. Success reports true and a user
     * cancel reports false. Any other error, or an exception while building the prompt, falls back
     * to the password dialog with biometrics off but with its biometric button shown.
     */
    public static void requestBiometricAuthentication(final BaseActivity mActivity, final int mTitle, final int mMessage, final PasswordValidator mPasswordValidator) {
        try {
            Executor executor = ContextCompat.getMainExecutor(mActivity);

            BiometricPrompt biometricPrompt = new BiometricPrompt(mActivity,
                    executor, new BiometricPrompt.AuthenticationCallback() {

                // The prompt can report more than one error; this flag, checked under the method's
                // synchronized lock, lets only the first error reach the validator or open a
                // dialog.
                private boolean errorSent = false;

                @Override
                public synchronized void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    if (!errorSent) {
                        errorSent = true; // handle only the first error

                        // The prompt's negative button ("enter password") arrives here with its
                        // own error code rather than ERROR_USER_CANCELED, so it leads to the
                        // password dialog along with lockout and hardware errors.
                        if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                            PasswordHelper.requestPassword(mActivity, mTitle, mMessage, mPasswordValidator, false, true);
                        } else {
                            if (mPasswordValidator != null) {
                                mPasswordValidator.onPasswordValidated(false);
                            }
                        }
                    }
                }

                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    mPasswordValidator.onPasswordValidated(true);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    // Called for a single rejected attempt while the prompt stays open, so only a
                    // message is shown and the validator is not called yet.
                    Utilities.showMessage(ObsaVan.getAppContext(), R.string.invalid_credentials);
                }
            });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(Utilities.getString(R.string.use_biometric_authentication))
                    .setSubtitle("")
                    .setConfirmationRequired(false)
                    .setNegativeButtonText(Utilities.getString(R.string.enter_password_unlock))
                    .build();

            biometricPrompt.authenticate(promptInfo);
        } catch (Exception e) {
            Utilities.handleException(e);
            requestPassword(mActivity, mTitle, mMessage, mPasswordValidator, false, true);
        }
    }

    /**
     * Help method to ask password input if lock option is enabled.
     *
     * @param mActivity         The BaseActivity instance
     * @param mTitle            The dialog Title
     * @param mMessage          The dialog help message
     * @param mPasswordValidator PasswordValidator to validate password
     */
    public static void requestPassword(final BaseActivity mActivity, final int mTitle, final int mMessage, final PasswordValidator mPasswordValidator) {

        // One setting decides both whether to start with the biometric prompt and whether the
        // dialog offers its biometric button.
        boolean biometricAuthentication = Utilities.isBiometricAuthenticationEnabled();
        requestPassword(mActivity, mTitle, mMessage, mPasswordValidator, biometricAuthentication, biometricAuthentication);
    }

    /**
     * Help method to ask password input if lock option is enabled.
     *
     * @param mActivity         The BaseActivity instance
     * @param mTitle            The dialog Title
     * @param mMessage          The dialog help message
     * @param mPasswordValidator PasswordValidator to validate password
     */
    public static void requestPassword(final BaseActivity mActivity, final int mTitle, final int mMessage, final PasswordValidator mPasswordValidator, boolean biometricAuthentication, boolean enableBiometricAuthenticationButton) {

        // With no lock password stored there is nothing to check against, so the user is sent to
        // set one up and the validator is not called at all.
        if (ObsaVan.getInstance().getUserPassword() == null) {

            Utilities.showMessage(mActivity, R.string.settings_password_access_sumamry);
            mActivity.startActivity(new Intent(mActivity, PasswordActivity.class));
        } else {

            if (biometricAuthentication) {
                requestBiometricAuthentication(mActivity, mTitle, mMessage, mPasswordValidator);
            } else {

                final View view = mActivity.getLayoutInflater().inflate(R.layout.password_request_dialog_layout, null);
                final EditText password = view.findViewById(R.id.password_request);
                final Button biometricAuthenticationButton = view.findViewById(R.id.btn_use_biometric_authentication);
                if (!enableBiometricAuthenticationButton) {
                    // hide biometric authentication button
                    biometricAuthenticationButton.setVisibility(View.GONE);
                }

                TextView help = view.findViewById(R.id.password_help_message);
                // -1 is the "no message" value from the three-argument overload; any other value
                // is used as the string resource for the help text.
                if (mMessage != -1) {
                    help.setText(mMessage);
                    help.setVisibility(View.VISIBLE);
                }

                // A finishing activity cannot host a new dialog, so nothing is shown and the
                // validator is not called in that case.
                if (!mActivity.isFinishing()) {
                    // autoDismiss(false) keeps the dialog open after a button press, so a wrong
                    // password leaves it on screen with an error; each handler dismisses it
                    // itself.
                    final MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                            .autoDismiss(false)
                            .iconRes(R.mipmap.ic_launcher)
                            .title(mTitle)
                            .customView(view, false)
                            .positiveText(R.string.ok)
                            .negativeText(R.string.dialog_close)
                            .positiveColorRes(R.color.black)
                            .onPositive((dialog1, which) -> {
                                String typedPassword = password.getText().toString();
                                boolean passwordIsValid;

                                // A logged-in user's password takes precedence: replication is
                                // started first and any failure there is only logged, then the
                                // typed text is checked against the hash from
                                // getLoggedInUser(true).
                                if (ObsaVan.getInstance().getLoggedInUser() != null) {

                                    try {
                                        ObsaVan.getInstance().startReplication();
                                    } catch (Exception e) {
                                        Utilities.handleException(e);
                                    }

                                    String encodedPassword = ObsaVan.getInstance().getLoggedInUser(true).getPassword();
                                    passwordIsValid = bCryptPasswordEncoder.isPasswordValid(encodedPassword, typedPassword, null);
                                } else {
                                    // Without a logged-in user the stored lock password is an md5
                                    // digest, so the typed text is hashed the same way before an
                                    // exact string comparison.
                                    String savedPass = ObsaVan.getInstance().getUserPassword();
                                    typedPassword = EncryptionUtils.md5(typedPassword);
                                    passwordIsValid = typedPassword.equals(savedPass);
                                }
                                if (passwordIsValid) {
                                    KeyboardUtils.hideKeyboard(password);

                                    dialog1.dismiss();

                                    mPasswordValidator.onPasswordValidated(true);
                                } else {
                                    // The dialog stays open and the validator is not called, so
                                    // the user can retry as often as needed.
                                    password.setError(mActivity.getString(R.string.wrong_password));
                                }
                            })
                            .neutralText(mActivity.getResources().getString(R.string.txt_resetpassword))
                            .onNeutral((dialog12, which) -> {
                                dialog12.dismiss();

                                // The security-question reset applies only when no user is logged
                                // in; a logged-in user gets false and is sent to
                                // PasswordResetActivity, and an exception from the callback is
                                // logged so that the activity still starts.
                                if (ObsaVan.getInstance().getLoggedInUser() == null) {
                                    resetPassword(mActivity);
                                } else {
                                    try {
                                        mPasswordValidator.onPasswordValidated(false);
                                    } catch (Exception e) {
                                        Utilities.handleException(e);
                                    }
                                    mActivity.startActivity(new Intent(mActivity, PasswordResetActivity.class));
                                }
                            })
                            .onNegative((dialog13, which) -> {
                                // Close and back or outside cancel both report false, so callers
                                // hear a result instead of nothing.
                                KeyboardUtils.hideKeyboard(password);
                                dialog13.dismiss();
                                mPasswordValidator.onPasswordValidated(false);
                            })
                            .build();

                    // The listener is attached after build() because it needs the built dialog to
                    // dismiss it; tapping swaps the dialog for the biometric prompt, which may in
                    // turn fall back to a new dialog.
                    biometricAuthenticationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                PasswordHelper.requestBiometricAuthentication(mActivity, mTitle, mMessage, mPasswordValidator);
                            } catch (Exception e) {
                                Utilities.handleException(e);
                            }
                        }
                    });

                    dialog.setOnCancelListener(dialog1 -> {
                        KeyboardUtils.hideKeyboard(password);
                        dialog1.dismiss();
                        mPasswordValidator.onPasswordValidated(false);
                    });

                    dialog.show();

                    // The keyboard request waits 100 ms so it runs after show() has put the dialog
                    // and its EditText on screen.
                    new Handler().postDelayed(() -> KeyboardUtils.showKeyboard(password), 100);
                }
            }
        }
    }

    /**
     * Help method to start the reset password process if lock option is enabled.
     *
     */
    public static void resetPassword(final Activity mActivity) {

        View view2 = mActivity.getLayoutInflater().inflate(R.layout.password_reset_dialog_layout, null);
        final EditText password2 = view2.findViewById(R.id.reset_password_answer);

        // The stored question is the title, and autoDismiss(false) keeps the dialog open on a
        // wrong answer, so it closes itself only after a match.
        new MaterialDialog.Builder(mActivity)
                .iconRes(R.mipmap.ic_launcher)
                .title(ObsaVan.getSharedPreferences().getString("password_question", ""))
                .customView(view2, false)
                .autoDismiss(false)
                .positiveText(R.string.ok)
                .onPositive((dialog, which) -> {
                    String compareAnswer = ObsaVan.getSharedPreferences().getString("password_answer", "");

                    String answer = password2.getText().toString();
                    answer = EncryptionUtils.md5(answer);

                    // A match removes the lock password; otherwise an error is shown on the field
                    // and the user can try again.
                    if (answer.equals(compareAnswer)) {
                        dialog.dismiss();
                        removePassword();
                    } else {
                        password2.setError(mActivity.getString(R.string.settings_answer_not_matching));
                    }
                })
                .build()
                .show();
    }

    /**
     * Method to remove password when reset password is done successfully
     */
    public static void removePassword() {
        // getNotesWithLock(true) runs on the calling thread while the Observable is built;
        // subscribeOn moves only the emission, and observeOn puts each unlock and database update
        // on the main thread.
        Observable.fromIterable(DbHelper.getInstance().getNotesWithLock(true))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(note -> {
                    // Both the in-memory flag and the stored row are cleared for each note.
                    note.setLocked(false);
                    DbHelper.getInstance().updateNoteLocked(note, false);
                })
                .doOnComplete(() -> {
                    // Runs once after the last note, and also when there were no locked notes; the
                    // four keys are removed in one edit, and PasswordRemovedEvent tells EventBus
                    // subscribers that the lock is gone.
                    ObsaVan.getSharedPreferences().edit()
                            .remove("password")
                            .remove("password_question")
                            .remove("password_answer")
                            .remove("settings_password_access").apply();
                    EventBus.getDefault().post(new PasswordRemovedEvent());
                }).subscribe();
    }
}
