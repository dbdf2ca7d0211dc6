// Plain stand-in for GooglePlayServicesAvailabilityException (play-services-auth-base): only the
// type that the served Drive credential catches; the GoogleAuthUtil stand-in never throws it.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
  public GooglePlayServicesAvailabilityException(String message) {
    super(message);
  }
}
