package com.obsavan.android.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Day arithmetic and labels for the calendar views and widgets, in the device's time zone.
 */
public class CalendarUtils {

  private CalendarUtils() {
  }

  /**
   * Sets the calendar to midnight of its day.
   */
  public static void stripTime(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Midnight of the day that contains the given time.
   */
  public static long getDateOnlyMillis(long timeMillis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeMillis);
    stripTime(calendar);
    return calendar.getTimeInMillis();
  }

  /**
   * Midnight of the first day of the month that contains the given time.
   */
  public static long monthFirstDay(long timeMillis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeMillis);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    stripTime(calendar);
    return calendar.getTimeInMillis();
  }

  /**
   * Number of days in the month that contains the given time.
   */
  public static int monthSize(long timeMillis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeMillis);
    return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  /**
   * Reads a UTC time (as all-day events are stored) as the same wall-clock time in the device's
   * zone.
   */
  public static long toLocalTimeZone(long utcTimeMillis) {
    return utcTimeMillis - TimeZone.getDefault().getOffset(utcTimeMillis);
  }

  public static String toTimeString(Context context, long timeMillis) {
    return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_TIME);
  }

  /**
   * The weekday and date, e.g. "Monday, March 4".
   */
  public static String toDayString(Context context, long timeMillis) {
    return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_WEEKDAY
        | DateUtils.FORMAT_SHOW_DATE);
  }
}
