package com.cyvoria.eReader.activity.epub3;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookChapterItem;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.data.FBPublishData;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NewEPub3ReaderActivity extends BaseReaderActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    protected String mBookID;

    //  初始化時取得
    protected boolean mIsImportBook = false;
    protected boolean mIsRecommendBook = false;
    protected boolean mIsSingleChapter = false;
    protected boolean mIsCollected = false;
    protected boolean mIsBookLife = false;
    protected boolean mIsReverse = false;

    protected int mCurrentPageNo = -1;  // 目前頁面的pageNo
    protected int mCurrentPosition = 0;
    protected String mNowChapter = "";
    protected int mBookLogShelfType;
    protected BookInfo mBookInfo;

    protected List<String> mPreviewList;
    protected Map<String, BookPageItem> mShowPageList;

    protected ReaderToolViewV6 mToolView;

    protected Handler mHandler;

    protected String articleTitle;
    protected String articlePic;

    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;

    private long deleteTicket;
    private long orderTicket;

    private FacebookCallback<Sharer.Result> mFBShareCallback;

    private int gobackPageNo = 0;

    private int mDeviceHeight = 0;

    protected void updateBookMark() {

        // Users who are not logged in or are in experience mode cannot bookmark, and nothing is
        // written or logged for them.
        if (!PersonalLogic.getInstance().isLogin()) {
            Toast.makeText(this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_SHORT).show();
            return;
        } else if (PersonalLogic.getInstance().isExperience()) {
            showToast(getResources().getString(R.string.experience_toast_no_favorite));
            return;
        }

        // The bookmark is keyed by the current page number only, so calling this again on the same
        // page toggles the mark off.
        boolean hasBookMark = BookLogic.getInstance().checkBookMarkExistByPage(mBookID, mCurrentPageNo);

        String currentUser = SystemManager.getInstance().getCurrentUser();

        if (!hasBookMark) {

            // The millisecond timestamp names the copied preview image in the bookmark directory
            // and is stored with the database row, so the file and the row share one key.
            String timeStamp = "" + System.currentTimeMillis();
            String bookmarkPath = BookManager.getInstance().getPersonalBookMarkDir() + timeStamp;
            FileUtil.copyFileFast(getPreviewImgPath(String.valueOf(mCurrentPageNo)), bookmarkPath);

            BookLogic.getInstance().insertBookMark(currentUser, mBookID, mNowChapter, mCurrentPageNo, timeStamp);
        } else {

            // On removal both the bookmark image file and the current user's database row for this
            // page are deleted, so neither is left without the other.
            BookLogic.getInstance().deleteBookMarkFileByPage(mBookID, mNowChapter, mCurrentPageNo);

            BookLogic.getInstance().deleteCurrentUserBookmarkByPage(mBookID, mNowChapter, mCurrentPageNo);
        }

        // The log entry is written on both add and remove.
        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK,
                BookLogManager.MyDocSubType.BOOKMARK_MARK, true);
    }

    protected boolean checkBookMark() {

        boolean hasBookMark = BookLogic.getInstance().checkBookMarkExistByPage(mBookID, mCurrentPageNo);

        refreshBookMark(hasBookMark);

        return hasBookMark;
    }

    protected void refreshBookMark(boolean hasBookMark) {

        refreshBookMarkImg(hasBookMark);
    }

    protected void startDownloadEDMChpater(String chapter_id) {

        DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(SystemManager.getInstance().getCurrentUser(), mBookID, chapter_id, mBookLogShelfType);
    }

    protected void startDownloadArticleChapter(String chapter_id) {

        DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(), mBookID, chapter_id, mBookLogShelfType);
    }

    protected void startDownloadChapter(String chapter_id) {

        DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(), mBookID, chapter_id, mBookLogShelfType);
    }

    protected void startDownloadPage(int pageNo) {

        DownloadLogic.getInstance().startPageStreaming(SystemManager.getInstance().getCurrentUser(), mBookID, pageNo, mBookLogShelfType);
    }

    protected String getBookExtractDirPath(String book_id, boolean isDemo) {

        return BookManager.getInstance().getBookExtractDirPath(book_id, isDemo);
    }

    protected Map<String, BookPageItem> getBookPageList(String book_id) {

        // Page data is requested with the boolean true only for books that are neither imported
        // nor book-life titles.
        return BookLogic.getInstance().getBookPageList(book_id, !mIsImportBook && !mIsBookLife);
    }

    protected Map<String, BookChapterItem> getBookChapterInfo(String book_id) {

        return BookLogic.getInstance().getBookChapterInfo(book_id);
    }

    protected void showTopOfPageDialog() {

        // The top-of-page toast is suppressed for single-chapter and recommended books.
        if (!mIsSingleChapter && !mIsRecommendBook) {

            Toast.makeText(this, "已經是頁首", Toast.LENGTH_SHORT).show();
        }
    }



    protected void updateReadState(String chapter_id, String page_no, float viewProgress) {

        // Collected books never update their last-read position.
        if (mIsCollected) return;

        // page_no must be a decimal integer string; anything else makes parseInt throw before the
        // read time is stored.
        gobackPageNo = Integer.parseInt(page_no);

        BookLogic.getInstance().updateBookLastReadTimeByPage(mBookID, chapter_id, page_no, viewProgress);
    }

    /**
     * 顯示錯誤訊息
     */
    private void openBookErrorMsg() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                String currentUser = SystemManager.getInstance().getCurrentUser();
                // Both error dialogs run on mHandler so they can be raised from non-UI threads;
                // the shelf type argument is fixed at 6.
                BookLogic.getInstance().openBookErrorDialog(NewEPub3ReaderActivity.this, currentUser, mBookID, mNowChapter, 6, BookLogic.BookErrorType.BookError);
            }
        });
    }

    private void openBookChapterError() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                String currentUser = SystemManager.getInstance().getCurrentUser();
                BookLogic.getInstance().openBookErrorDialog(NewEPub3ReaderActivity.this, currentUser, mBookID, mNowChapter, 6, BookLogic.BookErrorType.ChapterError);
            }
        });
    }

    private void showRecommendFinishView() {

        View mRecommendFinishView;

        // Logged-out readers get a login prompt at the end of a recommended book, and logged-in
        // readers get the monthly package offer instead.
        if (!PersonalLogic.getInstance().isLogin()) {

            UnLoginView mUnLoginView = new UnLoginView(this);

            mRecommendFinishView = mUnLoginView;

            mUnLoginView.setOnTouch();
            mUnLoginView.setUnLoginFinishListener(new UnLoginView.UnLoginFinishListener() {
                @Override
                public void onBackButtonPress() {

                    finish();
                }

                @Override
                public void onClickButton(View view) {

                    Intent intent = new Intent();

                    intent.setClass(NewEPub3ReaderActivity.this, WebLoginActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing login activity in the task
                    // rather than stacking a new one, and the reader then closes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(intent);

                    finish();
                }

                @Override
                public void onTouch(View view, String touchMode) {

                }
            });
        } else {

            UnRentView mUnRentView = new UnRentView(this);

            mRecommendFinishView = mUnRentView;

            mUnRentView.setOnTouch();
            mUnRentView.setUnRentListener(new UnRentView.UnRentListener() {
                @Override
                public void onBackButtonPress() {

                    finish();
                }

                @Override
                public void onClickButton(View view) {

                    // Without a network connection the click does nothing and the reader stays
                    // open.
                    if (SystemManager.checkNetWorkState(NewEPub3ReaderActivity.this)) {

                        String utmwork = "&utm_source=HamiBook&utm_medium=pageEnd&utm_campaign=Monthly&utm_content=" + mBookID;

                        SystemManager.getInstance().addToMonthPkgURI(NewEPub3ReaderActivity.this, "PKG_10001", utmwork);

                        finish();
                    }
                }

                @Override
                public void onTouch(View view, String touchMode) {

                }
            });
        }

        // 多執行緒，加入閱讀完成頁
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // The finish view is attached to the last preview page. When mIsReverse is set,
                // the adapter order is flipped, so the index is mirrored: with 10 adapter items
                // and 10 previews, pos 9 maps to index 0.
                int pos = mPreviewList.size() - 1;
                int count = mIsReverse ? mPreviewPagerAdapter.getCount() - 1 - pos : pos;
                PreviewSlidePageFragment mf = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(count);

                if (mf != null) {

                    // The extra child height is mDeviceHeight passed through convertDpToPixel;
                    // mDeviceHeight starts at 0 here, so unless a subclass sets it the view is
                    // added with zero extra height.
                    mf.addExtendChildView(mRecommendFinishView, SystemManager.getInstance().convertDpToPixel(mDeviceHeight));
                }
            }
        });
    }

    private void showArticleFinishView() {

        ArticleReadFinishViewV5 mFinishView = new ArticleReadFinishViewV5(this, mBookID);

        mFinishView.setOnTouch();

        // A book that is already downloaded offers reading and one that is not offers downloading;
        // onClickButton branches on this same status.
        mFinishView.setMessageStatus(mBookInfo.getIsDownloaded() ?
                        ArticleReadFinishViewV5.ArticleReadFinishStatusV5.READ : ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD
        );

        mFinishView.setArticleReadFinishListener(new ArticleReadFinishViewV5.ArticleReadFinishListenerV5() {
            @Override
            public void onTrack(String ISBN) {

                if (SystemManager.checkNetWorkState(NewEPub3ReaderActivity.this)) {

                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), ISBN);

                    // Only orderType 1 goes through the order flow; any other value opens the book
                    // store.
                    boolean orderType = bookInfo.getOrderType() == 1;

                    if (orderType) {

                        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

                        // Without a stored mission auth token, the click on an order-type book
                        // does nothing.
                        if (token != null) {
                            String userName = SystemManager.getInstance().getCurrentUser();

                            OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token
                                    .getX_AUTH_TOKEN(), "0", bookInfo.getBook_ISBN(), ISBN, bookInfo.getBookPackageId(), userName, bookInfo.getBook_name());

                            // checkBooOrder decides between the two buyOrJoinOrSubscribe calls:
                            // the first passes true and keeps its ticket as deleteTicket, the
                            // second passes false and keeps it as orderTicket.
                            if (BookLogic.getInstance().checkBooOrder("0", bookInfo.getBook_ISBN())) {

                                BookLogic.getInstance().buyOrJoinOrSubscribe(NewEPub3ReaderActivity.this, orderBookNotificationParam, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
//        交易編號作回傳用 不需要理會返回值
                                        deleteTicket = ticket;
                                    }
                                });
                            } else {
                                BookLogic.getInstance().buyOrJoinOrSubscribe(NewEPub3ReaderActivity.this, orderBookNotificationParam, false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
//        交易編號作回傳用 不需要理會返回值
                                        orderTicket = ticket;
                                    }
                                });
                            }
                        }
                    } else {

                        SystemManager.getInstance().gotoBookStore(NewEPub3ReaderActivity.this);
                    }
                }
            }

            @Override
            public void onClickButton(View view, ArticleReadFinishViewV5.ArticleReadFinishStatusV5 statusV5) {

                if (ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD == statusV5) {

                    DownloadLogic.getInstance().startDownloadByRecommendArticle(SystemManager.getInstance().getCurrentUser(), mBookID, mBookLogShelfType);

                    Toast.makeText(NewEPub3ReaderActivity.this, "已將 " + mBookInfo.getBook_name() + "加入下載!", Toast.LENGTH_SHORT).show();

                    finish();
                } else {

                    // The pager position is mapped to a preview data position, then to a real page
                    // number; if that position is not in mShowPageList, reading restarts at page
                    // 0.
                    int tempPageNo = getRealPreviewDataPosition(mCurrentPosition);
                    int pageNo = mShowPageList.containsKey(String.valueOf(tempPageNo)) ? Integer.valueOf(mShowPageList.get(String.valueOf(tempPageNo)).getPageNo()) : 0;

                    // The current intent is reused and its extras are overwritten, so the reopened
                    // reader gets shelf type 6 and non-catalog, non-collected flags. finish() runs
                    // before startActivity so the new reader replaces this one.
                    Intent intent = getIntent();

                    intent.putExtra("bookid", mBookID);
                    intent.putExtra("BookLogShelfType", 6);
                    intent.putExtra("workingDir", BookManager.getInstance().getBookExtractDirPath(mBookID, false));
                    intent.putExtra("pageNo", pageNo);
                    intent.putExtra("isCatalog", false);
                    intent.putExtra("isSingleChapter", false);
                    intent.putExtra("isRecommenBook", false);
                    intent.putExtra("isCollected", false);

                    finish();

                    startActivity(intent);
                }
            }

            @Override
            public void onClickPackage(String button_text) {

                if (PersonalLogic.getInstance().isTrialUser()) {
                    BookLogic.getInstance().showJoinRentDlg(NewEPub3ReaderActivity.this, button_text);
                } else {
                    SystemManager.getInstance().gotoBookStore(NewEPub3ReaderActivity.this);
                }
            }

            @Override
            public void onClickList(String Volume_Name, String chapterID) {

            }

            @Override
            public void onClickGoNextChapter() {

            }

            @Override
            public void onClickDownloadThisBook() {

            }

            @Override
            public void onTouch(View view, String touchMode) {

            }
        });

        // 分享
        mFinishView.setArticleShareListener(new ArticleReadFinishViewV5.ArticleShareListener() {
            @Override
            public void onShare() {
                if (SystemManager.checkNetWorkState(NewEPub3ReaderActivity.this)) {

                    // The share data reads mBookInfo before the null check below, so that check
                    // only guards the click log.
                    FBPublishData pd = new FBPublishData();

                    pd.setName(mBookInfo.getBook_name());    //書名
                    pd.setCaption(articleTitle);    //單元
                    pd.setDescription(mBookInfo.getDescription());
                    pd.setLink(SystemManager.getInstance().getPublishBookURI(mBookInfo.getBook_id()));  //開放詳情連結
                    pd.setPictureUrl(articlePic);

                    if (mBookInfo != null) {
                        if (mBookInfo.getBook_id() != null && mBookInfo.getBook_id().length() != 0) {
                            BookLogManager.getInstance().saveFBShareClickLog(mBookInfo.getBook_id());
                        }
                    }

                    // The Facebook login and share dialog are shown only when the SDK is
                    // initialized; otherwise the tap does nothing.
                    if (KBFacebookSDK.getInstance().isInitialized()) {
                        LoginManager.getInstance().logInWithReadPermissions(NewEPub3ReaderActivity.this,
                                Arrays.asList("public_profile", "email", "user_birthday", "user_about_me"));
                        KBFacebookSDK.getInstance().publishDialog(pd, mFBShareCallback);
                    }
                }
            }
        });

        // 多執行緒，加入閱讀完成頁
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                int pos = mPreviewList.size() - 1;
                int count = mIsReverse ? mPreviewPagerAdapter.getCount() - 1 - pos : pos;
                PreviewSlidePageFragment mf = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(count);

                if (mf != null) {

                    mf.addExtendChildView(mFinishView, SystemManager.getInstance().convertDpToPixel(mDeviceHeight));
                }
            }
        });
    }

    private void showBookReadFinishView() {

        BookReadFinishView mFinishView = new BookReadFinishView(this);

        mFinishView.setOnTouch();

        mFinishView.setBookReadFinishListener(new BookReadFinishView.BookReadFinishListener() {
            @Override
            public void onBackButtonPress() {

                finish();
            }

            @Override
            public void onClickButton(View view) {

                finish();
            }

            @Override
            public void onTouch(View view, String touchMode) {

            }
        });

        // 多執行緒，加入閱讀完成頁
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                int pos = mPreviewList.size() - 1;
                int count = mIsReverse ? mPreviewPagerAdapter.getCount() - 1 - pos : pos;
                PreviewSlidePageFragment mf = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(count);

                if (mf != null) {

                    mf.addExtendChildView(mFinishView, SystemManager.getInstance().convertDpToPixel(mDeviceHeight));
                }
            }
        });
    }


    protected void toggleHeaderBar() {

        if (mToolView != null) {

            // The toolbar's visibility decides the toggle direction; when mToolView is null
            // nothing happens.
            boolean isShowing = mToolView.isShown();

            if (isShowing) {

                mToolView.close();
            } else {

                mToolView.show();
            }
        }
    }

    protected void closeHeaderBar() {

        // Closing is posted so it can be called from any thread; visibility is checked when the
        // post runs, not when it is queued.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mToolView != null && mToolView.isShown()) {

                    mToolView.close();
                }

            }
        });
    }
}
