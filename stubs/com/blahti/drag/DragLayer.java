// Stand-in for com.blahti.drag.DragLayer: the layout whose children are dragged; it hands its touches to the DragController while a drag runs.
package com.blahti.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DragLayer extends MyAbsoluteLayout implements DragSource {
	private DragController controller;

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController controller) {
		this.controller = controller;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return controller != null && controller.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return controller != null && controller.onTouchEvent(ev);
	}
}
