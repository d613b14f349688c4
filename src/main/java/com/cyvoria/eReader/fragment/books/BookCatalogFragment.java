/*
 * Shows a book's chapter catalog in a ListView fed by a cursor from BookLogic through a loader
 * with id 0. The "bookId", "isRecommend", "canStreaming" and "fileSize" arguments are read in
 * onCreateView. canStreaming is passed on to the adapter, which starts with no cursor. The loader
 * swaps each delivered cursor into the adapter and clears it on reset, and its one-second throttle
 * groups rapid data changes into one reload. The chapter tip views end up hidden, and a
 * BookCatalogFragmentAction can be stored through setChapterInfoAction.
 */
package com.cyvoria.eReader.fragment.books;

import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.BookCatalogCursorAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.BaseFragment;

public class BookCatalogFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		BookCatalogCursorAdapter.BookCatalogListener {

	public static final String TAG = BookCatalogFragment.class.getSimpleName();

	private String mBookId;
	private boolean isRecommend;
	private String fileSize;

	private LinearLayout rootLayout;

	private boolean canStreaming;
	private ListView chapter_listV;
	private BookCatalogCursorAdapter crsorAdapter;
	private BookInfoFragment.BookCatalogFragmentAction listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootLayout = (LinearLayout) inflater.inflate(
				R.layout.fragment_book_info_catalog, null);
		// Consumes touches on the root so they do not reach views behind this fragment.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		Bundle bundle = getArguments();
		// Read with a cast from a raw get, so a non-String "bookId" value throws
		// ClassCastException.
		mBookId = (String) bundle.get("bookId");
		isRecommend = bundle.getBoolean("isRecommend");
		canStreaming = bundle.getBoolean("canStreaming");
		fileSize = bundle.getString("fileSize");

		findView();
		init();

		refreshTip(rootLayout);
		return rootLayout;
	}

	private void findView() {
		chapter_listV = (ListView) rootLayout.findViewById(R.id.chapter_listV);
		// A transparent cache colour hint stops the list from painting a solid background while
		// scrolling.
		chapter_listV.setCacheColorHint(0);
	}

	private void init() {
		// The null cursor leaves the list empty until onLoadFinished supplies data. This object is
		// passed in as the BookCatalogListener.
		crsorAdapter = new BookCatalogCursorAdapter(getActivity(), null, 0, canStreaming, this);
		chapter_listV.setAdapter(crsorAdapter);
		chapter_listV.setItemsCanFocus(false);

		// initLoader must run after the adapter exists, because delivered cursors are swapped into
		// crsorAdapter.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onClickChapter(int chapter) {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		CursorLoader cursorLoader = null;
		// Only id 0 creates a loader. The book id comes from the mBookId field read in
		// onCreateView.
		switch (id) {
		case 0:
			cursorLoader = BookLogic.getInstance()
					.getMonitorBookInfoCatalogByMaskCursorLoader(getActivity(), mBookId, true);
			break;
		default:
			break;
		}
		cursorLoader.setUpdateThrottle(1000);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored and the adapter keeps its previous data. swapCursor does not
		// close the old cursor, so the loader stays in charge of closing it.
		if (cursor != null) {
			crsorAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor here keeps the adapter from touching a cursor the loader is about to
		// close.
		if (crsorAdapter != null) {
			crsorAdapter.swapCursor(null);
		}
	}

	/**
	 * 刷新tip是否显示
	 * 
	 * @param view
	 */
	private void refreshTip(View view) {
		// Whatever loadShowChapterTip returns, both branches hide the tip image and text.
		if (BookShelfLogic.getInstance().loadShowChapterTip()) {
			view.findViewById(R.id.info_tip_iv).setVisibility(View.GONE);
			view.findViewById(R.id.info_tip_text).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.info_tip_iv).setVisibility(View.GONE);
			view.findViewById(R.id.info_tip_text).setVisibility(View.GONE);
		}
	}

	public void setChapterInfoAction(
			BookInfoFragment.BookCatalogFragmentAction bookCatalogFragmentAction) {
		listener = bookCatalogFragmentAction;
	}
}
