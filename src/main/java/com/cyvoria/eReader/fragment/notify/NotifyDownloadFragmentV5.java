/*
 * Lists the downloads in progress in a swipeable list fed by a cursor loader, offers a button that
 * restarts all downloads for the current user, and rewrites a visible row's percentage text when a
 * progress event arrives. onViewCreated wires the adapter and starts loader MonitorDownload, and
 * onLoadFinished swaps each new cursor into the adapter and pops the back stack once the cursor is
 * empty. The bus subscriber is registered in onResume and unregistered in onPause. It hands events
 * to progressEventHandler unless isScrolling, which onScrollStateChanged sets, shows that a touch
 * scroll is under way.
 */
package com.cyvoria.eReader.fragment.notify;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.SwipeDownloadListCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.DownloadProgressEvent;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.squareup.otto.Subscribe;

public class NotifyDownloadFragmentV5 extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, OnAdapterAction, OnScrollListener {

	/**
	 * Loader ids; onCreateLoader and onLoadFinished switch on them, so a new id needs a case in
	 * both.
	 */
	private static final int MonitorDownload = 1;
	private static final int MonitorDownloadCount = 2;
	
	/**
	 * Read from SystemManager in onCreateView, before onViewCreated passes it to the adapter
	 * constructor in init.
	 */
	private boolean isPad;
	private LinearLayout rootLayout;

	private ListView downloadListView;

	private SwipeDownloadListCursorAdapter downloadListCursorAdapter;

	private Handler mHandler;
	private final Object mEventBusHandler = new Object() {
		@Subscribe
		public void downloadProgressChanged(final DownloadProgressEvent evt) {
			NotifyDownloadFragmentV5.this.downloadProgressChanged(evt);
		}
	};

	/**
	 * Base 共用方法
	 */
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so progress events reach this fragment only
		// while it is resumed.
		BusProvider.getInstance().register(mEventBusHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_notify_download_phone_5, null);
		// Returning true consumes every touch that reaches the root layout unhandled by a child,
		// so it goes no further.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		isPad = SystemManager.getInstance().isPad();
		TextView title = (TextView) rootLayout.findViewById(R.id.fragment_header_title);
		title.setText(getString(R.string.title_notity_download));
		LinearLayout btMenu = (LinearLayout) rootLayout.findViewById(R.id.btGoBack);
		// Pops the top entry of the activity's fragment back stack, the same action as the back
		// callback added in onViewCreated.
		btMenu.setOnClickListener(v -> {
			requireActivity().getSupportFragmentManager().popBackStack();
		});
		Button btReDownload = (Button) rootLayout.findViewById(R.id.btReDownload);
		btReDownload.setVisibility(View.VISIBLE);
		btReDownload.setOnClickListener(v -> {
			String userId = SystemManager.getInstance().getCurrentUser();
			DownloadLogic.getInstance().startAllDownload(userId);
		});
		mHandler = new Handler(Looper.getMainLooper());

		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		findView();
		
		init();

		if(getActivity() != null) {
			// Tied to the view lifecycle owner, so the callback is dropped when this view is
			// destroyed and a recreated view adds a fresh one.
			getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					requireActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(mEventBusHandler);
	}

	private void findView() {
		downloadListView = (ListView) rootLayout.findViewById(R.id.downloadListView);
	}

	private void init() {

		downloadListView.setOnScrollListener(this);
		// The adapter starts with no cursor; rows appear only once onLoadFinished swaps one in.
		downloadListCursorAdapter = new SwipeDownloadListCursorAdapter(getActivity(), null, 1, isPad);
		downloadListCursorAdapter.setOnAdapterAction(this);
		downloadListView.setAdapter(downloadListCursorAdapter);
		// initLoader keeps an existing loader with this id and its last result, and calls
		// onCreateLoader only when none exists.
		LoaderManager.getInstance(this).initLoader(MonitorDownload, null, NotifyDownloadFragmentV5.this);

	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		switch (id) {
			case MonitorDownload:
				cursorLoader = DownloadLogic.getInstance().getMonitorDownloadingCursorLoader(getActivity());
				break;
			case MonitorDownloadCount:
				cursorLoader = DownloadLogic.getInstance().getMonitorDownloadCountCursorLoader(getActivity());
				break;
		}
		// Results from a content change are delivered at most once per 100 ms, which limits how
		// often the list is rebuilt while downloads are busy.
		if (cursorLoader != null)
			cursorLoader.setUpdateThrottle(100);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {

		if (cursor != null) {
			switch (loader.getId()) {
				case MonitorDownload:
					// An empty result means no download remains, so the screen closes itself; the
					// cursor is still swapped in below.
					if (cursor.getCount() == 0)
						requireActivity().getSupportFragmentManager().popBackStack();
					downloadListCursorAdapter.swapCursor(cursor);
					break;
				case MonitorDownloadCount:
					cursor.moveToFirst();
					break;
			}
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		// Drops the adapter's hold on the cursor the loader is about to close.
		if (loader.getId() == MonitorDownload) {
			if (downloadListCursorAdapter != null)
				downloadListCursorAdapter.swapCursor(null);
		}
	}

    @Override
    public void showSeriesBook(View buttonView, View titleCoverView, View titleLabelView, String seriesConsistId,
							   OnBookAction.COVER_TYPE coverType, PopupWindow.OnDismissListener listener, boolean isPadShelf, int width, int hegiht, AdapterExtraData extra) {

    }

    @Override
    public void openBookOrInfo(View buttonView, String consistId, AdapterExtraData extra) {

    }

	@Override
	public void openArticleOrInfo(View view, String consistId, int position, AdapterExtraData extra) {
		SystemManager.dbgLog("", "openArticleOrInfo");

	}

	@Override
	public void swipeViewDeleteBook(String consistId) {

		// The delete itself is not done here; after 200 ms the adapter is told its data changed so
		// the list redraws.
		downloadListView.postDelayed(() -> {
			LogUtil.i("swipeViewDeleteBook, 延後200ms更新一下畫面");
			if (downloadListCursorAdapter != null)
				downloadListCursorAdapter.notifyDataSetChanged();
		}, 200);

	}

	@Override
	public void swipeViewEditBook(String consistId) {

	}

	@Override
	public void swipeViewDeleteArticle(String consistId, int lockCount) {

	}

	@Override
	public void swipeViewUnSubscriptionBook(String consistId) {

	}

	@Override
	public void selectedAll(boolean selectedAll) {

	}

	/**
	 * Closes any open swiped row and then forces left-swipe mode; a null list is ignored.
	 */
	protected void closeAllSwipedListViewItems(final SwipeListView swipeListView) {
		if (swipeListView != null)
			swipeListView.closeOpenedItems();
		if (swipeListView != null) {
			LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
			swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		}
	}

	/**
	 * Base ListView 共用方法
	 */

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A touch scroll sets isScrolling and idle clears it; a fling matches neither case, so
		// after a drag the flag stays set until the list comes to rest.
		if (downloadListView != null) {
			switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					isScrolling = true;
					return;
				case OnScrollListener.SCROLL_STATE_IDLE:
					isScrolling = false;
					break;
			}
		}
	}

	/**
	 * Base 特殊自訂方法
	 */

	@Override
	public boolean enableEditMode() {
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Shared flag: onScrollStateChanged writes it and downloadProgressChanged reads it to drop
	 * events.
	 */
	boolean isScrolling = false;
	// Updates the progress text of the visible row whose tag matches the event's id
	Handler progressEventHandler = new Handler() {

		public void handleMessage(Message msg) {
			DownloadProgressEvent event = (DownloadProgressEvent) msg.obj;
			LogUtil.d(LOGTAG, "progressEventHandler, " + event.toString());
			int innerFirst = NotifyDownloadFragmentV5.this.downloadListView.getFirstVisiblePosition();
			// Counts visible rows from the positions, e.g. first 3 and last 7 give 5, and then
			// scans child views 0 to 4.
			int innerCount = NotifyDownloadFragmentV5.this.downloadListView.getLastVisiblePosition() - innerFirst + 1;
			int currentProgress = 0;
			
			View itemView = null;
			for (int j = 0; j < innerCount; j++) {
				itemView = downloadListView.getChildAt(j);
				if (itemView != null) {
					TextView progressTextView = (TextView) itemView.findViewById(R.id.bookProgress_TxV);
					String tagbookid = (String) progressTextView.getTag();
					LogUtil.d(LOGTAG, "bookId, " + tagbookid + ", UrlstrId=" + event.getUrlstrId());
					// The tag on the progress view holds the id that is compared with the event's
					// id.
					if (tagbookid.equals(event.getUrlstrId())) {
						TextView nameTextView = (TextView) itemView.findViewById(R.id.bookName_TxV);
						if (nameTextView != null) {
							String bookName = (String) nameTextView.getText();
							LogUtil.d(LOGTAG, "bookName, " + bookName);
						}

						if (progressTextView != null) {
							try {
								// Reads the shown percent: "42%" gives substring "42" and so 42;
								// text without a percent sign makes substring throw, which is
								// caught and leaves currentProgress at 0.
								String percentage = progressTextView.getText().toString();
								if (!percentage.isEmpty())
									currentProgress = Integer.valueOf(percentage.substring(0, percentage.indexOf("%")));
							} catch (Exception e) {}
							// Progress only moves forward and stops short of 100: with "42%"
							// shown, events of 40 and 100 are ignored and 55 writes "55%".
							if (currentProgress < event.getPercentage() && event.getPercentage() < 100)
								progressTextView.setText(event.getPercentage() + "%");
						}
						return;
					}
				}
			}
		}
	};

	public void downloadProgressChanged(DownloadProgressEvent event) {
		// Events during a touch scroll are dropped, not queued, so a row may lag until the next
		// event.
		if (isScrolling)
			return;
		// The event rides in msg.obj to progressEventHandler, which runs it on the looper it was
		// created on.
		Message msg = Message.obtain();
		msg.obj = event;
		progressEventHandler.sendMessage(msg);
	}
}
