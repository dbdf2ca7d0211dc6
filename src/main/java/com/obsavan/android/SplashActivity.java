package com.obsavan.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry screen started after log-out. It leads back into the app as a first start does: it
 * starts MainActivity in a fresh task and finishes.
 */
public class SplashActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = new Intent(this, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    finish();
  }
}
