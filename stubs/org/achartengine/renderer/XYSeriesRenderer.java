// Stand-in for the achartengine chart library, which no reachable registry serves: only what
// GetPSDFragment calls, and what GraphicalView reads to draw.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/** How one series is drawn. */
public class XYSeriesRenderer {
	private int mColor = Color.BLUE;
	/**
	 * Never read here; achartengine marks points for styles other than POINT.
	 */
	private PointStyle mPointStyle = PointStyle.POINT;
	private boolean mFillPoints = false;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}
}
