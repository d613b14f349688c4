/*
 * Shows a horizontally scrolling popular-items module on the home page, filled from two cursor
 * loaders. One loader supplies the rows for ModulePopularCursorAdapter; the other counts rows per
 * data type so the "more" link can report which kinds exist. Bus events, broadcast receivers and
 * delayed handler runnables all lead to restartLoader, while onPause, a cancel event and
 * removeAllCallbacks destroy the loaders, with isLoaderExist tracking which state holds. Item
 * clicks are throttled by allowClick and the parent's apiTimeLock, and a book whose series data is
 * missing triggers an ISBN request that MyHandler polls for. Follow clicks send order or cancel
 * requests whose tickets are matched against broadcast results.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.popular;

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
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModulePopularCursorAdapter;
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
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPopularDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowPopularEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetPopular;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModulePopularFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModulePopularCursorAdapter.ModulePopularListener, MainPageFragmentV5.VisibleChildUpdatable {
    /**
     * Loader id for the rows shown in the list; onLoaderReset also uses it to tell which loader's
     * cursor the adapter holds.
     */
    public static final int ID_MODULE_POPULAR = 3006;
    /**
     * Loader id for the per-type counts that set hasBooks, hasAudios and hasBlogs.
     */
    public static final int ID_MODULE_CHECK_DATA_COUNT = 3007;
    /**
     * Message what code shared by onClickBook's first poll message and every retry message
     * MyHandler re-sends for the same click.
     */
    private static int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 3333;
    private static final String TAG = "ModulePopularFragmentV5";
    private View rootView;
    private ConstraintLayout mainContainer;
    private RecyclerView recyclerView;
    private ModulePopularCursorAdapter cursorAdapter;
    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;
    /**
     * Set only from the count loader and passed in NotifyShowPopularEvent when the more link is
     * clicked; all three are reset to false before each count result is read.
     */
    private boolean hasBooks = false;
    private boolean hasAudios = false;
    private boolean hasBlogs = false;
    /**
     * Wrappers posted through postInHandler, kept so removeHandlerCallbacks can cancel every
     * pending one.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();
    /**
     * Elapsed-realtime of the last click that got past the 500 ms window in allowClick.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    /**
     * Both ids are read once in init and fixed into the loader queries, the analytics category and
     * the audio album arguments.
     */
    private String userId = "", packageId = "";
    /**
     * ga_category is built in init; ga_action and ga_label are rewritten on each audio click just
     * before logging.
     */
    private String ga_category = "", ga_action = "", ga_label = "";
    /**
     * Ids of the single audio click waiting for its category list; empty when none is pending.
     */
    private String categoryIdSaved = "", productIdSaved = "";
    /**
     * Remaining reloads after an empty popular result. Each empty result decrements it, but a
     * reload is scheduled only while it is above zero, so at most five reloads follow.
     */
    private int retry = 5;

    /**
     * Tickets returned through buyOrJoinOrSubscribe's listener. Each receiver ignores broadcasts
     * with a different ticket, and a new request overwrites the stored one, so only the latest
     * request of each kind gets a reload and toast.
     */
    private long deleteTicket, orderTicket;
    /**
     * Main-looper handler created in onCreateView; until it exists, postInHandler drops its
     * runnables.
     */
    private MyHandler mHandler;
    public static ModulePopularFragmentV5 newInstance() {
        ModulePopularFragmentV5 fragment = new ModulePopularFragmentV5();
        return fragment;
    }

    public ModulePopularFragmentV5() {

    }

    /**
     * Otto subscriber held as a separate object and registered from onAttach to onDetach; each
     * method only forwards to the fragment's public method of the same name.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList event) {
            ModulePopularFragmentV5.this.onGetBookListDone(event);
        }

        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList event) {
            ModulePopularFragmentV5.this.onGetListDataDone(event);
        }

        @Subscribe
        public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
            ModulePopularFragmentV5.this.onNotifyRequestEventGetFavorite(event);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModulePopularFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyPopularDataReadyEvent(NotifyPopularDataReadyEvent event) {
            ModulePopularFragmentV5.this.onNotifyPopularDataReadyEvent(event);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            ModulePopularFragmentV5.this.onNotifyResumeRefreshEvent(event);
        }

        @Subscribe
        public void onNotifyRequestEventGetPopular(RequestEventGetPopular event) {
            ModulePopularFragmentV5.this.onNotifyRequestEventGetPopular(event);
        }

        @Subscribe
        public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
            ModulePopularFragmentV5.this.onNotifyRequestEventDeleteOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
            ModulePopularFragmentV5.this.onNotifyRequestEventOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
            ModulePopularFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration at attach time lets events arrive before the view exists; the handlers that
        // touch views or loaders go through postInHandler, which does nothing while mHandler is
        // null.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        // The handler holds the fragment only weakly, so queued ISBN poll messages do not keep it
        // alive.
        mHandler = new MyHandler(Looper.getMainLooper(), this);
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    /**
     * Caches the module's views and sets its fixed icon and title; the container stays hidden
     * until onLoadFinished decides visibility.
     */
    private void findView() {
        this.mainContainer = (ConstraintLayout) this.rootView.findViewById(R.id.main_container);
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.rvMain);
        this.imgIcon = (ImageView) this.rootView.findViewById(R.id.imgIcon);
        this.txLabel = (TextView) this.rootView.findViewById(R.id.txLabel);
        this.txMore = (TextView) this.rootView.findViewById(R.id.txMore);
        imgIcon.setImageResource(R.drawable.multi_charts);
        txLabel.setText(R.string.mainpage_module_charts);
        txMore.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
    }

    /**
     * Tag for this fragment's ISBN requests, drawn in init in the range 1 to 9999; it is zero
     * until then.
     */
    private int randomViewIDForISBN = 0;

    private void init() {
        //random id to match the ISBN book list response to this view
        randomViewIDForISBN = (int) (Math.random() * 9999 + 1);

        // The analytics category becomes, for example, category_booklist text + "_" + package +
        // "_" + charts title.
        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
        ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + getString(R.string.mainpage_module_charts);
        this.userId = SystemManager.getInstance().getCurrentUser();
        LinearLayoutManager layoutManager = new LinearLayoutManager((getContext()));
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with no cursor, and this fragment is its click listener; the popular
        // loader supplies rows later.
        cursorAdapter = new ModulePopularCursorAdapter(getContext(), null, this, getActivity(), true);
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, getResources().getDrawable(R.drawable.module_list_divider)));

        // Loaders start only after the adapter exists, because onLoadFinished swaps cursors into
        // it.
        initLoader();
    }

    /**
     * initLoader reuses any existing loader with these ids, while restartLoader discards it and
     * queries again.
     */
    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(ID_MODULE_POPULAR, null, this);
        LoaderManager.getInstance(this).initLoader(ID_MODULE_CHECK_DATA_COUNT, null, this);
        isLoaderExist = true;
    }

    /**
     * Restarts both loaders together on the UI thread, so the rows and the type counts come from
     * the same refresh. Does nothing when there is no activity or the fragment is no longer added
     * when the runnable runs.
     */
    private void restartLoader() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(ModulePopularFragmentV5.this).restartLoader(ID_MODULE_POPULAR, null, ModulePopularFragmentV5.this);
                    LoaderManager.getInstance(ModulePopularFragmentV5.this).restartLoader(ID_MODULE_CHECK_DATA_COUNT, null, ModulePopularFragmentV5.this);
                    isLoaderExist = true;
                }
            });
        }
    }

    /**
     * A click passes only when at least 500 ms have passed since the last one that got past the
     * time window, and the parent's apiTimeLock is unlocked. The timestamp moves even when the
     * lock makes the result false. For example, with clicks at 0 and 300 ms, the second is refused
     * on time; a click at 600 ms passes the window but still fails while the lock is held.
     */
    private boolean allowClick() {
        long currentTime = SystemClock.elapsedRealtime();
        // Computed before the timing check; with no parent fragment the result is false.
        boolean ret = getParentFragment() != null && ((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked() == false;
        if (currentTime - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        }
        startTime = currentTime;
        return ret;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txMore) { // 看更多
            // Checks the lock directly instead of calling allowClick, so the more link has no 500
            // ms throttle.
            if (getParentFragment() != null && ((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked() == false) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "看更多", "");
                ShePair userName = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + userName.first + "_" + getString(R.string.mainpage_module_header_more), getString(R.string.action_open), getString(R.string.mainpage_module_charts), "");
                // The listener receives the type flags from the most recent count result, all
                // false if counts have not loaded yet.
                BusProvider.getInstance().post(new NotifyShowPopularEvent(hasBooks, hasAudios, hasBlogs));
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are registered from onStart to onStop, like the more-link listener, so follow
        // results that arrive while stopped are not handled here.
        IntentFilter deleteFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteFilter);
        IntentFilter orderFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderFilter);

        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // One second after resuming, loaders destroyed by onPause or by a cancel event are created
        // again.
        postInHandler(() -> {
            if (isAdded() && !isLoaderExist) {
                restartLoader();
            }
        }, 1000);

    }

    @Override
    public void onPause() {
        super.onPause();
        // This runnable and the one from onResume each read isLoaderExist when they run, so a
        // quick pause and resume destroys and then recreates the loaders, in the order they were
        // posted.
        postInHandler(() -> {
            if (isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_MODULE_POPULAR);
                destroyLoader(ID_MODULE_CHECK_DATA_COUNT);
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
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both loaders come from getPopularLoader for the user and package fixed in init and
        // differ only in the last argument; any other id gets null.
        switch (id) {
            case ID_MODULE_POPULAR: {
                return BookShelfLogic.getInstance().getPopularLoader(userId, packageId, "3");
            }
            case ID_MODULE_CHECK_DATA_COUNT:
                return BookShelfLogic.getInstance().getPopularLoader(userId, packageId, "4");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        switch (id) {
            case ID_MODULE_POPULAR: {
                if (recyclerView != null && cursorAdapter != null) {
                    // Every result replaces the adapter's cursor, since the loader closes the
                    // previous one. An empty or null one also schedules a retry.
                    if (data != null && data.getCount() > 0) {
                        // Positions the cursor at its first row before handing it to the adapter.
                        data.moveToFirst();
                        cursorAdapter.swapCursor(data);
                        mainContainer.setVisibility(View.VISIBLE);
                    } else {
                        cursorAdapter.swapCursor(data);
                        // For example, five empty results schedule five reloads, each two seconds
                        // after its result; the sixth empty result finds retry at 0, schedules
                        // nothing and leaves it at -1.
                        if (retry > 0) {
                            postInHandler(() -> { //delay to get popular data
                                restartLoader();
                            }, 2000);
                        }
                        retry--;
                    }
                }
                // The user's popular-module preference has the final say on visibility, overriding
                // the VISIBLE set above for a non-empty result; the change is then posted on the
                // bus.
                boolean isPopularOn = UserPreferencesManager.getInstance().getPrefIsPopularOn(SystemManager.getInstance().getCurrentUser());
                mainContainer.setVisibility(isPopularOn ? View.VISIBLE : View.GONE);
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                break;
            }
            case ID_MODULE_CHECK_DATA_COUNT: {
                // Resetting first means a null or empty count cursor leaves all three flags false.
                hasBooks = false;
                hasAudios = false;
                hasBlogs = false;
                if (data != null && data.getCount() > 0) {
                    // The rows are scanned on the main thread, while the loader still owns the
                    // cursor and cannot close or replace it.
                    Runnable countTask = () -> {
                        data.moveToFirst();
                        do {
                            // Rows with any other type value or a zero count change nothing;
                            // getColumnIndexOrThrow throws if either column is absent.
                            int dataType = data.getInt(data.getColumnIndexOrThrow("DataType"));
                            int count = data.getInt(data.getColumnIndexOrThrow("Count"));
                            //dataType -> 0:Book, 1:Audio, 2:Blog
                            if (dataType == 0 && count > 0) {
                                hasBooks = true;
                            } else if (dataType == 1 && count > 0) {
                                hasAudios = true;
                            } else if (dataType == 2 && count > 0) {
                                hasBlogs = true;
                            }
                        } while (data.moveToNext());
                    };
                    countTask.run();
                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the popular loader's cursor is held by the adapter, so only its reset clears the
        // adapter; the count cursor is not kept after onLoadFinished.
        if (loader.getId() != ID_MODULE_POPULAR || recyclerView == null) {
            return;
        }
        if (cursorAdapter != null) {
            cursorAdapter.swapCursor(null);
        }
    }

    @Override
    public void onClickBook(String categoryId, final String bookId, AdapterExtraData data) {
        if (allowClick() == false) {
            return;
        }
        if (isSeriesBooksFetched(userId, data.isbn) == false) {
            ((MainPageFragmentV5) getParentFragment()).setApiLocked();
            SyncDataLogic.getInstance().getBookListByISBNV5(packageId, data.isbn, "" + randomViewIDForISBN);

            // The click data travels in the message bundle together with the send time, which
            // MyHandler uses to give up after five seconds; the first check runs 100 ms later.
            Message msg = new Message();
            msg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
            Bundle msgData = new Bundle();
            msgData.putLong("time", System.currentTimeMillis());
            msgData.putString("categoryId", categoryId);
            msgData.putString("bookId", bookId);
            msgData.putString("isbn", data.isbn);
            msgData.putBoolean("is18X", data.is18X);
            msgData.putBoolean("isMultipleBook", data.isMultipleBook);
            msgData.putBoolean("isGeneralBook", data.isGeneralBook);
            msgData.putBoolean("isSeriesBook", data.isSeriesBook);
            msg.setData(msgData);
            mHandler.sendMessageDelayed(msg, 100);

        } else {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "book", bookId);
            showBookInfoPage(bookId, categoryId, data, HBApplication.getAppContext().getString(R.string.mainpage_module_charts));
        }
    }

    @Override
    public void onClickAudio(final String categoryId, final String productId) {
        if (allowClick() == false) {
            return;
        }
        BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "audio", productId);
        ga_action = getString(R.string.action_open);
        ga_label = getString(R.string.label_audio_info) + "_" + productId;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

        // Local variable shadowing the field, read at click time.
        String userId = SystemManager.getInstance().getCurrentUser();
        ShePair audioPkg = BookShelfLogic.getInstance().getDefaultPackage();
        int count = SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, audioPkg.first, categoryId);
        if (count > 0) {
            openAudioBook(categoryId, productId);
        } else {
            // Only one pending audio click is remembered; a later click overwrites it.
            categoryIdSaved = categoryId;
            productIdSaved = productId;
            ShePair pair = BookShelfLogic.getInstance().getDefaultPackage();
            SyncDataLogic.getInstance().getAudioBookListV5(categoryId, pair.first, false);
            Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClickOMIA(String OMIAId, String picUrl, String content) {
        if (allowClick() == false) {
            return;
        }
        String currentUser = SystemManager.getInstance().getCurrentUser();
        boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(currentUser);
        if (isFamily && !PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
            return; //do not let family error user open
        }
        BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "omia", OMIAId);
        openReader(OMIAId, content, picUrl, BlogArticleFragment.ArticleIntent.OMIA);
        if (content != null && content.length() > 0) {
            String user = SystemManager.getInstance().getCurrentUser();
            // A locally known book supplies its package id for the log; otherwise the log is sent
            // with a null package id, which sendUserDownloadLog treats as no override.
            BookInfo info = BookLogic.getInstance().getBookInfo(user, content);
            if (info != null) {
                sendUserDownloadLog(content, info.getBookPackageId(), true);
            } else if (info == null) {
                sendUserDownloadLog(content, null, true);
            } else {
                HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                List<String> ids = new ArrayList<String>();
                ids.add(content);
                SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", ids);
            }
        }
    }

    @Override
    public void onFollowBook(String bookisbn) {
        if (allowClick() == false) {
            return;
        }
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            Activity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }

        if (SystemManager.checkNetWorkState(getActivity())) {
            //單書
            String userid = SystemManager.getInstance().getCurrentUser();
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userid, bookisbn);

            // Only books with order type 1 are followed here; unknown books or other order types
            // send the user to the book store instead.
            if (bookInfo == null || bookInfo.getOrderType() != 1) {
                SystemManager.getInstance().gotoBookStore(getActivity());
                return;
            }

            boolean isCancel = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
            BookLogManager.getInstance().saveLogNewHomeFollowEvent("熱門排行", isCancel ? "remove_follow_book" : "add_follow_book", bookisbn);

            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

            // With no mission token stored, the click is logged but no request is sent.
            if (missionToken != null) {
                OrderBookNotificationParam orderParam = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(), missionToken.getX_AUTH_TOKEN(), "0", bookInfo.getBook_ISBN(), bookisbn, bookInfo.getBookPackageId(), userid, bookInfo.getBook_name());
                // This source tag lets the bus handlers for order results skip reloading for this
                // fragment's own requests, which the ticket-matched receivers reload instead.
                orderParam.setFromWhere("ModulePopularFragmentV5");
                if (isCancel) {   //已在追的書
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderParam, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                        @Override
                        public void onReceivedTicket(long ticket) {
                            // Compared later by deleteReceiver against the broadcast's ticket.
                            deleteTicket = ticket;
                        }
                    });
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderParam, false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                        @Override
                        public void onReceivedTicket(long ticket) {
                            // Compared later by orderReceiver against the broadcast's ticket.
                            orderTicket = ticket;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onFollowAudio(final String packageId, final String productID, final String category, final String title) {
        if (allowClick() == false) {
            return;
        }
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            Activity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }

        String user = SystemManager.getInstance().getCurrentUser();
        String isbn = user + category + productID;
        boolean isCancel = BookLogic.getInstance().checkBooOrder("1", isbn);
        BookLogManager.getInstance().saveLogNewHomeFollowEvent("熱門排行", isCancel ? "remove_follow_audio" : "add_follow_audio", productID);
        UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        if (missionToken != null) {
            OrderBookNotificationParam orderParam = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(), missionToken.getX_AUTH_TOKEN(), "1", isbn, productID, category, user, title);
            orderParam.setFromWhere("ModulePopularFragmentV5");
            if (isCancel) { //已在追的有聲書
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderParam, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                    @Override
                    public void onReceivedTicket(long ticket) {
                        deleteTicket = ticket;
                    }
                });
            } else {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderParam, false, false, 0, new BookLogic.BookNotifyTicketListener() {
                    @Override
                    public void onReceivedTicket(long ticket) {
                        orderTicket = ticket;
                    }
                });
            }
        }
    }

    @Override
    public void onFollowOMIA(final String OMIAId, final String title) {
        if (allowClick() == false) {
            return;
        }
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            Activity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }

        String id = title + OMIAId;
        boolean isCancel = BookLogic.getInstance().checkBooOrder("2", id);
        BookLogManager.getInstance().saveLogNewHomeFollowEvent("熱門排行", isCancel ? "remove_follow_omia" : "add_follow_omia", OMIAId);
        UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        if (missionToken != null) {
            String userid = SystemManager.getInstance().getCurrentUser();
            ShePair pkg = BookShelfLogic.getInstance().getDefaultPackage();
            OrderBookNotificationParam orderParam = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(), missionToken.getX_AUTH_TOKEN(), "2", id, title, pkg.first, userid, "");
            orderParam.setFromWhere("ModulePopularFragmentV5");
            if (isCancel) {    //已在追的OMIA
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderParam, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                    @Override
                    public void onReceivedTicket(long ticket) {
                        deleteTicket = ticket;
                    }
                });
            } else {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderParam, false, false, 0, new BookLogic.BookNotifyTicketListener() {
                    @Override
                    public void onReceivedTicket(long ticket) {
                        orderTicket = ticket;
                    }
                });
            }
        }
    }

    /**
     * Replaces the full-screen container with the album page and adds it to the back stack;
     * commitAllowingStateLoss lets the commit go through even after state is saved, as can happen
     * when it runs from a posted runnable.
     */
    private void openAudioBook(String categoryId, String productId) {
        AudioAlbumFragment audioAlbumFragment = new AudioAlbumFragment();

        Bundle bundle = new Bundle();
        bundle.putString("PackageId", packageId);
        bundle.putString("Category", categoryId);
        bundle.putString("ProductId", productId);
        bundle.putString("ga_category", ga_category);
        audioAlbumFragment.setArguments(bundle);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_full_layout, audioAlbumFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private void showBookInfoPage(String bookId, String categoryId, AdapterExtraData extra, String gaCatTag) {
        // Series or multiple-volume books outside a trial package open the series info page, with
        // the shelf type taken from the package; everything else goes through openBookOrInfo.
        if ((extra.isSeriesBook || extra.isMultipleBook) && BookShelfLogic.isTrialPkg(packageId) == false) {
            Bundle b = new Bundle();
            b.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            b.putString("isbn_id", extra.isbn);
            // Subscription categories are passed on as "-1".
            categoryId = BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId;
            b.putString("categoryId", categoryId);
            b.putString("pkgId", packageId);
            b.putBoolean("is_18X", extra.is18X);
            BookLogic.BookSelfType type = BookShelfLogic.isBuyPkg(packageId) ? BookLogic.BookSelfType.Buy : BookLogic.BookSelfType.Cloud;
            b.putString("BookSelfType", type.toString());
            b.putString("ga_tag_category", gaCatTag);
            b.putString("bookId", bookId);
            BookShelfLogic.getInstance().openBookInfo(requireActivity(), b);
        } else {
            // Defaults to Cloud, and the fiction branch also yields Cloud, so only a buy package
            // changes the result.
            BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
            if (BookShelfLogic.isBuyPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
            } else if (BookShelfLogic.isFictionPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            }
            BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), bookSelfType, extra.isMultipleBook, packageId, categoryId, gaCatTag);
        }
    }

    /**
     * Ignores book-list responses tagged for other views; for example, a response tagged "42" is
     * dropped when this fragment drew 17. A matching response unlocks the parent, so the next
     * MyHandler poll opens the page.
     */
    public void onGetBookListDone(RequestEventGetBookList event) {
        if (event.viewId == null || event.viewId.equalsIgnoreCase("" + randomViewIDForISBN) == false) {
            return;
        }

        if (isAdded() == false || getParentFragment() == null || getParentFragment().isAdded() == false) {
            return;
        }

        ((MainPageFragmentV5) getParentFragment()).setApiUnlocked();
    }

    /**
     * Matches a success to the saved category id, ignoring case. Every outcome clears the saved
     * ids; on a match they are cleared only inside the posted runnable, after the album opens.
     */
    public void onGetListDataDone(RequestEventGetAudioBookList event) {
        if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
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
     * A favourites result reloads the list, since follow marks may have changed.
     */
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
        postInHandler(() -> {
            restartLoader();
        });
    }

    /**
     * The cast assumes the host activity is a MainActivityV5.
     */
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        //只有在UI是Visibled的情況才需要deal這個event
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> {
                restartLoader();  //delay to get popular data
            }, 1000 * 2);
        }
    }

    /**
     * Same visibility gate as the refresh event, but the reload is posted without delay.
     */
    public void onNotifyPopularDataReadyEvent(NotifyPopularDataReadyEvent event) {
        if(getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> {
                restartLoader();
            });
        }
    }

    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        postInHandler(() -> {
            restartLoader();
        });
    }

    /**
     * Visibility is refreshed on every successful fetch, even one with no data, while a reload
     * happens only when the response reports rows.
     */
    public void onNotifyRequestEventGetPopular(RequestEventGetPopular event) {
        if (event.type == RequestEventGetPopular.EventType.SUCCESS) {
            postInHandler(() -> {
                boolean isPopularOn = UserPreferencesManager.getInstance().getPrefIsPopularOn(SystemManager.getInstance().getCurrentUser());
                mainContainer.setVisibility(isPopularOn ? View.VISIBLE : View.GONE);
                if (event.dataCount > 0) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Results from this fragment's own follow requests are skipped here, because the ticket
     * receivers reload for them; results from other sources trigger a reload.
     */
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (event.getFromWhere().equalsIgnoreCase("ModulePopularFragmentV5") == false) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Same rule as the delete handler, applied to order results.
     */
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (event.getFromWhere().equalsIgnoreCase("ModulePopularFragmentV5") == false) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Users who are not logged in get the login dialog instead; a running audio player is paused
     * before the blog reader opens.
     */
    private void openReader(String image, final String articleID, String message, BlogArticleFragment.ArticleIntent articleIntent) {
        if (!PersonalLogic.getInstance().isLogin()) {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
            return;
        }
        if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null &&
                MainActivityV5.getPlayerManager().isRunning()) {
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        }
        SyncDataLogic.getInstance().openBlogReader(getActivity(), image, articleID, message, true, articleIntent, ga_category);
    }

    /**
     * Attaches or detaches this fragment as the more link's listener; onStart and onStop call it,
     * so clicks are handled only while the fragment is started.
     */
    private void setupListener(boolean setup) {
        if (txMore != null) {
            txMore.setOnClickListener(setup ? this : null);
        }
    }

    /**
     * Builds the download-log query parts. pkg lists every non-empty package the book belongs to,
     * for example "&pkgid=A,B". rent lists the user's packages the same way and stays "&rent=free"
     * when that cursor is null or empty.
     */
    private void sendUserDownloadLog(String id, String packageId, boolean isOMIA) {
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }
        String currentUser = SystemManager.getInstance().getCurrentUser();
        String pkg = "";
        String rent = "";
        String category = "";
        String sessionToken = UserPreferencesManager.getInstance().getSessionId();
        int log_type = 1;
        //all packages the book belongs to
        Cursor allPkg = BookDBManager.getInst().getBookAllPackageIdNotFilter(currentUser, id);
        if (allPkg != null) {
            if (allPkg.getCount() > 0) {
                allPkg.moveToFirst();
                // The bare prefix marks "no entry yet": a comma is added only when pkg no longer
                // ends in "=", and if every package id is empty, pkg stays "&pkgid=".
                pkg = "&pkgid=";
            }

            for (int i = 0; i < allPkg.getCount(); i++) {
                String aPkg = allPkg.getString(allPkg.getColumnIndex("packageId"));
                if (aPkg != null && !"".equals(aPkg)) {
                    if (!pkg.endsWith("=")) {
                        pkg = pkg + ",";
                    }
                    pkg = pkg + aPkg;
                }

                allPkg.moveToNext();
            }

            allPkg.close();
        }

        // This is the parameter, not the field. A non-empty value replaces the whole list; for
        // example, "P" gives "&pkgid=P".
        if (packageId != null && packageId.length() > 0) {
            pkg = "&pkgid=" + packageId;
        }
        //all packages of the user, "free" when there are none
        Cursor userPackage = BookDBManager.getInst().getUserAllPackageOnId(currentUser);
        // Starts as "free" and switches to a list only when the user cursor has rows; the loop
        // below then fills it the same way as pkg.
        rent = "&rent=free";
        if (userPackage != null) {
            if (userPackage.getCount() > 0) {
                userPackage.moveToFirst();
                rent = "&rent=";
            }
            for (int i = 0; i < userPackage.getCount(); i++) {
                String userPkg = userPackage.getString(userPackage.getColumnIndex("packageId"));
                if (userPkg != null && !"".equals(userPkg)) {
                    if (!rent.endsWith("=")) {
                        rent = rent + ",";
                    }
                    rent = rent + userPkg;
                }

                userPackage.moveToNext();
            }
            userPackage.close();
        }

        // OMIA logs use type 3; all others keep type 1.
        if (isOMIA) {
            log_type = 3;
        }
        // The category stays empty when the book is not stored locally.
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(currentUser, id);
        if (bookInfo != null) {
            category = bookInfo.getBook_category();
        }

        UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(currentUser, id, sessionToken, pkg, rent, log_type, category);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(param);
    }

    /**
     * Cancels all pending posted runnables, then destroys both loaders on the handler thread. This
     * destroy post goes straight to mHandler instead of runnableQueue, so removeHandlerCallbacks
     * cannot cancel it.
     */
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        removeHandlerCallbacks();
        if (mHandler != null && isLoaderExist) {
            mHandler.post(() -> {
                destroyLoader(ID_MODULE_POPULAR);
                destroyLoader(ID_MODULE_CHECK_DATA_COUNT);
                isLoaderExist = false;
            });
        }
    }

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the broadcast carrying deleteTicket; a success reloads the list and
            // shows the cancel toast.
            RequestEvent.DeleteOrderBookNotification result = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket != ticket) {
                return;
            }

            switch (result) {
                case SUCCEED:
                    restartLoader();
                    //取消追蹤
                    Activity activity = getActivity();
                    if (activity instanceof MainActivityV5)
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Counterpart for orderTicket; a success reloads the list and shows the follow toast.
            RequestEvent.OrderBookNotification result = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket != ticket) {
                return;
            }

            switch (result) {
                case SUCCEED:
                    restartLoader();
                    //追蹤書籍
                    Activity activity = getActivity();
                    if (activity instanceof MainActivityV5)
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts with no delay.
     */
    private void postInHandler(Runnable action) {
        postInHandler(action, 0);
    }

    /**
     * Each runnable is kept in runnableQueue so removeHandlerCallbacks can cancel it. Entries are
     * removed by that method's clear(), or when they run. With no handler yet, nothing is
     * posted.
     */
    private void postInHandler(Runnable action, long delayMillis) {
        if (mHandler != null) {
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    runnableQueue.remove(this);
                    action.run();
                }
            });
            if (delayMillis > 0) {
                // The wrapper just added is the last entry, and that same instance is posted so
                // that removeCallbacks can match it later.
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delayMillis);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * Cancels and forgets every queued runnable, then removes messages with the given what codes.
     * Every call shown passes no codes, so queued ISBN poll messages remain.
     */
    private void removeHandlerCallbacks(int... whats) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable r : runnableQueue) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(r, null);
                }
            }
            runnableQueue.clear();
        }

        if (whats != null && whats.length > 0 && mHandler != null) {
            for (int what : whats) {
                if (mHandler != null) {
                    mHandler.removeMessages(what);
                }
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(ID_MODULE_POPULAR);
            destroyLoader(ID_MODULE_CHECK_DATA_COUNT);
            isLoaderExist = false;
        }
        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }

    @Override
    public void updateVisibleChild() {
        cursorAdapter.notifyDataSetChanged();
    }

    /**
     * Polls for the ISBN book list after a book click. While the parent's lock is held and less
     * than five seconds have passed, it re-sends the same data every 100 ms with the original
     * time; once unlocked, it logs the click and opens the info page. At five seconds it unlocks
     * the parent itself and opens the page anyway. For example, with no response after a click at
     * t, checks run near t+100, t+200 and so on, until the first one at or after t+5000.
     */
    public static class MyHandler extends Handler {
        private WeakReference<ModulePopularFragmentV5> fragmentRef;

        public MyHandler(Looper looper, ModulePopularFragmentV5 fragment) {
            super(looper);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY) {
                long currentTime = System.currentTimeMillis();
                Bundle msgData = msg.getData();
                long oldTime = msgData.getLong("time");
                String categoryId = msgData.getString("categoryId");
                String bookId = msgData.getString("bookId");
                String isbn = msgData.getString("isbn");
                boolean is18X = msgData.getBoolean("is18X");
                boolean isMultipleBook = msgData.getBoolean("isMultipleBook");
                boolean isGeneralBook = msgData.getBoolean("isGeneralBook");
                boolean isSeriesBook = msgData.getBoolean("isSeriesBook");
                AdapterExtraData extra = new AdapterExtraData(isbn, is18X, isMultipleBook, isGeneralBook, isSeriesBook);

                // Polling stops silently once the fragment is gone or no longer added.
                if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().isAdded() == false) {
                    return;
                }
                // Assumes the fragment is still a child of a MainPageFragmentV5.
                boolean isLocked = ((MainPageFragmentV5) fragmentRef.get().getParentFragment()).apiTimeLock.isLocked();
                if (currentTime - oldTime < 1000 * 5) {
                    //尚未收到資料
                    if (isLocked) {
                        Message retryMsg = new Message();
                        retryMsg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                        Bundle retryMsgData = new Bundle();
                        // oldTime is carried over, so the five-second limit counts from the click,
                        // not from the latest retry.
                        retryMsgData.putLong("time", oldTime);
                        retryMsgData.putString("categoryId", categoryId);
                        retryMsgData.putString("bookId", bookId);
                        retryMsgData.putString("isbn", extra.isbn);
                        retryMsgData.putBoolean("is18X", extra.is18X);
                        retryMsgData.putBoolean("isMultipleBook", extra.isMultipleBook);
                        retryMsgData.putBoolean("isGeneralBook", extra.isGeneralBook);
                        retryMsgData.putBoolean("isSeriesBook", extra.isSeriesBook);
                        retryMsg.setData(retryMsgData);
                        sendMessageDelayed(retryMsg, 100);
                    } else {
                        BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "book", bookId);
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().showBookInfoPage(bookId, categoryId, extra, HBApplication.getAppContext().getString(R.string.mainpage_module_charts));
                        }
                    }
                } else {
                    //已等待5秒鐘 還未收到回應 直接進入blocker
                    ((MainPageFragmentV5) fragmentRef.get().getParentFragment()).setApiUnlocked();
                    BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "book", bookId);
                    if (fragmentRef != null && fragmentRef.get() != null) {
                        fragmentRef.get().showBookInfoPage(bookId, categoryId, extra, HBApplication.getAppContext().getString(R.string.mainpage_module_charts));
                    }
                }
            }
        }
    }
}
