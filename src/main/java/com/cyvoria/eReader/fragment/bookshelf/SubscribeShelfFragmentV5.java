/*
 * Shows the user's subscribed books in a cursor-backed ListView and sends a tap on a book to a
 * rent prompt, an age check, a series info screen or the shelf's open logic. setFilter stores the
 * sort type, filter type and shelf pair in the argument Bundle, and onCreate reads them back. Each
 * onResume maps the sort type to an order code, which startLoader hands to onCreateLoader after a
 * short delay. onLoadFinished swaps the cursor into the adapter, switches between the list and an
 * empty image, and reports the count to the host toolbar. Between onStart and onStop, receivers
 * listen for unsubscribe results and reload the list when the broadcast ticket matches the one
 * from onClickSubscription.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.SubscribeShelfWaterfallAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookNotifyTicketListener;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic.BOOKSHELF_FILTER_TYPE;
import com.cyvoria.eReader.business.logic.BookShelfLogic.BOOKSHELF_SUBSCRIBE_SORT_TYPE;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5.BookInfoType;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder.CustomAlertDialogListener;

import java.util.List;

public class SubscribeShelfFragmentV5 extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		SubscribeShelfWaterfallAdapter.SubscribeClickListener,
		AbsListView.OnScrollListener {

	/**
	 * Order codes travel in the loader Bundle under "order id". onCreateLoader maps "0" to sort
	 * ONLINE_TIME, "1" to SUBSCRIBE_TIME and "2" to BOOK_NAME, and passes the code itself on to
	 * getTrackBookLoader.
	 */
	private static final String ORDER_PUBLICSHTIME = "0";
	private static final String ORDER_SUBSCRIBETIME = "1";
	private static final String ORDER_BOOKNAME = "2";

	/**
	 * Id of the only loader here; onLoadFinished and onLoaderReset ignore any other id.
	 */
	private static final int LOADER_ID_SUBSCRIBE_BOOK = 2001;

	/**
	 * Static, so every instance of this fragment shares one value, and each setFilter or onCreate
	 * overwrites it. Its second element is passed with the book count to the toolbar.
	 */
	private static ShePair mBookShelfType;

	protected ListView bookListV;

	protected SubscribeShelfWaterfallAdapter mAdapter;

	public SubscribeShelfFragmentV5() {
	}

	/**
	 * parentType and autoBuyType are accepted but not kept; only the sort type, filter type and
	 * shelf pair reach the fragment through setFilter.
	 */
	public static SubscribeShelfFragmentV5 newInstance(
			final ShePair parentType, final ShePair autoBuyType,
			final ShePair bookShelfType,
			final BOOKSHELF_SUBSCRIBE_SORT_TYPE sortType,
			final BOOKSHELF_FILTER_TYPE filterType) {
		SubscribeShelfFragmentV5 fragment = new SubscribeShelfFragmentV5();
		fragment.setFilter(sortType, filterType, bookShelfType);
		return fragment;
	}

	// bookshelf sort type
	private BOOKSHELF_SUBSCRIBE_SORT_TYPE mSortType;
	// bookshelf filter type
	private BOOKSHELF_FILTER_TYPE filterType;
	// argument keys
	protected static final String KEY_SORT_TYPE = "sort_type";
	protected static final String KEY_FILTER_TYPE = "filter_type";
	protected static final String KEY_BOOKSHELF_TYPE = "bookshelf_type";

	/**
	 * Writes the fields and also the arguments Bundle, so the values survive recreation of the
	 * fragment, when onCreate restores them. setArguments throws once the fragment's state has
	 * been saved, so call this before then.
	 */
	public void setFilter(final BOOKSHELF_SUBSCRIBE_SORT_TYPE sortType,
			final BOOKSHELF_FILTER_TYPE filterType,
			final ShePair bookshelfType) {
		this.mSortType = sortType;
		this.filterType = filterType;
		mBookShelfType = bookshelfType;
		// put text data in Bundle
		Bundle b = new Bundle();
		b.putSerializable(KEY_SORT_TYPE, sortType);
		b.putSerializable(KEY_FILTER_TYPE, filterType);
		b.putParcelable(KEY_BOOKSHELF_TYPE, bookshelfType);
		setArguments(b);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentAction");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the values that setFilter saved. After the system recreates the fragment, the
		// fields stay empty until this runs.
		Bundle args = getArguments();
		if (args != null) {
			mSortType = (BOOKSHELF_SUBSCRIBE_SORT_TYPE) args.getSerializable(KEY_SORT_TYPE);
			filterType = (BOOKSHELF_FILTER_TYPE) args.getSerializable(KEY_FILTER_TYPE);
			mBookShelfType = args.getParcelable(KEY_BOOKSHELF_TYPE);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the host reference so a detached fragment does not hold on to the activity.
		onFragmentAction = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Receivers are active only while the fragment is started; onStop unregisters the same
		// three.
		registerReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Turns the sort type into an order code. For example, SUBSCRIBE_TIME gives "1", and an
		// unlisted value keeps the default "0".
		String orderID = ORDER_PUBLICSHTIME;
		switch (mSortType) {
		case ONLINE_TIME:
			orderID = ORDER_PUBLICSHTIME;
			break;
		case SUBSCRIBE_TIME:
			orderID = ORDER_SUBSCRIBETIME;
			break;
		case BOOK_NAME:
			orderID = ORDER_BOOKNAME;
			break;
		default:
			break;
		}
		// Saving the sort type lets deleteReceiver later reload the list in the same order.
		BookShelfLogic.getInstance().saveLastBookShelfSubscribeSortType(
				mSortType);
		startLoader(orderID);
	}

	@Override
	public void onStop() {
		super.onStop();
		unRegisterReceiver();
	}

	protected OnFragmentAction onFragmentAction;
	private View rootLayout;
	protected ImageView emptyView;
	private Handler mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Created here because onCreateView runs before onResume, and the loader restarts in
		// startLoader and sortBook are posted through this main-looper handler.
		mHandler = new Handler(Looper.getMainLooper());
		rootLayout = inflater.inflate(R.layout.fragment_subscribe_v5,
				container, false);
		// findView must run before init, because init puts the adapter on the bookListV that
		// findView looks up.
		findView();
		init();
		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void findView() {
		bookListV = (ListView) rootLayout.findViewById(R.id.book_listV);
		emptyView = (ImageView) rootLayout.findViewById(R.id.book_empty);
		emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(),
				SystemManager.getInstance().isPad() ? R.drawable.no_follow_pad
						: R.drawable.no_follow));

		// A blank header as tall as the toolbar pushes the first row down by that height. As a
		// header, it also counts as list position 0 in the ListView. It is added before init sets
		// the adapter, which older platform versions require.
		View clickFooterView = new View(getActivity());
		clickFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(
						R.dimen.book_shelf_toolbar_height)));
		bookListV.addHeaderView(clickFooterView);
	}

	private void init() {
		// The adapter starts with no cursor, so rows appear only after onLoadFinished swaps one
		// in.
		mAdapter = new SubscribeShelfWaterfallAdapter(getActivity(), null);
		mAdapter.setSubscribeClickListener(this);
		bookListV.setAdapter(mAdapter);
		bookListV.setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * The restart waits 350 ms and is skipped if the fragment is no longer added by then, since
	 * getLoaderManager needs an attached fragment. restartLoader drops any earlier loader with
	 * this id and builds a new one through onCreateLoader with this Bundle.
	 */
	private void startLoader(String orderID) {
		Bundle b = new Bundle();
		b.putString("order id", orderID);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					getLoaderManager().restartLoader(LOADER_ID_SUBSCRIBE_BOOK,
							b, SubscribeShelfFragmentV5.this);
				}
			}
		}, 350);
	}

	private void restartLoader() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					getLoaderManager().restartLoader(LOADER_ID_SUBSCRIBE_BOOK,
							null, SubscribeShelfFragmentV5.this);
				}
			}
		});
	}

	// to checking the duplicate click
	protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
	/**
	 * Time in ms of the last accepted click. Starting at 0 lets the first click through.
	 */
	protected long startTime = 0;

	@Override
	public void onOpenBookInfo(CursorAdapter adapter, String isbn,
			AdapterExtraData extraData) {
		// elapsedRealtime only moves forward, so changing the wall clock cannot open or close the
		// window. Example: clicks at 1000, 1300 and 1600 ms. The second is dropped (300 < 500).
		// The third is also dropped, since it is compared with 1000: startTime changes only on an
		// accepted click.
		long thisTime = SystemClock.elapsedRealtime();
		if ((thisTime - startTime) < PREVENT_DUPLICATE_CLICK_TIME) {
			return;
		}
		startTime = thisTime;

		String userID = SystemManager.getInstance().getCurrentUser();

		boolean isGeneralBook = extraData.isGeneralBook;
		boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();
		boolean isRecommandBook = BookLogic.getInstance()
				.isRecommendBook(isbn, userID);

		// A trial user opening a book that is neither general nor recommended gets the rent
		// dialog, with a package id, instead of the book.
		if (isTrialUser && !isGeneralBook && !isRecommandBook) {
			String pkgId = "";

			ShePair pair = UserPreferencesManager.getInstance()
					.getUserLastSelectedPkg();
			// A saved pair whose first value is "-1", "" or "0" counts as no choice. In that case
			// the first of the user's package ids for this isbn is used, and if there are none,
			// pkgId stays "".
			if (pair == null || pair.first.equals("-1")
					|| pair.first.equals("") || pair.first.equals("0")) {
				List<String> pkgIds = BookLogic.getInstance()
						.getBookPackgeIdsByUser(userID, isbn);
				if (pkgIds.size() > 0) {
					pkgId = pkgIds.get(0);
				}
			} else {
				pkgId = pair.first;
			}
			// popup rent dialog
			BookLogic.getInstance().showJoinRentDlg(getActivity(), pkgId);
		} else {
			// For an 18X book, while get18Alert() is false, a dialog asks first. The right button
			// passes true to is18Alert and opens the page, so later opens skip the dialog. The
			// left button passes false and opens nothing.
			if (extraData.is18X && !UserPreferencesManager.getInstance().get18Alert()) {
				final String path = isbn;
				Dialog mDialog = new CustomAlertDialogBuilder(
						getActivity(),
						R.style.ShelfBookInfoDialog,
						getString(R.string.kbook_alert)
								+ "\n\n"
								+ getResources().getString(
										R.string.is_18_alert),
						getResources().getString(R.string.no_18),
						getResources().getString(R.string.is_18),
						new CustomAlertDialogListener() {
							@Override
							public void onRightBtnOnClick() {
								UserPreferencesManager.getInstance().is18Alert(true);
								showBookInfoPage(path, extraData);
							}

							@Override
							public void onLeftBtnOnClick() {
								UserPreferencesManager.getInstance().is18Alert(false);
							}
						});
				// Not cancelable, so the dialog closes only through one of its two buttons.
				mDialog.setCancelable(false);
				mDialog.show();
			} else {
				String path = isbn;
				showBookInfoPage(path, extraData);
			}
		}
	}

	@Override
	public void onClickSubscription(final String bookPath) {
		// Does nothing when the network check fails.
		if (SystemManager.checkNetWorkState(getActivity())) {
			String userID = SystemManager.getInstance().getCurrentUser();
			BookInfo tmpBookInfo = BookLogic.getInstance().getBookInfo(userID,
					bookPath);
			// A book whose order type is not 1 sends the user to the store. With order type 1 and
			// a true checkBooOrder, a log entry is written and buyOrJoinOrSubscribe runs with "-1"
			// and the flags false and true.
			if (tmpBookInfo.getOrderType() != 1) {
				SystemManager.getInstance().gotoBookStore(getActivity());
			} else if (BookLogic.getInstance().checkBooOrder(
					tmpBookInfo.getBook_ISBN(), bookPath)) {
				// log the button action
				BookLogManager.getInstance().saveLogBtn("追蹤書籍", "取消追蹤");
				BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
						bookPath, tmpBookInfo.getBook_name(),
						tmpBookInfo.getBook_ISBN(), "-1", false, true,
						tmpBookInfo.getOrderType(),
						new BookNotifyTicketListener() {

							@Override
							public void onReceivedTicket(long ticket) {
								// The ticket is kept so that deleteReceiver reacts only to the
								// broadcast for this request.
								deleteTicket = ticket;
							}
						});
			}
		}
	}

	/**
	 * show book info page
	 * 
	 * @param path
	 * @param extraData
	 */
	private void showBookInfoPage(String path, AdapterExtraData extraData) {
		// pkgId comes from the book's own user package id, else from the first value of the last
		// selected package pair, else stays "-1".
		ShePair lastSelectFreeBook = UserPreferencesManager.getInstance()
				.getUserLastSelectedPkg();
		String pkgId = "-1";

		String curUser = SystemManager.getInstance().getCurrentUser();

		BookInfo tmpBookInfo = BookLogic.getInstance().getBookInfo(curUser,
				path);
		if (tmpBookInfo != null && tmpBookInfo.getUserPackageId() != null) {
			pkgId = tmpBookInfo.getUserPackageId();
		} else if (lastSelectFreeBook != null) {
			pkgId = lastSelectFreeBook.first;
		}

		// is18X becomes true if the category matches an 18X category id or the isbn is in the 18X
		// isbn list, both ignoring case. Both checks run only when the book and its category are
		// non-null.
		boolean is18X = false;
		if (tmpBookInfo != null && tmpBookInfo.getBook_category() != null) {
			for (String type : BookDBManager.BOOK_CATEGORY_18X_IDS) {
				if (tmpBookInfo.getBook_category().equalsIgnoreCase(type)) {
					is18X = true;
					break;
				}
			}
			for (String type : BookDBManager.BOOK_CATEGORY_18X_ISBNS) {
				if (extraData.isbn.equalsIgnoreCase(type)) {
					is18X = true;
					break;
				}
			}
		}

		// A series book opens SeriesBookInfoActivityV5 with these Bundle keys; any other book goes
		// through openBookOrInfo with the same shelf type and category label.
		if (extraData.isSeriesBook) {
			final Intent intent = new Intent();
			final Bundle bundle = new Bundle();
			bundle.putString("SeriesBookInfoDisplayType",
							BookInfoType.SERIES_BOOKS.toString());
			bundle.putString("isbn_id", extraData.isbn);
			bundle.putString("categoryId", "-1");
			bundle.putString("pkgId", pkgId);
			bundle.putBoolean("is_18X", is18X);
			bundle.putString("BookSelfType",
					BookSelfType.Subscrption.toString());
			bundle.putString("ga_tag_category",
					getString(R.string.category_favor));
			intent.putExtras(bundle);
			
			intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);

			getActivity().startActivity(intent);
			// Called right after startActivity, so the slide-in animation applies to the
			// transition just started.
			getActivity().overridePendingTransition(R.anim.slide_in_right, 0);
		} else {
			BookShelfLogic.getInstance().openBookOrInfo(path, getActivity(), BookSelfType.Subscrption,
							extraData.isMultipleBook, "", "", getString(R.string.category_favor));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> subscribeLoader = null;
		// Read each time a loader is created, so a changed setting takes effect on the next
		// reload.
		boolean isLocalUnDownloadedBooksIncluded = PersonalLogic.getInstance()
				.getLastLocalUnDownload();
		String userID = SystemManager.getInstance().getCurrentUser();
		switch (id) {
		case LOADER_ID_SUBSCRIBE_BOOK:
			String orderedKey = args.getString("order id");
			int orderTypeTemp = -1;
			// Also saves the sort type that matches the loaded order. This keeps the stored
			// preference in step with what is shown, including loads started from sortBook or
			// deleteReceiver, which do not save it themselves.
			switch (orderedKey) {
			case ORDER_PUBLICSHTIME:
				orderTypeTemp = 1;
				break;
			case ORDER_SUBSCRIBETIME:
				orderTypeTemp = 0;
				break;
			case ORDER_BOOKNAME:
				orderTypeTemp = 2;
				break;
			default:
				break;
			}

			switch (orderTypeTemp) {
			case 1:
				BookShelfLogic
						.getInstance()
						.saveLastBookShelfSubscribeSortType(
								BOOKSHELF_SUBSCRIBE_SORT_TYPE.ONLINE_TIME);
				break;
			case 0:
				BookShelfLogic
						.getInstance()
						.saveLastBookShelfSubscribeSortType(
								BOOKSHELF_SUBSCRIBE_SORT_TYPE.SUBSCRIBE_TIME);
				break;
			case 2:
				BookShelfLogic
						.getInstance()
						.saveLastBookShelfSubscribeSortType(
								BOOKSHELF_SUBSCRIBE_SORT_TYPE.BOOK_NAME);
				break;
			default:
				break;
			}
			// The order code string, not the mapped int, goes to getTrackBookLoader, with "-1" for
			// the two other arguments.
			subscribeLoader = BookShelfLogic.getInstance().getTrackBookLoader(
					userID, isLocalUnDownloadedBooksIncluded, "-1", "-1",
					orderedKey);
			break;
		}
		return subscribeLoader;
	}

	/**
	 * Ticket of the latest unsubscribe request from onClickSubscription; 0 until one is made.
	 */
	private long deleteTicket;
	
	@Override
	public void onLoadFinished(Loader<Cursor> id, Cursor cursor) {
		if (id.getId() == LOADER_ID_SUBSCRIBE_BOOK) {
			// A non-empty cursor shows the list. An empty or null one sets the toolbar count to 0
			// and shows the empty image. INVISIBLE keeps the list's layout space.
			if (emptyView != null && bookListV != null) {
				if (cursor != null && cursor.getCount() > 0) {
					emptyView.setVisibility(View.GONE);
					bookListV.setVisibility(View.VISIBLE);
				} else {
					if (getActivity() instanceof MainActivityV5) {
						((MainActivityV5) getActivity()).setBookCountInToolBar(
								0, mBookShelfType.second);
						mBookCount = 0;
					}
					emptyView.setVisibility(View.VISIBLE);
					bookListV.setVisibility(View.INVISIBLE);
				}
			}
			// The count goes to the toolbar and into mBookCount only when the host is
			// MainActivityV5. swapCursor hands back the old cursor without closing it, and the
			// loader closes it.
			if (cursor != null && !cursor.isClosed()) {
				if (getActivity() instanceof MainActivityV5) {
					((MainActivityV5) getActivity()).setBookCountInToolBar(
							cursor.getCount(), mBookShelfType.second);
					mBookCount = cursor.getCount();
				}
				mAdapter.swapCursor(cursor);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> id) {
		if (id.getId() == LOADER_ID_SUBSCRIBE_BOOK) {
			if (mAdapter != null) {
				// Clears the adapter's cursor so it no longer reads a cursor the loader is about
				// to release.
				mAdapter.swapCursor(null);
			}
		}
	}

	public BookSelfType getBookSelfType() {
		return BookSelfType.Subscrption;
	}

	private int mBookCount;

	/**
	 * Last count set in onLoadFinished. It keeps its earlier value whenever the host is not
	 * MainActivityV5.
	 */
	public int getBookCount() {
		return mBookCount;
	}
	
	/**
	 * The body is posted to the main thread, and startLoader then waits a further 350 ms. A log
	 * label is set for ONLINE_TIME, BOOK_NAME and the default case. SUBSCRIBE_TIME leaves it null,
	 * so no log entry is written. The sort type is saved later, in onCreateLoader.
	 */
	public void sortBook(final BOOKSHELF_SUBSCRIBE_SORT_TYPE type) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					String orderID = ORDER_PUBLICSHTIME;
					String logBookShelfSortType = null;
					switch (type) {
					case ONLINE_TIME:
						logBookShelfSortType = "上架時間";
						orderID = ORDER_PUBLICSHTIME;
						break;
					case SUBSCRIBE_TIME:
						orderID = ORDER_SUBSCRIBETIME;
						break;
					case BOOK_NAME:
						logBookShelfSortType = "書籍名稱";
						orderID = ORDER_BOOKNAME;
						break;
					default:
						logBookShelfSortType = "上架時間";
						break;
					}
					if (logBookShelfSortType != null) {
						BookLogManager.getInstance().saveLogShelfSortBtn("追蹤書籍排序", logBookShelfSortType);
					}
					startLoader(orderID);
				}
			}
		});
	}
	
    public ListView getListView() {
    	return bookListV;
    }

	/**
	 * register receiver for action
	 */
	private void registerReceiver() {
		// Listens for three actions through CommunicationsManager: the unsubscribe result, the
		// swipe-refresh start and the subscription sync. The first and third use RequestType
		// names.
		IntentFilter deleteNotifyFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteNotifyFilter);
        IntentFilter refreshFilter = new IntentFilter("action_swipe_refresh_start");
        CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, refreshFilter);
        IntentFilter getSubscription = new IntentFilter(RequestType.GET_SUBSCRIPTION.toString());
        CommunicationsManager.getInstance().registerReceiver(onSyncSubscription, getSubscription);
	}

	/**
	 * unregister receiver
	 */
	private void unRegisterReceiver() {
		// Unregisters the same three receivers that registerReceiver added.
		CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
		CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
		CommunicationsManager.getInstance().unRegisterReceiver(onSyncSubscription);
	}

	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the "event" and "ticket" extras that come with the unsubscribe result
			// broadcast.
			RequestEvent.DeleteOrderBookNotification param = (RequestEvent.DeleteOrderBookNotification) intent
					.getExtras().getSerializable("event");
			long ticket = intent.getExtras().getLong("ticket");

			// Broadcasts for other requests are ignored. On SUCCEED the list reloads in the last
			// saved sort order (for example, BOOK_NAME gives "2"), and a toast is shown when the
			// host is MainActivityV5.
			if (deleteTicket == ticket) {
				switch (param) {
				case SUCCEED:
					String orderID = ORDER_PUBLICSHTIME;
					switch (BookShelfLogic.getInstance()
							.getLastBookShelfSubscribeSortType()) {
					case ONLINE_TIME:
						orderID = ORDER_PUBLICSHTIME;
						break;
					case SUBSCRIBE_TIME:
						orderID = ORDER_SUBSCRIBETIME;
						break;
					case BOOK_NAME:
						orderID = ORDER_BOOKNAME;
						break;
					default:
						break;
					}

					startLoader(orderID);

					FragmentActivity fragmentActivity = getActivity();
					if (fragmentActivity instanceof MainActivityV5) {
						((MainActivityV5) fragmentActivity)
								.showToast(getResources()
										.getString(
												R.string.tips_dialog_cancel_subscrption));
					}
					break;
				default:
					break;
				}
			}
		}
	};
	    
    private BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	
	private BroadcastReceiver onSyncSubscription = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestEvent.GetSubscription param = (RequestEvent.GetSubscription) intent
					.getExtras().getSerializable("event");
			if (param != null) {
				switch (param) {
					default:
						break;
				}
			}
		}
	};
}
