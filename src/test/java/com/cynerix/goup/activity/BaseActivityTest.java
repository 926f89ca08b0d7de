/*
 * Checks the period controls of SleepGraphExample when the phone's default time zone differs from
 * the zone Session keeps days in. A band night is synced through Fixtures.link. A fresh screen is
 * then checked for its group label, its seven date buttons, its arrow buttons, and its week and
 * month labels. format builds the expected labels in the app zone, and restoreDeviceZone undoes
 * the JVM-wide default after each test.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.host.SleepGraphExample;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	SleepGraphExample screen;
	/**
	 * Captured when the test object is created, before the test changes the default.
	 */
	TimeZone deviceZone = TimeZone.getDefault();

	@After
	public void restoreDeviceZone() {
		// TimeZone.setDefault is JVM-wide, so without this, later tests would run in the shifted
		// zone.
		TimeZone.setDefault(deviceZone);
	}

	String label(int id) {
		return ((Button) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Uses the US locale and Session's appTimeZone, so the expected text matches only if the
	 * screen formats in that zone and not in the device default.
	 */
	static String format(String pattern, Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		sdf.setTimeZone(Session.getInstance().appTimeZone);
		return sdf.format(date);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void groupTabDateAndArrowButtonsMoveThePeriodAndRelabel() throws Exception {
		// Booting under UTC fixes the zone that Session keeps; the default zone is changed only
		// after that.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Fixtures.boot();
		// The phone has since moved 11 hours west of the zone the app keeps its days in.
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
		Band band = new Band("C0:FF:EE:00:00:04");
		Fixtures.user("Ann", band);
		band.sleeps.add(new Band.Sleep(2024, 3, 4, 23, 0, 30, 0, 1, 1, 2));
		screen = Robolectric.buildActivity(SleepGraphExample.class).setup().get();
		// Before any sync there is no night, so the first group button reads Nil.
		assertEquals("Nil", label(R.id.groupButton0));
		DeviceManager dm = Fixtures.link();
		dm.syncData();
		Host.idle(2000);

		// Rebuilt after the sync, because the first screen was created before the data existed.
		screen = Robolectric.buildActivity(SleepGraphExample.class).setup().get();
		assertEquals("05-Mar", label(R.id.groupButton0));
		assertTrue(screen.findViewById(R.id.groupButton0).isSelected());
		assertTrue(screen.findViewById(R.id.tabButton0).isSelected());
		// The date row stays hidden for the first group and appears once the second group is
		// picked.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.dateButtonLayout).getVisibility());

		TimeZone zone = Session.getInstance().appTimeZone;
		Date today = AndUtils.getNormalizedDate(new Date(), zone);
		screen.findViewById(R.id.groupButton1).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dateButtonLayout).getVisibility());
		// The seven date buttons run from six days ago on the left to today on the right.
		assertEquals(format("d/MMM\nE", today), label(R.id.dateButton6));
		assertEquals(format("d/MMM\nE", AndUtils.getDateOffsetDay(today, -6, zone)), label(R.id.dateButton0));
		assertEquals(16, ((Button) screen.findViewById(R.id.dateButton0)).getTextSize(), 0.5);

		screen.findViewById(R.id.graphLeftButton).performClick();
		Date yesterday = AndUtils.getDateOffsetDay(today, -1, zone);
		assertEquals(format("d/MMM\nE", yesterday), label(R.id.dateButton6));

		screen.findViewById(R.id.groupButton2).performClick();
		// In the week group, the last button labels a seven-day span that starts at the selected
		// day: two day numbers joined by a dash, then the start day's month.
		assertEquals(format("dd", yesterday) + "-" + format("dd", AndUtils.getDateOffsetDay(yesterday, 6, zone)) + "\n"
				+ format("MMM", yesterday), label(R.id.dateButton6));

		screen.findViewById(R.id.groupButton3).performClick();
		screen.findViewById(R.id.graphRightButton).performClick();
		// In the month group, the right arrow moves the selection one month ahead.
		assertEquals(format("MMM", AndUtils.getDateOffsetMonth(yesterday, 1, zone)), label(R.id.dateButton6));
		screen.findViewById(R.id.dateButton2).performClick();
		assertTrue(screen.findViewById(R.id.dateButton2).isSelected());
		assertTrue(screen.findViewById(R.id.groupButton3).isSelected());
	}
}
