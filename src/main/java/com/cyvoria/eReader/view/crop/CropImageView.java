/*
 * Lets the user adjust one HighlightView over the image, and reports a tap inside it or a back
 * press to a single listener. A touch that lands on an edge or inside the selection claims the
 * gesture. Each move is passed to the HighlightView as a delta from the previous event, and the
 * HighlightView then resizes or shifts itself and redraws this view. Touches and drawing do
 * nothing until a HighlightView is set; clear drops it.
 */
package com.cyvoria.eReader.view.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Transparent layer over a page that shows one HighlightView selection the user can move and
 * resize. The listener hears status 0 (crop: a tap inside the selection) and 1 (cancel: back).
 */
public class CropImageView extends ImageView {

	public interface OnSelectItemListener {
		void onSelect(HighlightView view, int status);
	}

	private HighlightView mHighlightView;
	private OnSelectItemListener mListener;
	private int mMotionEdge;
	private float mLastX, mLastY, mDownX, mDownY;

	public CropImageView(Context context) {
		super(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSelectItemListener(OnSelectItemListener listener) {
		mListener = listener;
	}

	public void setHighlightView(HighlightView hv) {
		mHighlightView = hv;
	}

	public HighlightView getHighlightView() {
		return mHighlightView;
	}

	public void clear() {
		mHighlightView = null;
		invalidate();
	}

	/** Back cancels the selection shown; the caller goes on handling the key. */
	public void onBackPress() {
		if (mHighlightView != null && mListener != null && isShown()) {
			mListener.onSelect(mHighlightView, 1);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mHighlightView != null) {
			mHighlightView.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mHighlightView == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The hit result is kept for the whole gesture, so a drag that starts on the left edge
			// keeps resizing that edge after the finger leaves it. Returning false on a miss means
			// Android sends this view no further events of that gesture.
			mMotionEdge = mHighlightView.getHit(event.getX(), event.getY());
			if (mMotionEdge == HighlightView.GROW_NONE) {
				return false;
			}
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mHighlightView.setFocus(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is measured from the previous event, not the down point, so mLastX and
			// mLastY must be updated after each call or earlier motion would be applied again.
			mHighlightView.handleMotion(mMotionEdge, event.getX() - mLastX, event.getY() - mLastY);
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// A tap is a gesture that starts inside the selection and ends within 10 px of its
			// start on both axes: down at (100,100) and up at (105,98) counts, but up at (112,100)
			// does not.
			if (mMotionEdge == HighlightView.MOVE && mListener != null
					&& Math.abs(event.getX() - mDownX) < 10 && Math.abs(event.getY() - mDownY) < 10) {
				mListener.onSelect(mHighlightView, 0);
			}
			mMotionEdge = HighlightView.GROW_NONE;
			break;
		}
		return true;
	}
}
