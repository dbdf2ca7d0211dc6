package com.obsavan.android.utils.date;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * The platform time picker as a dialog fragment, starting at the "default_time" argument (or now)
 * and reporting to the listener given at construction.
 */
public class TimePickerFragment extends DialogFragment {

  /**
   * Held strongly: the pickers helper that listens is often referenced by nothing else while the
   * dialog is open. A fragment recreated by the framework has no listener and reports nothing.
   */
  private TimePickerDialog.OnTimeSetListener mListener;

  public TimePickerFragment() {
    super();
  }

  public TimePickerFragment(TimePickerDialog.OnTimeSetListener listener) {
    mListener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Long defaultTime = getArguments() != null && getArguments().containsKey("default_time")
        ? getArguments().getLong("default_time") : null;
    Calendar calendar = DateUtils.getCalendar(defaultTime);
    return new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
      if (mListener != null) {
        mListener.onTimeSet(view, hourOfDay, minute);
      }
    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
        DateUtils.is24HourMode(getActivity()));
  }
}
