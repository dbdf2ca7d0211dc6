// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads;

/** What the ad server answered. */
public interface ResponseInfo {
  String getResponseId();

  String getMediationAdapterClassName();
}
