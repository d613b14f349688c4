/*
 * Shows a horizontal row of newly arrived titles on the main page, fed by a Cursor loader whose
 * query depends on the user's last selected package. Packages whose id contains "PKG_10001" get
 * ModuleNewArrivalCursorAdapter and a second loader that counts rows per data type, so the "more"
 * link can report which kinds of content exist. Other packages get ModuleBookCommonCursorAdapter
 * and start a cloud book-list sync first. Bus events, broadcast results and handler-posted
 * runnables mostly end in restartLoader, which re-runs the queries on the UI thread. Loaders are
 * built in onViewCreated, torn down a second after onPause and rebuilt a second after onResume.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.newarrival;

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
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonCursorAdapter;
import com.cyvoria.eReader.adapter.module.ModuleNewArrivalCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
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
import com.cyvoria.eReader.util.events.ActionEvent.NotifyNewReleaseDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowNewArrivalEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetNewRelease;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements both adapter listener interfaces because init installs one of two adapters depending
 * on the package. VisibleChildUpdatable lets the parent MainPageFragmentV5 ask for a redraw of the
 * rows.
 */
public class ModuleNewArrivalFragmentV5 extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        ModuleNewArrivalCursorAdapter.ModuleNewArrivalListener,
        ModuleBookCommonCursorAdapter.ModuleBookCommonListener,
        MainPageFragmentV5.VisibleChildUpdatable {

    /**
     * Loader ids within this fragment's LoaderManager. ID_NEW_ARRIVAL supplies the row cursor.
     * ID_NEW_ARRIVAL_CHECK_DATA_COUNT is created only for "PKG_10001" packages and yields
     * DataType/Count rows that fill hasBooks, hasAudios and hasBlogs.
     */
    public static final int ID_NEW_ARRIVAL = 3010;
    public static final int ID_NEW_ARRIVAL_CHECK_DATA_COUNT = 3020;

    private static final String TAG = "ModuleNewArrivalFragmentV5";
    /**
     * Message code that MyHandler reposts to itself while it waits for an ISBN book-list request
     * that onClickBook started.
     */
    private static int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 5555;

    private ConstraintLayout mainContainer;
    private RecyclerView recyclerView;
    private TextView txMore;
    private ImageView imgIcon;
    private TextView txLabel;

    private View rootView;

    /**
     * Tickets handed back by buyOrJoinOrSubscribe. deleteReceiver and orderReceiver compare the
     * broadcast "ticket" extra against these, so only replies to this fragment's own requests
     * trigger a reload and a toast. Both start at 0 before any request.
     */
    private long deleteTicket;
    private long orderTicket;

    /**
     * Typed as the shared base class because init picks one of two concrete adapters. It stays
     * null until init has run.
     */
    private CursorRecyclerViewAdapter cursorAdapter;

    /**
     * Otto subscriber that forwards each event type to the fragment method of the same name. It is
     * registered in onAttach and unregistered in onDetach, a span longer than the view's life.
     * That is why the forwarded handlers mostly defer their work through postInHandler or
     * restartLoader, which check the handler and isAdded.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList event) {
            ModuleNewArrivalFragmentV5.this.onGetBookListDone(event);
        }

        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList event) {
            ModuleNewArrivalFragmentV5.this.onGetListDataDone(event);
        }

        @Subscribe
        public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
            ModuleNewArrivalFragmentV5.this.onNotifyRequestEventGetFavorite(event);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModuleNewArrivalFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyRequestEventGetNewRelease(RequestEventGetNewRelease event) {
            ModuleNewArrivalFragmentV5.this.onNotifyRequestEventGetNewRelease(event);
        }

        @Subscribe
        public void onNotifyNewReleaseDataReadyEvent(NotifyNewReleaseDataReadyEvent event) {
            ModuleNewArrivalFragmentV5.this.onNotifyNewReleaseDataReadyEvent(event);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            ModuleNewArrivalFragmentV5.this.onNotifyResumeRefreshEvent(event);
        }

        @Subscribe
        public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
            ModuleNewArrivalFragmentV5.this.onNotifyRequestEventDeleteOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
            ModuleNewArrivalFragmentV5.this.onNotifyRequestEventOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
            ModuleNewArrivalFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }
    };

    /**
     * Filled only by the count loader and sent with NotifyShowNewArrivalEvent when "more" is
     * clicked. For packages without "PKG_10001" that loader is never created, so all three stay
     * false.
     */
    private boolean hasBooks = false;
    private boolean hasAudios = false;
    private boolean hasBlogs = false;
    /**
     * Remember an audio item that was clicked before its category list existed locally.
     * onGetListDataDone opens it once a matching list arrives and clears both fields on every
     * outcome.
     */
    private String categoryIdSaved = "";
    private String productIdSaved = "";
    /**
     * Holds the wrappers that postInHandler creates until they run or removeHandlerCallbacks
     * clears them.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

    /**
     * Time of the last accepted click, from elapsedRealtime. allowClick rejects any click less
     * than 500 ms after it.
     */
    protected long startTime = 0L;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    /**
     * Captured in init and used by the loaders and by the series check in onClickBook.
     */
    private String userId = "";

    /**
     * Created in onCreateView on the main looper. While it is null, postInHandler silently drops
     * work.
     */
    private MyHandler mHandler;

    private String packageId = "";
    /**
     * Set by onClickAudio for the analytics event. ga_category is also passed to
     * AudioAlbumFragment by openAudioBook.
     */
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";

    /**
     * Both ids fall in 1..9999, because Math.random() is in [0,1), times 9999 truncates to
     * 0..9998, and 1 is added. For example, 0.5 gives 4999 + 1 = 5000. They tag this fragment's
     * sync requests, so onGetBookListDone can tell the general list reply from the ISBN reply.
     */
    private int randomViewID = 0;
    private int randomViewIDForISBN = 0;

    /**
     * Budget for reloads after an empty or null cursor. It is decremented on each such load and
     * nothing here resets it, so at most five retries are scheduled over the fragment's life.
     */
    private int retry = 5;

    public ModuleNewArrivalFragmentV5() {
    }

    /**
     * Takes no arguments. The package is read from user preferences in init.
     */
    public static ModuleNewArrivalFragmentV5 newInstance() {
        ModuleNewArrivalFragmentV5 fragment = new ModuleNewArrivalFragmentV5();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BusProvider.getInstance().register(mEventBusHandler);
    }

    /**
     * Attaches or detaches this fragment as the "more" click listener. onStart and onStop call it,
     * so clicks are handled only while the fragment is started. The null check covers calls made
     * before findView.
     */
    private void setupListener(boolean enable) {
        if (txMore != null) {
            txMore.setOnClickListener((enable ? this : null));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    /**
     * Creates the handler here, before onViewCreated, so that anything posted later through
     * postInHandler has a handler to run on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);

        mHandler = new MyHandler(Looper.getMainLooper(), this);

        return rootView;
    }


    /**
     * findView must run before init, because init uses txMore and recyclerView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findView();

        init();
    }

    /**
     * The container starts hidden. onLoadFinished or the new-release handlers decide later whether
     * it is shown.
     */
    private void findView() {

        mainContainer = rootView.findViewById(R.id.main_container);
        recyclerView = rootView.findViewById(R.id.rvMain);

        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);

        imgIcon.setImageResource(R.drawable.multi_new);
        txLabel.setText(R.string.mainpage_module_new_arrival);

        mainContainer.setVisibility(View.GONE);
    }

    /**
     * Order matters here: ids are generated before the sync request that carries them, and the
     * adapter is set before initLoader so that the first cursor has somewhere to go.
     */
    private void init() {

        randomViewID = (int) (Math.random() * (9999 - 1 + 1)) + 1;
        randomViewIDForISBN = (int) (Math.random() * (9999 - 1 + 1)) + 1;

        // The first value of the ShePair is used as the package id throughout the class.
        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;

        // Only "PKG_10001" packages make the "more" label visible here. Other packages keep the
        // layout's default visibility.
        if (packageId.contains("PKG_10001")) {
            txMore.setVisibility(View.VISIBLE);
        }

        userId = SystemManager.getInstance().getCurrentUser();
        // The reply arrives as RequestEventGetBookList tagged with randomViewID, and on success
        // onGetBookListDone restarts the loaders.
        if (!packageId.contains("PKG_10001")) {

            //通知下載雲端書籍列表
            SyncDataLogic.getInstance().getBookListV5(packageId, "000000", "" + randomViewID);
        }

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);

        if (!packageId.contains("PKG_10001")) {

            // The common adapter receives the negated buy flag plus trial, fiction and buy flags
            // derived from the package.
            boolean isPackageBuyable = BookShelfLogic.isBuyPkg(packageId);
            cursorAdapter = new ModuleBookCommonCursorAdapter(getContext(), null, this, getActivity(), !isPackageBuyable);
            ((ModuleBookCommonCursorAdapter) cursorAdapter).setCloudBookDataType(ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.NORMAL);
            ((ModuleBookCommonCursorAdapter) cursorAdapter).setFlags(isTrialPkg(packageId), isFictionPkg(packageId), isBuyPkg(packageId));
        } else {
            cursorAdapter = new ModuleNewArrivalCursorAdapter(getContext(), null, this, getActivity());
        }
        recyclerView.setAdapter(cursorAdapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, getResources().getDrawable(R.drawable.module_list_divider)));

        initLoader();
    }

    /**
     * initLoader reuses a loader that already exists under the same id instead of recreating it.
     * isLoaderExist records that loaders are live, for onResume, onPause and the cancel paths.
     */
    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(ID_NEW_ARRIVAL, null, this);
        if (packageId.contains("PKG_10001")) {
            LoaderManager.getInstance(this).initLoader(ID_NEW_ARRIVAL_CHECK_DATA_COUNT, null, this);
        }
        isLoaderExist = true;
    }

    /**
     * Restarts run through runOnUiThread because callers include bus handlers and broadcast
     * receivers, and LoaderManager must be used on the main thread. Nothing happens without an
     * activity, or if the fragment is no longer added when the block runs.
     */
    private void restartLoader() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this).restartLoader(ID_NEW_ARRIVAL, null, this);
                    if (packageId.contains("PKG_10001")) {
                        LoaderManager.getInstance(this).restartLoader(ID_NEW_ARRIVAL_CHECK_DATA_COUNT, null, this);
                    }
                    isLoaderExist = true;
                }
            });
        }
    }

    /**
     * The lock result is computed first, then the 500 ms debounce is applied. For example, a click
     * at 1000 ms is accepted and sets startTime to 1000. A click at 1300 is rejected without
     * touching startTime. A click at 1600 is accepted and moves startTime to 1600. An accepted
     * timing still returns false when the parent's apiTimeLock is held or there is no parent.
     */
    private boolean allowClick() {
        long current = SystemClock.elapsedRealtime();
        boolean result = (getParentFragment() != null ? !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked() : false);
        if (current - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        } else {
            startTime = current;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txMore:
                // This path checks the parent lock directly and does not go through the allowClick
                // debounce.
                if (getParentFragment() != null && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked()) {
                    BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "看更多", "");

                    ShePair lastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + lastSelectedPkg.first + "_" + getString(R.string.mainpage_module_header_more),
                            getString(R.string.action_open),
                            getString(R.string.mainpage_module_new_arrival),
                            "");

                    // The flags come from the last count-loader result, or stay false if that
                    // loader has not delivered yet.
                    BusProvider.getInstance().post(new NotifyShowNewArrivalEvent(hasBooks, hasAudios, hasBlogs));
                }
                break;
        }
    }

    /**
     * Paired with the unregistering in onStop, so follow results only reach the receivers while
     * the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter deleteFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteFilter);
        IntentFilter orderFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderFilter);
        setupListener(true);
    }

    /**
     * After a second, loaders are rebuilt only if onPause's teardown has run. For example, after a
     * pause and a resume half a second apart, the pause runnable was posted earlier with the same
     * delay and runs first. It clears isLoaderExist, and the resume runnable then restarts the
     * loaders.
     */
    @Override
    public void onResume() {
        super.onResume();

        postInHandler(() -> {
            if (isAdded() && !isLoaderExist) {
                restartLoader();
            }
        }, 1000);
    }

    /**
     * Teardown is delayed a second and skipped if the loaders are already gone, so a quick pause
     * and resume can cancel out as traced in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        postInHandler(() -> {
            if (isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_NEW_ARRIVAL);
                if (packageId.contains("PKG_10001")) {
                    destroyLoader(ID_NEW_ARRIVAL_CHECK_DATA_COUNT);
                }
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

    /**
     * Non-"PKG_10001" packages query cloud content with category "000000" for fiction packages and
     * "-1" otherwise. "PKG_10001" packages use the new-release loader with "3" for rows and "4"
     * for the type counts. A null return for the count id happens only when the package lacks
     * "PKG_10001", and initLoader never asks for that id then.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case ID_NEW_ARRIVAL:
                if (!packageId.contains("PKG_10001")) {
                    String categoryId = (isFictionPkg(packageId) ? "000000" : "-1");
                    return BookShelfLogic.getInstance().getCloudContentExLoader("000000", packageId, categoryId);
                } else {
                    return BookShelfLogic.getInstance().getNewReleaseBookLoader(userId, packageId, "3");
                }
            case ID_NEW_ARRIVAL_CHECK_DATA_COUNT:
                if (packageId.contains("PKG_10001")) {
                    return BookShelfLogic.getInstance().getNewReleaseBookLoader(userId, packageId, "4");
                }
                break;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_NEW_ARRIVAL) {
            int count = 0;

            // count stays 0 when the view or adapter is absent, which hides the container below
            // for non-"PKG_10001" packages.
            if (recyclerView != null && cursorAdapter != null) {
                if (data != null) {
                    count = data.getCount();
                    if (count > 0) {
                        // The cursor is positioned on its first row before the adapter takes it.
                        data.moveToFirst();
                        cursorAdapter.swapCursor(data);
                    } else {
                        // An empty cursor is still swapped in so the row clears. The reload goes
                        // through postInHandler so removeHandlerCallbacks can cancel it. retry
                        // drops even when no reload is scheduled.
                        cursorAdapter.swapCursor(data);
                        if (retry > 0) {
                            postInHandler(() -> restartLoader(), 2000);
                        }
                        retry--;
                    }
                } else {
                    cursorAdapter.swapCursor(null);
                    if (retry > 0) {
                        postInHandler(() -> restartLoader(), 2000);
                    }
                    retry--;
                }
            }

            // Non-"PKG_10001" rows hide when empty. For "PKG_10001" the user's new-arrival
            // preference alone decides, even when there are no rows.
            if (!packageId.contains("PKG_10001")) {
                mainContainer.setVisibility((count <= 0 ? View.GONE : View.VISIBLE));
            } else {
                boolean isNewArrivalOn = UserPreferencesManager.getInstance().getPrefIsNewArrivalOn(SystemManager.getInstance().getCurrentUser());
                mainContainer.setVisibility((isNewArrivalOn ? View.VISIBLE : View.GONE));
            }

            // Sent after every main-loader result so listeners can re-evaluate module layout.
            BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());

        } else if (loader.getId() == ID_NEW_ARRIVAL_CHECK_DATA_COUNT) {
            // The flags are cleared before the cursor is scanned, then set again here on the UI
            // thread before this returns.
            hasBooks = false;
            hasAudios = false;
            hasBlogs = false;

            // Each row carries a DataType and a Count, and a type counts only if its Count is
            // positive. For example, rows (0,12), (1,0) and (2,3) give hasBooks true, hasAudios
            // false and hasBlogs true. Types other than 0, 1 and 2 are ignored.
            if (data != null && data.getCount() > 0) {
                data.moveToFirst();

                // DataType 0 = book, 1 = audio, 2 = blog
                do {
                    int dataType = data.getInt(data.getColumnIndexOrThrow("DataType"));
                    int dataCount = data.getInt(data.getColumnIndexOrThrow("Count"));

                    if (dataType == 0 && dataCount > 0) {
                        hasBooks = true;
                    } else if (dataType == 1 && dataCount > 0) {
                        hasAudios = true;
                    } else if (dataType == 2 && dataCount > 0) {
                        hasBlogs = true;
                    }
                } while (data.moveToNext());
            }
        }
    }

    /**
     * Drops the adapter's cursor when the loader resets, so the adapter does not read a cursor the
     * loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ID_NEW_ARRIVAL) {
            if (recyclerView != null && cursorAdapter != null) {
                cursorAdapter.swapCursor(null);
            }
        }
    }

    /**
     * If series data for the ISBN is already local, the page opens at once. Otherwise the parent
     * api lock is taken, an ISBN book list is requested under randomViewIDForISBN, and MyHandler
     * starts polling after 100 ms. The lock is released either by onGetBookListDone when that
     * reply arrives or by MyHandler after five seconds.
     */
    @Override
    public void onClickBook(String categoryId, String bookId, AdapterExtraData data) {

        if (allowClick()) {
            String isbnId = data.isbn;

            if (isSeriesBooksFetched(userId, isbnId)) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "book", bookId);

                showBookInfoPage(bookId, categoryId, data, HBApplication.getAppContext().getString(R.string.mainpage_module_new_arrival));
            } else {
                ((MainPageFragmentV5) getParentFragment()).setApiLocked();

                SyncDataLogic.getInstance().getBookListByISBNV5(packageId, isbnId, "" + randomViewIDForISBN);

                // Everything needed to open the page travels in the Bundle because MyHandler is
                // static and holds the fragment only weakly. "time" is copied unchanged into every
                // repost, so the five-second limit counts from this click.
                Message msg = new Message();
                msg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                Bundle bundle = new Bundle();
                bundle.putLong("time", System.currentTimeMillis());
                bundle.putString("categoryId", categoryId);
                bundle.putString("bookId", bookId);
                bundle.putString("isbn", data.isbn);
                bundle.putBoolean("is18X", data.is18X);
                bundle.putBoolean("isMultipleBook", data.isMultipleBook);
                bundle.putBoolean("isGeneralBook", data.isGeneralBook);
                bundle.putBoolean("isSeriesBook", data.isSeriesBook);
                msg.setData(bundle);
                mHandler.sendMessageDelayed(msg, 100);
            }
        }
    }

    /**
     * Opens the album when the audio category already has local data in the default package.
     * Otherwise it saves the ids, requests the category's audio list and shows a long toast;
     * onGetListDataDone opens the album when that list arrives.
     */
    @Override
    public void onClickAudio(String categoryId, String productId) {

        if (allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "audio", productId);

            // ga_category is kept in a field because openAudioBook passes it on to
            // AudioAlbumFragment.
            ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + getString(R.string.mainpage_module_new_arrival);
            ga_action = getString(R.string.action_open);
            ga_label = getString(R.string.label_audio_info) + "_" + productId;

            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

            int count = SyncDataLogic.getInstance().getAudioCategoryDataCount(SystemManager.getInstance().getCurrentUser(), BookShelfLogic.getInstance().getDefaultPackage().first, categoryId);
            if (count > 0) {
                openAudioBook(categoryId, productId);
            } else {
                categoryIdSaved = categoryId;
                productIdSaved = productId;
                //通知下載有聲書列表
                ShePair packageIdShePair = BookShelfLogic.getInstance().getDefaultPackage();
                SyncDataLogic.getInstance().getAudioBookListV5(categoryId, packageIdShePair.first, false);
                Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Logged-in experience users get a toast and nothing else, and offline users return silently.
     * Only books with order type 1 toggle following: an ordered ISBN sends a removal (fourth
     * argument true), and any other sends an add. Either way the ticket is stored for the matching
     * receiver. A missing or other-type book opens the book store. Without a mission token, the
     * follow log is written but no request is sent.
     */
    @Override
    public void onFollowBook(String bookId) {
        if (allowClick()) {
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                Activity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            } else {
                if (!SystemManager.checkNetWorkState(getActivity())) {
                    return;
                }
            }

            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
            if (bookInfo != null && bookInfo.getOrderType() == 1) {
                boolean isOrdered = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());

                BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", isOrdered ? "remove_follow_book" : "add_follow_book", bookId);

                UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (token != null) {
                    String userId = SystemManager.getInstance().getCurrentUser();

                    OrderBookNotificationParam param = new OrderBookNotificationParam(
                            token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(),
                            "0", bookInfo.getBook_ISBN(), bookId, bookInfo.getBookPackageId(),
                            userId, bookInfo.getBook_name());
                    // This tag makes onNotifyRequestEventDeleteOrderBookNotification and
                    // onNotifyRequestEventOrderBookNotification skip their reload for this
                    // fragment's own requests; the ticket receivers reload instead.
                    param.setFromWhere("ModuleNewArrivalFragmentV5");
                    if (isOrdered) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(ModuleNewArrivalFragmentV5.this.getActivity(), param, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(ModuleNewArrivalFragmentV5.this.getActivity(), param, false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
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
     * Audio follow state is keyed by user id, package id and product id joined together. For
     * example, "u1" + "P" + "9" gives "u1P9". The request uses data type "1" and order type 0, and
     * this path has no experience-mode or network checks.
     */
    @Override
    public void onFollowAudio(String categoryId, String productId, String packageId, String bookName) {

        if (allowClick()) {
            String userId = SystemManager.getInstance().getCurrentUser();
            String uniqueProductId = userId + packageId + productId;
            boolean isOrder = BookLogic.getInstance().checkBooOrder("1", uniqueProductId);

            BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", isOrder ? "remove_follow_audio" : "add_follow_audio", productId);

            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (token != null) {
                OrderBookNotificationParam param = new OrderBookNotificationParam(
                        token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(),
                        "1", uniqueProductId, productId, packageId, userId, bookName);
                param.setFromWhere("ModuleNewArrivalFragmentV5");

                if (isOrder) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(ModuleNewArrivalFragmentV5.this.getActivity(), param, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                        @Override
                        public void onReceivedTicket(long ticket) {
                            deleteTicket = ticket;
                        }
                    });
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(ModuleNewArrivalFragmentV5.this.getActivity(), param, false, false, 0, new BookLogic.BookNotifyTicketListener() {
                        @Override
                        public void onReceivedTicket(long ticket) {
                            orderTicket = ticket;
                        }
                    });
                }
            }
        }
    }

    /**
     * Series or multiple books outside trial packages open the series info page. Its category is
     * "-1" when "000000" is a subscribe category, and "000000" otherwise. All other books go to
     * openBookOrInfo on the Cloud shelf. Unlike onClickBook, no ISBN fetch is made first.
     */
    @Override
    public void onOpenBookInfo(String bookId, AdapterExtraData data) {

        if (allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "book", bookId);

            if ((data.isSeriesBook || data.isMultipleBook) && !isTrialPkg(packageId)) {
                Bundle bundle = new Bundle();
                bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
                bundle.putString("isbn_id", data.isbn);
                bundle.putString("categoryId", BookDBManager.isSubscribeCategory("000000") ? "-1" : "000000");
                bundle.putString("pkgId", packageId);
                bundle.putString("bookId", bookId);
                bundle.putBoolean("is_18X", data.is18X);
                bundle.putString("BookSelfType", BookLogic.BookSelfType.Cloud.toString());
                bundle.putString("ga_tag_category", getString(R.string.mainpage_module_new_arrival));
                BookShelfLogic.getInstance().openBookInfo(requireActivity(), bundle);
            } else {
                BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
                String categoryId = "000000";
                String gaTagCategory = getString(R.string.mainpage_module_new_arrival);
                BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), bookSelfType, data.isMultipleBook, packageId, categoryId, gaTagCategory);
            }
        }
    }

    /**
     * Takes the same steps as onFollowBook: experience and network checks, a follow toggle for
     * order-type-1 books, a ticket stored for the receivers, and the book store for any other
     * book.
     */
    @Override
    public void onClickFollow(String bookId) {

        if (allowClick()) {
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                Activity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            } else {
                if (!SystemManager.checkNetWorkState(getActivity())) {
                    return;
                }
            }

            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
            if (bookInfo != null && bookInfo.getOrderType() == 1) {
                boolean isOrdered = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());

                BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", isOrdered ? "remove_follow_book" : "add_follow_book", bookId);

                UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (token != null) {
                    String userId = SystemManager.getInstance().getCurrentUser();

                    OrderBookNotificationParam param = new OrderBookNotificationParam(
                            token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(),
                            "0", bookInfo.getBook_ISBN(), bookId, bookInfo.getBookPackageId(),
                            userId, bookInfo.getBook_name());

                    param.setFromWhere("ModuleNewArrivalFragmentV5");
                    if (isOrdered) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(ModuleNewArrivalFragmentV5.this.getActivity(), param, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(ModuleNewArrivalFragmentV5.this.getActivity(), param, false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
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
     * Only a successful reply whose categoryIds match the saved category, compared
     * case-insensitively, opens the album. The posted block reads the saved fields when it runs
     * and then clears them. A failure, or a reply for another category, drops the pending request.
     */
    public void onGetListDataDone(RequestEventGetAudioBookList event) {
        if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
                mHandler.post(() -> {
                    if (isAdded()) openAudioBook(categoryIdSaved, productIdSaved);
                    categoryIdSaved = "";
                    productIdSaved = "";
                });
            } else {
                categoryIdSaved = "";
                productIdSaved = "";
            }
        } else {
            categoryIdSaved = "";
            productIdSaved = "";
        }
    }

    /**
     * Replaces the activity's full-screen container and adds the step to the back stack, so Back
     * returns to the main page. commitAllowingStateLoss lets the commit go through even after the
     * activity has saved its state. getActivity must be non-null here.
     */
    private void openAudioBook(String categoryId, String productId) {
        AudioAlbumFragment fragment = new AudioAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PackageId", packageId);
        bundle.putString("Category", categoryId);
        bundle.putString("ProductId", productId);
        bundle.putString("ga_category", ga_category);
        fragment.setArguments(bundle);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_full_layout, fragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Favorite changes can alter what the rows show, so the loaders are re-run through the handler
     * queue.
     */
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
        postInHandler(this::restartLoader);
    }

    /**
     * A reply tagged with randomViewID, or with an empty tag, restarts the loaders on success
     * only. A reply tagged with randomViewIDForISBN unlocks the parent whatever its outcome, which
     * ends MyHandler's polling early and opens the page. A null tag is ignored.
     */
    public void onGetBookListDone(RequestEventGetBookList event) {
        if (event.viewId != null && (event.viewId.equalsIgnoreCase("" + randomViewID) || event.viewId.length() == 0)) {
            if (event.type == RequestEventGetBookList.EventType.SUCCESS) {
                restartLoader();
            }
        } else if (event.viewId != null && event.viewId.equalsIgnoreCase("" + randomViewIDForISBN)) {
            if (isAdded() && getParentFragment() != null && getParentFragment().isAdded()) {
                ((MainPageFragmentV5) getParentFragment()).setApiUnlocked();
            }
        }
    }

    /**
     * Works only while the activity reports the new home as visible. For non-"PKG_10001" packages
     * the cloud list is re-requested, and the loaders restart two seconds later regardless of that
     * reply.
     */
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        if (getActivity() != null) {
            MainActivityV5 activity = (MainActivityV5) getActivity();
            if (activity.isNewHomeVisibled()) {

                if (!packageId.contains("PKG_10001")) {
                    postInHandler(() -> SyncDataLogic.getInstance().getBookListV5(packageId, "000000", "" + randomViewID));
                }

                postInHandler(() -> restartLoader(), 2000);
            }
        }
    }

    /**
     * On success the preference-driven visibility is applied again. The loaders re-run only when
     * the reply reports at least one item.
     */
    public void onNotifyRequestEventGetNewRelease(RequestEventGetNewRelease event) {
        if (event.type == RequestEventGetNewRelease.EventType.SUCCESS) {
            postInHandler(() -> {
                boolean isNewArrivalOn = UserPreferencesManager.getInstance().getPrefIsNewArrivalOn(SystemManager.getInstance().getCurrentUser());
                mainContainer.setVisibility((isNewArrivalOn ? View.VISIBLE : View.GONE));

                if (event.dataCount > 0) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Unlike the request event above, this always re-runs the loaders after applying the
     * visibility preference.
     */
    public void onNotifyNewReleaseDataReadyEvent(NotifyNewReleaseDataReadyEvent event) {
        postInHandler(() -> {
            boolean isNewArrivalOn = UserPreferencesManager.getInstance().getPrefIsNewArrivalOn(SystemManager.getInstance().getCurrentUser());
            mainContainer.setVisibility((isNewArrivalOn ? View.VISIBLE : View.GONE));

            restartLoader();
        });
    }

    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        postInHandler(this::restartLoader);
    }

    /**
     * Requests tagged by this fragment are skipped here; deleteReceiver handles them through its
     * ticket.
     */
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase("ModuleNewArrivalFragmentV5")) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Requests tagged by this fragment are skipped here; orderReceiver handles them through its
     * ticket.
     */
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase("ModuleNewArrivalFragmentV5")) {
                    restartLoader();
                }
            });
        }
    }


    /**
     * Differs from onOpenBookInfo in two ways. It keeps the caller's category, mapping it to "-1"
     * only when it is a subscribe category, and it uses the Buy shelf for buy packages. Fiction
     * and other non-buy packages both get the Cloud shelf.
     */
    private void showBookInfoPage(String bookId, String categoryId, AdapterExtraData data, String gaTagCategory) {
        if ((data.isSeriesBook || data.isMultipleBook) && !isTrialPkg(packageId)) {
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", data.isbn);

            String modifiedCategoryId = categoryId;
            if (BookDBManager.isSubscribeCategory(categoryId)) {
                modifiedCategoryId = "-1";
            }
            bundle.putString("categoryId", modifiedCategoryId);

            bundle.putString("pkgId", packageId);
            bundle.putBoolean("is_18X", data.is18X);

            BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
            if (isBuyPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
            }
            bundle.putString("BookSelfType", bookSelfType.toString());

            bundle.putString("ga_tag_category", gaTagCategory);
            bundle.putString("bookId", bookId);
            BookShelfLogic.getInstance().openBookInfo(requireActivity(), bundle);
        } else {
            BookLogic.BookSelfType bookSelfType;
            if (isBuyPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
            } else if (isFictionPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            } else {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            }
            BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), bookSelfType, data.isMultipleBook, packageId, categoryId, gaTagCategory);
        }
    }

    /**
     * These three wrappers delegate to the static package checks in BookShelfLogic.
     */
    private boolean isFictionPkg(String packageId) {
        return BookShelfLogic.isFictionPkg(packageId);
    }

    private boolean isTrialPkg(String packageId) {
        return BookShelfLogic.isTrialPkg(packageId);
    }

    private boolean isBuyPkg(String packageId) {
        return BookShelfLogic.isBuyPkg(packageId);
    }

    /**
     * Reads the outcome enum from the "event" extra and the "ticket" extra. It acts only when the
     * ticket matches the last unfollow request. SUCCEED reloads the rows and shows the
     * cancel-subscription toast; any other outcome is ignored.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) extras.getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket == ticket) {

                switch (event) {
                    case SUCCEED: {
                        restartLoader();
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    };

    /**
     * Mirrors deleteReceiver for follow requests. On a matching ticket with SUCCEED it reloads the
     * rows and shows the subscription toast.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) extras.getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket == ticket) {

                switch (event) {
                    case SUCCEED: {
                        restartLoader();
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    };

    /**
     * Cancels every queued runnable, including pending pause and resume work and scheduled
     * retries, and then destroys only the main loader on the handler. Passing null removes no
     * message codes, so MyHandler polling continues.
     */
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        removeHandlerCallbacks(null);
        if (mHandler != null && isLoaderExist) {
            mHandler.post(() -> {
                destroyLoader(ID_NEW_ARRIVAL);
                isLoaderExist = false;
            });
        }
    }

    /**
     * A delay of 0 makes the overload below use a plain post.
     */
    private void postInHandler(Runnable r) {
        postInHandler(r, 0);
    }

    /**
     * Every posted runnable is recorded so that removeHandlerCallbacks can cancel it later. Each
     * entry leaves the list when it runs.
     */
    private void postInHandler(Runnable r, long delayMillis) {
        if (mHandler != null) {
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    runnableQueue.remove(this);
                    r.run();
                }
            });
            // The wrapper just added is the last list entry, and that exact object is posted so
            // removeCallbacks can later match it.
            if (delayMillis > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delayMillis);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * removeCallbacks with a null token removes every pending post of each recorded runnable. The
     * list is then emptied. Message codes are removed only when they are passed explicitly.
     */
    private void removeHandlerCallbacks(int... what) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(runnable, null);
                }
            }
            runnableQueue.clear();
        }
        if (what != null && what.length > 0 && mHandler != null) {
            for (int i : what) {
                if (mHandler != null) {
                    mHandler.removeMessages(i);
                }
            }
        }
    }

    /**
     * Destroys only the main loader. The count loader, if any, is left to onPause. Pending
     * runnables are then cleared before the base cleanup runs.
     */
    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(ID_NEW_ARRIVAL);
            isLoaderExist = false;
        }
        removeHandlerCallbacks(null);
        super.removeAllCallbacks();
    }

    /**
     * Rebinds the visible rows. The adapter must already have been set by init.
     */
    @Override
    public void updateVisibleChild() {
        cursorAdapter.notifyDataSetChanged();
    }

    /**
     * A static class holding the fragment through a WeakReference, so queued messages do not keep
     * a destroyed fragment in memory. All state the handler needs arrives in each message's
     * Bundle.
     */
    public static class MyHandler extends Handler {

        private WeakReference<ModuleNewArrivalFragmentV5> fragmentRef;

        public MyHandler(Looper mainLooper, ModuleNewArrivalFragmentV5 fragment) {
            super(mainLooper);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY) {

                long endTime = System.currentTimeMillis();
                Bundle bundle = msg.getData();
                long startTime = bundle.getLong("time");
                String categoryId = bundle.getString("categoryId");
                String bookId = bundle.getString("bookId");
                String isbn = bundle.getString("isbn");
                boolean is18X = bundle.getBoolean("is18X");
                boolean isMultipleBook = bundle.getBoolean("isMultipleBook");
                boolean isGeneralBook = bundle.getBoolean("isGeneralBook");
                boolean isSeriesBook = bundle.getBoolean("isSeriesBook");
                AdapterExtraData data = new AdapterExtraData(isbn, is18X, isMultipleBook, isGeneralBook, isSeriesBook);

                // The message is dropped when the fragment is gone or detached. In that case this
                // handler neither unlocks the parent nor opens a page.
                if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                    boolean isLocked = ((MainPageFragmentV5) fragmentRef.get().getParentFragment()).apiTimeLock.isLocked();
                    // keep polling every 100 ms while the ISBN request is pending, for up to 5 seconds
                    if (endTime - startTime < 5000L) {
                        if (isLocked) {
                            Message newMsg = new Message();
                            newMsg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                            Bundle newBundle = new Bundle();
                            newBundle.putLong("time", startTime);
                            newBundle.putString("categoryId", categoryId);
                            newBundle.putString("bookId", bookId);
                            newBundle.putString("isbn", data.isbn);
                            newBundle.putBoolean("is18X", data.is18X);
                            newBundle.putBoolean("isMultipleBook", data.isMultipleBook);
                            newBundle.putBoolean("isGeneralBook", data.isGeneralBook);
                            newBundle.putBoolean("isSeriesBook", data.isSeriesBook);
                            newMsg.setData(newBundle);
                            // Reposts with the original click time. For example, with the click at
                            // t=0 and the lock still held, checks run near 100, 200 and so on. The
                            // first check at or after 5000 ms takes the else branch below.
                            this.sendMessageDelayed(newMsg, 100);
                        } else {
                            // The lock was released before the deadline, normally by
                            // onGetBookListDone receiving the ISBN reply, so the page opens with
                            // fresh series data.
                            BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "book", bookId);
                            if (fragmentRef != null && fragmentRef.get() != null) {
                                fragmentRef.get().showBookInfoPage(bookId, categoryId, data, HBApplication.getAppContext().getString(R.string.mainpage_module_new_arrival));
                            }
                        }
                    } else {
                        ((MainPageFragmentV5) fragmentRef.get().getParentFragment()).setApiUnlocked();

                        // The deadline has passed: the lock was released just above, and the page
                        // opens anyway with whatever data is local.
                        BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "book", bookId);
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().showBookInfoPage(bookId, categoryId, data, HBApplication.getAppContext().getString(R.string.mainpage_module_new_arrival));
                        }
                    }
                }
            }
        }
    }
}
