package com.obsavan.android.calendar.model;

/**
 * The placeholder row of a day that has no events.
 */
public class NoEventItem extends EventItem {

  public NoEventItem(String title, long timeMillis) {
    super(title, timeMillis);
  }
}
