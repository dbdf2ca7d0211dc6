package com.obsavan.android.listeners;

/**
 * Told when a purchase flow ends, with the product bought or the cancel flag.
 */
public interface PurchaseCompletedListener {

  void onPurchaseCompleted(String sku, boolean userCancelled);
}
