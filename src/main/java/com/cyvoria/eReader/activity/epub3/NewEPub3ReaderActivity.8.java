package com.cyvoria.eReader.activity.epub3;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.TurnPageAlertView;
import com.cyvoria.eReader.viewer.epub3.EPub3ZoomViewer;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import com.squareup.otto.Subscribe;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;

public class NewEPub3ReaderActivity extends BaseReaderActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = NewEPub3ReaderActivity.class.getSimpleName();

    protected String mUserID;//當前閱讀的用戶ID
    protected String mPackageId;
    protected boolean mIsImportBook = false;//是否為外部匯入書
    protected boolean mIsSingleChapter = false;//是否為單章節文章
    protected boolean mIsCollected = false;//單章節文章是否為收藏
    protected boolean mIsBookLife = false;//是否為生活書
    protected boolean mIsReverse = false;//是否為反轉排序的 canvas

    private boolean mIsShowReadTips = false;// 是否有顯示閱讀提示

    private RelativeLayout rlContentsLayout;

    protected FrameLayout popLayout;//固定用這個 layout 為 popup Window

    protected String mBookID;
    protected BookInfo mBookInfo;
    protected NewEPub3RenderView mRenderView;
    protected EPub3ZoomViewer zoomViewer;
    protected Map<String, BookPageItem> mShowPageList;
    protected EPubParser mEPubParser;
    ReaderQuickMenuFragment mQuickMenuFragment;
    private OperationTipsFragment mOperationTipsFragment;
    protected Handler mHandler;

    private boolean mIsChangePageFromOther = false;//是否由其他頁面 ( 閱讀器選單點選 ) 改變板面

    protected int mCurrentPosition = 0;

    protected String mNowChapter = "";
    private String mStartReadBookTime;//紀錄開始閱讀當筆書的時間(unix 時間)
    private String mStartReadChapterTime;//紀錄開始閱讀當前章節的時間(unix 時間)
    private int mChapterPageHit;//紀錄該章節看到哪一頁

    private boolean mIsNeverOpen = false;//沒有真的打開過書

    private MediaPlayer mAudioPlayer = null;
    private String playingAudioSrc = "";
    private MediaPlayer mTmpAudioPlayer;
    private boolean isPaused = false;
    private String mIsPlayingAudioFileName = "";//播放中的 Audio

    private View mReadTipsView;
    private View mTurnPageTipsView;

    private ImageView mbookMarkImg;
    private boolean isOTTORegistered = false;
    private EventBusProxy mEventBusProxy;

    private int gobackPageNo = 0;
    private BroadcastReceiver mDeleteOrderBookReceiver;
    private BroadcastReceiver mAddOrderBookReceiver;
    private BroadcastReceiver mNotificationReceiver;

    // 以弱參照將事件轉送給 Activity
    private static class EventBusProxy {
        /**
         * A weak reference lets the event bus keep this proxy without holding the Activity alive;
         * once the Activity is collected, events are dropped.
         */
        private final WeakReference<NewEPub3ReaderActivity> activityRef;

        public EventBusProxy(NewEPub3ReaderActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Subscribe
        public void downloadProgressChanged(DownloadTaskProgressEvent event) {
            NewEPub3ReaderActivity activity = activityRef.get();
            if (activity != null) {
                activity.downloadProgressChanged(event);
            }
        }
    }

    /**
     * 顯示閱讀器選單
     */
    @Deprecated
    private void showQuickMenu(boolean isOpenBookInfo) {
        // Posted to the handler so the fragment transaction runs on the handler's thread after the
        // current message finishes.
        mHandler.post(() -> {
            closeHeaderBar();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // The fragment is reused across openings; only its arguments and listener are replaced
            // each time.
            if (mQuickMenuFragment == null) {
                mQuickMenuFragment = new ReaderQuickMenuFragment();
            }

            Bundle args = new Bundle();
            args.putString("bookId", mBookID);// book id
            args.putInt("format", 6);//format
            args.putBoolean("isImportBook", mIsImportBook);//是否匯入書
            args.putBoolean("isBookLife", mIsBookLife);//是否生活書
            args.putBoolean("isOpenEditModel", mIsImportBook);
            args.putBoolean("isOpenBookInfo", isOpenBookInfo);// 是否要出現書籍資訊頁
            args.putBoolean("isNeverOpen", mIsNeverOpen);// 是否有開過真正的書
            args.putInt("popupId", R.id.popLayout);// poupLayout id

            // The media directory is passed only when a parser exists; otherwise the menu gets no
            // MediaDir argument.
            if (mEPubParser != null) {
                args.putString("MediaDir", mEPubParser.getMediaPath());
            }

            mQuickMenuFragment.setArguments(args);
            mQuickMenuFragment.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {
                @Override
                public void closeQuickMenu() {
                    //關閉閱讀選單的時候，檢查是否有書籤
                    NewEPub3ReaderActivity.this.checkBookMark();

                    if (null != mQuickMenuFragment && mQuickMenuFragment.isAdded()) {
                        mQuickMenuFragment.closeQuickMenu();
                    }
                }

                @Override
                public void selected(ReaderQuickMenuView.QuickMenuItem item, ReaderQuickMenuView.SelectedCursorItem selectedCursorItem) {
                    // 從書籤頁、目錄頁 或是 註記頁，選其中一項回復閱讀
                    String pageNo = String.valueOf(selectedCursorItem.pageNo);

                    switch (item) {
                        case MARK://書籤
                        case CATALOG://目錄
                        case NOTE://註記
                            // Marks that the page change comes from the menu and not from a swipe,
                            // before loadPage runs.
                            mIsChangePageFromOther = true;
                            loadPage(pageNo);

                            break;
                    }
                }

                @Override
                public void editMemo(String chapter) {
                }

                @Override
                public void editNote(SelectionObj selectionObj) {
                }

                @Override
                public String getNowChapter() {
                    //從目前的頁面取得所在的章節資訊
                    String nowChapter = "1";
                    // Maps the pager position to the page key used in mShowPageList; when that
                    // page is not listed, chapter "1" is returned.
                    int page = getRealPreviewDataPosition(mCurrentPosition);

                    if (mShowPageList.containsKey(String.valueOf(page))) {
                        nowChapter = Objects.requireNonNull(mShowPageList.get(String.valueOf(page))).getChapter();
                    }

                    return nowChapter;
                }

                @Override
                public void openLink(String path) {
                }
            });

            ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);

            ft.replace(R.id.popLayout, mQuickMenuFragment);

            // State loss is allowed so the menu can still be committed after onSaveInstanceState;
            // executePendingTransactions applies it right away rather than on a later frame.
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        });
    }

    /**
     * 訂購失敗
     */
    protected void showBookOrderFail(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(NewEPub3ReaderActivity.this, R.style.AlertDialog));
        builder.setCancelable(false);
        builder.setMessage(errorMsg);
        builder.setPositiveButton(getString(R.string.reader_button_ok), (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    /**
     * 記錄開始閱讀當筆書的時間(unix 時間)
     */
    protected void startReadBookTime() {
        mStartReadBookTime = String.valueOf(System.currentTimeMillis());
    }

    /**
     * 紀錄開始閱讀當前章節的時間(unix 時間)
     */
    protected void startReadChapterTime() {
        mStartReadChapterTime = String.valueOf(System.currentTimeMillis());
        // The page hit count is per chapter, so it restarts at zero along with the clock.
        mChapterPageHit = 0;//每次換章節都要重頭計算
    }

    /**
     * 記錄離開當前章節的時間  1.切換章節 2.關書
     */
    protected void saveChapterReadEndLog(String nowChapter) {
        // Without a book id the log cannot be tied to a book, so nothing is written and no
        // analytics event is sent.
        if (mBookID == null || mBookID.isEmpty()) return;

        com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(4);
        log.setBookId(mBookID);
        if (mStartReadChapterTime == null || mStartReadChapterTime.equals("")) {
            mStartReadChapterTime = mStartReadBookTime;
        }
        log.setStartTime(mStartReadChapterTime);
        long currentTime = System.currentTimeMillis();//get current unix time
        // Falls back to the book start time when no chapter start was recorded; if both are unset,
        // Long.parseLong throws here, so startReadChapterTime or startReadBookTime must have run
        // before this log is saved.
        long chapterReadTimes = currentTime - Long.parseLong(mStartReadChapterTime);//當前毫秒-開始閱讀時間=閱讀章節的總共毫秒
        log.setEndTime(String.valueOf(currentTime));

        log.setChapter(nowChapter);
        // A negative page hit is written as "0" so the stored log never carries a negative count.
        if (mChapterPageHit < 0) {
            log.setPageHit("0");
        } else {
            log.setPageHit(String.valueOf(mChapterPageHit));
        }

        log.setPackageId(mPackageId);

        log.setIsImport(mIsImportBook ? "1" : "0");
        // A missing BookInfo still saves the log with an empty category, and the gap is also
        // reported to the error analytics category.
        if (mBookInfo == null) {
            log.setCategoryId("");
            HBApplication.setFirebaseLogEvent(getString(R.string.category_error_record), TAG + " : 記錄章節結束閱讀時間 => mBookInfo null & mBookId = " + mBookID, "", null);
        } else {
            String book_category = mBookInfo.getBook_category();
            if (book_category == null) {
                log.setCategoryId("");
            } else {
                log.setCategoryId(book_category);
            }
        }

        BookLogManager.getInstance().insertReadingLog(log);

        // The analytics event is keyed per book, carries the chapter as its label and the elapsed
        // milliseconds as its value.
        HBApplication.setFirebaseLogEvent(getString(R.string.category_cagegory_book_readtime) + "_" + mBookID, getString(R.string.action_readtime), String.valueOf(nowChapter), chapterReadTimes);// 章節名-閱讀時長（毫秒）
    }

    private void openHttpUrl(String HRef) {
        if (HBApplication.getInstance().isNetworkConnectivity()) {
            //http protocol
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(HRef));
            startActivity(i);
        }
    }

    private void openPhone(String HRef) {
        try {
            Uri uri = Uri.parse(HRef);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(NewEPub3ReaderActivity.this, "無法播打「" + HRef + "」此號碼！", Toast.LENGTH_SHORT).show();
        }
    }

    private void openEmail(String HRef) {
        //mailto protocol
        Intent i1 = new Intent(Intent.ACTION_SEND);
        i1.setType("application/octet-stream");
        String[] tos1 = {HRef};//收件者
        i1.putExtra(Intent.EXTRA_EMAIL, tos1);
        i1.putExtra(Intent.EXTRA_SUBJECT, "");//主旨
        i1.putExtra(Intent.EXTRA_TEXT, "");//內容
        startActivity(i1);
    }

    /**
     * 停止所有影音播放
     */
    private void stopAllMedia(boolean isAudioStop) {
        // Only when isAudioStop is true are both players stopped and released; the render view is
        // always told to stop, with the same flag.
        if (isAudioStop) {
            if (mAudioPlayer != null) {
                mAudioPlayer.stop();
                mAudioPlayer = null;
            }
            if (mTmpAudioPlayer != null) {
                mTmpAudioPlayer.stop();
                mTmpAudioPlayer = null;
            }

            mIsPlayingAudioFileName = "";

        }

        // mRenderView must be set before this runs, since there is no null check here.
        mRenderView.stopAllMedia(isAudioStop);//stop all video and audio in renderview

        cancelAudioNotification();//結束時關閉聲音 notification
    }

    /**
     * 停止所有音訊播放
     */
    private void stopAudio() {
        if (mAudioPlayer != null) {
            //Stop the audio (stop before set null)
            mAudioPlayer.stop();
            mAudioPlayer = null;
            // The source is cleared only for life books, so other books keep the last source after
            // stopping.
            if (mIsBookLife) {
                playingAudioSrc = "";
            }
        }

        isPaused = false;
    }

    /**
     * 暫停音訊播放
     */
    private void pauseAudio() {
        // The playing player is kept in mTmpAudioPlayer so reStartAudio can resume the same
        // instance; playingAudioSrc is left unchanged on purpose.
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            //Keep playingAudioSrc for reStartAudio
            //Pause the audio
            mTmpAudioPlayer = mAudioPlayer;
            mTmpAudioPlayer.pause();
            isPaused = true;

        }
    }

    /**
     * 繼續音訊播放
     */
    private void reStartAudio() {
        // The temporary reference is cleared even when nothing was paused, so a second call does
        // nothing.
        if (mTmpAudioPlayer != null) {
            mTmpAudioPlayer.start();
        }
        mTmpAudioPlayer = null;
        isPaused = false;
    }

    /**
     * 顯示操作提示(上方tips+提示轉向頁面以及編輯目錄 翻頁提示)
     */
    private void showTips() {
        // Tips are shown at most once for each Activity instance.
        if (!mIsShowReadTips) {
            // 檢查是否需要顯示操作提示
            boolean isVipArticle = getIsVipShelf();
            OperationTipsFragment.TipsType tipsType = getTipsType(isVipArticle);

            // Collected single-chapter articles outside the VIP shelf skip the top tips bar and
            // show only the swipe hint.
            if (mIsSingleChapter && mIsCollected && !isVipArticle) {
                // 收藏文章不顯示上方提示條
                showTurnPageTips();
            } else {
                //判斷使用者是否要顯示提示
                if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(tipsType)) {
                    showOperationTips();
                } else {
                    // 上方提示消失後，顯示中間提示
                    showBookInfoEditTips();
                    // 顯示左右滑動提示
                    showTurnPageTips();
                }
            }

            mIsShowReadTips = true;
        }
    }

    private OperationTipsFragment.TipsType getTipsType(boolean isVipArticle) {
        int orientation = getResources().getConfiguration().orientation;
        OperationTipsFragment.TipsType tipsType;

        if (isVipArticle) {
            // An orientation value of 1 is portrait; any other value uses the pad tip layout.
            if (orientation == 1) {
                tipsType = OperationTipsFragment.TipsType.READER_ARTICLE;
            } else {
                tipsType = OperationTipsFragment.TipsType.READER_ARTICLE_PAD;
            }
        } else {
            if (orientation == 1) {
                tipsType = OperationTipsFragment.TipsType.READER_BOOK;
            } else {
                tipsType = OperationTipsFragment.TipsType.READER_BOOK_PAD;
            }
        }
        return tipsType;
    }

    /**
     * 顯示閱讀提示
     */
    private void showReadTips() {
        boolean isVipArticle = getIsVipShelf();

        mReadTipsView = new ReaderAlertView(this, mIsReverse, true, isVipArticle, new ReaderAlertView.readerAletrListen() {
            @Override
            public void cancelAlert() {
                if (null != mReadTipsView) {
                    popLayout.removeView(mReadTipsView);
                }

                // 提示消失後，顯示中間提示
                showBookInfoEditTips();

                // 顯示左右滑動提示
                showTurnPageTips();
            }
        });
        popLayout.addView((View) mReadTipsView);
    }

    /**
     * 顯示操作提示
     */
    private void showOperationTips() {
        boolean isVipArticle = getIsVipShelf();

        // 檢查是否需要顯示操作提示
        if (mIsSingleChapter && mIsCollected && !isVipArticle) return;

        OperationTipsFragment.TipsType tipsType = getTipsType(isVipArticle);

        if (mHandler != null) {
            mHandler.post(() -> {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                mOperationTipsFragment = new OperationTipsFragment();
                mOperationTipsFragment.setTipsType(tipsType);
                mOperationTipsFragment.setListener(new OperationTipsFragment.OperationTipsListener() {
                    //點任意處關閉
                    @Override
                    public void onDismiss() {
                        // Pops the back stack entry added with this fragment in the transaction
                        // below.
                        getSupportFragmentManager().popBackStack();
                        mOperationTipsFragment = null;

                        // 提示消失後，顯示中間提示
                        showBookInfoEditTips();

                        // 顯示左右滑動提示
                        showTurnPageTips();
                    }
                });
                ft.add(R.id.popLayout, mOperationTipsFragment);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            });
        }
    }

    /**
     * 顯示翻頁提示
     */
    private void showTurnPageTips() {
        // 垂直間距
        int verticalMargin = (mRenderView.getDeviceHeight() - mRenderView.getInitViewPortHeight()) / 2;
        // 水平間距
        int horizontalMargin = (mRenderView.getDeviceWidth() - mRenderView.getInitViewPortWidth()) / 2;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(horizontalMargin, 0, horizontalMargin, verticalMargin);
        mTurnPageTipsView = new TurnPageAlertView(this, mIsReverse);
        // Every call adds a new view; only the last one is tracked, so removeTurePageTips removes
        // just that one.
        rlContentsLayout.addView(mTurnPageTipsView, params);
    }

    private void removeTurePageTips() {
        if (null != mTurnPageTipsView) {
            //移除左右滑動的頁面提示
            rlContentsLayout.removeView(mTurnPageTipsView);
            mTurnPageTipsView = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        /** 註冊訂購相關的 receiver */
        IntentFilter deleteFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        // Order receivers are registered in onStart and unregistered in onStop, so order events
        // are only received while the Activity is visible.
        CommunicationsManager.getInstance().registerReceiver(mDeleteOrderBookReceiver, deleteFilter);

        IntentFilter addFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(mAddOrderBookReceiver, addFilter);

    }

    @Override
    protected void onStop() {
        super.onStop();

        //紀錄目前閱讀的位置(頁碼)
        UserPreferencesManager.getInstance().setEPubFixedGobackPosition(mUserID, Integer.toString(gobackPageNo));

        CommunicationsManager.getInstance().unRegisterReceiver(mDeleteOrderBookReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(mAddOrderBookReceiver);
    }

    @Override
    protected void onDestroy() {
        //同步紀錄
        SyncDataLogic.getInstance().syncLog();
        // Resets the opened state just as finish does, so the reset still happens when the
        // Activity is destroyed without finish being called.
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);

        //關閉所有影音
        stopAllMedia(true);

        // mNotificationReceiver must have been registered on this context before this call;
        // unregistering a receiver that was never registered throws.
        unregisterReceiver(mNotificationReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mRenderView != null) {
            // 縮放恢復為預設值
            mRenderView.setWebViewScaleToDefault();
            setPreviewPagerTouch(true);//set preview viewpager touch
            setPreviewPagerRightTouch(true);//set preview viewpager touch
            setPreviewPagerLeftTouch(true);//set preview viewpager touch

            if (mbookMarkImg != null) {
                mbookMarkImg.setVisibility(View.VISIBLE);//bookmark show
            }
        }

        try {
            if (zoomViewer != null) {
                // A scale of 1.0 at origin resets the zoom viewer; any failure is only logged so
                // that onPause can go on.
                zoomViewer.onScale(0, 0, (float) 1.0);//預設
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The chapter log is saved on every pause, paired with the chapter clock that onResume
        // restarts.
        saveChapterReadEndLog(mNowChapter);
        super.onPause();
        // The proxy is unregistered after super.onPause and rebuilt in onResume, so download
        // events only reach the Activity while it is in the foreground.
        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(mEventBusProxy);
            mEventBusProxy = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the chapter clock and resets the page hit, so time spent in the
        // background is not counted in the next chapter log.
        startReadChapterTime();
        // The flag guards against registering the same proxy twice when onResume runs without a
        // matching onPause.
        if (!isOTTORegistered) {
            isOTTORegistered = true;
            mEventBusProxy = new EventBusProxy(this);
            BusProvider.getInstance().register(mEventBusProxy);
        }
    }

    @Override
    public void finish() {
        //關書時重設開啟狀態
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);

        BookLogManager.getInstance().saveLastMyDocLog();//儲存 lastMyDoc 紀錄

        //取消串流
        SystemManager sm = SystemManager.getInstance();
        String currentUser = sm.getCurrentUser();
        // Streaming is cancelled only for books downloaded by streaming, for the current user.
        if (BookLogic.getInstance().isBookDownloadedStreaming(currentUser, mBookID)) {
            DownloadLogic.getInstance().cancelStreaming(currentUser, mBookID);
        }

        //紀錄目前閱讀的位置
        SyncNotesLogic.getInstance().putUserBookLastReadbyBookId(SystemManager.getInstance().getCurrentUser(), mBookID);

        cancelAudioNotification();//結束時關閉聲音 notification

        super.finish();
    }
}
