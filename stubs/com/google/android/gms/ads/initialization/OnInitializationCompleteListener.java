// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads.initialization;

/** Told when ads are set up. */
public interface OnInitializationCompleteListener {
  void onInitializationComplete(InitializationStatus status);
}
