/*
 * Builds the single-note widget. It wires the same seven button clicks as the full plain widget,
 * always hides the settings button, and hides the toolbar unless the stored settings for this
 * widget ask for it. The note content comes from a remote list adapter served by ListWidgetService
 * for this widget id. Clicks on list items open MainActivity through a shared template.
 */
package com.obsavan.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.utils.Utilities;

public class SingleNoteWidgetProvider extends WidgetProvider {
    @Override
    protected RemoteViews getRemoteViews(Context context, int appWidgetId, boolean isSmall, boolean hideSettings, SparseArray<PendingIntent> clickPI) {
        RemoteViews rv;
        rv = new RemoteViews(context.getPackageName(), R.layout.single_note_widget_layout);
        rv.setOnClickPendingIntent(R.id.add, clickPI.get(R.id.add));
        rv.setOnClickPendingIntent(R.id.add_checklist, clickPI.get(R.id.add_checklist));
        rv.setOnClickPendingIntent(R.id.list, clickPI.get(R.id.list));
        rv.setOnClickPendingIntent(R.id.camera, clickPI.get(R.id.camera));
        rv.setOnClickPendingIntent(R.id.audio, clickPI.get(R.id.audio));
        rv.setOnClickPendingIntent(R.id.settings, clickPI.get(R.id.settings));
        rv.setOnClickPendingIntent(R.id.calendar, clickPI.get(R.id.calendar));
        rv.setInt(R.id.settings, "setVisibility", View.GONE);
        // The settings are read from the key "widgetquery_" plus the widget id, so widget 7 reads
        // "widgetquery_7". A missing entry yields an empty string.
        String settingsQuery = ObsaVan.getSharedPreferences().getString("widgetquery_" + appWidgetId, "");
        boolean show_toolbar = Utilities.isShowWidgetToolbar(settingsQuery, context);
        if (!show_toolbar) {
            rv.setInt(R.id.toolbar, "setVisibility", View.GONE);
        }
        Intent adapter = new Intent(context, ListWidgetService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Setting the intent's own URI as its data makes intents for different widget ids unequal
        // under Intent.filterEquals, which ignores extras. Without it, every widget could be bound
        // to the same adapter.
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.widget_list, adapter);
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setAction("action_widget");
        // FLAG_MUTABLE lets each list item add its own fill-in extras to this template.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
        rv.setPendingIntentTemplate(R.id.widget_list,
                PendingIntent.getActivity(context, 0, clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        return rv;
    }
}
