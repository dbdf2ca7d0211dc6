// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads;

/** A request for an ad. */
public class AdRequest {
  public static final int ERROR_CODE_NETWORK_ERROR = 2;
  public static final int ERROR_CODE_NO_FILL = 3;

  /** Builds a request. */
  public static class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
