/*
 * Callbacks for chapter actions: opening at a chapter and page, checking download state, and
 * playing TTS.
 */
package com.cyvoria.eReader.fragment.books;

import com.cyvoria.eReader.book.data.BookInfo;

public interface ChapterOperationCallbackInterface {
    void startOpenBookByChapter(BookInfo bookInfo, String chapterId, String startPage);
    boolean isBookDownloaded(BookInfo bookInfo);
    void doTTSPlay(String bookId, String chapterId, boolean isPaying);
}
