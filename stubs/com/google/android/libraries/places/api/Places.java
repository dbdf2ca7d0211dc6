// Plain stand-in for Google's Places service (it needs Play services and a Places key, which can't
// be had here).
package com.google.android.libraries.places.api;

import android.content.Context;

/** Remembers that the app set Places up; the stand-in needs no key. */
public final class Places {
  private static boolean initialized;

  private Places() {
  }

  public static void initialize(Context context, String apiKey) {
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }
}
