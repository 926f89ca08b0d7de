/*
 * Tests FirstTimeActivity for each way out: no watch, a band not yet known, a band stored for
 * another user, and the session user's own band. pickTheBand plays the whole pick-a-band dialog
 * sequence and returns the screen the app opens next; SignUpActivityTest reuses it to reach
 * sign-up. setUp boots a fresh session and puts one band in reach.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.manager.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstTimeActivityTest {
	Band band;
	FirstTimeActivity screen;

	@Before
	public void setUp() throws Exception {
		Fixtures.boot();
		band = new Band("C0:FF:EE:00:00:01");
		screen = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
	}

	/** Taps "I have a watch", says Yes to the band found and picks it from the device list. */
	static Intent pickTheBand(FirstTimeActivity screen) throws Exception {
		screen.findViewById(R.id.iHaveButton).performClick();
		// Gives the scan time to find the band before the test looks for the Yes dialog.
		Host.idle(4000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Each list item joins the device name and its address with a dash.
		assertEquals("Timex - C0:FF:EE:00:00:01", list.getItemAtPosition(0));
		shadowOf(list).performItemClick(0);
		// Leaves time to connect to the chosen band before the next started screen is read.
		Host.idle(1000);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void noWatchOpensHome() {
		screen.findViewById(R.id.iDontHaveButton).performClick();

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		// The -1 default makes a missing extra fail the test instead of passing as HOME's ordinal.
		assertEquals(TabActivity.StartFragment.HOME.ordinal(), next.getIntExtra("startFragment", -1));
	}

	@Test
	public void newBandOpensSignUp() throws Exception {
		Intent next = pickTheBand(screen);

		assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());

		// Back from sign-up and "I have a watch" again: the linked band is let go and looked for anew.
		assertEquals(SignUpActivity.class.getName(), pickTheBand(screen).getComponent().getClassName());
	}

	@Test
	public void bandStoredForAnotherUserOpensHomeForThatUser() throws Exception {
		int ann = Fixtures.user("Ann", band).userID;
		// Bob is created last, so he is the session user when the band stored for Ann is picked.
		Fixtures.user("Bob", null);

		Intent next = pickTheBand(screen);

		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(TabActivity.StartFragment.HOME.ordinal(), next.getIntExtra("startFragment", -1));
		// Picking Ann's band switches the session to her.
		assertEquals(ann, Session.getInstance().user.userID);
	}

	@Test
	public void sessionUsersOwnBandIsConnectedWithoutAskingAndOpensHome() throws Exception {
		Fixtures.user("Ann", band);

		screen.findViewById(R.id.iHaveButton).performClick();
		Host.idle(4000);

		// No question is shown for the session user's own band.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		// The session is marked to sync once the home screen opens.
		assertTrue(Session.getInstance().shouldSync);
	}
}
