/*
 * Holds one day's activity totals next to the goals they are measured against, and derives
 * noActiveTime as the 86,400 seconds of a day minus activeTime; for example, an activeTime of
 * 3,600 gives a noActiveTime of 82,800.
 */
package com.cynerix.goup.model;

public class ActivityInfo {
	public int goal;
	public int goalCalories;
	public int goalDistance;
	public int steps;
	public int distance;
	public int calories;
	public long activeTime;
	public long noActiveTime;
	
	public ActivityInfo(int goal, int goalCalories, int goalDistance, int steps, int distance, long activeTime, int calories, long noActiveTime) {
		this.goal = goal;
		this.goalCalories = goalCalories;
		this.goalDistance = goalDistance;
		this.steps = steps;
		this.distance = distance;
		this.activeTime = activeTime;
		this.calories = calories;
		
		this.noActiveTime = 24 * 60 * 60 - activeTime;
	}
}
