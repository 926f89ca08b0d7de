/*
 * Runs each action of the records screen from the menu, confirming every prompt, and checks both
 * the message shown and the effect on stored data or on the band. The order matters. Unlinking
 * from the account must come before the second device clear so that clear reports no linked watch,
 * and clearing app data comes last because it removes the user.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

	@Test
	public void eachRecordActionAsksThenUnlinksOrClearsAndSaysSo() throws Exception {
		Fixtures.boot();
		Band band = new Band("C0:FF:EE:00:00:01");
		band.runs.add(new Band.Run(2024, 3, 5, 18, 0, 0, 90, 90));
		User user = Fixtures.user("Ann", band);
		DeviceManager dm = Fixtures.link();
		dm.syncData();
		Host.idle(1000);
		// One run is synced in first so the data clear has something to remove.
		assertEquals(1, RunManager.getInstance().getRunList(10).size());
		MenuScreen s = new MenuScreen(R.id.button5);

		s.click(R.id.clearAllMyDataDatautton);
		s.yes();
		assertEquals("Data cleared", MenuScreen.message());
		assertEquals(0, RunManager.getInstance().getRunList(10).size());

		s.click(R.id.unlinkDeviceButton);
		s.yes();
		Host.idle(500);
		assertEquals("The watch is unlinked", MenuScreen.message());
		// Unlinking the watch drops the connection.
		assertFalse(dm.isConnected());

		s.click(R.id.clearAllDeviceDatautton);
		s.yes();
		// Clearing device data still reaches the band after the unlink and empties its runs.
		Host.idle(2000);
		assertEquals("Data cleared", MenuScreen.message());
		assertTrue(band.runs.isEmpty());

		s.click(R.id.unlinkDeviceToAccountButton);
		s.yes();
		Host.idle(500);
		assertEquals("The watch is unlinked from your account", MenuScreen.message());
		// Unlinking from the account removes the device info from both the session and the stored
		// user.
		assertNull(Session.getInstance().deviceInfo);
		assertNull(DeviceInfoManager.getInstance().getDeviceInfo(user));
		// With no device info left, the same action now answers at once with a message.
		s.click(R.id.clearAllDeviceDatautton);
		s.yes();
		assertEquals("No watch is linked to your account", MenuScreen.message());

		s.click(R.id.clearAllAppDataDatautton);
		s.yes();
		assertEquals("Data cleared", MenuScreen.message());
		assertTrue(UserManager.getInstance().getAllUserIDs().isEmpty());
		assertNull(Session.getInstance().user);
		// With no session user, the name field is empty.
		assertEquals("", s.text(R.id.userNameTextView));
	}
}
