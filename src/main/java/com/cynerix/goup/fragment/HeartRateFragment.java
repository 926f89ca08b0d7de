/*
 * Shows the live heart rate the device sends, in a large shadowed display. The device listener is
 * attached in onResume and removed in onPause, so only the visible screen gets readings, and the
 * display starts at "0" on each resume. Each HRM update writes byte 1 of the packet to the screen
 * as an unsigned number. The listener also handles discovery, connection and link events with
 * dialogs and alerts, but it only starts a data link when the Session host is CALIBRATION_HOME.
 */
package com.cynerix.goup.fragment;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class HeartRateFragment extends BaseFragment {
	
	/**
	 * Set in setUpTextViews; onResume and onUpdateHRM write to it, so onCreateView must have run
	 * first.
	 */
	TextView heartRateTextView;
	private Typeface boxFont;
	
	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};
	
	private void setUpTextViews() {
        heartRateTextView = (TextView) findViewById(R.id.heartRateTextView);  
        // The value, title and bpm label get the same black shadow, radius 3, offset one pixel
        // right and down.
        heartRateTextView.setShadowLayer(3, 1, 1, Color.BLACK);
        
        boxFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boombox2.ttf");
        heartRateTextView.setTypeface(boxFont);
        
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setShadowLayer(3, 1, 1, Color.BLACK);
        
        TextView bpmTextView = (TextView) findViewById(R.id.bpmTextView);
        bpmTextView.setShadowLayer(3, 1, 1, Color.BLACK);
    }
	
	private void setUpButtons() {
		final Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View frameLayout = inflater.inflate(R.layout.sc_heart_rate, container, false);
		view = frameLayout;
		context = getActivity();
		
		setUpTextViews();
		setUpButtons();
		
		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}
		
		return frameLayout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The listener is active only between resume and pause; the display is reset to "0" until
		// the first reading.
		DeviceManager.getInstance().setListener(deviceManagerListener);
		heartRateTextView.setText("0");
	}
	
	@Override
	public void onPause() {
		// Detached before super.onPause so device events no longer reach the paused screen.
		DeviceManager.getInstance().setListener(null);
		super.onPause();
	}
	
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		@Override
		public void onDeviceDiscover(boolean success, BluetoothDevice bluetoothDevice) {
			DLog.e("BaseFragment", "onDeviceDiscover" + success);
			if (success) {
				boolean canConnectToDevice = ConnectionManager.getInstance().connectIfMatchCurrentUser();
				if (canConnectToDevice) {
					UIUtils.hideDialog();
					UIUtils.showDialog(context, R.string.connecting);
				}
			} else {
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
			}
		}
		
		@Override
		public void onDeviceConnect(boolean success, BluetoothDevice bluetoothDevice) {
			if (!success) {
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
			}
		}
		
		@Override
		public void onServiceDiscover(boolean success) {
			UIUtils.hideDialog();
			if (success) {
				// Links only when the Session host is CALIBRATION_HOME; for any other host the
				// dialog is closed and no link is made.
				if (Session.getInstance().connectionHost == Session.ConnectionHost.CALIBRATION_HOME) {
					// Make the data link
					UIUtils.showDialog(context, R.string.linking);
					DeviceManager.getInstance().makeDataLink();
				}
			} else {
				UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
			}
		}
		
		@Override
		public void onDeviceLink(boolean success, BluetoothDevice bluetoothDevice) {
			// On success this only closes the dialog and logs.
			UIUtils.hideDialog();
			if (success) {
				if (Session.getInstance().connectionHost == Session.ConnectionHost.CALIBRATION_HOME) {
				}
			} else {
				UIUtils.showAlert(R.string.error, R.string.link_failed, context);
			}
			DLog.e("BaseFragment", "onDeviceLink" + success);
		}
		
		@Override
		public void onDeviceDisconnected() {
			UIUtils.showAlert(R.string.error, R.string.device_disconnected, context);
			UIUtils.hideDialog();
		}
		
		@Override
		public void onDeviceTimeout() {
			UIUtils.hideDialog();
			UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
		}
		
		@Override
		public void onUpdateHRM(boolean success, BluetoothDevice bluetoothDevice, byte[] data) {
			// Byte 1 is read as unsigned 0–255, e.g. a byte of -106 gives -106 & 0xff = 150;
			// packets shorter than two bytes show the error string instead.
			if (data.length >= 2) {
				DLog.e("BaseFragment", "rate:" + data[1]);
				heartRateTextView.setText("" + (data[1] & 0xff));
			} else  {
				heartRateTextView.setText(context.getString(R.string.error));
			}
			
		}
	};
	
	
}
