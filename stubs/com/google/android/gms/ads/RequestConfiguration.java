// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** Settings for all ad requests. */
public class RequestConfiguration {
  private final List<String> testDeviceIds;

  private RequestConfiguration(List<String> testDeviceIds) {
    this.testDeviceIds = testDeviceIds;
  }

  /** Builds a configuration. */
  public static class Builder {
    private List<String> testDeviceIds = new ArrayList<>();

    public Builder setTestDeviceIds(List<String> ids) {
      testDeviceIds = new ArrayList<>(ids);
      return this;
    }

    public RequestConfiguration build() {
      return new RequestConfiguration(testDeviceIds);
    }
  }
}
