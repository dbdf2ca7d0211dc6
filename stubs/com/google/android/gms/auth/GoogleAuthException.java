// Plain stand-in for GoogleAuthException (play-services-auth-base), thrown by the GoogleAuthUtil
// stand-in; written for this project.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
  public GoogleAuthException(String message) {
    super(message);
  }
}
