// Small stand-in for the AChartEngine library's ChartFactory, written from the app's calls.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	private ChartFactory() {
	}

	public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		// Unlike the library, nothing checks that dataset and renderer hold as many series.
		return new GraphicalView(context, new BarChart(dataset, renderer, type));
	}
}
