/*
 * Shows the user's collected read-later articles in a swipe-to-reveal list and handles opening and
 * removing them. onViewCreated attaches a cursor adapter and starts a delayed loader;
 * onLoadFinished swaps the cursor in or shows an empty image. A position map keeps at most one row
 * swiped open at a time, and scroll-state changes switch the adapter's busy flag and the list's
 * swipe mode. Opening an article sends an analytics open event and remembers the id, so onResume
 * can send the matching close event when the user returns.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.ReadLaterListCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ReadLaterFragmentV5 extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnAdapterAction, AbsListView.OnScrollListener {
    protected static final String KEY_CATEGORY = "category";
    protected static final String KEY_PACKAGE = "package";
    private static final int LOADER_READ_LATER = 1;
    protected SwipeListView readLaterList;
    protected ReadLaterListCursorAdapter localListAdapter;
    /**
     * Both are written by setFilter and read back from the arguments Bundle in onCreateView, so
     * they survive fragment recreation.
     */
    protected ShePair category, pkg;
    private ImageView emptyView;

    public Tracker myTracker;
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    public String ga_book_opened = "";

    /**
     * Keys are adapter positions that reported onOpened, each mapped to true. A key is removed in
     * onClosed, so the map's size counts the rows still open.
     */
    protected SparseBooleanArray swipeOpenStatusSparseBooleanArray;

    /**
     * Set only on a fling, so the idle and touch-scroll branches clear the adapter's busy flag
     * only if a fling set it.
     */
    boolean isFlinged = false;

    /**
     * Use this factory rather than the bare constructor: onCreateView reads the arguments Bundle,
     * and only setFilter fills it.
     */
    public static ReadLaterFragmentV5 newInstance(ShePair category, ShePair pkg) {
        ReadLaterFragmentV5 f = new ReadLaterFragmentV5();
        f.setFilter(category, pkg);
        return f;
    }


    /**
     * The filter is kept both in fields and in the arguments Bundle. Only the Bundle survives when
     * the system recreates the fragment, and onCreateView reloads the fields from it.
     */
    public void setFilter(ShePair category, ShePair pkg) {
        this.category = category;
        this.pkg = pkg;

        Bundle args = new Bundle();
        args.putParcelable(KEY_CATEGORY, category);
        args.putParcelable(KEY_PACKAGE, pkg);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //------Get args from setArg
        Bundle args = getArguments();
        // getArguments() returns null unless setFilter ran, so a fragment made only with the
        // no-arg constructor fails here.
        category = args.getParcelable(KEY_CATEGORY);
        pkg = args.getParcelable(KEY_PACKAGE);
        //---------------------------

        View view = inflater.inflate(R.layout.fragment_readlater_v5, container, false);
        if (view == null)
            return null;

        readLaterList = (SwipeListView) view.findViewById(R.id.local_list_mode);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Sets the offset to the screen width minus the converted value of 106 dp. For example, if
        // the conversion gives 318 px on a 1080 px wide screen, the offset is 762.
        readLaterList.setOffsetLeft(displayMetrics.widthPixels - SystemManager.getInstance().convertDpToPixel(106.0F));    //button left offset

        readLaterList.setSwipeOpenOnLongPress(false);

        swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
        readLaterList.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                Log.i("SwipeListView", "onOpened, position : " + position);
                int rowToClose;
                boolean isOpened;
                for (int i = 0, len = swipeOpenStatusSparseBooleanArray.size(); i < len; i++) {
                    rowToClose = swipeOpenStatusSparseBooleanArray.keyAt(i);
                    isOpened = swipeOpenStatusSparseBooleanArray.valueAt(i);

                    LogUtil.i("rowToClose : " + rowToClose + " | opened : " + isOpened);
                    if (isOpened) {
                        LogUtil.i("SwipeListView", "close : " + rowToClose);
                        readLaterList.closeAnimate(rowToClose);
                    }
                }

                swipeOpenStatusSparseBooleanArray.put(position, true);
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                Log.i("SwipeListView", "onClosed, position : " + position);

                // Removing the key is what lets isSwipeDeleteMode report false once all rows are
                // closed.
                swipeOpenStatusSparseBooleanArray.delete(position);

                // Invalidating the adapter makes the list rebind its visible rows after a row
                // closes.
                localListAdapter.notifyDataSetInvalidated();
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                LogUtil.i("SwipeListView",
                        String.format("onStartOpen %d - action %d", position, action));
            }

            @Override
            public void onStartClose(int position, boolean right) {
                LogUtil.i("SwipeListView", String.format("onStartClose %d", position));
            }

            @Override
            public void onClickFrontView(int position) {
                LogUtil.i("SwipeListView", String.format("onClickFrontView %d", position));
            }

            @Override
            public void onClickBackView(int position) {
                LogUtil.i("SwipeListView", String.format("onClickBackView %d", position));
            }

            @Override
            public int onChangeSwipeMode(int position) {
                // Every row is allowed to swipe left only, whatever its position.
                return SwipeListView.SWIPE_MODE_LEFT;
            }
        });

        emptyView = (ImageView) view.findViewById(R.id.emptyView);
        // Tablets get their own empty-state image; both images are decoded through BitmapUtil.
        if (SystemManager.getInstance().isPad())
            emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.no_collect_pad));
        else
            emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.no_collect));

        myTracker = HBApplication.getInstance().getDefaultTracker();
        // Tags this tracker with the current user, so later hits carry the user id.
        myTracker.set("&uid", SystemManager.getInstance().getCurrentUser());

        // The category path is built from two string resources. It is also stored on the host
        // activity, which onResume reads later for the recommend close event.
        ga_category = "/" + getString(R.string.category_bookshelf) + "/" + getString(R.string.category_readlater);
        ((MainActivityV5) getActivity()).ga_recommend_category = ga_category;
        return view;
    }

    public ReadLaterFragmentV5() {
    }

    /**
     * @return true if any swiped row is currently open.
     */
    public boolean isSwipeDeleteMode() {
        return (swipeOpenStatusSparseBooleanArray.size() > 0);
    }

    public void closeSwipedListView() {
        closeAllSwipedListViewItems(readLaterList);
    }

    /**
     * Returns the row view for the given adapter position, or null if it is not on screen.
     */
    protected View getClickedView(SwipeListView listView, int position) {
        // Converts an adapter position into an index among the visible child views. For example,
        // position 12 with first visible position 10 gives child 2.
        int relativeLocation = position - listView.getFirstVisiblePosition();
        View view;

        if (relativeLocation >= 0 && relativeLocation < listView.getChildCount()) {
            view = listView.getChildAt(relativeLocation);
        } else {
            Log.w(LOGTAG, "Unable to get view for desired position, because it's not being displayed on screen.");
            view = null;
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The adapter starts with no cursor; onLoadFinished supplies one once the loader delivers
        // data.
        localListAdapter = new ReadLaterListCursorAdapter(getActivity(),
                null,
                R.layout.item_read_later_list_v5,
                BookLogic.BookSelfType.Collect_Article,
                readLaterList);

        readLaterList.setAdapter(localListAdapter);
        // Registers this fragment as the adapter's action handler, so row taps and swipe buttons
        // reach openArticleOrInfo and swipeViewDeleteArticle.
        localListAdapter.setOnAdapterAction(this);

        readLaterList.setOnScrollListener(this);


        initLoader();
    }

    private void initLoader() {
        // The restart runs 350 ms later on the main thread. The isAdded check skips it if the
        // fragment was detached in the meantime, because getLoaderManager needs an attached
        // fragment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                // restartLoader drops any existing loader with this id, so each new view triggers
                // a fresh query rather than reusing old results.
                getLoaderManager().restartLoader(LOADER_READ_LATER, null, ReadLaterFragmentV5.this);
            }
        }, 350);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored: only one loader is used, and it comes from
        // CollectArticleLogic.
        return CollectArticleLogic.getInstance().getCollectArticlesLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        if (data == null || data.getCount() <= 0) {
            // A null cursor or zero rows shows the empty image. INVISIBLE, unlike GONE, keeps the
            // list's layout space.
            emptyView.setVisibility(View.VISIBLE);
            localListAdapter.swapCursor(null);
            readLaterList.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            localListAdapter.swapCursor(data);
            readLaterList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        if (localListAdapter != null) {
            localListAdapter.swapCursor(null);
        }
    }

    @Override
    public void showSeriesBook(View momView, View vProgressView, View downloadIconView, String bookid, OnBookAction.COVER_TYPE coverType,
                               PopupWindow.OnDismissListener onDismissListener, boolean isPop,
                               int x, int y, AdapterExtraData extraData) {
        SystemManager.dbgLog(LOGTAG, "showSeriesBook");
    }

    @Override
    public boolean enableEditMode() {
        SystemManager.dbgLog(LOGTAG, "enableEditMode");
        // Edit mode is allowed only while a user is logged in.
        if (PersonalLogic.getInstance().isLogin())
            return true;
        return false;
    }

    @Override
    public void openBookOrInfo(View view, String bookId, AdapterExtraData extraData) {
        SystemManager.dbgLog(LOGTAG, "openBookOrInfo");
    }

    @Override
    public void openArticleOrInfo(View view, String bookId, int groupPosition, AdapterExtraData extraData) {
        SystemManager.dbgLog(LOGTAG, "openArticleOrInfo");

        //GA
        ga_action = getString(R.string.action_open);
        // The label reuses the recommend label resource, followed by the article id.
        ga_label = getString(R.string.label_recommend) + "/" + bookId;

        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(ga_category)
                .setAction(ga_action)
                .setLabel(ga_label)
                .setCustomDimension(1, SystemManager.getInstance().getCurrentUser())
                .build());

        // Remembering the id lets onResume send the matching close event when the user comes back
        // from the article, after which it clears this field.
        ga_book_opened = bookId;

        String userId = SystemManager.getInstance().getCurrentUser();
        CollectArticleLogic.getInstance().openArticle(userId, bookId, groupPosition, BookLogic.BookSelfType.Collect_Article, getActivity(), true);
    }

    @Override
    public void swipeViewDeleteBook(String bookid) {
        SystemManager.dbgLog(LOGTAG, "swipeViewDeleteBook");
    }

    @Override
    public void swipeViewDeleteArticle(String bookid, final int index) {
        SystemManager.dbgLog(LOGTAG, "swipeViewDeleteArticle");
        // Without network the method does nothing and shows no message.
        if (SystemManager.checkNetWorkState(getActivity())) {
            BookLogManager.getInstance().saveLogReaderBtn("取消文章");

            // The dialog can be cancelled by the user. Both callbacks check isShowing, so a dialog
            // that was already cancelled is not dismissed a second time.
            final ProgressDialog mLoadingDialog = new ProgressDialog(getActivity());
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.show();
            String userId = SystemManager.getInstance().getCurrentUser();
            CollectArticleLogic.getInstance().removeCollerctArticle(userId, bookid, index, getActivity(), new CollectArticleLogic.DeleteArticlesListener() {

                @Override
                public void deleteSuccess(String bookId, int groupPosition) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }

                @Override
                public void deleteFail(String bookId, int groupPosition) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }

                @Override
                public int getBookLogShelf() {
                    // Returns a fixed shelf code for the removal log.
                    return 21;
                }
            });
        }
    }

    @Override
    public void swipeViewEditBook(String bookid) {
        SystemManager.dbgLog(LOGTAG, "swipeViewEditBook");
    }

    @Override
    public void swipeViewUnSubscriptionBook(String bookid) {
        SystemManager.dbgLog(LOGTAG, "swipeViewUnSubscriptionBook");

    }

    @Override
    public void selectedAll(boolean show) {

    }

    /*
     * on scroll listener
     */

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A disabled list is handled the same as an idle one, so swiping is re-enabled even if no
        // idle event follows.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || !readLaterList.isEnabled()) {
            if (isFlinged) {
                localListAdapter.setBusy(false);
                isFlinged = false;
            }

            LogUtil.w("onScrollStateChanged", "SCROLL_STATE_IDLE");

            checkSwipeListViewSwipeAble(readLaterList);

        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            // Busy mode starts only on a fling; a slow touch drag leaves the adapter in its normal
            // binding mode.
            localListAdapter.setBusy(true);

            LogUtil.w("onScrollStateChanged", "SCROLL_STATE_FLING");

            isFlinged = true;

        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

            closeAllSwipedListViewItems(readLaterList);
            // A drag that starts a new touch ends any earlier fling, so busy mode is cleared here
            // and the next idle event does not reset the busy state a second time.
            if (isFlinged) {
                localListAdapter.setBusy(false);
                isFlinged = false;
            }

            LogUtil.w("onScrollStateChanged", "SCROLL_STATE_TOUCH_SCROLL");

            LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_NONE");
            // This must come after closeAllSwipedListViewItems, which sets the mode to
            // SWIPE_MODE_LEFT; reversing the order would leave rows swipeable while dragging.
            readLaterList.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);

        } else {
            LogUtil.w("onScrollStateChanged", "???");
        }
    }

    /**
     * The null checks let this run before the list view exists. It both closes open rows and
     * switches swipe mode back to left-only.
     */
    protected void closeAllSwipedListViewItems(SwipeListView listView) {
        if (listView != null)
            listView.closeOpenedItems();

        if (listView != null) {
            LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
            listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        }
    }

    protected void checkSwipeListViewSwipeAble(SwipeListView listView) {
        if (listView != null) {
            LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
            listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty id means no article was opened from this fragment since the last resume, so no
        // close event is sent.
        if (ga_book_opened.length() > 0) {
            ga_action = getString(R.string.action_close);
            ga_label = getString(R.string.label_recommend) + "/" + ga_book_opened;

            myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(ga_category)
                    .setAction(ga_action)
                    .setLabel(ga_label)
                    .setCustomDimension(1, SystemManager.getInstance().getCurrentUser())
                    .build());

            // Cleared so each open produces a single close event.
            ga_book_opened = "";
        }

        // The host activity must be a MainActivityV5. This sends the close event for an article
        // opened from the recommend flow, using the category that onCreateView stored on the
        // activity.
        if (((MainActivityV5) getActivity()).ga_recommend_book_opened.length() > 0) {
            ((MainActivityV5) getActivity()).ga_recommend_action = getString(R.string.action_close);
            ((MainActivityV5) getActivity()).ga_recommend_label = getString(R.string.label_recommend) + "/" + ((MainActivityV5) getActivity()).ga_recommend_book_opened;

            myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(((MainActivityV5) getActivity()).ga_recommend_category)
                    .setAction(((MainActivityV5) getActivity()).ga_recommend_action)
                    .setLabel(((MainActivityV5) getActivity()).ga_recommend_label)
                    .setCustomDimension(1, SystemManager.getInstance().getCurrentUser())
                    .build());

            ((MainActivityV5) getActivity()).ga_recommend_book_opened = "";
        }

    }

    @Override
    public void onPause() {
        // Open rows are closed before the fragment pauses, so none are still open when it resumes.
        closeSwipedListView();
        super.onPause();
    }

    public SwipeListView getListView() {
        return this.readLaterList;
    }
}
