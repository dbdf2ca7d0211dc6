/*
 * Single-method listener called with untyped varargs when an operation is cancelled.
 */
package com.obsavan.android.extensions.callbacks;

public interface OperationCancelledCallback {

    public void operationCancelled(Object... args);
}
