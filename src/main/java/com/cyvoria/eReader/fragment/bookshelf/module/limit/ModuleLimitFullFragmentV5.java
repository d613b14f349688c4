/*
 * Shows a grid of books for one fixed category in the user's default package, fed by a cursor
 * loader whose results are swapped into a cursor adapter. init builds the grid, spacing and
 * adapter, then starts the loader. onPause tears the loader down after a short delay, and onResume
 * restarts it if that happened. Bus events start a server fetch tagged with this instance's random
 * view id and restart the loader so new rows reach the adapter. Taps open series info or the book,
 * and follow taps add or remove a subscription through BookLogic.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.limit;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonFullCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.squareup.otto.Subscribe;

public class ModuleLimitFullFragmentV5 extends ModuleBaseFragment
		implements LoaderManager.LoaderCallbacks<Cursor>,ModuleBookCommonFullCursorAdapter.ModuleBookCommonListener  {

	/**
	 * Loader id for the single cloud-content query; onLoadFinished and onLoaderReset ignore
	 * loaders with any other id.
	 */
	public static final int ID_BOOK_CLOUD = 3008;
	private final String categoryId = "180000";
	private ModuleBookCommonFullCursorAdapter adapter;
	/**
	 * Tag sent with fetch requests so onGetBookListDone reacts only to responses for this
	 * instance; init sets it from Math.random()*9999+1, which after the int cast lies between 1
	 * and 9999.
	 */
	private int randomViewID=0;
	/**
	 * Empty until init reads the default package, so onCreateLoader and the click handlers depend
	 * on init having run first.
	 */
	private String pkgId = "";

	private final Object mEventBusHandler = new Object() {
		@Subscribe
		public void onGetBookListDone(RequestEventGetBookList event) {
			ModuleLimitFullFragmentV5.this.onGetBookListDone(event);
		}

		@Subscribe public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
			ModuleLimitFullFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
		}

		@Subscribe public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event){
			ModuleLimitFullFragmentV5.this.onNotifyResumeRefreshEvent(event);
		}
	};

	protected Object getEventBusHandler() {
		return mEventBusHandler;
	}

	/**
	 * The arguments bundle stays empty; the package comes from BookShelfLogic in init, not from
	 * arguments.
	 */
	public static ModuleLimitFullFragmentV5 newInstance() {
		ModuleLimitFullFragmentV5 fragment = new ModuleLimitFullFragmentV5();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected int getFragmentLayout(){return R.layout.fragment_module_limit;}

	@Override
	protected int getRecyclerViewId() {return R.id.rvBookMain;}

	@Override
	protected String getModuleName() {
		return getString(R.string.mainpage_module_time_limited_download);
	}

	@Override protected String getClickEventMainItem() {return getString(R.string.mainpage_module_time_limited_download);}

	@Override
	public void onResume() {
		super.onResume();
		// True only after the delayed cleanup in onPause has destroyed the loader, so coming back
		// to the screen queries again.
		if (!isLoaderExist) {
			restartLoader();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The 1500 ms delay means a pause followed quickly by a resume leaves the loader and its
		// cursor in place.
		mHandler.postDelayed(()-> {
			// A fragment resumed in the meantime keeps its loader.
			if(isLoaderExist && !isResumed()) {
				isLoaderExist = false;
				destroyLoader(ID_BOOK_CLOUD);
			}
		},1500);
	}

	protected void init() {

		pkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
		randomViewID = (int)(java.lang.Math.random()*9999+1);

		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The same spanCount goes to the spacing decoration below, so the gaps match the number of
		// columns in either orientation.
		int spanCount = getGridSpanCount(DATA_TYPE.BOOK,isLandscape);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);
		mRecyclerView.setLayoutManager(gridLayoutManager);

		// Starts with no cursor; rows arrive only through swapCursor in onLoadFinished. This
		// fragment is the listener for taps and follow clicks.
		adapter = new ModuleBookCommonFullCursorAdapter(getContext(),null, this,
				getActivity(), true,DATA_TYPE.BOOK);
		mRecyclerView.setAdapter(adapter);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		// item decoration
		int spaceInPx = SystemManager.getInstance().convertDpToPixel(12);
		mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spaceInPx, false));

		// Runs after the adapter is attached, because onLoadFinished drops any result that arrives
		// while adapter is null.
		initLoader();
	}

	@Override
	public void initLoader() {
		LoaderManager.getInstance(this).initLoader(ID_BOOK_CLOUD, null, this);
		// isLoaderExist is the flag that onResume and the delayed onPause cleanup check.
		isLoaderExist = true;
	}

	@Override
	public void restartLoader() {
		// Bus events and delayed posts can call this after the fragment is detached; the restart
		// is then skipped and isLoaderExist stays as it was.
		if( this.isAdded() ){
			LoaderManager.getInstance(this).restartLoader(ID_BOOK_CLOUD, null, this);
			isLoaderExist = true;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		Loader<Cursor> loader = null;
		//限时下载
		if (loaderId == ID_BOOK_CLOUD) {
			loader = BookShelfLogic.getInstance().getCloudContentExLoader(categoryId,pkgId, "-1");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Every result is swapped in, since the loader closes the previous cursor.
		if ((loader.getId() == ID_BOOK_CLOUD)
				&& mRecyclerView != null && adapter != null) {

			// Places a non-null cursor on its first row before the adapter reads it; a null cursor
			// empties the grid.
			if (cursor != null) cursor.moveToFirst();
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if ((loader.getId() == ID_BOOK_CLOUD) && mRecyclerView != null) {
			if (adapter != null){
				// Drops the adapter's reference to the cursor the loader is releasing, so the grid
				// does not read a closed cursor.
				adapter.swapCursor(null);
			}
		}
	}

	@Override
	public void onOpenBookInfo(String bookId, AdapterExtraData extraData) {

		if(!allowClick()){
			return;
		}

		// GA
		BookLogManager.getInstance().saveLogNewHomeClickEvent("限時下載", "book", bookId);

		// Series and multi-book entries open the series info page unless the package is a trial
		// package; trial packages and single books go through openBookOrInfo.
		if(( extraData.isSeriesBook || extraData.isMultipleBook ) && ! isTrialPkg(pkgId)){
			Bundle bundle = new Bundle();
			bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
			bundle.putString("isbn_id", extraData.isbn);
			// A subscribe category is passed as "-1" rather than its own id.
			bundle.putString("categoryId", BookDBManager.isSubscribeCategory( categoryId )? "-1" : categoryId);
			bundle.putString("pkgId", pkgId);
			bundle.putString("bookId",bookId);
			bundle.putBoolean("is_18X",extraData.is18X);
			bundle.putString("BookSelfType", BookLogic.BookSelfType.Cloud.toString());
			bundle.putString("ga_tag_category", getString(R.string.mainpage_module_time_limited_download));

			BookShelfLogic.getInstance().openBookInfo(requireActivity(), bundle);
		}else{
			BookLogic.BookSelfType type = BookLogic.BookSelfType.Cloud;
			String gaTagCategory = getString(R.string.mainpage_module_time_limited_download);
			BookShelfLogic.getInstance().openBookOrInfo(bookId,getActivity(),type,extraData.isMultipleBook,pkgId, categoryId, gaTagCategory);
		}
	}

	@Override
	public void onClickFollow(String bookId){
		if(!allowClick()){
			return;
		}

		// A logged-in experience account cannot follow; the toast shows only when the host is
		// MainActivityV5.
		if(PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience() ){
			if (getActivity() instanceof MainActivityV5) {
				((MainActivityV5) getActivity()).showToast(
					getResources().getString(R.string.experience_toast_no_favorite)
				);
			}
			return;
		}

		// With no network the click stops here.
		if (!SystemManager.checkNetWorkState(getActivity())) {
			return;
		}

		String userId = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);

		// Only a known book with order type 1 is followed here; a missing book or any other type
		// sends the user to the book store.
		if (bookInfo != null && bookInfo.getOrderType() == 1 ) {
			boolean hasFollowed = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());

			// The current follow state picks the action: a followed book is removed, otherwise it
			// is added.
			String action = hasFollowed?"remove_follow_book":"add_follow_book";

			// GA
			BookLogManager.getInstance().saveLogNewHomeFollowEvent("限時下載", action, bookId);

			UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance()
					.getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
			// Without a stored mission token the click only logs and sends no request.
			if (missionToken != null) {
				String token_x_auth = missionToken.getX_AUTH_TOKEN();
				String token_x_csrf = missionToken.getX_CSRF_TOKEN();

				String visitor = SystemManager.getInstance().getCurrentUser();
				OrderBookNotificationParam data = new OrderBookNotificationParam(
						token_x_csrf, token_x_auth, "0", bookInfo.getBook_ISBN(), bookId,
						bookInfo.getBookPackageId(), visitor, bookInfo.getBook_name());
				data.setFromWhere("ModuleLimitFragmentV5");

				// The fourth argument is true for a removal; the returned ticket is kept in
				// deleteTicket or orderTicket to match.
				if (hasFollowed) {
					BookLogic.getInstance().buyOrJoinOrSubscribe( getActivity(),
							data, false, true ,bookInfo.getOrderType(),
							deleteTicket -> this.deleteTicket = deleteTicket);
				} else {
					BookLogic.getInstance().buyOrJoinOrSubscribe( getActivity(),
							data, false, false , bookInfo.getOrderType(),
							orderTicket -> this.orderTicket = orderTicket);
				}
			}
		}else{
			SystemManager.getInstance().gotoBookStore(getActivity());
		}
	}

	//region call back
	public void onGetBookListDone(RequestEventGetBookList event) {

		if (event.type == RequestEventGetBookList.EventType.SUCCESS) {
			// Accepts responses tagged with this id or with an empty id; with randomViewID 42,
			// "42" and "" both restart the loader, while "17" is ignored.
			if (event.viewId.equals("" + randomViewID)
					|| event.viewId.length()==0) {
					mHandler.post(()-> restartLoader());
			}
		}
	}

	public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
		// Only while the new home page is visible: fetch from the server, then restart after 500
		// ms to show current rows; a successful fetch restarts again through onGetBookListDone.
		if(getActivity()!=null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
			mHandler.post(() -> {
				SyncDataLogic.getInstance().getBookListV5(pkgId,categoryId,"" + randomViewID);
			});
			mHandler.postDelayed(this::restartLoader, 500);
		}
	}

	public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event){
		// Re-queries 500 ms after a resume-refresh event without fetching from the server.
		mHandler.postDelayed(this::restartLoader, 500 );
	}
	//endregion

	private boolean isFictionPkg(String pkgId){ return BookShelfLogic.isFictionPkg(pkgId);  }
	private boolean isTrialPkg(String pkgId){ return BookShelfLogic.isTrialPkg(pkgId); }
	private boolean isBuyPkg(String pkgId){ return BookShelfLogic.isBuyPkg(pkgId);  }
}
