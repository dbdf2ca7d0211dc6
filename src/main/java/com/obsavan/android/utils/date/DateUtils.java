package com.obsavan.android.utils.date;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Date helpers for the pickers and reminders.
 */
public class DateUtils {

  private DateUtils() {
  }

  /**
   * A calendar at the given time, or at the current time for null.
   */
  public static Calendar getCalendar(Long timeInMillis) {
    Calendar calendar = Calendar.getInstance();
    if (timeInMillis != null) {
      calendar.setTimeInMillis(timeInMillis);
    }
    return calendar;
  }

  public static boolean is24HourMode(Context context) {
    return DateFormat.is24HourFormat(context);
  }

  public static boolean isFuture(long timeInMillis) {
    return timeInMillis > Calendar.getInstance().getTimeInMillis();
  }

  /**
   * The time a reminder picker starts from: the alarm when it is still ahead, otherwise null,
   * meaning now.
   */
  public static Long getPresetReminder(long alarm) {
    return isFuture(alarm) ? alarm : null;
  }
}
