package com.cyvoria.eReader.activity.epub3;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3WebView;
import com.cyvoria.eReader.viewer.newepub3.ThumbnailGenerator;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewEPub3ReaderActivity extends BaseReaderActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    protected ThumbnailGenerator mThumbnailGenerator;

    protected String mUserID;
    protected String mWorkingDirectory;
    protected boolean mIsLandscape = false, mIsBookLife = false, mIsReverse = false;

    protected DownloadLogic.DownloadingListener streamingListener;
    protected Handler mHandler;

    protected NewEPub3RenderView mRenderView;
    protected String mBookID, mBookHtmlRoot, mChapter;
    protected boolean mIsEDMBook = false, mIsImportBook = false, mIsRecommendBook = false, mIsRecommendBookHaveReadLimit = false, mIsSingleChapter = false, mIsCollected = false;
    private boolean mIsStartInitReader = false;
    private boolean mIsReaderInitFinished = false;
    protected int mCurrentPosition = 0;
    protected String mNowChapter = "", mPrevChapter = "";
    private boolean mIsShowEditTips = false;

    /**
     * gallery view
     */
    protected ImageViewerActionBar mGalleryView;
    protected ChapterGalleryAdapter mGalleryAdapter;
    protected boolean mIsGalleryViewCloseing = false;
    protected AdapterView.OnItemClickListener mOnGalleryItemClickListener;

    protected List<String> mPreviewList;
    protected int mPreviewCurrentScollState = 0;
    private CustomAlertDialogBuilder mDownloadDialog;

    protected ReaderLoadingView loadingView;
    protected Map<String, BookPageItem> mShowPageList;

    protected HashMap<String, BookInfo> mMultipleBookInfo;

    private AudioManager mAudioManager;
    private MediaPlayer mTmpAudioPlayer;
    private MediaPlayer mAudioPlayer = null;

    /**
     * Builds the dialog on the handler thread and replaces any dialog already showing. With both a
     * format and a size it asks whether to start a download; with only a format it reports
     * completion; with no format it shows a plain "downloading" notice that closes itself.
     */
    private synchronized void showDownloadBookDialog(final String bookId, final String formatString, final String sizeString) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDownloadDialog != null) {
                        mDownloadDialog.dismiss();
                    }

                    String message = getString(R.string.reader_download_dialog_text_downloading);
                    String btnLeft = null;
                    String btnRight = null;
                    if (formatString != null) {
                        if (sizeString != null) {
                            message = getString(R.string.reader_download_dialog_text_start);
                            btnLeft = getString(R.string.reader_button_no);
                            btnRight = getString(R.string.book_info_download);
                            String size = getSizeString(sizeString);
                            StringBuilder builder = new StringBuilder();
                            Formatter formatter = new Formatter(builder);
                            // The start message takes two format arguments, the format name and
                            // then the size, in that order.
                            formatter.format(message, formatString, size);
                            formatter.close();
                            message = builder.toString();
                        } else {
                            message = getString(R.string.reader_download_dialog_text_completed);
                            StringBuilder builder = new StringBuilder();
                            Formatter formatter = new Formatter(builder);
                            formatter.format(message, formatString);
                            formatter.close();
                            message = builder.toString();
                        }
                    }

                    mDownloadDialog = new CustomAlertDialogBuilder(NewEPub3ReaderActivity.this, R.style.ShelfBookInfoDialog, message, btnLeft, btnRight, new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        @Override
                        public void onLeftBtnOnClick() {
                            mDownloadDialog = null;
                        }

                        @Override
                        public void onRightBtnOnClick() {
                            BookInfo bookInfo = getMultipleBookInfoByBookId(bookId);
                            if (bookInfo != null) {
                                // Marks the book as downloading before the request starts, so the
                                // format tool reads the new state at once.
                                bookInfo.setDownloadState(4);
                                DownloadLogic.getInstance().startDownload(mUserID, bookId, BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Reader));
                            }
                            mDownloadDialog = null;
                        }
                    });
                    mDownloadDialog.setCancelable(true);
                    mDownloadDialog.show();

                    // A dialog with no buttons cannot be closed by the user, so it is dismissed
                    // after three seconds; if it was replaced in the meantime, the newer dialog is
                    // the one dismissed.
                    if (btnLeft == null && btnRight == null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mDownloadDialog != null) {
                                    mDownloadDialog.dismiss();
                                    mDownloadDialog = null;
                                }
                            }
                        }, 3000);
                    }
                }
            });
        }
    }

    private void initAudioPlayer() {
        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {

                                            @Override
                                            public void onAudioFocusChange(int focusChange) {
                                                try {
                                                    // On a temporary or permanent loss of focus a
                                                    // playing player is paused and remembered; on any
                                                    // other focus change the remembered player resumes.
                                                    // The remembered player is never cleared here, so a
                                                    // later focus gain resumes it again.
                                                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                                        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                                                            mTmpAudioPlayer = mAudioPlayer;
                                                            mAudioPlayer.pause();
                                                            buildAudioNotification("action_play");
                                                        }
                                                    } else if (mTmpAudioPlayer != null) {
                                                        mTmpAudioPlayer.start();
                                                        buildAudioNotification("action_pause");
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                , AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    // 自定義 StreamingListener：streamingListener.
    private void initStreaming() {
        streamingListener = new DownloadLogic.DownloadingListener() {
            @Override
            public void onDownloadError(String bookID, String chapter, int page, DownloadLogic.DownloadErrorType errorType) {
                // Errors for the open book are shown only for the current chapter, or when no
                // chapter is given; errors for another format of the same title refresh the format
                // data and report the download through the dialog.
                if (mBookID.equals(bookID)) {
                    if (chapter.isEmpty() || chapter.equals(mNowChapter)) {
                        showLoadingError(errorType);
                    }
                } else if (mMultipleBookInfo != null) {
                    initMultipleFormatData();
                    refreshFormatTool();
                    BookInfo bookInfo = getMultipleBookInfoByBookId(bookID);
                    if (bookInfo != null) {
                        String formatString = "";
                        // Format 5 is labelled PDF, format 6 audio, and every other value EPUB.
                        if (bookInfo.getFormat() == 5) {
                            formatString = getString(R.string.reader_format_tool_pdf);
                        } else if (bookInfo.getFormat() == 6) {
                            formatString = getString(R.string.reader_format_tool_audio);
                        } else {
                            formatString = getString(R.string.reader_format_tool_epub);
                        }
                        showDownloadBookDialog(bookID, formatString, null);
                    }
                }
            }

            @Override
            public void onDownloadFinish(String bookID, String chapter, int page) {
                if (mBookID.equals(bookID)) {
                    // Only the finish of the chapter being read drives the reader. The first such
                    // finish starts initialisation; later ones reload the page, but only after
                    // initialisation has completed.
                    if (!chapter.isEmpty() && chapter.equals(mNowChapter)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setProgress(100);
                            }
                        });

                        if (!mIsStartInitReader) {
                            initReader();
                        } else {
                            if (mIsReaderInitFinished) {
                                // Thumbnails are generated only while the preview pager is idle,
                                // with a scroll state of 0.
                                if (mPreviewCurrentScollState == 0) {
                                    startGenerateThumbnail();
                                }
                                loadPage();
                            }
                        }
                    }
                } else if (mMultipleBookInfo != null) {
                    initMultipleFormatData();
                    refreshFormatTool();
                }
            }

            @Override
            public void pageIsFinish(String bookID, String chapter, int page, boolean isFinish) {
            }
        };
        // 註冊 streamingListener
        DownloadLogic.getInstance().registerDownloadingListener(streamingListener);
    }

    protected void startDownloadAllPage() {
        // Single-chapter and EDM books download just their own chapter; all other books start from
        // chapter "1", which must parse as an integer.
        boolean bookSimpleCheck = (mIsSingleChapter || mIsEDMBook);
        if (bookSimpleCheck) {
            mNowChapter = mChapter;
            mPrevChapter = mChapter;
            if (mIsEDMBook) {
                startDownloadEDMChpater(mChapter);
            } else {
                startDownloadArticleChapter(mChapter);
            }
        } else {
            mNowChapter = "1";
            mPrevChapter = "1";
            startDownloadPage(Integer.parseInt(mNowChapter));
        }
    }

    private void initReader() {
        // The flag is set before initEpub runs, so a failed init is not retried by a later
        // download finish; the reader then stays uninitialised.
        mIsStartInitReader = true;
        if (!initEpub()) {
            return;
        }
        initListData();
        startReadBookTime();
        startReadChapterTime();
        // The view setup runs on the handler thread, after the page lists are built here, because
        // the gallery, loader, preview and thumbnail steps all read mShowPageList and
        // mPreviewList.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                initGalleryAdapter();
                initLoader();
                initPreviewPager();
                initFirstShowPage();
                initThumbnailGenerator();

                hideBookMark();
                // The bookmark is hidden only for a single chapter that is not collected.
                if (mIsSingleChapter && !mIsCollected) {
                    setIsShowBookMark(false);
                } else {
                    setIsShowBookMark(true);
                }
                setBookMarkOnLeftLocation(mIsReverse);
                setBookMarkImg();

                mRenderView.init(NewEPub3ReaderActivity.this, mHandler, mIsBookLife, mIsImportBook, mIsLandscape, mEPub3WebViewListener);
                if (mIsImportBook && !mIsShowEditTips) {
                    // 檢查個人文件是否顯示編輯提示
                    checkIsShowEditTips();
                }

                startLoadFirstPage();

                // Set last, so a download finish that arrives during setup does not call loadPage
                // before the render view is initialised.
                mIsReaderInitFinished = true;
            }
        });
    }

    /**
     * 初始化gallery，預覽，圖書內容info需要用到的Map和List
     */
    protected void initListData() {

        Map<String, BookPageItem> pageList = getBookPageList(mBookID);

        // Pages are renumbered from "1" with no gaps whenever a subset is shown, so later loops
        // can walk keys 1..size; if the sentinel key were not contiguous it would be skipped by
        // those loops.
        mShowPageList = new HashMap<String, BookPageItem>();
        if (mIsEDMBook || mIsSingleChapter) {
            int[] readRange;
            String chapter = mChapter;
            if (mIsEDMBook) {
                readRange = getEDMReadRange(chapter);
            } else {
                readRange = getArticleReadRange(chapter);
            }
            int pageIndex = 1;
            // Keys of the full page list are walked as "1".."size"; a key missing from that range
            // is skipped, and any key above size is never reached.
            for (int index = 1, size = pageList.size(); index <= size; index++) {
                String index_pageItem = String.valueOf(index);
                if (pageList.containsKey(index_pageItem)) {
                    int pageNo = Integer.parseInt(pageList.get(index_pageItem).getPageNo());

                    // Only pages whose page number falls inside the inclusive range [readRange[0],
                    // readRange[1]] are kept; for a range of 5..7 and pages numbered 1..10, the
                    // shown list holds keys "1","2","3" for pages 5, 6 and 7.
                    if (pageNo >= readRange[0] && pageNo <= readRange[1]) {
                        mShowPageList.put(String.valueOf(pageIndex++), pageList.get(index_pageItem));
                    }
                }
            }
        } else if (mIsRecommendBook && mIsRecommendBookHaveReadLimit) {
            ArrayList<Integer> trial_pages = getTrialReadPageList(mBookID);
            int pageIndex = 1;
            for (int index = 1, size = pageList.size(); index <= size; index++) {
                String index_pageItem = String.valueOf(index);
                if (pageList.containsKey(index_pageItem)) {
                    int pageNo = Integer.parseInt(pageList.get(index_pageItem).getPageNo());
                    // A trial book keeps only the pages listed as readable; with trial pages {1,
                    // 4} and ten pages, the shown list holds two entries renumbered "1" and "2".
                    if (trial_pages.contains(pageNo)) {
                        mShowPageList.put(String.valueOf(pageIndex++), pageList.get(index_pageItem));
                    }
                }
            }
        } else {
            // The full list is used as is, so the end pad page below is also put into the map
            // returned by getBookPageList.
            mShowPageList = pageList;
        }

        /**
         *  End pad page
         */
        BookPageItem pageItem = new BookPageItem();
        // A sentinel page numbered "-1" is appended after the last visible page, under key size+1,
        // so the pager always ends on a pad page; the preview loop below turns it into "END_PAGE".
        pageItem.setPageNo("-1");
        this.mShowPageList.put(String.valueOf(this.mShowPageList.size() + 1), pageItem);

        mPreviewList = new ArrayList<String>();
        /**
         * Get preview image list
         */
        for (int index = 1, size = mShowPageList.size(); index <= size; index++) {
            String index_pageItem = String.valueOf(index);
            if (mShowPageList.containsKey(index_pageItem)) {
                String pageNo = mShowPageList.get(index_pageItem).getPageNo();
                // Entries with a null page number get no preview, which leaves mPreviewList
                // shorter than mShowPageList and shifts later indices.
                if (pageNo != null) {
                    if (pageNo.equals("-1")) {
                        mPreviewList.add("END_PAGE");
                    } else {
                        String previewImgPath = getPreviewImgPath(pageNo);
                        mPreviewList.add(previewImgPath);
                    }
                }
            }
        }
    }

    /**
     * 初始化gallery
     */
    protected void initGalleryAdapter() {
        if (mIsBookLife) {
            mGalleryAdapter = new ChapterGalleryAdapter(NewEPub3ReaderActivity.this, null, 2,
                    0, "file://" + mBookHtmlRoot, mWorkingDirectory, true, mPreviewList);
        } else {
            mGalleryAdapter = new ChapterGalleryAdapter(NewEPub3ReaderActivity.this, null, 2,
                    0, "file://" + mBookHtmlRoot, mWorkingDirectory);
        }
        mGalleryView.setAdapter(mGalleryAdapter, new ImageViewerActionBar.GalleryListener() {
            @Override
            public void onSwipeUp() {
                hidePreviewPage(mCurrentPosition);
                closeGalleryView(0);
            }
        });
        mGalleryView.getChapterBrowser().setOnItemClickListener(mOnGalleryItemClickListener);
    }

    /**
     * 顯示gallery
     */
    private void showGalleryView() {
        // The gallery opens only while the preview pager is idle.
        if (mPreviewCurrentScollState == 0) {
            closeHeaderBar();
            showPreviewPage(mCurrentPosition);

            Animation anim = AnimationUtils.loadAnimation(NewEPub3ReaderActivity.this, R.anim.chapter_gallery_top_in);
            getSupportFragmentManager().popBackStack();
            mGalleryView.setVisibility(View.VISIBLE);
            mGalleryView.startAnimation(anim);

            // Select the current chapter in the gallery
            SpinnerAdapter gallerySpinner = mGalleryView.getChapterBrowser().getAdapter();
            if (gallerySpinner instanceof ChapterGalleryAdapter) {
                int chapter = 1;
                // The chapter defaults to 1 when the real preview position has no entry in the
                // shown list; getChapter must parse as an integer.
                int index = getRealPreviewDataPosition(mCurrentPosition);
                if (mShowPageList.containsKey(String.valueOf(index))) {
                    BookPageItem pageItem = mShowPageList.get(String.valueOf(index));
                    chapter = Integer.parseInt(pageItem.getChapter());
                }
                ChapterGalleryAdapter adapter = (ChapterGalleryAdapter) gallerySpinner;
                adapter.setChapter(chapter);
                adapter.notifyDataSetChanged();
                int position = adapter.getSelected();
                mGalleryView.getChapterBrowser().setSelection(position);
            }
        }
    }

    /**
     * 關閉gallery
     */
    protected void closeGalleryView(int mode) {
        // The busy flag keeps a second close from starting while an animation runs, and it is
        // cleared 200 ms after the animation ends to absorb repeated swipes.
        if (mIsGalleryViewCloseing) {
            return;
        }
        mIsGalleryViewCloseing = true;

        Animation anim = AnimationUtils.loadAnimation(NewEPub3ReaderActivity.this, R.anim.chapter_gallery_top_out);
        // Mode 1 fades the gallery out; any other mode slides it up.
        if (mode == 1) {
            anim = AnimationUtils.loadAnimation(NewEPub3ReaderActivity.this, android.R.anim.fade_out);
        }

        getSupportFragmentManager().popBackStack();

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mIsGalleryViewCloseing = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mGalleryView.setVisibility(View.GONE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsGalleryViewCloseing = false;
                    }
                }, 200);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                mIsGalleryViewCloseing = true;
            }
        });
        mGalleryView.startAnimation(anim);
    }

    /**
     * 載入gallery章節目錄
     */
    protected void initLoader() {
        // Loader id 10 is the chapter catalogue; restarting instead of initialising reloads it
        // with the current book flags.
        LoaderManager.getInstance(this).restartLoader(10, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        if (id == 10) {
            BookLogic bookLogic = BookLogic.getInstance();
            //用blMask來判斷書籍的章節是否需要被mask(hide or hight)
            boolean blMask = (mIsImportBook || mIsBookLife) ? false : true;
            // The catalogue is ordered by the inverse of mIsReverse.
            return bookLogic.getMonitorBookInfoCatalogByMaskCursorLoader(this, mBookID, !mIsReverse, mIsBookLife, blMask);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        if (arg0.getId() == 10) {
            // swapCursor leaves the old cursor to the loader, which owns it; a reset passes null
            // so the adapter drops its reference.
            mGalleryAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        if (arg0.getId() == 10) {
            mGalleryAdapter.swapCursor(null);
        }
    }

    protected void initThumbnailGenerator() {
        // The fourth argument is the inverse of mIsImportBook.
        mThumbnailGenerator.initView(this, mHandler, mIsBookLife, !mIsImportBook, mThumbnailGeneratorListener);
        // The generator keeps the same page map and preview list built in initListData, so the pad
        // page and "END_PAGE" entry are included in them.
        mThumbnailGenerator.setData(mBookHtmlRoot, mShowPageList, mPreviewList);
        startGenerateThumbnail();
    }

    private NewEPub3WebView.EPub3WebViewListener mEPub3WebViewListener;

    private ThumbnailGenerator.ThumbnailGeneratorListener mThumbnailGeneratorListener;

}
