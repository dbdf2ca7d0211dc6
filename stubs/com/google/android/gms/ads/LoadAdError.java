// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads;

/** Why an ad failed to load; the stand-in never has a response to describe. */
public class LoadAdError extends AdError {

  public LoadAdError(int code, String message, String domain, AdError cause) {
    super(code, message, domain, cause);
  }

  /** Always null: no ad server answered. */
  public ResponseInfo getResponseInfo() {
    return null;
  }
}
