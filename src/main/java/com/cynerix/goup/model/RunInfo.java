/*
 * Summary of one run: start and end, pace, speed, distance, exercise time, calories, steps and
 * progress toward two goals as percentages. All fields are public and are set at once by the
 * constructor.
 */
package com.cynerix.goup.model;

import java.util.Date;

public class RunInfo {
	public Date startTime;
	public Date endTime;
	public float pace;
	public int distance;
	public long exerciseTime;
	public int calories;
	public int steps;
	public float speed;
	public int goalExercisePercentage;
	public int goalDistancePercentage;

	/**
	 * exerciseGoalPercentage and distanceGoalPercentage go into goalExercisePercentage and
	 * goalDistancePercentage; keep their order when calling.
	 */
	public RunInfo(Date startTime, Date endTime, float pace, int distance, long exerciseTime, int calories, int steps, float speed, int exerciseGoalPercentage, int distanceGoalPercentage) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.pace = pace;
		this.distance = distance;
		this.exerciseTime = exerciseTime;
		this.calories = calories;
		this.steps = steps;
		this.speed = speed;
		this.goalExercisePercentage = exerciseGoalPercentage;
		this.goalDistancePercentage = distanceGoalPercentage;
	}
}
