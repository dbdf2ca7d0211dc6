/*
 * Builds the RemoteViews for the plain widget. The small layout wires only the list view. The full
 * layout wires seven buttons, each to the PendingIntent that clickPI holds under that button's
 * view id.
 */
package com.obsavan.android.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.obsavan.android.R;

public class SimpleWidgetProvider extends WidgetProvider {

    @Override
    protected RemoteViews getRemoteViews(Context context, int appWidgetId, boolean isSmall, boolean hideSettings, SparseArray<PendingIntent> clickPI) {
        RemoteViews rv;
        if (isSmall) {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_small);
            // The small layout gets only the list click, so the other entries in clickPI go unused
            // here.
            rv.setOnClickPendingIntent(R.id.list, clickPI.get(R.id.list));
        } else {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            rv.setOnClickPendingIntent(R.id.add, clickPI.get(R.id.add));
            rv.setOnClickPendingIntent(R.id.add_checklist, clickPI.get(R.id.add_checklist));
            rv.setOnClickPendingIntent(R.id.list, clickPI.get(R.id.list));
            rv.setOnClickPendingIntent(R.id.camera, clickPI.get(R.id.camera));
            rv.setOnClickPendingIntent(R.id.audio, clickPI.get(R.id.audio));
            rv.setOnClickPendingIntent(R.id.settings, clickPI.get(R.id.settings));
            rv.setOnClickPendingIntent(R.id.calendar, clickPI.get(R.id.calendar));
        }

        // When hideSettings is true, the settings button is hidden. Any exception from that call
        // is ignored, so the views are returned either way.
        if (hideSettings) {
            try {
                rv.setInt(R.id.settings, "setVisibility", View.GONE);
            } catch (Exception e) {
                /*NOP*/
            }
        }

        return rv;
    }
}
