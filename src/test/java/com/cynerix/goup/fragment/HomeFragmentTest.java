/*
 * Presses the Home screen's sync button against a simulated band and checks two things. The first
 * is the command frames written to the band, in order. The second is the figures, images and sync
 * time the screen then shows. A second test starts with another band already connected and checks
 * that the sync leaves it untouched and reaches the user's band.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.manager.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	@Test
	public void syncButtonRunsTheWholeChainAgainstTheBandAndShowsTheNewFigures() throws Exception {
		Band band = Screens.band();
		band.days.add(Screens.day(0).hour(0, 5000, 3500, 200));
		band.batteryLevel = 47;
		TabActivity tab = Screens.tab();
		// Before the first sync the step count reads 0 and the sync time reads --.
		assertEquals("0", Screens.text(tab, R.id.T_step));
		assertEquals("--", Screens.text(tab, R.id.lastSyncTimeTextView));

		tab.findViewById(R.id.syncButton).performClick();
		Host.idle(4000);

		// Keeps only the capital letters of each frame's first four bytes, so the assertion
		// compares the command order the sync wrote.
		StringBuilder frames = new StringBuilder();
		for (byte[] frame : band.written)
			frames.append(new String(frame, 0, 4, StandardCharsets.US_ASCII).replaceAll("[^A-Z]", "")).append(' ');
		assertEquals("LINK GSET SET SET SET REGU NAME GDAY GSLP GRUN ", frames.toString());
		// The hour record's 5000, 3500 and 200 show as 5,000, 3.50 and 200.
		assertEquals("5,000 3.50 200 50%", Screens.text(tab, R.id.T_step) + " " + Screens.text(tab, R.id.T_dist) + " "
				+ Screens.text(tab, R.id.caroris) + " " + Screens.text(tab, R.id.percentageTextView));
		assertEquals(R.drawable.circle_50, shadowOf(((ImageView) tab.findViewById(R.id.circle)).getDrawable()).getCreatedFromResId());
		// A battery level of 47 selects the battery_45 image.
		assertEquals(R.drawable.battery_45,
				shadowOf(((ImageView) tab.findViewById(R.id.batteryImageView)).getDrawable()).getCreatedFromResId());
		// The last sync time is the current time in the pattern h:mm a, MM/dd with the US locale.
		assertEquals(new SimpleDateFormat("h:mm a, MM/dd", Locale.US).format(new Date()), Screens.text(tab, R.id.lastSyncTimeTextView));
	}

	@Test
	public void syncWhileAnotherBandIsConnectedDropsItAndSyncsTheUsersBand() throws Exception {
		Band band = Screens.band();
		Band other = new Band("C0:FF:EE:00:00:02");
		// The user's band stops advertising, so discovery and the connection reach only the other
		// band. It advertises again before the tab opens so the sync can find it.
		band.advertising = false;
		DeviceManager.getInstance().discoverAll();
		Host.idle(600);
		DeviceManager.getInstance().connectDevice(other.device);
		Host.idle(300);
		band.advertising = true;
		TabActivity tab = Screens.tab();

		tab.findViewById(R.id.syncButton).performClick();
		// A longer idle than a plain sync, as the other band must be dropped first.
		Host.idle(8000);

		// Nothing was written to the other band, and the user's band ended on GRUN, the last frame
		// of a full sync.
		assertEquals(0, other.written.size());
		assertEquals("GRUN", new String(band.written.get(band.written.size() - 1), 0, 4, StandardCharsets.US_ASCII));
	}
}
