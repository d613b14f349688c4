// Stand-in for com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager: a RecyclerView that snaps to one page at a time.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPager extends RecyclerView {

	public interface OnPageChangedListener {
		void OnPageChanged(int oldPosition, int newPosition);
	}

	private SnapHelper snapHelper;
	private final List<OnPageChangedListener> pageListeners = new ArrayList<>();
	private int currentPosition;

	public RecyclerViewPager(Context context) {
		this(context, null);
	}

	public RecyclerViewPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSinglePageFling(true);
	}

	/** true: a fling moves one page; false: a fling may pass several pages before snapping. */
	public void setSinglePageFling(boolean singlePageFling) {
		if (snapHelper != null)
			snapHelper.attachToRecyclerView(null);
		snapHelper = singlePageFling ? new PagerSnapHelper() : new LinearSnapHelper();
		snapHelper.attachToRecyclerView(this);
	}

	public void addOnPageChangedListener(OnPageChangedListener listener) {
		pageListeners.add(listener);
	}

	/** The page nearest the snap point, or the last page reached when no page is laid out. */
	public int getCurrentPosition() {
		LayoutManager lm = getLayoutManager();
		View snap = lm == null ? null : snapHelper.findSnapView(lm);
		int position = snap == null ? NO_POSITION : getChildAdapterPosition(snap);
		return position == NO_POSITION ? currentPosition : position;
	}

	@Override
	public void scrollToPosition(int position) {
		super.scrollToPosition(position);
		pageReached(position);
	}

	@Override
	public void onScrollStateChanged(int state) {
		super.onScrollStateChanged(state);
		if (state == SCROLL_STATE_IDLE)
			pageReached(getCurrentPosition());
	}

	private void pageReached(int position) {
		int old = currentPosition;
		currentPosition = position;
		if (old != position) {
			for (OnPageChangedListener l : new ArrayList<>(pageListeners))
				l.OnPageChanged(old, position);
		}
	}
}
