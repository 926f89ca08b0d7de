/*
 * Collects run records from the all-day reply: three header packets ending 00 fb, 01 fb and 02 fb
 * add 20 bytes each, and the 60-byte result goes to RunManager.parseData, which returns the id
 * used for the following fb detail packets. Twenty ff bytes end the command.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.RunManager;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetRunHandler extends CommandHandler {

    public static final String TAG = "GetRunHandler";

    public GetRunHandler() {
        command = BLEService.Command.GET_ALL_DAY;
        sendData = BLECommand.Get_All_Daily_Data_Write;
    }

    @Override
    public void handleData(byte[] data, String text) {

        if (text.matches(".*00 fb ")) {
            
            tempData = new ArrayList<>();

            // Reads exactly 20 bytes, so every header packet must be at least 20 bytes long.
            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }
        }
        else if (text.matches(".*01 fb ")) {

            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }

        }

        else if (text.matches(".*02 fb ")) {

            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }

            byte[] bytes = ArrayUtils.toPrimitive(tempData.toArray(new Byte[tempData.size()]));
            tempID = RunManager.getInstance().parseData(bytes);

        }
        else if (text.matches(".* fb ")) {
            RunManager.getInstance().parseDetailData104(data, tempID);
        }
        else if (text.matches("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ")) {

            finished = true;

        }

    }
}
