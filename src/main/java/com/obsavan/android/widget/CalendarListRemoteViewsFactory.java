/*
 * Supplies the rows of the calendar list widget from events stored in the database. On each
 * refresh, onDataSetChanged reads the widget's saved JSON settings. populateColorsFromQuery
 * applies any saved colors, getEventsFromQuery loads events, and populateDataFromQuery files them
 * by day and builds one flat list covering today plus 30 days. getViewAt turns each entry into a
 * header or content row, styled with the current colors. Each row carries a click fill-in intent
 * holding either an event id or a day's start time.
 */
package com.obsavan.android.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.calendar.CalendarUtils;
import com.obsavan.android.calendar.model.AdapterItem;
import com.obsavan.android.calendar.model.EventGroup;
import com.obsavan.android.calendar.model.EventItem;
import com.obsavan.android.calendar.model.NoEventItem;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Event;
import com.obsavan.android.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CalendarListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Rebuilt from scratch on every refresh and null until onDataSetChanged first runs, which
     * getCount guards against.
     */
    private List<AdapterItem> adapterItems;
    private String noEventTitle;

    private ObsaVan app;

    /**
     * Compared against each event's color in bindColor, so events with exactly this color get no
     * color strip painted.
     */
    private final int mTransparentColor;
    private final int mColorAccent;
    /**
     * Starts from the resource default; populateColorsFromQuery replaces it only when the saved
     * settings hold a value, and nothing resets it, so an override lasts for this factory's
     * lifetime.
     */
    private int mTextColor;
    private int mBgColor;

    /**
     * Taken from the launching intent and used to build the preference keys read on refresh; it
     * stays 0 when the extra is absent.
     */
    private int appWidgetId = 0;

    public CalendarListRemoteViewsFactory(final Application application,
                                          final Intent intent) {
        app = (ObsaVan) application;
        mTransparentColor = ContextCompat.getColor(application, android.R.color.transparent);
        mTextColor = ContextCompat.getColor(application, R.color.text_white);
        mColorAccent = ContextCompat.getColor(application, R.color.colorAccent);
        mBgColor = ContextCompat.getColor(application, R.color.text_black);
        noEventTitle = application.getResources().getString(R.string.no_event);
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    /**
     * The range depends only on the current time. It runs from the first day of the current month,
     * so events earlier this month are loaded even though listing starts at today.
     */
    private List<Event> getEventsFromQuery(final String query) {
        try {
            final long currentTimeMillis = System.currentTimeMillis();
            final long firstDayMillis = CalendarUtils.monthFirstDay(currentTimeMillis);
            // The end of the range is whole days past today, covering the 31 listed day rows.
            // For 31 days that is 31 * 86,400,000 = 2,678,400,000 ms.
            final long lastDayMillis = CalendarUtils.getDateOnlyMillis(currentTimeMillis) + 31 * 86400000L;
            final List<Event> rawEvents = DbHelper.getInstance().getEventsBetweenDates(firstDayMillis, lastDayMillis, true);
            return rawEvents;
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return new ArrayList<>();
    }

    /**
     * An empty query leaves the colors as they are, and a key is applied only when it holds a
     * non-empty string that parses as an integer. Malformed JSON or a non-numeric value is
     * reported and stops parsing, so a bad text color also leaves the background unchanged. For
     * example, "-1" parses to 0xFFFFFFFF, opaque white.
     */
    private void populateColorsFromQuery(final String query) {
        try {
            if (TextUtils.isEmpty(query)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(query);
            if (!jsonObject.optString("calendar_widget_text_color").equals("")) {
                mTextColor = Integer.parseInt(jsonObject.optString("calendar_widget_text_color"));
            }
            if (!jsonObject.optString("calendar_widget_bg").equals("")) {
                mBgColor = Integer.parseInt(jsonObject.optString("calendar_widget_bg"));
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void populateDataFromQuery(final String query) {
        populateColorsFromQuery(query);
        final List<Event> rawEvents = getEventsFromQuery(query);
        // Group events by the day they start and end on
        final Map<Long, List<Event>> timeSlots = new HashMap<>();
        for (final Event rawEvent : rawEvents) {
            final long startTimeMillis = rawEvent.getStartDateTime();
            final long endTimeMillis = rawEvent.getEndDateTime();

            final long startTimeDateOnly;
            // Computed for every event but used as a key only for timed events below.
            final long endTimeDateOnly = CalendarUtils.getDateOnlyMillis(endTimeMillis);
            if (rawEvent.isAllDay()) {
                // All-day starts are shifted with toLocalTimeZone before truncating to the date, a
                // step timed events skip.
                final long startTimeAsLocalMillis = CalendarUtils.toLocalTimeZone(startTimeMillis);
                startTimeDateOnly = CalendarUtils.getDateOnlyMillis(startTimeAsLocalMillis);
            } else {
                startTimeDateOnly = CalendarUtils.getDateOnlyMillis(startTimeMillis);
                // Timed events are filed first under their end day. With the check below, a 23:00
                // to 01:00 event appears under both days, while a 09:00 to 10:00 event appears
                // once.
                List<Event> timeSlotList = timeSlots.get(endTimeDateOnly);
                if (timeSlotList == null) {
                    timeSlotList = new ArrayList<>();
                    timeSlots.put(endTimeDateOnly, timeSlotList);
                }
                timeSlotList.add(rawEvent);
            }
            // A second slot is added only when the start day differs, so a single-day event is
            // listed once. All-day events are always filed under the day they start.
            if (startTimeDateOnly != endTimeDateOnly || rawEvent.isAllDay()) {
                List<Event> timeSlotList = timeSlots.get(startTimeDateOnly);
                if (timeSlotList == null) {
                    timeSlotList = new ArrayList<>();
                    timeSlots.put(startTimeDateOnly, timeSlotList);
                }
                timeSlotList.add(rawEvent);
            }
        }
        adapterItems = new ArrayList<>();

        // Days are appended in order in 86,400,000 ms steps; i = 30 adds 2,592,000,000 ms, which
        // exceeds the int range and is why the product is long. What each day contributes is
        // decided by addEventItemForDay from the map built above.
        final long todayTimeMillis = CalendarUtils.getDateOnlyMillis(System.currentTimeMillis());

        Utilities.addEventItemForDay(todayTimeMillis, timeSlots, adapterItems, app, noEventTitle);
        for (int i = 1; i <= 30; i++) {
            Utilities.addEventItemForDay(todayTimeMillis + i * 86400000L, timeSlots, adapterItems, app, noEventTitle);
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // This key must match the one the configuration activity writes: "widgetquery_" plus the
        // widget id.
        final String query = ObsaVan.getSharedPreferences().getString("widgetquery_" + appWidgetId, "");
        populateDataFromQuery(query);
    }

    @Override
    public void onDestroy() {
        // Drops a preference entry tied to this widget id when the host tears the factory down.
        ObsaVan.getSharedPreferences().edit()
                .remove("widget_" + appWidgetId)
                .apply();
    }

    @Override
    public int getCount() {
        // Returns 0 until the first refresh creates the list.
        return adapterItems != null ? adapterItems.size() : 0;
    }

    private void bindTitle(final AdapterItem item, final RemoteViews rv) {
        // Shared by header and event rows, so both use the configured text color.
        rv.setTextViewText(R.id.text_view_title, item.mTitle);
        rv.setInt(R.id.text_view_title, "setTextColor", mTextColor);
    }

    /**
     * No-event rows hide both time views. Display type 0 shows the start time, 2 the end time, 1
     * an all-day label, and 3 both times in separate views. Any other type leaves the start view's
     * text as the layout defines it.
     */
    private void bindTime(final EventItem item, final RemoteViews rv) {
        if (item instanceof NoEventItem) {
            rv.setViewVisibility(R.id.event_item_start, View.GONE);
            rv.setViewVisibility(R.id.event_item_end, View.GONE);
        } else {
            rv.setViewVisibility(R.id.event_item_start, View.VISIBLE);
            switch (item.mDisplayType) {
                case 0:
                    rv.setTextViewText(R.id.event_item_start, app.getResources().getString(R.string.start_time, CalendarUtils.toTimeString(app, item.mStartTimeMillis)));
                    rv.setViewVisibility(R.id.event_item_end, View.GONE);
                    break;
                case 2:
                    rv.setTextViewText(R.id.event_item_start, app.getResources().getString(R.string.end_time, CalendarUtils.toTimeString(app, item.mEndTimeMillis)));
                    rv.setViewVisibility(R.id.event_item_end, View.GONE);
                    break;
                case 1:
                    rv.setTextViewText(R.id.event_item_start, app.getResources().getString(R.string.all_day));
                    rv.setViewVisibility(R.id.event_item_end, View.GONE);
                    break;
                case 3:
                    rv.setTextViewText(R.id.event_item_start, CalendarUtils.toTimeString(app, item.mStartTimeMillis));
                    rv.setTextViewText(R.id.event_item_end, CalendarUtils.toTimeString(app, item.mEndTimeMillis));
                    break;
            }
        }
    }

    /**
     * No-event rows hide the strip but keep its space. For events whose color matches the
     * transparent color, the strip keeps whatever visibility the layout gives it. The time views
     * get the text color here rather than in bindTime.
     */
    private void bindColor(final EventItem item, final RemoteViews rv) {
        if (item instanceof NoEventItem) {
            rv.setViewVisibility(R.id.tv_color, View.INVISIBLE);
        } else {
            final int color = item.color;
            if (color != mTransparentColor) {
                rv.setInt(R.id.tv_color, "setBackgroundColor", color);
                rv.setViewVisibility(R.id.tv_color, View.VISIBLE);
            }
            rv.setInt(R.id.event_item_end, "setTextColor", mTextColor);
            rv.setInt(R.id.event_item_start, "setTextColor", mTextColor);
        }
    }

    @Override
    public RemoteViews getViewAt(final int position) {
        // Positions past the end and null entries fall through to an empty content row, so the
        // host always receives a view.
        if (adapterItems.size() > position) {
            final AdapterItem item = adapterItems.get(position);
            if (item != null) {
                final boolean isGroup = item instanceof EventGroup;
                final int layout = isGroup ? R.layout.widget_list_item_event_header : R.layout.widget_list_item_event_content;

                final RemoteViews item_rv = new RemoteViews(app.getPackageName(), layout);
                bindTitle(item, item_rv);
                // Only group entries take the header layout and skip time and color binding; every
                // other entry is cast to EventItem, including no-event rows.
                if (!isGroup) {
                    final EventItem eventItem = (EventItem) item;
                    bindTime(eventItem, item_rv);
                    bindColor(eventItem, item_rv);
                }

                final Bundle extras = new Bundle();
                // The NoEventItem check must come first, because those rows are also EventItems
                // and would otherwise take the event-id branch.
                if (item instanceof NoEventItem) {
                    extras.putLong("extra:event:start", item.mTimeMillis);
                } else if (item instanceof EventItem) {
                    extras.putString("extra:event", item.getId());
                } else {
                    extras.putLong("extra:event:start", item.mTimeMillis);
                }

                final Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                // These extras merge into the pending intent template that the widget provider
                // sets on the list, so a tap launches that template's activity carrying them.
                item_rv.setOnClickFillInIntent(R.id.event_item_holder, fillInIntent);

                return item_rv;
            }
        }
        return new RemoteViews(app.getPackageName(), R.layout.widget_list_item_event_content);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two layouts getViewAt can return, header and content.
        return 2; // (EventGroup and EventItem)
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions and marked unstable because the list is rebuilt on every refresh.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
