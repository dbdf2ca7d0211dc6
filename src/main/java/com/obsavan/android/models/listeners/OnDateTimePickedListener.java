package com.obsavan.android.models.listeners;

/**
 * Receives the date and time chosen in DateTimePickers, with the request code it was opened for.
 */
public interface OnDateTimePickedListener {

  void onDateTimePicked(int day, int month, int year, int hourOfDay, int minutes, int requestCode);
}
