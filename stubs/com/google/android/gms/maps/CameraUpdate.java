// Plain stand-in for the map of Google Play services (it needs Play services, which no machine here
// runs): no tiles are drawn; a plain view shows the circles and the device location, and a tap on it
// moves the camera there.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: to a position (null keeps the camera's) at a zoom level. */
public final class CameraUpdate {
  final LatLng target;
  final float zoom;

  CameraUpdate(LatLng target, float zoom) {
    this.target = target;
    this.zoom = zoom;
  }
}
