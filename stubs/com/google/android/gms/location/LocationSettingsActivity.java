// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs): the screen that a failed settings check resolves to.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Opens the device's location settings; back from them it answers RESULT_OK when a provider is on, as Play services'
 * own dialog does once location is turned on, else RESULT_CANCELED.
 */
public class LocationSettingsActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    setResult(LocationServices.enabled((LocationManager) getSystemService(LOCATION_SERVICE)) ? RESULT_OK : RESULT_CANCELED);
    finish();
  }
}
