package com.cyvoria.eReader.viewer.ppdf;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * The viewport over a zoomed page: the zoom relative to fit, the visible top-left corner in
 * scaled bitmap pixels and the visible size.
 */
public class PdfViewerInfo {
	private float scale = 1f;
	private final PointF leftTop = new PointF();
	private final Point viewSize = new Point();

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void pan(float x, float y) {
		leftTop.set(x, y);
	}

	public void setViewSize(int width, int height) {
		viewSize.set(width, height);
	}

	public float getScaleRatio() {
		return scale;
	}

	public PointF getLeftTop() {
		return new PointF(leftTop.x, leftTop.y);
	}

	public Point getViewSize() {
		return new Point(viewSize);
	}
}
