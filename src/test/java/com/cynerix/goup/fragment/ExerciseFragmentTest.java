/*
 * Checks the exercise tab on a band with two runs today and one yesterday. It pages through
 * today's runs and the day total using the popup arrows, then checks the week series for pace and
 * speed and picks yesterday's run from a date button. Every expected figure follows from the speed
 * samples and totals given to run.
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
public class ExerciseFragmentTest {

	/**
	 * One speed sample per entry of speeds, each worth a minute as the expected durations show.
	 * runNo is set to the hour so every run differs.
	 */
	static Band.Run run(Band.Day day, int hour, int steps, int distance, int calories, int... speeds) {
		Band.Run run = new Band.Run(day.year, day.month, day.day, hour, 0, 0, speeds);
		run.runNo = hour;
		run.steps = steps;
		run.distance = distance;
		run.calories = calories;
		return run;
	}

	@Test
	public void stepsThroughTheDaysRunsShowingTheirFiguresAndMinutes() throws Exception {
		Band band = Screens.band();
		band.runs.add(run(Screens.day(0), 1, 450, 900, 40, 104, 104, 104));
		band.runs.add(run(Screens.day(0), 2, 200, 200, 10, 60, 60));
		band.runs.add(run(Screens.day(1), 7, 300, 600, 30, 90, 90, 90, 90));
		TabActivity tab = Screens.synced();
		Screens.click(tab, R.id.tabButton3);
		ExerciseFragment screen = (ExerciseFragment) tab.getFragmentManager().findFragmentById(R.id.contentFragment);

		// Run 1 has three samples of 104, giving 3 minutes and speed 10.40. Its pace is 60/10.4 =
		// 5.77 min, shown as 05:46, and its 900 shows as 0.90.
		assertEquals("1:00 1:03 05:46 0.90  0:03:00 40 10.40 450", figures(tab));
		assertEquals("01:01AM", Screens.tapBar(screen.popUpGraphView, 1));
		Screens.click(tab, R.id.popUpGraphRightButton);
		// Run 2 has two samples of 60, giving speed 6.00 and pace 60/6 = 10:00.
		assertEquals("2:00 2:02 10:00 0.20  0:02:00 10 6.00 200", figures(tab));
		Screens.click(tab, R.id.popUpGraphRightButton);
		// The last page totals the day: 1.10, 5 minutes, 50 kcal and 650 steps. Its pace is
		// distance-weighted, (0.9 × 5.77 + 0.2 × 10) / 1.1 = 6.54 min, which is 06:32, and speed
		// is 60/6.54 = 9.17. No right arrow follows the total.
		assertEquals("1:00 2:02 06:32 1.10  0:05:00 50 9.17 650", figures(tab));
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.popUpGraphRightButton).getVisibility());

		Screens.click(tab, R.id.groupButton1);
		// Today's week entry at index 6 holds that same pace, and switching to speed gives
		// 60/6.5385 = 9.1765.
		assertEquals(6.5385f, screen.values.get(6), 1e-4);
		assertEquals("AVG PACE:06:32", Screens.text(tab, R.id.graphRightTextView));
		Screens.click(tab, R.id.speed);
		assertEquals(9.1765f, screen.values.get(6), 1e-4);
		assertEquals("AVG SPEED:9.17", Screens.text(tab, R.id.graphRightTextView));
		Screens.click(tab, R.id.dateButton5);
		// Yesterday's single run has four samples of 90, giving 4 minutes and pace 60/9 = 06:40.
		assertEquals("7:00 7:04 06:40 0.60  0:04:00 30 8.99 300", figures(tab));
	}

	/** Start, end, pace, distance, time, kcal, speed and steps as the screen shows them. */
	static String figures(TabActivity tab) {
		// The texts are joined by single spaces, so the double space in the expected strings comes
		// from a field whose own text carries a space.
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] {R.id.startTimeTextView, R.id.endTimeTextView, R.id.averagePaceTextView, R.id.distanceTextView,
				R.id.exerciseTimeTextView, R.id.exerciseBurnTextView, R.id.speedTextView, R.id.stepsTextView})
			shown.append(shown.length() == 0 ? "" : " ").append(Screens.text(tab, id));
		return shown.toString();
	}
}
