/*
 * Series of values of one run from its start time. The pace list is stored under values and the
 * speed list beside it, as the lists given, not copies.
 */
package com.cynerix.goup.model;

import java.util.Date;
import java.util.List;

public class RunRecord {
	public Date startTime;
	public List<Float> values;
	public List<Float> speedKmPerMinutes;

	public RunRecord(Date startTime, List<Float> paceValues, List<Float> speedValues) {
		this.startTime = startTime;
		this.values = paceValues;
		this.speedKmPerMinutes = speedValues;
	}
}
