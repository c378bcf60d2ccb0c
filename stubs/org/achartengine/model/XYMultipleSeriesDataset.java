// Stand-in for the achartengine chart library, which no reachable registry serves: only what
// GetPSDFragment calls, and what GraphicalView reads to draw.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series a chart shows, in the order they were added. */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public synchronized void removeSeries(XYSeries series) {
		mSeries.remove(series);
	}

	public synchronized int getSeriesCount() {
		return mSeries.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
