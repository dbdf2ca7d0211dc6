// Plain stand-in for Google Mobile Ads (AdMob), a hosted ad service that can't be had here: no ad
// is ever loaded or shown.
package com.google.android.gms.ads.initialization;

/** Readiness of one ad network adapter. */
public interface AdapterStatus {
  /** Whether an adapter is ready. */
  enum State {
    NOT_READY, READY
  }

  State getInitializationState();
}
