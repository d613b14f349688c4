/*
 * Shows a category tab strip above either a child home fragment or a list of articles for the
 * chosen category, with list rows read from the local database through two cursor loaders. A
 * category can be chosen from a tab, the home view's "view all", a bus event or a creation
 * argument; choosing one hides the home view, saves the choice, and after a delay restarts the
 * matching loader and starts a network fetch whose success event restarts the loader again.
 * mCurrentSelectedArticleType is the shared selection state: "-1" means nothing is selected and
 * the home view is used, "omia01" selects the OMIA loader and request, and any other id selects
 * the blog ones. Bus handlers and the order/delete receivers live from onStart to onStop, while
 * the request-status and swipe receivers live from init to onDestroy. Opening or following an
 * article goes through login and account checks, launches the reader or a subscription call, and
 * sends usage logs.
 */
package com.cyvoria.eReader.fragment.blog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.BlogArticleRecyclerViewAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BlogCategoriesRequestParam;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetBlogCategoriesRequestV5;
import com.cyvoria.eReader.request.feed.GetBlogCategoryDataRequestV5;
import com.cyvoria.eReader.request.feed.GetOMIAEventArticleRequest;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBlogCategories;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBlogCategoryData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticle;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSingleBook;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import zk.android.networking.Request;

/**
 * Serves as the loader callback for both article cursors, as the adapter's listener for open and
 * follow taps, and as the click listener for the all-categories button.
 */
public class BlogArticleFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        BlogArticleRecyclerViewAdapter.BlogArticleListener, View.OnClickListener {

    /**
     * Tags each Article with the loader that produced it; the tag is also passed to the reader
     * and, through mOmiaArticleIntent, picks log type 3 instead of 1.
     */
    public enum ArticleIntent{
        BLOG,
        OMIA
    }

    /**
     * Both ids share this fragment's LoaderManager; onCreateLoader switches on them, and
     * onLoadFinished uses loader.getId() to choose which column names to read.
     */
    private static final int LOADER_ID_GET_BLOG_ARTICLE = 1001;
    private static final int LOADER_ID_GET_OMIA_ARTICLE = 1002;

    protected MainActivityV5 onFragmentAction;
    private FrameLayout blogHomeContainer;
    protected RecyclerView bookListV;
    protected RelativeLayout emptyView;
    protected ImageView shelfLoadingView;
    private RelativeLayout rlCategoryListLayout;
    private ImageView imgCategoryAll;
    private ImageView imgCategoryShadow;
    private ShelfCategoryListLayoutV5 categoryListLayout;

    /**
     * "-1" is the no-selection value set by init, showBlogHome and onSelectedCategory;
     * handleCategorySelection only returns early for a repeated category when this is not "-1".
     */
    private String mCurrentSelectedArticleType = "-1";
    /**
     * Every posted UI step and every delayed loader restart or refresh stop runs on this
     * main-thread handler, so removeAllCallbacks can cancel all of them at once.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Same list object is kept for the fragment's lifetime and refilled in place by
     * initCategoryList and refreshTabView; onClick hands it to the activity's full category list.
     */
    private final ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<>();
    private BlogArticleRecyclerViewAdapter mAdapter;
    /**
     * Non-null only between showBlogHome and hideBlogHome, or until onConfigurationChanged clears
     * it before rebuilding the layout.
     */
    private BlogHomeFragment mBlogHomeFragment;

    /**
     * Overwritten by handleCategorySelection and onOpenArticle just before each Firebase event is
     * logged.
     */
    private String ga_category = "", ga_action = "", ga_label = "";
    protected Toast mToast;

    /**
     * Registered on the Otto bus in onStart and unregistered in onStop, so bus events reach the
     * fragment only while it is started. Each subscriber simply forwards to the fragment method of
     * the same name; the fragment object itself is never registered.
     */
    private final Object mEventBusHandler = new Object() {
        // section 接收EventBus
        @Subscribe
        public void onRequestEventGetSingleBook(RequestEventGetSingleBook event) {
            BlogArticleFragment.this.onRequestEventGetSingleBook(event);
        }
        @Subscribe
        public void onGetArticleTypeDone(RequestEventGetBlogCategories event) {
            BlogArticleFragment.this.onGetArticleTypeDone(event);
        }
        @Subscribe
        public void onGetBlogArticleDataDone(RequestEventGetBlogCategoryData event) {
            BlogArticleFragment.this.onGetBlogArticleDataDone(event);
        }
        @Subscribe
        public void onGetOmiaArticleDataDone(RequestEventGetOMIAEventArticle event) {
            BlogArticleFragment.this.onGetOmiaArticleDataDone(event);
        }
        @Subscribe
        public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
            BlogArticleFragment.this.onNotifyRequestEventGetFavorite(event);
        }
        @Subscribe
        public void onSelectedCategory(SelectedCategoryEvent event){
            BlogArticleFragment.this.onSelectedCategory(event);
        }
    };

    // section 靜態 Create Instance
    public static BlogArticleFragment newInstance(String assignCategory) {
        // With a null category no arguments are set, so init shows the home view; otherwise init
        // selects the given category straight away through handleCategorySelection.
        BlogArticleFragment blogArticleFragment = new BlogArticleFragment();
        if (assignCategory != null) {
            Bundle args = new Bundle();
            args.putString("assignCategory", assignCategory);
            blogArticleFragment.setArguments(args);
        }
        return blogArticleFragment;
    }

    public static BlogArticleFragment newInstance() {
        // Gives a fragment with no arguments, so init opens on the home view.
        return new BlogArticleFragment();
    }

    private final String TAG = BlogArticleFragment.class.getName();
    /**
     * Cleared and refilled on each onLoadFinished; for the OMIA loader it is replaced by the
     * sorted copy returned from sortList.
     */
    private ArrayList<Article> mBlogArticleList = new ArrayList<>();

    // section Lifecycle Methods
    @Override
    public void onAttach(Context context) {
        // onFragmentAction stays null when the host is not MainActivityV5; init then falls back to
        // getActivity for the layout manager, and onOpenArticle passes the null on to
        // checkFamilyAvailable.
        super.onAttach(context);
        if (context instanceof MainActivityV5) {
            onFragmentAction = (MainActivityV5) context;
        }
    }

    // section 單本書 Callback
    public void onRequestEventGetSingleBook(RequestEventGetSingleBook event) {
        // Handles the single-book fetch that onOpenArticle starts with a "blogarticle&..." tag.
        // The message is split on "_" and must give exactly three parts; for
        // "blogarticle&omia_B1_x" the parts are ["blogarticle&omia", "B1", "x"], so isOmiaArticle
        // is true and B1 is the book id looked up below.
        if (event.type == RequestEventGetSingleBook.EventType.SUCCESS) {
            String[] msg = event.message.split("_");
            if (msg.length == 3 && msg[0].contains("blogarticle")) {
                boolean isOmiaArticle = msg[0].contains("blogarticle&omia");
                String userId = SystemManager.getInstance().getCurrentUser();
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, msg[1]);
                // The usage log is sent only once the fetched book is present in local book info;
                // otherwise the event is ignored.
                if (bookInfo != null) {
                    // blogarticle閱覽統計
                    sendUserDownloadLog(msg[1], bookInfo.getBookPackageId(), isOmiaArticle);
                }
            }
        }
    }

    /**
     * Set by the buyOrJoinOrSubscribe callback when onFollowArticle unsubscribes; broadcasts
     * carrying any other ticket, such as those from other requests on the same action, are
     * ignored. It starts at 0.
     */
    private long deleteTicket = 0;
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket == ticket) {
                // Only SUCCEED does anything: the OMIA list is reloaded through the 350 ms delayed
                // loader restart, and a toast is shown when the host is MainActivityV5.
                switch (event) {
                    case SUCCEED:
                        restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
                        FragmentActivity onFragmentAction = getActivity();
                        if (onFragmentAction instanceof MainActivityV5) {
                            ((MainActivityV5) onFragmentAction).showToast(getResources()
                                    .getString(R.string.tips_dialog_cancel_subscrption));
                        }
                        break;
                }
            }
        }
    };

    /**
     * Counterpart of deleteTicket for the subscribe path of onFollowArticle; orderReceiver matches
     * broadcasts against it.
     */
    private long orderTicket = 0;
    private final BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
                        FragmentActivity onFragmentAction = getActivity();
                        if (onFragmentAction instanceof MainActivityV5) {
                            ((MainActivityV5) onFragmentAction).showToast(getResources()
                                    .getString(R.string.tips_dialog_subscrption));
                        }
                        break;
                }
            }
        }
    };

    // section EventBus註冊
    @Override
    public void onStart() {
        // The click listener is re-attached here because onStop removes it; the two receivers are
        // registered under the request type names that onFollowArticle's subscribe and unsubscribe
        // calls use.
        super.onStart();
        BusProvider.getInstance().register(mEventBusHandler);

        IntentFilter intentFilter1 = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION
                .toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, intentFilter1);
        IntentFilter intentFilter2 = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION
                .toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, intentFilter2);

        if (imgCategoryAll != null) {
            imgCategoryAll.setOnClickListener(this);
        }
    }

    @Override
    public void onStop() {
        // Undoes exactly what onStart set up, so a stopped fragment receives neither bus events
        // nor order/delete results.
        super.onStop();
        BusProvider.getInstance().unregister(mEventBusHandler);

        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);

        if (imgCategoryAll != null) {
            imgCategoryAll.setOnClickListener(null);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the three receivers that init registered; these stay registered across stop and
        // start, unlike the ones handled in onStart.
        super.onDestroy();
        unRegisterReceiver();
    }

    // section Layout Methods
    private FrameLayout mRootWrapper;
    /**
     * Since inflate is called with attachToRoot true, it returns the parent, so rootView is the
     * same object as mRootWrapper and findViewById searches the freshly inflated children.
     */
    protected View rootView;
    /**
     * Returns a plain FrameLayout that remains the fragment's view for its whole life;
     * reloadLayout swaps only its children, which lets a configuration change re-inflate the
     * layout without replacing the fragment view.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mRootWrapper = new FrameLayout(getActivity());
        mRootWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        reloadLayout();

        return mRootWrapper;
    }
    private void reloadLayout() {
        // Old children must be removed first, or a second copy of the layout would stack on top of
        // the previous one.
        mRootWrapper.removeAllViews();

        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        rootView = mInflater.inflate(R.layout.fragment_blog_article, mRootWrapper, true);

        // Rebinds every view field to the new children; views, listeners and adapters held by the
        // old children are dropped, so callers must wire them up again, as onConfigurationChanged
        // does.
        findView();
    }

    // section Lifecycle Methods
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // init runs each time a view is created, so it rebuilds the adapter and scroll listener
        // and registers the receivers again.
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    /**
     * 配置檔案異動
     *
     * @param newConfig 新配置
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Posted so the rebuild runs after the configuration change is delivered, and skipped if
        // the fragment has been detached by then.
        mHandler.post(() -> {
            if (getActivity() != null && isAdded()) {
                // Read before reloadLayout, because afterwards blogHomeContainer points to the new
                // container rather than the one the user saw.
                boolean showBlogHome = blogHomeContainer != null && blogHomeContainer.getVisibility() == View.VISIBLE;
                // The old child fragment sat in the discarded container, so the reference is
                // dropped and showBlogHome or hideBlogHome then works on the new view tree.
                mBlogHomeFragment = null;
                reloadLayout();
                if (imgCategoryAll != null) {
                    imgCategoryAll.setOnClickListener(BlogArticleFragment.this);
                }
                if (showBlogHome) {
                    showBlogHome();
                } else {
                    hideBlogHome();
                }

                if (bookListV != null) {
                    // bookListV is a new view, so cached holders are cleared and a new layout
                    // manager and adapter are attached before the current category is reloaded.
                    bookListV.getRecycledViewPool().clear();
                    bookListV.setLayoutManager(new LinearLayoutManager(getActivity()));

                    mAdapter = new BlogArticleRecyclerViewAdapter();
                    mAdapter.setBlogArticleListener(BlogArticleFragment.this);
                    bookListV.setAdapter(mAdapter);

                    // The loader follows the current selection; after showBlogHome has run above,
                    // that selection is "-1" and the blog loader is used.
                    if ("omia01".equals(mCurrentSelectedArticleType)) {
                        restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
                    } else {
                        restartArticleLoader(LOADER_ID_GET_BLOG_ARTICLE);
                    }

                    bookListV.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            LinearLayoutManager layoutManager = (LinearLayoutManager) bookListV
                                    .getLayoutManager();

                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (layoutManager != null) {
                                    int firstItem = layoutManager.findFirstVisibleItemPosition();
                                    // firstItem <= 0 covers position 0 and also
                                    // RecyclerView.NO_POSITION (-1) when the list is empty, so the
                                    // tabs reappear in both cases.
                                    if (firstItem <= 0) {
                                        categoryListLayout.showTab(true);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            // A dy of zero or less (scrolling up, or no vertical move) shows the
                            // tab strip; scrolling down (dy > 0) hides it.
                            categoryListLayout.showTab(dy <= 0);
                        }
                    });
                }

                // The tab layout is also a new view, so the saved categories and selection are
                // applied and initCategoryList re-attaches its listener and reloads the list from
                // BookShelfLogic.
                if (categoryListLayout != null) {
                    categoryListLayout.setCategoryListData(mCategoryList, mCurrentSelectedArticleType);
                    initCategoryList();
                }
            }
        });
    }

    private void findView() {
        // Each cast relies on fragment_blog_article defining these ids with these view types; a
        // mismatch throws ClassCastException.
        blogHomeContainer = (FrameLayout) rootView.findViewById(R.id.blogHomeContainer);
        bookListV = (RecyclerView) rootView.findViewById(R.id.book_listV);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.blog_article_empty_layout);
        shelfLoadingView = (ImageView) rootView.findViewById(R.id.book_shelf_loading);

        rlCategoryListLayout = (RelativeLayout) rootView.findViewById(R.id.rl_category_list_layout);
        imgCategoryAll = (ImageView) rootView.findViewById(R.id.img_category_all);
        imgCategoryShadow = (ImageView) rootView.findViewById(R.id.img_category_shadow);
        categoryListLayout = (ShelfCategoryListLayoutV5) rootView.findViewById(R.id.category_list_layout);

        // The empty view also starts the loading spinner, so the screen shows a loading state
        // until the first onLoadFinished with rows hides it.
        showEmptyView();
    }

    /**
     * Set on every onOpenArticle and read by its logging code: true gives usage-log type 3 and
     * skips the single-book fetch.
     */
    private boolean mOmiaArticleIntent = false;
    // section 其他方法
    private void init() {
        // Order matters here: the selection is reset, the tabs are built, the home view or the
        // assigned category is shown, categories are requested, and only then is the adapter
        // attached. The assigned category's loader restart waits 500 + 350 ms, so it runs after
        // the adapter is set.
        mCurrentSelectedArticleType = "-1";
        initCategoryList();

        String assignCategory = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            assignCategory = bundle.getString("assignCategory");
        }

        if (assignCategory == null) {
            showBlogHome();
        } else {
            handleCategorySelection(assignCategory);
        }

        // Get category data
        String userId = SystemManager.getInstance().getCurrentUser();
        BlogCategoriesRequestParam categoriesParam = new BlogCategoriesRequestParam(userId);
        // When no app update is running and the communication queue holds fewer than 2 requests,
        // the fetch goes through SyncDataLogic; otherwise the request is built with a fresh id and
        // run directly on AsyncTask's executor, and any exception is only printed.
        if (SyncDataLogic.getInstance().getAPPUpdateStatus(userId)
                != SyncDataLogic.AppUpdateState.APP_UPDATEING
                && CommunicationLogic.getInstance().getQueueSize() < 2) {
            SyncDataLogic.getInstance().getBlogCategoriesV5(categoriesParam);
        } else {
            long ticket = Request.generateRequestId(GetBlogCategoriesRequestV5.class, true);
            GetBlogCategoriesRequestV5 request = new GetBlogCategoriesRequestV5(ticket, categoriesParam);
            CommunicationLogic.getInstance().RequestSetListener(request);
            AsyncTask.execute(() -> {
                try {
                    request.executeHttp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        mAdapter = new BlogArticleRecyclerViewAdapter();
        mAdapter.setBlogArticleListener(this);
        bookListV.setAdapter(mAdapter);

        // Falls back to getActivity when the host did not pass the MainActivityV5 check in
        // onAttach.
        LinearLayoutManager layoutManager = new LinearLayoutManager(onFragmentAction == null ? getActivity() : onFragmentAction);
        bookListV.setLayoutManager(layoutManager);

        // Same tab show/hide rule as the one in onConfigurationChanged, but with a null check
        // because categoryListLayout can be missing from the inflated layout.
        bookListV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstItem = layoutManager.findFirstVisibleItemPosition();
                    if (firstItem <= 0 && categoryListLayout != null) {
                        categoryListLayout.showTab(true);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (categoryListLayout != null) {
                    categoryListLayout.showTab(dy <= 0);
                }
            }
        });

        // Paired with unRegisterReceiver in onDestroy, not with onStop.
        registerReceiver();
    }

    private void initCategoryList() {
        // Does nothing when the layout has no tab strip, leaving mCategoryList unchanged.
        if (categoryListLayout == null) return;

        categoryListLayout.setHasParentContainer(true);
        // Only two callbacks matter: a tab click goes to handleCategorySelection, and the shadow
        // image is shown while the tab strip is dragged or settling and hidden once it is idle.
        categoryListLayout.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {
            @Override
            public void onClickTab(@NonNull String typeId) {
                handleCategorySelection(typeId);
            }

            @Override
            public void onViewPagerPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onViewPagerPageScrollStateChanged(final int state) {

            }

            @Override
            public void onViewPagerPageSelected(final String category_id, final String category_name, final int positionList) {

            }

            @Override
            public void onTabScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            }

            @Override
            public void onTabScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    imgCategoryShadow.setVisibility(View.GONE);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    imgCategoryShadow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // Refilled from BookShelfLogic on each call, and the current selection (possibly "-1") is
        // passed along for the tab highlight.
        mCategoryList.clear();
        mCategoryList.addAll(BookShelfLogic.getInstance().getBlogCategories());
        categoryListLayout.setCategoryListData(mCategoryList, mCurrentSelectedArticleType);
    }

    private void handleCategorySelection(String typeId) {
        // Hiding the home view, scrolling to the top and recording the click happen even when the
        // method then returns early for a repeated category.
        hideBlogHome();
        listScrollToTop();
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.getInstance().recordBlogCategoryClick(userId, typeId);

        // 如果是同一個類別, 且不是剛打開的狀態, 不做事
        if (typeId.equals(UserPreferencesManager.getInstance().getBlogArticleLastSelectedTypeId())
                && !"-1".equals(mCurrentSelectedArticleType)) {
            return;
        }

        UserPreferencesManager.getInstance().setBlogCategoryLastSelected(typeId);

        mCurrentSelectedArticleType = typeId;
        // Any pending refresh indicator is stopped, and the list is hidden behind the loading view
        // until onLoadFinished decides what to show.
        stopRefreshing();
        showEmptyView();
        bookListV.setVisibility(View.GONE);

        ga_category = getString(R.string.category_blog_category);
        ga_action = getString(R.string.action_click);
        ga_label = typeId;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, typeId, null);

        // The captured typeId is used rather than the field. After 500 ms the matching loader is
        // restarted (another 350 ms later) to show cached rows, and the network fetch starts; its
        // success event restarts the loader again with fresh data.
        mHandler.postDelayed(() -> {
            if ("omia01".equals(typeId)) {
                restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
            } else {
                restartArticleLoader(LOADER_ID_GET_BLOG_ARTICLE);
            }
            getBlogCategoryData(typeId);
        }, 500);
    }

    /**
     * Copies the items into the shared list; the layout is updated only if it exists, with
     * lastSelectId as the highlight.
     */
    public void refreshTabView(List<BookShelfTabItem> items, String lastSelectId) {
        mCategoryList.clear();
        mCategoryList.addAll(items);
        if (categoryListLayout != null) {
            categoryListLayout.setCategoryListData(mCategoryList, lastSelectId);
        }
    }

    /**
     * The 350 ms delay goes through mHandler, so removeAllCallbacks can cancel it. isAdded
     * prevents the LoaderManager from being used on a detached fragment, and restartLoader
     * discards the old loader, so onCreateLoader reads mCurrentSelectedArticleType when the
     * restart runs, not when it was posted.
     */
    private void restartArticleLoader(final int id) {
        mHandler.postDelayed(() -> {
            if (isAdded()) {
                LoaderManager.getInstance(BlogArticleFragment.this).restartLoader(id, null, BlogArticleFragment.this);
            }
        }, 350);
    }

    // section LoaderManager
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The category is read from the field when the loader is created; ids other than the two
        // constants return null, and only those two are ever restarted.
        switch (id) {
            case LOADER_ID_GET_BLOG_ARTICLE:
                return BookShelfLogic.getInstance()
                        .getBlogCategoryDataLoader(SystemManager.getInstance()
                                        .getCurrentUser()
                                , mCurrentSelectedArticleType);
            case LOADER_ID_GET_OMIA_ARTICLE:
                return BookShelfLogic.getInstance()
                        .getOMIAEventArticleByLoader(SystemManager.getInstance()
                                        .getCurrentUser()
                                , mCurrentSelectedArticleType
                                , false);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // The list is shown only when the cursor has at least one row; a null or empty cursor
        // shows the empty and loading view instead.
        stopRefreshing();
        if (bookListV != null) {
            if (cursor != null && cursor.getCount() > 0) {
                hideEmptyView();
                bookListV.setVisibility(View.VISIBLE);
            } else {
                showEmptyView();
                bookListV.setVisibility(View.GONE);
            }
        }
        // 根據loader的id set data
        mBlogArticleList.clear();
        // Checking isClosed and moveToFirst lets an empty or closed cursor skip reading, so the
        // adapter receives an empty list.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            switch (loader.getId()) {
                case LOADER_ID_GET_BLOG_ARTICLE:
                    do {
                        Article article = new Article(
                                ArticleIntent.BLOG,
                                cursor.getString(cursor.getColumnIndexOrThrow("book_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("articleId")),
                                cursor.getString(cursor.getColumnIndexOrThrow("post_title")),
                                cursor.getString(cursor.getColumnIndexOrThrow("post_excerpt")),
                                cursor.getString(cursor.getColumnIndexOrThrow("guid")),
                                cursor.getString(cursor.getColumnIndexOrThrow("pic"))
                        );

                        mBlogArticleList.add(article);
                    } while (cursor.moveToNext());
                    break;
                case LOADER_ID_GET_OMIA_ARTICLE:
                    do {
                        // OMIA rows use other column names and an extra priority column that must
                        // hold an integer string, since the constructor parses it with
                        // Integer.parseInt.
                        Article article = new Article(
                                ArticleIntent.OMIA,
                                cursor.getString(cursor.getColumnIndexOrThrow("book_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("article_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("article_title")),
                                cursor.getString(cursor.getColumnIndexOrThrow("project_title")),
                                cursor.getString(cursor.getColumnIndexOrThrow("url")),
                                cursor.getString(cursor.getColumnIndexOrThrow("image_url")),
                                cursor.getString(cursor.getColumnIndexOrThrow("priority"))
                        );
                        mBlogArticleList.add(article);
                    } while (cursor.moveToNext());
                    // Only OMIA results are ordered by priority; blog rows keep the cursor order.
                    mBlogArticleList = sortList(mBlogArticleList);
                    break;
            }
        }

        // The adapter is given the same list object that the next load clears and refills.
        mAdapter.setData(mBlogArticleList);

        // When the base fragment's isAllCallbackRemoved flag is set, the blog loader is destroyed
        // after this delivery, whichever loader just finished.
        if (isAllCallbackRemoved) {
            LoaderManager.getInstance(BlogArticleFragment.this).destroyLoader(LOADER_ID_GET_BLOG_ARTICLE);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        mAdapter.setData(new ArrayList<>());
    }

    /**
     * Orders OMIA articles by ascending integer priority, keeping input order among equal
     * priorities. A null or empty input gives a new empty list.
     */
    private ArrayList<Article> sortList(ArrayList<Article> list) {
        ArrayList<Article> returnList = new ArrayList<>();
        if (list == null || list.size() == 0) {
            return returnList;
        }

        int priority = 0;
        // Each outer pass moves exactly one article, so n articles take n passes, each scanning
        // what remains.
        while (list.size() > 0) {
            // The lowest priority is recomputed from the remaining articles at the start of every
            // pass.
            priority = list.get(0).priority;
            for (Article remaining : list) {
                priority = Math.min(priority, remaining.priority);
            }
            for (int i = 0; i < list.size(); i++) {
                // Picks the first article whose priority equals the lowest remaining priority,
                // moves it to the result and restarts the scan. For priorities 2,
                // 0, 1 the result order is 0, 1, 2. The loop ends only once every article has been
                // moved.
                Article article = list.get(i);
                if (article.priority == priority) {
                    article = list.remove(i);
                    returnList.add(article);
                    break;
                }
            }
            priority++;
        }
        return returnList;
    }

    // section BlogArticleRecyclerViewAdapter.BlogArticleListener
    @Override
    public void onOpenArticle(String articleId, String articleTitle, String bookId, ArticleIntent articleIntent) {
        // BLOG taps always go ahead; OMIA taps from family accounts stop here when
        // checkFamilyAvailable returns false, so neither the reader nor any log is triggered.
        switch (articleIntent) {
            case BLOG:
                mOmiaArticleIntent = false;
                break;
            case OMIA:
                String userId = SystemManager.getInstance().getCurrentUser();
                if (UserPreferencesManager.getInstance().getIsFamily(userId)) {
                    if (!PersonalLogic.getInstance().checkFamilyAvailable(onFragmentAction)) {
                        return;
                    }
                }
                mOmiaArticleIntent = true;
                break;
        }

        // openReader shows a login dialog and returns when the user is not logged in, but the
        // logging below still runs; sendUserDownloadLog then returns early for the same reason.
        openReader(articleId, bookId, articleTitle, articleIntent);
        // blogarticle閱覽統計
        if (bookId != null && !bookId.isEmpty()) {
            String userId = SystemManager.getInstance().getCurrentUser();
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
            if (bookInfo != null) {
                // blogarticle閱覽統計
                sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), mOmiaArticleIntent);
            } else {
                if (mOmiaArticleIntent) {
                    // blogarticle閱覽統計
                    sendUserDownloadLog(bookId, null, true);
                } else {
                    HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                    List<String> bookIdList = new ArrayList<>();
                    bookIdList.add(bookId);
                    SyncDataLogic.getInstance().getSingleBookV5("blogarticle" + (mOmiaArticleIntent ? "&omia" : "&blog"), bookIdList);
                }
            }
        }

        // GA Log activity
        ga_category = getString(R.string.category_blog_category) + "_" + mCurrentSelectedArticleType;
        ga_action = getString(R.string.action_click);
        ga_label = "";
        if (bookId != null && bookId.length() > 0) {
            ga_label += bookId;
        }
        ga_label += "_";
        if (articleId != null && articleId.length() > 0) {
            ga_label += articleId;
        }
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
    }

    @Override
    public void onFollowArticle(final String articleId, final String articleTitle, final String bookId, ArticleIntent articleIntent) {
        // Logged-in experience accounts only get a toast; nothing is logged or sent.
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            FragmentActivity onFragmentAction = getActivity();
            if (onFragmentAction instanceof MainActivityV5) {
                ((MainActivityV5) onFragmentAction).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }

        // The key joins the two ids without a separator, e.g. "B1" + "A9" gives "B1A9", and the
        // same key is sent in the request below.
        String proId = bookId + articleId;
        // A true result takes the unsubscribe path, and the follow log records remove_follow_omia;
        // otherwise it records add_follow_omia.
        boolean isDelete = BookLogic.getInstance().checkBooOrder("2", proId);
        BookLogManager.getInstance().saveLogNewHomeFollowEvent("\u65e5\u5e38\u5b78", isDelete ? "remove_follow_omia" : "add_follow_omia", articleId);

        UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        // Without a mission token only the follow log above is written and no request is made.
        if (missionToken != null) {
            String userId = SystemManager.getInstance().getCurrentUser();

            ShePair shePair = BookShelfLogic.getInstance().getDefaultPackage();
            OrderBookNotificationParam param = new OrderBookNotificationParam(
                    missionToken.getX_CSRF_TOKEN(),
                    missionToken.getX_AUTH_TOKEN(),
                    "2", proId, bookId,
                    shePair.first, userId, ""
            );

            // Both calls store the returned ticket so that deleteReceiver or orderReceiver reacts
            // only to the result of this request; the only difference between them is the fourth
            // argument.
            if (isDelete) {
                // 退訂
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, 0,
                        ticket -> deleteTicket = ticket);
                return;
            }

            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, 0,
                    ticket -> orderTicket = ticket);
        }
    }

    // section 其他方法
    private final BroadcastReceiver rGetArticleType = new BroadcastReceiver() {
        // Only logs each state, except that SUCCEED with a message other than "404" stores the
        // current time in whole seconds, e.g. 12345678 ms becomes 12345.
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.GetRecommendArticleTypes event = (RequestEvent.GetRecommendArticleTypes) intent.getExtras().getSerializable("event");
            String errorResponse = intent.getExtras().getString("message");

            switch (event) {
                case START:
                    LogUtil.v(TAG, "GetRecommendArticleTypes START");
                    break;
                case END:
                    LogUtil.v(TAG, "GetRecommendArticleTypes END");
                    break;
                case SUCCEED:
                    LogUtil.v(TAG, "GetRecommendArticleTypes SUCCEED");
                    if (!errorResponse.equals("404")) {
                        long timeStamp = (long) (Math.floor(System
                                .currentTimeMillis() / 1000));
                        UserPreferencesManager.getInstance().setVipArticleTypeLastUpdateTime(timeStamp);
                    }
                    break;

                case ERROR:
                    LogUtil.v(TAG, "GetRecommendArticleTypes ERROR: " + errorResponse);
                    break;

                case TIMEOUT:
                    LogUtil.v(TAG, "GetRecommendArticleTypes TIMEOUT");
                    break;
                default:
                    LogUtil.v(TAG, "GetRecommendArticleTypes default");
                    break;
            }
        }
    };

    private final BroadcastReceiver rGetSelectionRecommend = new BroadcastReceiver() {
        // Besides logging, only ERROR and TIMEOUT act: they stop the activity's refresh indicator.
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.GetRecommendArticle event = (RequestEvent.GetRecommendArticle) intent.getExtras().getSerializable("event");
            String errorResponse = intent.getExtras().getString("message");

            switch (event) {
                case START:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE START");

                    break;
                case END:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE END");
                    break;

                case SUCCEED:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE SUCCEED");
                    break;

                case ERROR:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE ERROR: " + errorResponse);
                    stopRefreshing();
                    break;

                case TIMEOUT:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE TIMEOUT");
                    stopRefreshing();
                    break;
                default:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE default");
                    break;
            }
        }
    };

    /**
     * Registers the two request-status receivers and the swipe receiver on the action string
     * "action_swipe_refresh_start"; must be balanced by unRegisterReceiver.
     */
    private void registerReceiver() {
        IntentFilter intentFilter1 = new IntentFilter(RequestType.GET_RECOMMEND_ARTICLE_TYPE.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetArticleType, intentFilter1);

        IntentFilter intentFilter2 = new IntentFilter(RequestType.GET_RECOMMEND_ARTICLE.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetSelectionRecommend, intentFilter2);

        IntentFilter swipe = new IntentFilter("action_swipe_refresh_start");
        CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, swipe);
    }

    /**
     * Removes all three receivers registered by registerReceiver.
     */
    private void unRegisterReceiver() {
        CommunicationsManager.getInstance().unRegisterReceiver(rGetArticleType);
        CommunicationsManager.getInstance().unRegisterReceiver(rGetSelectionRecommend);
        CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
    }

    /**
     * Opens the host activity's full category list for the BLOG type with the current tabs and
     * selection; a choice made there is handled in onSelectedCategory when a SelectedCategoryEvent
     * of type BLOG arrives.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_category_all && getActivity() != null && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).showShelfCategoryList();
            ((MainActivityV5) getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.BLOG, mCategoryList, mCurrentSelectedArticleType);
        }
    }

    /**
     * Posted to the main thread; the infinite rotation runs until hideShelfLoadingView clears it.
     */
    private void showShelfLoadingView() {
        if (shelfLoadingView != null) {
            mHandler.post(() -> {
                shelfLoadingView.setVisibility(View.VISIBLE);
                Animation rotateAnim = AnimationUtils.loadAnimation(HBApplication.getAppContext(), R.anim.rotate_infinite);
                shelfLoadingView.startAnimation(rotateAnim);
            });
        }
    }

    /**
     * Hides the spinner and stops its animation, also via a main-thread post.
     */
    private void hideShelfLoadingView() {
        if (shelfLoadingView != null) {
            mHandler.post(() -> {
                shelfLoadingView.setVisibility(View.GONE);
                shelfLoadingView.clearAnimation();
            });
        }
    }

    /**
     * The empty view doubles as the loading state: showing it also starts the spinner, and
     * hideEmptyView stops both together.
     */
    private void showEmptyView() {
        if (emptyView != null) {
            mHandler.post(() -> {
                emptyView.setVisibility(View.VISIBLE);
                showShelfLoadingView();
            });
        }
    }

    /**
     * The isAdded check covers the time between creating the child fragment and the manager
     * attaching it.
     */
    public boolean isBlogHomeShown() {
        return mBlogHomeFragment != null && mBlogHomeFragment.isAdded();
    }

    /**
     * Resets the selection to "-1", clears the tab highlight, and replaces the container's content
     * with a new home fragment on each call. commitAllowingStateLoss lets this run after state has
     * been saved. The article list is hidden and the activity's swipe refresh is disabled.
     */
    public void showBlogHome() {
        mCurrentSelectedArticleType = "-1";
        if (categoryListLayout != null) {
            categoryListLayout.clearSelection();
        }

        mBlogHomeFragment = BlogHomeFragment.newInstance();
        mBlogHomeFragment.setOnBlogHomeListener(new BlogHomeFragment.OnBlogHomeListener() {
            @Override
            public void onScroll(boolean isShow) {
                if (categoryListLayout != null) {
                    categoryListLayout.showTab(isShow);
                }
            }

            @Override
            public void onClickViewAll(String typeId) {
                // "View all" selects the first tab whose type id matches; an id that is not in the
                // tab list does nothing.
                if (categoryListLayout == null) return;

                List<BookShelfTabItem> tabInfoList = categoryListLayout.getItems();
                if (tabInfoList == null) return;

                for (int i = 0; i < tabInfoList.size(); i++) {
                    if (tabInfoList.get(i).getTypeId().equals(typeId)) {
                        categoryListLayout.setTabListPosition(i);
                        handleCategorySelection(typeId);
                        return;
                    }
                }
            }

            @Override
            public void onOpenArticle(String articleId, String articleTitle, String bookId, ArticleIntent articleIntent) {
                // Article taps inside the home view go through the same checks and logging as list
                // taps.
                BlogArticleFragment.this.onOpenArticle(articleId, articleTitle, bookId, articleIntent);
            }
        });

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.blogHomeContainer, mBlogHomeFragment)
                .commitAllowingStateLoss();

        if (blogHomeContainer != null) {
            blogHomeContainer.setVisibility(View.VISIBLE);
        }
        if (bookListV != null) {
            bookListV.setVisibility(View.GONE);
        }
        if (MainActivityV5.laySwipe != null) {
            MainActivityV5.laySwipe.setEnabled(false);
        }
    }

    public void hideBlogHome() {
        // Without a home fragment only the visibility changes run; those lines need findView to
        // have bound both views.
        if (mBlogHomeFragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(mBlogHomeFragment)
                    .commitAllowingStateLoss();
            mBlogHomeFragment = null;
        }

        blogHomeContainer.setVisibility(View.GONE);
        bookListV.setVisibility(View.VISIBLE);
        // Swipe refresh is turned back on for the article list, undoing showBlogHome.
        if (MainActivityV5.laySwipe != null) {
            MainActivityV5.laySwipe.setEnabled(true);
        }
    }

    /**
     * Mirrors showEmptyView, hiding the empty view and the spinner together.
     */
    private void hideEmptyView() {
        if (emptyView != null) {
            mHandler.post(() -> {
                emptyView.setVisibility(View.GONE);
                hideShelfLoadingView();
            });
        }
    }

    /**
     * Scrolls whichever view is active; for the list, the tab strip is shown first and the scroll
     * starts on the next main-thread pass.
     */
    public void listScrollToTop() {
        if (isBlogHomeShown()) {
            mBlogHomeFragment.listScrollToTop();
        } else if (bookListV != null) {
            mHandler.post(() -> {
                categoryListLayout.showTab(true);
                bookListV.smoothScrollToPosition(0);
            });
        }
    }

    /**
     * Runs on the main thread after categories are fetched. In the home state only the tabs are
     * refreshed. Otherwise the current category is kept if it is still listed or is one of
     * "88888888", "top10" or "omia01"; else the first item is chosen, e.g. current "12" with new
     * list ["5","7"] becomes "5". The choice is then saved and refetched.
     */
    public void onGetArticleTypeDone(RequestEventGetBlogCategories event) {
        if (event.type == RequestEventGetBlogCategories.EventType.SUCCESS) {

            mHandler.post(() -> {
                List<BookShelfTabItem> itemList = BookShelfLogic.getInstance().getBlogCategories();

                if ("-1".equals(mCurrentSelectedArticleType)) {
                    refreshTabView(itemList, "-1");
                } else {
                    // 檢查是否在列表裡
                    boolean inList = false;
                    for (BookShelfTabItem tabInfo : itemList) {
                        if (mCurrentSelectedArticleType.equals(tabInfo.getTypeId())) {
                            inList = true;
                            break;
                        }
                    }

                    // 88888888, top10, omia01不刪除
                    if ("88888888".equals(mCurrentSelectedArticleType)
                            || "top10".equals(mCurrentSelectedArticleType)
                            || "omia01".equals(mCurrentSelectedArticleType)) {
                        inList = true;
                    }

                    // 更新後還在列表裡，就再重新讀取類別內容
                    // 不在列表裡，預設選擇到第一個
                    if (!inList && !itemList.isEmpty()) {
                        mCurrentSelectedArticleType = itemList.get(0).getTypeId();
                    }
                    refreshTabView(itemList, mCurrentSelectedArticleType);

                    UserPreferencesManager.getInstance().setBlogCategoryLastSelected(mCurrentSelectedArticleType);
                    // The loader is not restarted here; the success event of this fetch does that.
                    getBlogCategoryData(mCurrentSelectedArticleType);
                }
            });
        }
    }

    /**
     * Runs the blog loader with whatever category is current when the delayed restart fires.
     */
    public void onGetBlogArticleDataDone(RequestEventGetBlogCategoryData event) {
        if (event.type == RequestEventGetBlogCategoryData.EventType.SUCCESS) {
            mHandler.post(() -> {
                restartArticleLoader(LOADER_ID_GET_BLOG_ARTICLE);
            });
        }
    }

    /**
     * Uses the saved last selection rather than the field, so the OMIA list reloads only when
     * "omia01" was the last category saved.
     */
    public void onGetOmiaArticleDataDone(RequestEventGetOMIAEventArticle event) {
        if (event.type == RequestEventGetOMIAEventArticle.EventType.SUCCESS) {
            mHandler.post(() -> {
                // 如果是訂閱策展, 更新訂閱狀態策展資料
                String lastSelectIds = UserPreferencesManager.getInstance().getBlogArticleLastSelectedTypeId();
                if ("omia01".equals(lastSelectIds)) {
                    restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
                }
            });
        }
    }

    /**
     * Favorite updates can change OMIA follow state, so the OMIA list reloads only while it is the
     * one on screen.
     */
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
        if (event.type == RequestEventGetFavorite.EventType.SUCCESS) {
            if (mCurrentSelectedArticleType.equals("omia01")) {
                restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
            }
        }
    }

    /**
     * Finds the tab index for the chosen id, falling back to 0 when it is not found. The selection
     * is then reset to "-1" so that handleCategorySelection reloads even when the same category is
     * chosen again.
     */
    public void onSelectedCategory(SelectedCategoryEvent event) {
        if (event != null && event.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.BLOG) {
            if (categoryListLayout != null && event.categoryId != null) {
                List<BookShelfTabItem> itemList = categoryListLayout.getItems();
                int position = 0;
                if (itemList != null && itemList.size() > 0) {
                    for (int i = 0; i < itemList.size(); i++) {
                        if (itemList.get(i).getTypeId().equals(event.categoryId)) {
                            position = i;
                            break;
                        }
                    }
                }

                categoryListLayout.setTabListPosition(position);
                mCurrentSelectedArticleType = "-1";
                handleCategorySelection(event.categoryId);
            }
        }
    }

    /**
     * Also cancels every runnable pending on mHandler, including delayed loader restarts, refresh
     * stops and view visibility changes.
     */
    @Override
    public void removeAllCallbacks() {
        super.removeAllCallbacks();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true only when the direct-request path runs; the SyncDataLogic path returns false.
     * Both paths save the fetch time in milliseconds per user, and for blog categories also per
     * type id. The "-1" selection falls into the blog branch as it is.
     */
    private boolean getBlogCategoryData(String typeId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        if (typeId.equals("omia01")) {
            String sessionId = UserPreferencesManager.getInstance().getSessionId();
            boolean paidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
            GetOMIAEventArticleRequestParam param = new GetOMIAEventArticleRequestParam(sessionId, userId, paidUser);
            if (SyncDataLogic.getInstance().getAPPUpdateStatus(userId)
                    != SyncDataLogic.AppUpdateState.APP_UPDATEING
                    && CommunicationLogic.getInstance().getQueueSize() < 2) {
                long currentTimeStamp = System.currentTimeMillis();
                SyncDataLogic.getInstance().getOMIAEventArticle(param);
                UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(userId, currentTimeStamp);
            } else {
                long currentTimeStamp = System.currentTimeMillis();
                long ticket = Request.generateRequestId(GetOMIAEventArticleRequest.class, true);
                GetOMIAEventArticleRequest request = new GetOMIAEventArticleRequest(ticket, param);
                CommunicationLogic.getInstance().RequestSetListener(request);
                AsyncTask.execute(() -> {
                    try {
                        request.executeHttp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(userId, currentTimeStamp);
                return true;
            }
        } else {
            BlogCategoryDataRequestParam param = new BlogCategoryDataRequestParam(userId, typeId);
            if (SyncDataLogic.getInstance().getAPPUpdateStatus(userId)
                    != SyncDataLogic.AppUpdateState.APP_UPDATEING
                    && CommunicationLogic.getInstance().getQueueSize() < 2) {
                long currentTimeStamp = System.currentTimeMillis();
                SyncDataLogic.getInstance().getBlogCategoryDataV5(param);
                UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(userId, typeId, currentTimeStamp);
            } else {
                long currentTimeStamp = System.currentTimeMillis();
                long ticket = Request.generateRequestId(GetBlogCategoryDataRequestV5.class, true);
                GetBlogCategoryDataRequestV5 request = new GetBlogCategoryDataRequestV5(ticket, param);
                CommunicationLogic.getInstance().RequestSetListener(request);
                AsyncTask.execute(() -> {
                    try {
                        request.executeHttp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(userId, typeId, currentTimeStamp);
                return true;
            }
        }

        return false;
    }

    private void openReader(String article_id, String book_id, String articleTitle, ArticleIntent articleIntent) {
        // Logged-out users get the login dialog and the reader is not opened.
        if (!PersonalLogic.getInstance().isLogin()) {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
            return;
        }

        // Running audio is paused through a bus event before the reader opens.
        if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null) {
            if (MainActivityV5.getPlayerManager().isRunning()) {
                BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
            }
        }

        SyncDataLogic.getInstance().openBlogReader(
                getActivity(),
                article_id,
                book_id,
                articleTitle,
                true,
                articleIntent
        );
    }

    /**
     * Builds the query pieces for the usage log; it does nothing when the user is logged out.
     */
    private void sendUserDownloadLog(String book_id, String packageId, boolean isOmiaArticle) {
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }

        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();

        int type = 1;
        StringBuilder pkgId = new StringBuilder();
        StringBuilder rent = new StringBuilder();

        String bookCategory = "";//書籍的Category
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, book_id);
        if (bookInfo != null) {
            bookCategory = bookInfo.getBook_category();
        }

        Cursor cursor = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, book_id);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Joins the book's non-empty package ids with commas, using a final '=' to mark
                // the first entry: rows "P1", "", "P2" give "&pkgid=P1,P2". With no rows the text
                // stays empty.
                pkgId.append("&pkgid=");
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    String idTemp = cursor.getString(cursor
                            .getColumnIndex("packageId"));
                    if (idTemp != null && !"".equals(idTemp)) {
                        if (pkgId.charAt(pkgId.length() - 1) != '=') {
                            pkgId.append(",");
                        }
                        pkgId.append(idTemp);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        // A non-empty packageId from the caller replaces the list built above, giving "&pkgid="
        // plus that id.
        if (packageId != null && packageId.length() > 0) {
            pkgId = new StringBuilder();
            pkgId.append("&pkgid=").append(packageId);
        }

        Cursor cursor2 = BookDBManager.getInst().getUserAllPackageOnId(userId);
        if (cursor2 != null) {
            if (cursor2.getCount() > 0) {
                // Same joining for all the user's packages; a null or empty cursor gives
                // "&rent=free", while rows whose ids are all empty leave just "&rent=".
                rent.append("&rent=");
                cursor2.moveToFirst();
                for (int i = 0; i < cursor2.getCount(); i++) {
                    String idTemp = cursor2.getString(cursor2
                            .getColumnIndex("packageId"));
                    if (idTemp != null && !"".equals(idTemp)) {
                        if (rent.charAt(rent.length() - 1) != '=') {
                            rent.append(",");
                        }
                        rent.append(idTemp);
                    }
                    cursor2.moveToNext();
                }
            } else {
                rent.append("&rent=free");
            }
            cursor2.close();
        } else {
            rent.append("&rent=free");
        }

        // OMIA articles are logged as type 3; blog articles keep type 1.
        if (isOmiaArticle) {
            type = 3;
        }

        UserDownloadLogRequestParam userDownloadLogRequestParam = new UserDownloadLogRequestParam(
                userId, book_id, sessionId, pkgId.toString(), rent.toString(), type, bookCategory);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(userDownloadLogRequestParam);
    }

    private ArrayList<Article> removeDuplicates(ArrayList<Article> list) {
        ArrayList<Article> result = new ArrayList<>();
        for (Article article : list) {
            if (!result.contains(article)) {
                result.add(article);
            }
        }
        return result;
    }

    /**
     * Holds one cursor row; blog rows use the seven-argument constructor and keep priority 0.
     */
    public static class Article {

        ArticleIntent articleIntent;
        String book_id;
        String article_id;
        String article_title;
        String article_excerpt;
        String article_url;
        String article_image_url;
        int priority;
        int _id = 0;

        public Article(ArticleIntent articleIntent, String book_id, String article_id, String article_title, String article_excerpt, String article_url, String article_image_url) {
            this.articleIntent = articleIntent;
            this.book_id = book_id;
            this.article_id = article_id;
            this.article_title = article_title;
            this.article_excerpt = article_excerpt;
            this.article_url = article_url;
            this.article_image_url = article_image_url;
        }

        /**
         * Used for OMIA rows; the priority text must parse as an int.
         */
        public Article(ArticleIntent articleIntent, String book_id, String article_id, String article_title, String article_excerpt, String article_url, String article_image_url, String priority) {
            this.articleIntent = articleIntent;
            this.book_id = book_id;
            this.article_id = article_id;
            this.article_title = article_title;
            this.article_excerpt = article_excerpt;
            this.article_url = article_url;
            this.article_image_url = article_image_url;
            this.priority = Integer.parseInt(priority);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            Article that = (Article) obj;
            return that.book_id.equals(this.book_id) && that.article_id.equals(this.article_id);
        }

        public int getId() {
            return _id;
        }

        public ArticleIntent getArticleIntent() {
            return articleIntent;
        }

        public String getBookId() {
            return book_id;
        }

        public String getArticleId() {
            return article_id;
        }

        public String getArticleTitle() {
            return article_title;
        }

        public String getArticleExcerpt() {
            return article_excerpt;
        }

        public String getArticleUrl() {
            // A null URL is replaced by "" and stored, so callers always get a string.
            if (article_url == null) {
                article_url = "";
            }
            return article_url;
        }

        public String getArticleImageUrl() {
            return article_image_url;
        }

        public int getPriority() {
            return priority;
        }
    }

    private void stopRefreshing() {
        // Turns off the activity's shared refresh indicator after 500 ms; removeAllCallbacks
        // cancels it if it is still pending.
        mHandler.postDelayed(() -> MainActivityV5.setRefreshing(false), 500);
    }


    /**
     * 主頁刷新事件: 重新讀取目前類別內容
     */
    private final BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the fetch went through SyncDataLogic (false), the indicator is stopped here;
            // after a direct request it is left running at this point.
            if (!getBlogCategoryData(mCurrentSelectedArticleType)) {
                stopRefreshing();
            }
        }
    };
}
