// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads;

/** Banner events; the stand-in only ever reports a failed load. */
public abstract class AdListener {
  public void onAdLoaded() {
  }

  public void onAdFailedToLoad(LoadAdError error) {
  }

  public void onAdClicked() {
  }
}
