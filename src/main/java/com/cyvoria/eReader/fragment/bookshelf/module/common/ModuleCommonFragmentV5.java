/*
 * Shows one main-page category as a horizontal row of items, with a header and an optional "more"
 * link, fed by two cursor loaders keyed off the category id. One loader fills the row's adapter
 * and reveals the container when rows arrive. The other reads per-type counts that set the book,
 * audio and blog flags sent with the "more" event. Book taps may first fetch series data by ISBN
 * while the parent page's API lock is held, and MyHandler polls until the lock clears or five
 * seconds pass. Follow taps send order or cancel requests and keep the returned ticket, so the
 * receivers registered between onStart and onStop react only to their own results and reload the
 * row; deferred work goes through postInHandler so cancel paths can drop what is still pending.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.common;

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
import androidx.fragment.app.FragmentActivity;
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
import com.cyvoria.eReader.adapter.module.ModuleCommonCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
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
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowCommonFullEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reaches the parent's apiTimeLock and lock setters through casts of getParentFragment to
 * MainPageFragmentV5, so it must be hosted as a child of that fragment or those casts throw.
 */
public class ModuleCommonFragmentV5 extends BaseFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModuleCommonCursorAdapter.ModuleCommonListener, MainPageFragmentV5.VisibleChildUpdatable {

    private static final String TAG = "ModuleCommonFragmentV5";

    private ConstraintLayout mainContainer;
    private RecyclerView recyclerView;
    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;
    private View rootView;
    private ModuleCommonCursorAdapter cursorAdapter;

    /**
     * Added to the category hash to form loader ids, so each category gets its own pair of ids
     * within this fragment's LoaderManager, and the two ids of a pair differ by one.
     */
    public final static int ID_MODULE_COMMON_DETAIL = 4006;
    public final static int ID_MODULE_COMMON_CHECK_DATA_COUNT = 4007;

    /**
     * Only stored and returned through the accessors at the end of the class; nothing in this
     * class reads it.
     */
    private int containerViewID = 0;

    /**
     * Holds cat_id.hashCode() and is recomputed in update; int addition with the offsets may wrap
     * on overflow, but every lookup adds the same way, so ids still match.
     */
    private int hash;

    /**
     * Set only by the count loader in onLoadFinished and forwarded with the "more" event, so
     * before that loader first delivers they all read false.
     */
    private boolean hasBooks = false;
    private boolean hasAudios = false;
    private boolean hasBlogs = false;

    /**
     * Wrappers of runnables posted through postInHandler that have not run yet; each removes
     * itself when it runs, and removeHandlerCallbacks cancels and clears the rest.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

    /**
     * Main-looper handler that polls after a book tap whose series data had to be fetched; the
     * fragment is held weakly so a pending message does not keep a removed fragment reachable.
     */
    public static class MyHandler extends Handler {
        private WeakReference<ModuleCommonFragmentV5> fragmentRef;

        public MyHandler(Looper mainLooper, ModuleCommonFragmentV5 fragment) {
            super(mainLooper);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message carries the tap's data plus the time of the original tap, which is
            // copied unchanged into every re-post so the five-second limit counts from the tap and
            // not from the last check.
            if (msg.what == MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY) {
                long time = System.currentTimeMillis();

                Bundle bundle = msg.getData();
                long t = bundle.getLong("time");
                String categoryId = bundle.getString("categoryId");
                String book_id = bundle.getString("bookId");
                String isbnId = bundle.getString("isbn");
                boolean is18X = bundle.getBoolean("is18X");
                boolean isMultipleBook = bundle.getBoolean("isMultipleBook");
                boolean isGeneralBook = bundle.getBoolean("isGeneralBook");
                boolean isSeriesBook = bundle.getBoolean("isSeriesBook");

                AdapterExtraData data = new AdapterExtraData(isbnId, is18X, isMultipleBook, isGeneralBook, isSeriesBook);

                // Returns before touching the parent once the fragment is gone or no longer added,
                // which also ends the polling chain because nothing is re-posted.
                if (fragmentRef == null || fragmentRef.get() == null || !fragmentRef.get().isAdded()) {
                    return;
                }

                MainPageFragmentV5 fragment = (MainPageFragmentV5) fragmentRef.get().getParentFragment();
                boolean isLocked = fragment.apiTimeLock.isLocked();

                // Worked timing: a tap at t gets its first check near t+100 ms; if
                // onGetBookListDone clears the lock at t+1200, the check near t+1300 opens the
                // page; if the lock never clears, the first check at or past t+5000 releases it
                // and opens the page anyway.
                if (time - t < 5000) {
                    if (isLocked) {
                        // Still waiting for the ISBN book list; check again shortly
                        Message message = new Message();
                        message.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                        Bundle bundle1 = new Bundle();
                        bundle1.putLong("time", t);
                        bundle1.putString("categoryId", categoryId);
                        bundle1.putString("bookId", book_id);
                        bundle1.putString("isbn", data.isbn);
                        bundle1.putBoolean("is18X", data.is18X);
                        bundle1.putBoolean("isMultipleBook", data.isMultipleBook);
                        bundle1.putBoolean("isGeneralBook", data.isGeneralBook);
                        bundle1.putBoolean("isSeriesBook", data.isSeriesBook);
                        message.setData(bundle1);
                        // 100 ms matches the first delay used in onClickBook, so checks run
                        // roughly ten times a second while the request is outstanding.
                        sendMessageDelayed(message, 100);
                    } else {
                        BookLogManager.getInstance().saveLogNewHomeClickEvent(fragmentRef.get().name, "book", book_id);
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().showBookInfoPage(book_id, categoryId, data, "@" + fragmentRef.get().name);
                        }
                    }
                } else {
                    ((MainPageFragmentV5) fragmentRef.get().getParentFragment()).setApiUnlocked();
                    BookLogManager.getInstance().saveLogNewHomeClickEvent(fragmentRef.get().name, "book", book_id);
                    if (fragmentRef != null && fragmentRef.get() != null) {
                        fragmentRef.get().showBookInfoPage(book_id, categoryId, data, "@" + fragmentRef.get().name);
                    }
                }

            }
        }
    }

    /**
     * Set in onCreateView; postInHandler ignores requests until then.
     */
    private MyHandler mHandler;
    /**
     * Message code used only for the ISBN polling messages; the cancel paths here call
     * removeHandlerCallbacks with no codes, so these messages stay queued through them.
     */
    private static int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 8888;

    /**
     * Defaults used when no arguments bundle exists; update overwrites all five when the page
     * reassigns this slot to another category.
     */
    private String cat_id = "";
    private String name = "";
    private int priority = 0;
    private boolean hasSecondLayer = false;
    private boolean isBookOnly = true;

    /**
     * Packs the attributes into the arguments bundle so onCreate can read them back, including
     * when the system recreates the fragment from its arguments.
     */
    public static ModuleCommonFragmentV5 newInstance(MainPageFragmentV5.CommonModuleAttr attr) {
        ModuleCommonFragmentV5 fragment = new ModuleCommonFragmentV5();
        Bundle bundle = new Bundle();
        bundle.putString("cat_id", attr.cat_id);
        bundle.putString("name", attr.name);
        bundle.putInt("priority", attr.priority);
        bundle.putBoolean("hasSecondLayer", attr.hasSecondLayer);
        bundle.putBoolean("isBookOnly", attr.isBookOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The bus receives the inner subscriber object rather than this fragment, so only the
        // forwarding methods in mEventBusHandler get events, from attach until detach.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    /**
     * Installs this fragment as the "more" click handler when true and removes it when false;
     * onStart and onStop call it so clicks are handled only while started.
     */
    private void setupListener(final boolean status) {
        if (txMore != null) {
            txMore.setOnClickListener(status ? this : null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            cat_id = bundle.getString("cat_id");
            name = bundle.getString("name");
            priority = bundle.getInt("priority");
            hasSecondLayer = bundle.getBoolean("hasSecondLayer");
            isBookOnly = bundle.getBoolean("isBookOnly");
            // cat_id must be non-null here since hashCode is called on it; for example "12" hashes
            // to 49*31+50 = 1569, giving loader ids 5575 and 5576.
            hash = cat_id.hashCode();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        // Created here and not in onCreate, so any runnable given to postInHandler before the view
        // exists is dropped, since it posts only when mHandler is set.
        mHandler = new MyHandler(Looper.getMainLooper(), this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up before init, which configures the RecyclerView and starts the
        // loaders whose results are written into those views.
        findView();
        init();
    }

    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        recyclerView = rootView.findViewById(R.id.rvMain);
        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);

        imgIcon.setImageResource(R.drawable.multi_category);
        txLabel.setText(name);
        txMore.setVisibility(View.VISIBLE);
        // The second call decides visibility: the link shows only for categories with a second
        // layer.
        txMore.setVisibility(hasSecondLayer ? View.VISIBLE : View.GONE);
    }

    private void init() {
        // Math.random() lies in [0,1), so this yields 1 to 9999; the number tags the ISBN request
        // so onGetBookListDone reacts only to responses for this fragment's own request.
        randomViewIDForISBN = (int)(Math.random() * 9999 + 1);
        // packageId and userId are read once here and used by onCreateLoader, so they must be set
        // before initLoader runs at the end of this method.
        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
        ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + name;
        userId = SystemManager.getInstance().getCurrentUser();
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);
        // Starts with no cursor; rows appear when the detail loader delivers one through
        // swapCursor.
        cursorAdapter = new ModuleCommonCursorAdapter(getContext(), null, this, getActivity(), true);
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, getResources().getDrawable(R.drawable.module_list_divider)));
        // Runs last because onCreateLoader reads userId, packageId and cat_id set above.
        initLoader();
    }

    private void initLoader() {
        // initLoader reuses an existing loader with the same id and its last result, while
        // restartLoader below discards it and queries again.
        LoaderManager.getInstance(this).initLoader(hash + ID_MODULE_COMMON_DETAIL, null, this);
        LoaderManager.getInstance(this).initLoader(hash + ID_MODULE_COMMON_CHECK_DATA_COUNT, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        if (getActivity() == null) {
            return;
        }
        // Loader calls are made on the UI thread and only while the fragment is added, so
        // receivers, bus handlers and handler runnables can all call this method.
        getActivity().runOnUiThread(() -> {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(hash + ID_MODULE_COMMON_DETAIL, null, this);
                LoaderManager.getInstance(this).restartLoader(hash + ID_MODULE_COMMON_CHECK_DATA_COUNT, null, this);
                isLoaderExist = true;
            }
        });
    }

    /**
     * userId and packageId are read in init; ga_category is the analytics category built there,
     * and ga_action and ga_label are overwritten on each audio tap.
     */
    private String userId;
    private String packageId;
    private String ga_category;
    private String ga_label;
    private String ga_action;
    /**
     * Tickets returned by the last cancel and order requests; the receivers compare incoming
     * tickets against these so results of requests made elsewhere are ignored.
     */
    private long deleteTicket;
    private long orderTicket;
    /**
     * An audio tap waiting for its category list to download; onGetListDataDone opens it when the
     * matching list arrives and clears both ids in every case.
     */
    private String categoryIdSaved = "";
    private String productIdSaved = "";
    /**
     * Budget of reloads for empty detail results, counted down in onLoadFinished and never
     * refilled in this class.
     */
    private int retry = 5;

    /**
     * Reassigns this fragment to another category on the handler. The old loaders are destroyed
     * while hash still holds the previous category's value; recomputing hash first would leave
     * them running under ids no longer looked up. The container is then shown and new loaders
     * start under the new ids.
     */
    public void update(MainPageFragmentV5.CommonModuleAttr attr) {
        postInHandler(() -> {
            cat_id = attr.cat_id;
            name = attr.name;
            priority = attr.priority;
            hasSecondLayer = attr.hasSecondLayer;
            isBookOnly = attr.isBookOnly;
            LoaderManager.getInstance(this).destroyLoader(hash + ID_MODULE_COMMON_DETAIL);
            LoaderManager.getInstance(this).destroyLoader(hash + ID_MODULE_COMMON_CHECK_DATA_COUNT);
            hash = cat_id.hashCode();
            txLabel.setText(name);
            txMore.setVisibility(hasSecondLayer ? View.VISIBLE : View.GONE);
            mainContainer.setVisibility(View.VISIBLE);
            restartLoader();
        });
    }

    private int randomViewIDForISBN = 0;

    protected long startTime = 0;
    /**
     * Minimum gap in milliseconds between accepted taps from the adapter.
     */
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    /**
     * Rejects a tap within 500 ms of the last accepted one; otherwise records this tap's time and
     * accepts only if the parent exists and its API lock is free. Example: accepted at 1000 ms, a
     * tap at 1300 is rejected and leaves startTime at 1000, and a tap at 1600 is considered again.
     * A tap refused only for the lock still moves startTime forward.
     */
    private boolean allowClick(){
        long currentTime = SystemClock.elapsedRealtime();
        boolean result = (getParentFragment() != null && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked());
        if(currentTime-startTime < PREVENT_DUPLICATE_CLICK_TIME){
            return false;
        }else {
            startTime = currentTime;
            return result;
        }
    }

    @Override
    public void onClick(View v) {
        // Unlike taps on row items, this click skips the 500 ms debounce and checks only the
        // parent lock.
        if (v.getId() == R.id.txMore) {
            if (getParentFragment() == null || ((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked()) {
                return;
            }
            BookLogManager.getInstance().saveLogNewHomeClickEvent(name, "看更多", "");
            ShePair sheP = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
            HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + sheP.first + "_" + getString(R.string.mainpage_module_header_more), getString(R.string.action_open), name, "");
            // The flags come from the count loader and tell the full-list screen which content
            // types this category holds.
            BusProvider.getInstance().post(new NotifyShowCommonFullEvent(name, cat_id, hasBooks, hasAudios, hasBlogs));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receivers listen for broadcasts named after the request types and are unregistered
        // in onStop, so results arriving while stopped are not handled by them.
        IntentFilter deleteFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteFilter);

        IntentFilter orderFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderFilter);
        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deferred one second and acting only when the loaders were torn down; after a pause and a
        // quick resume, the pause runnable runs first since both wait the same delay, so this
        // check then sees the flag cleared and restarts the loaders.
        postInHandler(() -> {
            if (isAdded() && !isLoaderExist) {
                restartLoader();
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the detail loader is torn down; the count loader stays, so the content-type flags
        // keep their last values while paused.
        postInHandler(() -> {
            if (isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(hash + ID_MODULE_COMMON_DETAIL);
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
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Both loaders query the same category through one helper with different mode arguments;
        // the count loader's rows carry the DataType and Count columns read in onLoadFinished. Any
        // other id yields null.
        if(loaderId == hash + ID_MODULE_COMMON_DETAIL){
            return BookShelfLogic.getInstance().getCommonModuleLoader(userId, packageId, cat_id, "3", "0");
        }else if(loaderId == hash + ID_MODULE_COMMON_CHECK_DATA_COUNT){
            return BookShelfLogic.getInstance().getCommonModuleLoader(userId, packageId, cat_id, "4", "0");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == hash + ID_MODULE_COMMON_DETAIL) {
            if (recyclerView != null && cursorAdapter != null) {
                // The module is made visible only when it has rows. An empty result does not hide
                // it here, but it is swapped in, since the loader closes the previous cursor.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    cursorAdapter.swapCursor(cursor);
                    mainContainer.setVisibility(View.VISIBLE);
                } else {
                    cursorAdapter.swapCursor(cursor);
                    // Each empty result schedules a fresh load two seconds later while retry is
                    // positive; starting from 5, results seen at 5, 4, 3, 2 and 1 schedule five
                    // reloads, after which retry is 0 or below and empty results stop
                    // rescheduling.
                    if (retry > 0) {
                        postInHandler(() -> restartLoader(), 2000);
                    }
                    retry--;
                }
            }
            // Sent after every detail delivery, empty or not, so listeners can re-check module
            // visibility.
            BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
        } else if (loader.getId() == hash + ID_MODULE_COMMON_CHECK_DATA_COUNT) {
            // The flags are cleared first, so a category whose counts dropped to zero loses its
            // flags. They are set again here on the UI thread, before this returns.
            hasBooks = false;
            hasAudios = false;
            hasBlogs = false;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // One row per content type: DataType 0 sets hasBooks, 1 hasAudios and 2 hasBlogs,
                // and only when its Count is positive; other types are ignored.
                do {
                    int dataType = cursor.getInt(cursor.getColumnIndexOrThrow("DataType"));
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow("Count"));
                    if (dataType == 0 && count > 0) {
                        hasBooks = true;
                    } else if (dataType == 1 && count > 0) {
                        hasAudios = true;
                    } else if (dataType == 2 && count > 0) {
                        hasBlogs = true;
                    }
                } while (cursor.moveToNext());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the detail loader's cursor sits in the adapter, so the adapter is emptied when that
        // loader releases it; nothing is held for the count loader.
        if (loader.getId() == hash + ID_MODULE_COMMON_DETAIL) {
            if (recyclerView != null && cursorAdapter != null) {
                cursorAdapter.swapCursor(null);
            }
        }
    }

    public void onGetBookListDone(RequestEventGetBookList e) {
        // viewId is compared as text with the number chosen in init; another module's request
        // carries a different number, so its response does not release the lock here.
        if (e.viewId != null && e.viewId.equalsIgnoreCase(randomViewIDForISBN + "")) {
            if (isAdded() && getParentFragment() != null && getParentFragment().isAdded()) {
                MainPageFragmentV5 fragment = (MainPageFragmentV5) getParentFragment();
                fragment.setApiUnlocked();
            }
        }
    }

    @Override
    public void onClickBook(String categoryId, String book_id, AdapterExtraData data) {
        if (allowClick()) {

            // Already-fetched series data opens the page at once; otherwise the parent lock is
            // taken, the ISBN list is requested, and MyHandler polls until onGetBookListDone
            // releases the lock or five seconds pass.
            if (isSeriesBooksFetched(userId, data.isbn)) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent(name, "book", book_id);
                showBookInfoPage(book_id, categoryId, data, "@" + name);
            } else {
                ((MainPageFragmentV5) getParentFragment()).setApiLocked();
                SyncDataLogic.getInstance().getBookListByISBNV5(packageId, data.isbn, randomViewIDForISBN + "");
                Message message = new Message();
                message.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                Bundle bundle = new Bundle();
                // Stored once here and carried through every re-post as the start of the
                // five-second window.
                bundle.putLong("time", System.currentTimeMillis());
                bundle.putString("categoryId", categoryId);
                bundle.putString("bookId", book_id);
                bundle.putString("isbn", data.isbn);
                bundle.putBoolean("is18X", data.is18X);
                bundle.putBoolean("isMultipleBook", data.isMultipleBook);
                bundle.putBoolean("isGeneralBook", data.isGeneralBook);
                bundle.putBoolean("isSeriesBook", data.isSeriesBook);
                message.setData(bundle);
                mHandler.sendMessageDelayed(message, 100);
            }
        }
    }

    @Override
    public void onClickAudio(String categoryId, String productId) {
        if (allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent(name, "audio", productId);
            ga_action = getString(R.string.action_open);
            ga_label = getString(R.string.label_audio_info) + "_" + productId;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
            String userId = SystemManager.getInstance().getCurrentUser();
            ShePair sheP = BookShelfLogic.getInstance().getDefaultPackage();
            // A positive local count means the category's audio list is already stored and the
            // album can open; zero sends a list request and defers the open to onGetListDataDone.
            int r = SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, sheP.first, categoryId);
            if (r > 0) {
                openAudioBook(categoryId, productId);
            } else {
                // Only the latest such tap is remembered; a second tap before the list arrives
                // replaces the saved ids.
                categoryIdSaved = categoryId;
                productIdSaved = productId;
                ShePair SheP = BookShelfLogic.getInstance().getDefaultPackage();
                SyncDataLogic.getInstance().getAudioBookListV5(categoryId, SheP.first, false);
                Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClickOMIA(String categoryId, String category_name, String productId) {
        if (allowClick()) {
            String userId = SystemManager.getInstance().getCurrentUser();
            // Family accounts proceed only when checkFamilyAvailable allows it; other accounts
            // pass directly.
            if (!UserPreferencesManager.getInstance().getIsFamily(userId) || PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent(name, "omia", categoryId);
                openReader(categoryId, productId, category_name, BlogArticleFragment.ArticleIntent.OMIA);
                if (productId != null && productId.length() > 0) {
                    String userId1 = SystemManager.getInstance().getCurrentUser();
                    BookInfo info = BookLogic.getInstance().getBookInfo(userId1, productId);
                    // The download log carries the book's own package id when local book info
                    // exists, and null otherwise, in which case sendUserDownloadLog builds the
                    // package list from the database.
                    if (info != null) {
                        sendUserDownloadLog(productId, info.getBookPackageId(), true);
                    } else if (info == null) {
                        sendUserDownloadLog(productId, null, true);
                    } else {
                        HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                        List<String> bookIdList = new ArrayList<>();
                        bookIdList.add(productId);
                        SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", bookIdList);
                    }
                }
            }
        }
    }

    @Override
    public void onFollowBook(String bookId) {
        if (allowClick()) {
            // Logged-in experience accounts cannot follow; they get a toast when the host is
            // MainActivityV5 and return silently otherwise.
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity mainActivity = getActivity();
                if (mainActivity instanceof MainActivityV5) {
                    ((MainActivityV5) mainActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    return;
                }
                return;
            }
            if (SystemManager.checkNetWorkState(getActivity())) {
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                // Only books with order type 1 are followed from here; a missing record or another
                // order type sends the user to the book store instead, and without network nothing
                // happens.
                if (bookInfo != null && bookInfo.getOrderType() == 1) {
                    // isExisting picks the direction: an existing order is cancelled, otherwise a
                    // new one is placed, and the same flag selects which ticket field receives the
                    // result.
                    boolean isExisting = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, isExisting ? "remove_follow_book" : "add_follow_book", bookId);
                    UserPreferencesManager.MissionToken missiontoken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    // Without a stored mission token no request is made and nothing is shown.
                    if (missiontoken != null) {
                        String userId = SystemManager.getInstance().getCurrentUser();
                        OrderBookNotificationParam param = new OrderBookNotificationParam(missiontoken.getX_CSRF_TOKEN(), missiontoken.getX_AUTH_TOKEN(), "0", bookInfo.getBook_ISBN(), bookId, bookInfo.getBookPackageId(), userId, bookInfo.getBook_name());
                        // Tagging the request with TAG lets the bus handlers below skip the
                        // refresh that the ticket receivers already perform.
                        param.setFromWhere(TAG);
                        if (isExisting) {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(long ticket) {
                                    deleteTicket = ticket;
                                }
                            });
                            return;
                        }
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, bookInfo.getOrderType(), (ticket) -> {
                            orderTicket = ticket;
                        });
                        return;
                    }
                    return;
                }
                SystemManager.getInstance().gotoBookStore(getActivity());
            }
        }
    }

    @Override
    public void onFollowAudio(String bookId, String productId, String packageId, String productName) {
        if (allowClick()) {
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity mainActivity = getActivity();
                if (mainActivity instanceof MainActivityV5) {
                    ((MainActivityV5) mainActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    return;
                }
                return;
            } else {
                String userId = SystemManager.getInstance().getCurrentUser();
                // Audio follows are keyed by user, package and product joined without separators,
                // so "u1", "p2" and "a3" give "u1p2a3", under book type "1".
                String subBookId = userId + packageId + productId;
                String bookType = "1";
                boolean isExisting = BookLogic.getInstance().checkBooOrder(bookType, subBookId);
                BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, isExisting ? "remove_follow_audio" : "add_follow_audio", productId);
                UserPreferencesManager.MissionToken missiontoken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (missiontoken != null) {
                    OrderBookNotificationParam param = new OrderBookNotificationParam(missiontoken.getX_CSRF_TOKEN(), missiontoken.getX_AUTH_TOKEN(), bookType, subBookId, productId, packageId, userId, productName);
                    param.setFromWhere(TAG);
                    if (isExisting) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
                        return;
                    }
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, 0, (ticket) -> {
                        orderTicket = ticket;
                    });
                }
            }
        }
    }

    @Override
    public void onFollowOMIA(String book_id, String packageId) {
        if (allowClick()) {
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity mainActivity = getActivity();
                if (mainActivity instanceof MainActivityV5) {
                    ((MainActivityV5) mainActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    return;
                }
                return;
            } else {
                // OMIA follows are keyed by package plus book id under book type "2", and the
                // request carries the default package's id from BookShelfLogic.
                String subBookId = packageId + book_id;
                String bookType = "2";
                boolean isExisting = BookLogic.getInstance().checkBooOrder(bookType, subBookId);
                BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, isExisting ? "remove_follow_omia" : "add_follow_omia", book_id);
                UserPreferencesManager.MissionToken missiontoken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (missiontoken != null) {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    ShePair sheP = BookShelfLogic.getInstance().getDefaultPackage();
                    OrderBookNotificationParam param = new OrderBookNotificationParam(missiontoken.getX_CSRF_TOKEN(), missiontoken.getX_AUTH_TOKEN(), bookType, subBookId, packageId, sheP.first, userId, "");
                    param.setFromWhere(TAG);
                    if (isExisting) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
                        return;
                    }
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, 0, (ticket) -> {
                        orderTicket = ticket;
                    });
                }
            }
        }
    }

    private void openAudioBook(String categoryId, String productId) {
        // Opens the album over the main layout with a back-stack entry, so back returns to this
        // page; commitAllowingStateLoss lets the commit go ahead even after the activity has saved
        // its state.
        AudioAlbumFragment ultimateEarsTestFragment = new AudioAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PackageId", packageId);
        bundle.putString("Category", categoryId);
        bundle.putString("ProductId", productId);
        bundle.putString("ga_category", ga_category);
        ultimateEarsTestFragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.main_full_layout, ultimateEarsTestFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Plain books, and any book in a trial package, open directly as a Buy shelf item for buy
     * packages and Cloud otherwise; series and multi-volume books open the series info page
     * instead.
     */
    private void showBookInfoPage(String book_id, String categoryId, AdapterExtraData data, String tag_category) {

        if (!(data.isSeriesBook || data.isMultipleBook) || BookShelfLogic.isTrialPkg(packageId)) {
            BookLogic.BookSelfType type = BookShelfLogic.isBuyPkg(packageId) ? BookLogic.BookSelfType.Buy : BookShelfLogic.isFictionPkg(packageId) ? BookLogic.BookSelfType.Cloud : BookLogic.BookSelfType.Cloud;
            BookShelfLogic.getInstance().openBookOrInfo(book_id, getActivity(), type, data.isMultipleBook, packageId, categoryId, tag_category);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
        bundle.putString("isbn_id", data.isbn);
        // Subscription categories are passed as "-1" rather than their own id.
        bundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
        bundle.putString("pkgId", packageId);
        bundle.putString("bookId", book_id);
        bundle.putBoolean("is_18X", data.is18X);
        bundle.putString("BookSelfType", BookShelfLogic.isBuyPkg(packageId) ? BookLogic.BookSelfType.Buy.toString() : BookLogic.BookSelfType.Cloud.toString());
        bundle.putString("ga_tag_category", tag_category);
        bundle.putString("bookId", book_id);
        BookShelfLogic.getInstance().openBookInfo(requireActivity(), bundle);
    }

    /**
     * Opens the saved album only when a successful response is for the saved category; the ids are
     * cleared in every branch, so a later unrelated response cannot open it. The open runs on the
     * handler and is skipped if the fragment is no longer added.
     */
    public void onGetListDataDone(RequestEventGetAudioBookList e) {
        if (e.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            if (categoryIdSaved.equalsIgnoreCase(e.categoryIds)) {
                postInHandler(() -> {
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
     * Going through postInHandler lets a cancel event drop this reload while it is still pending.
     */
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite e) {
        postInHandler(() -> restartLoader());
    }

    /**
     * Same deferral as the favorites event, so a cancel event can drop the reload too.
     */
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent e) {
        postInHandler(() -> restartLoader());
    }

    /**
     * Acts only on broadcasts whose ticket equals the one stored by this fragment's last cancel
     * request; success reloads the row and shows the cancellation toast, and other outcomes are
     * ignored.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        restartLoader();
                        FragmentActivity mainActivity = getActivity();
                        if (mainActivity instanceof MainActivityV5) {
                            ((MainActivityV5) mainActivity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Mirrors deleteReceiver for order requests, comparing against orderTicket and showing the
     * subscribe toast on success.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            if (orderTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        restartLoader();
                        FragmentActivity mainActivity = getActivity();
                        if (mainActivity instanceof MainActivityV5) {
                            ((MainActivityV5) mainActivity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Requests tagged with TAG are skipped because the ticket receivers refresh for them;
     * successes from other senders reload this row so its follow state matches.
     */
    public void onNotifyRequestEventDeleteOrderBookNotification(final RequestEventDeleteOrderBookNotification e) {
        if (e.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!e.getFromWhere().equalsIgnoreCase(TAG)) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Same rule as the delete handler, for successful order requests.
     */
    public void onNotifyRequestEventOrderBookNotification(final RequestEventOrderBookNotification e) {
        if (e.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!e.getFromWhere().equalsIgnoreCase(TAG)) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Without login the login dialog is shown and nothing opens; otherwise a running audio player
     * is paused through the bus before the blog reader opens.
     */
    private void openReader(String bookId, String blogId, String omiaName, BlogArticleFragment.ArticleIntent ArticleIntentValue) {

        if (!PersonalLogic.getInstance().isLogin()) {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
            return;
        }

        if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        }
        SyncDataLogic.getInstance().openBlogReader(getActivity(), bookId, blogId, omiaName, true, ArticleIntentValue, ga_category);
    }

    /**
     * Builds query fragments for the download log and sends them with the session, download type
     * and the book's category (empty when no local info).
     */
    private void sendUserDownloadLog(String blogId, String packageId, boolean isBlogArticle) {
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }

        String currentUser = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();

        Cursor bookPackageId = BookDBManager.getInst().getBookAllPackageIdNotFilter(currentUser, blogId);
        String pkgIdFilter = "";
        if (bookPackageId != null) {
            if (bookPackageId.getCount() > 0) {
                int i;
                bookPackageId.moveToFirst();
                pkgIdFilter = "&pkgid=";
                for (i = 0; i < bookPackageId.getCount(); i++) {
                    String packageId1 = bookPackageId.getString(bookPackageId.getColumnIndex("packageId"));
                    if (packageId1 != null && !"".equals(packageId1)) {
                        // A comma is added only after the first id, detected by the string still
                        // ending in "=", so rows "A", "", "B" give "&pkgid=A,B".
                        if (!pkgIdFilter.endsWith("=")) {
                            pkgIdFilter += ",";
                        }
                        pkgIdFilter += packageId1;
                    }
                    bookPackageId.moveToNext();
                }
            }
            // Closed whether or not it had rows.
            bookPackageId.close();
        }

        // A non-empty packageId argument replaces the list built from the database entirely.
        if (packageId != null && packageId.length() > 0) {
            pkgIdFilter = "&pkgid=" + packageId;
        }

        // Stays "&rent=free" when there is no cursor or no rows; rows whose ids are all empty
        // leave just "&rent=".
        String userPkgIdFilter = "&rent=free";
        Cursor userPackageId = BookDBManager.getInst().getUserAllPackageOnId(currentUser);

        if (userPackageId != null) {
            if (userPackageId.getCount() > 0) {
                userPackageId.moveToFirst();
                userPkgIdFilter = "&rent=";
                for (int i = 0; i < userPackageId.getCount(); i++) {
                    String packageId1 = userPackageId.getString(userPackageId.getColumnIndex("packageId"));
                    if (packageId1 != null && !"".equals(packageId1)) {
                        if (!userPkgIdFilter.endsWith("=")) {
                            userPkgIdFilter += ",";
                        }
                        userPkgIdFilter += packageId1;
                    }
                    userPackageId.moveToNext();
                }
            }
            userPackageId.close();
        }

        // 3 for blog articles and 1 otherwise; the only caller in this class passes true.
        int downloadType = isBlogArticle ? 3 : 1;
        String category = "";
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(currentUser, blogId);
        if (bookInfo != null) {
            category = bookInfo.getBook_category();
        }

        UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(currentUser, blogId,
                sessionId, pkgIdFilter, userPkgIdFilter, downloadType, category);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(param);
    }

    /**
     * Cancels every queued runnable, including pending reloads and the delayed pause and resume
     * checks, then destroys the detail loader on the handler if the flag says it exists.
     */
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent e) {
        removeHandlerCallbacks();
        if (mHandler != null) {
            if (isLoaderExist) {
                mHandler.post(() -> {
                    destroyLoader(hash + ID_MODULE_COMMON_DETAIL);
                    isLoaderExist = false;
                });
            }
        }
    }

    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    /**
     * Wraps the runnable so it removes itself from runnableQueue when it runs, then posts that
     * wrapper, the element just added. Keeping the wrapper lets removeHandlerCallbacks cancel it
     * by identity. With no handler yet, the runnable is dropped without running.
     */
    private void postInHandler(Runnable runnable, long delayMillis) {
        if (mHandler != null) {
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    runnableQueue.remove(this);
                    runnable.run();
                }
            });
            if (delayMillis > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delayMillis);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * Cancels every tracked wrapper and empties the queue, then removes messages for any given
     * codes; a null token makes removeCallbacks remove the runnable whatever token it was posted
     * with.
     */
    private void removeHandlerCallbacks(int... messageWhats) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null){
                    mHandler.removeCallbacks(runnable, null);
                }

            }

            runnableQueue.clear();
        }

        if (messageWhats != null && messageWhats.length > 0 && mHandler != null) {
            for (int messageWhat : messageWhats) {
                if (mHandler != null){
                    mHandler.removeMessages(messageWhat);
                }
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        // Tears down the detail loader and pending runnables before the base class does its own
        // cleanup.
        if (isLoaderExist) {
            destroyLoader(hash + ID_MODULE_COMMON_DETAIL);
            isLoaderExist = false;
        }
        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList e) {
            ModuleCommonFragmentV5.this.onGetBookListDone(e);
        }

        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList e) {
            ModuleCommonFragmentV5.this.onGetListDataDone(e);
        }

        @Subscribe
        public void onNotifyRequestEventGetFavorite(final RequestEventGetFavorite e) {
            ModuleCommonFragmentV5.this.onNotifyRequestEventGetFavorite(e);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(final NotifyResumeRefreshEvent e) {
            ModuleCommonFragmentV5.this.onNotifyResumeRefreshEvent(e);
        }

        @Subscribe
        public void onNotifyRequestEventDeleteOrderBookNotification(final RequestEventDeleteOrderBookNotification e) {
            ModuleCommonFragmentV5.this.onNotifyRequestEventDeleteOrderBookNotification(e);
        }

        @Subscribe
        public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification e) {
            ModuleCommonFragmentV5.this.onNotifyRequestEventOrderBookNotification(e);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent e) {
            ModuleCommonFragmentV5.this.onNotifyBookListCancelLoaderEvent(e);
        }
    };

    public int getContainerViewID() {
        return containerViewID;
    }

    public void setContainerViewID(int containerViewID) {
        this.containerViewID = containerViewID;
    }

    /**
     * Rebinds every row from the current cursor when the parent asks visible children to refresh;
     * it must run after init has created the adapter.
     */
    @Override
    public void updateVisibleChild() {
        cursorAdapter.notifyDataSetChanged();
    }
}
