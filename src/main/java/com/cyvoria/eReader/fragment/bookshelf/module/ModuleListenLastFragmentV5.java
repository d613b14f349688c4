/*
 * Shows a horizontal row of audiobooks from the audiobook-history category, fed by a cursor loader
 * and hidden while the cursor is null or empty. Lifecycle callbacks, Otto bus events and a
 * main-looper handler decide when that loader is created, restarted or destroyed, and
 * isLoaderExist records whether it is live. Delayed handler work goes through postInHandler so
 * that it can be cancelled as a group. An empty load schedules a retry message that restarts the
 * loader a limited number of times. Tapping an item opens the album screen at once if its data is
 * stored locally; otherwise the list is requested first and the album opens when the matching
 * success event arrives.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.cyvoria.eReader.adapter.module.ModuleListenLastCursorAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetAudioBookListRequestV5;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ModuleListenLastFragmentV5 extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, ModuleListenLastCursorAdapter.ModuleListenLastListener, MainPageFragmentV5.VisibleChildUpdatable {
    /**
     * Loader id used by initLoader, restartLoader and destroyLoader, and checked in every loader
     * callback so that other loaders are ignored.
     */
    private static final int ID_GET_AUDIO_BOOK = 3009;
    /**
     * The message what that MyHandler treats as a request to restart the loader after an empty
     * result.
     */
    private static final int MSG_WHAT_RESTART_LOADER = 5367;
    private static final String TAG = ModuleListenLastFragmentV5.class.getSimpleName();

    private View rootView;
    private ConstraintLayout mainContainer;
    private RecyclerView recyclerView;
    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;

    private ModuleListenLastCursorAdapter cursorAdapter;
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList data) {
            ModuleListenLastFragmentV5.this.onGetListDataDone(data);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent data) {
            ModuleListenLastFragmentV5.this.onNotifyRefreshModuleDataEvent(data);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent data) {
            ModuleListenLastFragmentV5.this.onNotifyResumeRefreshEvent(data);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent data) {
            ModuleListenLastFragmentV5.this.onNotifyBookListCancelLoaderEvent(data);
        }
    };

    /**
     * Time of the last click that passed the duplicate check in allowClick, taken from
     * SystemClock.elapsedRealtime, so it is unaffected by wall-clock changes.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 2000;
    /**
     * Holds the wrappers of every runnable still pending from postInHandler, so that
     * removeHandlerCallbacks can cancel them.
     */
    protected ArrayList<Runnable> runnableQueue;
    private ModuleListenLastFragmentV5.MyHandler mHandler = null;

    /**
     * Set in onCreateView from the default package and used for the loader query, list requests,
     * log labels and the album arguments.
     */
    private String mPackageId = "";
    private final String categoryId = BookDBManager.CATEGORY_AUDIOBOOK_HISTORY;

    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";

    /**
     * The category and product of an album waiting for its list download; onGetListDataDone reads
     * them and then clears them.
     */
    private String categoryIdSaved = "";
    private String productIdSaved = "";

    /**
     * Counts down once per retry message; restarts happen while it is still zero or more, so with
     * a start of 5 the values 4, 3, 2, 1 and 0 restart and the sixth message (value -1) does not.
     */
    private int retry = 5;

    public static ModuleListenLastFragmentV5 newInstance() {
        ModuleListenLastFragmentV5 f = new ModuleListenLastFragmentV5();
        return f;
    }

    public ModuleListenLastFragmentV5() {
        // The queue must exist before any postInHandler call, so it is built in the constructor
        // rather than in onCreateView.
        runnableQueue = new ArrayList<>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        // The handler runs on the main looper, so posted work and retry messages run on the UI
        // thread; it exists only from this point on.
        mHandler = new ModuleListenLastFragmentV5.MyHandler(Looper.getMainLooper());
        mPackageId = BookShelfLogic.getInstance().getDefaultPackage().first;
        // For example, with package id P the category becomes the booklist label, then "_P_", then
        // the listen-last label; openAudioBook logs this category and passes it on to the album
        // screen.
        ga_category = getString(R.string.category_booklist) + "_" + mPackageId + "_"
                + getString(R.string.mainpage_module_listen_last);
        ga_action = getString(R.string.action_open);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.findView();
        this.init();
    }

    private void findView() {
        this.mainContainer = (ConstraintLayout) rootView.findViewById(R.id.main_container);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.rvMain);
        this.imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
        this.txLabel = (TextView) rootView.findViewById(R.id.txLabel);
        this.txMore = (TextView) rootView.findViewById(R.id.txMore);

        this.imgIcon.setImageResource(R.drawable.multi_listen);
        this.txLabel.setText(R.string.mainpage_module_listen_last);
        // Kept hidden until onLoadFinished receives rows.
        this.mainContainer.setVisibility(View.GONE);
    }

    private void init() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(layoutManager);
        // Created without a cursor; onLoadFinished later swaps the real one in.
        cursorAdapter = new ModuleListenLastCursorAdapter(getContext(), null, this, getActivity());
        recyclerView.setAdapter(cursorAdapter);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.addItemDecoration(new DividerItemDecoration(
                getActivity(), 0,
                getResources().getDrawable(R.drawable.module_list_divider)));
        this.initLoader();

    }

    private void setupListener(boolean active) {
    }

    @Override
    public void onClick(View view) {

    }

    private void initLoader() {
        // initLoader reuses an existing loader with this id if one is present, otherwise it calls
        // onCreateLoader.
        LoaderManager.getInstance(this).initLoader(ID_GET_AUDIO_BOOK, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        if (getActivity() != null) {
            // The loader restart is moved onto the UI thread because callers such as MyHandler and
            // posted runnables may fire after the fragment has been detached; the isAdded check
            // skips it in that case.
            getActivity().runOnUiThread(() -> {
                if (this.isAdded()) {
                    LoaderManager.getInstance(this).restartLoader(ID_GET_AUDIO_BOOK, null, this);
                    isLoaderExist = true;
                }
            });
        }
    }

    private boolean allowClick() {
        long timeNow = SystemClock.elapsedRealtime();
        // The parent must be a MainPageFragmentV5, and clicks open only while its apiTimeLock is
        // unlocked; without a parent fragment, openLock is false.
        boolean openLock = getParentFragment() != null && !(((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked());
        // Example: a click accepted at 10000 ms sets startTime to 10000; a click at 11500 is
        // rejected (1500 < 2000), and one at 12100 passes this check.
        if (timeNow - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        }
        // startTime is updated even when openLock is false, so a click that is refused because of
        // the lock still starts a new 2-second window.
        startTime = timeNow;
        return openLock;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.setupListener(true);
        recyclerView.addOnScrollListener(myScrollerListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        // After a one-second delay, recreates the loader only if onPause or a cancel event
        // destroyed it; it is queued through postInHandler so removeHandlerCallbacks can cancel
        // it.
        this.postInHandler(() -> {
            if (this.isAdded() && !isLoaderExist) {
                this.restartLoader();
            }
        }, 1000);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroys the loader one second after pausing; if onResume follows quickly, its own
        // delayed check sees the loader still flagged and leaves it alone.
        this.postInHandler(() -> {
            if (this.isAdded() && isLoaderExist) {
                isLoaderExist = false;
                this.destroyLoader(ID_GET_AUDIO_BOOK);
            }
        }, 1000);

    }

    @Override
    public void onStop() {
        super.onStop();
        this.setupListener(false);
        recyclerView.removeOnScrollListener(myScrollerListener);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case ID_GET_AUDIO_BOOK:
                // Queries the current user's audiobooks in mPackageId under the fixed history
                // category; any other id gets null.
                return BookShelfLogic.getInstance()
                        .getAudioBookListLoader(SystemManager.getInstance().getCurrentUser(), mPackageId, categoryId);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == ID_GET_AUDIO_BOOK) {
            if (null != recyclerView && null != cursorAdapter) {
                if (null != cursor && cursor.getCount() > 0) {
                    mainContainer.setVisibility(View.VISIBLE);
                    // Rows arrived, so any pending retry message is cancelled.
                    mHandler.removeMessages(MSG_WHAT_RESTART_LOADER);
                } else {
                    mainContainer.setVisibility(View.GONE);
                    // 自動重試
                    mHandler.sendEmptyMessageDelayed(MSG_WHAT_RESTART_LOADER, 2000);
                }
                // Posted on every finished load, whether the row is shown or hidden, so listeners
                // can react to the change in visibility.
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                // A closed cursor is not handed to the adapter, and the adapter keeps its previous
                // cursor.
                if (null != cursor && !cursor.isClosed()) {
                    Log.d("###", "ModuleListenLastFragmentV5  onLoadFinished  cursor count = " +cursor.getCount() );
                    cursorAdapter.swapCursor(cursor);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ID_GET_AUDIO_BOOK) {
            if (null != recyclerView && null != cursorAdapter) {
                // Detaches the adapter from the cursor that the loader is about to release.
                cursorAdapter.swapCursor(null);
            }
        }
    }

    public void onGetListDataDone(RequestEventGetAudioBookList event) {
        if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            // Only the request started by onOpenAlbumInfo matters; a success for another category,
            // or any failure, just drops the pending album.
            if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
                this.postInHandler(() -> {
                    // Opening is posted so it runs on the handler's thread; the saved ids are
                    // cleared afterwards even when the fragment is no longer added.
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

    @Override
    public void onPlayAlbum(String categoryId, String productId) {
        onOpenAlbumInfo(categoryId, productId);
    }

    @Override
    public void onOpenAlbumInfo(String categoryIdOpen, String productIdOpen) {
        if (allowClick()) {
            // Proceeds only while no download is pending, so a second tap cannot replace the saved
            // album before the first one opens.
            if (categoryIdSaved.length() == 0 && categoryIdSaved.length() == 0) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent("繼續聽書", "book", productIdOpen);
                String avatar = SystemManager.getInstance().getCurrentUser();
                // A stored category count above zero means the album's data is already on the
                // device.
                boolean downloaded = SyncDataLogic.getInstance().getAudioCategoryDataCount(avatar, mPackageId, categoryIdOpen) > 0;
                if (downloaded) {
                    //離線書直接打開
                    openAudioBook(categoryIdOpen, productIdOpen);
                } else {
                    //需要下載
                    categoryIdSaved = categoryIdOpen;
                    productIdSaved = productIdOpen;
                    SyncDataLogic.getInstance().getAudioBookListV5(categoryIdOpen, mPackageId, false);
                    Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onOpenEditMenu(String item_id, String product_name, String product_image) {
        if (allowClick()) {
            BusProvider.getInstance().post(
                    new NotifyOpenModuleEditMenuEvent(
                            NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.AUDIO,
                            item_id, product_name, product_image, mPackageId));
        }
    }

    private void openAudioBook(String categoryId, String productId) {
        ga_label = getString(R.string.label_audio_info) + "_" + productId;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
        AudioAlbumFragment audioAlbumFragment = new AudioAlbumFragment();
        Bundle b = new Bundle();
        b.putString("PackageId", mPackageId);
        b.putString("Category", categoryId);
        b.putString("ProductId", productId);
        b.putString("ga_category", ga_category);
        audioAlbumFragment.setArguments(b);
        // Requires an attached activity; the album screen replaces the full-screen container and
        // is pushed on the back stack.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.main_full_layout, audioAlbumFragment);
        fragmentTransaction.addToBackStack(null);
        // Commits even after the activity state has been saved, so the transaction may be lost if
        // that state is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void getAudioBookList(boolean forceUpdate) {
        String avatar = SystemManager.getInstance().getCurrentUser();
        long lastTimeGetAudio = UserPreferencesManager.getInstance().getPrefLastTimeGetAudio(avatar, categoryId);
        long timeNow = System.currentTimeMillis();
        // Throttles requests to one per two minutes per user and category, and never while another
        // request is running; for example, last 1,000,000 and now 1,100,000 gives 100,000 ≤
        // 120,000, so the request is skipped.
        if (((timeNow - lastTimeGetAudio) > 2 * 60 * 1000) && !GetAudioBookListRequestV5.isGetAudioBookListRequestRunning) {
            SyncDataLogic.getInstance().getAudioBookListV5(categoryId, mPackageId, forceUpdate);
            // The timestamp is stored when the request is started, not when it completes.
            UserPreferencesManager.getInstance().setPrefLastTimeGetAudio(avatar, categoryId, timeNow);
        }
    }

    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent data) {
        // Only refreshes while MainActivityV5 reports the new home page as visible; the cast
        // assumes the host is that activity.
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> getAudioBookList(true));
            // The loader is restarted 500 ms after the fetch has been started.
            postInHandler(() -> this.restartLoader(), 500);
        }
    }

    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent data) {
        postInHandler(() -> this.restartLoader());
    }

    // 收到通知事件，取消loader
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        // Cancels queued runnables first, so a pending onResume restart cannot bring the loader
        // back after this.
        removeHandlerCallbacks();
        if (null != mHandler && isLoaderExist) {
            // This destroy is posted straight to mHandler rather than through postInHandler, so it
            // is not in runnableQueue and a later removeHandlerCallbacks does not cancel it.
            mHandler.post(() -> {
                this.destroyLoader(ID_GET_AUDIO_BOOK);
                isLoaderExist = false;
            });
        }
    }

    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    /**
     * Every posted runnable is kept in runnableQueue so removeHandlerCallbacks can cancel it
     * later; each entry leaves the queue when it runs, or when the queue is cleared. Nothing is
     * posted before onCreateView creates mHandler.
     */
    private void postInHandler(Runnable runnable, long delay) {
        if (mHandler != null) {
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    // The wrapper removes itself before running, so the queue holds only work that
                    // has not yet run.
                    runnableQueue.remove(this);
                    runnable.run();
                }
            });
            if (delay > 0) {
                // The wrapper just added is the last entry, and that same instance is posted so
                // removeCallbacks can match it later.
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    private void removeHandlerCallbacks(int... whats) {
        if (null != runnableQueue && null != mHandler) {
            for (Runnable runnable : runnableQueue) {
                if (null != mHandler) {
                    // A null token removes every pending post of this runnable, whatever token it
                    // was posted with.
                    mHandler.removeCallbacks(runnable, null);
                }
            }
            // Queued runnables are cancelled, but retry messages stay unless their what values are
            // passed in whats.
            runnableQueue.clear();
        }
        if (null != whats && whats.length > 0 && null != mHandler) {
            for (int what : whats) {
                if (null != mHandler) {
                    mHandler.removeMessages(what);
                }
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        // Destroys the loader at once instead of after a delay, then drops queued runnables before
        // the base class does its own cleanup.
        if (isLoaderExist) {
            this.destroyLoader(ID_GET_AUDIO_BOOK);
            isLoaderExist = false;
        }
        this.removeHandlerCallbacks();
        super.removeAllCallbacks();
    }

    @Override
    public void updateVisibleChild() {
        // Rebinds every visible item from the current cursor without reloading it.
        cursorAdapter.notifyDataSetChanged();
    }

    public class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            // Handles the message normally first; posted runnables arrive with what 0, so the
            // switch never matches them.
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_RESTART_LOADER:
                    retry--;
                    if (retry >= 0 && isAdded()) {
                        restartLoader();
                    }
                    break;
            }
        }
    }

    /**
     * Added in onStart and removed in onStop; both callbacks only call the RecyclerView defaults.
     */
    private ModuleListenLastFragmentV5.MyScrollerListener myScrollerListener = new ModuleListenLastFragmentV5.MyScrollerListener();

    public class MyScrollerListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    }
}
