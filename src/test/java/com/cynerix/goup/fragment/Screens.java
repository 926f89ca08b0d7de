/*
 * Shared setup for the tab screen tests. It boots the app with user Ann and her band, builds days
 * relative to today the way the band stores them, opens or syncs TabActivity, and reads or taps
 * the screen. Callers fill the band's records between band and synced, since the sync fetches
 * whatever the band holds at that moment.
 */
package com.cynerix.goup.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;

import org.achartengine.GraphicalView;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The tab screen as a user reaches it: a stored user whose band is in reach. */
final class Screens {
	private Screens() {
	}

	/** A booted app with user Ann and her band. */
	static Band band() throws ReflectiveOperationException {
		Fixtures.boot();
		Band band = new Band("C0:FF:EE:00:00:01");
		Fixtures.user("Ann", band);
		return band;
	}

	/** The day daysAgo days before today, as the band keeps it. */
	static Band.Day day(int daysAgo) {
		Calendar c = Calendar.getInstance();
		// Calendar carries the subtraction across month and year borders. The month is then made
		// one-based, as Band.Day takes it.
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new Band.Day(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** TabActivity opened at Home. */
	static TabActivity tab() throws ClassNotFoundException {
		TabActivity tab = Robolectric.buildActivity(TabActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("startFragment", 0)).setup().get();
		Host.idle(100);
		return tab;
	}

	/** TabActivity at Home after the sync button has fetched the band's records. */
	static TabActivity synced() throws ClassNotFoundException {
		TabActivity tab = tab();
		tab.findViewById(R.id.syncButton).performClick();
		// 4000 ms of idle lets the whole sync run before records are read.
		Host.idle(4000);
		return tab;
	}

	/** Clicks the view as a user does and lets the screen settle. */
	static void click(Activity activity, int id) throws ClassNotFoundException {
		activity.findViewById(id).performClick();
		Host.idle(100);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Draws the chart once at its laid-out size, then taps the bar at index as a finger would
	 * (down, up) and returns the time the indicator showed while the finger was down.
	 */
	static String tapBar(GraphicalView chart, int index) {
		// Drawing once at the view's size makes the chart place its bars, which
		// getCurrentSeriesAndPoint needs.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
		// Scans from the bottom row up and left to right, taking the first pixel that selects the
		// wanted bar.
		for (int y = chart.getHeight() - 1; y >= 0; y--)
			for (int x = 0; x < chart.getWidth(); x++) {
				SeriesSelection bar = chart.getCurrentSeriesAndPoint(new Point(x, y));
				if (bar != null && bar.getPointIndex() == index) {
					long now = SystemClock.uptimeMillis();
					chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
					// The indicator is found from the root view because it lies outside the chart.
					String shown = ((TextView) chart.getRootView().findViewById(R.id.indicatorTextView)).getText().toString();
					chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
					return shown;
				}
			}
		// Null when no pixel of the chart selects that index.
		return null;
	}
}
