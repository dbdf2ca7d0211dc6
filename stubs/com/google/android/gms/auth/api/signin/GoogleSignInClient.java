// Plain stand-in for Google Sign-In's GoogleSignInClient (play-services-auth): its sign-in intent
// opens SignInActivity; written for this project from the app's callers.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {

  private final Context context;
  private final GoogleSignInOptions options;

  GoogleSignInClient(Context context, GoogleSignInOptions options) {
    this.context = context;
    this.options = options;
  }

  public Intent getSignInIntent() {
    ArrayList<String> scopes = new ArrayList<>();
    for (Scope scope : options.getScopes()) {
      scopes.add(scope.getScopeUri());
    }
    return new Intent(context, SignInActivity.class).putStringArrayListExtra(SignInActivity.EXTRA_SCOPES, scopes);
  }

  /** Forgets the signed-in account. */
  public Task<Void> signOut() {
    GoogleSignIn.prefs(context).edit().remove("email").apply();
    return Tasks.forResult(null);
  }
}
