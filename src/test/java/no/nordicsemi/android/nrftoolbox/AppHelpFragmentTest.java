/*
 * Shows AppHelpFragment over a plain Activity and reads the dialog it raises, expecting the About
 * title and a message that ends with the version.
 */
package no.nordicsemi.android.nrftoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppHelpFragmentTest {

	@Test
	public void showsItsTextAndTheAppVersion() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppHelpFragment.getInstance(R.string.about_title, true).show(activity.getFragmentManager(), "help");
		// Runs the show transaction now, so the dialog exists before the latest AlertDialog is
		// read.
		activity.getFragmentManager().executePendingTransactions();

		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.startsWith("About") && message.endsWith("Version 1.0"));
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
