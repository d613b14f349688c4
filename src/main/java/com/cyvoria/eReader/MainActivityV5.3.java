package com.cyvoria.eReader;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.util.Pair;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowInfoTracker;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.fragment.MessageFragment;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.MyNotificationListenerService;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyLoginRefreshUIEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.viewmodel.AudioFlowViewModel;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivityV5 extends AppCompatActivity
        implements OnFragmentAction,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = MainActivityV5.class.getSimpleName();
    public static int BannerH;
    protected static H mHandler = null;
    public static AudioFlowViewModel audioViewModel;
    private BookLogic.BookSelfType mBookSelfType;
    private static PlayerManager playerManager;
    private DownloadBroadcastReceiver mDownloadBroadcastReceiver;

    protected MainBroadCastObserver mainBroadCastObserver;
    private ScreenshotObserver screenshotObserver;
    private TextToSpeech systemTts;
    private ResultCodeReciver resultCodeReciver;
    public String ga_category;
    public String ga_action;
    public String ga_label;
    protected MessageFragment mMsgFragment;
    private EventBusProxy mEventBusProxy;
    private boolean isOTTORegistered;
    private WindowInfoTrackerCallbackAdapter windowInfoTracker;
    private Timer mFamilyCheckTimer;
    private FamilyCheckTimerTask mFamilyCheckTimerTask;
    private final FragmentManager.OnBackStackChangedListener backStackChangedListener = () -> {
        ((HBApplication) getApplication()).updateCurrentFragment(getSupportFragmentManager()
                .findFragmentById(R.id.main_layout));
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For Pad screen orientation
        if (SystemManager.getInstance().isPad())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.windowInfoTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this));
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        };
        getOnBackPressedDispatcher().addCallback(MainActivityV5.this, callback);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        HBApplication.getInstance().setMainActivityRef(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);


        // When the screen-capture preference is off, FLAG_SECURE blocks screenshots and recording
        // of this window.
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        View view = this.getWindow().getDecorView();
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        // firebase
        ExecutorService executor = Executors.newSingleThreadExecutor();
        mainBroadCastObserver = new MainBroadCastObserver(this);
        getLifecycle().addObserver(mainBroadCastObserver);
        Handler handlerLoopScreenshotObserver = new Handler(Looper.getMainLooper());
        screenshotObserver = new ScreenshotObserver(handlerLoopScreenshotObserver, this);

        executor.submit(HBApplication::setFirebaseUserID);

        boolean notificationEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        final String category = getString(R.string.category_appstart) + "_" + getString(R.string.category_gcm);
        final String action = notificationEnabled ?
                getString(R.string.action_open) :
                getString(R.string.action_close);
        executor.submit(() -> HBApplication.setFirebaseLogEvent(category, action, "", ""));
        ga_category = "";
        ga_action = "";

        // register EventBus proxy
        if (!isOTTORegistered) {
            isOTTORegistered = true;
            mEventBusProxy = new EventBusProxy(this);
            BusProvider.getInstance().register(mEventBusProxy);
        }

        BookShelfLogic.isRunSplash = true;
        setContentView(R.layout.activity_main_v5);

        // audioModel
        audioViewModel =
                new ViewModelProvider(this).get(AudioFlowViewModel.class);

        // onInit runs asynchronously after construction, so setLanguage is only reached once the
        // engine reports SUCCESS.
        if (systemTts == null) {
            systemTts = new TextToSpeech(MainActivityV5.this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        systemTts
                                .setLanguage(Locale.TAIWAN);
                    }
                }
            });
        }

        // The handler is static, so each new instance replaces it. Callbacks posted by an older
        // instance still run on the old H.
        mHandler = new H(this);

        // register ResultCodeReciver
        resultCodeReciver = new ResultCodeReciver(MainActivityV5.this);
        resultCodeReciver.registerReceiver();

        mDownloadBroadcastReceiver = new DownloadBroadcastReceiver();
        // API 34+ requires an explicit export flag for runtime receivers. NOT_EXPORTED limits
        // delivery to broadcasts sent to this app.
        if (Build.VERSION.SDK_INT >= 34) {
            registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        SystemManager.dbgLog("ActivityState", TAG + " onCreate");

        // banner height
        int screenW = SystemManager.getInstance().getScreenWidth();
        int screenH = SystemManager.getInstance().getScreenHeight();
        int W;
        int H;
        if (SystemManager.getInstance().isPad()) {
            if (screenW < screenH) {
                W = 1060;
                H = 390;
            } else {
                W = 1536;
                H = 360;
            }

            // Banner height keeps the banner's aspect ratio for the screen width, plus a 10dp
            // margin. For a 1200px-wide portrait pad: 1200 * 390 / 1060 = 441 (integer division),
            // plus 10dp in pixels.
            BannerH = screenW * H / W + SystemManager.getInstance().convertDpToPixel(10f);
        } else {
            W = 640;
            H = 385;
            // Phones use a 640x385 ratio. For a 1080px width: 1080 * 385 / 640 = 649, plus 10dp in
            // pixels. The multiply comes before the divide so integer division does not truncate
            // the ratio to zero.
            BannerH = (screenW * H / W) + SystemManager.getInstance().convertDpToPixel(10f);
        }

        Log.d("###", "screenWidth = " + screenW + " screenHeight = " + screenH);
        setupAudioMiniBar();
        findView();
        init(savedInstanceState);


        // This listener keeps the application's current-fragment reference in step with whatever
        // sits in main_layout after each back-stack change.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        // get user lbs
        LocationUtil.getInstance().startLocationService(this);

        String currentUserID = SystemManager.getInstance().getCurrentUser();
        String articleIDWaitForDelete = UserPreferencesManager.getInstance().getArticleIDWaitForDelete(currentUserID);
        if (articleIDWaitForDelete != null && !articleIDWaitForDelete.isEmpty()) {
            // sync data logic, remove collect article
            CollectArticleLogic.getInstance().removeCollerctArticle(
                    currentUserID,
                    articleIDWaitForDelete,
                    1,
                    this, new CollectArticleLogic.DeleteArticlesListener() {
                        @Override
                        public void deleteSuccess(String loginUserId, int resultCode) {
                            // The pending ID is cleared only on success. On failure it stays
                            // stored and is retried at the next onCreate.
                            UserPreferencesManager.getInstance().setArticleIDWaitForDelete(currentUserID, "");
                        }

                        @Override
                        public void deleteFail(String loginUserId, int resultCode) {
                        }

                        @Override
                        public int getBookLogShelf() {
                            return 21;
                        }
                    });
        }

        executor.submit(() -> FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // new token
                    String newToken = task.getResult();

                    // old token
                    String oldToken = UserPreferencesManager.getInstance().getGCMToken();
                    // An unchanged, non-empty token is not saved or uploaded again, which avoids a
                    // redundant upload on every launch.
                    if (oldToken != null && !oldToken.isEmpty() && oldToken.equals(newToken))
                        return;

                    // save token
                    UserPreferencesManager.getInstance().saveGCMToken(newToken);

                    // sync data logic, upload token
                    SyncDataLogic.getInstance().uploadGCMToken();
                }));

        // handle launch intent
        Intent intent = getIntent();
        String bundleType = intent.getStringExtra("bundleType");
        boolean isFirstInstall = intent.getBooleanExtra("isFirstInstall", false);
        if (bundleType != null && !bundleType.isEmpty()) {
            Bundle bundle;
            switch (bundleType) {
                case "downloadbook":
                    bundle = intent.getBundleExtra("downloadbook");
                    if (bundle != null) {
                        serverDownloadBook("onCreate", bundle);
                        // Each extra is removed once handled so that the same launch intent is not
                        // acted on again.
                        intent.removeExtra("downloadbook");
                    }
                    break;
                case "openbook":
                    bundle = intent.getBundleExtra("openbook");
                    if (bundle != null) {
                        serverOpenBook("onCreate", bundle);
                        intent.removeExtra("openbook");
                    }
                    break;
                case "audiobook":
                    bundle = intent.getBundleExtra("openaudiobook");
                    if (bundle != null) {
                        serverOpenAudioBook("onCreate", bundle);
                        intent.removeExtra("openaudiobook");
                    }
                    break;
                case "blog":
                    bundle = intent.getBundleExtra("openblog");
                    if (bundle != null) {
                        serverOpenBlog("onCreate", bundle);
                        intent.removeExtra("openblog");
                    }
                    break;
                case "blogUrl":
                    bundle = intent.getBundleExtra("openblogUrl");
                    if (bundle != null) {
                        serverOpenBlog("onCreate", bundle);
                        intent.removeExtra("openblogUrl");
                    }
                    break;
                case "omiaArticle":
                    bundle = intent.getBundleExtra("openOmiaArticle");
                    if (bundle != null) {
                        serverOpenOmiaArticle("onCreate", bundle);
                        intent.removeExtra("openOmiaArticle");
                    }
                    break;
                case "lbs":
                    bundle = intent.getBundleExtra("lbs");
                    if (bundle != null) {
                        serverLBSLogin("onCreate", bundle);
                        intent.removeExtra("lbs");
                    }
                    break;
                case "specialEvent":
                    bundle = intent.getBundleExtra("openSpecialEvent");
                    if (bundle != null) {
                        serverOpenSpecialEvent("onCreate", bundle);
                        intent.removeExtra("openSpecialEvent");
                    }
                    break;
                case "specialEventUrl":
                    bundle = intent.getBundleExtra("openSpecialEventUrl");
                    if (bundle != null) {
                        serverOpenSpecialEvent("onCreate", bundle);
                        intent.removeExtra("openSpecialEventUrl");
                    }
                    break;
                case "shortcut":
                    bundle = intent.getBundleExtra("shortcut");
                    if (bundle != null) {
                        handleShortcutIntent(bundle);
                        intent.removeExtra("shortcut");
                    }
                    break;
                case "assignShelf":
                    bundle = intent.getBundleExtra("assignShelf");
                    if (bundle != null) {
                        String shelf = bundle.getString("shelf");
                        if (shelf != null && !shelf.isEmpty()) {
                            switch (shelf) {
                                case "ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE":
                                    // On a first install with a logged-in user, the cloud category
                                    // selection is left as it is; otherwise it is reset to "0".
                                    if (!isFirstInstall || !PersonalLogic.getInstance().isLogin())
                                        UserPreferencesManager.getInstance().setCloudLastSelectedTypeId("0", "FFFFFF");
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(1);
                                    break;
                                case "ASSIGN_SHELF_TYPE_RECENT_PURCHASE":
                                    if (PersonalLogic.getInstance().isLogin())
                                        UserPreferencesManager.getInstance().saveUserLastShelfPosition(1);
                                    break;
                                case "ASSIGN_SHELF_TYPE_MISSION":
                                    UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), "0");
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(4);
                                    break;
                                case "ASSIGN_SHELF_TYPE_AWARD":
                                    UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), "1");
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(4);
                                    break;
                                case "ASSIGN_SHELF_TYPE_GOODBOOK":
                                    UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), "2");
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(4);
                                    break;
                                case "ASSIGN_SHELF_TYPE_BOOKLIST":
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(1);
                                    break;
                            }
                        }

                        // Each shelf case above only stores preferences. serverAssignShelf runs
                        // for every bundle, including an empty or unknown shelf value.
                        serverAssignShelf("onCreate", bundle, isFirstInstall);
                        intent.removeExtra("assignShelf");
                    }
                    break;
                case "playNewReleases":
                    playNewReleases();
                    break;
                case "commuteListening":
                    commuteListening();
                    break;
                case "bedtimeReading":
                    bedtimeReading();
                    break;
                case "resumeLastRecord":
                    resumeLastRecord();
                    break;
            }
        }

        if (getIntent().getBooleanExtra("updateFail", false)) {
            getIntent().removeExtra("updateFail");
        }
        if (getIntent().getBooleanExtra("openLogin", false)) {
            // Login opens after 800 ms rather than right away during creation.
            mHandler.postDelayed(MainActivityV5.this::login, 800);
            getIntent().removeExtra("openLogin");
        }


        LoaderManager.getInstance(this).initLoader(1, null, this);

        // 預先抓取 MyLib 書單
        executor.submit(() -> {
            // Logged-in users without a default package skip the prefetch. Users who are not
            // logged in still go on and use the default package.
            if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().hasDefaultPackage()) {
                return;
            }
            String PACKAGE_ID = BookShelfLogic.getInstance().getDefaultPackage().first;
            SyncDataLogic.getInstance().getBookListV5(PACKAGE_ID, "11H000", "-1");
        });


        playerManager = PlayerManager.getInstance().setActivityRef(this);
        playerManager.setPhoneStateListener(this);

        if (UserPreferencesManager.getInstance().getNotificationDiaVersion().equalsIgnoreCase("00")) {
            SyncDataLogic.getInstance().cancelNotification(this, 3);
        }
        SyncDataLogic.getInstance().cancelNotification(this, 0);

        LoaderManager.getInstance(this).initLoader(2, null, this);

        // check user is expired
        if (PersonalLogic.getInstance().isLogin()) {
            ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.schedule(MainActivityV5.this::checkIfExpired, 3, TimeUnit.SECONDS);
            // shutdown() lets the pending delayed checkIfExpired still run once after 3 seconds,
            // then the thread ends.
            scheduledExecutorService.shutdown();
        }

        // Repeats every 10 minutes (10 * 60 * 1000 = 600000 ms) after a 500 ms initial delay. The
        // timer and task must already be built by init(), because nothing above assigns them.
        mFamilyCheckTimer.schedule(mFamilyCheckTimerTask, 500, 10 * 60 * 1000);
        // Already submitted tasks still run after shutdown; only new submissions are refused, so
        // the token fetch and prefetch above are not cancelled.
        executor.shutdown();
    }

    /**
     * This closes overlays in order: category list, custom dialogs, dialog fragments, then the
     * back stack.
     */
    private void clearForegroundViews() {
        closeShelfCategoryList();
        removeAllCustomDialogs();
        removeAllDialogFragments();
        removeAllFragmentsFromBackStack();
    }

    /**
     * Restores the audio mini bar from the last saved play state, only for logged-in users who are
     * not on a trial.
     */
    public void setupAudioMiniBar() {
        if (!PersonalLogic.getInstance().isLogin())
            return;

        if (PersonalLogic.getInstance().isTrialUser()) {
            return;
        }

        String CurrentUserID = SystemManager.getInstance().getCurrentUser();

        // if no lastParam, skip init audioMiniBar
        String[] audioBookLastPlayParamArray;
        String audioBookLastPlayParam = UserPreferencesManager.getInstance().getAudioBookLastPlayParam(CurrentUserID);
        // The stored param must be three non-empty parts joined by "%". Anything else skips the
        // mini bar.
        if (audioBookLastPlayParam != null && audioBookLastPlayParam.contains("%"))
            audioBookLastPlayParamArray = audioBookLastPlayParam.split("%");
        else return;

        // split drops trailing empty strings, so "a%b%" gives length 2 and is rejected here as
        // well.
        if (audioBookLastPlayParamArray.length != 3 ||
                audioBookLastPlayParamArray[0].isEmpty() ||
                audioBookLastPlayParamArray[1].isEmpty() ||
                audioBookLastPlayParamArray[2].isEmpty())
            return;

        // if no LastPlayIndex, skip init audioMiniBar
        int audioBookLastPlayIndex = UserPreferencesManager.getInstance().getAudioBookLastPlayIndex(CurrentUserID);
        if (audioBookLastPlayIndex == -1) return;

        UserPreferencesManager.MissionToken missionAuthToken = UserPreferencesManager.getInstance().getMissionAuthToken(CurrentUserID);

        playerManager = PlayerManager.getInstance().setActivityRef(this);

        AudioInfo audioInfo = BookDBManager.getInst().getAudioBookBasicInfoData(CurrentUserID,
                audioBookLastPlayParamArray[0], audioBookLastPlayParamArray[1], audioBookLastPlayParamArray[2]);

        // setActivityRef is used as if it may return null; all four values must be present before
        // any header is set on the player.
        if (playerManager == null || missionAuthToken == null || audioInfo == null || audioInfo.trackInfos.isEmpty())
            return;

        HBApplication.getInstance().getMainActivity().setAudioInfo(audioInfo);
        playerManager.setExtraHeader("X-AUTH-TOKEN", missionAuthToken.getX_AUTH_TOKEN());
        playerManager.setExtraHeader("X-CSRF-TOKEN", missionAuthToken.getX_CSRF_TOKEN());
        String cookie = SyncDataLogic.getInstance().getMissionAuthCookies(CurrentUserID);
        playerManager.setExtraHeader("Cookie", cookie);
        List<Pair<String, AudioInfo.TrackInfo>> playerSource = new ArrayList<>();
        boolean isPlay = false;

        int targetSid = -1;
        for (int i = 0; i < audioInfo.trackInfos.size(); i++) {
            AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(i);
            String url = trackInfo.url;

            // A stored index at or past the track count never matches, so targetSid stays -1 in
            // the log label below.
            if (i == audioBookLastPlayIndex) {
                targetSid = trackInfo.id;
            }
            playerSource.add(new Pair<>(url, trackInfo));
        }

        // 傳送資料到後台
        String PACKAGE_ID = BookShelfLogic.getInstance().getDefaultPackage().first;
        BookLogManager.getInstance().saveAudioBookOpenLog(PACKAGE_ID, audioBookLastPlayParamArray[1], audioInfo.product_id);
        // 取得上次播放時間
        long audioPlayBackTime = UserPreferencesManager.getInstance().getAudioBookLastPlayTime(CurrentUserID);
        // isPlay is always false when passed in; the return value says whether playback actually
        // started.
        isPlay = playerManager.initPlayer(playerSource, audioBookLastPlayIndex, isPlay, audioPlayBackTime);

        if (isPlay) {
            // GA log
            ga_category = getString(R.string.category_audiobook_album) + "_" + getString(R.string.label_audiobook_track);
            ga_action = getString(R.string.action_click);
            // This indexes trackInfos by the stored index, which is only checked against -1. An
            // index at or past the track count throws here.
            ga_label = audioInfo.product_id + "_" + audioInfo.trackInfos.get(audioBookLastPlayIndex).id;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
            HBApplication.setFirebaseLogEvent(playerManager.getCategory(), playerManager.getActionOpen(), audioBookLastPlayParamArray[2] + "_" + targetSid, null);

            sendUserAudioDownloadLog();
        }
    }

    /**
     * The check passes only if this app's package is among the enabled notification listeners.
     */
    public boolean isNotificationListenerEnabled(Activity context) {
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(this);
        if (packageNames.contains(context.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Opens notification-access settings. If no activity handles the standard action, it falls
     * back to the settings component directly. Returns false only when both attempts fail.
     */
    private boolean gotoNotificationAccessSetting(final Activity context) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivityForResult(intent, 1);
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                intent.setComponent(cn);
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                context.startActivityForResult(intent, 1);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Disabling and then re-enabling the component makes the system rebind the listener service.
     * DONT_KILL_APP keeps the process alive between the two calls.
     */
    private void toggleNotificationListenerService() {
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(this, MyNotificationListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(this, MyNotificationListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AudioPlayerFragment) {
            // The tip is shown only until it has been marked as seen, delayed 500 ms after the
            // player fragment attaches.
            if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.AUDIO_BOOK_PLAYER)) {
                if (mHandler != null)
                    mHandler.postDelayed(() -> showOperationTips(OperationTipsFragment.TipsType.AUDIO_BOOK_PLAYER), 500);
            }
        }
    }

    public void OnNotifyLoginRefreshUIEvent(NotifyLoginRefreshUIEvent event) {
        checkIsLogin();
    }

    /**
     * The message fragment is created once and reused. The unlogged message is shown whenever no
     * session exists.
     */
    public void checkIsLogin() {
        if (mMsgFragment == null)
            mMsgFragment = new MessageFragment();

        replaceNotification(mMsgFragment);

        if (!UserPreferencesManager.getInstance().isSessionExist())
            mMsgFragment.toggleMsg(MessageFragment.msgType.UnLoginMsg);
        else
            mMsgFragment.removeMsg(MessageFragment.msgType.UnLoginMsg);
    }

    public void saveSwitchBookShelfLog(BookLogic.BookSelfType type) {
        // The switch is logged only when the shelf type changes, so repeat selections of the same
        // shelf are not logged again.
        if (type != mBookSelfType) {
            BookLogManager.getInstance().saveSwitchBookShelfLog(type);

        }

        mBookSelfType = type;
    }
}
