/*
 * Collects the all-day data reply packet by packet: a header ending 00 00 fa yields an id from
 * ActivityManager, later fa packets are parsed as detail for that id, and twenty ff bytes end the
 * command.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.ActivityManager;

import java.util.ArrayList;

public class GetAllDayHandler extends CommandHandler {

    public static final String TAG = "GetAllDayHandler";

    public GetAllDayHandler() {
        command = BLEService.Command.GET_ALL_DAY;
        sendData = BLECommand.Get_All_Daily_Data_Write;
    }

    @Override
    public void handleData(byte[] data, String text) {

        // The specific endings must be tested first, because the general .*fa pattern below also
        // matches them.
        if (text.matches(".*00 00 fa ")) {

            tempID = ActivityManager.getInstance().parse(data);
        }
        else if (text.matches(".*00 01 fa ")) {
            tempData = new ArrayList<>();

            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }
        }
        else if (text.matches(".*fa ")) {
            // Detail packets are skipped while tempID is -1.
            if (tempID != -1) {
                ActivityManager.getInstance().parseDetailData(data, tempID);
            }
        }
        else if (text.matches("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ")) {

            finished = true;

        }

    }
}
