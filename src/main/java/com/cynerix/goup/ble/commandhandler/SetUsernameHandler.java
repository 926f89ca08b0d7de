/*
 * Logs every reply and finishes once one begins with hex bytes 4e 41 4d 45.
 */
package com.cynerix.goup.ble.commandhandler;

import android.util.Log;

public class SetUsernameHandler extends CommandHandler {
	public static final String TAG = "SetUsernameHandler";

	@Override
	public void handleData(byte[] data, String hexString) {
		Log.e(TAG, "handleData" + hexString);
		if (hexString.matches("4e 41 4d 45 .*")) {
			finished = true;
		}
	}
}
