/*
 * Opens the heart rate screen from the menu after a sync, pushes packets from the band, and checks
 * that each value replaces the last. It then drops the band and checks that the disconnect alert
 * appears. The tab layout is hidden while this screen is up.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HeartRateFragmentTest {

	@Test
	public void showsEachHeartRatePacketOfTheLinkedBandAndAlertsWhenItGoesAway() throws Exception {
		Band band = Screens.band();
		TabActivity tab = Screens.synced();
		Screens.click(tab, R.id.selectButton);
		Screens.click(tab, R.id.button7);
		// Before any packet arrives the screen shows 0.
		assertEquals("0", Screens.text(tab, R.id.heartRateTextView));
		assertEquals(View.GONE, tab.findViewById(R.id.tabLayout).getVisibility());

		band.heartRate(72);
		// Each packet needs a short idle before the screen shows it.
		Host.idle(100);
		assertEquals("72", Screens.text(tab, R.id.heartRateTextView));
		band.heartRate(180);
		Host.idle(100);
		assertEquals("180", Screens.text(tab, R.id.heartRateTextView));

		band.disconnect();
		Host.idle(100);
		// The alert's message must be the app's device_disconnected string.
		assertEquals(tab.getString(R.string.device_disconnected),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
