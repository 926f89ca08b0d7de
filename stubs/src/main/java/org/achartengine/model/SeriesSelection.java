// Small stand-in for the AChartEngine library's SeriesSelection, written from the app's calls.
package org.achartengine.model;

public class SeriesSelection {
	private final int mSeriesIndex;
	private final int mPointIndex;
	private final double mXValue;
	private final double mValue;

	public SeriesSelection(int seriesIndex, int pointIndex, double xValue, double value) {
		mSeriesIndex = seriesIndex;
		mPointIndex = pointIndex;
		mXValue = xValue;
		mValue = value;
	}

	public int getSeriesIndex() {
		return mSeriesIndex;
	}

	/** The 0-based index of the bar within its series. */
	public int getPointIndex() {
		return mPointIndex;
	}

	public double getXValue() {
		return mXValue;
	}

	public double getValue() {
		return mValue;
	}
}
