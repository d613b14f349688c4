/*
 * Feeds touch events from a control view into a GestureDetector whose listener is this object, and
 * hands double taps and long presses to an ArticleGestureListener with their coordinates.
 * setControlView must run before touches arrive, since those callbacks use the listener it stores.
 */
package com.cyvoria.eReader.viewer.article;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ArticleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	private final String TAG = ArticleGestureFilter.class.getSimpleName();
	private GestureDetector detector;
	private ArticleGestureListener mListener;

	public ArticleGestureFilter(Activity ctx) {
		// SimpleOnGestureListener also implements OnDoubleTapListener, so the detector reports
		// double taps here as well.
		this.detector = new GestureDetector(ctx, this);
	}

	public void setControlView(View v, ArticleGestureListener l) {
		mListener = l;
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ArticleGestureFilter.this.onTouchEvent(event);
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}
		});
	}

	public interface ArticleGestureListener {
		void onSwipe(GestureType gestureType);

		void onDown(float x, float y);

		void onSingleTap(float x, float y);

		void onDoubleTap(float x, float y);

		void onLongPress(float x, float y);
	}

	public static enum GestureType {
		SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT
	}

	public void onTouchEvent(MotionEvent event) {
		this.detector.onTouchEvent(event);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		mListener.onDoubleTap(e.getX(), e.getY());
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		mListener.onLongPress(e.getX(), e.getY());
	}

}
