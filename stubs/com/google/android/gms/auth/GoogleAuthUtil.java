// Plain stand-in for GoogleAuthUtil (play-services-auth-base), whose tokens come from Google Play
// services; written for this project from the served Drive credential's calls
// (GoogleAccountCredential). The token is no secret: it names the signed-in account and says it
// is a stand-in; stubs/backend's Drive server reads the account from it.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GoogleAuthUtil {

  public static final String TOKEN_PREFIX = "stand-in-token-not-secret:";

  private GoogleAuthUtil() {
  }

  /** A token for the account signed in through the sign-in stand-in; any other account fails. */
  public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
    if (account == null || !account.getEmail().equals(accountName)) {
      throw new GoogleAuthException("Not signed in: " + accountName);
    }
    return TOKEN_PREFIX + accountName;
  }

  /** Tokens are made anew on each call, so none is kept to clear. */
  public static void clearToken(Context context, String token) {
  }
}
