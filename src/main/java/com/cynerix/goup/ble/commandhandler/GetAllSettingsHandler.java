/*
 * Gathers the settings reply, which ends in ee ee and arrives as two or three packets numbered 00
 * 00, 00 01 and 00 02. Bytes accumulate in tempData and are parsed as one array by
 * SettingsManager.parseAllSettingsData, after which the command is marked finished.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.AndUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetAllSettingsHandler extends CommandHandler {

    public GetAllSettingsHandler() {
        command = BLEService.Command.GET_ALL_SETTINGS;
        sendData = BLECommand.Get_Setting_Write;
    }

    @Override
    public void handleData(byte[] data, String text) {
        // The first packet resets the buffer, so later packets rely on it having arrived first.
        if (text.matches(".*00 00 ee ee ")) {
            tempData = new ArrayList<>();

            tempData = AndUtils.appendBytes(tempData, data);

        }
        else if (text.matches(".*00 01 ee ee ")) {
            DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;
            // Devices reporting three packets keep buffering here and are parsed at 00 02;
            // otherwise, including when no device info is known, the two-packet buffer is parsed
            // now.
            if (deviceInfo != null && deviceInfo.hasThreeSettingsPackets()) {

                tempData = AndUtils.appendBytes(tempData, data);
            }
            else {
                for (int i = 0; i < data.length; i++) {
                    tempData.add(data[i]);
                }

                byte[] bytes = ArrayUtils.toPrimitive(tempData.toArray(new Byte[tempData.size()]));

                SettingsManager.getInstance().parseAllSettingsData(bytes); //setting 값 (00000ee) 받기

                finished = true;
            }

        }
        else if (text.matches(".*00 02 ee ee ")) {
            for (int i = 0; i < data.length; i++) {
                tempData.add(data[i]);
            }

            byte[] bytes = ArrayUtils.toPrimitive(tempData.toArray(new Byte[tempData.size()]));

            SettingsManager.getInstance().parseAllSettingsData(bytes); //setting 값 (00000ee) 받기

            finished = true;

        }
    }
}
