/*
 * Shows the user's subscribed books on the bookshelf through two cursor loaders: one for the
 * subscribed-book list, which feeds both the cover and list adapters, and one for a single series'
 * books, which is restarted whenever a series cover is opened. Changes of category, package or
 * display mode are each written back through BookShelfLogic.saveShelfPref together with the other
 * two current values. Unsubscribing acts on the books checked in edit mode, and edit mode opens
 * only when the network check passes. The first finished load of either loader starts the toolbar
 * loader once, and every finished load then restores the scroll position.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.ToolBarFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.ShePair;

import java.util.Formatter;

public class SubscrptShelfFragment extends BaseLocalFragment {
	/**
	 * Loader id for the subscribed-book list; startLoader restarts it with null args, and
	 * onCreateLoader, onLoadFinished and onLoaderReset branch on it.
	 */
	private static final int LOADER_ID_LOCAL_CATEGORYTTPE_TRACKBOOK = 3;
	/**
	 * Loader id for one series' books; its args must carry the series isbn under "isbn_id", which
	 * is how showSeriesBook starts it.
	 */
	private static final int LOADER_ID_LOCAL_TRACK_SERIES = 1;

	/**
	 * Builds the fragment and passes category, package and position to setFilter before it is
	 * attached, ahead of any loader creation.
	 */
	public static SubscrptShelfFragment newInstance(ShePair category, ShePair pkg,
                                                    int position) {
		final SubscrptShelfFragment subscrptShelfFragment = new SubscrptShelfFragment();

		subscrptShelfFragment.setFilter(category, pkg, position);

		return subscrptShelfFragment;
	}

    /**
     * Becomes true after the first load result, so later results from either loader do not start
     * the toolbar loader again.
     */
    private boolean isStartToolbarLoader = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        setToolBar(mode, ToolBarFragment.TOOLBAR_TYPE.SUBSCRPTION);

        return v;
    }

	@Override
	public void setCategory() {
	}

	@Override
	public void onCategoryClick(final ShePair categoryData) {
        super.onCategoryClick(categoryData);

        Log.i(this.getClass().getSimpleName(), "onCategoryClick(" + categoryData.first + ", " + categoryData.second + ")");

        final BookShelfLogic bookShelfLogic = BookShelfLogic.getInstance();
        // Persists the clicked category together with the unchanged current package and the
        // current mode ordinal.
        bookShelfLogic.saveShelfPref("-3", categoryData, pkg,
                                                            mode.ordinal(), "");
	}

	@Override
	public void onPkgClick(final ShePair pkgData) {
        super.onPkgClick(pkgData);

        Log.i(this.getClass().getSimpleName(), "onPkgClick(" + pkgData.first + ", " + pkgData.second + ")");

        final BookShelfLogic bookShelfLogic = BookShelfLogic.getInstance();
        // Persists the clicked package together with the unchanged current category and the
        // current mode ordinal.
        bookShelfLogic.saveShelfPref("-3", category, pkgData,
                                                            mode.ordinal(), "");
	}

	@Override
	public void delete() {
	}

	@Override
	public void unsubscription() {
        Log.v(this.getClass().getSimpleName(), "unsubscription size:" + chkBookids.size());

		// Unsubscribes only when at least one book is checked; with an empty selection nothing is
		// sent and a short toast is shown instead.
		if (chkBookids.size() > 0) {
            BookShelfLogic.getInstance().unsubscriptionList(chkBookids);

            // After unsubscribing, edit mode is toggled off and the toolbar type reset to NONE;
            // outside edit mode neither is touched.
            if (isEditMode) {
                switchEditMode();
                tbf.switchType(ToolBarFragment.TOOLBAR_TYPE.NONE);
            }
		} else {
			Toast.makeText(getActivity(), "請勾選要取消的書籍",
					Toast.LENGTH_SHORT).show();
		}
	}

    public void startLoader() {
		// restartLoader discards any earlier query for this id and runs it again with the current
		// filter; the isAdded guard keeps the LoaderManager from being used while the fragment is
		// not attached.
		if (isAdded()) {
			getLoaderManager().restartLoader(LOADER_ID_LOCAL_CATEGORYTTPE_TRACKBOOK, null, this);
		}
	}

	public void stopLoader() {
		if (isAdded()) {
			getLoaderManager().destroyLoader(LOADER_ID_LOCAL_CATEGORYTTPE_TRACKBOOK);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Stays null for any id other than the two loader ids.
		Loader<Cursor> loader = null;

        final String categoryId = category.first;
        final String pkgId = pkg.first;

        if (id == LOADER_ID_LOCAL_CATEGORYTTPE_TRACKBOOK) {
            // Both branches use the same current user and last "undownloaded" preference, filtered
            // by the current category and package ids, so the list and series views agree.
            final boolean isUnDownload = PersonalLogic.getInstance().getLastLocalUnDownload();
            final String userid = SystemManager.getInstance().getCurrentUser();
            loader = BookShelfLogic.getInstance().getTrackBookLoader(userid, isUnDownload, categoryId, pkgId);
        } else if (id == LOADER_ID_LOCAL_TRACK_SERIES) {
            // args is read only in this branch; the list loader is started with null args and
            // never reaches it.
            final String isbn = args.getString("isbn_id");
            loader = BookShelfLogic.getInstance().getTrackSeriesLoader(SystemManager.getInstance()
                    .getCurrentUser(), isbn, PersonalLogic.getInstance().getLastLocalUnDownload(), categoryId, pkgId);
        }

		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		if (loader.getId() == LOADER_ID_LOCAL_TRACK_SERIES) {
			Log.v(TAG, "onLoadFinished ID_LOCAL_SERIES count:" + (cursor != null ? cursor.getCount() : 0));

			// If the series adapter does not exist yet, the result is dropped, though the toolbar
			// and scroll steps below still run.
			if (seriesAdapter != null) {
				seriesAdapter.swapCursor(cursor);

				if (cursor == null || cursor.getCount() == 0) {
					// 很怪! how can series empty!
					closeSeriesFragment();
				}
			}
		} else if (loader.getId() == LOADER_ID_LOCAL_CATEGORYTTPE_TRACKBOOK) {
            // Adapters are swapped, and the block below and the count log read the cursor, only
            // for an open cursor.
            if (cursor != null && !cursor.isClosed()) {
                localCoverAdapter.swapCursor(cursor);
                localListAdapter.swapCursor(cursor);
            }

			if (cursor != null && !cursor.isClosed()) {
                int localTotal = 0;
                final int localNumberIndex = cursor.getColumnIndex("seriesNumber");
                cursor.moveToPosition(-1);

                while(cursor.moveToNext()) {
                    final int seriesNumber = Integer.parseInt(cursor.getString(localNumberIndex));
                    localTotal += seriesNumber;
                }

                final StringBuilder sbLocal = new StringBuilder();
                final Formatter localF = new Formatter(sbLocal);
                localF.format("%s(%d)",
                        PersonalLogic.getInstance().getLastLocalCategory().second, localTotal);
                localF.close();
            }

			Log.v(TAG, "onLoadFinished ID_LOCAL_CONTENT count:"
					+ (cursor != null && !cursor.isClosed() ? cursor.getCount() : 0));
		}

        // Runs for a result from either loader id, so whichever finishes first starts the toolbar
        // loader.
        if (!isStartToolbarLoader) {
            startToolBarLoader();
            isStartToolbarLoader = true;
        }

		// Runs after every load result, including each series reload.
		restoreScrollPosition();
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		if (loader.getId() == LOADER_ID_LOCAL_TRACK_SERIES) {
			if (seriesAdapter != null) {
				seriesAdapter.swapCursor(null);
			}
		} else if (loader.getId() == LOADER_ID_LOCAL_CATEGORYTTPE_TRACKBOOK) {
            // Both adapters share the list cursor, so both must release it here before the loader
            // closes it.
            localListAdapter.swapCursor(null);
            localCoverAdapter.swapCursor(null);
        }
	}

	@Override
	public void switchToMode(final ToolBarFragment.BOOKSHELF_MODE mode) {
		super.switchToMode(mode);

		final BookShelfLogic bookShelfLogic = BookShelfLogic.getInstance();
        // The parameter mode shadows the field, so the newly chosen mode is what gets saved
        // alongside the current category and package.
        bookShelfLogic.saveShelfPref("-3", category, pkg,
                mode.ordinal(), "");
	}

    @Override
    public void showSeriesBook(final View convertView, final View parent,
			final View bookCover, final String isbn,
			final OnBookAction.COVER_TYPE coverType, final PopupWindow.OnDismissListener dismissListener,
			final boolean scrollToMyCover, final int mappingColumn,
			final int mappingPosition, final AdapterExtraData adapterExtraData) {

        // Repeated clicks are filtered out; on a fresh click the base class shows the series view
        // first, then restartLoader replaces any previously loaded series with the one for this
        // isbn.
        if (!isDuplicateSeriesClick()) {
			super.showSeriesBook(convertView, parent, bookCover, isbn, coverType,
                    dismissListener, scrollToMyCover, mappingColumn, mappingPosition, adapterExtraData);

					final Bundle b = new Bundle();
					b.putString("isbn_id", isbn);
					getLoaderManager().restartLoader(LOADER_ID_LOCAL_TRACK_SERIES, b, this);
		}
	}

	@Override
	public void switchEditMode() {
		super.switchEditMode();
	}

    @Override
    public boolean enableEditMode() {
		boolean isSuccess = false;

		// The network check runs first and short-circuits, so super.enableEditMode is not called
		// at all when offline; the toolbar switches to the subscription type only when both
		// succeed.
		if (SystemManager.getInstance().checkNetWorkState() && super.enableEditMode()) {
            tbf.switchType(ToolBarFragment.TOOLBAR_TYPE.SUBSCRPTION);
			isSuccess = true;
		}
		return isSuccess;
	}

    @Override
    public BookLogic.BookSelfType getBookSelfType() {
        // Identifies this shelf to BookLogic as the subscription shelf.
        return BookLogic.BookSelfType.Subscrption;
    }
}
