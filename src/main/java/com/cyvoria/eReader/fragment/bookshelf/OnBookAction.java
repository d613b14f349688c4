/*
 * Callbacks for book actions: opening a book or a chapter, a series entry click, showing a series
 * popup with a cover type of COVER or LIST, and setting an edit-finish button status.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.view.View;
import android.widget.PopupWindow;

public interface OnBookAction {
    void openBookChapter(View rootView, String isbn_id, int position);

    void onSeriesBookClick(int position);

    void openBook(View rootView, String bookId);

    //show series popupview
    void showSeriesBook(View rootView, View premiumBadge, View seriesPopupRoot, String isbnId,
                        COVER_TYPE coverType, PopupWindow.OnDismissListener dismissListener, int popupWindowPosition);

    void setEditFinishButton(int status);

    enum COVER_TYPE {
        COVER, LIST
    }
}
