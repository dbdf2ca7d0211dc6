// Plain stand-in for the activity recognition of Google Play services (it needs Play services, which
// no machine here runs): requests are accepted and removed, and no activity is ever reported.
package com.google.android.gms.location;

import android.content.Context;

/** The entry to the activity recognition client. */
public final class ActivityRecognition {
  private ActivityRecognition() {
  }

  public static ActivityRecognitionClient getClient(Context context) {
    return new ActivityRecognitionClient();
  }
}
