// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;

/** Size of a banner in dp. */
public class AdSize {
  public static final AdSize BANNER = new AdSize(320, 50);
  private final int width;
  private final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /** A banner as wide as given (in dp), with the standard banner height for that width. */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
    return new AdSize(width, width >= 728 ? 90 : width >= 468 ? 60 : 50);
  }

  public int getHeightInPixels(Context context) {
    return Math.round(height * context.getResources().getDisplayMetrics().density);
  }
}
