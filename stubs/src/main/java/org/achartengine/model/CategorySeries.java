// Small stand-in for the AChartEngine library's CategorySeries, written from the app's calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
	private final List<Double> mValues = new ArrayList<>();

	/**
	 * The title is ignored, unlike AChartEngine, which keeps it.
	 */
	public CategorySeries(String title) {
	}

	public void add(double value) {
		mValues.add(value);
	}

	/** The values become points with x = 1..n, in the order they were added. */
	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries();
		for (int i = 0; i < mValues.size(); i++) {
			series.add(i + 1, mValues.get(i));
		}
		return series;
	}
}
