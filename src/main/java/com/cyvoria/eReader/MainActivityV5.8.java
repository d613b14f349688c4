package com.cyvoria.eReader;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowLayoutInfo;

import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.PrivacyStatementConfirmLogRequestParam;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.PkgListFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.ShelfListFragmentV5;
import com.cyvoria.eReader.fragment.search.SearchFragmentV5;
import com.cyvoria.eReader.fragment.setting.NotifyMessageFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.PrivacyStatementDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeToDownloadHistoryEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyHamikoCloseEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SearchBookEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.viveglass.ViveGlassesKitManager;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG;
    protected static H mHandler;

    public static int ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_PUSHMSG; // for 平板開

    private static PlayerManager playerManager;

    // Header
    protected MainHeaderFragmentV5 mHeaderFragment;

    // PkgListFragment
    private PkgListFragmentV5 mPkgListFragment;
    private void refreshPkgListCurrentId() {
        if(mPkgListFragment != null) {
            ShePair<String, String> userLastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
            // Only the first element of the saved pair, the package id, is passed to the list.
            mPkgListFragment.setCurrentPkgId(userLastSelectedPkg.first);
        }
    }

    // ShelfListFragment
    private ShelfListFragmentV5 mShelfListFragment;
    private void refreshShelfListCurrentId() {
        if(mShelfListFragment != null) {
            String bookShelfLastSelectedTypeId = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
            mShelfListFragment.setCurrentShelfId(bookShelfLastSelectedTypeId);
        }
    }

    public void performFileSearch() {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK);
    }

    public void onNotifyChangeToDownloadHistoryEvent(NotifyChangeToDownloadHistoryEvent event) {

        Fragment fragment = getCurrentContentFragment();

        if(fragment instanceof BookShelfFragment) {
            final BookShelfFragment _bookShelfFragment = (BookShelfFragment) fragment;
            mHandler.post(() -> {
                List<BookShelfTabItem> _bookShelfCategoryList = BookShelfLogic.getInstance().getBookShelfCategoryList();
                // Always opens the entry at index 1 of the shelf category list, so that list must
                // hold at least two entries or get(1) throws.
                _bookShelfFragment.onSelectedShelf(_bookShelfCategoryList.get(1).typeId, _bookShelfCategoryList.get(1).typeName);
                refreshShelfListCurrentId();
                // mShelfListFragment is used without a null check here, unlike in
                // refreshShelfListCurrentId.
                mShelfListFragment.refreshListView();
                mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
            });
        }
    }

    protected Fragment mAddContent;
    private WindowInfoTrackerCallbackAdapter windowInfoTracker;
    private final Consumer<WindowLayoutInfo> layoutInfoListener;
    private final BroadcastReceiver mBluetoothStateReceiver;
    private boolean isViveGlassesSdkInitialized;

    protected MainFooterFragmentV5 mFooterFragment;
    private void showSettingView() {

        if(mFooterFragment == null)
            return;

        // 立即刷新按鈕狀態，並記錄要置換的 Fragment
        mFooterFragment.refreshBtn(-1);
        // Position -1 stands for no footer tab, so no footer button stays highlighted while
        // settings are shown.
        mFooterFragment.setCurrentPosition(-1);

        // The getter returns the -1 just set, so the previous position passed here is always -1,
        // and target 3 opens the settings view.
        changeShelf(mFooterFragment.getCurrentPosition(), 3, null, null);

    }

    private void showSearchView(String searchKeyword) {

        saveSwitchBookShelfLog(BookLogic.BookSelfType.Search);

        addSearchFragment(SearchFragmentV5.newInstance(searchKeyword),
                R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
    }

    // Push Msg Center
    private boolean reSetSwipeEnable;
    private void showPushMsgCenter() {

        // On phones the push centre is an overlay fragment, so a second one is not stacked; pads
        // always open DialogActivity instead.
        if(!SystemManager.getInstance().isPad() && isPushMsgCenterShown())
            return;

        saveSwitchBookShelfLog(BookLogic.BookSelfType.Push_Msg);

        //如果是平板就是開啟 DialogActivity
        if(SystemManager.getInstance().isPad()) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // DialogActivity reads "Type"; 4 selects the push message view.
            bundle.putInt("Type", 4);
            intent.putExtras(bundle);
            intent.setClass(this, DialogActivity.class);
            startActivityForResult(intent, MainActivityV5.ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_PUSHMSG);
        } else {
            addFragment(new NotifyMessageFragment(),
                    R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);

            // Saves the current refresh state first so closePushMsgCenter can restore it after
            // refresh and swipe were turned off.
            setReSetSwipeEnable();
            MainActivityV5.setRefreshEnable(false);
            MainActivityV5.setRefreshSwipeEnable(false);
        }
    }

    public void closePushMsgCenter() {

        if(!SystemManager.getInstance().isPad() && isPushMsgCenterShown()) {
            // Clearing mAddContent is what makes isPushMsgCenterShown return false afterwards.
            mAddContent = null;
            MainActivityV5.setRefreshSwipeEnable(true);
            MainActivityV5.setRefreshEnable(reSetSwipeEnable);
        }
    }

    public boolean isPushMsgCenterShown() {

        if(SystemManager.getInstance().isPad())
            return false;

        return (mAddContent != null && mAddContent instanceof NotifyMessageFragment);
    }

    private void setHeaderTitle(String title) {

        // Posted to the handler so the header is updated on the handler's thread; mHeaderFragment
        // must be set by the time the post runs.
        mHandler.post(() -> mHeaderFragment.setTitle(title));
    }

    private void setHeaderTitle(String title, String description) {

        mHandler.post(() -> mHeaderFragment.setTitle(title, MainHeaderFragmentV5.TitleType.LIST, description));
    }

    public void onGetSearchBookEvent(SearchBookEvent event) {

        mHandler.post(() -> {
            if(event != null)
                showSearchView(event.getSearchKeyword());
        });
    }

    public void onLoginStatusChange(LoginStatusChangeEvent event) {

        if(PersonalLogic.getInstance().isLogin()) {
            BookLogManager.getInstance().insertAppStartLog(this);
            SyncDataLogic.getInstance().syncLog();

            ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            // Runs on a one-off thread; login and experience state are checked again there because
            // they may change after the event arrives. The "720", "0" and size values are passed
            // through as given.
            singleThreadExecutor.submit(() -> {
                // 正常帳號才有下載紀錄
                if(PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
                    int dlHistorySize = UserPreferencesManager.getInstance().getDLHistorySize();
                    SyncDataLogic.getInstance().syncUserDownloadRecordV5("720", "0", String.valueOf(dlHistorySize));
                }
            });
            // shutdown only stops new tasks; the submitted sync still runs to the end.
            singleThreadExecutor.shutdown();

            if (!UserPreferencesManager.getInstance().getPrefIsPrivacyConfirm()) {
                PrivacyStatementDialogFragment dialogFragment = PrivacyStatementDialogFragment.newInstance(2, R.style.PrivacyStatementDialog);
                dialogFragment.setConfirmButtonOnclickListener(view -> dialogFragment.dismiss());
                dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");

                // The loader restart, the agreement log and the expiry check wait until the
                // privacy dialog is dismissed, so they run only after the user has seen the
                // statement.
                dialogFragment.setOnDismissListener(dialogInterface -> {
                    LoaderManager.getInstance(this).restartLoader(2, null, this);

                    // Send priavcy statement agreement log
                    String X_CSRF_TOKEN = "";
                    String X_AUTH_TOKEN = "";

                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

                    // With no saved mission token, both headers are sent as empty strings instead
                    // of being skipped.
                    if(token != null) {
                        X_CSRF_TOKEN = token.getX_CSRF_TOKEN();
                        X_AUTH_TOKEN = token.getX_AUTH_TOKEN();
                    }

                    String sessionId = UserPreferencesManager.getInstance().getSessionId();
                    PrivacyStatementConfirmLogRequestParam requestParam = new PrivacyStatementConfirmLogRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, sessionId);
                    SyncDataLogic.getInstance().sendPrivacyStatementConfirmLog(requestParam);

                    // Check if BookSet will be expired
                    ExecutorService singleThreadExecutor2 = Executors.newSingleThreadExecutor();
                    singleThreadExecutor2.submit(this::checkIfExpired);
                    singleThreadExecutor2.shutdown();
                });
            } else {
                // Same steps as on dialog dismiss, minus the agreement log, for users who have
                // already confirmed.
                LoaderManager.getInstance(this).restartLoader(2, null, this);

                // Check if BookSet will be expired
                ExecutorService singleThreadExecutor3 = Executors.newSingleThreadExecutor();
                singleThreadExecutor3.submit(this::checkIfExpired);
                singleThreadExecutor3.shutdown();
            }

        } else {
            // On logout, AR bookcase files and the stored AR bookcase, book list and guided-tour
            // data are cleared.
            BusProvider.getInstance().post(new NotifyHamikoCloseEvent());

            // 清除 AR 資料
            FileUtil.clearFolder(BookManager.getInstance().getLBSARBookcaseDir());
            UserPreferencesManager.getInstance().setPrefLbsArBookcase("");
            UserPreferencesManager.getInstance().setPrefLbsArBookList("");
            UserPreferencesManager.getInstance().saveDataArGuidedTour(null, null, null);
        }

        if(playerManager != null && playerManager.isRunning())
            playerManager.stopPlayer();

        // Do Preferred package action - (Default Action for default package download or area package moving)
        if(PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().hasDefaultPackage()) {

        } else {
            String pkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
            SyncDataLogic.getInstance().getBookListV5(pkgId, "11H000", "-1");
        }

        refreshPkgListCurrentId();

        LoaderManager.getInstance(this).restartLoader(0, null, this);

        checkIsLogin();

        if(mHandler != null)
            mHandler.post(() -> {
                if (mHeaderFragment != null)
                    mHeaderFragment.setBuyBookBtn();

                // -1 is passed as the previous state when there is no footer; the view is always
                // switched to position 1 after a login change.
                int preState = -1;
                int newState = 1;

                if (mFooterFragment != null) {
                    preState = mFooterFragment.getCurrentPosition();
                    mFooterFragment.setCurrentPosition(newState);
                    mFooterFragment.refreshBtn(newState);
                }

                changeShelf(preState, newState, null, null);

                HBApplication.setFirebaseUserID();
            });

        Fragment fragment = getCurrentContentFragment();
        // Only the main page refreshes Hamiko here; other content fragments are left unchanged.
        if(fragment instanceof MainPageFragmentV5)
            ((MainPageFragmentV5)fragment).refreshHamiko();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(UserPreferencesManager.getInstance().getPrefSupportViveGlasses()) {
            if(SystemManager.checkGlassesPermissions(this)) {
                // The flag keeps the glasses connection from being set up twice across repeated
                // starts; it is cleared only when the permission check fails, so a later start
                // with permission granted sets it up again.
                if(!isViveGlassesSdkInitialized) {
                    Log.i("MainActivityV5", "onStart() \u6b0a\u9650\u67e5\u6838\u901a\u904e\uff0c\u57f7\u884c\u9996\u5ea6\u773c\u93e1\u9023\u7dda\u90e8\u7f72...");
                    // Stores whether initialisation succeeded, so a failed attempt is retried on
                    // the next onStart.
                    isViveGlassesSdkInitialized = initViveGlassesConnection();
                } else {
                    Log.d("MainActivityV5", "onStart() \u6aa2\u67e5\uff1a\u773c\u93e1\u901a\u9053\u5df2\u5728\u80cc\u666f\u5e38\u99d0\uff0c\u7565\u904e\u91cd\u8907\u555f\u52d5\u3002");
                }
            } else {
                // 權限未通過，解除眼鏡監聽
                isViveGlassesSdkInitialized = false;
                ViveGlassesKitManager viveGlassesKitManager = ViveGlassesKitManager.getInstance();
                if(viveGlassesKitManager != null)
                    viveGlassesKitManager.setViveGlassListener(null);
            }
        }

        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        // Registered on every onStart; every start needs a matching unregister, or registering the
        // same receiver again leaks it.
        registerReceiver(mBluetoothStateReceiver, filter);

        if(mFooterFragment != null && mFooterFragment.getListener() != null) {
            if(MemoryLog.getInstance(this) != null)
                MemoryLog.getInstance(this).start();

            if(UserPreferencesManager.getInstance().isNeedToCheckPISReadingReport())
                SyncDataLogic.getInstance().checkPISReadReportByDate();
            else
                UserPreferencesManager.getInstance().setNeedToCheckPISReadingReport();
        } else {
            // 畫面狀態不完整，直接結束程式
            finishAndRemoveTask();
            // Reached when the footer or its listener is missing, meaning the screen state is
            // incomplete; the task is removed first and then the whole process is killed so a
            // half-built activity is never shown or restored.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // Registered on every onStart with a direct-run executor, so layout changes reach
        // layoutInfoListener on the calling thread; any matching removal must pair with this call,
        // or listeners stack up across start/stop cycles.
        windowInfoTracker.addWindowLayoutInfoListener(this, Runnable::run, layoutInfoListener);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if(runningAppProcesses != null && !runningAppProcesses.isEmpty()) {
                // 閱讀器程序仍在執行時不做背景更新
                String readerProcessName = getPackageName() + ".reader";
                for(ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                    // While the separate ".reader" process is alive, the background refresh below
                    // is skipped entirely and only notification 0 is cleared.
                    if(readerProcessName.equals(processInfo.processName)) {
                        SyncDataLogic.getInstance().cancelNotification(this, 0);
                        return;
                    }
                }
            }
        }

        SystemManager.dbgLog(TAG, "Main \u5077\u66f4\u65b0!");
        // Background refresh on return from another screen: restart loader 1 and resync book list,
        // last-read positions and notes for the current user, then clear notification 0.
        SyncDataLogic.getInstance().sendMissionRequest(true);
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        SyncDataLogic.getInstance().syncBookList(false);
        SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(SystemManager.getInstance().getCurrentUser(), false);
        SyncNotesLogic.getInstance().getBookLastReadRequest(SystemManager.getInstance().getCurrentUser());
        SyncNotesLogic.getInstance().syncUserNotes(SystemManager.getInstance().getCurrentUser(), true);
        SyncDataLogic.getInstance().cancelNotification(this, 0);
    }
}
