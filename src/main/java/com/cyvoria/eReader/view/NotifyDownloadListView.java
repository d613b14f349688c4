/*
 * ListView of the current user's book download items. It is backed by a cursor adapter that
 * registers a content observer, so rows refresh when the provider's data changes. A fresh cursor
 * is queried each time the view is attached and dropped when it is detached.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.adapter.SwipeDownloadListCursorAdapter;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.SystemManager;

/**
 * 下載中清單 (下載選單的彈出視窗內容)；資料庫變動時清單自動更新。
 */
public class NotifyDownloadListView extends ListView {
    private final SwipeDownloadListCursorAdapter mAdapter;

    public NotifyDownloadListView(Context context) {
        super(context);
        mAdapter = new SwipeDownloadListCursorAdapter(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER,
                SystemManager.getInstance().isPad());
        setAdapter(mAdapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Uri uri = BookMutliCmdProvider.URI_GetBookDownloadedAllItem;
        // The current user is passed as the only selection argument.
        Cursor c = getContext().getContentResolver().query(uri, null, null,
                new String[]{SystemManager.getInstance().getCurrentUser()}, null);
        mAdapter.changeCursor(c);
    }

    @Override
    protected void onDetachedFromWindow() {
        // changeCursor closes the old cursor, so detaching releases it along with its observer.
        mAdapter.changeCursor(null);
        super.onDetachedFromWindow();
    }
}
