package com.cyvoria.eReader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.ImportBookCommentFragment;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFilterFragmentPadV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFilterFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerCompanyArData;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyDismissAllDialogFragmentEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.ShowOperationTipsEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthTokenLogout;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetCompanyArData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionPoints;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventNotifyExperienceCountDown;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOpenBlogReader;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.MySwipeRefreshLayout;
import com.cyvoria.eReader.viveglass.ViveGlassesService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG;

    protected FrameLayout mFilterLayoutPad;

    public static MySwipeRefreshLayout laySwipe;

    protected MainHeaderFragmentV5 mHeaderFragment;

    private static PlayerManager playerManager;

    protected static H mHandler;

    private volatile boolean mIsEditModeOn = false;

    protected FrameLayout mFooterListLayout;
    protected BookShelfFilterFragmentV5 mBookShelfFilterFragment;
    protected BookShelfFilterFragmentPadV5 mBookShelfFilterPadFragment;
    protected MainFooterFragmentV5 mFooterFragment;


    private volatile boolean mIsFilterModeOn = false;

    private OperationTipsFragment mOperationTips;
    private ArticleLoadingFragment loadingFragment;

    public void showFilterView(final BookShelfFilterFragmentPadV5.BookShelfFilterActionListener listener) {
        // 記錄目前已經處於開啟狀態了
        if (mIsFilterModeOn) return;

        // 第一次使用
        if (mBookShelfFilterPadFragment == null) {
            mBookShelfFilterPadFragment = new BookShelfFilterFragmentPadV5();
        }

        if (getCurrentContentFragment() instanceof BookShelfFragment) {
            // The saved type id is parsed as an index into the category list. A value that is not
            // numeric, or is out of range, throws here.
            final int indexLast = Integer.parseInt(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
            final BookShelfLogic bookShelfLogic = BookShelfLogic.getInstance();
            final String type = bookShelfLogic.getBookShelfCategoryList().get(indexLast).typeName;

            final int headerHeight = (int) getResources().getDimension(R.dimen.main_header_layout_height);
            final int tabHeight = (int) getResources().getDimension(R.dimen.recycle_tab_height);
            final int toolBarHeight = (int) getResources().getDimension(R.dimen.book_shelf_toolbar_height);

            // The pad filter panel is pushed down below the header and toolbar. On the downloaded
            // shelf it also goes below the category tab row. Other shelf types keep the padding
            // they already had.
            if (type.equals(getString(R.string.bookshelf_type_downloaded))) {
                mFilterLayoutPad.setPadding(0, headerHeight + tabHeight + toolBarHeight, 0, 0);
            } else if (type.equals(getString(R.string.bookshelf_type_subscribe))) {
                mFilterLayoutPad.setPadding(0, headerHeight + toolBarHeight, 0, 0);
            }
        }

        mFilterLayoutPad.setVisibility(View.VISIBLE);

        // replace 再新增
        replaceFilterList(mBookShelfFilterPadFragment);

        mBookShelfFilterPadFragment.setBookShelfFilterActionListener(listener);
        mIsFilterModeOn = true;
    }

    public void closeFilterView() {
        // This method does nothing when the filter is not open. The mode flag is cleared only
        // after the tagged fragment is actually found and removed, so if the fragment is missing
        // the flag stays set.
        if (!mIsFilterModeOn) return; // 頁籤已經是關閉狀態了

        //所有頁籤的排序、檢視方式事件
        if (SystemManager.getInstance().isPad()) {
            if (mBookShelfFilterPadFragment == null) {
                return;
            }
            // The tag must match the one replaceFilterList uses on pads, or the fragment will not
            // be found.
            final String REPLACE_FRAME_KEY = "replace_filter_list_frame";
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(REPLACE_FRAME_KEY);
            if (fragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
                ((BookShelfFilterFragmentPadV5) fragment).setBookShelfFilterActionListener(null);

                // hide filter mode
                mFilterLayoutPad.setVisibility(View.GONE);
                mIsFilterModeOn = false;
            }

        } else {
            if (mBookShelfFilterFragment == null) {
                return;
            }
            // On phones the filter lives in the footer list frame under its own tag, so the two
            // layouts are closed separately.
            final String REPLACE_FRAME_KEY = "replace_footer_list_frame";
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(REPLACE_FRAME_KEY);
            if (fragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
                ((BookShelfFilterFragmentV5) fragment).setBookShelfFilterActionListener(null);

                // hide filter mode
                mFooterListLayout.setVisibility(View.GONE);
                mIsFilterModeOn = false;
            }
        }
    }

    public boolean isEditModeOn() {
        return mIsEditModeOn;
    }

    public boolean isFilterModeOn() {
        return mIsFilterModeOn;
    }

    private ImportBookCommentFragment mImportBookCommentFragment;

    public void showOperationTips(final OperationTipsFragment.TipsType tipsType) {
        // Only one overlay is shown at a time. A tip request is dropped while a tip or the article
        // loading page is already on screen.
        if (mOperationTips != null || loadingFragment != null) {
            return;
        }

        mOperationTips = OperationTipsFragment.newInstance();
        mOperationTips.setTipsType(tipsType);
        mOperationTips.setListener(() -> {
            // Dismissing pops the tip fragment off the back stack and clears the field so the next
            // tip can show. After the book-list package tip, the login check runs.
            getSupportFragmentManager().popBackStack();
            mOperationTips = null;
            if (tipsType == OperationTipsFragment.TipsType.BOOK_LIST_PKG)
                checkIsLogin();
        });
        addFragment(mOperationTips);
    }

    public void onShowOperationTips(final ShowOperationTipsEvent event) {
        // check main handler
        if (mHandler != null) {
            // Event callbacks may come from a worker thread, so showing the fragment is posted to
            // the main handler.
            mHandler.post(() -> showOperationTips(event.tipsType));
        }
    }

    public void showImportBookComment() {
        PersonalLogic person = PersonalLogic.getInstance();
        boolean isShow = person.getIsShowImportBookComment();
        // The field being non-null means a prompt is already queued or showing, which prevents
        // doubles.
        if (isShow && mImportBookCommentFragment == null) {
            mImportBookCommentFragment = new ImportBookCommentFragment();
            mImportBookCommentFragment.setListener(new ImportBookCommentFragment.ImportBookCommentListener() {
                @Override
                public void onClickOkBtn() {
                    PersonalLogic.getInstance().setIsShowImportBookComment(false);
                    getSupportFragmentManager().popBackStack();
                    mImportBookCommentFragment = null;
                }

                @Override
                public void onClickNextBtn() {
                    PersonalLogic.getInstance().setIsShowImportBookComment(true);
                    getSupportFragmentManager().popBackStack();
                    mImportBookCommentFragment = null;
                }
            });
            // post delay running
            mHandler.postDelayed(() -> {
                if (mImportBookCommentFragment != null) {
                    addFragment(mImportBookCommentFragment);
                }
            }, 600);
        }
    }

    // 判斷是否有書本資訊
    private boolean haveBookInfo(String bookId) {
        boolean isExist = BookDBManager.getInst().isBookIdExist(bookId);

        if (isExist) {
            String desc = BookDBManager.getInst().getBookDetailDescription(bookId);
            String updDatetime = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
            final String userId = SystemManager.getInstance().getCurrentUser();

            if (desc != null && updDatetime != null) {
                // Book info counts as present only when the row exists, the description and
                // last-modified time are both non-empty, and the book structure exists for the
                // current user.
                if (!desc.isEmpty() && !updDatetime.isEmpty() && BookLogic.getInstance().isHaveBookStructure(userId, bookId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void onLogoutMissionAuthToken(final RequestEventAuthTokenLogout eventAuthTokenLogout) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        final String sessionKey = UserPreferencesManager.getInstance().getSessionId();

        // The old token is cleared first, then a new one is requested, and the "getting token"
        // flag is set so other code can tell that a fetch is in progress.
        UserPreferencesManager.getInstance().clearMissionAuthToken(userId);
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam().setUserId(userId).setSessionKey(sessionKey));
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
    }

    public void onNotifyRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory event) {
        if (event.type == RequestEventGetAudioPkgCategory.EventType.SUCCESS) {
            final String userId = SystemManager.getInstance().getCurrentUser();
            final String pkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
            HashMap<String, Pair<String, Integer>> catMap = BookDBManager.getInst().getAudioCategoriesData(userId, pkgId);

            List<String> catList = new ArrayList<>();
            final long timeStamp = System.currentTimeMillis();
            // Every category gets the same fetch timestamp before the audio book list for all of
            // them is requested in a single call.
            for (final String key : catMap.keySet()) {
                catList.add(key);
                UserPreferencesManager.getInstance().setPrefLastTimeGetAudio(userId, key, timeStamp);
            }

            SyncDataLogic.getInstance().getAudioBookListV5(catList, pkgId, false, true);
        }
    }

    public void onGetMissionPointsDone(RequestEventGetMissionPoints event) {
        // Points and expiry are reset to 0 only when the request failed and the user is not logged
        // in. A failure while logged in keeps the saved values.
        if ((event.type != RequestEventGetMissionPoints.EventType.SUCCESS) && !PersonalLogic.getInstance().isLogin()) {
            final String userId = SystemManager.getInstance().getCurrentUser();

            UserPreferencesManager.getInstance().setMissionPoints(userId, 0);
            UserPreferencesManager.getInstance().setPrefMissionPointsExpirationDate(userId, 0);
        }
    }

    public void onGetCompanyArData(RequestEventGetCompanyArData event) {
        if (event.type == RequestEventGetCompanyArData.EventType.SUCCESS) {
            final ServerCompanyArData arData = event.data;
            final String arBookcase = arData.getAr_bookcase_android();
            final String arBookList = arData.getBooklist();
            // The AR data is saved and its book list fetched only when the bookcase value contains
            // "http" and a book list is present. Otherwise both preferences are set to an empty
            // string.
            if (arBookcase != null && arBookcase.contains("http") && arBookList != null) {
                UserPreferencesManager.getInstance().setPrefLbsArBookcase(arBookcase);
                UserPreferencesManager.getInstance().setPrefLbsArBookList(arBookList);
                SyncDataLogic.getInstance().getSingleBookV5("company_ar_book_list", arBookList);
            } else {
                UserPreferencesManager.getInstance().setPrefLbsArBookcase("");
                UserPreferencesManager.getInstance().setPrefLbsArBookList("");
            }
        } else {
            UserPreferencesManager.getInstance().setPrefLbsArBookcase("");
            UserPreferencesManager.getInstance().setPrefLbsArBookList("");
        }
    }

    public void onAuthTokenAbnormal(RequestEventAuthMissionAbnormal event) {
        // 任務授權異常，重打次Mission Auth Token
        final String userId = SystemManager.getInstance().getCurrentUser();
        final String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        SyncDataLogic.getInstance().getMissionAuthTokenV5(
                new MissionAuthTokenRequestParam()
                        .setUserId(userId)
                        .setSessionKey(sessionKey));
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
    }

    private static Runnable mStopRefreshingRunnable;

    private static boolean isRefreshSwipeEnable;

    private static int headerHeight = 0;

    private static int categoryHeight = 0;

    private static int swipeHeight = 0;

    public static void setRefreshing(boolean isRefreshing) {
        // refresh change to UI thread
        mHandler.post(() -> {
            if (laySwipe != null) {
                if (isRefreshing || laySwipe.isRefreshing()) {
                    laySwipe.setRefreshing(isRefreshing);
                }
                if (!isRefreshing)
                    laySwipe.setProgressViewOffset(false, headerHeight + categoryHeight,
                            headerHeight + categoryHeight + swipeHeight);
            }
        });
        // stop refreshing runnable
        if (mStopRefreshingRunnable != null) {
            mHandler.removeCallbacks(mStopRefreshingRunnable);
            mStopRefreshingRunnable = null;
        }
    }

    public static void setRefreshEnable(boolean enable) {
        // Has no effect until setRefreshSwipeEnable(true) has been called.
        if (isRefreshSwipeEnable && laySwipe != null) {
            laySwipe.setEnabled(enable);
        }
    }

    public static void setRefreshSwipeEnable(boolean enable) {
        isRefreshSwipeEnable = enable;
    }

    private boolean reSetSwipeEnable;

    public void setReSetSwipeEnable() {
        reSetSwipeEnable = laySwipe != null && laySwipe.isEnabled();
    }

    private void restartFCMService() {
        Intent intent = new Intent(getApplicationContext(), MyFcmListenerService.class);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions. FLAG_ONE_SHOT
        // lets this intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // With ELAPSED_REALTIME, the trigger time 5000 is milliseconds since boot, not a delay
        // from now. On any device that has been up longer than 5 seconds, the time is already past
        // and the alarm fires right away.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, 5000, pendingIntent);
    }

    private void startGlassesForegroundService() {
        try {
            Intent serviceIntent = new Intent(this, ViveGlassesService.class);
            // Starting a foreground service from the background can be refused by the system. The
            // exception is logged so the activity is not brought down.
            startForegroundService(serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "背景啟動前台服務遭系統攔截: " + e.getMessage());
        }
    }

    public void openBlogReader(int blogId, String extraURL) {
        final String strId = blogId + "";
        _openBlogReader(strId, extraURL);
    }

    public void openBlogReader(int blogId) {
        final String postId = "https://app.blog.bookapp.example/?p=" + blogId;
        final String strId = blogId + "";
        _openBlogReader(strId, postId);
    }

    public void _openBlogReader(String blogId, String extraURL) {
        _openBlogReader(blogId, "", extraURL, BlogArticleFragment.ArticleIntent.BLOG);
    }

    public void openOmiaArticleReader(String omiaEventId, String omiaArticleId) {
        _openOmiaArticleReader(omiaEventId, omiaArticleId);
    }

    public void _openBlogReader(final String blogId, final String omiaEventId, final String extraURL, BlogArticleFragment.ArticleIntent intent) {
        // Users who are not logged in do not get the reader. They are switched to footer tab 5 on
        // the UI thread, and the tab they were on is passed along as the previous index.
        if (!PersonalLogic.getInstance().isLogin()) {
            if (mHandler != null) {
                mHandler.post(() -> {
                    if (mHeaderFragment != null) {
                        mHeaderFragment.hideBuyBookBtn();
                    }
                    // Stays -1 when there is no footer fragment, so changeShelf gets no real
                    // previous tab.
                    int useFooterIndex = -1;
                    if (mFooterFragment != null) {
                        useFooterIndex = mFooterFragment.getCurrentPosition();
                        mFooterFragment.setCurrentPosition(5);
                        mFooterFragment.refreshBtn(5);
                    }
                    changeShelf(useFooterIndex, 5, null, null);
                });
            }
            return;
        }
        // Playing audio is paused first so it does not keep going while the article reader is
        // open.
        if ((playerManager != null) && playerManager.isRunning()) {
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        }
        SyncDataLogic.getInstance().openBlogReader(MainActivityV5.this, blogId, omiaEventId, extraURL, true, intent);
    }

    public void _openOmiaArticleReader(String omiaEventId, String omiaArticleId) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        final String localRelatedURL = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, omiaEventId, omiaArticleId);
        final String useRelatedURL;
        // The pay status is sent as the text "true" or "false" in the order query parameter.
        final String payStatus = Boolean.toString(PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser())) ;
        final String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        // The session key and pay status are appended with "&" when the stored URL already has a
        // query string, and with "?" otherwise, so the URL stays well formed.
        if (localRelatedURL.contains("?")) {
            useRelatedURL = "&sessionKey=" + sessionKey + "&order=" + payStatus;
        } else {
            useRelatedURL = "?sessionKey=" + sessionKey + "&order=" + payStatus;
        }

        // With no stored URL for this event and article, the article data is requested from the
        // server instead. The reader opens later, through the handler of that request's result.
        if (!localRelatedURL.isEmpty()) {
            _openBlogReader(omiaArticleId, omiaEventId, localRelatedURL + useRelatedURL, BlogArticleFragment.ArticleIntent.OMIA);
        } else {
            boolean isPurchased = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
            GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam = new GetOMIAEventArticleRequestParam.
                    OMIAEventArticleExtraParam(3,
                    new Pair<>(omiaEventId, omiaArticleId));
            GetOMIAEventArticleRequestParam getEventIdParam = new GetOMIAEventArticleRequestParam(sessionKey, userId, isPurchased, extraParam);
            SyncDataLogic.getInstance().getOMIAEventArticle(getEventIdParam);
        }
    }

    public void openSpecialBlogReader(int blogId, String extraURL) {
        final String strId = blogId + "";
        _openSpecialBlogReader(strId, extraURL);
    }

    public void openSpecialBlogReader(int blogId) {
        final String postId = "https://app.blog.bookapp.example/?p=" + blogId + "&specialevent=VIP";
        final String strId = blogId + "";
        _openSpecialBlogReader(strId, postId);
    }

    private void _openSpecialBlogReader(String blogId, String extraURL) {
        if ((playerManager != null) && playerManager.isRunning()) {
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        }
        SyncDataLogic.getInstance().openBlogReader(MainActivityV5.this, blogId, extraURL, false);
    }

    public void onNotifyOpenBlogReader(final RequestEventOpenBlogReader event) {
        if (mHandler != null) {
            mHandler.post(() -> openBlogReader(event.getBlogId()));
        }
    }

    private Thread mExperienceCountDownThread;

    public void onNotifyExperienceCountDown(final RequestEventNotifyExperienceCountDown event) {
        doExperienceCountDown();
    }

    private void doExperienceCountDown() {
        // Only one countdown thread should run at a time. The old one is interrupted so its
        // canNext() check ends its loop, and then it is replaced.
        if (mExperienceCountDownThread != null) {
            if (!mExperienceCountDownThread.isInterrupted())
                mExperienceCountDownThread.interrupt();
            mExperienceCountDownThread = null;
        }
        // Runs off the UI thread because it sleeps a minute per step. Anything that touches the UI
        // or the player goes through runOnUiThread.
        mExperienceCountDownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (canNext()) {
                    String countDownString = UserPreferencesManager.getInstance().getExperienceCountDown();
                    // The stored countdown is in seconds and drops by 60 per loop. For example,
                    // "180" is written back as "120", then "60", then "0", and the expired branch
                    // runs on the fourth check. A non-numeric value makes parseInt throw and ends
                    // this thread.
                    if (!countDownString.isEmpty() && Integer.parseInt(countDownString) > 0) {
                        int countDownTime = Integer.parseInt(countDownString) - 60;

                        // 每分鐘執行一次 count down
                        try {
                            // The new value is saved only after the full minute has passed. If the
                            // thread is interrupted during the sleep, the old value stays in
                            // place.
                            Thread.sleep(1000 * 60);
                            UserPreferencesManager.getInstance().setExperienceCountDown(countDownTime + "");
                            runOnUiThread(() -> {
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // keep the interrupt flag so canNext() ends the loop
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        // 當期體驗 count down 已經結束. 停止正在播放的音檔.
                        // 顯示當期體驗已結束通知
                        runOnUiThread(() -> {
                            if (playerManager != null && playerManager.isRunning())
                                playerManager.stopPlayer();
                            ResultCodeReciver.showExperienceDoneDialog(MainActivityV5.this);
                        });
                        // Clearing the field here lets the next doExperienceCountDown start fresh
                        // without interrupting a thread that has already finished.
                        mExperienceCountDownThread = null;
                        break;
                    }
                }

                mExperienceCountDownThread = null;
            }

            // The loop keeps going only while the thread is not interrupted and the user is logged
            // in and still in the experience state. Logging out stops the countdown at its next
            // check.
            private boolean canNext() {
                return !Thread.currentThread().isInterrupted() && PersonalLogic.getInstance().isLogin() &&
                        PersonalLogic.getInstance().isExperience();
            }
        });

        mExperienceCountDownThread.start();
    }

    public void removeAllFragmentsFromBackStack() {
        try {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> fragmentList = fragmentManager.getFragments();
            if (fragmentList.isEmpty()) {
                return;
            }
            // Pops every back-stack entry, including the bottom one. Failures are only logged.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeAllCustomDialogs() {
        CustomAlertDialogBuilder alert = HBApplication.getInstance().getDialogRef();
        if (alert != null) {
            alert.dismiss();
        }
    }

    public void removeAllDialogFragments() {
        // Open dialog fragments listen for this bus event and close themselves. This activity does
        // not hold references to them.
        BusProvider.getInstance().post(new NotifyDismissAllDialogFragmentEvent());
    }
}
