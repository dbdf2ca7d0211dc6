package com.melvora.data.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media item handed back by the camera/cropper screens, identified by its uri. It travels in
 * result intents, so it is Parcelable.
 */
public class MiMedia implements Parcelable {

  public static final Creator<MiMedia> CREATOR = new Creator<MiMedia>() {
    @Override
    public MiMedia createFromParcel(Parcel in) {
      return new MiMedia((Uri) in.readParcelable(Uri.class.getClassLoader()));
    }

    @Override
    public MiMedia[] newArray(int size) {
      return new MiMedia[size];
    }
  };

  private final Uri uri;

  public MiMedia(Uri uri) {
    this.uri = uri;
  }

  public Uri getUri() {
    return uri;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(uri, flags);
  }
}
