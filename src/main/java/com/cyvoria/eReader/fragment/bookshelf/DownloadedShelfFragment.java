/*
 * Shows downloaded books as a bookshelf filtered by category and package, and saves each filter or
 * mode change under "-6" through saveShelfPref. startLoader restarts ID_LOCAL_CONTENT.
 * onCreateLoader builds that query from the category and package fields plus the un-downloaded
 * setting saved in PersonalLogic. onLoadFinished hands the cursor to the cover and list adapters,
 * sums the rows' series numbers, starts the toolbar loader once and restores the scroll position.
 * onLoaderReset releases cursors according to the loader id.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.ToolBarFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.ShePair;

import java.util.Formatter;

public class DownloadedShelfFragment extends BaseLocalFragment {

	/**
	 * Used for every id slot in the bundle that startLoader builds.
	 */
	private static final String FORMAT_ALL = "-1";
	private static final String ORDER_DOWNLOAD = "0";
	private static final String ORDER_READTIME = "1";
	private static final int LOADER_ID_LOCAL_TRACK_SERIES = 1;
	private static final int LOADER_ID_LOCAL_CATEGORYTTPE_TRACKBOOK = 3;
	private static final int ID_LOCAL_CONTENT = 5;

	private boolean isStartToolbarLoader = false;

	public static DownloadedShelfFragment newInstance(ShePair category, ShePair pkg,
			int displayMode) {
		final DownloadedShelfFragment fragment = new DownloadedShelfFragment();
		fragment.setFilter(category, pkg, displayMode);
		return fragment;
	}


	@Override
	public void onCategoryClick(ShePair categoryData) {
		super.onCategoryClick(categoryData);

		final String categoryId = categoryData.first;
		final String categoryName = categoryData.second;

		Log.i(getClass().getSimpleName(), "onCategoryClick(" + categoryId + ", " + categoryName + ")");
		// Every save in this class passes an empty string as the last saveShelfPref argument.
		BookShelfLogic.getInstance().saveShelfPref("-6", categoryData, pkg, mode.ordinal(), "");
	}

	@Override
	public void onPkgClick(ShePair pkgData) {
		super.onPkgClick(pkgData);

		final String pkgId = pkgData.first;
		final String pkgName = pkgData.second;

		Log.i(getClass().getSimpleName(), "onPkgClick(" + pkgId + ", " + pkgName + ")");
		BookShelfLogic.getInstance().saveShelfPref("-6", category, pkgData, mode.ordinal(), "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		setToolBar(mode, ToolBarFragment.TOOLBAR_TYPE.DOWNLOAD);

		return view;
	}

	@Override
	public void switchToMode(ToolBarFragment.BOOKSHELF_MODE mode) {
		super.switchToMode(mode);
		BookShelfLogic.getInstance().saveShelfPref("-6", category, pkg, mode.ordinal(), "");
	}

	@Override
	public void unsubscription() {

	}

	@Override
	public boolean enableEditMode() {
		if (super.enableEditMode()) {
			tbf.switchType(ToolBarFragment.TOOLBAR_TYPE.DOWNLOAD);
			return true;
		}
		return false;
	}

	@Override
	public void startLoader() {
		// The bundle reaches onCreateLoader as args, but the ID_LOCAL_CONTENT branch reads none of
		// its keys.
		final Bundle localBundle = new Bundle();
		final String userId = SystemManager.getInstance().getCurrentUser();
		localBundle.putString("category id", FORMAT_ALL);
		localBundle.putString("user id", userId);
		localBundle.putString("package id", FORMAT_ALL);
		localBundle.putString("format id", FORMAT_ALL);
		localBundle.putString("order id", ORDER_DOWNLOAD);
		localBundle.putBoolean("is_undownload", false);
		localBundle.putBoolean("is_uncategory", false);

		// getLoaderManager needs an attached fragment, so no restart happens before attach or
		// after detach.
		if (isAdded()) {
			getLoaderManager().restartLoader(ID_LOCAL_CONTENT, localBundle, this);
		}
	}

	@Override
	public void stopLoader() {

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		final String categoryId = category.first;
		final String pkgId = pkg.first;

		if (id == ID_LOCAL_CONTENT) {
			// The saved un-downloaded setting is passed in as its string form.
			loader = BookShelfLogic.getInstance().getLocalDownloadedContentLoader(categoryId, pkgId, String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload()));
		} else if (id == LOADER_ID_LOCAL_TRACK_SERIES) {
			// This branch reads "isbn_id" from args, so it needs a bundle that carries that key.
			loader = BookShelfLogic.getInstance().getTrackSeriesLoader(SystemManager.getInstance().getCurrentUser(), args.getString("isbn_id"), // ISBN
					PersonalLogic.getInstance().getLastLocalUnDownload(), categoryId, pkgId);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		if (loader.getId() == ID_LOCAL_CONTENT) {
			// A null or already closed cursor skips the swap and the count, but the toolbar and
			// scroll steps below still run.
			if(data != null && !data.isClosed()){
				localCoverAdapter.swapCursor(data);
				localListAdapter.swapCursor(data);
	
				int count = 0;
				int localNumberIndex = data.getColumnIndex("seriesNumber");
				// Rewinds to before the first row, so the loop visits every row wherever the
				// cursor was left.
				data.moveToPosition(-1);
				while (data.moveToNext()) {
	
					// Each row's seriesNumber text must parse as an int, or NumberFormatException
					// is thrown; rows "3" and "2" give a count of 5.
					final int seriesNumber = Integer.parseInt(data.getString(localNumberIndex));
					count += seriesNumber;
				}
				final StringBuilder sbLocal = new StringBuilder();
				final Formatter localF = new Formatter(sbLocal);
				localF.format("%s(%d)", PersonalLogic.getInstance().getLastLocalCategory().second, count);
				localF.close();
				Log.v(TAG, "onLoadFinished ID_LOCAL_CONTENT count:" + data.getCount());
			}
		}

		if (!isStartToolbarLoader) {
			// 抓取 ToolBar Title
			startToolBarLoader();
			isStartToolbarLoader = true;
		}

		restoreScrollPosition();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The series id clears the series adapter. The track-book id and ID_LOCAL_CONTENT, the
		// one this class starts, clear the list and cover adapters.
		if (loader.getId() == LOADER_ID_LOCAL_TRACK_SERIES) {
			if (null != seriesAdapter) {
				seriesAdapter.swapCursor(null);
			}
		} else if (loader.getId() == LOADER_ID_LOCAL_CATEGORYTTPE_TRACKBOOK
				|| loader.getId() == ID_LOCAL_CONTENT) {
			localListAdapter.swapCursor(null);
			localCoverAdapter.swapCursor(null);
		}
	}

	@Override
	public BookLogic.BookSelfType getBookSelfType() {
		return BookLogic.BookSelfType.Local;
	}
}
