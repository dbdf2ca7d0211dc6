/*
 * Reacts to a cancelled operation by calling the fragment listener's
 * stopLoadingAndMessageCancelled, ignoring the arguments and doing nothing when the listener is
 * null.
 */
package com.obsavan.android;

import com.obsavan.android.extensions.callbacks.OperationCancelledCallback;

public final class DetailFragmentCallback implements OperationCancelledCallback {

	public final DetailFragment fragment;

	public DetailFragmentCallback(DetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void operationCancelled(Object... args) {
		if( fragment.detailFragmentListener != null ) {
			fragment.detailFragmentListener.stopLoadingAndMessageCancelled();
		}
	}
}
