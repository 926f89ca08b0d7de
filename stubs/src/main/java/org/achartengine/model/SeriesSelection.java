// Small stand-in for the AChartEngine library's SeriesSelection, written from the app's calls.
package org.achartengine.model;

public class SeriesSelection {
	private final int mPointIndex;

	public SeriesSelection(int pointIndex) {
		mPointIndex = pointIndex;
	}

	/** The 0-based index of the bar within its series. */
	public int getPointIndex() {
		return mPointIndex;
	}
}
