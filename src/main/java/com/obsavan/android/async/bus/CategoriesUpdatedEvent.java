package com.obsavan.android.async.bus;

/**
 * Event signalling that categories changed, carrying an optional text naming what triggered the
 * change.
 */
public class CategoriesUpdatedEvent {

    public String triggeredBy;

    public CategoriesUpdatedEvent() {
    }

    public CategoriesUpdatedEvent(String triggeredBy) {
        this.triggeredBy = triggeredBy;
    }
}
