// Small stand-in for the AChartEngine library's XYSeriesRenderer, written from the app's calls.
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	/** Accepted for the callers; bars do not use a line width. */
	public void setLineWidth(float width) {
	}
}
