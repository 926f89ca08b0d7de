/*
 * Connects the Bluetooth device that belongs to the current user or session, and reports whether
 * that device is the one connected now. It reads shared state from the Session, DeviceInfoManager
 * and DeviceManager singletons. A device is matched by comparing its Bluetooth address with the
 * stored deviceID. connectIfMatchCurrentUser searches the devices DeviceManager has listed,
 * connectRetrievedConnectedDevice searches the bonded devices, and the two check methods read
 * DeviceManager's connectedDevice without connecting anything. None of these methods uses the
 * context stored by setUp.
 */
package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

import java.util.List;
import java.util.Set;

public class ConnectionManager {
	public static final String TAG = "ConnectionManager";
	/**
	 * Result type of getLastConnection, which in this class only ever returns LINKED or UNLINKED.
	 */
	public enum LastConnection {
		LAST_CONNECTION_LINKED,
		LAST_CONNECTION_LINKED_BACKGROUND,
		LAST_CONNECTION_UNLINKED,
	};
	
	private Context context;
	
	private static ConnectionManager instance;
	/**
	 * Creates the one shared instance on first use; synchronized so that two concurrent first
	 * calls cannot each build one.
	 */
	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}
	
	/**
	 * Keeps only the first context passed in; later calls leave it unchanged.
	 */
	public void setUp(Context context) {
		if (this.context == null) {
			this.context = context;
		}
 	}
	
	/**
	 * Looks up the stored DeviceInfo for the session user, scans DeviceManager's device list for
	 * that address and asks DeviceManager to connect it. It returns false when there is no user,
	 * no stored device id or no matching device; otherwise it returns connectDevice's result.
	 */
	public boolean connectIfMatchCurrentUser() {
		DLog.e(TAG, "connectIfMatchCurrentUser(A)");
		User user = Session.getInstance().user;
		if (user != null) {
			DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(user);
			DLog.e(TAG, "connectIfMatchCurrentUser(B) current userID:" + user.userID);
			if (deviceInfo != null && deviceInfo.deviceID != null) {
				DLog.e(TAG, "connectIfMatchCurrentUser(C) user's deviceID:" + deviceInfo.deviceID + " userID:" + deviceInfo.userID);
				List<BluetoothDevice> devices = DeviceManager.getInstance().getDeviceList();
				BluetoothDevice matchDevice = null;
				for (BluetoothDevice device : devices) {
					DLog.e(TAG, "connectIfMatchCurrentUser(D) found device:" + device.getAddress());
					// Exact, case-sensitive address match; the first device with that address wins
					// and the scan stops.
					if (device.getAddress().equals(deviceInfo.deviceID)) {
						DLog.e(TAG, "connectIfMatchCurrentUser(E) match found");
						matchDevice = device;
						break;
					}
				}
				if (matchDevice != null) {
					DLog.e(TAG, "connectIfMatchCurrentUser(F)");
					DLog.e(TAG, "matchDevice:" + matchDevice.getAddress());
					DLog.e(TAG, "connectIfMatchCurrentUser(I)");
					boolean b = DeviceManager.getInstance().connectDevice(matchDevice);
					// Discovery is stopped only when the connect request returned true; on false
					// it is left running.
					if (b) {
						DeviceManager.getInstance().stopDiscover();
					}
					return b;
				}
			}			
		}
		return false;
	}
	
	/**
	 * Same matching as connectIfMatchCurrentUser, but it uses the session's DeviceInfo rather than
	 * the user's stored row, and it searches bonded devices instead of the device list. It does
	 * not stop discovery and returns false when nothing matches.
	 */
	public boolean connectRetrievedConnectedDevice() {
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (deviceInfo != null) {
			DLog.e(TAG, "connectRetrievedConnectedDevice(A) my device:" + deviceInfo.deviceID);
			Set<BluetoothDevice> devices = DeviceManager.getInstance().getBondedDevices();
			DLog.e(TAG, "connectRetrievedConnectedDevice(B) device count:" + devices.size());
			for (BluetoothDevice device : devices) {
				DLog.e(TAG, "connectRetrievedConnectedDevice(C) device:" + device.getAddress());
				if (device.getAddress().equals(deviceInfo.deviceID)) {
					DLog.e(TAG, "connectRetrievedConnectedDevice(D) match");
					return DeviceManager.getInstance().connectDevice(device);
				}
			}
		}
		return false;
	}
	
	/**
	 * True only when the session has a device and the manager has a connectedDevice whose address
	 * equals the session's deviceID. The manager must also report that device as connected.
	 */
	public boolean isCurrentDeviceConnected() {
		Session session = Session.getInstance();
		DeviceInfo sessionDevice = session.deviceInfo;
		DeviceManager manager = DeviceManager.getInstance();
		final BluetoothDevice managerDevice = manager.connectedDevice;
		
		DLog.e(TAG, "isCurrentDeviceConnected(A) check devices");
		if (sessionDevice != null && managerDevice != null) {
			DLog.e(TAG, "isCurrentDeviceConnected(B) session device?" + sessionDevice.deviceID);
			DLog.e(TAG, "isCurrentDeviceConnected(B) device manager device?" + managerDevice.getAddress());
			// Addresses are compared ignoring case here, whereas the other methods use exact
			// equals.
			if (sessionDevice.deviceID.equalsIgnoreCase(managerDevice.getAddress()) && manager.isDeviceConnected(managerDevice)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Starts at UNLINKED and switches to LINKED only when the given deviceID is non-null, the
	 * manager reports a connection and the connected address equals that id exactly. The
	 * deviceInfo argument itself must not be null.
	 */
	public LastConnection getLastConnection(DeviceInfo deviceInfo) {
		LastConnection lastConnection = LastConnection.LAST_CONNECTION_UNLINKED;
				
		String sessionDeviceID = deviceInfo.deviceID;
		if (sessionDeviceID != null) {
			DeviceManager manager = DeviceManager.getInstance();
			boolean isConnected = manager.isConnected();
			if (isConnected) {
				final BluetoothDevice managerDevice = manager.connectedDevice;
				if (managerDevice.getAddress().equals(sessionDeviceID)) {
					lastConnection = LastConnection.LAST_CONNECTION_LINKED;
				}
			}
		}
		
		// Only logs the chosen value; the result is unchanged.
		switch (lastConnection) {
		case LAST_CONNECTION_UNLINKED:
			DLog.e(TAG, "getLastConnection LAST_CONNECTION_UNLINKED");
			break;
		case LAST_CONNECTION_LINKED:
			DLog.e(TAG, "getLastConnection LAST_CONNECTION_LINKED");
			break;
		case LAST_CONNECTION_LINKED_BACKGROUND:
			DLog.e(TAG, "getLastConnection LAST_CONNECTION_LINKED_BACKGROUND");
			break;
		default:
			break;
		}
				
		return lastConnection;
	}
}
