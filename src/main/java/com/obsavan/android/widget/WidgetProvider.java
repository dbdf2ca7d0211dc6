/*
 * Base for the app's widget providers. For one widget instance, setLayout builds a PendingIntent
 * for each widget button and works out whether the widget is narrow or short. It passes both to
 * the subclass's getRemoteViews and pushes the result to AppWidgetManager. onUpdate rebuilds every
 * instance of the concrete provider class, and onAppWidgetOptionsChanged rebuilds a single
 * instance when its options change, such as after a resize.
 */
package com.obsavan.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.obsavan.android.MainActivity;
import com.obsavan.android.R;

public abstract class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Uses getClass() so the ids come from the concrete subclass; each provider refreshes all
        // widgets of its own kind, not just the ids it was passed.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));

        for (int widgetId : allWidgetIds) {
            setLayout(context, appWidgetManager, widgetId);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // Size options have changed, so setLayout recomputes the narrow and short flags for this
        // instance.
        setLayout(context, appWidgetManager, appWidgetId);
    }

    /**
     * Every intent carries the widget id so the target knows which widget it came from. All but
     * the settings intent target MainActivity with a distinct action.
     */
    private void setLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Intent add = new Intent(context, MainActivity.class);
        add.setAction("action_widget");
        add.putExtra("widget_id", appWidgetId);
        add.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the widget id, so each widget gets its own PendingIntents, and
        // differing actions keep one widget's intents apart. FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing match, and FLAG_IMMUTABLE stops the host from changing the intent.
        PendingIntent pendingTake = PendingIntent.getActivity(context, appWidgetId, add, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //return pending intent for adding checklist
        Intent addChecklist = new Intent(context, MainActivity.class);
        addChecklist.setAction("action_widget_take_checklist");
        addChecklist.putExtra("widget_id", appWidgetId);
        addChecklist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingChecklist = PendingIntent.getActivity(context, appWidgetId, addChecklist, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //return pending intent for settings
        Intent settings = new Intent(context, WidgetConfigurationActivity.class);
        // Uses the standard widget id extra, which WidgetConfigurationActivity reads in onCreate.
        settings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingSettings = PendingIntent.getActivity(context, appWidgetId, settings, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //return pending intent for list
        Intent list = new Intent(context, MainActivity.class);
        list.setAction("action_widget_show_list");
        list.putExtra("widget_id", appWidgetId);
        list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingList = PendingIntent.getActivity(context, appWidgetId, list, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //return pending intent for calendar
        Intent calendar = new Intent(context, MainActivity.class);
        calendar.setAction("action_widget_show_calendar");
        calendar.putExtra("widget_id", appWidgetId);
        calendar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingCalendar = PendingIntent.getActivity(context, appWidgetId, calendar, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //return pending intent for camera
        Intent activity_camera = new Intent(context, MainActivity.class);
        activity_camera.setAction("action_widget_take_photo");
        activity_camera.putExtra("widget_id", appWidgetId);
        activity_camera.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingCamera = PendingIntent.getActivity(context, appWidgetId, activity_camera, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //return pending intent for audio recording
        Intent activity_record = new Intent(context, MainActivity.class);
        activity_record.setAction("action_widget_take_audio");
        activity_record.putExtra("widget_id", appWidgetId);
        activity_record.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingRecord = PendingIntent.getActivity(context, appWidgetId, activity_record, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //is widget narrow?
        // Prepare some options for the widget
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Sizes are in dp, and anything under 110 counts as narrow or short; e.g. a min width of
        // 100 gives narrowWidget true. A missing option reads as 0 and so also counts as narrow or
        // short.
        boolean narrowWidget = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) < 110;
        boolean shortWidget = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) < 110;

        //pass the pending intents to the main view
        SparseArray<PendingIntent> intents = new SparseArray<>();
        // Keyed by view id so the subclass can attach each intent to the view with that id.
        intents.put(R.id.list, pendingList);
        intents.put(R.id.add, pendingTake);
        intents.put(R.id.camera, pendingCamera);
        intents.put(R.id.audio, pendingRecord);
        intents.put(R.id.settings, pendingSettings);
        intents.put(R.id.calendar, pendingCalendar);
        intents.put(R.id.add_checklist, pendingChecklist);

        RemoteViews rv = getRemoteViews(context, appWidgetId, narrowWidget, shortWidget, intents);

        // Update the widget itself
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Subclasses build the layout from the size flags and the intents keyed by view id; the result
     * is applied to the widget by setLayout.
     */
    protected abstract RemoteViews getRemoteViews(Context context, int appWidgetId, boolean narrowWidget, boolean shortWidget, SparseArray<PendingIntent> intents);
}
