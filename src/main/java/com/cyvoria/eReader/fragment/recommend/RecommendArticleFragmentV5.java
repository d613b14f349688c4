/*
 * Shows a paged list of recommended VIP articles filtered by a selectable article type. The list
 * reads from the local database through a cursor loader, while SyncDataLogic requests fetch pages
 * from the server. Creating the view restores the last chosen type from preferences, requests the
 * first LIMIT rows and starts the loader after a short delay. Each loader result swaps the
 * adapter's cursor and switches between the list and an empty view with a spinner. Scrolling to
 * the end requests the next page, touch drags hide or show the category tab strip, and a type
 * change from the tabs or an event clears the list and restarts the loader. Broadcast receivers,
 * registered until the fragment is destroyed, follow request progress, and Analytics events record
 * article opens and closes.
 */
package com.cyvoria.eReader.fragment.recommend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.RecommendArticleWaterfallAdapterV5;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.ActionEvent.SelectArticleTypeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetVipArticleTypes;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's article listener, as the list's scroll and touch listener, and as the
 * click listener for the new-recommend button and the all-categories image.
 */
public class RecommendArticleFragmentV5 extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, RecommendArticleWaterfallAdapterV5.RecommendArticListener, AbsListView.OnScrollListener, View.OnTouchListener, View.OnClickListener {

    private final String TAG = RecommendArticleFragmentV5.class.getName();

    /**
     * Host activity, cast in onAttach; onCollectBook uses it to show the article loading view.
     */
    protected MainActivityV5 onFragmentAction;

    protected View rootView;
    /**
     * Static, so each findView call replaces the view that every instance of this class sees; the
     * tab listener reaches the list through the class name.
     */
    protected static RelativeLayout emptyView;
    protected static ListView bookListV;

    protected ImageView shelfLoadingView;

    /**
     * Static as well, and recreated by each init call; the scroll and tab callbacks set its busy
     * flag.
     */
    private static RecommendArticleWaterfallAdapterV5 mAdapter;
    private View loadingFooter;
    private Button btNewRecommend;

    /**
     * Set by loadNext and cleared by the END broadcast of the recommend request, so the scroll
     * listener queues at most one next-page request at a time.
     */
    private boolean loadingMore = false;
    private boolean isMore = true;
    /**
     * Latest values from onScroll, read when scrolling goes idle. mListViewDownY is the Y where
     * the current touch started, with 0 meaning no start point is recorded.
     */
    private int firstVisibleItem, totalItemCount, visibleItemCount, mListViewDownY;

    private boolean isOttoRegistered = false;

    private static final int LOADER_ID_GET_RECOMMEND_ARTICLE = 1001;
    /**
     * Type id that the loader query and every sync request filter on; init overwrites this default
     * with the stored selection.
     */
    private String mCurrentSelectedArticleType = "-1";

    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment;
     * all view updates below go through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Wall-clock millis of the last onPause. It stays 0 until the first pause, so the first
     * onResume skips the one-hour refresh check.
     */
    private long time_onpause_getdata = 0;

    /**
     * Refilled in place from BookShelfLogic; the same instance goes to the tab layout and to the
     * host's category screen.
     */
    private ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<BookShelfTabItem>();
    private ShelfCategoryListLayoutV5 categoryListLayout;
    private RelativeLayout rlcategoryListLayout;
    private ImageView imgCategoryAll;
    private ImageView imgCategoryShadow;

    Tracker myTracker;
    /**
     * ga_book_opened holds the article id from the last open, so that onResume can send the
     * matching close event.
     */
    String ga_category = "", ga_label = "", ga_action = "", ga_book_opened = "";

    /**
     * Page size for every sync request, both first pages and later ones.
     */
    public static final int LIMIT = 30;
    /**
     * Kept so that each new toast cancels the one before it instead of queueing behind it.
     */
    protected Toast mToast;

    public RecommendArticleFragmentV5() {
        // Required empty public constructor
    }

    /**
     * The all-categories click listener is attached only while the fragment is started and removed
     * again in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (imgCategoryAll != null) {
            imgCategoryAll.setOnClickListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (imgCategoryAll != null) {
            imgCategoryAll.setOnClickListener(null);
        }
    }

    /**
     * The receivers are registered in init and released only here, not in onPause, so request
     * broadcasts still update the footer and flags while the fragment is paused.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unRegisterReceiver();
    }

    /**
     * Any host other than MainActivityV5 fails attach; the cast error is rethrown with the
     * activity's description in the message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            onFragmentAction = (MainActivityV5) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
    }

    /**
     * findView must run before init, because init wires the list and button that findView looks
     * up. The Analytics category is then built from the type init restored: type "12" gives "/" +
     * recommend + "/12", and a type containing "-1" uses the all-categories string instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_recommend_article_5, container, false);

        findView();
        init();

        myTracker = HBApplication.getInstance().getDefaultTracker();
        // Tags every later hit from this tracker with the current user id.
        myTracker.set("&uid", SystemManager.getInstance().getCurrentUser());

        if (mCurrentSelectedArticleType.contains("-1"))
            ga_category = "/" + RecommendArticleFragmentV5.this.getString(R.string.category_recommend) + "/" + RecommendArticleFragmentV5.this.getString(R.string.category_cagegory_all);
        else
            ga_category = "/" + RecommendArticleFragmentV5.this.getString(R.string.category_recommend) + "/" + mCurrentSelectedArticleType;

        ((MainActivityV5) getActivity()).ga_recommend_category = ga_category;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bus registration is matched by the flag, so onPause unregisters only what was
        // registered.
        BusProvider.getInstance().register(this);
        isOttoRegistered = true;

        // The type list is checked for staleness on every resume, apart from the hourly article
        // refresh below.
        checkArticleTypeLastUpdateTime();

        // An article opened from this fragment gets a close event once the fragment resumes,
        // labelled with the article id; clearing the field afterwards keeps the event from being
        // sent twice.
        if (ga_book_opened.length() > 0) {

            ga_action = getString(R.string.action_close);
            ga_label = getString(R.string.label_recommend) + "/" + ga_book_opened;

            myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(ga_category)
                    .setAction(ga_action)
                    .setLabel(ga_label)
                    .setCustomDimension(1, SystemManager.getInstance().getCurrentUser())
                    .build());

            ga_book_opened = "";

        }
        // The same close event for the article id the host activity stores for recommend opens,
        // using the category, action and label fields kept on the activity.
        if (((MainActivityV5) getActivity()).ga_recommend_book_opened.length() > 0) {

            ((MainActivityV5) getActivity()).ga_recommend_action = getString(R.string.action_close);
            ((MainActivityV5) getActivity()).ga_recommend_label = getString(R.string.label_recommend) + "/" + ((MainActivityV5) getActivity()).ga_recommend_book_opened;

            myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(((MainActivityV5) getActivity()).ga_recommend_category)
                    .setAction(((MainActivityV5) getActivity()).ga_recommend_action)
                    .setLabel(((MainActivityV5) getActivity()).ga_recommend_label)
                    .setCustomDimension(1, SystemManager.getInstance().getCurrentUser())
                    .build());

            ((MainActivityV5) getActivity()).ga_recommend_book_opened = "";

        }


        // Example: paused at time T and resumed at T + 3,700,000 ms, the difference exceeds
        // 3,600,000, so page 0 is fetched again with the refresh flag set.
        if (time_onpause_getdata != 0) {
            // refresh when the fragment was paused for more than an hour
            if (System.currentTimeMillis() - time_onpause_getdata > 3600000L) {

                SyncDataLogic.getInstance().syncSelectionRecommendArticle(0, LIMIT, true, mCurrentSelectedArticleType);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering is skipped when onResume never registered, which avoids an Otto error for
        // an unknown subscriber; the flag is cleared either way.
        if (isOttoRegistered) {
            BusProvider.getInstance().unregister(this);
        }
        isOttoRegistered = false;

        time_onpause_getdata = System.currentTimeMillis();
    }

    /**
     * Works in whole seconds, the same unit the type receiver stores. A stored 0 means the types
     * were never fetched. Integer division gives whole hours: a gap of 14,399 s is 3 hours and
     * skips the sync, while 14,400 s is 4 hours and triggers it.
     */
    private void checkArticleTypeLastUpdateTime() {
        long lastmodifiedtime = UserPreferencesManager.getInstance().getVipArticleTypeLastUpdateTime();
        long nowtime = (long) Math.floor(System.currentTimeMillis() / 1000);
        long difftime = nowtime - lastmodifiedtime;

        if (lastmodifiedtime == 0 || (difftime / 3600) >= 4) {
            SyncDataLogic.getInstance().syncSelectionRecommendArticleTypes();
        }
    }

    /**
     * Looks up every view that the later steps use, hides the new-recommend button, and shows the
     * empty view and spinner until the loader returns rows.
     */
    private void findView() {

        bookListV = (ListView) rootView.findViewById(R.id.book_listV);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.recommend_article_empty_layout);

        shelfLoadingView = (ImageView) rootView.findViewById(R.id.book_shelf_loading);

        rlcategoryListLayout = (RelativeLayout) rootView.findViewById(R.id.rl_category_list_layout);
        imgCategoryAll = (ImageView) rootView.findViewById(R.id.img_category_all);
        imgCategoryShadow = (ImageView) rootView.findViewById(R.id.img_category_shadow);

        // The loading footer is a plain view from the layout, not a ListView footer, so
        // getFooterViewsCount does not count it.
        loadingFooter = rootView.findViewById(R.id.loading);
        btNewRecommend = (Button) rootView.findViewById(R.id.btNewRecommend);
        btNewRecommend.setVisibility(View.GONE);

        showEmptyView();
    }

    /**
     * Restores the selected type, builds the adapter and list headers, issues the first page
     * request, then starts the delayed loader, the receivers and the tab strip, in that order.
     */
    private void init() {

        mCurrentSelectedArticleType = UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId();

        // Starts with no cursor; rows arrive only through swapCursor in onLoadFinished.
        mAdapter = new RecommendArticleWaterfallAdapterV5(getActivity(), null, 0);

        mAdapter.setRecommendArticListener(this);

        // First blank header, as tall as the tab strip; the divider header follows. These two
        // headers are why the phone page offset subtracts getHeaderViewsCount.
        View viewTab = new View(getActivity());
        viewTab.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.recycle_tab_height)));
        // Headers are added before setAdapter, which older ListView versions require.
        bookListV.addHeaderView(viewTab);

        View viewDivider = new View(getActivity());
        viewDivider.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.recommend_article_list_divider_height)));
        bookListV.addHeaderView(viewDivider);

        bookListV.setAdapter(mAdapter);
        bookListV.setOnScrollListener(this);
        bookListV.setOnTouchListener(this);

        btNewRecommend.setOnClickListener(this);

        // Asks the server for page 0 with refresh on; the loader started next reads whatever the
        // database holds 350 ms later.
        SyncDataLogic.getInstance().syncSelectionRecommendArticle(0, LIMIT, true, mCurrentSelectedArticleType);

        startArticleLoader();
        registerReceiver();

        initCategoryList();
    }

    /**
     * Attaches the tab listener first and then fills the tabs, so that the stored type is marked
     * as selected.
     */
    private void initCategoryList() {

        categoryListLayout = (ShelfCategoryListLayoutV5) rootView.findViewById(R.id.category_list_layout);
        categoryListLayout.setHasParentContainer(true);
        categoryListLayout.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {
            @Override
            public void onViewPagerPageSelected(String typeId, String typeName, int pageIndex) {

                // Only a page whose type differs from the stored one resets the list, so settling
                // back on the current tab changes nothing.
                if (!typeId.equals(UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId())) {

                    UserPreferencesManager.getInstance().setVipArticleLastSelectedTypeId(typeId);

                    MainActivityV5.CombineIdforFeed = "";
                    MainActivityV5.CombineIdforOpen = "";

                    if (getActivity() instanceof MainActivityV5) {
                        MainActivityV5 mActivity = (MainActivityV5) getActivity();
                        mActivity.setRefreshing(false);
                    }

                    // Shows the empty view and hides the list, then detaches and reattaches the
                    // adapter with no cursor, so rows of the old type disappear at once.
                    showEmptyView();

                    RecommendArticleFragmentV5.bookListV.setVisibility(View.GONE);

                    bookListV.setAdapter(null);
                    mAdapter.swapCursor(null);
                    bookListV.setAdapter(mAdapter);


                    // After 500 ms the type event is handled by a direct call. By then the
                    // preference holds typeId while mCurrentSelectedArticleType still holds the
                    // old type, so the change check in onSelectArticleType passes and the list
                    // reloads.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendSelectArticleTypeEvent(1, typeId, typeName);
                        }
                    }, 500);

                }

            }

            @Override
            public void onClickTab(String typeId) {
                // Tapping the tab that is already selected scrolls the list back to the top.
                if (typeId.equals(UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId())) {
                    listScrollToTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The adapter is marked busy during both touch scroll and fling of the category
                // pager, and freed when it goes idle.
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mAdapter.setBusy(true);
                        break;

                    case OnScrollListener.SCROLL_STATE_FLING:
                        mAdapter.setBusy(true);
                        break;

                    case OnScrollListener.SCROLL_STATE_IDLE:
                        mAdapter.setBusy(false);
                        break;
                }
            }

            @Override
            public void onTabScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onTabScrollStateChanged(RecyclerView recyclerView, int newState) {
                // These AbsListView constants share the values 0, 1 and 2 with RecyclerView's
                // idle, dragging and settling states, so the shadow shows while the tab row moves.
                switch (newState) {
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        imgCategoryShadow.setVisibility(View.VISIBLE);
                        break;

                    case OnScrollListener.SCROLL_STATE_FLING:
                        imgCategoryShadow.setVisibility(View.VISIBLE);
                        break;

                    case OnScrollListener.SCROLL_STATE_IDLE:
                        imgCategoryShadow.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onViewPagerPageScrollStateChanged(int state) {

            }

            @Override
            public void onViewPagerPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        // The list is filled before setCategoryListData, which receives it together with the
        // stored type to select.
        mCategoryList.clear();
        mCategoryList.addAll(BookShelfLogic.getInstance().getVIPCategoryList());

        categoryListLayout.setCategoryListData(mCategoryList, UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId());

    }

    /**
     * Called after a successful type fetch. It rebuilds the same list instance, and the null check
     * covers a call before initCategoryList has run.
     */
    public void refreshTabView() {
        String typeId = UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId();

        mCategoryList.clear();
        mCategoryList.addAll(BookShelfLogic.getInstance().getVIPCategoryList());

        if (categoryListLayout != null)
            categoryListLayout.setCategoryListData(mCategoryList, typeId);
    }

    /**
     * Posts after 350 ms to a new Handler on the calling thread; isAdded skips the call if the
     * fragment was detached meanwhile. initLoader reuses an existing loader with this id, so a new
     * type needs restartArticleLoader.
     */
    private void startArticleLoader() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (RecommendArticleFragmentV5.this.isAdded())
                    RecommendArticleFragmentV5.this.getLoaderManager().initLoader(LOADER_ID_GET_RECOMMEND_ARTICLE, null, RecommendArticleFragmentV5.this);
            }
        }, 350);
    }

    /**
     * Same delay and guard, but restartLoader discards the old loader, so onCreateLoader builds a
     * new one for the current type.
     */
    private void restartArticleLoader() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (RecommendArticleFragmentV5.this.isAdded())
                    RecommendArticleFragmentV5.this.getLoaderManager().restartLoader(LOADER_ID_GET_RECOMMEND_ARTICLE, null, RecommendArticleFragmentV5.this);
            }
        }, 350);
    }

    /**
     * The query is fixed to mCurrentSelectedArticleType when the loader is created, so a later
     * type change takes effect only after a restart. Any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        switch (i) {
            case LOADER_ID_GET_RECOMMEND_ARTICLE:
                return CollectArticleLogic.getInstance().getVIPArticlesLoader(mCurrentSelectedArticleType);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        String typeId = UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId();

        if (LOADER_ID_GET_RECOMMEND_ARTICLE == cursorLoader.getId()) {

            if (bookListV != null) {

                // A null or empty cursor shows the empty view with its spinner and hides the list;
                // one row or more shows the list.
                if (cursor != null && cursor.getCount() > 0) {

                    hideEmptyView();
                    bookListV.setVisibility(View.VISIBLE);

                } else {

                    showEmptyView();
                    bookListV.setVisibility(View.GONE);

                }
            }

            // A closed cursor is not swapped in, so the adapter keeps its previous rows.
            if (cursor != null && !cursor.isClosed())
                mAdapter.swapCursor(cursor);

            // Stops the host's pull-to-refresh indicator whether rows arrived or not.
            if (getActivity() instanceof MainActivityV5) {
                MainActivityV5 mActivity = (MainActivityV5) getActivity();
                mActivity.setRefreshing(false);
            }

        }
    }

    /**
     * Drops the adapter's cursor when the loader resets, so the adapter no longer holds a cursor
     * the loader gives up.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (LOADER_ID_GET_RECOMMEND_ARTICLE == loader.getId()) {
            if (mAdapter != null)
                mAdapter.swapCursor(null);
        }
    }

    /**
     * Tapping an article's info opens it the same way as tapping the article itself.
     */
    @Override
    public void onOpenArticleInfo(CursorAdapter mAdapter, String articleId, String bookId) {
        onOpenArticle(mAdapter, articleId, bookId);
    }

    /**
     * Clears the host's pending combined ids, then either shows the collecting toast or logs an
     * open event, remembers the id for the close event and opens the article.
     */
    @Override
    public void onOpenArticle(CursorAdapter mAdapter, String articleId, String bookId) {

        MainActivityV5.CombineIdforFeed = "";
        MainActivityV5.CombineIdforOpen = "";

        boolean isLogin = UserPreferencesManager.getInstance().isSessionExist();
        String userId = SystemManager.getInstance().getCurrentUser();
        boolean isCollected = CollectArticleLogic.getInstance().isArticleCollected(userId, articleId, 1);

        boolean isDownloaded = DownloadLogic.getInstance().isBookDownloaded(bookId);

        // 如果沒有下載或沒有檢查到網路，則不讓它直接打開文章。
        if (!isDownloaded && !isCollected && !SystemManager.checkNetWorkState(getActivity())) {
            return;
        }

        // While the article is still being collected, only a toast is shown, replacing any earlier
        // one.
        if (CollectArticleLogic.getInstance().isArticleCollecting(userId, articleId, 1)) {

            if (mToast != null) {
                mToast.cancel();
            }

            mToast = Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT);
            mToast.show();

        } else {

            ga_action = getString(R.string.action_open);
            ga_label = getString(R.string.label_recommend) + "/" + articleId;

            myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(ga_category)
                    .setAction(ga_action)
                    .setLabel(ga_label)
                    .setCustomDimension(1, SystemManager.getInstance().getCurrentUser())
                    .build());

            // onResume reads this id to send the matching close event.
            ga_book_opened = articleId;

            // True only for a logged-in user who is not on trial: a logged-out user gives false,
            // and a logged-in trial user also gives false.
            boolean isOpenByLogin = isLogin ? !(PersonalLogic.getInstance().isTrialUser()) : false;

            CollectArticleLogic.getInstance().openArticle(userId, articleId, 1, BookLogic.BookSelfType.Recommend_Article, getActivity(), isOpenByLogin);
        }

    }

    /**
     * With isLogin true, the title and button offer rental and the button opens the month package;
     * with false, they offer login and the button starts it. The dialog is dismissed after either
     * action.
     */
    private void showIntroDlg(boolean isLogin) {
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setTitle(getString(isLogin ? R.string.intro_rent_title : R.string.intro_login_title));

        dialogFragment.setLeftButton(getString(isLogin ? R.string.intro_rent_btn : R.string.intro_login_btn),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (isLogin)
                            SystemManager.getInstance().addToMonthPkgURI(getActivity());
                        else
                            PersonalLogic.getInstance().startLogin(getActivity());

                        dialogFragment.dismiss();
                    }
                }
        );
        dialogFragment.show(getFragmentManager(), KollectDialogFragment.class.getSimpleName());
    }

    /**
     * The adapter is busy only during a touch scroll; fling and idle clear the flag. On idle, this
     * method also checks for paging and for returning the tab strip.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mAdapter.setBusy(true);
                break;

            case OnScrollListener.SCROLL_STATE_FLING:
                mAdapter.setBusy(false);
                break;

            case OnScrollListener.SCROLL_STATE_IDLE:
                mAdapter.setBusy(false);

                // Pages only when the last visible position reaches the end, e.g. firstVisibleItem
                // 28 plus 5 visible reaches totalItemCount 33.
                if (isMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    if (!loadingMore) {
                        SystemManager.dbgLog(TAG, "去讀取");

                        // The footer stays visible until the request's END broadcast hides it. For
                        // the offset below, 30 rows with two headers and no footers give a
                        // totalItemCount of 32, so the phone offset is 32 - 2 - 0 = 30.
                        loadingFooter.setVisibility(View.VISIBLE);

                        // The next page offset is the adapter's item count on a pad, but on a
                        // phone it is the list's totalItemCount less the list's header and
                        // footer views, so it matches the cursor row count.
                        loadNext(SystemManager.getInstance().isPad() ? mAdapter.getItemCount() : RecommendArticleFragmentV5.this.totalItemCount - bookListV.getHeaderViewsCount() - bookListV.getFooterViewsCount());

                    }
                }

                // Back at the top, with the first child not scrolled past the top padding, the tab
                // strip is shown again in case a drag hid it.
                if (bookListV.getFirstVisiblePosition() == 0 && bookListV.getChildAt(0) != null
                        && bookListV.getChildAt(0).getTop() >= bookListV.getPaddingTop()) {

                            categoryListLayout.showTab(true);
                            categoryListLayout.setVisibility(View.VISIBLE);
                            rlcategoryListLayout.setVisibility(View.VISIBLE);
                }
                break;

        }
    }

    /**
     * Stores the scroll position for the idle check and touch handling, and allows pull-to-refresh
     * only while position 0, the first header, is the top item.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;

        if (getActivity() instanceof MainActivityV5) {
            MainActivityV5 mActivity = (MainActivityV5) getActivity();
            mActivity.setRefreshEnable(firstVisibleItem == 0);
        }
    }

    /**
     * Returns false so that the ListView still scrolls. A drag is judged against mListViewDownY:
     * with a start at Y=400 and firstVisibleItem 3, moving to 350 hides the tabs and moving to 450
     * shows them; at the top they stay shown.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mListViewDownY = (int) event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (firstVisibleItem > 0 && mListViewDownY > 0 && event.getY() < mListViewDownY) {

                    categoryListLayout.showTab(false);
                    categoryListLayout.setVisibility(View.GONE);
                    rlcategoryListLayout.setVisibility(View.GONE);
                } else if (mListViewDownY > 0 && event.getY() > mListViewDownY) {

                    categoryListLayout.showTab(true);
                    categoryListLayout.setVisibility(View.VISIBLE);
                    rlcategoryListLayout.setVisibility(View.VISIBLE);
                }else if(firstVisibleItem == 0 ){

                    categoryListLayout.showTab(true);
                    categoryListLayout.setVisibility(View.VISIBLE);
                    rlcategoryListLayout.setVisibility(View.VISIBLE);
                }
                // A start of 0 counts as unset, so a move with no recorded start point seeds it,
                // and neither direction branch can run until then.
                if(mListViewDownY == 0)
                    mListViewDownY = (int) event.getY();

                break;

            // Clearing the start Y ends the gesture, so the next drag measures from a new point.
            case MotionEvent.ACTION_UP:
                mListViewDownY = 0;
                break;

            // getY reads the first pointer, so a second finger restarts the drag measurement from
            // that pointer's current Y.
            case MotionEvent.ACTION_POINTER_DOWN:
                mListViewDownY = (int) event.getY();
                break;

            default:

                break;
        }
        return false;
    }

    /**
     * Sets loadingMore at once, so repeated idle callbacks do not queue further requests. One
     * second later the page starting at index is fetched with refresh off; the END broadcast
     * clears the flag.
     */
    private void loadNext(final int index) {
        loadingMore = true;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                SyncDataLogic.getInstance().syncSelectionRecommendArticle(index, LIMIT, false, mCurrentSelectedArticleType);
            }
        }, 1000);
    }

    /**
     * Asks the server for entries newer than the latest selection id stored for the current user,
     * filtered by the current type.
     */
    private void checkNewRecommend() {
        String userId = SystemManager.getInstance().getCurrentUser();

        String lastArticleId = BookDBManager.getInst().getSelectionLastestId(userId);

        SyncDataLogic.getInstance().syncSelectionLastest(lastArticleId, mCurrentSelectedArticleType);
    }

    /**
     * Each request type's string form is the action the communications manager broadcasts; the
     * swipe receiver listens for a fixed action.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(RequestType.GET_RECOMMEND_ARTICLE_TYPE.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetArticleType, intentFilter);

        intentFilter = new IntentFilter(RequestType.GET_RECOMMEND_ARTICLE.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetSelectionRecommend, intentFilter);

        intentFilter = new IntentFilter(RequestType.GET_SELECTION_LASTEST.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetSelectionLastest, intentFilter);

        intentFilter = new IntentFilter("action_swipe_refresh_start");
        CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, intentFilter);
    }

    /**
     * Releases all four receivers from registerReceiver; called only from onDestroy.
     */
    private void unRegisterReceiver() {
        CommunicationsManager.getInstance().unRegisterReceiver(rGetArticleType);
        CommunicationsManager.getInstance().unRegisterReceiver(rGetSelectionRecommend);
        CommunicationsManager.getInstance().unRegisterReceiver(rGetSelectionLastest);
        CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
    }

    /**
     * On SUCCEED with any message but "404", stores the time in seconds for
     * checkArticleTypeLastUpdateTime; a 404 keeps the old time, so the next check asks again.
     */
    private BroadcastReceiver rGetArticleType = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each broadcast must carry extras with an "event" enum and a "message"; a switch on a
            // null enum throws NullPointerException.
            final RequestEvent.GetRecommendArticleTypes requestEvent = (RequestEvent.GetRecommendArticleTypes) intent.getExtras().getSerializable("event");
            final String message = intent.getExtras().getString("message");

            switch (requestEvent) {
                case START:
                    LogUtil.v(TAG, "GetRecommendArticleTypes START");
                    break;

                case END:
                    LogUtil.v(TAG, "GetRecommendArticleTypes END");
                    break;

                case SUCCEED:
                    LogUtil.v(TAG, "GetRecommendArticleTypes SUCCEED");
                    if (!message.equals("404")) {
                        long currentTime = (long) Math.floor(System.currentTimeMillis() / 1000);
                        UserPreferencesManager.getInstance().setVipArticleTypeLastUpdateTime(currentTime);
                    }
                    break;

                case TIMEOUT:
                    LogUtil.v(TAG, "GetRecommendArticleTypes TIMEOUT");
                    break;

                case ERROR:
                    LogUtil.v(TAG, "GetRecommendArticleTypes ERROR: " + message);
                    break;

                default:
                    LogUtil.v(TAG, "GetRecommendArticleTypes default");
                    break;

            }
        }
    };

    /**
     * START resets the new-recommend button text. END clears loadingMore and hides the footer,
     * which lets the next scroll to the end page again. TIMEOUT and ERROR stop the host's refresh
     * indicator.
     */
    private BroadcastReceiver rGetSelectionRecommend = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final RequestEvent.GetRecommendArticle requestEvent = (RequestEvent.GetRecommendArticle) intent.getExtras().getSerializable("event");
            final String message = intent.getExtras().getString("message");

            switch (requestEvent) {
                case START:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE START");
                    setLoadNewRecommendBtnText(R.string.more_new_article_btn);
                    break;

                case END:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE END");
                    loadingMore = false;
                    loadingFooter.setVisibility(View.GONE);
                    break;

                case SUCCEED:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE SUCCEED");
                    break;

                case TIMEOUT:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE TIMEOUT");
                    if (getActivity() instanceof MainActivityV5) {
                        MainActivityV5 mActivity = (MainActivityV5) getActivity();
                        mActivity.setRefreshing(false);
                    }
                    break;

                case ERROR:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE ERROR: " + message);
                    if (getActivity() instanceof MainActivityV5) {
                        MainActivityV5 mActivity = (MainActivityV5) getActivity();
                        mActivity.setRefreshing(false);
                    }
                    break;

                default:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE default");
                    break;

            }
        }
    };

    /**
     * On SUCCEED, a non-empty message is parsed as an integer; a non-numeric message is caught and
     * its stack trace printed.
     */
    private BroadcastReceiver rGetSelectionLastest = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final RequestEvent.GetSelectionLastest requestEvent = (RequestEvent.GetSelectionLastest) intent.getExtras().getSerializable("event");
            final String message = intent.getExtras().getString("message");

            switch (requestEvent) {
                case START:
                    LogUtil.v(TAG, "GET_SELECTION_LASTEST START");
                    break;

                case END:
                    LogUtil.v(TAG, "GET_SELECTION_LASTEST END");
                    break;

                case SUCCEED:
                    LogUtil.v(TAG, "GET_SELECTION_LASTEST SUCCEED");
                    try {
                        if (!message.isEmpty()) {
                            Integer.parseInt(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case TIMEOUT:
                    LogUtil.v(TAG, "GET_SELECTION_LASTEST TIMEOUT");
                    break;

                case ERROR:
                    LogUtil.v(TAG, "GET_SELECTION_LASTEST ERROR: " + message);
                    break;

                default:
                    LogUtil.v(TAG, "GET_SELECTION_LASTEST default");
                    break;

            }
        }
    };

    /**
     * A pull-to-refresh broadcast fetches page 0 again with refresh on, for the current type.
     */
    private BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            SyncDataLogic.getInstance().syncSelectionRecommendArticle(0, LIMIT, true, mCurrentSelectedArticleType);

        }
    };

    /**
     * The new-recommend button refreshes stale types, fetches page 0, restarts the loader, hides
     * itself and shows the tabs. The all-categories image opens the host's category screen with
     * the shared list and the current type.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btNewRecommend:

                checkArticleTypeLastUpdateTime();
                SyncDataLogic.getInstance().syncSelectionRecommendArticle(0, LIMIT, true, mCurrentSelectedArticleType);

                restartArticleLoader();

                btNewRecommend.setVisibility(View.GONE);

                categoryListLayout.showTab(true);
                break;

            case R.id.img_category_all:
                if (getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5) getActivity()).showShelfCategoryList();
                    ((MainActivityV5) getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.RECOMMEND, mCategoryList, mCurrentSelectedArticleType);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing without network. A logged-in non-trial user likes the article; a trial user
     * gets the rental intro, and a logged-out user gets the login intro.
     */
    @Override
    public void onLikeBook(CursorAdapter mAdapter, String articleId, boolean isLike) {

        if (!SystemManager.checkNetWorkState(getActivity()))
            return;

        if (UserPreferencesManager.getInstance().isSessionExist()) {
            // logined
            if (PersonalLogic.getInstance().isTrialUser()) {
                // is trial
                showIntroDlg(true);
            } else {
                // is not trial
                String userId = SystemManager.getInstance().getCurrentUser();
                CollectArticleLogic.getInstance().pressLikeArticle(userId, articleId, 1);
            }
        } else {
            showIntroDlg(false);
        }

    }

    /**
     * Guards run in order: VIP-free check, then network, then already collected. Any failing guard
     * returns before the loading view shows. After that, the book must be complete locally to
     * start collecting; otherwise the book is fetched first.
     */
    @Override
    public void onCollectBook(CursorAdapter mAdapter, String articleId, String bookId, boolean isCollected) {

        if (!CollectArticleLogic.getInstance().isVIPFree(getActivity(), articleId))
            return;

        if (!SystemManager.checkNetWorkState(getActivity())) {
            return;
        }

        if (isCollected) {
            return;
        }

        String userId = SystemManager.getInstance().getCurrentUser();

        onFragmentAction.showArticleLoadingView(articleId, userId, bookId, true, BookLogic.BookSelfType.Recommend_Article);

        boolean isBookExisted = BookDBManager.getInst().isBookIdExist(bookId);

        boolean isDetailExisted = false;
        boolean isStructureExisted = false;

        if (isBookExisted) {
            String bookDesContnet = BookDBManager.getInst().getBookDetailDescription(bookId);
            String bookFileUpdateTime = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);

            // Detail counts as present only if both the description and the modified time are
            // non-null and non-empty; the structure is checked only when detail is present.
            isDetailExisted = (bookDesContnet != null && bookFileUpdateTime != null && !"".equals(bookDesContnet) && !"".equals(bookFileUpdateTime));
            isStructureExisted = isDetailExisted && BookLogic.getInstance().isHaveBookStructure(userId, bookId);
        }

        if (isBookExisted && isDetailExisted && isStructureExisted) {

            // The animation-played flag is set only once, the first time a local collect goes
            // ahead.
            if (!UserPreferencesManager.getInstance().getCollectAcimationPlayed())
                UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);

            MainActivityV5.CombineIdforFeed = "";
            MainActivityV5.CombineIdforOpen = "";

            if (CollectArticleLogic.getInstance().isArticleCollecting(userId, articleId, 1)) {

                if (mToast != null) {
                    mToast.cancel();
                }

                mToast = Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT);
                mToast.show();

            } else {
                CollectArticleLogic.getInstance().startCollectVIPArticle(userId, articleId, BookLogic.BookSelfType.Recommend_Article);
            }
        }

        // Exactly the negation of the branch above, so one of the two always runs. Here the host
        // is told which article and book to open once the single-book fetch completes.
        if (!isBookExisted || !isDetailExisted || !isStructureExisted) {

            if (mToast != null) {
                mToast.cancel();
            }

            mToast = Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT);
            mToast.show();

            // Combined id in the form articleId + "_" + bookId, e.g. "a1_b7", marked as opened by
            // the article fragment.
            MainActivityV5.CombineIdforFeed = articleId + "_" + bookId;
            MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT;

            List<String> lsTempPayBookIds = new ArrayList<String>();
            lsTempPayBookIds.add(bookId);
            SyncDataLogic.getInstance().getSingleBookV5(articleId, lsTempPayBookIds);

        }
    }

    /**
     * The isAdded check matters because getResources throws when the fragment is not attached to a
     * context.
     */
    private void setLoadNewRecommendBtnText(int resource) {
        if (RecommendArticleFragmentV5.this.isAdded()) {
            String strTitle = getResources().getString(resource);
            btNewRecommend.setText(strTitle);
        }

    }

    /**
     * Only event type 1 acts. A changed type is stored, page 0 is requested, the user's stored VIP
     * articles are deleted, the loader restarts and the Analytics category is rebuilt. Every
     * type-1 event hides the new-recommend button.
     */
    @Subscribe
    public void onSelectArticleType(SelectArticleTypeEvent event) {
        if (event != null && event instanceof SelectArticleTypeEvent) {
            SelectArticleTypeEvent typeEvent = event;

            if (typeEvent.getEventType() == 1) {


                String articleTypeId = typeEvent.getArticleTypeId();

                if (!mCurrentSelectedArticleType.equals(articleTypeId)) {
                    mCurrentSelectedArticleType = articleTypeId;
                    SyncDataLogic.getInstance().syncSelectionRecommendArticle(0, LIMIT, true, mCurrentSelectedArticleType);

                    BookDBManager.getInst().deleteAllVIPArticleByUser(SystemManager.getInstance().getCurrentUser());

                    restartArticleLoader();

                    if (mCurrentSelectedArticleType.contains("-1"))
                        ga_category = "/" + RecommendArticleFragmentV5.this.getString(R.string.category_recommend) + "/" + RecommendArticleFragmentV5.this.getString(R.string.category_cagegory_all);
                    else
                        ga_category = "/" + RecommendArticleFragmentV5.this.getString(R.string.category_recommend) + "/" + mCurrentSelectedArticleType;

                    ((MainActivityV5) getActivity()).ga_recommend_category = ga_category;
                }

                // Hidden through the handler even when the type is unchanged.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        btNewRecommend.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Calls the handler directly instead of posting to the bus, so it runs even while the fragment
     * is unregistered in onPause.
     */
    private void sendSelectArticleTypeEvent(int eventType, String articleTypeId, String articleTypeName) {
        onSelectArticleType(new SelectArticleTypeEvent(eventType, articleTypeId, articleTypeName));
    }

    /**
     * Posts the show, then starts an endlessly rotating animation loaded with the application
     * context.
     */
    private void showShelfLoadingView() {
        if (mHandler != null) {
            if (shelfLoadingView != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        shelfLoadingView.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(HBApplication.getAppContext(), R.anim.rotate_infinite);
                        shelfLoadingView.startAnimation(animation);
                    }
                });
            }
        }
    }

    /**
     * clearAnimation stops the endless rotation; hiding the view alone would not stop it.
     */
    private void hideShelfLoadingView() {
        if (mHandler != null) {
            if (shelfLoadingView != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        shelfLoadingView.setVisibility(View.GONE);
                        shelfLoadingView.clearAnimation();
                    }
                });
            }
        }
    }

    /**
     * The spinner is posted again from inside this runnable, so it starts one message after the
     * empty layout becomes visible.
     */
    private void showEmptyView() {

        if (mHandler != null) {
            if (emptyView != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyView.setVisibility(View.VISIBLE);
                        showShelfLoadingView();
                    }
                });

            }
        }
    }

    /**
     * Mirrors showEmptyView: it hides the layout first and then posts the spinner stop.
     */
    private void hideEmptyView() {
        if (mHandler != null) {
            if (emptyView != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyView.setVisibility(View.GONE);
                        hideShelfLoadingView();
                    }
                });
            }
        }
    }

    /**
     * Shows the tabs before scrolling to position 0, the first header, so the top of the list is
     * not left without them.
     */
    public void listScrollToTop() {
        if (mHandler != null) {
            if (bookListV != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        categoryListLayout.showTab(true);

                        bookListV.smoothScrollToPosition(0);
                    }
                });
            }
        }
    }

    /**
     * Posts to mHandler so the rebuild runs on the handler's thread; only a SUCCESS event
     * refreshes the tab strip from the updated type list.
     */
    @Subscribe
    public void onGetArticleTypeDone(final RequestEventGetVipArticleTypes event) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (event.type == RequestEventGetVipArticleTypes.EventType.SUCCESS) {
                        refreshTabView();
                    }
                }
            });
        }
    }

    /**
     * Selects the tab whose typeId equals the chosen category. An empty list or no match leaves
     * position 0, the first tab; e.g. items with ids "-1", "5", "9" and id "9" select position 2.
     */
    @Subscribe
    public void onSelectedCategory(SelectedCategoryEvent event) {

        if (event != null && event.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.RECOMMEND) {

            if (categoryListLayout != null && event.categoryId != null) {

                List<BookShelfTabItem> lsItems = categoryListLayout.getItems();
                int category_position = 0;

                if (lsItems != null && lsItems.size() > 0) {

                    for (int j = 0; j < lsItems.size(); j++) {
                        if (lsItems.get(j).typeId.equals(event.categoryId)) {
                            category_position = j;
                            break;
                        }
                    }
                }

                categoryListLayout.setTabListPosition(category_position);
            }
        }

    }

}
