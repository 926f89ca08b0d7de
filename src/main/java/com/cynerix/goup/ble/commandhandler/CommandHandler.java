/*
 * Shared state for parsing the band's replies. Subclasses implement handleData, gather
 * multi-packet replies in tempData, keep the header's record id in tempID and set finished when
 * the reply is complete.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLEService;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the reply handlers. DeviceManager passes every notification of the pending command to
 * handleData, reads finished afterwards and calls reset once the command is done.
 */
public abstract class CommandHandler {
	protected BLEService.Command command;
	protected byte[] sendData;
	/** Packets collected so far for a reply that spans several notifications. */
	protected List<Byte> tempData = new ArrayList<Byte>();
	/** Record id parsed from a header packet; -1 while no header has been seen. */
	protected int tempID = -1;
	public boolean finished;

	/**
	 * Puts in a new list instead of clearing the old one, so a list taken earlier keeps its
	 * packets.
	 */
	public void reset() {
		finished = false;
		tempData = new ArrayList<Byte>();
		tempID = -1;
	}

	/**
	 * @param data
	 *            one notification from the band
	 * @param text
	 *            the same bytes as lowercase hex, each followed by a space ("ee ee 4d ")
	 */
	public abstract void handleData(byte[] data, String text);
}
