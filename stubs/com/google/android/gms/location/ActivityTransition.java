// Plain stand-in for the activity recognition of Google Play services (it needs Play services, which
// no machine here runs): requests are accepted and removed, and no activity is ever reported.
package com.google.android.gms.location;

/** An activity's start or end that a request asks about. */
public class ActivityTransition {
  public static final int ACTIVITY_TRANSITION_EXIT = 1;

  final int activityType;
  final int transitionType;

  ActivityTransition(int activityType, int transitionType) {
    this.activityType = activityType;
    this.transitionType = transitionType;
  }

  public static class Builder {
    private int activityType;
    private int transitionType;

    public Builder setActivityType(int activityType) {
      this.activityType = activityType;
      return this;
    }

    public Builder setActivityTransition(int transitionType) {
      this.transitionType = transitionType;
      return this;
    }

    public ActivityTransition build() {
      return new ActivityTransition(activityType, transitionType);
    }
  }
}
