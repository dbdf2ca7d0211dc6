package com.obsavan.android.models.listeners;

/**
 * Runs once the requested permission is granted.
 */
public interface OnPermissionRequestedListener {

  void onPermissionGranted();
}
