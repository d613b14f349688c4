/*
 * Shows a details page for one book or for a series of books, with reading, downloading,
 * following, AR launch, sharing and chapter audio playback. The series path runs through the
 * series loader, onLoadFinished and updateCurrentBookInfo. The single-book path starts in initData
 * once the chapter list has laid out. Both paths set bookId and bookInfo, restart the cursor
 * loaders and ask the server for fresh data, and broadcast receivers match the replies by ticket.
 * curBookIdentify tags each book switch so work for a book the user has left is dropped. Audio
 * plays through intents sent to a service, whose state comes back by local broadcast and event-bus
 * events.
 */
package com.cyvoria.eReader.fragment.books;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.GuideRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.SeriesBookInfoChapterCursorAdapter;
import com.cyvoria.eReader.adapter.SeriesBookInfoCoverCursorAdapter;
import com.cyvoria.eReader.adapter.SeriesBookInfoCoverDataAdapter;
import com.cyvoria.eReader.adapter.SummaryRecyclerViewAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetTtsAudioRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.data.TtsAudio;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetTtsAudioRequest;
import com.cyvoria.eReader.service.TTSinBookInfoService;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.STTSState;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyTTSStreamingPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSummary;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetTtsLinkResult;
import com.cyvoria.eReader.view.SeriesBookInfoFormatViewV5;
import com.cyvoria.eReader.view.SeriesBookInfoSubscribeMessageViewV5;
import com.facebook.share.widget.ShareButton;
import com.google.android.material.appbar.AppBarLayout;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zk.android.networking.Request;

/**
 * Hosts every piece of the page and acts as the listener for most of them: the loader callbacks
 * for all cursor loaders, clicks on the page buttons, the format menu, chapter and cover events,
 * the chapter list's layout-ready signal and the share actions of the guide and summary lists. It
 * must be created with an arguments bundle; onCreate removes it when there is none.
 */
public class SeriesBookInfoFragmentV5 extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, SeriesBookInfoFormatViewV5.OnClickFormatListener, ChapterOperationCallbackInterface, SeriesBookInfoCoverEventCallbackInterface, RecyclerViewReadyCallback, SummaryRecyclerViewAdapter.OnSummaryShareClickListener, GuideRecyclerViewAdapter.OnGuideShareClickListener {
    /**
     * Loader IDs are only keys for LoaderManager. startLoader restarts the series, chapter, guide
     * and summary loaders but only initializes the three download monitors. Those three are
     * therefore destroyed whenever bookId changes; otherwise the existing monitor for the previous
     * book would be kept.
     */
    private static final int LOADER_ID_MONITOR_CHAPTER = 1003;
    private static final int LOADER_ID_MONITOR_DL_EPUB = 1007;
    private static final int LOADER_ID_MONITOR_DL_MEDIA = 1009;
    private static final int LOADER_ID_MONITOR_DL_PDF = 1005;
    private static final int LOADER_ID_MONITOR_GUIDE = 1010;
    private static final int LOADER_ID_MONITOR_SUMMARY = 1011;
    private static final int LOADER_ID_SERIES = 1001;
    private static final String TAG = "SeriesBookInfoFragmentV5";
    private static final boolean isEnableMultiFormat = false;
    /**
     * Speed steps that changeTTSSpeed cycles through in order. A stored rate that matches no entry
     * is treated as index 0, so the next press selects 0.8; after 2.0 the cycle wraps back to 0.5.
     */
    private static final float[] SPEEDS = {0.5f, 0.8f, 1.0f, 1.2f, 1.5f, 2.0f};
    private SeriesBookInfoFormatViewV5 BookFormatWindow;
    private SeriesBookInfoDescriptionFragmentV5 DescriptionFragment;
    private SeriesBookInfoSubscribeMessageViewV5 SubscribeMessage;
    /**
     * Ticket of the last add-follow request. addSubscribeReceiver ignores broadcasts carrying any
     * other ticket, so a reply to an earlier request cannot roll back the current state.
     */
    private long addSubscribrTicketId;
    private RelativeLayout backBtn;
    private OnBackPressedCallback backCallback;
    private SeriesBookInfoCoverCursorAdapter bookCoverCursorAdapter;
    private SeriesBookInfoCoverDataAdapter bookCoverDataAdapter;
    private RecyclerViewPager bookCoverViewPager;
    private BookInfo bookInfo;
    /**
     * Ticket from the latest updateBookInfo call, matched in bookInfoReceiver. It becomes -1 when
     * syncBookInfo skips the request because the id is empty or already being fetched.
     */
    private long bookInfoTicketId;
    private TextView bookName;
    private TextView bookTitle;
    private Button catalogBtn;
    private SeriesBookInfoChapterCursorAdapter chapterCursorAdapter;
    private RecyclerView chapterListView;
    /**
     * Ticket of the last remove-follow request, checked the same way in delSubscribeReceiver.
     */
    private long delSubscribrTicketId;
    private TextView descriptionBtn;
    private RelativeLayout descriptionBtnContainer;
    private FrameLayout descriptionInContainer;
    private RelativeLayout descriptionOutContainer;
    private TextView downloadReadBtn;
    private RelativeLayout downloadReadBtnContainer;
    /**
     * Single worker thread, created in onCreateView and shut down in onDestroy. With only one
     * thread, updateCurrentBookInfo tasks run one after another in submission order. The delayed
     * cover-swipe runnable checks isShutdown to skip its work after destruction.
     */
    ExecutorService executor;
    private Button guideBtn;
    private RecyclerView guideListView;
    private GuideRecyclerViewAdapter guideRecyclerViewAdapter;
    private ImageView imgCloseTTS;
    private ImageView imgDownloadRead;
    private ImageView imgFavor;
    private ImageView imgLaunchAR;
    private ImageView imgTTSBackward;
    private ImageView imgTTSForward;
    private ImageView imgTTSPlayPause;
    /**
     * True when the book's order type is 1. Such books go through the family availability check
     * before opening, and the favorite icon toggles following for them; for other books it sends
     * the user to the store.
     */
    private boolean isMonthly;
    private TextView launchARBtn;
    private RelativeLayout launchARBtnContainer;
    private Bundle mBundle;
    /**
     * Main-thread handler used to post UI work from the executor and to delay steps such as the
     * cover switch and the message auto-dismiss.
     */
    private Handler mHandler;
    private OperationTipsFragment mOperationTipsFragment;
    private FrameLayout mainContainer;
    private RelativeLayout pagerContainer;
    /**
     * Layout params of the cover pager's container. Their height is computed in init and also
     * handed to the cover adapters as the cover height.
     */
    private AppBarLayout.LayoutParams paramPager;
    private RelativeLayout rootLayout;
    private ShareButton shareButton;
    private Button summaryBtn;
    private SummaryRecyclerViewAdapter summaryListCursorAdapter;
    private RecyclerView summaryListView;
    private Toolbar toolbar;
    private View ttsPlayerBackground;
    private ConstraintLayout ttsPlayerContainer;
    private TextView txSpeedOptions;
    private TextView txToneOptions;

    /**
     * What makeDownloadReadBtnState should write into the download/read button's text and icon;
     * NONE leaves both unchanged.
     */
    enum BTN_READ_TEXT_OP {
        SET_DOWNLOAD,
        SET_DOWNLOADING,
        SET_READ,
        NONE
    }

    /**
     * How makeDescriptionBtnState and makeDownloadReadBtnState treat the selected state: set it,
     * clear it, or CHECK, which only reads the previous value.
     */
    enum BTN_STATE_OP {
        SET_SELECT,
        SET_NOT_SELECT,
        CHECK
    }

    public enum BookInfoType {
        SERIES_BOOKS,
        SINGLE_BOOK
    }

    /**
     * Holder for the event-bus subscriptions, registered in onAttach and unregistered in onDetach.
     * Keeping them in a separate object means only these four handlers are registered with the
     * bus; each one forwards to the public method of the same name on the fragment.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onNotifyGetSummary(RequestEventGetSummary event) {
            SeriesBookInfoFragmentV5.this.onNotifyGetSummary(event);
        }

        @Subscribe
        public void onGetTtsLinkResult(RequestEventGetTtsLinkResult event) {
            SeriesBookInfoFragmentV5.this.onGetTtsLinkResult(event);
        }

        @Subscribe
        public void onNotifyTTSStreamingPlayStateChangedEvent(NotifyTTSStreamingPlayStateChangedEvent event) {
            SeriesBookInfoFragmentV5.this.onNotifyTTSStreamingPlayStateChangedEvent(event);
        }

        @Subscribe
        public void onNotifyGetBookInfo(RequestEventGetBookInfo event) {
            SeriesBookInfoFragmentV5.this.onNotifyGetBookInfo(event);
        }
    };
    private BookInfoType bookInfoType = BookInfoType.SERIES_BOOKS;
    /**
     * Shelf the page was opened from. It decides which buttons are hidden, which availability
     * check startDownload uses and how a download is logged. It is also passed to the chapter
     * adapter and to openBook.
     */
    private BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
    private String userId = "";
    private String bookId = "";
    private boolean is18X = false;
    /**
     * Book id passed in the arguments in series mode. findSpecifiedBook searches the series cursor
     * for it, and the one-time jump in onLoadFinished restores bookId to it.
     */
    private String oriBookId = "";
    /**
     * Set once the jump to oriBookId has been scheduled. Later deliveries of the series cursor,
     * such as the restart on each onResume, then do not jump again.
     */
    private boolean isScrollToSpecifiedItem = false;
    private boolean hasPDFChapterCover = false;
    private String isbn = "";
    private String categoryId = "";
    private String pkgId = "";
    private String extraFrom = "";
    /**
     * Ids whose book-info sync is in flight. syncBookInfo adds an id and refuses a second request
     * for it, and onNotifyGetBookInfo removes it. The copy-on-write list lets the add and the
     * remove come from different call paths without extra locking.
     */
    private final List<String> mFetchingBookInfoList = new CopyOnWriteArrayList<>();
    /**
     * Set after the first series cursor has been handled. Later cursor deliveries then keep the
     * user's current book instead of resetting bookId to the pager position.
     */
    private boolean isFirstTimeGetCurrentBookInfo = false;
    /**
     * True while the cover pager is scrolling and until the new book's data has been applied. The
     * description and favorite actions are ignored while it is set.
     */
    private boolean isCoverScrollDataChanging = false;
    private final ChapterListScrollListener chapterListScrollListener = new ChapterListScrollListener();
    /**
     * Follow state captured when the current book's data loaded. When isSubscribed differs from
     * it, leaving the page sets MainActivityV5.hasSubscribeOperation, and onClickDownloadRead
     * sends a follow request for the change.
     */
    private boolean isSubscribedOld = false;
    private boolean isSubscribed = false;
    /**
     * Token of the book currently shown, built as the current time in milliseconds followed by
     * bookId; for example 1234 and "B7" give "1234B7". updateCurrentBookInfo keeps a copy and
     * drops its results when the token has changed. The token changes on every book switch, even a
     * switch back to the same book.
     */
    private String curBookIdentify = "";
    private SeriesBookInfoActivityV5 activityV5 = null;
    private boolean isFromDownloadHistory = false;
    private boolean isFromBlog = false;
    private boolean hasArImages = false;
    /**
     * Summary flag of the current book. For logged-in non-trial users, refreshSummaryButtons shows
     * the summary tab for 1 and the guide tab for 2, and 0 hides both.
     */
    private int hasSummary = 0;
    /**
     * Chapter audio lists keyed by book id. The same map object is handed to the chapter adapter
     * in setUpChapterList, and putTtsAudioList changes it only on the main thread.
     */
    private HashMap<String, List<TtsAudio>> ttsAudioList = new HashMap<>();
    /**
     * Last player state broadcast by the audio service; isSTTSRunning, isSTTSPlaying and
     * isSTTSPause read it.
     */
    private STTSState lastSTTSState = STTSState.IDLE;
    /**
     * Last playback position broadcast by the service. doTTSPlay uses it as the seek target when
     * it restarts the same chapter after a tone or speed change.
     */
    private long lastPosition = 0;
    private boolean isUserNotifiedDataAndPowerSaver = false;
    /**
     * Whether this fragment has started the foreground audio service. startKeepAliveService and
     * stopKeepAliveService use it so that each start is matched by one stop.
     */
    private boolean mIsSTTSServiceOn = false;
    /**
     * Book and chapter being played, empty when nothing plays. doTTSPlay ignores a request for
     * this same pair unless it is a replay.
     */
    private String curPlayingBookId = "";
    private String curPlayingChapterId = "";
    /**
     * Whether the audio feature is on, read once in init; TTS audio lists are only requested while
     * it is true.
     */
    private boolean isTTSEnabled = false;
    /**
     * Keeps lastSTTSState in step with the service; registered in onAttach for the state-changed
     * action.
     */
    private final BroadcastReceiver sttsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SeriesBookInfoFragmentV5.this.lastSTTSState = (STTSState) intent.getSerializableExtra("extra_state");
            Log.d("###", "BroadcastReceiver sttsStateReceiver lastSTTSState= " + SeriesBookInfoFragmentV5.this.lastSTTSState);
        }
    };
    /**
     * Stores the latest playback position; a broadcast without the extra resets it to 0.
     */
    private final BroadcastReceiver positionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SeriesBookInfoFragmentV5.this.lastPosition = intent.getLongExtra("extra_position", 0L);
            Log.d("###", "BroadcastReceiver positionReceiver lastPosition = " + SeriesBookInfoFragmentV5.this.lastPosition);
        }
    };
    /**
     * Shows the data and power saver notice when the service asks for it.
     */
    private final BroadcastReceiver powerDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("###", "BroadcastReceiver powerDataReceiver");
            SeriesBookInfoFragmentV5.this.showNotifyAboutDataAndPowerSaver();
        }
    };
    /**
     * Handles replies to book-info sync requests sent by updateBookInfo; registered in init
     * through CommunicationsManager. Only the reply whose ticket equals bookInfoTicketId is acted
     * on. Replies to syncs started elsewhere, such as from openDescription or the download
     * monitor, are ignored here.
     */
    private final BroadcastReceiver bookInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            RequestEvent.GetBookInfo event = (RequestEvent.GetBookInfo) bundle.getSerializable("event");
            long ticketId = bundle.getLong("ticket");
            if (SeriesBookInfoFragmentV5.this.bookInfoTicketId != ticketId) {
                return;
            }
            switch (event) {
                case ERROR:
                    // On error the chapter list only leaves its loading state; nothing else is
                    // reloaded.
                    SeriesBookInfoFragmentV5.this.chapterCursorAdapter.setChapterLoading(false);
                    return;
                case SUCCEED:
                    LogUtil.d("###", "bookInfoReceiver SUCCEED bookInfoTicketId:" + SeriesBookInfoFragmentV5.this.bookInfoTicketId);
                    boolean isBookEnded = false;
                    // The sync has just written to the local store, so the book is read again from
                    // there rather than taken from the reply.
                    SeriesBookInfoFragmentV5.this.bookInfo = BookLogic.getInstance().getBookInfo(SeriesBookInfoFragmentV5.this.userId, SeriesBookInfoFragmentV5.this.bookId);
                    SeriesBookInfoFragmentV5.this.isMonthly = SeriesBookInfoFragmentV5.this.bookInfo.getOrderType() == 1;
                    String has_ar_images = SeriesBookInfoFragmentV5.this.bookInfo.getHas_ar_images();
                    if (has_ar_images != null) {
                        SeriesBookInfoFragmentV5.this.hasArImages = SeriesBookInfoFragmentV5.this.bookInfo.getHas_ar_images().equalsIgnoreCase("1");
                    } else {
                        SeriesBookInfoFragmentV5.this.hasArImages = false;
                    }
                    String endTimeStr = SeriesBookInfoFragmentV5.this.bookInfo.getBook_endTime();
                    if (endTimeStr != null && !endTimeStr.isEmpty()) {
                        try {
                            // The end time is stored in seconds, and multiplying by 1000 gives
                            // milliseconds to compare with the clock. For "120", endTime is
                            // 120000, which is in the past, so the book counts as ended. A value
                            // of 0 or below means no end time. A non-numeric value is logged and
                            // the book counts as not ended.
                            long endTime = Long.parseLong(endTimeStr) * 1000;
                            isBookEnded = endTime > 0 && endTime < System.currentTimeMillis();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // Audio lists are requested only when all of these hold: the book is flagged
                    // for audio, the feature is on, the book has not ended and no non-empty list
                    // is cached for this id. initData, updateCurrentBookInfo and
                    // updateAllBookInfoFromResume repeat the same check.
                    if (SeriesBookInfoFragmentV5.this.bookInfo.tts_audio_flag && SeriesBookInfoFragmentV5.this.isTTSEnabled && !isBookEnded) {
                        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                        if (!SeriesBookInfoFragmentV5.this.hasTtsAudioForBook(SeriesBookInfoFragmentV5.this.bookId)) {
                            // The request runs on a background thread through AsyncTask.execute,
                            // keeping the HTTP call off the main thread. onGetTtsLinkResult stores
                            // a successful result under the book id that result carries.
                            long reqId = Request.generateRequestId(GetTtsAudioRequest.class, true);
                            final GetTtsAudioRequest request = new GetTtsAudioRequest(reqId, new GetTtsAudioRequestParam(sessionKey, SeriesBookInfoFragmentV5.this.bookId, "", "", ""));
                            CommunicationLogic.getInstance().RequestSetListener(request);
                            AsyncTask.execute(() -> {
                                try {
                                    request.executeHttp();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                        }
                    }
                    SeriesBookInfoFragmentV5.this.makeLaunchARBtnState();
                    String book_ISBN = SeriesBookInfoFragmentV5.this.bookInfo.getBook_ISBN();
                    // In series mode isbn usually comes from the arguments. The follow state is
                    // only taken from the book here when isbn is still empty; otherwise it would
                    // overwrite the state already shown.
                    if (SeriesBookInfoFragmentV5.this.isbn.isEmpty() && book_ISBN != null && !book_ISBN.isEmpty()) {
                        SeriesBookInfoFragmentV5.this.isbn = book_ISBN;
                        SeriesBookInfoFragmentV5.this.isSubscribedOld = SeriesBookInfoFragmentV5.this.isSubscribed = SeriesBookInfoFragmentV5.this.checkOrderBook();
                        SeriesBookInfoFragmentV5.this.makeSubscribeBtnState(SeriesBookInfoFragmentV5.this.isSubscribed ? BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                    }
                    // The chapter loader is restarted so the catalog reflects the synced data.
                    SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_CHAPTER);
                    KBFacebookSDK.getInstance().sharePhoto(SeriesBookInfoFragmentV5.this.requireActivity(), SeriesBookInfoFragmentV5.this.shareButton, SeriesBookInfoFragmentV5.this.bookInfo.getBook_cover_huge());
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Handles replies to remove-follow requests. The button was already switched off when the
     * request was sent. On error the local order record is checked again; if the book is still
     * followed, the button is switched back and an error message is shown.
     */
    private final BroadcastReceiver delSubscribeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) Objects.requireNonNull(intent.getExtras()).getSerializable("event");
            long ticketId = intent.getExtras().getLong("ticket");
            if (SeriesBookInfoFragmentV5.this.delSubscribrTicketId != ticketId) {
                return;
            }
            switch (event) {
                case ERROR:
                    boolean isOrdered = SeriesBookInfoFragmentV5.this.checkOrderBook();
                    if (!SeriesBookInfoFragmentV5.this.isSubscribed && isOrdered) {
                        SeriesBookInfoFragmentV5.this.isSubscribed = isOrdered;
                        SeriesBookInfoFragmentV5.this.makeSubscribeBtnState(isOrdered ? BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                        // A "message" extra equal to "1" picks the message for a series that does
                        // not exist; any other value picks the general failure message.
                        boolean isNoSeries = "1".equals(intent.getExtras().getString("message"));
                        if (isNoSeries) {
                            SeriesBookInfoFragmentV5.this.openSubscribeMessage("無此系列書籍");
                            return;
                        } else {
                            SeriesBookInfoFragmentV5.this.openSubscribeMessage("取消新刊追蹤失敗");
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Mirror of delSubscribeReceiver for add-follow requests. On error, if the button shows
     * followed but the local record has no order, the button is switched back off and a failure
     * message is shown.
     */
    private final BroadcastReceiver addSubscribeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) Objects.requireNonNull(intent.getExtras()).getSerializable("event");
            long ticketId = intent.getExtras().getLong("ticket");
            if (SeriesBookInfoFragmentV5.this.addSubscribrTicketId != ticketId) {
                return;
            }
            switch (event) {
                case ERROR:
                    boolean isOrdered = SeriesBookInfoFragmentV5.this.checkOrderBook();
                    if (SeriesBookInfoFragmentV5.this.isSubscribed && !isOrdered) {
                        SeriesBookInfoFragmentV5.this.isSubscribed = isOrdered;
                        SeriesBookInfoFragmentV5.this.makeSubscribeBtnState(SeriesBookInfoFragmentV5.this.checkOrderBook() ? BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                        SeriesBookInfoFragmentV5.this.openSubscribeMessage("加入新刊追蹤失敗");
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * One-shot guard for onLayoutReady, because MyLinearLayoutManager reports every completed
     * layout pass, not only the first.
     */
    boolean isSingleBookChapterLayoutReady = false;

    /**
     * Starts a book-info sync and returns its ticket. It returns -1 without sending a request when
     * bookId is null or empty, or when a sync for it is already in flight. For example, two quick
     * calls for "B7" send one request and the second returns -1; the id is freed only when
     * onNotifyGetBookInfo receives the event for it.
     */
    private long syncBookInfo(String bookId, boolean syncFromServer, boolean recordBookVisit) {
        if (bookId == null || bookId.isEmpty()) {
            return -1L;
        }
        if (!this.mFetchingBookInfoList.contains(bookId)) {
            this.mFetchingBookInfoList.add(bookId);
            return SyncDataLogic.getInstance().syncBookInfo(bookId, syncFromServer, recordBookVisit);
        }
        Log.d(TAG, "syncBookInfo: bookId " + bookId + " is already fetching, pass.");
        return -1L;
    }

    /**
     * Same as the three-argument form, without recording a visit.
     */
    private long syncBookInfo(String bookId, boolean syncFromServer) {
        return syncBookInfo(bookId, syncFromServer, false);
    }

    /**
     * Registers the event-bus holder and the three audio-service receivers with the application's
     * LocalBroadcastManager. onDetach removes each of them, so these two methods must stay paired.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BusProvider.getInstance().register(this.mEventBusHandler);
        LocalBroadcastManager.getInstance(HBApplication.getInstance()).registerReceiver(this.sttsStateReceiver, new IntentFilter("stts.action.STATE_CHANGED"));
        LocalBroadcastManager.getInstance(HBApplication.getInstance()).registerReceiver(this.positionReceiver, new IntentFilter("stts.action.POSITION_UPDATE"));
        LocalBroadcastManager.getInstance(HBApplication.getInstance()).registerReceiver(this.powerDataReceiver, new IntentFilter("stts.action.REQUIRE_POWER_DATA_DIALOG"));
    }

    /**
     * Without arguments the fragment removes itself; setUpBaseData checks the bundle again in case
     * the view is still created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mBundle = getArguments();
        if (this.mBundle == null) {
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Builds the views inside a new FrameLayout that becomes the fragment's root, and init fills
     * it. The handler and executor are created before init, because init's setup and later
     * callbacks use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.activityV5 = (SeriesBookInfoActivityV5) getActivity();
        this.mHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newFixedThreadPool(1);
        this.mainContainer = new FrameLayout(requireActivity());
        KBFacebookSDK.getInstance().init(getActivity());
        init();
        // The tips fragment is added through a posted task, so it runs after onCreateView has
        // returned the root view.
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                SeriesBookInfoFragmentV5.this.openOperationTips();
            }
        });
        return this.mainContainer;
    }

    /**
     * Creates and wires all views, then runs the setup steps in a fixed order. The toolbar must be
     * set up before setUpBaseData and setUpListener, because both use imgFavor or backBtn created
     * there. setUpBaseData must come before setUpChapterList, whose adapter takes bookSelfType and
     * pkgId.
     */
    private void init() {
        // Inflated without a parent and added to mainContainer further down.
        this.rootLayout = (RelativeLayout) ((LayoutInflater) requireActivity().getSystemService("layout_inflater")).inflate(R.layout.fragment_series_bookinfo_v5, null);
        this.toolbar = (Toolbar) this.rootLayout.findViewById(R.id.toolbar);
        this.pagerContainer = (RelativeLayout) this.rootLayout.findViewById(R.id.pager_container);
        this.bookCoverViewPager = (RecyclerViewPager) this.rootLayout.findViewById(R.id.bookcover_viewpager);
        this.bookName = (TextView) this.rootLayout.findViewById(R.id.book_name);
        this.chapterListView = (RecyclerView) this.rootLayout.findViewById(R.id.chapter_recycler);
        this.guideListView = (RecyclerView) this.rootLayout.findViewById(R.id.rv_guide);
        this.summaryListView = (RecyclerView) this.rootLayout.findViewById(R.id.lv_summary);
        this.descriptionBtnContainer = (RelativeLayout) this.rootLayout.findViewById(R.id.rl_description);
        this.launchARBtnContainer = (RelativeLayout) this.rootLayout.findViewById(R.id.rl_LaunchAR);
        this.downloadReadBtnContainer = (RelativeLayout) this.rootLayout.findViewById(R.id.rl_download_read);
        this.descriptionBtn = (TextView) this.rootLayout.findViewById(R.id.btn_description);
        this.launchARBtn = (TextView) this.rootLayout.findViewById(R.id.btn_LaunchAR);
        this.downloadReadBtn = (TextView) this.rootLayout.findViewById(R.id.btn_download_read);
        this.imgLaunchAR = (ImageView) this.rootLayout.findViewById(R.id.imgLaunchAR);
        this.imgDownloadRead = (ImageView) this.rootLayout.findViewById(R.id.img_download_read);
        this.catalogBtn = (Button) this.rootLayout.findViewById(R.id.btn_catalog);
        this.guideBtn = (Button) this.rootLayout.findViewById(R.id.btn_guide);
        this.summaryBtn = (Button) this.rootLayout.findViewById(R.id.btn_summary);
        this.descriptionOutContainer = (RelativeLayout) this.rootLayout.findViewById(R.id.description_out_container);
        this.descriptionInContainer = (FrameLayout) this.rootLayout.findViewById(R.id.description_in_container);
        this.ttsPlayerContainer = (ConstraintLayout) this.rootLayout.findViewById(R.id.ttsPlayerContainer);
        this.imgCloseTTS = (ImageView) this.rootLayout.findViewById(R.id.imgCloseTTS);
        this.ttsPlayerBackground = this.rootLayout.findViewById(R.id.ttsPlayerBackground);
        this.txToneOptions = (TextView) this.rootLayout.findViewById(R.id.txToneOptions);
        this.txSpeedOptions = (TextView) this.rootLayout.findViewById(R.id.txSpeedOptions);
        this.imgTTSPlayPause = (ImageView) this.rootLayout.findViewById(R.id.imgTTSPlayPause);
        this.imgTTSBackward = (ImageView) this.rootLayout.findViewById(R.id.imgTTSBackward);
        this.imgTTSForward = (ImageView) this.rootLayout.findViewById(R.id.imgTTSForward);
        // Read only here, so the setting is fixed for the life of this view.
        this.isTTSEnabled = BookShelfLogic.getInstance().getTTSFunction();
        initTTSTone();
        initTTSSpeed();
        this.imgCloseTTS.setOnClickListener(view -> {
            doTTSClose();
        });
        this.txToneOptions.setOnClickListener(view2 -> {
            changeTTSTone();
        });
        this.txSpeedOptions.setOnClickListener(view3 -> {
            changeTTSSpeed();
        });
        this.imgTTSPlayPause.setOnClickListener(view4 -> {
            doTTSPlayPause();
        });
        this.imgTTSBackward.setOnClickListener(view5 -> {
            doTTSBackward();
        });
        this.imgTTSForward.setOnClickListener(view6 -> {
            doTTSForward();
        });
        // The audio player's background consumes every touch so taps on it do not reach the
        // chapter list underneath.
        this.ttsPlayerBackground.setOnTouchListener((view7, motionEvent) -> true);
        this.catalogBtn.setOnClickListener(this);
        this.guideBtn.setOnClickListener(this);
        this.summaryBtn.setOnClickListener(this);
        this.mainContainer.addView(this.rootLayout);
        // The tab buttons mark the current tab by being disabled, and onClick enables the other
        // two when switching. The catalog is the starting tab.
        this.catalogBtn.setEnabled(false);
        // hasSummary is still 0 here, so both tabs are hidden unless the user is a logged-in trial
        // user, who gets the guide tab. setUpBaseData refreshes the tabs once the flag is known.
        refreshSummaryButtons();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        this.paramPager = (AppBarLayout.LayoutParams) this.pagerContainer.getLayoutParams();
        if (SystemManager.getInstance().isPad()) {
            int orientation = getResources().getConfiguration().orientation;
            // On pads the pager height is half the screen height in landscape and half the width
            // in portrait, plus 10 dp. Either way this is about half the shorter side.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // For example, a landscape pad 1600 pixels high gets 800 pixels plus 10 dp.
                this.paramPager.height = (displayMetrics.heightPixels / 2) + SystemManager.getInstance().convertDpToPixel(10.0f);
            } else {
                this.paramPager.height = (displayMetrics.widthPixels / 2) + SystemManager.getInstance().convertDpToPixel(10.0f);
            }
            // On pads the description panel is 40 percent of the longer screen side in either
            // orientation; a 2560 by 1600 screen gives 1024 pixels.
            RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) this.descriptionInContainer.getLayoutParams();
            frameLayoutParams.height = (int) (0.4f * Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels));
        } else {
            // On phones the pager takes 42 percent of the screen height plus 10 dp, and the
            // description panel takes 57 percent. A 2000-pixel-high screen gives 840 pixels plus
            // 10 dp and 1140 pixels.
            this.paramPager.height = ((int) (displayMetrics.heightPixels * 0.42f)) + SystemManager.getInstance().convertDpToPixel(10.0f);
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) this.descriptionInContainer.getLayoutParams();
            relativeLayoutParams.height = (int) (displayMetrics.heightPixels * 0.57f);
        }
        ((SeriesBookInfoActivityV5) requireActivity()).setSupportActionBar(this.toolbar);
        this.SubscribeMessage = new SeriesBookInfoSubscribeMessageViewV5(getActivity());
        this.BookFormatWindow = new SeriesBookInfoFormatViewV5(getActivity());
        // A touch outside the message popup that lands on the description or download/read button
        // is passed to that button as a click. Returning false leaves the popup's own touch
        // handling in place.
        this.SubscribeMessage.setTouchInterceptor((v, event) -> {
            if (isPointInsideView(event.getRawX(), event.getRawY(), this.descriptionBtnContainer)) {
                this.descriptionBtnContainer.performClick();
            } else if (isPointInsideView(event.getRawX(), event.getRawY(), this.downloadReadBtnContainer)) {
                this.downloadReadBtnContainer.performClick();
            }
            return false;
        });
        // The format menu forwards outside touches to the description and AR buttons; a touch on
        // the download/read button is not forwarded.
        this.BookFormatWindow.setTouchInterceptor((v, event) -> {
            if (isPointInsideView(event.getRawX(), event.getRawY(), this.descriptionBtnContainer)) {
                this.descriptionBtnContainer.performClick();
            } else if (isPointInsideView(event.getRawX(), event.getRawY(), this.launchARBtnContainer)) {
                this.launchARBtnContainer.performClick();
            }
            return false;
        });
        this.BookFormatWindow.setOnClickFormatListener(this);
        // Whenever the format menu closes, the download/read button loses its selected look and
        // keeps its text.
        this.BookFormatWindow.setOnDismissListener(() -> makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE));
        // The root view consumes touches so they do not reach views behind the fragment.
        this.rootLayout.setOnTouchListener((view7, motionEvent) -> true);
        // A touch on the dimmed area around the description closes it and unselects its button.
        // The inner container below consumes its own touches, so taps inside the description do
        // not close it.
        this.descriptionOutContainer.setOnTouchListener((view7, motionEvent) -> {
            closeDescription();
            makeDescriptionBtnState(BTN_STATE_OP.SET_NOT_SELECT);
            return true;
        });
        this.descriptionInContainer.setOnTouchListener((view7, motionEvent) -> true);
        // Broadcast receivers are registered here, before initData or the series loader can start
        // a ticketed sync whose reply they must catch.
        setUpToolBar();
        setUpBaseData();
        setUpChapterList();
        setupSummaryListView();
        setupGuideListView();
        setUpListener(true);
        setBroadcastReceiver(true);
        // The series cover pager can be built now. A single book needs bookInfo for its cover and
        // format, so initData builds its pager later.
        if (this.bookInfoType == BookInfoType.SERIES_BOOKS) {
            setUpBookCoverPager();
        }
        // Handles back. While audio is running it first asks for confirmation and stops the
        // service on yes. The callback disables itself before doClosePage, because doClosePage
        // calls the activity's back handling, which would otherwise come back here.
        this.backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (SeriesBookInfoFragmentV5.this.isSTTSRunning()) {
                    final KollectDialogFragment kollectDialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                    kollectDialog.setTitle(SeriesBookInfoFragmentV5.this.getString(R.string.bookinfo_stop_tts_alert));
                    kollectDialog.setLeftButton(SeriesBookInfoFragmentV5.this.getString(R.string.reader_button_no), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            kollectDialog.dismiss();
                        }
                    });
                    kollectDialog.setRightButton(SeriesBookInfoFragmentV5.this.getString(R.string.reader_button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            kollectDialog.dismiss();
                            SeriesBookInfoFragmentV5.this.curPlayingBookId = "";
                            SeriesBookInfoFragmentV5.this.curPlayingChapterId = "";
                            Intent intent = new Intent(SeriesBookInfoFragmentV5.this.requireActivity(), TTSinBookInfoService.class);
                            intent.setAction("stts.action.STOP");
                            SeriesBookInfoFragmentV5.this.requireActivity().startService(intent);
                            SeriesBookInfoFragmentV5.this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_play_btn);
                            SeriesBookInfoFragmentV5.this.ttsPlayerContainer.setVisibility(View.GONE);
                            if (SeriesBookInfoFragmentV5.this.chapterCursorAdapter != null) {
                                SeriesBookInfoFragmentV5.this.chapterCursorAdapter.updateCurPlayingInfo("", "");
                                SeriesBookInfoFragmentV5.this.chapterCursorAdapter.notifyDataSetChanged();
                            }
                            setEnabled(false);
                            SeriesBookInfoFragmentV5.this.doClosePage();
                        }
                    });
                    kollectDialog.show(SeriesBookInfoFragmentV5.this.getChildFragmentManager(), "KollectDialogFragment");
                    return;
                }
                setEnabled(false);
                SeriesBookInfoFragmentV5.this.doClosePage();
            }
        };
        // Bound to the view lifecycle, so the dispatcher drops the callback when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), this.backCallback);
    }

    /**
     * Installs the custom toolbar layout in the action bar and keeps its back, title, favorite and
     * share views.
     */
    private void setUpToolBar() {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.toolbar_series_bookinfo_v5, null);
        ActionBar actionBar = ((SeriesBookInfoActivityV5) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        Toolbar.LayoutParams params = (Toolbar.LayoutParams) customView.getLayoutParams();
        // The custom toolbar view spans the full width.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        customView.setLayoutParams(params);
        this.backBtn = (RelativeLayout) customView.findViewById(R.id.rl_toolbar_back);
        this.bookTitle = (TextView) customView.findViewById(R.id.toolbar_title);
        this.imgFavor = (ImageView) customView.findViewById(R.id.imgFavor);
        this.shareButton = (ShareButton) customView.findViewById(R.id.fb_share_button);
        this.bookTitle.setText("");
    }

    /**
     * Reads the arguments into fields, loads the summary flag from the local store and sets the
     * analytics fields on the activity. A display type containing the series constant's name
     * selects series mode; anything else is treated as a single book. BookSelfType must name an
     * enum constant, since valueOf throws otherwise.
     */
    private void setUpBaseData() {
        Bundle bundle = this.mBundle;
        if (bundle == null) {
            getParentFragmentManager().popBackStack();
            return;
        }
        String displayType = Objects.requireNonNull(bundle).getString("SeriesBookInfoDisplayType");
        this.userId = SystemManager.getInstance().getCurrentUser();
        if (Objects.requireNonNull(displayType).contains(BookInfoType.SERIES_BOOKS.toString())) {
            this.bookInfoType = BookInfoType.SERIES_BOOKS;
            this.isbn = this.mBundle.getString("isbn_id");
            this.categoryId = this.mBundle.getString("categoryId");
            this.pkgId = this.mBundle.getString("pkgId");
            this.bookId = this.mBundle.getString("bookId");
            this.is18X = this.mBundle.getBoolean("is_18X");
            this.bookSelfType = BookLogic.BookSelfType.valueOf(this.mBundle.getString("BookSelfType"));
            this.activityV5.ga_tag_category = this.mBundle.getString("ga_tag_category");
            // oriBookId keeps the requested book, because bookId is overwritten as the user moves
            // through the series.
            this.oriBookId = this.bookId;
        } else {
            this.bookInfoType = BookInfoType.SINGLE_BOOK;
            this.bookId = this.mBundle.getString("bookId");
            this.bookSelfType = BookLogic.BookSelfType.valueOf(this.mBundle.getString("BookSelfType"));
            this.categoryId = this.mBundle.getString("categoryId");
            this.pkgId = this.mBundle.getString("pkgId");
            this.activityV5.ga_tag_category = this.mBundle.getString("ga_tag_category");
        }
        // The summary flag comes from the locally stored book. A book not yet stored hides both
        // tabs until updateCurrentBookInfo reads it again.
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(this.userId, this.bookId);
        if (bookInfo != null) {
            this.hasSummary = bookInfo.getSummary_flag();
            if (this.hasSummary != 0) {
                SyncDataLogic.getInstance().getSummary(this.bookId);
                refreshSummaryButtons();
            } else {
                this.guideBtn.setVisibility(View.GONE);
                this.summaryBtn.setVisibility(View.GONE);
            }
        } else {
            this.hasSummary = 0;
            this.guideBtn.setVisibility(View.GONE);
            this.summaryBtn.setVisibility(View.GONE);
        }
        this.extraFrom = this.mBundle.getString("extra_from", "");
        String extraFrom = this.extraFrom;
        // Only the exact value "blog" marks the page as opened from a blog, which changes the
        // availability check in startDownload.
        if (extraFrom != null && !extraFrom.isEmpty() && this.extraFrom.equals("blog")) {
            this.isFromBlog = true;
        }
        if (this.bookSelfType == BookLogic.BookSelfType.Download_History) {
            this.isFromDownloadHistory = true;
        }
        if (this.bookSelfType == BookLogic.BookSelfType.Buy) {
            this.launchARBtnContainer.setVisibility(View.GONE);
        }
        boolean isLogin = PersonalLogic.getInstance().isLogin();
        boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();
        // The favorite icon is hidden for guests, for trial users on recommended books and for the
        // purchase shelf.
        if (!isLogin || (isTrialUser && this.bookSelfType == BookLogic.BookSelfType.Recommend_Book) || this.bookSelfType == BookLogic.BookSelfType.Buy) {
            this.imgFavor.setVisibility(View.GONE);
        }
        // Maps the tag category to an analytics category, and the first matching substring in this
        // chain wins. With pkgId "P1" and categoryId "C2", a normal-package tag yields the
        // booklist string followed by "_P1_C2", and a custom tag "@Fav" yields the booklist string
        // followed by "_P1_Fav". Some branches set a value only when a package check passes, and a
        // tag that matches nothing leaves ga_category as it was.
        String gaTagCategory = this.activityV5.ga_tag_category;
        if (gaTagCategory != null && !gaTagCategory.isEmpty()) {
            boolean isContainNormalPkg = this.activityV5.ga_tag_category.contains(getString(R.string.category_normalpkg));
            if (isContainNormalPkg) {
                this.activityV5.ga_category = getString(R.string.category_booklist) + "_" + this.pkgId + "_" + this.categoryId;
            } else {
                boolean isContainBuy = this.activityV5.ga_tag_category.contains(getString(R.string.category_buy));
                if (isContainBuy) {
                    this.activityV5.ga_category = getString(R.string.category_buy) + "_" + this.categoryId;
                } else {
                    boolean isContainSearch = this.activityV5.ga_tag_category.contains(getString(R.string.category_search));
                    if (isContainSearch) {
                        this.activityV5.ga_category = getString(R.string.category_search);
                    } else {
                        boolean isContainAR = this.activityV5.ga_tag_category.contains(getString(R.string.category_ar_bookcase));
                        if (isContainAR) {
                            this.activityV5.ga_category = getString(R.string.category_ar_bookcase);
                        } else {
                            boolean isContainDownload = this.activityV5.ga_tag_category.contains(getString(R.string.category_download_record));
                            if (isContainDownload) {
                                this.activityV5.ga_category = getString(R.string.category_download_record);
                            } else {
                                boolean isContainNew = this.activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_new_arrival));
                                if (isContainNew) {
                                    this.activityV5.ga_category = getString(R.string.category_booklist) + "_" + this.pkgId + "_" + getString(R.string.mainpage_module_new_arrival);
                                } else {
                                    boolean isContainTimeLimitDL = this.activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_time_limited_download));
                                    if (isContainTimeLimitDL) {
                                        this.activityV5.ga_category = getString(R.string.category_booklist) + "_" + this.pkgId + "_" + getString(R.string.mainpage_module_time_limited_download);
                                    } else {
                                        boolean isContainTop6 = this.activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_top6));
                                        if (isContainTop6) {
                                            this.activityV5.ga_category = getString(R.string.category_booklist) + "_" + this.pkgId + "_" + getString(R.string.mainpage_module_top6) + "_" + this.categoryId;
                                        } else {
                                            boolean isContainChart = this.activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_charts));
                                            if (isContainChart) {
                                                this.activityV5.ga_category = getString(R.string.category_booklist) + "_" + this.pkgId + "_" + getString(R.string.mainpage_module_charts);
                                            } else {
                                                boolean isContainFollow = this.activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_followed));
                                                if (isContainFollow) {
                                                    this.activityV5.ga_category = getString(R.string.category_booklist) + "_" + this.pkgId + "_" + getString(R.string.mainpage_module_followed);
                                                } else {
                                                    boolean isContainRecentReadUser = this.activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_read_usual));
                                                    if (isContainRecentReadUser) {
                                                        this.activityV5.ga_category = getString(R.string.category_booklist) + "_" + this.pkgId + "_" + getString(R.string.mainpage_module_read_usual);
                                                    } else {
                                                        boolean isContainRecentRead = this.activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_read_last));
                                                        if (isContainRecentRead) {
                                                            boolean isBuyPkg = BookShelfLogic.isBuyPkg(this.pkgId);
                                                            if (isBuyPkg) {
                                                                this.activityV5.ga_category = getString(R.string.category_buy) + "_" + getString(R.string.mainpage_module_read_last);
                                                            } else {
                                                                this.activityV5.ga_category = getString(R.string.category_booklist) + "_" + this.pkgId + "_" + getString(R.string.mainpage_module_read_last);
                                                            }
                                                        } else {
                                                            boolean isContainRecommendZine = this.activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_recommend_magz));
                                                            if (isContainRecommendZine) {
                                                                boolean isTrialPkg = BookShelfLogic.isTrialPkg(this.pkgId);
                                                                if (isTrialPkg) {
                                                                    this.activityV5.ga_category = getString(R.string.category_trial) + "_" + getString(R.string.mainpage_module_recommend_magz);
                                                                }
                                                            } else {
                                                                boolean isContainRecommendBuy = this.activityV5.ga_tag_category.contains(getString(R.string.category_recommendbuy));
                                                                if (isContainRecommendBuy) {
                                                                    boolean isBuyPkg2 = BookShelfLogic.isBuyPkg(this.pkgId);
                                                                    if (isBuyPkg2) {
                                                                        this.activityV5.ga_category = getString(R.string.category_buy) + "_" + getString(R.string.category_recommendbuy);
                                                                    }
                                                                } else {
                                                                    boolean isContainRecommendBook = this.activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_recommend_book));
                                                                    if (isContainRecommendBook) {
                                                                        boolean isTrialPkg2 = BookShelfLogic.isTrialPkg(this.pkgId);
                                                                        if (isTrialPkg2) {
                                                                            this.activityV5.ga_category = getString(R.string.category_trial) + "_" + getString(R.string.mainpage_module_recommend_magz);
                                                                        }
                                                                    } else {
                                                                        boolean isContainCustomizeCategory = this.activityV5.ga_tag_category.startsWith("@");
                                                                        if (isContainCustomizeCategory) {
                                                                            this.activityV5.ga_category = getString(R.string.category_booklist) + "_" + this.pkgId + "_" + this.activityV5.ga_tag_category.replace("@", "");
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The open event is logged only when a category was resolved and the book id is known;
            // in series mode the id at this point is the one from the arguments.
            String gaCategory = this.activityV5.ga_category;
            if (gaCategory != null && !gaCategory.isEmpty() && this.bookId != null && !this.bookId.isEmpty()) {
                this.activityV5.ga_action = getString(R.string.action_open);
                this.activityV5.ga_label = getString(R.string.label_book_info) + "_" + this.bookId;
                HBApplication.setFirebaseLogEvent(this.activityV5.ga_category, this.activityV5.ga_action, this.activityV5.ga_label, "");
            }
        }
    }

    /**
     * Sets up the horizontal cover pager. The side padding, with clipToPadding off, lets
     * neighbouring covers show at the edges. In series mode the covers come from the series
     * cursor. For a single book one cover is built from bookInfo, so that path runs only after
     * bookInfo is set.
     */
    private void setUpBookCoverPager() {
        int padding = getPaddingMain();
        this.bookCoverViewPager.setPadding(padding, 0, padding, 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        this.bookCoverViewPager.setLayoutManager(layoutManager);
        this.bookCoverViewPager.setClipToPadding(false);
        if (this.bookInfoType == BookInfoType.SERIES_BOOKS) {
            this.bookCoverCursorAdapter = new SeriesBookInfoCoverCursorAdapter(getActivity(), this, null, this.paramPager.height, false);
            this.bookCoverViewPager.setAdapter(this.bookCoverCursorAdapter);
        } else {
            // Format code for the single-cover adapter: 0 for ePub, 1 for PDF and 2 for anything
            // else.
            int fileFormat = BookFormatIsEPUB(this.bookInfo) ? 0 : BookFormatIsPDF(this.bookInfo.getFormat()) ? 1 : 2;
            ArrayList<String> coverList = new ArrayList<>();
            coverList.add(this.bookInfo.getBook_cover_huge());
            this.bookCoverDataAdapter = new SeriesBookInfoCoverDataAdapter(getActivity(), this, coverList, this.paramPager.height, fileFormat);
            this.bookCoverViewPager.setAdapter(this.bookCoverDataAdapter);
        }
        this.bookCoverViewPager.setHasFixedSize(true);
        this.bookCoverViewPager.setLongClickable(true);
        this.bookCoverViewPager.setSinglePageFling(false);
        this.bookCoverViewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any state other than idle marks the cover data as changing, which blocks the
                // description and follow actions until updateCurrentBookInfo finishes.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (SeriesBookInfoFragmentV5.this.bookInfoType == BookInfoType.SERIES_BOOKS && SeriesBookInfoFragmentV5.this.bookCoverCursorAdapter != null) {
                        // The book under the pager's current position once the scroll settles.
                        final String newBookId = SeriesBookInfoFragmentV5.this.bookCoverCursorAdapter.getBookId(SeriesBookInfoFragmentV5.this.bookCoverViewPager.getCurrentPosition());
                        // When the scroll ends on the same book, nothing is reloaded and
                        // isCoverScrollDataChanging is cleared.
                        if (newBookId != null && !newBookId.equalsIgnoreCase(SeriesBookInfoFragmentV5.this.bookId)) {
                            // The old book's lists are cleared at once so they are not shown
                            // during the 200 ms before the new book loads.
                            SeriesBookInfoFragmentV5.this.chapterCursorAdapter.swapCursor(null);
                            SeriesBookInfoFragmentV5.this.guideRecyclerViewAdapter.setData(new ArrayList<>());
                            SeriesBookInfoFragmentV5.this.summaryListCursorAdapter.setData(new ArrayList<>(), "");
                            SeriesBookInfoFragmentV5.this.mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A shut-down executor means the fragment was destroyed during
                                    // the delay, so the switch is skipped.
                                    if (SeriesBookInfoFragmentV5.this.executor.isShutdown()) {
                                        return;
                                    }
                                    SeriesBookInfoFragmentV5.this.bookId = newBookId;
                                    // A new token makes any load still running for the previous
                                    // book discard its results.
                                    SeriesBookInfoFragmentV5.this.curBookIdentify = System.currentTimeMillis() + SeriesBookInfoFragmentV5.this.bookId;
                                    if (SeriesBookInfoFragmentV5.this.SubscribeMessage != null && SeriesBookInfoFragmentV5.this.SubscribeMessage.isShowing()) {
                                        SeriesBookInfoFragmentV5.this.SubscribeMessage.dismiss();
                                    }
                                    if (SeriesBookInfoFragmentV5.this.BookFormatWindow != null && SeriesBookInfoFragmentV5.this.BookFormatWindow.isShowing()) {
                                        SeriesBookInfoFragmentV5.this.BookFormatWindow.dismiss();
                                        SeriesBookInfoFragmentV5.this.makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
                                    }
                                    // The download monitors are started with initLoader, which
                                    // would keep a loader bound to the old bookId. They are
                                    // therefore destroyed here and recreated by
                                    // updateCurrentBookInfo.
                                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_EPUB);
                                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_MEDIA);
                                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_PDF);
                                    SeriesBookInfoFragmentV5.this.updateCurrentBookInfo();
                                }
                            }, 200L);
                        } else {
                            SeriesBookInfoFragmentV5.this.isCoverScrollDataChanging = false;
                        }
                    } else {
                        SeriesBookInfoFragmentV5.this.isCoverScrollDataChanging = false;
                    }
                    return;
                }
                SeriesBookInfoFragmentV5.this.isCoverScrollDataChanging = true;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only logs the scroll geometry; the guard avoids reading a child when none is
                // laid out.
                if (SeriesBookInfoFragmentV5.this.bookCoverViewPager == null || SeriesBookInfoFragmentV5.this.bookCoverViewPager.getChildCount() == 0) {
                    return;
                }
                int width = SeriesBookInfoFragmentV5.this.bookCoverViewPager.getChildAt(0).getWidth();
                LogUtil.i("###", "onScrolled width=" + width + " padding=" + ((SeriesBookInfoFragmentV5.this.bookCoverViewPager.getWidth() - width) / 2) + " dx=" + dx + " dy=" + dy);
            }
        });
        this.bookCoverViewPager.addOnPageChangedListener((oldPosition, newPosition) -> LogUtil.d("test", "oldPosition:" + oldPosition + " newPosition:" + newPosition));
    }

    /**
     * Builds the chapter list. Its layout manager calls onLayoutReady after each layout, which
     * starts initData the first time. The adapter gets the shared audio map so chapters can show
     * play controls once lists arrive.
     */
    private void setUpChapterList() {
        this.chapterListView.setHasFixedSize(true);
        MyLinearLayoutManager myLinearLayoutManager = new MyLinearLayoutManager(getActivity(), this);
        this.chapterListView.setLayoutManager(myLinearLayoutManager);
        this.chapterCursorAdapter = new SeriesBookInfoChapterCursorAdapter(getActivity(), this, null, false, this.bookSelfType, this.pkgId, this.ttsAudioList);
        this.chapterListView.setAdapter(this.chapterCursorAdapter);
        this.chapterListView.setItemAnimator(new DefaultItemAnimator());
        this.chapterListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL, getResources().getDrawable(R.drawable.chapter_list_divider)));
    }

    private void setupSummaryListView() {
        this.summaryListView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.summaryListCursorAdapter = new SummaryRecyclerViewAdapter(this);
        this.summaryListView.setAdapter(this.summaryListCursorAdapter);
        this.summaryListView.setItemAnimator(new DefaultItemAnimator());
        this.summaryListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL, getResources().getDrawable(R.drawable.chapter_list_divider)));
    }

    private void setupGuideListView() {
        this.guideListView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.guideRecyclerViewAdapter = new GuideRecyclerViewAdapter(this);
        this.guideListView.setAdapter(this.guideRecyclerViewAdapter);
    }

    /**
     * Makes this fragment the click listener of the page buttons, or removes it when set is false.
     * Each view is null-checked because onDestroy calls this too.
     */
    private void setUpListener(boolean set) {
        RelativeLayout backBtn = this.backBtn;
        if (backBtn != null) {
            backBtn.setOnClickListener(set ? this : null);
        }
        RelativeLayout descriptionBtnContainer = this.descriptionBtnContainer;
        if (descriptionBtnContainer != null) {
            descriptionBtnContainer.setOnClickListener(set ? this : null);
        }
        RelativeLayout launchARBtnContainer = this.launchARBtnContainer;
        if (launchARBtnContainer != null) {
            launchARBtnContainer.setOnClickListener(set ? this : null);
        }
        RelativeLayout downloadReadBtnContainer = this.downloadReadBtnContainer;
        if (downloadReadBtnContainer != null) {
            downloadReadBtnContainer.setOnClickListener(set ? this : null);
        }
        ImageView imgFavor = this.imgFavor;
        if (imgFavor != null) {
            imgFavor.setOnClickListener(set ? this : null);
        }
        RecyclerView chapterListView = this.chapterListView;
        if (chapterListView != null) {
            if (set) {
                chapterListView.addOnScrollListener(this.chapterListScrollListener);
            } else {
                chapterListView.removeOnScrollListener(this.chapterListScrollListener);
            }
        }
    }

    /**
     * Called from every onResume. In series mode the series loader is restarted, so the cover
     * strip is refreshed each time the page comes back; the posted task runs after the current
     * main-thread work.
     */
    private void initLoader() {
        if (this.bookInfoType == BookInfoType.SERIES_BOOKS) {
            this.mHandler.postDelayed(() -> startLoader(LOADER_ID_SERIES), 0L);
        }
    }

    /**
     * Single-book start-up, run once from onLayoutReady. It reads the stored book and closes the
     * page if there is none. It then sets the flags, builds the cover and title, starts all
     * loaders and finally asks the server for fresh data. Series mode skips this and goes through
     * the series loader instead.
     */
    private void initData() {
        if (this.bookInfoType != BookInfoType.SERIES_BOOKS) {
            this.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SeriesBookInfoFragmentV5.this.bookInfo = BookLogic.getInstance().getBookInfo(SeriesBookInfoFragmentV5.this.userId, SeriesBookInfoFragmentV5.this.bookId);
                    if (SeriesBookInfoFragmentV5.this.bookInfo == null) {
                        SeriesBookInfoFragmentV5.this.doClosePage();
                        return;
                    }
                    boolean isBookEnded = false;
                    SeriesBookInfoFragmentV5.this.isMonthly = SeriesBookInfoFragmentV5.this.bookInfo.getOrderType() == 1;
                    if (SeriesBookInfoFragmentV5.this.bookInfo.getHas_ar_images() != null) {
                        SeriesBookInfoFragmentV5.this.hasArImages = SeriesBookInfoFragmentV5.this.bookInfo.getHas_ar_images().equalsIgnoreCase("1");
                    } else {
                        SeriesBookInfoFragmentV5.this.hasArImages = false;
                    }
                    String endTimeStr = SeriesBookInfoFragmentV5.this.bookInfo.getBook_endTime();
                    if (endTimeStr != null && !endTimeStr.isEmpty()) {
                        try {
                            long endTime = Long.parseLong(endTimeStr) * 1000;
                            isBookEnded = endTime > 0 && endTime < System.currentTimeMillis();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (SeriesBookInfoFragmentV5.this.bookInfo.tts_audio_flag && SeriesBookInfoFragmentV5.this.isTTSEnabled && !isBookEnded) {
                        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                        if (!SeriesBookInfoFragmentV5.this.hasTtsAudioForBook(SeriesBookInfoFragmentV5.this.bookId)) {
                            long reqId = Request.generateRequestId(GetTtsAudioRequest.class, true);
                            final GetTtsAudioRequest request = new GetTtsAudioRequest(reqId, new GetTtsAudioRequestParam(sessionKey, SeriesBookInfoFragmentV5.this.bookId, "", "", ""));
                            CommunicationLogic.getInstance().RequestSetListener(request);
                            AsyncTask.execute(() -> {
                                try {
                                    request.executeHttp();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                        }
                    }
                    SeriesBookInfoFragmentV5.this.makeLaunchARBtnState();
                    SeriesBookInfoFragmentV5.this.hasPDFChapterCover = false;
                    SeriesBookInfoFragmentV5.this.hasPDFChapterCover = SeriesBookInfoFragmentV5.this.BookFormatIsPDF(SeriesBookInfoFragmentV5.this.bookInfo.getFormat());
                    SeriesBookInfoFragmentV5.this.chapterCursorAdapter.setHasPDFChapterCover(SeriesBookInfoFragmentV5.this.hasPDFChapterCover);
                    // With bookInfo now set, the single-cover pager can be created.
                    SeriesBookInfoFragmentV5.this.setUpBookCoverPager();
                    SeriesBookInfoFragmentV5.this.setUpBookTitle();
                    SeriesBookInfoFragmentV5.this.chapterCursorAdapter.setChapterLoading(true);
                    String book_ISBN = SeriesBookInfoFragmentV5.this.bookInfo.getBook_ISBN();
                    // Unlike bookInfoReceiver, this path always takes the follow state from the
                    // book's ISBN when it has one.
                    if (book_ISBN != null && !book_ISBN.isEmpty()) {
                        SeriesBookInfoFragmentV5.this.isbn = book_ISBN;
                        SeriesBookInfoFragmentV5.this.isSubscribedOld = SeriesBookInfoFragmentV5.this.isSubscribed = SeriesBookInfoFragmentV5.this.checkOrderBook();
                        SeriesBookInfoFragmentV5.this.makeSubscribeBtnState(SeriesBookInfoFragmentV5.this.isSubscribed ? BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                    }
                    SeriesBookInfoFragmentV5.this.updateDowanLoadReadUI(true);
                    // The chapter, guide and summary loaders are restarted. The download monitors
                    // produce real cursors only for the format this book has, as decided in
                    // onCreateLoader.
                    SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_CHAPTER);
                    SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_DL_PDF);
                    SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_DL_EPUB);
                    SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_DL_MEDIA);
                    SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_GUIDE);
                    SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_SUMMARY);
                    // The server sync goes last; bookInfoReceiver reloads the book and the chapter
                    // list when the reply with this ticket arrives.
                    SeriesBookInfoFragmentV5.this.updateBookInfo();
                    KBFacebookSDK.getInstance().sharePhoto(SeriesBookInfoFragmentV5.this.requireActivity(), SeriesBookInfoFragmentV5.this.shareButton, SeriesBookInfoFragmentV5.this.bookInfo.getBook_cover_huge());
                }
            }, 0L);
        }
    }

    /**
     * Starts a server sync that also records a book visit, and keeps its ticket for
     * bookInfoReceiver.
     */
    private void updateBookInfo() {
        this.bookInfoTicketId = syncBookInfo(this.bookId, true, true);
    }

    /**
     * Registers or unregisters the three ticketed receivers with CommunicationsManager, filtered
     * by request type name. init registers them and onDestroy unregisters them.
     */
    private void setBroadcastReceiver(boolean set) {
        if (set) {
            IntentFilter filter = new IntentFilter(RequestType.GET_BOOK_INFO.toString());
            CommunicationsManager.getInstance().registerReceiver(this.bookInfoReceiver, filter);
            IntentFilter filter2 = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
            CommunicationsManager.getInstance().registerReceiver(this.delSubscribeReceiver, filter2);
            IntentFilter filter3 = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
            CommunicationsManager.getInstance().registerReceiver(this.addSubscribeReceiver, filter3);
            return;
        }
        CommunicationsManager.getInstance().unRegisterReceiver(this.bookInfoReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(this.delSubscribeReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(this.addSubscribeReceiver);
    }

    /**
     * Loads the book now in bookId and refreshes the page, running on the executor thread. The
     * token captured at the start is compared with curBookIdentify at each stage. If the user
     * switches books meanwhile, the later stages do nothing for the old book.
     */
    private void updateCurrentBookInfo() {
        final String tempName = this.curBookIdentify;
        Runnable getBookDataTask = new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached while the task waited in the queue.
                if (!SeriesBookInfoFragmentV5.this.isAdded()) {
                    return;
                }
                // Database reads and the TTS request happen here, off the main thread. Only the
                // field and view updates are posted back through mHandler.
                if (tempName.equalsIgnoreCase(SeriesBookInfoFragmentV5.this.curBookIdentify)) {
                    boolean isBookEnded = false;
                    final BookInfo loadedInfo = BookLogic.getInstance().getBookInfo(SeriesBookInfoFragmentV5.this.userId, SeriesBookInfoFragmentV5.this.bookId);
                    // The fields are set on the main thread. A book with a non-zero summary flag
                    // triggers a summary fetch and refreshes the tabs; otherwise both tabs are
                    // hidden.
                    SeriesBookInfoFragmentV5.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SeriesBookInfoFragmentV5.this.bookInfo = loadedInfo;
                            SeriesBookInfoFragmentV5.this.isMonthly = loadedInfo.getOrderType() == 1;
                            SeriesBookInfoFragmentV5.this.hasSummary = loadedInfo.getSummary_flag();
                            if (loadedInfo.getHas_ar_images() != null) {
                                SeriesBookInfoFragmentV5.this.hasArImages = loadedInfo.getHas_ar_images().equalsIgnoreCase("1");
                            } else {
                                SeriesBookInfoFragmentV5.this.hasArImages = false;
                            }
                            if (SeriesBookInfoFragmentV5.this.hasSummary != 0) {
                                SyncDataLogic.getInstance().getSummary(SeriesBookInfoFragmentV5.this.bookId);
                                SeriesBookInfoFragmentV5.this.refreshSummaryButtons();
                                return;
                            }
                            SeriesBookInfoFragmentV5.this.guideBtn.setVisibility(View.GONE);
                            SeriesBookInfoFragmentV5.this.summaryBtn.setVisibility(View.GONE);
                        }
                    });
                    // Same end-time rule as in bookInfoReceiver, computed on the worker from
                    // loadedInfo.
                    String endTimeStr = loadedInfo.getBook_endTime();
                    if (endTimeStr != null && !endTimeStr.isEmpty()) {
                        try {
                            long endTime = Long.parseLong(endTimeStr) * 1000;
                            isBookEnded = endTime > 0 && endTime < System.currentTimeMillis();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (loadedInfo.tts_audio_flag && SeriesBookInfoFragmentV5.this.isTTSEnabled && !isBookEnded) {
                        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                        if (!SeriesBookInfoFragmentV5.this.hasTtsAudioForBook(SeriesBookInfoFragmentV5.this.bookId)) {
                            long reqId = Request.generateRequestId(GetTtsAudioRequest.class, true);
                            final GetTtsAudioRequest request = new GetTtsAudioRequest(reqId, new GetTtsAudioRequestParam(sessionKey, SeriesBookInfoFragmentV5.this.bookId, "", "", ""));
                            CommunicationLogic.getInstance().RequestSetListener(request);
                            AsyncTask.execute(() -> {
                                try {
                                    request.executeHttp();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                        }
                    }
                }
                // The server sync is skipped if another book has been selected since the task
                // started.
                if (tempName.equalsIgnoreCase(SeriesBookInfoFragmentV5.this.curBookIdentify)) {
                    SeriesBookInfoFragmentV5.this.updateBookInfo();
                }
                // This task runs after the field update posted above, because both go through the
                // same main-thread handler in order.
                SeriesBookInfoFragmentV5.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!SeriesBookInfoFragmentV5.this.isAdded()) {
                            return;
                        }
                        // The AR icon is refreshed even when the token no longer matches.
                        SeriesBookInfoFragmentV5.this.makeLaunchARBtnState();
                        if (tempName.equalsIgnoreCase(SeriesBookInfoFragmentV5.this.curBookIdentify)) {
                            SeriesBookInfoFragmentV5.this.setUpBookTitle();
                            SeriesBookInfoFragmentV5.this.hasPDFChapterCover = false;
                            SeriesBookInfoFragmentV5.this.hasPDFChapterCover = SeriesBookInfoFragmentV5.this.BookFormatIsPDF(SeriesBookInfoFragmentV5.this.bookInfo.getFormat());
                            SeriesBookInfoFragmentV5.this.chapterCursorAdapter.setHasPDFChapterCover(SeriesBookInfoFragmentV5.this.hasPDFChapterCover);
                            SeriesBookInfoFragmentV5.this.chapterCursorAdapter.setChapterLoading(true);
                            // Switching books returns the page to the catalog tab.
                            SeriesBookInfoFragmentV5.this.catalogBtn.performClick();
                            SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_CHAPTER);
                            SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_DL_PDF);
                            SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_DL_EPUB);
                            SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_DL_MEDIA);
                            SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_GUIDE);
                            SeriesBookInfoFragmentV5.this.startLoader(LOADER_ID_MONITOR_SUMMARY);
                            // The follow baseline is reset for each newly shown book.
                            // setSubscribeBeforeExit then compares against the state the current
                            // book had when it loaded.
                            SeriesBookInfoFragmentV5.this.isSubscribed = SeriesBookInfoFragmentV5.this.checkOrderBook();
                            SeriesBookInfoFragmentV5.this.isSubscribedOld = SeriesBookInfoFragmentV5.this.isSubscribed;
                            SeriesBookInfoFragmentV5.this.makeSubscribeBtnState(SeriesBookInfoFragmentV5.this.isSubscribed ? BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                            SeriesBookInfoFragmentV5.this.updateDowanLoadReadUI(true);
                            // The scroll flag is cleared only here, so the description and
                            // favorite actions stay blocked until the new book's data is in place.
                            SeriesBookInfoFragmentV5.this.isCoverScrollDataChanging = false;
                            KBFacebookSDK.getInstance().sharePhoto(SeriesBookInfoFragmentV5.this.requireActivity(), SeriesBookInfoFragmentV5.this.shareButton, SeriesBookInfoFragmentV5.this.bookInfo.getBook_cover_huge());
                        }
                    }
                });
            }
        };
        // Queued behind any earlier load, since the executor has one thread.
        this.executor.submit(getBookDataTask);
    }

    /**
     * In series mode the toolbar title is the series name and the subtitle is the book name at the
     * pager's current position; missing values show as empty text. A single book shows only its
     * name.
     */
    private void setUpBookTitle() {
        if (this.bookInfoType == BookInfoType.SERIES_BOOKS) {
            int position = this.bookCoverViewPager.getCurrentPosition();
            String isbnName = this.bookCoverCursorAdapter.getISBNName(position);
            String bookName = this.bookCoverCursorAdapter.getBookName(position);
            if (isbnName != null && !isbnName.isEmpty()) {
                this.bookTitle.setText(isbnName);
            } else {
                this.bookTitle.setText("");
            }
            if (bookName != null && !bookName.isEmpty()) {
                this.bookName.setText(bookName);
                return;
            } else {
                this.bookName.setText("");
                return;
            }
        }
        this.bookTitle.setText("");
        this.bookName.setText(this.bookInfo.getBook_name());
    }

    /**
     * restartLoader queries again with the current bookId even when the loader exists, while
     * initLoader reuses an existing loader. That is why callers destroy the download monitors
     * before switching books. Failures are only printed.
     */
    private void startLoader(int loaderId) {
        switch (loaderId) {
            case LOADER_ID_SERIES:
                try {
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_SERIES, null, this);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case LOADER_ID_MONITOR_CHAPTER:
                try {
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_MONITOR_CHAPTER, null, this);
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            case LOADER_ID_MONITOR_DL_PDF:
                try {
                    LoaderManager.getInstance(this).initLoader(LOADER_ID_MONITOR_DL_PDF, null, this);
                    return;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    return;
                }
            case LOADER_ID_MONITOR_DL_EPUB:
                try {
                    LoaderManager.getInstance(this).initLoader(LOADER_ID_MONITOR_DL_EPUB, null, this);
                    return;
                } catch (Exception e4) {
                    e4.printStackTrace();
                    return;
                }
            case LOADER_ID_MONITOR_DL_MEDIA:
                try {
                    LoaderManager.getInstance(this).initLoader(LOADER_ID_MONITOR_DL_MEDIA, null, this);
                    return;
                } catch (Exception e5) {
                    e5.printStackTrace();
                    return;
                }
            case LOADER_ID_MONITOR_GUIDE:
                try {
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_MONITOR_GUIDE, null, this);
                    return;
                } catch (Exception e6) {
                    e6.printStackTrace();
                    return;
                }
            case LOADER_ID_MONITOR_SUMMARY:
                try {
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_MONITOR_SUMMARY, null, this);
                    return;
                } catch (Exception e7) {
                    e7.printStackTrace();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Builds the loader for an ID from the current fields. When no loader applies, such as a
     * download monitor for a format the book does not have, a CursorLoader on an empty content URI
     * is returned so the caller still gets a loader. Every loader is throttled to deliver at most
     * once per 100 ms; the cast assumes each returned loader is a CursorLoader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> emptyLoader = new CursorLoader(requireActivity(), Uri.parse("content://empty"), null, null, null, null);
        Loader<Cursor> loader = null;
        if (id == LOADER_ID_SERIES) {
            // The series query is filled differently by package kind. For a fiction package
            // categoryId goes into the third argument, for an extra category both category
            // arguments are "-1", and otherwise it goes into the second argument.
            if (isFictionPkg(this.pkgId)) {
                loader = BookShelfLogic.getInstance().getCloudSeriesLoader(this.isbn, "-1", this.categoryId, this.pkgId, this.is18X, false);
            } else if (BookLogic.isExtraCategoryId(this.categoryId)) {
                loader = BookShelfLogic.getInstance().getCloudSeriesLoader(this.isbn, "-1", "-1", this.pkgId, this.is18X, false);
            } else {
                loader = BookShelfLogic.getInstance().getCloudSeriesLoader(this.isbn, this.categoryId, "-1", this.pkgId, this.is18X, false);
            }
        } else if (id == LOADER_ID_MONITOR_CHAPTER) {
            // The special reader flag "1" is passed to the catalog query and later to the chapter
            // adapter.
            boolean isSpecialReader = this.bookInfo.getSpecial_reader().equals("1");
            loader = BookLogic.getInstance().getMonitorBookInfoCatalogByMaskCursorLoader(getActivity(), this.bookId, true, isSpecialReader, true, isSpecialReader);
        } else if (id == LOADER_ID_MONITOR_DL_EPUB) {
            if (BookFormatIsEPUB(this.bookInfo)) {
                loader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), this.bookId);
            }
        } else if (id == LOADER_ID_MONITOR_DL_MEDIA) {
            if (this.bookInfo.isMultiMedia()) {
                loader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), this.bookId);
            }
        } else if (id == LOADER_ID_MONITOR_DL_PDF) {
            if (BookFormatIsPDF(this.bookInfo.getFormat())) {
                loader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), this.bookId);
            }
        } else if (id == LOADER_ID_MONITOR_GUIDE) {
            loader = BookLogic.getInstance().getMonitorBookGuideCursorLoader(getActivity(), this.userId, this.bookId);
        } else if (id == LOADER_ID_MONITOR_SUMMARY) {
            loader = BookLogic.getInstance().getMonitorBookSummaryCursorLoader(getActivity(), this.userId, this.bookId);
        }
        if (loader == null) {
            loader = emptyLoader;
        }
        ((CursorLoader) loader).setUpdateThrottle(100L);
        return loader;
    }

    /**
     * Routes each finished cursor to its list. Series results set the current book once and may
     * schedule the jump to the requested book. Chapter, guide and summary results fill their
     * adapters, and download monitor results refresh the download/read button.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_SERIES:
                if (data != null && !data.isClosed()) {
                    // Computed before the swap, because findSpecifiedBook moves the cursor and
                    // then rewinds it to the first row.
                    final int position = findSpecifiedBook(data);
                    this.bookCoverCursorAdapter.swapCursor(data);
                    // Only the first delivery picks the current book, taken from the pager's
                    // current position, which is 0 on first load.
                    if (data.getCount() != 0 && data.moveToPosition(this.bookCoverViewPager.getCurrentPosition()) && !this.isFirstTimeGetCurrentBookInfo) {
                        this.isFirstTimeGetCurrentBookInfo = true;
                        this.bookId = data.getString(data.getColumnIndexOrThrow("bookId"));
                        // The open event is logged again with the id taken from the cursor.
                        String gaCategory = this.activityV5.ga_category;
                        if (gaCategory != null && !gaCategory.isEmpty() && this.bookId != null && !this.bookId.isEmpty()) {
                            this.activityV5.ga_action = getString(R.string.action_open);
                            this.activityV5.ga_label = getString(R.string.label_book_info) + "_" + this.bookId;
                            HBApplication.setFirebaseLogEvent(this.activityV5.ga_category, this.activityV5.ga_action, this.activityV5.ga_label, "");
                        }
                        this.curBookIdentify = System.currentTimeMillis() + this.bookId;
                        // A position of 0 or -1 means the requested book is first or the series
                        // has at most one book, so it loads now. A larger position is loaded by
                        // the delayed jump below.
                        if (position <= 0) {
                            updateCurrentBookInfo();
                        }
                    }
                    // Jumps once to the requested book after 500 ms. Like a manual swipe, it
                    // restores bookId from oriBookId, closes the popups, destroys the download
                    // monitors and loads the book.
                    if (position > 0 && position != this.bookCoverViewPager.getCurrentPosition() && !this.isScrollToSpecifiedItem) {
                        this.mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (SeriesBookInfoFragmentV5.this.isAdded() && !SeriesBookInfoFragmentV5.this.isDetached()) {
                                    SeriesBookInfoFragmentV5.this.isScrollToSpecifiedItem = true;
                                    SeriesBookInfoFragmentV5.this.bookCoverViewPager.scrollToPosition(position);
                                    SeriesBookInfoFragmentV5.this.chapterCursorAdapter.swapCursor(null);
                                    SeriesBookInfoFragmentV5.this.bookId = SeriesBookInfoFragmentV5.this.oriBookId;
                                    SeriesBookInfoFragmentV5.this.curBookIdentify = System.currentTimeMillis() + SeriesBookInfoFragmentV5.this.bookId;
                                    if (SeriesBookInfoFragmentV5.this.SubscribeMessage != null && SeriesBookInfoFragmentV5.this.SubscribeMessage.isShowing()) {
                                        SeriesBookInfoFragmentV5.this.SubscribeMessage.dismiss();
                                    }
                                    if (SeriesBookInfoFragmentV5.this.BookFormatWindow != null && SeriesBookInfoFragmentV5.this.BookFormatWindow.isShowing()) {
                                        SeriesBookInfoFragmentV5.this.BookFormatWindow.dismiss();
                                        SeriesBookInfoFragmentV5.this.makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
                                    }
                                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_EPUB);
                                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_MEDIA);
                                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_PDF);
                                    SeriesBookInfoFragmentV5.this.updateCurrentBookInfo();
                                }
                            }
                        }, 500L);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
            case LOADER_ID_MONITOR_CHAPTER:
                if (this.chapterCursorAdapter != null) {
                    // The adapter gets the book details before the new cursor. The loading state
                    // is cleared only when rows arrive, so an empty catalog keeps the loading
                    // indicator until a later delivery or a sync error.
                    this.chapterCursorAdapter.updateBookInfo(this.userId, this.bookInfo.getBook_id(), this.bookInfo.getSpecial_reader().equals("1"));
                    if (data == null || data.isClosed()) {
                        return;
                    }
                    if (data.getCount() > 0) {
                        this.chapterCursorAdapter.setChapterLoading(false);
                    }
                    this.chapterCursorAdapter.swapCursor(data);
                    return;
                }
                return;
            // A PDF download change also asks for a book sync, then continues into the shared
            // handling below. syncBookInfo ignores the request if a sync for this id is in flight.
            case LOADER_ID_MONITOR_DL_PDF:
                syncBookInfo(this.bookId, true);
            case LOADER_ID_MONITOR_DL_EPUB:
            case LOADER_ID_MONITOR_DL_MEDIA:
                // The stored book is read again only when the cursor has a download state column;
                // the button is then updated without closing an open format menu.
                if (data != null && data.moveToFirst() && data.getColumnIndex("downloadState") > -1) {
                    this.bookInfo = BookLogic.getInstance().getBookInfo(this.userId, this.bookId);
                    updateDowanLoadReadUI(false);
                }
                // For a single book the cover adapter is told once the book is downloaded.
                if (checkDownloadState(this.bookInfo) == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED && this.bookInfoType == BookInfoType.SINGLE_BOOK && this.bookCoverDataAdapter != null) {
                    this.bookCoverDataAdapter.notifyBookIsDownloaded(true);
                    return;
                }
                return;
            case LOADER_ID_MONITOR_GUIDE:
                // Only the first guide row is shown.
                if (data != null && data.getCount() > 0 && data.moveToFirst()) {
                    List<SummaryData> list = new ArrayList<>();
                    int type = data.getInt(data.getColumnIndexOrThrow("type"));
                    String noticeNo = data.getString(data.getColumnIndexOrThrow("chapter_no"));
                    String noticeTitle = data.getString(data.getColumnIndexOrThrow("title"));
                    String noticeContent = data.getString(data.getColumnIndexOrThrow("content"));
                    list.add(new SummaryData(type, noticeNo, noticeTitle, noticeContent));
                    this.guideRecyclerViewAdapter.setData(list);
                    return;
                }
                return;
            case LOADER_ID_MONITOR_SUMMARY:
                // All summary rows are collected, and a row that fails to read is skipped. An
                // empty result leaves the list as it was; the cover-switch path clears it
                // beforehand.
                List<SummaryData> summaryList = new ArrayList<>();
                if (data != null && data.getCount() > 0) {
                    if (data.moveToFirst()) {
                        do {
                            try {
                                int type2 = data.getInt(data.getColumnIndexOrThrow("type"));
                                String noticeNo2 = data.getString(data.getColumnIndexOrThrow("chapter_no"));
                                String noticeTitle2 = data.getString(data.getColumnIndexOrThrow("title"));
                                String noticeContent2 = data.getString(data.getColumnIndexOrThrow("content"));
                                summaryList.add(new SummaryData(type2, noticeNo2, noticeTitle2, noticeContent2));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } while (data.moveToNext());
                    }
                    // With numeric chapter numbers "10", "2" and "1", the list becomes 1, 2, 10
                    // rather than the text order 1, 10, 2.
                    if (summaryList.size() > 1) {
                        // Numeric chapter order, falling back to text order for non-numeric chapter numbers.
                        summaryList.sort((o1, o2) -> {
                            try {
                                return Integer.compare(Integer.parseInt(o1.getChapter_no()), Integer.parseInt(o2.getChapter_no()));
                            } catch (NumberFormatException e2) {
                                return o1.getChapter_no().compareTo(o2.getChapter_no());
                            }
                        });
                    }
                    this.summaryListCursorAdapter.setData(summaryList, this.bookId);
                    return;
                }
                return;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the cursors held by adapters when a loader is reset. The download monitors keep
        // no cursor here, so they need nothing.
        switch (loader.getId()) {
            case LOADER_ID_SERIES:
                if (this.bookCoverCursorAdapter != null) {
                    this.bookCoverCursorAdapter.swapCursor(null);
                    return;
                }
                return;
            default:
                return;
            case LOADER_ID_MONITOR_CHAPTER:
                if (this.chapterCursorAdapter != null) {
                    this.chapterCursorAdapter.swapCursor(null);
                    return;
                }
                return;
            case LOADER_ID_MONITOR_GUIDE:
                if (this.guideRecyclerViewAdapter != null) {
                    this.guideRecyclerViewAdapter.setData(null);
                    return;
                }
                return;
            case LOADER_ID_MONITOR_SUMMARY:
                if (this.summaryListCursorAdapter != null) {
                    this.summaryListCursorAdapter.setData(null, "");
                    return;
                }
                return;
        }
    }

    /**
     * Position of the originally requested book in the series cursor; -1 when the series holds at most one book.
     */
    private int findSpecifiedBook(Cursor cursor) {
        // A match on the first row gives 0. With no match the loop stops at the last row, so an id
        // that is not in the series yields the last index: for rows A, B, C, "B" gives 1 and "Z"
        // gives 2.
        cursor.moveToFirst();
        if (cursor.getCount() <= 1) {
            return -1;
        }
        int position = 0;
        while (!cursor.getString(cursor.getColumnIndexOrThrow("bookId")).equalsIgnoreCase(this.oriBookId)) {
            if (!cursor.moveToNext()) {
                break;
            }
            position++;
        }
        // The cursor is rewound so the adapter later reads it from the start.
        cursor.moveToFirst();
        return position;
    }

    /**
     * Stops the series and chapter loaders; the other loaders keep running.
     */
    public void destroyLodaer() {
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_SERIES);
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_MONITOR_CHAPTER);
    }

    /**
     * Undoes the registrations made in onAttach.
     */
    @Override
    public void onDetach() {
        LogUtil.d("###", "onDetach");
        BusProvider.getInstance().unregister(this.mEventBusHandler);
        LocalBroadcastManager.getInstance(HBApplication.getInstance()).unregisterReceiver(this.sttsStateReceiver);
        LocalBroadcastManager.getInstance(HBApplication.getInstance()).unregisterReceiver(this.positionReceiver);
        LocalBroadcastManager.getInstance(HBApplication.getInstance()).unregisterReceiver(this.powerDataReceiver);
        super.onDetach();
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones. The listeners and broadcast
     * receivers registered in init are removed after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        LogUtil.d("###", "onDestroy");
        ExecutorService executor = this.executor;
        if (executor != null) {
            executor.shutdownNow();
        }
        super.onDestroy();
        setUpListener(false);
        setBroadcastReceiver(false);
    }

    /**
     * Whether the local store has an order for the current ISBN; this is the source of the follow
     * state.
     */
    protected boolean checkOrderBook() {
        return BookLogic.getInstance().checkBooOrder(this.isbn);
    }

    /**
     * Returns the formatted publish date or an empty string. The provider's time is preferred over
     * the book's own time. Both are in seconds, so "86400" becomes 86400000 ms before it is
     * formatted as year-month-day. An empty or zero time, or any extended info entry with its show
     * flag off, gives an empty string.
     */
    private String checkPublishDateStr() {
        String publishTimeString = this.bookInfo.getBook_publistTime();
        String cpPublishTimeString = this.bookInfo.getCp_publistTime();
        long publishTime = 0;
        try {
            if (cpPublishTimeString != null && !cpPublishTimeString.isEmpty()) {
                publishTime = Long.parseLong(cpPublishTimeString) * 1000;
            } else if (publishTimeString != null && !publishTimeString.isEmpty()) {
                publishTime = Long.parseLong(publishTimeString) * 1000;
            }
        } catch (Exception e) {
            if (publishTimeString != null && !publishTimeString.isEmpty()) {
                publishTime = Long.parseLong(publishTimeString) * 1000;
            }
        }
        if (publishTime < 1) {
            return "";
        }
        try {
            String publishDate = StringUtil.getStrTime(publishTime, "yyyy-MM-dd");
            boolean isShowPublishDate = this.bookInfo.getShowPublishTime();
            for (BookInfo.ExtendInfo info : this.bookInfo.getExtendInfoList()) {
                if (!info.isShowPublishTime()) {
                    isShowPublishDate = false;
                    break;
                }
            }
            if (!isShowPublishDate) {
                return "";
            }
            return publishDate;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return "";
    }

    private String checkCategoryStr() {
        return "";
    }

    private void getMultiBookFormat() {
    }

    /**
     * Counts as ePub only when the format is one of the three ePub codes and the book is not
     * multimedia; a multimedia book with an ePub code falls to the media case.
     */
    private boolean BookFormatIsEPUB(BookInfo bookInfo) {
        int type = bookInfo.getFormat();
        return (type == BookDBManager.BOOK_FORMAT_EPUB || type == BookDBManager.BOOK_FORMAT_EPUB_FIX || type == BookDBManager.BOOK_FORMAT_EPUB_REFLOW) && !bookInfo.isMultiMedia();
    }

    /**
     * Label for the description panel: ePub, PDF, or a media label for everything else.
     */
    private String checkFormatStr() {
        if (BookFormatIsEPUB(this.bookInfo)) {
            return "ePub";
        }
        if (BookFormatIsPDF(this.bookInfo.getFormat())) {
            return "PDF";
        }
        return "影音";
    }

    private void updateOtherBookInfo() {
    }

    /**
     * Pops the description fragment off the child back stack and hides the dimmed area. Called
     * when no description is open, it only hides the area.
     */
    private void closeDescription() {
        SeriesBookInfoDescriptionFragmentV5 descriptionFragment = this.DescriptionFragment;
        if (descriptionFragment != null) {
            // The "description" entry itself is popped too.
            getChildFragmentManager().popBackStack("description", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            this.DescriptionFragment = null;
        }
        this.descriptionOutContainer.setVisibility(View.GONE);
    }

    /**
     * Opens the description panel and returns whether it did. If a description fragment already
     * exists or bookInfo is missing, it shows a loading toast instead. Description text that is
     * null or contains "null" is treated as not yet synced: a sync starts when the network is up
     * and the same toast is shown.
     */
    private boolean openDescription() {
        if (this.DescriptionFragment != null || this.bookInfo == null) {
            Toast.makeText(getActivity(), "書籍資料載入中", Toast.LENGTH_SHORT).show();
            return false;
        }
        String detailDescription = BookDBManager.getInst().getBookDetailDescription(this.bookId);
        String category = BookDBManager.getInst().getBookCategorys(this.bookId, this.bookInfo.getBookPackageId(), BookShelfLogic.isFictionPkg(this.bookInfo.getBookPackageId()));
        if (detailDescription != null && !detailDescription.contains("null")) {
            this.descriptionOutContainer.setVisibility(View.VISIBLE);
            Bundle bundle = new Bundle();
            bundle.putString("bookId", this.bookId);
            bundle.putString("bookName", this.bookInfo.getBook_name());
            bundle.putString("bookAuthor", this.bookInfo.getBook_author());
            bundle.putString("bookPublisher", this.bookInfo.getBook_cp());
            bundle.putString("bookFormat", checkFormatStr());
            bundle.putString("bookPublishDate", checkPublishDateStr());
            bundle.putString("bookCategory", category);
            bundle.putString("filesize", this.bookInfo.getFileSize());
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            this.DescriptionFragment = new SeriesBookInfoDescriptionFragmentV5();
            this.DescriptionFragment.setArguments(bundle);
            fragmentTransaction.add(R.id.description_in_container, this.DescriptionFragment);
            fragmentTransaction.addToBackStack("description");
            fragmentTransaction.commit();
            return true;
        }
        if (SystemManager.checkNetWorkState(getActivity())) {
            syncBookInfo(this.bookId, true);
        }
        Toast.makeText(getActivity(), "書籍資料載入中", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Shows a message popup anchored to the description button, replacing one that is already
     * showing, and closes it after 3 seconds.
     */
    private void openSubscribeMessage(String messageString) {
        SeriesBookInfoSubscribeMessageViewV5 subscribeMessage = this.SubscribeMessage;
        if (subscribeMessage != null && subscribeMessage.isShowing()) {
            this.SubscribeMessage.dismiss();
        }
        subscribeMessage = this.SubscribeMessage;
        if (subscribeMessage != null) {
            subscribeMessage.show(this.descriptionBtnContainer, messageString);
        }
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SeriesBookInfoFragmentV5.this.SubscribeMessage != null && SeriesBookInfoFragmentV5.this.SubscribeMessage.isShowing()) {
                    SeriesBookInfoFragmentV5.this.SubscribeMessage.dismiss();
                }
            }
        }, 3000L);
    }

    /**
     * Toggles the format menu. Each of the three formats starts as unavailable with size "0". Only
     * the book's own format is then marked available, with its file size and download state,
     * before the menu is shown and the button selected.
     */
    private void openBookFormatMenu() {
        SeriesBookInfoFormatViewV5 bookFormatWindow = this.BookFormatWindow;
        if (bookFormatWindow != null) {
            if (bookFormatWindow.isShowing()) {
                this.BookFormatWindow.dismiss();
                makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
                return;
            }
            SeriesBookInfoFormatViewV5.FormatState formatState_pdf = new SeriesBookInfoFormatViewV5.FormatState(SeriesBookInfoFormatViewV5.FormatState.FILE_FORMAT.PDF, SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE, "0", false);
            SeriesBookInfoFormatViewV5.FormatState formatState_epub = new SeriesBookInfoFormatViewV5.FormatState(SeriesBookInfoFormatViewV5.FormatState.FILE_FORMAT.EPUB, SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE, "0", false);
            SeriesBookInfoFormatViewV5.FormatState formatState_media = new SeriesBookInfoFormatViewV5.FormatState(SeriesBookInfoFormatViewV5.FormatState.FILE_FORMAT.MEDIA, SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE, "0", false);
            if (BookFormatIsPDF(this.bookInfo.getFormat())) {
                formatState_pdf.update(true).update(this.bookInfo.getFileSize()).update(checkDownloadState(this.bookInfo));
            } else if (BookFormatIsEPUB(this.bookInfo)) {
                formatState_epub.update(true).update(this.bookInfo.getFileSize()).update(checkDownloadState(this.bookInfo));
            } else {
                formatState_media.update(true).update(this.bookInfo.getFileSize()).update(checkDownloadState(this.bookInfo));
            }
            boolean isSingleBook = this.bookInfoType == BookInfoType.SINGLE_BOOK;
            this.BookFormatWindow.show(this.downloadReadBtnContainer, isSingleBook, formatState_pdf, formatState_epub, formatState_media);
            makeDownloadReadBtnState(BTN_STATE_OP.SET_SELECT, BTN_READ_TEXT_OP.NONE);
        }
    }

    /**
     * Refreshes the download/read button, and the format menu if one exists, from bookInfo. With
     * dimissMenu true, an open menu is closed and the button unselected. With false, the selected
     * state is kept and only the text and icon change; for example, a finished download switches
     * the text to read.
     */
    private void updateDowanLoadReadUI(boolean dimissMenu) {
        SeriesBookInfoFormatViewV5 bookFormatWindow = this.BookFormatWindow;
        if (bookFormatWindow != null) {
            if (bookFormatWindow.isShowing() && dimissMenu) {
                this.BookFormatWindow.dismiss();
                makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
            }
            updateDowanLoadReadPopup(this.bookInfo);
        }
        if (checkDownloadState(this.bookInfo) == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED) {
            makeDownloadReadBtnState(dimissMenu ? BTN_STATE_OP.SET_NOT_SELECT : BTN_STATE_OP.CHECK, BTN_READ_TEXT_OP.SET_READ);
        } else if (checkDownloadState(this.bookInfo) == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING) {
            makeDownloadReadBtnState(dimissMenu ? BTN_STATE_OP.SET_NOT_SELECT : BTN_STATE_OP.CHECK, BTN_READ_TEXT_OP.SET_DOWNLOADING);
        } else {
            makeDownloadReadBtnState(dimissMenu ? BTN_STATE_OP.SET_NOT_SELECT : BTN_STATE_OP.CHECK, BTN_READ_TEXT_OP.SET_DOWNLOAD);
        }
    }

    /**
     * Pushes the book's current format, download state and size into the format menu. Multimedia
     * is tested first, then ePub, and any other book is shown as PDF.
     */
    private void updateDowanLoadReadPopup(BookInfo bookinfo) {
        SeriesBookInfoFormatViewV5.FormatState.FILE_FORMAT format;
        if (bookinfo.isMultiMedia()) {
            format = SeriesBookInfoFormatViewV5.FormatState.FILE_FORMAT.MEDIA;
        } else if (BookFormatIsEPUB(bookinfo)) {
            format = SeriesBookInfoFormatViewV5.FormatState.FILE_FORMAT.EPUB;
        } else {
            format = SeriesBookInfoFormatViewV5.FormatState.FILE_FORMAT.PDF;
        }
        SeriesBookInfoFormatViewV5.FormatState formatState = new SeriesBookInfoFormatViewV5.FormatState(format, checkDownloadState(bookinfo), bookinfo.getFileSize(), true);
        this.BookFormatWindow.updateFormat(formatState);
    }

    /**
     * The three results decide the menu action in doClickFormatItemEvent and the button text in
     * updateDowanLoadReadUI.
     */
    public SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE checkDownloadState(BookInfo bookInfo) {
        // A waiting download counts as downloading only when the download type is non-zero.
        // Extracting and downloading always count as downloading, and everything else counts as
        // not downloaded.
        if (bookInfo.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED) {
            return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED;
        }
        if (bookInfo.getDownloadType() != 0 && bookInfo.getDownloadState() == BookDBManager.DOWNLOAD_STATE_WAIT_FOR_DOWNLOAD) {
            return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
        }
        if (bookInfo.getDownloadState() == BookDBManager.DOWNLOAD_STATE_DOWNLOADING || bookInfo.getDownloadState() == BookDBManager.DOWNLOAD_STATE_EXTRACT) {
            return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
        }
        return SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE;
    }

    /**
     * Sets or clears the description button's selected state and returns the state it had before.
     */
    private boolean makeDescriptionBtnState(BTN_STATE_OP state) {
        boolean isPushed = this.descriptionBtnContainer.isSelected();
        if (state != BTN_STATE_OP.CHECK) {
            this.descriptionBtnContainer.setSelected(state == BTN_STATE_OP.SET_SELECT);
        }
        return isPushed;
    }

    /**
     * The follow icon has separate images for e-paper mode.
     */
    private void makeSubscribeBtnState(BTN_STATE_OP state) {
        if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
            this.imgFavor.setImageResource(state == BTN_STATE_OP.SET_SELECT ? R.drawable.icon_favor_e : R.drawable.icon_unfavor_e);
        } else {
            this.imgFavor.setImageResource(state == BTN_STATE_OP.SET_SELECT ? R.drawable.icon_favor : R.drawable.icon_unfavor);
        }
    }

    /**
     * Shows one icon for books with AR images and another for the rest.
     */
    private void makeLaunchARBtnState() {
        this.imgLaunchAR.setImageResource(this.hasArImages ? R.drawable.icon_3dcover : R.drawable.icon_3dbook);
    }

    /**
     * Updates the download/read button's selected state and, unless textState is NONE, its text
     * and icon. Returns the selected state it had before.
     */
    private boolean makeDownloadReadBtnState(BTN_STATE_OP state, BTN_READ_TEXT_OP textState) {
        boolean isPushed = this.downloadReadBtnContainer.isSelected();
        if (state != BTN_STATE_OP.CHECK) {
            this.downloadReadBtnContainer.setSelected(state == BTN_STATE_OP.SET_SELECT);
        }
        if (textState != BTN_READ_TEXT_OP.NONE) {
            switch (textState) {
                case SET_DOWNLOAD:
                    this.downloadReadBtn.setText(getResources().getString(R.string.series_bookinfo_btn_dr_download));
                    this.imgDownloadRead.setImageResource(R.drawable.bookmenu_dwload);
                    break;
                case SET_DOWNLOADING:
                    this.downloadReadBtn.setText(getResources().getString(R.string.series_bookinfo_btn_downloading));
                    this.imgDownloadRead.setImageResource(R.drawable.bookmenu_dwload);
                    break;
                case SET_READ:
                    this.downloadReadBtn.setText(getResources().getString(R.string.series_bookinfo_btn_dr_read));
                    this.imgDownloadRead.setImageResource(R.drawable.bookmenu_read);
                    break;
            }
        }
        return isPushed;
    }

    /**
     * Flags the main activity when the follow state changed on this page.
     */
    public void setSubscribeBeforeExit() {
        if (this.isSubscribed != this.isSubscribedOld) {
            MainActivityV5.hasSubscribeOperation = true;
        }
    }

    /**
     * Closes the description, message and format popups and flags a follow change. It then leaves
     * through the activity's back handling.
     */
    private void doClosePage() {
        RelativeLayout descriptionOutContainer = this.descriptionOutContainer;
        if (descriptionOutContainer != null && descriptionOutContainer.getVisibility() != View.GONE) {
            closeDescription();
            makeDescriptionBtnState(BTN_STATE_OP.SET_NOT_SELECT);
        }
        SeriesBookInfoSubscribeMessageViewV5 subscribeMessage = this.SubscribeMessage;
        if (subscribeMessage != null && subscribeMessage.isShowing()) {
            this.SubscribeMessage.dismiss();
        }
        SeriesBookInfoFormatViewV5 bookFormatWindow = this.BookFormatWindow;
        if (bookFormatWindow != null && bookFormatWindow.isShowing()) {
            this.BookFormatWindow.dismiss();
            makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
        }
        if (this.isSubscribed != this.isSubscribedOld) {
            MainActivityV5.hasSubscribeOperation = true;
        }
        // Closing goes through the activity's back handling. The back callback must already be
        // disabled, or this would call it again. If the activity only closed an overlay and stays
        // open, the callback is enabled again.
        requireActivity().onBackPressed();
        if (!requireActivity().isFinishing()) {
            this.backCallback.setEnabled(true);
        }
    }

    /**
     * Dispatches clicks by view id for the toolbar and action buttons, and by identity for the
     * three tab buttons.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_toolbar_back) {
            // The toolbar back button goes through the back callback, so the audio stop
            // confirmation applies to it as well.
            this.backCallback.handleOnBackPressed();
            return;
        }
        // The description button first closes the other popups; a second press closes the open
        // description.
        if (view.getId() == R.id.rl_description) {
            SeriesBookInfoSubscribeMessageViewV5 subscribeMessage = this.SubscribeMessage;
            if (subscribeMessage != null && subscribeMessage.isShowing()) {
                this.SubscribeMessage.dismiss();
            }
            SeriesBookInfoFormatViewV5 bookFormatWindow = this.BookFormatWindow;
            if (bookFormatWindow != null && bookFormatWindow.isShowing()) {
                this.BookFormatWindow.dismiss();
                makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
            }
            if (this.descriptionOutContainer.getVisibility() != View.GONE) {
                closeDescription();
                makeDescriptionBtnState(BTN_STATE_OP.SET_NOT_SELECT);
                return;
            }
            // While the covers are moving the press is ignored, and the button is selected only
            // when openDescription succeeds.
            if (!this.isCoverScrollDataChanging) {
                makeDescriptionBtnState(openDescription() ? BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
            }
        } else if (view.getId() == R.id.rl_LaunchAR) {
            // Devices built without AR support only get a notice.
            if (!BuildFlag.SUPPORT_AR) {
                showARNotSupportDialog();
                return;
            }
            // Running audio is stopped before handing off to the AR viewer.
            if (isSTTSRunning()) {
                this.curPlayingBookId = "";
                this.curPlayingChapterId = "";
                Intent intent = new Intent(requireActivity(), TTSinBookInfoService.class);
                intent.setAction("stts.action.STOP");
                requireActivity().startService(intent);
                this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_play_btn);
                this.ttsPlayerContainer.setVisibility(View.GONE);
                if (this.chapterCursorAdapter != null) {
                    this.chapterCursorAdapter.updateCurPlayingInfo("", "");
                    this.chapterCursorAdapter.notifyDataSetChanged();
                }
            }
            if (!PersonalLogic.getInstance().isLogin()) {
                BookLogic.getInstance().showDialogForLogin(getActivity(), 2);
                return;
            }
            String userId = SystemManager.getInstance().getCurrentUser();
            boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
            // Monthly books for family accounts must pass the family availability check first.
            if (this.isMonthly && isFamily && !PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                return;
            }
            // Experience accounts cannot open books whose category or ISBN is in the restricted
            // set.
            if (PersonalLogic.getInstance().isExperience() && (BookDBManager.is18xCategoryOrIsbn(this.bookInfo.getBook_category()) || BookDBManager.is18xCategoryOrIsbn(this.bookInfo.getBook_ISBN()))) {
                Toast.makeText(requireContext(), "\u60a8\u6240\u4f7f\u7528\u7684\u5e33\u865f\u985e\u578b\uff0c\u4e0d\u53ef\u95b1\u89bd\u4e0b\u8f09\u6b64\u5206\u985e", Toast.LENGTH_SHORT).show();
                return;
            }
            // Books with AR images need the user's stored auth token pair in the viewer URI. When
            // either token is missing, a new pair is requested and a retry message is shown. When
            // bookInfo is missing, a sync starts instead.
            if (this.hasArImages && !PersonalLogic.getInstance().isTrialUser()) {
                UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (token != null && token.getX_AUTH_TOKEN() != null && !token.getX_AUTH_TOKEN().isEmpty() && token.getX_CSRF_TOKEN() != null && !token.getX_CSRF_TOKEN().isEmpty()) {
                    if (this.bookInfo == null) {
                        syncBookInfo(this.bookId, true);
                        Toast.makeText(HBApplication.getAppContext(), "\u8cc7\u6599\u66f4\u65b0\u4e2d\uff0c\u8acb\u7a0d\u5f8c\u518d\u5617\u8a66\u3002", Toast.LENGTH_LONG).show();
                        return;
                    }
                    String category = BookDBManager.getInst().getBookCategorys(this.bookId, this.bookInfo.getBookPackageId(), BookShelfLogic.isFictionPkg(this.bookInfo.getBookPackageId()));
                    String direction = BookDBManager.getInst().getBookDirection(this.bookId);
                    // The URI path carries both tokens, the book id, its categories, its reading
                    // direction and a trailing "0".
                    String arUri = "hamiar://ar_type_03/" + token.getX_AUTH_TOKEN() + "/" + token.getX_CSRF_TOKEN() + "/" + this.bookInfo.getBook_id() + "/" + category + "/" + direction + "/" + "0";
                    Uri uri = Uri.parse(arUri);
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    // If no app handles the URI, the store page for the viewer app is opened
                    // instead.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The intent is limited to one viewer package; if launching fails, that
                    // package's store page is opened.
                    intent.setPackage("com.weldevan.arViewer");
                    try {
                        if (getActivity() != null) {
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SystemManager.getInstance().findAppInPlayStore(requireActivity(), "com.weldevan.arViewer");
                    }
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_ar_3dbook), getString(R.string.action_open), getString(R.string.label_book) + "_" + this.bookId, "");
                } else {
                    getAuthToken();
                    Toast.makeText(HBApplication.getAppContext(), "\u8cc7\u6599\u66f4\u65b0\u4e2d\uff0c\u8acb\u7a0d\u5f8c\u518d\u5617\u8a66\u3002", Toast.LENGTH_LONG).show();
                }
            } else if (this.bookInfo != null) {
                // Without AR images, the URI carries the book id, name, package id and category,
                // followed by four cover URLs.
                String arUri = "hamiar://ar_type_02/" + this.bookInfo.getBook_id() + "/" + this.bookInfo.getBook_name() + "/" + this.bookInfo.getBookPackageId() + "/" + this.bookInfo.getBook_category() + "/";
                String cover = this.bookInfo.getBook_cover() != null ? this.bookInfo.getBook_cover() : "null";
                String coverGiant = this.bookInfo.getBook_cover_giant() != null ? this.bookInfo.getBook_cover_giant() : "null";
                String coverHuge = this.bookInfo.getBook_cover_huge() != null ? this.bookInfo.getBook_cover_huge() : "null";
                String coverLarge = "null";
                if (this.bookInfo.getBook_cover_large() != null) {
                    coverLarge = this.bookInfo.getBook_cover_large();
                }
                // Cover URLs are encoded with the charset name, an overload that exists on every
                // API level. Missing covers are sent as the text "null".
                try {
                    arUri = arUri + URLEncoder.encode(cover, "UTF-8") + "/" + URLEncoder.encode(coverGiant, "UTF-8") + "/" + URLEncoder.encode(coverHuge, "UTF-8") + "/" + URLEncoder.encode(coverLarge, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Uri uri = Uri.parse(arUri);
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    if (getActivity() != null) {
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SystemManager.getInstance().findAppInPlayStore(requireActivity(), "com.weldevan.arViewer");
                }
                HBApplication.setFirebaseLogEvent(getString(R.string.category_ar_book), getString(R.string.action_open), getString(R.string.label_book) + "_" + this.bookId, "");
            }
        } else if (view.getId() == R.id.imgFavor) {
            // Experience accounts cannot follow, and guests are asked to log in. The other popups
            // are closed first.
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                this.activityV5.showToast(getResources().getString(R.string.experience_toast_no_favorite));
                return;
            }
            if (!PersonalLogic.getInstance().isLogin()) {
                BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
                return;
            }
            if (this.descriptionOutContainer.getVisibility() != View.GONE) {
                closeDescription();
                makeDescriptionBtnState(BTN_STATE_OP.SET_NOT_SELECT);
            }
            SeriesBookInfoFormatViewV5 bookFormatWindow = this.BookFormatWindow;
            if (bookFormatWindow != null && bookFormatWindow.isShowing()) {
                this.BookFormatWindow.dismiss();
                makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
            }
            SeriesBookInfoSubscribeMessageViewV5 subscribeMessage = this.SubscribeMessage;
            if (subscribeMessage != null && subscribeMessage.isShowing()) {
                this.SubscribeMessage.dismiss();
            }
            // Ignored while the covers are moving or while offline. Books that are not monthly
            // send the user to the store instead of following.
            if (!this.isCoverScrollDataChanging && SystemManager.checkNetWorkState(getActivity())) {
                if (!this.isMonthly) {
                    SystemManager.getInstance().gotoBookStore(getActivity());
                    return;
                }
                boolean isLogin = PersonalLogic.getInstance().isLogin();
                boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();
                // The recommended flag applies only to guests or non-trial users.
                boolean isRecommend = isRecommendBook() && (!isLogin || !isTrialUser);
                UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (token != null) {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    OrderBookNotificationParam bookPara = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "0", this.bookInfo.getBook_ISBN(), this.bookId, this.bookInfo.getBookPackageId(), userId, this.bookInfo.getBook_name());
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent("\u66f8\u7c4d\u4ecb\u7d39\u9801", this.isSubscribed ? "remove_follow_book" : "add_follow_book", this.bookId);
                    if (this.isSubscribed) {
                        // The fourth argument is true for removal. When the callback gets its
                        // ticket, it flips the state and icon and shows a message. Keeping the
                        // ticket lets delSubscribeReceiver switch them back if the server reports
                        // an error.
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), bookPara, isRecommend, true, this.bookInfo.getOrderType(), ticketId -> {
                            this.delSubscribrTicketId = ticketId;
                            boolean wasSubscribed = this.isSubscribed;
                            this.isSubscribed = !wasSubscribed;
                            makeSubscribeBtnState(!wasSubscribed ? BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                            openSubscribeMessage(getString(this.isSubscribed ? R.string.tips_dialog_subscrption : R.string.tips_dialog_cancel_subscrption));
                        });
                        return;
                    }
                    // Add-follow request, handled the same way through addSubscribeReceiver.
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), bookPara, isRecommend, false, this.bookInfo.getOrderType(), ticketId -> {
                        this.addSubscribrTicketId = ticketId;
                        boolean wasSubscribed = this.isSubscribed;
                        this.isSubscribed = !wasSubscribed;
                        makeSubscribeBtnState(!wasSubscribed ? BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                        openSubscribeMessage(getString(this.isSubscribed ? R.string.tips_dialog_subscrption : R.string.tips_dialog_cancel_subscrption));
                    });
                }
            }
        } else {
            if (view.getId() == R.id.rl_download_read) {
                onClickDownloadRead();
                return;
            }
            // Each tab button disables itself, enables the other two and shows its own list.
            if (view == this.catalogBtn) {
                this.catalogBtn.setEnabled(false);
                this.guideBtn.setEnabled(true);
                this.summaryBtn.setEnabled(true);
                this.chapterListView.setVisibility(View.VISIBLE);
                this.guideListView.setVisibility(View.GONE);
                this.summaryListView.setVisibility(View.GONE);
                return;
            }
            if (view == this.guideBtn) {
                this.catalogBtn.setEnabled(true);
                this.guideBtn.setEnabled(false);
                this.summaryBtn.setEnabled(true);
                this.chapterListView.setVisibility(View.GONE);
                this.guideListView.setVisibility(View.VISIBLE);
                this.summaryListView.setVisibility(View.GONE);
                // Only the guide tab logs a click.
                BookLogManager.getInstance().saveSummaryClickLog("book_guide", "book_info", this.bookId, "");
                return;
            }
            if (view == this.summaryBtn) {
                this.catalogBtn.setEnabled(true);
                this.guideBtn.setEnabled(true);
                this.summaryBtn.setEnabled(false);
                this.chapterListView.setVisibility(View.GONE);
                this.guideListView.setVisibility(View.GONE);
                this.summaryListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Non-cancelable notice with a single dismiss button.
     */
    private void showARNotSupportDialog() {
        final KollectDialogFragment kollectDialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        kollectDialog.setCancelable(false);
        kollectDialog.setTitle(getString(R.string.ar_book_device_not_match_requirement));
        kollectDialog.setLeftButton("確定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kollectDialog.dismiss();
            }
        });
        kollectDialog.show(getChildFragmentManager(), "SeriesBookInfoFragmentV5");
    }

    /**
     * Discards the stored auth tokens, requests new ones and marks the request as in progress for
     * this user.
     */
    private void getAuthToken() {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        UserPreferencesManager.getInstance().clearMissionAuthToken(userId);
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam().setUserId(userId).setSessionKey(sessionId));
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
    }

    /**
     * Decides whether the book is handled as a recommended book. A monthly book that is not rented
     * and not downloaded counts as read history in two cases: the shelf is EDM, or the book is not
     * recommended and its downloaded copy is a trial. Otherwise, for trial users a recommended
     * book counts as recommended unless it is a non-monthly book still on. For other users a
     * recommended book that is off counts, unless its extended info shows it on time and not off.
     */
    private boolean isRecommendBook() {
        boolean isReadHistoryBook;
        boolean isReadHistoryBook2;
        boolean isRecomendBook = false;
        if (1 == this.bookInfo.getOrderType()) {
            isReadHistoryBook = !BookLogic.getInstance().getBookIsRent(SystemManager.getInstance().getCurrentUser(), this.bookInfo.getBook_id());
        } else {
            isReadHistoryBook = false;
        }
        if (isReadHistoryBook && !this.bookInfo.getIsDownloaded()) {
            if (this.bookSelfType != BookLogic.BookSelfType.EDM) {
                if (this.bookInfo.getIsRecommend() || !this.bookInfo.getBookDownloadedIsTrial()) {
                    isReadHistoryBook2 = false;
                } else {
                    isReadHistoryBook2 = true;
                }
            } else {
                isReadHistoryBook2 = true;
            }
        } else {
            isReadHistoryBook2 = false;
        }
        if (!isReadHistoryBook2 && this.bookInfo.getIsRecommend()) {
            if (PersonalLogic.getInstance().isTrialUser()) {
                if (this.bookInfo.getOrderType() == 0 && !this.bookInfo.isBookOff()) {
                    isRecomendBook = false;
                } else {
                    isRecomendBook = true;
                }
            } else if (this.bookInfo.getOrderType() == 0) {
                if (!this.bookInfo.isBookOff()) {
                    isRecomendBook = false;
                } else if (this.bookInfo != null && this.bookInfo.getExtendInfo() != null) {
                    if (!this.bookInfo.getExtendInfo().isBookTimeOn() || this.bookInfo.getExtendInfo().isBookOff()) {
                        isRecomendBook = true;
                    } else {
                        isRecomendBook = false;
                    }
                } else {
                    isRecomendBook = true;
                }
            } else if (this.bookInfo.getOrderType() == 1) {
                if (!this.bookInfo.isBookOff()) {
                    isRecomendBook = false;
                } else if (this.bookInfo != null && this.bookInfo.getExtendInfo() != null) {
                    if (!this.bookInfo.getExtendInfo().isBookTimeOn() || this.bookInfo.getExtendInfo().isBookOff()) {
                        isRecomendBook = true;
                    } else {
                        isRecomendBook = false;
                    }
                } else {
                    isRecomendBook = true;
                }
            }
        }
        return isRecomendBook;
    }

    /**
     * PDF covers the three PDF format codes.
     */
    private boolean BookFormatIsPDF(int type) {
        return type == BookDBManager.BOOK_FORMAT_PPDF || type == BookDBManager.BOOK_FORMAT_TPDF || type == BookDBManager.BOOK_FORMAT_FAKEPDF;
    }

    /**
     * Each menu entry ends in doClickFormatItemEvent with bookInfo, whichever format was chosen.
     */
    @Override
    public void onClickPDF(SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE type) {
        doClickFormatItemEvent(type, this.bookInfo);
    }

    @Override
    public void onClickePub(SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE type) {
        doClickFormatItemEvent(type, this.bookInfo);
    }

    @Override
    public void onClickMedia(SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE type) {
        doClickFormatItemEvent(type, this.bookInfo);
    }

    /**
     * Acts on a download state, after closing the format menu. None starts a download, and
     * downloading shows a toast and keeps the button text. Downloaded opens the book after the
     * family check.
     */
    private void doClickFormatItemEvent(SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE type, BookInfo bookInfo) {
        SeriesBookInfoFormatViewV5 bookFormatWindow = this.BookFormatWindow;
        if (bookFormatWindow != null && bookFormatWindow.isShowing()) {
            this.BookFormatWindow.dismiss();
            makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
        }
        if (type == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE) {
            startDownload(bookInfo);
        } else if (type == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING) {
            makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.SET_DOWNLOADING);
            String msg = this.bookInfo.getBook_name() + " 下載中";
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } else {
            String userId = SystemManager.getInstance().getCurrentUser();
            boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
            if (!this.isMonthly || !isFamily || PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.SET_READ);
                startOpenBook(bookInfo, "", "");
            }
        }
    }

    /**
     * Starts the download after three checks: login, book availability that depends on where the
     * page was opened from, and storage. The storage check compares the file size in whole MiB
     * times three with the available storage; 52428800 bytes gives 50, so 150 is compared. Errors
     * in these checks are only printed and the download still starts. Offline, nothing is started.
     */
    private void startDownload(BookInfo bookinfo) {
        boolean isLogin = PersonalLogic.getInstance().isLogin();
        if (!isLogin && !bookinfo.getIsRecommend()) {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 2);
            return;
        }
        String utmStr = "&utm_source=ReaderApp&utm_medium=downloadButton&utm_campaign=Monthly&utm_content=" + bookinfo.getBook_id();
        SystemManager.getInstance().setUtmStr(utmStr);
        if (SystemManager.checkNetWorkState(getActivity())) {
            try {
                if (this.isFromDownloadHistory) {
                    if (!bookinfo.getIsRecommend() && !BookLogic.getInstance().isBookStatusOnByRentFromDLHistory(getActivity(), bookinfo, true)) {
                        return;
                    }
                } else if (this.isFromBlog) {
                    if (!bookinfo.getIsRecommend() && !BookLogic.getInstance().isBookStatusOnByRentFromBlog(getActivity(), bookinfo, true)) {
                        return;
                    }
                } else if (!bookinfo.getIsRecommend() && !BookLogic.getInstance().isBookStatusOnByRent(getActivity(), bookinfo, true, true, false, false, 1)) {
                    return;
                }
                long capacity = SystemManager.getInstance().getStorageAvailaleSize(1);
                if ((Long.parseLong(bookinfo.getFileSize()) / 1048576) * 3 > capacity) {
                    BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
                    SystemManager.getInstance().setUtmStr("");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The category usage refresh runs on the executor because it reads the local store. It
            // is skipped when the first category's name starts with a fixed prefix.
            this.executor.submit(() -> {
                if (BookShelfLogic.getInstance().checkCategoryExistInPackage(this.userId, bookinfo.getBookPackageId(), bookinfo.getBook_category())) {
                    List<Pair<String, String>> list = BookDBManager.getInst().getBookCategoryIds(this.bookId, bookinfo.getBookPackageId(), BookShelfLogic.isFictionPkg(bookinfo.getBookPackageId()));
                    if (!(list == null || list.isEmpty())) {
                        String categoryId = list.get(0).first;
                        if (!list.get(0).second.startsWith("書籍-")) {
                            String currentUser = SystemManager.getInstance().getCurrentUser();
                            SyncDataLogic.getInstance().refreshCategorySelectedTimes(currentUser, this.pkgId, categoryId);
                        }
                    }
                }
            });
            String msg = bookinfo.getBook_name() + " 開始下載";
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            // Earlier chapter records for the book are deleted before the download starts.
            CollectArticleLogic.getInstance().deleteBookChapterRecord(this.userId, bookinfo.getBook_id());
            DownloadLogic.getInstance().startDownload(this.userId, bookinfo.getBook_id(), BookLogic.getInstance().convertLogShelfType(this.bookSelfType), this.pkgId);
            SystemManager.getInstance().setUtmStr("");
            String gaCategory = this.activityV5.ga_category;
            if (gaCategory != null && !gaCategory.isEmpty()) {
                this.activityV5.ga_action = getString(R.string.action_download);
                this.activityV5.ga_label = getString(R.string.label_book) + "_" + this.bookId;
                HBApplication.setFirebaseLogEvent(this.activityV5.ga_category, this.activityV5.ga_action, this.activityV5.ga_label, "");
            }
        }
    }

    /**
     * Opens a downloaded book after the family check and the same storage check as startDownload.
     * An empty moment opens the book normally; otherwise it opens at moment and index. Audio
     * playback is stopped first, and the open is logged only when openBook returns true.
     */
    public void startOpenBook(BookInfo bookinfo, String moment, String index) {
        String userId = SystemManager.getInstance().getCurrentUser();
        boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
        if (!this.isMonthly || !isFamily || PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
            try {
                long capacity = SystemManager.getInstance().getStorageAvailaleSize(1);
                if ((Long.parseLong(bookinfo.getFileSize()) / 1048576) * 3 > capacity) {
                    BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A one-off executor refreshes category usage; calling shutdown right after submit
            // still lets the submitted task finish.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (BookShelfLogic.getInstance().checkCategoryExistInPackage(SeriesBookInfoFragmentV5.this.userId, bookinfo.getBookPackageId(), bookinfo.getBook_category())) {
                        List<Pair<String, String>> list = BookDBManager.getInst().getBookCategoryIds(SeriesBookInfoFragmentV5.this.bookId, bookinfo.getBookPackageId(), BookShelfLogic.isFictionPkg(bookinfo.getBookPackageId()));
                        if (!(list == null || list.isEmpty())) {
                            String categoryId = list.get(0).first;
                            if (!list.get(0).second.startsWith("書籍-")) {
                                String currentUser = SystemManager.getInstance().getCurrentUser();
                                SyncDataLogic.getInstance().refreshCategorySelectedTimes(currentUser, SeriesBookInfoFragmentV5.this.pkgId, categoryId);
                            }
                        }
                    }
                }
            });
            executor.shutdown();
            if (isSTTSRunning()) {
                this.curPlayingBookId = "";
                this.curPlayingChapterId = "";
                Intent intent = new Intent(requireActivity(), TTSinBookInfoService.class);
                intent.setAction("stts.action.STOP");
                requireActivity().startService(intent);
                this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_play_btn);
                this.ttsPlayerContainer.setVisibility(View.GONE);
                if (this.chapterCursorAdapter != null) {
                    this.chapterCursorAdapter.updateCurPlayingInfo("", "");
                    this.chapterCursorAdapter.notifyDataSetChanged();
                }
            }
            if (moment.isEmpty() ? !BookLogic.getInstance().openBook(bookinfo.getBook_id(), this.bookSelfType, getActivity()) : !BookLogic.getInstance().openBook(bookinfo.getBook_id(), moment, 0, index, this.bookSelfType, getActivity())) {
                return;
            }
            this.activityV5.ga_action = getString(R.string.action_open);
            this.activityV5.ga_label = getString(R.string.label_book) + "_" + this.bookId;
            HBApplication.setFirebaseLogEvent(this.activityV5.ga_category, this.activityV5.ga_action, this.activityV5.ga_label, "");
            this.activityV5.ga_book_opened = true;
        }
    }

    /**
     * True only for points strictly inside the view's on-screen bounds. For a view at 100,200
     * sized 50 by 40, x 100 is outside, while x 120 with y 220 is inside.
     */
    private boolean isPointInsideView(float x, float y, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];
        if (x <= viewX || x >= viewX + view.getWidth() || y <= viewY || y >= viewY + view.getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Adds the AR tips fragment once per page when this tips type has not been fully shown.
     * Closing it pops the child back stack, hides the container and clears the field that
     * isShowOperationTips reads.
     */
    private void openOperationTips() {
        if (isAdded()) {
            OperationTipsFragment.TipsType tipsType = OperationTipsFragment.TipsType.BOOK_INFO_LIST_AR;
            if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(tipsType) && this.mOperationTipsFragment == null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                this.mOperationTipsFragment = new OperationTipsFragment();
                this.mOperationTipsFragment.setTipsType(tipsType);
                this.mOperationTipsFragment.setListener(() -> {
                    getChildFragmentManager().popBackStack();
                    this.rootLayout.findViewById(R.id.book_info_operation_tips).setVisibility(View.GONE);
                    this.mOperationTipsFragment = null;
                });
                fragmentTransaction.add(R.id.book_info_operation_tips, this.mOperationTipsFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                this.rootLayout.findViewById(R.id.book_info_operation_tips).setVisibility(View.VISIBLE);
            }
        }
    }

    public void closeOperationTips() {
        OperationTipsFragment operationTipsFragment = this.mOperationTipsFragment;
        if (operationTipsFragment != null) {
            operationTipsFragment.closeCurrentTips();
        }
    }

    public boolean isShowOperationTips() {
        return this.mOperationTipsFragment != null;
    }

    /**
     * A null book counts as not downloaded.
     */
    @Override
    public boolean isBookDownloaded(BookInfo bookinfo) {
        return bookinfo != null && checkDownloadState(bookinfo) == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED;
    }

    /**
     * Checks family availability before delegating; startOpenBook repeats the same check.
     */
    @Override
    public void startOpenBookByChapter(BookInfo bookinfo, String moment, String index) {
        String userId = SystemManager.getInstance().getCurrentUser();
        boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
        if (!this.isMonthly || !isFamily || PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
            startOpenBook(bookinfo, moment, index);
        }
    }

    /**
     * Tapping the centred cover opens the book if it is downloaded. Tapping another cover scrolls
     * to it and, when it shows a different book, switches at once without the 200 ms delay used
     * for swipes.
     */
    @Override
    public void onCoverClicked(int position) {
        LogUtil.d("###", "onCoverClicked position:" + position);
        if (this.bookInfo != null) {
            String userId = SystemManager.getInstance().getCurrentUser();
            boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
            if (!this.isMonthly || !isFamily || PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                if (this.bookInfoType == BookInfoType.SERIES_BOOKS) {
                    if (position == this.bookCoverViewPager.getCurrentPosition()) {
                        if (checkDownloadState(this.bookInfo) == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                            startOpenBook(this.bookInfo, "", "");
                            return;
                        }
                        return;
                    }
                    this.bookCoverViewPager.scrollToPosition(position);
                    final String tempBookId = this.bookCoverCursorAdapter.getBookId(position);
                    if (!tempBookId.equalsIgnoreCase(this.bookId)) {
                        this.chapterCursorAdapter.swapCursor(null);
                        this.bookId = tempBookId;
                        this.curBookIdentify = System.currentTimeMillis() + this.bookId;
                        SeriesBookInfoSubscribeMessageViewV5 subscribeMessage = this.SubscribeMessage;
                        if (subscribeMessage != null && subscribeMessage.isShowing()) {
                            this.SubscribeMessage.dismiss();
                        }
                        SeriesBookInfoFormatViewV5 bookFormatWindow = this.BookFormatWindow;
                        if (bookFormatWindow != null && bookFormatWindow.isShowing()) {
                            this.BookFormatWindow.dismiss();
                            makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
                        }
                        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_MONITOR_DL_EPUB);
                        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_MONITOR_DL_MEDIA);
                        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_MONITOR_DL_PDF);
                        updateCurrentBookInfo();
                        return;
                    }
                    return;
                } else if (checkDownloadState(this.bookInfo) == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                    startOpenBook(this.bookInfo, "", "");
                }
            }
        }
    }

    /**
     * Refreshes the book after the page returns. Non-purchase PDF books for non-trial users
     * outside fiction are only synced with the server. Other books are read again from the store,
     * and the AR icon, audio list and chapter list are refreshed. The adapter, user, book id and
     * bookInfo must all be set.
     */
    public void updateAllBookInfoFromResume() {
        if (this.chapterCursorAdapter == null || this.userId == null || this.userId.isEmpty() || this.bookId == null || this.bookId.isEmpty() || this.bookInfo == null) {
            return;
        }
        if (this.bookSelfType != BookLogic.BookSelfType.Buy && BookLogic.getInstance().BookFormatIsPDF(this.bookInfo) && !PersonalLogic.getInstance().isTrialUser() && !BookShelfLogic.isFictionBook(this.bookInfo.getBook_id())) {
            syncBookInfo(this.bookId, true);
            return;
        }
        this.bookInfo = BookLogic.getInstance().getBookInfo(this.userId, this.bookId);
        if (this.bookInfo.getHas_ar_images() != null) {
            this.hasArImages = this.bookInfo.getHas_ar_images().equalsIgnoreCase("1");
        } else {
            this.hasArImages = false;
        }
        boolean isBookEnded = false;
        String str = this.bookInfo.getBook_endTime();
        if (str != null && !str.isEmpty()) {
            try {
                long bookEndTime = Long.parseLong(str) * 1000;
                isBookEnded = bookEndTime > 0 && bookEndTime < System.currentTimeMillis();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (this.bookInfo.tts_audio_flag && this.isTTSEnabled && !isBookEnded) {
            String sessionKey = UserPreferencesManager.getInstance().getSessionId();
            if (!hasTtsAudioForBook(this.bookId)) {
                long reqId = Request.generateRequestId(GetTtsAudioRequest.class, true);
                final GetTtsAudioRequest request = new GetTtsAudioRequest(reqId, new GetTtsAudioRequestParam(sessionKey, this.bookId, "", "", ""));
                CommunicationLogic.getInstance().RequestSetListener(request);
                AsyncTask.execute(() -> {
                    try {
                        request.executeHttp();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }
        makeLaunchARBtnState();
        this.chapterCursorAdapter.updateBookInfo(this.userId, this.bookId, this.bookInfo.getSpecial_reader().equals("1"));
        this.chapterCursorAdapter.notifyDataSetChanged();
    }

    private boolean isFictionPkg(String packageId) {
        return BookShelfLogic.isFictionPkg(packageId);
    }

    private boolean isFictionBook(String bookID) {
        return BookShelfLogic.isFictionBook(bookID);
    }

    /**
     * Sends any pending follow change, then acts on the download state. The follow request goes
     * out only when online, logged in, the book is not recommended and the state differs from the
     * baseline. As in the favorite handler, a true fourth argument means removal. A currently
     * followed book therefore sends the add request, and its ticket goes to addSubscribrTicketId.
     */
    private void onClickDownloadRead() {
        final boolean wasSubscribed = this.isSubscribed;
        if (this.bookInfo != null) {
            if (PersonalLogic.getInstance().isExperience() && this.bookInfo != null && (BookDBManager.is18xCategoryOrIsbn(this.bookInfo.getBook_category()) || BookDBManager.is18xCategoryOrIsbn(this.bookInfo.getBook_ISBN()))) {
                Toast.makeText(requireContext(), "您所使用的帳號類型，不可閱覽下載此分類", Toast.LENGTH_SHORT).show();
                return;
            }
            boolean isRecommend = isRecommendBook();
            boolean isLogin = PersonalLogic.getInstance().isLogin();
            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (token != null) {
                String userId = SystemManager.getInstance().getCurrentUser();
                OrderBookNotificationParam bookPara = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "0", this.bookInfo.getBook_ISBN(), this.bookId, this.bookInfo.getBookPackageId(), userId, this.bookInfo.getBook_name());
                if (SystemManager.getInstance().checkNetWorkState() && !isRecommend && isLogin && this.isSubscribed != this.isSubscribedOld) {
                    BookLogic instance = BookLogic.getInstance();
                    FragmentActivity activity = getActivity();
                    instance.buyOrJoinOrSubscribe(activity, bookPara, isRecommend, !wasSubscribed, this.bookInfo.getOrderType(), ticketId -> {
                        if (wasSubscribed) {
                            this.addSubscribrTicketId = ticketId;
                        } else {
                            this.delSubscribrTicketId = ticketId;
                        }
                    });
                }
            }
            // Runs whether or not a follow request was sent.
            doClickFormatItemEvent(checkDownloadState(this.bookInfo), this.bookInfo);
            return;
        }
        Toast.makeText(getActivity(), "書籍資料載入中", Toast.LENGTH_SHORT).show();
    }

    /**
     * Restarts the series loader on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        initLoader();
    }

    /**
     * Runs initData only on the chapter list's first completed layout.
     */
    @Override
    public void onLayoutReady() {
        if (!this.isSingleBookChapterLayoutReady) {
            initData();
            this.isSingleBookChapterLayoutReady = true;
        }
    }

    /**
     * After a successful summary fetch, the guide and summary loaders are restarted on the main
     * thread. Nothing happens when the current book has no summary flag.
     */
    public void onNotifyGetSummary(RequestEventGetSummary event) {
        if (event.type == RequestEventGetSummary.EventType.SUCCESS && this.hasSummary != 0) {
            this.mHandler.post(() -> {
                startLoader(LOADER_ID_MONITOR_GUIDE);
                startLoader(LOADER_ID_MONITOR_SUMMARY);
            });
        }
    }

    @Override
    public void onShareClick(String shareContent) {
        share(shareContent);
    }

    /**
     * Sends the book name, the given text and a book link as plain text through the system
     * chooser. Monthly books link to a preview page, others to the book page.
     */
    private void share(String title) {
        String shareContent;
        String book_name = this.bookInfo.getBook_name();
        if (this.isMonthly) {
            shareContent = book_name + "\n\n" + title + "\n\nhttps://www.bookstore.example/Preview?bookid=" + this.bookId;
        } else {
            shareContent = book_name + "\n\n" + title + "\n\nhttps://www.bookstore.example/book/" + this.bookId;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction("android.intent.action.SEND");
        shareIntent.putExtra("android.intent.extra.TEXT", shareContent);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "選擇要分享的應用程式"));
    }

    /**
     * Logged-in trial users see only the guide tab. Other logged-in users see the summary tab for
     * flag 1, the guide tab for 2 and neither for 0; any other flag leaves visibility unchanged.
     * Guests see neither.
     */
    private void refreshSummaryButtons() {
        boolean isLogin = PersonalLogic.getInstance().isLogin();
        if (isLogin) {
            boolean isCurrentUserTrial = UserPreferencesManager.getInstance().isTrialUser(this.userId);
            if (isCurrentUserTrial) {
                this.guideBtn.setVisibility(View.VISIBLE);
                this.summaryBtn.setVisibility(View.GONE);
                return;
            } else if (this.hasSummary == 0) {
                this.guideBtn.setVisibility(View.GONE);
                this.summaryBtn.setVisibility(View.GONE);
                return;
            } else if (this.hasSummary == 1) {
                this.guideBtn.setVisibility(View.GONE);
                this.summaryBtn.setVisibility(View.VISIBLE);
                return;
            } else if (this.hasSummary == 2) {
                this.guideBtn.setVisibility(View.VISIBLE);
                this.summaryBtn.setVisibility(View.GONE);
                return;
            } else {
                return;
            }
        }
        this.guideBtn.setVisibility(View.GONE);
        this.summaryBtn.setVisibility(View.GONE);
    }

    /**
     * Recomputes the pager padding and scrolls back to the current cover so it stays in place.
     */
    public void updateVisibleChild() {
        int padding = getPaddingMain();
        this.bookCoverViewPager.setPadding(padding, 0, padding, 0);
        int scrollPos = this.bookCoverViewPager.getCurrentPosition();
        this.bookCoverViewPager.scrollToPosition(scrollPos);
    }

    /**
     * Side padding of the cover pager; on pads it is enlarged for wide screens.
     */
    private int getPaddingMain() {
        // On a 2560 by 1600 pad the ratio times ten is 16, above 7, so adjust is 1.15 and the
        // padding is 2560 × 125 × 1.15 / 450 = 817. On a 1080-pixel-wide phone the padding is 1080
        // × 80 / 370 = 233.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float adjust = ((float) dm.widthPixels / dm.heightPixels) * 10.0f > 7.0f ? 1.15f : 1.0f;
        if (SystemManager.getInstance().isPad()) {
            return (int) (dm.widthPixels * 125 * adjust / 450.0f);
        }
        return dm.widthPixels * 80 / 370;
    }

    /**
     * Every state except idle, stopped and error counts as running, so paused playback counts as
     * running too.
     */
    private boolean isSTTSRunning() {
        STTSState lastSTTSState = this.lastSTTSState;
        return (lastSTTSState == STTSState.IDLE || lastSTTSState == STTSState.STOPPED || lastSTTSState == STTSState.ERROR) ? false : true;
    }

    private boolean isSTTSPlaying() {
        return this.lastSTTSState == STTSState.PLAYING;
    }

    private boolean isSTTSPause() {
        return this.lastSTTSState == STTSState.PAUSED;
    }

    /**
     * Returns the stream URL for the exact chapter and tone type. It returns null when the book
     * has no list, the chapter number is not numeric or nothing matches.
     */
    public String findTtsStreamUrl(String bookId, String chapter_no, int type) {
        int targetChapter;
        List<TtsAudio> taList = this.ttsAudioList.get(bookId);
        if (taList == null || taList.isEmpty()) {
            return null;
        }
        try {
            targetChapter = Integer.parseInt(chapter_no);
        } catch (NumberFormatException e) {
            return null;
        }
        for (TtsAudio ta : taList) {
            if (ta.getChapter_no() == targetChapter && ta.getType() == type) {
                return ta.getStream_url();
            }
        }
        return null;
    }

    /**
     * Picks the smallest chapter above the current one with the same type and returns its number
     * and URL. With chapters 1, 3 and 4, current "1" gives chapter 3 and current "4" gives null.
     */
    public Pair<String, String> findNextChapterStream(String bookId, String currentChapterNo, int type) {
        int currentChapter;
        List<TtsAudio> taList = this.ttsAudioList.get(bookId);
        if (taList == null || taList.isEmpty()) {
            return null;
        }
        TtsAudio nextAudio = null;
        try {
            currentChapter = Integer.parseInt(currentChapterNo);
        } catch (NumberFormatException e) {
            return null;
        }
        for (TtsAudio ta : taList) {
            if (ta.getType() == type) {
                int chapterNo = ta.getChapter_no();
                if (chapterNo > currentChapter && (nextAudio == null || chapterNo < nextAudio.getChapter_no())) {
                    nextAudio = ta;
                }
            }
        }
        if (nextAudio == null) {
            return null;
        }
        return new Pair<>(String.valueOf(nextAudio.getChapter_no()), nextAudio.getStream_url());
    }

    /**
     * Picks the largest chapter below the current one with the same type. With chapters 1, 3 and
     * 4, current "4" gives chapter 3 and current "1" gives null.
     */
    public Pair<String, String> findPreviousChapterStream(String bookId, String currentChapterNo, int type) {
        int currentChapter;
        List<TtsAudio> taList = this.ttsAudioList.get(bookId);
        if (taList == null || taList.isEmpty()) {
            return null;
        }
        TtsAudio previousAudio = null;
        try {
            currentChapter = Integer.parseInt(currentChapterNo);
        } catch (NumberFormatException e) {
            return null;
        }
        for (TtsAudio ta : taList) {
            if (ta.getType() == type) {
                int chapterNo = ta.getChapter_no();
                if (chapterNo < currentChapter && (previousAudio == null || chapterNo > previousAudio.getChapter_no())) {
                    previousAudio = ta;
                }
            }
        }
        if (previousAudio == null) {
            return null;
        }
        return new Pair<>(String.valueOf(previousAudio.getChapter_no()), previousAudio.getStream_url());
    }

    /**
     * Plays a chapter through the service. A request for the chapter already playing is ignored
     * unless isLastPlayPause is set, which tone and speed changes use to replay from lastPosition.
     */
    @Override
    public void doTTSPlay(String bookId, String chapterNo, boolean isLastPlayPause) {
        if (!isLastPlayPause && bookId.equalsIgnoreCase(this.curPlayingBookId) && chapterNo.equalsIgnoreCase(this.curPlayingChapterId)) {
            return;
        }
        int type = UserPreferencesManager.getInstance().getPrefTTSOptionTone();
        float speed = UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
        String url = findTtsStreamUrl(bookId, chapterNo, type);
        // With no stream for this book, chapter and tone, the current playback is left untouched.
        if (url == null || url.isEmpty()) {
            return;
        }
        this.curPlayingBookId = bookId;
        this.curPlayingChapterId = chapterNo;
        BookLogManager.getInstance().savePlayAITTSLog(this.curPlayingBookId, this.curPlayingChapterId);
        // Running playback is paused before the new stream is loaded.
        if (isSTTSPlaying()) {
            Intent intent = new Intent(requireActivity(), TTSinBookInfoService.class);
            intent.setAction("stts.action.PAUSE");
            requireActivity().startService(intent);
        }
        // Stopping first and then starting gives a fresh foreground service run for the new
        // stream, whether or not one was running.
        stopKeepAliveService();
        startKeepAliveService();
        Intent initIntent = new Intent(getActivity(), TTSinBookInfoService.class);
        initIntent.setAction("stts.action.INIT");
        initIntent.putExtra("extra_hls_url", url);
        requireActivity().startService(initIntent);
        Intent speedIntent = new Intent(requireActivity(), TTSinBookInfoService.class);
        speedIntent.setAction("stts.action.SET_SPEED");
        speedIntent.putExtra("speed_value", speed);
        requireActivity().startService(speedIntent);
        // The seek intent is sent after the init and speed intents, so it applies to the newly
        // loaded stream.
        if (isLastPlayPause) {
            Intent seekIntent = new Intent(requireActivity(), TTSinBookInfoService.class);
            seekIntent.setAction("stts.action.SEEKTO");
            seekIntent.putExtra("position_value", this.lastPosition);
            requireActivity().startService(seekIntent);
        }
        if (this.chapterCursorAdapter != null) {
            this.chapterCursorAdapter.updateCurPlayingInfo(this.curPlayingBookId, this.curPlayingChapterId);
            this.chapterCursorAdapter.notifyDataSetChanged();
        }
        this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_pause_btn);
        this.ttsPlayerContainer.setVisibility(View.VISIBLE);
    }

    /**
     * On success the audio list is stored by book id and the chapter adapter is refreshed on the
     * UI thread.
     */
    public void onGetTtsLinkResult(RequestEventGetTtsLinkResult event) {
        if (event.eventType.equals(RequestEventGetTtsLinkResult.EventType.SUCCESS)) {
            putTtsAudioList(event.serverTtsLink.getBookId(), event.serverTtsLink.getData());
            if (this.chapterCursorAdapter != null) {
                requireActivity().runOnUiThread(() -> this.chapterCursorAdapter.updateTtsAudioList(this.ttsAudioList));
            }
        }
    }

    /**
     * The map is written only on the main thread; calls from other threads post the write there.
     */
    public void putTtsAudioList(String bookId, List<TtsAudio> ttsAudioList) {
        if (bookId != null && ttsAudioList != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                this.ttsAudioList.put(bookId, ttsAudioList);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> this.ttsAudioList.put(bookId, ttsAudioList));
            }
        }
    }

    /**
     * Null for a null book id; otherwise the stored list, or null when there is none.
     */
    public List<TtsAudio> getTtsAudioList(String bookId) {
        if (this.ttsAudioList == null || bookId == null) {
            return null;
        }
        return this.ttsAudioList.get(bookId);
    }

    /**
     * Counts a book whose list is present even if it is empty, unlike hasTtsAudioForBook.
     */
    public boolean hasTtsAudio(String bookId) {
        HashMap<String, List<TtsAudio>> hashMap = this.ttsAudioList;
        return hashMap != null && hashMap.containsKey(bookId);
    }

    public void removeTtsAudio(String bookId) {
        HashMap<String, List<TtsAudio>> hashMap = this.ttsAudioList;
        if (hashMap != null) {
            hashMap.remove(bookId);
        }
    }

    public void clearAllTtsAudio() {
        HashMap<String, List<TtsAudio>> hashMap = this.ttsAudioList;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * After the chapter list stops scrolling, the cover pager's container is asked to lay out
     * again.
     */
    class ChapterListScrollListener extends RecyclerView.OnScrollListener {
        ChapterListScrollListener() {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                SeriesBookInfoFragmentV5.this.pagerContainer.requestLayout();
            }
        }
    }

    /**
     * Tones 1 and 2 have their own labels; every other value shows the third label.
     */
    private void initTTSTone() {
        int tone = UserPreferencesManager.getInstance().getPrefTTSOptionTone();
        this.txToneOptions.setText(tone == 1 ? R.string.reader_tts_option_tone_1 : tone == 2 ? R.string.reader_tts_option_tone_2 : R.string.reader_tts_option_tone_3);
    }

    /**
     * Shows the stored rate with one decimal and an x, using a US locale so the decimal point is a
     * dot; 1.2 shows as "1.2x".
     */
    private void initTTSSpeed() {
        float rate = UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
        String text = String.format(Locale.US, "%.1fx", Float.valueOf(rate));
        this.txSpeedOptions.setText(text);
    }

    /**
     * Cycles the tone 1, 2, 3, 1 by taking the stored value modulo 3 plus one, so 3 becomes 1. The
     * new tone is saved and the current chapter replayed from lastPosition; with nothing playing,
     * no stream is found and nothing plays.
     */
    private void changeTTSTone() {
        int type = (UserPreferencesManager.getInstance().getPrefTTSOptionTone() % 3) + 1;
        this.txToneOptions.setText(type == 1 ? R.string.reader_tts_option_tone_1 : type == 2 ? R.string.reader_tts_option_tone_2 : R.string.reader_tts_option_tone_3);
        UserPreferencesManager.getInstance().setPrefTTSOptionTone(type);
        doTTSPlay(this.curPlayingBookId, this.curPlayingChapterId, true);
    }

    /**
     * Finds the stored rate in SPEEDS and moves to the next step, wrapping at the end; 1.5 becomes
     * 2.0 and 2.0 becomes 0.5. The new rate is saved and the current chapter replayed.
     */
    private void changeTTSSpeed() {
        float speed = UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
        int index = 0;
        int i = 0;
        while (true) {
            float[] fArr = SPEEDS;
            if (i >= fArr.length) {
                break;
            } else if (Float.compare(fArr[i], speed) == 0) {
                index = i;
                break;
            } else {
                i++;
            }
        }
        float[] fArr2 = SPEEDS;
        float newSpeed = fArr2[(index + 1) % fArr2.length];
        String text = String.format(Locale.US, "%.1fx", Float.valueOf(newSpeed));
        this.txSpeedOptions.setText(text);
        UserPreferencesManager.getInstance().setPrefTTSSpeechRate(newSpeed);
        doTTSPlay(this.curPlayingBookId, this.curPlayingChapterId, true);
    }

    /**
     * Stops playback, logs the stop, stops the foreground service and hides the player.
     */
    private void doTTSClose() {
        if (isSTTSRunning()) {
            Intent intent = new Intent(requireActivity(), TTSinBookInfoService.class);
            intent.setAction("stts.action.STOP");
            requireActivity().startService(intent);
        }
        BookLogManager.getInstance().saveStopAITTSLog(this.curPlayingBookId, this.curPlayingChapterId);
        stopKeepAliveService();
        this.curPlayingBookId = "";
        this.curPlayingChapterId = "";
        if (this.chapterCursorAdapter != null) {
            this.chapterCursorAdapter.updateCurPlayingInfo("", "");
            this.chapterCursorAdapter.notifyDataSetChanged();
        }
        this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_play_btn);
        this.ttsPlayerContainer.setVisibility(View.GONE);
    }

    /**
     * Moves to the previous chapter only while playback is running and such a chapter exists. The
     * new chapter starts from its beginning at the stored speed.
     */
    private void doTTSBackward() {
        int type = UserPreferencesManager.getInstance().getPrefTTSOptionTone();
        UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
        Pair<String, String> chapterAudio = findPreviousChapterStream(this.curPlayingBookId, this.curPlayingChapterId, type);
        if (chapterAudio != null && isSTTSRunning()) {
            BookLogManager.getInstance().saveStopAITTSLog(this.curPlayingBookId, this.curPlayingChapterId);
            stopKeepAliveService();
            startKeepAliveService();
            this.curPlayingChapterId = chapterAudio.first;
            BookLogManager.getInstance().savePlayAITTSLog(this.curPlayingBookId, this.curPlayingChapterId);
            Intent intent = new Intent(requireActivity(), TTSinBookInfoService.class);
            intent.setAction("stts.action.INIT");
            intent.putExtra("extra_hls_url", chapterAudio.second);
            requireActivity().startService(intent);
            Intent speedIntent = new Intent(requireActivity(), TTSinBookInfoService.class);
            speedIntent.setAction("stts.action.SET_SPEED");
            speedIntent.putExtra("speed_value", UserPreferencesManager.getInstance().getPrefTTSSpeechRate());
            requireActivity().startService(speedIntent);
            if (this.chapterCursorAdapter != null) {
                this.chapterCursorAdapter.updateCurPlayingInfo(this.curPlayingBookId, this.curPlayingChapterId);
                this.chapterCursorAdapter.notifyDataSetChanged();
            }
            this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_pause_btn);
        }
    }

    /**
     * Same as doTTSBackward, toward the next chapter.
     */
    private void doTTSForward() {
        int type = UserPreferencesManager.getInstance().getPrefTTSOptionTone();
        UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
        Pair<String, String> chapterAudio = findNextChapterStream(this.curPlayingBookId, this.curPlayingChapterId, type);
        if (chapterAudio != null && isSTTSRunning()) {
            BookLogManager.getInstance().saveStopAITTSLog(this.curPlayingBookId, this.curPlayingChapterId);
            stopKeepAliveService();
            startKeepAliveService();
            this.curPlayingChapterId = chapterAudio.first;
            BookLogManager.getInstance().savePlayAITTSLog(this.curPlayingBookId, this.curPlayingChapterId);
            Intent intent = new Intent(requireActivity(), TTSinBookInfoService.class);
            intent.setAction("stts.action.INIT");
            intent.putExtra("extra_hls_url", chapterAudio.second);
            requireActivity().startService(intent);
            Intent speedIntent = new Intent(requireActivity(), TTSinBookInfoService.class);
            speedIntent.setAction("stts.action.SET_SPEED");
            speedIntent.putExtra("speed_value", UserPreferencesManager.getInstance().getPrefTTSSpeechRate());
            requireActivity().startService(speedIntent);
            if (this.chapterCursorAdapter != null) {
                this.chapterCursorAdapter.updateCurPlayingInfo(this.curPlayingBookId, this.curPlayingChapterId);
                this.chapterCursorAdapter.notifyDataSetChanged();
            }
            this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_pause_btn);
        }
    }

    /**
     * Toggles between pause and play while playback is running; otherwise the press does nothing.
     */
    private void doTTSPlayPause() {
        if (isSTTSRunning()) {
            if (isSTTSPlaying()) {
                BookLogManager.getInstance().saveStopAITTSLog(this.curPlayingBookId, this.curPlayingChapterId);
                Intent intent = new Intent(requireActivity(), TTSinBookInfoService.class);
                intent.setAction("stts.action.PAUSE");
                requireActivity().startService(intent);
                this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_play_btn);
                return;
            }
            BookLogManager.getInstance().savePlayAITTSLog(this.curPlayingBookId, this.curPlayingChapterId);
            Intent playIntent = new Intent(requireActivity(), TTSinBookInfoService.class);
            playIntent.setAction("stts.action.PLAY");
            requireActivity().startService(playIntent);
            this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_pause_btn);
        }
    }

    /**
     * Starts the foreground service once, until stopKeepAliveService is called.
     */
    private void startKeepAliveService() {
        if (!this.mIsSTTSServiceOn) {
            this.mIsSTTSServiceOn = true;
            Intent intent = new Intent(getActivity(), TTSinBookInfoService.class);
            ContextCompat.startForegroundService(requireActivity(), intent);
        }
    }

    /**
     * Stops the service only if this fragment started it.
     */
    private void stopKeepAliveService() {
        if (this.mIsSTTSServiceOn) {
            this.mIsSTTSServiceOn = false;
            requireActivity().stopService(new Intent(getActivity(), TTSinBookInfoService.class));
        }
    }

    /**
     * Shows the saver notice at most once per page, 1.5 seconds after the request. The left button
     * stores that the user was notified. The right button opens the battery optimization settings
     * for this app without storing it, so another page may show the notice again.
     */
    private void showNotifyAboutDataAndPowerSaver() {
        if (!this.isUserNotifiedDataAndPowerSaver) {
            final String currentUser = SystemManager.getInstance().getCurrentUser();
            boolean isNotified = UserPreferencesManager.getInstance().getDataSaverNotified(currentUser);
            if (!isNotified) {
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String dataSaverFeatureIsOn = SeriesBookInfoFragmentV5.this.getString(R.string.msg_notify_user_turnoff_data_saver);
                        final KollectDialogFragment kollectDialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                        kollectDialog.setTitle(SeriesBookInfoFragmentV5.this.getString(R.string.kbook_alert) + "\n\n" + dataSaverFeatureIsOn);
                        kollectDialog.setLeftButton(SeriesBookInfoFragmentV5.this.getString(R.string.lbtn_notify_user_turnoff_data_saver), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                kollectDialog.dismiss();
                                SeriesBookInfoFragmentV5.this.isUserNotifiedDataAndPowerSaver = true;
                                UserPreferencesManager.getInstance().setDataSaverNotified(currentUser, true);
                            }
                        });
                        kollectDialog.setRightButton(SeriesBookInfoFragmentV5.this.getString(R.string.rbtn_notify_user_turnoff_data_saver), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                kollectDialog.dismiss();
                                SeriesBookInfoFragmentV5.this.isUserNotifiedDataAndPowerSaver = true;
                                Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                                intent.setData(Uri.parse("package:" + SeriesBookInfoFragmentV5.this.getContext().getPackageName()));
                                SeriesBookInfoFragmentV5.this.startActivity(intent);
                            }
                        });
                        kollectDialog.show(SeriesBookInfoFragmentV5.this.getChildFragmentManager(), "PowerSaverDialog");
                    }
                }, 1500L);
            }
        }
    }

    /**
     * Frees the id so that syncBookInfo will send the next request for it.
     */
    public void onNotifyGetBookInfo(RequestEventGetBookInfo event) {
        if (event != null && event.bookId != null) {
            this.mFetchingBookInfoList.remove(event.bookId);
        }
    }

    /**
     * Reacts to the service's play state. On error, playback is stopped and hidden and an error
     * dialog appears a second later. On user cancel it is stopped and hidden. At the end of a
     * chapter, the next chapter with the same tone plays, or the player closes when there is none.
     */
    public void onNotifyTTSStreamingPlayStateChangedEvent(NotifyTTSStreamingPlayStateChangedEvent event) {
        if (NotifyTTSStreamingPlayStateChangedEvent.PLAY_STATE.ERROR == event.playState) {
            this.curPlayingBookId = "";
            this.curPlayingChapterId = "";
            Intent intent = new Intent(requireActivity(), TTSinBookInfoService.class);
            intent.setAction("stts.action.STOP");
            requireActivity().startService(intent);
            this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_play_btn);
            this.ttsPlayerContainer.setVisibility(View.GONE);
            if (this.chapterCursorAdapter != null) {
                this.chapterCursorAdapter.updateCurPlayingInfo("", "");
                this.chapterCursorAdapter.notifyDataSetChanged();
            }
            Handler handler = this.mHandler;
            if (handler != null) {
                // Both buttons of the delayed error dialog only close it.
                handler.postDelayed(() -> {
                    KollectDialogFragment kollectDialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                    kollectDialog.setTitle(getString(R.string.audio_player_error_stop_message));
                    kollectDialog.setLeftButton(getString(R.string.reader_button_no), v -> kollectDialog.dismiss());
                    kollectDialog.setRightButton(getString(R.string.reader_button_ok), v -> kollectDialog.dismiss());
                    kollectDialog.show(getChildFragmentManager(), "KollectDialogFragment");
                }, 1000L);
            }
        } else if (NotifyTTSStreamingPlayStateChangedEvent.PLAY_STATE.USER_CANCEL == event.playState) {
            this.curPlayingBookId = "";
            this.curPlayingChapterId = "";
            Intent intent = new Intent(requireActivity(), TTSinBookInfoService.class);
            intent.setAction("stts.action.STOP");
            requireActivity().startService(intent);
            this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_play_btn);
            this.ttsPlayerContainer.setVisibility(View.GONE);
            if (this.chapterCursorAdapter != null) {
                this.chapterCursorAdapter.updateCurPlayingInfo("", "");
                this.chapterCursorAdapter.notifyDataSetChanged();
            }
        } else if (NotifyTTSStreamingPlayStateChangedEvent.PLAY_STATE.PLAYER_ENDED == event.playState) {
            int type = UserPreferencesManager.getInstance().getPrefTTSOptionTone();
            UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
            Pair<String, String> chapterAudio = findNextChapterStream(this.curPlayingBookId, this.curPlayingChapterId, type);
            // Without a next chapter the player is closed; only the foreground service is stopped,
            // and no stop intent is sent.
            if (chapterAudio == null) {
                this.curPlayingBookId = "";
                this.curPlayingChapterId = "";
                stopKeepAliveService();
                this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_play_btn);
                this.ttsPlayerContainer.setVisibility(View.GONE);
                if (this.chapterCursorAdapter != null) {
                    this.chapterCursorAdapter.updateCurPlayingInfo("", "");
                    this.chapterCursorAdapter.notifyDataSetChanged();
                }
            } else {
                // With a next chapter, the foreground service is restarted and the new stream is
                // loaded at the stored speed.
                this.curPlayingChapterId = chapterAudio.first;
                stopKeepAliveService();
                startKeepAliveService();
                BookLogManager.getInstance().savePlayAITTSLog(this.curPlayingBookId, this.curPlayingChapterId);
                Intent intent = new Intent(requireActivity(), TTSinBookInfoService.class);
                intent.setAction("stts.action.INIT");
                intent.putExtra("extra_hls_url", chapterAudio.second);
                requireActivity().startService(intent);
                Intent speedIntent = new Intent(requireActivity(), TTSinBookInfoService.class);
                speedIntent.setAction("stts.action.SET_SPEED");
                speedIntent.putExtra("speed_value", UserPreferencesManager.getInstance().getPrefTTSSpeechRate());
                requireActivity().startService(speedIntent);
                if (this.chapterCursorAdapter != null) {
                    this.chapterCursorAdapter.updateCurPlayingInfo(this.curPlayingBookId, this.curPlayingChapterId);
                    this.chapterCursorAdapter.notifyDataSetChanged();
                }
                this.imgTTSPlayPause.setBackgroundResource(R.drawable.tts_ai_pause_btn);
                this.ttsPlayerContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the book has a non-empty list.
     */
    public boolean hasTtsAudioForBook(String bookId) {
        List<TtsAudio> audioList;
        return (this.ttsAudioList == null || this.ttsAudioList.isEmpty() || (audioList = this.ttsAudioList.get(bookId)) == null || audioList.isEmpty()) ? false : true;
    }

    /**
     * Linear layout manager that reports every completed layout to a callback.
     */
    public static class MyLinearLayoutManager extends LinearLayoutManager {
        private final RecyclerViewReadyCallback mCallback;

        public MyLinearLayoutManager(Context context, RecyclerViewReadyCallback callback) {
            super(context);
            this.mCallback = callback;
        }

        public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout, RecyclerViewReadyCallback callback) {
            super(context, orientation, reverseLayout);
            this.mCallback = callback;
        }

        public MyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, RecyclerViewReadyCallback callback) {
            super(context, attrs, defStyleAttr, defStyleRes);
            this.mCallback = callback;
        }

        /**
         * Called after each layout pass, so the receiver must guard against repeated calls.
         */
        @Override
        public void onLayoutCompleted(RecyclerView.State state) {
            super.onLayoutCompleted(state);
            this.mCallback.onLayoutReady();
        }
    }
}
