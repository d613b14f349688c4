/*
 * Supplies a ViewPager with vertical preview pages built on demand and cached in an array slot per
 * position. getPage returns the cached page or builds one from the shared setting, touch listener
 * and large-image string, and instantiateItem adds it to the container. destroyItem removes the
 * view, calls deletePageImage and empties the slot, so a later visit rebuilds the page. The page
 * count is fixed at construction.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.view.LargeImageScrollView;

public class EPubVerticalPreviewAdapter extends PagerAdapter {
    private Context ctx;
    private int mPageCount;
    private EPubVerticalPreviewPage[] mPageList;
    private EPubVerticalPreviewPageListener mListener;
    private String mLargeImage;
    private BookSetting mBookSettingData;
    private LargeImageScrollView.LargeImageScrollViewListener mLargeImageScrollViewListener;

    public EPubVerticalPreviewAdapter(Context ctx, int pageCount, BookSetting settingData, EPubVerticalPreviewPageListener listener, String largeImage) {
        this.ctx = ctx;
        this.mPageCount = pageCount;
        this.mListener = listener;
        this.mLargeImage = largeImage;
        this.mPageList = new EPubVerticalPreviewPage[pageCount];
        this.mBookSettingData = settingData;
    }

    /**
     * Only pages built after this call get the listener; pages already cached keep what they had.
     */
    public void setLargeImageScrollViewListener(LargeImageScrollView.LargeImageScrollViewListener listener) {
        this.mLargeImageScrollViewListener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // getPage answers null for a position outside 0 to count minus one.
        EPubVerticalPreviewPage newPage = getPage(position);
        container.addView(newPage);

        return newPage;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        if (mPageList[position] != null) {
            container.removeView(mPageList[position]);
            mPageList[position].deletePageImage();
            mPageList[position] = null;
        }
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return (v == obj);
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    public EPubVerticalPreviewPage getPage(int position) {
        if (position < 0 || position >= mPageCount) {
            return null;
        }

        EPubVerticalPreviewPage page = mPageList[position];
        if (page != null) {
            return page;
        }

        page = new EPubVerticalPreviewPage(ctx, mBookSettingData, mListener, mLargeImage);
        // The listener is attached only for a non-empty large-image string, which must be
        // non-null.
        if (mLargeImageScrollViewListener != null && !mLargeImage.isEmpty()) {
            page.setLargeImageScrollViewListener(mLargeImageScrollViewListener);
        }
        mPageList[position] = page;

        return page;
    }

    /**
     * Only drops the cached references; unlike destroyItem it neither removes views nor calls
     * deletePageImage.
     */
    public void clearAllPage() {
        if (mPageCount > 0) {
            for (int i = 0; i < mPageCount; i++) {
                if (mPageList[i] != null) {
                    mPageList[i] = null;
                }
            }
        }
    }

    private void showDeBugMsg(String message) {
        Log.d("DeBug", message);
    }

    public interface EPubVerticalPreviewPageListener {
        void onPageTouchEvent(MotionEvent ev);
    }
}
