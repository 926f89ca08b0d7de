/*
 * Drives MainActivity against a simulated band: page flings, the Bluetooth-enable request, the
 * leave dialog, and a sync whose results fill the night and run pages. setUp boots a fresh
 * session, creates the band that later pickDevice calls reach by its address, and builds the
 * activity. records loads a band with one night, one run and one day of data, and LoadValueTest
 * reuses it.
 */
package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.drawrect.DrawRectView_Sleep;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String ADDRESS = "C0:FF:EE:00:00:02";
	Band band;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Fixtures.boot();
		band = new Band(ADDRESS);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Gives work posted during start-up 100 ms through Host.idle before any test reads the
		// views.
		Host.idle(100);
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Sends a down, a move and an up 20 ms apart at a fixed height; moving from 400 to 300 swipes
	 * left, and from 300 to 400 swipes right.
	 */
	void fling(int id, float fromX, float toX) {
		View v = main.findViewById(id);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	/** A night of 1 h 30 deep, 2 h light and 30 min awake, and a run of 4500 steps. */
	public static void records(Band band) {
		// 90 min deep plus 120 min light gives the 3 h 30 m that the sync test expects as time
		// slept; the 30 awake minutes are shown separately.
		band.sleeps.add(new Band.Sleep(2024, 3, 4, 23, 0, 30, 0, 0, 0, 1, 1, 1, 1, 2));
		Band.Run run = new Band.Run(2024, 3, 5, 18, 0, 0, 100, 110, 120);
		run.steps = 4500;
		run.distance = 3200;
		run.calories = 300;
		band.runs.add(run);
		band.days.add(new Band.Day(2024, 3, 5).hour(8, 1200, 900, 50));
	}

	@Test
	public void opensOnTheNightPageFlingsAsksForBluetoothAndAsksBeforeLeaving() throws Exception {
		ViewFlipper pages = (ViewFlipper) main.findViewById(R.id.menu_ViewFlipper);
		assertEquals(0, pages.getDisplayedChild());
		assertNotNull(((ImageView) main.findViewById(R.id.menu_bg_ImageView)).getDrawable());
		assertNotNull(((ImageView) main.findViewById(R.id.menu_sync_icon_ImageView)).getDrawable());
		// Before any sync, blank padding stands in for the hour and minute values around the
		// units.
		assertEquals("    " + " h  " + "    " + " m", text(R.id.menu_you_slept_TextView));

		fling(R.id.menu_bg_ImageView, 400, 300);
		fling(R.id.menu2_bg_ImageView, 400, 300);
		fling(R.id.menu3_bg_ImageView, 400, 300);
		// Three left flings from the first page end on the third, so the last fling does not wrap
		// back to the first page.
		assertEquals(2, pages.getDisplayedChild());
		fling(R.id.menu3_bg_ImageView, 300, 400);
		assertEquals(1, pages.getDisplayedChild());

		// With the adapter switched off, the sync icon asks the user to turn Bluetooth on instead
		// of syncing.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		main.findViewById(R.id.menu_sync_icon_ImageView).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(main).getNextStartedActivityForResult().intent.getAction());

		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the dialog's positive button posted, so the finishing check sees its effect.
		Host.idle(0);
		assertTrue(main.isFinishing());
	}

	@Test
	public void syncShowsTheBandsNightAndRunAndFailsOnABandWithoutRecords() throws Exception {
		// The band has no records yet, so this first sync must fail.
		Host.pickDevice(main, ADDRESS);
		Host.idle(3000);
		assertEquals("Sync Fail. Please retry", ShadowToast.getTextOfLatestToast());

		// The same band object, now holding records, is picked again, and this time the sync
		// succeeds.
		records(band);
		Host.pickDevice(main, ADDRESS);
		Host.idle(3000);
		assertEquals("Sync Finish", ShadowToast.getTextOfLatestToast());
		// The night starts on March 4, so its page is dated Mar 4; the run's page shows Mar 5.
		assertEquals("Mar 4", text(R.id.menu_date_TextView));
		assertEquals("3 h  30 m", text(R.id.menu_you_slept_TextView));
		assertEquals("1 h  30 m", text(R.id.menu_deep_sleep_TextView));
		assertEquals("2 h  0 m", text(R.id.menu_light_sleep_TextView));
		assertEquals("0 h  30 m", text(R.id.menu_awake_for_TextView));
		assertTrue(((FrameLayout) main.findViewById(R.id.menu_framelayout)).getChildAt(0) instanceof DrawRectView_Sleep);
		assertEquals("Mar 5", text(R.id.menu2_date_TextView));
		assertEquals("4500", text(R.id.menu2_steps_TextView));
		// The stored 3200 is shown as given, with the mi unit and no conversion.
		assertEquals("3200 mi", text(R.id.menu2_distance_mi_TextView));
		assertEquals("300 cal", text(R.id.menu2_total_burn_TextView));
	}
}
