package com.obsavan.android.events;

/**
 * Posted to ask the subscriber to open the reminder picker.
 */
public class PickReminderEvent {
}
