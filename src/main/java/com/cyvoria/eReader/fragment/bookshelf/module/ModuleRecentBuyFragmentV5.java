/*
 * Shows the user's recently bought books as a horizontal strip on the home page, and keeps the
 * strip hidden until the loader returns at least one row. When the view is created it may ask the
 * server for a fresh book list. It then binds a cursor adapter and starts a loader over the local
 * rows. A main-looper handler checks once a second whether the recent-buy category is available,
 * and Otto bus events trigger reloads or tear the loader down. Delayed work goes through
 * postInHandler, which records each runnable in runnableQueue so that removeHandlerCallbacks can
 * cancel everything still pending.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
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
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ModuleRecentBuyFragmentV5 extends BaseFragment implements
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        ModuleBookCommonCursorAdapter.ModuleBookCommonListener,
        MainPageFragmentV5.VisibleChildUpdatable {

    private static final String TAG = ModuleRecentBuyFragmentV5.class.getSimpleName();

    /**
     * Loader id used by every loader callback here; onCreateLoader returns null for any other id,
     * and the other callbacks ignore other ids.
     */
    public static final int ID_RECENT_BUY = 3024;
    /**
     * Message code for the availability check; removeHandlerCallbacks and removeAllCallbacks
     * remove it.
     */
    private static final int MSG_WHAT_CHECK_CATEGORY_EXIST = 1234;
    private View rootView;
    private ConstraintLayout mainContainer;
    private RecyclerView recyclerView;
    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;
    private ModuleBookCommonCursorAdapter cursorAdapter;

    /**
     * Fixed category and package ids, passed to the preferences, the sync request, the loader and
     * the book-opening calls.
     */
    private static final String categoryId = "999999";
    private static final String pkgId = "0";

    /**
     * Holds the elapsedRealtime of the last click that passed the time check in allowClick.
     */
    protected  long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    /**
     * Tag for this fragment's sync request, set by init to a value from 1 to 9999; it stays 0 when
     * init skips the fetch.
     */
    private int randomViewID = 0;

    /**
     * Created in onCreateView before findView schedules its first message; postInHandler does
     * nothing while this is null.
     */
    private MyHandler mHandler = null;
    protected ArrayList<Runnable> runnableQueue = new ArrayList<Runnable>();
    /**
     * checkTimes counts availability checks, and retry limits reloads after an empty result.
     */
    private int checkTimes = 0;
    private int retry = 5;

    public ModuleRecentBuyFragmentV5() {
    }

    public static ModuleRecentBuyFragmentV5 newInstance() {
        return new ModuleRecentBuyFragmentV5();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration here and removal in onDetach limit bus delivery to the time the fragment is
        // attached, so handlers can still run when no view exists.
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
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        mHandler = new MyHandler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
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
        txLabel.setText(R.string.mainpage_module_recent_buy);

        // Starts hidden, and the first availability check runs one second later.
        mainContainer.setVisibility(View.GONE);
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_CHECK_CATEGORY_EXIST, 1000);
    }

    private void setupListener(boolean setting) {
    }

    private void init() {
        String userId = SystemManager.getInstance().getCurrentUser();
        long refreshTime = UserPreferencesManager.getInstance().getPrefGetBooksTimeLimit(userId, pkgId, categoryId);
        // A fetch is requested only when no limit time is stored (-1) or the current clock is more
        // than 120000 ms (two minutes) past the stored time. The stored time is then reset,
        // so repeated view creation inside that window reuses the local rows.
        if (refreshTime == -1 || System.currentTimeMillis() - refreshTime > 120000L) {
            // Math.random()*9999 + 1 lies in [1, 10000), so the int cast gives 1 to 9999;
            // onGetBookListDone compares replies against this tag.
            randomViewID = (int) (Math.random()*9999 + 1);
            SyncDataLogic.getInstance().getBookListV5(pkgId, categoryId, randomViewID + "");
            UserPreferencesManager.getInstance().setPrefGetBooksTimeLimit(userId, pkgId, categoryId);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // Starts with no cursor; onLoadFinished swaps in the loaded rows.
        cursorAdapter = new ModuleBookCommonCursorAdapter(getContext(), null, this, getActivity(), false);
        cursorAdapter.setCloudBookDataType(ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.BUY_RECENTLY);
        cursorAdapter.setFlags(isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, getResources().getDrawable(R.drawable.module_list_divider)));
        initLoader();
    }

    private void initLoader() {
        // initLoader reuses a running loader with the same id, whereas restartLoader below
        // discards it and queries again.
        LoaderManager.getInstance(this).initLoader(ID_RECENT_BUY, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        if (getActivity() != null) {
            // Callers include bus events and handler runnables, so the restart is moved to the UI
            // thread and checks isAdded there, because the fragment may be detached by the time it
            // runs.
            getActivity().runOnUiThread(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this).restartLoader(ID_RECENT_BUY, null, this);
                    isLoaderExist = true;
                }
            });
        }
    }

    /**
     * Rejects a click within 500 ms of the last accepted one. For clicks at 1000 and 1300 ms the
     * second is refused and startTime stays 1000, so a click at 1600 passes. It also returns false
     * when the parent's apiTimeLock is locked or there is no parent; startTime is still updated in
     * that case. The parent is cast to MainPageFragmentV5.
     */
    private boolean allowClick(){
        //避免連續點擊
        long now = SystemClock.elapsedRealtime() ;
        boolean result = getParentFragment() != null && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked();

        if(now - startTime < PREVENT_DUPLICATE_CLICK_TIME){
            return false;
        }
        startTime = now ;

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the loader one second after resume if onPause destroyed it. A quick pause then
        // resume queues both runnables in order, so the destroy runs first and this restart
        // follows.
        postInHandler(() -> {
            if (this.isAdded()) {
                if (!isLoaderExist) {
                    restartLoader();
                }
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        postInHandler(() -> {
            if (this.isAdded()) {
                if (isLoaderExist) {
                    isLoaderExist = false;
                    destroyLoader(ID_RECENT_BUY);
                }
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        if (id == ID_RECENT_BUY){
            // The third argument is passed as "-1"; onLoadFinished uses the cursor this loader
            // delivers.
            loader = BookShelfLogic.getInstance().getCloudContentExLoader(categoryId, pkgId, "-1");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_RECENT_BUY) {
            if (recyclerView == null || cursorAdapter == null) return;

            if (data != null && data.getCount() > 0) {
                // Rewinds to the first row before handing the cursor over, then announces that the
                // module became visible.
                data.moveToFirst();
                cursorAdapter.swapCursor(data);
                mainContainer.setVisibility(View.VISIBLE);
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
            } else {
                // Even a null or empty result is swapped in, so stale rows disappear. retry starts
                // at 5, so at most five reloads are scheduled three seconds apart; after that,
                // retry keeps going negative and no more are scheduled.
                cursorAdapter.swapCursor(data);
                mainContainer.setVisibility(View.GONE);
                if(retry > 0){
                    postInHandler(() -> restartLoader(), 3000);
                }
                retry--;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ID_RECENT_BUY){
            // Skips the swap if the view was never set up.
            if (recyclerView == null) return;

            if (cursorAdapter != null) {
                cursorAdapter.swapCursor(null);
            }
        }
    }

    /**
     * Reloads only for successful replies carrying this fragment's tag or an empty tag, so list
     * requests from other modules do not restart this loader.
     */
    public void onGetBookListDone(RequestEventGetBookList event) {
        if (event.type == RequestEventGetBookList.EventType.SUCCESS) {
            if (event.viewId.equals(randomViewID + "") || event.viewId.length() == 0) {
                restartLoader();
            }
        }
    }

    @Override
    public void onOpenBookInfo(String bookId, AdapterExtraData extra) {
        if (allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("購買的書/最近購買", "book", bookId);
            // Series and multi-volume books open the series info page, with the category mapped to
            // "-1" when it counts as a subscribe category. Other books go to openBookOrInfo under
            // the Buy shelf type.
            if (extra.isSeriesBook || extra.isMultipleBook) {
                Bundle bundle = new Bundle();
                bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
                bundle.putString("isbn_id", extra.isbn);
                bundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
                bundle.putString("pkgId", pkgId);
                bundle.putBoolean("is_18X", extra.is18X);
                bundle.putString("BookSelfType", BookLogic.BookSelfType.Buy.toString());
                bundle.putString("ga_tag_category", getString(R.string.mainpage_module_recent_buy));
                BookShelfLogic.getInstance().openBookInfo(requireActivity(), bundle);
            } else {
                BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Buy;
                String gaCategory = getString(R.string.mainpage_module_recent_buy);
                BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), bookSelfType, extra.isMultipleBook, pkgId, categoryId, gaCategory);
            }
        }
    }

    @Override
    public void onClickFollow(String bookId) {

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

    /**
     * Calls super first and then handles the availability check. Trace: checkTimes becomes 1, 2,
     * 3, 4 on four checks a second apart, each rescheduling while the category is unavailable; the
     * fifth makes it 5 and stops. Once the category is available, the loader restarts and no
     * further check is sent.
     */
    public class MyHandler extends Handler {
        public MyHandler(Looper looper) { super(looper); }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == MSG_WHAT_CHECK_CATEGORY_EXIST) {
                checkTimes ++;
                if (checkTimes < 5 && isAdded()) {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    if (UserPreferencesManager.getInstance().getCategoryRecentBuyAvailable(userId)) {
                        restartLoader();
                    } else {
                        this.sendEmptyMessageDelayed(MSG_WHAT_CHECK_CATEGORY_EXIST, 1000);
                    }
                }
            }
        }
    }

    private final Object mEventBusHandler = new Object(){
        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList event) {
            ModuleRecentBuyFragmentV5.this.onGetBookListDone(event);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModuleRecentBuyFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
            ModuleRecentBuyFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }
    };

    /**
     * Acts only while the main activity reports the new home page visible, and casts the activity
     * to MainActivityV5. It requests the list again with the current tag, then reloads local rows
     * after 500 ms without waiting for the reply.
     */
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            String userId = SystemManager.getInstance().getCurrentUser();
            if (UserPreferencesManager.getInstance().getCategoryRecentBuyAvailable(userId)) {
                postInHandler(() -> SyncDataLogic.getInstance().getBookListV5(pkgId, categoryId, randomViewID + ""));
                postInHandler(() -> restartLoader(), 500);
            }
        }
    }

    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        // Drops all pending posted work and the availability check before posting the loader
        // teardown.
        removeHandlerCallbacks(MSG_WHAT_CHECK_CATEGORY_EXIST);
        if (mHandler != null && isLoaderExist) {
            mHandler.post(() -> {
                destroyLoader(ID_RECENT_BUY);
                isLoaderExist = false;
            });
        }
    }

    private void postInHandler(Runnable r) {
        postInHandler(r, 0);
    }

    /**
     * Each wrapper removes itself from runnableQueue when it runs, so the queue holds only work
     * not yet run. The last element is the wrapper just added, and that is what gets posted.
     */
    private void postInHandler(Runnable r, long time) {
        if (mHandler != null) {
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    runnableQueue.remove(this);
                    r.run();
                }
            });
            if (time > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), time);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * Removing each recorded wrapper with a null token cancels every posting of it. The queue is
     * then cleared, and each message code in what is also removed.
     */
    private void removeHandlerCallbacks(final int... what) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable r : runnableQueue) {
                if (mHandler != null)
                    mHandler.removeCallbacks(r, null);
            }
            runnableQueue.clear();
        }
        if (what != null && what.length > 0 && mHandler != null) {
            for (int w : what) {
                if (mHandler != null)
                    mHandler.removeMessages(w);
            }
        }
    }

    /**
     * Destroys the loader if it is active and cancels pending handler work before the base class
     * cleanup.
     */
    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(ID_RECENT_BUY);
            isLoaderExist = false;
        }
        removeHandlerCallbacks(MSG_WHAT_CHECK_CATEGORY_EXIST);
        super.removeAllCallbacks();
    }

    @Override
    public void updateVisibleChild() {
        // Redraws the rows from the current cursor; cursorAdapter must already have been created
        // by init.
        cursorAdapter.notifyDataSetChanged();
    }

}
