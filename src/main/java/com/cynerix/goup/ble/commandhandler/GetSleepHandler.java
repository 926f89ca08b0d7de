/*
 * Collects sleep records from the all-day reply: header packets ending 00 00 fc and 00 01 fc add
 * 20 bytes each, and the 40 bytes go to SleepManager.parseData for an id. Other fc packets are
 * detail for that id, and twenty ff bytes end the command.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.SleepManager;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetSleepHandler extends CommandHandler {

    public static final String TAG = "GetSleepHandler";

    public GetSleepHandler() {
        command = BLEService.Command.GET_ALL_DAY;
        sendData = BLECommand.Get_All_Daily_Data_Write;
    }

    @Override
    public void handleData(byte[] data, String text) {

        // Headers are tested before the general .*fc pattern, which also matches them.
        if (text.matches(".*00 00 fc ")) {
            
            tempData = new ArrayList<>();

            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }
        }
        else if (text.matches(".*00 01 fc ")) {

            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }

            byte[] bytes = ArrayUtils.toPrimitive(tempData.toArray(new Byte[tempData.size()]));
            tempID = SleepManager.getInstance().parseData(bytes);

        }
        else if (text.matches("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ")) {

            finished = true;

        }
        else if (text.matches(".*fc ")) {
            // Detail packets are dropped while tempID is -1.
            if (tempID != -1) {
                SleepManager.getInstance().parseDetailData(data, tempID);
            }
        }



    }
}
