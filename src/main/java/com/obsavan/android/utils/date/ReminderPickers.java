/*
 * Collects a reminder in two dialog steps: pick() records the preset millis and rule, then shows a
 * date picker whose callback stores year, month and day in fields and opens a time picker, whose
 * callback builds the final millis from those fields. Both dialog families meet in onTimePicked,
 * which reports the time first and then either opens the repeat dialog or hands back the preset
 * rule. An instance holds the state of one pick at a time, so pick must run before any callback,
 * and the activity is re-checked before each dialog is shown.
 */
package com.obsavan.android.utils.date;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obsavan.android.R;
import com.obsavan.android.models.listeners.OnReminderPickedListener;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Picks a reminder date then time and reports the time in millis, followed by the recurrence
 * rule. Picker type 1 uses the platform dialogs (DatePickerDialogFragment, TimePickerFragment);
 * any other type chains the library pickers. With pickRecurrence (a note's reminder) the repeat
 * rule is then chosen as EventEditActivity offers it; otherwise the preset rule is reported back
 * unchanged.
 */
public class ReminderPickers implements DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {

  /**
   * Held weakly so an open picker does not keep the activity alive; every step reads it again and
   * stops quietly when it is gone or destroyed.
   */
  private final WeakReference<FragmentActivity> mActivityWeakReference;
  private final OnReminderPickedListener listener;
  private final int pickerType;
  private final boolean pickRecurrence;
  /**
   * Millis used as the default for both the date step and the time step.
   */
  private long presetDateTime;
  /**
   * The preset rule, which is reported back as it is unless the repeat dialog picks another.
   */
  private String recurrenceRule;
  /**
   * The picked date is kept here until a time arrives; the month is zero-based, as Calendar
   * expects.
   */
  private int reminderYear;
  private int reminderMonth;
  private int reminderDay;
  /**
   * Lets onDateSet open the time picker once per pick; a further onDateSet in the same pick only
   * updates the date fields.
   */
  private boolean timePickerCalledAlready;

  public ReminderPickers(FragmentActivity activity, OnReminderPickedListener listener,
      int pickerType) {
    this(activity, listener, pickerType, false);
  }

  public ReminderPickers(FragmentActivity activity, OnReminderPickedListener listener,
      int pickerType, boolean pickRecurrence) {
    this.mActivityWeakReference = new WeakReference<>(activity);
    this.listener = listener;
    this.pickerType = pickerType;
    this.pickRecurrence = pickRecurrence;
  }

  public void pick(Long presetDate, String presetRecurrenceRule) {
    // Fields are set before the activity check, and a null preset becomes the current time through
    // DateUtils.getCalendar.
    this.presetDateTime = DateUtils.getCalendar(presetDate).getTimeInMillis();
    this.recurrenceRule = presetRecurrenceRule;
    FragmentActivity activity = mActivityWeakReference.get();
    // With no live activity nothing is shown and the listener is never called.
    if (activity == null || activity.isDestroyed()) {
      return;
    }
    if (pickerType == 1) {
      timePickerCalledAlready = false;
      Bundle bundle = new Bundle();
      bundle.putLong("default_date", presetDateTime);
      // The fragment keeps this instance as its listener, so onDateSet below receives the date.
      DatePickerDialogFragment fragment = new DatePickerDialogFragment(this);
      fragment.setArguments(bundle);
      fragment.show(activity.getSupportFragmentManager(), "Reminder date");
    } else {
      showLibraryPickers(activity);
    }
  }

  private void showLibraryPickers(FragmentActivity activity) {
    // Captured by both lambdas: the date picker starts from its day and the chained time picker
    // from its hour and minute.
    Calendar preset = DateUtils.getCalendar(presetDateTime);
    DialogFragment dateFragment = com.fourmob.datetimepicker.date.DatePickerDialog.newInstance(
        (dialog, year, monthOfYear, dayOfMonth) -> {
          // The date callback comes later, when the activity may be gone, so it is checked again
          // before the time picker is shown.
          FragmentActivity current = mActivityWeakReference.get();
          if (current == null || current.isDestroyed()) {
            return;
          }
          setDate(year, monthOfYear, dayOfMonth);
          DialogFragment timeFragment = com.sleepbot.datetimepicker.time.TimePickerDialog.newInstance(
              (RadialPickerLayout view, int hourOfDay, int minute) -> onTimePicked(hourOfDay, minute),
              preset.get(Calendar.HOUR_OF_DAY), preset.get(Calendar.MINUTE),
              DateUtils.is24HourMode(current));
          timeFragment.show(current.getSupportFragmentManager(), "Reminder time");
        },
        preset.get(Calendar.YEAR), preset.get(Calendar.MONTH), preset.get(Calendar.DAY_OF_MONTH));
    dateFragment.show(activity.getSupportFragmentManager(), "Reminder date");
  }

  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    setDate(year, monthOfYear, dayOfMonth);
    FragmentActivity activity = mActivityWeakReference.get();
    if (!timePickerCalledAlready && activity != null && !activity.isDestroyed()) {
      timePickerCalledAlready = true;
      Bundle bundle = new Bundle();
      // The same preset millis, from which the time fragment reads only hour and minute.
      bundle.putLong("default_time", presetDateTime);
      TimePickerFragment fragment = new TimePickerFragment(this);
      fragment.setArguments(bundle);
      fragment.show(activity.getSupportFragmentManager(), "Reminder time");
    }
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    onTimePicked(hourOfDay, minute);
  }

  private void setDate(int year, int monthOfYear, int dayOfMonth) {
    reminderYear = year;
    reminderMonth = monthOfYear;
    reminderDay = dayOfMonth;
  }

  private void onTimePicked(int hourOfDay, int minute) {
    Calendar calendar = Calendar.getInstance();
    // Seconds and millis are zeroed so the result is the exact minute; month 11, day 31 at 9:05
    // gives that day at 09:05:00.000 in the default time zone.
    calendar.set(reminderYear, reminderMonth, reminderDay, hourOfDay, minute, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    // Without a listener neither the time nor a rule is reported and no repeat dialog opens.
    if (listener != null) {
      listener.onReminderPicked(calendar.getTimeInMillis());
      FragmentActivity activity = mActivityWeakReference.get();
      // The rule is always reported after the time; here it is the preset one, which may be null.
      if (pickRecurrence && activity != null && !activity.isDestroyed()) {
        pickRecurrence(activity);
      } else {
        listener.onRecurrenceReminderPicked(recurrenceRule);
      }
    }
  }

  /**
   * None or a rule of event_recurrence_rules, the preset one checked; cancelling keeps the preset.
   */
  private void pickRecurrence(FragmentActivity activity) {
    // Index-aligned with event_recurrence_options: the row tapped at position which maps to
    // rules[which], so both arrays must keep the same order and length.
    String[] rules = activity.getResources().getStringArray(R.array.event_recurrence_rules);
    new AlertDialog.Builder(activity)
        .setTitle(R.string.repeat_interval)
        .setSingleChoiceItems(R.array.event_recurrence_options,
            Arrays.asList(rules).indexOf(recurrenceRule == null ? "" : recurrenceRule), (dialog, which) -> {
              // Closing the dialog on the first tap makes the choice final; dismissing it without
              // a tap reports no rule.
              dialog.dismiss();
              listener.onRecurrenceReminderPicked(rules[which]);
            })
        .show();
  }
}
