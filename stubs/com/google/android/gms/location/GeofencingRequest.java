// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Geofences to add, and whether one the device is already inside reports its entering at once. */
public class GeofencingRequest {
  public static final int INITIAL_TRIGGER_ENTER = 1;

  final List<Geofence> geofences;
  final int initialTrigger;

  GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
    this.geofences = geofences;
    this.initialTrigger = initialTrigger;
  }

  public static final class Builder {
    private final List<Geofence> geofences = new ArrayList<>();
    private int initialTrigger;

    public Builder setInitialTrigger(int initialTrigger) {
      this.initialTrigger = initialTrigger;
      return this;
    }

    public Builder addGeofences(List<Geofence> geofences) {
      this.geofences.addAll(geofences);
      return this;
    }

    public GeofencingRequest build() {
      return new GeofencingRequest(geofences, initialTrigger);
    }
  }
}
