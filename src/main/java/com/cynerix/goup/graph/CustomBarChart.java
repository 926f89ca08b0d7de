/*
 * Draws a bar chart in which each bar of a series can be filled with its own color from a shared
 * list. setColors stores that list, and drawSeries walks the flattened point list in x/y pairs.
 * For each pair it picks the color by bar position and hands the rectangle to BarChart's drawBar.
 * The same list is indexed per series, so bar 0 of every series takes the first color.
 */
package com.cynerix.goup.graph;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CustomBarChart extends BarChart {
    private static final long serialVersionUID = 1L;
    /**
     * Starts empty so every bar uses the renderer color until setColors is called; setColors may
     * also store null, which drawSeries checks for.
     */
    private List<Integer> mColors = new ArrayList<>();

    public CustomBarChart(XYMultipleSeriesDataset dataset,
                    XYMultipleSeriesRenderer renderer, Type format) {
        super(dataset, renderer, format);
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
                    XYSeriesRenderer renderer, float yAxisValue, int seriesIndex,
                    int startIndex) {
        int seriesNr = mDataset.getSeriesCount();
        int length = points.size();
        paint.setColor(renderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        float halfDiffX = getHalfDiffX(points, length, seriesNr);
        // Points alternate x then y, so step 2 walks one bar per pass and i / 2 is the bar number;
        // for example, i = 4 reads points 4 and 5 and colors bar 2 with mColors.get(2).
        for (int i = 0; i < length; i += 2) {
            float xValue = points.get(i);
            float yValue = points.get(i + 1);
            int index = i / 2;
            // Each bar may get its own color; otherwise the renderer's color is used
            if (mColors != null && index < mColors.size()) {
                paint.setColor(mColors.get(index));
            } else {
                paint.setColor(renderer.getColor());
            }
            drawBar(canvas, xValue, yAxisValue, xValue, yValue, halfDiffX, seriesNr,
                            seriesIndex, paint);
        }
        // Resets the shared Paint to the series color so later drawing with it is not left with
        // the last bar's color.
        paint.setColor(renderer.getColor());
    }
}
