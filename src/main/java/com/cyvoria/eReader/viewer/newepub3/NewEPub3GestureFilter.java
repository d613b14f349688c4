/*
 * Turns raw touch events into reader gestures: the owning view passes each MotionEvent to
 * onTouchEvent, which hands it to a GestureDetector, and the detector calls the overrides below. A
 * downward swipe, a confirmed single tap and a double tap are forwarded to the
 * EPub3WebViewListener. A double tap records its event time and raises a flag. Single-tap
 * confirmations within 600 ms of that time are dropped, and the flag stays raised until the caller
 * reads it and clears it with setIsDoubleTapEvent(false).
 */
package com.cyvoria.eReader.viewer.newepub3;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class NewEPub3GestureFilter extends GestureDetector.SimpleOnGestureListener
{
	public enum GestureType
	{
		SWIPE_DOWN
	};

	private GestureDetector detector;
	private NewEPub3WebView.EPub3WebViewListener mListener;
	private boolean doubletapClick = false;
	private long doubletapTime;

	/**
	 * Distance is compared in the pixel coordinates of the events and velocity in pixels per
	 * second, the units GestureDetector reports.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	public NewEPub3GestureFilter(Activity context, NewEPub3WebView.EPub3WebViewListener listener)
	{
		detector = new GestureDetector(context, this);
		mListener = listener;
	}

	public void onTouchEvent(MotionEvent event)
	{
		// The detector's return value is discarded, so the booleans returned by the callbacks
		// below do not reach the view.
		detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		Test("onDown");
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		float distanceY = e2.getY() - e1.getY();
		float distanceX = e2.getX() - e1.getX();

		// Example: a fling from (50,100) to (80,260) gives distanceY 160 and distanceX 30, so with
		// velocityY 500 it reports SWIPE_DOWN. Upward flings, flings that are mostly sideways, and
		// flings of 100 px or less return false without a callback.
		if (Math.abs(distanceY) > Math.abs(distanceX) && distanceY > SWIPE_MIN_DISTANCE && velocityY > SWIPE_THRESHOLD_VELOCITY)
		{
			mListener.onSwipe(GestureType.SWIPE_DOWN);
			return true;
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		Test("onScroll");
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		Test("onLongPress");
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		Test("onShowPress");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// return false, 在onSingleTapConfirmed去实现
		Test("onSingleTapUp");
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		// Both times come from the same event clock in milliseconds. doubletapTime starts at 0, so
		// confirmations pass until a double tap has happened. Example: a double tap at 10000 and a
		// confirmation at 10450 give a delta of 450, so the tap is swallowed.
		long delta = e.getEventTime() - doubletapTime;
		// 600ms
		if (delta < 600)
			return true;
    	
		Test("onSingleTapConfirmed");
		mListener.onSingleTap(e.getX(), e.getY());
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		Test("onDoubleTap");
		doubletapTime = e.getEventTime(); // 避免onSingleTapConfirmed处理
		
		if (mListener != null)
			mListener.onDoubleTap(e.getX(), e.getY());
				
		// NewEPub3WebView.onTouchEvent reads this flag after feeding the detector, drops that one
		// event, and clears the flag.
		doubletapClick = true;
		
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		Test("onDoubleTapEvent");

		return true;
	}
	
	private void Test(String msg)
	{
	}
	
	public boolean isDoubleTapEvent()
	{
		return doubletapClick;
	}
	
	public void setIsDoubleTapEvent(boolean isDoubleTapEvent)
	{
		doubletapClick = isDoubleTapEvent;
	}
}
