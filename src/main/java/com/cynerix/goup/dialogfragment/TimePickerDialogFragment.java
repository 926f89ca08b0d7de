/*
 * Shows the platform time picker in 24-hour mode, starting at the public hour and minute fields,
 * and forwards the picked time to onTimeSetListener; set them before showing.
 */
package com.cynerix.goup.dialogfragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

public class TimePickerDialogFragment extends DialogFragment {

    public TimePickerDialog.OnTimeSetListener onTimeSetListener;
    public int hour;
    public int minute;
    public String title = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a new instance of TimePickerDialog (24-hour view) and return it
        return new TimePickerDialog(getActivity(), onTimeSetListener, hour, minute, true);

    }

}
