/*
 * Shows a horizontal row of bought or recommended books on the home page, kept hidden until its
 * cursor loader returns rows. When the view is created it asks SyncDataLogic for the data, builds
 * the adapter and starts loader ID_RECOMMEND_BUY. onLoadFinished then either reveals the row and
 * posts a visibility event, or hides it and schedules a retry. Resume, pause, the refresh event
 * and the cancel event each create or destroy that loader, and all of them read and write the
 * shared isLoaderExist flag. Delayed work goes through postInHandler, so removeHandlerCallbacks
 * can drop anything still pending.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonCursorAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ModuleRecommendBuyFragmentV5 extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, MainPageFragmentV5.VisibleChildUpdatable {

    private static final String TAG = ModuleRecommendBuyFragmentV5.class.getSimpleName();

    /**
     * Passed to newInstance and stored under "type". findView shows the bought-books label for 0
     * and the recommended label for any other value.
     */
    public final static int TYPE_USER_BUY = 0;
    public final static int TYPE_RECOMMEND = 1;

    /**
     * Also checked in onLoadFinished and onLoaderReset, so callbacks for any other loader id are
     * ignored.
     */
    public final static int ID_RECOMMEND_BUY = 3015;

    /**
     * Page params
     */
    private ConstraintLayout mainContainer;
    private View rootView;
    private RecyclerView recyclerView;
    private ImageView imgIcon;
    private TextView txLabel, txMore;
    /**
     * Created in onCreateView. While it is null, postInHandler silently does nothing, so nothing
     * can be posted before the view exists.
     */
    private Handler mHandler;

    /**
     * Recycle views
     */
    private ModuleBookCommonCursorAdapter cursorAdapter;

    /**
     * Interface
     */
    protected OnFragmentAction onFragmentAction;

    /**
     * Event bus
     */
    private final Object mEventBusHandler = new Object() {

        // Otto subscriber that forwards to the fragment's own methods. It receives events only
        // between the register call in onAttach and the unregister call in onDetach.
        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModuleRecommendBuyFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
            ModuleRecommendBuyFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }
    };

    /**
     * Params
     */
    private String pkgId = "0";
    /**
     * Stays 0 (TYPE_USER_BUY) when the fragment has no arguments.
     */
    private int pkgType = 0;


    /**
     * Actions
     */

    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    /**
     * Holds the wrapper of every post that has not run yet. Each wrapper removes itself before
     * running, so removeHandlerCallbacks cancels only pending work.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

    /**
     * Init fragment by param
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param type module type, TYPE_USER_BUY or TYPE_RECOMMEND.
     * @return A new instance of fragment ModuleRecommendBuyFragmentV5.
     */

    public static ModuleRecommendBuyFragmentV5 newInstance(int type) {

        ModuleRecommendBuyFragmentV5 fragment = new ModuleRecommendBuyFragmentV5();

        Bundle args = new Bundle();
        // The key must match the one onCreate reads back.
        args.putInt("type", type);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Fails fast at attach time if the host activity lacks the callback interface.
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }

        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        BusProvider.getInstance().unregister(mEventBusHandler);
        // Dropped so the detached fragment holds no reference to the activity.
        onFragmentAction = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt falls back to 0, so a bundle without "type" also selects the bought-books
            // label.
            pkgType = getArguments().getInt("type");
        }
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
        txLabel.setText(pkgType == TYPE_USER_BUY ? R.string.mainpage_module_recommend_buy : R.string.mainpage_module_recommend_book);
        // Stays hidden until onLoadFinished receives at least one row.
        mainContainer.setVisibility(View.GONE);
    }

    private void init() {
        // Starts the API sync before the loader exists. If the first query comes back empty, the
        // retries in onLoadFinished pick up the data later.
        SyncDataLogic.getInstance().getBuyRecommendV5(); //Sync data by api
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(RecyclerView.HORIZONTAL);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);

        // The listener is null, so this row registers no item callbacks of its own.
        cursorAdapter = new ModuleBookCommonCursorAdapter(getContext(), null, null, getActivity(), false);
        cursorAdapter.setCloudBookDataType(ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND);
        // The flags come from the fixed pkgId "0", so they are the same on every instance.
        cursorAdapter.setFlags(isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));


        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(
                new DividerItemDecoration(getActivity(), 0,
                        getResources().getDrawable(R.drawable.module_list_divider)));

        initLoader();

    }

    private void initLoader() {
        // initLoader reuses a loader that already has this id, and restartLoader replaces it.
        // isLoaderExist records that one now exists.
        LoaderManager.getInstance(this).initLoader(ID_RECOMMEND_BUY, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        if (getActivity() != null) {
            // The isAdded check runs inside the UI-thread task because the fragment may be removed
            // before the task runs.
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this).restartLoader(ID_RECOMMEND_BUY, null,
                            ModuleRecommendBuyFragmentV5.this);
                    isLoaderExist = true;
                }
            });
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

        // Restarts only if onPause destroyed the loader. For example, a pause at t=0 destroys it
        // at t=1000, and a resume at t=500 checks at t=1500, sees the flag false and restarts it.
        postInHandler(() -> {
            if (isAdded() && !isLoaderExist) {
                restartLoader();
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The one-second delay gives a quick resume time to act on the flag. See the trace in
        // onResume.
        postInHandler(() -> {
            if (isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_RECOMMEND_BUY);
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
        if (id != ID_RECOMMEND_BUY) return null;

        return BookShelfLogic.getInstance().getBuyRecommendLoader();
    }

    /**
     * Shared by every load and never reset. Empty results at 5, 4, 3, 2 and 1 each schedule a
     * restart, giving five retries at most; after that the row stays hidden.
     */
    private int retry = 5;

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

        if (loader.getId() != ID_RECOMMEND_BUY ||
                recyclerView == null || cursorAdapter == null) return;

        if (data == null || data.getCount() <= 0) {
            // The empty cursor is still swapped in so the adapter drops the rows it showed before.
            cursorAdapter.swapCursor(data);
            mainContainer.setVisibility(View.GONE);
            // wait for 3 secs to restart loader
            if (retry > 0) {
                postInHandler(() -> restartLoader(), 3000);
            }
            retry--;
        } else {
            // Moves to the first row before handing the cursor to the adapter.
            data.moveToFirst();
            cursorAdapter.swapCursor(data);
            mainContainer.setVisibility(View.VISIBLE);
            // Tells other subscribers that this module has become visible.
            BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (loader.getId() != ID_RECOMMEND_BUY || recyclerView == null) return;
        // Removes the cursor before the loader releases it.
        if (cursorAdapter != null) cursorAdapter.swapCursor(null);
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

    private void setupListener(boolean isSetup) {

    }

    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {

        // Refreshes only while MainActivityV5 reports the new home visible. The cast assumes the
        // host is that activity.
        if (getActivity() == null ||
                !((MainActivityV5) getActivity()).isNewHomeVisibled()) return;

        // The sync is posted now and the restart 500 ms later, so the reload starts after the sync
        // request has been issued.
        postInHandler(() -> SyncDataLogic.getInstance().getBuyRecommendV5());
        postInHandler(() -> restartLoader(), 500);
    }

    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {

        // Pending posts are cleared first, so a queued restart cannot bring the loader back after
        // the cancel.
        removeHandlerCallbacks();
        // Posted so the destroy runs on the main looper. The flag is cleared only when that task
        // runs.
        if (mHandler != null && isLoaderExist) mHandler.post(() -> {
            destroyLoader(ID_RECOMMEND_BUY);
            isLoaderExist = false;
        });
    }

    private void postInHandler(@NonNull Runnable r) {
        postInHandler(r, 0);
    }

    /**
     * The wrapper is added to runnableQueue before posting. A delay of 0 or less posts it to run
     * at once.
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
     * A call with no arguments only cancels the queued runnables. Any msgIds given also remove
     * handler messages with those codes.
     */
    private void removeHandlerCallbacks(int... msgIds) {
        if (!(runnableQueue == null || mHandler == null)) {
            for (Runnable r : runnableQueue) {
                if (mHandler != null) mHandler.removeCallbacks(r, null);
            }
            // Cleared after the loop, because each removed wrapper never runs and so never removes
            // itself.
            runnableQueue.clear();
        }
        if (msgIds == null || msgIds.length <= 0 || mHandler == null) return;
        for (int msgId : msgIds) {
            if (mHandler != null) mHandler.removeMessages(msgId);
        }
    }

    @Override
    public void removeAllCallbacks() {
        // Destroys the loader and clears pending posts before the base class does its own cleanup.
        if (isLoaderExist) {
            destroyLoader(ID_RECOMMEND_BUY);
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
