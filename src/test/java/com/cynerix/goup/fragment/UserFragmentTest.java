package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		s.click(R.id.nextButton);
		assertTrue(s.content() instanceof UserFragment);

		s.click(R.id.nameButton);
		s.type("Bea");
		s.type("Park");
		s.click(R.id.maleButton);
		s.click(R.id.heightButton);
		s.numbers(180);
		s.click(R.id.weightButton);
		s.numbers(178, 81);
		s.click(R.id.ageButton);
		((DatePickerDialog) MenuScreen.dialog()).updateDate(1980, 5, 20);
		s.yes();

		assertEquals("Park", s.text(R.id.lastNameTextView));
		assertEquals("180 cm", s.text(R.id.heightTextView));
		assertEquals("81 kg", s.text(R.id.weightTextView));
		assertEquals("25", s.text(R.id.userBMITextView));
		User saved = UserManager.getInstance().loadUser(user.userID);
		assertEquals("Bea", saved.firstName);
		assertEquals(User.Gender.MALE, saved.gender);
		assertEquals(180, saved.height);
		assertEquals(81, saved.weight);
		assertEquals(1980, 1900 + saved.dateOfBirth.getYear());

		s.click(R.id.nextButton);
		assertTrue(((SettingsFragment) s.content()).isFirst);
	}

	@Test
	public void imperialProfileEditsFeetInchesAndPounds() throws Exception {
		Session.getInstance().settings.setUnit(Settings.Unit.US);
		SettingsManager.getInstance().save(Session.getInstance().settings, user);
		user.height = 67;
		user.weight = 132;
		UserManager.getInstance().save(user);
		MenuScreen s = new MenuScreen(1, 0);
		s.click(R.id.nextButton);

		s.click(R.id.heightButton);
		s.numbers(6, 1);
		s.click(R.id.weightButton);
		s.numbers(176, 80);

		assertEquals("6 ft 1 in", s.text(R.id.heightTextView));
		assertEquals("176 lb", s.text(R.id.weightTextView));
		assertEquals("23", s.text(R.id.userBMITextView));
		User saved = UserManager.getInstance().loadUser(user.userID);
		assertEquals(73, saved.height);
		assertEquals(176, saved.weight);
	}
}
