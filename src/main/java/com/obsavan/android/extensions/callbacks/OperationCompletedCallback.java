/*
 * Listener for finished operations and long-clicked items, each receiving untyped varargs.
 */
package com.obsavan.android.extensions.callbacks;

public interface OperationCompletedCallback {

    public void operationCompleted(Object... args);

    public void itemLongClicked(Object... args);
}
