/*
 * Hands the system a new ListRemoteViewsFactory for each list adapter intent, passing the intent
 * through.
 */
package com.obsavan.android.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListRemoteViewsFactory(getApplication(), intent);
    }
    
}
