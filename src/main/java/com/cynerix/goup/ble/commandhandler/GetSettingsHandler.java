/*
 * Collects the two-packet settings reply ending ee ee: the 00 00 packet starts a fresh buffer, the
 * 00 01 packet appends its bytes, and the combined array goes to SettingsManager.parseData before
 * the command is marked finished.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.util.AndUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetSettingsHandler extends CommandHandler {

    public static final String TAG = "GetSettingsHandler";

    public GetSettingsHandler() {
        command = BLEService.Command.GET_SETTINGS;
        sendData = BLECommand.Get_Setting_Write;
    }

    @Override
    public void handleData(byte[] data, String text) {

        if (text.matches(".*00 00 ee ee ")) {
            tempData = new ArrayList<>();

            tempData = AndUtils.appendBytes(tempData, data);

        }
        else if (text.matches(".*00 01 ee ee ")) {
            // All bytes of the second packet are appended rather than a fixed 20, so the parsed
            // array length follows the packet sizes.
            for (int i = 0; i < data.length; i++) {
                tempData.add(data[i]);
            }

            byte[] bytes = ArrayUtils.toPrimitive(tempData.toArray(new Byte[tempData.size()]));

            SettingsManager.getInstance().parseData(bytes); //setting 값 (0ee00ee) 받기

            finished = true;

        }
    }
}
