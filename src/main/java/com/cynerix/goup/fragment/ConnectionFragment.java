/*
 * Base for screens that need a linked device before they act. checkAndMakeConnection records the
 * requesting screen as host in both the Session and a field, installs the shared listener, and
 * either acts at once when a device is already connected or starts discovery. Its listener then
 * moves through discovery, connecting, service discovery and data link, showing a progress dialog
 * at each step. On link success it calls performActionWhenConnectionSuccess, but only while the
 * Session host still equals this instance's host. Subclasses override that method to do their
 * device work after calling super.
 */
package com.cynerix.goup.fragment;

import android.bluetooth.BluetoothDevice;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class ConnectionFragment extends BaseFragment {

	public static final String TAG = "ConnectionFragment";
	
	/**
	 * Host this instance registered; the callbacks compare it with Session.connectionHost, so this
	 * screen stops if another screen has since claimed the session.
	 */
	protected Session.ConnectionHost connectionHost;
	
	/**
	 * Counts relink attempts after timeouts; it is reset only when a new discovery starts.
	 */
	private int retry = 0;
	
	protected void checkAndMakeConnection(Session.ConnectionHost host) {
		Session.getInstance().connectionHost = host;
		connectionHost = host;
		DeviceManager.getInstance().setListener(deviceManagerListener);
		boolean isConnected = ConnectionManager.getInstance().isCurrentDeviceConnected(); 
		// An already connected device skips discovery and goes straight to the subclass action.
		if (isConnected) {
			performActionWhenConnectionSuccess();
		} else {
			retry = 0;
			UIUtils.showDialog(context, R.string.discovering);
			DeviceManager.getInstance().discoverAll();
		}
	}
	
	/**
	 * Default action: detaches the listener and clears the host; overrides call this first and
	 * then set their own.
	 */
	protected void performActionWhenConnectionSuccess() {
		DLog.e(TAG, "peroformActionWhenConnectionSuccess(AAAAA)");
		DeviceManager.getInstance().setListener(null);
		Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Device Manager listener
	///////////////////////////////////////////////////////////////////////////////////////////
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		@Override
		public void onDeviceDiscover(boolean success, BluetoothDevice bluetoothDevice) {
			DLog.e(TAG, "onDeviceDiscover" + success);
			if (success) {
				// If this returns false the discovering dialog stays up and nothing more happens
				// here.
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
				if (Session.getInstance().connectionHost == connectionHost) {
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
			UIUtils.hideDialog();
			if (success) {
				if (Session.getInstance().connectionHost == connectionHost) {
					performActionWhenConnectionSuccess();
				}
			} else {
				UIUtils.showAlert(R.string.error, R.string.link_failed, context);
			}
		}
		
		@Override
		public void onDeviceDisconnected() {
			UIUtils.showAlert(R.string.error, R.string.device_disconnected, context);
			UIUtils.hideDialog();
		}
		
		@Override
		public void onDeviceTimeout() {
			UIUtils.hideDialog();
			// Allows two relinks: with retry at 0 or 1 it links again and counts up, at 2 it
			// alerts. That makes up to three link attempts, counting the one from
			// onServiceDiscover.
			if (retry < 2) {
				UIUtils.showDialog(context, R.string.linking);
				DeviceManager.getInstance().makeDataLink();
				retry++;
			} else {
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
			}
		}
	};
	
}
