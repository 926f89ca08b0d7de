/*
 * Starts StartActivity with every permission granted and checks the set-up it does first: Session
 * is marked set up with an app time zone, the goUp.sqlite database file exists with no users in
 * it, and FirstTimeActivity opens next.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cynerix.goup.host.Host;
import com.cynerix.goup.host.Launcher;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void allowedPermissionsSetUpSessionFromAssetDatabaseAndOpenFirstTime() throws Exception {
		// Uses a fresh host without Fixtures.boot, so the session set-up under test is
		// StartActivity's own.
		Host.boot();
		StartActivity start = Launcher.startWithPermissionsAllowed();

		Session session = Session.getInstance();
		assertTrue(session.hasSetUp);
		assertNotNull(session.appTimeZone);
		assertEquals(0, UserManager.getInstance().getAllUserIDs().size());
		assertTrue(start.getDatabasePath("goUp.sqlite").exists());
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(FirstTimeActivity.class.getName(), next.getComponent().getClassName());
	}
}
