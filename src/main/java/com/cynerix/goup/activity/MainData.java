/*
 * Holds synced records in three static maps, one per record kind, shared across the process;
 * LoadValue adds each finished record and serializes the maps through SaveObject.
 */
package com.cynerix.goup.activity;

import com.cynerix.goup.ble.BLEData_Daily;
import com.cynerix.goup.ble.BLEData_Run;
import com.cynerix.goup.ble.BLEData_Sleep;

import java.util.Arrays;
import java.util.HashMap;

public class MainData {

	/**
	 * Keys are the text form of each record's id array, so a record whose id is already stored
	 * replaces the earlier one.
	 */
	public static HashMap<String, BLEData_Sleep> SLEEP = new HashMap<String, BLEData_Sleep>();
	public static HashMap<String, BLEData_Daily> DAILY = new HashMap<String, BLEData_Daily>();
	public static HashMap<String, BLEData_Run> RUN = new HashMap<String, BLEData_Run>();
	
	public static void pushSleep(BLEData_Sleep sleep){
		SLEEP.put(Arrays.toString(sleep.id), sleep);
	}
	
	public static void pushRun(BLEData_Run run){
		RUN.put(Arrays.toString(run.id), run);
	}
	
	public static void pushDaily(BLEData_Daily daily){
		DAILY.put(Arrays.toString(daily.id), daily);
	}
	
	/**
	 * The SaveObject refers to these same live maps, so later pushes show through it.
	 */
	public static SaveObject getSaveObject(){
		SaveObject saveObject = new SaveObject();
		saveObject.SLEEP = SLEEP;
		saveObject.RUN = RUN;
		saveObject.DAILY = DAILY;
		return saveObject;
		
	}
	
    public static void handleAfterReadComm() {
	}
    
	public static void showAllData(BLEData_Sleep ble_sleep_data,
			BLEData_Run ble_run_data) {

		
	}
}
