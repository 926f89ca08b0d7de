/*
 * Stores device records in the device table of GoUpDB, with one row per device id, each linked to
 * a user through user_id. updateDeviceInfo writes a record for a user. Its three lookups rebuild a
 * DeviceInfo from the first matching row, either by device id or by user id, and getUserByDeviceID
 * chains the device-id lookup into UserManager.loadUser. unlinkDevice clears a row's user link but
 * leaves its device data. Every method gets its database through the context stored by setUp.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

public class DeviceInfoManager {
	public static final String TAG = "DeviceInfoManager";
	
	private Context context;
	
	// Singleton
	private static DeviceInfoManager instance;
	public static synchronized DeviceInfoManager getInstance() {
		if (instance == null) {
			instance = new DeviceInfoManager();
		}
		return instance;
	}
	
	/**
	 * Keeps the first context only; every query passes it to GoUpDB.getInstance, so this must run
	 * before any database method.
	 */
	public void setUp(Context context) {
		if (this.context == null) {
			this.context = context;
		}
 	}
	
	/**
	 * Deletes the user's existing rows, then updates the row that already holds this device id or
	 * inserts a new one. For example, if user 7 was linked to device A and now links device B,
	 * which user 3's row holds, the delete removes A's row and the UPDATE rewrites B's row with
	 * user_id 7.
	 */
	public void updateDeviceInfo(DeviceInfo deviceInfo, User user) {
		String deviceID = deviceInfo.deviceID;
		String name = deviceInfo.name;
		String model = deviceInfo.model;
		int version = deviceInfo.version;
		String date = AndUtils.stringFromDate(deviceInfo.date);
		String serialNo = deviceInfo.serialNo;
		int userID = user.userID;
		int batteryLevel = deviceInfo.batteryLevel;
		String bleVersion = deviceInfo.bleVersion;

		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		
		// Runs before the lookup so that the user's previous link is gone first; a failure here is
		// only logged and the write still goes ahead.
		String deleteSql = "DELETE from device WHERE user_id=" + user.userID;
		DLog.e(TAG, "" + deleteSql);
		try {
			db.execSQL(deleteSql);
			DLog.e(TAG, "DELETE success");
		} catch (Exception e) {
			DLog.e(TAG, "DELETE failed");
		}
		
		String existingDeviceID = null;
		String selectSql = "SELECT device_id FROM device WHERE device_id=?";
		// Missing values are bound as the text "null"
		Cursor cursor = db.rawQuery(selectSql, new String[] { String.valueOf(deviceID) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				existingDeviceID = cursor.getString(0);
			}
			cursor.close();
		}
		
		String sql = null;
		Object[] bindArgs = null;
		// A row already holding this device id, even one owned by another user, is rewritten with
		// this user's id; the WHERE clause uses the id just read back from the table.
		if (existingDeviceID != null) {
			// UPDATE
			sql = "UPDATE device" +
					" SET device_id=?, name=?, model=?, version=?, date=?, serial_no=?, battery_level=?, user_id=?, ble_version=? WHERE device_id=?";
			bindArgs = new Object[] { String.valueOf(deviceID), String.valueOf(name), String.valueOf(model), version,
					String.valueOf(date), String.valueOf(serialNo), batteryLevel, userID, String.valueOf(bleVersion),
					existingDeviceID };
		} else {
			// INSERT
			sql = "INSERT INTO device" +
					"(device_id, name, model, version, date, serial_no, battery_level, user_id, ble_version) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			bindArgs = new Object[] { String.valueOf(deviceID), String.valueOf(name), String.valueOf(model), version,
					String.valueOf(date), String.valueOf(serialNo), batteryLevel, userID, String.valueOf(bleVersion) };
		}
				
		DLog.e(TAG, sql);
		// Errors are only logged; the caller gets no signal that the write failed.
		try {
			db.execSQL(sql, bindArgs);
			DLog.e("", "UPDATE or INSERT success");
		} catch (Exception e) {
			DLog.e("", "UPDATE or INSERT failed");
		}
	}
	
	/**
	 * Returns the first row whose device_id equals the given id, or null when there is none; the
	 * date column is parsed by AndUtils.dateFromString.
	 */
	public DeviceInfo getDeviceInfo(String deviceID) {
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		DeviceInfo deviceInfo = null;
		
		String sql = "SELECT device_id, name, model, version, date, serial_no, battery_level, user_id, ble_version FROM device WHERE device_id=?";
		DLog.e(TAG, sql);
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(deviceID) });
		if (cursor != null) {
			int i = 0;
            // This pass only logs each row and leaves the cursor past the end, which is why
            // moveToFirst rewinds it before reading.
            while (cursor.moveToNext()) {
            	DLog.e(TAG, "i:" + i + ":" + cursor.getString(0));
            	i++;
            }
			// When several rows share the id, only the first one is returned.
			if (cursor.moveToFirst()) {
				String storedDeviceID = cursor.getString(0);
				String name = cursor.getString(1);
				String model = cursor.getString(2);
				int version = cursor.getInt(3);
				String dateString = cursor.getString(4);
				String serialNo = cursor.getString(5);
				int batteryLevel = cursor.getInt(6);
				int userID = cursor.getInt(7);
				String bleVersion = cursor.getString(8);
				DLog.e(TAG, "getDeviceInfo:" + userID);
				
				Date date = AndUtils.dateFromString(dateString);
				deviceInfo = new DeviceInfo(storedDeviceID, name, model, version, date, serialNo, batteryLevel, userID, bleVersion);
				DLog.e(TAG, deviceInfo.toString());
			}
			cursor.close();
		}
		
		return deviceInfo;
	}
	
	/**
	 * Looks up by the user's numeric id, which is formatted into the SQL, and returns the first
	 * matching row or null.
	 */
	public DeviceInfo getDeviceInfo(User user) {
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		DeviceInfo deviceInfo = null;
		
		String sql = String.format("SELECT device_id, name, model, version, date, serial_no, battery_level, user_id, ble_version FROM device WHERE user_id=%d", user.userID);
		DLog.e(TAG, sql);
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String deviceID = cursor.getString(0);
				String name = cursor.getString(1);
				String model = cursor.getString(2);
				int version = cursor.getInt(3);
				String dateString = cursor.getString(4);
				String serialNo = cursor.getString(5);
				int batteryLevel = cursor.getInt(6);
				int userID = cursor.getInt(7);
				String bleVersion = cursor.getString(8);
				DLog.e(TAG, "getDeviceInfo:" + userID);
				
				Date date = AndUtils.dateFromString(dateString);
				deviceInfo = new DeviceInfo(deviceID, name, model, version, date, serialNo, batteryLevel, userID, bleVersion);
				DLog.e(TAG, "getDeviceInfo:" + deviceInfo);
			}
			cursor.close();
		}
		
		return deviceInfo;
	}
	
	/**
	 * Goes from device id to the stored row, then to that row's user through UserManager; null
	 * when the device has no row.
	 */
	public User getUserByDeviceID(String deviceID) {
		DeviceInfo deviceInfo = getDeviceInfo(deviceID);
		if (deviceInfo != null) {
			UserManager manager = UserManager.getInstance();
			return manager.loadUser(deviceInfo.userID);
		}
		return null;
	}
	
	/**
	 * Sets user_id to an empty string on the device's row, so lookups by a numeric user id no
	 * longer find it while the device columns stay. Failures are only logged.
	 */
	public void unlinkDevice(DeviceInfo deviceInfo) {
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		String sql = "UPDATE device SET user_id ='' WHERE device_id = ?";
		DLog.e(TAG, "" + sql);
		
		try {
			db.execSQL(sql, new Object[] { String.valueOf(deviceInfo.deviceID) });
			DLog.e(TAG, "unlinkDevice success");
		} catch (Exception e) {
			DLog.e(TAG, "unlinkDevice failed");
		}
	}
	
	/**
	 * Like getDeviceInfo(User), but it does not read the user_id column and uses the given user's
	 * id instead. This method does not check the cursor for null.
	 */
	public DeviceInfo loadDeviceInfo(User user) {
		DeviceInfo deviceInfo = null;
		String sql = String.format("SELECT device_id, name, model, version, date, serial_no, battery_level, ble_version FROM device WHERE user_id=%d", user.userID);
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		
		Cursor cursor = db.rawQuery(sql, null);		
		if (cursor.moveToNext()) {
			String deviceID = cursor.getString(0);
			String name = cursor.getString(1);
			String model = cursor.getString(2);
			int version = cursor.getInt(3);
			String dateString = cursor.getString(4);
			Date date = null;
			// Null or empty date text stays null instead of being parsed; the other two lookups
			// parse whatever text is stored.
			if (dateString != null && !dateString.isEmpty()) {
				date = AndUtils.dateFromString(dateString);
			}
			String serialNo = cursor.getString(5);
			int batteryLevel = cursor.getInt(6);
			String bleVersion = cursor.getString(7);
			deviceInfo = new DeviceInfo(deviceID, name, model, version, date, serialNo, batteryLevel, user.userID, bleVersion);
		}
		cursor.close();
		
		return deviceInfo;
	}
}
