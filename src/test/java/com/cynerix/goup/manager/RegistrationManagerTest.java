/*
 * Drives the sign-up screen against a RegistrationServer. The first submission is refused and
 * raises a retry dialog. A second one, sent from that dialog after the zip code is typed,
 * registers the user and opens TabActivity. setUp must create the band link and the server before
 * the activity, because the screen is expected to open with the band already connected.
 */
package com.cynerix.goup.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.host.RegistrationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {
	RegistrationServer server;
	SignUpActivity screen;

	/** The sign-up screen, opened with the band connected as the first-time screen leaves it. */
	@Before
	public void setUp() throws Exception {
		// Runs each AsyncTask on the calling thread, so the screen's server requests finish inside
		// Host.idle instead of waiting on a background executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Fixtures.boot();
		new Band("C0:FF:EE:00:00:01");
		Fixtures.link();
		server = new RegistrationServer("58415[63359]", "58416[63360]", "58404", "58418[63060]");
		screen = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		Host.idle(300);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void refusedFormOffersRetryAndACompleteFormRegistersAndSignsUp() throws Exception {
		type(R.id.firstNameEditText, "Ann");
		type(R.id.lastNameEditText, "Lee");
		type(R.id.emailEditText, "ann@example.com");
		((CheckBox) screen.findViewById(R.id.emailCheckBox)).setChecked(true);
		// The click on previousButton submits the form while the zip code field has not been typed
		// into yet.
		screen.findViewById(R.id.previousButton).performClick();
		Host.idle(300);

		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Registration failed. Try again?", shadowOf(retry).getMessage().toString());
		// After the refusal the screen stays where it is and starts no other activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
		type(R.id.zipCodeEditText, "10001");
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(300);

		// Both submissions reach the server, so the first one was posted and refused rather than
		// stopped on the phone. Index 1 is the retried form, which now carries the zip code under
		// the same key given to the server's constructor.
		assertEquals(2, server.forms.size());
		assertEquals("10001", server.forms.get(1).get("58418[63060]"));
		assertEquals("ann@example.com", server.forms.get(1).get("58404"));
		assertEquals(TabActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("ann@example.com", Session.getInstance().user.email);
	}
}
