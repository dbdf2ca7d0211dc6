/*
 * Handles a fired alarm in one of two ways. A dismiss intent only silences the ringtone and
 * vibration. Otherwise it loads the note or event named in the extras, posts its notification and
 * schedules its next recurrence. A missing record is logged to Crashlytics and the method returns
 * without notifying.
 */
package com.obsavan.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obsavan.android.SnoozeActivity;
import com.obsavan.android.SnoozeEventActivity;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.Note;
import com.obsavan.android.services.NotificationListener;
import com.obsavan.android.utils.NotificationUtils;
import com.obsavan.android.utils.Utilities;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Checked before any extra is read, so a dismiss intent needs no note_id or intent_type.
        if (intent.getBooleanExtra("action_dismiss_notification", false)) {
            NotificationUtils.stopRingtoneAndVibration();
            return;
        }

        try {

            // All three values come from one extras bundle. An intent without extras throws here
            // and is caught below.
            String noteId = intent.getExtras().getString("note_id");

            String intentType = intent.getExtras().getString("intent_type");

            String alarmType = intent.getExtras().getString("alarm_type");

            // Routing is case-insensitive. "EVENT" takes the event path, and null or "note" takes
            // the note path. Any other value, such as "task", does nothing.
            if (intentType != null && !intentType.equalsIgnoreCase("note")) {
                if (intentType.equalsIgnoreCase("event")) {
                    // An event alarm without an alarm_type is skipped: no lookup and no
                    // notification.
                    if (alarmType != null) {

                        Event event = null;
                        if (noteId != null) {
                            event = DbHelper.getInstance().getEvent(noteId);
                        }

                        if (event == null) {
                            FirebaseCrashlytics.getInstance().log("Null Event with id " + noteId);
                            return;
                        }

                        // The notification is posted before the next recurrence is scheduled, so a
                        // failure while scheduling does not suppress the current alert.
                        NotificationUtils.createNotification(context, event, alarmType);
                        SnoozeEventActivity.setNextRecurrentReminder(event, alarmType);

                    }
                }
            } else {
                Note note = null;
                if (noteId != null) {
                    note = DbHelper.getInstance().getNote(noteId);
                }

                if (note == null) {
                    FirebaseCrashlytics.getInstance().log("Null note with note id " + noteId);
                    return;
                }

                // Same order as events: notify first, then schedule the next recurrent reminder
                // from the same note object.
                NotificationUtils.createNotification(context, note);
                SnoozeActivity.setNextRecurrentReminder(note);

                //Mark the reminder fired here only when the notification listener is not running
                if (!NotificationListener.isRunning()) {
                    FirebaseCrashlytics.getInstance().log("Setting reminder fired on note id " + noteId);
                    DbHelper.getInstance().setReminderFired(note.get_id(), true);
                }
            }


        } catch (Exception e) {
            Utilities.handleException(e);

        }

    }

}
