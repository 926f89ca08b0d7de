/*
 * Shows the stride measured in calibration, as walk or run, and sends it to the watch. The caller
 * sets isRun and stride before the view is built; onCreateView reads them to pick the label and to
 * format the value in centimetres or feet and inches, as the user's settings choose. The sync
 * button uses the inherited connection flow. Once linked, performCalibration writes the stride
 * into the Calibration already in the Session and requests a sync, and this class's listener then
 * reports the result and clears the Session host.
 */
package com.cynerix.goup.fragment;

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
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class CalibrateResultFragment extends ConnectionFragment {
	public static final String TAG = "CalibrateHomeFragment";
	
	/**
	 * True means the value is a run stride, false a walk stride; onCreateView and
	 * performCalibration both read it, so set it before the view is created.
	 */
	public boolean isRun;
	/**
	 * Stride length in centimetres, shown with the CM label or converted from cm; it is cast to
	 * int both for display and when stored.
	 */
	public float stride;
	
	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};
	
	private View.OnClickListener syncButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DLog.e(TAG, "syncButtonOnClickListener");
			// Registers CALIBRATION_RESULT as host, so link success comes back to this screen's
			// performActionWhenConnectionSuccess.
			checkAndMakeConnection(Session.ConnectionHost.CALIBRATION_RESULT);
		}
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		View frameLayout = inflater.inflate(R.layout.sc_calibrate_result, container, false);
		view = frameLayout;
		final Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}
		
		setUpButtons();
		setUpTextViews();
		
		updateTitle();
		
		return frameLayout;
	}
	
	private void setUpButtons() {
		final Button selectButton = (Button) findViewById(R.id.selectButton);
		// Hidden on this screen even though onCreateView attached the menu listener to it.
		selectButton.setVisibility(View.INVISIBLE);
		
		Button startCalibrationButton = (Button) findViewById(R.id.syncCalibrationButton);
		startCalibrationButton.setOnClickListener(syncButtonOnClickListener);
	}
	
	private void setUpTextViews() {
		TextView textView = (TextView) findViewById(R.id.strideInfoTextView);
		Button button = (Button) findViewById(R.id.syncButton);
		TextView pressSyncTextView = (TextView) findViewById(R.id.pressSyncTextView);
		if (isRun) {
			textView.setText(context.getText(R.string.run_stride_info));
		} else {
			textView.setText(context.getText(R.string.walk_stride_info));
		}
		
		// KM is the fallback when no settings are loaded; any other unit takes the feet-and-inches
		// branch.
		Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
		Settings settings = Session.getInstance().settings;
		if (settings != null) {
			distanceUnit = settings.distanceUnit;
		}
		TextView strideTextView = (TextView) findViewById(R.id.strideTextView);
		if (distanceUnit == Settings.DistanceUnit.KM) {
			// Example: a stride of 72.9 shows as "72" plus the CM string, since the int cast drops
			// the fraction.
			strideTextView.setText(((int)stride) + " " + getResources().getString(R.string.CM));
		} else {
			strideTextView.setText(AndUtils.cmConvertToFeetInUpper(context, stride));
		}
		
		if (AndUtils.isEnLanguage()) {
			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
			textView.setTypeface(typeface);
	        button.setTypeface(typeface);
	        pressSyncTextView.setTypeface(typeface);
	        
	        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-MediumItalic.ttf");
	        strideTextView.setTypeface(typeface);
		} else {
			textView.setTypeface(null, Typeface.BOLD);
			button.setTypeface(null, Typeface.BOLD);
			pressSyncTextView.setTypeface(null, Typeface.BOLD);
			strideTextView.setTypeface(null, Typeface.BOLD_ITALIC);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// ConnectionFragment overrides
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void performActionWhenConnectionSuccess() {
		DLog.e(TAG, "performActionWhenConnectionSuccess(A)");
		// super clears the listener and host, so the lines below set them again for the sync
		// phase, in this order.
		super.performActionWhenConnectionSuccess();
		
		boolean success = performCalibration();
		if (success) {
			DLog.e(TAG, "performActionWhenConnectionSuccess(B)");
			Session.getInstance().connectionHost = Session.ConnectionHost.CALIBRATION_RESULT;
			DeviceManager.getInstance().setListener(deviceManagerListener);
			UIUtils.showDialog(context, R.string.sync_calibration);
		} else {
			// Shown when the user, device info or stored Calibration is missing, or the device
			// lacks calibration support.
			UIUtils.showAlert(R.string.error, R.string.error, context);
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Device Manager listener
	///////////////////////////////////////////////////////////////////////////////////////////
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		// Closes the dialog, reports the result, closes the data link, then clears the host and
		// detaches the listener.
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
		
		// A timeout also closes the data link before the host and listener are cleared.
		@Override
		public void onDeviceTimeout() {
			UIUtils.hideDialog();
			UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
			
			DeviceManager.getInstance().closeDataLinkIfNeeded();
			
			Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
			DeviceManager.getInstance().setListener(null);
		}
	};
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Calculate stride and sync to device
	///////////////////////////////////////////////////////////////////////////////////////////
	private boolean performCalibration() {
		boolean isSuccess = false;
		
		User user = Session.getInstance().user;
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		Calibration calibration = Session.getInstance().calibration;
		// Needs an existing Calibration in the Session, such as the one the reset on the
		// calibration home screen creates; only the stride isRun names is overwritten. Example:
		// isRun false and stride 68.4 give walkStride 68, and runStride keeps its stored value.
		if (user != null && deviceInfo != null && deviceInfo.supportCalibration() && calibration != null) {
			
			if (isRun) {
				calibration.runStride = (int)stride;
			} else {
				calibration.walkStride = (int)stride;
			}
			
			DeviceManager.getInstance().syncCalibration();
			isSuccess = true;
		}
		
		return isSuccess;
	}
	
}
