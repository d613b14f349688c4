package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that asks the reader before it takes a swipe: a zoomed page turns only once it is
 * panned to the edge the swipe comes from.
 */
public class PDFViewPager extends ViewPager {

	public interface PDFViewPagerListener {
		boolean isOnRightSide();

		boolean isOnLeftSide();

		boolean pagerCanScroll();

		/** true when the pager must leave this touch alone. */
		boolean filterOnTouch();

		boolean isLargeImage();

		boolean isPdf();

		boolean isBookLife();
	}

	private PDFViewPagerListener listener;
	private float downX;

	public PDFViewPager(Context context) {
		super(context);
	}

	public PDFViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPDFViewPagerListener(PDFViewPagerListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		if (!canTake(ev)) {
			return false;
		}
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		if (!canTake(ev)) {
			return false;
		}
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private boolean canTake(MotionEvent ev) {
		if (listener == null) {
			return true;
		}
		if (listener.filterOnTouch() || ev.getPointerCount() > 1) {
			return false;
		}
		if (listener.pagerCanScroll()) {
			return true;
		}
		if (ev.getActionMasked() != MotionEvent.ACTION_MOVE) {
			return true;
		}
		// Finger moving left shows the page on the right, so the page must be at its right edge.
		float dx = ev.getX() - downX;
		return dx < 0 ? listener.isOnRightSide() : listener.isOnLeftSide();
	}
}
