package com.obsavan.android;

import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.listeners.OnReminderPickedListener;
import com.obsavan.android.utils.NotificationUtils;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.Utilities;
import com.obsavan.android.utils.date.DateUtils;
import com.obsavan.android.utils.date.ReminderPickers;

import java.util.Calendar;

/**
 * Invisible activity that receives the actions of a note reminder notification: snooze,
 * postpone (pick a new reminder time) and a tap on the notification, which opens the note.
 */
public class SnoozeActivity extends AppCompatActivity implements OnReminderPickedListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private ReminderPickers onDateSetListener;
    private ReminderPickers onTimeSetListener;

    private Note note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("note_id") != null) {
            note = DbHelper.getInstance().getNote(getIntent().getStringExtra("note_id"));
            manageNotification(ObsaVan.getSharedPreferences());
        } else {
            finish();
        }
    }

    /**
     * Moves the note's reminder to the next occurrence of its recurrence rule, saves it and
     * schedules it. A note without a rule, or a rule giving no next time, is left unchanged.
     */
    public static void setNextRecurrentReminder(Note note) {
        try {
            if (!TextUtils.isEmpty(note.getRecurrenceRule())) {
                long nextReminder = DateHelper.nextReminderFromRecurrenceRule(note.getAlarm(), note.getRecurrenceRule());
                if (nextReminder > 0) {
                    note.setAlarm(nextReminder);
                    DbHelper.getInstance().updateNoteAlarm(note, false);
                    ReminderHelper.addReminder(ObsaVan.getAppContext(), note, nextReminder);
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void manageNotification(SharedPreferences sharedPref) {
        if (note == null) {
            Utilities.handleException(new Exception("Null Note in Snooze Activity manage notification"));
            finish();
            return;
        }
        // Each action first silences the ringing alarm.
        NotificationUtils.stopRingtoneAndVibration();
        String action = getIntent().getAction();
        if ("action_snooze".equals(action)) {
            // The delay is stored as minutes in a string.
            String snoozeDelay = sharedPref.getString("settings_notification_snooze_delay", "5");
            long snoozeTime = Calendar.getInstance().getTimeInMillis() + Integer.parseInt(snoozeDelay) * 60 * 1000L;
            ReminderHelper.addReminder(ObsaVan.getAppContext(), note, snoozeTime);
            ReminderHelper.showReminderMessage(snoozeTime);
            finish();
        } else if ("action_postpone".equals(action)) {
            // The pickers report back to onReminderPicked and onRecurrenceReminderPicked.
            boolean platformPickers = sharedPref.getBoolean("settings_simple_calendar", true);
            ReminderPickers reminderPickers = new ReminderPickers(this, this, platformPickers ? 1 : 0);
            // This screen is invisible: it closes with the last picker dialog, picked or cancelled.
            getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (fm.getFragments().isEmpty() && !isFinishing()) {
                            finish();
                        }
                    });
                }
            }, false);
            onDateSetListener = reminderPickers;
            onTimeSetListener = reminderPickers;
            reminderPickers.pick(DateUtils.getPresetReminder(note.getAlarm()), note.getRecurrenceRule());
        } else {
            // A tap on the notification body opens the note.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("note_id", note.get_id());
            intent.setAction("action_notification_click");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        removeNotification(note);
    }

    /**
     * Cancels the notification tagged with the note id, with id 0.
     */
    private void removeNotification(Note note) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(note.get_id(), 0);
    }

    @Override
    public void onReminderPicked(long reminder) {
        note.setAlarm(reminder);
    }

    /**
     * Comes right after onReminderPicked: stores and schedules the postponed reminder.
     */
    @Override
    public void onRecurrenceReminderPicked(String recurrenceRule) {
        note.setRecurrenceRule(recurrenceRule);
        note.setReminderFired(false);
        DbHelper.getInstance().updateNoteAlarm(note, true);
        ReminderHelper.addReminder(ObsaVan.getAppContext(), note);
        ReminderHelper.showReminderMessage(note.getAlarm());
        finish();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        onDateSetListener.onDateSet(datePicker, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        onTimeSetListener.onTimeSet(timePicker, hourOfDay, minute);
    }
}
