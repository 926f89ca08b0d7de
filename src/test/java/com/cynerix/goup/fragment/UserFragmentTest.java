/*
 * Exercises the profile screen, UserFragment, for a single fixture user with no band. The first
 * test walks the first-run flow, settings then Next to the profile and Next back to settings, and
 * edits every field in metric. The second test does the same edits with US units. The third opens
 * the profile from the user list and plays the camera's part, checking that the picture written to
 * the supplied Uri is displayed. Each edit is checked both on screen and in the stored User.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {
	User user;

	@Before
	public void setUp() throws Exception {
		Fixtures.boot();
		user = Fixtures.user("Ann", null);
	}

	/** The first run: settings, Next, the profile, Next, settings again. */
	@Test
	public void firstRunProfileEditsNameGenderBirthHeightWeightInMetricAndNextGoesOn() throws Exception {
		MenuScreen s = new MenuScreen(1, 0);
		// Next moves from the first-run settings screen to the profile.
		s.click(R.id.nextButton);
		assertTrue(s.content() instanceof UserFragment);

		s.click(R.id.nameButton);
		// The name dialog takes two entries in turn: first name, then last name.
		s.type("Bea");
		s.type("Park");
		s.click(R.id.maleButton);
		s.click(R.id.heightButton);
		s.numbers(180);
		s.click(R.id.weightButton);
		// In metric units the second number, 81, is the stored weight.
		s.numbers(178, 81);
		s.click(R.id.ageButton);
		((DatePickerDialog) MenuScreen.dialog()).updateDate(1980, 5, 20);
		s.yes();

		assertEquals("Park", s.text(R.id.lastNameTextView));
		assertEquals("180 cm", s.text(R.id.heightTextView));
		assertEquals("81 kg", s.text(R.id.weightTextView));
		// BMI = weight / height²: 81 / (1.8 × 1.8) = 25.
		assertEquals("25", s.text(R.id.userBMITextView));
		User saved = UserManager.getInstance().loadUser(user.userID);
		assertEquals("Bea", saved.firstName);
		assertEquals(User.Gender.MALE, saved.gender);
		assertEquals(180, saved.height);
		assertEquals(81, saved.weight);
		// Date.getYear counts from 1900.
		assertEquals(1980, 1900 + saved.dateOfBirth.getYear());

		// A cancelled weight change followed by a different edit that saves the user must leave
		// the weight at 81.
		s.click(R.id.weightButton);
		s.scroll(200, 90);
		s.press(DialogInterface.BUTTON_NEGATIVE);
		s.click(R.id.femaleButton);
		assertEquals(81, UserManager.getInstance().loadUser(user.userID).weight);

		s.click(R.id.nextButton);
		// Next from the profile returns to settings, still marked as the first run.
		assertTrue(((SettingsFragment) s.content()).isFirst);
	}

	@Test
	public void imperialProfileEditsFeetInchesAndPounds() throws Exception {
		// Switching to US units and storing 67 and 132 gives imperial starting values, kept in
		// inches and pounds.
		Session.getInstance().settings.setUnit(Settings.Unit.US);
		SettingsManager.getInstance().save(Session.getInstance().settings, user);
		user.height = 67;
		user.weight = 132;
		UserManager.getInstance().save(user);
		MenuScreen s = new MenuScreen(1, 0);
		s.click(R.id.nextButton);

		s.click(R.id.heightButton);
		// Feet and inches: 6*12 + 1 = 73 inches, which is what gets stored.
		s.numbers(6, 1);
		s.click(R.id.weightButton);
		s.numbers(176, 80);

		assertEquals("6 ft 1 in", s.text(R.id.heightTextView));
		assertEquals("176 lb", s.text(R.id.weightTextView));
		// Imperial BMI = 703 × 176 / 73² = 123728 / 5329 ≈ 23.2, which is shown as 23.
		assertEquals("23", s.text(R.id.userBMITextView));
		User saved = UserManager.getInstance().loadUser(user.userID);
		assertEquals(73, saved.height);
		assertEquals(176, saved.weight);
	}

	/** The user allows storage; the camera writes one red picture where it is told. */
	@Test
	public void takePhotoShowsThePictureTheCameraWrote() throws Exception {
		MenuScreen s = new MenuScreen(R.id.button1);
		ListView list = (ListView) s.view(R.id.listView);
		// Tapping the first row of the user list opens that user's profile. The idle lets the
		// fragment switch finish.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.idle(100);
		// Storage permission is granted before the tap so that the photo button goes on to the
		// camera intent.
		shadowOf(s.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		s.click(R.id.takePhotoButton);

		Intent camera = shadowOf(s.activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test writes a red PNG to the EXTRA_OUTPUT Uri the fragment supplied, then returns
		// RESULT_OK with no data intent, so the fragment must load the picture from that Uri.
		Bitmap picture = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		OutputStream out = s.activity.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(s.activity).receiveResult(camera, Activity.RESULT_OK, null);
		Host.idle(100);

		Bitmap shown = ((BitmapDrawable) ((ImageView) s.view(R.id.imageViewTopBackground)).getDrawable()).getBitmap();
		// The centre pixel of the displayed bitmap proves that the written picture, not a default
		// image, is shown.
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}
}
