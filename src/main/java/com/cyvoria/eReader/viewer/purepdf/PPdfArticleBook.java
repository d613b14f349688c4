/*
 * Builds the book's viewer page index from its database item cursor. While doing so, it records
 * the lowest and highest viewer page that belong to one chosen chapter.
 */
package com.cyvoria.eReader.viewer.purepdf;

import android.database.Cursor;

import com.cyvoria.eReader.business.logic.BookLogic;

/**
 * PPdfArticleBook: 只记录指定章节的页面范围
 */

public class PPdfArticleBook extends PPdfBook {
    public static final String PARAM_INT_CHAPTER = "chapter";

    // 指定章节
    protected int chapter;
    // pages bound
    protected int[] pageBound;

    /**
     * init object via given params
     *
     * @param uid
     * @param chapter
     * @param folder
     */
    public PPdfArticleBook(String uid, int chapter, String folder, String aesKey) throws Exception {
        super(uid, folder, aesKey);

        this.chapter = chapter;
        // Starts as {MAX, MIN} so that the first matching page sets both ends; if no row matches
        // the chapter, the lower end stays above the upper.
        this.pageBound = new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE};
    }

    @Override
    public void createPageIndex() {
        Cursor staticCursor = BookLogic.getInstance().getMonitorBookAllItemCursor(bookId, true);

        if (staticCursor == null) {
            return;
        }
        if (!staticCursor.moveToFirst()) {
            staticCursor.close();
            return;
        }
        int page_pos = 0;
        do {
            int pageNo = staticCursor.getInt(staticCursor.getColumnIndexOrThrow("pageNo"));
            int chapter = staticCursor.getInt(staticCursor.getColumnIndexOrThrow("chapter"));
            // Only the first of consecutive rows with the same pageNo counts, and pageNo is taken
            // as 1-based. Rows with pageNo 1,1,2,3, where chapter matches at 2 and 3, add 0,1,2 to
            // pageIndex and give pageBound {1,2}.
            if (page_pos != pageNo) {
                page_pos = pageNo;
                int viewerPage = page_pos - 1;
                pageIndex.add(viewerPage);
                if (chapter == this.chapter) {
                    this.pageBound[1] = Math.max(viewerPage, this.pageBound[1]);
                    this.pageBound[0] = Math.min(viewerPage, this.pageBound[0]);
                }
            }
        } while (staticCursor.moveToNext());

        staticCursor.close();
    }

    public int[] getPageBound() {
        return pageBound;
    }
}
