/*
 * Finishes once a reply begins with hex bytes 53 44 56 43.
 */
package com.cynerix.goup.ble.commandhandler;

public class SendVibrationHandler extends CommandHandler {
	@Override
	public void handleData(byte[] data, String hexString){
		if (hexString.matches("53 44 56 43 .*")) {
			finished = true;
		}
	}
}
