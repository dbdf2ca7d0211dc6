/*
 * Schedules and cancels exact AlarmManager alarms that broadcast to AlarmReceiver for notes and
 * events. Each alarm is keyed by a request code, taken from the note id or from the event id plus
 * an alarm type. Rescheduling with the same code replaces the earlier PendingIntent, and
 * cancelling finds it again. manageReminder turns each of an event's three alarm fields into a
 * timestamp and adds or cancels one alarm per field; scheduling stops early whenever
 * canScheduleAlarm denies exact alarms.
 */
package com.obsavan.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.Note;
import com.obsavan.android.receiver.AlarmReceiver;
import com.obsavan.android.utils.date.DateUtils;

import java.util.Calendar;

/**
 * Helper class to remove or add reminder
 */
public class ReminderHelper {

    /**
     * A zero or negative alarm means no reminder, so nothing is scheduled.
     */
    public static void addReminder(final Context context, final Note note) {
        if (note.getAlarm() > 0) {
            addReminder(context, note, note.getAlarm());
        }
    }

    /**
     * Before Android 12 exact alarms need no special access; from then on the AlarmManager must
     * report canScheduleExactAlarms, and a missing service returns false.
     */
    public static boolean canScheduleAlarm(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && alarmManager.canScheduleExactAlarms()) {
            return true;
        }

        return false;
    }

    /**
     * Mathod to add Alarm for Notes
     */
    public static void addReminder(final Context mContxt, final Note mNote, final long mReminderTime) {
        try {
            if (!canScheduleAlarm(mContxt)) {
                return;
            }

            // Past or current times are dropped without any message.
            if (DateUtils.isFuture(mReminderTime)) {
                Intent alarmIntent = new Intent(mContxt, AlarmReceiver.class);
                alarmIntent.putExtra("note_id", mNote.get_id());
                // FLAG_CANCEL_CURRENT replaces any PendingIntent with the same request code, so
                // the new note id extra is the one delivered.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContxt, getRequestCode(mNote),
                        alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager alarmManager = (AlarmManager) mContxt.getSystemService(Context.ALARM_SERVICE);
                // If a PendingIntent for this note's request code exists, the alarm is cancelled
                // and the PendingIntent rebuilt before the new time is set.
                if (checkReminder(mContxt, mNote)) {
                    alarmManager.cancel(pendingIntent);
                    pendingIntent = PendingIntent.getBroadcast(mContxt, getRequestCode(mNote), alarmIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                }

                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mReminderTime,
                        pendingIntent);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    public static void manageReminder(Context context, Event event, boolean isDeleting) {
        // isDeleting sends each slot through even when its field is zero, so that slot's alarm is
        // cancelled whenever the computed timestamp is positive.
        if (event.getAlarm1() > 0 || isDeleting) {
            // small values are an offset in seconds before the event start,
            // larger values are an absolute timestamp
            long alarmTimestamp = (event.getAlarm1() > ConstantsApp.MINUTE_SECONDS * 8 * 60) ? event.getAlarm1() : event.getStartDateTime() - Utilities.getMillisFromSecond(event.getAlarm1());

            // When deleting with a zero field the offset is zero and the timestamp is the event
            // start itself, so any positive start time still reaches the cancel.
            if (alarmTimestamp > 0) {
                addReminder(context, event, alarmTimestamp, "event_alarm_one", isDeleting);
            }
        }
        if (event.getAlarm2() > 0 || isDeleting) {
            long alarmTimestamp = (event.getAlarm2() > ConstantsApp.MINUTE_SECONDS * 8 * 60) ? event.getAlarm2() : event.getStartDateTime() - Utilities.getMillisFromSecond(event.getAlarm2());

            if (alarmTimestamp > 0) {
                addReminder(context, event, alarmTimestamp, "event_alarm_two", isDeleting);
            }
        }

        if (event.getAlarm3() > 0 || isDeleting) {
            long alarmTimestamp = (event.getAlarm3() > ConstantsApp.MINUTE_SECONDS * 8 * 60) ? event.getAlarm3() : event.getStartDateTime() - Utilities.getMillisFromSecond(event.getAlarm3());

            if (alarmTimestamp > 0) {
                addReminder(context, event, alarmTimestamp, "event_alarm_three", isDeleting);
            }
        }
    }

    /**
     * When deleting, the future check is skipped and only the cancel runs; otherwise a future time
     * is scheduled and a toast shows when it will fire.
     */
    public static void addReminder(final Context mContext, final Event event, final long mReminderTime, String alarmType, boolean isDeleting) {
        if (DateUtils.isFuture(mReminderTime) || isDeleting) {
            if (!canScheduleAlarm(mContext)) {
                return;
            }

            Intent alarmIntent = new Intent(mContext, AlarmReceiver.class);
            alarmIntent.putExtra("note_id", event.getDbId());
            alarmIntent.putExtra("intent_type", "event");
            alarmIntent.putExtra("alarm_type", alarmType);
            // Putting alarmType into the request code gives an event's three alarms separate
            // PendingIntents, because PendingIntent matching ignores extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, getRequestCode(event, alarmType),
                    alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (isDeleting) {
                alarmManager.cancel(pendingIntent);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mReminderTime,
                        pendingIntent);

                showReminderMessage(mReminderTime);
            }
        }
    }

    /**
     * Method to check if Alarm is already set for Notes
     */
    public static boolean checkReminder(final Context mContext, final Note mNote) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only reports
        // whether one already exists for the note's request code.
        Intent myIntent = new Intent(mContext, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, getRequestCode(mNote),
                myIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent != null;
    }

    static int getRequestCode(Note note) {
        // A null id falls back to the current time in seconds, so a call made in a different
        // second produces a different code.
        return Long.valueOf(note.get_id() != null ? note.get_id().hashCode() : Calendar.getInstance().getTimeInMillis() / 1000).intValue();
    }

    static int getRequestCode(Event event, String alarmType) {
        // Example: database id 42 with "event_alarm_two" uses the hashCode of the string
        // "42_event_alarm_two".
        return Long.valueOf(event.getDbId() != null ? (event.getDbId() + "_" + alarmType).hashCode() : Calendar.getInstance().getTimeInMillis() / 1000).intValue();
    }

    /**
     * Only notes with a positive alarm are touched; both the scheduled alarm and the PendingIntent
     * itself are cancelled.
     */
    public static void removeReminder(final Context mContext, final Note mNote) {
        if (mNote.getAlarm() > 0) {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mContext, AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, getRequestCode(mNote),
                    intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Method to show the exact date/time when the notification will be shown
     */
    public static void showReminderMessage(final long mReminderTime) {
        // Posting to a Handler on the main looper lets this be called from any thread; past times
        // show nothing.
        if (mReminderTime > 0 && mReminderTime > Calendar.getInstance().getTimeInMillis()) {
            Handler handler = new Handler(ObsaVan.getAppContext().getMainLooper());
            handler.post(() -> Toast.makeText(ObsaVan.getAppContext(),
                    ObsaVan.getAppContext().getString(R.string.alarm_set_on)
                            + " " + DateHelper.getDateTimeShort(ObsaVan.getAppContext(), mReminderTime),
                    Toast.LENGTH_LONG).show());
        }
    }
}
