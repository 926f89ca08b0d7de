/*
 * Places a RedFragment in the tab screen's content area and checks that its select button reveals
 * the menu, using the menu's first button as the probe.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedFragmentTest {

	@Test
	public void selectButtonShowsTheMenu() throws Exception {
		Fixtures.boot();
		TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent().putExtra("startFragment", 0)).setup().get();
		// Replaces whatever Home put there; the idle lets the transaction commit.
		tab.getFragmentManager().beginTransaction().replace(R.id.contentFragment, new RedFragment()).commit();
		Host.idle(100);
		// The menu starts hidden, so its button is not shown.
		assertFalse(tab.findViewById(R.id.button0).isShown());

		// No idle follows the click, so the menu must appear within the click itself.
		tab.findViewById(R.id.selectButton).performClick();

		assertTrue(tab.findViewById(R.id.button0).isShown());
	}
}
