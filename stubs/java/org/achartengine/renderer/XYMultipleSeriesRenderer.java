/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer (AChartEngine is served by no registry
 * here): how a chart is drawn. Legend, panning and clicks are not drawn here; their setters keep
 * the value.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
	private int xLabels = 5, yLabels = 5;
	/**
	 * In AChartEngine, unset axis limits are fitted to the data; this stub fixes them at 0 to 1
	 * until a setter is called, and it has no setter for the x minimum.
	 */
	private double xAxisMin = 0, xAxisMax = 1, yAxisMin = 0, yAxisMax = 1;
	private double barSpacing = 0;
	private String xTitle = "", yTitle = "";
	private float scale = 1, labelsTextSize = 10;
	private boolean showLegend = true, panX = true, panY = true, clickEnabled, showGridX, antialiasing = true;
	private int marginsColor = Color.TRANSPARENT, axesColor = Color.LTGRAY, labelsColor = Color.LTGRAY;
	private int xLabelsColor = Color.LTGRAY, yLabelsColor = Color.LTGRAY, gridColor = Color.argb(75, 200, 200, 200);
	private Align yLabelsAlign = Align.CENTER;

	public void addSeriesRenderer(XYSeriesRenderer r) { seriesRenderers.add(r); }
	public XYSeriesRenderer getSeriesRendererAt(int index) { return seriesRenderers.get(index); }
	public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
	public Map<Double, String> getXTextLabels() { return xTextLabels; }
	public void setXLabels(int xLabels) { this.xLabels = xLabels; }
	public void setYLabels(int yLabels) { this.yLabels = yLabels; }
	public int getYLabels() { return yLabels; }
	public double getXAxisMin() { return xAxisMin; }
	public void setXAxisMax(double max) { xAxisMax = max; }
	public double getXAxisMax() { return xAxisMax; }
	public void setYAxisMin(double min) { yAxisMin = min; }
	public double getYAxisMin() { return yAxisMin; }
	public void setYAxisMax(double max) { yAxisMax = max; }
	public double getYAxisMax() { return yAxisMax; }
	public void setBarSpacing(double spacing) { barSpacing = spacing; }
	public double getBarSpacing() { return barSpacing; }
	public void setXTitle(String title) { xTitle = title; }
	public String getXTitle() { return xTitle; }
	public void setYTitle(String title) { yTitle = title; }
	public String getYTitle() { return yTitle; }
	public void setScale(float scale) { this.scale = scale; }
	public float getScale() { return scale; }
	public void setShowLegend(boolean show) { showLegend = show; }
	public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
	public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }
	public void setShowGridX(boolean show) { showGridX = show; }
	public boolean isShowGridX() { return showGridX; }
	public int getGridColor() { return gridColor; }
	public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }
	public boolean isAntialiasing() { return antialiasing; }
	public void setMarginsColor(int color) { marginsColor = color; }
	public int getMarginsColor() { return marginsColor; }
	public void setAxesColor(int color) { axesColor = color; }
	public int getAxesColor() { return axesColor; }
	public void setLabelsColor(int color) { labelsColor = color; }
	public int getLabelsColor() { return labelsColor; }
	public void setXLabelsColor(int color) { xLabelsColor = color; }
	public int getXLabelsColor() { return xLabelsColor; }
	/**
	 * The scale argument is ignored: this stub keeps one colour for all y labels, while
	 * AChartEngine keeps one colour for each y scale.
	 */
	public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
	public int getYLabelsColor() { return yLabelsColor; }
	public void setYLabelsAlign(Align align) { yLabelsAlign = align; }
	public Align getYLabelsAlign() { return yLabelsAlign; }
	public void setLabelsTextSize(float size) { labelsTextSize = size; }
	public float getLabelsTextSize() { return labelsTextSize; }
}
