/*
 * One sleep session: total, deep, light and wake-up durations and the sleep target as longs, plus
 * start and end times. All are public and set by the constructor in that order.
 */
package com.cynerix.goup.model;

import java.util.Date;

public class SleepInfo {
	public long sleepTime;
	public long deepSleepTime;
	public long lightSleepTime;
	public long wakeUpTime;
	public long sleepTarget;
	public Date startTime;
	public Date endTime;

	public SleepInfo(long sleepTime, long deepSleepTime, long lightSleepTime, long wakeUpTime, long sleepTarget, Date startTime, Date endTime) {
		this.sleepTime = sleepTime;
		this.deepSleepTime = deepSleepTime;
		this.lightSleepTime = lightSleepTime;
		this.wakeUpTime = wakeUpTime;
		this.sleepTarget = sleepTarget;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
