/*
 * Checks WeatherService end to end. A network location fix reaches HostLocationManager, the
 * service asks WeatherServer first for the place id at those coordinates and then for its
 * condition, and one frame goes to the band. The send repeats when the clock reads 14:00 and when
 * the home screen finishes a sync. It stops after onDestroy, or when no place or no server
 * answers. setUp turns on the network location feature and provider so the service can receive
 * fixes, then clears the queries and frames from start-up.
 */
package com.cynerix.goup.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.host.Launcher;
import com.cynerix.goup.host.WeatherServer;
import com.cynerix.goup.manager.HostLocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
	Band band;
	WeatherServer weather;
	LocationManager location;
	Locale locale = Locale.getDefault();
	TimeZone zone = TimeZone.getDefault();

	/** The launcher starts the service on a phone with network location; the band is connected. */
	@Before
	public void setUp() throws Exception {
		// AsyncTasks run inline, so each weather lookup finishes within the Host.idle that follows
		// it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Fixtures.boot();
		band = new Band("C0:FF:EE:00:00:01");
		Fixtures.user("Ann", band);
		weather = new WeatherServer().place(638242, 52.52, 13.40).condition(638242, 28, 22);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
		location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Launcher.startWithPermissionsAllowed();
		Host.idle(3000);
		band.written.clear();
		weather.queries.clear();
	}

	@After
	public void tearDown() {
		weather.stop();
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	void fix(double latitude, double longitude) throws Exception {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(location).simulateLocation(fix);
		Host.idle(300);
	}

	byte[] frame(int i) {
		// Only the first three bytes are kept, so the assertions ignore the rest of each frame.
		return Arrays.copyOf(band.written.get(i), 3);
	}

	@Test
	public void networkLocationReachesTheManagerAndSendsThatPlacesWeather() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		fix(52.52, 13.40);

		assertEquals(52.52, HostLocationManager.getInstance().getX(), 0);
		assertEquals(13.40, HostLocationManager.getInstance().getY(), 0);
		// The coordinates must be written with dots and six decimals even though the default
		// locale was just set to German, and the condition query must carry u='c'.
		assertEquals(Arrays.asList("select woeid from geo.places where text='(52.520000,13.400000)'",
				"select item.condition from weather.forecast where woeid=638242 AND u='c'"), weather.queries);
		assertEquals(1, band.written.size());
		// The last byte matches the last number passed to condition for the place, 22 here, as 30
		// and 18 do in the next test.
		assertArrayEquals(new byte[] {(byte) 0xD5, 2, 22}, frame(0));
	}

	@Test
	public void onTheHourAndAfterAHomeScreenSyncTheWeatherIsSentAgain() throws Exception {
		fix(52.52, 13.40);
		weather.condition(638242, 32, 30);
		CallMonitorServiceTest.clockAt(14, 0);
		Host.idle(60000);
		assertArrayEquals(new byte[] {(byte) 0xD5, 0, 30}, frame(1));

		// The home screen binds the service and asks it for the weather when its sync ends.
		weather.condition(638242, 11, 18);
		TabActivity home = Robolectric.buildActivity(TabActivity.class,
				new Intent().putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal())).setup().get();
		Host.idle(100);
		home.findViewById(R.id.syncButton).performClick();
		Host.idle(15000);
		// The latest frame is read because the home screen's sync also writes its own frames to
		// the band before the weather arrives.
		assertArrayEquals(new byte[] {(byte) 0xD5, 4, 18}, frame(band.written.size() - 1));
	}

	@Test
	public void aDestroyedServiceFetchesNoMore() throws Exception {
		Host.service(WeatherService.class).onDestroy();
		CallMonitorServiceTest.clockAt(14, 0);
		Host.idle(60000);

		assertTrue(weather.queries.isEmpty());
	}

	@Test
	public void anUnknownPlaceOrAFailedServerSendsNothing() throws Exception {
		// The WeatherServer was given no place at these coordinates, so this lookup finds none.
		// The second fix then meets a stopped server.
		fix(-33.87, 151.21);
		weather.stop();
		fix(52.52, 13.40);

		assertTrue(band.written.isEmpty());
	}
}
