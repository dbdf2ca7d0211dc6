package com.obsavan.android.models.listeners;

/**
 * Receives the reminder time and recurrence rule chosen in the reminder pickers.
 */
public interface OnReminderPickedListener {

  void onReminderPicked(long reminder);

  void onRecurrenceReminderPicked(String recurrenceRule);
}
