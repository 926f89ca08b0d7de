/*
 * Checks that SettingsActivity binds one service while it is open and releases it when destroyed,
 * and that its next and previous buttons move to and from UserActivity. The UserActivity instance
 * is built from the very intent that SettingsActivity started, so it opens in the state that
 * intent sets up.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void settingsAndUserBindTheServiceAndMoveToEachOther() throws Exception {
		Fixtures.boot();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		Host.idle(100);
		// After 100 ms of start-up work, the latest dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.selectButton).getVisibility());

		settings.findViewById(R.id.nextButton).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
		UserActivity user = Robolectric.buildActivity(UserActivity.class, next).setup().get();
		// When opened from settings, the user screen shows a previous button.
		assertEquals(View.VISIBLE, user.findViewById(R.id.previousButton).getVisibility());
		user.findViewById(R.id.nextButton).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
		user.findViewById(R.id.previousButton).performClick();
		// Previous on the user screen finishes it rather than starting a new settings screen.
		assertTrue(user.isFinishing());
		settings.findViewById(R.id.previousButton).performClick();
		assertTrue(settings.isFinishing());
		controller.destroy();
		// Destroying the controller must unbind the service, bringing the count back to zero.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}
