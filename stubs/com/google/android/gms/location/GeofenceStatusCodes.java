// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

/** Codes of geofencing failures and error events; the stand-in gives GEOFENCE_NOT_AVAILABLE. */
public final class GeofenceStatusCodes {
  /** No platform location provider is on. */
  public static final int GEOFENCE_NOT_AVAILABLE = 1000;
  public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
  public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

  private GeofenceStatusCodes() {
  }
}
