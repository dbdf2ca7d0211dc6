/*
 * A plain stand-in for Firebase Crashlytics, a crash-reporting service that can't be had here: the served library
 * starts only from a Firebase project's configuration (google-services.json: app id, API key), which this project
 * doesn't have and makes none up. It writes what the app would report to the Android log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

  private static final String TAG = "Crashlytics";
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void log(String message) {
    Log.d(TAG, message);
  }

  public void recordException(Throwable throwable) {
    Log.w(TAG, throwable);
  }

  public void setCustomKey(String key, String value) {
    Log.d(TAG, key + " = " + value);
  }

  public void setUserId(String id) {
    Log.d(TAG, "user " + id);
  }
}
