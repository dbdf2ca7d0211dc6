// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

/** How often and how precisely locations are wanted. */
public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;

  long interval;
  long fastestInterval;
  int priority;

  public LocationRequest setInterval(long millis) {
    interval = millis;
    return this;
  }

  public LocationRequest setFastestInterval(long millis) {
    fastestInterval = millis;
    return this;
  }

  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }
}
