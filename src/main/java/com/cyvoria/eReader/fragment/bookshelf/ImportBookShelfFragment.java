/*
 * Shows imported books as a bookshelf and, when the shelf is empty, shows a hint toast once.
 * onResume and startLoader both restart ID_LOCAL_CONTENT through restartLoader, so the list
 * re-queries whenever the fragment resumes. onCreateLoader builds that query from the category and
 * package fields. onLoadFinished passes the cursor to the cover and list adapters, sums series
 * numbers and restores the scroll position; unlike the other shelves it starts no toolbar loader.
 * Mode changes are saved under "-14", and category and package clicks do nothing.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.ToolBarFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.ShePair;

import java.util.Formatter;

public class ImportBookShelfFragment extends BaseLocalFragment {

	private static final String FORMAT_ALL = "-1";
	private static final String ORDER_DOWNLOAD = "0";
	private static final String ORDER_READTIME = "1";
	private static final int LOADER_ID_LOCAL_TRACK_SERIES = 1;
	private static final int LOADER_ID_LOCAL_CATEGORYTTPE_TRACKBOOK = 3;
	private static final int ID_LOCAL_CONTENT = 5;

	/**
	 * Created at most once per fragment instance and never reset, so the hint shows at most once
	 * per instance.
	 */
	private Toast commentToast;

	public static ImportBookShelfFragment newInstance(ShePair category, ShePair pkg, int displayMode) {
		final ImportBookShelfFragment fragment = new ImportBookShelfFragment();
		fragment.setFilter(category, pkg, displayMode);
		return fragment;
	}

	/**
	 * This body is empty and never calls super, so the base class's category-click handling is
	 * skipped for this shelf.
	 */
	@Override
	public void onCategoryClick(ShePair categoryData) {
	}

	@Override
	public void onPkgClick(ShePair pkgData) {
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels the hint so it does not stay on screen after the fragment leaves its activity.
		if (null != commentToast) {
			commentToast.cancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		setToolBar(mode, ToolBarFragment.TOOLBAR_TYPE.IMPORT_BOOK);

		return view;
	}

	@Override
	public void switchToMode(ToolBarFragment.BOOKSHELF_MODE mode) {
		super.switchToMode(mode);
		BookShelfLogic.getInstance().saveShelfPref("-14", category, pkg, mode.ordinal(), "");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// This check runs for any loader id. A cursor with zero rows, while the saved flag is
		// false, brings up the hint, as on a first load of an empty import shelf.
		if (null != data && data.getCount() < 1) {
			final boolean IsShowImportBookComment = PersonalLogic.getInstance().getIsShowImportBookComment();
			if (!IsShowImportBookComment && null == commentToast) {
				commentToast = Toast.makeText(getActivity(), R.string.book_import_nodata_comment_text, Toast.LENGTH_LONG);
				commentToast.show();
			}
		}

		if (loader.getId() == ID_LOCAL_CONTENT) {
			if (null != data && !data.isClosed()) {
				localCoverAdapter.swapCursor(data);
				localListAdapter.swapCursor(data);

				int count = 0;
				int localNumberIndex = data.getColumnIndex("seriesNumber");
				// Rewinds to before the first row, so the loop visits every row wherever the
				// cursor was left.
				data.moveToPosition(-1);
				while (data.moveToNext()) {

					// Each row's seriesNumber text must parse as an int, or NumberFormatException
					// is thrown; rows "4" and "1" give a count of 5.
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

		restoreScrollPosition();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == ID_LOCAL_CONTENT) {
			localListAdapter.swapCursor(null);
			localCoverAdapter.swapCursor(null);
		}
	}

	@Override
	public void unsubscription() {

	}

	@Override
	public boolean enableEditMode() {
		if (super.enableEditMode()) {
			tbf.switchType(ToolBarFragment.TOOLBAR_TYPE.IMPORT_BOOK);
			return true;
		}
		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Loader<Cursor> loader = null;
		final String categoryId = category.first;
		final String pkgId = pkg.first;

		if (id == ID_LOCAL_CONTENT) {
			// Only ID_LOCAL_CONTENT gets a loader, built from category.first and pkg.first rather
			// than from the bundle that restartLoader passes.
			loader = BookShelfLogic.getInstance().getLocalImportContentLoader(categoryId, pkgId);
		}
		return loader;
	}

	@Override
	public void startLoader() {
		if (isAdded()) {
			restartLoader();
		}
	}

	@Override
	public void stopLoader() {
		if (isAdded()) {
			getLoaderManager().destroyLoader(ID_LOCAL_CONTENT);
		}
	}

	@Override
	public BookLogic.BookSelfType getBookSelfType() {
		return BookLogic.BookSelfType.Import_Book;
	}

	private void restartLoader() {
		final Bundle localBundle = new Bundle();
		final String userId = SystemManager.getInstance().getCurrentUser();
		localBundle.putString("category id", FORMAT_ALL);
		localBundle.putString("user id", userId);
		localBundle.putString("package id", FORMAT_ALL);
		localBundle.putString("format id", FORMAT_ALL);
		localBundle.putString("order id", ORDER_DOWNLOAD);
		localBundle.putBoolean("is_undownload", false);
		localBundle.putBoolean("is_uncategory", false);

		// There is no isAdded check here; both callers check it first.
		getLoaderManager().restartLoader(ID_LOCAL_CONTENT, localBundle, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts on every resume, so returning to this screen always re-queries the imported
		// books.
		if (isAdded()) {
			restartLoader();
		}
	}
}
