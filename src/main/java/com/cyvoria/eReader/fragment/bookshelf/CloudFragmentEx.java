/*
 * Cloud bookshelf built on BaseLocalFragment and filtered by the category and package given to
 * newInstance. Two loaders run here: LOADER_ID_CONTENT fills the cover and list adapters and on
 * its first result starts the toolbar loader, while LOADER_ID_SERIES fills the series adapter for
 * the ISBN tapped in showSeriesBook. Both loaders use the filter's first values, or "-1" when a
 * part is unset. Mode, category and package changes go to the base class first and are then saved
 * through saveShelfPref with "-7" as its first argument.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.ToolBarFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.ShePair;

public class CloudFragmentEx extends BaseLocalFragment implements OnAdapterAction,AbsListView.OnScrollListener {
	public final static String TAG = CloudFragmentEx.class.getSimpleName();
	private final static int LOADER_ID_CONTENT = 1;
	private final static int LOADER_ID_SERIES = 2;
	/**
	 * Set after the first content load, so startToolBarLoader runs once per fragment instance.
	 */
	private boolean isStartToolbarLoader = false;
	/**
	 * elapsedRealtime of the last accepted openBookOrInfo call, used for its 500 ms guard.
	 */
	protected long cxStartTime = 0;

	public static CloudFragmentEx newInstance(ShePair category,ShePair pkg,int displayMode){
		CloudFragmentEx fragment = new CloudFragmentEx();
		fragment.setFilter(category,pkg,displayMode);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The toolbar offers all actions and starts in the current mode field.
		setToolBar(mode,ToolBarFragment.TOOLBAR_TYPE.ALL);
		
		setIsSwipeChange(false);
		setIsSeriesSwipeChange(false);
				
		return v;
	}
	
	@Override
	public void switchToMode(ToolBarFragment.BOOKSHELF_MODE mode) {
		super.switchToMode(mode);
		// Saves the new mode together with the current category and package.
		BookShelfLogic.getInstance().saveShelfPref("-7"
				, category
				, pkg
				, mode.ordinal()
				, "");
	}
	
	@Override
	public void onCategoryClick(ShePair categoryData) {
		super.onCategoryClick(categoryData);
		// Saves the tapped category with the current package and mode.
		BookShelfLogic.getInstance().saveShelfPref("-7"
				, categoryData
				, pkg
				, mode.ordinal()
				, "");
	}
	
	@Override
	public void onPkgClick(ShePair pkgData) {
		super.onPkgClick(pkgData);
		BookShelfLogic.getInstance().saveShelfPref("-7"
				, category
				, pkgData
				, mode.ordinal()
				, "");
	}
	
	@Override
	public void unsubscription() {
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = null;
		
		String orderId = "-1";
		String pkgId = "-1";

		// A null filter part falls back to "-1" for that id.
		if(category!=null)
			orderId = category.first;

		if(pkg!=null)
			pkgId = pkg.first;

		switch (id) {
		case LOADER_ID_CONTENT:
			loader = BookShelfLogic.getInstance().getCloudContentExLoader(orderId, pkgId, "-1");
			break;
		case LOADER_ID_SERIES:
			// These keys match the bundle built in showSeriesBook.
			String isbn = bundle.getString("isbn_id");
			boolean is18X = bundle.getBoolean("is_18X");
			loader = BookShelfLogic.getInstance().getCloudSeriesLoader(isbn,orderId, pkgId,is18X);
			break;
		default:
		}
		
		((CursorLoader) loader).setUpdateThrottle(100);// at most one update per 100ms
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_ID_CONTENT:
			// A null or closed cursor is not handed to the adapters.
			if(cursor!=null&&!cursor.isClosed()){
				localCoverAdapter.swapCursor(cursor);
				localListAdapter.swapCursor(cursor);
			}
			
			if(!isStartToolbarLoader){
				startToolBarLoader();
				isStartToolbarLoader = true;
			}
			break;
		case LOADER_ID_SERIES:
			seriesAdapter.swapCursor(cursor);
			break;
		default:
		}
		// Runs after either loader finishes.
		restoreScrollPosition();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_ID_CONTENT:
			if (localCoverAdapter != null)
				localCoverAdapter.swapCursor(null);
			if (localListAdapter != null)
				localListAdapter.swapCursor(null);
			break;
		case LOADER_ID_SERIES:
			if (seriesAdapter != null)
				seriesAdapter.swapCursor(null);
			break;
		default:
		}
	}
	
	@Override
	public void startLoader() {
		// Content is not reloaded while the host shows the series fragment; the host must be a
		// MainActivityEx.
		if (isAdded()&& !((MainActivityEx)getActivity()).isShowingSeriesFragment)
			getLoaderManager().restartLoader(LOADER_ID_CONTENT, null, this);
	}
	
	@Override
	public void stopLoader(){
		if (isAdded())
			getLoaderManager().destroyLoader(LOADER_ID_CONTENT);
	}

	@Override
	public boolean enableEditMode() {
		return false;
	}

	@Override
	public void showSeriesBook(View convertView,View parent, View bookCover,String isbn, OnBookAction.COVER_TYPE type, PopupWindow.OnDismissListener listener,
			boolean editable,int column,int position,AdapterExtraData extraData) {
		
		// Taps flagged by isDuplicateSeriesClick are ignored; otherwise the base class shows the
		// series view and the series loader restarts for this ISBN.
		if(!isDuplicateSeriesClick()){
			super.showSeriesBook(convertView,parent, bookCover,isbn, type, listener,editable, column, position,extraData);
			Bundle bundle = new Bundle();
			bundle.putString("isbn_id", isbn);
			bundle.putBoolean("is_18X", extraData.is18X);
			getLoaderManager().restartLoader(LOADER_ID_SERIES, bundle, this);
		}
	}

	@Override
	public BookLogic.BookSelfType getBookSelfType() {
		return BookLogic.BookSelfType.Cloud;
	}

	@Override
	public void openBookOrInfo(View view, String bookId,AdapterExtraData extraData) {
		// The host flag is set before the 500 ms guard, so even a tap that the guard drops marks
		// book info as showing.
		if(getActivity() instanceof MainActivityEx){
			((MainActivityEx)getActivity()).isShowingBookInfoFragment = true;
		}
		
		long curTime = SystemClock.elapsedRealtime();
		// Example: taps at 1000 ms and 1300 ms; the second returns here and cxStartTime stays
		// 1000.
		if (curTime - cxStartTime < 500)
			return;
		cxStartTime = curTime;
		
		boolean isGeneralBook = BookLogic.getInstance().isGeneralBook(
				SystemManager.getInstance().getCurrentUser(), bookId);
		boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();
		// Trial users get the join dialog instead of opening a book that isGeneralBook rejects.
		if (isTrialUser && !isGeneralBook) {
			BookLogic.getInstance().showJoinRentDlg(getActivity(), "");
			return;
		}
		
		super.openBookOrInfo(view, bookId, extraData);
	}
}
