// Stand-in for com.fortysevendeg.swipelistview.SwipeListView: a ListView whose rows open and close by a horizontal swipe.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Rows swipe only to the left. The front view of a row is the child whose id is given by the
 * layout attribute swipeFrontView (any namespace), or the whole row when none is given. An open
 * row shows a strip of width getWidth() - offsetLeft (the whole width when offsetLeft is 0).
 */
public class SwipeListView extends ListView {
	public static final int SWIPE_MODE_NONE = 0;
	/**
	 * This stub has swiping to the left as 1, which the library uses for swiping both ways. The
	 * library's own left-only value is 3, so a mode passed as a bare number acts differently here.
	 */
	public static final int SWIPE_MODE_LEFT = 1;

	private int swipeMode = SWIPE_MODE_LEFT;
	private float offsetLeft;
	private boolean openOnLongPress = true;
	private BaseSwipeListViewListener listener;
	private final SparseBooleanArray opened = new SparseBooleanArray();
	private int frontViewId;
	private final int touchSlop;
	private float downX, downY;
	private int downPosition = INVALID_POSITION;
	private boolean swiping;

	private final Runnable longPressOpen = new Runnable() {
		@Override
		public void run() {
			if (openOnLongPress && !swiping && downPosition != INVALID_POSITION && !opened.get(downPosition)
					&& rowMode(downPosition) == SWIPE_MODE_LEFT) {
				if (listener != null)
					listener.onStartOpen(downPosition, 0, false);
				animateFront(downPosition, -openDistance(), Boolean.TRUE);
			}
		}
	};

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (listener != null)
				listener.onListChanged();
		}
	};

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Only swipeFrontView is read here; the library also reads attributes such as swipeMode
		// and swipeOffsetLeft from the layout. With no front view id this stub moves the whole
		// row, unlike the library, which throws when it finds no front or back view id.
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("swipeFrontView".equals(attrs.getAttributeName(i)))
					frontViewId = attrs.getAttributeResourceValue(i, 0);
			}
		}
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
		this.openOnLongPress = openOnLongPress;
	}

	/**
	 * This stub never calls onClickFrontView or onClickBackView, unlike the library, which reports
	 * taps on a row's front and back views.
	 */
	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		ListAdapter old = getAdapter();
		if (old != null)
			old.unregisterDataSetObserver(dataObserver);
		super.setAdapter(adapter);
		if (adapter != null)
			adapter.registerDataSetObserver(dataObserver);
	}

	/** Slides an open row shut; onClosed follows once the row is shut. */
	public void closeAnimate(int position) {
		if (!opened.get(position))
			return;
		if (listener != null)
			listener.onStartClose(position, false);
		animateFront(position, 0, Boolean.FALSE);
	}

	public void closeOpenedItems() {
		int[] positions = new int[opened.size()];
		for (int i = 0; i < positions.length; i++)
			positions[i] = opened.keyAt(i);
		for (int position : positions)
			closeAnimate(position);
	}

	private int rowMode(int position) {
		int mode = listener != null ? listener.onChangeSwipeMode(position) : -1;
		return mode < 0 ? swipeMode : mode;
	}

	private float openDistance() {
		return offsetLeft > 0 ? getWidth() - offsetLeft : getWidth();
	}

	private View frontView(int position) {
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || frontViewId == 0)
			return row;
		View front = row.findViewById(frontViewId);
		return front != null ? front : row;
	}

	/** Moves the front view to x; a non-null open records the new state and calls the listener at the end. */
	private void animateFront(final int position, float x, final Boolean open) {
		Runnable end = new Runnable() {
			@Override
			public void run() {
				if (open == null)
					return;
				if (open) {
					opened.put(position, true);
					if (listener != null)
						listener.onOpened(position, false);
				} else {
					opened.delete(position);
					if (listener != null)
						listener.onClosed(position, false);
				}
			}
		};
		View front = frontView(position);
		if (front != null)
			front.animate().translationX(x).setDuration(200).withEndAction(end);
		else
			post(end);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			int position = first + i;
			View front = frontView(position);
			if (front != null && !(swiping && position == downPosition))
				front.setTranslationX(opened.get(position) ? -openDistance() : 0);
		}
	}

	/** Starts a swipe when the move is horizontal, past the slop and in a direction the row allows. */
	private boolean startSwipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)
			removeCallbacks(longPressOpen);
		if (downPosition == INVALID_POSITION || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)
				|| rowMode(downPosition) != SWIPE_MODE_LEFT || (opened.get(downPosition) ? dx < 0 : dx > 0))
			return false;
		swiping = true;
		getParent().requestDisallowInterceptTouchEvent(true);
		if (listener != null) {
			if (opened.get(downPosition))
				listener.onStartClose(downPosition, false);
			else
				listener.onStartOpen(downPosition, 0, false);
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			swiping = false;
			postDelayed(longPressOpen, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!swiping && startSwipe(ev))
				return true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPressOpen);
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (!swiping) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				removeCallbacks(longPressOpen);
			if (action != MotionEvent.ACTION_MOVE || !startSwipe(ev))
				return super.onTouchEvent(ev);
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		float distance = openDistance();
		boolean wasOpen = opened.get(downPosition);
		float x = Math.max(-distance, Math.min(0, (wasOpen ? -distance : 0) + ev.getX() - downX));
		if (action == MotionEvent.ACTION_MOVE) {
			View front = frontView(downPosition);
			if (front != null)
				front.setTranslationX(x);
			if (listener != null)
				listener.onMove(downPosition, x);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			swiping = false;
			boolean open = x < -distance / 2;
			// The state changes, with its callbacks, only when the row ends up the other way round.
			animateFront(downPosition, open ? -distance : 0, open != wasOpen ? Boolean.valueOf(open) : null);
		}
		return true;
	}
}
