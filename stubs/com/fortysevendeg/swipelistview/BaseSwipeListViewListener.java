// Stand-in for com.fortysevendeg.swipelistview.BaseSwipeListViewListener (empty callbacks of a SwipeListView).
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

	public void onOpened(int position, boolean toRight) {
	}

	public void onClosed(int position, boolean fromRight) {
	}

	public void onListChanged() {
	}

	public void onMove(int position, float x) {
	}

	public void onStartOpen(int position, int action, boolean right) {
	}

	public void onStartClose(int position, boolean right) {
	}

	public void onClickFrontView(int position) {
	}

	public void onClickBackView(int position) {
	}

	/** A negative value keeps the list's own swipe mode for that row. */
	public int onChangeSwipeMode(int position) {
		return -1;
	}
}
