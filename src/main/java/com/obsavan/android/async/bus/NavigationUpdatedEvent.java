package com.obsavan.android.async.bus;

/**
 * Event carrying the newly selected navigation item and whether the selection came from a
 * category.
 */
public class NavigationUpdatedEvent {

    public final Object navigationItem;

    public final boolean fromCategory;

    public NavigationUpdatedEvent(Object navigationItem, boolean fromCategory) {
        this.navigationItem = navigationItem;
        this.fromCategory = fromCategory;
    }
}
