// Replacement for the location API of Google Play services (it talks only to Play services, which
// no machine here runs), answering from the platform LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/** A circle around a place, whose entering or leaving is reported to the PendingIntent it was added with. */
public class Geofence implements Parcelable {
  public static final int GEOFENCE_TRANSITION_ENTER = 1;
  public static final int GEOFENCE_TRANSITION_EXIT = 2;
  public static final long NEVER_EXPIRE = -1L;

  private final String requestId;
  private final double latitude;
  private final double longitude;
  private final float radius;
  final int transitionTypes;
  final long expirationDuration;

  Geofence(String requestId, double latitude, double longitude, float radius, int transitionTypes,
      long expirationDuration) {
    this.requestId = requestId;
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
    this.transitionTypes = transitionTypes;
    this.expirationDuration = expirationDuration;
  }

  public String getRequestId() {
    return requestId;
  }

  boolean contains(Location location) {
    float[] distance = new float[1];
    Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
    return distance[0] <= radius;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(requestId);
    out.writeDouble(latitude);
    out.writeDouble(longitude);
    out.writeFloat(radius);
    out.writeInt(transitionTypes);
    out.writeLong(expirationDuration);
  }

  public static final Creator<Geofence> CREATOR = new Creator<Geofence>() {
    @Override
    public Geofence createFromParcel(Parcel in) {
      return new Geofence(in.readString(), in.readDouble(), in.readDouble(), in.readFloat(), in.readInt(),
          in.readLong());
    }

    @Override
    public Geofence[] newArray(int size) {
      return new Geofence[size];
    }
  };

  public static final class Builder {
    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    private int transitionTypes;
    /**
     * This defaults to NEVER_EXPIRE, whereas the library's builder refuses to build until an
     * expiration has been set.
     */
    private long expirationDuration = NEVER_EXPIRE;

    public Builder setRequestId(String requestId) {
      this.requestId = requestId;
      return this;
    }

    public Builder setCircularRegion(double latitude, double longitude, float radius) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.radius = radius;
      return this;
    }

    public Builder setTransitionTypes(int transitionTypes) {
      this.transitionTypes = transitionTypes;
      return this;
    }

    /** Milliseconds from the adding, or NEVER_EXPIRE. */
    public Builder setExpirationDuration(long millis) {
      this.expirationDuration = millis;
      return this;
    }

    /**
     * No field is checked here, so a missing request ID, region or transition types gives a
     * geofence with null or zero values; the library's builder fails in those cases.
     */
    public Geofence build() {
      return new Geofence(requestId, latitude, longitude, radius, transitionTypes, expirationDuration);
    }
  }
}
