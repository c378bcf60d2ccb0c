// Stand-in for the achartengine chart library, which no reachable registry serves: only what
// GetPSDFragment calls, and what GraphicalView reads to draw.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/** The chart's title, axis ranges, colours and text sizes, and one renderer per series. */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private boolean mApplyBackgroundColor = false;
	private int mBackgroundColor = 0;
	private float mAxisTitleTextSize = 12;
	private float mChartTitleTextSize = 15;
	private float mLabelsTextSize = 10;
	private int[] mMargins = { 20, 30, 10, 20 };
	private float mPointSize = 3;
	/**
	 * Stored but never read here, like the axis titles and the axis-title, label and point sizes;
	 * achartengine uses them when drawing.
	 */
	private boolean mZoomButtonsVisible = false;
	private String mChartTitle = "";
	private String mXTitle = "";
	private String mYTitle = "";
	/**
	 * Ranges start at 0 to 1 here; achartengine leaves them unset and fits them to the data.
	 */
	private double mXAxisMin = 0;
	private double mXAxisMax = 1;
	private double mYAxisMin = 0;
	private double mYAxisMax = 1;

	public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public synchronized void removeSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.remove(renderer);
	}

	public synchronized int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public synchronized XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setAxisTitleTextSize(float size) {
		mAxisTitleTextSize = size;
	}

	public void setChartTitleTextSize(float size) {
		mChartTitleTextSize = size;
	}

	public float getChartTitleTextSize() {
		return mChartTitleTextSize;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	/** Top, left, bottom and right, in pixels. */
	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public int[] getMargins() {
		return mMargins;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public void setZoomButtonsVisible(boolean visible) {
		mZoomButtonsVisible = visible;
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public double getXAxisMin() {
		return mXAxisMin;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public double getXAxisMax() {
		return mXAxisMax;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}
}
