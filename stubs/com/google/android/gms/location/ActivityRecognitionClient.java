// Plain stand-in for the activity recognition of Google Play services (it needs Play services, which
// no machine here runs): requests are accepted and removed, and no activity is ever reported.
package com.google.android.gms.location;

import android.app.PendingIntent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Accepts transition requests and their removal; nothing is detected, so nothing is sent. */
public class ActivityRecognitionClient {
  public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent intent) {
    return Tasks.forResult(null);
  }

  public Task<Void> removeActivityTransitionUpdates(PendingIntent intent) {
    return Tasks.forResult(null);
  }
}
