// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Checks that the device can locate: a platform provider is on, or the user is sent to the location settings (LocationSettingsActivity). */
public class SettingsClient {
  private final Context context;
  private final LocationManager manager;

  SettingsClient(Context context, LocationManager manager) {
    this.context = context;
    this.manager = manager;
  }

  public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
    if (LocationServices.enabled(manager)) {
      return Tasks.forResult(new LocationSettingsResponse());
    }
    PendingIntent settings = PendingIntent.getActivity(context, 0,
        new Intent(context, LocationSettingsActivity.class), PendingIntent.FLAG_IMMUTABLE);
    return Tasks.forException(new ResolvableApiException(
        new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings)));
  }
}
