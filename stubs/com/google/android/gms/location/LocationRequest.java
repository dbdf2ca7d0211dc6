// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

/** How often and how precisely locations are wanted; only the settings check takes one, and it asks for a provider alone. */
public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;

  public LocationRequest setInterval(long millis) {
    return this;
  }

  public LocationRequest setFastestInterval(long millis) {
    return this;
  }

  public LocationRequest setPriority(int priority) {
    return this;
  }
}
