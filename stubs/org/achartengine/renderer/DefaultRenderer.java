// Stand-in for org.achartengine.renderer.DefaultRenderer: settings of a pie chart and its slice renderers.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/** The stand-in chart draws no labels, legend, zoom buttons and has no zoom or pan, so those setters only take the callers' values. */
public class DefaultRenderer {
	private String chartTitle = "";
	private float chartTitleTextSize = 15;
	private float startAngle;
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public float getChartTitleTextSize() {
		return chartTitleTextSize;
	}

	public void setStartAngle(float angle) {
		startAngle = angle;
	}

	public float getStartAngle() {
		return startAngle;
	}

	public synchronized void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public synchronized void removeAllRenderers() {
		renderers.clear();
	}

	public synchronized int getSeriesRendererCount() {
		return renderers.size();
	}

	public synchronized SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setExternalZoomEnabled(boolean enabled) {
	}

	public void setPanEnabled(boolean enabled) {
	}

	public void setInScroll(boolean inScroll) {
	}

	public void setShowLegend(boolean showLegend) {
	}

	public void setShowLabels(boolean showLabels) {
	}
}
