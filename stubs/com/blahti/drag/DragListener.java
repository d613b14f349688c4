// Stand-in for com.blahti.drag.DragListener: told when a drag starts, moves and ends.
package com.blahti.drag;

public interface DragListener {
	void onDragStart(DragSource source, Object info, int dragAction);

	/** x and y are the new left and top of the dragged view in the drag layer. */
	void onDragMove(int x, int y);

	/** x and y are the point where the finger was lifted, in the drag layer. */
	void onDragEnd(float x, float y);
}
