/*
 * Sleep samples from a start time as a list of integers; the nested State enum names the sleep
 * states.
 */
package com.cynerix.goup.model;

import java.util.Date;
import java.util.List;

public class SleepRecord {
	public enum State {
		UNKNOWN, WAKE_UP, LIGHT_SLEEP, DEEP_SLEEP
	}

	public Date startTime;
	public List<Integer> values;

	public SleepRecord(Date startTime, List<Integer> values) {
		this.startTime = startTime;
		this.values = values;
	}
}
