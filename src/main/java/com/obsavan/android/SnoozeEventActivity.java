/*
 * Handles a tap on a reminder notification for an event. It loads the event by the id in the
 * intent, stops the alert sound and vibration, and then dismisses, snoozes or opens the event
 * editor depending on the intent action. The alarm type from the intent selects both the reminder
 * slot to reschedule and the notification tag to cancel, so onCreate must set event and type
 * before manageNotification runs. setNextRecurrentReminder is a static helper that moves one alarm
 * slot forward by its recurrence rule and reschedules the event.
 */
package com.obsavan.android;

import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.obsavan.android.calendar.EventEditActivity;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.listeners.OnReminderPickedListener;
import com.obsavan.android.utils.NotificationUtils;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.Utilities;
import com.obsavan.android.utils.date.ReminderPickers;

import java.util.Calendar;

/**
 * Invisible activity that receives events from notifications actions
 */
public class SnoozeEventActivity extends AppCompatActivity implements OnReminderPickedListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {


    /**
     * Date and time picker callbacks received by this activity are forwarded to these objects.
     */
    private ReminderPickers onDateSetListener;
    private ReminderPickers onTimeSetListener;

    private Event event;
    /**
     * One of "event_alarm_one", "event_alarm_two" or "event_alarm_three", as matched below; it
     * also forms part of the notification tag.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "note_id" extra, nothing is loaded or handled here.
        if (getIntent().getStringExtra("note_id") != null) {
            event = DbHelper.getInstance().getEvent(getIntent().getStringExtra("note_id"));

            type = getIntent().getStringExtra("alarm_type");
            // A missing type would leave the snooze slot and the notification tag unknown, so the
            // error is reported and the activity closes before any notification handling.
            if (type == null) {
                Utilities.handleException(new Exception("Type null in Snooze event"));
                finish();
                return;
            }
            manageNotification(ObsaVan.getSharedPreferences());
        }
    }

    /**
     * The type string picks which of the three alarm and recurrence pairs advances. An empty rule
     * or a non-positive next time leaves that alarm unchanged, and an unknown type changes none,
     * yet the event is still passed to manageReminder. Any exception is reported through Utilities
     * rather than thrown.
     */
    public static void setNextRecurrentReminder(Event event, String type) {
        try {
            switch (type) {
                case "event_alarm_one":
                    if (!TextUtils.isEmpty(event.getRecurrenceRule1())) {
                        long alarm = DateHelper.nextReminderFromRecurrenceRule(event.getAlarm1(), event.getRecurrenceRule1());
                        if (alarm > 0) event.setAlarm1(alarm);
                    }
                    break;
                case "event_alarm_two":
                    if (!TextUtils.isEmpty(event.getRecurrenceRule2())) {
                        long alarm = DateHelper.nextReminderFromRecurrenceRule(event.getAlarm2(), event.getRecurrenceRule2());
                        if (alarm > 0) event.setAlarm2(alarm);
                    }
                    break;
                case "event_alarm_three":
                    if (!TextUtils.isEmpty(event.getRecurrenceRule3())) {
                        long alarm = DateHelper.nextReminderFromRecurrenceRule(event.getAlarm3(), event.getRecurrenceRule3());
                        if (alarm > 0) event.setAlarm3(alarm);
                    }
                    break;
            }
            ReminderHelper.manageReminder(ObsaVan.getAppContext(), event, false);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void manageNotification(SharedPreferences sharedPref) {

        if (event != null) {
            // The alert is stopped for every action, dismiss included.
            NotificationUtils.stopRingtoneAndVibration();
            if ("action_dismiss".equals(getIntent().getAction())) {
                finish();
            } else if ("action_snooze".equals(getIntent().getAction())) {
                // The delay is stored as a string of minutes; the default "5" gives now + 5 * 60 *
                // 1000, which is 300000 ms later. A non-numeric value makes parseInt throw.
                String snooze_delay = sharedPref.getString("settings_notification_snooze_delay", "5");
                updateNoteReminder(Calendar.getInstance().getTimeInMillis() + Integer.parseInt(snooze_delay) * 60 * 1000,
                        event);
                finish();
            } else {
                // Any other action, such as a plain tap on the notification, opens the editor for
                // the event's database id.
                Intent intent = new Intent(this, EventEditActivity.class);
                intent.putExtra("extra:event", event.getDbId());
                intent.setAction("action_notification_click");
                startActivity(intent);
                finish();
            }
            // finish only schedules the activity to close, so this line still runs after each
            // branch above and clears the notification.
            removeNotification(event);
        } else {
            Utilities.handleException(new Exception("Null Note in Snooze Activity manage notification"));
            finish();
        }
    }

    /**
     * Cancels the notification posted with id 0 and a tag made of the event's database id followed
     * by the alarm type.
     */
    private void removeNotification(Event event) {
        // Gets an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification from the notification bar
        notificationManager.cancel(event.getDbId() + type, 0);
    }

    /**
     * Schedules a reminder at snoozeTime in the same alarm slot, then shows a message with that
     * time.
     */
    private void updateNoteReminder(long snoozeTime, Event event) {

        ReminderHelper.addReminder(ObsaVan.getAppContext(), event, snoozeTime, type, false);
        ReminderHelper.showReminderMessage(snoozeTime);
    }


    /**
     * Reminder and recurrence picks need no action in this activity.
     */
    @Override
    public void onReminderPicked(long reminder) {
    }

    @Override
    public void onRecurrenceReminderPicked(String rRule) {
    }

    /**
     * Forwards to onDateSetListener, which must be assigned before a date dialog reports back;
     * onTimeSet does the same with onTimeSetListener.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        onDateSetListener.onDateSet(datePicker, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        onTimeSetListener.onTimeSet(timePicker, hourOfDay, minute);
    }

}
