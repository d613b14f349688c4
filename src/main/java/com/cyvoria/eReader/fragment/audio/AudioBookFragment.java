/*
 * Shows a grid of audiobooks for one category of an audio package and opens an album or toggles
 * following when the user taps a book. Categories come from BookShelfLogic and feed the tab strip.
 * The selected tab is saved as a preference. getAudioBookList asks SyncDataLogic for a network
 * sync, at most once every two minutes per user and category. When a sync or a follow change is
 * reported through the Otto bus or a broadcast, the Cursor loader is restarted and onLoadFinished
 * turns its rows into AudioBook objects for the adapter. An activity-scoped AudioFlowViewModel
 * drives album navigation, auto-resume and the mini player bar. findView must run before init,
 * because init uses the views it looks up.
 */
package com.cyvoria.eReader.fragment.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.AudioBookRecyclerViewAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioPlayerEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.NotifyEventAddOrDeleteFollowAudioBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.view.AudioPlayerMiniBarView;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.cyvoria.eReader.viewmodel.AudioFlowViewModel;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Must be attached to a MainActivityV5, because onAttach casts the activity and openAudioBook uses
 * its fragment manager. It acts as the adapter's click listener, as the loader callbacks for the
 * book list, and as the click listener for the all-categories button.
 */
public class AudioBookFragment extends BaseFragment implements AudioBookRecyclerViewAdapter.AudioBookAdapterListener,
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * The only id onCreateLoader handles; for any other id it returns null. Start, restart and
     * destroy all use this same id, so they all act on one loader.
     */
    private static final int LOADER_ID_GET_AUDIO_BOOK = 1001;

    /**
     * Inflated in onCreateView and never replaced; findView and initCategoryList read their views
     * from it, so they work only after onCreateView.
     */
    protected View rootView;
    /**
     * Held per fragment instance and replaced every time findView runs.
     */
    protected RecyclerView bookListV;
    protected Toast mToast;

    /**
     * Assigned in initCategoryList, which init calls after adding the grid scroll listener; that
     * listener calls showTab on it, which is fine because scroll callbacks fire only after init
     * has returned.
     */
    private ShelfCategoryListLayoutV5 categoryListLayout;

    /**
     * Doubles as the loading state: showEmptyView also starts the spinner and hideEmptyView stops
     * it.
     */
    protected RelativeLayout emptyView;
    protected ImageView shelfLoadingView;

    private final String TAG = AudioBookFragment.class.getName();
    /**
     * Set by the cast in onAttach; openAudioBook uses it to get the fragment manager.
     */
    protected MainActivityV5 onFragmentAction;

    /**
     * Only this object is registered with the bus, so only these three subscriber methods receive
     * events. Each one forwards to the fragment method of the same name.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetCategoryDone(RequestEventGetAudioPkgCategory event) {
            AudioBookFragment.this.onGetCategoryDone(event);
        }

        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList event) {
            AudioBookFragment.this.onGetListDataDone(event);
        }

        @Subscribe
        public void onNotifyEventAddOrDeleteFollowAudioBook(NotifyEventAddOrDeleteFollowAudioBook event) {
            AudioBookFragment.this.onNotifyEventAddOrDeleteFollowAudioBook(event);
        }
    };
    /**
     * Set only after register succeeds in onAttach, so onDetach never unregisters a handler that
     * was not registered.
     */
    private boolean isOttoRegistered = false;
    /**
     * Overwritten in init from the stored preference. It then keys the loader query, the
     * two-minute fetch throttle, and the fallback category in openAudioBook.
     */
    private String mCurrentSelectedCategory = "-1";
    /**
     * Copy of the tabs last given to refreshTabView; onClick passes it to the activity's full
     * category list.
     */
    private final ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<>();
    /**
     * Starts as the default package's id and is replaced by the package id in each successful
     * category event. It appears in the follow key, the loader query, the sync request, the album
     * fragment and the mini bar event.
     */
    private String mPackageId = "";
    /**
     * These three analytics fields are shared by book clicks and tab clicks; each click sets all
     * three before logging, so no value carries over between clicks.
     */
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";
    
    /**
     * Rebuilt on every init, so a configuration change gets a fresh adapter with the new span
     * count.
     */
    private AudioBookRecyclerViewAdapter mAdapter;
    /**
     * Kept so the next init can remove the old decoration before adding a new one; otherwise the
     * spacing would add up on each configuration change.
     */
    private GridSpacingItemDecoration mGridSpacingItemDecoration = null; 

    /**
     * One row of the loader cursor, built in onLoadFinished from the columns uniqueId2,
     * categoryId, product_id, product_name and cover_path.
     */
    public static class AudioBook {
        int _id = 0;
        String uniqueId;
        String categoryId;
        String productId;
        String title;
        String coverUrl;

        public AudioBook(String uniqueId, String categoryId, String productId, String title, String coverUrl) {
            this.uniqueId = uniqueId;
            this.categoryId = categoryId;
            this.productId = productId;
            this.title = title;
            this.coverUrl = coverUrl;
        }

        /**
         * Equality looks only at uniqueId, so two rows with the same uniqueId and different
         * categories compare equal.
         */
        @Override
        public boolean equals(Object object) {
            AudioBook story = (AudioBook) object;
            return story.uniqueId.equals(this.uniqueId);
        }

        public int get_id() { return _id; }

        public String getUniqueId() { return uniqueId; }

        public String getCategoryId() { return categoryId; }

        public String getProductId() { return productId; }

        public String getTitle() { return title; }

        public String getCoverUrl() { return coverUrl; }
    }

    private final ArrayList<AudioBook> mAudioBookList = new ArrayList<>();

    /**
     * Logs an analytics event before opening the album. For categoryId "5" and productId "p1", the
     * category string ends in "_5" and the label ends in "_p1".
     */
    @Override
    public void onClickBook(String categoryId, String productId) {
        ga_category = getString(R.string.category_audiobook_category) + "_" + categoryId;
        ga_action = getString(R.string.action_click);
        ga_label = getString(R.string.label_audiobook_books) + "_" + productId;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

        openAudioBook(categoryId, productId);
    }

    /**
     * Toggles following of one product: it checks the current order, logs the direction, then
     * sends an add or remove request whose result comes back on a broadcast matched by ticket.
     */
    @Override
    public void onClickFollow(String productId) {

        // A logged-in trial account only gets a toast; nothing is logged or sent.
        if ( PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience() ) {
            if ( getActivity() instanceof MainActivityV5 ) {
                ((MainActivityV5) getActivity()).showToast(getResources().getString(
                        R.string.experience_toast_no_favorite));
            }
            return;
        }

        String userSerial = SystemManager.getInstance().getCurrentUser();
        // The key joins user serial, package id and product id with no separator. For example "u1"
        // + "pkg" + "42" gives "u1pkg42". The same key is used for the order check and for the
        // request.
        String producAuthority = userSerial + this.mPackageId + productId;
        String bookType = "1";
        boolean checkProductIsSubscription = BookLogic.getInstance().checkBooOrder(bookType, producAuthority);
        // A true check means the product is already followed, so this click removes it.
        String eventLabel = checkProductIsSubscription ? "remove_follow_audio" : "add_follow_audio";
        // This log entry is written before the token check, so it is recorded even when no request
        // is sent below.
        BookLogManager.getInstance().saveLogNewHomeFollowEvent("聽書", eventLabel, productId);
        

        // Without a mission token for the current user no request parameter is built and the
        // method returns.
        UserPreferencesManager.MissionToken mission = UserPreferencesManager.getInstance().getMissionAuthToken( SystemManager.getInstance().getCurrentUser() );
        OrderBookNotificationParam orderBookNotificationParam = null;
        if ( mission != null ) {
            orderBookNotificationParam = new OrderBookNotificationParam(
                    mission.getX_CSRF_TOKEN(), mission.getX_AUTH_TOKEN(), bookType,
                    producAuthority, productId, this.mPackageId, userSerial, "");
        }

        if ( orderBookNotificationParam == null ) {
            return;
        }
        
        // The two calls differ only in the fourth argument and in which ticket field the callback
        // fills; each receiver compares incoming tickets against its own field.
        if ( checkProductIsSubscription ) {
            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,false,
                    true, 0, orderReceiverTicket -> deleteTicket = orderReceiverTicket );
            return;
        }

        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,false,
                false, 0, orderReceiverTicket -> orderTicket = orderReceiverTicket);
    }


    /**
     * Ticket of the latest remove request, starting at 0; broadcasts carrying any other ticket are
     * ignored.
     */
    private long deleteTicket;
    /**
     * Registered in onStart and unregistered in onStop, so results that arrive while the fragment
     * is stopped are not seen. Only SUCCEED has an effect: the list is re-queried and a toast is
     * shown. requireNonNull throws if the extras or the event are missing.
     */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) Objects.requireNonNull(intent.getExtras()).getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket == ticket) {
                switch (Objects.requireNonNull(event)) {
                    case SUCCEED:
                        restartAudioBookLoader();
                        if (getActivity() instanceof MainActivityV5) {
                            final String deleteMessage = getResources().getString(
                                    R.string.tips_dialog_cancel_subscrption);
                            ((MainActivityV5) getActivity()).showToast(deleteMessage);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Ticket of the latest add request, compared the same way as deleteTicket.
     */
    private long orderTicket;
    /**
     * Same shape as deleteReceiver, for add requests: on SUCCEED it restarts the loader and shows
     * the subscribed toast.
     */
    private final BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) Objects.requireNonNull(intent.getExtras()).getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket == ticket) {
                switch (Objects.requireNonNull(event)) {
                    case SUCCEED:
                        restartAudioBookLoader();
                        if (getActivity() instanceof MainActivityV5) {
                            final String deleteMessage = getResources().getString( R.string.tips_dialog_subscrption);
                            ((MainActivityV5) getActivity()).showToast(deleteMessage);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Reacts only to ERROR, by stopping the activity's refresh indicator. Success is handled
     * through the bus in onGetListDataDone. Registered in init and unregistered in onDestroy.
     */
    private final BroadcastReceiver rGetBookList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           
            RequestEvent.GetAudioBookListV5 event = (RequestEvent.GetAudioBookListV5) Objects.requireNonNull(
                    intent.getExtras()).getSerializable("event");
            // The message is read for every state but is only logged on ERROR.
            String errorMessage = intent.getExtras().getString("message");

            switch (Objects.requireNonNull(event)) {
                case START:
                    LogUtil.v(TAG, "GetAudioBookListV5 START");
                    break;
                case END:
                    LogUtil.v(TAG, "GetAudioBookListV5 END");
                    break;
                case SUCCEED:
                    LogUtil.v(TAG, "GetAudioBookListV5 SUCCEED");
                    break;
                case ERROR:

                    LogUtil.v(TAG, "GetAudioBookListV5 ERROR: " + errorMessage);
                    if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                        MainActivityV5.setRefreshing(false);
                    }

                    break;
                default:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE default");
                    break;
            }
        }
    };

    /**
     * A swipe-refresh broadcast calls getAudioBookList(false); inside the two-minute window it
     * only stops the refresh indicator.
     */
    private final BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getAudioBookList(false);
        }
    };
    
    /**
     * The view exists before onStart, so imgCategoryAll is normally set here; the null check
     * covers a start with no view.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, filter);

        IntentFilter filter2 = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, filter2);

        if ( imgCategoryAll != null ) {
            imgCategoryAll.setOnClickListener(this);
        }
    }

    /**
     * Mirrors onStart: both order receivers and the click listener are removed before the
     * superclass stops.
     */
    @Override
    public void onStop() {
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
        if ( imgCategoryAll != null ) {
            imgCategoryAll.setOnClickListener(null);
        }
        super.onStop();
    }

    /**
     * Unregisters the list and swipe receivers that init registered, so these two live from view
     * creation until destroy, longer than the start/stop pair.
     */
    @Override
    public void onDestroy() {
        unRegisterReceiver();
        super.onDestroy();
    }

    /**
     * The bus is registered inside the try after the cast, so a failed cast leaves the handler
     * unregistered and the flag false, and rethrows with a message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onFragmentAction = ((MainActivityV5) activity);

            BusProvider.getInstance().register(mEventBusHandler);
            this.isOttoRegistered = true;
        } catch (ClassCastException fault) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
    }

    /**
     * Clears the flag after unregistering, so a later attach registers again.
     */
    @Override
    public void onDetach() {
        if (this.isOttoRegistered) {
            BusProvider.getInstance().unregister(mEventBusHandler);
        }
        this.isOttoRegistered = false;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_audio_book, container, false);
        this.mPackageId = BookShelfLogic.getInstance().getDefaultPackage().first;
        // Without a default package the event is asked for again, as the one after the mission
        // token may have come before this tab registered.
        if (mPackageId.isEmpty()) SyncDataLogic.getInstance().getAudioPkgCategoryV5(false);
        return rootView;
    }

    private AudioFlowViewModel audioViewModel;
    /**
     * findView must come before init, because init uses bookListV. The ViewModel is taken from the
     * activity, so its events are shared with that activity's other fragments; the observers
     * follow the view lifecycle.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();

        audioViewModel = new ViewModelProvider(requireActivity()).get(AudioFlowViewModel.class);
        audioViewModel.getNavigationEvent().observe(getViewLifecycleOwner(), event -> {
            if (event != null) {
                // Only a non-null payload from getContentIfNotHandled is acted on.
                AudioFlowViewModel.AudioNavigationEvent navData = event.getContentIfNotHandled();
                if (navData != null) {

                    // A non-empty book id means navigate to that album; any other event is treated
                    // as a chance to resume playback.
                    String audioAlbumId = navData.bookId();
                    if (audioAlbumId != null && !audioAlbumId.isEmpty()) {

                        // 跳轉前先標記有待處理的語音意圖
                        audioViewModel.setPendingVoiceIntent(true);
                        navigateToAudioAlbum(navData.categoryId(), audioAlbumId);

                    } else {
                        tryTriggerAutoResume();
                    }

                }
            }
        });

        // setMiniBarShown ignores a value equal to the last one, so repeated LiveData emissions do
        // not replay the animation.
        audioViewModel.getIsPlayerRunning().observe(getViewLifecycleOwner(), isRunning -> {
            if (isRunning != null) {
                android.util.Log.d("AudioBookFragment", "Livedata 監聽 - 播放器運行狀態 isRunning = " + isRunning);
                setMiniBarShown(isRunning);
            }
        });

    }


    /**
     * Detaches the mini bar listener so the destroyed view no longer calls back into this
     * fragment.
     */
    @Override
    public void onDestroyView() {
        setupListener(false); 
        super.onDestroyView();
    }

    /**
     * Runs findView and init again on the same rootView, which is not re-inflated. This refreshes
     * the view references, rebuilds the adapter for the new span count and swaps the spacing
     * decoration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        findView();
        init();
    }

    /**
     * Gathers every view this fragment touches and hooks up the mini bar listener. It ends by
     * showing the empty view with its spinner until the loader reports rows.
     */
    private void findView() {
        bookListV = rootView.findViewById(R.id.audio_book_listV);
        emptyView = rootView.findViewById(R.id.audio_book_empty_layout);
        shelfLoadingView = rootView.findViewById(R.id.audio_book_loading);

        imgCategoryAll = rootView.findViewById(R.id.audio_book_img_category_all);
        imgCategoryShadow = rootView.findViewById(R.id.audio_book_img_category_shadow);
        minibar = rootView.findViewById(R.id.minibar);
        setupListener(true);

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                SystemManager.getInstance().convertDpToPixel(80));
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(lp);

        showEmptyView();
    }

    /**
     * Passing false clears the listener rather than leaving the old one in place.
     */
    private void setupListener(boolean isEnable) {
        if (minibar != null) {
            minibar.setListener(isEnable ? mMiniPlayerListener : null);
        }
    }
    
    /**
     * Builds the grid for the stored category, registers the list and swipe receivers, sets up the
     * tab strip, and then calls refreshAfterGetCategoryDone, which may fetch and start the loader.
     */
    private void init() {
        mCurrentSelectedCategory = UserPreferencesManager.getInstance().getAudioBookLastSelectedCategory();


        // The same span count is given to the adapter, the layout manager and the decoration so
        // all three agree on the column count.
        final int gridSpanCount = getGridSpanCount(DATA_TYPE.AUDIO);

        mAdapter = new AudioBookRecyclerViewAdapter(getActivity(), gridSpanCount);
        mAdapter.setAudioBookListener(this);

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(HBApplication.getAppContext(), gridSpanCount);

        bookListV.setLayoutManager(gridLayoutManager);

        final int spacing = SystemManager.getInstance().convertDpToPixel(12);
        if ( mGridSpacingItemDecoration != null ) {
            bookListV.removeItemDecoration(mGridSpacingItemDecoration);
        }
        RecyclerView.ItemDecoration decoration = mGridSpacingItemDecoration = new GridSpacingItemDecoration(gridSpanCount, spacing, false);
        bookListV.addItemDecoration(decoration);
        // Hides the tab strip on a downward scroll and shows it on an upward one. For example
        // dy=12 gives showTab(false) and dy=-5 gives showTab(true). When scrolling stops at the
        // top, where the first visible position is 0, or -1 for an empty list, the strip is shown
        // again.
        bookListV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                    if (firstVisibleItem <= 0) {
                        categoryListLayout.showTab(true);

                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                categoryListLayout.showTab(dy <= 0);
            }
        });
        bookListV.setAdapter(mAdapter);

        registerReceiver();

        initCategoryList();

        // Works from cached categories; if none are cached, it returns without starting the loader
        // until a category event arrives.
        refreshAfterGetCategoryDone();
    }

    /**
     * Pops the whole back stack, then replaces main_full_layout with a new AudioAlbumFragment
     * tagged by product id and added to the back stack. After the commit that entry is the only
     * one on the stack.
     */
    private void openAudioBook(String assignedCategoryId, String bookProductId) {

        android.util.Log.d("AudioBookFragment", "openAudioBook - 準備清空堆疊並建立全新頁面");

        FragmentManager fm = onFragmentAction.getSupportFragmentManager();

        // An exception from the pop is logged and swallowed; the replace below still runs.
        try {
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                android.util.Log.d("AudioBookFragment", "✅ 已成功清空所有舊的 Fragment 返回棧紀錄。");
            }
        } catch (Exception e) {
            android.util.Log.e("AudioBookFragment", "清空返回棧時發生異常: " + e.getMessage());
        }
        // A null or empty category falls back to the tab selected in this fragment.
        String targetCategory = (assignedCategoryId != null && !assignedCategoryId.isEmpty())
                ? assignedCategoryId
                : mCurrentSelectedCategory;

        String uniqueFragmentTag = "AudioAlbum_" + bookProductId;

        AudioAlbumFragment freshInstance = AudioAlbumFragment.getInstance(mPackageId, targetCategory, bookProductId);
        fm.beginTransaction()
                .replace(R.id.main_full_layout, freshInstance, uniqueFragmentTag)
                .addToBackStack(null)
                .commit();


        android.util.Log.d("AudioBookFragment", "全新 AudioAlbumFragment 已成為畫面的唯一主頁面，Tag: " + uniqueFragmentTag);
    }

    /**
     * Wires the tab strip: tab clicks switch the category, and dragging the strip shows the shadow
     * image.
     */
    private void initCategoryList() {
        categoryListLayout = rootView.findViewById(R.id.audio_book_category_list);
        categoryListLayout.setHasParentContainer(true);
        categoryListLayout.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {
            @Override
            public void onClickTab(String tabId) {

                listScrollToTop();
                if (!mCurrentSelectedCategory.equals(tabId)) {

                    mCurrentSelectedCategory = tabId;
                    UserPreferencesManager.getInstance().setAudioBookCategoryLastSelected(tabId);

                    stopRefreshing();

                    // The grid is hidden and the spinner shown until onLoadFinished reports rows
                    // for the new category.
                    showEmptyView();
                    bookListV.setVisibility(View.GONE);

                    ga_category = getString(R.string.category_audiobook_category);
                    ga_action = getString(R.string.action_click);
                    ga_label = tabId;
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

                    if ( getActivity() != null ) {
                        // Activity.runOnUiThread runs the block at once when called on the UI
                        // thread. The restart comes first so the loader re-queries with the new
                        // mCurrentSelectedCategory; fetched rows arrive later through
                        // onGetListDataDone, which restarts it again.
                        requireActivity().runOnUiThread(() -> {
                            restartAudioBookLoader();
                            getAudioBookList(true);
                        });
                    }
                }
            }

            @Override
            public void onTabScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onTabScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The shadow shows while the strip is being dragged or is settling and hides once
                // it is idle.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        imgCategoryShadow.setVisibility(View.GONE);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        imgCategoryShadow.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onViewPagerPageSelected(String tabId, String title, int position) {

            }

            @Override
            public void onViewPagerPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onViewPagerPageScrollStateChanged(int state) {

            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(final AbsListView v, final int scrollState) {
            }
        });
    }

    /**
     * Clears and refills the stored tabs. The layout is updated only once initCategoryList has
     * assigned it; otherwise only the copy is kept.
     */
    public void refreshTabView(final List<BookShelfTabItem> categoryList, String currentCategoryId) {
        mCategoryList.clear();
        mCategoryList.addAll(categoryList);
        if ( categoryListLayout != null ) {
            categoryListLayout.setCategoryListData(mCategoryList, currentCategoryId);
        }
    }

    /**
     * Posted to the view so it runs after the current frame, and dropped if the fragment is no
     * longer added by then. initLoader keeps an existing loader with this id, so calling it again
     * does not re-query.
     */
    private void startAudioBookLoader() {
        if (getView() != null) {
            getView().post(() -> {
                if ( isAdded() ) {
                    LoaderManager.getInstance(AudioBookFragment.this).initLoader(LOADER_ID_GET_AUDIO_BOOK, null, AudioBookFragment.this);
                }
            });
        }
    }

    /**
     * restartLoader discards any existing loader and builds a new one through onCreateLoader, so
     * it picks up the current package and category.
     */
    private void restartAudioBookLoader() {
        if (getView() != null) {
            getView().post(() -> {
                if ( isAdded() ) {
                    LoaderManager.getInstance(AudioBookFragment.this).restartLoader(LOADER_ID_GET_AUDIO_BOOK, null, AudioBookFragment.this);
                }
            });
        }
    }

    /**
     * Package id and category are read when the loader is created, so they must be set before any
     * restart that should use them.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_ID_GET_AUDIO_BOOK: {
                final String sUserSerial = SystemManager.getInstance().getCurrentUser();
                
                loader = BookShelfLogic.getInstance().getAudioBookListLoader(sUserSerial, mPackageId, mCurrentSelectedCategory);
                break;
            }
            default:
                break;
        }
        return loader;
    }

    /**
     * Updates visibility from the row count, then rebuilds the book list from the cursor. For a
     * null cursor or zero rows it shows the loading state and an empty adapter.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor data) {
        stopRefreshing();
        
       
        if ( bookListV != null ) {
            if ( data != null && data.getCount() > 0 ) {
                hideEmptyView();
                bookListV.setVisibility(View.VISIBLE);
            } else {
                showEmptyView();
                bookListV.setVisibility(View.GONE);
            }
        }

        // The same list instance is cleared and refilled on every result and then handed to the
        // adapter. getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
        mAudioBookList.clear();
        if (data != null && !data.isClosed()) {
            if (data.moveToFirst()) {
               
                do {
                    AudioBook book = new AudioBook(
                            data.getString(data.getColumnIndexOrThrow("uniqueId2")),
                            data.getString(data.getColumnIndexOrThrow("categoryId")),
                            data.getString(data.getColumnIndexOrThrow("product_id")),
                            data.getString(data.getColumnIndexOrThrow("product_name")),
                            data.getString(data.getColumnIndexOrThrow("cover_path")));
                    mAudioBookList.add(book);
                    
                } while (data.moveToNext());
            }
        }
        
     
        // 將資料交給 Adapter 更新
        mAdapter.setData(mAudioBookList);

        // When isAllCallbackRemoved is set, the loader is destroyed after this result, so no
        // further results are delivered.
        if (this.isAllCallbackRemoved) {
            LoaderManager.getInstance(AudioBookFragment.this).destroyLoader(LOADER_ID_GET_AUDIO_BOOK);
        }

    }

    /**
     * Empties the adapter so it keeps no rows once the cursor is released.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        mAdapter.setData(new ArrayList<>());
    }

    /**
     * Listens for the list-fetch status and for the swipe-refresh start action.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(RequestType.GET_AUDIO_BOOKLIST_V5.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetBookList, filter);
        IntentFilter filter2 = new IntentFilter("action_swipe_refresh_start");
        CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, filter2);
    }

    private void unRegisterReceiver() {
        CommunicationsManager.getInstance().unRegisterReceiver(rGetBookList);
        CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
    }

    /**
     * Both are set in findView; the click listener for imgCategoryAll is added in onStart and
     * removed in onStop.
     */
    private ImageView imgCategoryAll;
    private ImageView imgCategoryShadow;


    private AudioPlayerMiniBarView minibar;
    /**
     * The lambda reads mPackageId when it is invoked, so the event carries the package id current
     * at tap time.
     */
    private final AudioPlayerMiniBarView.MiniPlayerBarEventListener mMiniPlayerListener = 
            () -> BusProvider.getInstance().post(new NotifyShowAudioPlayerEvent(mPackageId));

    /**
     * Opens the activity's full category list and passes it the stored tabs and the current
     * selection.
     */
    @Override
    public void onClick(View view) {
        if ( view.getId() == R.id.audio_book_img_category_all ) {
            if ( getActivity() != null && getActivity() instanceof MainActivityV5 ) {
                ((MainActivityV5) getActivity()).showShelfCategoryList();

                ((MainActivityV5) getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, mCategoryList, mCurrentSelectedCategory);
            }
        }
    }

    /**
     * Posted so it runs on the view's queue; the rotation animation repeats until
     * hideShelfLoadingView clears it.
     */
    private void showShelfLoadingView() {
        if ( shelfLoadingView != null ) {
            shelfLoadingView.post(() -> {
                shelfLoadingView.setVisibility(View.VISIBLE);
                final Animation aniRotate = AnimationUtils.loadAnimation(HBApplication.getAppContext(), R.anim.rotate_infinite);
                shelfLoadingView.startAnimation(aniRotate);
            });
        }
    }
    
    private void hideShelfLoadingView() {
        if ( shelfLoadingView != null ) {
            shelfLoadingView.post(() -> {
                shelfLoadingView.setVisibility(View.GONE);
                shelfLoadingView.clearAnimation();
            });
        }
    }

    /**
     * The spinner is posted from inside the empty view's post, so it appears right after the empty
     * view becomes visible.
     */
    private void showEmptyView() {
        if ( emptyView != null ) {
            emptyView.post(() -> {
                emptyView.setVisibility(View.VISIBLE);
                showShelfLoadingView();
            });
        }
    }

    private void hideEmptyView() {
        if ( emptyView != null ) {
            emptyView.post(() -> {
                emptyView.setVisibility(View.GONE);
                hideShelfLoadingView();
            });
        }
    }

    /**
     * Also shows the tab strip, which the grid scroll listener may have hidden.
     */
    public void listScrollToTop() {
        if (bookListV != null) {
            bookListV.post(() -> {
                categoryListLayout.showTab(true);
                bookListV.smoothScrollToPosition(0);
            });
        }
    }

    /**
     * Chooses which tab to select, then updates the tabs, saves the choice, fetches and starts the
     * loader. For tabs "3" and "7", a stored "7" stays selected, while a stored "9" or "-1" falls
     * back to "3".
     */
    private void refreshAfterGetCategoryDone() {
        List<BookShelfTabItem> categoryList = BookShelfLogic.getInstance().getAudioBookCategories(mPackageId);
        if (categoryList.isEmpty()) {
            return;
        }
        boolean isReset = true;
        for ( final BookShelfTabItem tab : categoryList ) {
            // The match uses equals, so the stored id must be a tab's typeId. A stored id
            // containing "-1" counts as no real choice and leaves isReset true.
            if ( this.mCurrentSelectedCategory.equals( tab.typeId ) ) {
                if ( this.mCurrentSelectedCategory.contains("-1") ) {
                    break;
                }
                isReset = false;
                break;
            }
        }
        if ( isReset ) {
            BookShelfTabItem tab = categoryList.get(0);
            this.mCurrentSelectedCategory = tab.getTypeId();
        }
        refreshTabView(categoryList, mCurrentSelectedCategory);

        UserPreferencesManager.getInstance().setAudioBookCategoryLastSelected(mCurrentSelectedCategory);

        getAudioBookList(true);

        startAudioBookLoader();
    }

    /**
     * The UI work is posted with runOnUiThread; only SUCCESS updates the package id and rebuilds
     * the tabs and list.
     */
    public void onGetCategoryDone(RequestEventGetAudioPkgCategory event) {
        requireActivity().runOnUiThread(() -> {
            if (event.type == RequestEventGetAudioPkgCategory.EventType.SUCCESS) {
                mPackageId = event.packageId;

                refreshAfterGetCategoryDone();
            }
        });
    }

    /**
     * A successful fetch restarts the loader so the grid re-reads the stored rows.
     */
    public void onGetListDataDone(RequestEventGetAudioBookList event) {

        if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            requireActivity().runOnUiThread(this::restartAudioBookLoader);
        }
    }

    /**
     * Both add and delete restart the loader, and only while the fragment is attached.
     */
    public void onNotifyEventAddOrDeleteFollowAudioBook( NotifyEventAddOrDeleteFollowAudioBook event) {
        if ((event.type == NotifyEventAddOrDeleteFollowAudioBook.EventType.ADD
                || event.type == NotifyEventAddOrDeleteFollowAudioBook.EventType.DELETE)
                && getActivity() != null && isAdded()) {
            requireActivity().runOnUiThread(this::restartAudioBookLoader);
        }
    }

    /**
     * The refresh indicator is set through a static method on the activity class.
     */
    private void stopRefreshing() {
        MainActivityV5.setRefreshing( false );
    }

    /**
     * Limits fetching to once every two minutes, which is 120000 ms, per user and category. If the
     * last fetch was 90000 ms ago, no request is sent and only the refresh stops; at 130000 ms a
     * request is sent. The time is saved as soon as the request is issued, whatever its outcome.
     */
    private void getAudioBookList(boolean isNeedRefresh) {

        final String sUserSerial = SystemManager.getInstance().getCurrentUser();
        final long lastGetTime = UserPreferencesManager.getInstance().getPrefLastTimeGetAudio(sUserSerial,
                mCurrentSelectedCategory);
        final long now = System.currentTimeMillis();
        final long key_nDeltaMin = 2;
        if ((now - lastGetTime) > (key_nDeltaMin * 60 * 1000) ) {
            SyncDataLogic.getInstance().getAudioBookListV5(mCurrentSelectedCategory, this.mPackageId, isNeedRefresh);

            UserPreferencesManager.getInstance().setPrefLastTimeGetAudio(sUserSerial, mCurrentSelectedCategory, now);

        } else {
            stopRefreshing();
        }

    }

    /**
     * Does nothing unless both ids are non-empty and an activity is attached.
     */
    private void navigateToAudioAlbum(String categoryId, String audioAlbumId) {

        if (TextUtils.isEmpty(categoryId) || TextUtils.isEmpty(audioAlbumId) || getActivity() == null) {
            return;
        }

        requireActivity().runOnUiThread(() -> {

            openAudioBook(categoryId, audioAlbumId);

        });
    }

    /**
     * The last state asked for, starting as hidden; setMiniBarShown acts only when this changes.
     */
    private boolean isMiniBarCurrentlyShown = false;
    /**
     * Uses up the resume request only when the mini bar exists; otherwise the request stays
     * pending for a later event.
     */
    private void tryTriggerAutoResume() {
        if (audioViewModel == null || !audioViewModel.hasPendingResumeRequest()) {
            return;
        }


        if (minibar == null) {
            android.util.Log.w("AudioBookFragment", "嘗試恢復播放失敗：當前畫面的 MiniBar 元件尚未加載或不存在。");
            return;
        }
        minibar.resumePlayback();
        audioViewModel.clearResumeRequest();
        android.util.Log.d("AudioBookFragment", "成功消費預約標記，已自動恢復有聲書播放。");
    }

    /**
     * The flag changes at once while the animation is posted. Hiding sets GONE only when the
     * slide-out ends, and the post is dropped if the fragment has lost its context.
     */
    private void setMiniBarShown(final boolean isPlayerStart ) {
        if ( minibar != null && this.isMiniBarCurrentlyShown != isPlayerStart) {
            this.isMiniBarCurrentlyShown = isPlayerStart;
            minibar.post(() -> {
                if (getContext() == null) {
                    return;
                }
                if (isPlayerStart) {

                    minibar.setVisibility(View.VISIBLE);
                    final Animation aniBottomIn = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_in);
                    minibar.startAnimation(aniBottomIn);
                } else {
                    final Animation aniBottomOut = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_out);
                    aniBottomOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            minibar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    minibar.startAnimation(aniBottomOut);
                }
            });
        }
    }

}
