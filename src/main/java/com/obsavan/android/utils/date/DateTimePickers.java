package com.obsavan.android.utils.date;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obsavan.android.MainActivity;
import com.obsavan.android.models.listeners.OnDateTimePickedListener;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Runs a date-then-time pick and reports day, zero-based month, year, hour, minute and
 * requestCode. Picker type 1 uses DatePickerDialogFragment and TimePickerFragment through
 * onDateSet and onTimeSet. Any other type chains the two library pickers.
 */
public class DateTimePickers implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Both references are weak so this helper never keeps the activity or listener alive after
     * they are closed.
     */
    private WeakReference<FragmentActivity> mActivityWeakReference;
    private WeakReference<OnDateTimePickedListener> mOnDateTimePickedListenerWeakReference;
    private int pickerType;
    private int requestCode;
    private long presetDateTime;
    private int reminderDay;
    private int reminderMonth;
    private int reminderYear;
    private int hourOfDay;
    private int minutes;
    /**
     * Ensures at most one time picker opens per type-1 pick, even if onDateSet arrives more than
     * once.
     */
    private boolean timePickerCalledAlready = false;
    private String recurrenceRule;
    private boolean recurrencePickerCalledAlready = false;

    /**
     * Constructor
     *
     * @param activity   Implementing activity
     * @param listener   Implementing interface
     * @param pickerType Picker type
     */
    public DateTimePickers(final FragmentActivity activity, final OnDateTimePickedListener listener,
                           final int pickerType, final int requestCode) {
        mActivityWeakReference = new WeakReference<>(activity);
        mOnDateTimePickedListenerWeakReference = new WeakReference<>(listener);
        this.pickerType = pickerType;
        this.requestCode = requestCode;
    }

    /**
     * Start picking process with the currently set date and time as starting date and time.
     */
    public void pick() {
        pick(null);
    }

    /**
     * Start picking process with the given date and time as starting date and time.
     *
     * @param presetDate DateTime
     */
    public void pick(final Long presetDate) {
        pick(presetDate, "");
    }

    /**
     * Start picking process with the given date and time as starting date and time or use presetRecurrenceRule as preset.
     *
     * @param presetDate           DateTime
     * @param presetRecurrenceRule Recurrence rule
     */
    public void pick(final Long presetDate, final String presetRecurrenceRule) {
        // The resolved preset is kept in millis so the later time picker starts from the same
        // moment as the date picker.
        long presetDateTime = DateUtils.getCalendar(presetDate).getTimeInMillis();

        this.presetDateTime = presetDateTime;
        this.recurrenceRule = presetRecurrenceRule;

        if (pickerType == 1) {
            // Reset on each type-1 pick. Otherwise a second pick on this instance would stop after
            // the date.
            timePickerCalledAlready = false;
            showDatePickerDialog(presetDateTime);
        } else {
            showDateTimeSelectors(presetDateTime);
        }
    }

    protected void showDateTimeSelectors(long presetDateTime) {
        if (mActivityWeakReference != null && mActivityWeakReference.get() != null) {
            Calendar presetDateTimeCal = DateUtils.getCalendar(presetDateTime);

            DialogFragment dateFragment = com.fourmob.datetimepicker.date.DatePickerDialog.newInstance(
                    (view1, year, monthOfYear, dayOfMonth) -> {
                        // Checked again because the activity may be gone by the time a date is
                        // chosen.
                        if (mActivityWeakReference != null && mActivityWeakReference.get() != null) {
                            reminderYear = year;
                            reminderMonth = monthOfYear;
                            reminderDay = dayOfMonth;

                            DialogFragment timeFragment = com.sleepbot.datetimepicker.time.TimePickerDialog.newInstance(
                                    (RadialPickerLayout view, int hourOfDay, int minute) -> {
                                        this.hourOfDay = hourOfDay;
                                        this.minutes = minute;
                                        onDateTimeSet();
                                    },
                                    presetDateTimeCal.get(Calendar.HOUR_OF_DAY),
                                    presetDateTimeCal.get(Calendar.MINUTE),
                                    DateUtils.is24HourMode(mActivityWeakReference.get())
                            );
                            timeFragment.show(mActivityWeakReference.get().getSupportFragmentManager(), "Create My Notes");
                        }
                    },
                    presetDateTimeCal.get(Calendar.YEAR),
                    presetDateTimeCal.get(Calendar.MONTH),
                    presetDateTimeCal.get(Calendar.DAY_OF_MONTH)
            );
            // Not shown once the activity is destroyed, because its fragment manager can no longer
            // host the dialog.
            if (mActivityWeakReference != null && mActivityWeakReference.get() != null &&
                    !mActivityWeakReference.get().isDestroyed()) {
                dateFragment.show(mActivityWeakReference.get().getSupportFragmentManager(), "Create My Notes");
            }
        }
    }

    /**
     * Show date picker dialog
     *
     * @param presetDate Date
     */
    public void showDatePickerDialog(final long presetDate) {
        final Bundle bundle = new Bundle();
        bundle.putLong("default_date", presetDate);
        final DatePickerDialogFragment newFragment = new DatePickerDialogFragment(this);
        newFragment.setArguments(bundle);
        newFragment.show(mActivityWeakReference.get().getSupportFragmentManager(), "Create My Notes");
    }

    /**
     * Show time picker dialog
     *
     * @param presetTime Time
     */
    private void showTimePickerDialog(final long presetTime) {
        final TimePickerFragment newFragment = new TimePickerFragment(this);
        Bundle bundle = new Bundle();
        bundle.putLong("default_time", presetTime);
        newFragment.setArguments(bundle);
        newFragment.show(mActivityWeakReference.get().getSupportFragmentManager(), "Create My Notes");
    }

    /**
     * Called when a date has been selected in the datePicker
     *
     * @param view       DatePicker
     * @param year       Year
     * @param monthOfYear Month of year (0-11 = January-December)
     * @param dayOfMonth Day of month
     */
    @Override
    public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
                          final int dayOfMonth) {
        // Month is stored as delivered, 0 to 11, and passed on unchanged.
        reminderYear = year;
        reminderMonth = monthOfYear;
        reminderDay = dayOfMonth;

        if (!timePickerCalledAlready) {
            timePickerCalledAlready = true;
            // Now the time has to be picked
            showTimePickerDialog(presetDateTime);
        }
    }

    /**
     * Called when a time has been selected in the timePicker
     *
     * @param view      TimePicker
     * @param hourOfDay Hour of day
     * @param minutes   Minutes
     */
    @Override
    public void onTimeSet(final TimePicker view, final int hourOfDay, final int minutes) {
        this.hourOfDay = hourOfDay;
        this.minutes = minutes;

        onDateTimeSet();
    }

    private void onDateTimeSet() {
        // The explicit listener wins. The activity is used only if it is a MainActivity that is
        // not finishing. If neither is available, the picked values are dropped.
        if (mOnDateTimePickedListenerWeakReference != null && mOnDateTimePickedListenerWeakReference.get() != null) {
            mOnDateTimePickedListenerWeakReference.get().onDateTimePicked(
                    reminderDay, reminderMonth, reminderYear, hourOfDay, minutes,
                    requestCode);
        } else if (mActivityWeakReference != null && mActivityWeakReference.get() != null &&
                !mActivityWeakReference.get().isFinishing() &&
                mActivityWeakReference.get() instanceof MainActivity) {
            ((MainActivity) mActivityWeakReference.get()).onDateTimePicked(
                    reminderDay, reminderMonth, reminderYear, hourOfDay, minutes,
                    requestCode);
        }
    }
}
