/*
 * Feeds a ViewPager with one fragment per preview page, plus a closing last-page fragment at
 * whichever end the reading direction treats as last. getItem creates page fragments lazily from
 * the listener's chapter and setting data and caches them by position. destroyItem or clearAllPage
 * releases them by clearing their WebView. Which end is first or last is worked out again on each
 * call, from the book setting's vertical flag or, for BookLife books, from the direction string.
 * Every page is reported as changed, so a data-set change rebuilds the pages.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.db.book.data.BookSetting;

import java.lang.ref.WeakReference;

/**
 * Scroll Preview的Adapter，負責顯示每一頁viewer畫面
 */
public class EPubPreviewAdapter extends FragmentStatePagerAdapter {
    private WeakReference<Context> contextRef;
    private String mHtmlPath;
    private int mPageCount;
    private boolean mIsEPub3;
    private boolean mIsImportBook;
    private boolean mIsBookLife;
    private EPubPreviewListener mListener;
    private String mBookId;
    /**
     * Page fragments cached by pager position, sized to pageCount. getItem fills a slot only when
     * it is empty, and destroyItem empties it, so a position is rebuilt only after the pager has
     * destroyed it.
     */
    private EPubPreviewPageFragment[] mPageFragmentList;
    private String mDirection;
    /**
     * Holds only the most recently created last-page fragment. getItem builds a new one each time
     * the last position is requested.
     */
    private EPubPreviewLastPageFragmentV5 mLastPageFragment;

    private EPubPreviewLastPageFragmentV5.EPubPreviewLastPageListenerV5 mLastPageListener;
    private NewEpubReaderActivity.NewEPubReaderListener mReaderListener;

    private boolean mIsDebug = false;
    private boolean mIsRecommendBookHaveReadLimit = false;
    private boolean mIsAiPictureBook = false;

    public EPubPreviewAdapter(FragmentManager fm, Context context, String htmlPath, int pageCount, boolean isEPub3, boolean isImportBook,
                              EPubPreviewListener listener, EPubPreviewLastPageFragmentV5.EPubPreviewLastPageListenerV5 lastPageListener,
                              NewEpubReaderActivity.NewEPubReaderListener readerListener, String bookId, boolean isBookLife,
                              String direction, boolean isRecommendBookHaveReadLimit, boolean isAiPictureBook) {
        super(fm);
        contextRef = new WeakReference<>(context);
        mHtmlPath = htmlPath;
        mPageCount = pageCount;
        mIsEPub3 = isEPub3;
        mListener = listener;
        mBookId = bookId;
        mDirection = direction;
        mIsBookLife = isBookLife;
        mIsImportBook = isImportBook;
        mLastPageListener = lastPageListener;
        mReaderListener = readerListener;
        mIsRecommendBookHaveReadLimit = isRecommendBookHaveReadLimit;
        mIsAiPictureBook = isAiPictureBook;
        mPageFragmentList = new EPubPreviewPageFragment[pageCount];
    }

    /**
     * Returns null when there is no listener or the context has been collected. For non-BookLife
     * books the first-page flag follows orientation. With pageCount 5 and a vertical setting,
     * position 4 is the first page and position 0 is the last. A horizontal setting reverses this.
     * BookLife books use the direction string instead, and "rtl" takes the vertical role.
     */
    @Override
    public Fragment getItem(int position) {
        if (mListener == null) {
            return null;
        }
        if (contextRef.get() == null) {
            return null;
        }


        boolean isLastPage = isLastPage(position);
        BookSetting bookSetting = mListener.getBookSettingData();
        boolean isFirstPage;

        if(!mIsBookLife){
            isFirstPage = bookSetting.isVertical() ? (position + 1) >= mPageCount : position == 0;

        }else{
            //如果是第一頁
            if(mDirection.equalsIgnoreCase("rtl")){
                isFirstPage =  (position +1) >= mPageCount;
            }else{
                isFirstPage =  (position) == 0 ;
            }
        }

        // With a single page, position 0 is both first and last. The last-page check wins here, so
        // the last-page fragment is shown.
        if (!isLastPage) {
            EPubPreviewPageFragment fragment = mPageFragmentList[position];
            if (fragment == null) {
                fragment = EPubPreviewPageFragment.create(contextRef.get(), position, mIsEPub3, mIsImportBook, isFirstPage, mHtmlPath, mListener.getChapterData(position), mListener.getBookSettingData(),
                        mReaderListener, mIsBookLife, mDirection, mIsRecommendBookHaveReadLimit, mIsAiPictureBook);
                mPageFragmentList[position] = fragment;
            }
            return fragment;
        } else {
            if (mLastPageFragment != null) {
                mLastPageFragment = null;
            }
            mLastPageFragment = EPubPreviewLastPageFragmentV5.create(contextRef.get(), mLastPageListener, mBookId);
            return mLastPageFragment;
        }
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    /**
     * Clears the page's WebView before emptying its cache slot, so a later getItem at this
     * position creates a fresh fragment.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if (isLastPage(position)) {
            mLastPageFragment = null;
        } else {
            EPubPreviewPageFragment fragment = mPageFragmentList[position];
            if (fragment != null) {
                fragment.clearWebView();
            }
            mPageFragmentList[position] = null;
        }
    }

    /**
     * Returning POSITION_NONE makes every notifyDataSetChanged recreate the visible pages instead
     * of reusing them.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Clears the WebView of every cached page and empties the whole cache, so the next getItem at
     * any position builds a new fragment.
     */
    public void clearAllPage() {
        if ((mPageFragmentList != null) && (mPageFragmentList.length > 0)) {
            for (int i = 0; i < mPageFragmentList.length; i++) {
                EPubPreviewPageFragment fragment = mPageFragmentList[i];
                if (fragment != null) {
                    fragment.clearWebView();
                }
                mLastPageFragment = null;
                mPageFragmentList[i] = null;
            }
        }
    }

    /**
     * Mirrors the first-page rule in getItem. The last page is at position 0 for vertical books
     * and rtl BookLife books, and at pageCount - 1 otherwise, where any position past the end also
     * counts. Without a listener no page is last.
     */
    private boolean isLastPage(int position) {
        if (mListener != null) {
            BookSetting bookSetting = mListener.getBookSettingData();
            if(!mIsBookLife){
                if (bookSetting.isVertical()) {
                    return position == 0;
                } else {
                    return (position + 1) >= mPageCount;
                }
            }else{
                if(mDirection.equalsIgnoreCase("rtl")){
                    return (position) == 0  ;
                }else{
                    return (position + 1) >= mPageCount ;
                }
            }

        }
        return false;
    }

    private void showDeBugMsg(String msg) {
        if (mIsDebug) {
            Log.d("DeBug", msg);
        }
    }

    /**
     * Supplies the current book settings, which are read on every getItem and isLastPage call, and
     * the chapter data for a given page position.
     */
    public interface EPubPreviewListener {
        public BookSetting getBookSettingData();

        public NewEPubChapterData getChapterData(int pageNumber);
    }
}
