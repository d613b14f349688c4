/*
 * Turns raw touches on a page into reader callbacks. Each event goes first to the listener's
 * onTouch, and a true there stops it. Otherwise the pinch detector sees it, and the tap, scroll
 * and fling detector sees it only while no pinch is running. A drag begins with the first
 * one-finger scroll and ends on the lifting or cancelled touch, which reports the scroll totals
 * gathered since the last down.
 */
package com.cyvoria.eReader.viewer.ppdf;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns the touches on a PDF page into taps, swipes, pinch zoom and drags for the reader.
 */
public class PPdfGestureFilter extends GestureDetector.SimpleOnGestureListener
		implements ScaleGestureDetector.OnScaleGestureListener {

	public enum GestureType {
		SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT
	}

	public interface GestureListener {
		boolean onTouch(MotionEvent event);

		void onSwipe(GestureType type);

		void onSingleTap(MotionEvent event);

		void onDoubleTap(MotionEvent event);

		void onLongPress(MotionEvent event);

		void onScaleBegin(float focusX, float focusY);

		/** scaleRatio is the ratio since the pinch began. */
		void onScale(float focusX, float focusY, float scaleRatio);

		void onScaleEnd(float focusX, float focusY, float scaleRatio);

		void onDragBegin(MotionEvent event);

		void onDrag(MotionEvent event, MotionEvent prevEvent, float dx, float dy);

		void onDragEnd(MotionEvent event, float dx, float dy);
	}

	/**
	 * A fling needs over 120 pixels of travel and over 200 pixels per second along its main axis
	 * to count as a swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MIN_VELOCITY = 200;

	private final GestureDetector detector;
	private final ScaleGestureDetector scaleDetector;
	private final GestureListener listener;
	private boolean isDragging;
	private boolean isScaling;
	private float scaleRatio = 1f;
	private float dragX, dragY;

	public PPdfGestureFilter(Activity context, GestureListener listener) {
		this.listener = listener;
		this.detector = new GestureDetector(context, this);
		this.scaleDetector = new ScaleGestureDetector(context, this);
	}

	public void onTouchEvent(MotionEvent event) {
		if (listener.onTouch(event)) {
			return;
		}
		scaleDetector.onTouchEvent(event);
		// Keeps pinch moves from also being reported as drags, flings or taps.
		if (!isScaling) {
			detector.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		// onDragEnd fires once per drag, and only when onScroll started one.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isDragging) {
			isDragging = false;
			listener.onDragEnd(event, dragX, dragY);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Clears the drag totals for the new gesture.
		dragX = dragY = 0;
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Finger-count guard: several fingers moving are not a drag, so no drag begins.
		if (e2.getPointerCount() > 1) {
			return false;
		}
		if (!isDragging) {
			isDragging = true;
			listener.onDragBegin(e2);
		}
		// Scroll distances are the last position minus the new one, so a finger moving left 30
		// pixels adds +30 to dragX.
		dragX += distanceX;
		dragY += distanceY;
		listener.onDrag(e2, e1, distanceX, distanceY);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// Only the larger axis is tested. For dx = -150, dy = 40 and a velocity of -900 this gives
		// SWIPE_LEFT, while dy = 150 and dx = 100 test the vertical thresholds alone.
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
		listener.onSingleTap(e);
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
		scaleRatio = 1f;
		listener.onScaleBegin(d.getFocusX(), d.getFocusY());
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector d) {
		// The ratio compounds since onScaleBegin reset it to 1: factors 1.1 then 1.2 give 1.32.
		scaleRatio *= d.getScaleFactor();
		listener.onScale(d.getFocusX(), d.getFocusY(), scaleRatio);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector d) {
		isScaling = false;
		listener.onScaleEnd(d.getFocusX(), d.getFocusY(), scaleRatio);
	}
}
