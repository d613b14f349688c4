/*
 * Runs a fixed-layout EPUB reader screen. After launch extras are read and the window first gains
 * focus, init loads the book record, builds the toolbar and, once the book metadata is downloaded,
 * parses the extracted book into mShowPageList (1-based keys plus one pad page) and mPreviewList.
 * A ViewPager of preview images sits under a web render view; every pager position goes through
 * getRealPreviewDataPosition, which mirrors indexes for right-to-left books, and loadPage queues a
 * loadPageThread on a one-thread executor that renders a downloaded page or starts streaming it.
 * DownloadLogic callbacks and bus progress events drive the loading overlay and rebuild or reload
 * the reader when the current chapter arrives. Embedded audio uses one MediaPlayer with audio
 * focus and a play/pause notification whose buttons broadcast back to mNotificationReceiver. Most
 * view work is posted to mHandler, created on the main thread in onCreate, so init and everything
 * after it depend on onCreate having run.
 */
package com.cyvoria.eReader.activity.epub3;
import android.content.BroadcastReceiver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.data.BookChapterItem;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderStatisticView;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.epub3.EPub3ZoomViewer;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3WebView;
import com.cyvoria.eReader.viewer.newepub3.ThumbnailGenerator;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.squareup.otto.Subscribe;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.reader.SummaryFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.UriUtils;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3GestureFilter;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import com.facebook.FacebookException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import org.apache.commons.lang3.StringUtils;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.util.KBFacebookSDK;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SpinnerAdapter;
import androidx.loader.content.Loader;
import java.util.Formatter;
import android.graphics.Color;
import androidx.viewpager.widget.ViewPager;
import android.os.Message;
import android.view.MotionEvent;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.data.FBPublishData;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.facebook.login.LoginManager;
import java.util.Arrays;
import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.TurnPageAlertView;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;
import java.util.Objects;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import androidx.core.app.NotificationCompat;
import com.cyvoria.eReader.util.KVStore;
import java.io.InputStream;

public class NewEPub3ReaderActivity extends BaseReaderActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "NewEPub3ReaderActivity";

    /**
     * Broadcast actions for the notification play and pause buttons. The receiver filter,
     * buildAudioNotification and generateAction all use the same literal strings, compared
     * case-insensitively, so these constants and those literals must stay equal.
     */
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    /**
     * Loader id of the chapter catalog cursor. initLoader and the three loader callbacks use the
     * literal 10, which is this value.
     */
    private static final int LOADER_ID_GET_CHAPTER = 10;

    /**
     * Request code for the system write-settings screen opened by askSettingPermission;
     * onActivityResult checks it to report whether brightness changes were granted.
     */
    private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;

    /**
     * 當無障礙音頻前景播放時會彈出此notification的id
     */
    public static final int ID_NOTIFICATION_FOR_EPUB3_AUDIO_STATUSBAR = 33;

    /**
     * Prefix of generated preview images; getPreviewImgPath builds names such as page_12.png with
     * the same literal prefix.
     */
    public static final String mPageImgDir = "page_";

    // Forwards bus events to the activity without keeping it alive.
    private static class EventBusProxy {
        /**
         * Held weakly so the bus, which can outlive the activity, does not keep it in memory;
         * events arriving after the activity is gone are dropped.
         */
        private final WeakReference<NewEPub3ReaderActivity> activityRef;

        public EventBusProxy(NewEPub3ReaderActivity activity) {
            this.activityRef = new WeakReference<NewEPub3ReaderActivity>(activity);
        }

        /**
         * Otto calls this on each DownloadTaskProgressEvent while the proxy is registered, that
         * is, between onResume and onPause.
         */
        @Subscribe
        public void downloadProgressChanged(DownloadTaskProgressEvent event) {
            NewEPub3ReaderActivity activity = activityRef.get();
            if (activity != null) {
                activity.downloadProgressChanged(event);
            }
        }
    }

    /**
     * Created and registered in onResume and unregistered and cleared in onPause; isOTTORegistered
     * keeps the bus from holding more than one proxy.
     */
    private EventBusProxy mEventBusProxy;

    /**
     * apk/書本名稱
     */
    protected String mAppName;

    /**
     * Account id taken in onCreate; used for the book record, the go-back position and download
     * requests.
     */
    protected String mUserID;

    protected String mBookID;

    protected String mPackageId;

    protected String mIsbn;

    /**
     * Launch flag for EDM books: only the pages within one catalog item's page range are shown,
     * streaming uses the trial chapter call, and the end page shows the recommend finish view.
     */
    protected boolean mIsEDMBook = false;

    protected boolean mIsImportBook = false;

    /**
     * Trial flag from the launch extra isRecommenBook; pages are limited to the trial list only
     * when mIsRecommendBookHaveReadLimit is also true.
     */
    protected boolean mIsRecommendBook = false;

    /**
     * Set in initData only when the trial page list is non-empty; a trial book with an empty list
     * shows every page.
     */
    protected boolean mIsRecommendBookHaveReadLimit = false;

    /**
     * Article mode: only one chapter's page range is shown, the swipe-down gallery is disabled,
     * and the end page shows the article finish view.
     */
    protected boolean mIsSingleChapter = false;

    /**
     * Collected books read from mCollectedPath when it is set, treat metadata as ready and every
     * page as downloaded, and store no read state.
     */
    protected boolean mIsCollected = false;

    protected String mCollectedPath;

    /**
     * Shelf type passed to every streaming call; a value of 2 together with single-chapter mode
     * marks a VIP article for the tips.
     */
    protected int mBookLogShelfType;

    protected String mBookName;

    protected int mOrderType;

    protected boolean mIsMonthly;

    /**
     * Launch flag that locks the screen to landscape and selects the landscape bookmark visibility
     * rule in onScrollChanged.
     */
    protected boolean mIsLandscape = false;

    /**
     * Book-life mode: previews come from the parsed content image list, media audio paths resolve
     * under the HTML root, summaries are off, and page loads do not stop media.
     */
    protected boolean mIsBookLife = false;

    /**
     * True when the parsed direction is rtl. Pager positions then run backwards from data keys;
     * convert with getRealPreviewDataPosition.
     */
    protected boolean mIsReverse = false;

    /**
     * Cached once true by checkIsMetaReady and never reset while the activity lives.
     */
    protected boolean mIsMetaReady = false;

    /**
     * Main-thread handler from initHandler; worker-thread callbacks and all delayed steps post
     * their view work through it.
     */
    protected Handler mHandler;

    protected Toast mToast;

    protected BookInfo mBookInfo;

    protected String articleTitle;

    protected String articlePic;

    protected String mSubscribeName;

    private RelativeLayout markLayout;

    private RelativeLayout rlContentsLayout;

    private RelativeLayout mClickTurnPageModRl;

    protected EPubParser mEPubParser;

    /**
     * Extracted book folder; it must contain META-INF for initEpub to succeed, and server page
     * images are looked up in it by three-digit page number.
     */
    protected String mWorkingDirectory;

    /**
     * Content path returned by the parser; page HTML, generated page_N.png previews and book-life
     * media are resolved under it, so it ends with a separator.
     */
    protected String mBookHtmlRoot;

    protected Map<String, BookChapterItem> mChapterList;

    /**
     * Map from key string "1".."n" to page item for the pages this session may show, plus one
     * trailing pad item whose page number is -1. Filtered maps are re-keyed from 1 with no gaps.
     */
    protected Map<String, BookPageItem> mShowPageList;

    /**
     * Content image names in page order, used only in book-life mode; page N takes entry N-1 as
     * its preview.
     */
    private ArrayList<String> mBookLifeContentImageList;

    /**
     * Filled on a one-off thread in initData when the book's summary flag is 1; getSummary reads
     * it on the main thread, so it can still be null shortly after the reader opens.
     */
    private List<SummaryData> mSummaryData;

    // 系統提示是否開啟
    private boolean mIsShowReadTips = false;

    /**
     * Set at the start of initReader. Afterwards focus gains no longer schedule init, and
     * download-finish and retry paths reload the page instead of calling initReader again.
     */
    private boolean mIsStartInitReader = false;

    protected ReaderLoadingView loadingView;

    /**
     * Set at the end of the posted setup in initReader; download-finish callbacks reload the page
     * only once it is true.
     */
    private boolean mIsReaderInitFinished = false;

    /**
     * True while a jump is requested from the go-back button, gallery or quick menu rather than by
     * a swipe; it suppresses the top-of-book toast and onPageSelected clears it.
     */
    private boolean mIsChangePageFromOther = false;

    /**
     * When true, taps in the left or right third of the page turn it; otherwise every tap toggles
     * the toolbar.
     */
    private boolean enableTurnByClick = false;

    private boolean mIsNeverOpen = false;

    /**
     * Bookmark icon created once by setBookMarkImg, which removes and re-adds it to markLayout
     * with fresh layout params on each call.
     */
    private ImageView mbookMarkImg;

    /**
     * Web renderer laid over the pager; it loads page HTML and reports taps, scrolls, scale
     * changes and media requests through mEPub3WebViewListener.
     */
    protected NewEPub3RenderView mRenderView;

    /** 新式epub3 電子書閱讀器 用這一個ThumbnailGenerator **/
    protected ThumbnailGenerator mThumbnailGenerator;

    /** 自訂工具欄的View **/
    protected ReaderToolViewV6 mToolView;

    ReaderQuickMenuFragment mQuickMenuFragment;

    /**
     * Page number of the shown page; -1 before the first selection and on the pad page. The first
     * onPageSelected sees -1 and records its page as the go-back position.
     */
    protected int mCurrentPageNo = -1;

    /**
     * Requested start page from the launch extras; getInt yields 0 when the extra is missing, and
     * initFirstShowPage looks up whatever value arrives.
     */
    protected int mPageNo;

    /**
     * Pager item index, not a data key; read mShowPageList only after converting it with
     * getRealPreviewDataPosition.
     */
    protected int mCurrentPosition = 0;

    /**
     * Number of pages loaded in the current chapter; reset by startReadChapterTime and written to
     * the chapter read-end log.
     */
    private int mChapterPageHit;

    /**
     * Chapter of the last page loadPageThread handled; onPageFinished compares it with
     * mPrevChapter to decide whether audio must stop.
     */
    protected String mNowChapter = "";

    protected String mPrevChapter = "";

    /**
     * Launch chapter id; used as a start-page fallback and to find the page range for EDM and
     * article modes.
     */
    protected String mChapter;

    protected boolean mIsShowBookMark = true;

    /**
     * Set from mIsReverse in initReader; chooses left or right placement of the bookmark and which
     * visibility rule onScrollChanged applies.
     */
    protected boolean mBookMarkOnLeftLocation = false;

    /**
     * Blocks a second close animation and gallery item clicks while closing; cleared 200 ms after
     * the close animation ends.
     */
    protected boolean mIsGalleryViewCloseing = false;

    /**
     * Built in initMultipleFormatData only when more than one format of the title exists;
     * refreshFormatTool treats null as no format switching.
     */
    protected HashMap<String, BookInfo> mMultipleBookInfo;

    protected HashMap<Integer, String> mMultipleBookFromat;

    /** 小圖視圖用 */
    protected ImageViewerActionBar mGalleryView;

    protected ChapterGalleryAdapter mGalleryAdapter;

    protected PDFViewPager mPreviewPager;

    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;

    /**
     * Preview image path for each data key in key order, ending with the END_PAGE marker for the
     * pad item.
     */
    protected List<String> mPreviewList;

    /**
     * Last ViewPager scroll state, 0 being idle; the gallery opens and thumbnail generation
     * restarts only when it is idle.
     */
    protected int mPreviewCurrentScollState = 0;

    /**
     * Screen size in dp from initDeviceSize; converted back to pixels for zoom limits, bookmark
     * rules and finish-view height.
     */
    private int mDeviceWidth = 0;

    private int mDeviceHeight = 0;

    /**
     * Last drag origin given to the zoom viewer when the web view hits a side edge; onScaleChanged
     * resets the vertical part.
     */
    private int onScrollDragX = 0;

    private int onScrollDragY = 0;

    /**
     * Set by onPageScrolled when the pager moved by any pixels; refreshPreviewDisplay only hides a
     * preview when it is false.
     */
    protected boolean mIsScrolled = false;

    /**
     * Touch permissions recomputed from the web view's scroll edges in setPreviewPageHidden; the
     * swipe-down gallery only opens while mPreviewPagerTouch is false.
     */
    private boolean mPreviewPagerTouch = true;

    private boolean mPreviewPagerRightTouch = true;

    private boolean mPreviewPagerLeftTouch = true;

    /**
     * Event time of the last single-finger up on the preview's extend view; an up more than 600 ms
     * later restarts thumbnail generation.
     */
    private long mLastTouchUpTime = 0L;

    /**
     * Set for import books whose warning flag is false; cleared once the edit tips dialog has been
     * shown.
     */
    private boolean mIsShowEditTips = false;

    // 阻止在快速点击时出现连续调用的时间间隔(单位：ms)
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    /**
     * Time of the last accepted click for allowClick, measured with elapsedRealtime.
     */
    protected long startTime = 0L;

    private CustomAlertDialogBuilder mEditTipsDialog;

    private CustomAlertDialogBuilder mDownloadDialog;

    /**
     * Overlay container for the loading view, tips, summary and quick menu fragments.
     */
    protected FrameLayout popLayout;

    /**
     * The loading view whose progress downloadingProgress keeps raising; pointing it elsewhere
     * ends the old view's loop.
     */
    protected ReaderLoadingView progressView;

    /**
     * Mirrors the web view's zoom and edge drags onto the preview image; stays null when its
     * constructor throws.
     */
    protected EPub3ZoomViewer zoomViewer;

    private ReaderStatisticView mReaderStatisticView;

    private View mReadTipsView;

    private View mTurnPageTipsView;

    private ImageView mPageLeftIv;

    private ImageView mPageRightIv;

    private OperationTipsFragment mOperationTipsFragment;

    /**
     * Tickets returned when an unfollow or follow request is sent; each order receiver ignores
     * broadcasts carrying a different ticket.
     */
    private long deleteTicket;

    private long orderTicket;

    /**
     * Executor with one thread over loadPageQueue; loadPage clears the queue before submitting, so
     * after the running load only the newest request remains.
     */
    private ExecutorService loadPageExecutor;

    private LinkedBlockingQueue<Runnable> loadPageQueue;

    private AudioManager mAudioManager;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    /**
     * Player remembered on pause or focus loss so reStartAudio or a focus gain can resume it;
     * often the same object as mAudioPlayer and dropped whenever that player is released.
     */
    private MediaPlayer mTmpAudioPlayer;

    /**
     * The single MediaPlayer for embedded audio; a different clip gets a new player and the old
     * one is released.
     */
    private MediaPlayer mAudioPlayer = null;

    /**
     * Decoded source of the current non-book-life clip; a second request for the same source
     * toggles pause and resume instead of restarting.
     */
    private String mAudioCurrentSrc = "";

    /**
     * Relative media path of the clip playing in book-life mode, reported back to the renderer;
     * stopAudio clears it in that mode.
     */
    private String playingAudioSrc = "";

    /**
     * Set by pauseAudio and cleared by stopAudio and reStartAudio; isAudioPaused reports it only
     * while a player exists.
     */
    private boolean isPaused = false;

    /**
     * Page file whose audio is playing; loadPageThread asks the renderer to keep playing when the
     * next page has the same file.
     */
    private String mIsPlayingAudioFileName = "";

    private boolean isOTTORegistered = false;

    /**
     * Start times as millisecond strings; saveChapterReadEndLog subtracts the chapter start from
     * the current time.
     */
    private String mStartReadBookTime;

    private String mStartReadChapterTime;

    /**
     * Cover shown in the audio notification, set by DownloadImageTask, which recycles the previous
     * bitmap before replacing it.
     */
    private Bitmap mCoverBitmap = null;

    private boolean is_two_page_mode = false;

    /**
     * Orientation when onCreate ran; passed to the preview adapter and not updated afterwards.
     */
    private boolean is_portrait_mode = true;

    /**
     * Page written as the go-back position in onStop; set from the first selected page and from
     * every read-state update.
     */
    private int gobackPageNo = 0;

    private KollectDialogFragment permissionAskingDialogFragment = null;

    protected DownloadLogic.DownloadingListener streamingListener;

    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires; a null uri means the picker was cancelled.
     */
    public final ActivityResultLauncher<PickVisualMediaRequest> pickEmailLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    // 確保取得永久讀取權限
                    Uri persistentUri = UriUtils.getPersistentUri(this, uri);
                    // 設定到 ReaderToolViewV6
                    if (mToolView != null) {
                        mToolView.setImageAttachment(persistentUri);
                    }
                }
            });

    // 修改封面功能啟動器
    public final ActivityResultLauncher<PickVisualMediaRequest> pickCoverLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    // Copies the picked image into a file named after the book id; a null path
                    // leaves the cover unchanged.
                    String coverPath = UriUtils.copyUriToFile(this, uri, "book_cover_" + mBookID);
                    if (coverPath != null) {
                        // 將封面 URI 傳遞給 ReaderToolViewV6
                        String coverUri = "file://" + coverPath;
                        mToolView.setImportBookCover(Uri.parse(coverUri));
                        // Stored as a file URL so the book record points at the copied file rather
                        // than the picker's uri.
                        BookDBManager.getInst().updateBookDetailCoverURL(mBookID, coverUri);
                    }
                }
            });

    //------------------------------------------------------------
    private ReaderToolViewV6.ReaderToolViewListener mReaderToolListener =
            new ReaderToolViewV6.ReaderToolViewListener() {
                // The toolbar asks for the page count and current page; both answers are -1 here,
                // and many layout callbacks below are empty.
                @Override
                public int getPageCount() {
                    return -1;
                }

                @Override
                public int getNowPage() {
                    return -1;
                }

                // Maps the toolbar format index to a format key: 0 to EPUB (5), 1 to image (0), 2
                // to multimedia (6). A downloaded target closes this reader and asks the
                // preferences to open it; otherwise state -2 offers a download dialog with the
                // size and any other state shows the plain downloading message.
                @Override
                public void onClickFormatTool(int type, String uid) {

                    String targetBookId = "";
                    switch (type) {
                        case 0: {
                            if (mMultipleBookFromat.containsKey(5)) {
                                targetBookId = mMultipleBookFromat.get(5);
                            }
                            break;
                        }
                        case 1: {
                            if (mMultipleBookFromat.containsKey(0)) {
                                targetBookId = mMultipleBookFromat.get(0);
                            }
                            break;
                        }
                        case 2: {
                            if (mMultipleBookFromat.containsKey(6)) {
                                targetBookId = mMultipleBookFromat.get(6);
                            }
                            break;
                        }


                    }
                    if (targetBookId != null && !"".equals(targetBookId)) {
                        // 取出相關書資訊
                        BookInfo targetBookDetail = mMultipleBookInfo.get(targetBookId);
                        if (targetBookDetail.getIsDownloaded()) {
                            finish();
                            // 打開書
                            UserPreferencesManager.getInstance().setReaderToOpenBook(targetBookId);
                        } else {// 需要下載
                            int type2 = targetBookDetail.getDownloadState();
                            switch (type2) {
                                case -2: {
                                    String size = "0";
                                    if (targetBookDetail.getFileSize() != null) {
                                        size = targetBookDetail.getFileSize();
                                    }
                                    // uid is shown as the format name in the dialog, and a missing
                                    // size counts as 0 bytes.
                                    showDownloadBookDialog(targetBookId, uid, size);
                                    break;
                                }
                                default:
                                    // Null arguments produce the downloading message with no
                                    // buttons, dismissed after three seconds.
                                    showDownloadBookDialog(null, null, null);
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void onClickBackBtn() {
                    // The reader is marked closed at once; 300 ms later audio stops, its
                    // notification is removed and the activity finishes.
                    setReaderOpenedType("-1");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopAudio();
                            cancelAudioNotification();
                            finish();
                        }
                    }, 300);
                }

                @Override
                public void onClickBookmarkBtn() {
                    toggleBookMark();
                }

                @Override
                public void onClickSummaryBtn() {
                    // Summaries are only for logged-in, non-trial accounts; others get a toast and
                    // nothing opens.
                    if (!PersonalLogic.getInstance().isLogin() || PersonalLogic.getInstance().isTrialUser()) {
                        Toast.makeText(NewEPub3ReaderActivity.this, "此為書城會員專屬功能", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    SummaryData summary = getSummary();
                    if (summary != null) {
                        SummaryFragment summaryFragment = SummaryFragment.newInstance(summary.getTitle(),
                                summary.getContent(), mBookID, mBookName, mBookInfo.isBookRent());

                        // The tag lookup keeps a second tap from stacking another summary;
                        // executePendingTransactions commits at once so the tag is findable on the
                        // next tap.
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("summary");
                        if (fragment == null) {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.popLayout, summaryFragment, "summary");
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();

                            BookLogManager.getInstance().saveSummaryClickLog("book_summary",
                                    "reader", mBookID, mNowChapter);
                        }
                    }
                }

                @Override
                public void onClickReadingNotesBtn() {
                    showQuickMenu(false);


                }

                @Override
                public void onClickPrevBtn() {
                    // Jumps to the stored go-back page; the value must be a non-empty numeric
                    // string, otherwise nothing happens.
                    mHandler.post(() -> {
                        String url = UserPreferencesManager.getInstance().getEPubFixedGobackPosition(mUserID);
                        if (!(url == null || url.isEmpty() || !StringUtils.isNumeric(url))) {
                            mIsChangePageFromOther = true;
                            loadPage(url);
                        }
                    });
                }

                @Override
                public void onClickQuickInfoBtn() {
                    showGalleryView();
                }

                @Override
                public void onClickPageMethodBtn(boolean isPageMode, boolean turnByClick, boolean pageFixed) {
                    enableTurnByClick = turnByClick;
                }

                @Override
                public void onClickPageModeBtn(boolean isPageMode) {

                }

                @Override
                public void onClickCombineBtn(int isCombineRow) {

                }

                @Override
                public void onClickAlignBtn(int isAlignmentNormal) {

                }

                @Override
                public void onClickLockScaleRatioBtn() {

                }

                @Override
                public void onClickDirectionBtn(boolean isRightToLeft) {

                }

                @Override
                public String getDirection() {
                    return "";
                }

                @Override
                public void onClickResetBtn() {

                }

                @Override
                public boolean isBookmarked() {
                    // Also refreshes the bookmark icon, since checkBookMark updates it as it
                    // checks.
                    return checkBookMark();
                }

                @Override
                public void onClickSearchBtn() {

                }

                @Override
                public void onClickPreviewBtn() {

                }

                @Override
                public void onClickFontBtn(int fontPosition) {

                }

                @Override
                public void onClickThemeModeBtn(ReaderToolViewV6.ReaderColorMode mode) {

                }

                @Override
                public void setFontLevel(int type) {

                }

                @Override
                public void setLineHeight(int lineHeight) {

                }

                @Override
                public void enableCustomLineHeight(boolean isEnable) {

                }

                @Override
                public boolean isScaleRatioLock() {
                    return false;
                }


            };

    //------------------------------------------------------------
    private ReaderToolViewV6.ReaderToolViewDataProcessListener mReaderToolDataListener =
            new ReaderToolViewV6.ReaderToolViewDataProcessListener() {
                @Override
                public boolean isRecommendBook() {
                    // The toolbar's recommend-book query is answered with the single-chapter flag.
                    return mIsSingleChapter;
                }

                @Override
                public boolean isImportBook() {
                    return mIsImportBook;
                }

                @Override
                public boolean isBuyBook() {
                    // Order type 0 counts as a bought book; with no book record it counts as not
                    // bought.
                    if (mBookInfo != null && mBookInfo.getOrderType() == 0) {
                        return true;
                    }
                    return false;
                }

                @Override
                public String getBookId() {
                    return mBookID;
                }

                @Override
                public boolean hasSummary() {
                    return (getSummary() != null);
                }

                @Override
                public boolean isBookChapterShelf() {
                    return false;
                }

            };

    //------------------------------------------------------------
    private FacebookCallback<Sharer.Result> mFBShareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            // Only a successful share is logged, and only when the book id is non-empty.
            if (null != mBookInfo && null != mBookInfo.getBook_id() && 0 != mBookInfo.getBook_id().length()) {
                BookLogManager.getInstance().saveFBSharePostedLog(mBookInfo.getBook_id());
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException e) {

        }
    };

    //------------------------------------------------------------
    protected AdapterView.OnItemClickListener mOnGalleryItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignored while the gallery is animating closed, so a tap during the animation cannot
            // jump pages.
            if (!mIsGalleryViewCloseing) {
                final int pos = (int) mGalleryView.getChapterBrowser().getAdapter().getItemId(position);
                final ChapterGalleryAdapter galleryAdapter = (ChapterGalleryAdapter) mGalleryView.getChapterBrowser().getAdapter();
                // In touch layout 1 the first tap only selects a thumbnail and a second tap on the
                // selected one jumps there and closes the gallery; in any other layout a tap
                // closes the gallery and hides the current preview.
                if (galleryAdapter.getTouchLayout() == 1) {
                    if ((int) mGalleryView.getChapterBrowser().getSelectedItemId() == pos) {
                        mIsChangePageFromOther = true;
                        // The adapter's item id is used as the page number to jump to.
                        loadPage("" + pos);
                        closeGalleryView(galleryAdapter.getTouchLayout());
                    } else {
                        galleryAdapter.setSelected(pos);
                    }
                } else {
                    hidePreviewPage(mCurrentPosition);
                    closeGalleryView(galleryAdapter.getTouchLayout());
                }
            }
        }
    };

    //------------------------------------------------------------
    private ThumbnailGenerator.ThumbnailGeneratorListener mThumbnailGeneratorListener = new ThumbnailGenerator.ThumbnailGeneratorListener() {
        @Override
        public void onGeneratePageSuccess(String listKey) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // listKey is the 1-based data key, turned into a pager position and mirrored
                    // for right-to-left books; e.g. key 3 of 10 items gives position 2, or 10 - 2
                    // - 1 = 7 when reversed.
                    int position = Integer.parseInt(listKey) - 1;
                    int reversePosition;
                    if (mIsReverse) {
                        reversePosition = mShowPageList.size() - position - 1;
                    } else {
                        reversePosition = position;
                    }
                    PreviewSlidePageFragment fragment =
                            ((PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(reversePosition));
                    if (fragment != null) {
                        fragment.refreshBitmap();
                    }
                    //update cover
                    if (listKey.equals("1") && "".equals(mBookInfo.getBook_cover())) {
                        String path = mPreviewList.get(0);
                        BookDBManager.getInst().updateBookDetailCoverURL(mBookID, "file://" + path);
                    }
                }
            });
        }

        @Override
        public void onGeneratePageFail(int direction, String htmlName) {
        }
    };

    //------------------------------------------------------------
    private NewEPub3WebView.EPub3WebViewListener mEPub3WebViewListener = new NewEPub3WebView.EPub3WebViewListener() {
        @Override
        public void onPageFinished(String url, String link) {
            // Outside book-life mode media stops after each page load; the native audio player is
            // only released when the chapter changed.
            if (!mIsBookLife) {
                stopAllMedia(!Objects.equals(mPrevChapter, mNowChapter));
            }

            //chapter changed
            if (!Objects.equals(mPrevChapter, mNowChapter)) {
                mPrevChapter = mNowChapter;
            }

            // While HTML is still loading, page state, tips and the loading-overlay removal all
            // wait for a later finish callback.
            if (mRenderView.isHtmlLoading()) {
                return;
            }
            int position = getRealPreviewDataPosition(mCurrentPosition);
            // Page state is updated only when the finished URL is the file of the page the pager
            // shows now, so a late finish for a page already left does nothing here.
            if (mShowPageList.containsKey(String.valueOf(position)) &&
                    mShowPageList.get(String.valueOf(position)).getFilename() != null &&
                    mShowPageList.get(String.valueOf(position)).getFilename().equals(url)) {
                mCurrentPageNo =
                        Integer.parseInt(mShowPageList.get(String.valueOf(position)).getPageNo());

                mCurrentPageNo =
                        Integer.parseInt(mShowPageList.get(String.valueOf(position)).getPageNo());

                // The pad page has -1 and gets no bookmark check.
                if (mCurrentPageNo >= 0) {
                    checkBookMark();
                }
                refreshPreviewDisplay();
                showTips();
            }

            // The overlay is removed 500 ms later on any finish with HTML not loading, whether or
            // not it matched the current page.
            closeReaderLoading();
        }

        @Override
        public void onScrollChanged(int x, int y, int oldX, int oldY) {
            try {
                // Zoom relative to the initial scale; maxX is the screen width in pixels times
                // that factor. E.g. 360 dp at 3x density is 1080 px, and at factor 2 maxX is 2160.
                float scale = (mRenderView.getWebView().getScale() / mRenderView.getInitScale());
                int maxX = (int) (SystemManager.getInstance().convertDpToPixel(mDeviceWidth) * scale);
                int rightOffset = -onScrollDragX;
                int bottomOffset = -onScrollDragY + mRenderView.getWebView().getScrollY();
                // When the web view reaches its left or right edge, the preview image in the zoom
                // viewer is dragged to match and the drag origin resets to that edge.
                if (mRenderView.isWebViewScrollLeftEndPosition()) {
                    if (zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(rightOffset, bottomOffset);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = 0;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                } else if (mRenderView.isWebViewScrollRightEndPosition()) {
                    if (zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(maxX, bottomOffset);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = maxX;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                }
                // A right-side bookmark shows only near the top (scrollY at most 5) with the
                // visible right edge within 50 px of maxX; e.g. x 1070 plus width 1080 is 2150, 10
                // from 2160, so it shows. Landscape also shows it when the web view is no wider
                // than the screen. A left-side bookmark shows only at the top-left corner.
                if (!mBookMarkOnLeftLocation) {
                    if (!mIsLandscape && mRenderView.getWebView().getScrollY() <= 5 && (Math.abs((SystemManager.getInstance().convertDpToPixel(mDeviceWidth) + x) - maxX) < 50)) { //proportional bookmark to right
                        mbookMarkImg.setVisibility(View.VISIBLE);
                    } else if (mIsLandscape && mRenderView.getWebView().getScrollY() <= 5 && ((mRenderView.getWebView().getWidth() <= SystemManager.getInstance().convertDpToPixel(mDeviceWidth)) || (Math.abs((x + SystemManager.getInstance().convertDpToPixel(mDeviceWidth)) - maxX) < 50))) {
                        // In landscape mode, when width of webView is smaller than display, the bookmark displays in relative right.
                        mbookMarkImg.setVisibility(View.VISIBLE);
                    } else {
                        mbookMarkImg.setVisibility(View.GONE);
                    }
                } else {
                    if (x <= 5 && y <= 5) {//default bookmark to left
                        mbookMarkImg.setVisibility(View.VISIBLE);
                    } else {
                        mbookMarkImg.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same edge syncing as onScrollChanged, for scrolls clamped at a boundary, without
        // touching the bookmark.
        @Override
        public void onOverScrolled(int scrollX, int scrollY,
                                   boolean clampedX, boolean clampedY) {
            try {
                float scale = (mRenderView.getWebView().getScale() / mRenderView.getInitScale());
                int maxX = (int) (SystemManager.getInstance().convertDpToPixel(mDeviceWidth) * scale);
                int rightSideX = -onScrollDragX;
                int bottomOffset = -onScrollDragY + mRenderView.getWebView().getScrollY();
                if (mRenderView.isWebViewScrollLeftEndPosition()) {
                    if (zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(rightSideX, bottomOffset);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = 0;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                } else if (mRenderView.isWebViewScrollRightEndPosition()) {
                    if (zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(maxX, bottomOffset);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = maxX;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScaleChanged(float newScale) {
            // The change is relative to the initial scale; the current preview is re-rendered into
            // the zoom viewer at that factor so image and web page line up.
            final float scaleChange = newScale / mRenderView.getInitScale();
            PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(mCurrentPosition);
            if (fragment != null && fragment.isPageExist()) {
                try {
                    zoomViewer.renderPage(fragment.getImageView());
                    zoomViewer.onScale(0, 0, scaleChange);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            onScrollDragY = 0;
            // Above 1.04 the turn-page tip is removed; otherwise it is removed and re-added, which
            // places it on top of the other children.
            if (newScale > 1.04F && mTurnPageTipsView != null) {
                rlContentsLayout.removeView(mTurnPageTipsView);
            } else {
                if (mTurnPageTipsView != null) {
                    rlContentsLayout.removeView(mTurnPageTipsView);
                    rlContentsLayout.addView(mTurnPageTipsView);
                }
            }
            // Near the initial scale the bookmark is shown again.
            if (newScale < 1.04F) {
                mbookMarkImg.setVisibility(View.VISIBLE);
            }
            closeHeaderBar();
        }

        @Override
        public void onSwipe(NewEPub3GestureFilter.GestureType gestureType) {
            if (mToolView != null && mToolView.isShown()) {
                mToolView.close();
            }
            if (gestureType == NewEPub3GestureFilter.GestureType.SWIPE_DOWN) {
                // Swipe down opens the gallery only at the initial zoom, outside article mode,
                // when the page cannot scroll down and sits at its top edge, and while the pager
                // does not own the touch.
                if (mRenderView.isWebViewZoomOut() || mIsSingleChapter) {
                    return;
                }
                if (!mRenderView.getIsWebOnTouchScrollCanDown()) {
                    if (mRenderView.isWebViewScrollTopEndPosition()) {
                        if (!mPreviewPagerTouch) {
                            showGalleryView();
                        }
                    }
                }
            }
        }

        @Override
        public void onSingleTap(float x, float y) {
            Log.d("###", "NewEPub3ReaderActivity onSingleTap x = " + x + " y = " + y);
            removeTurePageTips();

            // The render view width is split into thirds; e.g. width 900 makes x below 300 the
            // left area and above 600 the right.
            float widthBy1of3 = mRenderView.getWidth() / 3.0f;
            float widthBy2of3 = mRenderView.getWidth() * 2.0f / 3.0f;

            String clickedArea;
            if (x < widthBy1of3) {
                clickedArea = "left";
            } else if (x > widthBy2of3) {
                clickedArea = "right";
            } else {
                clickedArea = "middle";
            }
            Log.d("###", "Clicked area = " + clickedArea);
            // Taps are ignored while the gallery shows. After 100 ms, a tap not on an interactive
            // web element closes an open toolbar, turns the page in a side third when click
            // turning is on, or otherwise toggles the toolbar.
            if (mGalleryView.getVisibility() == View.GONE) {
                mHandler.postDelayed(() -> {
                    if (!mRenderView.getIsWebOnTouchElement()) {
                        if (mToolView != null && mToolView.isShown()) {
                            toggleHeaderBar();
                        } else {
                            if (enableTurnByClick && !clickedArea.equalsIgnoreCase("middle")) {
                                if (clickedArea.equalsIgnoreCase("left")) {
                                    turnLeftPage();
                                } else {
                                    turnRightPage();
                                }
                            } else {
                                toggleHeaderBar();
                            }
                        }
                    }
                }, 100);
            }
        }

        @Override
        public void onZoom(float newScale, float translateX, float translateY) {
        }

        @Override
        public void onDoubleTap(float x, float y) {
            Log.d("###", "NewEPub3ReaderActivity onDoubleTap x = " + x + " y = " + y);
            if (mToolView != null && mToolView.isShown()) {
                mToolView.close();
            }
            // At the initial scale the bookmark becomes visible again.
            if (mRenderView.isInitScale()) {
                mbookMarkImg.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public void playAudio(String url, String audioId, boolean isOnTouchElement, String videoId) {
            // Audio inside the web page is stopped first so only the native player sounds.
            mRenderView.stopAllAudio();
            try {
                // When decoding fails the URL is used as given.
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Same source with a live player outside book-life mode toggles pause and resume, and
            // the notification then offers the opposite action.
            if (mAudioCurrentSrc.equals(url) && mAudioPlayer != null && (!mIsBookLife)) {
                if (mAudioPlayer.isPlaying()) {
                    mAudioPlayer.pause();
                    buildAudioNotification("action_play");
                } else {
                    mAudioPlayer.start();
                    buildAudioNotification("action_pause");
                }
            } else {
                boolean enablePlay;
                // Only ids containing audio or mp3_disable start a new clip; any other id leaves
                // the current player untouched.
                enablePlay = audioId.contains("audio");
                enablePlay |= audioId.contains("mp3_disable");
                if (enablePlay) {
                    try {
                        // The previous player is stopped and released, and any paused reference to
                        // it dropped, before a new one is created.
                        if (mAudioPlayer != null) {
                            mAudioPlayer.stop();
                            mAudioPlayer.release();
                            if (mTmpAudioPlayer == mAudioPlayer)
                                mTmpAudioPlayer = null;
                            mAudioPlayer = null;
                        }
                        mIsPlayingAudioFileName = "";
                        // Book-life media paths are relative: they become file URLs under the HTML
                        // root and the relative form is kept in playingAudioSrc, while
                        // mAudioCurrentSrc is left as it was.
                        if (mIsBookLife && url.toLowerCase().startsWith("media")) {
                            playingAudioSrc = url;
                            String realURL = mBookHtmlRoot + url;
                            url = "file://" + realURL;
                        } else {
                            mAudioCurrentSrc = url;
                        }
                        mAudioPlayer = new MediaPlayer();
                        // A partial wake lock keeps the CPU running during playback with the
                        // screen off.
                        mAudioPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                        URL audioURL;
                        // Remote audio needs a working network; without one the method returns
                        // after the new player has already been created. A remote clip is played
                        // from its URL; a local one is opened as a file and fed from its descriptor.
                        if (url.contains("http://") || url.contains("https://")) {
                            if (!SystemManager.getInstance().checkNetWorkState(NewEPub3ReaderActivity.this)) {
                                return;
                            }
                            mAudioPlayer.setDataSource(url);
                        } else {
                            // Local sources are file URLs; the URL's path names the file. The
                            // player may keep using the descriptor after the stream is closed.
                            audioURL = new URL(url);
                            File file = new File(audioURL.getFile());
                            FileInputStream fileInputStream = new FileInputStream(file);
                            try {
                                mAudioPlayer.setDataSource(fileInputStream.getFD());
                            } finally {
                                fileInputStream.close();
                            }
                        }
                        // When the clip ends the page's audio image is reset and the notification
                        // removed.
                        mAudioPlayer.setOnCompletionListener(mp -> {
                            mRenderView.sendResetAudioImg(videoId);
                            // 音訊播放完成時，取消通知
                            cancelAudioNotification();
                        });
                        // prepare is synchronous and blocks the calling thread until the source is
                        // ready.
                        mAudioPlayer.prepare();
                        mAudioPlayer.start();
                        buildAudioNotification("action_pause");
                        // Book-life clips leave the page file name empty, so loadPageThread never
                        // asks the renderer to keep them playing.
                        if (!mIsBookLife) {
                            mIsPlayingAudioFileName = mRenderView.getCurrentFileName();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void playAudio(String filePath, String audioId, boolean needPlay) {
            playAudio(filePath, audioId, needPlay, "");
        }

        @Override
        public void overScrollBy(int deltaX, int deltaY,
                                 int scrollX, int scrollY,
                                 int scrollRangeX, int scrollRangeY,
                                 int maxOverScrollX, int maxOverScrollY,
                                 boolean isTouchEvent) {
        }

        @Override
        public void playVideo(String url, String videoId) {
            mRenderView.stopAllVideo();
            try {
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Remote videos need a network; without one nothing opens.
            if ((url.contains("http://")) || url.contains("https://")) {
                if (!SystemManager.getInstance().checkNetWorkState(NewEPub3ReaderActivity.this)) {
                    return;
                }
            }
            if (url.contains("http://") || url.contains("https://")) {
                // Under the demo limit flag no video is opened at all.
                if (!BuildFlag.IS_DEMO_LIMIT_ON) {
                    Intent VideoIntent = new Intent(Intent.ACTION_VIEW);
                    // videoId is used as the MIME type of the view intent.
                    VideoIntent.setDataAndType(Uri.parse(url), videoId);
                    try {
                        startActivity(VideoIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(NewEPub3ReaderActivity.this, "請安裝合適的影片播放軟體。", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (!BuildFlag.IS_DEMO_LIMIT_ON) {
                // A file: prefix is stripped, seven characters, leaving a plain path.
                if (url.contains("file://")) {
                    url = url.substring(7);
                }
                File videoFile = new File(url);

                // Local files go to other apps as a FileProvider content URI with a temporary read
                // grant; the authority string must match the one the provider is registered under.
                Uri contentUri = FileProvider.getUriForFile(NewEPub3ReaderActivity.this, "com.weldevan.eReader.fileprovider", videoFile);

                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                videoIntent.setDataAndType(contentUri, videoId);
                videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    startActivity(videoIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(NewEPub3ReaderActivity.this, "請安裝合適的影片播放軟體。", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void elementTouchControl(String audioSrc, String videoSrc, String animationImgSrc, String resetImgSrc, String linkSRC) {
        }

        @Override
        public void onClickLink(String href) {
            // Looks for a page whose file equals the link; the last match wins and becomes a pager
            // position, mirrored for right-to-left books. E.g. a match at key 4 gives position 3,
            // or count - 1 - 3 when reversed.
            int position = -1;
            for (int i = 1; i < mShowPageList.size(); i++) {
                String index = String.valueOf(i);
                if (mShowPageList.containsKey(index) && mShowPageList.get(index).getFilename() != null &&
                        mShowPageList.get(index).getFilename().equals(href)) {
                    position = i - 1;
                }
            }

            if (position != -1) {
                if (mIsReverse) {
                    mCurrentPosition = mPreviewPagerAdapter.getCount() - 1 - position;
                } else {
                    mCurrentPosition = position;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewPager.setCurrentItem(mCurrentPosition, false);
                    }
                });
                return;
            }

            // Links not matching a page are handled by scheme in order: tel, mailto, web, and
            // anything else is loaded inside the renderer.
            if (href.startsWith("tel:")) {
                openPhone(href);
                return;
            }

            if (href.startsWith("mailto:")) {
                openEmail(href);
                return;
            }

            if (href.startsWith("http") || href.startsWith("www")) {
                // AR links need device AR support and non-empty bookid, zipid and sceneid query
                // parameters; otherwise nothing happens, and unsupported devices get a dialog
                // instead.
                if (href.contains("hamibookARBook")) {
                    if (BuildFlag.SUPPORT_AR) { // 設備支援AR功能
                        Uri uri = Uri.parse(href);
                        String bookId = uri.getQueryParameter("bookid");
                        String plgMd5 = uri.getQueryParameter("zipid");
                        String bookScene = uri.getQueryParameter("sceneid");
                        if (bookId != null && bookId.length() > 0 && plgMd5 != null && plgMd5.length() > 0 && bookScene != null && bookScene.length() > 0) {
                            String accountId = SystemManager.getInstance().getCurrentUser();
                            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(accountId);
                            // Without a stored mission auth token the tap does nothing.
                            if (token == null)
                                return;
                            // The deep link joins scene, account, both auth tokens, book id and
                            // zip id with slashes, with fixed zero fields between and at the end.
                            String openData = "hamiar://ar_type_01/" + bookScene + "/";
                            openData += accountId + "/";
                            openData += token.getX_AUTH_TOKEN() + "/";
                            openData += token.getX_CSRF_TOKEN() + "/";
                            openData += bookId + "/";
                            openData += "0/";
                            openData += plgMd5 + "/";
                            openData += "0/";
                            openData += "0";
                            String url1 = openData;
                            Uri uri1 = Uri.parse(url1);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri1);
                            intent.setPackage("com.weldevan.arViewer");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (android.content.ActivityNotFoundException anfe) {
                                Log.e("HamiAR", "No Activity found to handle intent: " + anfe.getMessage());
                                // With no app to handle the link, the store page of the viewer
                                // package is opened.
                                SystemManager.getInstance().findAppInPlayStore(NewEPub3ReaderActivity.this, "com.weldevan.arViewer");
                            }
                        }
                    } else {
                        KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                        kollectDialogFragment.setCancelable(false);
                        kollectDialogFragment.setTitle(getString(R.string.ar_book_device_not_match_requirement));
                        kollectDialogFragment.setLeftButton("確定", (view) -> kollectDialogFragment.dismiss());
                        kollectDialogFragment.show(getSupportFragmentManager(), "NewEPub3ReaderActivity");
                    }
                } else {
                    // www links get an http scheme added.
                    openHttpUrl(href.startsWith("www") ? "http://" + href : href);
                }
                return;
            }

            // Anything else is treated as a path inside the book.
            mRenderView.loadURLNoObfuscate(href);
        }

        @Override
        public void onLayoutScaleOut(int bookWidth, int bookHeight) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }


        @Override
        public void onOpenBookError() {
            //檔案壞掉，需重下載
            DownloadLogic.getInstance().removeChapter(mBookID, mNowChapter);
            // A broken chapter file is removed and streamed again while the loading view shows.
            startDownloadChapter(mNowChapter);
            mHandler.post(() -> {
                setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
                showLoadingView();
            });

        }

        @Override
        public void showOpenBookErrorMsg() {
            openBookErrorMsg();
        }

        @Override
        public void onStopAudio() {
            stopAudio();
        }

        @Override
        public void onPlayAudio(String filePath, String audioId) {
            playAudio(filePath, audioId, false);
        }

        @Override
        public void onRePlayAudio() {
            reStartAudio();
        }

        @Override
        public void onPauseAudio() {
            pauseAudio();
        }

        @Override
        public boolean isAudioPlaying() {
            // Playing means a live player that reports isPlaying; a paused player counts as not
            // playing.
            return (mAudioPlayer != null && mAudioPlayer.isPlaying());
        }

        @Override
        public boolean isAudioPaused() {
            return (mAudioPlayer != null && isPaused);
        }

        @Override
        public String getPlayingAudioSrc() {
            return playingAudioSrc;
        }
    };

    private View.OnClickListener mBookMarkImgBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleBookMark();
        }
    };

    private BroadcastReceiver mDeleteOrderBookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            // Only the broadcast whose ticket equals deleteTicket is handled; results for other
            // requests are ignored.
            if (deleteTicket == ticket) {
                switch (event) {
                    case ERROR: {
                        showBookOrderFail("取消新刊追蹤失敗");
                        break;
                    }
                    case SUCCEED: {
                        String msg = "已將\"" + mSubscribeName + "\"取消追蹤";
                        Toast.makeText(NewEPub3ReaderActivity.this, msg, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }
    };

    private BroadcastReceiver mAddOrderBookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            // Same ticket matching as the unfollow receiver, against orderTicket.
            if (orderTicket == ticket) {
                switch (event) {
                    case ERROR: {
                        showBookOrderFail("加入新刊追蹤失敗");
                        break;
                    }
                    case SUCCEED: {
                        String msg = "已將\"" + mSubscribeName + "\"加入追蹤";
                        Toast.makeText(NewEPub3ReaderActivity.this, msg, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }
    };

    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                // Play resumes the remembered player and the notification then offers pause; pause
                // does the reverse.
                if (action.equalsIgnoreCase("action_play")) {
                    reStartAudio();
                    buildAudioNotification("action_pause");
                } else if (action.equalsIgnoreCase("action_pause")) {
                    pauseAudio();
                    buildAudioNotification("action_play");
                }
            }
        }
    };
    
    // 500毫秒內的連續點擊不予處理
    private boolean allowClick() {
        // Uses elapsedRealtime so wall-clock changes do not matter; e.g. clicks at 1000 and 1400
        // ms: the second is refused and startTime stays 1000.
        long now = SystemClock.elapsedRealtime();
        if (now - startTime < 500L) {
            return false;
        }
        startTime = now;
        return true;
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        // Back presses go through onBackPress, which closes the topmost overlay before leaving the
        // reader.
        OnBackPressedCallback callback=new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        };

        this.getOnBackPressedDispatcher().addCallback(this,callback);
        // Window content is laid out within the system bars; the insets listener below pads the
        // root for them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(),true);


        // set screen brightness
        int currentBrightness = UserPreferencesManager.getInstance().getPrefScreenBrightness();
        // A negative saved brightness means none is stored yet, so the system value (0 to 255) is
        // read and saved, or 200 when it cannot be read. The window uses that value over 255, e.g.
        // 200 gives about 0.78.
        if (currentBrightness < 0) {
            try {
                currentBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
                UserPreferencesManager.getInstance().setPrefScreenBrightness(currentBrightness);
            } catch (Exception Ex_1) {
                // 無法取得系統亮度時，將亮度設定為200，再除以255作亮度調整
                currentBrightness = 200;
                UserPreferencesManager.getInstance().setPrefScreenBrightness(currentBrightness);
            } finally {
                // 設定螢幕亮度
                WindowManager.LayoutParams params = this.getWindow().getAttributes();
                params.screenBrightness = (currentBrightness) / 255f;
                this.getWindow().setAttributes(params);
            }
        
        } else {
            // 設定螢幕亮度
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.screenBrightness = (currentBrightness) / 255f;
            this.getWindow().setAttributes(params);
        }
        
        // 移除既有的Fragment
        FragmentManager fm = getSupportFragmentManager();
        // Fragments restored by the system are detached and removed so the reader starts with no
        // overlays; commitNow applies this before the layout is set.
        List<Fragment> fList = fm.getFragments();
        FragmentTransaction transaction = fm.beginTransaction();
        if(!fList.isEmpty()) {
            for (Fragment f : fList) {
                transaction.detach(f);
                transaction.remove(f);
            }
        }
        transaction.commitNowAllowingStateLoss();
        
        // 螢幕截圖防護
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        
        is_two_page_mode = false;
        // Anything other than portrait, including landscape, counts as not portrait.
        is_portrait_mode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        
        // Marks the reader as open; finish and onDestroy set it back to false.
        PersonalLogic.getInstance().updateReaderOnOffStatus(true);
        
        // Init Facebook SDK
        KBFacebookSDK.getInstance().init(this);
        
        // Reader-open type 1 while reading; finish, back, the toolbar back button and onDestroy
        // set -1.
        setReaderOpenedType("1");
        
        mUserID = SystemManager.getInstance().getCurrentUser();
        
        Intent intent = getIntent();
        
        // Without extras the activity finishes.
        if (intent == null || intent.getExtras() == null) {
            finish();
        } else {
            
            Bundle extras = intent.getExtras();

            mIsLandscape = extras.getBoolean("bookIsLandscape");
            mIsBookLife = extras.getBoolean("isBookLife");

            mBookID = extras.getString("bookid");
            mChapter = extras.getString("chapter");
            // Missing pageNo yields 0, which initFirstShowPage still tries to match as a page
            // number.
            mPageNo = extras.getInt("pageNo");
            mIsEDMBook = extras.getBoolean("isEDM", false);
            mIsImportBook = extras.getBoolean("isImportBook", false);
            mBookLogShelfType = extras.getInt("BookLogShelfType", 0);
            // The extra key is spelled isRecommenBook; launchers must use the same key.
            mIsRecommendBook = extras.getBoolean("isRecommenBook", false);
            mIsSingleChapter = extras.getBoolean("isSingleChapter",false);
            
            mIsCollected = extras.getBoolean("isCollected", false);
            mCollectedPath = extras.getString("collectedPath");
            mPackageId = extras.getString("package", "");
            
            // 分享資料
            articlePic = extras.getString("collect_article_pic");
            articleTitle = extras.getString("collect_artile_title");
            
        }
        
        setContentView(R.layout.reader_epub3_activity_layout);
        // Top and bottom system bar insets become padding of the root; side insets are left to
        // setBookMarkImg.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.epub3_root_layout), (v, windowInsets) -> {
            Insets innsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, innsets.top, 0, innsets.bottom);
            return windowInsets;
        });
        
        if (mIsLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        // initHandler must run before showLoadingView, which posts to mHandler, and the loading
        // view must exist before initStreaming so download callbacks can update it.
        initView();
        
        initHandler();
        
        initDeviceSize();
        
        initReaderLoadingView();

        initStreaming();

        showLoadingView();
        
        // Records this book as the one open in the reader.
        UserPreferencesManager.getInstance().setReaderIsOpen(mBookID);
        
        mAppName = getString(R.string.app_name_hami);
        
        // Control background music control with UI
        IntentFilter musicControlFilter = new IntentFilter();
        musicControlFilter.addAction("action_play");
        musicControlFilter.addAction("action_pause");

        // Android 14 and later require an export flag for runtime receivers; not exported limits
        // it to this app's broadcasts, which generateAction targets by package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(mNotificationReceiver, musicControlFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNotificationReceiver, musicControlFilter);
        }

    }
    
    /**
     * Picks the first non-null cover URL, largest first, and loads it off the main thread into
     * mCoverBitmap for the notification; with no book record or URL the default image stays.
     */
    private void loadNotificationLargeIcon() {
        String imageUri = null;
        if(mBookInfo != null){
            if(mBookInfo.getBigPic() != null){
                imageUri = mBookInfo.getBigPic();
            }else if(mBookInfo.getBook_cover_giant() != null){
                imageUri = mBookInfo.getBook_cover_giant();
            }else if(mBookInfo.getBook_cover_huge() != null){
                imageUri = mBookInfo.getBook_cover_huge();
            }else if(mBookInfo.getBook_cover_large() != null){
                imageUri = mBookInfo.getBook_cover_large();
            }else if(mBookInfo.getBook_cover() != null){
                imageUri = mBookInfo.getBook_cover();
            }
        }
        if(imageUri != null){
            new DownloadImageTask(NewEPub3ReaderActivity.this).execute(imageUri);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        
        if (hasFocus) {
            // Until initReader has started, each focus gain schedules init 800 ms later, so init
            // can run more than once; it is synchronized so runs do not overlap.
            if (!mIsStartInitReader) {
                
                mHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        init();
                        loadNotificationLargeIcon();
                    }
                }, 800);
            }
        }
    }
    
    protected synchronized void init() {
        
        // Book data and the toolbar come first because format data and page logic read mBookInfo.
        // Without ready metadata the loading view shows and the first pages stream;
        // onDownloadFinish later calls initReader.
        initData();
        
        initTitleBar();

        initAudioPlayer();

        if (checkIsMetaReady()) {
            initReader();
        } else {
            setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
            startDownloadAllPage();
        }
    }

    // 初始化元件
    private void initView() {
        
        rlContentsLayout = (RelativeLayout) findViewById(R.id.rl_epub3_contents_layout);
        popLayout = (FrameLayout) findViewById(R.id.popLayout);
        
        mPreviewPager = findViewById(R.id.epub3_previewPager);
        mRenderView = (NewEPub3RenderView) findViewById(R.id.epub3_render_layout);
        markLayout = (RelativeLayout) findViewById(R.id.mark_layout);
        mThumbnailGenerator = findViewById(R.id.new_epub3_thumbnail_generator_layout);
        mGalleryView = (ImageViewerActionBar) findViewById(R.id.epub3_book_actionbarex);
        
        // 是否開啟點擊翻頁
        enableTurnByClick = UserPreferencesManager.getInstance().getPrefPageMethodByClick();
        mClickTurnPageModRl = findViewById(R.id.rl_click_turn_page_mod);
        mClickTurnPageModRl.setVisibility(View.GONE);
        
        // The pager tags side taps LEFT or RIGHT; anything else counts as middle. The decision
        // matches onSingleTap but runs without the delay or the web element check.
        mPreviewPager.setOnClickListener(v -> {
            
            removeTurePageTips();
            
            String area = (String) v.getTag();
            String clickArea;

            if ("LEFT".equals(area)) {
                clickArea = "left";
            } else if ("RIGHT".equals(area)) {
                clickArea = "right";
            } else {
                clickArea = "middle";
            }

            if (mGalleryView.getVisibility() == View.GONE) {
                mHandler.post(() -> {
                    if (mToolView != null && mToolView.isShown()) {
                        toggleHeaderBar();
                    } else {
                        if (enableTurnByClick && !clickArea.equalsIgnoreCase("middle")) {
                            if (clickArea.equalsIgnoreCase("left")) {
                                turnLeftPage();
                            } else {
                                turnRightPage();
                            }
                        } else {
                            // 點中間或是翻頁功能關閉，彈出工具列
                            toggleHeaderBar();
                        }
                    }
                });
            }
        });
        
    }
    
    private void initTitleBar() {
        
        // Runs from init after initData, because the format data below needs mBookInfo.
        mToolView = findViewById(R.id.reader_tool_view);
         mToolView.init(2, mReaderToolListener,mReaderToolDataListener);
        initMultipleFormatData();
        refreshFormatTool();
        
    }
    
    private void initDeviceSize() {
        // Stores the screen size in dp, e.g. 1080 px at density 3 gives 360; the zoom viewer gets
        // the density and a 2.5 maximum scale.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        mDeviceWidth = (int) (width / dm.density);
        mDeviceHeight = (int) (height / dm.density);
        
        initEPub3ZoomViewer(dm.density, 2.5f);
    }
    
    private void initEPub3ZoomViewer(float density, float maxViewScale) {
        
        try {
            // On failure zoomViewer stays null.
            zoomViewer = new EPub3ZoomViewer(NewEPub3ReaderActivity.this, density, maxViewScale);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    private void initData() {
        
        // init book info
        mBookInfo = BookLogic.getInstance().getBookInfo(mUserID, mBookID);
        
        if (mBookInfo != null) {
            
            // 订购类型：1：月刊
            mIsMonthly = mBookInfo.getOrderType() == 1;

            mBookName = mBookInfo.getBook_name();

            mIsbn = mBookInfo.getBook_ISBN();
            mOrderType = mBookInfo.getOrderType();
            mSubscribeName = mBookInfo.getBook_ISBNName();
            // An empty or missing series name falls back to the book name for follow toasts.
            if (mSubscribeName == null || mSubscribeName.equals("")) {
                mSubscribeName = mBookName;
            }

            // 缺少類別訊息時重新同步書籍資料
            if (mBookInfo.getBook_category() == null) {

                SyncDataLogic.getInstance().syncBookInfo(mBookID);
            }
        } else {
            mSubscribeName = mBookName;
        }

        // 检查是否是试阅书
        if (mIsRecommendBook) {
            // A non-empty trial page list marks the trial book as page-limited.
            ArrayList<Integer> unAvailablePages = getTrialReadPageList(mBookID);
            if (unAvailablePages != null && unAvailablePages.size() > 0) {
                mIsRecommendBookHaveReadLimit = mIsRecommendBook;
            }
        }
        
        // 宣告一個LinkedBlockingQueue
        loadPageQueue = new LinkedBlockingQueue<>();
        // 初始化ThreadPoolExecutor實例，在構造方法中設定初始值
        loadPageExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, loadPageQueue);
        
        // Summaries load on a one-off thread; shutting the executor down after submitting lets
        // that task finish and then ends the thread.
        if (mBookInfo != null && mBookInfo.getSummary_flag() == 1) {
            ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            singleThreadExecutor.submit(() -> {
                mSummaryData = SyncDataLogic.getInstance().getSummary(mUserID, mBookID);
            });
            singleThreadExecutor.shutdown();
        }
    }
    
    // Multiple Format Data Init
    private void initMultipleFormatData() {
        
        // Skipped for articles, imports and trials. Otherwise every book sharing this ISBN and
        // version is fetched; with two or more, each is filed under 6, 5 or 0 and by id, and a
        // later book of the same format replaces an earlier one.
        if (mBookInfo == null || mIsSingleChapter || mIsImportBook || mIsRecommendBook) {
            return;
        }
        
        List<BookInfo> bookinfoList = BookLogic.getInstance().getMultipleFormatBookList(
                SystemManager.getInstance().getCurrentUser(), mBookInfo.getBook_ISBN(), mBookInfo.getBookVersion());
        
        if (bookinfoList.size() > 1) {
            mMultipleBookInfo = new HashMap<>();
            mMultipleBookFromat = new HashMap<>();
            
            for (BookInfo book : bookinfoList) {
                String bookid = book.getBook_id();
                
                // 6:多媒體 5:EPUB 0:圖檔
                if (book.isMultiMedia()) {
                    mMultipleBookFromat.put(6, bookid);
                } else if (book.getFormat() == 5) {
                    mMultipleBookFromat.put(5, bookid);
                } else {
                    mMultipleBookFromat.put(0, bookid);
                }
                
                mMultipleBookInfo.put(bookid, book);
                
            }
            
        }

    }

    // 檢查工具面板格式選取項目
    private void refreshFormatTool() {
        
        // Format switching appears only with at least two formats; each present format is marked
        // downloaded when its state equals the completed constant.
        if (mToolView != null) {
            
            if (mMultipleBookInfo == null || mMultipleBookFromat == null || mMultipleBookInfo.size() <= 1) {
                mToolView.setFormatTool(false, false, false, false);
            } else {
                
                boolean epubExist = mMultipleBookFromat.containsKey(5);
                boolean imageExist = mMultipleBookFromat.containsKey(0);
                boolean multiMediaExist = mMultipleBookFromat.containsKey(6);

                // 下載狀態 7 為已下載
                BookInfo epubBook = epubExist ? mMultipleBookInfo.get(mMultipleBookFromat
                        .get(5)) : null;
                boolean epubIsDownload = epubBook != null && epubBook.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED;
                
                BookInfo imageBook = imageExist ? mMultipleBookInfo.get(mMultipleBookFromat
                        .get(0)) : null;
                boolean imageIsDownload = imageBook != null && imageBook.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED;
                
                BookInfo multiMediaBook = multiMediaExist ? mMultipleBookInfo.get(mMultipleBookFromat
                        .get(6)) : null;
                boolean multiMediaIsDownload = multiMediaBook != null && multiMediaBook.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED;
                
                mToolView.setFormatTool(true, epubExist, imageExist, multiMediaExist);
                mToolView.refreshFormatTool(epubIsDownload, imageIsDownload, multiMediaIsDownload);
            }
            
        }

    }

    private BookInfo getMultipleBookInfoByBookId(String bookid) {
        // Null when the format maps were never built or the id is unknown.
        return mMultipleBookInfo != null && mMultipleBookInfo.containsKey(bookid) ? mMultipleBookInfo.get(bookid)
                : null;
    }
    
    /**
     * Byte count string to text: under 1 MiB it shows whole KiB with .0, e.g. 500000 gives
     * 488.0KB; otherwise one decimal, truncated, e.g. 1572864 gives 1.5MB. Unparseable input,
     * including a decimal below 1 MiB, gives 0.0KB.
     */
    private String getSizeString(String size) {
        // 以 1024*1024 代替 1000*1000(規格, bytes 與 bit)
        final float MB = 1024 * 1024;
        try {
            float fileFloat = Float.parseFloat(size);
            float fileMB = fileFloat / MB;
            
            if (fileMB < 1) {
                return (float) (Long.parseLong(size) / 1024) + "KB";
            } else {
                String mbText = "" + fileMB;
                int index = mbText.indexOf(".");
                return mbText.substring(0, index) + mbText.substring(index, index + 2) + "MB";
            }
            
        } catch (Exception e) {
            return "0.0KB";
        }
        
    }

    /**
     * Three forms: no format gives the downloading message with no buttons, dismissed after 3 s; a
     * format with a size asks whether to download; a format without a size reports completion. A
     * new call dismisses the previous dialog first.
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
                            // The start message is a format string taking the format name, then
                            // the size text.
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
                            // Downloads only a book known from the format data; its state is set
                            // to 4 before the download starts.
                            BookInfo bookInfo = getMultipleBookInfoByBookId(bookId);
                            if (bookInfo != null) {
                                bookInfo.setDownloadState(4);
                                DownloadLogic.getInstance().startDownload(mUserID, bookId, BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Reader));
                            }
                            mDownloadDialog = null;
                        }
                    });
                    mDownloadDialog.setCancelable(true);
                    mDownloadDialog.show();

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
        // Music focus is requested once at init and abandoned in onDestroy.
        mAudioManager.requestAudioFocus(mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

                                            @Override
                                            public void onAudioFocusChange(int focusChange) {
                                                try {
                                                    // On a temporary or permanent loss of focus a
                                                    // playing player is paused and remembered; on a
                                                    // focus gain the remembered player resumes.
                                                    // The remembered player is never cleared here, so a
                                                    // later focus gain resumes it again.
                                                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                                        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                                                            mTmpAudioPlayer = mAudioPlayer;
                                                            mAudioPlayer.pause();
                                                            buildAudioNotification("action_play");
                                                        }
                                                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && mTmpAudioPlayer != null) {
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
        // Registered with DownloadLogic here and unregistered in onDestroy.
        streamingListener = new DownloadLogic.DownloadingListener() {
            @Override
            public void onDownloadError(String bookID, String chapter, int page, DownloadLogic.DownloadErrorType errorType) {
                // Errors for the open book are shown only for the current chapter, or when no
                // chapter is given; errors for another format of the same title refresh the format
                // data.
                if (mBookID.equals(bookID)) {
                    // An empty chapter string counts as the current chapter, so book-level errors
                    // are shown too.
                    if (chapter.isEmpty() || chapter.equals(mNowChapter)) {
                        showLoadingError(errorType);
                    }
                } else if (mMultipleBookInfo != null) {
                    initMultipleFormatData();
                    refreshFormatTool();
                }
            }

            @Override
            public void onDownloadFinish(String bookID, String chapter, int page) {
                if (mBookID.equals(bookID)) {
                    // Only a finished download of the current chapter matters. The bar is filled,
                    // then the reader is built if it has not started, or, once built, the page
                    // reloads and thumbnails restart when the pager is idle.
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
                    BookInfo bookInfo = getMultipleBookInfoByBookId(bookID);
                    if (bookInfo != null) {
                        // Format 5 gets the pdf label, 6 the audio label, and any other the epub
                        // label.
                        String formatString = "";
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
            public void pageIsFinish(String bookID, String chapter, int page, boolean isFinish) {
            }
        };
        // 註冊 streamingListener
        DownloadLogic.getInstance().registerDownloadingListener(streamingListener);
    }

    protected void startDownloadAllPage() {
        // Articles and EDM books stream only their chapter, the EDM one through the trial call;
        // full books stream page 1 with chapter 1 set as current.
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
        // Set before initEpub, so a failed parse also blocks later download callbacks from calling
        // initReader again.
        mIsStartInitReader = true;
        if (!initEpub()) {
            return;
        }
        initListData();
        startReadBookTime();
        startReadChapterTime();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Order matters: the pager adapter must exist before initFirstShowPage, which
                // reads its count for reversed books, and the render view is initialized before
                // startLoadFirstPage so page loads find it.
                initGalleryAdapter();
                initLoader();
                initPreviewPager();
                initFirstShowPage();
                initThumbnailGenerator();

                hideBookMark();
                // Uncollected articles show no bookmark.
                if (mIsSingleChapter && !mIsCollected) {
                    setIsShowBookMark(false);
                } else {
                    setIsShowBookMark(true);
                }
                // Right-to-left books put the bookmark on the left.
                setBookMarkOnLeftLocation(mIsReverse);
                setBookMarkImg();

                mRenderView.init(NewEPub3ReaderActivity.this, mHandler, mIsBookLife, mIsImportBook, mIsLandscape, mEPub3WebViewListener);
                if (mIsImportBook && !mIsShowEditTips) {
                    // 檢查個人文件是否顯示編輯提示
                    checkIsShowEditTips();
                }

                startLoadFirstPage();

                mIsReaderInitFinished = true;
            }
        });
    }

    /**
     * 初始化gallery，預覽，圖書內容info需要用到的Map和List
     */
    protected void initListData() {

        Map<String, BookPageItem> pageList = getBookPageList(mBookID);

        mShowPageList = new HashMap<String, BookPageItem>();
        // Articles and EDM books keep only pages whose number lies in the chapter's first-to-last
        // range, re-keyed from 1; e.g. range 5 to 7 over pages 1 to 10 gives keys 1, 2, 3 for
        // pages 5, 6, 7.
        if (mIsEDMBook || mIsSingleChapter) {
            int[] readRange;
            String chapter = mChapter;
            if (mIsEDMBook) {
                readRange = getEDMReadRange(chapter);
            } else {
                readRange = getArticleReadRange(chapter);
            }
            int pageIndex = 1;
            for (int index = 1, size = pageList.size(); index <= size; index++) {
                String index_pageItem = String.valueOf(index);
                if (pageList.containsKey(index_pageItem)) {
                    int pageNo = Integer.parseInt(pageList.get(index_pageItem).getPageNo());

                    if (pageNo >= readRange[0] && pageNo <= readRange[1]) {
                        mShowPageList.put(String.valueOf(pageIndex++), pageList.get(index_pageItem));
                    }
                }
            }
        } else if (mIsRecommendBook && mIsRecommendBookHaveReadLimit) {
            // Trial books keep only pages in the trial list, re-keyed from 1 the same way.
            ArrayList<Integer> trial_pages = getTrialReadPageList(mBookID);
            int pageIndex = 1;
            for (int index = 1, size = pageList.size(); index <= size; index++) {
                String index_pageItem = String.valueOf(index);
                if (pageList.containsKey(index_pageItem)) {
                    int pageNo = Integer.parseInt(pageList.get(index_pageItem).getPageNo());
                    if (trial_pages.contains(pageNo)) {
                        mShowPageList.put(String.valueOf(pageIndex++), pageList.get(index_pageItem));
                    }
                }
            }
        } else {
            // Otherwise the full map from BookLogic is used as is.
            mShowPageList = pageList;
        }

        /**
         *  End pad page
         */
        BookPageItem pageItem = new BookPageItem();
        pageItem.setPageNo("-1");
        // The pad item takes the next key, e.g. key 4 after three pages, so its key equals the map
        // size.
        this.mShowPageList.put(String.valueOf(this.mShowPageList.size() + 1), pageItem);

        mPreviewList = new ArrayList<String>();
        /**
         * Get preview image list
         */
        for (int index = 1, size = mShowPageList.size(); index <= size; index++) {
            String index_pageItem = String.valueOf(index);
            // Keys are walked 1 to size; items with a null page number add no path.
            if (mShowPageList.containsKey(index_pageItem)) {
                String pageNo = mShowPageList.get(index_pageItem).getPageNo();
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
        // Book-life galleries also receive the preview list.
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
                // Swiping the gallery up hides the current preview and closes the gallery.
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
        // Opens only while the pager is idle. The current preview shows under the gallery, the top
        // back-stack entry is popped, and the gallery scrolls to the current page's chapter, 1 if
        // the page is not in the map.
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
        // Mode 1 fades out; any other mode slides up. The flag covers the whole animation and is
        // cleared 200 ms after it ends, so taps just after closing are still ignored.
        if (mIsGalleryViewCloseing) {
            return;
        }
        mIsGalleryViewCloseing = true;

        Animation anim = AnimationUtils.loadAnimation(NewEPub3ReaderActivity.this, R.anim.chapter_gallery_top_out);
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
        // restartLoader drops any earlier cursor so each init loads the catalog afresh.
        LoaderManager.getInstance(this).restartLoader(10, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 10) {
            BookLogic bookLogic = BookLogic.getInstance();
            //用blMask來判斷書籍的章節是否需要被mask(hide or hight)
            boolean blMask = (mIsImportBook || mIsBookLife) ? false : true;
            // The third argument is true for left-to-right books.
            return bookLogic.getMonitorBookInfoCatalogByMaskCursorLoader(this, mBookID, !mIsReverse, mIsBookLife, blMask);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 10) {
            // The adapter takes the new cursor; onLoaderReset swaps in null so the old one is no
            // longer used.
            mGalleryAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 10) {
            mGalleryAdapter.swapCursor(null);
        }
    }

    protected void initThumbnailGenerator() {
        // The thumbnail generator gets the same page map and preview paths as the pager and starts
        // at the current page.
        mThumbnailGenerator.initView(this, mHandler, mIsBookLife, !mIsImportBook, mThumbnailGeneratorListener);
        mThumbnailGenerator.setData(mBookHtmlRoot, mShowPageList, mPreviewList);
        startGenerateThumbnail();
    }

    private void startGenerateThumbnail() {
        // Restarts from the current data key; pager movement stops it and an idle pager restarts
        // it.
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

    protected void initFirstShowPage() {
        // Start page priority: requested page number, first page of the requested chapter, last
        // read page, else the first page. A key becomes a pager position, e.g. key 5 of 11 gives
        // 4, or 11 - 5 = 6 when reversed.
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
        // Otherwise the book's extract directory (a downloaded trial's own) is used.
        if (mIsCollected && mCollectedPath != null && !mCollectedPath.equals("")) {
            mWorkingDirectory = mCollectedPath;
        } else {
            mWorkingDirectory = getBookExtractDirPath(mBookID, mBookInfo != null && mBookInfo.getBookDownloadedIsTrial());
        }

        boolean isInitOK = true;
        // Without META-INF in the folder a not-found dialog opens and parsing is skipped.
        if (!checkBookFolderExists()) {
            isInitOK = false;
            openBookFolderNotFoundDialog();
        }

        if (isInitOK) {
            mEPubParser = new EPubParser(mWorkingDirectory);
            // A parse failure shows the book error dialog.
            if (!mEPubParser.parse(mIsBookLife)) {
                openBookErrorMsg();
                isInitOK = false;
                return isInitOK;
            }

            mBookHtmlRoot = mEPubParser.getContentPath();
            // Direction rtl turns on reversed pager indexing for the whole session.
            mIsReverse= mEPubParser.getDirection().equals("rtl");

            if(mIsBookLife) {
                mBookLifeContentImageList = mEPubParser.getContentImageList();
            }
        }
        return isInitOK;
    }

    private void initPreviewPager() {
        // The adapter gets the forward flag, the portrait flag, and a last flag set for collected
        // or trial books; the extend view is opened so finish views can later be attached.
        mPreviewPagerAdapter = new PreviewSlidePagerAdapter(getSupportFragmentManager(), this, mPreviewList,!mIsReverse, is_portrait_mode ,mIsCollected || mIsRecommendBook);
        mPreviewPagerAdapter.setItemBackgroungColor(Color.BLACK);
        mPreviewPagerAdapter.openExtendView();

        // State saving is off so the pager does not restore a page over the one initFirstShowPage
        // picks.
        mPreviewPager.setSaveEnabled(false);
        mPreviewPager.setAdapter(mPreviewPagerAdapter);
        mPreviewPager.setPDFViewPagerListener(new PDFViewPager.PDFViewPagerListener() {
            @Override
            public boolean pagerCanScroll() {
                // The pager may change page only when the renderer allows it; the same answer
                // serves both side checks.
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
            // offset holds the last nonzero pixel offset of a scroll and count the callbacks seen
            // with none; together they tell a real swipe from a drag at the edge.
            private int offset = 0;
            private int lastSettingPosition = -1;
            private int count = 0;

            @Override
            public void onPageScrolled(final int position, float positionOffset, final int positionOffsetPixels) {
                if (positionOffsetPixels > 0) {
                    mIsScrolled = true;
                    offset = positionOffsetPixels;
                }

                if (offset == 0) {
                    count += 1;
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                // A non-idle state stops thumbnails and remembers the starting position; idle
                // restarts them 500 ms later if still idle.
                mPreviewCurrentScollState = state;
                if (mPreviewCurrentScollState != ViewPager.SCROLL_STATE_IDLE) {
                    stopGenerateThumbnail();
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
                // While moving, the current preview image covers the renderer; at rest it is
                // hidden again only if the page finished loading and the position did not change.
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

                // More than two zero-offset callbacks with no offset means a drag that moved
                // nothing; at the first page, or last when reversed, that shows the top-of-book
                // toast unless the jump was programmatic.
                if(state != ViewPager.SCROLL_STATE_DRAGGING) {
                    // A settle without real movement only resets the scroll tracking
                    if(count <= 2 && offset == 0) {
                        mIsScrolled = false;
                        count = 0;
                        offset = 0;
                        return;
                    }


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
                int pageNo = 0;
                if (mShowPageList.containsKey(String.valueOf(dataPosition))) {
                    if (mShowPageList.get(String.valueOf(dataPosition)) != null) {
                        pageNo = Integer.parseInt(mShowPageList.get(String.valueOf(dataPosition)).getPageNo());
                    }
                }

                // The first selection records its page as the go-back position.
                if(mCurrentPageNo == -1) {
                    gobackPageNo = pageNo;
                    UserPreferencesManager.getInstance().setEPubFixedGobackPosition(mUserID,""+ gobackPageNo);
                }
                mCurrentPageNo = pageNo;
                mCurrentPosition = position;

                // Only the pad page key exceeds size - 1; reaching it closes the chapter log with
                // chapter -1.
                if (dataPosition > mPreviewList.size() - 1) {
                    saveChapterReadEndLog(String.valueOf(-1));
                }

                // The finish view is built on the last real page already, e.g. key 9 of 10, so it
                // is attached to the pad page before the user reaches it.
                if (dataPosition >= mPreviewList.size() - 1) {
                    if (mIsSingleChapter) {
                        showArticleFinishView();
                    } else if(mIsRecommendBook || mIsEDMBook) {
                        showRecommendFinishView();
                    } else {
                        showBookReadFinishView();
                    }
                }
                // On the pad page the pager gets every touch back, since there is no web page to
                // scroll.
                if (pageNo == -1) {
                    setPreviewPagerTouch(true);
                    setPreviewPagerRightTouch(true);
                    setPreviewPagerLeftTouch(true);
                } else {
                    // Leaving the pad page for a page the renderer already finished only refreshes
                    // previews; any other page loads.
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
                    // Each new page starts at the default zoom.
                    mRenderView.setWebViewScaleToDefault();
                }
                removeTurePageTips();
                closeHeaderBar();
            }
        });
    }

    protected void checkIsShowEditTips() {
        // Import books show the edit tip while the book's warning flag is false.
        mIsShowEditTips = !mBookInfo.getIsWarning();
    }

    protected void updateIsShowEditTips(final boolean value) {
        String userID = SystemManager.getInstance().getCurrentUser();
        // Stores the flag on the downloaded-book record; true stops future tips.
        BookDBManager.getInst().updateBookDownloadedIsWarning(userID, mBookID, value);
    }

    protected void showBookInfoEditTips() {
        // Synchronized and guarded by the existing dialog so two tip paths arriving here show one
        // dialog. The toolbar's book info opens first; Later also closes the toolbar, Now leaves
        // it open.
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
        // A nonzero position is set without animation and onPageSelected loads it; position 0
        // fires no page-selected callback, so it is loaded directly.
        if(mCurrentPosition != 0) {
            mPreviewPager.setCurrentItem(mCurrentPosition,false);
        }else {
            loadPage();
        }
    }

    // Maps a pager position to the 1-based key of mShowPageList, honouring right-to-left books
    private int getRealPreviewDataPosition(final int position) {
        // E.g. with count 10, position 0 gives key 10 when reversed and 1 otherwise.
        int realPosition = position;
        if (mIsReverse) {
            realPosition = mPreviewPagerAdapter.getCount() - 1 - position;
        }
        return realPosition + 1;
    }

    private String getPreviewImgPath(final String pageNo) {
        // Book-life uses the content image for the page; else a server image named by the
        // three-digit page number in the working directory, e.g. 007 for page 7, if it exists;
        // else page_N.png under the HTML root. Out-of-range book-life pages give an empty path.
        String imgPath = "";
        int no = Integer.parseInt(pageNo);
        if (mIsBookLife) {
            int index = no -1;
            int imageCount = mBookLifeContentImageList.size();
            if(index >= 0 && index < imageCount) {
                String imageName = mBookLifeContentImageList.get(index);
                imgPath = mBookHtmlRoot + imageName;
            }
        } else if (checkServerImgExist(no) == true) {
            imgPath = mWorkingDirectory + "/" + String.format("%03d", no);
        } else {
            imgPath = mBookHtmlRoot + "page_" + pageNo + ".png";
        }
        return imgPath;
    }

    private boolean checkServerImgExist(final int pageNo) {
        // True when the three-digit page file, e.g. 012, exists directly in the working directory.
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
        // Scans keys 0 to size and returns the first key whose page number matches, or -1; the pad
        // page matches "-1".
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
        // Returns the first key whose chapter matches, which is the chapter's first page in key
        // order, or -1.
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
        // 500 ms later the current preview hides only when the pager is idle, no swipe moved it
        // and no HTML is loading; both neighbors show their full image so a swipe reveals them.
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


		private void setPreviewPageHidden(final PreviewSlidePageFragment fragment) {

			// Hides the preview image so the renderer beneath shows, and routes touches on the
			// extend view to the web view.
			fragment.getImageView().setVisibility(View.INVISIBLE);
			fragment.getLoadingView().setVisibility(View.INVISIBLE);
			fragment.getExtendView().setOnTouchListener((v, event) -> {
				// A single-finger up more than 600 ms after the last one restarts thumbnails 500
				// ms later if idle; every other event stops them.
				if (event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_UP) {
					// 判断有没有超出 600ms
					if (event.getEventTime() - mLastTouchUpTime > 600) {
						mHandler.postDelayed(() -> {
							if (mPreviewCurrentScollState == 0) {
								startGenerateThumbnail();
							}
						}, 500);
					}
					mRenderView.sendOnTouchUp(event);
					mLastTouchUpTime = event.getEventTime();
				} else {
					stopGenerateThumbnail();
				}
				// 判断多点触摸
				if (event.getPointerCount() > 1) {
					setPreviewPagerTouch(false);
					setPreviewPagerRightTouch(false);
					setPreviewPagerLeftTouch(false);
					mRenderView.getWebView().onTouchEvent(event);
				} else {
					// 单点触摸
					mRenderView.getWebView().onTouchEvent(event);
					// A single finger lets the pager swipe only when the renderer allows page
					// changes, the page cannot scroll sideways, and it sits at a side edge; each
					// side is allowed only at its own edge.
					if (mRenderView.isCanChangePage() && !mRenderView.getIsWebOnTouchScrollCanLeft() && !mRenderView.getIsWebOnTouchScrollCanRight()) {
						if (mRenderView.isWebViewScrollLeftEndPosition() || mRenderView.isWebViewScrollRightEndPosition()) {
							// touch must to pass ViewPager
							setPreviewPagerTouch(true);
						} else {
							// touch can't intercept ViewPager
							setPreviewPagerTouch(false);
						}
						if (mRenderView.isWebViewScrollLeftEndPosition()) {
							// touch can intercept ViewPager, but only can go left
							setPreviewPagerLeftTouch(true);
						} else {
							// touch can't intercept ViewPager
							setPreviewPagerLeftTouch(false);
						}
						if (mRenderView.isWebViewScrollRightEndPosition()) {
							// touch can intercept ViewPager, but only can go right
							setPreviewPagerRightTouch(true);
						} else {
							// touch can't intercept ViewPager
							setPreviewPagerRightTouch(false);
						}
					} else {
						setPreviewPagerTouch(false);
						setPreviewPagerRightTouch(false);
						setPreviewPagerLeftTouch(false);
					}
				}
				// Consuming every event keeps touches on the extend view from reaching anything
				// else.
				return true;
			});
			// The pad page gets no bookmark.
			if (mCurrentPageNo >= 0) {
				showBookMark();
			}
		}


		private void setPreviewPageShow(final PreviewSlidePageFragment f) {
			// The preview and its initial loading view cover the renderer while a page loads or
			// the pager moves.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					f.getImageView().setVisibility(View.VISIBLE);
					f.getLoadingView().setReaderLoadingStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
					f.getLoadingView().setVisibility(View.VISIBLE);
				}
			});
		}

		private void showPreviewPage(final int position) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					PreviewSlidePageFragment f = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position);
					if (f != null) {
						setPreviewPageShow(f);
					}
				}
			});
		}

		private void hidePreviewPage(final int position) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					PreviewSlidePageFragment f = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position);
					if (f != null) {
						setPreviewPageHidden(f);
					}
				}
			});
		}

		private void setPreviewPagerTouch(boolean preTouch) {
			mPreviewPagerTouch = preTouch;
		}

		public void setPreviewPagerRightTouch(boolean rightTouch) {
			this.mPreviewPagerRightTouch = rightTouch;
		}

		public void setPreviewPagerLeftTouch(boolean leftTouch) {
			this.mPreviewPagerLeftTouch = leftTouch;
		}

		protected void loadPage(final String pageNo) {

			// Asking for the page already shown only hides the preview and clears the jump flag.
			if (pageNo.equals(String.valueOf(mCurrentPageNo))) { // if load the same page, just return
				mIsChangePageFromOther = false;
				hidePreviewPage(mCurrentPosition);
				return;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Unknown numbers go to the pad page: the last item, or item 0 for
					// right-to-left books. A found key becomes a position, e.g. key 4 of 11
					// reversed gives 11 - 3 - 1 = 7.
					int newPositionIndex = getListKeyByPageNo(pageNo);
					if (newPositionIndex != -1 && mShowPageList.containsKey(String.valueOf(newPositionIndex))) {
						int listItem = newPositionIndex-1;
						if (mIsReverse) {
							listItem = mShowPageList.size() - listItem - 1;
						}
						mPreviewPager.setCurrentItem(listItem, true);
					} else {
						if (mIsReverse) {
							mPreviewPager.setCurrentItem(0, true);
						} else {
							mPreviewPager.setCurrentItem(mShowPageList.size() - 1, true);
						}
					}
				}
			});
		}

		private void loadPage() {
			// Drops queued loads so only this one follows any load already running.
			loadPageQueue.clear();
			loadPageExecutor.execute(new loadPageThread());
		}

		public void setIsShowBookMark(boolean isShow) {
			this.mIsShowBookMark = isShow;
		}

		public void setBookMarkOnLeftLocation(boolean onLeft) {
			this.mBookMarkOnLeftLocation = onLeft;
		}

		public void showBookMark() {
			if (mIsShowBookMark) {
				// Shown 300 ms later so it appears after the page settles.
				mHandler.postDelayed(() -> {
					markLayout.setVisibility(View.VISIBLE);
				}, 300);
			}
		}

		public void hideBookMark() {

			mHandler.post(() -> {
				markLayout.setVisibility(View.INVISIBLE);

			});
		}

		public void refreshBookMarkImg(boolean isBookMarked) {
			// Posts the bookmarked or plain icon, only when bookmarks are enabled.
			if (mIsShowBookMark) {
				mHandler.post(() -> {
					if (!mBookMarkOnLeftLocation) {
						mbookMarkImg.setBackgroundResource(isBookMarked ? R.drawable.ic_bookmark_l : R.drawable.ic_unbookmark_l);
					} else {
						mbookMarkImg.setBackgroundResource(isBookMarked ? R.drawable.ic_bookmark_l : R.drawable.ic_unbookmark_l);
					}
				});
			}
		}

		public void setBookMarkImg() {

			// The same ImageView is reused and re-added with new 30 by 38 dp params on each call.
			if (mbookMarkImg != null) {
				markLayout.removeView(mbookMarkImg);
			}
			if (mbookMarkImg == null) {
				mbookMarkImg = new ImageView(this);
			}
			RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(SystemManager.getInstance().convertDpToPixel(30), SystemManager.getInstance().convertDpToPixel(38));

			int marginForEdge = 0;
			int orientation = getResources().getConfiguration().orientation;
			// In landscape the bookmark clears the wider side system bar, and at least
			// 30dp. For example, a 48px bar against 30dp = 90px at 3x density gives 90 + 60 =
			// 150px.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				View rootView = findViewById(R.id.epub3_root_layout);
				if (rootView != null) {
					WindowInsetsCompat insetsCompat = ViewCompat.getRootWindowInsets(rootView);
					if (insetsCompat != null) {
						Insets insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
						marginForEdge = Math.max(insets.left, insets.right);
					}
				}
				marginForEdge = Math.max(marginForEdge, SystemManager.getInstance().convertDpToPixel(30));
			}
			// The icon sits 20 dp beyond that margin from its edge; in portrait the margin is 0,
			// so 20 dp.
			int offsetMargin = marginForEdge + SystemManager.getInstance().convertDpToPixel(20);
			if (!mBookMarkOnLeftLocation) {
				mbookMarkImg.setBackgroundResource(R.drawable.ic_unbookmark_l);
				btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				btnLayoutParams.rightMargin = offsetMargin;
			} else {
				mbookMarkImg.setBackgroundResource(R.drawable.ic_unbookmark_l);
				btnLayoutParams.leftMargin = offsetMargin;
			}

			// Added only when bookmarks are shown; the click listener is set either way.
			if (mIsShowBookMark) {
				markLayout.addView(mbookMarkImg, btnLayoutParams);
			}
			mbookMarkImg.setOnClickListener(mBookMarkImgBtnClick);

		}

		private void toggleBookMark() {
			// Adds or removes the current page's bookmark, then re-reads it so the icon matches.
			updateBookMark();
			checkBookMark();
			BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK, BookLogManager.MyDocSubType.BOOKMARK_TOOL, true);
		}

		private void initHandler() {
			// No looper is given, so the handler binds to the calling thread, the main thread when
			// called from onCreate.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
				}
			};
		}

		public void initReaderLoadingView() {
			loadingView = new ReaderLoadingView(this);
			loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.DEFAULT);
			loadingView.setReaderLoadingStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
			// Back finishes. Timeout or failure retries with progress reset: with metadata ready
			// it builds the reader or reloads the page, otherwise it streams the first pages
			// again.
			loadingView.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {
				@Override
				public void press(ReaderLoadingView.ReaderLoadingViewType type) {
					switch (type) {
						case PRESS_BACK:
							finish();
							break;
						case PRESS_TIMEOUT:
						case PRESS_FAIL:
							if (loadingView != null) {
								loadingView.setProgress(0); // progress bar is from 0
							}
							setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
							if (checkIsMetaReady()) {
								if (!NewEPub3ReaderActivity.this.mIsStartInitReader) {
									initReader();
								} else {
									loadPage();
								}
							} else {
								startDownloadAllPage();
							}
							break;
					}
				}
			});
		}

		private void closeReaderLoading() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Removed 500 ms after a page finished.
					popLayout.removeView(loadingView);
				}
			}, 500);
		}

		private void showLoadingView() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The check keeps the overlay from being added twice.
					if (popLayout.indexOfChild(loadingView) == -1) {
						popLayout.addView(loadingView);
					}
				}
			});
		}

		private void setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus status) {
			loadingView.setReaderLoadingStatus(status);
			// The loading status also starts the simulated progress on this view.
			if (status == ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						loadingView.stopLoadingAnimation();
					}
				});
				progressView = loadingView;

				downloadingProgress(progressView);
			}
		}

		private void downloadingProgress(final ReaderLoadingView loadingv) {
			// Adds 1 every 150 ms up to 70, e.g. from 0 it reaches 70 after about 10.5 s; it stops
			// at 70 or when another view becomes progressView. Real progress fills 70 to 100.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (loadingv != null) {
						int tmpProgress = loadingv.getProgress() + 1; // 1 step every 150ms, up to 70
						if (tmpProgress <= 70) {
							loadingv.setProgress(tmpProgress);
						}

						if (progressView == loadingv && loadingv.getProgress() < 70) {
							downloadingProgress(loadingv);
						}
					}
				}
			}, 150);
		}

		private void showLoadingError(final DownloadLogic.DownloadErrorType type) {
			// Timeouts and other errors get different overlay states; the overlay is re-added in
			// case a page finish removed it.
			if (type == DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT) {
				setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_TIMED_OUT);
			} else{
				setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL);
			}
			showLoadingView();
		}


		public void downloadProgressChanged(DownloadTaskProgressEvent event) {
			if (loadingView != null && event != null) {
				try {
					if (mBookID.equals(event.getBookId())) {
						final int mPercentage;
						// Chapter 0 maps to 0 to 20 percent and any other chapter to 70 to 100,
						// e.g. 50 percent of chapter 2 gives 15 + 70 = 85. Progress only moves
						// forward.
						if (event.getChapter().equals("0")) {
							mPercentage = (int) (event.getPercentage() * 0.2);
						} else {
							mPercentage = (int)(event.getPercentage()* 0.3) + 70;
						}

						if (event != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (loadingView != null) {
										try {
											if (progressView != null && progressView.getProgress() < mPercentage) {
												progressView.setProgress(mPercentage);
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public boolean checkIsMetaReady() {
			// Collected books count as ready without asking DownloadLogic.
			if (mIsCollected) {
				mIsMetaReady = true;
			}
			if (!mIsMetaReady) {
				mIsMetaReady = bookMetaIsFinish(mBookID);
			}
			return mIsMetaReady;
		}

		private int getTotalPage() {
			return mShowPageList.size();
		}

		protected int[] getEDMReadRange (String tocId) {
			BookDBManager bookDBManager = BookDBManager.getInst();
			// Returns the page numbers of the catalog item's first and last rows; a missing column
			// leaves 0, and a null cursor gives null.
			Cursor cursor = bookDBManager.getChapterAllItemNoMask(mBookID, tocId);
			if (cursor != null) {
				int pageNo[] = new int[2];
				if (cursor.moveToFirst()) {
					try {
						int indexPageNo = cursor.getColumnIndexOrThrow("pageNo");
						pageNo[0] = cursor.getInt(indexPageNo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (cursor.moveToLast()) {
					try {
						int indexPageNo = cursor.getColumnIndexOrThrow("pageNo");
						pageNo[1] = cursor.getInt(indexPageNo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				cursor.close();
				return pageNo;
			} else {
				return null;
			}
		}

		protected int[] getArticleReadRange(String tocId) {
			BookDBManager bookDBManager = BookDBManager.getInst();
			// Same range lookup as getEDMReadRange, for article chapters.
			Cursor cursor = bookDBManager.getChapterAllItemNoMask(mBookID, tocId);
			if (cursor != null) {
				int pageNo[] = new int[2];
				if (cursor.moveToFirst()) {
					try {
						int indexPageNo = cursor.getColumnIndexOrThrow("pageNo");
						pageNo[0] = cursor.getInt(indexPageNo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (cursor.moveToLast()) {
					try {
						int indexPageNo = cursor.getColumnIndexOrThrow("pageNo");
						pageNo[1] = cursor.getInt(indexPageNo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				cursor.close();
				return pageNo;
			} else {
				return null;
			}
		}

		protected ArrayList<Integer> getTrialReadPageList(String chapterId) {
			return BookLogic.getInstance().getBookLimitationCanReadListByPage(chapterId);
		}


		// original API
		protected boolean bookMetaIsFinish(String bookId) {
			return DownloadLogic.getInstance().bookMetaIsFinish(bookId);
		}

		protected boolean checkIsChapterDownloaded(String bookId, String tocId) {
			return DownloadLogic.getInstance().isChapterDownloaded(bookId, tocId);
		}

		protected boolean checkIsPageDownloaded(String bookId, int itemNo) {
			// Collected books count every page as downloaded.
			if (mIsCollected) {
				return true;
			}
			return DownloadLogic.getInstance().isPageDownloaded(bookId, itemNo);
		}

    protected void updateBookMark() {

        // Requires a logged-in, non-experience account.
        if (!PersonalLogic.getInstance().isLogin()) {
            Toast.makeText(this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_SHORT).show();
            return;
        } else if (PersonalLogic.getInstance().isExperience()) {
            showToast(getResources().getString(R.string.experience_toast_no_favorite));
            return;
        }

        boolean hasBookMark = BookLogic.getInstance().checkBookMarkExistByPage(mBookID, mCurrentPageNo);

        String currentUser = SystemManager.getInstance().getCurrentUser();

        // Adding copies the page's preview image into the bookmark folder under a millisecond
        // timestamp name and stores the bookmark with that name; removing deletes both file and
        // record.
        if (!hasBookMark) {

            String timeStamp = "" + System.currentTimeMillis();
            String bookmarkPath = BookManager.getInstance().getPersonalBookMarkDir() + timeStamp;
            FileUtil.copyFileFast(getPreviewImgPath(String.valueOf(mCurrentPageNo)), bookmarkPath);

            BookLogic.getInstance().insertBookMark(currentUser, mBookID, mNowChapter, mCurrentPageNo, timeStamp);
        } else {

            BookLogic.getInstance().deleteBookMarkFileByPage(mBookID, mNowChapter, mCurrentPageNo);

            BookLogic.getInstance().deleteCurrentUserBookmarkByPage(mBookID, mNowChapter, mCurrentPageNo);
        }

        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK,
                BookLogManager.MyDocSubType.BOOKMARK_MARK, true);
    }

    protected boolean checkBookMark() {

        // Returns whether the current page has a bookmark and updates the icon to match.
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

        return BookLogic.getInstance().getBookPageList(book_id, !mIsImportBook && !mIsBookLife);
    }

    protected Map<String, BookChapterItem> getBookChapterInfo(String book_id) {

        return BookLogic.getInstance().getBookChapterInfo(book_id);
    }

    protected void showTopOfPageDialog() {

        // Articles and trials get no toast.
        if (!mIsSingleChapter && !mIsRecommendBook) {

            Toast.makeText(this, "已經是頁首", Toast.LENGTH_SHORT).show();
        }
    }



    protected void updateReadState(String chapter_id, String page_no, float viewProgress) {

        // Collected books store no read state.
        if (mIsCollected) return;

        // The page becomes the go-back page before the last read time and progress are stored.
        gobackPageNo = Integer.parseInt(page_no);

        BookLogic.getInstance().updateBookLastReadTimeByPage(mBookID, chapter_id, page_no, viewProgress);
    }

    /**
     * 顯示錯誤訊息
     */
    private void openBookErrorMsg() {

        // Posted so the error dialog opens on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                String currentUser = SystemManager.getInstance().getCurrentUser();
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

        // Guests get a login prompt, members a rental prompt; either is attached to the pad page's
        // fragment at full screen height.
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

                    // Joins the monthly package only with a network, then closes the reader.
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

                int pos = mPreviewList.size() - 1;
                // The pad page is the last data item, so it is pager item 0 for right-to-left
                // books.
                int count = mIsReverse ? mPreviewPagerAdapter.getCount() - 1 - pos : pos;
                PreviewSlidePageFragment mf = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(count);

                if (mf != null) {

                    mf.addExtendChildView(mRecommendFinishView, SystemManager.getInstance().convertDpToPixel(mDeviceHeight));
                }
            }
        });
    }

    private void showArticleFinishView() {

        ArticleReadFinishViewV5 mFinishView = new ArticleReadFinishViewV5(this, mBookID);

        mFinishView.setOnTouch();

        // Downloaded articles offer reading the full book; others offer a download.
        mFinishView.setMessageStatus(mBookInfo.getIsDownloaded() ?
                        ArticleReadFinishViewV5.ArticleReadFinishStatusV5.READ : ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD
        );

        mFinishView.setArticleReadFinishListener(new ArticleReadFinishViewV5.ArticleReadFinishListenerV5() {
            @Override
            public void onTrack(String ISBN) {

                // For order type 1 with a stored token the series is followed, or unfollowed when
                // already ordered; the ticket goes to deleteTicket or orderTicket so the matching
                // receiver reports the result. Other order types open the store.
                if (SystemManager.checkNetWorkState(NewEPub3ReaderActivity.this)) {

                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), ISBN);

                    boolean orderType = bookInfo.getOrderType() == 1;

                    if (orderType) {

                        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

                        if (token != null) {
                            String userName = SystemManager.getInstance().getCurrentUser();

                            OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token
                                    .getX_AUTH_TOKEN(), "0", bookInfo.getBook_ISBN(), ISBN, bookInfo.getBookPackageId(), userName, bookInfo.getBook_name());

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

                    // Starts the full download, then closes the reader.
                    DownloadLogic.getInstance().startDownloadByRecommendArticle(SystemManager.getInstance().getCurrentUser(), mBookID, mBookLogShelfType);

                    Toast.makeText(NewEPub3ReaderActivity.this, "已將 " + mBookInfo.getBook_name() + "加入下載!", Toast.LENGTH_SHORT).show();

                    finish();
                } else {

                    // Reading the full book relaunches this activity from its own intent as a full
                    // book at the current page, shelf type 6.
                    int tempPageNo = getRealPreviewDataPosition(mCurrentPosition);
                    int pageNo = mShowPageList.containsKey(String.valueOf(tempPageNo)) ? Integer.valueOf(mShowPageList.get(String.valueOf(tempPageNo)).getPageNo()) : 0;

                    Intent intent = getIntent();

                    intent.putExtra("bookid", mBookID);
                    intent.putExtra("BookLogShelfType", 6);
                    intent.putExtra("workingDir", BookManager.getInstance().getBookExtractDirPath(mBookID, mBookInfo != null && mBookInfo.getBookDownloadedIsTrial()));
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

                    // A Facebook login with read permissions is requested before the share dialog
                    // opens.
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

        // Both buttons of the book finish view just close the reader.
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

            // Toggles the toolbar directly, so it must be called on the main thread.
            boolean isShowing = mToolView.isShown();

            if (isShowing) {

                mToolView.close();
            } else {

                mToolView.show();
            }
        }
    }

    protected void closeHeaderBar() {

        // Posted, so callers on any thread can close the toolbar.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mToolView != null && mToolView.isShown()) {

                    mToolView.close();
                }

            }
        });
    }

    /**
     * 顯示閱讀器選單
     */
    @Deprecated
    private void showQuickMenu(boolean isOpenBookInfo) {
        // Reuses one fragment with fresh arguments each time and replaces the overlay content with
        // it; picking a bookmark, catalog item or note jumps to that page.
        mHandler.post(() -> {
            closeHeaderBar();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if (mQuickMenuFragment == null) {
                mQuickMenuFragment = new ReaderQuickMenuFragment();
            }

            Bundle args = new Bundle();
            args.putString("bookId", mBookID);// book id
            args.putInt("format", BookDBManager.BOOK_FORMAT_EPUB_FIX);//format
            args.putBoolean("isImportBook", mIsImportBook);//是否匯入書
            args.putBoolean("isBookLife", mIsBookLife);//是否生活書
            args.putBoolean("isOpenEditModel", mIsImportBook);
            args.putBoolean("isOpenBookInfo", isOpenBookInfo);// 是否要出現書籍資訊頁
            args.putBoolean("isNeverOpen", mIsNeverOpen);// 是否有開過真正的書
            args.putInt("popupId", R.id.popLayout);// poupLayout id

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

            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        });
    }

    /**
     * 訂購失敗
     */
    protected void showBookOrderFail(String errorMsg) {
        // Non-cancelable; only the OK button closes it.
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
        // Each chapter starts counting page hits from zero.
        mChapterPageHit = 0;//每次換章節都要重頭計算
    }

    /**
     * 記錄離開當前章節的時間  1.切換章節 2.關書
     */
    protected void saveChapterReadEndLog(String nowChapter) {
        // Writes a reading log spanning the chapter start time to now, with page hits, package,
        // import flag and category, then sends the chapter's read duration to analytics, e.g.
        // start 1000 and now 61000 gives 60000 ms. A missing chapter start falls back to the book
        // start.
        if (mBookID == null || mBookID.isEmpty()) return;

        com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(4);
        log.setBookId(mBookID);
        if (mStartReadChapterTime == null || mStartReadChapterTime.equals("")) {
            mStartReadChapterTime = mStartReadBookTime;
        }
        log.setStartTime(mStartReadChapterTime);
        long currentTime = System.currentTimeMillis();//get current unix time
        long chapterReadTimes = currentTime - Long.parseLong(mStartReadChapterTime);//當前毫秒-開始閱讀時間=閱讀章節的總共毫秒
        log.setEndTime(String.valueOf(currentTime));

        log.setChapter(nowChapter);
        if (mChapterPageHit < 0) {
            log.setPageHit("0");
        } else {
            log.setPageHit(String.valueOf(mChapterPageHit));
        }

        log.setPackageId(mPackageId);

        log.setIsImport(mIsImportBook ? "1" : "0");
        // A missing book record logs an empty category and an analytics error event.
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

        HBApplication.setFirebaseLogEvent(getString(R.string.category_cagegory_book_readtime) + "_" + mBookID, getString(R.string.action_readtime), String.valueOf(nowChapter), chapterReadTimes);// 章節名-閱讀時長（毫秒）
    }

    private void openHttpUrl(String HRef) {
        // Without a network the link does nothing.
        if (HBApplication.getInstance().isNetworkConnectivity()) {
            //http protocol
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(HRef));
            startActivity(i);
        }
    }

    private void openPhone(String HRef) {
        try {
            // A failure to dial shows a toast with the number.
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
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        String[] recipients = {HRef};//收件者
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");//主旨
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");//內容
        startActivity(emailIntent);
    }

    /**
     * 停止所有影音播放
     */
    private void stopAllMedia(boolean isAudioStop) {
        // Native players are released only when asked; the renderer's media and the notification
        // are stopped every time.
        if (isAudioStop) {
            if (mAudioPlayer != null) {
                mAudioPlayer.stop();
                mAudioPlayer.release();
                if (mTmpAudioPlayer == mAudioPlayer)
                    mTmpAudioPlayer = null;
                mAudioPlayer = null;
            }
            if (mTmpAudioPlayer != null) {
                mTmpAudioPlayer.stop();
                mTmpAudioPlayer.release();
                mTmpAudioPlayer = null;
            }

            mIsPlayingAudioFileName = "";

        }

        mRenderView.stopAllMedia(isAudioStop);//stop all video and audio in renderview

        cancelAudioNotification();//結束時關閉聲音 notification
    }

    /**
     * 停止所有音訊播放
     */
    private void stopAudio() {
        // Releases the player and drops a paused reference to the same player.
        if (mAudioPlayer != null) {
            //Stop the audio (stop before set null)
            mAudioPlayer.stop();
            mAudioPlayer.release();
            if (mTmpAudioPlayer == mAudioPlayer)
                mTmpAudioPlayer = null;
            mAudioPlayer = null;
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
        // Pauses only a playing player and remembers it for reStartAudio.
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
        // Resumes the remembered player, then forgets it and clears the pause flag.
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
        // Runs once, on the first matching page finish. Collected non-VIP articles get only
        // turn-page tips; otherwise unseen operation tips show first, and their dismissal leads to
        // the edit and turn-page tips, which show directly once the operation tips were seen.
        if (!mIsShowReadTips) {
            // 檢查是否需要顯示操作提示
            boolean isVipArticle = getIsVipShelf();
            OperationTipsFragment.TipsType tipsType = getTipsType(isVipArticle);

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
        // VIP articles use the article tips; any orientation other than portrait uses the pad
        // layout.
        int orientation = getResources().getConfiguration().orientation;
        OperationTipsFragment.TipsType tipsType;

        if (isVipArticle) {
            // Any orientation other than portrait uses the pad tip layout.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                tipsType = OperationTipsFragment.TipsType.READER_ARTICLE;
            } else {
                tipsType = OperationTipsFragment.TipsType.READER_ARTICLE_PAD;
            }
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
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
        // Shows the alert tips in the overlay; closing them leads to the edit and turn-page tips,
        // as with the operation tips.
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
        popLayout.addView(mReadTipsView);
    }

    /**
     * 顯示操作提示
     */
    private void showOperationTips() {
        // Collected non-VIP articles get no operation tips.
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

        // The tip is centered over the initial viewport: margins are half the spare width and
        // height, e.g. screen width 1080 with viewport 900 gives 90 px per side.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(horizontalMargin, 0, horizontalMargin, verticalMargin);
        mTurnPageTipsView = new TurnPageAlertView(this, mIsReverse);
        rlContentsLayout.addView(mTurnPageTipsView, params);
    }

    private void removeTurePageTips() {
        // Safe to call with no tip shown.
        if (null != mTurnPageTipsView) {
            //移除左右滑動的頁面提示
            rlContentsLayout.removeView(mTurnPageTipsView);
            mTurnPageTipsView = null;
        }
    }

    @Override
    protected void onStart() {
        // Registered here and unregistered in onStop, so order results arrive only while the
        // reader is visible.
        super.onStart();
        /** 註冊訂購相關的 receiver */
        IntentFilter deleteFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(mDeleteOrderBookReceiver, deleteFilter);

        IntentFilter addFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(mAddOrderBookReceiver, addFilter);

    }

    @Override
    protected void onStop() {
        // Each stop writes the go-back page.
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
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);

        //關閉所有影音
        stopAllMedia(true);
        if (mAudioFocusListener != null)
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        DownloadLogic.getInstance().unRegisterDownloadingListener(streamingListener);

        unregisterReceiver(mNotificationReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving resets zoom, returns touch to the pager and shows the bookmark, so the reader
        // resumes at the default state.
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
                zoomViewer.onScale(0, 0, (float) 1.0);//預設
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each pause closes the chapter log; onResume restarts the chapter clock, so each visible
        // stretch is logged on its own.
        saveChapterReadEndLog(mNowChapter);
        super.onPause();
        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(mEventBusProxy);
            mEventBusProxy = null;
        }
    }

    @Override
    protected void onResume() {
        // Restarts the chapter clock and rejoins the bus for download progress.
        super.onResume();
        startReadChapterTime();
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
        if (BookLogic.getInstance().isBookDownloadedStreaming(currentUser, mBookID)) {
            DownloadLogic.getInstance().cancelStreaming(currentUser, mBookID);
        }

        //紀錄目前閱讀的位置
        SyncNotesLogic.getInstance().putUserBookLastReadbyBookId(SystemManager.getInstance().getCurrentUser(), mBookID);

        cancelAudioNotification();//結束時關閉聲音 notification

        super.finish();
    }

    private void onBackPress()
    {
        // Back closes the topmost of quick menu, summary, operation tips and toolbar, in that
        // order; only with none open does it leave the reader.
        if (mQuickMenuFragment != null && mQuickMenuFragment.isAdded())
        {
            mQuickMenuFragment.closeQuickMenu();
            return;
        }
        // 摘要目錄
        Fragment summaryAndNoteFragment = getSupportFragmentManager().findFragmentByTag("summary");
        if (summaryAndNoteFragment != null && summaryAndNoteFragment.isVisible()) {
            getSupportFragmentManager().popBackStack();
            return;
        }


        if (mOperationTipsFragment != null)
        {
            mOperationTipsFragment.closeCurrentTips();
            return;
        }
        if (mToolView != null && mToolView.isShown())
        {
            mToolView.close();
            return;
        }

        setReaderOpenedType("-1");

        stopAudio();
        cancelAudioNotification();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // With volume turning on, up goes left and down right, and the key is consumed so the
        // volume does not change.
        boolean ifTurnPageByVolumeKey = UserPreferencesManager.getInstance().getPrefPageMethodByVolume();

        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
        {
            if (ifTurnPageByVolumeKey)
            {
                turnLeftPage();
                return true;
            }
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (ifTurnPageByVolumeKey)
            {
                turnRightPage();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked cover is passed to the quick menu only when it is an image document; anything
        // else shows an error toast.
        if (data != null && requestCode == ReaderQuickMenuFragment.BOOK_COVER_PICK)
        {
            Uri fileUri = data.getData();
            if (fileUri != null && ReaderQuickMenuFragment.isImageDocument(fileUri))
            {
                if (mQuickMenuFragment != null)
                {
                    mQuickMenuFragment.updateBookCover(NewEPub3ReaderActivity.this, mWorkingDirectory, fileUri);
                }
            }
            else
            {
                // 提示錯誤
                Toast.makeText(this, getString(R.string.reader_book_cover_error), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == REQUESTCODE_ASK_PERMISSION_SETTING) {
            // Reports whether the app may now write system settings, needed to change brightness.
            if (Settings.System.canWrite(this))
            {
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.success_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            }
        }
        // Forwards every result to the Facebook callback manager for the share login.
        if (KBFacebookSDK.getInstance().getCallBackManager() != null) {
            KBFacebookSDK.getInstance().getCallBackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }


    // 判斷這本書是不是 vipShelf
    private boolean getIsVipShelf() {
        // VIP means an article opened from shelf type 2.
        if (mIsSingleChapter && mBookLogShelfType == 2) {
            return true;
        }
        return false;
    }


    private boolean checkBookFolderExists()
    {
        String bookRoot = mWorkingDirectory;
        // Only META-INF is checked, not the content itself.
        String bookRootMetaFolder = bookRoot + "/META-INF/";

        File bookRootMetaFolderFile = new File(bookRootMetaFolder);

        return bookRootMetaFolderFile.exists();
    }


    private void openBookFolderNotFoundDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String userID = SystemManager.getInstance().getCurrentUser();
                BookLogic.getInstance().openBookNotFoundDialog(NewEPub3ReaderActivity.this, userID, mBookID, mChapter, mIsImportBook, mIsCollected);
            }
        });
    }

    public void askSettingPermission(){
        // At most one permission dialog at a time; both buttons clear the field.
        if(permissionAskingDialogFragment == null) {
            permissionAskingDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
            permissionAskingDialogFragment.setTitle(getString(R.string.hint_open_setting_permission_for_brightness));

            permissionAskingDialogFragment.setRightButton(getString(R.string.reader_button_ok), (view -> {
                permissionAskingDialogFragment.dismiss();
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
                startActivityForResult(intent, REQUESTCODE_ASK_PERMISSION_SETTING);
                permissionAskingDialogFragment = null;
            }));

            permissionAskingDialogFragment.setLeftButton(getString(R.string.reader_button_no), (view -> {
                permissionAskingDialogFragment.dismiss();
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
                permissionAskingDialogFragment = null;
            }));
            permissionAskingDialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
        }
    }


    private PendingIntent generateAction(String action) {
        // The explicit package keeps the broadcast inside this app; FLAG_IMMUTABLE is required on
        // Android 12 and later.
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(getPackageName());
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getBroadcast(this, 1, intent, flag);
    }


    private void buildAudioNotification(int imgID, PendingIntent pendingIntent) {
        // Builds the player notification under id 33 on channel epub_audio: book name and
        // description, the play or pause button wired to the given intent, and the cover or a
        // default image, both opening the reader.
        Intent openIntent = new Intent(getApplicationContext(), NewEPub3ReaderActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent mainIntent = PendingIntent.getActivity(this, 2, openIntent, flag);

        RemoteViews remoteViews = null;
        // Android 12 and later get a decorated custom layout with its own resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.notification_player_api31);
        }
        else {
            remoteViews = new RemoteViews(getPackageName(), R.layout.notification_player);
        }

        remoteViews.setTextViewText(R.id.txBookName, mBookName);
        remoteViews.setTextViewText(R.id.txDescription, mBookInfo.getDescription());

        remoteViews.setImageViewResource(R.id.btnAction, imgID);
        if(mCoverBitmap != null) {
            remoteViews.setImageViewBitmap(R.id.imgCover, mCoverBitmap);
        }else{
            remoteViews.setImageViewResource(R.id.imgCover, R.drawable.def_audiobook);
        }


        remoteViews.setOnClickPendingIntent(R.id.btnAction, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.imgCover, mainIntent);

        // Swiping the notification away sends a pause broadcast.
        Intent intent = new Intent();
        intent.setAction("action_pause");

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, 3, intent, flag);

        String channelId = "epub_audio";
        // Creating an existing channel again leaves it unchanged, so this runs on every build.
        NotificationChannel channel = new NotificationChannel(channelId, "audio player control", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder = new NotificationCompat.Builder(this, channelId)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setSmallIcon(R.drawable.push_icon)
                    .setColor(Color.BLUE)
                    .setContentTitle(getString(R.string.app_name_hami))
                    .setContentText(mBookInfo.getDescription())
                    .setDeleteIntent(dismissPendingIntent)
                    .setContentIntent(mainIntent)
                    .setCustomContentView(remoteViews);
        }
        else {
            builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.push_icon)
                    .setColor(Color.BLUE)
                    .setContentTitle(getString(R.string.app_name_hami))
                    .setContentText(mBookInfo.getDescription())
                    .setDeleteIntent(dismissPendingIntent)
                    .setContentIntent(mainIntent)
                    .setCustomContentView(remoteViews);
        }
        notificationManager.notify(33, builder.build());
    }


    private void buildAudioNotification(String action)
    {
        // Nothing is shown when the user has turned off the status bar player.
        boolean isNotifyAudioStatusbar = UserPreferencesManager.getInstance().getIsNotifyAudioStatusbar();
        if (isNotifyAudioStatusbar)
        {
            if (action.equalsIgnoreCase("action_play"))
            {
                buildAudioNotification(R.drawable.notification_play, generateAction("action_play"));
            }
            else if (action.equalsIgnoreCase("action_pause"))
            {
                buildAudioNotification(R.drawable.notification_pause, generateAction("action_pause"));
            }
        }
    }


    private void cancelAudioNotification()
    {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Id 33 matches the notification built in buildAudioNotification.
        notificationManager.cancel(33);
    }


    private void setReaderOpenedType(String openedType)
    {
        String userID = SystemManager.getInstance().getCurrentUser();

        // Stored in memory under the account id plus a fixed suffix; the string must be an
        // integer.
        int openedTypeInt = Integer.parseInt(openedType);
        KVStore.putIntMemory(HBApplication.getAppContext(), userID + "readerOpenedType", openedTypeInt);
    }


    private void turnLeftPage()
    {
        boolean mIsNeedTurnPageAnimation = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();

        boolean isCanMoveBack;

        // Left is the previous pager item; forward books stop at item 0 with the top toast, while
        // reversed books always try, which does nothing at item 0.
        if (mIsReverse) isCanMoveBack = true;
        else isCanMoveBack = mCurrentPosition != 0;

        if (isCanMoveBack)
        {
            int currentItem = mPreviewPager.getCurrentItem();
            mPreviewPager.setCurrentItem(currentItem - 1, mIsNeedTurnPageAnimation);
        }
        else
        {
            showTopOfPageDialog();
        }
    }


    private void turnRightPage()
    {
        boolean mIsNeedTurnPageAnimation = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();

        boolean isCanMoveNext;

        // Reversed books stop at the last item with the top toast; forward books always try.
        if (mIsReverse) isCanMoveNext = (mCurrentPosition != mPreviewPagerAdapter.getCount() - 1);
        else isCanMoveNext = true;

        if (isCanMoveNext)
        {
            mPreviewPager.setCurrentItem(mPreviewPager.getCurrentItem() + 1, mIsNeedTurnPageAnimation);
        }
        else
        {
            showTopOfPageDialog();
        }
    }


    private SummaryData searchSummary(String pTargetChapterNo){
        // Case-insensitive chapter match returning a copy of the first matching row; null chapter
        // or no data gives null.
        if(pTargetChapterNo != null)
        {
            if(mSummaryData != null && !mSummaryData.isEmpty())
            {
                for(SummaryData row: mSummaryData)
                {
                    if(row.getChapter_no().equalsIgnoreCase(pTargetChapterNo))
                    {
                        SummaryData item = new SummaryData(row.getType(), row.getChapter_no(), row.getTitle(), row.getContent());
                        return item;
                    }
                }
            }
        }
        return null;
    }

    private SummaryData getSummary()
    {
        // Book-life books never have summaries; others need summary flag 1, loaded data and an
        // entry for the current chapter.
        if (mIsBookLife) {
            return null;
        }

        // 有無摘要
        if (mBookInfo != null && mBookInfo.getSummary_flag() == 1) {
            // 有沒有摘要資料
            if(mSummaryData != null && !mSummaryData.isEmpty()) {
                SummaryData summaryData = searchSummary(mNowChapter);
                return summaryData;
            } else {
                return null;
            }
        }
        return null;
    }


    /*----------------------私有类区----------------------*/
    private class loadPageThread implements Runnable {
        @Override
        public void run() {
            // Runs on the load executor thread. A downloaded page gets read state, a page hit, a
            // chapter log on chapter change and a renderer load; a missing one streams. The pad
            // page does nothing.
            closeHeaderBar();

            showPreviewPage(mCurrentPosition);

            int position = getRealPreviewDataPosition(mCurrentPosition);

            if (mShowPageList.containsKey(String.valueOf(position))) {
                BookPageItem thisPageItem = mShowPageList.get(String.valueOf(position));
                final int pageNo = Integer.parseInt(thisPageItem.getPageNo());
                if (pageNo != -1) {
                    mRenderView.setIsHtmlLoading(true);
                    final String chapterNo = thisPageItem.getChapter();
                    // this page is downloaded
                    if (checkIsPageDownloaded(mBookID, pageNo)) {

                        final String filename = thisPageItem.getFilename();

                        // 計算閱讀進度
                        float readProgress = -1;
                        if(mIsReverse) {
                            // Progress is the 1-based position over the real page count, e.g.
                            // position 4 with 11 items gives 5 / 10 = 0.5; reversed books count
                            // from the other end.
                            readProgress = (float) (mPreviewPagerAdapter.getCount() - 1 - mCurrentPosition + 1) / (mShowPageList.size() * 1.f - 1.f);
                        } else {
                            readProgress = (float) (mCurrentPosition + 1) / (mShowPageList.size() * 1.f - 1.f);
                        }

                        updateReadState(thisPageItem.getChapter(), thisPageItem.getPageNo(), readProgress);

                        mChapterPageHit++;

                        // 換下一章判斷: 記錄上一章閱讀結束並重新計時
                        if (!mNowChapter.isEmpty() && !chapterNo.equals(mNowChapter)) {
                            saveChapterReadEndLog(mNowChapter);
                            startReadBookTime();
                            startReadChapterTime();
                        }

                        mHandler.post(() -> {
                            removeTurePageTips();
                        });

                        String searchNowChapter = mNowChapter;
                        // mPrevChapter changes only when the chapter really changed, so
                        // onPageFinished can tell.
                        mNowChapter = chapterNo;
                        if (!Objects.equals(searchNowChapter, mNowChapter)) {
                            mPrevChapter = searchNowChapter;
                        }

                        // 同一個音檔正在播放時繼續播放
                        boolean needPlay = false;
                        // The renderer keeps playing the same clip when its page file matches the
                        // one that started it.
                        if (mAudioPlayer != null) {
                            if (mAudioPlayer.isPlaying()) {
                                if (mIsPlayingAudioFileName.equalsIgnoreCase(filename)) {
                                    needPlay = true;
                                }
                            }
                        }
                        mRenderView.loadPage(mBookHtmlRoot, filename, needPlay);
                    }
                    else {
                        String searchNowChapter = mNowChapter;
                        mNowChapter = chapterNo;
                        if (!Objects.equals(searchNowChapter, mNowChapter)) {
                            mPrevChapter = searchNowChapter;
                        }

                        // Missing pages stream by mode: the EDM or article chapter, or the single
                        // page; onDownloadFinish then loads it.
                        if (mIsEDMBook) {
                            startDownloadEDMChpater(chapterNo);
                        } else if (mIsSingleChapter) {
                            startDownloadArticleChapter(chapterNo);
                        } else {
                            startDownloadPage(pageNo);
                        }
                    }

                    // 處理摘要內容
                    mHandler.post(() -> {
                        // The summary button follows the current chapter's summary after each
                        // load.
                        boolean hasSummaryContent = mReaderToolDataListener.hasSummary();
                        if (hasSummaryContent) {
                            mToolView.setSummaryBtnVisibility(View.VISIBLE);
                        } else {
                            mToolView.setSummaryBtnVisibility(View.INVISIBLE);
                        }
                    });

                }
            }

        }
    }

    /**
     * Loads an image URL on the background thread; on the main thread it replaces mCoverBitmap,
     * recycling the old one, and a failed load clears it.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private static final String LOG_E_TAG= "DownloadImageTask";
        private final WeakReference<NewEPub3ReaderActivity> activityWeakRef;

        public DownloadImageTask(NewEPub3ReaderActivity activity) {
            this.activityWeakRef = new WeakReference<>(activity);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e(LOG_E_TAG, e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The activity may be gone by now; then the bitmap is simply dropped.
            if (this.activityWeakRef != null) {
                NewEPub3ReaderActivity activity = this.activityWeakRef.get();
                if (activity != null) {
                    if(result != null) {
                        if(activity.mCoverBitmap != null) {
                            activity.mCoverBitmap.recycle();
                            activity.mCoverBitmap = null;
                        }
                        activity.mCoverBitmap = result;
                    }else{
                        if(activity.mCoverBitmap != null) {
                            activity.mCoverBitmap.recycle();
                            activity.mCoverBitmap = null;
                        }
                    }
                }
            }
        }
    }

}
