package com.obsavan.android.listeners;

/**
 * Told when a database sync pass has finished.
 */
public interface SyncCompletedListener {

  void onSyncCompleted(String type, boolean categoriesUpdated);
}
