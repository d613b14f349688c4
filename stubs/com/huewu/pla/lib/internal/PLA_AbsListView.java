// Stand-in for com.huewu.pla.lib.internal.PLA_AbsListView: the list base class of the waterfall list, with its scroll listener.
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class PLA_AbsListView extends ListView {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Maps a list position to the first item it shows; 1:1 here. */
	protected int firstItemOf(int position) {
		return position;
	}

	/** Number of items behind the positions; the list's own count here. */
	protected int itemCount() {
		return getCount();
	}

	public void setOnScrollListener(final OnScrollListener l) {
		super.setOnScrollListener(l == null ? null : new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				l.onScrollStateChanged(PLA_AbsListView.this, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				int firstItem = firstItemOf(first);
				int end = Math.min(itemCount(), firstItemOf(first + visible));
				l.onScroll(PLA_AbsListView.this, firstItem, Math.max(0, end - firstItem), itemCount());
			}
		});
	}
}
