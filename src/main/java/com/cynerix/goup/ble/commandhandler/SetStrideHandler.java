/*
 * When a reply starts with hex 52 45 47 55, hands its bytes to SettingsManager.parseStride and
 * finishes.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.manager.SettingsManager;

public class SetStrideHandler extends CommandHandler {
	@Override
	public void handleData(byte[] data, String hexString) {
		if (hexString.matches("52 45 47 55 .*")) {
			SettingsManager.getInstance().parseStride(data);
			finished = true;
		}
	}
}
