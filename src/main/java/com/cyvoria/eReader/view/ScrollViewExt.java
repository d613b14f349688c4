package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that first asks its listener whether to intercept a touch, telling it whether the
 * finger moves up.
 */
public class ScrollViewExt extends ScrollView {

	public interface ScrollViewExtListener {
		boolean onScrollInterceptTouchEvent(boolean isScrollUp, MotionEvent event);
	}

	private ScrollViewExtListener mListener;
	private float mLastY;

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnInterceptTouchListener(ScrollViewExtListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean isScrollUp = event.getY() < mLastY;
		mLastY = event.getY();
		if (mListener != null) {
			return mListener.onScrollInterceptTouchEvent(isScrollUp, event);
		}
		return super.onInterceptTouchEvent(event);
	}
}
