/*
 * Checks the upload button on the home tab against a local Apache FtpServer. setUp puts
 * two-day-old activity, sleep and run records on a simulated band, syncs them into the managers
 * and opens TabActivity on HOME. Each test calls serve before clicking upload, and tearDown stops
 * the server afterwards. The success test compares every uploaded file with the bytes the Session
 * and managers produce and checks the progress dialog and the toast. The failure test logs in with
 * a mismatched password and expects failure messages and no recorded upload date.
 */
package com.cynerix.goup.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.util.AndUtils;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FtpManagerTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	FtpServer server;
	Band band;
	TabActivity screen;

	@Before
	public void setUp() throws Exception {
		// Runs AsyncTask work inline on the calling thread, so the upload completes during
		// Host.idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Fixtures.boot();
		band = new Band("C0:FF:EE:00:00:01");
		Fixtures.user("Ann", band);
		Session session = Session.getInstance();
		Calendar day = Calendar.getInstance(session.appTimeZone);
		day.add(Calendar.DATE, -2);
		// The records are dated two days ago in the app time zone; Calendar months start at zero,
		// hence the +1.
		band.days.add(new Band.Day(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE)).hour(9, 1200, 900, 50));
		band.sleeps.add(new Band.Sleep(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE), 1, 0, 5, 1, 1, 0));
		band.runs.add(new Band.Run(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE), 18, 0, 0, 100, 110));
		// The data is synced into the managers before the screen opens, so the upload has days to
		// send.
		DeviceManager dm = Fixtures.link();
		dm.syncData();
		Host.idle(2000);
		// The HOME tab holds the upload button that both tests press.
		screen = Robolectric.buildActivity(TabActivity.class,
				new Intent().putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal())).setup().get();
		Host.idle(100);
	}

	@After
	public void tearDown() {
		// A server is stopped only if the test started one.
		if (server != null)
			server.stop();
	}

	void serve(String password) throws Exception {
		// The base folder must exist; uploads go into a per-serial folder beneath it, which
		// uploaded reads back.
		new File(home.getRoot(), "web/HRMSystem").mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the operating system pick a free port, which is read back below.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("<FTP_USERNAME>");
		user.setPassword(password);
		user.setHomeDirectory(home.getRoot().getAbsolutePath());
		// Write permission lets the upload create folders and files.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		// The host and the chosen port are handed over through system properties.
		System.setProperty("goup.ftp.server", "127.0.0.1");
		System.setProperty("goup.ftp.port", "" + ((DefaultFtpServer) server).getListener("default").getPort());
	}

	byte[] uploaded(String path) throws Exception {
		// The folder is named "ESN" plus the serial number the simulated band reports.
		return Files.readAllBytes(new File(home.getRoot(), "web/HRMSystem/ESN007-01234-05678-150314-00042/" + path).toPath());
	}

	@Test
	public void uploadButtonSendsConfigAndEachDaysFilesWithProgress() throws Exception {
		serve("<FTP_PASSWORD>");
		screen.findViewById(R.id.uploadButton).performClick();
		// The dialog is taken right after the click, before idling, while it is still the latest
		// one.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Host.idle(500);

		Session session = Session.getInstance();
		byte[] settings = uploaded("Config/HRMSettings.txt");
		// The settings start with the time of the upload (6 bytes).
		assertArrayEquals(Arrays.copyOfRange(session.getBytes(), 6, settings.length), Arrays.copyOfRange(settings, 6, settings.length));
		// The config file carries no timestamp, so it must match byte for byte.
		assertArrayEquals(session.getConfigBytes(), uploaded("Config/HRMConfig.txt"));
		SimpleDateFormat name = new SimpleDateFormat("yyyyMMdd");
		name.setTimeZone(session.appTimeZone);
		Date today = AndUtils.getNormalizedDate(new Date(), session.appTimeZone);
		// Daily files are named yyyyMMdd after the day the records belong to, two days ago in the
		// app time zone.
		Date first = AndUtils.getDateOffsetDay(today, -2, session.appTimeZone);
		String file = name.format(first) + ".txt";
		assertArrayEquals(ActivityManager.getInstance().getBytes(first), uploaded("HRMDaily/" + file));
		assertArrayEquals(SleepManager.getInstance().getBytes(first), uploaded("HRMSleep/" + file));
		assertArrayEquals(RunManager.getInstance().getBytes(first), uploaded("HRMRun/" + file));
		// On success the user's last upload date becomes today's normalized date.
		assertEquals(today, FtpManager.getInstance().getLastUploadDateByUser(session.user));
		// Progress reaches 100% and the dialog is dismissed before the completion toast.
		assertEquals("Uploading 100%...", shadowOf(progress).getMessage().toString());
		assertFalse(progress.isShowing());
		assertEquals("Upload complete", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordReportsFailureAndKeepsTheDays() throws Exception {
		// The login fails because this password differs from the one the client sends.
		serve("another");
		screen.findViewById(R.id.uploadButton).performClick();
		Host.idle(500);

		assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
		assertEquals("Upload failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed upload records no date, so the days stay pending for the next attempt.
		assertNull(FtpManager.getInstance().getLastUploadDateByUser(Session.getInstance().user));
	}
}
