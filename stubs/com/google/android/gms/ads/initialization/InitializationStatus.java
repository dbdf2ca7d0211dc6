// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads.initialization;

import java.util.Map;

/** Readiness of the ad network adapters, by adapter class name. */
public class InitializationStatus {
  private final Map<String, AdapterStatus> adapterStatusMap;

  public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap) {
    this.adapterStatusMap = adapterStatusMap;
  }

  public Map<String, AdapterStatus> getAdapterStatusMap() {
    return adapterStatusMap;
  }
}
