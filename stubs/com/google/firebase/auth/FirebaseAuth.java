// Plain stand-in for Firebase Authentication, a hosted service that can't be had here.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Keeps the user signed in with a custom token for the life of the process; no real accounts. */
public class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();
  private FirebaseUser currentUser;

  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  /** The signed-in user, or null. */
  public FirebaseUser getCurrentUser() {
    return currentUser;
  }

  public Task<AuthResult> signInWithCustomToken(String token) {
    if (token == null || token.isEmpty()) {
      return Tasks.forException(new IllegalArgumentException("Empty custom token"));
    }
    currentUser = new FirebaseUser(token);
    return Tasks.forResult(new AuthResult(currentUser));
  }

  public void signOut() {
    currentUser = null;
  }
}
