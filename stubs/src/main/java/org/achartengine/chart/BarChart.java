// Small stand-in for the AChartEngine library's BarChart, written from the app's calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Side-by-side bars; each drawn bar is remembered so a touch can be mapped back to it. */
public class BarChart extends XYChart {
	public enum Type {
		DEFAULT
	}

	/** Per series, the screen rect of each bar in point order, from the last draw. */
	private final List<List<RectF>> mBars = new ArrayList<>();

	/**
	 * type is dropped, whereas the library's BarChart also draws STACKED and HEAPED bars according
	 * to it.
	 */
	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(dataset, renderer);
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height) {
		mBars.clear();
		super.draw(canvas, x, y, width, height);
	}

	@Override
	public void drawSeries(Canvas canvas, Paint paint, List<Float> points, XYSeriesRenderer renderer,
			float yAxisValue, int seriesIndex, int startIndex) {
		int seriesNr = mDataset.getSeriesCount();
		paint.setColor(renderer.getColor());
		paint.setStyle(Paint.Style.FILL);
		float halfDiffX = getHalfDiffX(points, points.size(), seriesNr);
		for (int i = 0; i < points.size(); i += 2) {
			float x = points.get(i);
			drawBar(canvas, x, yAxisValue, x, points.get(i + 1), halfDiffX, seriesNr, seriesIndex, paint);
		}
	}

	/** Half a bar's width: half the distance between neighbouring bars, shared by the series. */
	protected float getHalfDiffX(List<Float> points, int length, int seriesNr) {
		float halfDiffX = (points.get(length - 2) - points.get(0)) / (length > 2 ? length - 2 : length);
		if (halfDiffX == 0) {
			halfDiffX = 10;
		}
		return (float) (halfDiffX / seriesNr / (1 + mRenderer.getBarSpacing()));
	}

	protected void drawBar(Canvas canvas, float xMin, float yMin, float xMax, float yMax, float halfDiffX,
			int seriesNr, int seriesIndex, Paint paint) {
		float startX = xMin - seriesNr * halfDiffX + seriesIndex * 2 * halfDiffX;
		RectF bar = new RectF(startX, Math.min(yMin, yMax), startX + 2 * halfDiffX, Math.max(yMin, yMax));
		canvas.drawRect(bar, paint);
		while (mBars.size() <= seriesIndex) {
			mBars.add(new ArrayList<RectF>());
		}
		mBars.get(seriesIndex).add(bar);
	}

	@Override
	public SeriesSelection getSeriesAndPointForScreenCoordinate(Point screenPoint) {
		for (int s = Math.min(mBars.size(), mDataset.getSeriesCount()) - 1; s >= 0; s--) {
			List<RectF> bars = mBars.get(s);
			XYSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < bars.size() && i < series.getItemCount(); i++) {
				// An empty (zero-height) rect contains no point.
				if (bars.get(i).contains(screenPoint.getX(), screenPoint.getY())) {
					// Only the point index goes into the selection, whereas the library's
					// selection also carries the series index and the x and y values.
					return new SeriesSelection(i);
				}
			}
		}
		return null;
	}
}
