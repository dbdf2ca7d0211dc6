// Plain stand-in for the activity recognition of Google Play services (it needs Play services, which
// no machine here runs): requests are accepted and removed, and no activity is ever reported.
package com.google.android.gms.location;

/** The kinds of activity. */
public class DetectedActivity {
  public static final int IN_VEHICLE = 0;
  public static final int WALKING = 7;
  public static final int RUNNING = 8;
}
