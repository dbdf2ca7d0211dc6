// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner view; every load reports that there is no ad, so it stays empty. */
public class AdView extends View {
  private AdListener adListener;

  public AdView(Context context) {
    super(context);
  }

  public void setAdSize(AdSize adSize) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public AdListener getAdListener() {
    return adListener;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest request) {
    post(() -> {
      if (adListener != null) {
        adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
            "No ad to show", "com.google.android.gms.ads", null));
      }
    });
  }
}
