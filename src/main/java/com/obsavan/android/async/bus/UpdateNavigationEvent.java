package com.obsavan.android.async.bus;

/**
 * Event with no fields, used only as a signal to update navigation.
 */
public class UpdateNavigationEvent {
    public UpdateNavigationEvent() {
    }
}
