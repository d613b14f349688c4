/*
 * Shows the home page's read-usual module: a horizontal row of book and audio items fed by two
 * cursor loaders, one supplying the adapter's rows and one reporting per-type counts that fill the
 * hasBooks, hasAudios and hasBlogs flags passed on by the "more" action. The loaders are created
 * once the view exists, destroyed a second after a pause or on a cancel event, and recreated
 * through restartLoader on resume and on many bus events. Deferred work goes through postInHandler
 * on a main-looper handler, which tracks each queued runnable so removeHandlerCallbacks can cancel
 * it. Clicks are gated by a 500 ms debounce and the parent's apiTimeLock. A book whose series data
 * is not yet fetched starts an ISBN request and a polling message that opens its page once the
 * lock clears or five seconds pass. Follow actions send subscribe or unsubscribe requests, and
 * receivers that match the returned ticket refresh the loaders and show a toast.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.readusual;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleReadUsualCursorAdapter;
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
import com.cyvoria.eReader.util.events.ActionEvent.NotifyReadUsualDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowReadUsualEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetReadUsual;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own click listener, loader callbacks, adapter item listener and visible-child target
 * of the parent page, so each of these paths ends up in the same loaders and handler.
 */
public class ModuleReadUsualFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModuleReadUsualCursorAdapter.ModuleReadUsualListener, MainPageFragmentV5.VisibleChildUpdatable {

    /**
     * Loader whose cursor becomes the adapter's rows and decides the module's visibility.
     */
    public final static int ID_READ_USUAL = 3013;
    /**
     * Loader whose rows carry DataType and Count columns, read only to set the three has* flags.
     */
    public final static int ID_READ_USUAL_CHECK_COUNT = 3014;

    /**
     * The handler's switch matches the literal 2222, so this value and that case must stay equal.
     */
    private static int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 2222;

    private static final String TAG = "ModuleReadUsualFragmentV5";

    public ModuleReadUsualFragmentV5() {
    }

    public static ModuleReadUsualFragmentV5 newInstance() {
        ModuleReadUsualFragmentV5 fragment = new ModuleReadUsualFragmentV5();
        return fragment;
    }

    private ConstraintLayout mainContainer;
    private RecyclerView recyclerView;
    private ImageView imgIcon;
    private TextView txLabel, txMore;

    private ModuleReadUsualCursorAdapter cursorAdapter;
    /**
     * Tickets returned by BookLogic for the latest unsubscribe and subscribe request. The
     * receivers act only on broadcasts carrying the same ticket. A second follow made before the
     * first reply arrives overwrites the stored ticket, so only the newest request of each kind is
     * matched.
     */
    private long deleteTicket, orderTicket;

    private View rootView;

    /**
     * Event bus subscriber that forwards events to this fragment
     */
    private final Object mEventBusHandler = new Object() {
        // Otto delivers each event to the method whose parameter type matches it. This object is
        // registered from onAttach to onDetach, which is longer than the view exists, so most
        // handlers defer their work through postInHandler.
        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList event) {
            ModuleReadUsualFragmentV5.this.onGetBookListDone(event);
        }

        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList event) {
            ModuleReadUsualFragmentV5.this.onGetListDataDone(event);
        }

        @Subscribe
        public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite ev) {
            ModuleReadUsualFragmentV5.this.onNotifyRequestEventGetFavorite(ev);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent ev) {
            ModuleReadUsualFragmentV5.this.onNotifyRefreshModuleDataEvent(ev);
        }

        @Subscribe
        public void onNotifyReadUsualDataReadyEvent(NotifyReadUsualDataReadyEvent ev) {
            ModuleReadUsualFragmentV5.this.onNotifyReadUsualDataReadyEvent(ev);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent ev) {
            ModuleReadUsualFragmentV5.this.onNotifyResumeRefreshEvent(ev);
        }

        // Handles RequestEventGetReadUsual results, despite the method name.
        @Subscribe
        public void onNotifyRequestEventGetNewRelease(RequestEventGetReadUsual ev) {
            ModuleReadUsualFragmentV5.this.onNotifyRequestEventGetNewRelease(ev);
        }

        @Subscribe
        public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification ev) {
            ModuleReadUsualFragmentV5.this.onNotifyRequestEventDeleteOrderBookNotification(ev);
        }

        @Subscribe
        public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification ev) {
            ModuleReadUsualFragmentV5.this.onNotifyRequestEventOrderBookNotification(ev);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent ev) {
            ModuleReadUsualFragmentV5.this.onNotifyBookListCancelLoaderEvent(ev);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the unregister in onDetach. Events posted before onCreateView creates
        // mHandler reach the handlers, but anything they hand to postInHandler is dropped.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    /**
     * Attaches this fragment as txMore's click listener when register is true and clears it
     * otherwise. Because onStart and onStop call it, "more" responds only while the fragment is
     * started.
     */
    private void setupListener(boolean register) {

        if (txMore != null)
            txMore.setOnClickListener(!register ? null : this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        // Created here rather than in a field initializer. Until this line runs, postInHandler
        // silently discards work, and it is the only place mHandler is assigned.
        mHandler = new MyHandler(Looper.getMainLooper(), this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run first because init configures recyclerView and reads the views it
        // looks up.
        findView();
        init();
    }

    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        recyclerView = rootView.findViewById(R.id.rvMain);
        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);
        imgIcon.setImageResource(R.drawable.multi_usual);
        txLabel.setText(R.string.mainpage_module_read_usual);
        txMore.setVisibility(View.VISIBLE);
        // The module stays hidden until the first ID_READ_USUAL result sets visibility from the
        // user's preference.
        mainContainer.setVisibility(View.GONE);
    }

    private void init() {
        // Math.random() returns a value in [0, 1), so the result lies in 1..9999; for example, 0.5
        // gives 5000.5, which truncates to 5000. It tags this fragment's ISBN requests so that
        // onGetBookListDone reacts only to its own replies.
        randomViewIDForISBN = (int) (Math.random() * 9999 + 1);
        // Package and user are read once here and then reused by the loaders, click tracking and
        // page opening; a later package change is not picked up by this instance.
        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
        ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + getString(R.string.mainpage_module_read_usual);
        ga_action = getString(R.string.action_open);
        userId = SystemManager.getInstance().getCurrentUser();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter starts with no cursor; rows appear when onLoadFinished swaps one in.
        cursorAdapter = new ModuleReadUsualCursorAdapter(getContext(), null, this, getActivity());
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration spaceDecoration = new DividerItemDecoration(getActivity(), RecyclerView.HORIZONTAL, getResources().getDrawable(R.drawable.module_list_divider));
        recyclerView.addItemDecoration(spaceDecoration);

        initLoader();
    }

    private void initLoader() {
        // initLoader reuses a loader that already exists under the same ID and otherwise calls
        // onCreateLoader. Setting isLoaderExist stops onResume from restarting these loaders.
        LoaderManager.getInstance(this).initLoader(ID_READ_USUAL, null, this);
        LoaderManager.getInstance(this).initLoader(ID_READ_USUAL_CHECK_COUNT, null, this);
        isLoaderExist = true;

    }

    /**
     * 重新創造所有LoaderInfo歸零Loader
     */
    private void restartLoader() {
        // LoaderManager must be driven from the main thread and callers include broadcast
        // receivers and bus events, so the work is forced onto the UI thread. The isAdded check is
        // needed because the fragment may have been detached by the time the lambda runs.
        // restartLoader drops the old loader's data and builds a fresh one through onCreateLoader
        // for each ID.
        if (getActivity() != null) {

            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this).restartLoader(ID_READ_USUAL, null, this);
                    LoaderManager.getInstance(this).restartLoader(ID_READ_USUAL_CHECK_COUNT, null, this);
                    isLoaderExist = true;
                }
            });
        }
    }


    /**
     * 防目連點
     */
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    /**
     * Elapsed-realtime of the last click that passed the debounce window.
     */
    protected long startTime = 0;

    /**
     * Returns false inside the 500 ms window and otherwise returns whether the parent's API lock
     * is free. For example, with startTime 10000 a click at 10300 is rejected and startTime stays
     * 10000, while a click at 10600 restarts the window at 10600 even if the lock then refuses it.
     * With no parent fragment it always returns false after the window.
     */
    private boolean allowClick() {
        boolean result = true;
        long now = SystemClock.elapsedRealtime();
        // Casts the parent to MainPageFragmentV5, so this fragment has to be hosted as its child.
        boolean canRequestApi = getParentFragment() != null && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked();
        if (now - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            result = false;
        } else {
            startTime = now;
            result = canRequestApi;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txMore:

                // Repeats the lock test of allowClick but skips the debounce, so rapid taps on
                // "more" can each post an event.
                if (getParentFragment() != null && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked()) {
                    BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦", "看更多", "");
                    ShePair pairPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + pairPkg.first + "_" + getString(R.string.mainpage_module_header_more), getString(R.string.action_open), getString(R.string.mainpage_module_read_usual), "");
                    // Passes the flags from the last ID_READ_USUAL_CHECK_COUNT load; before that
                    // load finishes, all three are false.
                    BusProvider.getInstance().post(new NotifyShowReadUsualEvent(hasBooks, hasAudios, hasBlogs));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receivers are registered only between onStart and onStop, so subscription results
        // that arrive while the fragment is stopped produce neither a refresh nor a toast.
        IntentFilter intentFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, intentFilter);
        IntentFilter orderIntentFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderIntentFilter);
        setupListener(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreates the loaders one second after resuming, but only if a pause or cancel event
        // destroyed them. For example, a pause at 0 ms queues destruction at 1000 ms and a resume
        // at 200 ms queues the check at 1200 ms, so the loaders are destroyed and then rebuilt in
        // that order.
        postInHandler(() -> {
            if (isAdded()) {
                if (!isLoaderExist) {
                    restartLoader();
                }
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destruction is deferred by one second, so a brief pause whose resume check runs later
        // still ends with live loaders.
        postInHandler(() -> {
            if (isAdded()) {
                if (isLoaderExist) {
                    isLoaderExist = false;
                    destroyLoader(ID_READ_USUAL);
                    destroyLoader(ID_READ_USUAL_CHECK_COUNT);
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

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Loader<Cursor> cursorLoader = null;
        switch (id) {
            case ID_READ_USUAL:
                cursorLoader = BookShelfLogic.getInstance().getReadUsualBookLoader(userId, packageId, "3");
                break;
            case ID_READ_USUAL_CHECK_COUNT:
                cursorLoader = BookShelfLogic.getInstance().getReadUsualBookLoader(userId, packageId, "4");
                break;
        }
        return cursorLoader;
    }

    /**
     * Set from the count loader and read by the "more" click.
     */
    private boolean hasBooks = false, hasAudios = false, hasBlogs = false;

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case ID_READ_USUAL:
                if (recyclerView != null && cursorAdapter != null) {
                    // With rows present, the cursor is positioned on its first row before the
                    // adapter takes it.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        cursorAdapter.swapCursor(cursor);
                    } else {
                        // An empty or null result is still swapped in so stale rows disappear.
                        // While retry is positive, a restart is queued two seconds later. Because
                        // retry starts at 5 and falls on every empty result without being reset in
                        // this class, at most five such restarts happen over the fragment's
                        // lifetime.
                        cursorAdapter.swapCursor(cursor);
                        if (retry > 0) {
                            mHandler.postDelayed(() -> {
                            }, 2000);

                            postInHandler(() -> restartLoader(), 2000);
                        }
                        retry--;
                    }
                }
                // Visibility follows the user's preference, not whether the cursor has rows, and
                // is applied even when the adapter is not ready.
                boolean isReadUsualOn = UserPreferencesManager.getInstance().getPrefIsReadUsualOn(SystemManager.getInstance().getCurrentUser());
                mainContainer.setVisibility(isReadUsualOn ? View.VISIBLE : View.GONE);
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());//讓模組都取得更新
                break;
            case ID_READ_USUAL_CHECK_COUNT:
                // Cleared first so that a type missing from the new result reads false.
                hasBooks = false;
                hasAudios = false;
                hasBlogs = false;

                if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            // getColumnIndexOrThrow throws IllegalArgumentException if either
                            // column is missing. For example, rows (0,3), (1,0), (2,5) give
                            // hasBooks true, hasAudios false and hasBlogs true. DataType values
                            // other than 0, 1 and 2 are ignored.
                            int dataType = cursor.getInt(cursor.getColumnIndexOrThrow("DataType"));
                            int dataCount = cursor.getInt(cursor.getColumnIndexOrThrow("Count"));

                            if (dataType == 0 && dataCount > 0) {
                                hasBooks = true;
                            } else if (dataType == 1 && dataCount > 0) {
                                hasAudios = true;
                            } else if (dataType == 2 && dataCount > 0) {
                                hasBlogs = true;
                            }
                        } while (cursor.moveToNext());
                }
                break;
        }
    }


    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Only the ID_READ_USUAL loader hands its cursor to the adapter, so only its reset needs
        // the adapter to let go of that cursor.
        if (loader.getId() == ID_READ_USUAL) {
            if (recyclerView != null && cursorAdapter != null) {
                cursorAdapter.swapCursor(null);
            }
        }
    }


    /**
     * Module Adapter Interface - onClickBook
     */
    @Override
    public void onClickBook(String categoryId, String mainId, AdapterExtraData adapterExtraData) {
        // If the series data for this ISBN is already available, the page opens at once. Otherwise
        // the parent's API lock is set, a fetch tagged with randomViewIDForISBN is started, and a
        // check message is queued 100 ms later. The message carries the click time and item data
        // in a Bundle because MyHandler is static and holds the fragment only weakly.
        if (allowClick()) {
            if (isSeriesBooksFetched(userId, adapterExtraData.isbn)) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦", "book", mainId);
                showBookInfoPage(mainId, categoryId, adapterExtraData, HBApplication.getAppContext().getString(R.string.mainpage_module_read_usual));
            } else {
                ((MainPageFragmentV5) getParentFragment()).setApiLocked();
                SyncDataLogic.getInstance().getBookListByISBNV5(packageId, adapterExtraData.isbn, randomViewIDForISBN + "");
                Message message = new Message();
                message.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                Bundle bundle = new Bundle();
                // Start time for the five-second limit in MyHandler, which compares it against the
                // same wall clock.
                bundle.putLong("time", System.currentTimeMillis());
                bundle.putString("categoryId", categoryId);
                bundle.putString("bookId", mainId);
                bundle.putString("isbn", adapterExtraData.isbn);
                bundle.putBoolean("is18X", adapterExtraData.is18X);
                bundle.putBoolean("isMultipleBook", adapterExtraData.isMultipleBook);
                bundle.putBoolean("isGeneralBook", adapterExtraData.isGeneralBook);
                bundle.putBoolean("isSeriesBook", adapterExtraData.isSeriesBook);
                message.setData(bundle);
                mHandler.sendMessageDelayed(message, 100);
            }
        }
    }


    /**
     * Category and product of an audio item waiting for its list data; empty strings mean nothing
     * is pending.
     */
    private String categoryIdSaved = "";
    private String productIdSaved = "";

    @Override
    public void onClickAudio(String categoryId, String productId) {
        if (allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦", "audio", productId);
            ga_label = getString(R.string.label_audio_info) + "_" + productId;
            ga_action = getString(R.string.action_open);
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
            // This local shadows the userId field and reads the current user fresh for the count
            // lookup.
            String userId = SystemManager.getInstance().getCurrentUser();
            ShePair pairPkg = BookShelfLogic.getInstance().getDefaultPackage();
            int count = SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, pairPkg.first, categoryId);
            if (count > 0) {
                openAudioBook(categoryId, productId);
            } else {
                categoryIdSaved = categoryId;
                productIdSaved = productId;
                ShePair pairPkgDefault = BookShelfLogic.getInstance().getDefaultPackage();
                SyncDataLogic.getInstance().getAudioBookListV5(categoryId, pairPkgDefault.first, false);
                Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onFollowBook(String mainId) {
        if (allowClick()) {
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                Activity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
            } else {
                if (SystemManager.checkNetWorkState(getActivity())) {
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), mainId);
                    // Proceeds only when bookInfo is non-null and its order type equals 1; a
                    // missing book or any other order type goes to the book store instead.
                    if (!(bookInfo == null || bookInfo.getOrderType() != 1)) {
                        boolean isOrdered = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                        BookLogManager.getInstance().saveLogNewHomeFollowEvent("為您推薦", isOrdered ? "remove_follow_book" : "add_follow_book", mainId);
                        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                        // Without a mission token, nothing is sent and the user gets no feedback.
                        if (token != null) {
                            String user = SystemManager.getInstance().getCurrentUser();
                            OrderBookNotificationParam param = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "0",
                                    bookInfo.getBook_ISBN(), mainId, bookInfo.getBookPackageId(), user, bookInfo.getBook_name());
                            // The bus handlers for order and delete results skip events tagged
                            // with this class name, because this fragment's own requests are
                            // already handled by the ticket-matched receivers.
                            param.setFromWhere("ModuleReadUsualFragmentV5");
                            if (isOrdered) {
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
                                        deleteTicket = ticket;
                                    }
                                });
                            } else {
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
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
        }
    }

    @Override
    public void onFollowAudio(String mainId, String productId, String categoryId, String productName) {
        if (allowClick()) {
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                Activity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
            } else {
                String user = SystemManager.getInstance().getCurrentUser();
                // The audio item is keyed by plain concatenation; for example, user "u1", category
                // "c2" and product "p3" give "u1c2p3". The same key is used for the order check
                // and for the request.
                String isbnKey = user + categoryId + productId;
                boolean isOrdered = BookLogic.getInstance().checkBooOrder("1", isbnKey);
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("為您推薦", isOrdered ? "remove_follow_audio" : "add_follow_audio", productId);

                UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (token != null) {
                    OrderBookNotificationParam param = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "1",
                            isbnKey, productId, categoryId, user, productName);
                    param.setFromWhere("ModuleReadUsualFragmentV5");
                    if (isOrdered) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, 0, new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                orderTicket = ticket;
                            }
                        });
                    }
                }
            }
        }
    }

    private int randomViewIDForISBN = 0;

    /**
     * On a successful reply whose categoryIds equals the pending category, ignoring case, it opens
     * the album on the main thread if the fragment is still added. Any other reply, including a
     * failure, clears the pending item, so the open is abandoned.
     */
    public void onGetListDataDone(RequestEventGetAudioBookList event) {
        if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
                mHandler.post(() -> {
                    if (isAdded()) openAudioBook(categoryIdSaved, productIdSaved);
                    // Cleared only after the open call, which already received the saved values as
                    // arguments.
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

    private String packageId = "", userId = "";
    private String ga_category = "", ga_action = "", ga_label = "";
    /**
     * Number of delayed restarts still allowed after an empty read-usual result; see
     * onLoadFinished.
     */
    private int retry = 5;


    /**
     * Replaces the activity-level main_full_layout container and adds the change to the back
     * stack, so Back returns to this page. commitAllowingStateLoss does not throw after
     * onSaveInstanceState, but the transaction can then be lost if state is restored.
     */
    private void openAudioBook(String categoryId, String productId) {
        Fragment fragment = new AudioAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PackageId", packageId);
        bundle.putString("Category", categoryId);
        bundle.putString("ProductId", productId);
        bundle.putString("ga_category", ga_category);
        fragment.setArguments(bundle);
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.replace(R.id.main_full_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Only replies tagged with this fragment's view id release the parent's API lock, and only
     * while both fragments are added. Success and failure are treated alike. Releasing the lock is
     * what lets the polling message open the book page before its five-second limit.
     */
    public void onGetBookListDone(RequestEventGetBookList event) {
        if (event.viewId != null && event.viewId.equalsIgnoreCase(randomViewIDForISBN + "") && isAdded() && getParentFragment() != null && getParentFragment().isAdded()) {
            ((MainPageFragmentV5) getParentFragment()).setApiUnlocked();
        }
    }

    /**
     * A favorites result refreshes both loaders on the next handler turn.
     */
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite ev) {
        postInHandler(() -> {
            restartLoader();
        });

    }

    /**
     * Refreshes only while the activity reports the new home page as visible, after 500 ms. The
     * cast assumes the host activity is MainActivityV5.
     */
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent ev) {
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> restartLoader(), 500);
        }
    }

    /**
     * Same visibility condition as above, but the refresh is queued without delay.
     */
    public void onNotifyReadUsualDataReadyEvent(NotifyReadUsualDataReadyEvent ev) {
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> restartLoader());
        }
    }

    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent ev) {
        postInHandler(() -> restartLoader());
    }

    /**
     * On success it reapplies the visibility preference, and it restarts the loaders only when
     * rows were reported, so an empty result keeps the current rows.
     */
    public void onNotifyRequestEventGetNewRelease(RequestEventGetReadUsual ev) {
        if (ev.type == RequestEventGetReadUsual.EventType.SUCCESS) {

            postInHandler(() -> {
                boolean isReadUsualOn = UserPreferencesManager.getInstance().getPrefIsReadUsualOn(SystemManager.getInstance().getCurrentUser());
                mainContainer.setVisibility(isReadUsualOn ? View.VISIBLE : View.GONE);
                if (ev.dataCount > 0) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Reacts to deletions made elsewhere; this fragment's own deletions are handled by
     * deleteReceiver through the ticket.
     */
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification ev) {
        if (ev.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!ev.getFromWhere().equalsIgnoreCase("ModuleReadUsualFragmentV5")) {
                    restartLoader();
                }
            });

        }
    }

    /**
     * Reacts to subscriptions made elsewhere; this fragment's own subscriptions are handled by
     * orderReceiver through the ticket.
     */
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification ev) {
        if (ev.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!ev.getFromWhere().equalsIgnoreCase("ModuleReadUsualFragmentV5")) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Cancels every runnable queued through postInHandler, including pending pause, resume and
     * retry work, and then destroys both loaders on the next handler turn. No message codes are
     * passed, so ISBN check messages already queued keep running.
     */
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent ev) {
        removeHandlerCallbacks();
        if (mHandler != null && isLoaderExist) {

            mHandler.post(() -> {
                destroyLoader(ID_READ_USUAL);
                destroyLoader(ID_READ_USUAL_CHECK_COUNT);
                isLoaderExist = false;
            });

        }
    }

    /**
     * Because && binds tighter than ||, the direct-open branch runs when the item is neither a
     * series nor a multiple book, or when the package is a trial package; for example, a series
     * book in a trial package still takes this branch. Buy packages map to Buy and every other
     * package maps to Cloud. The else branch opens the series info page, passing "-1" as the
     * category for subscribe categories.
     */
    private void showBookInfoPage(String mainId, String categoryId, AdapterExtraData adapterExtraData, String ga_category) {
        BookLogic.BookSelfType bookSelfType;

        if (!adapterExtraData.isSeriesBook && !adapterExtraData.isMultipleBook || BookShelfLogic.isTrialPkg(packageId)) {
            if (BookShelfLogic.isBuyPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
            } else if (BookShelfLogic.isFictionPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            } else {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            }
            BookShelfLogic.getInstance().openBookOrInfo(mainId, getActivity(), bookSelfType, adapterExtraData.isMultipleBook, packageId, categoryId, ga_category);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", adapterExtraData.isbn);
            bundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
            bundle.putString("pkgId", packageId);
            bundle.putBoolean("is_18X", adapterExtraData.is18X);

            if (BookShelfLogic.isBuyPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
            } else {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            }
            bundle.putString("BookSelfType", bookSelfType.toString());
            bundle.putString("ga_tag_category", ga_category);
            bundle.putString("bookId", mainId);
            // requireActivity throws IllegalStateException if the fragment is no longer attached.
            BookShelfLogic.getInstance().openBookInfo(requireActivity(), bundle);
        }
    }


    /**
     * Static, holding the fragment through a WeakReference, so delayed messages do not keep a
     * destroyed fragment in memory.
     */
    public static class MyHandler extends Handler {
        private WeakReference<ModuleReadUsualFragmentV5> fragmentRef;

        public MyHandler(Looper looper, ModuleReadUsualFragmentV5 fragment) {
            super(looper);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2222:
                    long timeStamp;
                    String categoryId, bookId, isbn;
                    boolean is18X, isMultipleBook, isGeneralBook, isSeriesBook;
                    long checkTime = System.currentTimeMillis();
                    int retry = msg.arg1;
                    Bundle checkBundle = msg.getData();
                    timeStamp = checkBundle.getLong("time");
                    categoryId = checkBundle.getString("categoryId");
                    bookId = checkBundle.getString("bookId");
                    isbn = checkBundle.getString("isbn");
                    is18X = checkBundle.getBoolean("is18X");
                    isMultipleBook = checkBundle.getBoolean("isMultipleBook");
                    isGeneralBook = checkBundle.getBoolean("isGeneralBook");
                    isSeriesBook = checkBundle.getBoolean("isSeriesBook");
                    AdapterExtraData adapterExtraData = new AdapterExtraData(isbn, is18X, isMultipleBook, isGeneralBook, isSeriesBook);

                    // If the fragment is gone or detached, the message is dropped and no further
                    // check is queued.
                    if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                        boolean isApiLock = ((MainPageFragmentV5) fragmentRef.get().getParentFragment()).apiTimeLock.isLocked();
                        // Within five seconds of the click, a locked parent causes a recheck every
                        // 100 ms, and an unlocked parent causes the page to open. For example, a
                        // click at 0 ms whose reply unlocks at 1230 ms opens on the check at about
                        // 1300 ms. After five seconds, the lock is released and the page opens
                        // regardless.
                        if ((checkTime - timeStamp) < 5000) {
                            if (isApiLock) {
                                // A fresh message is built because the Looper recycles the message
                                // being handled once handleMessage returns. The original time is
                                // kept so the five-second limit still counts from the click.
                                Message reCheckMessage = new Message();
                                reCheckMessage.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                                Bundle bundle = new Bundle();
                                bundle.putLong("time", timeStamp);
                                bundle.putString("categoryId", categoryId);
                                bundle.putString("bookId", bookId);
                                bundle.putString("isbn", adapterExtraData.isbn);
                                bundle.putBoolean("is18X", adapterExtraData.is18X);
                                bundle.putBoolean("isMultipleBook", adapterExtraData.isMultipleBook);
                                bundle.putBoolean("isGeneralBook", adapterExtraData.isGeneralBook);
                                bundle.putBoolean("isSeriesBook", adapterExtraData.isSeriesBook);
                                reCheckMessage.setData(bundle);
                                sendMessageDelayed(reCheckMessage, 100);
                            } else {
                                BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦", "book", bookId);
                                if (fragmentRef != null && fragmentRef.get() != null) {
                                    fragmentRef.get().showBookInfoPage(bookId, categoryId, adapterExtraData, HBApplication.getAppContext().getString(R.string.mainpage_module_read_usual));
                                }
                            }
                        } else {

                            ((MainPageFragmentV5) fragmentRef.get().getParentFragment()).setApiUnlocked();
                            BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦", "book", bookId);
                            if (fragmentRef != null && fragmentRef.get() != null) {
                                fragmentRef.get().showBookInfoPage(bookId, categoryId, adapterExtraData, HBApplication.getAppContext().getString(R.string.mainpage_module_read_usual));
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Acts only when the broadcast's ticket equals the last unsubscribe ticket; on SUCCEED it
     * refreshes the loaders and shows the cancellation toast, and any other result is ignored.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification result = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket == ticket) {
                switch (result) {
                    case SUCCEED:
                        restartLoader();
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                        break;
                }
            }
        }
    };

    /**
     * Mirror of deleteReceiver for subscribe results matched against orderTicket, showing the
     * subscription toast on SUCCEED.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification result = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket == ticket) {
                switch (result) {
                    case SUCCEED:
                        restartLoader();
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                        break;
                }
            }
        }

    };

    /**
     * Main-looper handler used for both queued runnables and ISBN check messages; it is null until
     * onCreateView.
     */
    private MyHandler mHandler;
    /**
     * Wrappers for the runnables still waiting in mHandler, kept so that removeHandlerCallbacks
     * can cancel them.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    /**
     * Wraps the runnable, records the wrapper, and posts that same wrapper, which is the list's
     * last element, after millionSecond milliseconds, or immediately when the value is zero or
     * less. Nothing is recorded or posted while mHandler is null.
     */
    private void postInHandler(Runnable runnable, long millionSecond) {
        if (mHandler != null) {
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    // Each wrapper removes itself before running, so the list holds only work that
                    // is still pending.
                    runnableQueue.remove(this);
                    runnable.run();
                }
            });
            if (millionSecond > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), millionSecond);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }

        }
    }

    /**
     * Removes every recorded wrapper from the handler, using a null token so that all posts of
     * each runnable are removed, then empties the list. Afterwards it removes queued messages for
     * each code passed in arrWhat; with no codes, messages are left alone.
     */
    private void removeHandlerCallbacks(int... arrWhat) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(runnable, null);
                }
            }
            runnableQueue.clear();
        }
        if (arrWhat != null && arrWhat.length > 0 && mHandler != null) {
            for (int what : arrWhat) {
                if (mHandler != null) {
                    mHandler.removeMessages(what);
                }
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(ID_READ_USUAL);
            destroyLoader(ID_READ_USUAL_CHECK_COUNT);
            isLoaderExist = false;
        }
        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }

    @Override
    public void updateVisibleChild() {
        cursorAdapter.notifyDataSetChanged();
    }
}
