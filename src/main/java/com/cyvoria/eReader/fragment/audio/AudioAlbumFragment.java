/*
 * Shows one audiobook album: a header with cover, title and follow button over a two-page pager
 * holding a track list and an introduction, plus a mini player bar that is visible while the
 * player runs. Album data is read first from the local database on a single background thread. It
 * is also fetched over the network when the database has no tracks or the last fetch is more than
 * ten minutes old, and that answer comes back on the Otto bus and is fed through refresh. The
 * static mCurrentAudioInfo is shared between the parent and its pages: refresh sets it and each
 * page reads it when its view is created, so a page built after the data arrived still shows it.
 * Follow requests return a ticket, and broadcast receivers registered between onStart and onStop
 * act only on replies carrying that ticket. Tapping a track either moves within the player's
 * current queue or builds a new queue from this album's tracks.
 */
package com.cyvoria.eReader.fragment.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.TrackListAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAlbumPageResumeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioPlayerEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.NotifyEventAddOrDeleteFollowAudioBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.view.AudioPlayerMiniBarView;
import com.cyvoria.eReader.viewmodel.AudioFlowViewModel;
import com.dueeeke.tablayout.SlidingTabLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioAlbumFragment extends BaseFragment implements View.OnClickListener, AudioPlayerMiniBarView.MiniPlayerBarEventListener {
    /**
     * Bus subscriber kept apart from the fragment; each method only forwards its event to the
     * fragment's public method of the same purpose. It is registered in onResume and unregistered
     * in onPause, so this screen gets none of these events while paused.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookInfo event) {
            AudioAlbumFragment.this.onGetListDataDone(event);
        }

        @Subscribe
        public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
            AudioAlbumFragment.this.onNotifyAudioPlayerIndexChangedEvent(event);
        }

        @Subscribe
        public void onNotifyAlbumPageResumeEvent(NotifyAlbumPageResumeEvent event) {
            AudioAlbumFragment.this.onNotifyAlbumPageResumeEvent(event);
        }

        @Subscribe
        public void onRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory event) {
            AudioAlbumFragment.this.onRequestEventGetAudioPkgCategory(event);
        }
    };
    /**
     * Page order is fixed: index 0 is the track list and index 1 the introduction. MyPagerAdapter
     * titles and the cast in onNotifyAudioPlayerIndexChangedEvent both rely on this order.
     */
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    protected MainActivityV5 onFragmentAction;
    /**
     * Static, so it is shared with the nested page classes and outlives this instance;
     * onViewCreated clears it and refresh sets it.
     */
    public static AudioInfo mCurrentAudioInfo;
    /**
     * Lets onPause call unregister only after a matching register in onResume.
     */
    private boolean isOttoRegistered = false;
    /**
     * Posts package-category work to the main thread; onDetach removes anything still queued.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * mPackageId may be empty when the album is opened without a package;
     * onRequestEventGetAudioPkgCategory then fills it from the bus answer.
     */
    private String mPackageId, mCategoryId, mProductId;
    String ga_category = "", ga_action = "";
    private ImageView mIvBackBtn, mIvSubscribeBtn;
    private ImageView mCoverIv;
    private TextView mProductNameTv;
    private AudioPlayerMiniBarView minibar;
    /**
     * Follow key built by joining current user, package id and product id with no separator, e.g.
     * user "u1", package "p2" and product "a3" give "u1p2a3". It is rebuilt when an empty package
     * is filled in.
     */
    private String mUniqueId2;
    /**
     * Tickets come back through the buyOrJoinOrSubscribe callbacks in onClick; the receivers
     * compare them with the broadcast's "ticket" extra and ignore any reply that does not match.
     * Both start at 0.
     */
    private long deleteTicket;
    private long orderTicket;
    /**
     * One worker thread, so database reads and follow checks run off the main thread in the order
     * they were queued; onDestroy shuts it down.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // 取消訂閱結果
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws if the broadcast has no extras; the outcome is read as a
            // Serializable under "event".
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) Objects.requireNonNull(intent.getExtras()).getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            // On SUCCEED for this fragment's own unfollow request, the button is redrawn, a toast
            // is shown when hosted by MainActivityV5, and a DELETE event carrying mUniqueId2 is
            // posted so other screens can drop the album. Any other outcome is ignored.
            if (deleteTicket == ticket) {
                switch (Objects.requireNonNull(event)) {
                    case SUCCEED: {
                        checkIsSubscribe();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                        BusProvider.getInstance().post(new NotifyEventAddOrDeleteFollowAudioBook(
                                NotifyEventAddOrDeleteFollowAudioBook.EventType.DELETE, mUniqueId2));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    // 訂閱結果
    private final BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same extras layout as the unfollow reply: the outcome under "event" and the request
            // ticket under "ticket".
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) Objects.requireNonNull(intent.getExtras()).getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            // Mirrors deleteReceiver for a follow request: on SUCCEED it redraws the button, shows
            // the follow toast and posts an ADD event with mUniqueId2.
            if (orderTicket == ticket) {
                switch (Objects.requireNonNull(event)) {
                    case SUCCEED: {
                        checkIsSubscribe();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                        BusProvider.getInstance().post(new NotifyEventAddOrDeleteFollowAudioBook(
                                NotifyEventAddOrDeleteFollowAudioBook.EventType.ADD, mUniqueId2));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Stores the three ids under "PackageId", "Category" and "ProductId", which onCreate reads
     * back. Bundle.getString with a default returns that default for a null value, so a null
     * packageId falls back to the default package, while an empty string is kept as empty.
     */
    public static AudioAlbumFragment getInstance(String packageId, String categoryId, String productId) {
        AudioAlbumFragment instance = new AudioAlbumFragment();
        Bundle data = new Bundle();
        data.putString("PackageId", packageId);
        data.putString("Category", categoryId);
        data.putString("ProductId", productId);
        instance.setArguments(data);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String defaultPackageId = "";
        // The shelf's default package is the fallback when no package argument was given; it stays
        // empty if the shelf has none.
        ShePair<String, Long> pair = BookShelfLogic.getInstance().getDefaultPackage();
        if (pair != null) {
            defaultPackageId = pair.first;
        }

        Bundle data = getArguments();
        if (data != null) {
            mPackageId = data.getString("PackageId", defaultPackageId);
            mCategoryId = data.getString("Category", "");
            mProductId = data.getString("ProductId", "");

            // getInstance does not put "ga_category", so unless a caller adds it this stays empty
            // and onViewCreated builds a category from string resources.
            ga_category = data.getString("ga_category", "");
            // Same concatenation that checkIsSubscribe uses, so the click handler and the
            // receivers use the same key as the button check.
            mUniqueId2 = SystemManager.getInstance().getCurrentUser()
                    + mPackageId
                    + mProductId
            ;
        } else {
            mPackageId = defaultPackageId;
        }
    }

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();

        // Each filter matches the action named by its request type. Registering in onStart and
        // removing in onStop means a reply that arrives while the screen is stopped is not seen
        // here.
        IntentFilter deleteIntentFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteIntentFilter);

        IntentFilter orderIntentFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderIntentFilter);
    }

    @CallSuper
    @Override
    public void onStop() {
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);

        super.onStop();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be MainActivityV5; the fragment registers itself so the activity can reach
        // it, and onDetach clears that link.
        if (context instanceof MainActivityV5) {
            onFragmentAction = (MainActivityV5) context;
            onFragmentAction.setAudioAlbumFragment(this);
        } else {
            throw new ClassCastException(context + " must implement MainActivityV5");
        }
    }

    @CallSuper
    @Override
    public void onDetach() {
        if (onFragmentAction != null) onFragmentAction.setAudioAlbumFragment(null);

        // Drops pending main-thread posts, such as a queued package-category update, so they do
        // not run after detach.
        mHandler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdown lets tasks already queued finish but takes no new ones; those tasks check
        // isAdded before touching views.
        if (mExecutor != null && !mExecutor.isShutdown())
            mExecutor.shutdown();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("AudioAlbumFragment", "onCreateView");

        // Tablets get their own layout; both must provide the ids looked up in onViewCreated.
        int layoutId = SystemManager.getInstance().isPad() ? R.layout.fragment_audio_album_pad : R.layout.fragment_audio_album;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Turns off the activity's refresh while this album is on screen.
        if (requireActivity() instanceof MainActivityV5) {
            MainActivityV5.setRefreshEnable(false);
        }

        // Bound to the view's lifecycle, so the callback is removed with the view; back pops this
        // fragment's parent manager only while it is still added.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (AudioAlbumFragment.this.isAdded())
                    getParentFragmentManager().popBackStack();
            }
        });

        // With no incoming category, analytics use the album and track labels joined by "_" with a
        // click action; an incoming category is kept and paired with an open action.
        if (TextUtils.isEmpty(ga_category)) {
            ga_category = getString(R.string.category_audiobook_album) + "_" + getString(R.string.label_audiobook_track);
            ga_action = getString(R.string.action_click);
        } else {
            ga_action = getString(R.string.action_open);
        }

        // 面板被 Touch 拦截
        RelativeLayout mainContainer = view.findViewById(R.id.mainContainer);
        if (mainContainer != null) {
            // Consuming every touch keeps taps from reaching views stacked beneath this screen.
            mainContainer.setOnTouchListener((v, event) -> true);
        }

        // The shared album info may still hold another album, so it is cleared until this album
        // refreshes.
        mCurrentAudioInfo = null;

        // On recreation mFragments starts empty, since it is a fresh instance and not restored, so
        // it is refilled from the pages the child fragment manager restored.
        if (savedInstanceState == null) {
            // A fresh start builds both pages with the parent's current ids and analytics
            // category.
            mFragments.clear();
            mFragments.add(TrackListFragment.getInstance(this.mPackageId, this.mProductId, this.mCategoryId, this.ga_category));
            mFragments.add(IntroductionFragment.getInstance()
            );
        } else {
            // After recreation, pages restored by the child manager are matched by type and
            // reused, and any missing one is made anew, so the adapter and the parent's casts see
            // the restored instances.
            Fragment track = null, intro = null;
            for (Fragment f : getChildFragmentManager().getFragments()) {
                if (f instanceof TrackListFragment) track = f;
                else if (f instanceof IntroductionFragment) intro = f;
            }
            mFragments.clear();
            mFragments.add(track != null ? track : TrackListFragment.getInstance(this.mPackageId, this.mProductId, this.mCategoryId, this.ga_category));
            mFragments.add(intro != null ? intro : IntroductionFragment.getInstance());
        }

        mIvBackBtn = view.findViewById(R.id.iv_back_btn);
        mIvSubscribeBtn = view.findViewById(R.id.iv_subscribe_btn);
        ViewPager vp = view.findViewById(R.id.vp);
        SlidingTabLayout tl = view.findViewById(R.id.tl);
        mCoverIv = view.findViewById(R.id.iv_cover);
        mProductNameTv = view.findViewById(R.id.tv_product_name);
        minibar = view.findViewById(R.id.minibar);

        // The adapter serves pages straight from mFragments, so it must be set after the list is
        // filled.
        vp.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
        tl.setViewPager(vp);
        setupListener(true);

        // Both calls queue work on the same single thread, so the follow check runs before the
        // album load.
        checkIsSubscribe();
        loadAudioBasicInfo(mCategoryId, mProductId);

        // 監聽播放器運作狀態
        AudioFlowViewModel viewModel = new ViewModelProvider(requireActivity()).get(AudioFlowViewModel.class);
        viewModel.getIsPlayerRunning().observe(getViewLifecycleOwner(), isRunning -> {
            if (isRunning != null) {
                minibar.setVisibility(isRunning ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Runs on the worker thread. With no database tracks it goes straight to a network fetch. With
     * tracks it shows them, then fetches only if the last fetch was more than ten minutes ago.
     * Example: a fetch 9 minutes ago gives 540000 ms, which is not over 600000, so it returns; 11
     * minutes gives 660000 and it fetches.
     */
    private void loadAudioBasicInfo(String catId, String productId) {
        mExecutor.execute(() -> {
            AudioInfo audioInfo = BookDBManager.getInst().getAudioBookBasicInfoData(
                    SystemManager.getInstance().getCurrentUser(), mPackageId, catId, productId
            );

            if (audioInfo == null || audioInfo.trackInfos.isEmpty()) {
                Log.d("AudioAlbumFragment", "loadAudioBasicInfo: audioInfo is null or empty");
            } else {
                // isAdded is read off the main thread here, and refresh checks again on the UI
                // thread.
                final Activity activity = getActivity();
                if (isAdded() && activity != null) {
                    activity.runOnUiThread(() -> refresh(audioInfo));
                }

                // The part judge whether or not to call SyncDataLogic.getInstance().getAudioInfoV5()
                long lastApiCallMillis = UserPreferencesManager.getInstance().getPrefLastTimeGetAudioInfo(productId, mPackageId, catId);
                long diffMillis = System.currentTimeMillis() - lastApiCallMillis;

                if (diffMillis <= 10 * 60 * 1000) return; // do not need call getAudioInfoV5()

                Log.d("AudioAlbumFragment", "loadAudioBasicInfo: DB has data but cache expired (>10min)" +
                        ", fetching getAudioInfoV5"
                );
            }

            // The time is recorded before the request goes out, so opening the album again with
            // database tracks inside ten minutes skips the fetch.
            UserPreferencesManager.getInstance().setPrefLastTimeGetAudioInfo(productId, mPackageId, catId);
            // The answer arrives as RequestEventGetAudioBookInfo and is handled by
            // onGetListDataDone.
            SyncDataLogic.getInstance().getAudioInfoV5(productId, mPackageId, catId);
        });
    }

    /**
     * Called from the worker through runOnUiThread and from the bus handler. It updates the shared
     * album and this fragment's ids first, then posts the view work to the UI thread.
     */
    private void refresh(AudioInfo audioInfo) {
        Log.d("AudioAlbumFragment", "refresh, audioInfo.product_name = " + audioInfo.product_name);

        // Does nothing once the fragment is detached.
        if (!isAdded() || getContext() == null) return;

        mCurrentAudioInfo = audioInfo;
        // Category and product ids are taken from the data, so later follow keys and fetch
        // timestamps use the album's own ids.
        mCategoryId = audioInfo.cat_id;
        mProductId = audioInfo.product_id;

        final Activity activity = getActivity();
        if (activity != null) {
            // Checks attachment again because the posted block may run after the fragment has
            // gone.
            activity.runOnUiThread(() -> {
                if (isAdded() && getContext() != null) {
                    if (mCoverIv != null) {
                        // Glide is tied to this fragment's lifecycle; the cover is decoded at
                        // 1120x1704, fit inside the view, with the default audiobook image on
                        // error.
                        Glide.with(this)
                                .load(audioInfo.cover_path) // 傳送 album 主封面
                                .override(1120, 1704)
                                .fitCenter()
                                .error(R.drawable.def_audiobook)
                                .into(mCoverIv);
                    }

                    // 標題單純只是文字，直接給值！
                    if (mProductNameTv != null) {
                        mProductNameTv.setText(audioInfo.product_name);
                    }

                    // A page whose view does not exist yet returns from its own refresh; it then
                    // reads mCurrentAudioInfo in its onViewCreated instead.
                    for (Fragment fragment : mFragments) {
                        if (fragment instanceof TrackListFragment) {
                            ((TrackListFragment) fragment).refresh(audioInfo);
                        } else if (fragment instanceof IntroductionFragment) {
                            ((IntroductionFragment) fragment).refresh(audioInfo.desc);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns early when not attached. The key is rebuilt from the current fields at call time,
     * the order check runs on the worker thread, and one of four icons is chosen: followed or not,
     * each in an e-paper variant when that mode is on.
     */
    private void checkIsSubscribe() {
        if (!isAdded() || getContext() == null) return;

        UserPreferencesManager instance = UserPreferencesManager.getInstance();
        String uniqueId2 = SystemManager.getInstance().getCurrentUser() + mPackageId + mProductId;
        mExecutor.execute(() -> {
            boolean isSubscribe = BookLogic.getInstance().checkBooOrder("1", uniqueId2);

            int resourceId;
            if (isSubscribe) {
                resourceId = instance.getPrefEPaperMode() ? R.drawable.icon_favor_e : R.drawable.icon_favor; // 已訂閱
            } else {
                resourceId = instance.getPrefEPaperMode() ? R.drawable.icon_unfavor_e : R.drawable.icon_unfavor; // 未訂閱
            }

            // The icon is set on the UI thread and only if the fragment is still added and the
            // button exists.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (isAdded() && mIvSubscribeBtn != null) {
                        mIvSubscribeBtn.setImageResource(resourceId);
                    }
                });
            }
        });
    }

    /**
     * Pass true to attach the click and mini bar listeners, false to remove them; onDestroyView
     * uses false.
     */
    private void setupListener(boolean enable) {
        mIvBackBtn.setOnClickListener(enable ? this : null);
        minibar.setListener(enable ? this : null);
        mIvSubscribeBtn.setOnClickListener(enable ? this : null);
    }

    @Override
    public void onClick(View v) {
        // The header button pops the activity's top-level back stack, while the system back
        // callback pops the parent manager.
        if (v.getId() == R.id.iv_back_btn) {
            requireActivity().getSupportFragmentManager().popBackStack();
        } else if (v.getId() == R.id.iv_subscribe_btn) {
            // Logged-in experience accounts may not follow: they get a toast and nothing is sent.
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                Activity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }

            String uid = SystemManager.getInstance().getCurrentUser();
            // Unlike checkIsSubscribe, this order check runs on the main thread. Its result picks
            // the direction: a followed album is unfollowed and an unfollowed one followed.
            boolean isSubscribe = BookLogic.getInstance().checkBooOrder("1", mUniqueId2);

            // The logged action name is chosen from the state before the toggle.
            BookLogManager.getInstance().saveLogNewHomeFollowEvent(
                    "聽書",
                    isSubscribe ? "remove_follow_audio" : "add_follow_audio",
                    mProductId
            );

            UserPreferencesManager preferencesManager = UserPreferencesManager.getInstance();
            UserPreferencesManager.MissionToken missionAuthToken = preferencesManager.getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

            // With no stored mission token nothing is sent and no message is shown.
            if (missionAuthToken != null) {
                OrderBookNotificationParam param = new OrderBookNotificationParam(
                        missionAuthToken.getX_CSRF_TOKEN(),
                        missionAuthToken.getX_AUTH_TOKEN(),
                        "1",
                        mUniqueId2,
                        mProductId, mPackageId, uid, ""
                );

                // The two calls differ only in the fourth boolean. The ticket each returns is
                // stored in the field its receiver checks.
                if (isSubscribe) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, 0, ticket -> {
                        this.deleteTicket = ticket;
                    });
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, 0, ticket -> {
                        this.orderTicket = ticket;
                    });
                }
            }

        }
    }

    @Override
    public void notifyShowAudioPlayer() {
        // The mini bar's request to open the full player is posted with this album's package.
        BusProvider.getInstance().post(new NotifyShowAudioPlayerEvent(mPackageId));
    }

    // region Otto 订阅
    @Override
    public void onResume() {
        super.onResume();
        // Otto 訂閱
        BusProvider.getInstance().register(mEventBusHandler);
        // Set right after register so onPause knows it has something to unregister.
        isOttoRegistered = true;
        // An album opened without a package asks for the package category, whose answer may have
        // come before this registration.
        if (TextUtils.isEmpty(mPackageId)) SyncDataLogic.getInstance().getAudioPkgCategoryV5(false);
    }

    @Override
    @CallSuper
    public void onPause() {
        // Paired with the register in onResume; the flag is reset so a second pause without a
        // resume does not unregister again.
        super.onPause();
        // Otto 取消訂閱
        if (isOttoRegistered)
            BusProvider.getInstance().unregister(mEventBusHandler);
        isOttoRegistered = false;
    }

    @Override
    public void onDestroyView() {
        // Listeners are dropped before the views are released.
        this.setupListener(false);
        super.onDestroyView();
    }
    // endregion

    // region Otto Event 事件
    public void onGetListDataDone(RequestEventGetAudioBookInfo event) {
        // Only SUCCESS answers are used. The remote data is converted with fromRemote, and a null
        // result or one with no tracks is ignored.
        if (event.type == RequestEventGetAudioBookInfo.EventType.SUCCESS) {
            Log.d("AudioAlbumFragment", "onGetListDataDone: ");

            // 記錄 V5 呼叫時間
            AudioInfo info = AudioInfo.fromRemote(event.audioInfo);
            if (info != null && !info.trackInfos.isEmpty()) {
                // The fetch time is stored under this fragment's current ids, the same keys
                // loadAudioBasicInfo compares against.
                UserPreferencesManager.getInstance().setPrefLastTimeGetAudioInfo(mProductId, mPackageId, mCategoryId);
                refresh(info);
            }
        }
    }

    public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
        // Acts only while resumed, and marks the new playing row on the UI thread through the
        // track list at index 0.
        if (getActivity() != null && this.isResumed()) {
            getActivity().runOnUiThread(() -> {
                TrackListFragment trackListFragment = (TrackListFragment) mFragments.get(0);
                trackListFragment.updateStatus(event.newIndex);
            });
        }
    }

    public void onNotifyAlbumPageResumeEvent(NotifyAlbumPageResumeEvent event) {
        if (getActivity() != null && this.isResumed()) {
        }
    }

    // 取得pkg_id Done
    public void onRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory event) {
        // Only SUCCESS answers act; the work is posted to the main-thread handler, so onDetach can
        // still cancel it.
        if (event.type == RequestEventGetAudioPkgCategory.EventType.SUCCESS) {
            // On the main thread, an album without a package takes the answer's, keys its
            // subscription on it and loads its info and tracks. The track list takes it on refresh.
            mHandler.post(() -> {
                if (TextUtils.isEmpty(mPackageId)) {
                    mPackageId = event.packageId;
                    mUniqueId2 = SystemManager.getInstance().getCurrentUser() + mPackageId + mProductId;
                    checkIsSubscribe();
                    loadAudioBasicInfo(mCategoryId, mProductId);
                }
                // The track list request is sent on every success, whether or not the package was
                // already set.
                SyncDataLogic.getInstance().getAudioBookListV5(mCategoryId, mPackageId, true);
            });
        }
    }

    // endregion

    /**
     * 播放清單與簡介的 ViewPager
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles follow the order of mFragments: the play list first, then the introduction.
         */
        private final String[] mTitles = new String[]{"播放清單", "簡介"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Always 2 after onViewCreated, since both branches there add exactly two pages.
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

    }

    /**
     * 播放清单
     */
    public static class TrackListFragment extends BaseFragment implements TrackListAdapter.OnItemClickListener {
        /**
         * Only the parent's fields are set through this reference; the parent's onAttach
         * guarantees the host type.
         */
        protected MainActivityV5 onFragmentAction;
        private RecyclerView mTrackListRv;
        private ProgressBar mProgressBar;
        private TrackListAdapter mTrackListAdapter;
        /**
         * Carries tips and auto-play posts; onDestroyView clears it.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * Adapter position of the row marked as playing; -1 means none is marked.
         */
        private int mCurrentPlayingIndex = -1;
        /**
         * Starts from the arguments, then refresh replaces it with the parent's package, which may
         * have been filled in later.
         */
        private String mPackageId = "";
        private String mProductId = "";
        private String mCategoryId = "";
        private String ga_category = "";
        private AudioFlowViewModel audioViewModel;
        private boolean hasPendingVoiceIntent;

        /**
         * Uses "CategoryId" and "GaCategory" as keys, unlike the parent's "Category"; onCreate
         * reads these same names.
         */
        public static TrackListFragment getInstance(String packageId, String productId, String categoryId, String ga_category) {
            TrackListFragment instance = new TrackListFragment();
            Bundle data = new Bundle();
            data.putString("PackageId", packageId);
            data.putString("ProductId", productId);
            data.putString("CategoryId", categoryId);
            data.putString("GaCategory", ga_category);
            instance.setArguments(data);
            return instance;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle data = getArguments();
            if (data != null) {
                mPackageId = data.getString("PackageId", "");
                mProductId = data.getString("ProductId", "");
                mCategoryId = data.getString("CategoryId", "");
                ga_category = data.getString("GaCategory", "");
            }
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            // The host must be MainActivityV5; the reference is kept for tips and toasts and
            // cleared from the activity in onDetach.
            if (context instanceof MainActivityV5) {
                onFragmentAction = (MainActivityV5) context;
                onFragmentAction.setTrackListFragment(this);
            } else {
                throw new ClassCastException(context + " must be MainActivityV5");
            }
        }

        @CallSuper
        @Override
        public void onDetach() {
            // onFragmentAction cannot be null here, since onAttach throws for any other host.
            onFragmentAction.setTrackListFragment(null);
            super.onDetach();
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fr_track_list, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            mTrackListRv = view.findViewById(R.id.rv_track_list);
            mProgressBar = view.findViewById(R.id.pb_loading);
            // The spinner stays up until refresh hides it.
            if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);

            // One span in vertical orientation gives a single-column list.
            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
            mLayoutManager.setOrientation(RecyclerView.VERTICAL);
            mTrackListRv.setLayoutManager(mLayoutManager);

            RVItemDecoration mItemDecoration = new RVItemDecoration(getActivity());
            // The value goes straight into the drawable's pixel bounds, so the divider is 2 px
            // tall.
            mItemDecoration.setDividerHeight(2);

            mTrackListRv.addItemDecoration(mItemDecoration);

            // Starts with no tracks so the footer can be attached; refresh swaps in an adapter
            // with the album's tracks.
            mTrackListAdapter = new TrackListAdapter(null, this);
            mTrackListRv.setAdapter(mTrackListAdapter);

            // Footer View
            setFooterView(mTrackListRv);

            // The album tips show until they are marked as done; the post defers them until after
            // view creation and skips them if the fragment has gone.
            if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.AUDIO_BOOK_ALBUM)) {
                mHandler.post(() -> {
                    if (!isAdded() || getContext() == null) return;

                    if (onFragmentAction != null)
                        onFragmentAction.showOperationTips(OperationTipsFragment.TipsType.AUDIO_BOOK_ALBUM);
                });
            }

            // Covers data that reached the parent before this page's view existed.
            if (AudioAlbumFragment.mCurrentAudioInfo != null && !AudioAlbumFragment.mCurrentAudioInfo.trackInfos.isEmpty()) {
                // 父層已有資料時直接刷新
                requireActivity().runOnUiThread(() -> refresh(AudioAlbumFragment.mCurrentAudioInfo));
            }

            audioViewModel = new ViewModelProvider(requireActivity()).get(AudioFlowViewModel.class);
            // Each navigation event is consumed once through getContentIfNotHandled; a fresh one
            // triggers the auto-play check.
            audioViewModel.getNavigationEvent().observe(getViewLifecycleOwner(), event -> {
                if (event == null) return;

                AudioFlowViewModel.AudioNavigationEvent navEvent = event.getContentIfNotHandled();
                if (navEvent != null) {
                    hasPendingVoiceIntent = true; // 標記：使用者有語音意圖在排隊
                    checkAndTriggerAutoPlay();
                }
            });

            // 監聽播放器目前是否有正在運作
            audioViewModel.getIsPlayerRunning().observe(getViewLifecycleOwner(), isRunning -> {
                // When the player stops, only the mark on the playing row is cleared;
                // mCurrentPlayingIndex keeps its value for the next updateStatus.
                if (!isRunning) {
                    // 播放器停止時，重置目前播放項目的狀態
                    if (mCurrentPlayingIndex >= 0) {
                        mTrackListAdapter.setStatus(mCurrentPlayingIndex, false);
                    }
                }
            });
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Drops any queued auto-play or tips work so it cannot run against a released view.
            mHandler.removeCallbacksAndMessages(null);
        }

        /**
         * Returns early when detached or before the view exists. Each call builds a new adapter,
         * so the footer must be attached again and the playing mark is set again below.
         */
        private void refresh(AudioInfo audioInfo) {
            if (!isAdded() || getContext() == null || mTrackListRv == null) return;

            mCategoryId = audioInfo.cat_id;
            mProductId = audioInfo.product_id;
            // The album's package, which an album opened without one takes from the package answer.
            mPackageId = ((AudioAlbumFragment) requireParentFragment()).mPackageId;
            mTrackListAdapter = new TrackListAdapter(audioInfo.trackInfos, this);
            mTrackListRv.setAdapter(mTrackListAdapter);

            setFooterView(mTrackListRv);
            if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);

            // The new rows may let a pending voice request start playback now.
            checkAndTriggerAutoPlay();

            // 正在播放同一專輯時，標示目前播放的歌曲
            PlayerManager pManager = PlayerManager.getInstance();
            // The playing row is marked only when the player's current album is this product; the
            // player's window index is used as the adapter position.
            AudioInfo audio = MainActivityV5.getCurrentAudioInfo();
            if (audio != null && audio.product_id.equals(mProductId)) {
                int playingIndex = pManager.getCurrentWindowIndex();
                if (playingIndex >= 0) {
                    updateStatus(playingIndex);
                }
            }
        }

        // 將前一個播放項目取消標示，並標示新的播放項目
        private void updateStatus(int activeIndex) {
            // Negative indexes and a missing adapter are ignored. Example: with row 2 marked,
            // updateStatus(5) clears row 2, marks row 5 and stores 5.
            if (activeIndex >= 0 && mTrackListAdapter != null) {
                if (mCurrentPlayingIndex >= 0) {
                    mTrackListAdapter.setStatus(mCurrentPlayingIndex, false);
                }
                mTrackListAdapter.setStatus(activeIndex, true);
                mCurrentPlayingIndex = activeIndex;
            }
        }

        // 處理 AutoPlay 檢查的專屬方法
        public void checkAndTriggerAutoPlay() {
            // 有待處理的語音意圖且尚未自動播放過時，於主執行緒嘗試播放第一首
            if (audioViewModel != null && audioViewModel.hasPendingVoiceIntent() && !audioViewModel.isAutoPlayExecuted()) {
                // The check runs on the main thread after this pass, so it sees rows set by the
                // refresh that called it.
                mHandler.post(() -> {
                    // 確保 View 與資料已準備就緒
                    if (!isAdded() || getView() == null || mTrackListRv == null || mTrackListAdapter == null) return;

                    // 有 Header 時，第一首歌曲的位置為 1
                    int headerOrder = (mTrackListAdapter.getHeaderView() != null) ? 1 : 0;
                    // Needs at least one row past the header; e.g. with a header, position 1 is
                    // tapped only if there are 2 or more items. On failure the request stays
                    // pending, so a later refresh or event retries.
                    if (mTrackListAdapter.getItemCount() > headerOrder) {
                        mTrackListRv.scrollToPosition(headerOrder);
                        // Auto-play reuses the tap path, so it passes the same account and login
                        // checks.
                        onItemClick(headerOrder);
                        updateStatus(headerOrder);

                        // Marking the view model stops later refreshes or events from starting
                        // playback again.
                        markVoiceIntentAsHandled();
                    } else {
                        // Logs the current item count for diagnosis; nothing else happens.
                        Log.w("AutoPlay", "資料尚未準備好，無法執行 AutoPlay，當前 ItemCount: " + mTrackListAdapter.getItemCount());
                    }
                });
            }
        }

        // 標記語音意圖已處理，避免重複自動播放
        private void markVoiceIntentAsHandled() {
            // Both flags live in the activity-scoped view model, so other observers of it see that
            // the request was handled.
            if (audioViewModel != null) {
                audioViewModel.setPendingVoiceIntent(false);
                audioViewModel.setAutoPlayExecuted(true);
            }
        }

        /**
         * Inflated against the list without attaching; the current adapter takes it as its footer,
         * so this must run after each adapter swap.
         */
        private void setFooterView(RecyclerView view) {
            View footView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_track_list, view, false);

            // Applies to whichever adapter mTrackListAdapter points to at this moment.
            mTrackListAdapter.setFooterView(footView);
        }

        /**
         * Paints the divider drawable as a full-width strip under each visible row, inset by the
         * margins; it sets no item offsets.
         */
        private static class RVItemDecoration extends RecyclerView.ItemDecoration {
            private final Drawable mDrawable;
            private int mDividerHeight = 0;
            private int marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;

            /**
             * A missing drawable resource makes this null, and onDraw would then fail.
             */
            private RVItemDecoration(Context context) {
                mDrawable = ContextCompat.getDrawable(context, R.drawable.rv_divider_track_list);
            }

            /**
             * The value is used as pixels in onDraw's bounds.
             */
            public void setDividerHeight(int dp) {
                mDividerHeight = dp;
            }

            /**
             * Left and right inset the strip; top moves it below the row edge and bottom shortens
             * it.
             */
            public void setDividerMargin(int left, int top, int right, int bottom) {
                this.marginLeft = left;
                this.marginTop = top;
                this.marginRight = right;
                this.marginBottom = bottom;
            }

            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // save and restore keep the canvas state the same for the drawing that follows.
                c.save();
                int left, right, top, bottom;
                View child;
                final int width = parent.getWidth();
                final int count = parent.getChildCount();

                // Stops one short, so the last visible row gets no divider; with no children len
                // is -1 and nothing is drawn.
                for (int i = 0, len = count - 1; i < len; i++) {
                    child = parent.getChildAt(i);
                    left = marginLeft;
                    right = width - marginRight;
                    // Example: height 2, top margin 1, bottom margin 0, row bottom 300 gives
                    // bounds from 301 to 302.
                    top = child.getBottom() + marginTop;
                    bottom = child.getBottom() + mDividerHeight - marginBottom;

                    mDrawable.setBounds(left, top, right, bottom);
                    mDrawable.draw(c);
                }

                c.restore();
            }
        }

        @Override
        public void onItemClick(int position) {
            // Family accounts that are not available stop here; checkFamilyAvailable handles any
            // notice.
            String currentUser = SystemManager.getInstance().getCurrentUser();
            if (UserPreferencesManager.getInstance().getIsFamily(currentUser) && !PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                return;
            }

            String userId = SystemManager.getInstance().getCurrentUser();
            // Guests and trial users get the join dialog for this package instead of playback,
            // with a campaign tag set first.
            if (!PersonalLogic.getInstance().isLogin() || PersonalLogic.getInstance().isTrialUser()) {
                SystemManager.getInstance().setUtmStr("&utm_source=HamiBook&utm_medium=audiobookPage&utm_campaign=Monthly&utm_content=subscription");
                BookLogic.getInstance().showJoinRentDlg(this.getActivity(), mPackageId);

                return;
            }

            // Three cases follow: the same album and same track, the same album and another track,
            // or a different album, which builds a new queue.
            PlayerManager pManager = PlayerManager.getInstance();

            AudioInfo currentAudioInfo = MainActivityV5.getCurrentAudioInfo();
            if (currentAudioInfo != null && currentAudioInfo.product_id.equals(mProductId)) {
                // Tapping the playing track resumes it if paused, and otherwise only shows a
                // toast.
                if (position == pManager.getCurrentWindowIndex()) {
                    if (!pManager.isPlaying()) {
                        pManager.Play();
                        if (isAdded() && getContext() != null) {
                            Toast.makeText(requireContext(), "為您繼續播放當前歌曲 🎧", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (isAdded() && getContext() != null)
                            Toast.makeText(requireContext(), "此歌曲正在播放中 🎵", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Position is checked against the player's album track list before the jump.
                    if (!currentAudioInfo.trackInfos.isEmpty() && position < currentAudioInfo.trackInfos.size()) {
                        int trackId = currentAudioInfo.trackInfos.get(position).id;

                        // GA 事件追蹤
                        String label = "";
                        String action = "";
                        // Example: with an incoming category the label is the audio label, product
                        // id and track id joined by "_"; without one it is only product id and
                        // track id.
                        if (ga_category != null && !ga_category.isEmpty()) {
                            action = getString(R.string.action_open);
                            label = getString(R.string.label_audio) + "_" + currentAudioInfo.product_id + "_" + trackId;
                        } else {
                            action = getString(R.string.action_click);
                            label = currentAudioInfo.product_id + "_" + trackId;
                        }

                        HBApplication.setFirebaseLogEvent(ga_category, action, label, null);

                        // The jump starts playback, announces START on the bus and resets the
                        // stored last play position to this track at time 0.
                        pManager.JumpTo(position);
                        pManager.setPlayWhenReady(true);
                        BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START));

                        UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(userId, position);
                        UserPreferencesManager.getInstance().setAudioBookLastPlayTime(userId, 0);
                    }
                }
            } else {
                //do newInitPlayer
                String userId1 = SystemManager.getInstance().getCurrentUser();
                // Offline taps stop here before any player state changes.
                if (!SystemManager.checkNetWorkState(getActivity())) {
                    return;
                }

                UserPreferencesManager.MissionToken missionAuthToken = UserPreferencesManager.getInstance().getMissionAuthToken(userId1);
                // The queue is built from the shared album set by the parent's last refresh.
                AudioInfo audioInfo = AudioAlbumFragment.mCurrentAudioInfo;
                // The main activity's current album is set before the checks below, so it changes
                // even when playback does not start.
                HBApplication.getInstance().getMainActivity().setAudioInfo(audioInfo); //更新ui

                // All of the player, a mission token and a non-empty album are needed; otherwise
                // only a toast is shown.
                if (pManager != null && missionAuthToken != null && audioInfo != null && !audioInfo.trackInfos.isEmpty()) {
                    // Authentication headers for the player's later network requests.
                    pManager.setExtraHeader("X-AUTH-TOKEN", missionAuthToken.getX_AUTH_TOKEN());
                    pManager.setExtraHeader("X-CSRF-TOKEN", missionAuthToken.getX_CSRF_TOKEN());
                    pManager.setExtraHeader("Cookie", SyncDataLogic.getInstance().getMissionAuthCookies(userId1));

                    // refresh 資訊保持同一本
                    UserPreferencesManager.getInstance().setAudioBookLastPlayParam(userId1, mPackageId, mCategoryId, mProductId);

                    // Each queue entry pairs a track's url with the track itself, in album order;
                    // trackId stays -1 if position is beyond the list.
                    List<Pair<String, Object>> audioList = new ArrayList<>();
                    Pair<String, Object> pair;
                    int trackId = -1;
                    for (int i = 0, len = audioInfo.trackInfos.size(); i < len; i++) {
                        AudioInfo.TrackInfo track = audioInfo.trackInfos.get(i);

                        if (i == position) {
                            trackId = track.id;
                        }

                        pair = new Pair<>(track.url, track);
                        audioList.add(pair);
                    }
                    // The open log uses the shelf's default package, not mPackageId.
                    ShePair<String, Long> first = BookShelfLogic.getInstance().getDefaultPackage();
                    BookLogManager.getInstance().saveAudioBookOpenLog(first.first, mCategoryId, audioInfo.product_id);

                    // Read before initPlayer so the full player is shown only when the player was
                    // not already running.
                    final boolean readyState = pManager.isRunning();
                    UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(userId1, position);
                    UserPreferencesManager.getInstance().setAudioBookLastPlayTime(userId1, 0);

                    // Only a successful init logs analytics and sends the download log.
                    if (pManager.initPlayer(audioList, position, true)) {
                        int id = audioInfo.trackInfos.get(position).id;

                        // GA 事件追蹤
                        String label = "";
                        String action = "";
                        if (ga_category != null && !ga_category.isEmpty()) {
                            action = getString(R.string.action_open);
                            label = getString(R.string.label_audio) + "_" + audioInfo.product_id + "_" + id;
                        } else {
                            action = getString(R.string.action_click);
                            label = audioInfo.product_id + "_" + id;
                        }

                        HBApplication.setFirebaseLogEvent(ga_category, action, label, null);
                        // A second event uses the player's own category and open action with the
                        // product and tapped track id.
                        HBApplication.setFirebaseLogEvent(pManager.getCategory(), pManager.getActionOpen(), mProductId + "_" + trackId, null);
                        if (!readyState) {
                            BusProvider.getInstance().post(new NotifyShowAudioPlayerEvent(mPackageId));
                        }

                        // Runs after init, so it reads the album the main activity now reports as
                        // current.
                        sendUserAudioDownloadLog();
                    }
                } else {
                    // Shown when the token, the album or its tracks are missing.
                    Toast.makeText(onFragmentAction, "資料更新中，請稍後再試。", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Does nothing when the main activity has no current album. The rent list comes from the
         * user's package rows: ids "a", "b" and "c" give "&rent=a,b,c", while a null cursor or no
         * rows give "&rent=free". Empty ids are skipped.
         */
        private void sendUserAudioDownloadLog() {
            AudioInfo audio = MainActivityV5.getCurrentAudioInfo();
            if (audio != null) {
                String productId = String.valueOf(audio.product_id);
                ShePair<String, Long> first = BookShelfLogic.getInstance().getDefaultPackage();
                String packageId = first.first;
                String userId = SystemManager.getInstance().getCurrentUser();
                String sessionId = UserPreferencesManager.getInstance().getSessionId();

                StringBuilder stringBuilder = new StringBuilder();
                String freeRentParam = "&rent=free";
                // The cursor is read from its first row and closed after use whenever it is
                // non-null.
                Cursor cursor = BookDBManager.getInst().getUserAllPackageOnId(userId);
                if (cursor != null) {
                    int cursorCount = cursor.getCount();
                    if (cursorCount > 0) {
                        stringBuilder.append("&rent=");
                        cursor.moveToFirst();
                        for (int i = 0; i < cursor.getCount(); i++) {
                            String pkgId = cursor.getString(cursor.getColumnIndex("packageId"));
                            if (pkgId != null && !pkgId.isEmpty()) {
                                // The comma is left out after the last row.
                                if (i == cursor.getCount() - 1) {
                                    stringBuilder.append(pkgId);
                                } else {
                                    stringBuilder.append(pkgId).append(",");
                                }
                            }
                            cursor.moveToNext();
                        }
                    } else {
                        stringBuilder.append(freeRentParam);
                    }
                    cursor.close();
                } else {
                    stringBuilder.append(freeRentParam);
                }

                // The package sent is the shelf's default, and the final argument is 0.
                SyncDataLogic.getInstance().sendUserAudioDownloadLogV5(
                        productId, sessionId, packageId, stringBuilder.toString(), 0);
            }
        }
    }

    /**
     * 简介
     */
    public static class IntroductionFragment extends Fragment {
        /**
         * Bound in onViewCreated; refresh skips the text while it is still null.
         */
        private TextView introTv;

        /**
         * Takes no arguments; the text comes from the parent's shared album or from refresh.
         */
        public static IntroductionFragment getInstance() {
            return new IntroductionFragment();
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fr_track_introduction, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            introTv = view.findViewById(R.id.tv_intro);

            // 父層已有資料時直接顯示簡介
            if (mCurrentAudioInfo != null && mCurrentAudioInfo.desc != null) {
                // Covers data that reached the parent before this page's view existed.
                Log.d("IntroductionFragment", "IntroductionFragment UI 已就緒，發現父層已有資料，主動觸發載入");
                if (introTv != null) introTv.setText(mCurrentAudioInfo.desc);
            }
        }

        /**
         * Does nothing once detached; before the view exists introTv is null and onViewCreated
         * fills the text instead.
         */
        private void refresh(String introduction) {
            if (!isAdded() || getContext() == null) return;

            // A null introduction just clears the text.
            if (introTv != null) {
                introTv.setText(introduction);
            }
        }
    }
}
