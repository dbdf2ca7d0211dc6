package com.obsavan.android.listeners;

import android.app.Activity;
import android.location.Location;

import com.obsavan.android.models.Note;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;

/**
 * Listener for a location the user asked to attach to a note: the note's old address is dropped
 * when a new location arrives, so the target resolves and shows the address of the new place.
 * Every result is then handed on to the target listener (the detail screen).
 */
public class OnGeoUtilResultListenerImpl implements OnGeoUtilResultListener {

  private final OnGeoUtilResultListener target;
  private final Note note;

  public OnGeoUtilResultListenerImpl(Activity activity, OnGeoUtilResultListener target, Note note) {
    this.target = target;
    this.note = note;
  }

  @Override
  public void onLocationRetrieved(Location location) {
    if (location != null && note != null) {
      note.setAddress(null);
    }
    target.onLocationRetrieved(location);
  }

  @Override
  public void onLocationUnavailable() {
    target.onLocationUnavailable();
  }

  @Override
  public void onLocationUnavailable(String errorMessage) {
    target.onLocationUnavailable(errorMessage);
  }

  @Override
  public void onAddressResolved(String address) {
    target.onAddressResolved(address);
  }

  @Override
  public void onCoordinatesResolved(Location location, String address) {
    target.onCoordinatesResolved(location, address);
  }
}
