/*
 * Shows a swipeable question-and-answer list fed by a cursor loader, as a screen inside the
 * settings flow. onCreateView inflates the layout, consumes touches on the root and wires the back
 * and close buttons; onViewCreated then runs findView before init, because init needs the list
 * view and screen height that findView sets. init tracks which rows are swiped open, sets up the
 * adapter and starts the loader, and onLoadFinished swaps each new cursor into the adapter.
 * Scroll-state changes turn swiping off while the user drags the list and back on when it stops.
 * The close button sets a static flag on SettingFragment, which onCreateAnimation reads and then
 * clears.
 */
package com.cyvoria.eReader.fragment.setting;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.SwipeQAListCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

/**
 * 常見問題集 
 */
public class QandAFragment extends BaseFragment implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, OnAdapterAction, AbsListView.OnScrollListener {
	/**
	 * Loader id used by onCreateLoader, onLoadFinished and onLoaderReset; any other id gets a null
	 * loader and is ignored by the callbacks.
	 */
	private static final int MonitorQAMessage = 1;
	
	private LinearLayout rootLayout;
	private SwipeListView QandAListView;
	private View bottomListPaddingView;

	/**
	 * Keys are list positions of rows currently swiped open: onOpened adds one, onClosed deletes
	 * it, so size() counts open rows.
	 */
	private SparseBooleanArray swipeOpenStatusSparseBooleanArray;
	
	private SwipeQAListCursorAdapter swipeQAListCursorAdapter;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated with no parent, so the match-parent layout params are set by hand on the next
		// line.
		rootLayout = (LinearLayout) inflater.inflate(
				R.layout.fragment_q_and_a, null);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Returning true consumes every touch that reaches the root, so it is not handed on past
		// this fragment's layout.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// 攔截觸控事件
				return true;
			}
		});
       
		((TextView) rootLayout.findViewById(R.id.fragment_header_title))
				.setText("\u5e38\u898b\u554f\u984c\u96c6");

		Button mBackBtn = (Button) rootLayout
				.findViewById(R.id.btGoBack);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops one back-stack entry, returning to the screen that opened this one.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		// 如果是Pad則不需要另外呼叫關閉SettingFragment
		if (!SystemManager.getInstance().isPad()) {
			Button mCloseBtn = (Button) rootLayout
					.findViewById(R.id.btClose);
			mCloseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before popping so the exit animation built in onCreateAnimation plays
					// right_out; that method clears the flag again.
					SettingFragment.closeFromSubFragment = true;
					// 呼叫兩次Back Stack, 第一次跳回SettingFragment, 第二次跳回主畫面
					getActivity().getSupportFragmentManager().popBackStack();
					getActivity().getSupportFragmentManager().popBackStack();

				}
			});
		}

		bottomListPaddingView = inflater.inflate(R.layout.footer_bookself_for_list, null);

		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findView();
		init();
	}

	private void findView() {
		QandAListView = (SwipeListView) rootLayout
				.findViewById(R.id.QandAListView);
		QandAListView.setEmptyView((ImageView) rootLayout
				.findViewById(R.id.push_empty_view));
		
 
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Raw display height, read later by mExpandAdapterListener to judge how far down the
		// screen a tap landed.
		screenHeight = display.getHeight();	
        
	}
	private void init() {

		swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
		QandAListView
				.setSwipeListViewListener(new BaseSwipeListViewListener() {
					@Override
					public void onOpened(int position, boolean toRight) {
						LogUtil.i("SwipeListView", "onOpened, position : "
								+ position);
						// 如果有開啟別的Item, 則關閉
						int size = swipeOpenStatusSparseBooleanArray.size();
						// Closes every row still recorded as open before recording the new
						// position, so opening a row animates the others shut.
						for (int i = 0; i < size; i++) {
							int rowToClose = swipeOpenStatusSparseBooleanArray
									.keyAt(i);
							boolean opened = swipeOpenStatusSparseBooleanArray
									.valueAt(i);
							LogUtil.i("rowToClose : " + rowToClose
									+ " | opened : " + opened);
							if (opened) {
								LogUtil.i("SwipeListView", "close : "
										+ rowToClose);
								QandAListView.closeAnimate(rowToClose);
							}
						}
						swipeOpenStatusSparseBooleanArray.put(position, true);
					}

					@Override
					public void onClosed(int position, boolean fromRight) {
						LogUtil.i("SwipeListView", "onClosed, position : "
								+ position);
						// Deleting rather than storing false keeps size() equal to the number of
						// open rows, which isSwipeDeleteMode relies on.
						swipeOpenStatusSparseBooleanArray.delete(position);
					}

					@Override
					public void onStartOpen(int position, int action,
							boolean right) {
						LogUtil.i(
								"SwipeListView",
								String.format(
										"onStartOpen %d - action %d",
										position, action));
					}

					@Override
					public void onStartClose(int position, boolean right) {
						LogUtil.i("SwipeListView",
								String.format("onStartClose %d", position));
					}

					@Override
					public void onClickFrontView(int position) {
						LogUtil.i(
								"SwipeListView",
								String.format("onClickFrontView %d",
										position));
					}

					@Override
					public void onClickBackView(int position) {
						LogUtil.i(
								"SwipeListView",
								String.format("onClickBackView %d",
										position));
					}

					@Override
					public int onChangeSwipeMode(int position) {
						return 0;
					}
				});
		
		// Scroll state is used below to suspend swiping while the list is being dragged.
		QandAListView.setOnScrollListener(this);
		
		// The adapter starts with no cursor; rows appear only once onLoadFinished swaps one in.
		swipeQAListCursorAdapter = new SwipeQAListCursorAdapter(getActivity(), null, 1);
		swipeQAListCursorAdapter.setOnAdapterAction(this);
		swipeQAListCursorAdapter.setExpandAdapterListener(this.mExpandAdapterListener);

		QandAListView.setAdapter(swipeQAListCursorAdapter);
		
        // Starts or reconnects to the loader; its results arrive through onCreateLoader and
        // onLoadFinished on this fragment.
        getLoaderManager().initLoader(MonitorQAMessage, null, this);
		
	}
	 /**
	  * Assigned in the instance initializer below, which runs at construction, so it is already
	  * set when init passes it to the adapter.
	  */
	 ExpandAdapterListener mExpandAdapterListener;
	 int screenHeight = 0;
	    {
	    	mExpandAdapterListener = new ExpandAdapterListener() {

				@Override
				public void setExpandPosition(final int pos,float y) {
					Log.d("", "pos: " + pos + "," + "screenHeight: " + screenHeight + ","+
                            (screenHeight - y));
					// Example: with 10 rows, pos 9 is the last row and is scrolled to the top.
					// With pos -1, screenHeight 1920 and y 1500, 1920 - 1500 = 420 is under 640,
					// so the list scrolls down 200 px; with y 900 the gap is 1020 and nothing
					// scrolls.
					if(QandAListView.getCount()-1==pos)
	    			{
					  scrollMyListViewToBottom(pos);
					}else if(pos==-1 && screenHeight-y<screenHeight/3)
					{
	    				scrollMyListViewToBottom(0);
					}


				}};

	    }
		// SwipeListView scroll to bottom
		private void scrollMyListViewToBottom(final int pos) {
			// Posted to the list's queue so the scroll runs after any pending layout. A position
			// of 0 or less, including the single-row case, falls to a fixed 200 px scroll over 300
			// ms.
			QandAListView.post(new Runnable() {
			    @Override
			    public void run() {
			    	if(pos>0)
			            QandAListView.smoothScrollToPositionFromTop(pos,0, 300);
			    	else
			    		QandAListView.smoothScrollBy(200,300); 
			    }
			});
		}

	// 判斷是否正處於編輯模式
	public boolean isSwipeDeleteMode() {
		// True while at least one row is recorded as swiped open.
		int size = swipeOpenStatusSparseBooleanArray.size();
		return size > 0;
	}

	// 關閉SwipeList的刪除功能
	public void closeSwipedListView() {
		closeAllSwipedListViewItems(QandAListView);
	}

	@Override
	public void onClick(View v) {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		// Only MonitorQAMessage yields a loader; any other id returns null.
		switch (id) {
		case MonitorQAMessage:
			cursorLoader = DownloadLogic.getInstance()
					.getMonitorQusetionsMessageCursorLoader(getActivity());
			break;
		}

		if (cursorLoader != null) {
			// Limits reloads triggered by content changes to at most one per 1000 ms.
			cursorLoader.setUpdateThrottle(1000);
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored, so the adapter keeps whatever cursor it already had;
		// an empty cursor is swapped in so the list clears and the empty view shows.
		if (cursor == null) {
			return;
		}
		switch (loader.getId()) {
		case MonitorQAMessage:
			if (swipeQAListCursorAdapter != null) {
				// swapCursor hands back the previous cursor without closing it; the loader manages
				// closing the cursors it delivered.
				swipeQAListCursorAdapter.swapCursor(cursor);
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case MonitorQAMessage:
			if (swipeQAListCursorAdapter != null) {
				// Drops the adapter's cursor reference before the loader releases it, so the list
				// never reads a cursor that is being closed.
				swipeQAListCursorAdapter.swapCursor(null);
			}
			break;
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation;

		// Consumes the flag set by the close button so only that one transition uses right_out;
		// other transitions use the default animation.
		if (SettingFragment.closeFromSubFragment) {
			animation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.right_out);
			SettingFragment.closeFromSubFragment = false;
		} else {
			animation = super.onCreateAnimation(transit, enter, nextAnim);
		}

		return animation;
	}

	@Override
	public boolean enableEditMode() {
		return false;
	}

	@Override
	public void openBookOrInfo(View view, String bookId, AdapterExtraData adapterExtraData) {
		
	}

	@Override
	public void openArticleOrInfo(View view, String articleId, int type,
			AdapterExtraData adapterExtraData) {
		SystemManager.dbgLog("", "openArticleOrInfo");
	}

	@Override
	public void showSeriesBook(View view, View seriesBookView, View bookView,
			String seriesId, OnBookAction.COVER_TYPE coverType,
			PopupWindow.OnDismissListener onDismissListener, boolean isPopupShowAnim,
			int popupWidthOffset, int popupHeightOffset,
			AdapterExtraData adapterExtraData) {
		
	}

	@Override
	public void swipeViewDeleteBook(String bookId) {
		// Closes open rows and restores left swipe, then refreshes the list 200 ms later.
		closeAllSwipedListViewItems(QandAListView);

		// 延後200ms更新一下畫面
		QandAListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				LogUtil.i("swipeViewDeleteBook, 延後200ms更新一下畫面");
				if (swipeQAListCursorAdapter != null) {
					swipeQAListCursorAdapter.notifyDataSetChanged();
				}
			}
		}, 200);

	}

	@Override
	public void swipeViewDeleteArticle(String articleId, int type) {
		
	}

	@Override
	public void swipeViewEditBook(String bookId) {
		
	}

	@Override
	public void swipeViewUnSubscriptionBook(String bookId) {
		
	}
	
	/**
	 * The first check closes any swiped-open rows; the second always resets the swipe mode to
	 * left, so callers that want swiping off must set the mode afterwards.
	 */
	protected void closeAllSwipedListViewItems(SwipeListView swipeListView) {
		if (swipeListView != null) {
			// 關閉已經Swipe開啟的項目
			swipeListView.closeOpenedItems();
		}
		if (swipeListView != null) {
			LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
			swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		}
		
	}

	@Override
	public void selectedAll(boolean selectedAll) {

	}
	
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  
    }
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	      // IDLE turns left swipe back on. TOUCH_SCROLL calls closeAllSwipedListViewItems, which
	      // sets left mode, so SWIPE_MODE_NONE must be set after it for swiping to stay off during
	      // the drag.
	      if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	            // 此狀態是ListView停止，這種情況會發現當停止滾動或者觸控移動或者抬起手指的時候會調用此方法
	    	    LogUtil.w("onScrollStateChanged", "SCROLL_STATE_IDLE");
	    	    QandAListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
	        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
	            // 此狀態是用戶正在用手指滾動ListView， 以較快的速度滾動，然後離開螢幕，依慣性滾動
	    	    LogUtil.w("onScrollStateChanged", "SCROLL_STATE_FLING");
	        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ) {
	            // 此狀態是用戶正在用手指滾動ListView
	    		 closeAllSwipedListViewItems(QandAListView);
	    	    LogUtil.w("onScrollStateChanged", "SCROLL_STATE_TOUCH_SCROLL");
	    	    LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_NONE");
	    	    QandAListView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
	        }
	        else  
	        {
		    	    LogUtil.w("onScrollStateChanged", "???");  
	        }		
	}

	/**
	 * Callback given to the adapter: pos is a row index or -1, and heightYAxis is compared with
	 * screenHeight to decide whether to scroll.
	 */
	public interface ExpandAdapterListener{
		public void setExpandPosition(int pos,float heightYAxis);  
	}	
}
