/*
 * Drives the activity tab of TabActivity against a band whose day records sit at fixed offsets
 * from today. It covers the day totals, the tapped-hour indicator, the week and month bar series
 * with paging, and the share action. The share action hands a bitmap of the scrolled content to a
 * chooser.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ScrollView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.host.Band;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ActivityFragmentTest {

	@Test
	public void showsTotalsAndBarsPerDayWeekAndMonthAndTheHourOfATappedBar() throws Exception {
		Band band = Screens.band();
		// Today's two hours sum to 1200 + 3000 = 4,200 steps, 900 + 2400 = 3300 shown as 3.30, and
		// 50 + 120 = 170 burn.
		band.days.add(Screens.day(0).hour(9, 1200, 900, 50).hour(17, 3000, 2400, 120));
		band.days.add(Screens.day(1).hour(10, 500, 400, 20));
		band.days.add(Screens.day(7).hour(10, 700, 500, 30));
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		lastMonth.set(Calendar.DAY_OF_MONTH, 1);
		// One-based month, as Band.Day takes it; the single hour of 6200 lands on the first of
		// last month.
		band.days.add(new Band.Day(lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH) + 1, 1).hour(8, 6200, 0, 0));
		TabActivity tab = Screens.synced();
		Screens.click(tab, R.id.tabButton1);
		ActivityFragment screen = (ActivityFragment) tab.getFragmentManager().findFragmentById(R.id.contentFragment);

		assertEquals("4,200", Screens.text(tab, R.id.stepsTextView));
		assertEquals("3.30", Screens.text(tab, R.id.distanceTextView));
		assertEquals("170", Screens.text(tab, R.id.totalBurnTextView));
		// Tapping bar 17 of the hour chart shows its hour as 5PM.
		assertEquals("5PM", Screens.tapBar(screen.popUpGraphView, 17));

		Screens.click(tab, R.id.groupButton1);
		// The week series ends with today at index 6 (4,200) and yesterday at index 5 (500).
		assertEquals(Arrays.asList(0f, 0f, 0f, 0f, 0f, 500f, 4200f), screen.values);
		assertEquals("total:4,200 steps", Screens.text(tab, R.id.graphRightTextView));
		// Date button 5 selects yesterday, so the step count shows its 500.
		Screens.click(tab, R.id.dateButton5);
		assertEquals("500", Screens.text(tab, R.id.stepsTextView));
		// Paging left moves the window one day back: index 0 is now the day 7 days ago (700) and
		// index 6 is yesterday (500).
		Screens.click(tab, R.id.graphLeftButton);
		assertEquals(Arrays.asList(700f, 0f, 0f, 0f, 0f, 0f, 500f), screen.values);
		Screens.click(tab, R.id.graphRightButton);
		Screens.click(tab, R.id.graphRightButton);
		// Two presses right give the starting series again, so paging stops at today.
		assertEquals(Arrays.asList(0f, 0f, 0f, 0f, 0f, 500f, 4200f), screen.values);

		Screens.click(tab, R.id.groupButton2);
		assertEquals(100f, screen.values.get(5), 0);
		Screens.click(tab, R.id.groupButton3);
		Screens.click(tab, R.id.dateButton5);
		int days = lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		// In the month grouping, index 5 holds last month's 6200 steps averaged over its days. For
		// a 31-day month that is 6200/31, which rounds to 200.
		assertEquals(Math.round(6200f / days), screen.values.get(5), 0);
		assertEquals("avg:" + Math.round(6200f / days) + " steps", Screens.text(tab, R.id.graphRightTextView));
	}

	/** Share offers a mail of the screen: its subject, and a dump of the whole scrolled content. */
	@Test
	public void shareOffersTheScreenDumpToTheChooser() throws Exception {
		Screens.band();
		TabActivity tab = Screens.tab();
		Screens.click(tab, R.id.tabButton1);
		Screens.click(tab, R.id.shareButton);

		Intent chooser = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(tab.getString(R.string.my_activity), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The dump is read back from the file behind the stream Uri. It must match the scroll
		// view's child, the whole content rather than just the visible part.
		Bitmap dump = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		ScrollView screen = (ScrollView) tab.findViewById(R.id.scrollView);
		assertEquals(screen.getChildAt(0).getWidth(), dump.getWidth());
		assertEquals(screen.getChildAt(0).getHeight(), dump.getHeight());
	}
}
