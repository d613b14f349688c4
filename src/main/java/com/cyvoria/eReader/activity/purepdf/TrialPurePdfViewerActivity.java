/*
 * Limits a trial reading to the page range that BookLogic allows for the book. trialPageArea holds
 * the bounds in database numbering, and cvtDbPage/cvtViewerPage convert between that numbering and
 * viewer positions. Page clicks, gallery clicks, the restored last-read page and a page returned
 * from another activity are all clamped into the range. Clicks and returned pages that fall
 * outside it also open the buy, join or subscribe flow. A null range turns every limit off.
 */
package com.cyvoria.eReader.activity.purepdf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.cyvoria.eReader.business.logic.BookLogic;

public class TrialPurePdfViewerActivity extends PurePdfViewerActivity {

    /**
     * Index 0 is the lowest readable database page and index 1 the highest, both inclusive.
     */
    protected int[] trialPageArea;
    
    public TrialPurePdfViewerActivity() {
        initTrailPageArea();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initTrailPageArea() {
        trialPageArea = BookLogic.getInstance().getBookLimitationCanReadPageList(mHostBookID);
    }

    @Override
    protected void onPageClick(int pos) {
        // Clamping happens before the parent moves, so it never opens a page outside the trial
        // range.
        pos = checkLimitation(pos);
        super.onPageClick(pos);
    }
    
    @Override
    public int loadLastReadPage() {
        // Clamped without a purchase prompt. Example: range [1, 10] with a saved page that
        // converts to 15 opens cvtViewerPage(10) instead.
        int loadLastReadPage = super.loadLastReadPage();
        if (trialPageArea != null) {
            int pageToDbPage = cvtDbPage( loadLastReadPage);
            if (pageToDbPage < trialPageArea[0]) {
                loadLastReadPage = cvtViewerPage(trialPageArea[0]);
            } else if (pageToDbPage > trialPageArea[1]) {
                loadLastReadPage = cvtViewerPage(trialPageArea[1]);
            }
        }
        return loadLastReadPage;
    }
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int arg2, long id) {
        // Clicks made while the viewer is rendering are ignored.
        if (!viewer.isRendering()) {
            int fixpos = (int) mGallery.getAdapter().getItemId(arg2);
            // The page is clamped here and again in onPageClick. The second pass sees an in-range
            // page, so the purchase flow opens at most once.
            fixpos = checkLimitation(fixpos);
            currentPage = fixpos;
            onPageClick(fixpos);
        }
    }
    
    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        if (arg2 != null) {
            // The returned intent must carry extras holding "pos", or this line throws.
            int fixpos = arg2.getExtras().getInt("pos");
            Log.d("hamibook2", "fixpos:" + fixpos);
            int dbPage = cvtDbPage(fixpos);
            if (trialPageArea != null && (dbPage > trialPageArea[1] || dbPage < trialPageArea[0])) {
                BookLogic.getInstance().buyOrJoinOrSubscribe(this, mAllBook.getBook_id(),
                        mAllBook.getBook_name(), mAllBook.getBook_ISBN(), mAllBook.getBookPackageId(), true, false,
                        mAllBook.getOrderType(), null);
                if (dbPage > trialPageArea[1]) {
                    fixpos = cvtViewerPage(trialPageArea[1]);
                } else if (dbPage < trialPageArea[0]) {
                    fixpos = cvtViewerPage(trialPageArea[0]);
                }
            }


            // After clamping, the page is applied in order: current page, 1-based progress bar
            // value, gallery selection, redraw, then saving it as the last read page.
            prevPage = currentPage;
            currentPage = fixpos;
            int pos = viewer.getHamiBook().getPageIndex(currentPage);
            readingProgressBar.setProgress(pos + 1);
            int position = (int) mGallery.getAdapter().getItemId(currentPage);
            mGallery.setSelection(position);

            changeDrawViewPage();
            saveLastReadPage();

        }
    }
    
    /**
     * Example: range [3, 8] and a position that converts to 12 returns cvtViewerPage(8) and opens
     * the purchase flow. A position that converts to 5 is returned unchanged.
     */
    protected int checkLimitation(int pos) {
        int fixpos = pos;
        int p = cvtDbPage(pos);
        if (trialPageArea != null && (p > trialPageArea[1] || p < trialPageArea[0])) {
            if (p > trialPageArea[1]) {
                fixpos = cvtViewerPage(trialPageArea[1]);
            } else if (p < trialPageArea[0]) {
                fixpos = cvtViewerPage(trialPageArea[0]);
            }
            BookLogic.getInstance().buyOrJoinOrSubscribe(this, mAllBook.getBook_id(), mAllBook.getBook_name(),
                    mAllBook.getBook_ISBN(), mAllBook.getBookPackageId(), true, false, mAllBook.getOrderType(), null);
        }
        return fixpos;
    }
}
