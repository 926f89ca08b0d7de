/*
 * Bundles a user's device and display preferences: units, time and date formats, sleep schedule,
 * goals, alert switches and wearing location. The no-argument constructor fills in defaults, the
 * long constructor sets every field explicitly, and the copy constructor duplicates another
 * Settings field by field. setUnit switches the weight, distance and height units together between
 * the metric and US groups. Times of day are held as seconds after midnight.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.DLog;

import java.util.Date;

public class Settings {
	public static final String TAG = "Settings";
	public enum WeightUnit {
		KG, LB;
	}

	public enum DistanceUnit {
		MILE, KM;
	}

	public enum DateFormat {
		FORMAT_MMDD, FORMAT_DDMM;
	}
	
	public enum TimeFormat {
		FORMAT_12, FORMAT_24;
	}
	
	public enum HeightUnit {
		CM, INCH;
	}
	
	public enum Location {
		LEFT_HAND, RIGHT_HAND, WAIST;
	}
	
	public enum Unit {
		UK, US;
	}
	
	public enum Sex {
		FEMALE, MALE;
	}
	
	public Date lastSyncDate;
	public WeightUnit weightUnit;
	public TimeFormat timeFormat;
	public DistanceUnit distanceUnit;
	public HeightUnit heightUnit;
	public Location location;
	
	// in second
	public long wakeUpTime;
	public long timeToBed;
	public long goalSleep;
	public int window;
	
	public int goalSteps;
	public int goalCalories;
	public int sleepAuto;
	public int display;
	
	public long idleTime;
	public boolean alarmOn;
	public boolean idleTimeOn;
	public boolean vibrationOn;
	public boolean hourlyAlertOn;
	
	public DateFormat dateFormat;
	
	public long goalExerciseTime;
	
	public int goalDistance;
	
	public long phoneAlertStartTime;
	public long phoneAlertEndTime;
	
	/**
	 * Fields not set here keep Java defaults: sleepAuto, display and idleTime are 0, alarmOn and
	 * vibrationOn are false, and dateFormat is null.
	 */
	public Settings() {
		goalSteps = 10000;
		goalCalories = 2006;
		window = 10;
		// 23 * 3600 + 30 * 60 is 84,600 seconds, which is 23:30; likewise wakeUpTime of 21,600 is
		// 06:00, and goalSleep of 28,800 is eight hours.
		timeToBed = 23 * 3600 + 30 * 60;
		wakeUpTime = 6 * 3600;
		goalSleep = 8 * 3600;
		weightUnit = WeightUnit.KG;
		lastSyncDate = null;
		distanceUnit = DistanceUnit.KM;
		timeFormat = TimeFormat.FORMAT_12;
		idleTimeOn = false;
		heightUnit = HeightUnit.CM;
		goalDistance = 5000;
		goalExerciseTime = 3600;
		hourlyAlertOn = false;
		// 6.5 * 3600 is the double 23,400.0, cast to long, giving 06:30; the end time of 82,800 is
		// 23:00.
		phoneAlertStartTime = (long)(6.5 * 3600);
		phoneAlertEndTime = (long)(23 * 3600);
		location = Location.LEFT_HAND;
	}
	
	/**
	 * The parameter order differs from the field order (for example, timeToBed comes before
	 * wakeUpTime), so callers must match positions exactly, because both are long.
	 */
	public Settings(TimeFormat timeFormat, DistanceUnit distanceUnit, WeightUnit weightUnit, HeightUnit heightUnit,
			Date lastSyncDate, long timeToBed, long wakeUpTime, long goalSleep, int goalSteps,
			int goalCalories, int window, int sleepAuto, int display, long idleTime,
			boolean alarmOn, boolean idleTimeOn, boolean vibrationOn, DateFormat dateFormat,
			long goalExerciseTime, int goalDistance, boolean hourlyAlertOn,
			long phoneAlertStartTime, long phoneAlertEndTime, Location location) {
		this.timeFormat = timeFormat;
		this.distanceUnit = distanceUnit;
		this.weightUnit = weightUnit;
		this.lastSyncDate = lastSyncDate;
		this.timeToBed = timeToBed;
		this.wakeUpTime = wakeUpTime;
		this.goalSleep = goalSleep;
		this.goalSteps = goalSteps;
		this.goalCalories = goalCalories;
		this.window = window;
		this.sleepAuto = sleepAuto;
		this.display = display;
		this.idleTime = idleTime;
		this.alarmOn = alarmOn;
		this.idleTimeOn = idleTimeOn;
		this.vibrationOn = vibrationOn;
		this.dateFormat = dateFormat;
		this.goalExerciseTime = goalExerciseTime;
		this.goalDistance = goalDistance;
		this.heightUnit = heightUnit;
		this.hourlyAlertOn = hourlyAlertOn;
		this.phoneAlertStartTime = phoneAlertStartTime;
		this.phoneAlertEndTime = phoneAlertEndTime;
		this.location = location;
	}
	
	/**
	 * Each field is copied by assignment, so lastSyncDate refers to the same Date object as the
	 * source rather than to a clone.
	 */
	public Settings(Settings settings) {
		this.sleepAuto = settings.sleepAuto;
		this.timeToBed = settings.timeToBed;
		this.alarmOn = settings.alarmOn;
		this.wakeUpTime = settings.wakeUpTime;
		this.window = settings.window;
		this.vibrationOn = settings.vibrationOn;
		this.goalSteps = settings.goalSteps;
		this.goalCalories = settings.goalCalories;
		this.goalSleep = settings.goalSleep;
		this.goalExerciseTime = settings.goalExerciseTime;
		this.goalDistance = settings.goalDistance;
		this.lastSyncDate = settings.lastSyncDate;
		this.idleTimeOn = settings.idleTimeOn;
		this.idleTime = settings.idleTime;
		this.dateFormat = settings.dateFormat;
		this.timeFormat = settings.timeFormat;
		this.phoneAlertStartTime = settings.phoneAlertStartTime;
		this.phoneAlertEndTime = settings.phoneAlertEndTime;
		this.hourlyAlertOn = settings.hourlyAlertOn;
		this.display = settings.display;
		this.distanceUnit = settings.distanceUnit;
		this.weightUnit = settings.weightUnit;
		this.heightUnit = settings.heightUnit;
		this.location = settings.location;
	}
	
	/**
	 * Logs only the fields listed; heightUnit, location, dateFormat, the on/off switches,
	 * goalExerciseTime, goalDistance and the phone alert times are not written out.
	 */
	public void print() {	
		DLog.e(TAG, "timeFormat:" + this.timeFormat);
		DLog.e(TAG, "distanceUnit:" + this.distanceUnit);
		DLog.e(TAG, "weightUnit:" + this.weightUnit);
		DLog.e(TAG, "lastSyncDate:" + this.lastSyncDate);
		DLog.e(TAG, "timeToBed:" + this.timeToBed);
		DLog.e(TAG, "wakeUpTime:" + this.wakeUpTime);
		DLog.e(TAG, "goalSteps:" + this.goalSteps);
		DLog.e(TAG, "goalCalories:" + this.goalCalories);
		DLog.e(TAG, "goalSleep:" + this.goalSleep);
		DLog.e(TAG, "window:" + this.window);
		DLog.e(TAG, "sleepAuto:" + this.sleepAuto);
		DLog.e(TAG, "display:" + this.display);
		DLog.e(TAG, "idleTime:" + this.idleTime);
	}
	
	/**
	 * Only US selects the imperial group; UK and null both select KG, KM and CM.
	 */
	public void setUnit(Unit unit) {
		if(unit == Unit.US) {
			weightUnit = WeightUnit.LB;
			distanceUnit = DistanceUnit.MILE;
			heightUnit = HeightUnit.INCH;
		} else {
			weightUnit = WeightUnit.KG;
			distanceUnit = DistanceUnit.KM;
			heightUnit = HeightUnit.CM;
		}
	}
}
