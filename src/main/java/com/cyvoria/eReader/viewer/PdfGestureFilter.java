/*
 * Feeds each touch to a pinch detector and a gesture detector, and turns what they report into
 * calls on a PdfOnGestureListener. The listener's onTouch sees each event first and can consume
 * it. While a pinch is under way the gesture detector gets no events, so taps, scrolls and flings
 * are not reported. Scroll distances are summed from onDown until the finger lifts or the touch is
 * cancelled, and then onDragEnd gets the totals. The pinch scale passed on is the product of all
 * factors since the pinch began.
 */
package com.cyvoria.eReader.viewer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touches on a page into the calls of a PdfOnGestureListener: taps (a tap on the outer
 * fifth of either side is a side click), double taps, long presses, swipes, drags and pinches.
 */
public class PdfGestureFilter extends GestureDetector.SimpleOnGestureListener
		implements ScaleGestureDetector.OnScaleGestureListener {

	public enum GestureType {
		SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT
	}

	/**
	 * Swipe thresholds in pixels and in pixels per second. A fling must pass both along its main
	 * axis.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MIN_VELOCITY = 200;

	private final GestureDetector detector;
	private final ScaleGestureDetector scaleDetector;
	private final PdfOnGestureListener listener;
	private final int screenWidth;
	private boolean isDragging;
	private boolean isScaling;
	private float scale = 1f;
	private float dragX, dragY;

	public PdfGestureFilter(Context context, PdfOnGestureListener listener) {
		this.listener = listener;
		this.detector = new GestureDetector(context, this);
		this.scaleDetector = new ScaleGestureDetector(context, this);
		this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// When the listener returns true, both detectors and the drag-end check are skipped for
		// this event.
		if (listener.onTouch(event)) {
			return true;
		}
		scaleDetector.onTouchEvent(event);
		if (!isScaling) {
			detector.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		// Cancel ends a drag as well as lifting the finger, so each drag gets exactly one
		// onDragEnd.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isDragging) {
			isDragging = false;
			listener.onDragEnd(event, dragX, dragY);
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		dragX = dragY = 0;
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scrolls with more than one finger belong to a pinch and are not counted as drags.
		if (e2.getPointerCount() > 1) {
			return false;
		}
		isDragging = true;
		// Scroll distances are the previous position minus the current one, so moving 30 px to the
		// right adds -30.
		dragX += distanceX;
		dragY += distanceY;
		listener.onDrag(e1, e2, distanceX, distanceY);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// The axis is chosen by the larger displacement. For example, dx 150, dy -40 and velocityX
		// 600 give SWIPE_RIGHT. With dx 100, which is under 120, no swipe is sent.
		if (Math.abs(dy) > Math.abs(dx)) {
			if (Math.abs(dy) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
				listener.onSwipe(dy > 0 ? GestureType.SWIPE_DOWN : GestureType.SWIPE_UP);
				return true;
			}
		} else if (Math.abs(dx) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
			listener.onSwipe(dx > 0 ? GestureType.SWIPE_RIGHT : GestureType.SWIPE_LEFT);
			return true;
		}
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// On a 1080 px wide screen the side zones are x < 216 and x > 864.
		if (e.getX() < screenWidth / 5f) {
			listener.onPageSideClick(PdfOnGestureListener.SIDE_LEFT);
		} else if (e.getX() > screenWidth * 4f / 5f) {
			listener.onPageSideClick(PdfOnGestureListener.SIDE_RIGHT);
		} else {
			listener.onSingleTap(e);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap(e);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (!isScaling) {
			listener.onLongPress(e);
		}
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector d) {
		isScaling = true;
		// The scale is reset so that each pinch reports its own factor starting from 1.
		scale = 1f;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector d) {
		scale *= d.getScaleFactor();
		listener.onScale(d.getFocusX(), d.getFocusY(), scale);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector d) {
		isScaling = false;
		listener.onScaleEnd(d.getFocusX(), d.getFocusY(), scale);
	}
}
