package com.obsavan.android.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Gives each adapter request a new factory built from the application and that request's intent,
 * which carries the widget id.
 */
public class CalendarListWidgetService extends RemoteViewsService {
    
    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        return new CalendarListRemoteViewsFactory(getApplication(), intent);
    }
}
