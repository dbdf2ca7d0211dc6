/*
 * Builds the home-screen widget frame for three cases: a small layout with one list button, a
 * large toolbar layout, and otherwise a list layout. Button clicks use pending intents that the
 * caller supplies, keyed by view id. The list layout reads the widget's stored JSON query to set
 * its title and toolbar visibility. It binds its list to ListWidgetService and sets a click
 * template that each row completes with its own fill-in intent.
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

import org.json.JSONObject;

public class ListWidgetProvider extends WidgetProvider {

    @Override
    protected RemoteViews getRemoteViews(Context context, int appWidgetId, boolean isSmallWidget, boolean isLargeWidget, SparseArray<PendingIntent> pendingIntentSparseArray) {
        RemoteViews rv = null;
        if (isSmallWidget) {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_small);
            // The small widget wires up only the list button.
            rv.setOnClickPendingIntent(R.id.list, pendingIntentSparseArray.get(R.id.list));
        } else if (isLargeWidget) {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            rv.setOnClickPendingIntent(R.id.add, pendingIntentSparseArray.get(R.id.add));
            rv.setOnClickPendingIntent(R.id.add_checklist, pendingIntentSparseArray.get(R.id.add_checklist));
            rv.setOnClickPendingIntent(R.id.list, pendingIntentSparseArray.get(R.id.list));
            rv.setOnClickPendingIntent(R.id.camera, pendingIntentSparseArray.get(R.id.camera));
            rv.setOnClickPendingIntent(R.id.audio, pendingIntentSparseArray.get(R.id.audio));
            rv.setOnClickPendingIntent(R.id.settings, pendingIntentSparseArray.get(R.id.settings));
            rv.setOnClickPendingIntent(R.id.calendar, pendingIntentSparseArray.get(R.id.calendar));
            // The large layout hides its settings button; any exception from setInt is ignored,
            // and the view then keeps its layout visibility.
            try {
                rv.setInt(R.id.settings, "setVisibility", View.GONE);
            } catch (Exception e) {
                // ignore
            }
        } else {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_list);
            // Same preference key that ListRemoteViewsFactory.updateConfiguration writes.
            String queryString = ObsaVan.getSharedPreferences().getString("widgetquery_" + appWidgetId, "");
            if ((queryString != null) && !queryString.equals("")) {
                // Unparseable JSON or a failed title lookup leaves the layout's default title.
                try {
                    JSONObject queryObject = new JSONObject(queryString);
                    rv.setTextViewText(R.id.tv_notebook, Utilities.getWidgetTitle(context, queryObject));
                } catch (Exception e) {
                    // ignore
                }
            }
            rv.setOnClickPendingIntent(R.id.add, pendingIntentSparseArray.get(R.id.add));
            rv.setOnClickPendingIntent(R.id.add_checklist, pendingIntentSparseArray.get(R.id.add_checklist));
            rv.setOnClickPendingIntent(R.id.list, pendingIntentSparseArray.get(R.id.list));
            rv.setOnClickPendingIntent(R.id.camera, pendingIntentSparseArray.get(R.id.camera));
            rv.setOnClickPendingIntent(R.id.audio, pendingIntentSparseArray.get(R.id.audio));
            rv.setOnClickPendingIntent(R.id.settings, pendingIntentSparseArray.get(R.id.settings));
            rv.setOnClickPendingIntent(R.id.calendar, pendingIntentSparseArray.get(R.id.calendar));
            // Toolbar visibility comes from the stored query; an empty query is passed on as is.
            if(!Utilities.isShowWidgetToolbar(queryString, context)) {
                rv.setInt(R.id.toolbar, "setVisibility", View.GONE);
            }

            Intent intent = new Intent(context, ListWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Putting the intent's own URI, which includes the widget id extra, into its data
            // makes each widget's service intent distinct under Intent.filterEquals. The system
            // then creates a separate factory per widget instead of reusing one.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(R.id.widget_list, intent);

            Intent listClickIntent = new Intent(context, MainActivity.class);
            // Notebook widgets open MainActivity with the widget id so it can show that list;
            // other widgets send the generic action.
            if (Utilities.isNotebookWidget(queryString)) {
                listClickIntent.setAction("action_widget_show_list");
                listClickIntent.putExtra("widget_id", appWidgetId);
            } else {
                listClickIntent.setAction("action_widget");
            }
            // Request code appWidgetId keeps each widget's template separate, FLAG_UPDATE_CURRENT
            // refreshes its extras, and FLAG_MUTABLE lets the system merge each row's fill-in
            // intent into it.
            PendingIntent listClickPendingIntent = PendingIntent.getActivity(context, appWidgetId, listClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            rv.setPendingIntentTemplate(R.id.widget_list, listClickPendingIntent);
        }
        return rv;
    }

}
