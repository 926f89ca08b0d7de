// Small stand-in for the AChartEngine library's XYMultipleSeriesRenderer, written from the app's calls.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the chart settings the app makes. Titles, legend, zoom, pan, axis line and automatic X
 * labels are accepted but not drawn; only X text labels, automatic Y labels and the grid are.
 */
public class XYMultipleSeriesRenderer {
	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<>();
	private final Map<Double, String> mXTextLabels = new TreeMap<>();
	private int[] mMargins = { 0, 0, 0, 0 };
	/**
	 * Starts at {0, 1, 0, 1}, unlike AChartEngine, which starts unset and fits the axes to the
	 * data.
	 */
	private double[] mRange = { 0, 1, 0, 1 };
	private int mBackgroundColor = Color.TRANSPARENT;
	private double mBarSpacing;
	private float mLabelsTextSize = 10;
	private int mXLabelsColor = Color.LTGRAY;
	private int mYLabels = 5;
	private int mYLabelsColor = Color.LTGRAY;
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private float mYLabelsPadding;
	private boolean mShowGrid;
	private int mGridColor = Color.GRAY;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	/** margins = {top, left, bottom, right} in pixels. */
	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public int[] getMargins() {
		return mMargins;
	}

	/** range = {minX, maxX, minY, maxY}. */
	public void setRange(double[] range) {
		mRange = range;
	}

	public double[] getRange() {
		return mRange;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBarSpacing(double spacing) {
		mBarSpacing = spacing;
	}

	public double getBarSpacing() {
		return mBarSpacing;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public void clearXTextLabels() {
		mXTextLabels.clear();
	}

	public Map<Double, String> getXTextLabels() {
		return mXTextLabels;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public int getXLabelsColor() {
		return mXLabelsColor;
	}

	/** The number of automatic Y label steps; 0 draws none. */
	public void setYLabels(int count) {
		mYLabels = count;
	}

	public int getYLabels() {
		return mYLabels;
	}

	public void setYLabelsColor(int scale, int color) {
		// The scale argument is ignored, so one color serves every Y scale, unlike AChartEngine,
		// which keeps a color per scale.
		mYLabelsColor = color;
	}

	public int getYLabelsColor() {
		return mYLabelsColor;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	public Paint.Align getYLabelsAlign() {
		return mYLabelsAlign;
	}

	public void setYLabelsPadding(float padding) {
		mYLabelsPadding = padding;
	}

	public float getYLabelsPadding() {
		return mYLabelsPadding;
	}

	public void setShowGrid(boolean show) {
		mShowGrid = show;
	}

	public boolean isShowGrid() {
		return mShowGrid;
	}

	public void setGridColor(int color) {
		mGridColor = color;
	}

	public int getGridColor() {
		return mGridColor;
	}

	// Accepted but not drawn.

	public void addYTextLabel(double y, String text) {
	}

	public void setChartTitle(String title) {
	}

	public void setXTitle(String title) {
	}

	public void setYTitle(String title) {
	}

	public void setXLabels(int count) {
	}

	public void setYAxisColor(int color) {
	}

	/**
	 * Ignored in this stub, unlike AChartEngine, which paints the margin area in this color.
	 */
	public void setMarginsColor(int color) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setZoomEnabled(boolean x, boolean y) {
	}

	public void setPanEnabled(boolean x, boolean y) {
	}

	/**
	 * Ignored in this stub, unlike AChartEngine, which adjusts touch handling for a chart inside a
	 * scrolling view.
	 */
	public void setInScroll(boolean inScroll) {
	}
}
