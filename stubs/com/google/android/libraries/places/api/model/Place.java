// Plain stand-in for Google's Places service (it needs Play services and a Places key, which can't
// be had here).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** A place found by the autocomplete field; the stand-in knows only its coordinates. */
public class Place {
  private final LatLng location;

  /** The details a caller asks for. */
  public enum Field {
    ID, DISPLAY_NAME, LOCATION
  }

  public Place(LatLng location) {
    this.location = location;
  }

  public LatLng getLocation() {
    return location;
  }
}
