package com.cyvoria.eReader.activity.ppdf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.FBPublishData;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.BannerArticleRelatedInfo;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.service.OverProcessServiceNotify;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
    protected static boolean DEBUG = false;
    protected Handler mHandler;

    public String ga_category, ga_action, ga_label;

    protected BookInfo bookInfo;

    protected String bookID;

    protected String logChapter, articleTitle, articleId, articlePic, mAppName;

    protected String userID;

    private List<Integer> mMarkPageList;

    public static final String TAG = NewPurePdfActivity.class.getSimpleName();

    private String mNextChapterTitle, mNextChapterId;

    private boolean mEverGetChapterInfo;

    private Messenger messenger;

    protected boolean isImportBook;

    protected boolean isSingleChapter;

    protected PPdfBook pdfBook;

    private long deleteTicketId, orderTicketId;

    private List<ServerChapter> mServerChapter;

    private boolean mIsLastChapter;

    protected int bookLogShelfType;

    private boolean mHasBeenDownloaded;

    private FrameLayout mainContainer;

    private AutofitTextView mWatermark;

    protected int lastReadingPage = 0;

    private boolean is_two_page_mode, is_portrait_mode;

    private FacebookCallback<Sharer.Result> mFBShareAtricleCallback;

    protected boolean isRightDirection;

    private void showIntroDlg(final boolean isLogin) {
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(
                2, R.style.KollectDialog);
        dialogFragment.setTitle(isLogin ? getString(R.string.intro_rent_title) :
                getString(R.string.intro_login_title));
        dialogFragment.setLeftButton(isLogin ? getString(R.string.intro_rent_btn) :
                getString(R.string.intro_login_btn), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isLogin) {
                    SystemManager.getInstance().addToMonthPkgURI(getActivity());
                } else {
                    PersonalLogic.getInstance().startLogin(getActivity());
                }

                dialogFragment.dismiss();
            }
        });

        dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
    }

    private void openArticle(final String bookId, final String articleId, int bookType) {

        // The reply messenger runs on the main looper, so replies are handled on the UI thread.
        Message msg = Message.obtain();
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()));

        int pid = android.os.Process.myPid();
        Bundle bundle = new Bundle();
        bundle.putString("OverProcessType", OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE.name());
        bundle.putString("ProcessID", pid + "");
        bundle.putString("ArticleId", articleId);
        bundle.putString("BookId", bookId);
        bundle.putString("UserId", userID);
        bundle.putInt("ArticleType", bookType);
        msg.setData(bundle);

        // When no service messenger is bound, the same request goes out as a bus event, so the
        // article opens either way. This activity finishes in both cases.
        if (messenger != null) {
            try {
                messenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            OverProcessServiceNotify overProcessServiceNotify = new OverProcessServiceNotify(
                    OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE,
                    pid + "", articleId, bookId, userID, bookType);
            BusProvider.getInstance().post(overProcessServiceNotify);
        }

        finish();
    }

    /**
     * Picks the random pages on which the watermark is shown.
     */
    private void initRandomWatermark() {
        // No watermark is kept for single chapters, imported books, logged-out users or a book
        // that has not loaded; mMarkPageList then keeps its previous value, which may be null.
        if (isSingleChapter || isImportBook) {
            return;
        }

        if( ! PersonalLogic.getInstance().isLogin()) {
            return;
        }
        if (pdfBook == null) {
            return;
        }

        mMarkPageList = new ArrayList<>();

        // In portrait or single-page mode the range is the PDF page count minus one; in two-page
        // landscape mode it is the pager size, so spread indices are picked instead of page
        // numbers.
        int totalpagenum = (is_portrait_mode ||
                !is_two_page_mode) ? pdfBook.getTotalPageNum() - 1 : getPagerSize();
        int pagenum =  totalpagenum;
        // About a tenth of the range gets a watermark, rounded up: 35 pages give ceil(3.5) = 4
        // random pages, and any range of 10 or fewer gives one.
        double pages = Math.ceil(pagenum * 0.1F);

        // Keeps at least one random pick even when the range is zero or negative.
        if (pages < 1)
            pages = 1;

        int i = 0;
        // This branch never runs here, because single-chapter books already returned at the top;
        // only the else branch adds page 0.
        if (isSingleChapter) {
            pages += i;
        } else {
            mMarkPageList.add(i); // make sure page 0 also displays watermark, cause I have "while loop" in below.
        }

        // With a range of 0 or 1 the random index can only be 0, which is already in the list, so
        // the loop would never finish; skipping it leaves page 0 as the only mark.
        if (totalpagenum > 1) {
            int j = 0;
            // Picks distinct random indices in [0, pagenum) until the count is reached, so the
            // list ends up holding page 0 plus the picks. The loop ends only if the range has
            // enough indices that are not yet in the list.
            while (j < pages) {
                // Gives an index from 0 to pagenum - 1. The last page of the PDF range is never
                // chosen because pagenum is the page count minus one.
                int p = (int) (Math.random() * (pagenum));

                if ( ! mMarkPageList.contains(p)) {
                    mMarkPageList.add(p);
                    j++;
                }
            }
        }

        if (DEBUG) {
            String str = "";
            for (int j = 0; j < mMarkPageList.size(); j++) {
                str += ("".equals(str) ? "" : ", ") + mMarkPageList.get(j);
            }
            Log(TAG, "Watermark page list = [" + str + "]");
        }
    }

    private void refreshWatermark(final boolean isShow) {
        if (mWatermark == null || mHandler == null)
            return;

        // Sizes are read before posting, so the runnable places the mark using the layout as
        // measured at call time, not when it runs.
        final int parent_h = mainContainer.getHeight();
        final int parant_w = mainContainer.getWidth();
        final int child_h = mWatermark.getHeight();
        final int child_w = mWatermark.getWidth();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    // Picks 0, 1 or 2 and centres the watermark on the one-quarter, one-half or
                    // three-quarter line of the container height. For example, with a height of
                    // 1200 and a mark height of 100, case 1 gives a top margin of 550.
                    int mod = (int) (3.0d * Math.random());
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mWatermark.getLayoutParams();
                    // The mark spans the middle half of the width: a quarter margin on each side
                    // plus half the width adds up to the full container.
                    p.width = parant_w / 2;
                    p.leftMargin = parant_w / 4;
                    p.rightMargin = parant_w / 4;
                    switch (mod) {
                        case 0:
                            p.topMargin = parent_h / 4 - child_h / 2;
                            break;
                        case 1:
                            p.topMargin = parent_h * 2 / 4 - child_h / 2;
                            break;
                        case 2:
                            p.topMargin = parent_h * 3 / 4 - child_h / 2;
                            break;
                    }

                    mWatermark.setLayoutParams(p);
                    // bookInfo must be non-null by the time the mark is shown; it is read without
                    // a check.
                    int orderType = bookInfo.getOrderType();

                      // Only order type 0 gets the large, nearly transparent text; the alpha byte
                      // of the color is 0x03 of 0xFF. Other order types keep their current size
                      // and color.
                      if (orderType == 0) {
                          mWatermark.setTextSize(70);
                          mWatermark.setTextColor(Color.parseColor("#03000000"));
                    }
                    mWatermark.setVisibility(View.VISIBLE);
                } else {
                    mWatermark.setVisibility(View.GONE);
                }

            }

        });
    }

    // ==========================================//
    //                Private                 //
    // ======================================//

    private boolean isBookChapterShelf() {
        // Shelf type 23 marks a book-chapter shelf.
        return bookLogShelfType == 23;
    }

    private View getUnloginView() {
        UnLoginView view = new UnLoginView(this);
        view.setOnTouch();
        view.setUnLoginFinishListener(new UnLoginView.UnLoginFinishListener() {
            @Override
            public void onBackButtonPress() {
                finish();
            }

            @Override
            public void onClickButton(View view) {
                Intent intent = new Intent();
                // Set intent class (activity to transfer to)
                intent.setClass(NewPurePdfActivity.this, WebLoginActivity.class);
                // Reuse an existing login screen on top of the stack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onTouch(View view, String action) {
                onSingleTapEvent(false, action);
            }
        });
        return view;
    }

    private View getUnRentView() {
        UnRentView view = new UnRentView(this);
        view.setOnTouch();
        view.setUnRentListener(new UnRentView.UnRentListener() {
            @Override
            public void onBackButtonPress() {
                finish();
            }

            @Override
            public void onClickButton(View view) {
                if(SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                    String utm = "&utm_source=HamiBook&utm_medium=pageEnd&utm_campaign=Monthly&utm_content=" + bookID;
                    SystemManager.getInstance().addToMonthPkgURI(NewPurePdfActivity.this, "PKG_10001", utm);
                    finish();
                }
            }

            @Override
            public void onTouch(View view, String action) {
                onSingleTapEvent(false, action);
            }
        });
        return view;
    }

    private View getArticleFinishView(final BannerArticleRelatedInfo articleRelatedInfo) {

        ArticleReadFinishViewV5 view = new ArticleReadFinishViewV5(NewPurePdfActivity.this, bookID, bookLogShelfType, articleRelatedInfo, mNextChapterTitle, isRightDirection);
        view.setOnTouch();
        view.setList(mServerChapter);
        ArticleReadFinishViewV5.ArticleReadFinishStatusV5 articleReadFinishStatus  = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.READ;
        //存在書籍
        if (bookInfo.getIsDownloaded()) {//存在書籍
            articleReadFinishStatus = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.READ;

        } else {//書籍不存在
            articleReadFinishStatus = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD;
        }

        // 當沒有登入時
        if (!PersonalLogic.getInstance().isLogin()) {
            // 按鈕會顯示前往登入
            articleReadFinishStatus = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.UNLOGIN;
        } else {

            // 當登入時
            if (PersonalLogic.getInstance().isTrialUser()) {
                // 按鈕會顯示訂閱
                articleReadFinishStatus = ArticleReadFinishViewV5.ArticleReadFinishStatusV5.UNRENT;
            }
        }

        view.setMessageStatus(articleReadFinishStatus);

        view.setArticleReadFinishListener(new ArticleReadFinishViewV5.ArticleReadFinishListenerV5() {
            @Override
            public void onTouch(View view, String action) {
                onSingleTapEvent(true, action);
            }

            @Override
            public void onClickList(String bookid, String articleid) {
                openArticle(bookid, articleid, BookLogic.BookSelfType.Recommend_Article.ordinal());

            }

            @Override
            public void onClickButton(View view, ArticleReadFinishViewV5.ArticleReadFinishStatusV5 articleReadFinishStatus) {

                if (ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD == articleReadFinishStatus) {
                    DownloadLogic.getInstance().startDownloadByRecommendArticle(SystemManager.getInstance().getCurrentUser(), bookID, bookLogShelfType);
                    Toast.makeText(NewPurePdfActivity.this, "已將 " + bookInfo.getBook_name() + "加入下載!", Toast.LENGTH_SHORT).show();
                    finish();

                } else if (ArticleReadFinishViewV5.ArticleReadFinishStatusV5.UNLOGIN == articleReadFinishStatus) {
                    Intent intent = new Intent();
                    // Set intent class (activity to transfer to)
                    intent.setClass(NewPurePdfActivity.this, WebLoginActivity.class);
                    // Reuse an existing login screen on top of the stack
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else if (ArticleReadFinishViewV5.ArticleReadFinishStatusV5.UNRENT == articleReadFinishStatus) {

                    if(SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                        SystemManager.getInstance().addToMonthPkgURI(NewPurePdfActivity.this);
                        finish();
                    }

                } else if(ArticleReadFinishViewV5.ArticleReadFinishStatusV5.THEME == articleReadFinishStatus){
                    BookLogManager.getInstance().saveLogBtn("前往主題包活動", articleId  + "/" + articleRelatedInfo.getOrderUrl());
                } else {
                    // Reopens this reader for the full book by reusing the launching intent with
                    // its extras replaced: page, not a single chapter, not a catalog.
                    Intent backIntent = getIntent();
                    backIntent.putExtra("bookid", bookID);
                    backIntent.putExtra("BookLogShelfType", bookLogShelfType);
                    String workingDir = BookManager.getInstance().getBookExtractDirPath(bookID, false);
                    backIntent.putExtra("workingDir", workingDir);
                    backIntent.putExtra("pageNo", lastReadingPage);
                    backIntent.putExtra("isCatalog", false);
                    backIntent.putExtra("isSingleChapter", false);
                    backIntent.putExtra("isRecommenBook", false);
                    backIntent.putExtra("isCollected", false);
                    // finish comes before startActivity, so the new instance is started as this
                    // one closes.
                    finish();
                    startActivity(backIntent);
                }
            }

            @Override
            public void onTrack(String track) {
                if(SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                    // bookInfo here is looked up by the track id and hides the field of the same
                    // name. It is read without a null check.
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), track);

                    // Only order type 1 goes through the order or subscribe flow; every other type
                    // sends the user to the book store.
                    if(bookInfo.getOrderType() != 1){

                        SystemManager.getInstance().gotoBookStore(NewPurePdfActivity.this);
                    }else{
                        UserPreferencesManager.MissionToken token =
                                UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                        // Without a mission auth token nothing happens.
                        if(token != null) {
                            String userEmail = SystemManager.getInstance().getCurrentUser();
                            OrderBookNotificationParam param = new OrderBookNotificationParam(
                                    token.getX_CSRF_TOKEN(),
                                    token.getX_AUTH_TOKEN(),
                                    "0",
                                    bookInfo.getBook_ISBN(),
                                    track,
                                    bookInfo.getBookPackageId(),
                                    userEmail,
                                    bookInfo.getBook_name());

                            // If checkBooOrder returns true, the call is made with the flag set to
                            // true and the returned ticket is kept as deleteTicketId; otherwise it
                            // is kept as orderTicketId.
                            if (BookLogic.getInstance().checkBooOrder("0", bookInfo.getBook_ISBN())) {

                                BookLogic.getInstance()
                                        .buyOrJoinOrSubscribe(NewPurePdfActivity.this, param, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                            @Override
                                            public void onReceivedTicket(long orderTicketId) {
                                                deleteTicketId = orderTicketId;
                                            }
                                        });

                            } else {

                                BookLogic.getInstance()
                                        .buyOrJoinOrSubscribe(NewPurePdfActivity.this, param, false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                            @Override
                                            public void onReceivedTicket(long orderTicketId) {
                                                NewPurePdfActivity.this.orderTicketId = orderTicketId;
                                            }
                                        });
                            }
                        }
                    }
                }
            }

            @Override
            public void onClickPackage(String track) {

                if (PersonalLogic.getInstance().isTrialUser()) {
                    BookLogic.getInstance().showJoinRentDlg(NewPurePdfActivity.this, track);
                } else {
                    SystemManager.getInstance().gotoBookStore(NewPurePdfActivity.this);
                }


            }

            @Override
            public void onClickGoNextChapter() {

                // The 500 ms delay runs the chapter switch after the current touch handling
                // finishes.
                mHandler.postDelayed(() -> {
                    if (mHasBeenDownloaded) { //have been downloaded
                        // logChapter must hold a number; a non-numeric value throws
                        // NumberFormatException. The next chapter is taken as the current number
                        // plus one.
                        int currentChapter = Integer.parseInt(logChapter);
                        int index = currentChapter + 1;
                        startOpenBookByChapter(bookInfo, String.valueOf(index), mNextChapterTitle);

                    } else {

                        // The chapter is not local, so the flag is set before this reader hands
                        // the request to the other process and finishes.
                        setOpenNextChapterFlag(true);

                        openArticle(bookID, mNextChapterId, BookLogic.BookSelfType.Book_Chapter.ordinal());
                    }
                }, 500L);
            }

            @Override
            public void onClickDownloadThisBook() {

                ga_category = getString(R.string.category_chapter_lastpage);
                ga_action = getString(R.string.action_download);
                ga_label = getString(R.string.label_book) + "_" + bookInfo.getBook_id();
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

                startDownload(bookInfo);
            }
        });

        view.setArticleShareListener(new ArticleReadFinishViewV5.ArticleShareListener() {
            @Override
            public void onShare() {
                // Sharing needs a network and a non-empty articleId; otherwise the tap does
                // nothing.
                if (SystemManager.checkNetWorkState(NewPurePdfActivity.this) && articleId != null && articleId.length() != 0) {
                    FBPublishData publishData = new FBPublishData();
                    publishData.setName(mAppName);
                    publishData.setCaption(bookInfo.getBook_name());
                    publishData.setDescription(articleTitle);
                    publishData.setLink(SystemManager.getInstance().getPublishArticleURI(articleId));
                    publishData.setPictureUrl(articlePic);
                    BookLogManager.getInstance().saveFBShareClickArticleLog(articleId);


                    if (KBFacebookSDK.getInstance().isInitialized()) {

                        // The login request is started and the publish dialog opens right after it
                        // without waiting for the login result.
                        LoginManager.getInstance().logInWithReadPermissions(NewPurePdfActivity.this, Arrays.asList("public_profile", "email", "user_birthday", "user_about_me"));
                        KBFacebookSDK.getInstance().publishDialog(publishData, mFBShareAtricleCallback);

                    }
                }
            }
        });

        return view;
    }

    private View getBookReadFinishView() {

        BookReadFinishView view = new BookReadFinishView(this);
        view.setOnTouch();
        view.setBookReadFinishListener(new BookReadFinishView.BookReadFinishListener() {
            @Override
            public void onBackButtonPress() {
                NewPurePdfActivity.this.finish();
            }

            @Override
            public void onClickButton(View view) {
                NewPurePdfActivity.this.finish();
            }

            @Override
            public void onTouch(View view, String action) {
                onSingleTapEvent(true, action);
            }
        });

        return view;
    }

    private void getChapterInfo(Cursor data) {
        // An empty or null cursor leaves the flag unset, so a later load can still fill in the
        // chapter info.
        if (data == null || data.getCount() <= 0)
            return;

        // Chapter info is read only once per activity; later cursor loads are ignored.
        if (mEverGetChapterInfo)
            return;

        mEverGetChapterInfo = true;

        // The cursor is expected to sit on the current chapter. In right-to-left order the next
        // row is the next chapter; otherwise the previous row is, and the cursor is moved back
        // afterwards so its position stays the same.
        if (isRightDirection) {
            if (data.moveToNext()) {

                mNextChapterTitle = data.getString(data.getColumnIndexOrThrow("name"));
                mNextChapterId = data.getString(data.getColumnIndexOrThrow("chapterId"));
                data.moveToPrevious();
                mIsLastChapter = false;
            } else {
                // No neighbouring row means this is the final chapter, and the next-chapter title
                // and id stay as they were.
                mIsLastChapter = true;

            }
        } else {
            if (data.moveToPrevious()) {
                mNextChapterTitle = data.getString(data.getColumnIndexOrThrow("name"));
                mNextChapterId = data.getString(data.getColumnIndexOrThrow("chapterId"));
                data.moveToNext();
                mIsLastChapter = false;
            } else {
                mIsLastChapter = true;
            }
        }

    }

}
