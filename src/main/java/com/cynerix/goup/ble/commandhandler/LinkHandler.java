/*
 * Parses the device's reply to the link command into a DeviceInfo, publishes it on DeviceManager
 * and, when a user is in the Session, saves it through DeviceInfoManager and reloads the session
 * copy. The byte at index 2 selects one of two layouts: an older one whose name starts with 'M',
 * or a newer one packing model, version, keys and a full date. The handler is marked finished only
 * after a matching reply.
 */
package com.cynerix.goup.ble.commandhandler;

import android.bluetooth.BluetoothDevice;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;

public class LinkHandler extends CommandHandler {
	public static final String TAG = "LinkHandler";
	
	/**
	 * Binds this handler to the LINK command and the bytes to write for it, held in fields
	 * inherited from CommandHandler.
	 */
	public LinkHandler() {
		command = BLEService.Command.LINK;
	    sendData = BLECommand.Link_Command_Write;
	}
	
	@Override
	public void handleData(byte[] data, String hexString){
		DLog.e(TAG, "CommandHandler(0)");
		// Matches only a hex string that begins with ee ee and ends with a space; the indexing
		// below reads up to data[19], so a matching reply needs at least 20 bytes.
		if (hexString.matches("ee ee .* ")) {				
			if (data[2] == 'M') {
				byte[] stringData = new byte[8];
				for (int i = 2; i < 10; i++) {
					stringData[i-2] = data[i];
				}
				String name = "";
				try {
					name = new String(stringData, "ASCII");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				int version = data[10] & 0xff;
				// The older layout stores only a year offset from 2010, so a byte of 5 gives 1
				// January 2015 in the default time zone.
				int year = (data[11] & 0xff) + 2010;
				int month = 1;
				int day = 1;
				TimeZone timeZone = TimeZone.getDefault();
				Date date = AndUtils.getDateByInt(year, month, day, timeZone);
				
				// Bytes 15 to 19 become the serial, for example 1, 2, 3, 4, 5 gives 1-2-3-4-5;
				// bytes 12 to 14 are not read in this layout.
				int field1 = data[15] & 0xff;
				int field2 = data[16] & 0xff;
				int field3 = data[17] & 0xff;
				int field4 = data[18] & 0xff;
				int field5 = data[19] & 0xff;
				
				BluetoothDevice device = DeviceManager.getInstance().connectedDevice;
				String deviceID = "";
				String deviceName = "";
				if (device != null) {
					deviceID = device.getAddress();
					deviceName = device.getName();
				}
				
				String serialNumber = String.format("%d-%d-%d-%d-%d", field1, field2, field3, field4, field5);
				DeviceInfo deviceInfo = new DeviceInfo(deviceID, deviceName, name, version, date, serialNumber);
				DeviceManager.getInstance().deviceInfo = deviceInfo;
				
				User user = Session.getInstance().user;
				DLog.e(TAG, "CommandHandler(A)");
				if (user != null) {
					DLog.e(TAG, "CommandHandler(B)");
					DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
					Session.getInstance().loadDeviceInfo();
				}
				
			} else {
				DLog.e(TAG, "CommandHandler(C0)");
				// new version
				byte[] stringData = new byte[7];
				// The newer layout holds seven name bytes at indexes 2 to 8; trim drops padding at
				// or below a space, and "M" is prepended so the name starts like the older
				// layout's.
				for (int i = 2; i < 9; i++) {
					stringData[i-2] = data[i];
					DLog.e(TAG, ""+data[i]);
				}
				String name = "";
				try {
					name = new String(stringData, "ASCII");
					name = name.trim();
					name = "M" + name;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				int version = data[9] & 0xff;
				
				int packageKey = data[10] & 0xff;
				// Keys are little-endian: data[11]=0x34 and data[12]=0x12 give 0x1234, which is
				// 4660.
				int deviceKey1 = ((data[12] & 0xff) << 8) | (data[11] & 0xff);
				int deviceKey2 = ((data[14] & 0xff) << 8) | (data[13] & 0xff);
				
				int year = (data[15] & 0xff) + 2000;
				int month = data[16] & 0xff;
				int day = data[17] & 0xff;
				
				int deviceKey3 = ((data[19] & 0xff) << 8) | (data[18] & 0xff);
				
				TimeZone timeZone = TimeZone.getDefault();
				Date date = AndUtils.getDateByInt(year, month, day, timeZone);
				
				BluetoothDevice device = DeviceManager.getInstance().connectedDevice;
				String deviceID = "";
				String deviceName = "";
				if (device != null) {
					deviceID = device.getAddress();
					deviceName = device.getName();
				}
				
				// Example: package key 7, keys 4660 and 15, date 2016-03-09 and key 42 give
				// 007-04660-00015-160309-00042.
				String serialNumber = String.format("%03d-%05d-%05d-%02d%02d%02d-%05d", 
						packageKey, deviceKey1, deviceKey2, year-2000, month, day, deviceKey3);
				
				DLog.e(TAG, "deviceID:"+deviceID);
				DLog.e(TAG, "name:"+deviceName);
				DLog.e(TAG, "model:"+name);
				DLog.e(TAG, "version:"+version);
				DLog.e(TAG, "date:"+date);
				DLog.e(TAG, "serialString:"+serialNumber);
				
				DeviceInfo deviceInfo = new DeviceInfo(deviceID, deviceName, name, version, date, serialNumber);
				DeviceManager.getInstance().deviceInfo = deviceInfo;
				
				User user = Session.getInstance().user;
				DLog.e(TAG, "CommandHandler(C)");
				if (user != null) {
					DLog.e(TAG, "CommandHandler(D)");
					// Carries over the battery level already held in the session, since this reply
					// does not set it.
					DeviceInfo sessionDeviceInfo = Session.getInstance().deviceInfo;
					if (sessionDeviceInfo != null) {
						deviceInfo.batteryLevel = sessionDeviceInfo.batteryLevel;
					}
					DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
					Session.getInstance().loadDeviceInfo();
				}
			}
			
			finished = true;
		}
	}
}
