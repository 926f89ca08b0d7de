/*
 * Collects first name, last name, email and zip code, then creates the local user once the
 * connected device's settings have been read. onResume resets the settings flag and, if a device
 * is connected, starts the chain makeDataLink, then onDeviceLink, then getAllSettings, then
 * onAllSettingsGet, which sets hasAllSettingsGot. If no device is connected it opens
 * FirstTimeActivity instead. The button tagged -1 signs up directly, or registers the email first
 * when the checkbox is ticked and signs up on success. The button tagged 1 goes straight home.
 * performSignUp refuses to proceed until the flag is set. Listeners are attached in onResume and
 * detached in onPause, so callbacks only reach the screen while it is in the foreground. Each
 * touch also stamps the session's last touch time.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.RegistrationManager;
import com.cynerix.goup.manager.RegistrationManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SignUpActivity extends Activity {

	public static final String TAG = "SignUpActivity";

	Context context;
	/**
	 * Only logged in the connect callback.
	 */
	int selectedDeviceIndex = 0;
	/**
	 * Set true only by a successful onAllSettingsGet and reset on every onResume, so sign-up needs
	 * a fresh settings read for each visit.
	 */
	boolean  hasAllSettingsGot = false;
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText emailEditText;
	private EditText zipCodeEditText;
	/**
	 * Each field's position here equals its tag, which lets the editor listener move focus by tag
	 * + 1.
	 */
	private List<EditText> editTexts;
	private CheckBox emailCheckBox;


	private void setUpButtons() {
		Button previousButton = (Button) findViewById(R.id.previousButton);
		Button nextButton = (Button) findViewById(R.id.nextButton);
		this.emailCheckBox = (CheckBox) findViewById(R.id.emailCheckBox);
		// English uses the bundled font; other languages fall back to the default typeface in
		// bold.
		boolean isEn = AndUtils.isEnLanguage();
		if (isEn) {
			Typeface roundedFont = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.ttf");
			previousButton.setTypeface(roundedFont);
			nextButton.setTypeface(roundedFont);
			this.emailCheckBox.setTypeface(roundedFont);
		} else {
			previousButton.setTypeface(null, Typeface.BOLD);
			nextButton.setTypeface(null, Typeface.BOLD);
			this.emailCheckBox.setTypeface(null, Typeface.BOLD);
		}

		nextButton.setTag(1);
		previousButton.setTag(-1);
		previousButton.setOnClickListener(navigationButtonClickListener);
		nextButton.setOnClickListener(navigationButtonClickListener);
	}

	/**
	 * Builds a User from the fields plus the session user's device age, weight, height and gender,
	 * falling back to MALE, 18, 45 and 160 when there is no session user. It saves the user,
	 * settings and calibration, links the device info, and opens the tab screen. Without device
	 * settings it shows an error instead.
	 */
	private void performSignUp() {
		String firstName = firstNameEditText.getText().toString();
		String lastName = lastNameEditText.getText().toString();
		String email = emailEditText.getText().toString();

		Date today = new Date();
		DLog.e("", "performSignUp(A0)");
		DLog.e("", "performSignUp(D)");

		if (hasAllSettingsGot) {
			DLog.e("", "performSignUp(E)");

			User.Gender gender = User.Gender.MALE;
			int age = 18;
			int weight = 45;
			int height = 160;

			Calendar cal = Calendar.getInstance();
			cal.setTime(today);
			TimeZone tz = TimeZone.getDefault();
			// The birth date is January 1 of the current year minus the age, in the default time
			// zone; for example, an age of 30 gives January 1 of the year 30 years back.
			int birthYear = cal.get(Calendar.YEAR) - age;
			Date dateOfBirth = AndUtils.getDateByInt(birthYear, 1, 1, tz);
			User currentUser = Session.getInstance().user;

			if (currentUser != null) {
				DLog.e("", "performSignUp(F)");
				age = currentUser.deviceAge;
				birthYear = cal.get(Calendar.YEAR) - age;
				dateOfBirth = AndUtils.getDateByInt(birthYear, 1, 1, tz);
				weight = currentUser.weight;
				height = currentUser.height;
				gender = currentUser.gender;
			}

			User user = new User(firstName, lastName, email, "", dateOfBirth, age, weight, height, gender, "");
			
			Settings sessionSettings = Session.getInstance().settings;
			// Written onto the shared session settings object, so the settings saved below and
			// later session readers see 3600.
			sessionSettings.goalExerciseTime = 3600L;
			
			DLog.e("SignUpActivity", "performSignUp(G0):" + sessionSettings.phoneAlertStartTime);
	    	int userID =  UserManager.getInstance().addUser(user);

	    	// -1 means addUser did not store the user, so the id, settings, calibration and
	    	// preference are skipped, though the flow still continues to the tab screen.
	    	if (userID != -1) {
				user.userID = userID;
				DLog.e("", "performSignUp(G1)");
				DLog.e("SignUpActivity", "performSignUp(G2):" + sessionSettings.phoneAlertStartTime);
				SettingsManager.getInstance().addSettings(sessionSettings, user);
				SettingsManager.getInstance().addCalibration(user);
				DLog.e("", "performSignUp(I)");
				Session.getInstance().setPreferenceUserID(userID);
				Session.getInstance().loadUser();
			}

			DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;

			if (deviceInfo != null) {
				DLog.e("", "performSignUp(H) deviceID:" + deviceInfo.deviceID);
				// Uses the session user just reloaded, which carries the stored id, rather than
				// the local object.
				user = Session.getInstance().user;
				DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
			}

			Session.getInstance().loadUser();
			Session.getInstance().shouldSync = true;
			Intent tabIntent = new Intent(context, TabActivity.class);
			// The start fragment is passed as an enum ordinal, so reordering
			// TabActivity.StartFragment changes which fragment opens.
			tabIntent.putExtra("startFragment", TabActivity.StartFragment.FIRST_TIME_SETTINGS.ordinal());
			startActivity(tabIntent);
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			CharSequence message = getResources().getText(R.string.device_not_linked);
			builder.setMessage(message + "");
			builder.setTitle(getResources().getText(R.string.error) + "");

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Drops the device link before leaving, since sign-up cannot go ahead without
					// its settings.
					DeviceManager.getInstance().disconnectCurrentDevice();
					finish();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void performHome() {
		Session.getInstance().loadUser();
		Intent tabIntent = new Intent(context, TabActivity.class);
		tabIntent.putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal());
		startActivity(tabIntent);
	}

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			// Both Done and Next advance focus: from email (tag 2) focus goes to zip (3); from
			// zip, 3 + 1 = 4 is not below the list size of 4, so the keyboard is hidden.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
				int nextTag = (Integer) textView.getTag() + 1;

				if (nextTag < editTexts.size()) {
					EditText editText = editTexts.get(nextTag);
					editText.requestFocus();
				} else {
					focusDummyAndHideKeyboard();
				}
			}
			// Returning false leaves the IME action unconsumed, so default handling still runs.
			return false;
		}
	};

	private void focusDummyAndHideKeyboard() {
		DLog.e("", "focusDummyAndHideKeyboard");
		EditText firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in this window supplies the token; the first-name field is used for that.
		inputManager.hideSoftInputFromWindow(firstNameEditText.getWindowToken(), 0);
		// Moving focus to the root layout leaves no field focused, so the keyboard does not
		// reopen.
		findViewById(R.id.sc_sign_up).requestFocus();
	}

	private void setUpTextViews() {
		editTexts = new ArrayList<EditText>();

		firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		zipCodeEditText = (EditText) findViewById(R.id.zipCodeEditText);

		boolean isEn = AndUtils.isEnLanguage();
		if (isEn) {
			Typeface roundedFont = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.ttf");

			firstNameEditText.setTypeface(roundedFont);
			lastNameEditText.setTypeface(roundedFont);
			emailEditText.setTypeface(roundedFont);
			zipCodeEditText.setTypeface(roundedFont);
		} else {
			firstNameEditText.setTypeface(null, Typeface.BOLD);
			lastNameEditText.setTypeface(null, Typeface.BOLD);
			emailEditText.setTypeface(null, Typeface.BOLD);
			zipCodeEditText.setTypeface(null, Typeface.BOLD);
		}

		firstNameEditText.setTag(0);
		lastNameEditText.setTag(1);
		emailEditText.setTag(2);
		zipCodeEditText.setTag(3);

		editTexts.add(firstNameEditText);
		editTexts.add(lastNameEditText);
		editTexts.add(emailEditText);
		editTexts.add(zipCodeEditText);

		firstNameEditText.setOnEditorActionListener(editorActionListener);
		lastNameEditText.setOnEditorActionListener(editorActionListener);
		emailEditText.setOnEditorActionListener(editorActionListener);
		zipCodeEditText.setOnEditorActionListener(editorActionListener);
	}

	private View.OnClickListener navigationButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			switch (tag) {
			case -1:
				// The ticked checkbox routes through email registration, whose success callback
				// then calls performSignUp.
				if (emailCheckBox.isChecked()) {
					performRegistration();
				} else {
					performSignUp();
				}
				break;
			case 1:
				performHome();
				break;
			}
		}
	};

	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		@Override
		public void onServiceConnect() {
			DLog.e(TAG, "onServiceConnected(A0)" +  DeviceManager.getInstance().getDeviceList().size());
			DLog.e(TAG, "onServiceConnected(A1)" +  selectedDeviceIndex);

			// Same branch as onResume: either link to the connected device or send the user to
			// first-time setup.
			if (DeviceManager.getInstance().isConnected()) {
				DLog.e(TAG, "onServiceConnected(A2)");
				DeviceManager.getInstance().makeDataLink();
			} else {
				DLog.e(TAG, "onServiceConnected(B)");
				Intent firstTimeIntent = new Intent(context, FirstTimeActivity.class);
				startActivity(firstTimeIntent);
			}
			
		}

		@Override
		public void onDeviceConnect(boolean success, BluetoothDevice device) {
			DLog.e(TAG, "onDeviceConnect " + success );
			if (success) {
				DeviceManager.getInstance().makeDataLink();
			} else {
				showDeviceNotFound();
			}
		}
		
		@Override
		public void onDeviceLink(boolean success, BluetoothDevice device) {
			DLog.e(TAG,  "onDeviceLink(A)");
			if (success) {
				// The last step of the link chain; its result arrives in onAllSettingsGet.
				DeviceManager.getInstance().getAllSettings();
			} else {
				showDeviceNotFound();
			}
		}

		@Override
		public void onAllSettingsGet(boolean success) {
			DLog.e(TAG,  "onAllSettingsGet(B)");
			if (success) {
				hasAllSettingsGot = true;
			} else {
				showDeviceNotFound();
			}
		}
	};

	private RegistrationManagerListener registrationManagerListener = new RegistrationManagerListener(){

		@Override
		public void onRegistration(boolean success) {
			if (success) {
				performSignUp();
			} else {
				showRegistrationFailure();
			}
			// Closes the connecting dialog opened in performRegistration, whatever the outcome.
			UIUtils.hideDialog();
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.sc_sign_up);

		setUpButtons();
		setUpTextViews();
		// Called at creation so the screen opens without the keyboard showing.
		focusDummyAndHideKeyboard();
	}

	@Override
	protected void onResume() {
		DLog.e(TAG, "onResume(A)");
		super.onResume();
		hasAllSettingsGot = false;
		DLog.e(TAG, "onResume(B)");

		DeviceManager.getInstance().setListener(deviceManagerListener);
		RegistrationManager.getInstance().setListener(registrationManagerListener);
		
		if (DeviceManager.getInstance().isConnected()) {
			DLog.e(TAG, "onResume(A2)");
			DeviceManager.getInstance().makeDataLink();
		} else {
			DLog.e(TAG, "onResume(B)");
			Intent firstTimeIntent = new Intent(context, FirstTimeActivity.class);
			startActivity(firstTimeIntent);
		}
	}

	@Override
	protected void onPause() {
		DLog.e(TAG, "onPause(A)");
		// Cleared before the pause completes so manager callbacks stop reaching this activity in
		// the background.
		DeviceManager.getInstance().setListener(null);
		RegistrationManager.getInstance().setListener(null);
		super.onPause();
		DLog.e(TAG, "onPause(E)");

	}

	private void showDeviceNotFound() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		CharSequence message = getResources().getText(R.string.device_not_found);
		builder.setMessage(message + "");
		builder.setTitle(getResources().getText(R.string.error) + "");
		
		builder.setPositiveButton(getResources().getText(R.string.ok) + "", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showRegistrationSuccess() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		CharSequence message = getResources().getText(R.string.registration_success);
		builder.setMessage(message + "");
		builder.setTitle(getResources().getText(R.string.success) + "");
		
		builder.setPositiveButton(getResources().getText(R.string.ok) + "", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Confirming the message continues into the same sign-up as a direct submit.
				performSignUp();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * An empty or malformed email shows the same alert and returns before any registration request
	 * or dialog is started.
	 */
	private void performRegistration() {
		User user = new User();
		user.firstName = this.firstNameEditText.getText().toString();
		user.lastName = this.lastNameEditText.getText().toString();
		String zipCode = this.zipCodeEditText.getText().toString();

		user.email = this.emailEditText.getText().toString();
		if (user.email != null && user.email.length() == 0) {
			UIUtils.showAlert(R.string.error, R.string.email_is_invalid, context);
			return;
		} else if (user.email != null && !AndUtils.isValidEmail(user.email)) {
			UIUtils.showAlert(R.string.error, R.string.email_is_invalid, context);
			return;
		}

		// Sent with a null second argument; the outcome comes back through
		// registrationManagerListener.
		RegistrationManager.getInstance().register(user, null, zipCode);
		UIUtils.showDialog(context, R.string.connecting);
	}


	public void showRegistrationFailure() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		
		alert.setTitle(R.string.error);
		alert.setMessage(R.string.registration_failure);
		
		alert.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Retrying re-reads the fields, so edits made after the failure are used.
				performRegistration();
			}
		});
		
		alert.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		alert.create().show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageIntent) {
		// Any returning result closes this screen, whatever the request or result code.
		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is still delivered normally, but false is returned regardless of whether any
		// view handled it.
		super.dispatchTouchEvent(ev);
		Session.getInstance().lastTouchTime = new Date();
		return false;
	}
}
