/*
 * Represents one calendar day as an adapter item that holds that day's events, labelled with a day
 * string built from its time. setmEvents swaps in a new event list and observer after resetting
 * the old state. itemCount and getItem map adapter rows to events, or to a single placeholder row
 * when the day has none.
 */
package com.obsavan.android.calendar.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obsavan.android.calendar.CalendarUtils;
import com.obsavan.android.models.Event;

import java.util.List;

public class EventGroup extends AdapterItem {
    /**
     * The private constructor passes the parcel only to AdapterItem, so a recreated group starts
     * with mEvents null and shows one placeholder row.
     */
    public static Parcelable.Creator<EventGroup> CREATOR = new Parcelable.Creator<EventGroup>() {
        @Override
        public EventGroup createFromParcel(Parcel source) {
            return new EventGroup(source);
        }

        @Override
        public EventGroup[] newArray(int size) {
            return new EventGroup[size];
        }
    };
    private EventObserver mEventObserver;
    public List<Event> mEvents;

    public int mLastCursorCount = 0;

    public EventGroup(Context context, long timeMillis) {
        super(CalendarUtils.toDayString(context, timeMillis), timeMillis);
    }

    private EventGroup(Parcel source) {
        super(source);
    }

    public List<Event> getmEvents() {
        return mEvents;
    }

    public void setmEvents(List<Event> events, EventObserver eventObserver) {
        // The cursor count is reset and the previous observer dropped before the new list and
        // observer take over.
        deactivate();
        mEvents = events;
        mEventObserver = eventObserver;
    }

    // A group without events still takes one row for its "no event" item.
    public int itemCount()  {
        return mEvents == null || mEvents.isEmpty() ? 1 : mEvents.size();
    }



    /**
     * Any row at or beyond the list size becomes a NoEventItem; with two events, position 2 gives
     * the placeholder.
     */
    public EventItem getItem(int position) {
        if(mEvents != null && mEvents.size() > position) {
            return new EventItem(mTimeMillis, mEvents.get(position));
        }
        return new NoEventItem(null, mTimeMillis);
    }

    public void deactivate() {
        mLastCursorCount = 0;
        mEventObserver = null;
     }

    public interface EventObserver {

    }
}
