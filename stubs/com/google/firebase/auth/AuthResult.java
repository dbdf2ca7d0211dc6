// Plain stand-in for Firebase Authentication, a hosted service that can't be had here.
package com.google.firebase.auth;

/** The outcome of a sign-in. */
public class AuthResult {
  private final FirebaseUser user;

  AuthResult(FirebaseUser user) {
    this.user = user;
  }

  public FirebaseUser getUser() {
    return user;
  }
}
