package com.cyvoria.eReader.view.draw;

/** One recorded point of a stroke: action "s" start, "m" move, "e" end; alpha 0 marks the eraser. */
public class DrawPoint {
	public enum Direction { Portrait, Landscape }

	public Direction direction;
	public float x;
	public float y;
	public String action;
	public int a, r, g, b;
	public float stroke;

	public DrawPoint(Direction direction, float x, float y, String action, int a, int r, int g, int b, float stroke) {
		this.direction = direction;
		this.x = x;
		this.y = y;
		this.action = action;
		this.a = a;
		this.r = r;
		this.g = g;
		this.b = b;
		this.stroke = stroke;
	}
}
