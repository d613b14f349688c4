/*
 * Shows a book's description, with the text hidden and a progress bar showing until a loader with
 * id 0 delivers a cursor from BookLogic. Each delivery reads the "description" column of the first
 * row. The first delivery shows the text only if it is non-empty or the error flag is set, and
 * later deliveries always show it. reloadDescription swaps in an error string when the error flag
 * is set and the description is empty. setIsError lets the caller set that flag.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.fragment.BaseFragment;

/**
 * 图书详情 简介
 * 
 */
public class BookIntroductionFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = BookIntroductionFragment.class
			.getSimpleName();

	private TextView introduction_txV;
	private ProgressBar progressBar;
	private View rootLayout;
	private String mBookId;

	/**
	 * Cleared after the first cursor that has a row, whether or not that row has a description
	 * column.
	 */
	private boolean isFristLoad = true;

	private String description;
	private boolean isError = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootLayout = inflater
				.inflate(R.layout.fragment_book_introduction, null);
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

		findView();
		// Text starts empty and hidden, so only the progress bar shows until reloadDescription
		// runs.
		introduction_txV.setText("");
		introduction_txV.setVisibility(View.GONE);

		getLoaderManager().initLoader(0, null, this);

		return rootLayout;
	}

	private void findView() {
		introduction_txV = (TextView) rootLayout
				.findViewById(R.id.introduction_txV);
		progressBar = (ProgressBar) rootLayout
				.findViewById(R.id.introduction_progressBar);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		CursorLoader cursorLoader = null;
		switch (id) {
		case 0:
			cursorLoader = BookLogic.getInstance()
					.getMonitorBookIntroductionCursorLoader(getActivity(),
							mBookId);
			break;
		default:
			break;
		}
		cursorLoader.setUpdateThrottle(1000);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty or null cursor leaves the view unchanged, and isFristLoad stays true.
		if (cursor != null && cursor.moveToFirst()) {

			int description_index = cursor.getColumnIndex("description");
			if (description_index > -1) {

				description = cursor.getString(description_index);

				// The && binds tighter than ||. On a first load with isError false and description
				// "", nothing is shown and the spinner stays. The next delivery shows the text
				// even if it is still empty.
				if (!isFristLoad || isError
						|| description != null && !"".equals(description)) {
					reloadDescription();
				}
			}

			isFristLoad = false;
		}

	}

	/**
	 * Uses the view created in onCreateView and getActivity(), so it must be called while the
	 * fragment is attached with its view built. For example, with isError true and description
	 * null, the book_info_get_error string is shown and the progress bar is hidden.
	 */
	public void reloadDescription() {
		if (isError && (description == null || "".equals(description))) {
			description = getActivity().getResources().getString(
					R.string.book_info_get_error);
		}
		introduction_txV.setText(description);
		progressBar.setVisibility(View.GONE);
		introduction_txV.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Only updates the flag. The new value takes effect on the next delivery or on the next
	 * reloadDescription call.
	 */
	public void setIsError(boolean error) {
		isError = error;
	}
}
