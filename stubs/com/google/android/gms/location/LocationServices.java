// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The entry to the clients; they all use the device's location service (the application's LocationManager). */
public final class LocationServices {
  private LocationServices() {
  }

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(manager(context));
  }

  public static GeofencingClient getGeofencingClient(Context context) {
    return new GeofencingClient(context.getApplicationContext(), manager(context));
  }

  public static SettingsClient getSettingsClient(Context context) {
    return new SettingsClient(context.getApplicationContext(), manager(context));
  }

  static LocationManager manager(Context context) {
    return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
  }

  /** Whether a provider other than the passive one is on. */
  static boolean enabled(LocationManager manager) {
    for (String provider : manager.getProviders(true)) {
      if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
        return true;
      }
    }
    return false;
  }

  /** The newest of the providers' last known locations, null if none has one. */
  static Location lastKnown(LocationManager manager) {
    Location newest = null;
    for (String provider : manager.getProviders(true)) {
      Location location = manager.getLastKnownLocation(provider);
      if (location != null && (newest == null || location.getTime() > newest.getTime())) {
        newest = location;
      }
    }
    return newest;
  }
}
