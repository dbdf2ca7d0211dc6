package com.obsavan.android.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the agenda list: a title, the day (or time) it belongs to and an optional id. Rows
 * parcel these three values in this order.
 */
public abstract class AdapterItem implements Parcelable {

  public String mTitle;
  public long mTimeMillis;
  private String id;

  public AdapterItem(String title, long timeMillis) {
    mTitle = title;
    mTimeMillis = timeMillis;
  }

  protected AdapterItem(Parcel source) {
    mTitle = source.readString();
    mTimeMillis = source.readLong();
    id = source.readString();
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mTitle);
    dest.writeLong(mTimeMillis);
    dest.writeString(id);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
