// Plain stand-in for UserRecoverableAuthException (play-services-auth-base): only the type that the
// served Drive credential catches; the GoogleAuthUtil stand-in never throws it.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
  public UserRecoverableAuthException(String message) {
    super(message);
  }
}
