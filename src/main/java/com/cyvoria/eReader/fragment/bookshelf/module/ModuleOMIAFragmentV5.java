/*
 * Shows a horizontally scrolling home-page module of OMIA articles. The rows come from a local
 * database cursor loader, and the database is refreshed by a network request that is throttled per
 * user to one every three minutes (180000 ms). Bus events and local broadcasts drive reloads: a
 * successful fetch, a resume or refresh notice, or a subscribe or unsubscribe each lead to
 * restartLoader, which hops to the UI thread. Tapping an item opens the blog reader and logs a
 * download, and the follow button toggles an order-book notification whose reply broadcast is
 * matched by ticket. Deferred work goes through postInHandler so it can be cancelled as a group,
 * and the loader is destroyed a second after pause and recreated a second after resume, tracked by
 * isLoaderExist.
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
import com.cyvoria.eReader.adapter.module.ModuleOMIADataAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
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
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeShelfToBlogEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticle;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener, loader callbacks, adapter listener and visible-child hook of the
 * parent page, so all of these callbacks share the fields below.
 */
public class ModuleOMIAFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModuleOMIADataAdapter.ModuleOMIAListener, MainPageFragmentV5.VisibleChildUpdatable {

    private static final String TAG = ModuleOMIAFragmentV5.class.getSimpleName();

    /**
     * Both onLoadFinished and onLoaderReset compare the loader id against this value and ignore
     * any other loader.
     */
    private static final int LOADER_ID_GET_OMIA_ARTICLE = 3011;

    private View rootView;

    private ConstraintLayout mainContainer;
    private RecyclerView recyclerView;
    private ModuleOMIADataAdapter omiaDataAdapter;
    private ImageView imgIcon;
    private TextView txLabel, txMore;

    /**
     * Created on the main looper in onCreateView. Until then it is null, and postInHandler drops
     * every task, so bus events that arrive between onAttach and onCreateView do nothing.
     */
    private Handler mHandler;
    /**
     * Separate subscriber object registered on the Otto bus; each method only forwards to the
     * public handler of the same name on the fragment, which keeps the bus annotations off the
     * fragment's own methods.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetOmiaArticleDataDone(RequestEventGetOMIAEventArticle event) {
            ModuleOMIAFragmentV5.this.onGetOmiaArticleDataDone(event);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModuleOMIAFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            ModuleOMIAFragmentV5.this.onNotifyResumeRefreshEvent(event);
        }

        @Subscribe
        public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
            ModuleOMIAFragmentV5.this.onNotifyRequestEventDeleteOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
            ModuleOMIAFragmentV5.this.onNotifyRequestEventOrderBookNotification(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
            ModuleOMIAFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }
    };


    /**
     * ga_category is built in init and handed to the blog reader as its analytics category when an
     * article is opened.
     */
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";

    /**
     * Elapsed-realtime timestamp of the last click that got past the 500 ms window in allowClick.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    /**
     * Holds a wrapper for every task posted through postInHandler that has not run yet, so
     * removeHandlerCallbacks can cancel them all in one go.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

    /**
     * Number of re-requests left after failed OMIA fetches. It is only ever decremented, so at
     * most five re-requests are sent during the fragment's life.
     */
    private int retry = 5;

    public static ModuleOMIAFragmentV5 newInstance() {
        return new ModuleOMIAFragmentV5();
    }

    public ModuleOMIAFragmentV5() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering at attach time means events are delivered before the view exists; the
        // handlers rely on mHandler being null then and do nothing.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    /**
     * The More link responds only between onStart and onStop; passing false removes the listener
     * so taps are ignored while stopped.
     */
    private void setupListener(boolean onLine) {
        if (txMore != null) txMore.setOnClickListener(onLine ? this : null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.fragment_module_omia_layout, container, false);
        this.mHandler = new Handler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.findView();
        this.init();
    }

    /**
     * The whole module stays hidden until the loader delivers at least one row.
     */
    private void findView() {
        this.mainContainer = rootView.findViewById(R.id.main_container);
        this.recyclerView = rootView.findViewById(R.id.rvMain);
        this.imgIcon = rootView.findViewById(R.id.imgIcon);
        this.txLabel = rootView.findViewById(R.id.txLabel);
        this.txMore = rootView.findViewById(R.id.txMore);
        this.txMore.setVisibility(View.VISIBLE);
        this.imgIcon.setImageResource(R.drawable.multi_daily);
        this.txLabel.setText(R.string.mainpage_module_omia);
        this.mainContainer.setVisibility(View.GONE);
    }

    /**
     * Sends the throttled network fetch, configures the list and starts the loader. The fetch time
     * is recorded when the request is sent, not when it succeeds.
     */
    private void init() {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        boolean isPaid = PersonalLogic.getInstance().isPaidUser(userId);

        this.ga_category = getString(R.string.category_booklist) + "_" + getString(R.string.mainpage_module_omia);
        this.ga_action = getString(R.string.action_open);

        // get OMIA Event Article
        long now = System.currentTimeMillis();
        // The request is sent only when more than 180000 ms have passed since the last recorded
        // fetch for this user. For example, a fetch 100 s ago (100000 ms) is skipped, while one
        // 200 s ago triggers a new request and stores now.
        if (now - UserPreferencesManager.getInstance().getPrefLastTimeGetOmia(userId) > 180000L) {
            GetOMIAEventArticleRequestParam param = new GetOMIAEventArticleRequestParam(sessionId, userId, isPaid);
            SyncDataLogic.getInstance().getOMIAEventArticle(param);
            UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(userId, now);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter starts empty; rows arrive through onLoadFinished, and the fragment receives
        // item taps through the listener argument.
        this.omiaDataAdapter = new ModuleOMIADataAdapter(getContext(), new ArrayList<>(), this);
        this.recyclerView.setAdapter(this.omiaDataAdapter);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, getResources().getDrawable(R.drawable.module_list_divider)));

        // The loader is started only after the adapter is set, because onLoadFinished returns
        // early while the adapter is null.
        this.initLoader();
    }

    /**
     * initLoader reuses an existing loader with this id if there is one, whereas restartLoader
     * below replaces it so that the query reads the database again.
     */
    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_OMIA_ARTICLE, null, this);
        isLoaderExist = true;
    }

    /**
     * Can be called from broadcast receivers and bus handlers, so the work runs on the UI thread.
     * isAdded is checked when the task runs, because the fragment may have been detached by then;
     * with no activity, nothing happens.
     */
    private void restartLoader() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(ModuleOMIAFragmentV5.this).restartLoader(LOADER_ID_GET_OMIA_ARTICLE, null, ModuleOMIAFragmentV5.this);
                    isLoaderExist = true;
                }
            });
        }
    }

    /**
     * A call within 500 ms of the last accepted click returns false and leaves startTime
     * unchanged. Otherwise startTime is set to now even when the parent's API lock is held. For
     * example, a click at 1000 ms with the lock held returns false and sets startTime to 1000, a
     * click at 1300 returns false, and an unlocked click at 1600 returns true. The parent fragment
     * must be a MainPageFragmentV5 for the cast to succeed.
     */
    private boolean allowClick() {
        long now = SystemClock.elapsedRealtime();
        boolean isClickAvailable = getParentFragment() != null && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked();
        if (now - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        }

        startTime = now;
        return isClickAvailable;
    }

    @Override
    public void onClick(View v) {
        // Unlike the item callbacks, the More link checks only the parent's API lock and not the
        // 500 ms window. It logs the click, then posts the event that switches the shelf to the
        // OMIA blog list.
        if (v.getId() == R.id.txMore) {
            boolean isClickAvailable = getParentFragment() != null && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked();
            if (isClickAvailable) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent("\u65e5\u5e38\u5b78", "\u770b\u66f4\u591a", "");
                ShePair currClass = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + currClass.first + "_" + getString(R.string.mainpage_module_header_more), getString(R.string.action_open), getString(R.string.mainpage_module_omia), "");
                BusProvider.getInstance().post(new NotifyChangeShelfToBlogEvent(NotifyChangeShelfToBlogEvent.BLOG_TYPE.OMIA));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register delete order book receiver
        IntentFilter deleteIntentFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(this.deleteReceiver, deleteIntentFilter);

        // Register order book receiver
        IntentFilter orderIntentFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(this.orderReceiver, orderIntentFilter);

        this.setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a one-second delay, the loader is recreated only if onPause's deferred destroy has
        // already run. For example, with a pause at 0 ms and a resume at 300 ms, the destroy runs
        // at 1000 ms and clears the flag, so the check at 1300 ms restarts the loader.
        postInHandler(() -> {
            if (isAdded() && !isLoaderExist) {
                restartLoader();
            }
        }, 1000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The destroy is deferred by one second and marks the loader as gone, so the matching
        // resume task knows that it must restart it.
        postInHandler(() -> {
            if (isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);
            }
        }, 1000L);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister delete order book receiver
        CommunicationsManager.getInstance().unRegisterReceiver(this.deleteReceiver);
        // Unregister order book receiver
        CommunicationsManager.getInstance().unRegisterReceiver(this.orderReceiver);

        this.setupListener(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the OMIA loader id is known; any other id gets null.
        switch (id) {
            case LOADER_ID_GET_OMIA_ARTICLE:
                return BookShelfLogic.getInstance().getOMIAModuleLoader(SystemManager.getInstance().getCurrentUser());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty or null cursor changes nothing, so the adapter keeps its previous rows and the
        // container keeps its current visibility.
        if (loader.getId() != LOADER_ID_GET_OMIA_ARTICLE) return;
        if (this.recyclerView == null || this.omiaDataAdapter == null) return;

        if (data != null && data.getCount() > 0) {
            List<ModuleOMIADataAdapter.OMIAData> list = new ArrayList<>();

            // The count is greater than zero here, so moveToFirst lands on a row and the do-while
            // reads every row exactly once. Each named column must exist, or getColumnIndexOrThrow
            // throws.
            data.moveToFirst();
            do {
                String book_id = data.getString(data.getColumnIndexOrThrow("book_id"));
                String article_id = data.getString(data.getColumnIndexOrThrow("article_id"));
                String article_title = data.getString(data.getColumnIndexOrThrow("article_title"));
                String project_title = data.getString(data.getColumnIndexOrThrow("project_title"));
                String url = data.getString(data.getColumnIndexOrThrow("url"));
                String image_url = data.getString(data.getColumnIndexOrThrow("image_url"));
                String IsSubscription = data.getString(data.getColumnIndexOrThrow("IsSubscription"));
                String priority = data.getString(data.getColumnIndexOrThrow("priority"));

                list.add(new ModuleOMIADataAdapter.OMIAData(book_id, article_id, article_title, project_title, url, image_url, IsSubscription, priority));

            } while (data.moveToNext());

            // Rows are shown in priority order. Once data is shown, the module is made visible and
            // NotifyModuleVisibilityChangeEvent is posted so other listeners can react to the
            // change in layout.
            List<ModuleOMIADataAdapter.OMIAData> sortList = sortList(list);
            this.omiaDataAdapter.setData(sortList);
            this.mainContainer.setVisibility(View.VISIBLE);

            BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
        }
    }

    /**
     * Orders items by ascending priority, starting at 0 or the lowest negative priority. Each pass
     * of the outer loop looks for priority == index and moves the first match into the result;
     * index is incremented only when a pass finds no match. Example:
     * priorities [2, 0, 1] give [0, 1, 2]. The input list is emptied as a side effect.
     */
    private List<ModuleOMIADataAdapter.OMIAData> sortList(List<ModuleOMIADataAdapter.OMIAData> list) {
        int defaultOrder = 0;
        List<ModuleOMIADataAdapter.OMIAData> sortList = new ArrayList<>();
        if (list == null && list.size() == 0) {
        } else {
            // For example, priorities [3, -1] start the search at -1, while [2, 5] start it at 0.
            int index = defaultOrder;
            for (ModuleOMIADataAdapter.OMIAData item : list) {
                if (item.getPriority() < index) index = item.getPriority();
            }
            while (list.size() > 0) {
                boolean found = false;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getPriority() == index) {
                        sortList.add(list.remove(i));
                        found = true;
                        break;
                    }
                }
                // Each pass either removes one item or raises index by one, so a lone item with
                // priority 5 takes five empty passes before it is removed. Items with equal
                // priority keep their cursor order, because the first match is always taken.
                if (!found) index++;
            }
        }

        return sortList;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called when the cursor is about to become invalid, so the adapter is emptied before it
        // can read from it. The container's visibility is left as it was.
        if (loader.getId() != LOADER_ID_GET_OMIA_ARTICLE) return;
        if (this.recyclerView == null) return;

        if (this.omiaDataAdapter != null) {
            this.omiaDataAdapter.setData(new ArrayList<>());
        }
    }

    /**
     * Gated by allowClick, and a family account must also pass the family availability check.
     * After opening the reader, a download log is sent for the article's book when a book id is
     * present.
     */
    @Override
    public void onOpenMatrixArticle(String articleId, String packageId, String bookId) {
        if (allowClick()) {
            String userId = SystemManager.getInstance().getCurrentUser();
            boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
            if (isFamily && !PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                return;
            }
            BookLogManager.getInstance().saveLogNewHomeClickEvent("\u65e5\u5e38\u5b78", "omia", articleId);
            this.openReader(articleId, bookId, packageId);

            // A null or empty book id ends the flow here, after the reader has been opened.
            if (bookId == null || bookId.length() <= 0) return;
            String currentUser = SystemManager.getInstance().getCurrentUser();
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(currentUser, bookId);
            // For a known book, its package id is passed, and sendUserDownloadLog then sends only
            // that package instead of the list from the database. For an unknown book, null is
            // passed and the stored list is used.
            if (bookInfo != null) {
                this.sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), true);
                return;
            } else if (bookInfo == null) {
                this.sendUserDownloadLog(bookId, null, true);
                return;
            }

            HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
            List<String> books = new ArrayList<>();
            books.add(bookId);
            SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", books);
        }
    }

    /**
     * Toggles the follow state of an article. The order key is the book id followed by the article
     * id, for example "B1" and "A9" give "B1A9", checked under order type "2". An existing order
     * is removed and a missing one is added.
     */
    @Override
    public void onFollowArticle(String articleId, String bookId) {
        if (allowClick()) {
            // Only a logged-in experience account is refused and shown a toast; every other case
            // goes on, including users who are not logged in.
            if (!PersonalLogic.getInstance().isLogin() || !PersonalLogic.getInstance().isExperience()) {
                String orderKey = bookId + articleId;
                boolean hadPreOrdered = BookLogic.getInstance().checkBooOrder("2", orderKey);
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("\u9996\u9801/\u65e5\u5e38\u5b78", hadPreOrdered ? "remove_follow_omia" : "add_follow_omia", articleId);

                UserPreferencesManager.MissionToken mToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                // Without a mission token, only the follow log entry is written and no request is
                // sent.
                if (mToken != null) {
                    String currentUser = SystemManager.getInstance().getCurrentUser();
                    ShePair defaultPkg = BookShelfLogic.getInstance().getDefaultPackage();

                    OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(mToken.getX_CSRF_TOKEN(), mToken.getX_AUTH_TOKEN(), "2", orderKey, bookId, defaultPkg.first, currentUser, "");
                    // This tag lets the bus handlers further down recognise notifications about
                    // this fragment's own requests.
                    orderBookNotificationParam.setFromWhere("ModuleOMIAFragmentV5");

                    // The returned ticket is stored in the field that the matching receiver
                    // checks, deleteTicket for a removal and orderTicket for an addition, so only
                    // the reply to this fragment's request is acted on.
                    if (hadPreOrdered) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam, false, false, 0, new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                orderTicket = ticket;
                            }
                        });
                    }
                }
            } else {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
            }

        }
    }

    /**
     * Tickets of the most recent unsubscribe and subscribe requests; each stays 0 until the first
     * such request.
     */
    private long deleteTicket;
    private long orderTicket;

    /**
     * Expects extras holding the outcome under "event" and the request ticket under "ticket". Only
     * a SUCCEED for this fragment's own unsubscribe reloads the list and shows the cancel toast;
     * other outcomes are ignored.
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

                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Works the same way for subscribe replies, matched against orderTicket, and shows the
     * subscribed toast on success.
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

                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * A user who is not logged in gets the login dialog instead of the reader. Running audio is
     * paused through a bus event before the reader opens.
     */
    private void openReader(String articleId, String bookId, String packageId) {
        if (!PersonalLogic.getInstance().isLogin()) {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
        } else {
            if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
            }
            SyncDataLogic.getInstance().openBlogReader(getActivity(), articleId, bookId, packageId, true, BlogArticleFragment.ArticleIntent.OMIA, ga_category);
        }
    }

    /**
     * Builds query fragments from the database and sends a download log; nothing is sent when the
     * user is not logged in. For example, package rows "P1", "" and "P2" give "&pkgid=P1,P2":
     * empty ids are skipped, and a comma is added only when the text does not end with "=".
     */
    private void sendUserDownloadLog(String bookId, String packageId, boolean isDownloaded) {
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }
        String userId = SystemManager.getInstance().getCurrentUser();
        String session = UserPreferencesManager.getInstance().getSessionId();

        String packageIdForList = "";
        Cursor packages = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, bookId);
        if (packages != null && packages.getCount() > 0) {
            packages.moveToFirst();

            // No package rows leave this fragment empty; rows that are all empty give just
            // "&pkgid=".
            packageIdForList = "&pkgid=";
            for (int row = 0; row < packages.getCount(); row++) {
                String packageId1 = packages.getString(packages.getColumnIndex("packageId"));
                if (packageId1 != null && !"".equals(packageId1)) {

                    if (!packageIdForList.endsWith("=")) {
                        packageIdForList = packageIdForList + ",";
                    }
                    packageIdForList = packageIdForList + packageId1;
                }
                packages.moveToNext();
            }
        }
        if (packages != null) packages.close();

        // An explicit package id replaces the whole list, for example "P9" gives "&pkgid=P9".
        if (null != packageId && packageId.length() > 0) {
            packageIdForList = "&pkgid=" + packageId;
        }

        // "&rent=free" is kept only when the user has no package rows; otherwise the rows are
        // joined the same way, for example "&rent=R1,R2".
        String rentForList = "&rent=free";
        Cursor rentPackages = BookDBManager.getInst().getUserAllPackageOnId(userId);
        if (rentPackages != null && rentPackages.getCount() > 0) {
            rentPackages.moveToFirst();

            rentForList = "&rent=";
            for (int row = 0; row < rentPackages.getCount(); row++) {
                String packageId1 = rentPackages.getString(rentPackages.getColumnIndex("packageId"));
                if (packageId1 != null && !"".equals(packageId1)) {
                    if (!rentForList.endsWith("=")) {
                        rentForList = rentForList + ",";
                    }
                    rentForList = rentForList + packageId1;
                }
                rentPackages.moveToNext();
            }
        }
        if (rentPackages != null) rentPackages.close();

        // Type 3 marks a downloaded book and 1 any other. The callers in this class always pass
        // true, so 3 is sent.
        int downloadType = 1;
        if (isDownloaded) {
            downloadType = 3;
        }

        // The book category stays empty when the book is not in the local data.
        String book_category = "";
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo != null) {
            book_category = bookInfo.getBook_category();
        }

        UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(userId, bookId, session, packageIdForList, rentForList, downloadType, book_category);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(param);
    }

    /**
     * On success, the loader is restarted so that the newly stored articles are shown. On failure,
     * the same request is sent again while retry is above zero; these re-requests neither check
     * nor update the three-minute throttle.
     */
    public void onGetOmiaArticleDataDone(RequestEventGetOMIAEventArticle event) {
        if (event.type == RequestEventGetOMIAEventArticle.EventType.SUCCESS) {
            if (mHandler != null) {
                postInHandler(() -> restartLoader());
            }
        } else {
            postInHandler(() -> {
                if (retry > 0) {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String sessionId = UserPreferencesManager.getInstance().getSessionId();
                    boolean isPaid = PersonalLogic.getInstance().isPaidUser(userId);
                    GetOMIAEventArticleRequestParam param = new GetOMIAEventArticleRequestParam(sessionId, userId, isPaid);
                    SyncDataLogic.getInstance().getOMIAEventArticle(param);
                }
                retry--;
            });
        }
    }

    /**
     * Acts only while the new home page is visible, and the activity must be a MainActivityV5 for
     * the cast to succeed. The fetch is throttled exactly as in init, but the reload two seconds
     * later happens either way, so the latest database contents are shown even when the fetch is
     * skipped.
     */
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> {
                String userId = SystemManager.getInstance().getCurrentUser();
                String sessionId = UserPreferencesManager.getInstance().getSessionId();
                boolean isPaid = PersonalLogic.getInstance().isPaidUser(userId);

                long now = System.currentTimeMillis();
                if (now - UserPreferencesManager.getInstance().getPrefLastTimeGetOmia(userId) > 180000L) {
                    GetOMIAEventArticleRequestParam param = new GetOMIAEventArticleRequestParam(sessionId, userId, isPaid);
                    SyncDataLogic.getInstance().getOMIAEventArticle(param);
                    UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(userId, now);
                }
            });
            postInHandler(() -> restartLoader(), 2000L);
        }
    }

    /**
     * Reloads unconditionally whenever the fragment is told to refresh on resume.
     */
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        postInHandler(() -> restartLoader());
    }

    /**
     * The fromWhere tag compared below is the one onFollowArticle sets on this fragment's own
     * requests. Those requests reload through the ticket-matched receivers instead, so each change
     * causes a single reload.
     */
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            // reload only when the change was made elsewhere
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase("ModuleOMIAFragmentV5")) {
                    restartLoader();
                }
            });
        }
    }

    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            // reload only when the change was made elsewhere
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase("ModuleOMIAFragmentV5")) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Cancels every pending task from postInHandler, then destroys the loader on the handler's
     * next turn. This destroy is posted directly rather than through postInHandler, so a later
     * removeHandlerCallbacks cannot cancel it.
     */
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        removeHandlerCallbacks();

        if (this.mHandler != null
                && isLoaderExist
        ) {
            this.mHandler.post(() -> {
                destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);
                isLoaderExist = false;
            });
        }
    }

    /**
     * Runs the task on the next turn of the main looper.
     */
    private void postInHandler(Runnable task) {
        postInHandler(task, 0);
    }

    /**
     * Each task is wrapped and tracked in runnableQueue. Without a handler, that is before
     * onCreateView, the task is dropped.
     */
    private void postInHandler(Runnable task, long delayMillis) {
        if (this.mHandler == null) return;
        this.runnableQueue.add(new Runnable() {
            @Override
            public void run() {
                // Removing itself first keeps the queue limited to tasks that have not run yet.
                runnableQueue.remove(this);
                task.run();
            }
        });
        if (delayMillis > 0L) {
            // The wrapper just appended is the last element, so this posts the task that was added
            // above.
            this.mHandler.postDelayed(this.runnableQueue.get(this.runnableQueue.size() - 1), delayMillis);
            return;
        }
        this.mHandler.post(this.runnableQueue.get(this.runnableQueue.size() - 1));
    }

    /**
     * Removes every tracked wrapper from the handler and empties the queue. A null token in
     * removeCallbacks matches every post of that runnable. The optional what codes also remove
     * plain messages; the callers in this class pass none.
     */
    private void removeHandlerCallbacks(int... whats) {
        if (this.runnableQueue != null && mHandler != null) {
            for (Runnable task : runnableQueue) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(task, null);
                }
            }
            this.runnableQueue.clear();
        }

        if (whats != null && whats.length > 0 && mHandler != null) {
            for (int what : whats) {
                if (mHandler != null) {
                    mHandler.removeMessages(what);
                }
            }
        }
    }

    /**
     * Unlike onPause, the loader is destroyed immediately here rather than a second later. Pending
     * tasks are then cancelled before the base class does its own cleanup.
     */
    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);
            isLoaderExist = false;
        }

        removeHandlerCallbacks();

        super.removeAllCallbacks();
    }

    /**
     * Rebinds every item. init must have run first, because omiaDataAdapter is null before
     * onViewCreated.
     */
    @Override
    public void updateVisibleChild() {
        this.omiaDataAdapter.notifyDataSetChanged();
    }

}
