/*
 * Stand-in for AChartEngine's BarChart (AChartEngine is served by no registry here): draws one bar
 * per point of each series in the series colour, with margins, axes, x grid, labels and titles as
 * the renderer sets them.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Locale;
import java.util.Map;

public class BarChart {

	public enum Type {
		DEFAULT
	}

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public void draw(Canvas canvas, int width, int height) {
		final XYMultipleSeriesRenderer r = renderer;
		final float text = r.getLabelsTextSize();
		final Paint paint = new Paint();
		paint.setAntiAlias(r.isAntialiasing());
		paint.setTextSize(text);

		canvas.save();
		canvas.scale(r.getScale(), r.getScale(), width / 2f, height / 2f);
		paint.setColor(r.getMarginsColor());
		canvas.drawRect(0, 0, width, height, paint);

		final float left = text * 4, top = text * 2, right = width - text, bottom = height - text * 4;
		final double xMin = r.getXAxisMin(), xMax = r.getXAxisMax();
		final double yMin = r.getYAxisMin(), yMax = r.getYAxisMax();
		final float xScale = (float) ((right - left) / (xMax - xMin));
		final float yScale = (float) ((bottom - top) / (yMax - yMin));

		// x text labels, with a vertical grid line at each labelled position
		paint.setTextAlign(Align.CENTER);
		for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
			final float x = left + (float) (label.getKey() - xMin) * xScale;
			if (label.getValue().length() == 0 || x < left || x > right) {
				continue;
			}
			if (r.isShowGridX()) {
				paint.setColor(r.getGridColor());
				canvas.drawLine(x, top, x, bottom, paint);
			}
			paint.setColor(r.getXLabelsColor());
			canvas.drawText(label.getValue(), x, bottom + text * 1.5f, paint);
		}

		// y labels, evenly from the minimum to the maximum
		paint.setTextAlign(r.getYLabelsAlign());
		paint.setColor(r.getYLabelsColor());
		final int count = r.getYLabels();
		for (int i = 0; i < count && count > 1; i++) {
			final double value = yMin + (yMax - yMin) * i / (count - 1);
			final float y = bottom - (float) (value - yMin) * yScale;
			canvas.drawText(String.format(Locale.US, "%.0f", value), left - text / 2, y + text / 3, paint);
		}

		// bars, from the bottom of the plot to each value, clipped to the axes' ranges
		final float barWidth = (float) (xScale / (1 + r.getBarSpacing()));
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			final XYSeries series = dataset.getSeriesAt(s);
			paint.setColor(r.getSeriesRendererAt(s).getColor());
			for (int i = 0; i < series.getItemCount(); i++) {
				final float x = left + (float) (series.getX(i) - xMin) * xScale;
				final double value = Math.min(series.getY(i), yMax);
				if (value <= yMin || x < left || x > right) {
					continue;
				}
				final float y = bottom - (float) (value - yMin) * yScale;
				canvas.drawRect(Math.max(left, x - barWidth / 2), y, Math.min(right, x + barWidth / 2), bottom, paint);
			}
		}

		paint.setColor(r.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		paint.setColor(r.getLabelsColor());
		paint.setTextAlign(Align.CENTER);
		canvas.drawText(r.getXTitle(), (left + right) / 2, height - text, paint);
		canvas.save();
		canvas.rotate(-90, text, (top + bottom) / 2);
		canvas.drawText(r.getYTitle(), text, (top + bottom) / 2, paint);
		canvas.restore();
		canvas.restore();
	}
}
