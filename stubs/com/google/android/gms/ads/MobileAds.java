// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;

/** Sets up ads: reports done at once, with no ad adapters. */
public final class MobileAds {
  private MobileAds() {
  }

  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    InitializationStatus status = new InitializationStatus(Collections.emptyMap());
    new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
  }

  public static void setAppVolume(float volume) {
  }

  public static void setRequestConfiguration(RequestConfiguration configuration) {
  }
}
