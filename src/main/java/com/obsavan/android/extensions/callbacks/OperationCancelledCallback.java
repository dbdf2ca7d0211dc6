package com.obsavan.android.extensions.callbacks;

public interface OperationCancelledCallback {
}
