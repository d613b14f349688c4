/*
 * Shows one category's books as a horizontal row on the main page and keeps the row hidden until a
 * loader returns at least one row. newInstance stores the category in the arguments, onCreate
 * reads it, and onViewCreated builds the list and starts a cursor loader whose id comes from the
 * category's hash. Bus events, ticket-matched broadcasts, lifecycle callbacks and empty-result
 * rechecks all refresh through restartLoader. Work for the main-thread handler goes through
 * postInHandler, which records it in runnableQueue so removeHandlerCallbacks can cancel it. Taps
 * pass through allowClick and then open a book page or post a category selection.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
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
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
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
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ModuleTopSixFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        ModuleBookCommonCursorAdapter.ModuleBookCommonListener, MainPageFragmentV5.VisibleChildUpdatable {

    private static final String TAG = "ModuleTopSixFragmentV5";
    /**
     * Time of the last click that passed the gap check, in SystemClock.elapsedRealtime
     * milliseconds; it starts at 0, so the first click is never rejected for coming too soon.
     */
    protected long startTime = 0L;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;//設定避免重複點選時間(mil. sec)
    /**
     * Added to the category hash to form this module's loader id, so each category's module uses
     * its own loader.
     */
    public static final int ID_TOP_SIX = 3017;
    /**
     * Wrapped runnables still pending on mHandler; each removes itself when it runs, so this list
     * holds only work that can still be cancelled.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();
    /**
     * Message code for the delayed check that follows an empty load; MyHandler.dispatchMessage
     * handles it and postInHandler never uses it.
     */
    private static final int MSG_WHAT_CHECK_DATA_EXIST = 1234;
    /**
     * Counts empty-data checks over the fragment's life; this class only increments it, so at most
     * four checks ever act.
     */
    private int checkTimes = 0;

    private View rootView;
    private RecyclerView recyclerView;
    private ModuleBookCommonCursorAdapter cursorAdapter;
    private ConstraintLayout mainContainer;
    // Module Header
    private ImageView imgIcon;
    private TextView txLabel, txMore;

    /**
     * Tickets returned by the last unfollow and follow requests; the broadcast receivers act only
     * on a reply carrying the matching ticket.
     */
    private long deleteTicket, orderTicket;
    /**
     * Package read once in onCreate; loader arguments, adapter flags and book opening all use this
     * copy.
     */
    private ShePair pkg;
    private MyHandler mHandler = null;

    private String categoryId, categoryName;
    /**
     * categoryId.hashCode(); int addition with ID_TOP_SIX may wrap, but the same category always
     * gives the same loader id.
     */
    private int hash;

    /**
     * Stores both strings as arguments, which onCreate reads back; categoryId must be non-null
     * because onCreate takes its hashCode.
     */
    public static ModuleTopSixFragmentV5 newInstance(String categoryId, String categoryName){
        ModuleTopSixFragmentV5 fragment = new ModuleTopSixFragmentV5();
        Bundle bundle = new Bundle();
        bundle.putString("categoryId", categoryId);
        bundle.putString("categoryName", categoryName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The bus handler stays registered from attach to detach, so events can arrive while the
        // view is gone; refreshes therefore check isAdded inside restartLoader.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    private void setupListener(boolean isToSetListener) {
        // Attaching the listener in onStart and clearing it in onStop limits the "more" tap to a
        // started fragment.
        if(txMore != null)
            txMore.setOnClickListener(isToSetListener ? this : null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The package comes from stored user preferences; its first element is the package id used
        // by every package check below.
        pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        categoryId = getArguments().getString("categoryId");
        categoryName = getArguments().getString("categoryName");
        hash = categoryId.hashCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        // The handler runs on the main looper, so posted refreshes, delayed checks and loader
        // destruction all run on the UI thread.
        mHandler = new MyHandler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    private void findView() {
        mainContainer = (ConstraintLayout) rootView.findViewById(R.id.main_container);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvMain);
        imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
        txLabel = (TextView) rootView.findViewById(R.id.txLabel);
        txMore = (TextView) rootView.findViewById(R.id.txMore);
        txMore.setVisibility(View.VISIBLE);

        imgIcon.setImageResource(R.drawable.multi_category);
        txLabel.setText(categoryName);
        // The module starts hidden; only onLoadFinished with a non-empty cursor shows it.
        mainContainer.setVisibility(View.GONE);
    }

    private void init() {

        String userAccount = SystemManager.getInstance().getCurrentUser();

        // A horizontal layout manager makes the row scroll sideways.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        // This reads the package again from preferences instead of using the pkg field; the
        // adapter gets the negated buy flag.
        boolean isBuyUser = BookShelfLogic.isBuyPkg(UserPreferencesManager.getInstance().getUserLastSelectedPkg().first);
        cursorAdapter = new ModuleBookCommonCursorAdapter(getContext(), null, this,
                getActivity(), !isBuyUser);
        // Subscribe categories make the adapter treat rows as subscribed cloud books; every other
        // category is treated as normal.
        cursorAdapter.setCloudBookDataType(isSubscribeCategory(categoryId) ?
                ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.SUBSCRIBE :
                ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.NORMAL);
        cursorAdapter.setFlags(isTrialPkg(pkg.first), isFictionPkg(pkg.first), isBuyPkg(pkg.first));
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL,
                getResources().getDrawable(R.drawable.module_list_divider)));

        // Loading starts only after the adapter is attached, so the first cursor has somewhere to
        // go.
        startLoader();
    }

    private void startLoader() {
        Bundle args = new Bundle();
        args.putString("categoryId", categoryId);
        args.putBoolean("isRecommendBuy", isRecommendBuyCategory());
        // initLoader reuses an existing loader with this id; isLoaderExist records that one is
        // active so onResume and onPause know whether to recreate or destroy it.
        LoaderManager.getInstance(this).initLoader(hash + ID_TOP_SIX, args, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        // Broadcasts and bus events call this, so the work is moved to the UI thread; with no
        // activity it does nothing, and the isAdded check skips a fragment that has since been
        // removed.
        if(getActivity() != null){
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    Bundle args = new Bundle();
                    args.putString("categoryId", categoryId);
                    args.putBoolean("isRecommendBuy", isRecommendBuyCategory());
                    // restartLoader throws away the old loader and queries again, unlike
                    // initLoader, which would hand back cached data.
                    LoaderManager.getInstance(this).restartLoader(hash + ID_TOP_SIX, args, this);
                    isLoaderExist = true;
                }
            });
        }
    }

    /**
     * Allows a click only when at least 500 ms have passed since the last accepted one and the
     * parent page's API lock is not held. With accepted clicks at 1000 and 1300 ms, the second is
     * rejected (300 < 500); a click at 1600 ms passes (600 ms). Without a parent fragment the
     * result is false, yet startTime still advances.
     */
    private boolean allowClick() {
        long gapTime = SystemClock.elapsedRealtime();
        boolean isAllowClick = false;
        if(getParentFragment() != null){
            isAllowClick = !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked();
        }
        if((gapTime - startTime) < PREVENT_DUPLICATE_CLICK_TIME){
            return false;
        } else{
            startTime = gapTime;
            return isAllowClick;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txMore:
                // Logs the tap under "Top6/" plus the category before posting the selection that
                // opens the full category list.
                BookLogManager.getInstance().saveLogNewHomeClickEvent("Top6/" + categoryId, "看更多", "");
                // This local pkg is read fresh and hides the field of the same name.
                ShePair pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + pkg.first + "_" + getString(R.string.mainpage_module_header_more),
                        getString(R.string.action_open),
                        getString(R.string.mainpage_module_top6) + "_" + categoryId,
                        "");

                BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD, categoryId, categoryName));
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null when the id or category does not belong to this module. Subscribe
        // categories load tracked books; otherwise the recommend-to-buy flag chooses between the
        // buy-recommendation loader and a cloud-content loader limited to 30 rows.
        Loader<Cursor> loader = null;
        boolean isRecommendBuy = args.getBoolean("isRecommendBuy", false);
        String _categoryId = args.getString("categoryId");
        if(id == (hash + ID_TOP_SIX) && categoryId.equalsIgnoreCase(_categoryId)){
            String pkgId = pkg != null ? pkg.first : "0";
            // The category is passed as the fiction category only for fiction packages; other
            // packages get "-1".
            String fcId = isFictionPkg(pkg.first) ? _categoryId : "-1";
            if(isSubscribeCategory(_categoryId)){
                boolean switchUnDownload = PersonalLogic.getInstance().getLastLocalUnDownload();
                String userAccount = SystemManager.getInstance().getCurrentUser();
                loader = BookShelfLogic.getInstance().getTrackBookLoader(userAccount, switchUnDownload, "-1", pkgId, "0");
            } else {
                loader = isRecommendBuy
                        ? BookShelfLogic.getInstance().getBuyRecommendLoader()
                        : BookShelfLogic.getInstance().getCloudContentExLimitedLoader(_categoryId, pkgId, fcId, "30");
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader.getId() == (hash + ID_TOP_SIX) && recyclerView != null && cursorAdapter != null){
            if(data != null && data.getCount() > 0) {
                // The cursor is rewound before the adapter takes it, so reading starts at the
                // first row.
                data.moveToFirst();
                cursorAdapter.swapCursor(data);
                mainContainer.setVisibility(View.VISIBLE);

                // Tells listeners on the bus that this module has become visible.
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
            } else {
                // An empty or null cursor clears the list, hides the module and schedules a data check two
                // seconds later.
                cursorAdapter.swapCursor(null);
                mainContainer.setVisibility(View.GONE);
                mHandler.sendEmptyMessageDelayed(MSG_WHAT_CHECK_DATA_EXIST, 2000);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here keeps the adapter from holding the cursor the loader is about
        // to close.
        if(loader.getId() == (hash + ID_TOP_SIX) && recyclerView != null && cursorAdapter != null){
            cursorAdapter.swapCursor(null);
        }
    }

    public void onGetBookListDone(RequestEventGetBookList event) {
        // Only successful book-list fetches tagged "TOP6" trigger a reload; other modules' fetches
        // are ignored.
        if(event.type == RequestEventGetBookList.EventType.SUCCESS && event.viewId.equals("TOP6")) {
            restartLoader();
        }
    }

    @Override
    public void onOpenBookInfo(String bookId, AdapterExtraData adapterExtraData) {
        if(allowClick()){
            BookLogManager.getInstance().saveLogNewHomeClickEvent("Top6/" + categoryId, "book", bookId);
            // Series and multiple-volume books open the series info page unless the package is a
            // trial; everything else goes through openBookOrInfo.
            if((adapterExtraData.isSeriesBook || adapterExtraData.isMultipleBook) && !isTrialPkg(pkg.first)){

                Bundle seriesBookBundle = new Bundle();
                seriesBookBundle.putString("SeriesBookInfoDisplayType",
                        SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
                seriesBookBundle.putString("isbn_id", adapterExtraData.isbn);
                // Subscribe categories are sent as "-1" so the series page does not filter by
                // them.
                seriesBookBundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
                seriesBookBundle.putString("pkgId", pkg.first);
                seriesBookBundle.putString("bookId", bookId);
                seriesBookBundle.putBoolean("is_18X", adapterExtraData.is18X);
                seriesBookBundle.putString("BookSelfType", BookLogic.BookSelfType.Cloud.toString());
                seriesBookBundle.putString("ga_tag_category", getString(R.string.mainpage_module_top6));

                // Open Series Book Info Page
                BookShelfLogic.getInstance().openBookInfo(requireActivity(), seriesBookBundle);
            } else {
                BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
                String gaTagCategory = getString(R.string.mainpage_module_top6);
                BookShelfLogic.getInstance().openBookOrInfo(bookId, this.getActivity(), bookSelfType, adapterExtraData.isMultipleBook, pkg.first, categoryId, gaTagCategory);
            }
        }
    }

    @Override
    public void onClickFollow(String bookId) {
        if(allowClick()){
            // A logged-in experience user only sees a toast and cannot follow.
            if(PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()){
                FragmentActivity activity = getActivity();
                if(activity instanceof MainActivityV5){
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
            } else {
                // Without a network connection the tap does nothing. Books whose order type is not
                // 1 send the user to the book store instead.
                if (SystemManager.checkNetWorkState(getActivity())) {
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                    if(bookInfo != null && bookInfo.getOrderType() == 1){
                        // A true result leads to the remove path: it is logged as
                        // remove_follow_book and sends the unfollow request whose ticket goes to
                        // deleteTicket.
                        boolean isUnOrder = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());

                        BookLogManager.getInstance().saveLogNewHomeFollowEvent("Top6/" + categoryId,
                                isUnOrder ? "remove_follow_book" : "add_follow_book",
                                bookId);
                        UserPreferencesManager.MissionToken mt = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                        // Without a mission token no request is sent and the tap has no effect.
                        if(mt != null){
                            String userAccount = SystemManager.getInstance().getCurrentUser();
                            final OrderBookNotificationParam param = new OrderBookNotificationParam(
                                    mt.getX_CSRF_TOKEN(),
                                    mt.getX_AUTH_TOKEN(),
                                    "0",
                                    bookInfo.getBook_ISBN(),
                                    bookId,
                                    bookInfo.getBookPackageId(),
                                    userAccount,
                                    bookInfo.getBook_name());
                            // This tag lets the bus handlers below skip the echo of this module's
                            // own request; the refresh for it comes from the ticket-matched
                            // broadcast receivers.
                            param.setFromWhere("ModuleTopSixFragmentV5");
                            if(isUnOrder){
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, bookInfo.getOrderType(),
                                        new BookLogic.BookNotifyTicketListener() {
                                            @Override
                                            public void onReceivedTicket(long ticket) {
                                                deleteTicket = ticket; //save deleteTicket
                                            }
                                        });
                            } else {
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, bookInfo.getOrderType(),
                                        new BookLogic.BookNotifyTicketListener() {
                                            @Override
                                            public void onReceivedTicket(long ticket) {
                                                orderTicket = ticket; //save orderTicket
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

    }

    private boolean isFictionPkg(String pkgId){
        return BookShelfLogic.isFictionPkg(pkgId);
    }

    private boolean isTrialPkg(String pkgId){
        return BookShelfLogic.isTrialPkg(pkgId);
    }

    private boolean isBuyPkg(String pkgId){
        return BookShelfLogic.isBuyPkg(pkgId);
    }

    private boolean isRecommendBuyCategory(){
        // True only for the recommend-to-buy category outside trial packages; the comparison
        // ignores case.
        return !isTrialPkg(pkg.first) && categoryId.equalsIgnoreCase(BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY);
    }

    private boolean isSubscribeCategory(String categoryId){
        return BookDBManager.isSubscribeCategory(categoryId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both receivers listen only between onStart and onStop, so a reply that arrives while the
        // fragment is stopped is lost.
        IntentFilter deleteFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteFilter);

        IntentFilter orderFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderFilter);

        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The one-second delay lets a quick pause and resume settle. Pause at 0 ms and resume at
        // 200 ms: the pause task runs at 1000 ms, destroys the loader and clears the flag, and the
        // resume task at 1200 ms sees no loader and restarts it.
        postInHandler(() -> {
            if(isAdded() && !isLoaderExist) {
                restartLoader();
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is checked when the task runs, not when it is posted, so a loader destroyed in
        // the meantime is not destroyed twice.
        postInHandler(() -> {
            if(isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(hash + ID_TOP_SIX);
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

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries a serialized result enum and the ticket; only SUCCEED with
            // this fragment's unfollow ticket reloads and shows the cancel toast.
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if(deleteTicket == ticket){
                switch(event){
                    case SUCCEED:
                        restartLoader();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                        break;
                }
            }
        }
    };

    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same pattern as deleteReceiver, matching the follow ticket and showing the subscribe
            // toast.
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if(orderTicket == ticket){
                switch(event){
                    case SUCCEED:
                        restartLoader();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                        break;
                }
            }
        }
    };

    // Otto Events
    private final Object mEventBusHandler = new Object() {
        // Each bus method only forwards to the fragment method of the same name, so every event is
        // handled in one place.
        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList event) {
            ModuleTopSixFragmentV5.this.onGetBookListDone(event);
        }

        @Subscribe
        public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
            ModuleTopSixFragmentV5.this.onNotifyRequestEventGetFavorite(event);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            ModuleTopSixFragmentV5.this.onNotifyResumeRefreshEvent(event);
        }

        @Subscribe
        public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
            ModuleTopSixFragmentV5.this.onNotifyRequestEventDeleteOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
            ModuleTopSixFragmentV5.this.onNotifyRequestEventOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
            ModuleTopSixFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }
    };

    /**
     * Favorite changes reload the row through the handler, so the refresh can be cancelled along
     * with other pending work.
     */
    public void onNotifyRequestEventGetFavorite(@SuppressWarnings("unused") RequestEventGetFavorite event) {
        postInHandler(() -> {
            //refresh
            restartLoader();
        });
    }

    public void onNotifyResumeRefreshEvent(@SuppressWarnings("unused") NotifyResumeRefreshEvent event) {
        postInHandler(() -> {
            restartLoader();
        });
    }

    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
        if(event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS){
            postInHandler(() -> {
                // Requests tagged with this class name are skipped because orderReceiver and
                // deleteReceiver already refresh for them.
                if(!event.getFromWhere().equalsIgnoreCase("ModuleTopSixFragmentV5"))
                    restartLoader();
            });

        }
    }

    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        if(event.type == RequestEventOrderBookNotification.EventType.SUCCESS){
            postInHandler(() -> {
                if(!event.getFromWhere().equalsIgnoreCase("ModuleTopSixFragmentV5"))
                    restartLoader();
            });
        }
    }

    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event){
        // Cancels pending posted refreshes and any scheduled empty-data check before the loader is
        // destroyed, so no queued task revives it.
        removeHandlerCallbacks(MSG_WHAT_CHECK_DATA_EXIST);
        if(mHandler != null){
            if(isLoaderExist){
                // The destruction is posted, not run inline, so it always happens on the main
                // looper.
                mHandler.post(() -> {
                    destroyLoader(hash + ID_TOP_SIX);
                    isLoaderExist = false;
                });
            }
        }
    }

    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    private void postInHandler(Runnable runnable, long delayInMillis) {
        if (mHandler != null) {
            // The wrapper removes itself from runnableQueue before running, so a run task can no
            // longer be cancelled and the list holds only pending work.
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    runnableQueue.remove(this);
                    runnable.run();
                }
            });
            if (delayInMillis > 0) {
                // The wrapper just added is the last element, so that is the one posted.
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delayInMillis);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * Takes out every pending wrapped runnable and then every queued message with the given codes;
     * posted runnables are not messages with those codes, so both steps are needed.
     */
    private void removeHandlerCallbacks(int... what) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null) mHandler.removeCallbacks(runnable, null);
            }
            runnableQueue.clear();
        }
        if (what != null && what.length > 0 && mHandler != null) {
            for (int value : what) {
                if (mHandler != null) mHandler.removeMessages(value);
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        // Destroys the loader, cancels pending handler work and the empty-data check, then lets
        // the base class do its own cleanup.
        if(isLoaderExist) {
            destroyLoader(hash + ID_TOP_SIX);
            isLoaderExist = false;
        }
        removeHandlerCallbacks(MSG_WHAT_CHECK_DATA_EXIST);
        super.removeAllCallbacks();
    }

    @Override
    public void updateVisibleChild() {
        // Rebinds the visible rows from the current cursor without reloading.
        cursorAdapter.notifyDataSetChanged();
    }

    public class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            // The default dispatch runs first, so posted runnables still execute; the check below
            // reacts only to the empty-data message code.
            super.dispatchMessage(msg);
            if (msg.what == MSG_WHAT_CHECK_DATA_EXIST) {
                checkTimes++;
                // checkTimes is incremented first, so checks one to four can act and the fifth and
                // later ones are dropped. A fragment that is no longer added, or has no adapter,
                // stops the chain.
                if (checkTimes < 5 && isAdded() && cursorAdapter != null) {
                    // A refresh runs only when the adapter shows at most one item; with more
                    // items the check is simply re-armed for another two seconds.
                    if (cursorAdapter.getItemCount() <= 1) {
                        restartLoader();
                    } else {
                        sendEmptyMessageDelayed(MSG_WHAT_CHECK_DATA_EXIST, 2000);
                    }
                }
            }
        }
    }
}
