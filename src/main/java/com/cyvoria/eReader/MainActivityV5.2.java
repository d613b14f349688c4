package com.cyvoria.eReader;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5.MainHeaderV5Tab;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.fragment.audio.AudioTrackTextFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.PkgListFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.ShelfListFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.MD5_SHA1;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAlbumPageResumeEvent;
import com.cyvoria.eReader.util.events.BusProvider;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  主頁面
 */
public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * These are static, so the player and current audio survive activity recreation and are shared
     * by all instances.
     */
    private static PlayerManager playerManager;
    private static AudioInfo audioInfo;
    protected FrameLayout header_list;//書及書櫃列表

    protected WeakReference<AudioAlbumFragment.TrackListFragment> mTrackListFragment;
    protected WeakReference<AudioAlbumFragment> mAudioAlbumFragment;
    protected WeakReference<AudioTrackTextFragment> mAudioTrackTextFragment;
    protected WeakReference<AudioPlayerFragment> mAudioPlayerFragment;
    //----- Loader代號 -----
    private final int LOADER_ID_PKG = 0;
    private final int LOADER_ID_MISSION_MSG_COUNT = 1;
    private final int LOADER_ID_USER_BOUGHT_BOOK_INFO = 2;

    private boolean mIsOnPause = false;
    private boolean isOTTORegistered = false;
    /**
     * This is static, so the delayed runnables in this class post to whichever handler was
     * assigned last.
     */
    protected static H mHandler;
    private int swipe_action_id = 0;//紀錄每次觸發的swipe_action

    private boolean reSetSwipeEnable = true;

    private boolean isShelfCategoryListOpen = false;

    private volatile boolean mIsEditModeOn = false;
    private volatile boolean mIsFilterModeOn = false;

    private boolean isShowImportBookComment = true;
    protected boolean isServerOpenBook = false;
    protected boolean isServerDownloadBook = false;
    protected String dataForWebReturn = "";

    //decide download after purchase or not
    public boolean isDownloadRecordCheck = false;
    //decide open and download which book
    protected String tmpDownloadCheckBookId = "";
    public boolean isBlogArticleCheck = false;

    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    public int ga_value = 0;
    public boolean ga_book_opened = false;

//  firebase 的推薦事件使用
    public String ga_recommend_category = "";
    public String ga_recommend_action = "";
    public String ga_recommend_label = "";
    public String ga_recommend_book_opened = "";

    //----- Mission -----
    private String qrcodeFromWeb = "";
    // Mission init Amount
    private int mNewMissionCount = 0;
    private boolean isKillProcessAfterOnDestroy = false;
    private ArticleLoadingFragment loadingFragment;
    private static Runnable mStopRefreshingRunnable;

    //家庭會員效期檢查
    private FamilyCheckTimerTask mFamilyCheckTimerTask;

    private Intent missionIntent = null;
    private Bitmap mCoverBitmap = null;
    private Timer mFamilyCheckTimer = new Timer();
    protected MainHeaderFragmentV5 mHeaderFragment;

    public interface AudioPlayerUpdateProgressListener {
        void updateProgress(long pos, long duration);
    }

    /**
     * Only weak references are stored here; an entry whose referent was collected stays until the
     * next add prunes it.
     */
    private List<WeakReference<AudioPlayerUpdateProgressListener>> updateProgressListenerRefs = new CopyOnWriteArrayList<>();

    public void addAudioPlayerUpdateProgressListener(AudioPlayerUpdateProgressListener listener) {
        // The list is a CopyOnWriteArrayList, so removing cleared references while iterating is
        // allowed; the loop walks a snapshot and never throws ConcurrentModificationException.
        for (WeakReference<AudioPlayerUpdateProgressListener> ref : updateProgressListenerRefs) {
            if (ref.get() == null) {
                updateProgressListenerRefs.remove(ref);
            }
        }
        // Listeners are held weakly, so registering does not keep a fragment alive. The same
        // listener added twice gets two entries, since there is no duplicate check.
        updateProgressListenerRefs.add(new WeakReference<>(listener));
    }



    public static Handler getHandler() {
        return mHandler;
    }


    public boolean isForeground(){
        return !mIsOnPause;
    }

    public static PlayerManager getPlayerManager() {
        return playerManager;
    }

    public AudioPlayerFragment getAudioPlayerFragment() {
        // Returns null both when nothing was set and when the fragment has been garbage-collected.
        if (mAudioPlayerFragment == null || mAudioPlayerFragment.get() == null) {
            return null;
        }

        return mAudioPlayerFragment.get();
    }

    public void setAudioPlayerFragment(AudioPlayerFragment audioPlayerFragment) {
        // The old reference is cleared before it is replaced; passing null leaves the field null,
        // and the getter then returns null.
        if (mAudioPlayerFragment != null) {
            mAudioPlayerFragment.clear();
        }
        mAudioPlayerFragment = null;
        if (audioPlayerFragment != null) {
            mAudioPlayerFragment = new WeakReference<>(audioPlayerFragment);
        }
    }
    public AudioTrackTextFragment getAudioTrackTextFragment() {
        if (mAudioTrackTextFragment == null || mAudioTrackTextFragment.get() == null) {
            return null;
        }

        return mAudioTrackTextFragment.get();
    }

    public void setAudioTrackTextFragment(AudioTrackTextFragment audioTrackTextFragment) {
        if (mAudioTrackTextFragment != null) {
            mAudioTrackTextFragment.clear();
        }
        mAudioTrackTextFragment = null;
        if (audioTrackTextFragment != null) {
            mAudioTrackTextFragment = new WeakReference<>(audioTrackTextFragment);
        }
    }


    public AudioAlbumFragment getAudioAlbumFragment() {
        if (mAudioAlbumFragment == null || mAudioAlbumFragment.get() == null) {
            return null;
        }

        return mAudioAlbumFragment.get();
    }

    public void setAudioAlbumFragment(AudioAlbumFragment audioAlbumFragment) {
        if (mAudioAlbumFragment != null) {
            mAudioAlbumFragment.clear();
        }
        mAudioAlbumFragment = null;
        if (audioAlbumFragment != null) {
            mAudioAlbumFragment = new WeakReference<>(audioAlbumFragment);
        }
    }

    public AudioAlbumFragment.TrackListFragment getTrackListFragment() {
        if (mTrackListFragment == null || mTrackListFragment.get() == null) {
            return null;
        }

        return mTrackListFragment.get();
    }

    public void setTrackListFragment(AudioAlbumFragment.TrackListFragment trackListFragment) {
        if (mTrackListFragment != null) {
            mTrackListFragment.clear();
        }
        mTrackListFragment = null;
        if (trackListFragment != null) {
            mTrackListFragment = new WeakReference<>(trackListFragment);
        }
    }

    public static AudioInfo getCurrentAudioInfo() {
        return audioInfo;
    }
    public void setAudioInfo(AudioInfo info) {
        audioInfo = info;
    }

    /**
     * 有登入且屬於家庭會員時，向伺服器驗證家庭會員效期
     * */
    private static class FamilyCheckTimerTask extends TimerTask{
        /**
         * This runs on the Timer's background thread, not the main thread, so it only reads
         * preferences and hands the request to SyncDataLogic.
         */
        @Override
        public void run() {
            boolean isUserLogin = UserPreferencesManager.getInstance().isSessionExist();
            String user_id = SystemManager.getInstance().getCurrentUser();
            boolean isFamilyMember = UserPreferencesManager.getInstance().getIsFamily(user_id);
            if(isUserLogin && isFamilyMember) { // 有登入，並且屬於家庭會員資料，發送家庭會員效期驗證
                String sessionID = UserPreferencesManager.getInstance().getSessionId();
                String family_id = UserPreferencesManager.getInstance().getFamilyId(user_id);
                // The checksum is the MD5 of user id, session id, family id and a fixed suffix
                // joined in exactly that order; the server check depends on the same order and
                // suffix.
                String checksum = MD5_SHA1.calculateMD5(user_id + sessionID + family_id + "<FAMILY_CHECK_SALT>");
                FamilyCheckParam param = new FamilyCheckParam(family_id, user_id, sessionID, checksum);
                SyncDataLogic.getInstance().familyCheck(param);
            }else {
                // When not logged in or not a family member, availability is reset to false, so a
                // stale true from an earlier session does not survive.
                UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(false);
            }
        }
    }

    private boolean isViveGlassesSdkInitialized = false;

    private final Consumer<WindowLayoutInfo> layoutInfoListener = info -> {
        for (DisplayFeature displayFeature : info.getDisplayFeatures()) {
            if (displayFeature instanceof FoldingFeature) {
                // When any folding feature is reported, the orientation lock is lifted so the
                // layout can follow the fold.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    };

    // 當手機藍牙被關閉時，重置眼鏡 SDK 的初始化旗標
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra defaults to BluetoothAdapter.ERROR, which matches no case
                // and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.w("MainActivityV5", "廣播偵測：手機藍牙已被關閉！強行重置眼鏡初始化旗標...");
                        // Turning Bluetooth off drops the glasses link, so the flag is reset to
                        // force the SDK to initialise again when Bluetooth comes back on.
                        isViveGlassesSdkInitialized = false;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("MainActivityV5", "廣播偵測：手機藍牙已重新開啟。");
                        break;
                }
            }
        }
    };

    private final FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getSupportFragmentManager();
            // A back stack of exactly one entry with both player and album fragments alive means
            // the user returned to the album page, so the album is told to resume.
            if (getAudioPlayerFragment() != null && getAudioAlbumFragment() != null && fm.getBackStackEntryCount() == 1) {
                BusProvider.getInstance().post(new NotifyAlbumPageResumeEvent());
            }

            // 延遲開啟待處理的任務頁面
            if(missionIntent != null) {
                // A pending mission page opens 700 ms after the back stack settles, and the intent
                // is cleared once started so it opens only once.
                mHandler.postDelayed(() -> {
                    startActivity(missionIntent);
                    missionIntent = null;
                }, 700);
            }
        }
    };
    public boolean isBookShelfEditShow = false;
    public boolean isBookShelfFilterShow = false;

    private final PkgListFragmentV5.PkgListListener mPkgListListener = (pkg_id, pkg_name) -> {
        setRefreshing(false);
        // The chosen package is saved before the list is refreshed, so refreshPkgListCurrentId can
        // read the new selection.
        UserPreferencesManager.getInstance().saveUserLastSelectedPkg(pkg_id, pkg_name);
        refreshPkgListCurrentId();
        setHeaderTitle(pkg_name);
        closeHeaderList(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The content fragment is looked up when the close animation ends, not when the
                // package is picked, so it refreshes whatever page is shown then.
                Fragment currentContentFragment = getCurrentContentFragment();
                if(currentContentFragment instanceof MainPageFragmentV5){
                    MainPageFragmentV5 fragment = (MainPageFragmentV5) currentContentFragment;
                    fragment.refresh();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    };

    private final ShelfListFragmentV5.ShelfListListener mShelfListListener = (shelf_id, shelf_name) -> {
        setRefreshing(false);
        setHeaderTitle(shelf_name);
        closeHeaderList(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Fragment currentContentFragment = getCurrentContentFragment();
                if(currentContentFragment instanceof BookShelfFragment){
                    BookShelfFragment fragment = (BookShelfFragment) currentContentFragment;
                    fragment.onSelectedShelf(shelf_id, shelf_name);

                    refreshShelfListCurrentId();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    };

    private final MainHeaderFragmentV5.OnMainHeaderTabListener mHeaderTabListener = new MainHeaderFragmentV5.OnMainHeaderTabListener() {
        @Override
        public void onClickTab(MainHeaderV5Tab tab, Object obj) {
            if (tab == MainHeaderV5Tab.TITLE) {
                // The title tab toggles the drop-down only when the header has one; otherwise the
                // tap does nothing.
                if (mHeaderFragment.hasDropDownMenu()) {
                    if (header_list.isShown()) {
                        closeHeaderList(null);
                    } else {
                        showHeaderList();
                    }
                }
            } else if (tab == MainHeaderV5Tab.DOWNLOAD_LIST) {
                //進入下載管理
                showDownloadList();
            } else if (tab == MainHeaderV5Tab.SEARCH) {
                //進入搜尋頁
                showSearchView(null);
            } else if (tab == MainHeaderV5Tab.NOTIFY) {
                //進入訊息中心
                showPushMsgCenter();
            } else if (tab == MainHeaderV5Tab.SETTING) {
                //進入設定
                showSettingView();
            }
        }
    };

    private final MainFooterFragmentV5.OnMainFooterTabListener mFooterTabListener = (shelf_id, shelf_sub_id, shelf_name) -> changeShelf(shelf_id, shelf_sub_id, null, null);

    private final CollectArticleLogic.CollectArticleListener collectListener = new CollectArticleLogic.CollectArticleListener() {
        @Override
        public void onCollectArticleFinish(String article_id, String collect_article_file_name, String user_id, int log_type) {
            BookLogic.BookSelfType type = BookLogic.getInstance().convertLogIdToShelfType(log_type);
            // The collect callback may arrive off the main thread; posting to mHandler lets the UI
            // check and fragment changes run on the main thread.
            mHandler.post(() -> {
                // 載入頁仍顯示時才開啟文章
                if (loadingFragment != null && loadingFragment.isAdded()) {
                    ga_recommend_action = getString(R.string.action_open);
                    ga_recommend_label = getString(R.string.label_recommend) + "_" + article_id;
                    HBApplication.setFirebaseLogEvent(ga_recommend_category, ga_recommend_action, ga_recommend_label, "");
                    ga_recommend_book_opened = article_id;

                    // The Firebase event and ga_recommend_book_opened are set before the article
                    // opens, so they describe this article.
                    CollectArticleLogic.getInstance().openArticle(user_id, article_id, 1, type, MainActivityV5.this, false);
                    closeArticleLoadingView();
                    DownloadLogic.getInstance().startAllDownload(user_id);
                } else {
                    // 使用者已經離開載入頁面
                    String memberId = SystemManager.getInstance().getCurrentUser();
                    CollectArticleLogic.getInstance().removeCollerctArticle(memberId, article_id, 1, MainActivityV5.this, new CollectArticleLogic.DeleteArticlesListener() {
                        @Override
                        public void deleteSuccess(String s, int i) {

                        }

                        @Override
                        public void deleteFail(String s, int i) {

                        }

                        @Override
                        public int getBookLogShelf() {
                            // The delete listener reports the same log_type the collect finished
                            // with, so removal targets the same shelf.
                            return log_type;
                        }
                    });
                }

            });
        }

        @Override
        public void onCollectArticleError(String article_id, String book_title, String user_id, DownloadLogic.DownloadErrorType error_type, int error_code) {
            setArticleLoadingStatus(true);
        }
    };

    private final ArticleLoadingFragment.ArticleLoadingListener loadingListener = new ArticleLoadingFragment.ArticleLoadingListener() {
        @Override
        public void onClickBackBtn() {
            closeArticleLoadingView();
            // The arguments must be present here; requireNonNull throws if the loading fragment
            // was created without them.
            String book_id = Objects.requireNonNull(loadingFragment.getArguments()).getString("ARTICLE_ID");
            String download_status_id = loadingFragment.getArguments().getString("USER_ID");
            // 在此刪除相關下載
            String user_id = loadingFragment.getArguments().getString("USER_ID");
            // The collected article is removed before the download is cancelled, and all downloads
            // are restarted at the end so other queued items carry on.
            CollectArticleLogic.getInstance().removeCollerctArticle(user_id, book_id, 1, null, null);
            DownloadLogic.getInstance().cancelDownload(user_id, download_status_id);

            DownloadLogic.getInstance().startAllDownload(user_id);
        }

        @Override
        public void onClickReloadBtn() {
            setArticleLoadingStatus(false);
            String book_id = Objects.requireNonNull(loadingFragment.getArguments()).getString("ARTICLE_ID");
            String user_id = loadingFragment.getArguments().getString("USER_ID");
            // 文章是否已存在
            boolean stillHasWork = loadingFragment.getArguments().getBoolean("ARTICLE_EXIST");
            BookLogic.BookSelfType type = BookLogic.BookSelfType.Re_Collect_Article;
            // The shelf id comes from the Re_Collect_Article type, so the delete listener reports
            // that shelf rather than the original one.
            int bookShelfTypeID = BookLogic.getInstance().convertLogShelfType(type);
            // If the article no longer exists locally, it is fetched again with a sync and the
            // remove-and-recollect path is skipped.
            if (!stillHasWork) {
                SyncDataLogic.getInstance().syncSelectionSingleArticle(book_id);
                return;
            }

            // Re-collecting happens only after a successful delete; if the delete fails, nothing
            // is retried.
            CollectArticleLogic.getInstance().removeCollerctArticle(user_id, book_id, 1, null, new CollectArticleLogic.DeleteArticlesListener() {
                @Override
                public void deleteSuccess(String article_id, int article_type) {
                    CollectArticleLogic.getInstance().startCollectVIPArticle(user_id, article_id, type);
                }

                @Override
                public void deleteFail(String s, int i) {

                }

                @Override
                public int getBookLogShelf() {
                    return bookShelfTypeID;
                }
            });
        }
    };

    private final SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {//120秒後若仍是同一次刷新則停止刷新動畫
            MainActivityV5.setRefreshing(true);
            Intent in = new Intent("action_swipe_refresh_start");
            LocalBroadcastManager.getInstance(HBApplication.getAppContext()).sendBroadcast(in);
            // The id must be bumped before it is captured on the next line; the captured copy is
            // what the delayed check compares against the live field.
            swipe_action_id++;//用於最後結束的執行確認
            final int swipe_action = swipe_action_id;
            // This static field only holds the most recent runnable; earlier ones stay queued on
            // mHandler and rely on the id check to become no-ops.
            mStopRefreshingRunnable = () -> {
                if (swipe_action == swipe_action_id) {
                    MainActivityV5.setRefreshing(false);
                }
            };
            // Each pull-to-refresh gets its own id, so this delayed stop only ends the spinner if
            // no newer refresh has started within the 120000 ms (120 s). For example, with
            // refreshes numbered 3 then 4, the runnable from refresh 3 finds swipe_action_id == 4
            // and does nothing.
            mHandler.postDelayed(mStopRefreshingRunnable, 120000L);
        }
    };

    {
        // The task is created once per activity instance. A TimerTask can be scheduled only once,
        // so rescheduling needs a new instance.
        mFamilyCheckTimerTask = new FamilyCheckTimerTask();
    }

}
