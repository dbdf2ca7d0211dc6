// Plain stand-in for the map of Google Play services (it needs Play services, which no machine here
// runs): no tiles are drawn; a plain view shows the circles and the device location, and a tap on it
// moves the camera there.
package com.google.android.gms.maps;

import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.List;

/** The map's camera and its circles, shown by the fragment's plain view. */
public class GoogleMap {
  final List<CircleOptions> circles = new ArrayList<>();
  boolean myLocationEnabled;
  private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
  private final UiSettings uiSettings = new UiSettings();
  private final View view;

  GoogleMap(View view) {
    this.view = view;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  /** Shows the device's last known location on the map. */
  public void setMyLocationEnabled(boolean enabled) {
    myLocationEnabled = enabled;
    view.invalidate();
  }

  public void moveCamera(CameraUpdate update) {
    camera = new CameraPosition(update.target != null ? update.target : camera.target, update.zoom);
    view.invalidate();
  }

  /** The plain view moves at once. */
  public void animateCamera(CameraUpdate update) {
    moveCamera(update);
  }

  public CameraPosition getCameraPosition() {
    return camera;
  }

  /** Draws a circle; the stand-in gives no handle to it (the callers keep none). */
  public void addCircle(CircleOptions options) {
    circles.add(options);
    view.invalidate();
  }

  /** Removes the circles. */
  public void clear() {
    circles.clear();
    view.invalidate();
  }
}
