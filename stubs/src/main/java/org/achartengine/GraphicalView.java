// Small stand-in for the AChartEngine library's GraphicalView, written from the app's calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.chart.XYChart;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;

/** A view that draws its chart over its whole area. */
public class GraphicalView extends View {
	private final XYChart mChart;

	public GraphicalView(Context context, XYChart chart) {
		super(context);
		mChart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mChart.draw(canvas, 0, 0, getWidth(), getHeight());
	}

	/** Redraws from any thread. */
	public void repaint() {
		postInvalidate();
	}

	/** The bar under a point in this view's coordinates, as of the last draw; null if none. */
	public SeriesSelection getCurrentSeriesAndPoint(Point point) {
		// Takes the point as an argument, whereas the library's version takes none and uses the
		// last touch the view saw.
		return mChart.getSeriesAndPointForScreenCoordinate(point);
	}
}
