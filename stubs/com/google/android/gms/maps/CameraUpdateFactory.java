// Plain stand-in for the map of Google Play services (it needs Play services, which no machine here
// runs): no tiles are drawn; a plain view shows the circles and the device location, and a tap on it
// moves the camera there.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Makes the camera moves. */
public final class CameraUpdateFactory {
  private CameraUpdateFactory() {
  }

  public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
    return new CameraUpdate(latLng, zoom);
  }

  public static CameraUpdate zoomTo(float zoom) {
    return new CameraUpdate(null, zoom);
  }
}
