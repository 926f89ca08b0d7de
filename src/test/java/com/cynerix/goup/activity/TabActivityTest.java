/*
 * Tests TabActivity: which fragment its tabs and menu buttons put in the content area, the
 * first-time settings start, sign-out and the back key, and what happens when it opens before the
 * app is set up. setUp boots, stores Ann with a band as the session user, and opens the home start
 * page. open passes the start page as a StartFragment ordinal under the startFragment extra.
 * clickAndShown reports the fragment class shown after a click.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.fragment.AboutFragment;
import com.cynerix.goup.fragment.ActivityFragment;
import com.cynerix.goup.fragment.CalibrateHomeFragment;
import com.cynerix.goup.fragment.ExerciseFragment;
import com.cynerix.goup.fragment.HeartRateFragment;
import com.cynerix.goup.fragment.HomeFragment;
import com.cynerix.goup.fragment.RecordFragment;
import com.cynerix.goup.fragment.SettingsCrackerFragment;
import com.cynerix.goup.fragment.SettingsFragment;
import com.cynerix.goup.fragment.SleepFragment;
import com.cynerix.goup.fragment.UserListFragment;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.manager.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {
	ActivityController<TabActivity> tab;
	TabActivity screen;

	@Before
	public void setUp() throws Exception {
		Fixtures.boot();
		Fixtures.user("Ann", new Band("C0:FF:EE:00:00:01"));
		tab = open(TabActivity.StartFragment.HOME);
		screen = tab.get();
	}

	static ActivityController<TabActivity> open(TabActivity.StartFragment start) throws Exception {
		Intent intent = new Intent().putExtra("startFragment", start.ordinal());
		ActivityController<TabActivity> tab = Robolectric.buildActivity(TabActivity.class, intent).setup();
		// Gives start-up work 100 ms, so the first fragment is in place before the caller reads
		// it.
		Host.idle(100);
		return tab;
	}

	Class<?> clickAndShown(int id) throws Exception {
		screen.findViewById(id).performClick();
		Host.idle(100);
		return screen.getFragmentManager().findFragmentById(R.id.contentFragment).getClass();
	}

	@Test
	public void tabsShowTheirScreens() throws Exception {
		assertEquals(HomeFragment.class, screen.getFragmentManager().findFragmentById(R.id.contentFragment).getClass());
		assertEquals(ActivityFragment.class, clickAndShown(R.id.tabButton1));
		assertEquals(SleepFragment.class, clickAndShown(R.id.tabButton2));
		assertEquals(ExerciseFragment.class, clickAndShown(R.id.tabButton3));
		assertEquals(HomeFragment.class, clickAndShown(R.id.tabButton0));
		// After the round trip through the tabs, the home tab is marked selected again.
		assertTrue(screen.findViewById(R.id.tabButton0).isSelected());
	}

	@Test
	public void menuShowsTheUsersNameAndItsButtonsShowTheirScreens() throws Exception {
		// The select button opens the menu, with button0 visible.
		screen.findViewById(R.id.selectButton).performClick();
		assertTrue(screen.findViewById(R.id.button0).isShown());
		// Shows the first and last names; the last name is the one Fixtures gives every user.
		assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.userNameTextView)).getText().toString());

		assertEquals(UserListFragment.class, clickAndShown(R.id.button1));
		// Picking a menu item closes the menu.
		assertFalse(screen.findViewById(R.id.button0).isShown());
		assertEquals(SettingsFragment.class, clickAndShown(R.id.button2));
		assertEquals(CalibrateHomeFragment.class, clickAndShown(R.id.button3));
		assertEquals(AboutFragment.class, clickAndShown(R.id.button4));
		assertEquals(RecordFragment.class, clickAndShown(R.id.button5));
		assertEquals(HeartRateFragment.class, clickAndShown(R.id.button7));
		assertEquals(HomeFragment.class, clickAndShown(R.id.button0));
		// Once the device info name changes, the same settings button opens
		// SettingsCrackerFragment instead.
		Session.getInstance().deviceInfo.name = "Cracker";
		assertEquals(SettingsCrackerFragment.class, clickAndShown(R.id.button2));
	}

	@Test
	public void firstTimeSettingsOpensTheSettingsOfTheUsersBand() throws Exception {
		assertEquals(SettingsFragment.class, open(TabActivity.StartFragment.FIRST_TIME_SETTINGS).get().getFragmentManager()
				.findFragmentById(R.id.contentFragment).getClass());
	}

	@Test
	public void signOutFinishesAfterTheQuestionAndBackGoesToTheLauncher() throws Exception {
		screen.onBackPressed();
		// Back does not finish the activity; it starts the launcher's home screen and leaves the
		// activity in place.
		assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.button6).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the sign-out confirmation posted.
		Host.idle(0);
		assertTrue(screen.isFinishing());
		tab.pause();
		// After pause, the session no longer holds a user.
		assertNull(Session.getInstance().user);
	}

	@Test
	public void aTabScreenMadeBeforeTheSetUpLeavesItToTheStartScreen() throws Exception {
		// Only Host.boot runs here, so the session has not been set up when this screen is
		// created.
		Host.boot();
		Intent intent = new Intent().putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal());
		TabActivity restored = Robolectric.buildActivity(TabActivity.class, intent).create().get();
		// create alone is enough: the screen finishes at once and sends the user to StartActivity.
		assertTrue(restored.isFinishing());
		assertEquals(StartActivity.class.getName(), shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
	}
}
