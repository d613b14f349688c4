/*
 * Hosts the series book info screen: onCreate installs a SeriesBookInfoFragmentV5 built from the
 * launching intent's extras, and overlays such as the article loading view are stacked above it
 * through addFragment with back-stack entries. A chapter is opened either from openBookChapter or
 * from an event-bus notification; both record the chapter data, show the loading overlay and start
 * collecting the article. collectListener then opens the article and closes the overlay, or marks
 * the overlay as failed. onResume also settles state left by a separate ".reader" process, which
 * can mean killing it, opening a pending book or article, or relaunching the last reader activity.
 * UI work posted from callbacks goes through a static MainHandler on the main thread.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseAppCompatActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookChapterData;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.service.OverProcessServiceNotify;
import com.cyvoria.eReader.util.KVStore;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements OnFragmentAction so hosted fragments can push overlays through addFragment and show
 * messages through showToast.
 */
public class SeriesBookInfoActivityV5 extends BaseAppCompatActivity implements OnFragmentAction {
    /**
     * The info fragment and every overlay added by addFragment share this tag, so a lookup by tag
     * may return either kind; this is why callers check instanceof before casting.
     */
    public final static String ADD_CONTENT_TAG = "add_content_frame";
    private static final String TAG = "SeriesBookInfoActivityV5";

    private SeriesBookInfoFragmentV5 mBookInfoFragment;
    /**
     * Static, and replaced in every onCreate, so posts always go to the handler of the most
     * recently created instance.
     */
    private static MainHandler mHandler;
    private ResultCodeReciver resultCodeReciver;
    private ArticleLoadingFragment loadingFragment;
    private Toast mToast;
    /**
     * Set on every onPause and consumed once by the next onResume, which then refreshes the book
     * info shown by the fragment.
     */
    private boolean isCoverByOther = false;
    /**
     * Analytics values passed to HBApplication.setFirebaseLogEvent; ga_action and ga_label are
     * overwritten per event, and ga_book_opened makes the next onResume log a single close event.
     */
    public String ga_tag_category = "";
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    public int ga_value = 0;
    public boolean ga_book_opened = false;
    /**
     * Package id stored by openBookChapter and reused by the reload button and the notification
     * path when they start collecting a chapter.
     */
    private String pkgId = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate: tablets may rotate freely, phones stay
        // in portrait.
        if (SystemManager.getInstance().isPad()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        // Enabled callback tied to this activity's lifecycle, so every back press goes to
        // onBackPress, which decides between closing an overlay and finishing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true ){
            @Override
            public void  handleOnBackPressed(){
                onBackPress();
            }
        };
        getOnBackPressedDispatcher().addCallback(this,callback);

        WindowCompat.setDecorFitsSystemWindows(getWindow(),true);

        // Stays true until onDestroy resets it.
        StaticResource.isSeriesBookInfoOpening.set(true);
        mHandler = new MainHandler(this);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // instance.
        resultCodeReciver = new ResultCodeReciver(this);
        resultCodeReciver.registerReceiver();

        Bundle bundle = getIntent().getExtras();//得到傳過來的bundle
        // The fragment receives the intent's extras unchanged as its arguments, possibly null if
        // the intent carried none.
        mBookInfoFragment = new SeriesBookInfoFragmentV5();
        mBookInfoFragment.setArguments(bundle);

        setContentView(R.layout.activity_series_bookinfo_v5);

        if (mBookInfoFragment != null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // Clearing every back-stack entry before the add leaves the info fragment as the base
            // layer with a back-stack count of zero, which onBackPress relies on to tell "no
            // overlay" apart.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            trans.add(com.cyvoria.eReader.R.id.main_layout, mBookInfoFragment, ADD_CONTENT_TAG);
            trans.commit();
            // Running the commit at once attaches the fragment before onCreate returns, so the tag
            // lookups in onResume and onBackPress find it.
            getSupportFragmentManager().executePendingTransactions();
        }

        // The flag keeps the bus from registering this handler twice; onDestroy clears it on
        // unregister.
        if (!isOTTORegistered) {
            isOTTORegistered = true;
            BusProvider.getInstance().register(mEventBusHandler);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with collectListener: an opened article sets ga_book_opened, and returning here
        // logs the close action once with the same category and label.
        if (ga_book_opened) {
            ga_book_opened = false;
            ga_action = getString(R.string.action_close);
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
        }
        // Registered on resume and removed on pause, so collect results reach this screen only
        // while it is in the foreground.
        CollectArticleLogic.getInstance().registerCollectArticleListener(collectListener);
        if (isCoverByOther) {
            isCoverByOther = false;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(ADD_CONTENT_TAG);
            if (fragment != null && fragment instanceof SeriesBookInfoFragmentV5) {
                // 重新整理書籍資訊
                ((SeriesBookInfoFragmentV5) fragment).updateAllBookInfoFromResume();
            }
        }

        // Looks for a running process named after this package plus ".reader"; the first match is
        // kept for the delayed task below.
        boolean isReaderExist = false;
        final boolean readerOnOffStatus = PersonalLogic.getInstance().getReaderOnOffStatus();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo readerProcessInfo = null;
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            // 獲取執行中的進程清單
            if (runningProcesses != null && runningProcesses.size() > 0) {
                String readerProcessName = this.getPackageName() + ".reader";
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (readerProcessName.equals(processInfo.processName)) {
                        readerProcessInfo = processInfo;
                        isReaderExist = true;
                        break;
                    }
                }
            }
        }
        // A book or article id saved in preferences means an open request is waiting to be handled
        // after the reader process closes.
        final String bookId = UserPreferencesManager.getInstance().getReaderToOpenBookId();

        final String articleId = UserPreferencesManager.getInstance().getReaderIsOpenCollectedArticleId();


        // With a pending book or article the task below runs on the next loop pass; otherwise it
        // waits 300 ms.
        int delayTimes = 0;
        if (bookId != null || articleId != null) {
            delayTimes = 0;
        } else {
            delayTimes = 300;
        }

        // Local copies are final so the lambdas below can capture them; readerOnOffStatus is read
        // now, not when the task runs.
        final ActivityManager.RunningAppProcessInfo readerProcessInfoTmp = readerProcessInfo;

        // 阅读器进程被kill加handler做延时处理
        Handler read_handler = new Handler();
        // Only when the reader process was found and the stored reader status is off is the
        // process killed and the status saved as off; then the pending book opens, else the
        // pending article, else downloads restart. Example: bookId "B1" pending, reader running,
        // status off → process killed, openBook("B1"). The preference clearing and streaming
        // cancel after this block run whether or not a reader process was found.
        read_handler.postDelayed(()->{
            if (readerProcessInfoTmp != null) {
                if (!readerOnOffStatus) {
                    android.os.Process.killProcess(readerProcessInfoTmp.pid);
                    PersonalLogic.getInstance().updateReaderOnOffStatus(false);
                    if (bookId != null) {
                        BookLogic.getInstance().openBook(bookId, BookLogic.BookSelfType.Reader, this);
                    } else if (articleId != null) {
                        // The article opens with VIP rights only for a logged-in account that is
                        // not a trial user.
                        boolean isBookVip = PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isTrialUser();
                        CollectArticleLogic.getInstance().openCollectedArticleByReader(articleId, this, isBookVip);
                    } else {
                        DownloadLogic.getInstance().startDownloadTask();
                        SystemManager.dbgLog(TAG, "onResume startDownloadTask");
                    }
                }
            }
            // Clears both pending ids so the same request is not replayed on a later resume.
            UserPreferencesManager.getInstance().setReaderIsOpenCollectedArticleInfo(-1, null);
            UserPreferencesManager.getInstance().clearReaderToOpenBookId();

            // If preferences still mark the reader as open, streaming for that book is cancelled
            // before the reader is marked closed.
            if (UserPreferencesManager.getInstance().getReaderIsOpen()) {
                final String delayBookId = UserPreferencesManager.getInstance().getReaderIsOpenBookId();
                DownloadLogic.getInstance().cancelStreaming(SystemManager.getInstance().getCurrentUser(), delayBookId);
                SystemManager.dbgLog(TAG, "onResume cancelStreaming bookId=" + delayBookId);
            }
            UserPreferencesManager.getInstance().setReaderIsClose();
        }, delayTimes);

        final boolean isReaderTmp = isReaderExist;

        // The two KVStore reads run on a one-shot background thread; shutdown lets the submitted
        // task finish and then ends that thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(()->{
            boolean isOpenChapter = checkOpenNextChapter();
            final int readerType = getReaderOpenedType();
            // Back on the main thread after 400 ms, the reader activity relaunches only if the
            // reader process was running at resume, a reader type was stored (not -1) and the
            // next-chapter flag is off. Types 0, 1 and 2 map to the EPUB, EPUB3 and PDF readers.
            mHandler.postDelayed(()->{
                if (isReaderTmp) {
                    if (readerType != -1 && !isOpenChapter) {
                        Intent intent = new Intent();
                        switch (readerType) {
                            case 0:
                                intent.setClass(SeriesBookInfoActivityV5.this, NewEpubReaderActivity.class);
                             break;

                            case 1:
                                intent.setClass(SeriesBookInfoActivityV5.this, NewEPub3ReaderActivity.class);
                                break;

                            case 2:
                                intent.setClass(SeriesBookInfoActivityV5.this, NewPurePdfActivity.class);
                             break;
                        }

                        // NEW_TASK together with LAUNCHED_FROM_HISTORY starts the reader in its
                        // own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        startActivity(intent);
                    }
                }
            }, 400);
        });
        service.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause counts as being covered, including one caused by opening a reader.
        isCoverByOther = true;
        CollectArticleLogic.getInstance().unRegisterCollectArticleListener(collectListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the opening flag, receiver and bus registration are all
        // released while the instance is still valid.
        StaticResource.isSeriesBookInfoOpening.set(false);
        if (resultCodeReciver != null)
            resultCodeReciver.unregisterReceiver();

        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(mEventBusHandler);
        }
        super.onDestroy();
    }

    private void onBackPress() {
        // With a back stack, the only overlay handled is the loading view. Closing an overlay
        // keeps the activity open; otherwise the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The loading fragment gets its own back handling before its removal is posted; with
            // back-stack entries but no loading view, the method falls through to finish.
            if (isArticleLoadingViewRunning()) {
                loadingFragment.onBackPressed();
                closeArticleLoadingView();
                return;
            }
        } else {
            // Without overlays, a visible operation tip is closed first and the screen stays open.
            if (mBookInfoFragment.isShowOperationTips()) {
                mBookInfoFragment.closeOperationTips();
                return;
            } else {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(ADD_CONTENT_TAG);
                // The instanceof check guards the cast because the shared tag could also match an
                // overlay.
                if (fragment != null && fragment instanceof SeriesBookInfoFragmentV5) {
                    ((SeriesBookInfoFragmentV5) fragment).setSubscribeBeforeExit();
                }
            }
        }
        // finish runs unless an overlay was closed above.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the closing transition slides out to the right with no
        // enter animation.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    public void addFragment(Fragment fragment, int... animations) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (animations.length) {
            case 2:
                transaction.setCustomAnimations(animations[0], animations[1]);
                break;
            case 4:
                transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
                break;
        }
        transaction.add(R.id.main_layout, fragment, ADD_CONTENT_TAG);
        transaction.addToBackStack(null);
        // Committing with allowed state loss lets an overlay be added even after the instance
        // state has been saved.
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * 切換橫螢幕與營幕時呼叫
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // The new configuration is forwarded only as a request for the info fragment to update its
        // visible child.
        super.onConfigurationChanged(newConfig);
        updateVisibleChild();
    }

    private void updateVisibleChild() {
        if (mBookInfoFragment != null) {
            mBookInfoFragment.updateVisibleChild();
        }
    }

    private void clearFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops to and including the first back-stack entry, removing every overlay; it needs at
        // least one entry, since getBackStackEntryAt(0) throws on an empty stack.
        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Shows the message in a TipsDialogFragmentV5 dialog with the KollectDialog style rather than
     * a Toast.
     */
    public void showToast(String message) {
        FragmentManager fm = getSupportFragmentManager();
        TipsDialogFragmentV5 tipsDialog = TipsDialogFragmentV5.newInstance(R.style.KollectDialog);
        tipsDialog.setMsg(message);
        tipsDialog.show(fm, "");
    }

    @Override
    public Activity getActivity() {
        // Always returns null, so callers reaching this activity through OnFragmentAction get no
        // activity from this method.
        return null;
    }

    @Override
    public void login() {

    }

    /**
     * Posted to the main thread so it can be called from any thread. While a loading overlay is
     * still added a new request is ignored, so only one shows at a time. The book shelf type is
     * stored by name, and the listener is set before the fragment is added.
     */
    public void showArticleLoadingView(final String articleId, final String userId, final String bookId, final boolean isArticleExist, final BookLogic.BookSelfType bookSelfType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingFragment != null && loadingFragment.isAdded()) {
                    //只能一次顯示一個
                } else {
                    loadingFragment = new ArticleLoadingFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(HBApplication.staticResource.LOADING_BUNDLE_ARTICLE_ID, articleId);
                    bundle.putString(HBApplication.staticResource.LOADING_BUNDLE_USER_ID, userId);
                    bundle.putString(HBApplication.staticResource.LOADING_BUNDLE_BOOK_ID, bookId);
                    bundle.putBoolean(HBApplication.staticResource.LOADING_BUNDLE_ARTICLE_EXIST, isArticleExist);
                    bundle.putString(HBApplication.staticResource.LOADING_BUNDLE_ARTICLE_BOOKSELFTYPE, bookSelfType.name());
                    loadingFragment.setArguments(bundle);
                    loadingFragment.setListener(loadingListener);
                    addFragment(loadingFragment);
                }
            }
        });
    }

    /**
     * true marks the overlay as failed (from a collect error) and false resets it (before a
     * reload); posted, so the loadingFragment checked is the one current when the post runs.
     */
    public void setArticleLoadingStatus(final boolean isLoadingFail) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingFragment != null) {
                    loadingFragment.setLoadingStatus(isLoadingFail);
                }
            }
        });
    }

    /**
     * Posted, so the isAdded check and the pop happen later on the main thread; the pop removes
     * the top back-stack entry, which is the loading overlay when it was the last one added.
     */
    public void closeArticleLoadingView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingFragment != null && loadingFragment.isAdded()) {
                    getSupportFragmentManager().popBackStack();
                    loadingFragment = null;
                }
            }
        });
    }

    /**
     * Checked at once on the caller's thread, unlike the posted show and close calls.
     */
    public boolean isArticleLoadingViewRunning() {
        if (loadingFragment != null && loadingFragment.isAdded())
            return true;
        else
            return false;
    }

    private boolean isOTTORegistered = false;

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void receiveOverProcessServiceNotify(OverProcessServiceNotify notify) {
            SeriesBookInfoActivityV5.this.receiveOverProcessServiceNotify(notify);
        }
    };

    /**
     * Acts only on OPEN_RECOMMEND_ARTICLE notifications whose article type equals the ordinal of
     * Book_Chapter.
     */
    public void receiveOverProcessServiceNotify(OverProcessServiceNotify notify) {
        if (notify != null && notify.processType == OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE
                && notify.articleType == BookLogic.BookSelfType.Book_Chapter.ordinal()) {
            final String userId = notify.userId;
            final String articleId = notify.articleId;
            final String bookId = notify.bookId;
            // The article id must have the form "<bookId>_<chapter>": "123_7" gives chapter "7",
            // and an id without an underscore throws here.
            final String chapter = articleId.split("_")[1];
            // Book info is read on the caller's thread; only the UI and collect steps are posted.
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Offline, nothing happens. Unlike openBookChapter, the chapter name is empty,
                    // the article id stands in as the serial name, and collecting starts without
                    // first removing an older copy.
                    if (SystemManager.checkNetWorkState(SeriesBookInfoActivityV5.this)) {
                        final String curUserId = SystemManager.getInstance().getCurrentUser();
                        BookChapterData chapterData = new BookChapterData(curUserId, bookId, bookInfo.getBook_category(),
                                articleId, "", articleId, chapter,
                                bookInfo.getOrderTime(), bookInfo.getBook_endTime(), bookInfo.getBook_name(), bookInfo.getBookPackageId());
                        CollectArticleLogic.getInstance().insertBookChapterInVIPArticleTable(chapterData);
                        showArticleLoadingView(articleId, curUserId, bookId, true, BookLogic.BookSelfType.Book_Chapter);
                        // An article already being collected only shows a toast; the previous
                        // toast is cancelled first so messages do not queue.
                        if (CollectArticleLogic.getInstance().isArticleCollecting(curUserId, articleId, 1)) {
                            if (mToast != null) {
                                mToast.cancel();
                            }
                            mToast = Toast.makeText(SeriesBookInfoActivityV5.this, getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT);
                            mToast.show();
                        } else {
                            BookLogManager.getInstance().StartLogDownloadBookChapter(bookId, String.valueOf(System.currentTimeMillis()), 23, bookInfo.getOrderId(), bookInfo.getBookPackageId(), String.valueOf(chapter));
                            CollectArticleLogic.getInstance().startCollectVIPArticle(curUserId, articleId, BookLogic.BookSelfType.Book_Chapter, pkgId);
                        }
                    }

                }
            });

        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; no message codes are
     * handled, and posted Runnables run without reaching handleMessage.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<SeriesBookInfoActivityV5> mActivity;

        public MainHandler(SeriesBookInfoActivityV5 activity) {
            mActivity = new WeakReference<SeriesBookInfoActivityV5>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SeriesBookInfoActivityV5 theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {

                default:
                    break;
            }
        }
    }

    private CollectArticleLogic.CollectArticleListener collectListener = new CollectArticleLogic.CollectArticleListener() {
        @Override
        public void onCollectArticleFinish(String articleid, String resp, String userid, int shelfType) {
            // The shelf type is converted before the post so the Runnable can use it.
            BookLogic.BookSelfType bookSelfType = BookLogic.getInstance().convertLogIdToShelfType(shelfType);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If the loading overlay is gone, for example because the user backed out, the
                    // collected article is removed instead of opened.
                    if (loadingFragment == null || !loadingFragment.isAdded()) {
                        String curUserId = SystemManager.getInstance().getCurrentUser();
                        CollectArticleLogic.getInstance().removeCollerctArticle(curUserId, articleid, 1,
                                SeriesBookInfoActivityV5.this, new CollectArticleLogic.DeleteArticlesListener() {
                                    @Override
                                    public int getBookLogShelf() {
                                        return shelfType;
                                    }

                                    @Override
                                    public void deleteSuccess(String articleId, int bookLogShelf) {

                                    }

                                    @Override
                                    public void deleteFail(String articleId, int bookLogShelf) {

                                    }
                                });
                        return;
                    }
                    // Splits "<bookId>_<chapterNo>": "123_7" gives bookId "123" and chapterNo 7,
                    // so the label becomes label_chapter + "_123_7"; a second part that is not
                    // numeric throws.
                    int chapterNo = Integer.parseInt(articleid.split("_")[1]);
                    String bookId = articleid.split("_")[0];
                    ga_action = getString(R.string.action_open);
                    ga_label = getString(R.string.label_chapter) + "_" + bookId + "_" + chapterNo;
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
                    // Set so the next onResume logs the close event for this open.
                    ga_book_opened = true;
                    // The article opens before the overlay's removal is posted, then every
                    // download is restarted for that user.
                    CollectArticleLogic.getInstance().openArticle(userid, articleid, 1, bookSelfType, SeriesBookInfoActivityV5.this, false);
                    closeArticleLoadingView();
                    DownloadLogic.getInstance().startAllDownload(userid);
                }
            });
        }

        @Override
        public void onCollectArticleError(String userid, String articleid, String error, DownloadLogic.DownloadErrorType downloadErrorType, int statusCode) {
            // Any collect error only marks the overlay as failed; the overlay stays until the user
            // backs out or reloads.
            setArticleLoadingStatus(true);
        }
    };

    private ArticleLoadingFragment.ArticleLoadingListener loadingListener = new ArticleLoadingFragment.ArticleLoadingListener() {
        @Override
        public void onClickBackBtn() {
            // closeArticleLoadingView only posts its work, so loadingFragment is still set when
            // its arguments are read on the next lines.
            closeArticleLoadingView();
            Bundle bundle = loadingFragment.getArguments();
            String articleId = bundle.getString(HBApplication.staticResource.LOADING_BUNDLE_ARTICLE_ID);
            String userId = bundle.getString(HBApplication.staticResource.LOADING_BUNDLE_USER_ID);
            // The article is removed, its download cancelled, and the other downloads restarted.
            CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 1, null, null);
            DownloadLogic.getInstance().cancelDownload(userId, articleId);
            DownloadLogic.getInstance().startAllDownload(userId);
        }

        @Override
        public void onClickReloadBtn() {
            // The failed state is cleared first; collecting restarts only after the old copy is
            // deleted, using shelf value 23 and the stored pkgId.
            setArticleLoadingStatus(false);
            Bundle bundle = loadingFragment.getArguments();
            final String articleId = bundle.getString(HBApplication.staticResource.LOADING_BUNDLE_ARTICLE_ID);
            final String userId = bundle.getString(HBApplication.staticResource.LOADING_BUNDLE_USER_ID);
            final BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Book_Chapter;
            CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 1, null,
                    new CollectArticleLogic.DeleteArticlesListener() {
                        @Override
                        public void deleteSuccess(String deletedArticleId, int bookLogShelf) {
                            CollectArticleLogic.getInstance().startCollectVIPArticle(userId, deletedArticleId, bookSelfType, pkgId);
                        }

                        @Override
                        public void deleteFail(String deletedArticleId, int bookLogShelf) {

                        }

                        @Override
                        public int getBookLogShelf() {
                            return 23;
                        }
                    });

        }
    };

    public void openBookChapter(final BookInfo bookInfo, final String chapter, String serialName, String chapterName, String _pkgId) {
        // An order type of 1 marks the book as limited-free; such a book is refused without a
        // message for a family member whose family check fails.
        final boolean isLimitFree = bookInfo.getOrderType() == 1;
        String curUserId = SystemManager.getInstance().getCurrentUser();
        boolean isJoinFamily = UserPreferencesManager.getInstance().getIsFamily(curUserId);
        boolean denyOpenChapter = isLimitFree && isJoinFamily && !PersonalLogic.getInstance().checkFamilyAvailable(this);
        if (denyOpenChapter) {
            return;
        }
        // Experience accounts cannot open books whose category or ISBN matches
        // is18xCategoryOrIsbn; a short toast explains this.
        if (PersonalLogic.getInstance().isExperience() && (BookDBManager.is18xCategoryOrIsbn(bookInfo.getBook_category()) || BookDBManager.is18xCategoryOrIsbn(bookInfo.getBook_ISBN()))) {
            Toast.makeText(this, "您所使用的帳號類型，不可閱覽下載此分類", Toast.LENGTH_SHORT).show();
            return;
        }
        // pkgId is saved before the network check, so later reloads use it even when this call
        // stops offline.
        pkgId = _pkgId;
        if (SystemManager.checkNetWorkState(this)) {
            String articleIdForDelete = UserPreferencesManager.getInstance().getArticleIDWaitForDelete(SystemManager.getInstance().getCurrentUser());

            final String userId = SystemManager.getInstance().getCurrentUser();
            final String bookId = bookInfo.getBook_id();
            // The article id joins the book id and chapter: book "123", chapter "7" gives "123_7",
            // the form the collect callbacks split apart again.
            final String articleId = bookId + "_" + chapter;
            BookChapterData chapterData = new BookChapterData(
                    userId, bookId, bookInfo.getBook_category(), articleId,
                    chapterName, serialName, chapter,
                    bookInfo.getOrderTime(), bookInfo.getBook_endTime(),
                    bookInfo.getBook_name(), bookInfo.getBookPackageId());
            CollectArticleLogic.getInstance().insertBookChapterInVIPArticleTable(chapterData);
            // The overlay is shown before collecting starts, so collectListener finds it added and
            // opens the article instead of removing it.
            showArticleLoadingView(articleId, userId, bookId, true, BookLogic.BookSelfType.Book_Chapter);
            if (CollectArticleLogic.getInstance().isArticleCollecting(userId, articleId, 1)) {
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(SeriesBookInfoActivityV5.this, getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT);
                mToast.show();
            } else {
                // Any older copy is deleted first; only a successful delete logs the chapter
                // download and starts collecting with this call's package id.
                CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 1, this,
                        new CollectArticleLogic.DeleteArticlesListener() {
                            @Override
                            public void deleteSuccess(String deletedArticleId, int bookLogShelf) {
                                BookLogManager.getInstance().StartLogDownloadBookChapter(bookId, String.valueOf(System.currentTimeMillis()), 23, bookInfo.getOrderId(), bookInfo.getBookPackageId(), String.valueOf(chapter));
                                CollectArticleLogic.getInstance().startCollectVIPArticle(userId, deletedArticleId, BookLogic.BookSelfType.Book_Chapter, _pkgId);
                            }

                            @Override
                            public void deleteFail(String deletedArticleId, int bookLogShelf) {

                            }

                            @Override
                            public int getBookLogShelf() {
                                return 23;
                            }
                        });

            }
        }

    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Uses reflection to set screenOrientation to unspecified on Activity's private mActivityInfo;
     * returns false and prints the stack trace if any step throws.
     */
    private  boolean fixOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo) field.get(this);
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the platform's internal Window styleable array, resolves it against this activity's
     * theme and calls ActivityInfo's hidden static isTranslucentOrFloating; any reflection failure
     * leaves the result false.
     */
    private  boolean isTranslucentOrFloating(){
        boolean isTranslucentOrFloating = false;
        try {
            int [] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean)m.invoke(null, ta);
            m.setAccessible(false);
        }catch (Exception e){
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    /**
     * Per-user flag stored under the current user id followed by "openNextChapter", false when
     * absent; when true, onResume does not relaunch the reader.
     */
    private boolean checkOpenNextChapter(){
        String userId = SystemManager.getInstance().getCurrentUser();
        return KVStore.getBoolean(HBApplication.getAppContext(), userId + "openNextChapter", false);
    }

    /**
     * Per-user value stored under the current user id followed by "readerOpenedType"; -1 means
     * none is recorded, and onResume maps 0, 1 and 2 to reader activities.
     */
    private int getReaderOpenedType(){
        String userid = SystemManager.getInstance().getCurrentUser();
        return KVStore.getInt(HBApplication.getAppContext(), userid + "readerOpenedType", -1);
    }
}
