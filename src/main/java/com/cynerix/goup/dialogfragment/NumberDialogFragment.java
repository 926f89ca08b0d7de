/*
 * Shows one NumberPicker built in code from the public min, max and value fields, and on Set
 * passes the chosen number to numberChangeListener; Cancel only closes the dialog. The fields can
 * be set directly or through setValues, but they must be in place before the dialog is created.
 */
package com.cynerix.goup.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.util.DLog;

public class NumberDialogFragment extends DialogFragment {


    public int min;
    public int max;
    public int value;
    /**
     * Kept as a field so the Set handler can read the picker that onCreateDialog creates.
     */
    public NumberPicker numberPicker;
    public NumberChangeListener numberChangeListener;

    public void setValues(int min, int max, int value) {
        this.min = min;
        this.max = max;
        this.value = value;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        numberPicker = new NumberPicker(getActivity());
        numberPicker.setMaxValue(max);
        numberPicker.setMinValue(min);
        numberPicker.setValue(value);
        // Wrapping lets the wheel roll from max back to min.
        numberPicker.setWrapSelectorWheel(true);

        // Add the buttons
        builder.setView(numberPicker).setPositiveButton(R.string.set,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Applies any number still being edited in the picker's text box before
                        // getValue is read.
                        numberPicker.clearFocus();

                        // Logs the value about to be delivered.
                        DLog.e("", "ClickAAA" + numberPicker.getValue());

                        if (numberChangeListener != null)
                            numberChangeListener.onNumberChange(numberPicker.getValue());

                    }
                });


        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        // Create the AlertDialog object and return it
        return builder.create();
    }

    public  interface NumberChangeListener {
          public void onNumberChange(int number);
    }


}
