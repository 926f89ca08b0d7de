/*
 * Finishes on the first reply of any content, without reading it.
 */
package com.cynerix.goup.ble.commandhandler;

public class UnlinkDataHandler extends CommandHandler{
	@Override
	public void handleData(byte[] data, String hexString) {
		finished = true;
	}
}
