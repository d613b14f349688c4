/*
 * Shows a horizontal row of recommended magazines on the home page, kept hidden until loader
 * ID_BOOK_RECOMMEND returns rows. When the view is created it calls
 * SyncDataLogic.getRecommendBookV5 and starts the loader. A successful
 * RequestEventGetRecommendBook, or a refresh event, restarts the loader, and onLoadFinished
 * reveals the row or schedules up to five retries. Resume and pause create or destroy the loader
 * after a one-second delay based on the shared isLoaderExist flag. Item taps come back through
 * onOpenBookInfo, which debounces them with allowClick before logging and opening the book info.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonCursorAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendBook;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ModuleRecommendMagzFragmentV5 extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, ModuleBookCommonCursorAdapter.ModuleBookCommonListener,
        MainPageFragmentV5.VisibleChildUpdatable {

    private static final String TAG = ModuleRecommendMagzFragmentV5.class.getSimpleName();

    /**
     * onLoadFinished and onLoaderReset ignore callbacks whose loader id differs from this.
     */
    public final static int ID_BOOK_RECOMMEND = 3016;
    private final String categoryId = "180000";

    /**
     * Page params
     */
    private ConstraintLayout mainContainer;
    private View rootView;
    private RecyclerView recyclerView;
    private ImageView imgIcon;
    private TextView txLabel, txMore;
    /**
     * Created in onCreateView. postInHandler does nothing while it is still null.
     */
    private Handler mHandler;

    /**
     * Recycle views
     */
    private ModuleBookCommonCursorAdapter cursorAdapter;

    /**
     * Event bus
     */
    private final Object mEventBusHandler = new Object() {

        // Otto forwarder, active only between the register call in onAttach and the unregister
        // call in onDetach.
        @Subscribe
        public void onGetRecommendBookDone(RequestEventGetRecommendBook evt) {
            ModuleRecommendMagzFragmentV5.this.onGetRecommendBookDone(evt);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModuleRecommendMagzFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
            ModuleRecommendMagzFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }
    };

    /**
     * Params
     */
    private String pkgId = "-1";

    /**
     * Actions
     */

    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    /**
     * Holds the wrappers of pending posts. Each wrapper removes itself before it runs.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

    public ModuleRecommendMagzFragmentV5() {
    }


    /**
     * Init fragment by param
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment ModuleRecommendMagzFragmentV5.
     */

    public static ModuleRecommendMagzFragmentV5 newInstance() {
        ModuleRecommendMagzFragmentV5 fragment = new ModuleRecommendMagzFragmentV5();
        return fragment;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        mHandler = new Handler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        recyclerView = rootView.findViewById(R.id.rvMain);
        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);

        imgIcon.setImageResource(R.drawable.multi_read);
        // Stays hidden until a non-empty cursor arrives.
        txLabel.setText(R.string.mainpage_module_recommend_magz);
        mainContainer.setVisibility(View.GONE);
    }

    private void init() {
        // Starts the API sync. onGetRecommendBookDone restarts the loader when the sync reports
        // success.
        SyncDataLogic.getInstance().getRecommendBookV5(); //Sync data by api
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(RecyclerView.HORIZONTAL);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);

        // Passes this as the listener, so taps on items reach onOpenBookInfo and onClickFollow.
        cursorAdapter = new ModuleBookCommonCursorAdapter(getContext(), null, this, getActivity(), false);
        cursorAdapter.setCloudBookDataType(ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.RECOMMEND);
        cursorAdapter.setFlags(isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));

        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(
                new DividerItemDecoration(getActivity(), 0,
                        getResources().getDrawable(R.drawable.module_list_divider)));

        initLoader();
    }

    private void initLoader() {
        // initLoader reuses an existing loader with this id, and restartLoader replaces it. Both
        // set isLoaderExist.
        LoaderManager.getInstance(this).initLoader(ID_BOOK_RECOMMEND, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        if (getActivity() != null) {
            // isAdded is checked inside the task because the fragment may be gone by the time it
            // runs.
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this).restartLoader(ID_BOOK_RECOMMEND, null,
                            ModuleRecommendMagzFragmentV5.this);
                    isLoaderExist = true;
                }
            });
        }
    }

    /**
     * Returns false for a click less than 500 ms after the last accepted one, without updating
     * startTime. For example, clicks at 1000 and 1300 give false, then a click at 1600 is accepted
     * and startTime becomes 1600. An accepted click returns true only if the parent's apiTimeLock
     * is not locked, and startTime is updated even when it is locked.
     */
    private boolean allowClick() {
        long clickTime = SystemClock.elapsedRealtime();
        // Treated as unavailable when there is no parent fragment. The cast assumes the parent is
        // MainPageFragmentV5.
        boolean isNewHomeAvailable = getParentFragment() != null && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked();
        if ((clickTime - startTime) < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        } else {
            startTime = clickTime;
        }
        return isNewHomeAvailable;
    }

    @Override
    public void onStart() {

        super.onStart();
        setupListener(true);

    }

    @Override
    public void onResume() {
        super.onResume();

        // A pause at t=0 destroys the loader at t=1000, and a resume at t=500 checks at t=1500 and
        // restarts it. A quick pause and resume therefore ends with a live loader.
        postInHandler(() -> {
            if (isAdded() && !isLoaderExist) {
                restartLoader();
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The one-second delay lets a quick resume act on the flag this task sets.
        postInHandler(() -> {
            if (isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_BOOK_RECOMMEND);
            }
        }, 1000);
    }

    @Override
    public void onStop() {

        super.onStop();

        setupListener(false);
    }

    /**
     * LoaderCallback method.....
     */

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {

        // Any other id yields no loader.
        if (id != ID_BOOK_RECOMMEND) return null;

        return BookShelfLogic.getInstance().getRecommendBookLoader();
    }

    /**
     * Never reset after a success. Empty results at 5 through 1 each schedule a restart, giving
     * five retries in all.
     */
    private int retry = 5;

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

        if (loader.getId() != ID_BOOK_RECOMMEND ||
                recyclerView == null || cursorAdapter == null) return;

        if (data == null || data.getCount() <= 0) {
            // An empty cursor is still swapped in so the rows shown before are cleared.
            cursorAdapter.swapCursor(data);
            mainContainer.setVisibility(View.GONE);
            // wait for 3 secs to restart loader
            if (retry > 0) {
                postInHandler(() -> restartLoader(), 3000);
            }
            retry--;
        } else {
            // Moves to the first row before the adapter receives the cursor.
            data.moveToFirst();
            cursorAdapter.swapCursor(data);
            mainContainer.setVisibility(View.VISIBLE);
            // Tells other subscribers that this module is now visible.
            BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (loader.getId() != ID_BOOK_RECOMMEND || recyclerView == null) return;
        // Removes the cursor before the loader releases it.
        if (cursorAdapter != null) cursorAdapter.swapCursor(null);
    }

    private void setupListener(boolean isSetup) {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            default:
                break;
        }
    }

    private boolean isFictionPkg(String pkgId) {
        return BookShelfLogic.isFictionPkg(pkgId);
    }

    private boolean isTrialPkg(String pkgId) {
        return BookShelfLogic.isTrialPkg(pkgId);
    }

    private boolean isBuyPkg(String pkgId) {
        return BookShelfLogic.isBuyPkg(pkgId);
    }

    public void onGetRecommendBookDone(RequestEventGetRecommendBook evt) {

        // Only a SUCCESS result restarts the loader, so it re-queries after the sync started in
        // init or a refresh.
        if (evt.type == RequestEventGetRecommendBook.EventType.SUCCESS)
            postInHandler(() -> restartLoader());
    }

    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {

        // Ignored unless MainActivityV5 reports the new home visible. The cast assumes that host.
        if (getActivity() == null ||
                !((MainActivityV5) getActivity()).isNewHomeVisibled()) return;

        // The sync is posted first and the restart 500 ms later.
        postInHandler(() -> SyncDataLogic.getInstance().getRecommendBookV5());
        postInHandler(() -> restartLoader(), 500);
    }

    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {

        // Pending posts are cleared first so a queued restart cannot undo the cancel.
        removeHandlerCallbacks();
        // The loader is destroyed and the flag cleared on the main looper.
        if (mHandler != null && isLoaderExist) mHandler.post(() -> {
            destroyLoader(ID_BOOK_RECOMMEND);
            isLoaderExist = false;
        });
    }

    /**
     * Interface Action.....
     */
    @Override
    public void onOpenBookInfo(String filePath, AdapterExtraData extraData) {

        // Debounced taps, and taps made while the parent's API lock is held, are dropped before
        // logging.
        if (allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("編輯嚴選/讀雜誌", "book", filePath);
            try {
                // Failures while opening are caught and printed, so the click handler never
                // throws.
                BookShelfLogic.getInstance().openBookInfo(filePath, getActivity(),
                        BookLogic.BookSelfType.Recommend_Book,
                        "-1", "", getString(R.string.mainpage_module_recommend_magz)
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClickFollow(String bookId) {

    }


    //--- Handler ---

    private void postInHandler(@NonNull Runnable r) {
        postInHandler(r, 0);
    }

    /**
     * The wrapper is stored before posting. A delay of 0 or less posts it to run at once.
     */
    private void postInHandler(@NonNull Runnable r, long delay) {
        if (mHandler != null) {
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    runnableQueue.remove(this);
                    r.run();
                }
            });
            if (delay > 0) {
                // The last element is the wrapper just added.
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * With no arguments it only cancels queued runnables. Any msgIds given also remove handler
     * messages with those codes.
     */
    private void removeHandlerCallbacks(int... msgIds) {
        if (!(runnableQueue == null || mHandler == null)) {
            for (Runnable r : runnableQueue) {
                if (mHandler != null) mHandler.removeCallbacks(r, null);
            }
            // Needed because each cancelled wrapper never runs and so never removes itself.
            runnableQueue.clear();
        }
        if (msgIds == null || msgIds.length <= 0 || mHandler == null) return;
        for (int msgId : msgIds) {
            if (mHandler != null) mHandler.removeMessages(msgId);
        }

    }

    @Override
    public void removeAllCallbacks() {
        // Destroys the loader and clears pending work before the base class's own cleanup.
        if (isLoaderExist) {
            destroyLoader(ID_BOOK_RECOMMEND);
            isLoaderExist = false;
        }
        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }

    @Override
    public void updateVisibleChild() {
        // Rebinds the visible items from the current cursor.
        cursorAdapter.notifyDataSetChanged();
    }
}
