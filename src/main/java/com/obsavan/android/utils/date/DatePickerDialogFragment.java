/*
 * Shows the platform date picker dialog inside a DialogFragment. onAttach reads an optional
 * "default_date" argument before onCreateDialog uses it to seed the picker. The listener is held
 * weakly and cleared on detach. OK reads the picker's current date and forwards it to the listener
 * if it still exists; Cancel does nothing.
 */
package com.obsavan.android.utils.date;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {

    /**
     * Null when built through the no-argument constructor or after onDetach; in either case OK
     * delivers nothing.
     */
    private WeakReference<DatePickerDialog.OnDateSetListener> mListener;
    /**
     * Stays null unless the arguments contain "default_date".
     */
    private Long defaultDate;

    public DatePickerDialogFragment() {
        super();
    }

    public DatePickerDialogFragment(DatePickerDialog.OnDateSetListener listener) {
        mListener = new WeakReference<>(listener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments().containsKey("default_date")) {
            defaultDate = getArguments().getLong("default_date");
        }

    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the default date as the initial date in the picker
        final Calendar calendar = DateUtils.getCalendar(defaultDate);
        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as the picker expects, so March gives 2.
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), mListener != null ? mListener.get() : (android.widget.DatePicker view, int year1, int monthOfYear, int dayOfMonth) -> {
            // Do nothing
        }, year, month, day);
        dialog.setTitle("");
        // Replaces the dialog's own OK handling, so the chosen date reaches the listener only
        // through this callback.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), (dialogInterface, which) -> {
            DatePicker datePicker = dialog.getDatePicker();
            if (mListener != null && mListener.get() != null) {
                mListener.get().onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), (dialogInterface, which) -> {
            // Do nothing
        });
        return dialog;
    }
}
