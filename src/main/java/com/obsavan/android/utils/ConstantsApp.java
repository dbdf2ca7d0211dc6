package com.obsavan.android.utils;

/**
 * Time spans in seconds, used for reminder offsets. A month counts as 30 days and a year as 365.
 */
public interface ConstantsApp {

  int MINUTE_SECONDS = 60;
  int HOUR_SECONDS = 60 * MINUTE_SECONDS;
  int DAY_SECONDS = 24 * HOUR_SECONDS;
  int WEEK_SECONDS = 7 * DAY_SECONDS;
  int MONTH_SECONDS = 30 * DAY_SECONDS;
  int YEAR_SECONDS = 365 * DAY_SECONDS;
}
