package com.obsavan.android.events;

/**
 * Posted when the main activity may show an interstitial ad.
 */
public class ShowAdEvent {
}
