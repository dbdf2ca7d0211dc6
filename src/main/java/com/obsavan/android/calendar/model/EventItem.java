package com.obsavan.android.calendar.model;

import com.obsavan.android.models.Event;

import java.util.concurrent.TimeUnit;

/**
 * An event's row under a day of the agenda. The display type says which times the row shows for
 * that day: 0 the start, 1 "all day", 2 the end, 3 start and end. The color is the event type's
 * color, or 0 (transparent) without one.
 */
public class EventItem extends AdapterItem {

  private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

  public long mStartTimeMillis;
  public long mEndTimeMillis;
  public int mDisplayType;
  public int color;

  /**
   * @param day start of the day (local midnight) the row is listed under
   */
  public EventItem(long day, Event event) {
    super(event.getTitle(), day);
    mStartTimeMillis = event.getStartDateTime();
    mEndTimeMillis = event.getEndDateTime();
    boolean startsToday = mStartTimeMillis >= day && mStartTimeMillis < day + DAY_MILLIS;
    boolean endsToday = mEndTimeMillis >= day && mEndTimeMillis < day + DAY_MILLIS;
    if (event.isAllDay()) {
      mDisplayType = 1;
    } else if (startsToday && endsToday) {
      mDisplayType = 3;
    } else if (startsToday) {
      mDisplayType = 0;
    } else if (endsToday) {
      mDisplayType = 2;
    } else {
      // The event began before this day and ends after it.
      mDisplayType = 1;
    }
    if (event.getEventTypeObj() != null && event.getEventTypeObj().getColor() != null) {
      try {
        color = Integer.parseInt(event.getEventTypeObj().getColor());
      } catch (NumberFormatException e) {
        color = 0;
      }
    }
  }

  /**
   * A row without an event (see NoEventItem).
   */
  protected EventItem(String title, long timeMillis) {
    super(title, timeMillis);
  }
}
