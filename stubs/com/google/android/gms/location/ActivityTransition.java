// Plain stand-in for the activity recognition of Google Play services (it needs Play services, which
// no machine here runs): requests are accepted and removed, and no activity is ever reported.
package com.google.android.gms.location;

/** An activity's start or end that a request asks about (the stand-in reports none). */
public class ActivityTransition {
  public static final int ACTIVITY_TRANSITION_EXIT = 1;

  public static class Builder {
    public Builder setActivityType(int activityType) {
      return this;
    }

    public Builder setActivityTransition(int transitionType) {
      return this;
    }

    public ActivityTransition build() {
      return new ActivityTransition();
    }
  }
}
