/*
 * Wraps a GestureDetector for an EPUB view and passes down, tap, double-tap, long-press and swipe
 * events to the GestureListener given in setControlView. setControlView must be called before
 * touches arrive, because mListener is used without a null check. Two timestamps filter events:
 * the last event with more than one pointer, and the last double tap. A fling that starts within
 * 300 ms of a multi-touch event is dropped. A long press within 800 ms of a double tap, or a
 * single tap within 600 ms of one, is also dropped.
 */
package com.cyvoria.eReader.viewer.epub;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touch events of an EPUB web view into swipes and taps for its GestureListener.
 */
public class EpubGestureFilter extends GestureDetector.SimpleOnGestureListener {
	private final GestureDetector detector;
	private GestureListener mListener;
	private long multiPointEventTime;
	private long doubletapTime;
	private int swipe_Min_Distance = 40;
	private int swipe_Max_Distance = 1200;

	public enum GestureType {
		SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT
	}

	public interface GestureListener {
		public void onDown(float x, float y);
		public void onSwipe(GestureType direction);
		public void onSingleTap(float x, float y);
		public void onDoubleTap(float x, float y);
		public void onLongPress(float x, float y);
	}

	public EpubGestureFilter(Activity cxt) {
		detector = new GestureDetector(cxt, this);
	}

	public void setControlView(View v, GestureListener l) {
		mListener = l;
	}

	public void onTouchEvent(MotionEvent event) {
		// The time of any multi-pointer event is recorded, so that onFling can tell a swipe apart
		// from the end of a pinch.
		if (event.getPointerCount() > 1) {
			multiPointEventTime = event.getEventTime();
		}
		detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mListener.onDown(e.getX(), e.getY());
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null) {
			return false;
		}
		float xDistance = Math.abs(e1.getX() - e2.getX());
		float yDistance = Math.abs(e1.getY() - e2.getY());
		// flings that start right after a multi-touch gesture (zoom) are not swipes
		if ((e1.getEventTime() - multiPointEventTime) < 300) {
			return false;
		}
		// Both distances must be at most 1200 px, and the longer one at least 40 px.
		if (xDistance > swipe_Max_Distance || yDistance > swipe_Max_Distance
				|| Math.max(xDistance, yDistance) < swipe_Min_Distance) {
			return false;
		}
		// Ties go to the horizontal axis. For example, a finger moving from x 500 to x 200 with a
		// y change of 100 gives SWIPE_LEFT.
		if (xDistance >= yDistance) {
			mListener.onSwipe(e1.getX() > e2.getX() ? GestureType.SWIPE_LEFT : GestureType.SWIPE_RIGHT);
		} else {
			mListener.onSwipe(e1.getY() > e2.getY() ? GestureType.SWIPE_UP : GestureType.SWIPE_DOWN);
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		doubletapTime = e.getEventTime();
		mListener.onDoubleTap(e.getX(), e.getY());
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// A long press that follows right after a double tap is taken as part of that double tap.
		if (e.getEventTime() - doubletapTime < 800) {
			return;
		}
		mListener.onLongPress(e.getX(), e.getY());
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (e.getEventTime() - doubletapTime < 600) {
			return true;
		}
		mListener.onSingleTap(e.getX(), e.getY());
		return true;
	}
}
