/*
 * Describes a paired device and answers questions about its features. getDeviceType maps the
 * advertised name to a DeviceType, and each capability method combines that type with the version
 * number to decide whether a feature is available. Every capability method calls getDeviceType
 * afresh, so changing name or version immediately changes the answers. The two shorter
 * constructors chain to the full one, defaulting batteryLevel to 0 and bleVersion to empty; the
 * shortest form also sets userID to -1.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.DLog;

import java.util.Date;

public class DeviceInfo {
	public static final String TAG = "DeviceInfo";
	
	public enum DeviceType {
		UNKNOWN, CRACKER, FIT_GEAR, SMART_GEAR
	}
	
	public String deviceID;
	public String name;
	public String model;
	public int version;
	public Date date;
	public String serialNo;
	public int userID;
	public int batteryLevel;
	public String bleVersion;
	
	public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo) {
		this(deviceID, name, model, version, date, serialNo, 0, -1, "");
	}
	
	public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, int userID) {
		this(deviceID, name, model, version, date, serialNo, 0, userID, "");
	}
	
	public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, int batteryLevel, int userID, String bleVersion) {
		this.deviceID = deviceID;
		this.name = name;
		this.model = model;
		this.version = version;
		this.date = date;
		this.serialNo = serialNo;
		this.userID = userID;
		this.batteryLevel = batteryLevel;
		this.bleVersion = bleVersion;
	}
	
	public DeviceType getDeviceType() {
		// Any non-empty name that is not in the list falls back to SMART_GEAR; only a null or
		// empty name yields UNKNOWN. Matching is exact and case sensitive, so "smart gear" becomes
		// SMART_GEAR only through the fallback.
		DeviceType deviceType = DeviceType.SMART_GEAR;
		
		if(name != null && !name.equals("")) {
			if(name.equals("Led watch")) {
				deviceType = DeviceType.FIT_GEAR;
			} else if(name.equals("Body sensor")) {
				deviceType = DeviceType.CRACKER;
			} else if(name.equals("Newco watch")) {
				deviceType = DeviceType.SMART_GEAR;
			} else if(name.equals("Cracker")) {
				deviceType = DeviceType.CRACKER;
			} else if(name.equals("Fit Gear")) {
				deviceType = DeviceType.FIT_GEAR;
			} else if(name.equals("Smart Gear")) {
				deviceType = DeviceType.SMART_GEAR;
			} else if(name.equals("SOLEUS GO!")) {
				deviceType = DeviceType.SMART_GEAR; 
			} else if(name.equals("iFit Active")) {  
				deviceType = DeviceType.SMART_GEAR; 
				
			} else if(name.equals("Timex")) {
				deviceType = DeviceType.SMART_GEAR;
			}  else if(name.equals("iFit Act")) {
		       deviceType = DeviceType.CRACKER; 
			}
			else if(name.equals("Soleus PUSH")) {
				 deviceType = DeviceType.CRACKER;
			}
				
		} else {
			deviceType = DeviceType.UNKNOWN;
		}
		
		return deviceType;
	}
	
	@Override
	public String toString() {
		String ret = "deviceID:" + deviceID;
		ret += "\nname:" + name;
		ret += "\nmodel:" + model;
		ret += "\nversion:" + version;
		ret += "\ndate:" + date;
		ret += "\nserialNo:" + serialNo;
		ret += "\nuserID:" + userID;
		
		return ret;
	}
	
	public boolean hasThreeSettingsPackets() {
		boolean result = false;
		
		// The minimum version differs per type: a SMART_GEAR at version 124 gives false and at 125
		// gives true. UNKNOWN never qualifies, and the version is logged on every call.
		if(getDeviceType() == DeviceType.SMART_GEAR && version >= 125) {
			result = true;
		} else if(getDeviceType() == DeviceType.FIT_GEAR && version >= 54) {
			result = true;
		}
		else if(getDeviceType() == DeviceType.CRACKER && version >= 64) {
			result = true;
		}
		
		DLog.e(TAG, "hasThreeSettingsPackets " + version);
		
		return result;
	}

	public boolean supportCalibration() {
		boolean result = false;
		
		// SMART_GEAR supports calibration at any version; FIT_GEAR needs version 54 and CRACKER
		// needs 43.
		if(getDeviceType() == DeviceType.SMART_GEAR) {
			result = true;
		} else if(getDeviceType() == DeviceType.FIT_GEAR && version >= 54) {
			result = true;
		} 
		else if(getDeviceType() == DeviceType.CRACKER && version >= 43) {
			result = true;
		}
		
		return result;
	}
	
	
	/**
	 * FIT_GEAR and CRACKER use the same minimum versions as supportCalibration, but SMART_GEAR
	 * additionally needs version 125.
	 */
	public boolean canStoreLB() {
		boolean result = false;
		
		if(getDeviceType() == DeviceType.SMART_GEAR && version >= 125) {
			result = true;
		} else if(getDeviceType() == DeviceType.FIT_GEAR && version >= 54) {
			result = true;
		}
		else if(getDeviceType() == DeviceType.CRACKER && version >= 43) {
			result = true;
		} 
		return result;
	}
	
	
	/**
	 * CRACKER and UNKNOWN devices always return false, whatever their version.
	 */
	public boolean supportVibration() {
		boolean result = false;
		
		if(getDeviceType() == DeviceType.SMART_GEAR && version >= 125) {
			result = true;
		} else if(getDeviceType() == DeviceType.FIT_GEAR && version >= 54) {
			result = true;
		}
		
		return result;
	}

	/**
	 * FIT_GEAR never qualifies here, although canStoreLB accepts it from version 54.
	 */
	public boolean supportInchLB() {
		boolean result = false;
		
		if(getDeviceType() == DeviceType.SMART_GEAR && version >= 126) {
			result = true;
		} 
		else if(getDeviceType() == DeviceType.CRACKER && version >= 64) {
			result = true;
		}
		
		return result;
	}
	
	public boolean supportSleepTarget() {
		boolean result = false;
		
		return result;
	}
	
	/**
	 * Decided by the model string instead of the device type, and true only for two exact model
	 * values.
	 */
	public boolean supportUsername() {
		boolean result = false;
		
		if(model != null && (model.equals("M13-1521") || model.equals("M14-168"))) {
			result = true;
		}
		
		return result;
	}
	
	
	public boolean supportCalories() {
		return false;
	}
	
	/**
	 * The comparison is "at most 154", so SMART_GEAR devices at version 155 and above return
	 * false.
	 */
	public boolean hasWeatherBug() {
		boolean result = false;
		
		if(getDeviceType() == DeviceType.SMART_GEAR && version <= 154) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * UNKNOWN devices also return true, because only SMART_GEAR is excluded.
	 */
	public boolean alwaysChangeStride() {
		boolean result = false;
		
		// smart gear devices never report true here
		if(getDeviceType() != DeviceType.SMART_GEAR) {
			result = true;
		}
		
		return result;
	}
	
	public int getResetYear() {
		return 2014;
	}
}
