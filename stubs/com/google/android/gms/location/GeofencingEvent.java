// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.List;

/** What a geofence's PendingIntent was sent with: a transition of some geofences at a location, or an error. */
public class GeofencingEvent {
  static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
  static final String EXTRA_GEOFENCES = "com.google.android.location.intent.extra.geofence_list";
  static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";
  static final String EXTRA_ERROR = "gms_error_code";

  private final int errorCode;
  private final int transition;
  private final List<Geofence> geofences;
  private final Location location;

  private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences, Location location) {
    this.errorCode = errorCode;
    this.transition = transition;
    this.geofences = geofences;
    this.location = location;
  }

  /** Null for an intent that carries no geofencing event. */
  public static GeofencingEvent fromIntent(Intent intent) {
    if (intent == null || !intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR)) {
      return null;
    }
    List<Geofence> geofences = new ArrayList<>();
    List<?> marshalled = (List<?>) intent.getSerializableExtra(EXTRA_GEOFENCES);
    if (marshalled != null) {
      for (Object bytes : marshalled) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall((byte[]) bytes, 0, ((byte[]) bytes).length);
        parcel.setDataPosition(0);
        geofences.add(Geofence.CREATOR.createFromParcel(parcel));
        parcel.recycle();
      }
    }
    return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
        geofences, intent.getParcelableExtra(EXTRA_LOCATION));
  }

  public boolean hasError() {
    return errorCode != -1;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public int getGeofenceTransition() {
    return transition;
  }

  public List<Geofence> getTriggeringGeofences() {
    return geofences;
  }

  public Location getTriggeringLocation() {
    return location;
  }
}
