// Plain stand-in for Firebase Authentication, a hosted service that can't be had here.
package com.google.firebase.auth;

/** An ID token of the signed-in user. */
public class GetTokenResult {
  private final String token;

  GetTokenResult(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }
}
