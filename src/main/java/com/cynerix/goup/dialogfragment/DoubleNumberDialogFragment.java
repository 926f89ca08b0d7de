/*
 * Shows two captioned number pickers side by side in one dialog, inflated from the numberpickers
 * layout. setValues must run before the dialog is created, because onCreateDialog reads the
 * ranges, start values, titles and context that it stores. Pressing Set reports the right value,
 * then the left value, through NumberDialogFragment.NumberChangeListener callbacks, and then calls
 * setClickListener with the dialog's root view; Cancel reports nothing.
 */
package com.cynerix.goup.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.TimexUSA.movex20.R;

public class DoubleNumberDialogFragment extends DialogFragment {

    /**
     * Range and start value for the right-hand side, which uses the layout's kgNumberPicker.
     */
    private int minInRight;
    private int maxInRight;
    private int valueInRight;
    private NumberPicker rightNumberPicker;

    /**
     * Range and start value for the left-hand side, which uses the layout's lbNumberPicker.
     */
    private int minInLeft;
    private int maxInLeft;
    private int valueInLeft;
    private NumberPicker leftNumberPicker;

    private String leftTitle;
    private String rightTitle;
    private View dialogView;
    /**
     * Supplied through setValues and used to inflate the layout instead of the hosting activity.
     */
    private Context context;

    public NumberDialogFragment.NumberChangeListener leftNumberChangeListener;

    public View.OnClickListener setClickListener;

    public NumberDialogFragment.NumberChangeListener rightNumberChangeListener;

    /**
     * Only stores the arguments; nothing is shown or checked until onCreateDialog. The order is
     * left range and value, then right range and value, then the left and right titles.
     */
    public void setValues(Context context, int minL, int maxL, int valueL, int minR, int maxR, int valueR, String leftT, String rightT) {
        minInRight = minR;
        maxInRight = maxR;
        valueInRight = valueR;
        minInLeft = minL;
        maxInLeft = maxL;
        valueInLeft = valueL;
        this.context = context;
        leftTitle = leftT;
        rightTitle = rightT;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        dialogView = View.inflate(context, R.layout.numberpickers, null);

        TextView leftTextView = (TextView) dialogView.findViewById(R.id.leftTextView);
        leftTextView.setText(leftTitle);
        TextView rightTextView = (TextView) dialogView.findViewById(R.id.rightTextView);
        rightTextView.setText(rightTitle);

        // For kg
        rightNumberPicker = (NumberPicker) dialogView.findViewById(R.id.kgNumberPicker);
        rightNumberPicker.setMaxValue(maxInRight);
        rightNumberPicker.setMinValue(minInRight);
        rightNumberPicker.setValue(valueInRight);
        // With wrapping on, scrolling past the maximum continues at the minimum and the other way
        // round.
        rightNumberPicker.setWrapSelectorWheel(true);

        // For lb
        leftNumberPicker = (NumberPicker) dialogView.findViewById(R.id.lbNumberPicker);
        leftNumberPicker.setMaxValue(maxInLeft);
        leftNumberPicker.setMinValue(minInLeft);
        leftNumberPicker.setValue(valueInLeft);
        leftNumberPicker.setWrapSelectorWheel(true);


        // Add the buttons
        builder.setView(dialogView).setPositiveButton(R.string.set,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing focus makes each picker apply a number still being typed into
                        // its text field, so getValue below returns the number the user sees.
                        rightNumberPicker.clearFocus();
                        leftNumberPicker.clearFocus();

                        if(rightNumberChangeListener != null)
                            rightNumberChangeListener.onNumberChange(rightNumberPicker.getValue());

                        if(leftNumberChangeListener != null)
                            leftNumberChangeListener.onNumberChange(leftNumberPicker.getValue());

                        if (setClickListener != null) {
                            // This runs after both number callbacks, so the handler can count on
                            // them having been delivered. It receives dialogView, in which the
                            // pickers can be found by id.
                            setClickListener.onClick(dialogView);
                        }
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

    public  interface RightNumberChangeListener {
        void onNumberChange(int number);
    }

    public  interface LeftNumberChangeListener {
        void onNumberChange(int number);
    }

}
