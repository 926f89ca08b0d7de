/*
 * Tests SignUpActivity as reached from the first-run screen with a newly found band: storing a
 * user, refusing a bad email, and skipping to home. setUp gives the band a step goal and a height,
 * picks it through FirstTimeActivityTest.pickTheBand, and opens sign-up with the resulting intent,
 * so the screen starts from that band. type fills an EditText directly.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
	Band band;
	SignUpActivity screen;

	@Before
	public void setUp() throws Exception {
		Fixtures.boot();
		band = new Band("C0:FF:EE:00:00:01");
		band.settings.steps = 12345;
		band.settings.height = 182;
		Intent signUp = FirstTimeActivityTest.pickTheBand(Robolectric.buildActivity(FirstTimeActivity.class).setup().get());
		screen = Robolectric.buildActivity(SignUpActivity.class, signUp).setup().get();
		// Gives start-up work 500 ms before any field is filled in.
		Host.idle(500);
	}

	void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void doneStoresTheUserWithTheBandsSettingsAndOpensFirstTimeSettings() {
		type(R.id.firstNameEditText, "Ann");
		type(R.id.lastNameEditText, "Lee");
		// On this screen, the previous button is the one that stores the user.
		screen.findViewById(R.id.previousButton).performClick();

		User user = UserManager.getInstance().loadUser(UserManager.getInstance().getAllUserIDs().get(0));
		assertEquals("Ann", user.firstName);
		// Height and goal steps come from the band's settings (182 and 12345), not from any typed
		// field.
		assertEquals(182, user.height);
		assertEquals(12345, SettingsManager.getInstance().loadSettings(user).goalSteps);
		assertNotNull(SettingsManager.getInstance().loadCalibration(user));
		// The band's device info is tied to the new user's ID.
		assertEquals(user.userID, DeviceInfoManager.getInstance().getDeviceInfo(band.device.getAddress()).userID);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(TabActivity.StartFragment.FIRST_TIME_SETTINGS.ordinal(), next.getIntExtra("startFragment", -1));
	}

	@Test
	public void emptyOrMalformedEmailWithTheBoxTickedIsRefused() {
		// Ticking the email box makes a valid email required.
		screen.findViewById(R.id.emailCheckBox).performClick();
		String invalid = RuntimeEnvironment.getApplication().getString(R.string.email_is_invalid);
		for (String email : new String[] {"", "ann@"}) {
			type(R.id.emailEditText, email);
			screen.findViewById(R.id.previousButton).performClick();
			assertEquals(invalid, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// Cleared so that the next pass reads the dialog raised by its own click.
			ShadowAlertDialog.reset();
		}
		// Neither attempt stored a user or left the screen.
		assertEquals(0, UserManager.getInstance().getAllUserIDs().size());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void nextOpensHome() {
		screen.findViewById(R.id.nextButton).performClick();

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(TabActivity.StartFragment.HOME.ordinal(), next.getIntExtra("startFragment", -1));
	}
}
