// Plain stand-in for Google Sign-In's GoogleSignIn (play-services-auth), which needs Google Play
// services; written for this project from the app's callers. The signed-in account is the email
// typed into SignInActivity, kept in the app's preferences until signOut. GoogleSignInAccount and
// GoogleSignInOptions are the served ones (play-services-base).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

  static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";

  private GoogleSignIn() {
  }

  static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE);
  }

  /** The account signed in through SignInActivity, or null. */
  public static GoogleSignInAccount getLastSignedInAccount(Context context) {
    String email = prefs(context).getString("email", null);
    return email == null ? null : GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
  }

  public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
    return new GoogleSignInClient(context, options);
  }

  /** The account SignInActivity returned; fails as cancelled when it returned none. */
  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
    return email == null ? Tasks.forException(new ApiException(Status.RESULT_CANCELED))
        : Tasks.forResult(GoogleSignInAccount.fromAccount(new Account(email, "com.google")));
  }
}
