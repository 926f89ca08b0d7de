/*
 * Seeds the simulated band with two sleep records, one yesterday and one today, syncs them into a
 * TabActivity and opens the sleep tab. The test then reads the text figures as the graph's right
 * arrow pages from the first night to the second and on to a page that sums both nights, and
 * checks the daily bars. figures joins six text views in a fixed order with single spaces.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.host.Band;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {

	@Test
	public void showsEachNightOfTheDayItsMinutesAndTheDailyBars() throws Exception {
		Band band = Screens.band();
		Band.Day yesterday = Screens.day(1), today = Screens.day(0);
		band.sleeps.add(new Band.Sleep(yesterday.year, yesterday.month, yesterday.day, 23, 40, 5, 1, 1, 0, 0, 0, 2));
		band.sleeps.add(new Band.Sleep(today.year, today.month, today.day, 1, 0, 5, 0, 1, 2));
		TabActivity tab = Screens.synced();
		Screens.click(tab, R.id.tabButton2);
		SleepFragment screen = (SleepFragment) tab.getFragmentManager().findFragmentById(R.id.contentFragment);

		// First night: 25 minutes asleep, split into 15 deep and 10 light, plus 5 awake, from
		// 11:40 PM to 12:10.
		assertEquals("00:25 00:15 00:10 00:05 11:40 PM 12:10", figures(tab));
		assertEquals("11:50PM", Screens.tapBar(screen.popUpGraphView, 10));
		Screens.click(tab, R.id.popUpGraphRightButton);
		assertEquals("00:10 00:05 00:05 00:05 1:00 1:15", figures(tab));
		Screens.click(tab, R.id.popUpGraphRightButton);
		// The last page sums both nights: 25+10=35, 15+5=20, 10+5=15 and 5+5=10. The right arrow
		// hides because there is no further page.
		assertEquals("00:35 00:20 00:15 00:10 11:40 PM 1:15", figures(tab));
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.popUpGraphRightButton).getVisibility());

		Screens.click(tab, R.id.groupButton1);
		// The daily bars hold hours, so index 6 holds 35 minutes as 35/60 ≈ 0.5833. The average
		// label shows the same 00:35.
		assertEquals(35 / 60f, screen.values.get(6), 1e-4);
		assertEquals("AVG SLEEP:00:35", Screens.text(tab, R.id.graphRightTextView));
	}

	/** Sleep, deep, light, awake, to bed and wake-up as the screen shows them. */
	static String figures(TabActivity tab) {
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] {R.id.sleepTimeTextView, R.id.deepSleepTextView, R.id.lightSleepTextView, R.id.wakeUpTextView,
				R.id.toBedTextView, R.id.wakeUpSecondTextView})
			shown.append(shown.length() == 0 ? "" : " ").append(Screens.text(tab, id));
		return shown.toString();
	}
}
