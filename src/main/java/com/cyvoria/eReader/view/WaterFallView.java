/*
 * Lays out cursor rows as a multi-column staggered list inside a ScrollView and keeps only the
 * rows near the viewport attached. Each column is a FrameLayout, and every row view in it is
 * placed absolutely by its top margin. The cursor's own position marks the last row appended at
 * the bottom. Scrolling down appends rows from the cursor to the shortest column and drops rows
 * above the view, saving their positions on a stack; scrolling up pops that stack to rebuild rows
 * above, drops rows below and steps the cursor back. Rows are created unbound and are bound in one
 * pass when the first fill ends or a posted poller sees scrolling stop.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DataSetObserver;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.recommend.OnScrollActionListener;

import java.util.Stack;

public class WaterFallView extends ScrollView {

	/**
	 * Delay in milliseconds between the scroll-position polls posted by startScrollerTask and
	 * scrollerTask.
	 */
	private static final int newCheck = 10;

	public static final String TAG = WaterFallView.class.getSimpleName();

	/**
	 * Read from the columns styleable attribute with a default of 1; the measured width is divided
	 * by it in init, so it must be at least 1.
	 */
	private int columns;

	private CursorAdapter adapter;

	/**
	 * Exact width used to measure every row view; it stays 0 until the runnable posted in init
	 * runs.
	 */
	private int columnWidth;

	/**
	 * Scroll offset seen at the previous poll; scrollerTask compares the current offset with it to
	 * tell up, down or stopped.
	 */
	private int initialPosition;

	private OnScrollActionListener listener;

	/**
	 * Lowest row bottom seen so far. expandColumnHeight grows the columns only when a new row ends
	 * below it, and initContainer resets it to 0.
	 */
	private int mHeight;

	/**
	 * Cursor positions of rows removed from the top, most recent last, so addTopView first brings
	 * back the row that left the viewport last.
	 */
	private Stack<Integer> positionStack;

	/**
	 * View-tag key under which each row view stores the cursor position it was created from.
	 */
	private int TAG_POSITION = "TAG_POSITION".hashCode();

	/**
	 * Set while a scroll poll is pending, so repeated onScrollChanged calls start only one poller.
	 */
	private boolean isBusy = false;

	/**
	 * The two shorter constructors delegate here; columns comes from the styled attributes, and
	 * init defers building the columns until after measurement.
	 */
	public WaterFallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.WaterfallView);
		columns = a.getInteger(R.styleable.WaterfallView_columns, 1);
		a.recycle();
		init();
	}
	
	/**
	 * Binds every attached row view to the cursor row named by its tag. The cursor position is
	 * saved and restored around each bind because it marks the last appended row, which
	 * addBottomView and expandColumnHeight rely on.
	 */
	private void bindAllView() {
		for (int i = 0; i < getContainer().getChildCount(); i++) {
			for (int k = 0; k < this.getColumnLayout(i).getChildCount(); k++) {
				final View view = getColumnLayout(i).getChildAt(k);
				final int position = (Integer) view.getTag(TAG_POSITION);
				if (adapter.getCursor() != null) {
					int temp = adapter.getCursor().getPosition();
					adapter.getCursor().moveToPosition(position);
					adapter.bindView(view, this.getContext(),
							adapter.getCursor());
					adapter.getCursor().moveToPosition(temp);
				}

			}
		}
	}

	public interface OnScrollStoppedListener{
		void onScrollStopped();
	}
	
	// Polls the scroll position until it stops changing, reporting the scroll direction meanwhile.
	private Runnable scrollerTask = new Runnable() {
		 public void run() {
	           int newPosition = getScrollY();
	           // Two equal readings in a row mean scrolling has stopped. Rows are bound only here,
	           // so fast scrolling creates views without binding them, and isBusy is cleared so
	           // the next scroll starts a new poll.
	           if( initialPosition - newPosition == 0 ) {
	               bindAllView();
	               isBusy = false;
	               if (listener != null) {
	                   listener.onScrollStop();
	               }
	           } else {
	               // A smaller offset than last time means the content moved toward the top; for
	               // example, 300 then 250 reports onScrollUp.
	               if (initialPosition > newPosition) {
	                   if (listener != null) {
	                       listener.onScrollUp();
	                   }
	               } else if (listener != null) {
	                   listener.onScrollDown();
	               }
	               initialPosition = getScrollY();
	               WaterFallView.this.postDelayed(this, newCheck);
	           }
	       }
	  };
	  
	/**
	 * Starts at most one poll at a time: while isBusy is set, later calls from onScrollChanged
	 * return at once, and the running poll keeps reporting until it clears the flag.
	 */
	public void startScrollerTask() {
	       if (!isBusy) {
	           initialPosition = getScrollY();
	           isBusy = true;
	           if (listener != null) {
	               listener.onScrollStart();
	           }
	           WaterFallView.this.postDelayed(scrollerTask, newCheck);
	       }
	}
	
	
	
	public int getColumnWidth() {
		return columnWidth;
	}

	public WaterFallView(Context context) {
		this(context, null, 0);
	}

	public WaterFallView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		/**
		 * The getMeasuredWidth() called by the post runnable get the width
		 * after onMeasure stage. So you will get 0 in your activity's or
		 * fragment's or view's onCreate method.
		 */
		post(new Runnable() {
			public void run() {
				// Integer division leaves any remainder pixels unused; for example, a width of
				// 1081 with 2 columns gives 540 per column.
				columnWidth = getMeasuredWidth() / columns;
				initContainer();
			}
		});
	}

	/**
	 * Builds a new unbound row for the current cursor row and places it in column viewData.first.
	 * viewData.second is that column's bottom edge when appending and its top edge when
	 * prepending. The view is measured at the exact column width with free height, so its height
	 * is known before layout.
	 */
	private void addFlowView(Pair<Integer, Integer> viewData,
			boolean isAddToLast) {
		final Cursor cursor = adapter.getCursor();
		final FrameLayout minHeightLayout = getColumnLayout(viewData.first);
		final View view = adapter.newView(getContext(), cursor,
				minHeightLayout);
		view.setTag(TAG_POSITION, cursor.getPosition());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		view.measure(MeasureSpec.makeMeasureSpec(columnWidth,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		int viewHeight = view.getMeasuredHeight();
		// Appending puts the row's top at the column's current bottom; for example, bottom 600 and
		// height 250 give top margin 600 and a new bottom of 850, which goes to
		// expandColumnHeight.
		if (isAddToLast) {
			lp.setMargins(0, viewData.second, 0, 0);
			minHeightLayout.addView(view, minHeightLayout.getChildCount(), lp);
			expandColumnHeight(viewData.second + viewHeight);
		} else {
			// Prepending puts the row's bottom at the column's current top; for example, top 600
			// and height 250 give top margin 350. Inserting at child 0 keeps the first child as
			// the topmost row.
			lp.setMargins(0, viewData.second - viewHeight, 0, 0);
			minHeightLayout.addView(view, 0, lp);
		}

	}

	/**
	 * Gives all columns one height once a row ends below mHeight. While more than a row's worth of
	 * positions remain past the cursor, one extra viewport height is added so scrolling can
	 * continue and trigger more appends; near the end the columns fit the content exactly. For
	 * example, viewport 800, bottom 1200, position 5 of 20 with 2 columns: 5 < 18, so the height
	 * is 2000.
	 */
	private void expandColumnHeight(int columnHeight) {
		if (columnHeight > mHeight) {
			if (adapter.getCursor().getPosition() < adapter.getCursor()
					.getCount() - columns) {
				for (int i = 0; i < getContainer().getChildCount(); i++) {
					getColumnLayout(i).getLayoutParams().height = getHeight()
							+ columnHeight;
				}

			} else {
				for (int i = 0; i < getContainer().getChildCount(); i++) {
					getColumnLayout(i).getLayoutParams().height = columnHeight;
				}
			}
			mHeight = columnHeight;
		}
	}

	/**
	 * Rebuilds everything from scratch: one horizontal container holding a fixed-width FrameLayout
	 * per column, with mHeight and the removal stack reset. It then walks the cursor from the
	 * start, appending each row to the shortest column until the viewport is covered or the rows
	 * run out, and leaves the cursor on the last row appended.
	 */
	private void initContainer() {
		removeAllViews();
		LinearLayout container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(param);
		addView(container);
		mHeight = 0;
		positionStack = new Stack<Integer>();
		for (int i = 0; i < columns; i++) {
			FrameLayout itemLayout = new FrameLayout(getContext());
			FrameLayout.LayoutParams itemParam = new FrameLayout.LayoutParams(
					columnWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
			itemLayout.setLayoutParams(itemParam);
			itemLayout.setBackgroundColor(itemLayout.getResources().getColor(
					android.R.color.darker_gray));
			getContainer().addView(itemLayout);
		}
		if (adapter != null && adapter.getCursor() != null) {
			// Moving to -1 makes the first moveToNext land on row 0.
			adapter.getCursor().moveToPosition(-1);
			while (adapter.getCursor().moveToNext()) {
				Pair<Integer, Integer> minColumn = getLastMinBottomColumn();
				addFlowView(minColumn, true);
				if (isScreenFill()) {
					// Rows are first made with newView only; binding happens once the screen is
					// full or the rows run out, and again whenever scrolling stops.
					bindAllView();
					return;
				}

			}
			bindAllView();
		}

	}

	/**
	 * True once the shortest column, judged by its last row's bottom, reaches the bottom of the
	 * visible area, so every column covers the viewport.
	 */
	private boolean isScreenFill() {
		boolean isFill = false;
		Pair<Integer, Integer> minColumn = getLastMinBottomColumn();
		if (minColumn.second >= this.getScrollY() + getHeight()) {
			isFill = true;
		}
		return isFill;
	}

	/**
	 * Scrolling down (t > oldt) fills the bottom and then trims the top; scrolling up refills the
	 * top and then trims the bottom. Each change also starts the stop-detection poll.
	 */
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (getAdapter() != null) {
			if (t > oldt) {
				addBottomView();
				removeTopView();
			} else {
				addTopView();
				removeBottomView();
			}
			getContainer().requestLayout();
			startScrollerTask();
		}
	}

	/**
	 * Refills above the viewport from positionStack. Each round picks the column whose first row
	 * starts lowest, and the loop stops once that top is at or above the viewport top or the stack
	 * is empty. The cursor moves to the popped position only to create the view and is then
	 * restored.
	 */
	private void addTopView() {
		int viewPortTop = getScrollY();
		while (true) {
			Pair<Integer, Integer> maxColumn = getFirstMaxTopColumn();
			if (maxColumn.second <= viewPortTop) {
				break;
			}
			if (positionStack.size() > 0) {
				int savePosition = adapter.getCursor().getPosition();
				int movePosition = positionStack.pop();
				adapter.getCursor().moveToPosition(movePosition);
				addFlowView(maxColumn, false);
				adapter.getCursor().moveToPosition(savePosition);
			} else {
				break;
			}

		}
	}

	/**
	 * Drops rows that start below the viewport bottom, each time from the column whose last row
	 * starts lowest. removeFlowView steps the cursor back so a later addBottomView recreates these
	 * rows in order.
	 */
	private void removeBottomView() {
		int viewPortBottom = getScrollY() + getHeight();
		while (true) {
			Pair<Integer, Integer> topColumn = getLastMaxTopColumn();
			if (topColumn.second <= viewPortBottom) {
				break;
			}
			removeFlowView(topColumn.first, true);
		}

	}

	/**
	 * With isMovePosition set, it removes the column's last row and moves the cursor to one before
	 * that row, so the next moveToNext yields it again. Otherwise it removes the first row and
	 * pushes its position for addTopView. An empty column is left as it is.
	 */
	private void removeFlowView(int column, boolean isMovePosition) {
		FrameLayout layout = getColumnLayout(column);
		if (layout.getChildCount() > 0) {

			if (isMovePosition) {
				View view = layout.getChildAt(layout.getChildCount() - 1);
				int position = (Integer) view.getTag(TAG_POSITION);
				adapter.getCursor().moveToPosition(position - 1);
				layout.removeView(view);
			} else {
				View view = layout.getChildAt(0);
				int position = (Integer) view.getTag(TAG_POSITION);
				layout.removeView(view);
				positionStack.push(position);
			}

		}
	}

	/**
	 * Appends cursor rows to the shortest column until every column reaches the viewport bottom or
	 * the cursor has no next row; each moveToNext puts the cursor on the row being added.
	 */
	private void addBottomView() {
		int viewPortBottom = getScrollY() + getHeight();
		while (true) {
			Pair<Integer, Integer> minColumn = getLastMinBottomColumn();
			if (minColumn.second < viewPortBottom) {
				if (adapter.getCursor().moveToNext()) {
					addFlowView(minColumn, true);
				} else {
					break;
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Finds the column whose first row ends highest, as (index, bottom). An empty column wins with
	 * bottom 0 when the current best has rows, and ties go to the later column. Rows are measured
	 * again at column width so their heights are current.
	 */
	private Pair<Integer, Integer> getFirstMinBottomColumn() {
		int minIndex = 0;
		int minBottom = 0;
		FrameLayout firstLayout = getColumnLayout(0);
		if (firstLayout.getChildCount() > 0) {
			View firstView = firstLayout.getChildAt(0);
			firstView.measure(MeasureSpec.makeMeasureSpec(columnWidth,
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED));
			minBottom = ((FrameLayout.LayoutParams) firstView
					.getLayoutParams()).topMargin + firstView.getMeasuredHeight();
		}
		for (int i = 1; i < getContainer().getChildCount(); i++) {
			FrameLayout minLayout = getColumnLayout(minIndex);
			FrameLayout layout = getColumnLayout(i);
			if (layout.getChildCount() > 0 && minLayout.getChildCount() > 0) {
				View minView = minLayout.getChildAt(0);
				minView.measure(MeasureSpec.makeMeasureSpec(columnWidth,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED));
				View view = layout.getChildAt(0);
				view.measure(MeasureSpec.makeMeasureSpec(columnWidth,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED));
				minBottom = ((FrameLayout.LayoutParams) minView
						.getLayoutParams()).topMargin + minView.getMeasuredHeight();
				int bottom = ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin
						+ view.getMeasuredHeight();
				if (bottom <= minBottom) {
					minIndex = i;
					minBottom = bottom;
				}
			} else if (minLayout.getChildCount() > 0
					&& layout.getChildCount() == 0) {
				minIndex = i;
				minBottom = 0;
			}
		}
		Pair<Integer, Integer> pair = new Pair<Integer, Integer>(minIndex,
				minBottom);
		return pair;
	}

	/**
	 * Removes first rows whose bottom is above the viewport top and pushes each position on
	 * positionStack. The child-count check ends the loop when the chosen column is empty, because
	 * its bottom then reads 0.
	 */
	private void removeTopView() {
		int viewPortTop = getScrollY();
		while (true) {
			Pair<Integer, Integer> topColumn = getFirstMinBottomColumn();
			if (topColumn.second < viewPortTop
					&& getColumnLayout(topColumn.first).getChildCount() > 0) {
				removeFlowView(topColumn.first, false);
			} else {
				break;
			}
		}

	}

	/**
	 * The container is child 0, the only child initContainer adds to this ScrollView.
	 */
	private LinearLayout getContainer() {
		return (LinearLayout) getChildAt(0);
	}

	private FrameLayout getColumnLayout(int i) {
		return (FrameLayout) getContainer().getChildAt(i);
	}

	public CursorAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Moves the data-set observer to the new adapter, which must not be null. Rows are built by
	 * the observer on data changes or by the initContainer call posted from init.
	 */
	public void setAdapter(CursorAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
	}

	/**
	 * Finds the column whose last row ends highest, as (index, bottom), which is where the next
	 * appended row goes. An empty column wins with bottom 0 once the current best has rows, so the
	 * first fill goes left to right; ties keep the earlier column. For example, bottoms 500, 420
	 * and 420 choose column 1.
	 */
	private Pair<Integer, Integer> getLastMinBottomColumn() {
		int minIndex = 0;
		int minBottom = 0;
		FrameLayout firstLayout = getColumnLayout(0);
		if (firstLayout.getChildCount() > 0) {
			View firstView = firstLayout.getChildAt(firstLayout.getChildCount() - 1);
			firstView.measure(MeasureSpec.makeMeasureSpec(columnWidth,
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED));
			minBottom = ((FrameLayout.LayoutParams) firstView
					.getLayoutParams()).topMargin + firstView.getMeasuredHeight();
		}
		for (int i = 1; i < getContainer().getChildCount(); i++) {
			FrameLayout minLayout = getColumnLayout(minIndex);
			FrameLayout layout = getColumnLayout(i);
			if (layout.getChildCount() > 0 && minLayout.getChildCount() > 0) {
				View minView = minLayout.getChildAt(minLayout.getChildCount() - 1);
				minView.measure(MeasureSpec.makeMeasureSpec(columnWidth,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED));
				View view = layout.getChildAt(layout.getChildCount() - 1);
				view.measure(MeasureSpec.makeMeasureSpec(columnWidth,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED));
				minBottom = ((FrameLayout.LayoutParams) minView
						.getLayoutParams()).topMargin + minView.getMeasuredHeight();
				int bottom = ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin
						+ view.getMeasuredHeight();
				if (bottom < minBottom) {
					minIndex = i;
					minBottom = bottom;
				}
			} else if (minLayout.getChildCount() > 0
					&& layout.getChildCount() == 0) {
				minIndex = i;
				minBottom = 0;
			}
		}
		Pair<Integer, Integer> pair = new Pair<Integer, Integer>(minIndex,
				minBottom);
		return pair;
	}

	/**
	 * Finds the column whose last row starts lowest, as (index, top), with ties going to the later
	 * column. Empty columns never win a comparison, and if column 0 is empty the result is (0, 0).
	 */
	private Pair<Integer, Integer> getLastMaxTopColumn() {
		int maxIndex = 0;
		int maxTop = 0;
		FrameLayout firstLayout = getColumnLayout(0);
		if (firstLayout.getChildCount() > 0) {
			maxTop = ((FrameLayout.LayoutParams) firstLayout.getChildAt(
					firstLayout.getChildCount() - 1).getLayoutParams()).topMargin;
		}
		for (int i = 1; i < getContainer().getChildCount(); i++) {
			FrameLayout maxLayout = getColumnLayout(maxIndex);
			FrameLayout layout = getColumnLayout(i);
			if (layout.getChildCount() > 0 && maxLayout.getChildCount() > 0) {
				View maxView = maxLayout.getChildAt(maxLayout.getChildCount() - 1);
				View view = layout.getChildAt(layout.getChildCount() - 1);
				maxTop = ((FrameLayout.LayoutParams) maxView.getLayoutParams()).topMargin;
				int top = ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
				if (top >= maxTop) {
					maxIndex = i;
					maxTop = top;
				}
			}
		}
		Pair<Integer, Integer> pair = new Pair<Integer, Integer>(maxIndex,
				maxTop);
		return pair;
	}

	/**
	 * Finds the column whose first row starts lowest, with ties kept in the earlier column;
	 * addTopView fills it first because it has the largest gap above. Empty columns follow the
	 * same rule as in getLastMaxTopColumn.
	 */
	private Pair<Integer, Integer> getFirstMaxTopColumn() {
		int maxIndex = 0;
		int maxTop = 0;
		FrameLayout firstLayout = getColumnLayout(0);
		if (firstLayout.getChildCount() > 0) {
			maxTop = ((FrameLayout.LayoutParams) firstLayout.getChildAt(0)
					.getLayoutParams()).topMargin;
		}
		for (int i = 1; i < getContainer().getChildCount(); i++) {
			FrameLayout maxLayout = getColumnLayout(maxIndex);
			FrameLayout layout = getColumnLayout(i);
			if (layout.getChildCount() > 0 && maxLayout.getChildCount() > 0) {
				View maxView = maxLayout.getChildAt(0);
				View view = layout.getChildAt(0);
				maxTop = ((FrameLayout.LayoutParams) maxView.getLayoutParams()).topMargin;
				int top = ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
				if (top > maxTop) {
					maxIndex = i;
					maxTop = top;
				}
			}
		}
		Pair<Integer, Integer> pair = new Pair<Integer, Integer>(maxIndex,
				maxTop);
		return pair;
	}

	/**
	 * Receives the start, up, down and stop notifications from the scroll poll.
	 */
	public void setOnScrollActionListener(OnScrollActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Any data change rebuilds every column from the start of the cursor and binds the rows;
	 * initContainer discards the scroll state, including positionStack.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			initContainer();
			bindAllView();
		}

	};
}
