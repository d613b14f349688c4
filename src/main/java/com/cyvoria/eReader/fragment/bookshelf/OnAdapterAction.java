/*
 * Callbacks a list adapter uses to hand user actions back to its host: opening an article or book,
 * swipe actions that delete, unsubscribe or edit, showing a series popup with position data, and
 * querying edit mode or toggling select-all.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.view.View;
import android.widget.PopupWindow;

import com.cyvoria.eReader.adapter.data.AdapterExtraData;

public interface OnAdapterAction {
    void openArticleOrInfo(View rootView, String articleId, int position, AdapterExtraData extraData);

    void swipeViewDeleteArticle(String articleId, int position);

    void openBookOrInfo(View rootView, String bookId, AdapterExtraData extraData);
    //delete single book from bookshelf
    void swipeViewDeleteBook(String bookId);

    //show series popup view
    void showSeriesBook(View rootView, View premiumBadge, View seriesPopupRoot, String isbnId,
                        OnBookAction.COVER_TYPE coverType, PopupWindow.OnDismissListener dismissListener, boolean isMultipleBook, int popupWindowPosition, int listPosition, AdapterExtraData extraData);

    void swipeViewUnSubscriptionBook(String bookId);

    void swipeViewEditBook(String bookId);

    boolean enableEditMode();

    void selectedAll(boolean isEnable);
}
