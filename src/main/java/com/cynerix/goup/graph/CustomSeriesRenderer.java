/*
 * Series renderer that returns the color stored at a given category position of its color array.
 */
package com.cynerix.goup.graph;

import org.achartengine.renderer.XYSeriesRenderer;

public class CustomSeriesRenderer extends XYSeriesRenderer {
    private static final long serialVersionUID = 1L;

    private int[] colors;

    public int getColor(int category) {
        return colors[category];
    }
}
