/*
 * Handles replies starting 46 49 4e 44: a zero at byte 4 stops the alert, and any other value
 * shows it.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.manager.DeviceManager;

public class FindMeHandler extends CommandHandler {
    @Override
    public void handleData(byte[] data, String text) {
        if (text.matches("46 49 4e 44 .*")) {
            if (data.length > 5) {
                if (data[4] == 0x00) {
                    DeviceManager.getInstance().stopAlert();
                }
                else {
                    DeviceManager.getInstance().showAlert();
                }
            }

            // Set for every matching reply, even one too short to change the alert.
            finished = true;
        }
    }
}
