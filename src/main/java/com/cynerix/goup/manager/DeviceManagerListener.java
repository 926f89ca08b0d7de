/*
 * Callback base for device events: connection and discovery, syncing of name, settings, data,
 * calories and calibration, link and unlink, the three update kinds, battery and BLE version,
 * timeouts, pairing errors, link loss and service connection. Every method is an empty no-op, so a
 * subclass overrides only the events it needs and can ignore the rest.
 */
package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;

public class DeviceManagerListener {
	public void onDeviceConnect(boolean success, BluetoothDevice device) {};
	public void onDeviceDisconnected() {};
	public void onDeviceDiscover(boolean success, BluetoothDevice device) {};
	public void onServiceDiscover(boolean success) {};
	public void onUsernameSync(boolean success) {};
	public void onSettingsSync(boolean success) {};
	public void onDataSync(boolean success) {};
	public void onCaloriesSync(boolean success) {};
	public void onDeviceLink(boolean success, BluetoothDevice device) {};
	public void onDeviceUnlink(boolean success) {};
	public void onUpdateBIKE(boolean success, BluetoothDevice device, byte[] data) {};	
	public void onUpdateSHOES(boolean success, BluetoothDevice device, byte[] data) {};
	public void onUpdateHRM(boolean success, BluetoothDevice device, byte[] data) {};
	public void onBatteryLevelUpdate(int level) {};
	public void onDeviceTimeout() {};
	public void onBleVersionUpdate(String version) {};
	public void onDevicePairError() {};
	public void onLinklossOccur() {};
	public void onAllSettingsGet(boolean success) {};
	public void onDataDelete(boolean success) {};
	public void onStrideSuccessSet(boolean success) {};
	public void onSendVibration(boolean success) {};
	public void onCalibrationSync(boolean success) {};
	public void onServiceConnect() {};
	public void onServiceDisconnect() {};
}
