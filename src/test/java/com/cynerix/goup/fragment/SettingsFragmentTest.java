/*
 * Drives the settings screen that menu button R.id.button2 opens, through the MenuScreen helper,
 * against a simulated Band. editRows opens each row's dialog and answers it, a sync button sends
 * the values to the band, and assertSynced checks that the stored Settings, the stored User and
 * the band's own settings agree. setUp runs Fixtures.boot before every test and ties the fixture
 * user to the band, so each test starts from fresh state. Host.idle advances simulated time so
 * that the queued band traffic finishes before the checks run.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	Band band;
	User user;

	@Before
	public void setUp() throws Exception {
		Fixtures.boot();
		band = new Band("C0:FF:EE:00:00:01");
		user = Fixtures.user("Ann", band);
	}

	/** Edits the rows each kind of dialog serves, then syncs them. */
	static void editRows(MenuScreen s) throws Exception {
		// Each click opens one dialog and the next call answers it, so the pairs must stay in this
		// order. The weight dialog takes two numbers; with the fixture's metric units, 80 is the
		// value that gets stored, as assertSynced expects.
		s.click(R.id.stepsTextView);
		s.numbers(12000);
		s.click(R.id.genderTextView);
		s.pick(1);
		s.click(R.id.heightTextView);
		s.numbers(180);
		s.click(R.id.weightTextView);
		s.numbers(176, 80);
		s.click(R.id.timeToBedTextView);
		((TimePickerDialog) MenuScreen.dialog()).updateTime(23, 15);
		s.yes();
		s.click(R.id.ageTextView);
		((DatePickerDialog) MenuScreen.dialog()).updateDate(1980, 5, 20);
		s.yes();
	}

	static void assertSynced(User user, Band band) {
		Settings stored = SettingsManager.getInstance().loadSettings(user);
		User saved = UserManager.getInstance().loadUser(user.userID);
		assertEquals(12000, stored.goalSteps);
		// Bedtime is stored as seconds since midnight: 23*3600 + 15*60 = 83700. The band keeps
		// only the hour, 23.
		assertEquals(23 * 3600 + 15 * 60, stored.timeToBed);
		assertEquals(User.Gender.MALE, saved.gender);
		assertEquals(180, saved.height);
		assertEquals(80, saved.weight);
		// The calorie goal is recomputed from the saved age, MALE, 80 kg and 180 cm, then
		// truncated to int before it is compared.
		assertEquals((int) AndUtils.getCalories(saved.getAge(), User.Gender.MALE, 80, 180), stored.goalCalories);
		assertEquals(AndUtils.getAge(AndUtils.getDateByInt(1980, 6, 20, Session.getInstance().appTimeZone)), saved.getAge());
		assertEquals(12000, band.settings.steps);
		// Picking item 1 in the gender dialog gives MALE in the app and 1 on the band.
		assertEquals(1, band.settings.gender);
		assertEquals(180, band.settings.height);
		assertEquals(80, band.settings.weight);
		assertEquals(23, band.settings.bedHour);
		assertEquals(saved.getAge(), band.settings.age);
	}

	@Test
	public void rowsEditSaveAndSyncSettingsStridesAndVibrationToTheBand() throws Exception {
		MenuScreen s = new MenuScreen(R.id.button2);
		// The plain SettingsFragment appears because the stored device info does not select the
		// other screen, unlike the last test.
		assertTrue(s.content() instanceof SettingsFragment);
		editRows(s);
		s.yes(); // the height-changed notice
		s.click(R.id.exerciseDistanceTextView);
		s.type("8000");
		s.click(R.id.incomingMsgTextView);
		// Item 0 on the incoming-message row turns SMS alerts off, while caller ID stays on (1),
		// as the checks below show.
		s.pick(0);
		s.click(R.id.syncSettingsButton);
		Host.idle(2000);

		assertEquals("12000", s.text(R.id.stepsTextView));
		assertSynced(user, band);
		// Both strides are derived from the 180 cm height and written to the band during the sync.
		assertEquals(AndUtils.calculateWalkStride(180), band.walkStride);
		assertEquals(AndUtils.calculateRunStride(180), band.runStride);
		assertEquals(8000, band.settings.goalDistance);
		assertEquals(0, band.smsOn);
		assertEquals(1, band.callerIdOn);
		// After the sync the connection host is back to UNKNOWN, so the link has been released.
		assertEquals(Session.ConnectionHost.UNKNOWN, Session.getInstance().connectionHost);
	}

	@Test
	public void aCancelledWeightIsNotSavedWhenTheScreenIsLeft() throws Exception {
		MenuScreen s = new MenuScreen(R.id.button2);
		s.click(R.id.weightTextView);
		// The picker is scrolled away from the current value and then cancelled. Leaving through
		// button0 must not save it, so the fixture weight of 60 remains.
		s.scroll(200, 90);
		s.press(DialogInterface.BUTTON_NEGATIVE);
		s.click(s.activity.findViewById(R.id.button0));

		assertEquals(60, UserManager.getInstance().loadUser(user.userID).weight);
	}

	@Test
	public void syncOnABandWithoutVibrationEndsAfterTheStridesAndFreesTheLink() throws Exception {
		// A version 124 band: the sync must stop after the stride frames. The last frame written
		// is checked only on its first four bytes.
		band.version = 124;
		MenuScreen s = new MenuScreen(R.id.button2);
		s.click(R.id.syncSettingsButton);
		Host.idle(2000);

		assertEquals("REGU", new String(band.written.get(band.written.size() - 1), 0, 4));
		assertEquals(Session.ConnectionHost.UNKNOWN, Session.getInstance().connectionHost);
	}

	@Test
	public void crackerDeviceGetsItsOwnScreenThatSavesAndSyncs() throws Exception {
		// Device info with this name makes the menu show SettingsCrackerFragment. loadUser reloads
		// the session so that the screen sees the new record.
		DeviceInfoManager.getInstance().updateDeviceInfo(new DeviceInfo(band.device.getAddress(), "Cracker", band.model,
				band.version, new Date(), "007-01234-05678-150314-00042"), user);
		Session.getInstance().loadUser();
		MenuScreen s = new MenuScreen(R.id.button2);
		assertTrue(s.content() instanceof SettingsCrackerFragment);
		editRows(s);
		// This screen syncs from R.id.syncButton and shows no height-changed notice, so editRows
		// is followed directly by the sync.
		s.click(R.id.syncButton);
		Host.idle(2000);

		assertSynced(user, band);
		assertEquals(Session.ConnectionHost.UNKNOWN, Session.getInstance().connectionHost);
	}
}
