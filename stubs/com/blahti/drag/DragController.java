// Stand-in for com.blahti.drag.DragController: moves a child of a DragLayer with the finger and reports the drag to its listener.
package com.blahti.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DragController {
	public static final int DRAG_ACTION_MOVE = 0;

	private DragListener listener;
	private View dragView;
	private float downX, downY;
	private float offsetX, offsetY;

	public DragController(Context context) {
	}

	public void setDragListener(DragListener listener) {
		this.listener = listener;
	}

	/** The dragged view is dropped where the finger is lifted, inside its own DragLayer; no other target takes it. */
	public void addDropTarget(View target) {
	}

	/** Starts dragging v from the last touch-down seen by the drag layer. */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		dragView = v;
		offsetX = downX - v.getLeft();
		offsetY = downY - v.getTop();
		if (listener != null)
			listener.onDragStart(source, dragInfo, dragAction);
	}

	boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		return dragView != null && ev.getActionMasked() != MotionEvent.ACTION_DOWN;
	}

	boolean onTouchEvent(MotionEvent ev) {
		if (dragView == null)
			return false;
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			ViewGroup.LayoutParams lp = dragView.getLayoutParams();
			if (lp instanceof MyAbsoluteLayout.LayoutParams) {
				MyAbsoluteLayout.LayoutParams p = (MyAbsoluteLayout.LayoutParams) lp;
				p.x = (int) (ev.getX() - offsetX);
				p.y = (int) (ev.getY() - offsetY);
				dragView.setLayoutParams(p);
				if (action == MotionEvent.ACTION_MOVE && listener != null)
					listener.onDragMove(p.x, p.y);
			}
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dragView = null;
			if (listener != null)
				listener.onDragEnd(ev.getX(), ev.getY());
		}
		return true;
	}
}
