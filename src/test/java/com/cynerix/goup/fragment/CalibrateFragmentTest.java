/*
 * Walks the calibration screens opened from the menu. Reset sends to the band, and stores, the
 * strides AndUtils computes from 170. The user then picks a synced walk and types its measured
 * distance; the stride derived from it is synced as the new walk stride while the run stride stays
 * unchanged.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.util.AndUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrateFragmentTest {

	@Test
	public void resetSendsHeightStridesAndAWalkedDistanceGivesTheWalkStrideSentFromTheResult() throws Exception {
		Fixtures.boot();
		Band band = new Band("C0:FF:EE:00:00:01");
		Band.Run walk = new Band.Run(2024, 3, 5, 18, 0, 0, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40);
		walk.steps = 1000;
		walk.distance = 700;
		Band.Run run = new Band.Run(2024, 3, 6, 7, 0, 0, 100, 100, 100, 100, 100);
		run.steps = 900;
		run.distance = 850;
		band.runs.add(walk);
		band.runs.add(run);
		Fixtures.user("Ann", band);
		MenuScreen s = new MenuScreen(R.id.button3);

		s.click(R.id.resetCalibrationButton);
		Host.idle(2000);
		assertEquals("Calibration synced", MenuScreen.message());
		// Expected values come from the same helpers, so the test follows any change to their
		// formula.
		int walkStride = AndUtils.calculateWalkStride(170), runStride = AndUtils.calculateRunStride(170);
		assertEquals(walkStride, band.walkStride);
		assertEquals(runStride, band.runStride);
		Calibration stored = SettingsManager.getInstance().loadCalibration(Session.getInstance().user);
		assertEquals(runStride, stored.runStride);

		// The runs must be synced into the app first, or the run list would have nothing to offer.
		DeviceManager.getInstance().syncData();
		Host.idle(2000);
		s.click(R.id.startCalibrationButton);
		ListView list = (ListView) s.view(R.id.runListView);
		assertEquals(2, list.getCount());
		// List order is not fixed, so the walk is found by its 1000 steps.
		int i = ((RunInfo) list.getItemAtPosition(0)).steps == 1000 ? 0 : 1;
		list.performItemClick(list.getChildAt(i), i, i);
		Host.idle(100);
		assertEquals("How many metres did you walk?", MenuScreen.message());
		// An empty entry leaves the prompt up. Non-numeric text raises a separate alert, so the
		// item is clicked again to reopen the prompt before the real entry.
		s.type("");
		assertEquals("How many metres did you walk?", MenuScreen.message());
		s.type("far");
		assertEquals("Not a valid number", MenuScreen.message());
		list.performItemClick(list.getChildAt(i), i, i);
		Host.idle(100);
		s.type("750");

		assertTrue(s.content() instanceof CalibrateResultFragment);
		assertEquals("Your walk stride", s.text(R.id.strideInfoTextView));
		// 750 metres over 1000 steps is 0.75 m per step, shown as 75 CM.
		assertEquals("75 CM", s.text(R.id.strideTextView));
		s.click(R.id.syncCalibrationButton);
		Host.idle(1000);
		// Only the walk stride changes, both on the band and in storage; the run stride keeps its
		// reset value.
		assertEquals(75, band.walkStride);
		assertEquals(runStride, band.runStride);
		assertEquals(75, SettingsManager.getInstance().loadCalibration(Session.getInstance().user).walkStride);
	}
}
