// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

/** A location settings check; the stand-in's check asks only for a platform provider that is on. */
public class LocationSettingsRequest {
  public static final class Builder {
    public Builder addLocationRequest(LocationRequest request) {
      return this;
    }

    /** The settings screen is always offered when the check fails. */
    public Builder setAlwaysShow(boolean alwaysShow) {
      return this;
    }

    public LocationSettingsRequest build() {
      return new LocationSettingsRequest();
    }
  }
}
