/*
 * Shows one category of a book package as a grid of books and keeps it in step with the network
 * and with subscription changes. A category is opened through `getDataByCategory`, which restarts
 * a cursor loader and sends a matching `SyncDataLogic` request. The request's completion event
 * arrives on the event bus and restarts the loader again, so the grid refills from the cursor that
 * `onLoadFinished` swaps into the adapter. Subscribe and unsubscribe taps go through `BookLogic`,
 * and the broadcast receivers act only on results whose ticket matches the one stored for this
 * fragment. Bus handlers live from attach to detach, and receivers and the back button listener
 * live from start to stop.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleBookListFullCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCategoryExitEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSuggestBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

/**
 * Acts as its own loader callbacks, adapter listener, click listener and visible-child hook for
 * the main page, so every route back into the list ends in `restartBookLoader`, `init` or a
 * back-stack pop.
 */
public class ModuleBookListFragmentV5 extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ModuleBookListFullCursorAdapter.ModuleBookListListener, View.OnClickListener,
        MainPageFragmentV5.VisibleChildUpdatable {
    /**
     * Loader for ordinary packages; `restartBookLoader` always passes it a bundle that holds the
     * recommend-buy flag.
     */
    public final static int ID_BOOK_CLOUD = 3002;
    /**
     * Loader for the trial package's magazine and recommend-buy categories; it is started with a
     * null bundle.
     */
    public final static int ID_BOOK_RECOMMEND = 3003;
    /**
     * The four argument fields start as empty or false and are filled in `onCreate`;
     * `Bundle.getString` returns null for a missing key, which is why `onCreateLoader` checks
     * `categoryId` for null.
     */
    private String pkgId = "";
    private String categoryId = "";
    private String categoryName = "";
    /**
     * When true, `findView` hides the header bar.
     */
    private boolean isMode = false;

    private LinearLayout btGoBack;
    private RecyclerView bookListV;
    private RelativeLayout emptyView;
    private RelativeLayout subscribeEmptyView;
    private ImageView shelfLoadingView;
    private View rootView;
    private TextView txCategoryName;
    /**
     * Replaced on every `init` call, so code must not keep an older adapter reference.
     */
    private ModuleBookListFullCursorAdapter mAdapter;
    /**
     * Bound to the main looper and created only in `onCreateView`, so methods that can run earlier
     * check it for null before posting.
     */
    private Handler mHandler;
    /**
     * Time of the last accepted book tap, compared with `elapsedRealtime`; taps less than 500 ms
     * after it are dropped.
     */
    private long startTime_1 = 0;
    private final int PREVENT_DUPLICATE_CLICK_TIME_1 = 500;
    /**
     * Time of the last accepted manual refresh; refreshes less than 60 000 ms after it are
     * refused.
     */
    private long startTime_2 = 0;
    private final int PREVENT_DUPLICATE_REFRESH_TIME_2 = 60 * 1000;

    /**
     * A per-view tag from 1 to 9999, sent as the view id with book-list requests so
     * `onGetBookListDone` can tell its own results from those of other instances.
     */
    private int randomViewID = 0;
    /**
     * Shared by the book-list and suggest-book failure handlers and only ever incremented, so an
     * instance retries at most three times in total.
     */
    private int retryCount = 0;

    /**
     * Tickets handed back by `buyOrJoinOrSubscribe`; each receiver compares the incoming ticket
     * with its own field so that only this fragment's requests trigger its reload and toast.
     */
    private long deleteTicket;
    private long orderTicket;

    /**
     * Kept as a separate object so that only these methods are registered on the bus; each one
     * forwards the event to the fragment method with the same name.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent event) {
            ModuleBookListFragmentV5.this.onLoginStatusChange(event);
        }

        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList event) {
            ModuleBookListFragmentV5.this.onGetBookListDone(event);
        }

        @Subscribe
        public void onGetSuggestBooksDone(RequestEventGetSuggestBook event) {
            ModuleBookListFragmentV5.this.onGetSuggestBooksDone(event);
        }

        @Subscribe
        public void onGetRecommendBookDone(RequestEventGetRecommendBook event) {
            ModuleBookListFragmentV5.this.onGetRecommendBookDone(event);
        }

        @Subscribe
        public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
            ModuleBookListFragmentV5.this.onNotifyRequestEventDeleteOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
            ModuleBookListFragmentV5.this.onNotifyRequestEventOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModuleBookListFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }
    };

    public ModuleBookListFragmentV5() {

    }

    /**
     * Arguments go into a Bundle so the platform can restore them when it recreates the fragment;
     * the keys must match the ones read in `onCreate`.
     */
    public static ModuleBookListFragmentV5 newInstance(String pkgId, String categoryId, String categoryName, boolean isMode) {
        ModuleBookListFragmentV5 fragment = new ModuleBookListFragmentV5();
        Bundle args = new Bundle();
        args.putString("pkgId", pkgId);
        args.putString("categoryId", categoryId);
        args.putString("categoryName", categoryName);
        args.putBoolean("isMode", isMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Registered at attach time rather than at view creation, so events can arrive before
        // `mHandler` or the views exist; the handlers guard for this.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The exit event is posted to the main looper, so it goes out after the current work
        // finishes, while unregistering runs at once and this fragment does not receive its own
        // exit event.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> BusProvider.getInstance().post(new NotifyCategoryExitEvent()));
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            pkgId = args.getString("pkgId");
            categoryId = args.getString("categoryId");
            categoryName = args.getString("categoryName");
            isMode = args.getBoolean("isMode");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The handler and the view tag are created together with the view, so each new view gets a
        // fresh tag for request matching.
        rootView = inflater.inflate(R.layout.fragment_module_booklist, container, false);
        mHandler = new Handler(Looper.getMainLooper());
        randomViewID = (int) (Math.random() * 9999 + 1);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();

        if (getActivity() != null) {
            // The callback is tied to the view lifecycle owner, so the dispatcher drops it when
            // the view is destroyed, and system back follows the same lock rule as the on-screen
            // back button.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackPressed();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Receivers are registered only while started, so subscription results that arrive while
        // stopped are not handled here, and the loader is not restarted for them.
        IntentFilter deleteOrderBookNotificationFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteOrderBookNotificationFilter);

        IntentFilter orderBookNotificationFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderBookNotificationFilter);

        // Installs the back button click listener, which `onStop` removes again.
        setupListener(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);

        setupListener(false);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-running both steps rebinds the views, rebuilds the grid with the span count for the
        // new configuration, and requests the category data again.
        findView();
        init();
    }

    /**
     * Looks up the views, sets the title and starts in the empty-and-loading state, so the spinner
     * shows until the first cursor with rows arrives.
     */
    private void findView() {
        LinearLayout layout = rootView.findViewById(R.id.layout);
        bookListV = rootView.findViewById(R.id.book_listV);
        emptyView = rootView.findViewById(R.id.book_empty_layout);
        subscribeEmptyView = rootView.findViewById(R.id.follow_book_empty_layout);
        shelfLoadingView = rootView.findViewById(R.id.book_shelf_loading);
        btGoBack = rootView.findViewById(R.id.btGoBack);
        txCategoryName = rootView.findViewById(R.id.fragment_header_title);
        txCategoryName.setText(categoryName);

        if (isMode) {
            rootView.findViewById(R.id.fragment_setting_header).setVisibility(View.GONE);
        }

        // The listener consumes every touch on the root layout, so touches do not pass through to
        // views behind this fragment.
        layout.setOnTouchListener((view, motionEvent) -> true);

        showEmptyView();
    }


    /**
     * Builds the grid from scratch and then requests data; it is called from `onViewCreated`,
     * `onConfigurationChanged` and `updateVisibleChild`.
     */
    private void init() {
        int spaceinDP = 12;
        int spacing = SystemManager.getInstance().convertDpToPixel(spaceinDP);

        // Existing decorations are removed first because `init` runs more than once; without this,
        // each call would add another layer of spacing.
        while (bookListV.getItemDecorationCount() > 0) {
            bookListV.removeItemDecorationAt(0);
        }
        // The decoration and the layout manager share one span count so that spacing lines up with
        // the columns; the adapter is also told the count.
        int spanCount = getGridSpanCount(DATA_TYPE.BOOK);
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(spanCount, spacing, false);
        bookListV.addItemDecoration(itemDecoration);

        GridLayoutManager manager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);
        bookListV.setLayoutManager(manager);
        // The adapter starts with a null cursor; rows come only from `onLoadFinished`.
        mAdapter = new ModuleBookListFullCursorAdapter(getContext(), null, this, getActivity(), categoryId, spanCount);
        bookListV.setAdapter(mAdapter);
        bookListV.setItemAnimator(new DefaultItemAnimator());
        bookListV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pull-to-refresh is allowed only while the list is not moving down, that is while
                // `dy` is zero or negative.
                MainActivityV5.setRefreshEnable(dy <= 0);
            }
        });


        getDataByCategory(categoryId);
    }

    private void setupListener(boolean open) {
        if (btGoBack != null) {
            btGoBack.setOnClickListener(open ? this : null);
        }
    }

    /**
     * Chooses and restarts the loader on the main thread. Inside the trial package, only the
     * magazine and recommend-buy categories start a loader (`ID_BOOK_RECOMMEND`), and other trial
     * categories start none. Every other package uses `ID_BOOK_CLOUD`. The `isAdded` check keeps
     * `LoaderManager` from being used after the fragment has left its activity.
     */
    private void restartBookLoader() {
        mHandler.post(() -> {
            if (isAdded()) {
                if (isTrialPkg(pkgId)) {
                    if (isFreeTrialMagazineCategory(categoryId)) {
                        // The adapter is attached again if the list has none, so that the
                        // restarted loader's cursor has somewhere to go.
                        if (bookListV.getAdapter() == null) {
                            bookListV.setAdapter(mAdapter);
                        }
                        LoaderManager.getInstance(this).restartLoader(ID_BOOK_RECOMMEND, null, this);
                    } else if (isFreeTrialRecommendBuyCategory(categoryId)) {
                        if (bookListV.getAdapter() == null) {
                            bookListV.setAdapter(mAdapter);
                        }
                        LoaderManager.getInstance(this).restartLoader(ID_BOOK_RECOMMEND, null, this);
                    }
                } else {
                    if (bookListV.getAdapter() == null) {
                        bookListV.setAdapter(mAdapter);
                    }
                    // Tells the loader whether to load the buy-recommend list
                    Bundle bundle = new Bundle();
                    // For example, a non-trial package whose category equals
                    // `CATEGORY_RECOMMEND_USER_TO_BUY` sets the flag to true, and `onCreateLoader`
                    // then returns the buy-recommend loader instead of the cloud content loader.
                    bundle.putBoolean("isRecommendBuy", isRecommendBuyCategory(categoryId));
                    LoaderManager.getInstance(this).restartLoader(ID_BOOK_CLOUD, bundle, this);
                }
            }

            // The flag is set even when the fragment is not added and no loader was restarted.
            isLoaderExist = true;
        });
    }

    @Override
    public void onOpenBookInfo(String bookId, AdapterExtraData data) {
        // The guard uses `elapsedRealtime`, so clock changes do not affect it. Taps at 1000 ms and
        // 1300 ms differ by 300, so the second tap is dropped; the stored time stays 1000, so a
        // tap at 1600 ms is accepted.
        long now = SystemClock.elapsedRealtime();
        if (now - startTime_1 < PREVENT_DUPLICATE_CLICK_TIME_1) {
            return;
        }
        startTime_1 = now;

        // Trial magazines open through the Recommend_Book type with the trial category tag instead
        // of the series logic below.
        if (isTrialPkg(pkgId) && isFreeTrialMagazineCategory(categoryId)) {
            try {
                BookShelfLogic.getInstance().openBookInfo(bookId, getActivity(),
                        BookLogic.BookSelfType.Recommend_Book, "", "", getString(R.string.category_trial));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showBookInfoPage(bookId, data);
        }
    }

    /**
     * Series or multi-volume books outside the trial package open the series info page from a
     * bundle. Every other case goes through `openBookOrInfo` with the same type and tag rule: buy
     * packages get Buy, everything else gets Cloud.
     */
    private void showBookInfoPage(String bookId, AdapterExtraData data) {
        if (data.isSeriesBook || data.isMultipleBook) {
            if (!isTrialPkg(pkgId)) {
                final Bundle bundle = new Bundle();
                bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
                bundle.putString("isbn_id", data.isbn);
                // The subscribe category is not passed on; `-1` is sent in its place.
                bundle.putString("categoryId", !BookDBManager.isSubscribeCategory(categoryId) ? categoryId : "-1");
                bundle.putString("pkgId", pkgId);
                bundle.putBoolean("is_18X", data.is18X);
                BookLogic.BookSelfType bookType = isBuyPkg(pkgId) ? BookLogic.BookSelfType.Buy : BookLogic.BookSelfType.Cloud;
                bundle.putString("BookSelfType", bookType.toString());
                bundle.putString("bookId", bookId);
                bundle.putString("ga_tag_category", isBuyPkg(pkgId) ? getString(R.string.category_buy) : getString(R.string.category_normalpkg));
                BookShelfLogic.getInstance().openBookInfo(requireActivity(), bundle);
            } else {
                BookLogic.BookSelfType bookType = isBuyPkg(pkgId) ? BookLogic.BookSelfType.Buy : BookLogic.BookSelfType.Cloud;
                String categoryTag = isBuyPkg(pkgId) ? getString(R.string.category_buy) : getString(R.string.category_normalpkg);
                BookShelfLogic.getInstance().openBookOrInfo(
                        bookId, getActivity(), bookType, data.isMultipleBook, pkgId, categoryId, categoryTag);
            }
        } else {
            BookLogic.BookSelfType bookType = isBuyPkg(pkgId) ? BookLogic.BookSelfType.Buy : BookLogic.BookSelfType.Cloud;
            String categoryTag = isBuyPkg(pkgId) ? getString(R.string.category_buy) : getString(R.string.category_normalpkg);
            BookShelfLogic.getInstance().openBookOrInfo(
                    bookId, getActivity(), bookType, data.isMultipleBook, pkgId, categoryId, categoryTag);
        }
    }

    /**
     * Experience accounts only get a toast. Otherwise, with a network connection, a book whose
     * order type is 1 has its subscription toggled, and a book that is missing or has another
     * order type sends the user to the store.
     */
    @Override
    public void onClickSubscription(String bookId) {
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).showToast(
                        getResources().getString(R.string.experience_toast_no_favorite));
            }
        } else {

            if (SystemManager.checkNetWorkState(getActivity())) {
                String currentUser = SystemManager.getInstance().getCurrentUser();
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(currentUser, bookId);
                if (bookInfo != null && bookInfo.getOrderType() == 1) {
                    // The current state decides which way to toggle: subscribed books are
                    // unsubscribed, and others are subscribed.
                    boolean isSubscribed = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                    // The log path uses a fixed buy-shelf prefix for buy packages and the package
                    // id for others, followed by the category id; the action string matches the
                    // toggle direction.
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent(
                            (isBuyPkg(pkgId)
                                    ? "購買的書/" : pkgId + "/") + categoryId,
                            (isSubscribed
                                    ? "remove_follow_book" : "add_follow_book"), bookId);

                    String currentUserId = SystemManager.getInstance().getCurrentUser();
                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(currentUserId);
                    // Without a stored mission token nothing is sent and no toast is shown.
                    if (token != null) {
                        OrderBookNotificationParam param = new OrderBookNotificationParam(
                                token.getX_CSRF_TOKEN(),
                                token.getX_AUTH_TOKEN(),
                                "0",
                                bookInfo.getBook_ISBN(),
                                bookId,
                                bookInfo.getBookPackageId(),
                                currentUserId,
                                bookInfo.getBook_name());

                        // The bus handlers skip success events carrying this tag, because this
                        // fragment's own requests are handled by the ticket receivers; without the
                        // tag each toggle would reload the list twice.
                        param.setFromWhere("ModuleBookListFragmentV5");
                        // The fourth argument is true only in this unsubscribe branch; the
                        // returned ticket goes to `deleteTicket` for `deleteReceiver` to match.
                        if (isSubscribed) {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                                    param,
                                    false,
                                    true,
                                    bookInfo.getOrderType(),
                                    new BookLogic.BookNotifyTicketListener() {
                                        @Override
                                        public void onReceivedTicket(long ticket) {
                                            deleteTicket = ticket;
                                        }
                                    });
                        } else {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                                    param,
                                    false,
                                    false,
                                    bookInfo.getOrderType(),
                                    new BookLogic.BookNotifyTicketListener() {
                                        @Override
                                        public void onReceivedTicket(long ticket) {
                                            // Stored for `orderReceiver`, which acts only on a
                                            // broadcast that carries this ticket.
                                            orderTicket = ticket;
                                        }
                                    });
                        }
                    }
                } else {
                    SystemManager.getInstance().gotoBookStore(getActivity());
                }
            }
        }
    }


    /**
     * Posted to the main thread. It scrolls to the top, fetches the category, and remembers it as
     * the last selected type for this package; the fetch is skipped if the view has not been
     * created yet.
     */
    private void getDataByCategory(final String category) {
        if (mHandler != null) {
            mHandler.post(() -> {
                listScrollToTop();
                _getDataByCategory(category, false);
                UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkgId, category);
            });
        }
    }

    /**
     * Every branch restarts the loader first so the grid shows whatever the loader yields while
     * the matching network request runs; the request's completion event restarts the loader again.
     * The checks run in order: trial magazine, trial recommend-buy, subscribe, suggest, non-trial
     * recommend-buy, then the plain category list. Only the plain list receives the `refresh`
     * flag.
     */
    private void _getDataByCategory(String category, boolean refresh) {
        if (isTrialPkg(pkgId) && isFreeTrialMagazineCategory(category)) {
            restartBookLoader();
            getRecommendBookList();
        } else if (isTrialPkg(pkgId) && isFreeTrialRecommendBuyCategory(category)) {
            restartBookLoader();
            getBuyRecommendBookList();
        } else if (BookDBManager.isSubscribeCategory(category)) {
            restartBookLoader();
            getSubscribeList();
        } else if (BookDBManager.isSuggestBookCategory(category)) {
            restartBookLoader();
            getSuggestBooks(pkgId, category);
        } else {
            restartBookLoader();
            if (isRecommendBuyCategory(category)) {
                getBuyRecommendBookList();
            } else {
                getCurCategoryBookList(refresh);
            }
        }
    }

    private void getCurCategoryBookList(boolean refresh) {
        getCommonBookList(categoryId, refresh);
    }


    @Deprecated
    private void getSubscribeList() {

    }

    private void getCommonBookList(String category, boolean refresh) {
        // The view tag is sent as a string, such as "4821", and comes back as the event's view id.
        SyncDataLogic.getInstance().getBookListV5(pkgId, category, "", "" + randomViewID, refresh);
    }

    private void getBuyRecommendBookList() {
        SyncDataLogic.getInstance().getBuyRecommendV5();
    }

    private void getRecommendBookList() {
        SyncDataLogic.getInstance().getRecommendBookV5();
    }

    private void getSuggestBooks(String pkgId, String categoryId) {
        SyncDataLogic.getInstance().getSuggestBooks(pkgId, categoryId);
    }


    // Loader
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Returns null when the id matches no case or the category is null.
        Loader<Cursor> loader = null;
        // For fiction packages the category id is passed as the third loader argument; other
        // packages pass "-1".
        String userId = isFictionPkg(pkgId) ? categoryId : "-1";
        switch (id) {
            case ID_BOOK_CLOUD:
                boolean isRecommendBuy = bundle.getBoolean("isRecommendBuy", false);
                if (categoryId != null) {
                    if (isRecommendBuy) {
                        loader = BookShelfLogic.getInstance().getBuyRecommendLoader();
                    } else {
                        loader = BookShelfLogic.getInstance().getCloudContentExLoader(categoryId, pkgId, userId);
                    }
                } else {
                    // With no category there is nothing to query, so the adapter's cursor is
                    // cleared instead.
                    mAdapter.swapCursor(null);
                }
                break;
            case ID_BOOK_RECOMMEND:
                // The same two category checks as in `restartBookLoader` pick the loader, so the
                // cursor type matches the category shown.
                if (isTrialPkg(pkgId) && isFreeTrialMagazineCategory(categoryId)) {
                    loader = BookShelfLogic.getInstance().getRecommendBookLoader();
                } else if (isTrialPkg(pkgId) && isFreeTrialRecommendBuyCategory(categoryId)) {
                    loader = BookShelfLogic.getInstance().getBuyRecommendLoader();
                }
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case ID_BOOK_CLOUD:
                // Cloud results are shown only for non-trial, non-subscribe categories; whatever
                // the case, the refresh indicator is turned off below.
                if (categoryId != null && !BookDBManager.isSubscribeCategory(categoryId) && !isTrialPkg(pkgId)) {
                    if (bookListV != null) {
                        // An empty or null cursor switches to the empty view, which also starts
                        // the spinner; rows hide both and show the list.
                        if (cursor != null && cursor.getCount() > 0) {
                            hideEmptyView();
                            bookListV.setVisibility(View.VISIBLE);
                        } else {
                            showEmptyView();
                            bookListV.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The cursor is swapped in only if it is open and the adapter is still bound
                    // to the same category, so a cursor for another category never fills this
                    // grid.
                    if (cursor != null && !cursor.isClosed() && categoryId.equals(mAdapter.getCurrentCategoryId())) {
                        if (isRecommendBuyCategory(categoryId)) {
                            mAdapter.setCloudBookDataType(ModuleBookListFullCursorAdapter.CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND);
                        } else {
                            mAdapter.setCloudBookDataType(ModuleBookListFullCursorAdapter.CLOUD_BOOK_DATA_TYPE.NORMAL);
                        }
                        mAdapter.swapCursor(cursor, isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));
                    }
                }
                if (getActivity() != null &&
                        getActivity() instanceof MainActivityV5) {
                    MainActivityV5 activity = (MainActivityV5) getActivity();
                    // The refreshing state is cleared whatever the outcome, so the pull-to-refresh
                    // spinner stops after each load.
                    MainActivityV5.setRefreshing(false);
                }
                break;
            case ID_BOOK_RECOMMEND:
                // Trial loads use the same empty-or-visible rule, then set the adapter's data type
                // from the category before swapping.
                if (isTrialPkg(pkgId)) {
                    if (bookListV != null) {
                        if (cursor != null && cursor.getCount() > 0) {
                            hideEmptyView();
                            bookListV.setVisibility(View.VISIBLE);
                        } else {
                            showEmptyView();
                            bookListV.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (cursor != null && !cursor.isClosed()) {
                        if (mAdapter != null) {
                            if (isFreeTrialMagazineCategory(categoryId)) {
                                mAdapter.setCloudBookDataType(ModuleBookListFullCursorAdapter.CLOUD_BOOK_DATA_TYPE.RECOMMEND);
                            } else if (isFreeTrialRecommendBuyCategory(categoryId)) {
                                mAdapter.setCloudBookDataType(ModuleBookListFullCursorAdapter.CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND);
                            }
                            mAdapter.swapCursor(cursor, isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));
                        }

                    }
                }
                if (getActivity() != null &&
                        getActivity() instanceof MainActivityV5) {
                    MainActivityV5 activity = (MainActivityV5) getActivity();
                    MainActivityV5.setRefreshing(false);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Under the loader contract the old cursor is about to be closed, so the adapter drops its
        // reference to it.
        switch (loader.getId()) {
            case ID_BOOK_CLOUD:
            case ID_BOOK_RECOMMEND:
                if (mAdapter != null) {
                    mAdapter.swapCursor(null, isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));
                }
                break;
        }
    }

    private boolean isFictionPkg(String pkgId) {
        return BookShelfLogic.isFictionPkg(pkgId);
    }

    private boolean isTrialPkg(String pkgId) {
        return BookShelfLogic.isTrialPkg(pkgId);
    }

    private boolean isBuyPkg(String pkgId) {
        return BookShelfLogic.isBuyPkg(pkgId);
    }

    /**
     * Reads the result and ticket from the broadcast extras; a success whose ticket matches
     * reloads the list and shows the unsubscribed toast, and other results are ignored.
     */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            RequestEvent.DeleteOrderBookNotification result = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            if (deleteTicket == ticket) {

                switch (result) {
                    case SUCCEED:
                        restartBookLoader();

                        // Show Toast
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(
                                    getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }

                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * The same ticket rule as `deleteReceiver`, but for a new subscription, with the subscribed
     * toast.
     */
    private final BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            RequestEvent.OrderBookNotification result = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            if (orderTicket == ticket) {

                switch (result) {
                    case SUCCEED:
                        restartBookLoader();

                        // Show Toast
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(
                                    getResources().getString(R.string.tips_dialog_subscrption));
                        }

                        break;

                    default:
                        break;
                }
            }
        }
    };


    /**
     * Any change in login status pops the back stack, leaving this category view.
     */
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * A failure hides the spinner and retries the same category only for this view's own tag,
     * within the shared three-try limit. A success reloads when the tag matches or when the view
     * id is empty, which these checks treat as meant for every view; with tag 4821, ids "4821" and
     * "" reload and "17" does not.
     */
    public void onGetBookListDone(RequestEventGetBookList event) {
        if (event.type == RequestEventGetBookList.EventType.FAIL) {
            hideShelfLoadingView();

            if (mHandler != null && event.viewId.equals("" + randomViewID)) {
                if (retryCount < 3) {
                    retryCount++;
                    mHandler.post(() -> _getDataByCategory(categoryId, false));
                }
            }
        } else {
            if (event.viewId.equals("" + randomViewID) || event.viewId.length() == 0) {
                restartBookLoader();
            }
        }
    }

    /**
     * The suggest event carries no view tag, so retries are limited to the times when the current
     * category is still a suggest category.
     */
    public void onGetSuggestBooksDone(RequestEventGetSuggestBook event) {
        if (event.type == RequestEventGetSuggestBook.EventType.FAIL) {
            hideShelfLoadingView();
            if (mHandler != null && BookDBManager.isSuggestBookCategory(categoryId)) {
                if (retryCount < 3) {
                    retryCount++;
                    mHandler.post(() -> _getDataByCategory(categoryId, false));
                }
            }
        } else {
            restartBookLoader();
        }
    }

    /**
     * Returns early when the base class reports its callbacks removed, so nothing runs after
     * teardown.
     */
    public void onGetRecommendBookDone(RequestEventGetRecommendBook event) {
        if (isAllCallbackRemoved) {
            return;
        }

        if (event.type == RequestEventGetRecommendBook.EventType.FAIL) {
            hideShelfLoadingView();
        } else {
            restartBookLoader();
        }
    }

    /**
     * Success events from other screens reload the list so its subscription marks stay current;
     * this fragment's own requests are skipped here and handled by `deleteReceiver`.
     */
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            mHandler.post(() -> {
                if (!event.getFromWhere().equalsIgnoreCase("ModuleBookListFragmentV5")) {
                    restartBookLoader();
                }
            });
        }
    }

    /**
     * The same rule for new subscriptions, where the tag check defers this fragment's own requests
     * to `orderReceiver`.
     */
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            mHandler.post(() -> {
                if (!event.getFromWhere().equalsIgnoreCase("ModuleBookListFragmentV5")) {
                    restartBookLoader();
                }
            });
        }
    }

    /**
     * Shows the spinner and starts the infinite rotation; `hideShelfLoadingView` must clear the
     * animation as well as hide the view.
     */
    private void showShelfLoadingView() {
        if (mHandler != null && shelfLoadingView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    shelfLoadingView.setVisibility(View.VISIBLE);
                    Animation antiRotation = AnimationUtils.loadAnimation(HBApplication.getAppContext(),
                            R.anim.rotate_infinite);
                    shelfLoadingView.startAnimation(antiRotation);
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

    /**
     * Picks the subscribe-specific empty layout for the subscribe category and the general one
     * otherwise. The spinner is also started, because an empty grid here can mean the data is
     * still loading.
     */
    private void showEmptyView() {
        if (mHandler != null && emptyView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (BookDBManager.isSubscribeCategory(categoryId)) {
                        emptyView.setVisibility(View.GONE);
                        subscribeEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        subscribeEmptyView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    showShelfLoadingView();
                }
            });
        }
    }

    /**
     * Hides both empty layouts and the spinner; called when a cursor with rows arrives.
     */
    private void hideEmptyView() {
        if (mHandler != null && emptyView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    emptyView.setVisibility(View.GONE);
                    subscribeEmptyView.setVisibility(View.GONE);
                    hideShelfLoadingView();
                }
            });
        }
    }

    public void listScrollToTop() {
        if (mHandler != null && bookListV != null) {
            mHandler.post(() -> bookListV.smoothScrollToPosition(0));
        }
    }

    /**
     * The three category tests combine the package kind with a case-insensitive category match.
     * The two recommend-buy tests use the same constant with opposite package conditions, so at
     * most one of them is true for a given package.
     */
    private boolean isFreeTrialMagazineCategory(String categoryId) {
        return isTrialPkg(pkgId) && categoryId.equalsIgnoreCase(BookDBManager.CATEGORY_FREE_TRIAL_MAGAZINE);
    }

    private boolean isFreeTrialRecommendBuyCategory(String categoryId) {
        return isTrialPkg(pkgId) && categoryId.equalsIgnoreCase(BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY);
    }

    private boolean isRecommendBuyCategory(String categoryId) {
        return !isTrialPkg(pkgId) && categoryId.equalsIgnoreCase(BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY);
    }

    @SuppressWarnings("unused")
    private boolean isSuggestBooksCategory(String categoryId) {
        return !isBuyPkg(pkgId) && !isFictionPkg(pkgId) && !isTrialPkg(pkgId) && categoryId.equalsIgnoreCase(BookDBManager.CATEGORY_SUGGEST_BOOKS);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btGoBack) {
            handleBackPressed();
        }
    }

    /**
     * Leaves only when the main page's API time lock is not held; while it is held, back presses
     * are swallowed. The back button and system back both come here.
     */
    private void handleBackPressed() {
        Fragment fg = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
        boolean canPopFront = true;
        if (fg instanceof MainPageFragmentV5) {
            MainPageFragmentV5 fgV5 = (MainPageFragmentV5) fg;
            canPopFront = !fgV5.apiTimeLock.isLocked();
        }

        if (canPopFront) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Manual refreshes are throttled on the main thread. After one accepted at 10 000 ms, a
     * request at 40 000 ms is 30 000 ms later, so it gets a toast and is refused with the stored
     * time unchanged; one at 70 000 ms is accepted.
     */
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        if (mHandler != null) {
            mHandler.post(() -> {
                long now = SystemClock.elapsedRealtime();
                if (now - startTime_2 < PREVENT_DUPLICATE_REFRESH_TIME_2) {
                    Toast.makeText(getContext(), "更新太過頻繁，稍後再試。", Toast.LENGTH_SHORT).show();
                    return;
                }
                startTime_2 = now;
                // This is the only path that passes true for `refresh` to the book-list request.
                _getDataByCategory(categoryId, true);
            });
        }
    }

    /**
     * Called when this child becomes the visible page; rebuilding the grid also fetches the
     * category again.
     */
    @Override
    public void updateVisibleChild() {
        init();
    }
}
