/*
 * Holder of the walking and running stride values, set together by the constructor.
 */
package com.cynerix.goup.model;

public class Calibration {
	public int walkStride;
	public int runStride;

	public Calibration(int walkStride, int runStride) {
		this.walkStride = walkStride;
		this.runStride = runStride;
	}
}
