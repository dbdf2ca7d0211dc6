package com.obsavan.android.models.listeners;

import android.view.MotionEvent;

/**
 * Told of every touch an intercepting layout sees before its children.
 */
public interface OnViewTouchedListener {

  void onViewTouchOccurred(MotionEvent ev);
}
