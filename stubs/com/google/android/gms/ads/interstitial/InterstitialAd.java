// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/** A full-screen ad. None ever loads, so no instance exists. */
public abstract class InterstitialAd {

  /** Reports on the main thread that there is no ad. */
  public static void load(Context context, String adUnitId, AdRequest request,
      InterstitialAdLoadCallback callback) {
    LoadAdError noAd = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad to show",
        "com.google.android.gms.ads", null);
    new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(noAd));
  }

  public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

  public abstract void show(android.app.Activity activity);
}
