/*
 * Shows the platform date picker opened at the date in the public date field and passes the picked
 * date to onDateSetListener; both fields must be assigned before the dialog is shown.
 */
package com.cynerix.goup.dialogfragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment {

    public DatePickerDialog.OnDateSetListener onDateSetListener;
    public Date date;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int year = cal.get(Calendar.YEAR);
        // Calendar months run from 0 to 11, and DatePickerDialog takes months the same way, so the
        // value is passed through unchanged.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), onDateSetListener, year, month, day);
    }

}
