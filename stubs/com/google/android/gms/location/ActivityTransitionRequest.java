// Plain stand-in for the activity recognition of Google Play services (it needs Play services, which
// no machine here runs): requests are accepted and removed, and no activity is ever reported.
package com.google.android.gms.location;

import java.util.List;

/** The transitions to report (the stand-in reports none). */
public class ActivityTransitionRequest {
  public ActivityTransitionRequest(List<ActivityTransition> transitions) {
  }
}
