package com.cyvoria.eReader;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.util.MD5_SHA1;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCategoryExitEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifySyncDateAfterRedemptionEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = MenuActivity.class.getSimpleName();
    protected MainFooterFragmentV5 mFooterFragment;
    protected static H mHandler;
    private boolean mIsOnPause;
    private static PlayerManager playerManager;
    private FamilyCheckTimerTask mFamilyCheckTimerTask;
    private Timer mFamilyCheckTimer;
    private final CollectArticleLogic.CollectArticleListener collectListener;

    public static boolean hasSubscribeOperation = false;



    private static class FamilyCheckTimerTask extends TimerTask {

        public void run() {
            if (UserPreferencesManager.getInstance().isSessionExist() && UserPreferencesManager.getInstance().getIsFamily(SystemManager.getInstance().getCurrentUser())) {
                String SessionId = UserPreferencesManager.getInstance().getSessionId();
                String userId = SystemManager.getInstance().getCurrentUser();
                String familyId = UserPreferencesManager.getInstance().getFamilyId(userId);
                String raw = userId + SessionId + familyId + "ru8";
                String checksum = MD5_SHA1.calculateMD5(raw);
                FamilyCheckParam param = new FamilyCheckParam(familyId, userId, SessionId, checksum);
                SyncDataLogic.getInstance().familyCheck(param);
            } else {
                UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(false);
            }
        }
    }

    @Override
    protected void onResume() {

        if(mIsOnPause){
            mFamilyCheckTimerTask.cancel();
            mFamilyCheckTimer.cancel();
            mFamilyCheckTimer = new Timer();
            mFamilyCheckTimerTask = new FamilyCheckTimerTask();
            mFamilyCheckTimer.schedule(mFamilyCheckTimerTask, 500, 600000); // 每10分鐘檢查一次家庭帳號
            if (getCurrentContentFragment() instanceof MainPageFragmentV5) {
                mHandler.postDelayed(() -> BusProvider.getInstance().post(new NotifyCategoryExitEvent()), 500);
            }
            if(StaticResource.syncDataAfterRedemption.get()) {
                StaticResource.syncDataAfterRedemption.set(false);
                BusProvider.getInstance().post(new NotifySyncDateAfterRedemptionEvent());
            }
        }


        mIsOnPause = false;
        HBApplication.getNetworkConnectivity();
        CollectArticleLogic.getInstance().registerCollectArticleListener(collectListener);
        boolean readerOnOffStatus = PersonalLogic.getInstance().getReaderOnOffStatus();
        boolean isReaderServiceRunning = false;
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.RunningAppProcessInfo reader = null;
        if(manager!=null) {
            final List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (null!=processes && !processes.isEmpty()) {
                final String packageNameOfReader = this.getPackageName() + ".reader";
                for (ActivityManager.RunningAppProcessInfo proc : processes) {
                    if (!packageNameOfReader.equals(proc.processName)) continue;
                    isReaderServiceRunning = true;
                    reader = proc;
                    break;
                }
            }
        }
        if(!isReaderServiceRunning){
            setReaderOpenedType();
            BookLogManager.getInstance().insertAppStartLog(this);
        }

        checkIsLogin();
        super.onResume();
        checkAppStoreScored();

        if (UserPreferencesManager.getInstance().getSessionIsFail()) {
            if (PersonalLogic.getInstance().isExperience()) {
                //體驗帳號　倒數計時結束
                if(playerManager!=null){
                    if (playerManager.isRunning()) {
                        playerManager.stopPlayer();
                    }
                }
                ResultCodeReciver.showExperienceDoneDialog(this);
            } else {
                ResultCodeReciver.showLogoutDialog(this);
            }
            UserPreferencesManager.getInstance().setSessionFail(false);
        }

        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            doExperienceCountDown();
        }



        final String readerToOpenBookId = UserPreferencesManager.getInstance().getReaderToOpenBookId();
        String readerIsOpenCollectedArticleId = UserPreferencesManager.getInstance().getReaderIsOpenCollectedArticleId();
        int openBookDelay = 0;
        if(readerToOpenBookId==null && readerIsOpenCollectedArticleId==null){
            openBookDelay = 300;
        }
        final ActivityManager.RunningAppProcessInfo reader0 = reader;
        Handler handler = new Handler();
        handler.postDelayed(() -> {
                if(null!=reader0 && !readerOnOffStatus ) {

                    android.os.Process.killProcess(reader0.pid);

                    PersonalLogic.getInstance().updateReaderOnOffStatus(false);
                    if(null!=readerToOpenBookId){
                        BookLogic.getInstance().openBook(readerToOpenBookId, BookLogic.BookSelfType.Reader, MainActivityV5.this);
                    }else if(null!=readerIsOpenCollectedArticleId){

                        boolean isTry = false;

                        if(PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isTrialUser()) { //不是登入 或是 體驗 走試讀 其餘走一般模式
                            isTry = true;
                        }

                        CollectArticleLogic.getInstance().openCollectedArticleByReader(readerIsOpenCollectedArticleId, MainActivityV5.this, isTry);
                    }else {
                        DownloadLogic.getInstance().startDownloadTask();
                        SystemManager.dbgLog(TAG, "onResume startDownloadTask");
                    }
                }
                UserPreferencesManager.getInstance().setReaderIsOpenCollectedArticleInfo(-1, null);
                UserPreferencesManager.getInstance().clearReaderToOpenBookId();

                if(UserPreferencesManager.getInstance().getReaderIsOpen()){
                    final String bookId = UserPreferencesManager.getInstance().getReaderIsOpenBookId();
                    DownloadLogic.getInstance().cancelStreaming(SystemManager.getInstance().getCurrentUser(), bookId);
                    SystemManager.dbgLog(TAG, "onResume cancelStreaming bookId=" + bookId);
                }
                UserPreferencesManager.getInstance().setReaderIsClose();
         }, openBookDelay);




        // 初始上次應用程式前景啟動的時間  計算時數使用
        if(UserPreferencesManager.getInstance().getAppOnFocusTime()==0){
            UserPreferencesManager.getInstance().setAppOnFocusTime(System.currentTimeMillis());
        }

        SyncNotesLogic.getInstance().executeGetBookTuYaNotYetDownloadImages(SystemManager.getInstance().getCurrentUser());

        if (hasSubscribeOperation) {
            hasSubscribeOperation = false;
            Fragment contentFragment = getCurrentContentFragment();
            if(contentFragment instanceof MainPageFragmentV5){
                ((MainPageFragmentV5) contentFragment).updateBookShelfStatus();
            }
        }


        // 世界書店日 通知顯示與處理
        boolean isWorldBooksNotifyDialogNeedShow = false;
        String worldBookDiaVersion = UserPreferencesManager.getInstance().getNotificationDiaVersion();
        String worldBookDiaStartTime = UserPreferencesManager.getInstance().getNotificationDiaStartTime();
        String worldBookDiaEndTime = UserPreferencesManager.getInstance().getNotificationDiaEndTime();
        boolean isWorldBooksNotifyDialogShowed = UserPreferencesManager.getInstance().getNotificationDiaIsShowDialog();
        if(null!=worldBookDiaVersion && !worldBookDiaVersion.isEmpty() && !worldBookDiaVersion.equalsIgnoreCase("00") &&
                null!=worldBookDiaStartTime && !worldBookDiaStartTime.isEmpty() && null!=worldBookDiaEndTime && !worldBookDiaEndTime.isEmpty()) {
            long nowDateTime = System.currentTimeMillis();
            if((Long.parseLong(worldBookDiaStartTime)*1000) < nowDateTime && (Long.parseLong(worldBookDiaEndTime)*1000) > nowDateTime){
                    isWorldBooksNotifyDialogNeedShow = true;
            }
        }


        if(!isWorldBooksNotifyDialogShowed && isWorldBooksNotifyDialogNeedShow) {
            UserPreferencesManager.getInstance().setNotificationDiaIsShowDialog(true);
            String notifyNoteUser = UserPreferencesManager.getInstance().getNotificationDiaDialogNoteForUser();
            String notifyNoteGuest = UserPreferencesManager.getInstance().getNotificationDiaDialogNoteForGuest();
            String notifyDialogClick = UserPreferencesManager.getInstance().getNotificationDiaDialogClick();
            boolean isNotifyUser = PersonalLogic.getInstance().isTrialUser();
            boolean isNotifyLogin = !isNotifyUser;
            KollectDialogFragment kollectFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
            kollectFragment.setTitle(isNotifyUser ? notifyNoteGuest : notifyNoteUser);
            kollectFragment.setLeftButton(getString(R.string.world_book_day_notify_dialog_left_btn), (v) -> {
                kollectFragment.dismiss();
                if(!isNotifyLogin) {
                    mHandler.post(() -> {
                        mFooterFragment.setCurrentPosition(4);
                        mFooterFragment.refreshBtn(4);
                        changeShelf(-1, 4, null, null);
                    });
                }
            });
            kollectFragment.setRightButton(getString(R.string.world_book_day_notify_dialog_right_btn), (v) -> {
                kollectFragment.dismiss();
                if(isNotifyLogin) {
                    if (notifyDialogClick.equalsIgnoreCase("0")) {
                        mHandler.post(() -> {
                            BookShelfLogic.getInstance().checkGPSForWorldBookDay(this, null);
                            mFooterFragment.setCurrentPosition(4);
                            mFooterFragment.refreshBtn(4);
                            changeShelf(-1, 4, null, null);
                        });
                    } else if (notifyDialogClick.equalsIgnoreCase("1")) {
                        mHandler.post(() -> {
                            mFooterFragment.setCurrentPosition(5);
                            mFooterFragment.refreshBtn(5);
                            changeShelf(-1, 5, null, null);
                        });
                    } else if (notifyDialogClick.equalsIgnoreCase("2")) {
                        mHandler.post(() -> {
                            mFooterFragment.setCurrentPosition(4);
                            mFooterFragment.refreshBtn(4);
                            changeShelf(-1, 4, null, null);
                        });
                    }
                } else {
                    if(PersonalLogic.getInstance().isLogin()){
                        final String user = SystemManager.getInstance().getCurrentUser();
                        DownloadLogic.getInstance().cancelAllDownloadQueue(user);
                        PersonalLogic.getInstance().logout();
                    }
                    BookShelfLogic.getInstance().performLBSLogin(this, "", null);
                }
            });
            kollectFragment.show( getSupportFragmentManager(), "KollectDialogFragment" );
        } else {

        Intent intent = getIntent();

        if (intent != null) {
        String fcm = intent.getStringExtra("push");
        String fcm2 = intent.getStringExtra("notification_type");

        if (fcm != null && fcm.equals("notify_fcm_action")) {
            int customActionType = intent.getIntExtra("actionType", -1);
            String dropDownActionID = intent.getStringExtra("actionId");
            String omiaArticleId = intent.getStringExtra("extraId");
            String actionTime = intent.getStringExtra("actionTime");
            boolean isFcmActionHandled = false;

            if (customActionType != -1 && dropDownActionID != null && !dropDownActionID.isEmpty()
                    && (System.currentTimeMillis() - Long.parseLong(Objects.requireNonNull(actionTime)) <= 1000 * 60 * 60 * 6)) {
                if (customActionType == 0) {
                    isFcmActionHandled = true;
                    Log.d("###","onResume parse Intent & check push notification-----C11");
                    // Change to blog article
                    try {
                        int blogIndex = Integer.parseInt(dropDownActionID);
                        openBlogReader(blogIndex);
                        HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_blogid),
                                getString(R.string.action_notify_on), dropDownActionID, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (customActionType == 1) {
                    isFcmActionHandled = true;
                    // Open book info
                    Log.d("###","onResume parse Intent & check push notification-----C12");
                    Bundle bundle = new Bundle();
                    bundle.putString("openType", "openinfo");
                    bundle.putString("bookId", dropDownActionID);
                    serverOpenBook("fromFCM", bundle);
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_bookid),
                            getString(R.string.action_notify_on), dropDownActionID, "");
                } else if (customActionType == 2) {
                    isFcmActionHandled = true;
                    // Open url
                    if (dropDownActionID.contains("www.hamibook.com.tw") ||
                            dropDownActionID.contains("hamibook.tw") ||
                            dropDownActionID.contains("omia.tw")) {
                        Intent urlIntent = new Intent();
                        urlIntent.setAction(android.content.Intent.ACTION_VIEW);
                        urlIntent.setData(Uri.parse(dropDownActionID));
                        startActivity(urlIntent);
                    } else {
                        openBlogReader(0, dropDownActionID);
                    }
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_openurl),
                            getString(R.string.action_notify_on), dropDownActionID, "");
                } else if (customActionType == 3 && omiaArticleId != null && !omiaArticleId.isEmpty()) {
                    isFcmActionHandled = true;
                    // Open omia article
                    mHandler.post(() -> {
                        String userId = SystemManager.getInstance().getCurrentUser();
                        String articleURLString = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, dropDownActionID, omiaArticleId);
                        boolean isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                        String subscribeStatus = Boolean.toString(isPaidUser);
                        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                        String authParameters = articleURLString.contains("?") ? "&sessionKey=" : "?sessionKey=";
                        authParameters += sessionKey + "&order=" + subscribeStatus;
                        if (!articleURLString.isEmpty()) {
                            _openBlogReader(omiaArticleId, dropDownActionID, articleURLString + authParameters, BlogArticleFragment.ArticleIntent.OMIA);
                        } else {
                            GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam = new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam(1,
                                    new android.util.Pair<>(dropDownActionID, omiaArticleId));
                            GetOMIAEventArticleRequestParam requestParam = new GetOMIAEventArticleRequestParam(sessionKey, userId, isPaidUser, extraParam);
                            SyncDataLogic.getInstance().getOMIAEventArticle(requestParam);
                        }
                        HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_omia),
                                getString(R.string.action_notify_on), dropDownActionID + "_" + omiaArticleId, "");
                    });
                }
            }
            // 無法處理的推播動作改開推播訊息中心
            if (!isFcmActionHandled) {
                SyncDataLogic.getInstance().syncPushlist(true);
                mHandler.postDelayed(this::showPushMsgCenter, 300);
            }
        } else if (fcm != null && fcm.equals("notify_new_book")) {
            closeShelfCategoryList();
            removeAllCustomDialogs();
            removeAllDialogFragments();
            removeAllFragmentsFromBackStack();
            SyncDataLogic.getInstance().syncPushlist(true);
            mHandler.postDelayed(this::showPushMsgCenter, 300);
        } else if (intent.getStringExtra("blog_id") != null) {
            closeShelfCategoryList();
            removeAllCustomDialogs();
            removeAllDialogFragments();
            removeAllFragmentsFromBackStack();
            String blogId = intent.getStringExtra("blog_id");
            if (blogId != null && TextUtils.isDigitsOnly(blogId)) {
                try {
                    int blogIndex = Integer.parseInt(blogId);
                    openBlogReader(blogIndex);
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_blogid),
                            getString(R.string.action_notify_on), blogId, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (intent.getStringExtra("book_id") != null) {
            String bookId = intent.getStringExtra("book_id");
            if (bookId != null && !bookId.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("openType", "openinfo");
                bundle.putString("bookId", bookId);
                serverOpenBook("fromFCM", bundle);
                HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_bookid),
                        getString(R.string.action_notify_on), bookId, "");
            }
        } else if (intent.getStringExtra("open_url") != null) {
            String url = intent.getStringExtra("open_url");
            if (url != null && !url.isEmpty()) {
                if (url.contains("www.hamibook.com.tw") ||
                        url.contains("hamibook.tw") ||
                        url.contains("omia.tw")) {
                    Intent urlIntent = new Intent();
                    urlIntent.setAction(android.content.Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse(url));
                    startActivity(urlIntent);
                } else {
                    openBlogReader(0, url);
                }
                HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_openurl),
                        getString(R.string.action_notify_on), url, "");
            }
        } else if (intent.getStringExtra("omia_id") != null) {
            String id = intent.getStringExtra("omia_id");
            String article = intent.getStringExtra("omia_article");
            if (id != null && !id.isEmpty() && article != null && !article.isEmpty()) {

                mHandler.post(() -> {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String articleURLString = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, id, article);
                    boolean isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                    String subscribeStatus = Boolean.toString(isPaidUser);
                    String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                    String authParameters = articleURLString.contains("?") ? "&sessionKey=" : "?sessionKey=";
                    authParameters += sessionKey + "&order=" + subscribeStatus;
                    if (!articleURLString.isEmpty()) {
                        _openBlogReader(article, id, articleURLString + authParameters, BlogArticleFragment.ArticleIntent.OMIA);
                    } else {
                        GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam = new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam(1,
                                new android.util.Pair<>(id, article));
                        GetOMIAEventArticleRequestParam requestParam = new GetOMIAEventArticleRequestParam(sessionKey, userId, isPaidUser, extraParam);
                        SyncDataLogic.getInstance().getOMIAEventArticle(requestParam);
                    }
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_omia),
                            getString(R.string.action_notify_on), id + "_" + article, "");
                });
            }
        } else if (fcm2 != null) {
            closeShelfCategoryList();
            removeAllCustomDialogs();
            removeAllDialogFragments();
            removeAllFragmentsFromBackStack();
            try {
                int notificationType = Integer.parseInt(fcm2);
                notificationChangeShelf(notificationType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * 處理完fcm,關掉
         * 否則在背景一直按進入頁面會一直執行被終止的"SyncDataLogic.getInstance().syncPushlist(true);"
         * Push notification is handled and removed from intent
         */
        intent.removeExtra("updateFail");
        intent.removeExtra("push");
        intent.removeExtra("notification_type");
        intent.removeExtra("message");
        intent.removeExtra("pid");
        intent.removeExtra("blog_id");
        intent.removeExtra("book_id");
        intent.removeExtra("open_url");
        intent.removeExtra("actionType");
        intent.removeExtra("actionId");
        intent.removeExtra("actionTime");
        }
        } //世界書店日 Dialog 顯示
        if(!readerOnOffStatus && playerManager !=null) {
            if (playerManager.isRunning()) {
                buildAudioNotification(playerManager.isPlaying() ? "action_audio_book_pause" : "action_audio_book_play");
            }
        }

        SyncDataLogic.getInstance().syncLog();

        //Reader Timer Task
        final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        final boolean isReaderServiceRunning0 = isReaderServiceRunning;


        singleThreadExecutor.submit(()->{

             int readerType = getReaderOpenedType();



            mHandler.postDelayed(()->{
                if(isReaderServiceRunning0){

                   if(readerType!=-1) {
                       Intent readerIntent = new Intent();
                       switch (readerType) {
                           case 0:
                               readerIntent.setClass(this, NewEpubReaderActivity.class);
                               break;

                           case 1:
                               readerIntent.setClass(this, NewEPub3ReaderActivity.class);
                               break;

                           case 2:
                               readerIntent.setClass(this, NewPurePdfActivity.class);
                               break;
                       }

                       readerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                       startActivity(readerIntent);
                       return;
                   }

                    Map<String, String> hamikoOpenedType = getHamikoOpenedType();
                    setHamikoOpenedType("", "", "");
                    String bookId = hamikoOpenedType.get("bookId");
                    String categoryId = hamikoOpenedType.get("categoryId");
                    String blogId = hamikoOpenedType.get("blogId");

                    if (bookId != null && !bookId.isEmpty() && (categoryId == null || categoryId.isEmpty()) && (blogId == null || blogId.isEmpty())) {
                        // Open book info
                        Bundle bundle = new Bundle();
                        bundle.putString("openType", "openinfo");
                        bundle.putString("bookId", bookId);
                        serverOpenBook("Hamiko", bundle);
                    } else if (bookId != null && !bookId.isEmpty() && categoryId != null && !categoryId.isEmpty() && (blogId == null || blogId.isEmpty())) {
                        // Open book audio
                        Bundle bundle = new Bundle();
                        bundle.putString("categoryId", categoryId);
                        bundle.putString("bookId", bookId);
                        serverOpenAudioBook("Hamiko", bundle);
                    } else if ((bookId == null || bookId.isEmpty()) && (categoryId == null || categoryId.isEmpty()) && blogId != null && !blogId.isEmpty()) {
                        // Open blog
                        Bundle bundle = new Bundle();
                        bundle.putString("blogId", blogId);
                        serverOpenBlog("Hamiko", bundle);
                    }

                }
            }, 400);

        });


        singleThreadExecutor.shutdown();


    }

}
