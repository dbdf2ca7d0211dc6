package com.obsavan.android.helpers.date;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Formats note dates and reminders, and steps reminders along their recurrence rule. A rule is
 * an iCalendar RRULE such as "FREQ=WEEKLY;INTERVAL=2"; only FREQ and INTERVAL are read.
 */
public class DateHelper {

  private DateHelper() {
  }

  /**
   * Date and time in the device's short style, with the year only when it is not this year.
   */
  public static String getDateTimeShort(Context context, Long timeInMillis) {
    if (timeInMillis == null) {
      return "";
    }
    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
        | DateUtils.FORMAT_SHOW_TIME;
    Calendar date = Calendar.getInstance();
    date.setTimeInMillis(timeInMillis);
    if (date.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
      flags |= DateUtils.FORMAT_SHOW_YEAR;
    }
    return DateUtils.formatDateTime(context, timeInMillis, flags);
  }

  /**
   * "" for null; prettified gives a relative time such as "3 hours ago".
   */
  public static String getFormattedDate(Long timeInMillis, boolean prettified) {
    if (timeInMillis == null) {
      return "";
    }
    if (prettified) {
      return DateUtils.getRelativeTimeSpanString(timeInMillis, System.currentTimeMillis(),
          DateUtils.MINUTE_IN_MILLIS).toString();
    }
    return getDateTimeShort(ObsaVan.getAppContext(), timeInMillis);
  }

  /**
   * A duration in milliseconds as "m:ss" (or "h:mm:ss").
   */
  public static String formatShortTime(Context context, long millis) {
    return DateUtils.formatElapsedTime(millis / 1000);
  }

  public static String getNoteReminderText(long reminder) {
    Context context = ObsaVan.getAppContext();
    return context.getString(R.string.alarm_set_on) + " " + getDateTimeShort(context, reminder);
  }

  /**
   * The reminder text followed by the repetition, e.g. "... (every 2 weeks)".
   */
  public static String getNoteRecurrentReminderText(long reminder, String recurrenceRule) {
    Map<String, String> rule = parseRule(recurrenceRule);
    String unit = unitName(rule.get("FREQ"));
    if (unit == null) {
      return getNoteReminderText(reminder);
    }
    int interval = getInterval(rule);
    String every = interval == 1 ? "every " + unit : "every " + interval + " " + unit + "s";
    return getNoteReminderText(reminder) + " (" + every + ")";
  }

  /**
   * The first occurrence after now of a reminder repeating by the rule; 0 when the rule has no
   * known frequency.
   */
  public static long nextReminderFromRecurrenceRule(long reminder, String recurrenceRule) {
    Map<String, String> rule = parseRule(recurrenceRule);
    int field = calendarField(rule.get("FREQ"));
    if (field < 0 || reminder <= 0) {
      return 0;
    }
    int interval = getInterval(rule);
    if ("WEEKLY".equals(rule.get("FREQ"))) {
      interval *= 7;
    }
    Calendar next = Calendar.getInstance();
    next.setTimeInMillis(reminder);
    long now = System.currentTimeMillis();
    while (next.getTimeInMillis() <= now) {
      next.add(field, interval);
    }
    return next.getTimeInMillis();
  }

  private static Map<String, String> parseRule(String recurrenceRule) {
    Map<String, String> parts = new HashMap<>();
    if (TextUtils.isEmpty(recurrenceRule)) {
      return parts;
    }
    String rule = recurrenceRule.startsWith("RRULE:") ? recurrenceRule.substring(6) : recurrenceRule;
    for (String part : rule.split(";")) {
      int equals = part.indexOf('=');
      if (equals > 0) {
        parts.put(part.substring(0, equals).trim().toUpperCase(Locale.US),
            part.substring(equals + 1).trim().toUpperCase(Locale.US));
      }
    }
    return parts;
  }

  private static int getInterval(Map<String, String> rule) {
    try {
      return Math.max(1, Integer.parseInt(rule.get("INTERVAL")));
    } catch (Exception e) {
      return 1;
    }
  }

  private static int calendarField(String freq) {
    if (freq == null) {
      return -1;
    }
    switch (freq) {
      case "MINUTELY":
        return Calendar.MINUTE;
      case "HOURLY":
        return Calendar.HOUR_OF_DAY;
      case "DAILY":
      case "WEEKLY":
        return Calendar.DAY_OF_MONTH;
      case "MONTHLY":
        return Calendar.MONTH;
      case "YEARLY":
        return Calendar.YEAR;
      default:
        return -1;
    }
  }

  private static String unitName(String freq) {
    if (calendarField(freq) < 0) {
      return null;
    }
    switch (freq) {
      case "MINUTELY":
        return "minute";
      case "HOURLY":
        return "hour";
      case "DAILY":
        return "day";
      case "WEEKLY":
        return "week";
      case "MONTHLY":
        return "month";
      default:
        return "year";
    }
  }
}
