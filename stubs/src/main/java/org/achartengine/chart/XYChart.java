// Small stand-in for the AChartEngine library's XYChart, written from the app's calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Maps the dataset into the plot rect (view minus margins) and hands each series to drawSeries. */
public abstract class XYChart {
	protected XYMultipleSeriesDataset mDataset;
	protected XYMultipleSeriesRenderer mRenderer;

	protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	/**
	 * Draws only the background, the y grid and labels, the x text labels and the series, whereas
	 * the library's XYChart also draws axes, the chart title, the legend and numeric x labels.
	 */
	public void draw(Canvas canvas, int x, int y, int width, int height) {
		int[] margins = mRenderer.getMargins();
		float left = x + margins[1];
		float top = y + margins[0];
		float right = x + width - margins[3];
		float bottom = y + height - margins[2];
		// The range is used as the renderer gives it, whereas the library's XYChart fills any
		// bound left unset from the series' own minimum and maximum.
		double[] range = mRenderer.getRange();
		double minX = range[0];
		double minY = range[2];
		// An empty range (for example 0..0) would divide by zero; treat it as one unit wide.
		float scaleX = (float) ((right - left) / (range[1] == minX ? 1 : range[1] - minX));
		float scaleY = (float) ((bottom - top) / (range[3] == minY ? 1 : range[3] - minY));

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (mRenderer.getBackgroundColor() != Color.TRANSPARENT) {
			paint.setColor(mRenderer.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, paint);
		}
		paint.setTextSize(mRenderer.getLabelsTextSize());
		int steps = mRenderer.getYLabels();
		for (int i = 0; steps > 0 && i <= steps; i++) {
			double value = minY + i * (range[3] - minY) / steps;
			float sy = (float) (bottom - (value - minY) * scaleY);
			if (mRenderer.isShowGrid()) {
				paint.setColor(mRenderer.getGridColor());
				canvas.drawLine(left, sy, right, sy, paint);
			}
			paint.setColor(mRenderer.getYLabelsColor());
			paint.setTextAlign(mRenderer.getYLabelsAlign());
			String text = value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
			canvas.drawText(text, left - mRenderer.getYLabelsPadding(), sy + paint.getTextSize() / 3, paint);
		}
		paint.setColor(mRenderer.getXLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
			float sx = (float) (left + (label.getKey() - minX) * scaleX);
			canvas.drawText(label.getValue(), sx, bottom + paint.getTextSize() * 4 / 3, paint);
		}

		float yAxisValue = Math.min(bottom, (float) (bottom + minY * scaleY));
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			if (series.getItemCount() == 0) {
				continue;
			}
			List<Float> points = new ArrayList<>();
			for (int k = 0; k < series.getItemCount(); k++) {
				points.add((float) (left + (series.getX(k) - minX) * scaleX));
				points.add((float) (bottom - (series.getY(k) - minY) * scaleY));
			}
			drawSeries(canvas, paint, points, (XYSeriesRenderer) mRenderer.getSeriesRendererAt(i), yAxisValue, i, 0);
		}
	}

	/** points holds screen coordinates as flat x,y pairs. */
	public abstract void drawSeries(Canvas canvas, Paint paint, List<Float> points, XYSeriesRenderer renderer,
			float yAxisValue, int seriesIndex, int startIndex);

	/** The item drawn under the screen point at the last draw, or null. */
	public abstract SeriesSelection getSeriesAndPointForScreenCoordinate(Point screenPoint);
}
