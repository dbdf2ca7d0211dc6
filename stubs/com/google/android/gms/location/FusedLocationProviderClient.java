// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** The device's location as the platform providers last knew it. */
public class FusedLocationProviderClient {
  private final LocationManager manager;

  FusedLocationProviderClient(LocationManager manager) {
    this.manager = manager;
  }

  /** Null when no provider knows a location; fails without the location permission. */
  public Task<Location> getLastLocation() {
    try {
      return Tasks.forResult(LocationServices.lastKnown(manager));
    } catch (SecurityException e) {
      return Tasks.forException(e);
    }
  }
}
