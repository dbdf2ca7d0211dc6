// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

/** The answer of a location settings check that passed. */
public class LocationSettingsResponse {
}
