package com.cyvoria.eReader.activity.epub3;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import com.cyvoria.eReader.viewer.newepub3.ThumbnailGenerator;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewEPub3ReaderActivity extends BaseReaderActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    protected EPubParser mEPubParser;

    protected String mBookHtmlRoot;

    protected NewEPub3RenderView mRenderView;


    protected ThumbnailGenerator mThumbnailGenerator;

    protected ReaderToolViewV6 mToolView;
    protected boolean mIsEDMBook = false;
    protected boolean mIsImportBook = false;



    protected boolean mIsRecommendBook = false;
    protected String mBookID;
    protected String mUserID;
    protected BookInfo mBookInfo;
    protected boolean mIsSingleChapter = false;
    protected boolean mIsCollected = false;
    protected boolean mIsBookLife = false;
    protected String mWorkingDirectory;
    protected String mCollectedPath;

    protected List<String> mPreviewList;

    protected Map<String, BookPageItem> mShowPageList;

    protected PDFViewPager mPreviewPager;
    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
    protected boolean mIsScrolled = false;
    protected boolean mIsReverse = false;
    private boolean mIsChangePageFromOther = false;
    protected int mPageNo;
    protected String mChapter;
    protected int mCurrentPageNo = -1;
    protected int mCurrentPosition = 0;
    private boolean mIsNeverOpen = false;

    private boolean mIsShowEditTips = false;
    private CustomAlertDialogBuilder mEditTipsDialog;
    protected int mPreviewCurrentScollState = ViewPager.SCROLL_STATE_IDLE;
    private ArrayList<String> mBookLifeContentImageList;
    protected Handler mHandler;
    private boolean is_portrait_mode = true;
    private int gobackPageNo = 0;

    /**
     * The generator is stopped before restarting, so only one run is active. It starts from the
     * data key of the current position.
     */
    private void startGenerateThumbnail() {
        if (mThumbnailGenerator != null) {
            mThumbnailGenerator.generateStop();
            mThumbnailGenerator.generateStart(getRealPreviewDataPosition(mCurrentPosition));
        }
    }

    private void stopGenerateThumbnail() {
        if (mThumbnailGenerator != null) {
            mThumbnailGenerator.generateStop();
        }
    }

    /**
     * Picks the pager position to open on. An explicit page number wins, then the chapter, then
     * the last read page. If none of these matches a key, the book opens at its first page, which
     * is the last pager item in a right-to-left book.
     */
    protected void initFirstShowPage() {
        int listKey = -1;
        if (mPageNo >= 0) {
            listKey = getListKeyByPageNo(String.valueOf(mPageNo));
        }
        if (listKey < 0) {
            if (!mChapter.isEmpty()) {
                listKey = getListKeyByChapter(mChapter);
            }
        }
        if (listKey < 0) {
            int tmpPage = BookLogic.getInstance().getLastReadPage(mBookID);
            if (tmpPage >= 0) {
                listKey = getListKeyByPageNo(String.valueOf(tmpPage));
            }
        }

        if (listKey != -1) {
            // Keys are 1-based, so key 1 is pager position 0. In reverse order, key 1 of 10 lands
            // on position 9.
            mCurrentPosition = listKey - 1;
            if (mIsReverse) {
                mCurrentPosition = mShowPageList.size() - listKey;
            }
        } else {
            if (mIsReverse) {
                mCurrentPosition = mPreviewPagerAdapter.getCount() - 1;
            } else {
                mCurrentPosition = 0;
            }
        }
    }

    protected boolean initEpub() {
        // A collected book is read from its collected path when that path is set and not empty.
        // Otherwise the book's extract directory is used.
        if (mIsCollected && mCollectedPath != null && !mCollectedPath.equals("")) {
            mWorkingDirectory = mCollectedPath;
        } else {
            mWorkingDirectory = getBookExtractDirPath(mBookID, false);
        }

        boolean isInitOK = true;
        if (!checkBookFolderExists()) {
            isInitOK = false;
            openBookFolderNotFoundDialog();
        }

        if (isInitOK) {
            mEPubParser = new EPubParser(mWorkingDirectory);
            // When parsing fails, the error message is shown and the method returns at once, so no
            // content root or direction is set.
            if (!mEPubParser.parse(mIsBookLife)) {
                openBookErrorMsg();
                isInitOK = false;
                return isInitOK;
            }

            mBookHtmlRoot = mEPubParser.getContentPath();
            // Page order is reversed only when the parser reports the direction as exactly "rtl".
            mIsReverse= mEPubParser.getDirection().equals("rtl");

            if(mIsBookLife) {
                mBookLifeContentImageList = mEPubParser.getContentImageList();
            }
        }
        return isInitOK;
    }

    private void initPreviewPager() {
        // The adapter is told the opposite of mIsReverse, so it lays pages out in reading order.
        mPreviewPagerAdapter = new PreviewSlidePagerAdapter(getSupportFragmentManager(), this, mPreviewList,!mIsReverse, is_portrait_mode ,mIsCollected || mIsRecommendBook);
        mPreviewPagerAdapter.setItemBackgroungColor(Color.BLACK);
        mPreviewPagerAdapter.openExtendView();

        // This keeps the pager from restoring its own saved position. The start position comes
        // only from initFirstShowPage.
        mPreviewPager.setSaveEnabled(false);
        mPreviewPager.setAdapter(mPreviewPagerAdapter);
        mPreviewPager.setPDFViewPagerListener(new PDFViewPager.PDFViewPagerListener() {
            @Override
            public boolean pagerCanScroll() {
                return mRenderView.isCanChangePage();
            }

            @Override
            public boolean isPdf() {
                return false;
            }

            @Override
            public boolean isOnRightSide() {
                return mRenderView.isCanChangePage();
            }

            @Override
            public boolean isOnLeftSide() {
                return mRenderView.isCanChangePage();
            }

            @Override
            public boolean isBookLife() {
                return mIsBookLife;
            }

            @Override
            public boolean filterOnTouch() {
                return false;
            }

            @Override
            public boolean isLargeImage() {
                return false;
            }
        });
        mPreviewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int offset = 0;
            private int lastSettingPosition = -1;
            private int count = 0;

            @Override
            public void onPageScrolled(final int position, float positionOffset, final int positionOffsetPixels) {
                if (positionOffsetPixels > 0) {
                    mIsScrolled = true;
                    offset = positionOffsetPixels;
                }

                // Counts scroll callbacks that arrived before any pixel offset. A small count with
                // zero offset means the pager settled without real movement.
                if (offset == 0) {
                    count += 1;
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                // While the pager moves, thumbnail generation is paused. When it goes idle,
                // generation restarts after 500 ms, but only if no new scroll has begun by then.
                mPreviewCurrentScollState = state;
                if (mPreviewCurrentScollState != ViewPager.SCROLL_STATE_IDLE) {
                    stopGenerateThumbnail();
                    // This records where the scroll started. At idle, the preview image is hidden
                    // only if the page did not change and the HTML view has finished loading.
                    lastSettingPosition = mCurrentPosition;
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mPreviewCurrentScollState == ViewPager.SCROLL_STATE_IDLE) {
                                startGenerateThumbnail();
                            }
                        }
                    }, 500);
                }
                PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(mCurrentPosition);
                if (fragment != null) {
                    if (mPreviewCurrentScollState != ViewPager.SCROLL_STATE_IDLE) {
                        hideBookMark();
                        setPreviewPageShow(fragment);
                    } else {
                        if (!mRenderView.isHtmlLoading() && mRenderView.getIsPageFinished() && lastSettingPosition == mCurrentPosition) {
                            setPreviewPageHidden(fragment);
                        }
                    }
                }

                if(state != ViewPager.SCROLL_STATE_DRAGGING) {
                    // A settle without real movement only resets the scroll tracking
                    if(count <= 2 && offset == 0) {
                        mIsScrolled = false;
                        count = 0;
                        offset = 0;
                        return;
                    }


                    // If the user tried to move past the first page and nothing moved, the
                    // top-of-book dialog is shown. In a right-to-left book the first page is the
                    // last pager item.
                    if(!mIsScrolled && offset == 0 && !mIsChangePageFromOther) {
                        if (mIsReverse) {
                            if (mCurrentPosition == mPreviewPagerAdapter.getCount() - 1) {
                                showTopOfPageDialog();
                            }
                        } else {
                            if (mCurrentPosition == 0) {
                                showTopOfPageDialog();
                            }
                        }
                    }

                    mIsScrolled = false;
                    offset = 0;
                }
            }

            @Override
            public void onPageSelected(final int position) {
                Log.d("Devon", "onPageSelected " + position);
                hideBookMark();
                mIsChangePageFromOther = false;
                int dataPosition = getRealPreviewDataPosition(position);
                // The page number stays 0 when the key is missing or holds null. A page number
                // that is not numeric makes parseInt throw.
                int pageNo = 0;
                if (mShowPageList.containsKey(String.valueOf(dataPosition))) {
                    if (mShowPageList.get(String.valueOf(dataPosition)) != null) {
                        pageNo = Integer.parseInt(mShowPageList.get(String.valueOf(dataPosition)).getPageNo());
                    }
                }

                // Only the first selection after opening has mCurrentPageNo at -1. That page is
                // stored as the go-back position for this user.
                if(mCurrentPageNo == -1) {
                    gobackPageNo = pageNo;
                    UserPreferencesManager.getInstance().setEPubFixedGobackPosition(mUserID,""+ gobackPageNo);
                }
                mCurrentPageNo = pageNo;
                mCurrentPosition = position;

                // The end-of-chapter log fires only past the last preview, while the finish views
                // below also fire on the last preview itself.
                if (dataPosition > mPreviewList.size() - 1) {
                    saveChapterReadEndLog(String.valueOf(-1));
                }

                if (dataPosition >= mPreviewList.size() - 1) {
                    if (mIsSingleChapter) {
                        showArticleFinishView();
                    } else if(mIsRecommendBook || mIsEDMBook) {
                        showRecommendFinishView();
                    } else {
                        showBookReadFinishView();
                    }
                }
                // A page number of -1 enables all touch areas of the pager instead of loading a
                // page.
                if (pageNo == -1) {
                    setPreviewPagerTouch(true);
                    setPreviewPagerRightTouch(true);
                    setPreviewPagerLeftTouch(true);
                } else {
                    // When the scroll started on the last key and the page has finished rendering,
                    // only the previews are refreshed. The page is not reloaded.
                    if (getRealPreviewDataPosition(lastSettingPosition) == mShowPageList.size() && mRenderView.getIsPageFinished()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshPreviewDisplay();
                            }
                        }, 500);
                    } else {
                        loadPage();
                    }
                }
                if (mRenderView != null) {
                    mRenderView.setWebViewScaleToDefault();
                }
                removeTurePageTips();
                closeHeaderBar();
            }
        });
    }

    protected void checkIsShowEditTips() {
        // The tips are due only when the book is not yet marked as warned.
        mIsShowEditTips = !mBookInfo.getIsWarning();
    }

    protected void updateIsShowEditTips(final boolean value) {
        String userID = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().updateBookDownloadedIsWarning(userID, mBookID, value);
    }

    protected void showBookInfoEditTips() {
        // Synchronized so that only one edit-tips dialog is ever built. An existing dialog returns
        // early, and the flag is cleared after showing.
        synchronized (this) {
            if (mIsImportBook && mIsShowEditTips) {
                if (mEditTipsDialog != null) {
                    return;
                }

                mToolView.showBookInfo();

                int theme = R.style.ShelfBookInfoDialog;
                String message = getString(R.string.book_info_edit_tips_msg);
                CustomAlertDialogBuilder.CustomAlertDialogListener editTipsDialogListener = new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onLeftBtnOnClick() {
                        // Both buttons store the warning as shown unless mIsNeverOpen is set. Only
                        // the left button also closes the tool view.
                        if (mIsNeverOpen == false) {
                            updateIsShowEditTips(true);
                        }
                        mEditTipsDialog.dismiss();
                        mToolView.close();
                    }

                    @Override
                    public void onRightBtnOnClick() {
                        if (mIsNeverOpen == false) {
                            updateIsShowEditTips(true);
                        }
                        mEditTipsDialog.dismiss();
                    }
                };
                String rightButtonString = getString(R.string.book_info_edit_tips_write_now);
                String leftButtonString = getString(R.string.book_info_edit_tips_write_later);
                mEditTipsDialog = new CustomAlertDialogBuilder(this, theme, message, leftButtonString, rightButtonString, editTipsDialogListener);
                mEditTipsDialog.setCancelable(false);
                mEditTipsDialog.show();
                mIsShowEditTips = false;
            }
        }
    }

    protected void startLoadFirstPage() {
        // At position 0, setCurrentItem would not change the page, so onPageSelected would not
        // fire. The page is loaded directly instead.
        if(mCurrentPosition != 0) {
            mPreviewPager.setCurrentItem(mCurrentPosition,false);
        }else {
            loadPage();
        }
    }

    // Maps a pager position to the 1-based key of mShowPageList, honouring right-to-left books
    private int getRealPreviewDataPosition(final int position) {
        int realPosition = position;
        if (mIsReverse) {
            realPosition = mPreviewPagerAdapter.getCount() - 1 - position;
        }
        return realPosition + 1;
    }

    /**
     * Three sources are tried in order: the content image list for book-life books, a numbered
     * server file in the working directory, and a rendered page_N.png under the content root.
     */
    private String getPreviewImgPath(final String pageNo) {
        String imgPath = "";
        int no = Integer.parseInt(pageNo);
        if (mIsBookLife) {
            // Page numbers are 1-based here. A number outside the image list returns an empty
            // path.
            int index = no -1;
            int imageCount = mBookLifeContentImageList.size();
            if(index >= 0 && index < imageCount) {
                String imageName = mBookLifeContentImageList.get(index);
                imgPath = mBookHtmlRoot + imageName;
            }
        } else if (checkServerImgExist(no) == true) {
            // Names are zero-padded to three digits, so page 7 becomes "007", while 1234 stays
            // "1234".
            imgPath = mWorkingDirectory + "/" + String.format("%03d", no);
        } else {
            imgPath = mBookHtmlRoot + "page_" + pageNo + ".png";
        }
        return imgPath;
    }

    private boolean checkServerImgExist(final int pageNo) {
        String serverPageNo = String.format("%03d", pageNo);
        String unzip = mWorkingDirectory + "/" + serverPageNo;
        File file = new File(unzip);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    protected int getListKeyByPageNo(final String pageNo) {
        // Keys run from 1 to size, so the loop bound is inclusive. Only the first entry with a
        // matching page number is returned, and -1 means no match.
        for (int i = 0; i <= mShowPageList.size(); i++) {
            String key = String.valueOf(i);
            if (mShowPageList.containsKey(key) == true
                    && mShowPageList.get(key).getPageNo() != null && mShowPageList.get(key).getPageNo().equals(pageNo)) {
                return i;
            }
        }
        return -1;
    }

    protected int getListKeyByChapter(final String chapter) {
        // Same inclusive scan as above, matching on chapter. The first match wins.
        for (int i = 0; i <= mShowPageList.size(); i++) {
            String key = String.valueOf(i);
            if (mShowPageList.containsKey(key) == true
                    && mShowPageList.get(key).getChapter() != null && mShowPageList.get(key).getChapter().equals(chapter)) {
                return i;
            }
        }
        return -1;
    }

    private void refreshPreviewDisplay() {
        // After 500 ms, the current preview is hidden only when the pager is idle, unscrolled and
        // not loading. The neighbouring previews are made visible and fitted to the centre, so
        // that a swipe shows them at once.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int currentPosition = mCurrentPosition;
                if (currentPosition >= 0) {
                    PreviewSlidePageFragment previewCurrentFragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(currentPosition);
                    if (previewCurrentFragment != null) {
                        if (mPreviewCurrentScollState == ViewPager.SCROLL_STATE_IDLE && mIsScrolled == false && !mRenderView.isHtmlLoading()) {
                            setPreviewPageHidden(previewCurrentFragment);
                        }
                    }
                    int prePosition = currentPosition - 1;
                    if (prePosition >= 0) {
                        PreviewSlidePageFragment preFragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(prePosition);
                        if (preFragment != null) {
                            preFragment.getImageView().setVisibility(View.VISIBLE);
                            preFragment.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }
                    currentPosition = currentPosition + 1;
                    if (currentPosition < getTotalPage()) {
                        PreviewSlidePageFragment nextFragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(currentPosition);
                        if (nextFragment != null) {
                            nextFragment.getImageView().setVisibility(View.VISIBLE);
                            nextFragment.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }
                }
            }
        }, 500);
    }
}
