package com.cyvoria.eReader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.loader.app.LoaderManager;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowLayoutInfo;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.KVStore;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.viveglass.ViveGlassesKitManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = MainActivityV5.class.getSimpleName();

    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_COUPON;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_IAP;
    public static int ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK;

    protected static H mHandler = null;

    private boolean mIsOnPause;
    private boolean isOTTORegistered;
    private boolean isKillProcessAfterOnDestroy;
    private EventBusProxy mEventBusProxy;
    private Timer mFamilyCheckTimer;
    private KollectDialogFragment mAppStoreScoreDialog;

    // 解析度相關
    private WindowInfoTrackerCallbackAdapter windowInfoTracker;
    private final Consumer<WindowLayoutInfo> layoutInfoListener;

    private ScreenshotObserver screenshotObserver;
    private DownloadBroadcastReceiver mDownloadBroadcastReceiver;
    private ResultCodeReciver resultCodeReciver;
    private ArticleLoadingFragment loadingFragment;

    private FrameLayout transparentBgView;

    private TextToSpeech systemTts;
    private final BroadcastReceiver mBluetoothStateReceiver;
    private boolean isViveGlassesSdkInitialized;
    private final CollectArticleLogic.CollectArticleListener collectListener;
    private final ArticleLoadingFragment.ArticleLoadingListener loadingListener;

    private int getReaderOpenedType() {
        String userId = SystemManager.getInstance().getCurrentUser();
        int defNum = -1;
        // The key is the user id followed by "readerOpenedType". It returns -1 when nothing is
        // stored.
        return KVStore.getInt(HBApplication.getAppContext(), userId + "readerOpenedType", defNum);
    }

    private void setReaderOpenedType() {
        String userId = SystemManager.getInstance().getCurrentUser();
        // This writes -1 for this user through putIntMemory, which is the same value
        // getReaderOpenedType returns when nothing is stored.
        KVStore.putIntMemory(HBApplication.getAppContext(), userId + "readerOpenedType", Integer.parseInt("-1"));
    }

    private void setHamikoOpenedType(String bookId, String categoryId, String articleId) {

        Preference p = new Preference();
        p.name = "hamikoOpenedType";
        p.userId = SystemManager.getInstance().getCurrentUser();
        p.data_1 = bookId;
        p.data_2 = categoryId;
        p.data_3 = articleId;

        ArrayList<Preference> listPreferences = new ArrayList<>();
        listPreferences.add(p);
        BookDBManager.getInst().updatePreference(listPreferences);
    }

    /**
     * Only the fields that are not null are put in the map. Callers must handle a missing
     * "bookId", "categoryId" or "blogId". data_3 is read under the key "blogId".
     */
    private Map<String, String> getHamikoOpenedType() {
        Preference p = PersonalLogic.getInstance().getPreferenceByUser("hamikoOpenedType");
        Map<String, String> map = new HashMap<>();
        if (p != null && p.data_1 != null) {
            map.put("bookId", p.data_1);
        }
        if (p != null && p.data_2 != null) {
            map.put("categoryId", p.data_2);
        }
        if (p != null && p.data_3 != null) {
            map.put("blogId", p.data_3);
        }

        return map;
    }

    @Override
    protected void onPause() {
        mIsOnPause = true;
        super.onPause();

        CollectArticleLogic.getInstance().unRegisterCollectArticleListener(collectListener);
    }

    @Override
    protected void onStop() {
        windowInfoTracker.removeWindowLayoutInfoListener(layoutInfoListener);

        //=== 切換到背景時重置用戶狀態 ===
        // 判斷是否為結束 app
        boolean isFocus = true;
        // A process named "<package>.reader" counts as the app still being in use, so the
        // focus-time reset and the sync below are skipped while it runs.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = manager.getRunningAppProcesses();
        if (appProcessInfos != null && !appProcessInfos.isEmpty()) {
            String appPackageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : appProcessInfos) {
                if ((appPackageName + ".reader").equals(processInfo.processName)) {
                    isFocus = false;
                    break;
                }
            }
        }
        // This runs only when no reader process was found. The stored focus time is logged and
        // then cleared to 0, so the same span is not counted again on the next stop.
        if (isFocus) {
            //閱讀計時器，當使用者按回home
            long reduceTime = UserPreferencesManager.getInstance().getAppOnFocusTime();
            if (reduceTime > 0) {
                BookLogManager.getInstance().saveAppOutFocus(reduceTime);
            }
            UserPreferencesManager.getInstance().setAppOnFocusTime(0);

            // All three sync calls use the user who is current at stop time.
            SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(SystemManager.getInstance().getCurrentUser(), false);
            SyncNotesLogic.getInstance().getBookLastReadRequest(SystemManager.getInstance().getCurrentUser());
            SyncNotesLogic.getInstance().syncUserNotes(SystemManager.getInstance().getCurrentUser(), false);
        }

        //註銷藍牙接收器並清理資源
        try {
            // This receiver may already be gone. Unregistering it a second time throws
            // IllegalArgumentException, which is caught here so onStop still finishes.
            unregisterReceiver(mBluetoothStateReceiver);
        } catch (IllegalArgumentException e) {
            // 如果接收器已經被註銷，會拋出異常，這裡捕獲並記錄
            Log.e("MainActivityV5", "解除藍牙接收器異常: " + e.getMessage());
        }
        isViveGlassesSdkInitialized = false;
        // 取得 KitManager 實例
        ViveGlassesKitManager vgkMgr = ViveGlassesKitManager.getInstance();
        // getInstance may return null. The listener is cleared so the kit no longer calls into a
        // stopped activity.
        if (vgkMgr != null) {
            vgkMgr.setViveGlassListener(null);
        }

        // The notification scheduling below runs after super.onStop and does not depend on
        // activity state.
        super.onStop();
        //---- 推播 ----
        boolean isDiscount = UserPreferencesManager.getInstance().getIsNotifyDiscount();
        if (isDiscount) {
            setDiscountNotify();
        }

        boolean isNotified = UserPreferencesManager.getInstance().getNotificationDiaIsNotified();
        String version = UserPreferencesManager.getInstance().getNotificationDiaVersion();
        // The version "00" disables this notification. The comparison ignores case.
        if (!isNotified && !version.equalsIgnoreCase("00")) {
            setWorldBookDayNotify();
        }
    }

    @Override
    protected void onDestroy() {
        SystemManager.dbgLog("ActivityState", TAG + " onDestroy");

        // This cancels the timer unconditionally, so mFamilyCheckTimer must be non-null by the
        // time the activity is destroyed.
        mFamilyCheckTimer.cancel();

        // The flag guards against unregistering from the bus twice. That bus throws when an object
        // that is not registered is unregistered.
        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(mEventBusProxy);
            mEventBusProxy = null;
        }

        if (resultCodeReciver != null) {
            resultCodeReciver.unregisterReceiver();
        }

        if (mDownloadBroadcastReceiver != null) {
            unregisterReceiver(mDownloadBroadcastReceiver);
        }

        if (screenshotObserver != null) {
            this.getContentResolver().unregisterContentObserver(screenshotObserver);
        }

        if (MemoryLog.getInstance(this) != null) {
            MemoryLog.getInstance(this).stopMonitorLog();
        }

        if (systemTts != null) {
            systemTts.stop();
            systemTts.shutdown();
        }

        super.onDestroy();

        isViveGlassesSdkInitialized = false;
        // 取得 KitManager 實例
        ViveGlassesKitManager vgkMgr = ViveGlassesKitManager.getInstance();
        if (vgkMgr != null) {
            vgkMgr.setViveGlassListener(null);
        }

        // The process is killed only after super.onDestroy and all the cleanup above have run.
        // Anything placed after this call never executes.
        if (isKillProcessAfterOnDestroy) {
            LogUtil.i(TAG, "kill process:" + Process.myPid());
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void finish() {
        // Leaving the activity resets the last shelf category to "0", "-1" before finishing.
        UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory("0", "-1");
        //閱讀計時器，當使用者按回home
        long reduceTime = UserPreferencesManager.getInstance().getAppOnFocusTime();
        // This repeats the focus-time flush from onStop, because finish can come before onStop.
        // Resetting the time to 0 keeps the second pass from logging it twice.
        if (reduceTime > 0) {
            BookLogManager.getInstance().saveAppOutFocus(reduceTime);
        }
        UserPreferencesManager.getInstance().setAppOnFocusTime(0);

        BookLogManager.getInstance().saveLastMyDocLog();


        if (UserPreferencesManager.getInstance().getIsNotifyUnread()) {
            setUnreadBookNotify();
        }

        // This is cleared so the splash runs again on the next launch.
        BookShelfLogic.isRunSplash = false;
        super.finish();
    }

    /**
     * Notification id 3 is cancelled first, so repeated stops leave at most one pending
     * notification.
     */
    private void setWorldBookDayNotify() {
        /*取消通知*/
        SyncDataLogic.getInstance().cancelNotification(this, 3);

        /*設定通知*/
        String stime = UserPreferencesManager.getInstance().getNotificationDiaStartTime();
        if (stime != null && !stime.isEmpty()) {
            Long time = System.currentTimeMillis();
            // The stored start time is in seconds, so it is multiplied by 1000 to compare with
            // currentTimeMillis. For example, a stime of 2000 at a now of 1,500,000 ms gives a
            // delay of 2,000,000 − 1,500,000 = 500,000 ms.
            Long withOut = Long.parseLong(stime);
            withOut *= 1000;
            time = withOut - time;

            // A start time that is now or in the past schedules nothing.
            if (time > 0) {
                String title = UserPreferencesManager.getInstance().getNotificationDiaPushTitle();
                String msg = UserPreferencesManager.getInstance().getNotificationDiaPushNote();
                SyncDataLogic.getInstance().scheduleNotification(this, 3, time, title, msg);
            }
        }
    }

    private void setUnreadBookNotify() {
        /*一定時間後更新書櫃*/
        SyncDataLogic.getInstance().cancelNotification(this, 1);
        String title = null;
        String msg = null;
        // 259200000 ms = 3 × 86,400,000, so the delay is 3 days. Cancelling id 1 first keeps a
        // single pending reminder.
        long time = 259200000L;
        SyncDataLogic.getInstance().scheduleNotification(this, 1, time, title, msg);
    }

    private void setDiscountNotify() {
        //促銷推播
        String msg = UserPreferencesManager.getInstance().getPrefNotificationPushword();
        if (msg.isEmpty()) {
            msg = getString(R.string.notify_message_discount_default_content);
        }

        // 通知天數從偏好或設定取得
        String title = getString(R.string.notify_message_discount_title);
        // The default delay is notificationDay days in milliseconds. For example, 2 days gives
        // 172,800,000 ms.
        Long time = UserPreferencesManager.getInstance().getNotificationDay() * 86400000L;
        long notifyDay = UserPreferencesManager.getInstance().getNotificationDay();
        if (!PersonalLogic.getInstance().isTrialUser()) {
            String expiredTime = PersonalLogic.getInstance().getEndDateForRentPackage();
            if (!expiredTime.isEmpty()) {
                // The end date is in epoch seconds, so the current time is divided down to seconds
                // as well.
                Long locaTime = System.currentTimeMillis() / 1000;
                // parseInt throws NumberFormatException on a non-numeric value or a value above
                // Integer.MAX_VALUE.
                long withOut = Integer.parseInt(expiredTime);
                Long diff = withOut - locaTime;
                // For example, notifyDay = 3 and 10 days remaining (diff = 864,000 s) gives (3 +
                // (10 + 3)) × 86,400,000 = 16 days in ms. Integer division drops any partial day.
                time = (notifyDay + (diff / 86400L + notifyDay)) * 86400000L;
            }
        }

        // This uses notification id 0, so the discount reminder stays apart from the unread
        // reminder (1) and the event reminder (3).
        SyncDataLogic.getInstance().scheduleNotification(this, 0, time, title, msg);
    }

    /**
     * This is the rating prompt flow. The first prompt comes 7 days after the saved time. After it
     * is declined, the save time is reset and a second prompt comes 30 days later. Once both flags
     * are true, the prompt never shows again.
     */
    private void checkAppStoreScored() {
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }

        if (UserPreferencesManager.getInstance().getAppStoreScoreFirstIsScored() && UserPreferencesManager.getInstance().getAppStoreScoreLastIsScored()) {
            return;
        }

        // A save time of 0 means none has been recorded. The first check only starts the clock, so
        // no dialog shows on that call.
        if (UserPreferencesManager.getInstance().getAppStoreScoreSaveTime() == 0L) {
            UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(System.currentTimeMillis());
            return;
        }

        if (!UserPreferencesManager.getInstance().getAppStoreScoreFirstIsScored()) {
            // The check time is in seconds, and 86400 seconds make one day. For example, 604,800 s
            // / 86400 = 7.0 days reaches the threshold.
            float time = getAppStoreScoreCheckTime() / 86400.0F;
            if (time >= 7.0F) {
                showAppStoreScoreDialog();
                return;
            }
        } else if (!UserPreferencesManager.getInstance().getAppStoreScoreLastIsScored()) {
            float time = getAppStoreScoreCheckTime() / 86400.0F;
            if (time >= 30.0F) {
                showAppStoreScoreDialog();
                return;
            }
        }
    }

    /**
     * This returns elapsed seconds since the saved time, as a float.
     */
    private float getAppStoreScoreCheckTime() {
        long saveTime = UserPreferencesManager.getInstance().getAppStoreScoreSaveTime();
        long currentTime = System.currentTimeMillis();
        float time = (float) (currentTime - saveTime) / 1000;
        return time;
    }

    private void showAppStoreScoreDialog() {
        // The non-null field blocks a second dialog while one is pending or showing. The dismiss
        // listener clears the field so the dialog can show again later.
        if (mAppStoreScoreDialog == null) {
            KollectDialogFragment tmp = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
            tmp.setTitle(getString(R.string.app_store_score_introduction));
            tmp.setLeftButton(getString(R.string.app_store_score_no_score), view -> {
                tmp.dismiss();
                BookLogManager.getInstance().saveAppStoreLog(getString(R.string.app_store_score_no_score));
                // On the first decline, the first flag is set and the clock is restarted, which
                // starts the 30-day wait for the second prompt. A later decline sets the last flag
                // and ends prompting.
                if (!UserPreferencesManager.getInstance().getAppStoreScoreFirstIsScored()) {
                    UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(System.currentTimeMillis());
                    UserPreferencesManager.getInstance().setAppStoreScoreFirstIsScored(true);
                    return;
                }

                if (!UserPreferencesManager.getInstance().getAppStoreScoreLastIsScored()) {
                    UserPreferencesManager.getInstance().setAppStoreScoreLastIsScored(true);
                }
            });
            tmp.setRightButton(getString(R.string.app_store_score_go_score), view -> {
                tmp.dismiss();
                BookLogManager.getInstance().saveAppStoreLog(getString(R.string.app_store_score_go_score));
                //兩種都設定為true
                UserPreferencesManager.getInstance().setAppStoreScoreFirstIsScored(true);
                UserPreferencesManager.getInstance().setAppStoreScoreLastIsScored(true);

                // 跳轉 APP商店 (Google Play)
                String appPackageName = getPackageName();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is added so the store opens in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            });
            // The dialog cannot be cancelled, so it closes only through one of its two buttons,
            // each of which records a choice.
            tmp.setCancelable(false);

            // show is posted to mHandler, so the field below is set before the dialog shows.
            mHandler.post(() -> tmp.show(getSupportFragmentManager(), "KollectDialogFragment"));

            tmp.setOnDismissListener(dialog -> {
                dialog.dismiss();
                mAppStoreScoreDialog = null;
            });

            mAppStoreScoreDialog = tmp;
        }
    }

    public void showArticleLoadingView(String articleId, String userId, String bookId, boolean articleExist, BookLogic.BookSelfType bookType) {
        // This work runs on mHandler. The isAdded check keeps repeated calls from stacking a
        // second loading fragment.
        mHandler.post(() -> {
            if (loadingFragment != null && loadingFragment.isAdded()) {
                return;
            }

            // Refresh stays disabled while loading and is enabled again in
            // closeArticleLoadingView.
            setRefreshEnable(false);
            setRefreshSwipeEnable(false);
            loadingFragment = new ArticleLoadingFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ARTICLE_ID", articleId);
            bundle.putString("USER_ID", userId);
            bundle.putString("BOOK_ID", bookId);
            bundle.putBoolean("ARTICLE_EXIST", articleExist);
            // The enum is passed by name. bookType must not be null, or name() throws inside the
            // posted task.
            bundle.putString("ARTICLE_BOOKSELFTYPE", bookType.name());
            loadingFragment.setArguments(bundle);
            loadingFragment.setListener(loadingListener);
            addFragment(loadingFragment);
        });
    }

    public void setArticleLoadingStatus(boolean isLoading) {
        mHandler.post(() -> {
            if (loadingFragment != null) {
                loadingFragment.setLoadingStatus(isLoading);
            }
        });
    }

    public void closeArticleLoadingView() {
        mHandler.post(() -> {
            if (loadingFragment != null && loadingFragment.isAdded()) {
                // The loading fragment is removed by popping the back stack. Refresh is enabled
                // again even when no loading fragment was present.
                getSupportFragmentManager().popBackStack();
                loadingFragment = null;
            }
            setRefreshSwipeEnable(true);
            setRefreshEnable(true);
        });
    }

    public boolean isArticleLoadingViewRunning() {
        return loadingFragment != null && loadingFragment.isAdded();
    }

    public void showToast(String msg) {
        final TipsDialogFragmentV5 tmp = TipsDialogFragmentV5.newInstance(R.style.KollectDialog);
        tmp.setMsg(msg);
        tmp.show(getSupportFragmentManager(), "");
    }

    private void showTransparentBgView(boolean isFullScreen) {
        mHandler.post(() -> {
            if (transparentBgView != null) {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                if (!isFullScreen) {
                    // When not full screen, the overlay starts below the header, so the header
                    // stays visible and usable.
                    rlp.addRule(RelativeLayout.BELOW, R.id.main_header_layout);
                }
                transparentBgView.setLayoutParams(rlp);
                transparentBgView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void closeTransparentBgView() {
        mHandler.post(() -> {
            if (transparentBgView != null) {
                transparentBgView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        LogUtil.d(TAG, "onActivityResult requestCode:" + requestCode);
        if (requestCode == ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_COUPON) {
            return;
        } else if (requestCode == 1) {
            if (isNotificationListenerEnabled(this)) {
                toggleNotificationListenerService();
            }
        } else if (requestCode == ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_IAP) {

        } else if (requestCode == ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    Uri uri = intent.getData();
                    ArrayList<Uri> uris = new ArrayList<>();
                    ClipData cd = intent.getClipData();
                    // When several files are picked, they arrive in ClipData. A single pick
                    // arrives only in getData, which can be null.
                    if (cd != null) {
                        for (int i = 0; i < cd.getItemCount(); i++) {
                            uris.add(cd.getItemAt(i).getUri());
                        }
                    } else {
                        uris.add(uri);
                    }
                    BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser(), uris);
                }
            }
        }
    }

    // GCM Registration ID==================================================
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer version number, used to tell whether a registration token
            // belongs to the current version.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private String getRegistrationId(Context context) {
        String gcmToken = UserPreferencesManager.getInstance().getGCMToken();
        // An empty token means no registration exists, so callers get "" rather than null.
        if (gcmToken.isEmpty()) {
            LogUtil.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the existing registration ID is not
        // returned since it is not guaranteed to work with the new app version.
        int registeredVersion = UserPreferencesManager.getInstance().getAppVersion();
        int currentVersion = getAppVersion(context);
        // The current version is saved before the comparison. A mismatch returns "" once, and a
        // later call with the same version returns the stored token.
        UserPreferencesManager.getInstance().saveAPPVersion(currentVersion);
        if (registeredVersion != currentVersion) {
            LogUtil.i(TAG, "App version changed.");
            return "";
        }
        return gcmToken;
    }

}
