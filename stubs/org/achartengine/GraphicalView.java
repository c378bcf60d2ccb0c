// Stand-in for the achartengine chart library, which no reachable registry serves: a plain view
// that draws the title and each series as a line, nothing more.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Draws a dataset with its renderer; repaint() asks for a new drawing. */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mRenderer.isApplyBackgroundColor()) {
			canvas.drawColor(mRenderer.getBackgroundColor());
		}
		int[] margins = mRenderer.getMargins();
		float top = margins[0] + mRenderer.getChartTitleTextSize();
		float left = margins[1];
		float bottom = getHeight() - margins[2];
		float right = getWidth() - margins[3];

		// No labels or legend are drawn, which achartengine draws by default.
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(mRenderer.getChartTitleTextSize());
		canvas.drawText(mRenderer.getChartTitle(), left, margins[0] + mRenderer.getChartTitleTextSize() / 2, mPaint);
		canvas.drawLine(left, bottom, right, bottom, mPaint);
		canvas.drawLine(left, top, left, bottom, mPaint);

		// Uses the renderer's axis ranges as they stand; achartengine fits unset ranges to the
		// data.
		double xSpan = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
		double ySpan = mRenderer.getYAxisMax() - mRenderer.getYAxisMin();
		if (xSpan <= 0 || ySpan <= 0) {
			return;
		}
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		for (int s = 0; s < count; s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			mPaint.setColor(mRenderer.getSeriesRendererAt(s).getColor());
			float lastX = 0, lastY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = left + (float) ((series.getX(i) - mRenderer.getXAxisMin()) / xSpan) * (right - left);
				float y = bottom - (float) ((series.getY(i) - mRenderer.getYAxisMin()) / ySpan) * (bottom - top);
				if (i > 0) {
					canvas.drawLine(lastX, lastY, x, y, mPaint);
				}
				lastX = x;
				lastY = y;
			}
		}
	}
}
