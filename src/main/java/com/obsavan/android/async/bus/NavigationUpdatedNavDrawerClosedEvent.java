package com.obsavan.android.async.bus;

/**
 * Event carrying a navigation item selected while the navigation drawer was closing.
 */
public class NavigationUpdatedNavDrawerClosedEvent {

    public final Object navigationItem;

    public NavigationUpdatedNavDrawerClosedEvent(Object navigationItem) {
        this.navigationItem = navigationItem;
    }
}
