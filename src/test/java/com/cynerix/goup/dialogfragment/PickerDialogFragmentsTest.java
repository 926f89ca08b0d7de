/*
 * Shows each picker dialog fragment in a bare Robolectric activity, moves its pickers as a user
 * would, and records what reaches the listeners in the shared picked list. Each test checks the
 * whole list at the end. That check proves the values and also the order of the callbacks, and
 * that a cancelled dialog reports nothing.
 */
package com.cynerix.goup.dialogfragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.widget.NumberPicker;

import com.TimexUSA.movex20.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogFragmentsTest {
	/**
	 * Rebuilt before each test, so each fragment gets a fresh fragment manager.
	 */
	Activity activity;
	/**
	 * Filled by every listener in call order; JUnit makes a new instance per test, so it starts
	 * empty in each.
	 */
	final List<Integer> picked = new ArrayList<Integer>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Runs the pending show transaction at once so the fragment has created its dialog before it
	 * is cast and returned.
	 */
	AlertDialog show(DialogFragment fragment) {
		fragment.show(activity.getFragmentManager(), "");
		activity.getFragmentManager().executePendingTransactions();
		return (AlertDialog) fragment.getDialog();
	}

	/**
	 * Drains the main looper after the click so any callback posted from it has run before the
	 * caller asserts.
	 */
	void set(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void numberDialogsReturnThePickedNumbersOnSetOnly() {
		NumberDialogFragment number = new NumberDialogFragment();
		number.setValues(91, 241, 170);
		number.numberChangeListener = picked::add;
		AlertDialog dialog = show(number);
		number.numberPicker.setValue(182);
		// Cancelling with the negative button must not report 182. The same fragment is then shown
		// again and set to 183.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		dialog = show(number);
		number.numberPicker.setValue(183);
		set(dialog);

		DoubleNumberDialogFragment feetInches = new DoubleNumberDialogFragment();
		feetInches.setValues(activity, 2, 7, 5, 0, 11, 7, "ft", "in");
		feetInches.leftNumberChangeListener = picked::add;
		feetInches.rightNumberChangeListener = picked::add;
		feetInches.setClickListener = v -> picked.add(-1);
		dialog = show(feetInches);
		((NumberPicker) dialog.findViewById(R.id.lbNumberPicker)).setValue(6);
		((NumberPicker) dialog.findViewById(R.id.kgNumberPicker)).setValue(2);
		set(dialog);

		// 183 comes from the single picker. The value set on kgNumberPicker (2) is reported before
		// the one on lbNumberPicker (6), and the set click listener's -1 comes last.
		assertEquals(List.of(183, 2, 6, -1), picked);
	}

	@Test
	public void dateAndTimeDialogsReturnThePickedDateAndTime() {
		DatePickerDialogFragment date = new DatePickerDialogFragment();
		Calendar calendar = Calendar.getInstance();
		calendar.set(1990, Calendar.MARCH, 4);
		date.date = calendar.getTime();
		date.onDateSetListener = (view, year, month, day) -> picked.addAll(List.of(year, month, day));
		DatePickerDialog dateDialog = (DatePickerDialog) show(date);
		// The dialog opens on the preset date, day 4, before it is changed.
		assertEquals(4, dateDialog.getDatePicker().getDayOfMonth());
		dateDialog.updateDate(1991, Calendar.JULY, 9);
		set(dateDialog);

		TimePickerDialogFragment time = new TimePickerDialogFragment();
		time.hour = 22;
		time.minute = 30;
		time.onTimeSetListener = (view, hour, minute) -> picked.addAll(List.of(hour, minute));
		TimePickerDialog timeDialog = (TimePickerDialog) show(time);
		timeDialog.updateTime(6, 45);
		set(timeDialog);

		// The month arrives zero-based, as the Calendar constant, and the preset 22:30 has been
		// replaced by 6:45.
		assertEquals(List.of(1991, Calendar.JULY, 9, 6, 45), picked);
	}
}
