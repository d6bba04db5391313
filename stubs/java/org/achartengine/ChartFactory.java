/*
 * Stand-in for AChartEngine's ChartFactory (AChartEngine is served by no registry here): only the
 * member that the app calls. The returned view draws the chart with BarChart.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	public static View getBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		final BarChart chart = new BarChart(dataset, renderer, type);
		return new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				chart.draw(canvas, getWidth(), getHeight());
			}
		};
	}
}
