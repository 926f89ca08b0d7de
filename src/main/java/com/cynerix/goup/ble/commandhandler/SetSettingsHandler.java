/*
 * Steps through a multi-packet settings write by the reply's last two bytes. A reply ending in 00
 * ff calls setSettings(1). One ending in 01 ff calls setSettings(2) only when the session's
 * DeviceInfo reports three settings packets, and otherwise finishes. One ending in 02 ff finishes.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;

public class SetSettingsHandler extends CommandHandler {
	public static final String TAG = "SetSettingsHandler";
	
	public SetSettingsHandler() {
		command = BLEService.Command.GET_SETTINGS;
	    sendData = BLECommand.Get_Setting_Write;
	}
	
	@Override
	public void handleData(byte[] data, String hexString){
		if (hexString.matches(".*00 ff ")) {
			DeviceManager.getInstance().setSettings(1);
		} else if (hexString.matches(".*01 ff ")) {
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			if (deviceInfo != null && deviceInfo.hasThreeSettingsPackets()) {
				DeviceManager.getInstance().setSettings(2);
			} else {
				finished = true;
			}
		} else if (hexString.matches(".*02 ff ")) {
			finished = true;
		}
	}
}
