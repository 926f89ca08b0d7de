// Small stand-in for the AChartEngine library's XYMultipleSeriesDataset, written from the app's calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<XYSeries> mSeries = new ArrayList<>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public void clear() {
		mSeries.clear();
	}

	public int getSeriesCount() {
		return mSeries.size();
	}

	public XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
