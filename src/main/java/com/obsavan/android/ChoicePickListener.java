package com.obsavan.android;

import com.obsavan.android.extensions.callbacks.OperationCancelledCallback;

/**
 * Cancel callback for a choice dialog whose cancellation needs no action.
 */
public class ChoicePickListener implements OperationCancelledCallback {

  @Override
  public void operationCancelled(Object... args) {
    // Nothing to undo: closing the dialog leaves everything as it was.
  }
}
