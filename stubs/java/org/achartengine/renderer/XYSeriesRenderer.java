/*
 * Stand-in for AChartEngine's XYSeriesRenderer (AChartEngine is served by no registry here): the
 * colour of one series.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {
	private int color = Color.BLUE;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
