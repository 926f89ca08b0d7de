/*
 * Builds the shared starting state for these Robolectric tests. boot gives a fresh host and a
 * Session that has been set up. user stores a complete user through the app's own managers and
 * makes it the session user. link drives DeviceManager through discovery, connection and data
 * link. Tests call boot before user or link, because both depend on Session and the managers it
 * sets up.
 */
package com.cynerix.goup;

import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Test data, made through the app's own managers. */
public final class Fixtures {
	private Fixtures() {
	}

	/** A new process that has been through StartActivity's set-up. */
	public static Session boot() throws ReflectiveOperationException {
		Host.boot();
		Session.getInstance().setUp(RuntimeEnvironment.getApplication());
		return Session.getInstance();
	}

	/**
	 * Stores a user with default settings, a calibration row and, when band is given, the band as
	 * its device; then makes it the session user.
	 */
	public static User user(String firstName, Band band) {
		Session session = Session.getInstance();
		// The last name, the birth date (taken in the session's app time zone) and the other
		// figures are fixed, so screens show predictable values such as the first name followed by
		// Lee.
		User user = new User(firstName, "Lee", firstName.toLowerCase() + "@example.com", "",
				AndUtils.getDateByInt(1990, 1, 1, session.appTimeZone), 34, 60, 170, User.Gender.FEMALE, "");
		user.userID = UserManager.getInstance().addUser(user);
		Settings settings = new Settings();
		settings.dateFormat = Settings.DateFormat.FORMAT_MMDD;
		SettingsManager.getInstance().addSettings(settings, user);
		SettingsManager.getInstance().addCalibration(user);
		if (band != null)
			DeviceInfoManager.getInstance().updateDeviceInfo(new DeviceInfo(band.device.getAddress(), "Timex", band.model,
					band.version, new Date(), "007-01234-05678-150314-00042"), user);
		// loadUser runs only after the preference ID is written, and the result is read from
		// session.user, so the most recent call decides who the session user is.
		session.setPreferenceUserID(user.userID);
		session.loadUser();
		return session.user;
	}

	/** Finds, connects and links the band in reach, as the screens do; returns DeviceManager. */
	public static DeviceManager link() throws ClassNotFoundException {
		DeviceManager dm = DeviceManager.getInstance();
		dm.discoverAll();
		Host.idle(600);
		dm.stopDiscover();
		// Takes the first device found, so exactly one band should be in reach; an empty list
		// throws here.
		dm.connectDevice(dm.deviceList.get(0));
		Host.idle(300);
		dm.makeDataLink();
		Host.idle(300);
		return dm;
	}
}
