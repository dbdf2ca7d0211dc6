// Plain stand-in for the map of Google Play services (it needs Play services, which no machine here
// runs): no tiles are drawn; a plain view shows the circles and the device location, and a tap on it
// moves the camera there.
package com.google.android.gms.maps;

/** The map's controls; the plain view has none. */
public final class UiSettings {
  /** The toolbar that opens the place in a maps app: the plain view never shows it. */
  public void setMapToolbarEnabled(boolean enabled) {
  }
}
