/*
 * Shows the list of running downloads on a swipeable list: the MonitorDownload cursor loader feeds
 * a SwipeDownloadListCursorAdapter, and the fragment pops itself off the back stack shortly after
 * that cursor comes back empty. While the fragment is resumed it is registered on the Otto bus,
 * and each download progress event is handed to a Handler, unless the list is being scrolled,
 * which writes the new percentage straight into the matching visible row. Swipe state is kept in a
 * SparseBooleanArray of open rows: opening a row closes the rows recorded as open, and touch
 * scrolling closes all rows and disables swiping until the list is idle again. On phones, the
 * activity's sliding is turned off from onResume until onDetach, and the leave button simply pops
 * the back stack.
 */
package com.cyvoria.eReader.fragment.notify;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.SwipeDownloadListCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.DownloadProgressEvent;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.squareup.otto.Subscribe;

public class NotifyDownloadFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnAdapterAction,
        AbsListView.OnScrollListener {

    /**
     * Loader id for the cursor of running downloads, started in init.
     */
    private static final int MonitorDownload = 1;
    private static final int MonitorDownloadCount = 2;

    // 背景
    private LinearLayout rootLayout;

    // 離開
    private Button notify_leave_Btn;

    private SwipeDownloadListCursorAdapter downloadListCursorAdapter;
    private SwipeListView downloadListView;

    /**
     * True from touch scroll until the list is idle; while it is true, progress events are dropped
     * rather than queued.
     */
    boolean isScrolling = false;

    // Swipe
    private SparseBooleanArray swipeOpenStatusSparseBooleanArray;

    /**
     * Read in onCreateView and passed to the adapter in init, which runs later from onViewCreated.
     */
    private boolean isPad;

    /**
     * Used only to delay the back-stack pop once no downloads are left.
     */
    private Handler mHandler;

    /**
     * 為 SwipeListView 的 Adapter(SwipeDownloadListCursorAdapter), 接收下載進度事件
     **/
    Handler progressEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DownloadProgressEvent downloadProgressEvent = (DownloadProgressEvent) msg.obj;
            LogUtil.d(LOGTAG, "progressEventHandler, " + downloadProgressEvent.toString());

            int firstVisablePosition = downloadListView.getFirstVisiblePosition();
            int lastVisablePosition = downloadListView.getLastVisiblePosition();
            // Example: with rows 4 to 9 visible, numItemsVisible is 6 and getChildAt runs from 0
            // to 5.
            int numItemsVisible = lastVisablePosition - firstVisablePosition + 1;

            for (int i = 0; i < numItemsVisible; i++) {
                // getChildAt 以目前顯示的第一個 child 為 0
                View v = downloadListView.getChildAt(i);
                if (null != v) {
                    TextView bookProgress_TxV = (TextView) v.findViewById(R.id.bookProgress_TxV);
                    String bookId = (String) bookProgress_TxV.getTag();
                    LogUtil.d(LOGTAG, "bookId, " + bookId + ", UrlstrId=" + downloadProgressEvent.getUrlstrId());
                    // A row matches when the book id stored as the progress view's tag equals the
                    // event's UrlstrId; handling stops at the first matching row whether or not
                    // its text changes.
                    if (bookId.equals(downloadProgressEvent.getUrlstrId())) {
                        TextView tvBookName = (TextView) v.findViewById(R.id.bookName_TxV);
                        if (null != tvBookName) {
                            String bookName = (String) tvBookName.getText();
                            LogUtil.d(LOGTAG, "bookName, " + bookName);
                        }
                        if (null != bookProgress_TxV) {
                            int progressNow = 0;
                            try {
                                // 先去掉%再轉成整數, 失敗則仍為 0
                                String progressStr = bookProgress_TxV.getText().toString();
                                if (!progressStr.isEmpty()) {
                                    // Example: text "45%" gives indexOf 2 and substring "45", so
                                    // progressNow is 45; text without "%" makes substring throw
                                    // and progressNow stays 0.
                                    progressNow = Integer.valueOf(progressStr.substring(0, progressStr.indexOf("%")));
                                }
                            } catch (Exception e) {

                            }

                            // 比較一下上一次顯示的
                            if (progressNow < downloadProgressEvent.getPercentage()
                                    && downloadProgressEvent.getPercentage() < 100) {
                                bookProgress_TxV.setText(downloadProgressEvent.getPercentage() + "%");
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Sliding is disabled here on every resume but re-enabled only in onDetach, so it stays
        // off through pause and resume cycles on phones.
        if (!SystemManager.getInstance().isPad()) {
            ((MainActivityEx) getActivity()).setSlidingEnabled(false);
        }
        // Registration pairs with the unregister in onPause, so progress events reach
        // downloadProgressChanged only while the fragment is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (!SystemManager.getInstance().isPad()) {
            ((MainActivityEx) getActivity()).setSlidingEnabled(true);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // rootLayout is kept in a field because findView looks up the child views from it in
        // onViewCreated.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_notify_download_phone, null);

        // 為rootLayout設置一個onTouch事件，要跟其他View區隔開來
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch that reaches the root background, so it
                // stops there instead of reaching views behind this fragment.
                return true;
            }
        });
        // Must be set before onViewCreated, because init passes it to the adapter.
        isPad = SystemManager.getInstance().isPad();

        mHandler = new Handler();

        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 對View中的物件做個別針的動作(宣告 Object)，主要目的是要把View中的UI元件綁到Java的物件上
        findView();
        // init uses the views that findView assigns, so the order of these two calls matters.
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * 找出目前畫面上使用到的物件
     */
    private void findView() {
        notify_leave_Btn = (Button) rootLayout.findViewById(R.id.notify_leave_Btn);
        downloadListView = (SwipeListView) rootLayout.findViewById(R.id.downloadListView);

    }

    private void init() {

        // Swipe
        swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();

        SwipeListView swipeListView = downloadListView;

        swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {

            public void onOpened(int position, boolean toRight) {

                LogUtil.i("SwipeListView", "onOpened, position : " + position);

                // size is taken before the loop, and closeAnimate may trigger onClosed and delete
                // entries during it; rows at or beyond the adapter count are skipped, since they
                // no longer exist in the list.
                int size = swipeOpenStatusSparseBooleanArray.size();
                for (int i = 0; i < size; i++) {
                    int rowToClose = swipeOpenStatusSparseBooleanArray.keyAt(i);
                    boolean opened = swipeOpenStatusSparseBooleanArray.valueAt(i);
                    LogUtil.i("rowToClose : " + rowToClose + " | opened : " + opened);
                    if (opened) {
                        LogUtil.i("SwipeListView", "close : " + rowToClose);
                        if (rowToClose < downloadListCursorAdapter.getCount()) {
                            downloadListView.closeAnimate(rowToClose);
                        }
                    }
                }

                // The new row is recorded only after the others have been closed, so the loop
                // never closes the row that has just opened.
                swipeOpenStatusSparseBooleanArray.put(position, true);

            }

            public void onClosed(int position, boolean fromRight) {

                LogUtil.i("SwipeListView", "onClosed, position : " + position);


                // Deleting rather than storing false keeps isSwipeDeleteMode a simple size check.
                swipeOpenStatusSparseBooleanArray.delete(position);

            }

            public void onStartOpen(int position, int action, boolean right) {

                LogUtil.i("SwipeListView", String.format("onStartOpen %d - action %d", position,
                        action));

            }

            public void onStartClose(int position, boolean right) {

                LogUtil.i("SwipeListView", String.format("onStartClose %d", position));

            }

            public void onClickFrontView(int position) {

                LogUtil.i("SwipeListView", String.format("onClickFrontView %d", position));

            }

            public void onClickBackView(int position) {

                LogUtil.i("SwipeListView", String.format("onClickBackView %d", position));

            }

        });

        downloadListView.setOnScrollListener(this);

        // 離開
        notify_leave_Btn.setOnClickListener(this);

        // 下載狀況的Adapter
        downloadListCursorAdapter = new SwipeDownloadListCursorAdapter(getActivity(), null, 1,
                isPad);
        // The adapter reports swipe-delete and other row actions back through the OnAdapterAction
        // methods below.
        downloadListCursorAdapter.setOnAdapterAction(this);

        downloadListView.setAdapter(downloadListCursorAdapter);

        // 設定下載狀況Adapter的Loader
        getLoaderManager().initLoader(MonitorDownload, null, this);

    }

    /**
     * True while any row is recorded as swiped open.
     */
    public boolean isSwipeDeleteMode() {
        int size = swipeOpenStatusSparseBooleanArray.size();
        return size > 0;
    }

    public void closeSwipedListView() {
        closeAllSwipedListViewItems(downloadListView);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // Returns null for any other id.
        switch (id) {
            case MonitorDownload:
                cursorLoader = DownloadLogic.getInstance().getMonitorDownloadingCursorLoader(
                        getActivity());
                break;

            case MonitorDownloadCount:
                cursorLoader = DownloadLogic.getInstance().getMonitorDownloadCountCursorLoader(
                        getActivity());
                break;
        }
        if (null != cursorLoader) {
            // Limits reloads to at most one every 100 ms while the download table changes quickly.
            cursorLoader.setUpdateThrottle(100);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (null != cursor) {
            switch (loader.getId()) {
                case MonitorDownload:
                    // An empty cursor pops the fragment 100 ms later; the cursor is still swapped
                    // in below, so the list shows empty until then.
                    if (cursor.getCount() == 0) {
                        // 如果沒有任何下載了, 關閉此Fragment
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception from the delayed pop, such as getActivity()
                                // returning null after detaching, is swallowed and the fragment
                                // stays where it is.
                                try {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } catch (Exception e) {

                                }
                            }
                        }, 100);

                    }
                    downloadListCursorAdapter.swapCursor(cursor);
                    break;
                case MonitorDownloadCount:
                    cursor.moveToFirst();
                    break;
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case MonitorDownload:
                // Releases the cursor before the loader closes it; the null check covers a reset
                // before init has built the adapter.
                if (downloadListCursorAdapter != null) {
                    downloadListCursorAdapter.swapCursor(null);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Only the leave button is registered with this listener, so any click leaves the screen.
        getActivity().getSupportFragmentManager().popBackStack();

    }

    @Override
    public void showSeriesBook(View convertView, View parent, View v, String isbn,
                               OnBookAction.COVER_TYPE coverType, PopupWindow.OnDismissListener dismissListener,
                               boolean scrollToMyCover, int column, int offset,
                               AdapterExtraData adaptExtra) {
    }

    @Override
    public boolean enableEditMode() {
        return false;
    }

    @Override
    public void selectedAll(boolean isSelect) {
    }

    @Override
    public void openBookOrInfo(View v, String isbn, AdapterExtraData extra) {
    }

    @Override
    public void openArticleOrInfo(View v, String isbn, int catId, AdapterExtraData extra) {
        SystemManager.dbgLog("", "openArticleOrInfo");
    }

    @Override
    public void swipeViewDeleteBook(String isbn) {
        // Open rows are closed at once, and the adapter is refreshed 200 ms later rather than
        // immediately.
        closeAllSwipedListViewItems(downloadListView);

        downloadListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("swipeViewDeleteBook, 延後200ms更新一下畫面");
                if (null != downloadListCursorAdapter) {
                    downloadListCursorAdapter.notifyDataSetChanged();
                }
            }
        }, 200);
    }

    @Override
    public void swipeViewDeleteArticle(String isbn, int catId) {
    }

    @Override
    public void swipeViewEditBook(String isbn) {
    }

    @Override
    public void swipeViewUnSubscriptionBook(String isbn) {
    }

    /**
     * Closes every open row and then restores left swiping, which the touch-scroll case turns off.
     */
    protected void closeAllSwipedListViewItems(SwipeListView swipeListView) {
        if (null != swipeListView) {
            swipeListView.closeOpenedItems();
        }
        if (null != swipeListView) {
            LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
            swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (null != downloadListView) {
            switch (scrollState) {
                // Back at rest, left swiping is allowed again and progress events are accepted
                // once more.
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
                    downloadListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
                    isScrolling = false;

                    break;
                // A touch scroll closes all open rows and disables swiping; the fling state is not
                // handled, so isScrolling stays true through a fling until the list becomes idle.
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    isScrolling = true;
                    closeAllSwipedListViewItems(downloadListView);
                    LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_NONE");
                    downloadListView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
                    break;
            }
        }

    }

    /**
     * Otto calls this on the thread that posted the event; the Handler moves the UI update onto
     * its own looper, and Message.obtain reuses a pooled message instead of allocating a new one.
     */
    @Subscribe
    public void downloadProgressChanged(DownloadProgressEvent downloadProgressEvent) {
        if (!isScrolling) {
            Message progressEventMessage = Message.obtain();
            progressEventMessage.obj = downloadProgressEvent;
            progressEventHandler.sendMessage(progressEventMessage);
        }
    }

}
