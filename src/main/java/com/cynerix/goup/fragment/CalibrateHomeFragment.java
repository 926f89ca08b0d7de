/*
 * Runs the calibration start screen: it styles its text and buttons by language, opens the
 * step-by-step calibration screen, or resets the watch's stride calibration to values worked out
 * from the user's height. The reset goes through the inherited checkAndMakeConnection. Once the
 * device is connected and linked, it calls performActionWhenConnectionSuccess here. That method
 * computes walk and run strides, stores them in the Session, asks DeviceManager to sync them, and
 * swaps in this class's own listener to get the result. Session.connectionHost marks this screen
 * as the owner of the device work until the sync ends or times out, when it goes back to UNKNOWN.
 */
package com.cynerix.goup.fragment;

import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.UIUtils;

public class CalibrateHomeFragment extends ConnectionFragment {
	public static final String TAG = "CalibrateHomeFragment";
	
	/**
	 * Tapping select asks the host listener to show the menu; with no listener attached the tap
	 * does nothing.
	 */
	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};
	
	/**
	 * Puts CalibrateFragment in the contentFragment container in place of this screen;
	 * addToBackStack lets Back return here.
	 */
	private View.OnClickListener startCalibrationOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CalibrateFragment fragment = new CalibrateFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.contentFragment, fragment, "TAG");
			ft.addToBackStack(null);
            ft.commit();
		}
	};
	
	private View.OnClickListener resetCalibrationOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tags this screen as the connection host, so the base class's link callbacks hand
			// control back to performActionWhenConnectionSuccess here.
			checkAndMakeConnection(Session.ConnectionHost.CALIBRATION_HOME);
		}
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		View frameLayout = inflater.inflate(R.layout.sc_calibrate_home, container, false);
		view = frameLayout;
		final Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		// The tab bar is hidden while this screen is shown.
		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}
		
		setUpTextViews();
		setUpButtons();
		
		updateTitle();
		
		return frameLayout;
	}
	
	protected void setUpTextViews() {
		// English loads the Gotham fonts from assets; other languages keep the default face in
		// bold, with bold italic for the step-2 result line.
		if (AndUtils.isEnLanguage()) {
			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
	        ((TextView) findViewById(R.id.calibrationIntroTextView)).setTypeface(typeface);
	        ((TextView) findViewById(R.id.calibrationStep1)).setTypeface(typeface);
	        ((TextView) findViewById(R.id.calibrationStep2)).setTypeface(typeface);
	        ((TextView) findViewById(R.id.calibrationStep3)).setTypeface(typeface);
	        
	        Typeface typeface2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-MediumItalic.ttf");
	        ((TextView) findViewById(R.id.calibrationStep2Result)).setTypeface(typeface2);
		} else {
        	((TextView) findViewById(R.id.calibrationIntroTextView)).setTypeface(null, Typeface.BOLD);
	        ((TextView) findViewById(R.id.calibrationStep1)).setTypeface(null, Typeface.BOLD);
	        ((TextView) findViewById(R.id.calibrationStep2)).setTypeface(null, Typeface.BOLD);
	        ((TextView) findViewById(R.id.calibrationStep3)).setTypeface(null, Typeface.BOLD);
	        ((TextView) findViewById(R.id.calibrationStep2Result)).setTypeface(null, Typeface.BOLD_ITALIC);
	        
	    }
	}
	
	private void setUpButtons() {
		Button startCalibrationButton = (Button) findViewById(R.id.startCalibrationButton);
		Button resetCalibrationButton = (Button) findViewById(R.id.resetCalibrationButton);
		
		startCalibrationButton.setOnClickListener(startCalibrationOnClickListener);
		resetCalibrationButton.setOnClickListener(resetCalibrationOnClickListener);
		
		if (AndUtils.isEnLanguage()) {
			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
	        startCalibrationButton.setTypeface(typeface);
	        resetCalibrationButton.setTypeface(typeface);
		} else {
			startCalibrationButton.setTypeface(null, Typeface.BOLD);
	        resetCalibrationButton.setTypeface(null, Typeface.BOLD);
	    }
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// ConnectionFragment overrides
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void performActionWhenConnectionSuccess() {
		// super detaches the device listener and resets the host to UNKNOWN, so it has to run
		// first; the success branch then sets both again for the sync phase.
		super.performActionWhenConnectionSuccess();
		
		boolean success = calculateStrideAndSync();
		// On success the host goes back to CALIBRATION_HOME and this class's listener replaces the
		// connection listener, so the result arrives in onCalibrationSync below while a progress
		// dialog shows.
		if (success) {
			Session.getInstance().connectionHost = Session.ConnectionHost.CALIBRATION_HOME;
			DeviceManager.getInstance().setListener(deviceManagerListener);
			UIUtils.showDialog(context, R.string.sync_calibration);
		} else {
			// Reached when the user or device info is missing or the device reports no calibration
			// support; the same error string serves as title and message.
			UIUtils.showAlert(R.string.error, R.string.error, context);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Device Manager listener
	///////////////////////////////////////////////////////////////////////////////////////////
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		// Ends the sync: it closes the dialog, reports the outcome, closes the data link, clears
		// the host and detaches the listener so later device events stop reaching this screen.
		@Override
		public void onCalibrationSync(boolean success) {
			UIUtils.hideDialog();
			if (success) {
				UIUtils.showAlert(R.string.info, R.string.sync_calibration_success, context);
			} else {
				UIUtils.showAlert(R.string.error, R.string.sync_calibration_failed, context);
			}
			DeviceManager.getInstance().closeDataLinkIfNeeded();
			
			Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
			
			DeviceManager.getInstance().setListener(null);
		}
		
		@Override
		public void onDeviceTimeout() {
			UIUtils.hideDialog();
			UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
			
			Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
			
			DeviceManager.getInstance().setListener(null);
		}
	};
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Calculate stride and sync to device
	///////////////////////////////////////////////////////////////////////////////////////////
	private boolean calculateStrideAndSync() {
		// Stays false unless every check below passes; a true result means the sync request has
		// already been sent.
		boolean isSuccess = false;
		
		User user = Session.getInstance().user;
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (user != null && deviceInfo != null && deviceInfo.supportCalibration()) {
			
			// The int cast cuts the height to whole centimetres, e.g. 175.8 becomes 175, before
			// the AndUtils stride formulas run.
			int walkStride = AndUtils.calculateWalkStride((int)UserManager.getInstance().getHeightInCM(user));
			int runStride  = AndUtils.calculateRunStride((int)UserManager.getInstance().getHeightInCM(user));
			
			Calibration calibration = new Calibration(walkStride, runStride);
			// syncCalibration takes no arguments, and the new Calibration replaces any stored one
			// in the Session before that call.
			Session.getInstance().calibration = calibration;
			
			DeviceManager.getInstance().syncCalibration();
			
			isSuccess = true;
		}
		
		return isSuccess;
	}
	
}
