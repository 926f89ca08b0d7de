/*
 * Plain holder of one hour's steps, distance and calories; the constructor takes them in field
 * order, with hour last.
 */
package com.cynerix.goup.model;

public class ActivityHourlyInfo {
	public int steps;
	public int distance;
	public int calories;
	public int hour;

	public ActivityHourlyInfo(int steps, int distance, int calories, int hour) {
		this.steps = steps;
		this.distance = distance;
		this.calories = calories;
		this.hour = hour;
	}
}
