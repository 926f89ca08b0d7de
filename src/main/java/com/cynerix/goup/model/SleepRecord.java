package com.cynerix.goup.model;

import java.util.Date;
import java.util.List;

public class SleepRecord {
	public enum State {
		UNKNOWN, DEEP_SLEEP, LIGHT_SLEEP, WAKE_UP
	}

	public Date startTime;
	public List<Integer> values;

	public SleepRecord(Date startTime, List<Integer> values) {
		this.startTime = startTime;
		this.values = values;
	}
}
