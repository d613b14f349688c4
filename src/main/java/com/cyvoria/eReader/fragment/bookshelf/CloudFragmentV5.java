/*
 * Shows the books in the user's selected package as a list, with a strip of category tabs above
 * it. Loading runs through a loader chain: a category loader fills the tabs, `refreshTabView`
 * picks a category, and `onChangeCategory` sets `categoryId`. `restartBookLoader` then picks the
 * adapter and loader for that category, and `onLoadFinished` swaps the cursor in and toggles the
 * empty view. Network syncs are requested through `SyncDataLogic`. Their completion comes back as
 * bus events or broadcasts, which restart the loaders. Nearly all UI work is posted to `mHandler`,
 * so it runs after the current call returns, in posting order.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.CloudBookWaterfallAdapter;
import com.cyvoria.eReader.adapter.SubscribeShelfWaterfallAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendBook;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fragment acts as the loader callback for all four loader ids, as the book-click listener for
 * the cloud adapter and as the click listener for the "all categories" button.
 */
public class CloudFragmentV5 extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, CloudBookWaterfallAdapter.CloudBookListener, View.OnClickListener {
	/**
	 * Loader ids shared by `onCreateLoader`, `onLoadFinished` and `onLoaderReset`; each maps to a
	 * different cursor query.
	 */
	public final static int ID_BOOK_CLOUD = 0;
	public final static int ID_CATEGORY_CLOUD = 1;
	public final static int ID_BOOK_RECOMMEND = 2;
	public final static int ID_SUBSCRIBE = 3;
	protected View rootView;
	protected RelativeLayout emptyView;
	protected RelativeLayout subscribeEmptyView;
	protected ListView bookListV;
	protected View bookListHeaderView;
	protected View bookListTopDivider;
	private ShelfCategoryListLayoutV5 categoryListLayout;
	/**
	 * The category the list currently shows. It is null until `refreshTabView` or the user chooses
	 * one, and `refreshFilter` resets it to null.
	 */
	protected String categoryId;
	/**
	 * Last selected package read from preferences. `first` is the package id passed to all the
	 * `isTrialPkg`, `isBuyPkg` and `isFictionPkg` checks.
	 */
	protected ShePair pkg;
	/**
	 * Time of the last accepted book tap, shared by both adapters' listeners. For example, taps at
	 * 1000 ms and 1300 ms: 300 < 500, so the second is dropped.
	 */
	protected long startTime = 0;
	protected CloudBookWaterfallAdapter mAdapter;
	protected SubscribeShelfWaterfallAdapter mSubscribeAdapter;
	protected OnFragmentAction onFragmentAction;
	protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
	/**
	 * First visible list position saved before a subscribe or unsubscribe request; -1 means
	 * nothing to restore. `onLoadFinished` restores it once, then resets it to -1.
	 */
	private int keepPosIndex;
	private int keepPosTop;
	private Handler mHandler;
	/**
	 * Tag in the range 1 to 9999 attached to this fragment's book-list requests, so
	 * `onGetBookListDone` can skip results fetched for other views.
	 */
	private int randomViewID = 0;
	/**
	 * Counts the 5-second retries in `initData` while the package id is still "-2"; capped at 5.
	 */
	private int initFailCount = 0;
	private String mSelectID;
	/**
	 * Non-null while the 18+ password dialog is up, which stops a second dialog opening on
	 * repeated category changes.
	 */
	private KollectDialogFragment passwordDialog;
	protected ImageView shelfLoadingView;
	private Dialog check18XDialog;

	private ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<BookShelfTabItem>();
	private ImageView imgCategoryAll;
	private ImageView imgCategoryShadow;
	private RelativeLayout rlcategoryListLayout;
	/**
	 * Tickets returned by `buyOrJoinOrSubscribe`, compared with the ticket in each broadcast so
	 * only replies to this fragment's own requests are handled.
	 */
	private long deleteTicket;
	private long orderTicket;

	public static CloudFragmentV5 newInstance() {
		CloudFragmentV5 fragment = new CloudFragmentV5();
		return fragment;
	}

	public CloudFragmentV5() {
		super();
		// Start with no scroll position to restore.
		keepPosIndex = -1;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails fast when the host activity does not implement `OnFragmentAction`,
		// instead of failing later on use.
		try {
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString() + " must implement OnFragmentAction");
		}
		// Registers the bus subscribers (`@Subscribe` methods) for the whole attached lifetime;
		// `onDetach` unregisters them.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDetach() {
		BusProvider.getInstance().unregister(this);
		super.onDetach();
		onFragmentAction = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_cloud_5, container, false);
		mHandler = new Handler();
		// `Math.random()` * 9999 + 1 lies in [1, 10000), so the cast gives 1 to 9999.
		randomViewID = (int) (Math.random() * 9999 + 1);
		// `findView` must run before `init`, because `init` uses `rootView` children and
		// `bookListV`.
		findView();
		init();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The three receivers are registered here and removed in `onStop`, so ticket and
		// swipe-refresh broadcasts are only handled while the fragment is started.
		IntentFilter deleteFilter =
				new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteFilter);
		IntentFilter orderFilter =
				new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderFilter);
		IntentFilter refreshFilter = new IntentFilter("action_swipe_refresh_start");
		CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, refreshFilter);
		if (imgCategoryAll != null)
			imgCategoryAll.setOnClickListener(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
		CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
		CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
		if (imgCategoryAll != null)
			imgCategoryAll.setOnClickListener(null);
	}

	private void findView() {
		// `findView` adds `bookListTopDivider` as the list's first header, so the list later holds
		// either one header or two.
		bookListV = (ListView) rootView.findViewById(R.id.book_listV);
		emptyView = (RelativeLayout) rootView.findViewById(R.id.book_empty_layout);
		subscribeEmptyView = (RelativeLayout) rootView.findViewById(R.id.follow_book_empty_layout);
		shelfLoadingView = (ImageView) rootView.findViewById(R.id.book_shelf_loading);
		rlcategoryListLayout = (RelativeLayout) rootView.findViewById(R.id.rl_category_list_layout);
		imgCategoryAll = (ImageView) rootView.findViewById(R.id.img_category_all);
		imgCategoryShadow = (ImageView) rootView.findViewById(R.id.img_category_shadow);

		// Spacer the height of the tab strip. `refreshListHeaderView` adds it only for non-trial
		// packages, which show tabs.
		bookListHeaderView = new View(getActivity());
		bookListHeaderView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.recycle_tab_height)));

		bookListTopDivider = new View(getActivity());
		bookListTopDivider
				.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
						(int) getResources().getDimension(R.dimen.cloud_list_horizontal_divider_height)));
		bookListV.addHeaderView(bookListTopDivider);
		// Starts in the empty/loading state until a loader delivers rows.
		showEmptyView();
	}

	private void init() {
		// Both adapters start with no cursor. `restartBookLoader` later decides which one is
		// attached to the list.
		mAdapter = new CloudBookWaterfallAdapter(getActivity(), null, 0);
		mAdapter.setCloudBookListener(this);
		mSubscribeAdapter = new SubscribeShelfWaterfallAdapter(getActivity(), null);
		mSubscribeAdapter.setSubscribeClickListener(mSubscribeClickListener);
		initCategoryList();
		initData();
	}

	private void initData() {
		// When the stored package id is "-2", loading is retried every 5 s up to five times (about
		// 25 s), then abandoned. Any other id resets the counter and starts loading.
		pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
		if (!pkg.first.equals("-2")) {
			initFailCount = 0;
			refreshListHeaderView();
			// Trial packages have no category tabs and go straight to the recommend loader. Other
			// packages load categories first, and the book loader follows from `refreshTabView`.
			if (isTrialPkg(pkg.first)) {
				restartBookLoader();
			} else {
				restartCategoryLoader();
			}
		} else if (initFailCount < 5) {
			initFailCount = initFailCount + 1;
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					initData();
				}
			}, 5000);
		}
	}

	/**
	 * Posted so the restart runs after the current UI work. `isAdded` avoids using the loader
	 * manager once the fragment has left its activity.
	 */
	private void restartCategoryLoader() {
		mHandler.post(new Runnable() {
			public void run() {
				if (isAdded()) {
					getLoaderManager().restartLoader(ID_CATEGORY_CLOUD, null, CloudFragmentV5.this);
				}
			}
		});
	}

	/**
	 * Picks the adapter and loader for the current state. Trial packages use the recommend loader,
	 * a subscribe category uses `mSubscribeAdapter` with `ID_SUBSCRIBE`, and anything else uses
	 * the cloud loader. Each branch clears the adapter it does not use, so only one adapter holds
	 * a cursor.
	 */
	private void restartBookLoader() {
		mHandler.post(new Runnable() {
			public void run() {
				if (isAdded()) {
					if (isTrialPkg(pkg.first)) {
						mSubscribeAdapter.swapCursor(null);
						// The adapter is only re-set when it differs, which avoids resetting the
						// list's scroll position on every reload.
						if (!(bookListV.getAdapter() instanceof CloudBookWaterfallAdapter))
							bookListV.setAdapter(mAdapter);
						getLoaderManager().restartLoader(ID_BOOK_RECOMMEND, null, CloudFragmentV5.this);
					} else if (BookDBManager.isSubscribeCategory(categoryId)) {
						mAdapter.swapCursor(null);
						if (!(bookListV.getAdapter() instanceof SubscribeShelfWaterfallAdapter))
							bookListV.setAdapter(mSubscribeAdapter);
						getLoaderManager().restartLoader(ID_SUBSCRIBE, null, CloudFragmentV5.this);
					} else {
						mSubscribeAdapter.swapCursor(null);
						if (!(bookListV.getAdapter() instanceof CloudBookWaterfallAdapter))
							bookListV.setAdapter(mAdapter);
						Bundle bundle = new Bundle();
						boolean isBuyRecommend = isRecommendToBuyCategory();
						// A non-buy-recommend category with no id has nothing to query, so the
						// list is just emptied.
						if (!isBuyRecommend && categoryId == null) {
							mAdapter.swapCursor(null);
							return;
						}
						// `onCreateLoader` reads this flag to choose the buy-recommend query over
						// the per-category query.
						bundle.putBoolean("isBuyRecommend", isBuyRecommend);
						getLoaderManager().restartLoader(ID_BOOK_CLOUD, bundle, CloudFragmentV5.this);
					}
				}
			}
		});
	}

	/**
	 * Reloads the shelf after a 2-second delay, using the same trial versus cloud choice as
	 * `restartBookLoader` but without switching adapters or handling subscribe categories.
	 */
	public void updateBookShelfStatus() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isAdded()) {
					if (isTrialPkg(pkg.first)) {
						getLoaderManager().restartLoader(ID_BOOK_RECOMMEND, null, CloudFragmentV5.this);
					} else {
						Bundle bundle = new Bundle();
						boolean isBuyRecommend = isRecommendToBuyCategory();
						if (!isBuyRecommend && categoryId == null)
							return;
						bundle.putBoolean("isBuyRecommend", isBuyRecommend);
						getLoaderManager().restartLoader(ID_BOOK_CLOUD, bundle, CloudFragmentV5.this);
					}
				}
			}
		}, 2000);
	}

	/* CloudBookWaterfallAdapter.CloudBookListener */
	@Override
	public void onOpenBookInfo(CursorAdapter adapter, String isbnId, AdapterExtraData data) {
		// `elapsedRealtime` is used rather than wall-clock time, so changing the device clock
		// cannot defeat the 500 ms debounce.
		long nowTime = SystemClock.elapsedRealtime();
		if (nowTime - startTime < PREVENT_DUPLICATE_CLICK_TIME)
			return;
		startTime = nowTime;

		// Trial packages always open the recommend-book info page; other packages go through
		// `showBookInfoPage`, which also handles series books.
		if (isTrialPkg(pkg.first)) {
			try {
				BookShelfLogic.getInstance().openBookInfo(isbnId, getActivity(), BookLogic.BookSelfType.Recommend_Book,
						"", "", getString(R.string.category_trial));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			showBookInfoPage(isbnId, data);
		}
	}

	private void showBookInfoPage(String isbnId, AdapterExtraData data) {
		String pkgId;
		// The package is read fresh from preferences here rather than from the `pkg` field.
		ShePair pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
		if (pkg != null)
			pkgId = pkg.first;
		else
			pkgId = "-1";
		// Single, non-series books, and any book in a trial package, open directly through
		// `openBookOrInfo`. Series or multiple books open the series activity below.
		if (!data.isSeriesBook && !data.isMultipleBook || isTrialPkg(pkg.first)) {
			BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
			String gaCategory = "";
			// Buy packages are tagged with the Buy shelf type. Every other package counts as
			// Cloud, with a fiction or normal analytics category.
			if (isBuyPkg(pkgId)) {
				bookSelfType = BookLogic.BookSelfType.Buy;
				gaCategory = getString(R.string.category_buy);
			} else {
				bookSelfType = BookLogic.BookSelfType.Cloud;
				if (isFictionPkg(pkgId)) {
					gaCategory = getString(R.string.category_fictionpkg);
				} else {
					gaCategory = getString(R.string.category_normalpkg);
				}
			}

			BookShelfLogic.getInstance().openBookOrInfo(isbnId, getActivity(), bookSelfType,
					data.isMultipleBook, pkgId, categoryId, gaCategory);
		} else {
			Intent intent = new Intent();
			Bundle args = new Bundle();
			args.putString("SeriesBookInfoDisplayType",
					SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
			args.putString("isbn_id", data.isbn);
			// A subscribe category is passed on as "-1", so the series page does not receive the
			// subscribe id as a real category.
			args.putString("categoryId",
					BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
			args.putString("pkgId", pkgId);
			args.putBoolean("is_18X", data.is18X);
			BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
			if (isBuyPkg(pkgId))
				bookSelfType = BookLogic.BookSelfType.Buy;
			args.putString("BookSelfType", bookSelfType.toString());

			if (isBuyPkg(pkgId)) {
				args.putString("ga_tag_category", getString(R.string.category_buy));
			} else if (isFictionPkg(pkgId)) {
				args.putString("ga_tag_category", getString(R.string.category_fictionpkg));
			} else {
				args.putString("ga_tag_category", getString(R.string.category_normalpkg));
			}

			intent.putExtras(args);
			intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
			getActivity().startActivity(intent);
			// Runs after `startActivity` so the new screen slides in from the right.
			getActivity().overridePendingTransition(R.anim.slide_in_right, 0);

		}
	}

	@Override
	public void onClickSubscription(String isbnId) {
		// Logged-in experience accounts cannot follow books; they get a toast and nothing is sent.
		if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
			FragmentActivity activity = getActivity();
			if (activity instanceof MainActivityV5) {
				((MainActivityV5) activity)
						.showToast(getResources().getString(R.string.experience_toast_no_favorite));
			}
			return;
		}

		if (SystemManager.checkNetWorkState(getActivity())) {
			BookInfo bookInfo = BookLogic.getInstance()
					.getBookInfo(SystemManager.getInstance().getCurrentUser(), isbnId);
			// Only books with order type 1 can be followed here; any other type sends the user to
			// the book store.
			if (bookInfo.getOrderType() != 1) {
				SystemManager.getInstance().gotoBookStore(getActivity());
				return;
			}

			// `checkBooOrder` decides the direction. When it is true the request carries `true`
			// and its ticket goes to `deleteTicket`, which `deleteReceiver` matches. Otherwise the
			// ticket goes to `orderTicket` for `orderReceiver`.
			boolean isJoin = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN(), isbnId);
			String label = "加入追蹤";
			if (isJoin)
				label = "取消追蹤";
			// The logged button label reflects the direction chosen above.
			BookLogManager.getInstance().saveLogBtn("追蹤書籍", label);
			if (isJoin) {
				BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), isbnId,
						bookInfo.getBook_name(), bookInfo.getBook_ISBN(), pkg.first, false, true,
						bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {

					@Override
					public void onReceivedTicket(long ticket) {
						deleteTicket = ticket;
					}
				});
			} else {
				BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), isbnId,
						bookInfo.getBook_name(), bookInfo.getBook_ISBN(), pkg.first, false, false,
						bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {

					@Override
					public void onReceivedTicket(long ticket) {
						orderTicket = ticket;
					}
				});
			}
			// Saves the scroll position so the reload triggered by the reply broadcast can return
			// to the same spot. A top of 0 is used when no child is laid out.
			keepPosIndex = bookListV.getFirstVisiblePosition();
			View v = bookListV.getChildAt(0);
			keepPosTop = (v == null) ? 0 : v.getTop();
		}
	}

	private void initCategoryList() {
		categoryListLayout =
				(ShelfCategoryListLayoutV5) rootView.findViewById(R.id.category_list_layout);
		// Hands the list to the tab layout, which forwards the list's and tabs' scroll callbacks
		// to the listener below.
		categoryListLayout.setHasParentContainer(true);
		categoryListLayout.setListView(bookListV);
		categoryListLayout.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Marks the adapter busy during touch scrolls and flings and idle when scrolling
				// stops, which the adapter can use to defer heavy work.
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						mAdapter.setBusy(false);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						mAdapter.setBusy(true);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						mAdapter.setBusy(true);
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (getActivity() instanceof MainActivityV5) {
					MainActivityV5 activity = (MainActivityV5) getActivity();
					// Pull-to-refresh is allowed only while the first list row is at the top, so a
					// downward swipe mid-list scrolls instead of refreshing.
					MainActivityV5.setRefreshEnable(firstVisibleItem == 0);
				}
			}

			@Override
			public void onClickTab(String categoryId) {
				// Tapping the tab already shown scrolls the list to the top instead of reloading.
				if (categoryId.equals(CloudFragmentV5.this.categoryId)) {
					listScrollToTop();
				}
			}

			@Override
			public void onViewPagerPageSelected(String categoryId, String categoryName,
					int position) {
				// The position of the category shown before the swipe is passed along, so a
				// declined 18+ prompt can move the tabs back to it.
				onChangeCategory(categoryId, getCategoryPosition(CloudFragmentV5.this.categoryId));
			}

			@Override
			public void onViewPagerPageScrollStateChanged(int state) {

			}

			@Override
			public void onViewPagerPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onTabScrolled(RecyclerView recyclerView, int dx, int dy) {

			}

			@Override
			public void onTabScrollStateChanged(RecyclerView recyclerView, int newState) {
				switch (newState) {
					case RecyclerView.SCROLL_STATE_IDLE:
						// The shadow over the tab strip shows only while the strip is dragged or
						// settling.
						imgCategoryShadow.setVisibility(View.GONE);

						break;
					case RecyclerView.SCROLL_STATE_DRAGGING:
					case RecyclerView.SCROLL_STATE_SETTLING:
						imgCategoryShadow.setVisibility(View.VISIBLE);
						break;
				}
			}
		});
	}

	/**
	 * Resets the list to the empty/loading state. The adapter is detached before its cursor is
	 * cleared and then reattached.
	 */
	private void clearBookList() {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					showEmptyView();
					bookListV.setVisibility(View.GONE);
					bookListV.setAdapter(null);
					mAdapter.swapCursor(null);
					bookListV.setAdapter(mAdapter);
				}
			});
		}
	}

	/**
	 * Debounce state for `onChangeCategory`: the same category requested again within 1500 ms is
	 * ignored. For example, "A" at t=0 and "A" at t=1200 drops the second call, while "B" at
	 * t=1200 is handled.
	 */
	long lastChangeTime = 0;
	String lastCategoryId = "";

	/**
	 * Applies a category change for non-trial packages. 18+ categories pass through a password
	 * dialog when a password is stored, or through a one-time age alert otherwise. Subscribe and
	 * suggest categories start their own syncs, and every other category requests its book list.
	 */
	private void onChangeCategory(final String categoryId, final int previousPosition) {
		if (pkg != null && isTrialPkg(pkg.first))
			return;
		long nowTime = System.currentTimeMillis();
		if (nowTime - lastChangeTime < 1500
				&& lastCategoryId.equals(categoryId)) {
			return;
		}
		lastChangeTime = nowTime;
		lastCategoryId = categoryId;
		if (getActivity() instanceof MainActivityV5) {
			MainActivityV5 activity = (MainActivityV5) getActivity();
			// Stops any running refresh spinner, since the reload that follows belongs to a
			// different category.
			MainActivityV5.setRefreshing(false);
		}
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					listScrollToTop();
					if (BookDBManager.is18xCategoryOrIsbn(categoryId)) {
						// Synchronizing on the fragment together with the dialog-reference checks
						// keeps two posted changes from opening two 18+ prompts.
						synchronized (CloudFragmentV5.this) {
							if (UserPreferencesManager.getInstance().get18ProtectMiMa()
									.length() > 0) {
								if (passwordDialog != null) {
									return;
								}
								passwordDialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME,
										R.style.KollectDialog);
								final KollectDialogFragment dialogFragment = passwordDialog;
								dialogFragment.setTitle(getString(R.string.check_18x_password_dlg_title));
								LayoutInflater inflater = (LayoutInflater) getActivity()
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View inflaterView = inflater.inflate(R.layout.subview_input_password_v5, null, false);
								final EditText edPass = (EditText) inflaterView
										.findViewById(R.id.ed_pass_for_check);
								final TextView txMsg = (TextView) inflaterView
										.findViewById(R.id.tx_checkpass_err_message);
								final Button btnFocus = (Button) inflaterView
										.findViewById(R.id.btn_get_focus);
								// Focusing the field or typing clears the wrong-password state,
								// hiding the message and restoring the dark text colour.
								edPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
									@Override
									public void onFocusChange(View v, boolean hasFocus) {
										if (hasFocus) {
											if (txMsg.getVisibility() == View.VISIBLE) {
												txMsg.setVisibility(View.INVISIBLE);
												edPass.setTextColor(Color.parseColor("#333333"));
											}
										}
									}
								});
								edPass.addTextChangedListener(new TextWatcher() {

									@Override
									public void onTextChanged(CharSequence s, int start, int before, int count) {
										if (edPass.getText().length() > 0) {
											txMsg.setVisibility(View.INVISIBLE);
											edPass.setTextColor(Color.parseColor("#333333"));
										}
									}

									@Override
									public void beforeTextChanged(CharSequence s, int start, int count, int after) {
									}

									@Override
									public void afterTextChanged(Editable s) {
									}
								});
								dialogFragment.setView(inflaterView);
								dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Cancel moves the tabs back to the previous category.
										// `categoryId` stays unchanged, so the reload shows the
										// old category again.
										dialogFragment.dismiss();
										passwordDialog = null;
										categoryListLayout.setTabListPosition(previousPosition);
										restartBookLoader();
										getCurCategoryBookList();
									}
								});

								dialogFragment.setRightButton(getString(R.string.reader_button_ok),
										new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Moves focus to a hidden button, which hides the error
										// message's focus trigger before the entered text is
										// checked.
										edPass.clearFocus();
										btnFocus.setFocusable(true);
										btnFocus.requestFocusFromTouch();
										String pass = edPass.getText().toString();
										// An empty entry is ignored and the dialog stays open.
										if (pass.length() == 0)
											return;
										// Only an exact match with the stored password switches
										// the category. A mismatch turns the text red and shows
										// the error message.
										if (pass.equals(UserPreferencesManager.getInstance().get18ProtectMiMa())) {
											dialogFragment.dismiss();
											passwordDialog = null;
											CloudFragmentV5.this.categoryId = categoryId;
											restartBookLoader();
											getCurCategoryBookList();
										} else {
											edPass.setTextColor(Color.parseColor("#B01D00"));
											txMsg.setVisibility(View.VISIBLE);
										}
									}
								});
								// The dialog cannot be dismissed by back or an outside tap, so one
								// of the two buttons always clears `passwordDialog`.
								dialogFragment.setCancelable(false);
								dialogFragment.show(getChildFragmentManager(),
										KollectDialogFragment.class.getSimpleName());
							} else {
								if (check18XDialog != null) {
									return;
								}

								// The age alert appears only while the stored 18+ flag is false.
								// Accepting it sets the flag, so later 18+ categories load
								// straight away.
								if (!UserPreferencesManager.getInstance().get18Alert()) {
									Dialog dialog = new CustomAlertDialogBuilder(
											getActivity(),
											R.style.ShelfBookInfoDialog,
											getString(R.string.kbook_alert) + "\n\n"
													+ getResources().getString(R.string.is_18_alert),
											getResources().getString(R.string.no_18),
											getResources().getString(R.string.is_18),
											new CustomAlertDialogBuilder.CustomAlertDialogListener() {

												@Override
												public void onRightBtnOnClick() {
													UserPreferencesManager.getInstance().is18Alert(true);
													CloudFragmentV5.this.categoryId = categoryId;
													restartBookLoader();
													getCurCategoryBookList();
													check18XDialog = null;
												}

												@Override
												public void onLeftBtnOnClick() {
													// Declining stores false, so the alert is shown
													// again next time, and the tabs return to the
													// previous category.
													UserPreferencesManager.getInstance().is18Alert(false);
													categoryListLayout.setTabListPosition(previousPosition);
													restartBookLoader();
													getCurCategoryBookList();
													check18XDialog = null;
												}
											});
									dialog.setCancelable(false);
									check18XDialog = dialog;
									dialog.show();
								} else {
									CloudFragmentV5.this.categoryId = categoryId;
									restartBookLoader();
									getCurCategoryBookList();
								}
							}
						}
					} else if (BookDBManager.isSubscribeCategory(categoryId)) {
						// Each branch sets `categoryId` before `restartBookLoader`, because the
						// posted runnable reads it to pick the loader.
						CloudFragmentV5.this.categoryId = categoryId;
						restartBookLoader();
						getSubscribeList();
					} else if (BookDBManager.isSuggestBookCategory(categoryId)) {
						CloudFragmentV5.this.categoryId = categoryId;
						restartBookLoader();
						getSuggestBooks(pkg.first, categoryId);
					} else {
						CloudFragmentV5.this.categoryId = categoryId;
						restartBookLoader();
						getCurCategoryBookList();
					}

					// Remembers the requested category for this package, which `refreshTabView`
					// will reselect, and drops any saved scroll position.
					UserPreferencesManager.getInstance()
							.setCloudLastSelectedTypeId(pkg.first, categoryId);
					keepPosIndex = -1;
				}
			});
		}
	}

	/**
	 * Returns the tab index of the given category id, or 0 when the id is null, unknown or the tab
	 * list is missing.
	 */
	private int getCategoryPosition(String id) {
		List<BookShelfTabItem> items = categoryListLayout.getItems();
		if (items != null && id != null) {
			for (int i = 0; i < items.size(); i++) {
				if (id.equals(items.get(i).typeId))
					return i;
			}
		}
		return 0;
	}

	private void getCurCategoryBookList() {
		if (isRecommendToBuyCategory()) {
			getBuyRecommendBookList();
		} else {
			getCommonBookList(categoryId);
		}
	}

	private void getCommonBookList(String categoryId) {
		// `randomViewID` tags the request so `onGetBookListDone` can tell this fragment's results
		// from other views'.
		SyncDataLogic.getInstance().getBookListV5(pkg.first, categoryId, "" + randomViewID);
	}

	private void getBuyRecommendBookList() {
		SyncDataLogic.getInstance().getBuyRecommendV5();
	}

	private void getRecommendBookList() {
		SyncDataLogic.getInstance().getRecommendBookV5();
	}

	private void getSubscribeList() {
		SyncDataLogic.getInstance().syncSubscriptionV5();
	}


	private void getSuggestBooks(String pkgId, String categoryId) {
		SyncDataLogic.getInstance().getSuggestBooks(pkgId, categoryId);
	}

	/* LoaderCallbacks<Cursor> */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Falls back to package "0" when no package is set. Fiction packages query by the current
		// category; other packages pass "-1" for that argument.
		String pkgId = pkg != null ? pkg.first : "0";
		String categoryIdForFiction = "-1";
		if (isFictionPkg(pkgId)) {
			categoryIdForFiction = categoryId;
		}
		if (mAdapter != null) {
			// Stamps the adapter with the category the loader is created for. `onLoadFinished`
			// compares against this stamp and skips results whose category no longer matches.
			mAdapter.setCurrentCategoryId(categoryId);
		}
		Loader<Cursor> cursorLoader = null;
		switch (id) {
			case ID_BOOK_CLOUD: {
				if (bundle.getBoolean("isBuyRecommend", false)) {
					cursorLoader = BookShelfLogic.getInstance().getBuyRecommendLoader();
				} else if (categoryId != null) {
					cursorLoader = BookShelfLogic.getInstance()
							.getCloudContentExLoader(categoryId, pkgId, categoryIdForFiction);
				} else {
					// With no category yet there is nothing to query; clearing the adapter keeps
					// stale books from staying on screen. The loader is null, so the restarts
					// above skip it while there is no category.
					mAdapter.swapCursor(null);
				}
				break;
			}
			case ID_CATEGORY_CLOUD: {
				cursorLoader = BookShelfLogic.getInstance().getPkgCagegoryLoader(pkgId);
				break;
			}
			case ID_BOOK_RECOMMEND: {
				// Yields no loader unless the package is a trial package.
				if (isTrialPkg(pkgId))
					cursorLoader = BookShelfLogic.getInstance().getRecommendBookLoader();
				break;
			}
			case ID_SUBSCRIBE: {
				// The subscribe loader reads the current user's followed books, filtered by the
				// local-only preference.
				boolean isOnlyShowInLocal = PersonalLogic.getInstance().getLastLocalUnDownload();
				String userId = SystemManager.getInstance().getCurrentUser();
				cursorLoader = BookShelfLogic.getInstance().getTrackBookLoader(userId, isOnlyShowInLocal,
						"-1", "-1", "0");
				break;
			}
			default:
				break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		String pkgId = pkg != null ? pkg.first : "0";
		int id = loader.getId();
		switch (id) {
			case ID_BOOK_CLOUD: {
				// Cloud results are applied only for a real, non-subscribe category in a non-trial
				// package, so a late cursor cannot overwrite another mode's list.
				if (categoryId != null && !BookDBManager.isSubscribeCategory(categoryId)
						&& !isTrialPkg(pkgId)) {
					if (bookListV != null) {
						// An empty or null cursor hides the list and shows the empty/loading view;
						// any rows show the list.
						if (cursor != null && cursor.getCount() > 0) {
							hideEmptyView();
							bookListV.setVisibility(View.VISIBLE);
						} else {
							showEmptyView();
							bookListV.setVisibility(View.INVISIBLE);
						}
					}
					if (cursor != null && !cursor.isClosed()
							&& categoryId.equals(mAdapter.getCurrentCategoryId())) {
						if (isRecommendToBuyCategory()) {
							mAdapter.setCloudBookDataType(CloudBookWaterfallAdapter.CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND);
							mAdapter.swapCursor(cursor, isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));
						} else {
							mAdapter.setCloudBookDataType(CloudBookWaterfallAdapter.CLOUD_BOOK_DATA_TYPE.NORMAL);
							mAdapter.swapCursor(cursor, isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));
						}
						// Restores the position saved in `onClickSubscription` once, after the
						// post-subscription reload.
						if (keepPosIndex != -1) {
							bookListV.setSelectionFromTop(keepPosIndex, keepPosTop);
							keepPosIndex = -1;
						}
					}
				}
				// The refresh spinner stops whether or not the cursor was applied.
				if (getActivity() instanceof MainActivityV5) {
					MainActivityV5 activity = (MainActivityV5) getActivity();
					MainActivityV5.setRefreshing(false);
				}
				break;
			}
			case ID_BOOK_RECOMMEND: {
				if (isTrialPkg(pkgId)) {
					if (bookListV != null) {
						if (cursor != null && cursor.getCount() > 0) {
							hideEmptyView();
							bookListV.setVisibility(View.VISIBLE);
						} else {
							showEmptyView();
							bookListV.setVisibility(View.INVISIBLE);
						}
					}
					if (cursor != null && !cursor.isClosed() && mAdapter != null) {
						mAdapter.setCloudBookDataType(CloudBookWaterfallAdapter.CLOUD_BOOK_DATA_TYPE.RECOMMEND);
						mAdapter.swapCursor(cursor, isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));
					}
				}
				if (getActivity() instanceof MainActivityV5) {
					MainActivityV5 activity = (MainActivityV5) getActivity();
					MainActivityV5.setRefreshing(false);
				}
				break;
			}
			case ID_CATEGORY_CLOUD: {
				if (cursor != null && !cursor.isClosed()) {
					// Category rows rebuild the tab strip, which may in turn select a category and
					// start the book loader.
					refreshTabView(cursor);
				}
				break;
			}
			case ID_SUBSCRIBE: {
				// The subscribe cursor goes to `mSubscribeAdapter`, but the freshness check still
				// uses the category stamped on `mAdapter` in `onCreateLoader`.
				if (BookDBManager.isSubscribeCategory(categoryId)) {
					if (bookListV != null) {
						if (cursor != null && cursor.getCount() > 0) {
							hideEmptyView();
							bookListV.setVisibility(View.VISIBLE);
						} else {
							showEmptyView();
							bookListV.setVisibility(View.INVISIBLE);
						}
					}
					if (cursor != null && !cursor.isClosed()
							&& categoryId.equals(mAdapter.getCurrentCategoryId())) {
						mSubscribeAdapter.swapCursor(cursor);
					}

				}
				if (getActivity() instanceof MainActivityV5) {
					MainActivityV5 activity = (MainActivityV5) getActivity();
					MainActivityV5.setRefreshing(false);
				}
				break;
			}
			default:
				break;
		}
		// Once the inherited `isAllCallbackRemoved` flag is set, all four loaders are destroyed
		// after delivering, so none keeps querying.
		if (isAllCallbackRemoved) {
			getLoaderManager().destroyLoader(ID_BOOK_CLOUD);
			getLoaderManager().destroyLoader(ID_BOOK_RECOMMEND);
			getLoaderManager().destroyLoader(ID_CATEGORY_CLOUD);
			getLoaderManager().destroyLoader(ID_SUBSCRIBE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		String pkgId = pkg != null ? pkg.first : "0";
		int id = loader.getId();
		// On reset the adapter fed by that loader drops its cursor, so it holds no reference to a
		// cursor the loader is closing.
		switch (id) {
			case ID_BOOK_CLOUD:
			case ID_BOOK_RECOMMEND:
				if (mAdapter != null)
					mAdapter.swapCursor(null, isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));
				break;
			case ID_SUBSCRIBE:
				if (mSubscribeAdapter != null)
					mSubscribeAdapter.swapCursor(null);
				break;
			case ID_CATEGORY_CLOUD:
				break;
			default:
				break;
		}
	}

	private boolean isFictionPkg(String pkgId) {
		return BookShelfLogic.isFictionPkg(pkgId);
	}


	private boolean isTrialPkg(String pkgId) {
		return BookShelfLogic.isTrialPkg(pkgId);
	}

	private boolean isBuyPkg(String pkgId) {
		return BookShelfLogic.isBuyPkg(pkgId);
	}

	/**
	 * Handles the reply to an unfollow request. Only the ticket saved in `deleteTicket` is
	 * honoured; on success the list reloads and a cancel toast is shown.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestEvent.DeleteOrderBookNotification event =
					(RequestEvent.DeleteOrderBookNotification) intent.getExtras()
							.getSerializable("event");
			long ticket = intent.getExtras().getLong("ticket");
			if (deleteTicket == ticket) {
				switch (event) {
					case SUCCEED:
						restartBookLoader();
						FragmentActivity activity = getActivity();
						if (activity instanceof MainActivityV5) {
							((MainActivityV5) activity)
									.showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
						}
						break;
					default:
						break;
				}
			}
		}
	};
	/**
	 * Same as `deleteReceiver`, but for follow requests matched against `orderTicket`.
	 */
	private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent
					.getExtras().getSerializable("event");
			long ticket = intent.getExtras().getLong("ticket");
			if (orderTicket == ticket) {
				switch (event) {
					case SUCCEED:
						restartBookLoader();
						FragmentActivity activity = getActivity();
						if (activity instanceof MainActivityV5) {
							((MainActivityV5) activity)
									.showToast(getResources().getString(R.string.tips_dialog_subscrption));
						}
						break;
					default:
						break;
				}
			}
		}
	};
	/**
	 * Swipe-to-refresh handler. While the app is updating it just stops the spinner. Otherwise it
	 * requests a new sync, whose completion event restarts the loader.
	 */
	private BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SyncDataLogic.AppUpdateState state =
					SyncDataLogic.getInstance().getAPPUpdateStatus(SystemManager.getInstance().getCurrentUser());
			if (SyncDataLogic.AppUpdateState.APP_UPDATEING == state) {
				FragmentActivity activity = getActivity();
				if (activity instanceof MainActivityV5) {
					MainActivityV5 mactivity = (MainActivityV5) activity;
					mactivity.setRefreshing(false);
				}
				return;
			} else {
				String pkgId = (pkg != null ? pkg.first : "0");
				if (isTrialPkg(pkgId)) {
					getRecommendBookList();
				} else {
					getCurCategoryBookList();
				}

			}
		}
	};

	private SubscribeShelfWaterfallAdapter.SubscribeClickListener mSubscribeClickListener = new SubscribeShelfWaterfallAdapter.SubscribeClickListener() {

		@Override
		public void onOpenBookInfo(CursorAdapter adapter, String isbnId, AdapterExtraData data) {
			// Shares `startTime` with the cloud adapter's listener, so a tap in either list counts
			// toward the same 500 ms window.
			long nowTime = SystemClock.elapsedRealtime();
			if (nowTime - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
				return;
			}
			startTime = nowTime;
			BookInfo bookInfo = BookLogic.getInstance()
					.getBookInfo(SystemManager.getInstance().getCurrentUser(), isbnId);
			// For followable books (order type 1), the book's own category list is requested
			// first, so its data is synced before the info page opens.
			if (bookInfo != null && bookInfo.getOrderType() == 1) {
				getCommonBookList(bookInfo.getBook_category());
			}
			// The book is treated as 18+ when either its category or its ISBN is flagged, and the
			// flag is passed to the series page via `data`.
			boolean is18X = bookInfo != null && (BookDBManager.is18xCategoryOrIsbn(bookInfo.getBook_category())
					|| BookDBManager.is18xCategoryOrIsbn(bookInfo.getBook_ISBN()));
			if (isTrialPkg(pkg.first)) {
				try {
					BookShelfLogic.getInstance()
							.openBookInfo(isbnId, getActivity(), BookLogic.BookSelfType.Recommend_Book,
									"", "", getString(R.string.category_trial));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				data.is18X = is18X;
				showBookInfoPage(isbnId, data);
			}
		}

		@Override
		public void onClickSubscription(String isbnId) {
			if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
				FragmentActivity activity = getActivity();
				if (activity instanceof MainActivityV5) {
					((MainActivityV5) activity)
							.showToast(getResources().getString(R.string.experience_toast_no_favorite));
				}
				return;
			}

			if (SystemManager.checkNetWorkState(getActivity())) {
				BookInfo bookInfo = BookLogic.getInstance()
						.getBookInfo(SystemManager.getInstance().getCurrentUser(), isbnId);
				// Same follow flow as the fragment's own `onClickSubscription`, except that no
				// scroll position is saved here.
				if (bookInfo.getOrderType() != 1) {
					SystemManager.getInstance().gotoBookStore(getActivity());
					return;
				}
				boolean isJoin = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN(), isbnId);
				String label = "加入追蹤";
				if (isJoin)
					label = "取消追蹤";
				BookLogManager.getInstance().saveLogBtn("追蹤書籍", label);
				if (isJoin) {
					BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), isbnId,
							bookInfo.getBook_name(), bookInfo.getBook_ISBN(), pkg.first, false, true,
							bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {

						@Override
						public void onReceivedTicket(long ticket) {
							deleteTicket = ticket;
						}
					});
				} else {
					BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), isbnId,
							bookInfo.getBook_name(), bookInfo.getBook_ISBN(), pkg.first, false, false,
							bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {

						@Override
						public void onReceivedTicket(long ticket) {
							orderTicket = ticket;
						}
					});
				}
			}
		}
	};

	/**
	 * Rebuilds the tab list from the category cursor. It skips hidden categories for experience
	 * accounts, reselects the stored category when still present and otherwise falls back to the
	 * first tab and stores it.
	 */
	public void refreshTabView(Cursor cursor) {
		ShePair userLastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();

		String storedTypeId =
				UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(userLastSelectedPkg.first);
		boolean hasStoredTypeId = false;
		mSelectID = null;
		mCategoryList.clear();
		List<String> hiddenCategoryIds = BookShelfLogic.getInstance().getLBSHideCategoryList();
		if (cursor.moveToFirst()) {
			do {
				String categoryName = cursor.getString(cursor.getColumnIndex("name"));
				String typeId = cursor.getString(cursor.getColumnIndex("customCategoryId"));
				boolean needHidden = false;
				// The hidden-category list applies only to logged-in experience accounts. Ids are
				// compared case-insensitively.
				if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
					for (String categoryId : hiddenCategoryIds) {
						if (categoryId.equalsIgnoreCase(typeId)) {
							needHidden = true;
							break;
						}
					}
				}
				if (!needHidden) {
					BookShelfTabItem item = new BookShelfTabItem();
					item.typeId = typeId;
					item.typeName = categoryName;
					mCategoryList.add(item);
					if (typeId.equals(storedTypeId)) {
						hasStoredTypeId = true;
					}
				}
			} while (cursor.moveToNext());
		}
		if (hasStoredTypeId) {
			mSelectID = storedTypeId;
		} else {
			// Example: stored id "X" with tabs ["A", "B"] gives `mSelectID` "A", which is written
			// back as the remembered category. With no tabs, `mSelectID` stays null.
			if (mCategoryList.size() > 0) {
				mSelectID = mCategoryList.get(0).typeId;
				UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, mSelectID);
			}
		}
		if (categoryListLayout != null) {
			categoryListLayout.setCategoryListData(mCategoryList, mSelectID);
		}
		// A category is already shown, so a refreshed tab list does not switch it. Only a null
		// `categoryId`, as after `refreshFilter`, lets the first selection through.
		if (categoryId != null)
			return;
		if (mSelectID != null)
			onChangeCategory(mSelectID, 0);
	}

	/**
	 * Re-reads the selected package and clears the current category, then reloads: trial packages
	 * go straight to books, others reload categories first.
	 */
	public void refreshFilter() {
		keepPosIndex = -1;
		pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
		categoryId = null;
		listScrollToTop();
		refreshListHeaderView();
		if (isTrialPkg(pkg.first)) {
			restartBookLoader();
		} else {
			restartCategoryLoader();
		}
	}

	/**
	 * Non-trial packages get the tab-height spacer as a second header and a visible tab strip.
	 * Trial packages lose the spacer and hide the strip.
	 */
	private void refreshListHeaderView() {
		if (mHandler != null && bookListV != null) {
			mHandler.post(new Runnable() {
				public void run() {
					if (pkg != null && !isTrialPkg(pkg.first)) {
						// One header means only the top divider is present, which keeps the spacer
						// from being added twice.
						if (bookListV.getHeaderViewsCount() == 1) {
							// The adapter is detached before the header changes and reattached
							// after, since older `ListView` versions reject `addHeaderView` once
							// an adapter is set.
							bookListV.setAdapter(null);
							bookListV.addHeaderView(bookListHeaderView);
							bookListV.setAdapter(mAdapter);
						}
						if (categoryListLayout != null) {
							categoryListLayout.showTab(true);
							categoryListLayout.setVisibility(View.VISIBLE);
							rlcategoryListLayout.setVisibility(View.VISIBLE);
						}
					} else {
						bookListV.setAdapter(null);
						bookListV.removeHeaderView(bookListHeaderView);
						bookListV.setAdapter(mAdapter);
						if (categoryListLayout != null) {
							categoryListLayout.setVisibility(View.GONE);
							rlcategoryListLayout.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}


	@Subscribe
	public void onGetBookListDone(RequestEventGetBookList event) {
		// Bus events are ignored once callbacks have been removed.
		if (isAllCallbackRemoved)
			return;
		if (event.type == RequestEventGetBookList.EventType.FAIL) {
			hideShelfLoadingView();
			if (getActivity() instanceof MainActivityV5) {
				MainActivityV5 activity = (MainActivityV5) getActivity();
				MainActivityV5.setRefreshing(false);
			}
		} else {
			// Success reloads only for requests tagged with this fragment's `randomViewID`, or for
			// events carrying an empty view id. Failure just stops the spinners.
			if (event.viewId.equals("" + randomViewID) || event.viewId.length() == 0) {
				restartBookLoader();
			}
		}
	}

	@Subscribe
	public void onGetRecommendBookDone(RequestEventGetRecommendBook recommendBook) {
		if (isAllCallbackRemoved)
			return;
		if (recommendBook.type == RequestEventGetRecommendBook.EventType.FAIL) {
			hideShelfLoadingView();
			if (getActivity() instanceof MainActivityV5) {
				MainActivityV5 activity = (MainActivityV5) getActivity();
				MainActivityV5.setRefreshing(false);
			}
		} else {
			restartBookLoader();
		}

	}

	/**
	 * Responds to a pick in the full category list: the matching cloud tab is selected, or tab 0
	 * if the id is not found.
	 */
	@Subscribe
	public void onSelectedCategory(final SelectedCategoryEvent event) {
		if (event != null && event.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD && categoryListLayout != null
				&& event.categoryId != null) {
			List<BookShelfTabItem> items = categoryListLayout.getItems();
			int pos = 0;
			if (items != null && items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).typeId.equals(event.categoryId)) {
						pos = i;
						break;
					}
				}
			}
			categoryListLayout.setTabListPosition(pos);
		}
	}

	/**
	 * The loading spinner is shown by `showEmptyView` and hidden by `hideEmptyView`, so it tracks
	 * whether the list has rows.
	 */
	private void showShelfLoadingView() {
		if (mHandler != null && shelfLoadingView != null) {
			mHandler.post(new Runnable() {
				public void run() {
					shelfLoadingView.setVisibility(View.VISIBLE);
					Animation rotate =
							AnimationUtils.loadAnimation(HBApplication.getAppContext(), R.anim.rotate_infinite);
					shelfLoadingView.startAnimation(rotate);
				}
			});
		}
	}

	private void hideShelfLoadingView() {
		if (mHandler != null && shelfLoadingView != null) {
			mHandler.post(new Runnable() {
				public void run() {
					shelfLoadingView.setVisibility(View.GONE);
					shelfLoadingView.clearAnimation();
				}
			});
		}
	}

	private void showEmptyView() {
		if (mHandler != null && emptyView != null) {
			mHandler.post(new Runnable() {
				public void run() {
					// Subscribe categories use their own empty layout; every other category uses
					// the general one.
					if (BookDBManager.isSubscribeCategory(categoryId)) {
						emptyView.setVisibility(View.GONE);
						subscribeEmptyView.setVisibility(View.VISIBLE);
					} else {
						subscribeEmptyView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					showShelfLoadingView();
				}
			});
		}
	}

	private void hideEmptyView() {
		if (mHandler != null && emptyView != null) {
			mHandler.post(new Runnable() {
				public void run() {
					emptyView.setVisibility(View.GONE);
					subscribeEmptyView.setVisibility(View.GONE);
					hideShelfLoadingView();
				}
			});
		}
	}

	public void listScrollToTop() {
		if (mHandler != null && bookListV != null && categoryListLayout != null) {
			mHandler.post(new Runnable() {
				public void run() {
					// Re-shows the tab strip as well, since scrolling back to the top should
					// reveal the tabs again.
					categoryListLayout.showTab(true);
					bookListV.smoothScrollToPosition(0);
				}
			});
		}
	}

	/**
	 * True only for a buy package whose current category (or the stored one while `categoryId` is
	 * null) equals the buy-recommend id, compared ignoring case.
	 */
	private boolean isRecommendToBuyCategory() {
		String currentId = categoryId;
		if (categoryId == null) {
			currentId =
					UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg.first);
		}
		return isBuyPkg(pkg.first) && currentId.equalsIgnoreCase(BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY);
	}

	/**
	 * True only for a package that is neither buy, fiction nor trial, whose current or stored
	 * category is the suggest-books id.
	 */
	private boolean isSuggestBooksCategory() {
		String currentId = categoryId;
		if (categoryId == null) {
			currentId =
					UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg.first);
		}
		return !isBuyPkg(pkg.first) && !isFictionPkg(pkg.first) && !isTrialPkg(pkg.first) && currentId.equalsIgnoreCase(BookDBManager.CATEGORY_SUGGEST_BOOKS);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_category_all:
				if (getActivity() instanceof MainActivityV5) {
					((MainActivityV5) getActivity()).showShelfCategoryList();
					((MainActivityV5) getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD, mCategoryList, categoryId);
				}
				break;
		}
	}

	@Subscribe
	public void onLoginStatusChange(LoginStatusChangeEvent event) {
		// An experience account that has not yet been switched is moved to a rented package
		// offering suggested books, and that package and category are saved before the reload.
		if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience() && !UserPreferencesManager.getInstance().checkExperienceIsSwitchToSpecficCategory()) {
			String bookCategoryId = BookDBManager.CATEGORY_SUGGEST_BOOKS;
			String pkgId = "";
			Map<String, String> pkgs = BookShelfLogic.getInstance().getUserRentPackages();
			for (Map.Entry<String, String> entry : pkgs.entrySet()) {
				pkgId = entry.getKey();
				if (BookShelfLogic.getInstance().checkCategoryExistInPackage(SystemManager.getInstance().getCurrentUser(), pkgId, bookCategoryId))
					break;
			}
			if (pkgId != null && pkgId.length() > 0) {
				String pkgName = pkgs.get(pkgId);
				if (pkgName != null && pkgName.length() > 0) {
					// Preferences change only when the package has a non-empty name in the rent
					// map.
					UserPreferencesManager.getInstance().saveUserLastSelectedPkg(pkgId, pkgName);
					UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkgId, bookCategoryId);
				}
			}
		}
		// The stale list is cleared before `refreshFilter` reloads the package and categories for
		// the new login state.
		mAdapter.swapCursor(null);
		refreshFilter();
	}

	@Override
	public void removeAllCallbacks() {
		super.removeAllCallbacks();
		// Drops every pending runnable on `mHandler`, including the `initData` retries and the
		// delayed `updateBookShelfStatus` reload.
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
	}

}
