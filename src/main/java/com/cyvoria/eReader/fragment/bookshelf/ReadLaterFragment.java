/*
 * Shows the user's collected articles in a swipeable list backed by a cursor Loader from
 * CollectArticleLogic. Rows can be swiped left to delete a single article, or the toolbar can
 * switch on an edit mode where articles are checked, selected all at once and deleted as a batch.
 * onCreateView builds the list, the swipe listener and the toolbar; onViewCreated attaches the
 * adapter and schedules the first load. onLoadFinished then swaps the cursor in and adjusts the
 * footer. The open-row map drives the sliding-menu touch mode, while isEditMode and scroll state
 * decide the swipe mode. The checked-id list comes from the host activity and is shared with the
 * adapter.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.ReadLaterListAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.TitleFragment;
import com.cyvoria.eReader.fragment.ToolBarFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadLaterFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		OnAdapterAction, OnScrollListener, ToolBarFragment.ToolBarAction, 
		TitleFragment.SelectAllListener
{
	private final String TAG = ReadLaterFragment.class.getName();

	/** 閱讀稍後看的 Loader ID */
	private static final int LOADER_READ_LATER = 1;

	/**
	 * Creates the fragment with its filter already in the arguments; onCreateView reads those
	 * arguments back, so the fragment must be built this way or through setFilter.
	 */
	public static ReadLaterFragment newInstance(ShePair category, ShePair pkg, int displayMode)
	{
		ReadLaterFragment fragment = new ReadLaterFragment();
		fragment.setFilter(category, pkg, displayMode);
		return fragment;
	}

	/**
	 * Keeps category and pkg both in fields and in the arguments bundle, so they can be restored
	 * when the fragment is recreated; displayMode is accepted but not stored.
	 */
	public void setFilter(ShePair category, ShePair pkg, int displayMode)
	{
		this.category = category;
		this.pkg = pkg;

		Bundle args = new Bundle();
		args.putParcelable(KEY_CATEGORY, category);
		args.putParcelable(KEY_PACKAGE, pkg);
		setArguments(args);
	}

	/** 是否為編輯模式 */
	protected boolean isEditMode = false;

	protected static final String KEY_CATEGORY = "category";
	protected static final String KEY_PACKAGE = "package";
	/** 選擇的分類 */
	protected ShePair category;
	/** 選擇的目錄 */
	protected ShePair pkg;

	/** ReadLaterFragment 的 ListView */
	protected SwipeListView readLaterList;
	/**
	 * Blank footer as tall as the tool_height dimension; setFoooter adds or removes it depending
	 * on how the rows fill the screen.
	 */
	protected View bottomPaddingView;
	/** ToolBar 的物件 */
	protected ToolBarFragment tbf;
	/** 記錄被點選要編輯的書 */
	protected ArrayList<String> chkBookids;

	protected ReadLaterListAdapter localListAdapter;
	/** 空值圖示 */
	private ImageView emptyView;
	/** 記錄 SwipeListView 的狀態 */
	protected SparseBooleanArray swipeOpenStatusSparseBooleanArray;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// getArguments returns null unless setFilter ran first, and the next lines would then
		// fail.
		Bundle args = getArguments();
		category = args.getParcelable(KEY_CATEGORY);
		pkg = args.getParcelable(KEY_PACKAGE);

		boolean needContinue = true;

		View result = null;
		if (needContinue)
		{
			result = inflater.inflate(R.layout.fragment_collect, container, false);
		}

		if (result == null)
		{
			needContinue = false;
		}

		if (needContinue)
		{
			readLaterList = (SwipeListView) result.findViewById(R.id.local_list_mode);

			/* header layout */
			View listViwHeaderView = new View(getActivity());
			// A blank header of header_height height, so the first row is drawn below that space.
			listViwHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					(int) getResources().getDimension(R.dimen.header_height)));

			bottomPaddingView = new View(getActivity());
			bottomPaddingView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					(int) getResources().getDimension(R.dimen.tool_height)));

			readLaterList.addHeaderView(listViwHeaderView);

			/* swipe list view */
			readLaterList.setSwipeOpenOnLongPress(false);

			// Keys are list positions reported as opened; the only stored value is true, and
			// entries are removed when the row closes, so a key is present only while its row is
			// open.
			swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();

			readLaterList.setSwipeListViewListener(new BaseSwipeListViewListener()
			{
				@Override
				public void onOpened(int position, boolean toRight)
				{
					LogUtil.i("SwipeListView", "onOpened, position : " + position);
					// Closes every other open row first, so at most one row stays swiped open.
					// Each closeAnimate later triggers onClosed, which deletes that key.
					int size = swipeOpenStatusSparseBooleanArray.size();
					for (int i = 0; i < size; i++)
					{
						int rowToClose = swipeOpenStatusSparseBooleanArray.keyAt(i);
						boolean opened = swipeOpenStatusSparseBooleanArray.valueAt(i);
						LogUtil.i("rowToClose : " + rowToClose + " | opened : " + opened);
						if(opened)
						{
							LogUtil.i("SwipeListView", "close : " + rowToClose);
							readLaterList.closeAnimate(rowToClose);
						}
					}
					swipeOpenStatusSparseBooleanArray.put(position, true);
					checkIfSideMenuSlideAble();
				}
				@Override
				public void onClosed(int position, boolean fromRight)
				{
					LogUtil.i("SwipeListView", "onClosed, position : " + position);
					swipeOpenStatusSparseBooleanArray.delete(position);
					checkIfSideMenuSlideAble();
					// Invalidating forces the adapter to rebuild row views after a row closes.
					localListAdapter.notifyDataSetInvalidated();
				}
				
			    @Override
			    public void onListChanged() {
			    }
				@Override
				public void onMove(int position, float x) {}
				@Override
				public void onStartOpen(int position, int action, boolean right) {
					LogUtil.i("SwipeListView", String.format("onStartOpen %d - action %d", position, action));
				}
				@Override
				public void onStartClose(int position, boolean right) {
					LogUtil.i("SwipeListView", String.format("onStartClose %d", 
							position));
				}
				@Override
				public void onClickFrontView(int position) {
					LogUtil.i("SwipeListView", String.format("onClickFrontView %d", position));
				}
				@Override
				public void onClickBackView(int position) {
					LogUtil.i("SwipeListView", String.format("onClickBackView %d", position));
				}
				// Always reports left swipe per row; whether swiping happens at all is controlled
				// list-wide through setSwipeMode.
				@Override
				public int onChangeSwipeMode(int position)
				{
					// SwipeListView.SWIPE_MODE_NONE or SwipeListView.SWIPE_MODE_LEFT
					return SwipeListView.SWIPE_MODE_LEFT;
				}
			});

			/* tool bar */
			setToolBar(ToolBarFragment.BOOKSHELF_MODE.READ_LATER, ToolBarFragment.TOOLBAR_TYPE.READ_LATER);

			// tool bar 要用的全選監聽
			((MainActivityEx) getActivity()).setSelectAllListener(this);

			emptyView = (ImageView) result.findViewById(R.id.emptyView);
			// Picks the pad or phone artwork for the empty state; setEmptyView then shows it
			// whenever the adapter has no rows.
			if (SystemManager.getInstance().isPad())
			{
				emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.collected_nodata_pad));
			}
			else
			{
				emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.collected_nodata_phone));
			}
			readLaterList.setEmptyView(emptyView);
		}

		return result;
	}

	/** 判斷讚目前的狀況適不適用側邊選單 */
	protected void checkIfSideMenuSlideAble()
	{
		// Only true is ever stored in the map, so the value left after the loop is true exactly
		// when at least one row is open, and false when the map is empty.
		boolean anyListOpened = false;
		int size = swipeOpenStatusSparseBooleanArray.size();
		for (int i = 0; i < size; i++)
		{
			LogUtil.i("sparseArray position : " + i + " | opened : " + swipeOpenStatusSparseBooleanArray.valueAt(i));
			anyListOpened = swipeOpenStatusSparseBooleanArray.valueAt(i);
		}
		
		if(getActivity() instanceof MainActivityEx)
		{
			if(anyListOpened)
			{
				LogUtil.i("SwipeListView", "設定側邊選單只可從邊邊拉出");
				// 只能從邊緣拉出
				((MainActivityEx) getActivity()).getSlidingMenu().setTouchModeAbove(0);
			}
			else
			{
				LogUtil.i("SwipeListView", "開啟側邊選單可全螢幕拉出");
				// 全螢幕皆可拉出
				((MainActivityEx) getActivity()).getSlidingMenu().setTouchModeAbove(1);
			}
		}
	}

	
	/**
	 * 是否有滑開的 item
	 */
	public boolean isSwipeDeleteMode()
	{
		// Any entry in the open-row map counts as a swiped row, because closed rows are deleted
		// from it.
		boolean anyListOpened = false;
		int size = swipeOpenStatusSparseBooleanArray.size();
		if(size>0)
		{
			anyListOpened = true;
		}
		
		return anyListOpened;
	}
	
	/** 讓收起開啟的list**/
	public void closeSwipedListView()
	{
		closeAllSwipedListViewItems(readLaterList);
	}

	/**
	 * 取得指定位置目前顯示在畫面上的 item view，不在畫面上時回傳 null
	 */
	protected View getClickedView(SwipeListView swipeListView, int position)
	{
		View clickedView = null;
		int firstPosition = swipeListView.getFirstVisiblePosition();
		// Adapter positions are absolute, but children are counted from the first visible row. For
		// example, first visible 10 and position 12 give child 2; anything outside 0 to
		// childCount-1 is off screen and yields null.
		int wantedChild = position - firstPosition;

		if (wantedChild < 0 || wantedChild >= swipeListView.getChildCount())
		{
			Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
		}
		else
		{
			clickedView = swipeListView.getChildAt(wantedChild);
		}

		return clickedView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The list is held by the activity, so checks survive this fragment. It is null unless the
		// host is MainActivityEx, and later code calls size and clear on it without a check.
		chkBookids = getCheckedId();
		// Starts with no cursor; rows appear only after onLoadFinished swaps one in.
		localListAdapter = new ReadLaterListAdapter(getActivity(), null,
				R.layout.item_read_later_list, BookLogic.BookSelfType.Collect_Article, chkBookids, readLaterList);

		readLaterList.setAdapter(localListAdapter);
		localListAdapter.setOnAdapterAction(this);
		// 設定 listView 哪些滑動狀態下要顯示圖片哪些不用
		readLaterList.setOnScrollListener(this);

		initLoader();
	}

	/**
	 * 初始化 Loader
	 */
	private void initLoader()
	{
		// 延遲 350ms 再載入資料
		Handler handler = new Handler();
		// The load runs 350 ms later. isAdded skips it if the fragment was detached meanwhile.
		// restartLoader discards any earlier loader, so each call after a category or folder
		// change reloads.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				if (isAdded())
				{
					getLoaderManager().restartLoader(LOADER_READ_LATER, null, ReadLaterFragment.this);
				}
			}
		}, 350);
	}

	/**
	 * 取得選取到哪幾本書
	 */
	protected ArrayList<String> getCheckedId()
	{
		ArrayList<String> checkedId = null;
		if (getActivity() instanceof MainActivityEx)
		{
			checkedId = ((MainActivityEx) getActivity()).getCheckedId();
		}
		return checkedId;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
	{
		// Neither the id nor the bundle is read; the loader comes from CollectArticleLogic without
		// the category or pkg filter.
		return CollectArticleLogic.getInstance().getCollectArticlesLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		if (cursor != null)
		{
			SystemManager.dbgLog(TAG, "cursor != null size > " + cursor.getCount());
			// swapCursor hands the new cursor to the adapter. A null result only logs and leaves
			// the previous rows on screen.
			localListAdapter.swapCursor(cursor);
			setFoooter();
		}
		else
		{
			SystemManager.dbgLog(TAG, "cursor null");
		}
	}

	/**
	 * 判斷是否要加foot
	 */
	private void setFoooter()
	{
		// Posted to the list so the visible positions it reads reflect the layout done after the
		// new cursor arrived.
		readLaterList.post(new Runnable()
		{
			public void run()
			{
				// Example: first visible 0 and last visible 5 give 5. An adapter count of 8 then
				// adds the footer, a count of exactly 5 checks the last row's bottom edge, and a
				// count of 3 removes the footer.
				int numItemsVisible = readLaterList.getLastVisiblePosition() - readLaterList.getFirstVisiblePosition();
				LogUtil.i(TAG, "localListAdapter.getCount() : " + localListAdapter.getCount());
				LogUtil.i(TAG, "numItemsVisible : " + numItemsVisible);

				if (localListAdapter.getCount() > numItemsVisible)
				{
					/* 一頁可秀出的item,小於資料數量,要加footer view */
					if (readLaterList.getFooterViewsCount() == 0)
					{
						LogUtil.i(TAG, "Add list mode footer bottomPaddingView back");
						readLaterList.addFooterView(bottomPaddingView);
					}
				}
				else if (localListAdapter.getCount() == numItemsVisible)
				{
					/*
					 * 剛好只有一頁, 判斷 listview 下緣是否有超過螢幕下緣 有超過才做動作
					 */
					View v = readLaterList.getChildAt(readLaterList.getLastVisiblePosition() - readLaterList.getFirstVisiblePosition());
					// The last visible child is compared with the full display height in pixels. A
					// missing child counts as bottom 0, so no footer is added.
					int bottom = (v == null) ? 0 : v.getBottom();

					DisplayMetrics displaymetrics = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					int height = displaymetrics.heightPixels;

					LogUtil.i(TAG, "bottom : " + bottom);
					LogUtil.i(TAG, "height : " + height);

					// The footer-count check prevents the same footer from being added twice.
					if (bottom > height && readLaterList.getFooterViewsCount() == 0)
					{
						LogUtil.i(TAG, "Add list mode footer bottomPaddingView back");
						readLaterList.addFooterView(bottomPaddingView);
					}
				}
				else
				{
					if (readLaterList.getFooterViewsCount() > 0)
					{
						LogUtil.i(TAG, "remove list mode footer bottomPaddingView");
						readLaterList.removeFooterView(bottomPaddingView);
					}
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		if (localListAdapter != null)
		{
			// Drops the adapter's cursor once the loader's data is no longer valid; the null check
			// covers a reset before onViewCreated created the adapter.
			localListAdapter.swapCursor(null);
		}

	}

	/**
	 * Series popups, book opening and book edit or unsubscribe callbacks only log here; this list
	 * acts on articles.
	 */
	@Override
	public void showSeriesBook(View convertView, View parent, View bookCover, String isbn, OnBookAction.COVER_TYPE type,
			PopupWindow.OnDismissListener listener, boolean editable, int column, int position, AdapterExtraData extraData)
	{
		SystemManager.dbgLog(TAG, "showSeriesBook");
	}

	@Override
	public boolean enableEditMode()
	{
		SystemManager.dbgLog(TAG, "enableEditMode");
		boolean result = false;
		// 檢查是否登入
		if (PersonalLogic.getInstance().isLogin())
		{
			// Editing needs a logged-in user; otherwise nothing changes and false tells the caller
			// the request was refused.
			switchEditMode();
			// 切換為編輯模式的toolbar
			tbf.switchType(ToolBarFragment.TOOLBAR_TYPE.READ_LATER);
			result = true;
		}

		return result;
	}

	@Override
	public void openBookOrInfo(View convertView, String bookId, AdapterExtraData extraData)
	{
		SystemManager.dbgLog(TAG, "openBookOrInfo");
	}

	@Override
	public void openArticleOrInfo(View convertView, String articleId, int articleType, AdapterExtraData extraData)
	{
		SystemManager.dbgLog(TAG, "openArticleOrInfo");
		String userId = SystemManager.getInstance().getCurrentUser();
		// Opens the article for the current user through CollectArticleLogic, tagged with the
		// Collect_Article shelf type.
		CollectArticleLogic.getInstance().openArticle(userId, articleId, articleType,
				BookLogic.BookSelfType.Collect_Article, getActivity());
	}

	@Override
	public void swipeViewDeleteBook(String isbn)
	{
		SystemManager.dbgLog(TAG, "swipeViewDeleteBook");
	}

	@Override
	public void swipeViewDeleteArticle(String articleId, int articleType)
	{
		SystemManager.dbgLog(TAG, "swipeViewDeleteArticle");
		// Without a network the swipe delete does nothing. Otherwise a cancelable dialog stays up
		// until either callback fires.
		if (SystemManager.checkNetWorkState(getActivity()))
		{
			final ProgressDialog mLoadingDialog = new ProgressDialog(getActivity());
			mLoadingDialog.setCancelable(true);
			mLoadingDialog.show();
			final String userId = SystemManager.getInstance().getCurrentUser();
			CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, articleType, getActivity(),
					new CollectArticleLogic.DeleteArticlesListener()
			{
					@Override
					public int getBookLogShelf()
					{
						// Both delete paths in this class report the same shelf value 21.
						return 21;
					}

					@Override
					public void deleteSuccess(String csId, int articleType)
					{
						if (mLoadingDialog.isShowing())
						{
							mLoadingDialog.dismiss();
						}
					}

					@Override
					public void deleteFail(String csId, int articleType)
					{
						if (mLoadingDialog.isShowing())
						{
							mLoadingDialog.dismiss();
						}
					}
			});
		}
	}

	@Override
	public void swipeViewEditBook(String isbn)
	{
		SystemManager.dbgLog(TAG, "swipeViewEditBook");
	}

	@Override
	public void swipeViewUnSubscriptionBook(String bookid)
	{
		SystemManager.dbgLog(TAG, "swipeViewUnSubscriptionBook");
	}

	/* ListView 滑動偵測 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{

	}

	/** ListView 滑動狀態偵測 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// A disabled list is handled like idle. The toolbar comes back, busy mode ends only if a
		// fling set it, and the swipe mode is restored from the edit state.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE || readLaterList.isEnabled() == false)
		{
			showToolbar(true);
			if (isFlinged)
			{
				localListAdapter.setBusy(false);
				isFlinged = false;
			}
			LogUtil.w("onScrollStateChanged", "SCROLL_STATE_IDLE");

			checkSwipeListViewSwipeAble(readLaterList);
		}
		else if (scrollState == OnScrollListener.SCROLL_STATE_FLING)
		{
			// While flinging the adapter is marked busy, and isFlinged remembers to clear that
			// later.
			showToolbar(false);
			localListAdapter.setBusy(true);
			LogUtil.w("onScrollStateChanged", "SCROLL_STATE_FLING");
			isFlinged = true;
		}
		else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
		{
			showToolbar(false);
			// closeAllSwipedListViewItems leaves the mode at LEFT, so NONE must be set after it to
			// block swiping while the finger drags the list.
			closeAllSwipedListViewItems(readLaterList);

			if (isFlinged)
			{
				localListAdapter.setBusy(false);
			}
			isFlinged = false;
			LogUtil.w("onScrollStateChanged", "SCROLL_STATE_TOUCH_SCROLL");
			LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_NONE");
			// Swiping stays off until the next idle state calls checkSwipeListViewSwipeAble.
			readLaterList.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
		}
		else
		{
			LogUtil.w("onScrollStateChanged", "???");
		}
	}
	
	/** 關閉所有 swipe listview 的 item */
	protected void closeAllSwipedListViewItems(SwipeListView swipeListView)
	{
		// Closes the open rows, then re-enables left swipe; callers in edit mode re-apply NONE
		// afterward through checkSwipeListViewSwipeAble.
		if (swipeListView != null)
		{
			swipeListView.closeOpenedItems();
		}

		if (swipeListView != null)
		{
			LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
			swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		}
	}

	/**
	 * 檢查 SwipeListView 滑動刪除要不要啟動
	 * 
	 * @param sl 要設定的 SwipeListView
	 */
	protected void checkSwipeListViewSwipeAble(SwipeListView sl)
	{
		// Edit mode disables swiping entirely, so a checked row cannot also be swiped open;
		// outside it rows swipe left.
		if (isEditMode)
		{
			/* 編輯模式不可刪除 */
			if (sl != null)
			{
				LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_NONE");
				sl.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
			}
		}
		else
		{
			if (sl != null)
			{
				LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
				sl.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
			}
		}
	}

	/**
	 * 設定 tool bar
	 * @param mode 進來的模式為何
	 * @param type 工具列的類型
	 */
	protected void setToolBar(ToolBarFragment.BOOKSHELF_MODE mode, ToolBarFragment.TOOLBAR_TYPE type)
	{
		// The toolbar fragment is created once and reused; each call replaces the container's
		// content with it under ToolBarFragment.TAG.
		if (tbf == null)
		{
			tbf = ToolBarFragment.newInstance(mode, type, pkg, category);
			tbf.setToolBarAction(this);
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.local_toolbar_layout, tbf, ToolBarFragment.TAG);
		ft.commit();
	}

	/**
	 * True from a fling until the next idle or touch scroll, so setBusy(false) is sent only after
	 * a fling set busy.
	 */
	boolean isFlinged = false;
	/** 標記 ToolBar 是顯示還是不顯示 */
	private boolean isShowToolbar = true;

	/**
	 * 調整 ToolBar 的顯示狀態
	 */
	public void showToolbar(boolean isShow)
	{
		MainActivityEx act = ((getActivity() instanceof MainActivityEx) ? (MainActivityEx) getActivity() : null);

		// tbf must already exist (set in onCreateView); before its view is created nothing
		// happens.
		if (act != null && tbf.getView() != null)
		{
			// isShowToolbar stops repeated scroll states from restarting the animation. The
			// toolbar slides by its own height over 100 ms, and the activity header opens or
			// closes with it.
			if (isShow && !isShowToolbar)
			{
				ObjectAnimator.ofFloat(tbf.getView(), "translationY", tbf.getView().getHeight(), 0).setDuration(100)
						.start();

				isShowToolbar = true;

				act.openHeader();
			}
			else if (!isShow && isShowToolbar)
			{
				ObjectAnimator.ofFloat(tbf.getView(), "translationY", 0, tbf.getView().getHeight()).setDuration(100)
						.start();

				isShowToolbar = false;

				act.closeHeader();
			}
		}
	}
	
	/**
	 * 判斷是否是編輯模式
	 */
	public boolean isEditMode()
	{
		return isEditMode;
	}

	/*Tool bar 的按鈕動作--start*/
	@Override
	public void switchToMode(ToolBarFragment.BOOKSHELF_MODE mode)
	{
		
	}

	/** 改變分類 */
	@Override
	public void onCategoryClick(ShePair categoryData)
	{
		// Closes open rows, stores the new category and reloads after the usual delay; the loader
		// itself does not read the category.
		closeAllSwipedListViewItems(readLaterList);
		category = categoryData;
		initLoader();
	}
	
	/** 點擊目錄了.也是要重載資料 */
	@Override
	public void onPkgClick(ShePair pkgData)
	{
		closeAllSwipedListViewItems(readLaterList);
		pkg = pkgData;
		initLoader();
	}

	/** 編輯模式 */
	@Override
	public void switchEditMode()
	{
		/* 編輯模式結束後要把書本清掉，才會所有非反白*/
		chkBookids.clear();
		// The checks are cleared on entering and on leaving edit mode, so no row stays highlighted
		// across a switch.
		closeAllSwipedListViewItems(readLaterList);
		if (isEditMode)
		{
			isEditMode = false;
			tbf.switchType(ToolBarFragment.TOOLBAR_TYPE.NONE);
			((MainActivityEx) getActivity()).switchTitleStatus(false, "");
		}
		else
		{
			isEditMode = true;
			tbf.switchType();
			((MainActivityEx) getActivity()).switchTitleStatus(true, "");
		}
		Log.e("", "設定編輯模式 isEditMode > " + isEditMode);
		localListAdapter.setEditable(isEditMode);
		localListAdapter.notifyDataSetChanged();

		// Runs last so edit mode ends with swiping off, overriding the LEFT set by
		// closeAllSwipedListViewItems above.
		checkSwipeListViewSwipeAble(readLaterList);
	}

	@Override
	public int getChkBookCount()
	{
		return 0;
	}

	@Override
	public void unsubscription()
	{
		
	}

	/** 本地書單編輯模式全選 */
	@Override
	public void selectAll()
	{
		Cursor cursor = localListAdapter.getCursor();
		if (cursor != null)
		{
			// An empty cursor fails moveToFirst, so nothing changes.
			if (cursor.moveToFirst())
			{
				Map<String, Integer> chkTypes = new HashMap<String, Integer>();
				// Acts as a toggle. With 3 rows and 3 checked, everything is unchecked. With 2 of
				// 3 checked, the list is rebuilt with all 3 ids, and their types are stored by
				// article id.
				if (chkBookids.size() != 0 && chkBookids.size() == cursor.getCount())
				{
					chkBookids.clear();
					selectedAll(false);
				}
				else
				{
					int indexArticleId = cursor.getColumnIndex("articleId");
					int indexType = cursor.getColumnIndex("type");
					chkBookids.clear();
					do
					{
						String articleId = cursor.getString(indexArticleId);
						int type = cursor.getInt(indexType);
						chkTypes.put(articleId, type);
						chkBookids.add(articleId);
					}
					while (cursor.moveToNext());

					selectedAll(true);
				}
				// The adapter gets the same list object plus the id-to-type map that
				// showDeleteBook later reads back.
				localListAdapter.setCheckList(chkBookids, chkTypes);
				localListAdapter.notifyDataSetChanged();
			}
		}
	}

	/** 刪除書 */
	@Override
	public void delete()
	{
		// An empty selection shows a toast; without a network nothing happens.
		if (chkBookids.size() > 0)
		{
			if (SystemManager.checkNetWorkState(getActivity()))
			{
				showDeleteBook();
			}
		}
		else
		{
			Toast.makeText(getActivity(), "請勾選要刪除的文章", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Per-batch counters, reset by showDeleteBook and updated from the delete callbacks.
	 */
	int deleteSuccess;
	int deleteFail;

	private void showDeleteBook()
	{
		deleteSuccess = 0;
		deleteFail = 0;
		// The total is captured before the request starts, so callbacks compare against the batch
		// size as it was sent.
		final int deleteTotalCount = chkBookids.size();
		final ProgressDialog mLoadingDialog = new ProgressDialog(getActivity());
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setMessage("檔案刪除中,請稍候");
		mLoadingDialog.show();

		// Builds a type list parallel to chkBookids, looking each id up in the adapter's map,
		// because the removal call takes ids and types as matching lists.
		Map<String, Integer> chkTypes = localListAdapter.getChkTypes();
		List<Integer> articleTypes = new ArrayList<Integer>();
		for (int i = 0; i < chkBookids.size(); i++)
		{
			articleTypes.add(chkTypes.get(chkBookids.get(i)));
		}

		String userId = SystemManager.getInstance().getCurrentUser();
		CollectArticleLogic.getInstance().removeCollerctArticle(userId, chkBookids, articleTypes, getActivity(),
				new CollectArticleLogic.DeleteArticlesListener()
		{
				@Override
				public int getBookLogShelf()
				{
					return 21;
				}

				@Override
				public void deleteSuccess(String bookid, int articleType)
				{
					deleteSuccess++;
					// The batch finishes when successes plus failures reach the total. For
					// example, with 3 ids, 2 successes and 1 failure end it on the third callback,
					// whatever its outcome.
					if (deleteSuccess + deleteFail >= deleteTotalCount)
					{

						deleteBookFinish();
						if (mLoadingDialog.isShowing())
						{
							mLoadingDialog.dismiss();
						}
					}
				}

				@Override
				public void deleteFail(String bookid, int articleType)
				{
					deleteFail++;
					if (deleteSuccess + deleteFail >= deleteTotalCount)
					{
						deleteBookFinish();
						if (mLoadingDialog.isShowing())
						{
							mLoadingDialog.dismiss();
						}
					}
				}
		});
	}

	/** 刪除完成,要關閉選編模式 */
	private void deleteBookFinish()
	{
		// Skipped once the fragment has no activity; otherwise the mode change runs on the UI
		// thread regardless of the callback's thread.
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Only leaves edit mode if still in it, so a batch finishing after the user
					// already exited does not switch it back on.
					if (isEditMode)
					{
						switchEditMode();
						tbf.switchType(ToolBarFragment.TOOLBAR_TYPE.NONE);
					}
				}
			});
		}
	}

	@Override
	public void setCategory()
	{
		
	}
	/*Tool bar 的按鈕動作--end*/

	@Override
	public void selectedAll(boolean isAllChecked)
	{
		((MainActivityEx) getActivity()).setSelectAllStatus(isAllChecked);

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
