// Plain stand-in for the map of Google Play services (it needs Play services, which no machine here
// runs): no tiles are drawn; a plain view shows the circles and the device location, and a tap on it
// moves the camera there.
package com.google.android.gms.maps;

/** Told when the map can be used. */
public interface OnMapReadyCallback {
  void onMapReady(GoogleMap googleMap);
}
