package com.cyvoria.eReader;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.HamiBookTaskLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.ImportBookCommentFragment;
import com.cyvoria.eReader.fragment.OnBackPressedListener;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.fragment.audio.AudioTrackTextFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfEditFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFilterFragmentV5;
import com.cyvoria.eReader.fragment.search.SearchFragmentV5;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.BackgroundService;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.service.OverProcessServiceNotify;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetArticleInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticle;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivityV5 extends AppCompatActivity
        implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {

    public enum NEW_ARTICLE_OPEN {NONE, BY_ARTICLEFRAGMENT, BY_READER_EXTEND}

    public static NEW_ARTICLE_OPEN newArticleOpenBy;

    public static String CombineIdforOpen;

    public static String CombineIdforFeed; //Feed成功後,跟openBook所需資料一致,可以開書

    protected static H mHandler;

    protected FrameLayout mFooterListLayout;

    protected BookShelfEditFragmentV5 mBookShelfEditFragment;

    protected BookShelfFilterFragmentV5 mBookShelfFilterFragment;
    protected FrameLayout header_list;

    private ImportBookCommentFragment mImportBookCommentFragment;

    protected ShelfCategoryListFragment mShelfCategoryListFragment;

    protected FrameLayout mShelfCategoryListLayout;

    private boolean isShelfCategoryListOpen = false;

    protected ProgressDialog mLoadingDialog;

    private ArticleLoadingFragment loadingFragment;
    protected String mSelectedArticleId;

    private static PlayerManager playerManager;

    private Thread mExperienceCountDownThread;

    public String ga_recommend_category;
    public String ga_recommend_action;
    public String ga_recommend_label;
    public String ga_recommend_book_opened;

    public String ga_category;


    private boolean isKillProcessAfterOnDestroy = false;

    //flag for menu mode indicate
    private volatile boolean mIsEditModeOn = false;

    private volatile boolean mIsFilterModeOn = false;


    /**
     * Handles back in a fixed priority order and returns after the first layer it closes, so one
     * press closes only one layer. Reordering these checks changes which overlay a single press
     * dismisses first.
     */
    private void onBackPress() {
        // While the import comment fragment is set, back is ignored here entirely, so none of the
        // layers below can be closed by back.
        if (mImportBookCommentFragment != null) {
            return;
        }

        if ((mShelfCategoryListFragment != null) && isShelfCategoryListOpen) {
            closeShelfCategoryList();
            return;
        }

        // The fragment tagged "HamikoFragment" takes over back handling only when it implements
        // OnBackPressedListener and is not hidden; a hidden instance falls through to the normal
        // checks below.
        Fragment HamikoFragment = getSupportFragmentManager().findFragmentByTag("HamikoFragment");
        if (HamikoFragment instanceof OnBackPressedListener &&
                !HamikoFragment.isHidden()) {

            // 處理Audio播放中文字不知道按哪一層返回的處理
            // 在播放中 有堆疊，且此頁面在前的話要解決他
            List<Fragment> mFragments = getSupportFragmentManager().getFragments();

            boolean mAudioTrackTextVisible = false;
            for (Fragment item : mFragments) {
                if (item instanceof AudioTrackTextFragment && item.isVisible()) {
                    mAudioTrackTextVisible = true;
                    break;
                }
            }
            if (mAudioTrackTextVisible) {
                getSupportFragmentManager().popBackStack();
                return;
            }

            boolean mAudioPlayerVisible = false; // player page
            for (Fragment item : mFragments) {
                if (item instanceof AudioPlayerFragment && item.isVisible()) {
                    mAudioPlayerVisible = true;
                    break;
                }
            }
            if (mAudioPlayerVisible) {
                getSupportFragmentManager().popBackStack();
                return;
            }

            boolean mAudioAlbumVisible = false; //album selection page
            for (Fragment item : mFragments) {
                if (item instanceof AudioAlbumFragment && item.isVisible()) {
                    mAudioAlbumVisible = true;
                    break;
                }
            }
            if (mAudioAlbumVisible) {
                getSupportFragmentManager().popBackStack();
                return;
            }

            ((OnBackPressedListener) HamikoFragment).onBackPressed();
            return;
        }

        // With an empty back stack, back first closes on-screen panels and modes; only when none
        // is open does it offer to leave the app.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if ((header_list != null) && header_list.isShown()) {
                closeHeaderList(null);
                return;
            }

            if (isDownloadListShown()) {
                closeDownloadList();
                return;
            }

            if ((mShelfCategoryListLayout != null) && mShelfCategoryListLayout.isShown()) {
                closeShelfCategoryList();
                return;
            }

            if (isEditModeOn()) {
                closeEditView();
                return;
            }

            if (isFilterModeOn()) {
                closeFilterView();
                return;
            }

            if (isMainPageEditMenuOn()) {
                closeMainPageEditMenu();
                return;
            }

            // The search fragment is removed by transaction rather than popped, since it is not on
            // the back stack in this branch.
            Fragment SearchFragment =
                    getSupportFragmentManager().findFragmentByTag("add_search_frame");
            if (SearchFragment instanceof SearchFragmentV5 &&
                    SearchFragment.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(SearchFragment);
                transaction.commit();
                return;
            }

            // Leaving the app happens only through the confirm button; the other button just
            // dismisses, so a stray back press never exits directly.
            KollectDialogFragment dialog_fragment =
                    KollectDialogFragment.newInstance(2, R.style.KollectDialog);
            dialog_fragment.setTitle("是否離開程式？ ");
            dialog_fragment.setLeftButton(getString(R.string.reader_button_no), view -> dialog_fragment.dismiss());
            dialog_fragment.setRightButton(getString(R.string.reader_button_ok),
                    view -> {
                            dialog_fragment.dismiss();

                            // 全域變數 重設 -拉取資料的時間
                            UserPreferencesManager.getInstance()
                                    .setPrefLastTimeGetOmia(SystemManager.getInstance().getCurrentUser(), 0);
                            UserPreferencesManager.getInstance()
                                    .setPrefLastTimeGetBlog(SystemManager.getInstance().getCurrentUser(), "top10",
                                            0);
                            UserPreferencesManager.getInstance()
                                    .setPrefLastTimeGetBlog(SystemManager.getInstance().getCurrentUser(), "88888888",
                                            0);

                            // The play position is saved only while the player is running and
                            // reports a position other than -1, so an unknown position never
                            // overwrites the stored one.
                            if ((playerManager != null) && playerManager.isRunning()) {
                                String currentUser = SystemManager.getInstance().getCurrentUser();
                                long currentPosition = playerManager.getCurrentPosition();
                                if (currentPosition != -1) {
                                    UserPreferencesManager.getInstance()
                                            .setAudioBookLastPlayTime(currentUser, currentPosition);
                                }
                            }

                            //cancel notification for audio book if has
                            cancelAudioNotification();

                            // The countdown thread is interrupted and dropped before exiting so it
                            // does not keep working after the activity finishes.
                            if (mExperienceCountDownThread != null) {
                                if (!mExperienceCountDownThread.isInterrupted()) {
                                    mExperienceCountDownThread.interrupt();
                                }
                                mExperienceCountDownThread = null;
                            }

                            // The task stop runs on its own thread, but join blocks this one until
                            // stopAllTask returns, so services are stopped only after every task
                            // has been told to stop.
                            Thread stop_hamibook_task_thread = new Thread(() -> {
                                    HamiBookTaskLogic.getInstance().stopAllTask();
                                }
                            );

                            stop_hamibook_task_thread.start();

                            try {
                                stop_hamibook_task_thread.join();
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            finally {
                                stopService(new Intent(HBApplication.getAppContext(), BackgroundService.class));
                                restartFCMService();

                                // Set before finish so the teardown that follows can tell this was
                                // a user-confirmed exit.
                                isKillProcessAfterOnDestroy = true;
                                finish();
                            }
                        }
            );
            dialog_fragment.show(getSupportFragmentManager(), "KollectDialogFragment");
            return;
        }

        // These checks run only when the back stack is not empty.
        if (isArticleLoadingViewRunning()) {
            // Cancelling the loading view also re-enables pull-to-refresh and refresh, which stay
            // off while an article is loading.
            loadingFragment.onBackPressed();
            setRefreshSwipeEnable(true);
            setRefreshEnable(true);
            return;
        }

        if (isDownloadListShown()) {
            closeDownloadList();
            return;
        }

        if (isPushMsgCenterShown()) {
            closePushMsgCenter();
            return;
        }
    }

    /**
     * The dialog is created once and reused; can_cancel applies only on the first creation, so
     * later calls with a different value keep the original cancelable setting.
     */
    public void showLoadingView(final boolean can_cancel) {
        // Nothing is shown while mHandler is null, because all dialog work is posted to it.
        if (mHandler != null) {
            mHandler.post(() -> {
                    if (mLoadingDialog == null) {
                        mLoadingDialog = new ProgressDialog(MainActivityV5.this);

                        mLoadingDialog.setMessage(
                                MainActivityV5.this.getString(R.string.tips_dialog_loading));

                        mLoadingDialog.setCancelable(can_cancel);
                    }

                    mLoadingDialog.show();
                }
            );
        }
    }

    public void showLoadingView() {
        if (mHandler != null) {
            mHandler.post(() -> {
                    if (mLoadingDialog == null) {
                        mLoadingDialog = new ProgressDialog(MainActivityV5.this);

                        mLoadingDialog.setMessage(
                                MainActivityV5.this.getString(R.string.tips_dialog_loading));

                        mLoadingDialog.setCancelable(false);
                    }

                    mLoadingDialog.show();
                }
            );
        }
    }

    /**
     * The showing check runs on the calling thread while the dismiss is posted, so a show that is
     * still queued may appear after this call returns.
     */
    public void closeLoadingView() {
        if ((mHandler != null) && (mLoadingDialog != null) && mLoadingDialog.isShowing()) {
            mHandler.post(() -> mLoadingDialog.dismiss());
        }
    }

    /**
     * Receive notification from raise request get omia/recommendation events
     *
     * @param item information of the article according to the type
     */
    @SuppressWarnings("unused")
    public void onNotifyGetOMIAEventArticle(RequestEventGetOMIAEventArticle item) {
        // Only SUCCESS events act; every other event type is ignored.
        if (item.type == RequestEventGetOMIAEventArticle.EventType.SUCCESS) {
            int eventId = item.extraParam.getEventId();
            if (eventId == 1) {
                // Each event gets a one-shot single-thread executor so the URL and paid-user
                // lookups run off the calling thread; shutdown lets the queued task finish and
                // then frees the thread.
                ExecutorService openBookService = Executors.newSingleThreadExecutor();
                openBookService.submit(() -> {
                    String network_id = SystemManager.getInstance().getCurrentUser();
                    String book_id = (String) item.extraParam.getPair().first;
                    String omia_id = (String) item.extraParam.getPair().second;
                    String openUrl = BookShelfLogic.getInstance().getOMIAEventArticleURL(network_id, book_id, omia_id);
                    String isPaidUser = Boolean.toString(
                            PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()));
                    final String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                    // The session key and paid flag are appended with "&" when the URL already has
                    // a query and with "?" otherwise. Example: "a?x=1" becomes
                    // "a?x=1&sessionKey=K&order=true", and "a" becomes
                    // "a?sessionKey=K&order=true".
                    String temp = openUrl.contains("?")
                            ? "&sessionKey=" + sessionKey + "&order=" + isPaidUser
                            : "?sessionKey=" + sessionKey + "&order=" + isPaidUser;
                    // The reader is opened through mHandler, and only for a non-empty URL.
                    mHandler.post(() -> {
                        if (!openUrl.isEmpty()) {
                            _openBlogReader(omia_id, book_id, openUrl + temp, BlogArticleFragment.ArticleIntent.OMIA);
                        }
                    });
                });
                openBookService.shutdown();
            } else if (eventId == 2) {
                ExecutorService openBookService = Executors.newSingleThreadExecutor();
                openBookService.submit(() -> {
                    String network_id = SystemManager.getInstance().getCurrentUser();
                    String book_id = (String) item.extraParam.getPair().first;
                    String omia_id = (String) item.extraParam.getPair().second;
                    String openUrl = BookShelfLogic.getInstance().getOMIAEventArticleURL(network_id, book_id, omia_id);
                    if (openUrl != null && !openUrl.isEmpty()) {
                        String isPaidUser = Boolean.toString(
                                PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()));
                        final String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                        String temp = openUrl.contains("?")
                                ? "&sessionKey=" + sessionKey + "&order=" + isPaidUser
                                : "?sessionKey=" + sessionKey + "&order=" + isPaidUser;
                        mHandler.post(() -> _openBlogReader(omia_id, book_id, openUrl + temp, BlogArticleFragment.ArticleIntent.OMIA));
                    }
                });
                openBookService.shutdown();
            } else if (eventId == 3) {
                ExecutorService openBookService = Executors.newSingleThreadExecutor();
                openBookService.submit(() -> {
                    String network_id = SystemManager.getInstance().getCurrentUser();
                    String book_id = (String) item.extraParam.getPair().first;
                    String omia_id = (String) item.extraParam.getPair().second;
                    String openUrl = BookShelfLogic.getInstance().getOMIAEventArticleURL(network_id, book_id, omia_id);
                    if (openUrl != null && !openUrl.isEmpty()) {
                        String isPaidUser = Boolean.toString(
                                PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()));
                        final String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                        String temp = openUrl.contains("?")
                                ? "&sessionKey=" + sessionKey + "&order=" + isPaidUser
                                : "?sessionKey=" + sessionKey + "&order=" + isPaidUser;
                        mHandler.post(() -> _openBlogReader(omia_id, book_id, openUrl + temp, BlogArticleFragment.ArticleIntent.OMIA));
                    }
                });
                openBookService.shutdown();
            }
        }
    }

    @SuppressWarnings("unused")
    public void onNotifyReceiveOverProcessService(OverProcessServiceNotify item) {
        // Acts only on OPEN_RECOMMEND_ARTICLE notifications whose article type equals the
        // Recommend_Article ordinal; anything else is ignored.
        if (item != null && item.processType == OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE) {
            if (item.articleType == BookLogic.BookSelfType.Recommend_Article.ordinal()) {
                String userId = item.userId;
                String cAId = item.articleId;
                String bookId = item.bookId;
                // The existence lookup runs here, before the post, and its result is captured for
                // the posted block.
                boolean isExist = CollectArticleLogic.getInstance().isCollectArticleExist(userId, cAId,
                        1);
                mSelectedArticleId = cAId;
                mHandler.post(() -> {
                    try {
                        // Nothing happens unless isVIPFree is true for this article; any exception
                        // inside the block is printed and swallowed.
                        if (CollectArticleLogic.getInstance().isVIPFree(MainActivityV5.this, cAId)) {
                            if (isExist) { //如果章節存在
                                // The analytics label is the recommend label plus "_" plus the
                                // article id, for example "<label>_123" for article 123.
                                ga_recommend_action = MainActivityV5.this.getString(R.string.action_open);
                                ga_recommend_label =
                                        MainActivityV5.this.getString(R.string.label_recommend) + "_" + cAId;
                                HBApplication.setFirebaseLogEvent(ga_recommend_category, ga_recommend_action,
                                        ga_recommend_label, "");

                                ga_recommend_book_opened = cAId;

                                CollectArticleLogic.getInstance()
                                        .openArticle(userId, cAId, 1,
                                                BookLogic.BookSelfType.From_Reader_Extension_Article,
                                                MainActivityV5.this, false);
                            } else { //如果章節不存在

                                // add full screen loading page
                                showArticleLoadingView(cAId, userId, bookId, true, BookLogic.BookSelfType.From_Reader_Extension_Article);

                                // A book counts as ready only when its row exists, its description
                                // and last-modified time are both non-empty, and its structure is
                                // present; failing any one of these sends it to a single-book
                                // sync.
                                boolean existBook = BookDBManager.getInst().isBookIdExist(bookId);
                                boolean existStructure = false;

                                if (existBook) {
                                    String description = BookDBManager.getInst().getBookDetailDescription(bookId);
                                    String last_modified_time =
                                            BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
                                    if (!TextUtils.isEmpty(description) && !TextUtils.isEmpty(last_modified_time)) {
                                        existStructure = BookLogic.getInstance().isHaveBookStructure(userId, bookId);
                                    }
                                }

                                if (!existBook || !existStructure) {  // structure not exist, or book not added

                                    // CombineIdforFeed holds "<articleId>_<bookId>" so the article
                                    // can be opened once the feed succeeds; newArticleOpenBy
                                    // records which path started the open.
                                    CombineIdforFeed = cAId + "_" + bookId;
                                    newArticleOpenBy = NEW_ARTICLE_OPEN.BY_READER_EXTEND;

                                    List<String> book_list = new ArrayList<>();
                                    book_list.add(bookId);

                                    // sync single book
                                    SyncDataLogic.getInstance().getSingleBookV5(cAId, book_list);
                                } else {
                                    if (!UserPreferencesManager.getInstance().getCollectAcimationPlayed()) {
                                        UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);
                                    }
                                    // When the book is already ready, both pending-open ids are
                                    // cleared so a later feed result does not reopen this article.
                                    CombineIdforFeed = "";
                                    CombineIdforOpen = "";
                                    // Collection starts only if this article is not already
                                    // collecting, so repeat notifications do not start it twice.
                                    if (!CollectArticleLogic.getInstance()
                                            .isArticleCollecting(userId, cAId, 1)) {
                                        CollectArticleLogic.getInstance()
                                                .startCollectVIPArticle(userId, cAId,
                                                        BookLogic.BookSelfType.From_Reader_Extension_Article);
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    @SuppressWarnings({"unused"})
    @Deprecated
    public void onNotifyReceiveGetArticleInfo(RequestEventGetArticleInfo getArticleInfo) {
        // Works only while the loading fragment exists; its arguments must be non-null or
        // requireNonNull throws.
        if (loadingFragment != null) {
            Bundle bundles = loadingFragment.getArguments();
            String CAId = Objects.requireNonNull(bundles).getString("ARTICLE_ID");
            String network_id = bundles.getString("USER_ID");
            String bookId = bundles.getString("BOOK_ID");
            if ((getArticleInfo != null) &&
                    (getArticleInfo.mType == RequestEventGetArticleInfo.GetArticleInfoType.SUCCESS)) {
                ServerRecommendArticles items = getArticleInfo.mRecommendArticles;
                // A missing or empty book id is taken from the first chapter of the response, so a
                // successful response is expected to carry at least one chapter.
                if (bookId == null || bookId.isEmpty()) {
                    bookId = ((ServerChapter) items.getChapters().get(0)).getBookId();
                }
                boolean existBook = BookDBManager.getInst().isBookIdExist(bookId);
                boolean existStructure = false;

                ga_category = getString(R.string.category_recommend);

                if (existBook) {
                    String description = BookDBManager.getInst().getBookDetailDescription(bookId);
                    String last_modified_time = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
                    // Null description or time leaves existStructure false, the same as empty
                    // values, so such books go to the sync path.
                    if ((description != null) && (last_modified_time != null)) {
                        existStructure = !(description.isEmpty() || last_modified_time.isEmpty()) &&
                                BookLogic.getInstance().isHaveBookStructure(network_id, bookId);
                    }
                }

                // The two blocks below are exact opposites, so exactly one of them runs for each
                // successful response.
                if (existBook && existStructure) {
                    if (!UserPreferencesManager.getInstance().getCollectAcimationPlayed()) {
                        UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);
                    }

                    CombineIdforFeed = "";
                    CombineIdforOpen = "";

                    // An article already collecting only shows a toast, so it is never started
                    // twice.
                    if (CollectArticleLogic.getInstance()
                            .isArticleCollecting(network_id, CAId, 1)) {
                        Toast.makeText(this, getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        CollectArticleLogic.getInstance()
                                .startCollectVIPArticle(network_id, CAId, BookLogic.BookSelfType.Recommend_Article);
                    }

                }

                if (!existBook || !existStructure) {

                    Toast.makeText(this, getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT)
                            .show();

                    CombineIdforFeed = CAId + "_" + bookId;
                    newArticleOpenBy = NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT;

                    List<String> book_list = new ArrayList<>();
                    book_list.add(bookId);

                    // sync single book
                    SyncDataLogic.getInstance().getSingleBookV5(CAId, book_list);
                }

            }
            else {
                // On failure or a null event, the loading status is set and any download for a
                // known book id is cancelled.
                setArticleLoadingStatus(true);
                if (bookId != null) {
                    DownloadLogic.getInstance().cancelDownload(network_id, bookId);
                }
            }
        }
    }

    public void showEditView(final BookShelfEditFragmentV5.BookShelfEditActionListener listener,
                             final BookShelfEditFragmentV5.EDIT_TARGET target) {
        // Repeated calls while edit mode is on do nothing, so the listener and target set first
        // stay in place until closeEditView.
        if (!mIsEditModeOn) {
            // The fragment is created once, so the target only matters on the first call; later
            // opens reuse the first target.
            if (mBookShelfEditFragment == null) {
                mBookShelfEditFragment = BookShelfEditFragmentV5.newInstance(target);
            }

            mFooterListLayout.setVisibility(View.VISIBLE);
            replaceFooterList(mBookShelfEditFragment, R.anim.main_bottom_in, R.anim.main_top_out);

            mBookShelfEditFragment.setBookShelfEditActionListener(listener);
            mIsEditModeOn = true;
        }
    }

    public void closeEditView() {
        // Edit mode is cleared only when the footer fragment is actually found; if it is missing
        // the flag stays on.
        if (mIsEditModeOn && (mBookShelfEditFragment != null)) {
            Fragment ReplaceFooterListFragment =
                    getSupportFragmentManager().findFragmentByTag("replace_footer_list_frame");
            if (ReplaceFooterListFragment != null) {
                FragmentTransaction transaction =
                        getSupportFragmentManager().beginTransaction();
                transaction.remove(ReplaceFooterListFragment);
                transaction.commit();

                mFooterListLayout.setVisibility(View.GONE);

                ((BookShelfEditFragmentV5) ReplaceFooterListFragment).setBookShelfEditActionListener(null);
                mIsEditModeOn = false;
            }
        }
    }

    public void showFilterView(final BookShelfFilterFragmentV5.BookShelfFilterActionListener listener) {
        // Like edit mode, repeat calls while filter mode is on do nothing, and the fragment is
        // built once and reused.
        if (!mIsFilterModeOn) {
            if (mBookShelfFilterFragment == null) {
                mBookShelfFilterFragment = new BookShelfFilterFragmentV5();
            }

            mFooterListLayout.setVisibility(View.VISIBLE);
            replaceFooterList(mBookShelfFilterFragment, R.anim.main_bottom_in, R.anim.main_top_out);

            mBookShelfFilterFragment.setBookShelfFilterActionListener(listener);
            mIsFilterModeOn = true;
        }
    }

}
