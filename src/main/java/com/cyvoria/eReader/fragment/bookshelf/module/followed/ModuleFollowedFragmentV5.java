/*
 * Shows a horizontal strip of the user's followed items on the home page, in three kinds: books
 * (type 0), audio (type 1) and articles (type 2). Three loaders start on staggered delays. Each
 * loader result goes to a single-thread executor, which matches the loader rows against that
 * type's createDate values in the order-book table. The executor then replaces only that type's
 * entries in the shared mSubscriptionList, sorts the merged list newest first, and posts a
 * MatrixCursor of at most 30 rows to the main thread for the adapter. Adapter callbacks open a
 * book, audio album or article reader, or toggle a follow through BookLogic; Otto bus events
 * restart or cancel the loaders. The parent must be a MainPageFragmentV5, whose apiTimeLock gates
 * clicks and which MyHandler polls while a book list fetched by ISBN is pending.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.followed;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import com.cyvoria.eReader.adapter.module.ModuleFollowCursorAdapter;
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
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowFollowedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as the loader callback for the three loader ids, the adapter's click and follow listener,
 * and the parent's VisibleChildUpdatable hook. getParentFragment() is cast to MainPageFragmentV5
 * in several places, so this fragment only works as a child of that class.
 */
public class ModuleFollowedFragmentV5 extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, ModuleFollowCursorAdapter.ModuleFollowedListener, MainPageFragmentV5.VisibleChildUpdatable{

    private static final String TAG = "ModuleFollowedFragmentV5";
    /**
     * Loader ids pair with Followed types: this id gives type 0, LOADER_ID_GET_AUDIO_BOOK gives
     * type 1 and LOADER_ID_GET_OMIA_ARTICLE gives type 2. The same ids drive the switches in
     * onCreateLoader, onLoaderReset and updateUIByCursor.
     */
    public static final int LOADER_ID_GET_BOOK = 3017;
    public static final int LOADER_ID_GET_AUDIO_BOOK = 3018;
    public static final int LOADER_ID_GET_OMIA_ARTICLE = 3019;
    /**
     * Column order of the merged cursor. updateUIByCursor's addRow writes values by position in
     * this order, so adding or reordering a column needs the same change there. The "layer_1_seq"
     * column carries each item's createDate.
     */
    static final String[] SUBSCRIPTION_COLUMN = {"_id","type","uniqueId","coverUrl","categoryId","bookId", "productId", "articleId",
            "articleUrl","mainLabel","subLabel","isFollow","layer_1_seq", "format", "publishTime"};
    /**
     * The msg.what that onClickBook sends and MyHandler re-sends while it waits for the parent's
     * API lock to clear.
     */
    private static int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 4444;

    private View rootView;
    private ConstraintLayout mainContainer;
    private ImageView imgIcon;

    private TextView txLabel;

    private TextView txMore;
    private RecyclerView recyclerView;
    private ModuleFollowCursorAdapter cursorAdapter;

    /**
     * Caps both reads: at most 30 order-table rows are read per type, and at most 30 rows go into
     * the merged cursor.
     */
    private final int DATA_MAX_NUMBER = 30;
    private String userId = "";
    private String packageId = "";

    /**
     * A value of -1 means no non-empty result has been counted yet for that type. These counts are
     * set only when the loader cursor has at least one row, so an empty result keeps the earlier
     * value. onClick needs them to be other than -1 before it posts NotifyShowFollowedEvent.
     */
    private int bookCounts = -1;
    private int audioCounts = -1;
    private int blogCounts = -1;
    /**
     * Tags the ISBN book-list request, so that onGetBookListDone reacts only to the response for
     * this fragment's own request. init sets it to an int from 1 to 9999.
     */
    private int randomViewIDForISBN = 0;

    /**
     * Created in onCreateView on the main looper. It is null before that, so postInHandler and
     * initLoader do nothing until the view exists.
     */
    private MyHandler mHandler;
    /**
     * One thread runs updateUIByCursor calls one at a time and in submission order. A new executor
     * is made each time the view is created, because onDestroyView shuts down the old one.
     */
    private ExecutorService executor;
    //run on UI Thread
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

    /**
     * Remembers an audio click whose category data still had to be fetched. onGetListDataDone
     * opens the album when the matching category arrives, then clears both fields.
     */
    private String categoryIdSaved = "";
    private String productIdSaved = "";

    /**
     * Replaced by a new MatrixCursor on every update. The instance handed to the adapter is only
     * read after that.
     */
    private MatrixCursor mSubscriptionCursor = new MatrixCursor(SUBSCRIPTION_COLUMN);
    /**
     * Each per-type list is cleared and refilled only by its own loader's result.
     */
    private final ArrayList<Followed> mSubscriptionBookList = new ArrayList<>();
    private final ArrayList<Followed> mSubscriptionAudioBookList = new ArrayList<>();
    private final ArrayList<Followed> mSubscriptionOmiaArticleList = new ArrayList<>();
    /**
     * Merged list of all three types, kept across loader results. Each result removes only its own
     * type before adding its fresh entries, so the other types' entries survive until their own
     * loaders report.
     */
    private final ArrayList<Followed> mSubscriptionList = new ArrayList<>();

    /**
     * Tickets from the BookLogic follow or unfollow callbacks. They are stored here and not read
     * anywhere else in this class.
     */
    private long deleteTicket;
    private long orderTicket;

    /**
     * elapsedRealtime of the last accepted click; allowClick compares new clicks against it using
     * PREVENT_DUPLICATE_CLICK_TIME in milliseconds.
     */
    private long startTime = 0;
    private final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    /**
     * Analytics strings. init builds ga_category and ga_action once; onClickAudio fills ga_label
     * for each click.
     */
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";

    /**
     * Main-thread handler that holds the fragment only through a WeakReference, so a queued poll
     * message does not keep a removed fragment in memory. It opens a book page once the parent's
     * apiTimeLock clears, or after 5 seconds.
     */
    public static class MyHandler extends Handler {
        private WeakReference<ModuleFollowedFragmentV5> fragmentRef;
        public MyHandler(@NonNull Looper looper, ModuleFollowedFragmentV5 fragment) {
            super(looper);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // The Bundle carries the whole click context because the message may be re-sent many
            // times. Each re-send copies every field and keeps the original "time", so the 5
            // second budget counts from the first click.
            if(msg.what == MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY){
                long curTime = System.currentTimeMillis();
                Bundle bundle = msg.getData();
                long saveTime = bundle.getLong("time");
                String categoryId = bundle.getString("categoryId");
                String bookId = bundle.getString("bookId");
                String isbn = bundle.getString("isbn");
                boolean is18X = bundle.getBoolean("is18X");
                boolean isMultipleBook = bundle.getBoolean("isMultipleBook");
                boolean isGeneralBook = bundle.getBoolean("isGeneralBook");
                boolean isSeriesBook = bundle.getBoolean("isSeriesBook");
                AdapterExtraData extraData = new AdapterExtraData(isbn, is18X, isMultipleBook, isGeneralBook, isSeriesBook);


                // If the fragment is gone or no longer added, the message is dropped and nothing
                // is re-sent, which ends the polling.
                if(fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().isAdded()){
                    boolean isAPILocked = ((MainPageFragmentV5) fragmentRef.get().getParentFragment()).apiTimeLock.isLocked();

                    //5 seconds timeout
                    if((curTime - saveTime) < 5000) {
                        if(isAPILocked){//still locked
                            //waiting...re-send a new message
                            Message newMsg = new Message();
                            newMsg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                            Bundle newBundle = new Bundle();
                            newBundle.putLong("time", saveTime);
                            newBundle.putString("categoryId", categoryId);
                            newBundle.putString("bookId", bookId);
                            newBundle.putString("isbn", extraData.isbn);
                            newBundle.putBoolean("is18X", extraData.is18X);
                            newBundle.putBoolean("isMultipleBook", extraData.isMultipleBook);
                            newBundle.putBoolean("isGeneralBook", extraData.isGeneralBook);
                            newBundle.putBoolean("isSeriesBook", extraData.isSeriesBook);
                            newMsg.setData(newBundle);
                            // The re-sent message keeps saveTime rather than the current time, so
                            // repeated waits cannot push the timeout past 5 seconds.
                            sendMessageDelayed(newMsg, 100);
                        }else{//ready
                            // Ready path: the lock was released, normally by onGetBookListDone, so
                            // the click is logged and the book info page opens.
                            BookLogManager.getInstance().saveLogNewHomeClickEvent(
                                    "我的關注", "book", bookId);

                            if(fragmentRef != null && fragmentRef.get() != null){
                                fragmentRef.get().showBookInfoPage(bookId, categoryId, extraData, HBApplication.getAppContext().getString(R.string.mainpage_module_followed));
                            }
                        }
                    }else {
                        //timeout(5s)
                        ((MainPageFragmentV5) fragmentRef.get().getParentFragment()).setApiUnlocked();
                        BookLogManager.getInstance().saveLogNewHomeClickEvent(
                                "我的關注", "book", bookId);
                        if(fragmentRef != null && fragmentRef.get() != null){
                            fragmentRef.get().showBookInfoPage(bookId, categoryId, extraData, HBApplication.getAppContext().getString(R.string.mainpage_module_followed));
                        }
                    }
                }
            }
        }
    }

    public static ModuleFollowedFragmentV5 newInstance() {
        return new ModuleFollowedFragmentV5();
    }

    public ModuleFollowedFragmentV5() {

    }

    /**
     * The bus is registered in onAttach and unregistered in onDetach, so events can arrive before
     * onCreateView has created mHandler; postInHandler ignores them until then.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BusProvider.getInstance().register(mEventBusHandler);
    }

    /**
     * Attaches or removes the "more" click listener; onStart passes true and onStop passes false,
     * so taps are only handled while the fragment is started.
     */
    private void setupListener(boolean isRegisterListener) {
        if (txMore != null) {
            txMore.setOnClickListener(isRegisterListener ? this : null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }
    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflate, container, savedInstanceState);
        rootView = inflate.inflate(R.layout.fragment_module_common_layout, container, false);

        mHandler = new MyHandler(Looper.getMainLooper(), this);
        executor = Executors.newSingleThreadExecutor();

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findView();
        init();
    }

    @Override
    public void onDestroyView(){
        // shutdown still lets cursor updates that were already submitted finish, but the executor
        // accepts no new work after this.
        super.onDestroyView();
        executor.shutdown();
    }

    /**
     * Binds the shared module layout to this module's icon and label. The container starts GONE
     * and becomes visible only when a non-empty cursor is delivered.
     */
    private void findView(){
        mainContainer =  rootView.findViewById(R.id.main_container);
        imgIcon =  rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);
        recyclerView = rootView.findViewById(R.id.rvMain);

        //main icon
        imgIcon.setImageResource(R.drawable.multi_followed);
        txLabel.setText(R.string.mainpage_module_followed);
        txMore.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
    }

    /**
     * Reads the selected package and current user once; later loaders and clicks use these values.
     * The adapter starts with no cursor until the first update arrives.
     */
    private void init(){
        // Math.random() is in [0, 1), so this yields an int from 1 to 9999. Example: 0.5 gives
        // 4999.5 + 1, which is 5000 after truncation.
        randomViewIDForISBN = (int) ((Math.random() * 9999) + 1);

        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
        ga_category = getString(R.string.category_booklist) + "_" + packageId + "_"
                + getString(R.string.mainpage_module_followed);
        ga_action = getString(R.string.action_open);

        userId = SystemManager.getInstance().getCurrentUser();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        cursorAdapter = new ModuleFollowCursorAdapter(getContext(), null, this, getActivity(), true);
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.HORIZONTAL,
                getResources().getDrawable(R.drawable.module_list_divider)));

        initLoader();
    }

    /**
     * Starts the three loaders 1.5 s, 2 s and 2.5 s after setup, spacing out their database work.
     * Each delayed start rechecks isAdded because the fragment may have left by then.
     * isLoaderExist becomes true at once, before the loaders actually exist.
     */
    private void initLoader(){
        if(mHandler != null) {
            mHandler.postDelayed(() -> {if(this.isAdded()) LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_BOOK, null, this);}, 1500);
            mHandler.postDelayed(() -> {if(this.isAdded()) LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_AUDIO_BOOK, null, this);}, 2000);
            mHandler.postDelayed(() -> {if(this.isAdded()) LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_OMIA_ARTICLE, null, this);}, 2500);
            isLoaderExist = true;
        }
    }

    /**
     * Same staggered timing as initLoader, but restartLoader drops any existing loader and its
     * data and builds a fresh one. This is how the strip picks up follow changes after a bus event
     * or after resume.
     */
    private void restartLoader(){
        if(mHandler != null) {
            mHandler.postDelayed(() -> {if(this.isAdded()) LoaderManager.getInstance(this).restartLoader(LOADER_ID_GET_BOOK, null, this);}, 1500);
            mHandler.postDelayed(() -> {if(this.isAdded()) LoaderManager.getInstance(this).restartLoader(LOADER_ID_GET_AUDIO_BOOK, null, this);}, 2000);
            mHandler.postDelayed(() -> {if(this.isAdded()) LoaderManager.getInstance(this).restartLoader(LOADER_ID_GET_OMIA_ARTICLE, null, this);}, 2500);
            isLoaderExist = true;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
        switch (i) {
            case LOADER_ID_GET_BOOK: {
                boolean isLocalOrder = PersonalLogic.getInstance().getLastLocalUnDownload();
                return BookShelfLogic.getInstance().getTrackBookLoader(userId, isLocalOrder, "-1", packageId,"0");
            }
            case LOADER_ID_GET_AUDIO_BOOK: {
                return BookShelfLogic.getInstance().getAudioBookListLoader(
                        SystemManager.getInstance().getCurrentUser(),
                        packageId);
            }
            case LOADER_ID_GET_OMIA_ARTICLE: {
                return BookShelfLogic.getInstance().getOMIAEventArticleByLoader(
                        SystemManager.getInstance().getCurrentUser(),
                        "omia01",
                        true);
            }
            default:
                return null;
        }
    }

    /**
     * LoaderManager calls this on the main thread. The heavy work, extra database queries,
     * matching and sorting, moves to the executor. isAbandoned is checked when the task runs, so a
     * result from a loader that was restarted in the meantime is dropped.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        final int loaderId = loader.getId();
        final Cursor data = cursor;
        executor.submit(() -> {
            // Locking on this serializes the update with onLoaderReset and with other synchronized
            // methods that touch the shared lists.
            synchronized (this) {
                if (!loader.isAbandoned()) updateUIByCursor(loaderId, data);
            }
        });
    }

    @Override
    public synchronized void onLoaderReset(@NonNull Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_ID_GET_BOOK:
            case LOADER_ID_GET_AUDIO_BOOK:
            case LOADER_ID_GET_OMIA_ARTICLE:{
                    if(recyclerView != null && cursorAdapter != null) cursorAdapter.swapCursor(null);
                }
                break;
        }
    }

    /**
     * Runs on the executor thread. It rebuilds one type's entries from the loader cursor, merges
     * them into mSubscriptionList, builds a new MatrixCursor and posts the swap to the main
     * thread. Each case only accepts rows whose id also appears among the first 30 order-table
     * rows of that type, and takes createDate from that table.
     */
    private synchronized void updateUIByCursor(int loaderId, final Cursor cursor){
        // The default package's first value becomes the categoryId of every article entry built
        // below.
        final ShePair defaultPackageInfo = BookShelfLogic.getInstance().getDefaultPackage();

        switch(loaderId) {
            case LOADER_ID_GET_BOOK:
                if (cursor != null && !cursor.isClosed()) {
                    mSubscriptionBookList.clear();

                    // Maps each followed ISBN to its createDate from the order table for type "0".
                    // Only those ISBNs appear in the strip.
                    HashMap<String, Integer> createDateMap = new HashMap<>();
                    Cursor cursorCtDate = BookDBManager.getInst().getOrderBookByType(userId, "0");
                    // Reads at most DATA_MAX_NUMBER rows, and every row counts, even one whose
                    // ISBN repeats an earlier key. Example: 45 order rows gives a map built from
                    // the first 30 rows, and a repeated ISBN keeps the later createDate.
                    if (cursorCtDate != null && cursorCtDate.getCount()>0 && cursorCtDate.moveToFirst()) {
                        int isbnColumn = cursorCtDate.getColumnIndexOrThrow("bookISBN");
                        int columnIndex = cursorCtDate.getColumnIndexOrThrow("createDate");
                        int index = 0;
                        do{
                            createDateMap.put(cursorCtDate.getString(isbnColumn), cursorCtDate.getInt(columnIndex));
                            index++;
                        }while (index != DATA_MAX_NUMBER && cursorCtDate.moveToNext());
                    }
                    if (cursorCtDate != null) cursorCtDate.close();

                    // Old type 0 entries are gathered into a side list and removed afterwards,
                    // because removing from mSubscriptionList while iterating it would throw
                    // ConcurrentModificationException.
                    final ArrayList<Followed> replaceList = new ArrayList<>();
                    for(Followed followed:mSubscriptionList){
                        if(followed.type == 0) replaceList.add(followed);
                    }

                    for(Followed followed:replaceList){
                        mSubscriptionList.remove(followed);
                    }

                    if(cursor.getCount()>0 && cursor.moveToFirst()){
                        do{
                            String isbn2 = cursor.getString(cursor.getColumnIndexOrThrow("ISBNId"));
                            Integer createDate = createDateMap.get(isbn2);
                            // Each matched ISBN is removed from the map, so a duplicate row in the
                            // loader cursor adds the book only once.
                            if(createDate != null){
                                //remove key,value
                                createDateMap.remove(isbn2);
                                mSubscriptionBookList.add(
                                        new Followed(0, isbn2,
                                        cursor.getString(cursor.getColumnIndexOrThrow("bookCoverLargeURL")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("categoryId")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("bookId")),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "1",
                                        createDate,
                                        cursor.getString(cursor.getColumnIndexOrThrow("format")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("publishTime"))));
                            }
                            // Once every followed ISBN has been matched, the rest of the loader
                            // cursor is skipped.
                            if(createDateMap.size()==0) break;
                        }while(cursor.moveToNext());

                        // Updated only inside this non-empty branch; an empty loader cursor also
                        // leaves the old type 0 entries already removed above.
                        bookCounts = mSubscriptionBookList.size();
                        mSubscriptionList.addAll(mSubscriptionBookList);
                    }
                }
                break;
            case LOADER_ID_GET_AUDIO_BOOK:
                if (cursor != null && !cursor.isClosed()) {
                    mSubscriptionAudioBookList.clear();
                    HashMap<String, Integer> createDateMap = new HashMap<>();
                    Cursor cursorCtDate = BookDBManager.getInst().getOrderBookByType(userId, "1");
                    // Audio follows read up to 30 rows of type "1". A row is added to the map only
                    // while the selected package contains "PKG_10001", and only added rows count
                    // toward the limit. With any other package the map stays empty, so no audio
                    // entry is built.
                    if (cursorCtDate != null && cursorCtDate.moveToFirst()) {
                        // This local packageId hides the field and is read again from preferences
                        // on every update.
                        String packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
                        int columnIndex = cursorCtDate.getColumnIndexOrThrow("createDate");

                        int index = 0;
                        do {
                            if (packageId.contains("PKG_10001")) {
                                createDateMap.put(
                                        cursorCtDate.getString(cursorCtDate.getColumnIndexOrThrow("uniqueId")),
                                        cursorCtDate.getInt(columnIndex));
                                index++;
                                if(index == DATA_MAX_NUMBER) break;
                            }
                        } while (cursorCtDate.moveToNext());
                    }
                    if (cursorCtDate != null) cursorCtDate.close();

                    final ArrayList<Followed> replaceList = new ArrayList<>();
                    for(Followed followed:mSubscriptionList){
                        if(followed.type == 1) replaceList.add(followed);
                    }

                    for(Followed followed:replaceList){
                        mSubscriptionList.remove(followed);
                    }

                    if(cursor.getCount()>0 && cursor.moveToFirst()){
                        do{
                            // Audio rows are matched on the loader's "uniqueId2" column against
                            // the order table's "uniqueId". Both the bookId and productId slots
                            // get product_id.
                            String isbn2 = cursor.getString(cursor.getColumnIndexOrThrow("uniqueId2"));
                            Integer createDate = createDateMap.get(isbn2);
                            if(createDate != null){
                                createDateMap.remove(isbn2);
                                mSubscriptionAudioBookList.add(
                                        new Followed(1, isbn2,
                                        cursor.getString(cursor.getColumnIndexOrThrow("cover_path")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("ori_categoryId")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("product_id")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("product_id")),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "1",
                                        createDate,
                                        "0",
                                        ""));
                            }
                            if(createDateMap.size()==0) break;
                        }while(cursor.moveToNext());

                        audioCounts = mSubscriptionAudioBookList.size();
                        mSubscriptionList.addAll(mSubscriptionAudioBookList);
                    }
                }
                break;
            case LOADER_ID_GET_OMIA_ARTICLE:
                if (cursor != null && !cursor.isClosed()) {
                    mSubscriptionOmiaArticleList.clear();
                    HashMap<String, Integer> createDateMap = new HashMap<>();

                    // Article follows use type "2" with the same package rule and 30-row limit as
                    // audio.
                    final Cursor cursorCtDate = BookDBManager.getInst().getOrderBookByType(userId, "2");
                    if (cursorCtDate != null && cursorCtDate.moveToFirst()) {
                        final String packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
                        final int columnIndex = cursorCtDate.getColumnIndexOrThrow("createDate");

                        int index = 0;
                        do {
                            if (packageId.contains("PKG_10001")) {
                                createDateMap.put(
                                        cursorCtDate.getString(cursorCtDate.getColumnIndexOrThrow("uniqueId")),
                                        cursorCtDate.getInt(columnIndex));
                                index++;
                                if(index == DATA_MAX_NUMBER) break;
                            }
                        } while (cursorCtDate.moveToNext());
                    }
                    if (cursorCtDate != null) cursorCtDate.close();

                    final ArrayList<Followed> replaceList = new ArrayList<>();
                    for(Followed followed:mSubscriptionList){
                        if(followed.type == 2) replaceList.add(followed);
                    }

                    for(Followed followed:replaceList){
                        mSubscriptionList.remove(followed);
                    }

                    if(cursor.getCount()>0 && cursor.moveToFirst()){
                        do{
                            // Article rows are matched on the loader's "uniqueId" column. Title
                            // and author fields become the main and sub labels, and book_id fills
                            // both the bookId and productId slots.
                            String isbn2 = cursor.getString(cursor.getColumnIndexOrThrow("uniqueId"));
                            Integer createDate = createDateMap.get(isbn2);
                            if(createDate != null){
                                createDateMap.remove(isbn2);
                                mSubscriptionOmiaArticleList.add(
                                        new Followed(2, isbn2,
                                        cursor.getString(cursor.getColumnIndexOrThrow("image_url")),
                                        defaultPackageInfo.first,
                                        cursor.getString(cursor.getColumnIndexOrThrow("book_id")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("book_id")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("article_id")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("url")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("project_and_article_title")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("author_name_and_title")),
                                        "1",
                                        createDate,
                                        "0",
                                        ""));
                            }
                            if(createDateMap.size()==0) break;
                        }while(cursor.moveToNext());

                        blogCounts = mSubscriptionOmiaArticleList.size();
                        mSubscriptionList.addAll(mSubscriptionOmiaArticleList);
                    }
                }
                break;
        }

        //if no data
        if(mSubscriptionBookList.size() == 0 && mSubscriptionAudioBookList.size() == 0 && mSubscriptionOmiaArticleList.size() == 0){
            mSubscriptionList.clear();
        }

        // A fresh cursor is built on every update, even an empty one, so the swap below always
        // replaces what the adapter showed before.
        this.mSubscriptionCursor = new MatrixCursor(SUBSCRIPTION_COLUMN);
        if(mSubscriptionList.size() > 0) {
            //desc, newest on top
            Collections.sort(mSubscriptionList, (followed, t1) -> t1.createDate-followed.createDate);

            // n gives the _id values 0, 1, 2 and so on, and limit stops after 30 rows. Example: 25
            // books plus 10 audio gives 35 merged entries, of which the 30 newest become rows.
            int n = 0;
            int limit = 0;
            final Iterator<Followed> i = mSubscriptionList.iterator();
            while(i.hasNext()){
                final Followed followed = i.next();
                mSubscriptionCursor.addRow(new Object[]{n++,
                        /*[1]*/    followed.type,
                        /*[2]*/    followed.uniqueId,//isbnId or uniqueId
                        /*[3]*/    followed.coverUrl,
                        /*[4]*/    followed.categoryId,
                        /*[5]*/    followed.bookId,
                        /*[6]*/    followed.productId,
                        /*[7]*/    followed.articleId,
                        /*[8]*/    followed.articleUrl,
                        /*[9]*/    followed.mainLabel,
                        /*[10]*/   followed.subLabel,
                        /*[11]*/   followed.isFollow,
                        /*[12]*/   followed.createDate,
                        /*[13]*/   followed.format,
                        /*[14]*/   followed.publishTime});

                if(++limit == DATA_MAX_NUMBER) break;
            }
        }

        // The cursor is copied to a final local for the lambda, and the swap runs on the main
        // thread because the adapter and views may only be touched there. This post goes straight
        // to mHandler, outside runnableQueue, so removeHandlerCallbacks does not cancel it.
        final MatrixCursor readyCursor = mSubscriptionCursor;
        mHandler.post(() -> {
            // Both branches swap the cursor and post the visibility event; only the container's
            // visibility differs. Example: an empty readyCursor takes the else branch and hides
            // the module.
            if(recyclerView != null && readyCursor != null && readyCursor.getCount() > 0) {
                cursorAdapter.swapCursor(readyCursor);
                mainContainer.setVisibility(View.VISIBLE);
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
            } else {
                cursorAdapter.swapCursor(readyCursor);
                mainContainer.setVisibility(View.GONE);
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
            }
        });
    }

    @Override
    public void onClick(View view) {

        // "More" is handled only while the parent's API lock is free. For packages starting with
        // "PKG_10001" all three counts must be known; for other packages only bookCounts must be.
        int viewId = view.getId();
        if (viewId == R.id.txMore && getParentFragment() != null &&
                !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked()) {
            if(packageId.startsWith("PKG_10001") &&
                    bookCounts != -1 && audioCounts != -1 && blogCounts != -1){

                BookLogManager.getInstance().saveLogNewHomeClickEvent("我的關注","看更多","");
                ShePair currentPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + currentPkg.first + "_" + getString(R.string.mainpage_module_header_more),
                        getString(R.string.action_open), getString(R.string.mainpage_module_followed), "");
                // Each flag tells the followed screen whether that section has items. Example:
                // bookCounts 3, audioCounts 0 and blogCounts 2 give true, false, true.
                BusProvider.getInstance().post(new NotifyShowFollowedEvent(bookCounts > 0, audioCounts > 0, blogCounts > 0));
            }else if(!packageId.startsWith("PKG_10001") &&
                    bookCounts != -1){

                BookLogManager.getInstance().saveLogNewHomeClickEvent("我的關注","看更多","");
                ShePair currentPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + currentPkg.first + "_" + getString(R.string.mainpage_module_header_more),
                        getString(R.string.action_open), getString(R.string.mainpage_module_followed), "");
                // Outside "PKG_10001" packages only books are shown, so the audio and article
                // flags are false.
                BusProvider.getInstance().post(new NotifyShowFollowedEvent(bookCounts > 0, false, false));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupListener(true);
    }



    @Override
    public void onResume() {
        super.onResume();
        postInHandler(() -> {
            if(this.isAdded() && !isLoaderExist) {
                restartLoader();
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        postInHandler(() -> {
            if(this.isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(LOADER_ID_GET_BOOK);
                destroyLoader(LOADER_ID_GET_AUDIO_BOOK);
                destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
    }

    /**
     * After a successful unfollow, the loaders restart unless the request came from this
     * fragment's own follow buttons, which set fromWhere to "ModuleFollowedFragmentV5".
     */
    public void onNotifyRequestEventDeleteOrderBookNotification(final RequestEventDeleteOrderBookNotification event) {
        if(event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if(!event.getFromWhere().equalsIgnoreCase("ModuleFollowedFragmentV5")){
                    restartLoader();
                }
            });
        }
    }

    /**
     * Same rule as the delete event, applied to a successful follow.
     */
    public void onNotifyRequestEventOrderBookNotification(final RequestEventOrderBookNotification event){
        if(event.type == RequestEventOrderBookNotification.EventType.SUCCESS){
            postInHandler(() -> {
                if(!event.getFromWhere().equalsIgnoreCase("ModuleFollowedFragmentV5")){
                    restartLoader();
                }
            });
        }
    }

    /**
     * Any favorite response restarts the loaders, success or not, through postInHandler so the
     * restart can still be cancelled.
     */
    public void onNotifyRequestEventGetFavorite(final RequestEventGetFavorite event) {
        postInHandler(this::restartLoader);
    }

    /**
     * Only forwards to the main activity when one is attached; no loader work happens here.
     */
    public void onNotifyRefreshModuleDataEvent(final NotifyRefreshModuleDataEvent event) {
        if(getActivity() != null){
            ((MainActivityV5)getActivity()).isNewHomeVisibled();
        }
    }

    /**
     * Restarts the loaders unless the fragment is detached; postInHandler drops the restart when
     * the view, and so mHandler, does not exist yet.
     */
    public void onNotifyResumeRefreshEvent(final NotifyResumeRefreshEvent event) {
        if(!this.isDetached()) {
            postInHandler(this::restartLoader);
        }
    }

    private boolean allowClick(){
        //防連點防呆
        final long now = SystemClock.elapsedRealtime();
        final boolean notLocked = (getParentFragment() != null) && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked();
        if((now - startTime) < PREVENT_DUPLICATE_CLICK_TIME) return false;
        startTime = now;
        return notLocked;
    }

    @Override
    public void onClickBook(String categoryId, String bookId, AdapterExtraData extraData) {

        if(allowClick()) {
            boolean gotLocalBook = isSeriesBooksFetched(userId, extraData.isbn);
            if(gotLocalBook){
                BookLogManager.getInstance().saveLogNewHomeClickEvent(
                        "我的關注",
                        "book", bookId);
                showBookInfoPage(bookId, categoryId, extraData, HBApplication.getAppContext().getString(R.string.mainpage_module_followed));
            }else{
                ((MainPageFragmentV5) getParentFragment()).setApiLocked();
                SyncDataLogic.getInstance().getBookListByISBNV5(packageId, extraData.isbn, randomViewIDForISBN+"");
                final Message msg = new Message();
                msg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                Bundle bundle = new Bundle();
                // The wall-clock start time here is what MyHandler measures its 5 second timeout
                // against.
                bundle.putLong("time", System.currentTimeMillis());
                bundle.putString("categoryId", categoryId);
                bundle.putString("bookId", bookId);
                bundle.putString("isbn", extraData.isbn);
                bundle.putBoolean("is18X", extraData.is18X);
                bundle.putBoolean("isMultipleBook", extraData.isMultipleBook);
                bundle.putBoolean("isGeneralBook", extraData.isGeneralBook);
                bundle.putBoolean("isSeriesBook", extraData.isSeriesBook);
                msg.setData(bundle);
                mHandler.sendMessageDelayed(msg, 100);
            }
        }
    }

    @Override
    public void onClickAudio(String categoryId, String productId) {

        if(allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent(
                    "我的關注",
                    "audio", productId);
            ga_label = getString(R.string.label_audio_info) + "_" + productId;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

            String userId = SystemManager.getInstance().getCurrentUser();
            ShePair currentPackageInfo = BookShelfLogic.getInstance().getDefaultPackage();
            int count = SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, currentPackageInfo.first, categoryId);
            if (count > 0) {
                openAudioBook(categoryId, productId);
            } else {
                categoryIdSaved = categoryId;
                productIdSaved = productId;
                ShePair packageInfo = BookShelfLogic.getInstance().getDefaultPackage();
                SyncDataLogic.getInstance().getAudioBookListV5(categoryId, packageInfo.first, false);
                Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClickOMIA(String articleId, String url, String bookId) {

        if(allowClick()) {
            final String userId = SystemManager.getInstance().getCurrentUser();

            boolean isChild = UserPreferencesManager.getInstance().getIsFamily(userId);
            if (!isChild || PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {

                BookLogManager.getInstance().saveLogNewHomeClickEvent("我的關注", "omia", articleId);
                openReader(articleId, bookId, url, BlogArticleFragment.ArticleIntent.OMIA);
                if (bookId != null && bookId.length() > 0) {
                    BookInfo bi = BookLogic.getInstance().getBookInfo(userId, bookId);
                    if (bi != null) {
                        // The book's own package id goes to the log when the book info is known;
                        // otherwise null is passed and the log uses the package ids found in the
                        // database.
                        sendUserDownloadLog(bookId, bi.getBookPackageId(), true);
                    } else {
                        if (bi == null) sendUserDownloadLog(bookId, null, true);
                        else {
                            HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                            final List<String> bookIdList = new ArrayList<>();
                            bookIdList.add(bookId);
                            SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", bookIdList);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFollowBook(String isbnId) {

        if(allowClick()) {
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
            } else {
                if (SystemManager.checkNetWorkState(getActivity())) {
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), isbnId);

                    if (bookInfo != null && bookInfo.getOrderType() == 1) {
                        boolean deleteBookOrder = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                        UserPreferencesManager.MissionToken authToken = UserPreferencesManager.getInstance().
                                getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                        // With no mission auth token, no request is sent and nothing is shown.
                        if (authToken != null) {
                            String userId = SystemManager.getInstance().getCurrentUser();
                            OrderBookNotificationParam param = new OrderBookNotificationParam(
                                    authToken.getX_CSRF_TOKEN(),
                                    authToken.getX_AUTH_TOKEN(),
                                    "2",
                                    bookInfo.getBook_ISBN(),
                                    isbnId,
                                    bookInfo.getBookPackageId(), //packageId
                                    userId,
                                    bookInfo.getBook_name());

                            // This tag lets the order and delete bus handlers skip the restart
                            // that would otherwise follow this fragment's own request.
                            param.setFromWhere("ModuleFollowedFragmentV5");

                            if (deleteBookOrder)
                                BookLogic.getInstance().buyOrJoinOrSubscribe(this.getActivity(), param,
                                        false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                            @Override
                                            public void onReceivedTicket(final long ticket) {
                                                deleteTicket = ticket;
                                            }
                                        });
                            else
                                BookLogic.getInstance().buyOrJoinOrSubscribe(this.getActivity(), param,
                                        false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                            @Override
                                            public void onReceivedTicket(final long ticket) {
                                                orderTicket = ticket;
                                            }
                                        });
                        }
                    } else SystemManager.getInstance().gotoBookStore(this.getActivity());
                }
            }
        }
    }

    @Override
    public void onFollowAudio(String categoryId, String productId, String packageId, String bookName) {

        if(allowClick()) {
            String userId = SystemManager.getInstance().getCurrentUser();
            String audioIsbnId = userId + packageId + productId;
            boolean deleteBookOrder = BookLogic.getInstance().checkBooOrder("1", audioIsbnId);
            UserPreferencesManager.MissionToken authToken = UserPreferencesManager.getInstance().
                    getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (authToken != null) {
                OrderBookNotificationParam param = new OrderBookNotificationParam(
                        authToken.getX_CSRF_TOKEN(),
                        authToken.getX_AUTH_TOKEN(),
                        "1",
                        audioIsbnId,
                        productId,
                        packageId,
                        userId,
                        bookName);

                param.setFromWhere("ModuleFollowedFragmentV5");

                if (deleteBookOrder)
                    BookLogic.getInstance().buyOrJoinOrSubscribe(this.getActivity(), param,
                            false, true, 0, new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(final long ticket) {
                                    deleteTicket = ticket;
                                }
                            });
                else
                    BookLogic.getInstance().buyOrJoinOrSubscribe(this.getActivity(), param,
                            false, false, 0, new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(final long ticket) {
                                    orderTicket = ticket;
                                }
                            });
            }
        }
    }

    @Override
    public void onFollowOMIA(String articleId, String coverLargeUrl) {

        if(allowClick()) {
            String omiaIsbnId = coverLargeUrl + articleId;
            boolean deleteBookOrder = BookLogic.getInstance().checkBooOrder("2", omiaIsbnId);
            UserPreferencesManager.MissionToken authToken = UserPreferencesManager.getInstance().
                    getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (authToken != null) {
                String userId = SystemManager.getInstance().getCurrentUser();
                ShePair packageInfo = BookShelfLogic.getInstance().getDefaultPackage();

                OrderBookNotificationParam param = new OrderBookNotificationParam(
                        authToken.getX_CSRF_TOKEN(),
                        authToken.getX_AUTH_TOKEN(),
                        "2",
                        omiaIsbnId,
                        coverLargeUrl,
                        packageInfo.first,
                        userId,
                        "");

                param.setFromWhere("ModuleFollowedFragmentV5");

                if (deleteBookOrder)
                    BookLogic.getInstance().buyOrJoinOrSubscribe(this.getActivity(), param,
                            false, true, 0, new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(final long ticket) {
                                    deleteTicket = ticket;
                                }
                            });
                else
                    BookLogic.getInstance().buyOrJoinOrSubscribe(this.getActivity(), param,
                            false, false, 0, new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(final long ticket) {
                                    orderTicket = ticket;
                                }
                            });
            }
        }
    }

    private void openAudioBook(String category, String productId) {

        AudioAlbumFragment f = new AudioAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PackageId", packageId);
        bundle.putString("Category", category);
        bundle.putString("ProductId", productId);
        bundle.putString("ga_category", ga_category);
        f.setArguments(bundle);
        FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.main_full_layout, f);
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commitAllowingStateLoss();
    }

    private void openReader(String isbn, String bookId, String omiaEventId, BlogArticleFragment.ArticleIntent articleIntent) {
        // Requires login, otherwise the login dialog is shown. A running audio player is asked to
        // pause before the blog reader opens.
        if (PersonalLogic.getInstance().isLogin()) {
            if(HBApplication.getInstance().getMainActivity() != null) {
                MainActivityV5 activity = HBApplication.getInstance().getMainActivity();
                if (activity != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                    BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
                }
            }
            SyncDataLogic.getInstance().openBlogReader(getActivity(), isbn, bookId, omiaEventId, true, articleIntent, ga_category);
        } else {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
        }
    }

    private void showBookInfoPage(String bookId, String categoryId, AdapterExtraData extraData, String gaTagCategory){
        // Series or multiple books outside trial packages open the series info page, with
        // subscribe categories passed as "-1". Every other book goes to openBookOrInfo, with Buy
        // for buy packages and Cloud for all others, fiction included.
        SeriesBookInfoFragmentV5.BookInfoType bookInfoType = null;
        if((extraData.isSeriesBook||extraData.isMultipleBook) && !BookShelfLogic.isTrialPkg(packageId)){
            bookInfoType = SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS;
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", bookInfoType.toString());
            bundle.putString("isbn_id", extraData.isbn);
            categoryId = BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId;
            bundle.putString("categoryId", categoryId);
            bundle.putString("pkgId", packageId);
            bundle.putBoolean("is_18X", extraData.is18X);
            bundle.putString("BookSelfType", (BookShelfLogic.isBuyPkg(packageId) ? BookLogic.BookSelfType.Buy : BookLogic.BookSelfType.Cloud).toString());
            bundle.putString("ga_tag_category", gaTagCategory);
            bundle.putString("bookId", bookId);
            BookShelfLogic.getInstance().openBookInfo(requireActivity(), bundle);
        }else{
            BookLogic.BookSelfType type = null;
            if(BookShelfLogic.isBuyPkg(packageId)){type = BookLogic.BookSelfType.Buy;
            }else if(BookShelfLogic.isFictionPkg(packageId)){type = BookLogic.BookSelfType.Cloud;}
            else {type = BookLogic.BookSelfType.Cloud;}
            BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), type, extraData.isMultipleBook, packageId, categoryId, gaTagCategory);
        }
    }

    private void sendUserDownloadLog(String bookId, String bookPkgId, boolean is_purchase) {

        if(!PersonalLogic.getInstance().isLogin()) return;
        String userId = SystemManager.getInstance().getCurrentUser();
        String session = UserPreferencesManager.getInstance().getSessionId();
        String pkgid = "";//購買的packgeId
        String rent = "&rent=free";//包月借閱的packgeId

        // Example: rows "A", "" and "B" give "&pkgid=A,B". Rows that are all empty leave "&pkgid="
        // with no ids.
        Cursor cursor2 = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId,bookId);
        if (cursor2!=null){
            if (cursor2.getCount()>0) {
                cursor2.moveToFirst();
                pkgid = "&pkgid=";
                for (int j = 0; j < cursor2.getCount(); j++) {
                    String pkgId = cursor2.getString(cursor2.getColumnIndexOrThrow("packageId"));
                    if (pkgId != null && !"".equals(pkgId)) {
                        // A comma goes before every id but the first, so empty ids leave none.
                        if (!pkgid.endsWith("=")) {
                            pkgid = pkgid + ",";
                        }
                        pkgid = pkgid + pkgId;
                    }
                    cursor2.moveToNext();
                }
            }
            cursor2.close();
        }

        if (bookPkgId != null && bookPkgId.length() > 0) {
            // A known package id from the caller wins over every id read above.
            pkgid = "&pkgid="+bookPkgId;
        }

        // rent changes from "&rent=free" only when the user has at least one package row. Rows
        // with no non-empty id leave "&rent=".
        Cursor cursor3 = BookDBManager.getInst().getUserAllPackageOnId(userId);
        if (cursor3!=null){
            if (cursor3.getCount()>0) {
                cursor3.moveToFirst();
                rent = "&rent=";
                for (int j = 0; j < cursor3.getCount(); j++) {
                    String pkgId = cursor3.getString(cursor3.getColumnIndexOrThrow("packageId"));
                    if (pkgId != null && !"".equals(pkgId)) {
                        if (!rent.endsWith("=")) {
                            rent = rent + ",";
                        }
                        rent = rent + pkgId;
                    }
                    cursor3.moveToNext();
                }
            }
            cursor3.close();
        }

        // A purchase sends 3 and anything else sends 1; onClickOMIA always passes true.
        int only = is_purchase ? 3 : 1;
        String book_category = "";
        //Get new bookInfo
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if(bookInfo != null){
            book_category = bookInfo.getBook_category();
        }

        UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(
                userId, bookId, session, pkgid, rent, only, book_category);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(param);
    }

    public void onGetBookListDone(RequestEventGetBookList event) {
        // Unlocks the parent only for a response tagged with this fragment's random id, and only
        // while both fragments are added. This unlock is the signal MyHandler's polling waits for.
        if (event.viewId != null && event.viewId.equalsIgnoreCase(randomViewIDForISBN + "") && this.isAdded()
                && getParentFragment() != null && getParentFragment().isAdded()) {
            ((MainPageFragmentV5) getParentFragment()).setApiUnlocked();
        }
    }

    public void onNotifyBookListCancelLoaderEvent(final NotifyBookListCancelLoaderEvent event) {
        // Cancels every pending postInHandler task, including the delayed onResume and onPause
        // checks, then destroys the loaders on the main thread. The delayed starts from initLoader
        // and restartLoader are posted straight to mHandler and are not in runnableQueue, so they
        // stay queued.
        removeHandlerCallbacks(null);
        if(mHandler != null && isLoaderExist) {
            mHandler.post(() -> {
                destroyLoader(LOADER_ID_GET_BOOK);
                destroyLoader(LOADER_ID_GET_AUDIO_BOOK);
                destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);
                isLoaderExist = false;
            });
        }
    }

    public void onGetListDataDone(RequestEventGetAudioBookList event) {
        // Opens the saved album only on success with a matching category, compared without regard
        // to case; every other outcome just clears the saved ids. The ids are cleared inside the
        // posted task so openAudioBook still reads them.
        if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            if(categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
                postInHandler(() -> {
                    if (isAdded()) openAudioBook(categoryIdSaved, productIdSaved);
                    categoryIdSaved = "";
                    productIdSaved = "";
                });
            }else{
                categoryIdSaved = "";
                productIdSaved = "";
            }
        } else {
            categoryIdSaved = "";
            productIdSaved = "";
        }
    }

    //NOTE: @Subscribe may be called earlier than fragments' lifecycle methods.(Ex.onCreateView()/onViewCreated())
    //      Hence do the initializing things before @Subscribe when using a Fragment instance.
    private final Object mEventBusHandler = new Object() {

        // Each @Subscribe method here only forwards to the fragment method of the same name. Otto
        // finds the handlers on this inner object, the one registered in onAttach.
        @Subscribe
        public void onNotifyRequestEventDeleteOrderBookNotification(final RequestEventDeleteOrderBookNotification event) {
            ModuleFollowedFragmentV5.this.onNotifyRequestEventDeleteOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyRequestEventOrderBookNotification(final RequestEventOrderBookNotification event){
            ModuleFollowedFragmentV5.this.onNotifyRequestEventOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyRequestEventGetFavorite(final RequestEventGetFavorite event) {
            ModuleFollowedFragmentV5.this.onNotifyRequestEventGetFavorite(event);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(final NotifyRefreshModuleDataEvent event) {
            ModuleFollowedFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(final NotifyResumeRefreshEvent event) {
            ModuleFollowedFragmentV5.this.onNotifyResumeRefreshEvent(event);
        }

        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList event) {
            ModuleFollowedFragmentV5.this.onGetBookListDone(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(final NotifyBookListCancelLoaderEvent event) {
            ModuleFollowedFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }

        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList event) {
            ModuleFollowedFragmentV5.this.onGetListDataDone(event);
        }
    };

    private void postInHandler(Runnable r){
        // Posts with no delay; the wrapper is still tracked in runnableQueue, so it can be
        // cancelled before it runs.
        postInHandler(r, 0);
    }

    /**
     * Every runnable is recorded so removeHandlerCallbacks can cancel it later; nothing is queued
     * when mHandler is still null. Each entry leaves the list when it runs.
     */
    private void postInHandler(Runnable r, long delay) {
        if (mHandler == null) return;
        runnableQueue.add(new Runnable() {
            @Override
            public void run() {
                // The wrapper removes itself before running the task, so runnableQueue holds only
                // tasks that have not run.
                runnableQueue.remove(this);
                r.run();
            }
        });

        // The wrapper just added is the last element, so that is the one posted.
        if (delay > 0){mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
        }else{mHandler.post(runnableQueue.get(runnableQueue.size()-1));}
    }

    private void removeHandlerCallbacks(int... whats){
        // Passing null as the token to removeCallbacks removes every pending post of that
        // runnable. The list is then emptied, since none of its entries will run.
        if(runnableQueue != null && mHandler != null) {
            for (Runnable r : runnableQueue) {if (mHandler != null) mHandler.removeCallbacks(r, null);}
            runnableQueue.clear();//reset list
        }

        // Message ids are removed only when some are given; both callers in this class pass null,
        // so MyHandler's poll messages are left queued.
        if (whats != null && whats.length > 0 && mHandler != null) {
            for (int w : whats) {if (mHandler != null) mHandler.removeMessages(w);}
        }
    }

    @Override
    public void removeAllCallbacks(){
        if(isLoaderExist){destroyLoader(LOADER_ID_GET_BOOK);destroyLoader(LOADER_ID_GET_AUDIO_BOOK);
        destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);
            isLoaderExist = false;}
        removeHandlerCallbacks(null);
        super.removeAllCallbacks();
    }

    @Override
    public void updateVisibleChild() {cursorAdapter.notifyDataSetChanged();}

    /**
     * One followed item as built in updateUIByCursor. Fields are package-private and written into
     * cursor rows by position. isFollow is "1" for every entry built here, and format is "0" for
     * audio and article entries.
     */
    public static class Followed {

        /**
         * 0 is a book, 1 is audio and 2 is an article; each loader result replaces only the
         * entries of its own type.
         */
        int type;
        /**
         * Holds the ISBN for books and the order-table unique id for audio and articles, the same
         * key used to look up createDate.
         */
        String uniqueId;
        String coverUrl;
        String categoryId;
        String bookId;
        String productId;
        String articleId;
        String articleUrl;
        String mainLabel;
        String subLabel;
        String isFollow;
        /**
         * createDate from the order table; it sets the newest-first order and fills the
         * "layer_1_seq" column.
         */
        int createDate;
        String format;
        String publishTime;

        public Followed(int type, String uniqueId, String coverUrl, String categoryId,
                        String bookId, String productId, String articleId, String articleUrl,
                        String mainLabel, String subLabel, String isFollow, int createDate,
                        String format, String publishTime) {
            this.type = type;
            this.uniqueId = uniqueId;
            this.coverUrl = coverUrl;
            this.categoryId = categoryId;
            this.bookId = bookId;
            this.productId = productId;
            this.articleId = articleId;
            this.articleUrl = articleUrl;
            this.mainLabel = mainLabel;
            this.subLabel = subLabel;
            this.isFollow = isFollow;
            this.createDate = createDate;
            this.format = format;
            this.publishTime = publishTime;
        }

        public int getType() {
            return type;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getBookId() {
            return bookId;
        }

        public String getProductId() {
            return productId;
        }

        public String getArticleId() {
            return articleId;
        }

        public String getArticleUrl() {
            return articleUrl;
        }

        public String getMainLabel() {
            return mainLabel;
        }

        public String getSubLabel() {
            return subLabel;
        }

        public String getIsFollow() {
            return isFollow;
        }

        public int getCreateDate() {
            return createDate;
        }

        public String getFormat() {
            return format;
        }

        public String getPublishTime() {
            return publishTime;
        }
    }
}
