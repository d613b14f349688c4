/*
 * Shows the articles of one theme pack in a list backed by a cursor loader, and hands the
 * adapter's open, like and collect taps to the logic singletons. setThemePackId must run before
 * onCreateView, because init and onCreateLoader both read mThemePackId. onCreateView inflates the
 * layout, findView shows the empty layout with its spinner, and init wires the adapter, starts the
 * loader after a delay and asks SyncDataLogic to sync the pack. onLoadFinished then switches
 * between the list and the empty layout and swaps in the cursor. While the fragment is resumed it
 * listens on the Otto bus, and a failed theme request stops the spinner.
 */
package com.cyvoria.eReader.fragment.recommend;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.RecommendArticleWaterfallAdapterV5;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendTheme;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment registers itself as the loader callbacks, the adapter's listener, and the list's
 * scroll and touch listener, all in init.
 */
public class RecommendThemePackFragment extends BaseFragment
implements LoaderManager.LoaderCallbacks<Cursor>, RecommendArticleWaterfallAdapterV5.RecommendArticListener,
        AbsListView.OnScrollListener, View.OnTouchListener {

    private final String		TAG	= RecommendThemePackFragment.class.getName();

    /**
     * The only loader this fragment runs; onCreateLoader returns null for any other id.
     */
    private static final int	LOADER_ID_GET_THEME_PACK		= 0;
    /**
     * Set in onResume and cleared in onPause, so unregister is only called after a matching
     * register.
     */
    private boolean             isOttoRegistered                = false;
    
    /**
     * Set in onAttach by casting the activity; it stays null until attach, and onCollectBook uses
     * it to show the article loading view.
     */
    protected MainActivityV5 onFragmentAction;
    /**
     * Kept so each new toast cancels the one still on screen instead of queueing behind it.
     */
    private Toast				mToast;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment; every
     * show, hide and scroll helper posts through it, so those view changes run on a later message.
     */
    private Handler mHandler = new Handler();
    
    /**
     * These fields belong to each instance of this fragment and are set in its own onCreateView.
     */
    private RecommendArticleWaterfallAdapterV5 mAdapter;
    protected RelativeLayout emptyView;
    protected ListView 	bookListV;
    protected ImageView         shelfLoadingView;
    protected View              rootView;
    
    /**
     * Null until setThemePackId is called; it is passed both to the sync request and to the
     * loader.
     */
    private String              mThemePackId;
    
    public void setThemePackId(String themePackId){
        mThemePackId = themePackId;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_recommend_theme_pack, container, false);
        findView();
        init();
        return rootView;
    }
    
    private void findView(){
        bookListV = (ListView) rootView.findViewById(R.id.book_listV);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.recommend_article_empty_layout);
        shelfLoadingView = (ImageView) rootView.findViewById(R.id.book_shelf_loading);
        // The empty layout and spinner are shown from the start and stay up until the first load
        // result hides them.
        showEmptyView();
    }
    
    private void init(){
        // The adapter starts with no cursor and flags 0; rows appear only when onLoadFinished
        // swaps in a cursor.
        mAdapter = new RecommendArticleWaterfallAdapterV5(getActivity(), null, 0);
        mAdapter.setRecommendArticListener(this);
        bookListV.setAdapter(mAdapter);
        bookListV.setOnScrollListener(this);
        bookListV.setOnTouchListener(this);
        // The local loader and the network sync for the same pack id start together; the loader
        // presumably delivers again when synced rows change.
        startArticleLoader();
        SyncDataLogic.getInstance().syncBannerArticlePackage(mThemePackId);
    }
    
    private void startArticleLoader() {
        // Runs 350 ms later on a new Handler bound to the calling thread; isAdded guards against
        // the fragment having been detached in the meantime, when getLoaderManager would not be
        // usable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    getLoaderManager().initLoader(LOADER_ID_GET_THEME_PACK, null, RecommendThemePackFragment.this);
                }
            }
        }, 350);
    }
    
    /**
     * Same delay and guard as startArticleLoader, but restartLoader discards any existing loader
     * and builds a new one through onCreateLoader, so a changed mThemePackId takes effect.
     */
    private void restartArticleLoader() {
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (isAdded())
                    getLoaderManager().restartLoader(LOADER_ID_GET_THEME_PACK, null, RecommendThemePackFragment.this);
            }
        }, 350);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case LOADER_ID_GET_THEME_PACK:
                // The query itself comes from CollectArticleLogic, keyed by the current theme pack
                // id.
                Loader<Cursor> loader = CollectArticleLogic.getInstance().getBannerArticlePackageLoader(mThemePackId);
                return loader;
            default:
                return null;
        }
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_GET_THEME_PACK:
                if (bookListV != null) {
                    // A null or empty cursor hides the list and shows the empty layout with its
                    // spinner; one or more rows does the opposite.
                    if (cursor != null && cursor.getCount() > 0) {
                        hideEmptyView();
                        bookListV.setVisibility(View.VISIBLE);
                    } else {
                        showEmptyView();
                        bookListV.setVisibility(View.GONE);
                    }
                }
                
                // A null or closed cursor is not swapped in, so the adapter keeps its previous
                // rows even though the list was hidden above.
                if (cursor != null && !cursor.isClosed()) {
                    mAdapter.swapCursor(cursor);
                }
                break;
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_ID_GET_THEME_PACK:
                // Guards a reset that arrives before init has created the adapter.
                if (mAdapter == null)
                    break;
                
                // swapCursor returns the old cursor without closing it; the loader owns that
                // cursor and closes it itself.
                mAdapter.swapCursor(null);
                break;
        }
    }
    
    // =================================================
    // RecommendArticListener
    @Override
    public void onOpenArticleInfo(CursorAdapter cursorAdapter, String articleId, String bookId) {
        // An info tap is handled exactly like an open tap.
        onOpenArticle(cursorAdapter, articleId, bookId);
    }
    
    @Override
    public void onOpenArticle(CursorAdapter cursorAdapter, String articleId, String bookId) {
        // Clears the static markers that onCollectBook sets while a book sync is pending, before a
        // different article is opened.
        MainActivityV5.CombineIdforFeed = "";
        MainActivityV5.CombineIdforOpen = "";
        // 0.判断是否登录
        boolean isLogedin = UserPreferencesManager.getInstance().isSessionExist();
        // 获取当前读者
        String userId = SystemManager.getInstance().getCurrentUser();

        boolean articleCollected = CollectArticleLogic.getInstance().isArticleCollected(userId, articleId, 1);
        // A network connection is required only when the book is not downloaded and the article is
        // not collected; without one the method returns silently.
        if (!DownloadLogic.getInstance().isBookDownloaded(bookId) && !articleCollected) {
            if (!SystemManager.checkNetWorkState(getActivity())) {
                return;
            }
        }
        // While this article is still being collected, only a toast is shown; otherwise the
        // article opens, and counts as logged in only if a session exists and the user is not a
        // trial user.
        if (CollectArticleLogic.getInstance().isArticleCollecting(userId, articleId, 1)) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            boolean isLogin = isLogedin && !PersonalLogic.getInstance().isTrialUser();
            CollectArticleLogic.getInstance().openArticle(userId, articleId, 1,
                    BookLogic.BookSelfType.Recommend_Theme, getActivity(), isLogin);
        }
    }
    
    /**
     * With isLogin true the dialog offers the monthly package; with false it offers login. Either
     * button action dismisses the dialog afterwards.
     */
    private void showIntroDlg(final boolean isLogin) {
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setTitle(getString(isLogin ? R.string.intro_rent_title : R.string.intro_login_title));
        dialogFragment.setLeftButton(getString(isLogin ? R.string.intro_rent_btn : R.string.intro_login_btn), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLogin) {
                    SystemManager.getInstance().addToMonthPkgURI(getActivity());
                } else {
                    PersonalLogic.getInstance().startLogin(getActivity());
                }
                dialogFragment.dismiss();
            }
        });
        dialogFragment.show(getFragmentManager(), KollectDialogFragment.class.getSimpleName());
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // The adapter is marked busy only during a fling; both idle and touch-scroll clear the
            // flag.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mAdapter.setBusy(false);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mAdapter.setBusy(false);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mAdapter.setBusy(true);
                break;
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the list still scrolls normally.
        return false;
    }
    
    @Override
    public void onLikeBook(CursorAdapter cursorAdapter, String articleId, boolean hasClicked) {
        // With no network nothing happens. A logged-in trial user gets the package dialog, a full
        // user's like is sent, and a user with no session gets the login dialog.
        boolean hasConnectedAlready = SystemManager.checkNetWorkState(getActivity());
        if (!hasConnectedAlready) {
            return;
        }
        final boolean isLogin = UserPreferencesManager.getInstance().isSessionExist();
        if (isLogin) {
            if (PersonalLogic.getInstance().isTrialUser()) {
                showIntroDlg(true);
            } else {
                String currentUser = SystemManager.getInstance().getCurrentUser();
                CollectArticleLogic.getInstance().pressLikeArticle(currentUser, articleId, 1);
            }
        } else {
            showIntroDlg(false);
        }
    }
    
    @Override
    public void onCollectBook(CursorAdapter cursorAdapter, String articleId, String bookId,
            boolean hasCollected) {
        // 0.判断是否VIP免费用户
        boolean isVIPFree = CollectArticleLogic.getInstance().isVIPFree(getActivity(), articleId);
        // Collection continues only for a VIP-free article, with a network connection, that the
        // user has not already collected; each failed check returns without feedback.
        if (!isVIPFree) {
            return;
        }
        
        // 1.检查网络连接
        boolean hasConnectedAlready = SystemManager.checkNetWorkState(getActivity());
        if (!hasConnectedAlready) {
            return;
        }
        
        // 2.判断用户是否已领取过
        if (hasCollected) {
            return;
        }
        // 显示文章加载画面
        String userId = SystemManager.getInstance().getCurrentUser();
        // The loading view is shown before the code decides whether the book data is complete, so
        // it appears in both branches below.
        onFragmentAction.showArticleLoadingView(articleId, userId, bookId, true, BookLogic.BookSelfType.Recommend_Article);
        // 2.动画开始后，同时执行收藏文章的动作
        boolean isBookDownloaded = BookDBManager.getInst().isBookIdExist(bookId);
        String bookDetail = "";
        String lastModified = "";
        boolean haveBookStructure = false;
        if (isBookDownloaded) {
            bookDetail = BookDBManager.getInst().getBookDetailDescription(bookId);
            lastModified = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
            haveBookStructure = bookDetail != null && lastModified != null && !"".equals(bookDetail)
                    && !"".equals(lastModified) && BookLogic.getInstance().isHaveBookStructure(userId, bookId);
        }
        // This condition and the one at the later if are exact opposites, so exactly one branch
        // runs per call.
        if (isBookDownloaded && haveBookStructure) {
            // 2.1.书籍资料已存在，可以直接收藏
            if (!UserPreferencesManager.getInstance().getCollectAcimationPlayed()) {
                // The flag is written only the first time, so later calls leave the preference
                // alone.
                UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);
            }
            // 2.2.正在收藏本文章，提示收藏中，不进行操作
            MainActivityV5.CombineIdforFeed = "";
            MainActivityV5.CombineIdforOpen = "";
            if (CollectArticleLogic.getInstance().isArticleCollecting(userId, articleId, 1)) {
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT);
                mToast.show();
            } else {
                // 2.3.文章没有被收藏过，可以直接收藏
                CollectArticleLogic.getInstance().startCollectVIPArticle(userId, articleId, BookLogic.BookSelfType.Recommend_Theme);
            }
        }
        if (!isBookDownloaded || !haveBookStructure) {
            // 2.2.书籍资料不完整，首先提示收藏中，并去同步书籍记录
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT);
            mToast.show();
            // Records the pending article as articleId + "_" + bookId, for example "a1_b2", and
            // marks the article fragment as the opener before the single-book sync is requested.
            MainActivityV5.CombineIdforFeed = articleId + "_" + bookId;
            MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT;
            // The list passed to getSingleBookV5 holds just the one bookId, alongside the
            // articleId.
            List<String> aArticleId = new ArrayList<String>();
            aArticleId.add(bookId);
            SyncDataLogic.getInstance().getSingleBookV5(articleId, aArticleId);
        }
    }
    
    private void showShelfLoadingView() {
        // The null checks make calls before findView, or before mHandler exists, do nothing; the
        // view change itself is posted to the handler's thread.
        if (mHandler != null && shelfLoadingView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    shelfLoadingView.setVisibility(View.VISIBLE);
                    Animation loadingAnimation = AnimationUtils.loadAnimation(HBApplication.getAppContext(), R.anim.rotate_infinite);
                    shelfLoadingView.startAnimation(loadingAnimation);
                }
            });
        }
    }
    
    private void hideShelfLoadingView() {
        if (mHandler != null && shelfLoadingView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    shelfLoadingView.setVisibility(View.GONE);
                    shelfLoadingView.clearAnimation();
                }
            });
        }
    }
    
    private void showEmptyView() {
        if (mHandler != null && emptyView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    emptyView.setVisibility(View.VISIBLE);
                    // Called inside a posted runnable, this posts again, so the spinner starts one
                    // message after the empty layout appears.
                    showShelfLoadingView();
                }
            });
        }
    }
    
    private void hideEmptyView() {
        if (mHandler != null && emptyView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    emptyView.setVisibility(View.GONE);
                    // Likewise posts the spinner stop as a second message after the empty layout
                    // is hidden.
                    hideShelfLoadingView();
                }
            });
        }
    }
    
    /**
     * Public so the host can scroll the list back to its first row; it is posted and does nothing
     * before findView.
     */
    public void listScrollToTop() {
        if (mHandler != null && bookListV != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    bookListV.smoothScrollToPosition(0);
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for any activity other than MainActivityV5 and is rethrown with a
            // message naming that activity.
            onFragmentAction = (MainActivityV5) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentAction");
        }
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // Bus events reach onGetThemeDone only between onResume and onPause.
        BusProvider.getInstance().register(this);
        isOttoRegistered = true;
    }

    @Override
    public void onPause(){
        super.onPause();
        if(isOttoRegistered){
            BusProvider.getInstance().unregister(this);
        }
        isOttoRegistered = false;
    }
    
    @Subscribe
    public void onGetThemeDone(RequestEventGetRecommendTheme resultEvent){
        // Only a FAIL result is handled: the spinner stops, but the empty layout stays visible.
        if((resultEvent.type == RequestEventGetRecommendTheme.EventType.FAIL)){
            hideShelfLoadingView();
        }
    }


}
