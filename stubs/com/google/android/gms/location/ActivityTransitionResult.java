// Plain stand-in for the activity recognition of Google Play services (it needs Play services, which
// no machine here runs): requests are accepted and removed, and no activity is ever reported.
package com.google.android.gms.location;

import android.content.Intent;

/** Transitions sent to a request's PendingIntent under this extra (the stand-in sends none). */
public class ActivityTransitionResult {
  static final String EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT";

  public static boolean hasResult(Intent intent) {
    return intent != null && intent.hasExtra(EXTRA);
  }
}
