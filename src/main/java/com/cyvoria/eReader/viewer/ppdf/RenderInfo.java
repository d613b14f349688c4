package com.cyvoria.eReader.viewer.ppdf;

/**
 * The part of a page to render: the top-left corner (x_point, y_point) and the bitmap size, in
 * pixels of the page drawn at the given scale.
 */
public class RenderInfo {
	public float x_point;
	public float y_point;
	public float scale;
	public int view_width;
	public int view_height;
}
