/*
 * Opens the About screen from the menu for a stored user and band and checks the fields shown
 * before any link. It then changes the band's version and links it, to see version and status
 * refresh on the screen already open.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

	@Test
	public void showsAppVersionAndTheBandRefreshedWhileItLinks() throws Exception {
		Fixtures.boot();
		Band band = new Band("C0:FF:EE:00:00:01");
		Fixtures.user("Ann", band);
		MenuScreen s = new MenuScreen(R.id.button4);
		assertEquals("App version : 1.0", s.text(R.id.appVersionTextView));
		assertEquals("DEVICE : Timex", s.text(R.id.deviceTextView));
		assertEquals("MODEL : M13-1521", s.text(R.id.modelTextView));
		assertEquals("VERSION : 125", s.text(R.id.versionTextView));
		assertEquals("SERIAL : 007-01234-05678-150314-00042", s.text(R.id.serialTextView));
		assertEquals("STATUS : Disconnected", s.text(R.id.statusTextView));

		// The version is changed only on the band, so 130 on screen can only have been read over
		// the new link.
		band.version = 130;
		Fixtures.link();
		Host.idle(1000);
		assertEquals("VERSION : 130", s.text(R.id.versionTextView));
		assertEquals("STATUS : Connected", s.text(R.id.statusTextView));
	}
}
