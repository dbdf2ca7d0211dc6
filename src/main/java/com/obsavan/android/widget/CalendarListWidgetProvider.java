/*
 * Builds the outer view of the calendar list widget. It sets the title, wires the toolbar buttons
 * to pending intents supplied by the caller, and takes the background from the widget's saved
 * settings. It also attaches a list whose rows come from CalendarListWidgetService. Tapping a row
 * launches EventEditActivity through one shared template whose extras each row fills in.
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

import androidx.core.content.ContextCompat;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.calendar.EventEditActivity;
import com.obsavan.android.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarListWidgetProvider extends WidgetProvider {

    @Override
    protected RemoteViews getRemoteViews(Context context, int widgetId, boolean isLock, boolean isDark, SparseArray<PendingIntent> pendingIntentMap) {
        final String prefName = "widgetquery_" + widgetId;
        final String query = ObsaVan.getSharedPreferences().getString(prefName, "");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_list);

        remoteViews.setTextViewText(R.id.tv_notebook, context.getResources().getString(R.string.event_calendar));

        // Each button's intent is looked up by its view id in the caller's map; an id with no
        // entry gets null.
        remoteViews.setOnClickPendingIntent(R.id.add, pendingIntentMap.get(R.id.add));
        remoteViews.setOnClickPendingIntent(R.id.add_checklist, pendingIntentMap.get(R.id.add_checklist));
        remoteViews.setOnClickPendingIntent(R.id.list, pendingIntentMap.get(R.id.list));
        remoteViews.setOnClickPendingIntent(R.id.camera, pendingIntentMap.get(R.id.camera));
        remoteViews.setOnClickPendingIntent(R.id.audio, pendingIntentMap.get(R.id.audio));
        remoteViews.setOnClickPendingIntent(R.id.settings, pendingIntentMap.get(R.id.settings));
        remoteViews.setOnClickPendingIntent(R.id.calendar, pendingIntentMap.get(R.id.calendar));
        if (!Utilities.isShowWidgetToolbar(query, context)) {
            remoteViews.setInt(R.id.toolbar, "setVisibility", View.GONE);
        }
        remoteViews.setInt(R.id.layout_parent, "setBackgroundColor", getBgColorFromQuery(query, context));

        Intent adapterIntent = new Intent(context, CalendarListWidgetService.class);
        adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Putting the intent's own URI in its data makes the intents for different widget ids
        // unequal, so each widget gets its own adapter and id instead of sharing a cached one.
        adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_list, adapterIntent);

        // The template must stay mutable so list items can fill in their extras
        Intent templateIntent = new Intent(context, EventEditActivity.class);
        templateIntent.setAction("calendar_widget_type");
        // With request code 0 and FLAG_UPDATE_CURRENT, every calendar list widget shares and
        // refreshes the same template.
        remoteViews.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, 0, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        return remoteViews;
    }


    /**
     * Falls back to the black text color resource in three cases. An empty or non-JSON query hits
     * the quietly ignored JSONException, a missing key skips the parse, and a non-numeric value is
     * reported.
     */
    private int getBgColorFromQuery(final String query, final Context context) {
        try {
            final JSONObject jsonObject = new JSONObject(query);
            if (!jsonObject.optString("calendar_widget_bg").equals("")) {
                return Integer.parseInt(jsonObject.optString("calendar_widget_bg"));
            }
        } catch (JSONException ignored) {
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return ContextCompat.getColor(context, R.color.text_black);
    }
}
