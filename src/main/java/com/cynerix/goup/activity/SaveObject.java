/*
 * Serializable holder for synced band records: one string-keyed map each for sleep, daily and run
 * data, saved and read back as one object.
 */
package com.cynerix.goup.activity;

import java.io.Serializable;
import java.util.HashMap;

import com.cynerix.goup.ble.BLEData_Daily;
import com.cynerix.goup.ble.BLEData_Run;
import com.cynerix.goup.ble.BLEData_Sleep;

public class SaveObject implements Serializable {
	/**
	 * A fixed value, so objects written earlier stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	public HashMap<String, BLEData_Sleep> SLEEP;
	public HashMap<String, BLEData_Daily> DAILY;
	public HashMap<String, BLEData_Run> RUN;
}
