package com.obsavan.android.models.listeners;

import android.location.Location;

/**
 * Results of the location and geocoding lookups of GeocodeHelper.
 */
public interface OnGeoUtilResultListener {

  void onLocationRetrieved(Location location);

  void onLocationUnavailable();

  void onLocationUnavailable(String errorMessage);

  void onAddressResolved(String address);

  void onCoordinatesResolved(Location location, String address);
}
