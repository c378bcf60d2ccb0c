// Stand-in for the achartengine chart library, which no reachable registry serves: only what
// GetPSDFragment calls.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Makes chart views. */
public class ChartFactory {
	/** A view that draws each series of the dataset as a line. */
	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		// No series-count check here; achartengine throws on a mismatch.
		return new GraphicalView(context, dataset, renderer);
	}
}
