/*
 * Drives DeviceManager against a simulated Band, linked through Fixtures.link, and records every
 * listener callback in order through Calls. Most tests link first, then run signUp to store a user
 * tied to the band, then call one DeviceManager operation. Host.idle runs the queued Bluetooth
 * exchange before the test checks the callback list, the frames the band received in band.written,
 * and what the managers stored. Because signUp clears the recorded calls, later assertions see
 * only the operation under test.
 */
package com.cynerix.goup.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cynerix.goup.Fixtures;
import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
	static final String ADDRESS = "C0:FF:EE:00:00:01";

	/** Records each listener call as "name:argument". */
	public static class Calls extends DeviceManagerListener {
		/**
		 * Filled in callback order, so tests compare the whole sequence.
		 */
		public final List<String> calls = new ArrayList<String>();
		/**
		 * Records the address when a device is given, otherwise the success flag.
		 */
		@Override public void onDeviceDiscover(boolean success, BluetoothDevice device) { calls.add("discover:" + (device == null ? success : device.getAddress())); }
		@Override public void onServiceDiscover(boolean success) { calls.add("services:" + success); }
		@Override public void onDeviceLink(boolean success, BluetoothDevice device) { calls.add("link:" + success); }
		@Override public void onAllSettingsGet(boolean success) { calls.add("allSettings:" + success); }
		@Override public void onSettingsSync(boolean success) { calls.add("settings:" + success); }
		@Override public void onCalibrationSync(boolean success) { calls.add("calibration:" + success); }
		@Override public void onUsernameSync(boolean success) { calls.add("username:" + success); }
		@Override public void onDataSync(boolean success) { calls.add("data:" + success); }
		@Override public void onDataDelete(boolean success) { calls.add("delete:" + success); }
		@Override public void onDeviceUnlink(boolean success) { calls.add("unlink:" + success); }
		@Override public void onSendVibration(boolean success) { calls.add("vibration:" + success); }
		@Override public void onBatteryLevelUpdate(int level) { calls.add("battery:" + level); }
		@Override public void onBleVersionUpdate(String version) { calls.add("bleVersion:" + version); }
		@Override public void onDeviceTimeout() { calls.add("timeout"); }
	}

	Band band;
	DeviceManager dm;
	Calls calls = new Calls();

	@Before
	public void setUp() throws Exception {
		Fixtures.boot();
		band = new Band(ADDRESS);
		dm = DeviceManager.getInstance();
		dm.setListener(calls);
	}

	/** Reads the band's settings and stores a user with them, as sign-up does. */
	User signUp() throws Exception {
		// Reading all settings first fills Session.user with the band's age, weight, height and
		// gender, which the new User copies.
		dm.getAllSettings();
		Host.idle(300);
		User device = Session.getInstance().user;
		User user = new User("Ann", "Lee", "", "", AndUtils.getDateByInt(1990, 1, 1, Session.getInstance().appTimeZone),
				device.deviceAge, device.weight, device.height, device.gender, "");
		user.userID = UserManager.getInstance().addUser(user);
		// Sets the exercise goal to 3600 seconds before the settings are first stored.
		Session.getInstance().settings.goalExerciseTime = 3600;
		SettingsManager.getInstance().addSettings(Session.getInstance().settings, user);
		SettingsManager.getInstance().addCalibration(user);
		// The session loads the new user, the device info is stored against it, and the session
		// reloads so that its device info is the stored record.
		Session.getInstance().setPreferenceUserID(user.userID);
		Session.getInstance().loadUser();
		DeviceInfoManager.getInstance().updateDeviceInfo(dm.deviceInfo, Session.getInstance().user);
		Session.getInstance().loadUser();
		// Clears the calls made during sign-up so that each test sees only its own operation.
		calls.calls.clear();
		return Session.getInstance().user;
	}

	@Test
	public void discoversConnectsAndLinksTheBand() throws Exception {
		Fixtures.link();

		// Fixtures.link produces exactly these three calls, and they also open every recorded list
		// that has no signUp.
		assertEquals(Arrays.asList("discover:" + ADDRESS, "services:true", "link:true"), calls.calls);
		assertTrue(dm.isConnected());
		DeviceInfo info = dm.deviceInfo;
		assertEquals("M13-1521", info.model);
		assertEquals(125, info.version);
		assertEquals("007-01234-05678-150314-00042", info.serialNo);
		assertEquals(DeviceInfo.DeviceType.SMART_GEAR, info.getDeviceType());
	}

	@Test
	public void linkStoresTheBandForTheSessionUser() throws Exception {
		Fixtures.link();
		User user = signUp();
		// Raising the version and relinking must update the stored record, keep it tied to the
		// user and refresh the session copy.
		band.version = 130;
		dm.makeDataLink();
		Host.idle(300);

		DeviceInfo stored = DeviceInfoManager.getInstance().getDeviceInfo(ADDRESS);
		assertEquals(130, stored.version);
		assertEquals(user.userID, stored.userID);
		assertEquals(130, Session.getInstance().deviceInfo.version);
	}

	@Test
	public void allSettingsFillSessionFromTwoAndThreePacketBands() throws Exception {
		// A version 124 band: its settings read fills the session but leaves goal distance at the
		// default.
		band.version = 124;
		band.settings.steps = 12345;
		band.settings.gender = 0;
		band.settings.window = 15;
		band.settings.goalDistance = 7000;
		Fixtures.link();
		dm.getAllSettings();
		Host.idle(300);
		Settings settings = Session.getInstance().settings;
		assertEquals("allSettings:true", calls.calls.get(calls.calls.size() - 1));
		// A finished read must remove the pending sync timeout.
		assertFalse(dm.handler.hasCallbacks(dm.checkSyncDataTimeoutRunnable));
		assertEquals(12345, settings.goalSteps);
		// The band's window of 15 minutes is stored as 15*60 = 900 seconds.
		assertEquals(15 * 60, settings.window);
		// Band gender 0 reads as FEMALE.
		assertEquals(User.Gender.FEMALE, Session.getInstance().user.gender);
		assertEquals(new Settings().goalDistance, settings.goalDistance);

		// After relinking as version 125, the next read also brings the goal distance of 7000.
		band.version = 125;
		dm.makeDataLink();
		Host.idle(300);
		dm.getAllSettings();
		Host.idle(300);
		assertEquals(7000, Session.getInstance().settings.goalDistance);
	}

	@Test
	public void syncSettingsWritesTheSessionSettingsToTheBand() throws Exception {
		Fixtures.link();
		signUp();
		Session.getInstance().settings.goalSteps = 15000;
		// Clearing the log leaves only this sync's frames: four, the first being
		// Get_Setting_Write.
		band.written.clear();
		dm.syncSettings();
		Host.idle(500);

		assertEquals(Arrays.asList("settings:true"), calls.calls);
		assertArrayEquals(BLECommand.Get_Setting_Write, band.written.get(0));
		assertEquals(4, band.written.size());
		assertEquals(15000, band.settings.steps);
	}

	@Test
	public void strideUsernameVibrationDeleteAndUnlinkEachEndInTheirCall() throws Exception {
		Fixtures.link();
		signUp();
		// Gives the band a day of data so that clearDeviceData has something to remove.
		band.days.add(new Band.Day(2024, 3, 5).hour(9, 100, 70, 5));
		// Walk stride 65 and run stride 95 are sent to the band and stored for the user.
		Session.getInstance().calibration = new Calibration(65, 95);
		dm.syncCalibration();
		Host.idle(300);
		dm.syncUsername();
		Host.idle(300);
		// SMS alerts off should reach the band as smsOn 0.
		Session.getInstance().notificationInfo.setWithType(com.cynerix.goup.model.NotificationInfo.NotificationType.SMS, false);
		dm.sendVibrationControl();
		Host.idle(300);
		dm.clearDeviceData();
		Host.idle(300);
		// After the delete completes, no sync timeout may still be pending.
		assertFalse(dm.handler.hasCallbacks(dm.checkSyncDataTimeoutRunnable));
		dm.closeDataLink();
		Host.idle(300);

		assertEquals(Arrays.asList("calibration:true", "username:true", "vibration:true", "delete:true", "unlink:true"),
				calls.calls);
		assertEquals(65, band.walkStride);
		assertEquals(95, SettingsManager.getInstance().loadCalibration(Session.getInstance().user).runStride);
		assertEquals("Ann", band.username);
		assertEquals(0, band.smsOn);
		assertTrue(band.days.isEmpty());
		assertTrue(!dm.isConnected());
	}

	@Test
	public void syncDataStoresTheBandsRecordsForTheManagers() throws Exception {
		Fixtures.link();
		signUp();
		// Two hourly records on March 5 and one on March 6, two nights of sleep, and three runs,
		// the last only 40 seconds long.
		band.days.add(new Band.Day(2024, 3, 5).hour(8, 1200, 900, 50).hour(17, 3000, 2400, 120));
		band.days.add(new Band.Day(2024, 3, 6).hour(10, 500, 400, 20));
		band.sleeps.add(new Band.Sleep(2024, 3, 4, 23, 50, 5, 1, 1, 0, 0));
		band.sleeps.add(new Band.Sleep(2024, 3, 5, 23, 30, 5, 0, 0, 1, 2));
		Band.Run run = new Band.Run(2024, 3, 5, 18, 0, 0, 100, 110, 120);
		run.steps = 450;
		run.distance = 550;
		run.calories = 40;
		band.runs.add(run);
		band.runs.add(new Band.Run(2024, 3, 6, 7, 0, 0, 150, 90));
		Band.Run shortRun = new Band.Run(2024, 3, 7, 7, 0, 0, 120);
		shortRun.exerciseSeconds = 40;
		band.runs.add(shortRun);
		dm.syncData();
		Host.idle(2000);

		assertEquals(Arrays.asList("data:true"), calls.calls);
		Date march5 = AndUtils.getDateByInt(2024, 3, 5, Session.getInstance().appTimeZone);
		ActivityInfo day = ActivityManager.getInstance().getDailyActivityInfo(march5, 1);
		// March 5 totals: steps 1200+3000 = 4200, distance 900+2400 = 3300, calories 50+120 = 170.
		assertEquals(4200, day.steps);
		assertEquals(3300, day.distance);
		assertEquals(170, day.calories);
		// The 24 hourly values keep hour 17's 3000 steps at index 17.
		assertEquals(3000f, ActivityManager.getInstance().getCurrentDayActivityValues(march5, 24).get(17), 0);
		assertEquals(500, ActivityManager.getInstance().getDailyActivityInfo(
				AndUtils.getDateOffsetDay(march5, 1, Session.getInstance().appTimeZone), 1).steps);
		SleepInfo night = SleepManager.getInstance().getDailySleepInfo(march5, 1);
		// Sleep totals are in seconds: 35 minutes asleep, 20 of them deep.
		assertEquals(35 * 60, night.sleepTime);
		assertEquals(20 * 60, night.deepSleepTime);
		List<Integer> minutes = SleepManager.getInstance().getCurrentDaySleepRecord(march5).values;
		// Minute-by-minute states for March 5 start in light sleep and end awake.
		assertEquals(SleepRecord.State.LIGHT_SLEEP.ordinal(), (int) minutes.get(0));
		assertEquals(SleepRecord.State.WAKE_UP.ordinal(), (int) minutes.get(minutes.size() - 1));
		RunInfo runInfo = RunManager.getInstance().getDailyRunInfo(march5, 1);
		assertEquals(550, runInfo.distance);
		assertEquals(450, runInfo.steps);
		assertEquals(180, runInfo.exerciseTime);
		assertEquals(3, RunManager.getInstance().getCurrentDayRunRecord(march5).values.size());
		// All three runs are stored, including the 40-second one.
		assertEquals(3, RunManager.getInstance().getRunList(10).size());
		Date march6 = AndUtils.getDateOffsetDay(march5, 1, Session.getInstance().appTimeZone);
		assertEquals(15f, RunManager.getInstance().getCurrentDayRunRecord(march6).speedKmPerMinutes.get(0), 0.01);
		Date march7 = AndUtils.getDateOffsetDay(march6, 1, Session.getInstance().appTimeZone);
		// The 40-second run stores no speed samples.
		assertTrue(RunManager.getInstance().getCurrentDayRunRecord(march7, 0).speedKmPerMinutes.isEmpty());
		// The sleep export for March 5 is 2 × (40 + 20) = 120 bytes.
		assertEquals(2 * (40 + 20), SleepManager.getInstance().getBytes(march5).length);
		// A successful data sync stamps the last sync date.
		assertNotNull(Session.getInstance().settings.lastSyncDate);
	}

	@Test
	public void theLinkClosesAfterTwoMinutesWithoutATouch() throws Exception {
		Fixtures.link();
		signUp();
		Session.getInstance().deviceInfo.name = "Fit Gear";
		// The last touch is three minutes old. After just over two minutes of idle time, the only
		// callback is the unlink and the link is closed.
		Session.getInstance().lastTouchTime = new Date(System.currentTimeMillis() - 3 * 60 * 1000);
		dm.closeDataLinkIfNeeded();
		Host.idle(2 * 60 * 1000 + 500);

		assertEquals(Arrays.asList("unlink:true"), calls.calls);
		assertFalse(dm.isConnected());
	}

	@Test
	public void batteryAndDeviceInformationReachTheListener() throws Exception {
		Fixtures.link();
		band.batteryLevel = 55;
		dm.getBatteryLevel();
		Host.idle(100);
		dm.getDeviceInfo();
		Host.idle(100);

		assertTrue(dm.hasDeviceInfoService());
		// subList(3, 5) skips the three link calls and keeps the battery and BLE version reports
		// in order.
		assertEquals(Arrays.asList("battery:55", "bleVersion:BLE-2.1"), calls.calls.subList(3, 5));
	}

	@Test
	public void findMeFrameAlertsThePhoneAndItsStopFrameEndsTheAlert() throws Exception {
		Fixtures.link();
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A find-me frame from the band shows a dialog and posts one notification.
		band.findMe(true);
		Host.idle(300);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, shadowOf(notifications).size());

		// The stop frame is sent, remaining notifications are cleared, and six seconds of idle
		// follow before the check that none are left.
		band.findMe(false);
		Host.idle(300);
		notifications.cancelAll();
		Host.idle(6000);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void callMessageAndWeatherFramesReachTheBandInOrder() throws Exception {
		Fixtures.link();
		// Clearing the log keeps only the four frames sent here, which must arrive in call order.
		band.written.clear();
		dm.sendTelephone("Alice");
		dm.sendEndCall();
		dm.sendMessage("Bob", "Hi");
		dm.sendWeather(2, 22);
		Host.idle(300);

		List<byte[]> frames = band.written;
		assertEquals(4, frames.size());
		assertEquals((byte) 0xB5, frames.get(0)[0]);
		// The caller name starts at byte 2, after two leading bytes of which the first is 0xB5.
		assertEquals("Alice", new String(frames.get(0), 2, 5));
		assertEquals("INCOMING CALL END   ", new String(frames.get(1)));
		// The message frame carries "sender:text" from byte 2.
		assertEquals("Bob:Hi", new String(frames.get(2), 2, 6));
		// The weather frame begins with 0xD5 followed by the two arguments as bytes.
		assertArrayEquals(new byte[] {(byte) 0xD5, 2, 22}, Arrays.copyOf(frames.get(3), 3));
	}
}
