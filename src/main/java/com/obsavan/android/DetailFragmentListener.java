package com.obsavan.android;

/**
 * Told by DetailFragmentCallback when an operation of the editor is cancelled.
 */
public interface DetailFragmentListener {

  void stopLoadingAndMessageCancelled();
}
