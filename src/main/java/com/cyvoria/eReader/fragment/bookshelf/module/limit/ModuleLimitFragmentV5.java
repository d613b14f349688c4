/*
 * Shows a horizontal, initially hidden row of time-limited-download books on the main page, fed by
 * a cursor loader over locally stored cloud rows for one category and package. On view creation it
 * may start a network fetch of the book list, then starts the loader; each successful fetch,
 * follow or unfollow result, or refresh event restarts the loader, and non-empty results make the
 * row visible. Deferred work goes through a main-thread Handler and a queue of posted runnables so
 * that it can be cancelled together. Follow requests are matched to their broadcast results by
 * ticket numbers kept in two fields.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.limit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonCursorAdapter;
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
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowLimitEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Acts as click listener, loader callbacks, adapter listener and visible-child hook for the parent
 * main page, which allowClick and onClick assume is a MainPageFragmentV5.
 */
public class ModuleLimitFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModuleBookCommonCursorAdapter.ModuleBookCommonListener, MainPageFragmentV5.VisibleChildUpdatable {

    public static ModuleLimitFragmentV5 newInstance() {
        return new ModuleLimitFragmentV5();
    }

    private static final String TAG = "ModuleLimitFragmentV5";
    private View rootView;
    /**
     * Fixed category key shared by the fetch-time preference, the network fetch, the loader query
     * and the book-info arguments, so all of them refer to the same rows.
     */
    private final String categoryId = "180000";

    //region UI

    private ConstraintLayout mainContainer;

    private ImageView imgIcon;

    private TextView txLabel;
    private TextView txMore;

    private RecyclerView recyclerView;

    //endregion

    //region Loader
    public static final int ID_BOOK_CLOUD = 3008;
    /**
     * Created in init and holds the loader's cursor; later swaps replace the cursor it shows.
     */
    private ModuleBookCommonCursorAdapter cursorAdapter;
    /**
     * Tags this fragment's fetch so onGetBookListDone can recognise the matching response; stays 0
     * when init skipped the fetch.
     */
    private int randomViewID = 0;
    /**
     * Elapsed-realtime time of the last click accepted by allowClick.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    /**
     * Main-looper Handler created in onCreateView; before that, postInHandler drops work because
     * this is still null.
     */
    private Handler mHandler;
    /**
     * Default package id read in onCreateView and used for the loader, the package flags and book
     * opening.
     */
    private String pkgId = "";

    //endregion

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on attach rather than on view creation, so bus events can reach this fragment
        // before its views exist; unregistered in onDetach.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    /**
     * Wrappers that postInHandler has posted but that have not run yet, kept so
     * removeHandlerCallbacks can cancel all of them at once.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();


    /**
     * Click_Setup
     */
    private void setupListener(boolean doSet) {
        // Passing false removes the listener so that taps after onStop do nothing; onStart passes
        // true again.
        if (txMore != null) {
            txMore.setOnClickListener(!doSet ? null : this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        mHandler = new Handler(Looper.getMainLooper());
        // Read once here; later changes to the default package are not seen until the view is
        // created again.
        pkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        recyclerView = rootView.findViewById(R.id.rvMain);
        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);
        imgIcon.setImageResource(R.drawable.multi_limit);
        txLabel.setText(R.string.mainpage_module_time_limited_download);
        txMore.setVisibility(View.VISIBLE);

        // Hidden until onLoadFinished gets at least one row.
        mainContainer.setVisibility(View.GONE);
    }

    private void init() {
        String user = SystemManager.getInstance().getCurrentUser();
        ShePair defaultBookshelf = BookShelfLogic.getInstance().getDefaultPackage();
        // Last fetch time stored per user, package and category; -1 means none has been stored.
        long st = UserPreferencesManager.getInstance().getPrefGetBooksTimeLimit(user, defaultBookshelf.first, categoryId);

        // A refresh is requested when no fetch time is stored (-1) or when the current clock is
        // more than 2 minutes (120000 ms) past the stored time; otherwise the cached rows are
        // shown as they are.
        boolean needRefresh = st == -1 || System.currentTimeMillis() - st > 2 * 60 * 1000;
        if (needRefresh) {
            // Math.random() is in [0, 1), so the id is 1 to 9999; e.g. 0.5 gives 5000.5, cast to
            // 5000.
            randomViewID = (int) ((Math.random() * 9999) + 1);
            SyncDataLogic.getInstance().getBookListV5(defaultBookshelf.first, categoryId, randomViewID + "");
            // The fetch time is stored when the request is sent, not when it succeeds, so a failed
            // fetch still suppresses another one for two minutes.
            UserPreferencesManager.getInstance().setPrefGetBooksTimeLimit(user, defaultBookshelf.first, categoryId);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        cursorAdapter = new ModuleBookCommonCursorAdapter(getContext(), null, this, getActivity(), true);
        cursorAdapter.setCloudBookDataType(ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.NORMAL);

        boolean isTrial = isTrialPkg(pkgId);
        boolean isFiction = isFictionPkg(pkgId);
        boolean isBuy = isBuyPkg(pkgId);
        // The three package flags are set before the adapter is attached, so the first bound rows
        // already use them.
        cursorAdapter.setFlags(isTrial, isFiction, isBuy);

        recyclerView.setAdapter(cursorAdapter);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, getResources().getDrawable(R.drawable.module_list_divider)));

        // Starts the loader even when a fetch is pending, so cached rows show at once and
        // onGetBookListDone restarts it once new data arrives.
        initLoader();
    }

    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(ID_BOOK_CLOUD);
            isLoaderExist = false;
        }
        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }

    private void initLoader() {
        // initLoader reuses an existing loader with this id, while restartLoader below discards it
        // and queries again.
        LoaderManager.getInstance(this).initLoader(ID_BOOK_CLOUD, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Runs on the UI thread because callers include broadcast receivers and handler posts;
            // isAdded is checked when the task runs, since the fragment may be detached by then.
            activity.runOnUiThread(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this).restartLoader(ID_BOOK_CLOUD, null, this);
                    isLoaderExist = true;
                }
            });
        }
    }

    /**
     * Returns true only if at least 500 ms passed since the last accepted click and the parent's
     * API lock is free. Example: an accepted click at 1000 ms, then one at 1300 ms gives interval
     * 300 < 500, so false and startTime stays 1000. A click that passes the interval check updates
     * startTime even when the lock makes it return false.
     */
    private boolean allowClick() {
        long nowTime = SystemClock.elapsedRealtime();
        long interval = nowTime - startTime;
        boolean isAvailable = false;
        if (getParentFragment() != null && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked()) {
            //is not locked.
            isAvailable = true;
        }
        if (interval < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        }

        startTime = nowTime;
        return isAvailable;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txMore:
                // Uses only the parent's API lock, not allowClick, so the 500 ms repeat guard does
                // not apply to this button.
                if (getParentFragment() != null && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked()) {
                    BookLogManager.getInstance().saveLogNewHomeClickEvent("限時下載", "看更多", "");
                    ShePair currentPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                    String category = getString(R.string.category_booklist) + "_" + currentPkg.first + "_" + getString(R.string.mainpage_module_header_more);
                    String action = getString(R.string.action_open);
                    HBApplication.setFirebaseLogEvent(category, action, getString(R.string.mainpage_module_time_limited_download), "");
                    // Opening the full list is left to whoever subscribes to NotifyShowLimitEvent.
                    BusProvider.getInstance().post(new NotifyShowLimitEvent());
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are live only between onStart and onStop; follow results broadcast while
        // stopped are not seen here.
        IntentFilter deleteNotificationFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteNotificationFilter);

        IntentFilter orderNotificationFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderNotificationFilter);

        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a one-second delay, brings back a loader that onPause or a cancel event destroyed;
        // the delay goes through postInHandler so removeHandlerCallbacks can cancel it.
        postInHandler(() -> {
            if (isAdded() && !isLoaderExist) {
                restartLoader();
            }
        }, 1000);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroys the loader one second after pausing; a quick resume can run before this, so
        // both tasks check the loader flag when they run.
        postInHandler(() -> {
            if (isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_BOOK_CLOUD);
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);

        setupListener(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Only ID_BOOK_CLOUD is ever requested by this class; other ids get null.
        if (id != ID_BOOK_CLOUD) return null;
        return BookShelfLogic.getInstance().getCloudContentExLoader(categoryId, pkgId, "-1");
    }

    /**
     * Number of delayed restarts still allowed after empty loads; it is never reset, so it counts
     * over the fragment's whole life.
     */
    private int retry = 5;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_BOOK_CLOUD && recyclerView != null && cursorAdapter != null) {
            if (data != null && data.getCount() > 0) {
                // Moves the cursor to its first row before handing it to the adapter.
                data.moveToFirst();
                cursorAdapter.swapCursor(data);

                mainContainer.setVisibility(View.VISIBLE);
                // Tells other listeners on the bus that this module has become visible.
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
            } else {
                // The empty or null cursor is still swapped in so that old rows are not shown.
                cursorAdapter.swapCursor(data);
                mainContainer.setVisibility(View.GONE);
                // Starting at 5, empty loads schedule restarts 3 s later while retry is 5, 4, 3, 2
                // and 1; after the fifth one it reaches 0 and empty loads stop scheduling, though
                // it keeps decreasing.
                if (retry > 0) {
                    mHandler.postDelayed(() -> restartLoader(), 3000);
                }
                retry--;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ID_BOOK_CLOUD && recyclerView != null && cursorAdapter != null) {
            // Drops the adapter's reference to a cursor the loader is about to close.
            cursorAdapter.swapCursor(null);
        }
    }

    //region Events
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList event) {
            ModuleLimitFragmentV5.this.onGetBookListDone(event);
        }

        @Subscribe
        public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
            ModuleLimitFragmentV5.this.onNotifyRequestEventDeleteOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
            ModuleLimitFragmentV5.this.onNotifyRequestEventOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModuleLimitFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            ModuleLimitFragmentV5.this.onNotifyResumeRefreshEvent(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
            ModuleLimitFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }

        @Subscribe
        public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
            ModuleLimitFragmentV5.this.onNotifyRequestEventGetFavorite(event);
        }
    };
    //endregion

    //region Request Done
    public void onGetBookListDone(RequestEventGetBookList event) {
        // Takes a successful response that carries this fragment's view id, or any successful
        // response with an empty view id; responses tagged for other views are ignored.
        if (event.type == RequestEventGetBookList.EventType.SUCCESS && (event.viewId.equals(randomViewID + "") || event.viewId.length() == 0)) {
            // The loader re-reads the stored rows that the fetch has just written.
            mHandler.post(() -> restartLoader());
        }
    }

    //endregion

    //region Adapter Listener
    @Override
    public void onOpenBookInfo(String isbn, AdapterExtraData adapterExtraData) {
        // Shares the 500 ms repeat guard and the parent lock with onClickFollow.
        if (!allowClick()) {
            return;
        }

        //region Log
        String category = "限時下載";
        String action = "book";
        String label = isbn;

        BookLogManager.getInstance().saveLogNewHomeClickEvent(category, action, label);
        //endregion
        if ((adapterExtraData.isSeriesBook || adapterExtraData.isMultipleBook) && !isTrialPkg(pkgId)) {
            Bundle argumentsData = new Bundle();
            argumentsData.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            argumentsData.putString("isbn_id", adapterExtraData.isbn);
            // Subscription categories are passed as "-1" instead of this category id.
            argumentsData.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
            argumentsData.putString("pkgId", pkgId);
            argumentsData.putString("bookId", isbn);
            argumentsData.putBoolean("is_18X", adapterExtraData.is18X);
            argumentsData.putString("BookSelfType", BookLogic.BookSelfType.Cloud.toString());
            argumentsData.putString("ga_tag_category", getString(R.string.mainpage_module_time_limited_download));

            BookShelfLogic.getInstance().openBookInfo(requireActivity(), argumentsData);
        } else {
            BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
            String gaTagCategory = getString(R.string.mainpage_module_time_limited_download);
            BookShelfLogic.getInstance().openBookOrInfo(isbn, getActivity(), bookSelfType, adapterExtraData.isMultipleBook, pkgId, categoryId, gaTagCategory);
        }
    }

    @Override
    public void onClickFollow(String bookId) {
        if (!allowClick()) {
            return;
        }

        // Logged-in experience users only get a toast; no network check or request follows.
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {

            Activity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }

        } else if (SystemManager.checkNetWorkState(getActivity())) {
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);

            // Only books with order type 1 can be followed or unfollowed here; a missing book or
            // another type sends the user to the book store.
            if (bookInfo != null && bookInfo.getOrderType() == 1) {

                // The current follow state decides both the logged action and whether the request
                // removes or adds the follow.
                boolean isBooked = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());

                //region Log
                String category = "限時下載";
                String action = isBooked ? "remove_follow_book" : "add_follow_book";
                String label = bookId;

                BookLogManager.getInstance().saveLogNewHomeFollowEvent(category, action, label);
                //endregion

                UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                // Without a mission token the request is skipped silently after the log entry was
                // saved.
                if (token != null) {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    OrderBookNotificationParam param = new OrderBookNotificationParam(
                            token.getX_CSRF_TOKEN(),
                            token.getX_AUTH_TOKEN(),
                            "0",
                            bookInfo.getBook_ISBN(),
                            bookId,
                            bookInfo.getBookPackageId(),
                            userId,
                            bookInfo.getBook_name());
                    // Marks the request so the bus handlers below can tell that it came from this
                    // fragment.
                    param.setFromWhere("ModuleLimitFragmentV5");
                    if (isBooked) {
                        // Unfollow request; the calls differ only in the fourth argument and in
                        // which ticket field the callback fills, and the delete receiver acts only
                        // on a broadcast carrying that ticket.
                        BookLogic.getInstance().buyOrJoinOrSubscribe(
                                getActivity(), param, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
                                        deleteTicket = ticket;
                                    }
                                });
                    } else {
                        // Follow request; its ticket goes to orderTicket, which orderReceiver
                        // compares against.
                        BookLogic.getInstance().buyOrJoinOrSubscribe(
                                getActivity(), param, false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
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

    /**
     * The three helpers pass straight through to static BookShelfLogic checks for the given
     * package id.
     */
    private boolean isFictionPkg(String pkgId) {
        return BookShelfLogic.isFictionPkg(pkgId);
    }

    private boolean isTrialPkg(String pkgId) {
        return BookShelfLogic.isTrialPkg(pkgId);
    }

    private boolean isBuyPkg(String pkgId) {
        return BookShelfLogic.isBuyPkg(pkgId);
    }

    //endregion

    //region BroadcastReceiver OrderBookNotification
    private long deleteTicket;
    private long orderTicket;

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the result and ticket from the broadcast extras; broadcasts whose ticket does
            // not match are ignored before the result is used.
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket != ticket) return;
            switch (event) {
                case SUCCEED:
                    // On success the loader is restarted so the row's follow state reflects the
                    // change, and a toast confirms it; other results do nothing.
                    restartLoader();
                    Activity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same handling as deleteReceiver, but for follow results matched against orderTicket.
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket != ticket) return;
            switch (event) {
                case SUCCEED:
                    restartLoader();
                    Activity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                    }
                    break;
            }
        }
    };

    //endregion

    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
        // Bus copy of the unfollow result; requests made from this fragment are skipped because
        // the ticket-matched receiver already restarted the loader for them.
        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                // The origin tag is compared ignoring case with the value set in onClickFollow.
                if (!event.getFromWhere().equalsIgnoreCase("ModuleLimitFragmentV5")) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Same as the unfollow handler above, for follow results raised elsewhere.
     */
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase("ModuleLimitFragmentV5")) {
                    restartLoader();
                }
            });
        }
    }

    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        // Acts only while the new home page is visible, and expects the host activity to be a
        // MainActivityV5.
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            // Fetches again with the last view id, so onGetBookListDone will accept the response,
            // and also restarts the loader after 500 ms to show cached rows meanwhile.
            mHandler.post(() -> SyncDataLogic.getInstance().getBookListV5(pkgId, categoryId, randomViewID + ""));
            mHandler.postDelayed(() -> restartLoader(), 500);
        }
    }

    /**
     * Posted through postInHandler so a later cancel event can drop it.
     */
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        postInHandler(() -> restartLoader());
    }

    /**
     * Clears queued posts first so a delayed restart cannot bring the loader back after it is
     * destroyed here.
     */
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        removeHandlerCallbacks();
        if (mHandler != null && isLoaderExist) {
            mHandler.post(() -> {
                destroyLoader(ID_BOOK_CLOUD);
                isLoaderExist = false;
            });
        }
    }

    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
        // A favourite-list result can change row state, so the loader is re-read.
        postInHandler(() -> restartLoader());

    }

    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    /**
     * Each runnable is wrapped in a task that removes itself from runnableQueue before running, so
     * the queue holds only pending work; the last element is that new wrapper. A delay of 0 or
     * less posts it at once; with a null Handler the runnable is dropped.
     */
    private void postInHandler(Runnable runnable, long delay) {
        if (mHandler != null) {
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    runnableQueue.remove(this);
                    runnable.run();
                }
            });
            if (delay > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * Removing with a null token drops every pending post of each queued wrapper; optional message
     * ids are removed as well, and callers here pass none.
     */
    private void removeHandlerCallbacks(int... messageId) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(runnable, null);
                }
            }
            runnableQueue.clear();
        }

        if (messageId != null && messageId.length > 0 && mHandler != null) {
            for (int message : messageId) {
                if (mHandler != null) {
                    mHandler.removeMessages(message);
                }
            }
        }
    }

    @Override
    public void updateVisibleChild() {
        // Called by the parent page to redraw the visible rows with the current cursor; it expects
        // init to have created the adapter.
        cursorAdapter.notifyDataSetChanged();
    }
}
