/*
 * Marks the delete command finished only on a reply of seventeen 00 bytes followed by ff ff fd.
 */
package com.cynerix.goup.ble.commandhandler;

public class DeleteDataHandler extends CommandHandler {
    @Override
    public void handleData(byte[] data, String text) {
        if (text.matches("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ff ff fd ")) {
            finished = true;
        }
    }
}
