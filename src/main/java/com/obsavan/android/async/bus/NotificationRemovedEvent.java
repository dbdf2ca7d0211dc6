package com.obsavan.android.async.bus;

import android.service.notification.StatusBarNotification;

/**
 * Event carrying the status bar notification that was removed, exactly as the system reported it.
 */
public class NotificationRemovedEvent {

    public StatusBarNotification statusBarNotification;

    public NotificationRemovedEvent(StatusBarNotification statusBarNotification) {
        this.statusBarNotification = statusBarNotification;
    }
}
