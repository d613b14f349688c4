/*
 * Shows push messages in a swipeable list fed by a CursorLoader, and pops the fragment off the
 * back stack when the list comes back empty or the leave button is tapped. onCreateView inflates
 * the layout. onViewCreated cancels the notification, binds views in findView, then init wires the
 * swipe listener, scroll listener and adapter and starts the loader. onResume restarts that loader
 * and closes swiped rows. swipeOpenStatusSparseBooleanArray tracks which rows are open so that
 * opening one closes the others. Scroll callbacks turn swiping off during a touch scroll and back
 * to left-swipe at idle.
 */
package com.cyvoria.eReader.fragment.notify;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.SwipePushListCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

public class NotifyMsgFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, OnAdapterAction, AbsListView.OnScrollListener {
	
	/**
	 * Loader ids passed to the LoaderManager and matched again by id in onCreateLoader,
	 * onLoadFinished and onLoaderReset.
	 */
	private static final int MonitorPushMessage = 1;
	private static final int MonitorPushMessageCount = 2;
	
	private LinearLayout rootLayout;
	private SwipePushListCursorAdapter swipePushListCursorAdapter;
	private Button notify_leave_Btn;
	private SwipeListView pushItemListView;
	private Handler mHandler;
	/**
	 * Maps list position to true for rows reported opened; onOpened adds entries and onClosed
	 * deletes them, so closed rows do not stay in the map.
	 */
	private SparseBooleanArray swipeOpenStatusSparseBooleanArray;
	
	@Override
	public void onResume() {
		super.onResume();
		// On phones only, the host's sliding gesture is turned off while this fragment is shown;
		// onDetach turns it back on. The cast requires the host to be a MainActivityEx.
		if(!SystemManager.getInstance().isPad()) { 
			((MainActivityEx)getActivity()).setSlidingEnabled(false);
		}
		// restartLoader, unlike the initLoader call in init, drops the existing loader and queries
		// again on every resume. onViewCreated has already run by now, so pushItemListView is set.
		getLoaderManager().restartLoader(MonitorPushMessage, null, this);
		pushItemListView.closeOpenedItems();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(!SystemManager.getInstance().isPad()) { 
			((MainActivityEx)getActivity()).setSlidingEnabled(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// 共用 Layout
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_notify_msg_phone, null);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Returning true consumes every touch that reaches the root, so touches on empty areas
		// stop here and do not fall through to views behind it.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// Created on the thread running onCreateView; onLoadFinished uses it to post the delayed
		// exit.
		mHandler = new Handler();
				
		return rootLayout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		SyncDataLogic.getInstance().cancelNotification();
		
		// findView must run before init, because init uses the views it assigns.
		findView();
		
		init();
	}
	
	private void findView() {
		notify_leave_Btn = (Button) rootLayout.findViewById(R.id.notify_leave_Btn);
		pushItemListView = (SwipeListView) rootLayout.findViewById(R.id.pushItemListView);
		
		ImageView emptyView = (ImageView) rootLayout.findViewById(R.id.push_empty_view);
		// The list shows this image instead of rows whenever the adapter has no items.
		pushItemListView.setEmptyView(emptyView);
	}

	private void init() {
		swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
		
		pushItemListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
				LogUtil.i("SwipeListView", "onOpened, position : " + position);
				
				// 收起其他已展開的項目
				int size = swipeOpenStatusSparseBooleanArray.size();
				
				for(int i = 0; i < size; i++) {
					int rowToClose = swipeOpenStatusSparseBooleanArray.keyAt(i);
					boolean opened = swipeOpenStatusSparseBooleanArray.valueAt(i);
					LogUtil.i("rowToClose : " + rowToClose + " | opened : " + opened);
					if(opened) {
						LogUtil.i("SwipeListView", "close : " + rowToClose);
						pushItemListView.closeAnimate(rowToClose);
					}
				}
				swipeOpenStatusSparseBooleanArray.put(position, true);
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				LogUtil.i("SwipeListView", "onClosed, position : " + position);
				swipeOpenStatusSparseBooleanArray.delete(position);
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				LogUtil.i("SwipeListView", String.format("onStartOpen %d - action %d", position, action));
			}

			@Override
			public void onStartClose(int position, boolean right) {
				LogUtil.i("SwipeListView", String.format("onStartClose %d", position));
			}

			@Override
			public void onClickFrontView(int position) {
				LogUtil.i("SwipeListView", String.format("onClickFrontView %d", position));
			}

			@Override
			public void onClickBackView(int position) {
				LogUtil.i("SwipeListView", String.format("onClickBackView %d", position));
			}
		});
		
		pushItemListView.setOnScrollListener(this);
		
		notify_leave_Btn.setOnClickListener(this);
		
		// The adapter starts with no cursor; onLoadFinished swaps one in once the loader delivers.
		swipePushListCursorAdapter = new SwipePushListCursorAdapter(getActivity(), null, 1);
		// Routes the adapter's row actions, such as swipeViewDeleteBook, back to this fragment.
		swipePushListCursorAdapter.setOnAdapterAction(this);
		
		pushItemListView.setAdapter(swipePushListCursorAdapter);
		
		// Creates the loader through onCreateLoader, or reuses an existing one with the same id.
		getLoaderManager().initLoader(MonitorPushMessage, null, this);
		
		if (SystemManager.getInstance().isPad()) {
			// 平板隱藏標題列
			FrameLayout frameTitle = (FrameLayout) rootLayout.findViewById(R.id.frameTitle);
			frameTitle.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Only notify_leave_Btn has this listener, so any click leaves the screen.
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int type, Bundle args) {
		// An id not matched below leaves this null, and null is returned.
		CursorLoader loader = null;
		
		switch (type) {
		case MonitorPushMessage:
			loader = DownloadLogic.getInstance().getMonitorPushMessageCursorLoader(getActivity());
			break;

		case MonitorPushMessageCount:
			loader = DownloadLogic.getInstance().getMonitorPushMessageCountCursorLoader(getActivity());
			break;
		}
		
		if (loader != null) {
			// Content changes are delivered at most once per 100 ms.
			loader.setUpdateThrottle(100);
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null) {
			switch (loader.getId()) {
			case MonitorPushMessage:
				// An empty result leaves the screen 100 ms later on phones only. The runnable
				// checks getActivity because the fragment may be detached by then. The cursor is
				// still swapped in below, so the empty view shows in the meantime.
				if (cursor.getCount() == 0) {
					// 沒有訊息時離開
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!SystemManager.getInstance().isPad() && getActivity() != null) {
								getActivity().getSupportFragmentManager().popBackStack();
							}
						}
					}, 100);
				}
				if (swipePushListCursorAdapter != null) {
					// swapCursor hands back the old cursor without closing it; the loader stays
					// responsible for closing cursors it delivered.
					swipePushListCursorAdapter.swapCursor(cursor);
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case MonitorPushMessage:
			if (swipePushListCursorAdapter != null) {
				// Drops the adapter's reference before the loader closes the cursor.
				swipePushListCursorAdapter.swapCursor(null);
			}
			break;
		}
	}
	
	@Override
	public void showSeriesBook(View convertView, View arrowView, View parentView, String isbn, OnBookAction.COVER_TYPE coverType, PopupWindow.OnDismissListener onDismissListener, boolean changeMode, int top, int bottom, AdapterExtraData adapterExtraData) {
	}

	@Override
	public boolean enableEditMode() {
		// Returning false means this list never goes into edit mode.
		return false;
	}

	@Override
	public void selectedAll(boolean isSelected) {
	}

	@Override
	public void openBookOrInfo(View v, String isbn, AdapterExtraData adapterExtraData) {
	}

	@Override
	public void openArticleOrInfo(View v, String postId, int productId, AdapterExtraData adapterExtraData) {
		SystemManager.dbgLog("", "openArticleOrInfo");
	}

	@Override
	public void swipeViewDeleteBook(String isbn) {
		// Closes any swiped rows and restores left-swipe mode, then refreshes the list 200 ms
		// later on the list view's own message queue.
		closeAllSwipedListViewItems(pushItemListView);
		pushItemListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				LogUtil.i("swipeViewDeleteBook, 延後200ms更新一下畫面");
				if (swipePushListCursorAdapter != null) {
					swipePushListCursorAdapter.notifyDataSetChanged();
				}
			}
		}, 200);
	}

	@Override
	public void swipeViewEditBook(String isbn) {
	}
	
	@Override
	public void swipeViewDeleteArticle(String isbn, int type) {
	}
	
	@Override
	public void swipeViewUnSubscriptionBook(String isbn) {
	}
	
	/**
	 * Closes every opened row and then forces SWIPE_MODE_LEFT; both steps are skipped when the
	 * list view is null.
	 */
	protected void closeAllSwipedListViewItems(SwipeListView listView) {
		if (listView != null) {
			listView.closeOpenedItems();
		}
		if (listView != null) {
			LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
			listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// enable or disable swipe list
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// idle
			LogUtil.w("onScrollStateChanged", "SCROLL_STATE_IDLE");
			// Idle is the only state that turns swiping back on after a touch scroll.
			pushItemListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			// fling
			LogUtil.w("onScrollStateChanged", "SCROLL_STATE_FLING");
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			// touch scroll
			closeAllSwipedListViewItems(pushItemListView);
			LogUtil.w("onScrollStateChanged", "SCROLL_STATE_TOUCH_SCROLL");
			LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_NONE");
			// Must come after closeAllSwipedListViewItems, which sets SWIPE_MODE_LEFT; this line
			// then overrides it, so swiping stays off for the rest of the scroll until the idle
			// state.
			pushItemListView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
		} else {
			LogUtil.w("onScrollStateChanged", "???");
		}
	}

}
