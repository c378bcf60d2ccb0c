// Stand-in for the achartengine chart library, which no reachable registry serves: only what
// GetPSDFragment calls.
package org.achartengine.chart;

/** How a series marks its points. */
public enum PointStyle {
	/**
	 * Only POINT; achartengine's enum also has X, CIRCLE, TRIANGLE, SQUARE and DIAMOND.
	 */
	POINT
}
