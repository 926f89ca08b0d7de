/*
 * Opens TabActivity, presses its menu buttons, and reads views inside whichever fragment fills the
 * content area. It answers the latest dialog by list item, button, typed text or number pickers.
 * Every action ends with Host.idle so the screen has settled before the caller reads it. Dialog
 * helpers always act on the most recently shown dialog, so they must be called in the order the
 * screens open them.
 */
package com.cynerix.goup.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Drives the tab screen's sliding menu and the dialogs of the screens it opens, as a user does. */
final class MenuScreen {
	/**
	 * Built once per instance; every view lookup and click goes through it.
	 */
	final TabActivity activity;

	/** Opens the tab screen at Home, then presses a menu button. */
	MenuScreen(int button) throws Exception {
		this(0, button);
	}

	/** Opens the tab screen at the given start fragment, then presses a menu button unless it is 0. */
	MenuScreen(int startFragment, int button) throws Exception {
		// The startFragment extra picks the first content fragment. The idle after setup lets it
		// load before any button is pressed.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class)
				.putExtra("startFragment", startFragment);
		activity = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
		Host.idle(100);
		if (button != 0)
			click(activity.findViewById(button));
	}

	Fragment content() {
		return activity.getFragmentManager().findFragmentById(R.id.contentFragment);
	}

	View view(int id) {
		// Looks only inside the current content fragment's view, so ids of the tab layout or menu
		// are not found here.
		return content().getView().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Clicks a view and lets the screen answer. */
	void click(View v) throws Exception {
		v.performClick();
		Host.idle(100);
	}

	void click(int id) throws Exception {
		click(view(id));
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the latest alert. */
	static String message() {
		// Reads the latest alert dialog, even when a plain dialog was shown after it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Picks item i of the latest list dialog. */
	void pick(int i) throws Exception {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		Host.idle(100);
	}

	/** Presses a button of the latest dialog. */
	void press(int which) throws Exception {
		((AlertDialog) dialog()).getButton(which).performClick();
		Host.idle(100);
	}

	void yes() throws Exception {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Types text into the latest dialog's field and presses OK. */
	void type(String text) throws Exception {
		List<EditText> fields = new ArrayList<EditText>();
		// Searches the whole dialog window depth-first and fills the first edit field found. It
		// throws if there is none.
		collect(dialog().getWindow().getDecorView(), EditText.class, fields);
		fields.get(0).setText(text);
		yes();
	}

	/** Sets the number pickers of the latest dialog, left to right. */
	void scroll(int... values) {
		List<NumberPicker> pickers = new ArrayList<NumberPicker>();
		collect(dialog().getWindow().getDecorView(), NumberPicker.class, pickers);
		// Values go to pickers in depth-first order. Extra pickers are left as they are, and too
		// few pickers throw.
		for (int i = 0; i < values.length; i++)
			pickers.get(i).setValue(values[i]);
	}

	/** Sets the number pickers of the latest dialog, left to right, and presses Set. */
	void numbers(int... values) throws Exception {
		scroll(values);
		yes();
	}

	/**
	 * Depth-first walk that adds each view of the type; a matching view's own children are not
	 * searched.
	 */
	private static <T extends View> void collect(View v, Class<T> type, List<T> into) {
		if (type.isInstance(v))
			into.add(type.cast(v));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, into);
	}
}
