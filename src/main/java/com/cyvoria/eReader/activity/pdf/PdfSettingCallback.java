package com.cyvoria.eReader.activity.pdf;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.viewer.BookViewer;

/**
 * Watches the book's saved scale-ratio lock and hands it to the viewer. The first load marks the
 * activity's settings ready; renderPage draws nothing before that, so the current page is
 * rendered then if the reader is already laid out.
 */
class PdfSettingCallback implements LoaderManager.LoaderCallbacks<Cursor> {
	private final PdfViewerActivity mActivity;
	private final BookViewer mViewer;
	private final String mBookId;

	PdfSettingCallback(PdfViewerActivity activity, BookViewer viewer, String bookId) {
		mActivity = activity;
		mViewer = viewer;
		mBookId = bookId;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return BookLogic.getInstance().getMonitorReaderScaleRatioLock(mActivity,
				SystemManager.getInstance().getCurrentUser(), mBookId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {
			mActivity.mScaleRatioLock = cursor.getInt(cursor.getColumnIndexOrThrow("scaleRatioLock")) > 0;
			mViewer.setKeepScaleSetting(mActivity.mScaleRatioLock);
		}
		if (!mActivity.isSettingReady) {
			mActivity.isSettingReady = true;
			if (mActivity.isReaderInit) {
				mActivity.renderPage(mActivity.currentPage);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
