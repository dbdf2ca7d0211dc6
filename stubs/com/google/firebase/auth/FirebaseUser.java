// Plain stand-in for Firebase Authentication, a hosted service that can't be had here.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** The signed-in user. Its ID token is the custom token it signed in with. */
public class FirebaseUser {
  private final String token;

  FirebaseUser(String token) {
    this.token = token;
  }

  public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
    return Tasks.forResult(new GetTokenResult(token));
  }
}
