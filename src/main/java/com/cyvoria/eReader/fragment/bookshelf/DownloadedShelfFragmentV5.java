/*
 * Shows the user's downloaded books for the current category and package in a grid, filled from a
 * cursor loader. Selection, deletion and opening a book or its info page are handled here. When AR
 * is supported, up to three more loaders collect a capped list of AR-capable books. A tap on the
 * AR entry turns those lists into JSON and sends them in a custom-scheme view intent to a separate
 * viewer app. Loader results arrive in onLoadFinished, which fills the list fields that the click
 * handlers later read. A static handler shows and dismisses the delete progress dialog. It reaches
 * the activity only through static fields set on attach.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.DownloadedBookRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.DownloadedBook;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.ARBookShelfData;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeToDownloadHistoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The host activity is expected to be a MainActivityV5: several methods cast to it, and onAttach
 * does so without a check, so any other host throws ClassCastException there.
 */
public class DownloadedShelfFragmentV5 extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        OnAdapterAction, DownloadedBookRecyclerViewAdapter.IDownloadedBookListener,
        BookShelfEditFragmentV5.BookShelfEditActionListener,
        BookLogic.DeleteBookListener,
        View.OnClickListener {
    /**
     * Log tag used when logging the row count of each current-category load.
     */
    public static final String TAG = "DownloadedShelfFragmentV5";
    private View rootView;

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent event) {
            DownloadedShelfFragmentV5.this.onLoginStatusChange(event);
        }
    };

    protected ImageView emptyView;
    /**
     * Message codes handled by DialogHandler. The show code is sent by showDeleteBook and the
     * dismiss code by deleteBookFinish.
     */
    public static final int MSG_SHOW_DELETE_DIALOG = 0;
    public static final int MSG_DISMISS_DELETE_DIALOG = 1;

    // id of loaders
    private static final int ID_LOCAL_CONTENT = 5; // 目前分類的下載書籍
    /**
     * Each loader id selects one query in onCreateLoader and one branch in onLoadFinished. The
     * three ids other than ID_LOCAL_CONTENT are started only when BuildFlag.SUPPORT_AR is set.
     */
    private static final int ID_LOCAL_CONTENT_ALL = 10; // 全部的下載書籍
    private static final int ID_AR_BOOKS = 30;  // AR 書單
    private static final int ID_LBS_AR_BOOKS = 40;  // LBS AR 書單

    /**
     * setFilter and setCategoryId treat any category id containing "-1" as the all-categories
     * label for analytics. onCreateLoader passes the raw value into the current-category query.
     */
    private String mCategoryId = "-1";
    private String mPkgId;
    /**
     * Latches the last-read sync alert to one check per fragment instance. It is set inside a
     * block synchronized on the fragment, on the main thread.
     */
    private boolean isShowSyncMsg = false;
    /**
     * Row count of the last non-empty current-category load. An empty cursor leaves the old value,
     * because it is assigned only after moveToFirst succeeds.
     */
    private int mBookCount = 0;

    private boolean isEditModeOn = false;

    /**
     * Ids ticked in edit mode, kept in tap order. onBookSelected adds or removes one occurrence
     * per callback. Its size is the number of delete callbacks that checkDeleteFinish waits for.
     */
    private final ArrayList<String> mSelectedBookIds = new ArrayList<>();
    private RecyclerView mRecyclerView;

    private GridLayoutManager mGridLayoutManager;
    /**
     * Tracks whether the download-record bar is slid in. showDownloadRecord starts an animation
     * only when the requested state differs, so repeated scroll events do not restart it.
     */
    private boolean isShowDownloadRecord = true;
    private RelativeLayout rlDownloadRecord;
    private Button btnDownloadRecord;
    /**
     * Main-looper handler created in onCreateView. onLoginStatusChange checks it for null.
     * sortBook, makeDownloadShowHide and _checkShowAlertLastReadSyncTime assume the view has been
     * created.
     */
    private Handler mHandler;

    /**
     * Static, so every instance shares the value from the most recent setFilter. Its second
     * element is passed to the toolbar book count.
     */
    private static ShePair mBookShelfType;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * fragment. Messages sent from the worker threads in showDeleteBook and deleteBookFinish are
     * handled there.
     */
    private final DialogHandler mDialogHandler = new DialogHandler();
    /**
     * Analytics strings. ga_category is built in setFilter and setCategoryId. ga_book_opened is
     * set when a book is opened and cleared in onResume after the close event is logged.
     */
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    public String ga_book_opened = "";

    /**
     * Rebuilt on each current-category load and passed to the adapter with setData.
     */
    private final ArrayList<DownloadedBook> mDownloadedBookList = new ArrayList<>();
    protected DownloadedBookRecyclerViewAdapter mDownloadedBookAdapter;

    /**
     * Each AR list is cleared and refilled in its own loader branch, with at most maxCount (10)
     * entries. onClick reads them when the AR entry is tapped.
     */
    private final ArrayList<ARBookShelfData> mDownloadedShelfData = new ArrayList<>();
    private final ArrayList<ARBookShelfData> mArBookListData = new ArrayList<>();
    private final ArrayList<ARBookShelfData> mLbsArBookListData = new ArrayList<>();
    private static Activity mActivity;
    private static ProgressDialog mLoadingDialog;
    /**
     * Per-batch counts of delete callbacks. checkDeleteFinish resets both to zero once their sum
     * reaches the selection size.
     */
    private int deleteSuccess;
    private int deleteFail;

    private ImageView imgLaunchAR;

    /**
     * Kept so that init can remove the previous decoration before adding a new one. Otherwise each
     * configuration change would stack another spacing decoration on the grid.
     */
    private GridSpacingItemDecoration mGridSpacingItemDecoration = null;

    /**
     * Taken from the activity on attach. showCategoryLayout acts only when it is a
     * BookShelfFragment.
     */
    private Fragment currentContentFragment;

    /**
     * Sets the filter before the fragment is added. The filter is stored without starting a
     * loader, and the first query runs from init.
     */
    public static DownloadedShelfFragmentV5 newInstance(String queryId, String pkgId, ShePair shePair) {
        DownloadedShelfFragmentV5 f = new DownloadedShelfFragmentV5();
        f.setFilter(queryId, pkgId, shePair);
        return f;
    }

    /**
     * Stores the category, package and shelf type and builds ga_category without touching loaders.
     * For example, category "5" gives the bookshelf label, "_", the download label, "_" and "5".
     * Category "-1" puts the all-categories label in place of "5".
     */
    public void setFilter(String categoryId, String pkgId, ShePair shePair) {
        mCategoryId = categoryId;
        this.mPkgId = pkgId;
        mBookShelfType = shePair;

        String category_name = (categoryId.contains("-1"))
                ? HBApplication.getAppContext().getString(R.string.category_cagegory_all)
                : categoryId;
        ga_category = HBApplication.getAppContext().getString(R.string.category_bookshelf) + "_"
            + HBApplication.getAppContext().getString(R.string.category_download)
            + "_" + category_name;
    }

    /**
     * Same analytics label as setFilter, but also requeries the current-category loader.
     * restartLoader does nothing while the fragment is not added.
     */
    public void setCategoryId(String categoryId) {
        mCategoryId = categoryId;
        String category_name = (categoryId.contains("-1"))
                ? HBApplication.getAppContext().getString(R.string.category_cagegory_all)
                : categoryId;
        ga_category = HBApplication.getAppContext().getString(R.string.category_bookshelf) + "_"
                + HBApplication.getAppContext().getString(R.string.category_download)
                + "_" + category_name;
        restartLoader(ID_LOCAL_CONTENT);
    }

    /**
     * The static activity reference is needed before DialogHandler can show anything. The bus
     * registration here matches the unregister in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity and mLoadingDialog are static so the static DialogHandler can reach them. They
        // are cleared on detach and destroy, and the message handlers check for null before use.
        mActivity = activity;
        BusProvider.getInstance().register(mEventBusHandler);
        currentContentFragment = ((MainActivityV5) activity).getCurrentContentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    /**
     * Reached from bus events through mEventBusHandler. Before onCreateView has created mHandler
     * it does nothing.
     */
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        if (mHandler != null) {
            mHandler.post(() -> {

            });
        }
    }

    /**
     * mHandler is created before findView and init, which may post to it. Setting lastClickTime to
     * now makes onClick ignore taps in the first 1000 ms after the view is created.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_downloaded_shelf, container, false);

        mHandler = new Handler(Looper.getMainLooper());
        lastClickTime = System.currentTimeMillis();
        findView();
        init();
        return rootView;
    }

    /**
     * Detaches the click listeners and dismisses any delete dialog that is still showing, so the
     * static field does not keep it after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setupListener(false);
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * Re-finds the views and reruns init, so the span count, adapter, layout manager and spacing
     * decoration are rebuilt for the new configuration and the AR loaders are requeried.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        findView();
        init();
    }

    /**
     * Needs rootView from onCreateView. The empty-shelf image is chosen by device type before it
     * is decoded.
     */
    private void findView() {
        mRecyclerView = rootView.findViewById(R.id.rvBook);
        emptyView = rootView.findViewById(R.id.book_empty);

        // 依裝置類型設定空書櫃的圖片
        ImageView view = emptyView;
        Activity activity = getActivity();
        int resId = SystemManager.getInstance().isPad() ? R.drawable.no_download_pad : R.drawable.no_download;
        Bitmap bitmap = BitmapUtil.readBitmap(activity, resId);
        view.setImageBitmap(bitmap);

        rlDownloadRecord = rootView.findViewById(R.id.download_record_container);
        btnDownloadRecord = rootView.findViewById(R.id.btn_download_record);
        imgLaunchAR = rootView.findViewById(R.id.imgLaunchAR);
    }

    /**
     * Called from onResume, because login state can change while the fragment is hidden. A
     * logged-out user gets a bottom margin of 60 dp on a pad or 50 dp otherwise, converted to
     * pixels. A logged-in user gets zero.
     */
    private void resetAREntryHeight() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgLaunchAR.getLayoutParams();
        if(PersonalLogic.getInstance().isLogin()) {
            params.bottomMargin = 0;
        } else {
            params.bottomMargin = SystemManager.getInstance().convertDpToPixel(SystemManager.getInstance().isPad() ? 60f : 50f);
        }
        imgLaunchAR.setLayoutParams(params);
    }

    private void init() {
        // One span count drives the adapter, the layout manager and the spacing decoration, so all
        // three lay out the same number of columns.
        int spanCount = getGridSpanCount(DATA_TYPE.BOOK);

        mDownloadedBookAdapter = new DownloadedBookRecyclerViewAdapter(getActivity(), spanCount);
        mDownloadedBookAdapter.setDownloadedBookListener(this);
        // The download-record bar is hidden only for logged-out users. showDownloadRecord also
        // does nothing for them.
        if(!PersonalLogic.getInstance().isLogin()) {
            rlDownloadRecord.setVisibility(View.GONE);
        }

        mGridLayoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        int spacing = SystemManager.getInstance().convertDpToPixel(12f);

        if (mGridSpacingItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mGridSpacingItemDecoration);
        }
        mGridSpacingItemDecoration = new GridSpacingItemDecoration(spanCount, spacing, false);
        mRecyclerView.addItemDecoration(mGridSpacingItemDecoration);

        // When scrolling stops with the first visible position at 0, or -1 when nothing is shown,
        // the category tabs are shown again. canScrollVertically(1) being false means the list is
        // at its bottom, which slides the record bar in.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mGridLayoutManager.findFirstVisibleItemPosition() <= 0) {
                        showCategoryLayout(true);
                    }
                }

                showDownloadRecord(!recyclerView.canScrollVertically(1));
            }

            // dy of zero or less (scrolling up, or a layout pass) shows the tabs. Scrolling down
            // hides them.
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                showCategoryLayout(dy <= 0);
            }
        });

        mRecyclerView.setAdapter(mDownloadedBookAdapter);
        setupListener(true);

        // The all-downloads and AR loaders feed the AR entry. The location-based AR loader starts
        // only for experience users, who are the only ones onClick sends down that path.
        if (BuildFlag.SUPPORT_AR) {
            restartLoader(ID_LOCAL_CONTENT_ALL);
            restartLoader(ID_AR_BOOKS);
            // Only experience user can use LBS feature
            if(PersonalLogic.getInstance().isExperience()) {
                restartLoader(ID_LBS_AR_BOOKS);
            }
        }

        // 顯示本地下載的內容
        initLoader();

        // Uploads last-read positions off the main thread. shutdown lets the one submitted task
        // finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            SyncNotesLogic.getInstance().postUserAllBookLastRead(SystemManager.getInstance().getCurrentUser(), false);
        });
        executor.shutdown();

    }

    /**
     * Called with true from init and with false from onDestroy, so the buttons drop their
     * reference to the fragment once it is destroyed.
     */
    private void setupListener(boolean isAttach) {
        if (btnDownloadRecord != null) {
            btnDownloadRecord.setOnClickListener(isAttach ? this : null);
        }
        if (imgLaunchAR != null) {
            imgLaunchAR.setOnClickListener(isAttach ? this : null);
        }
    }

    /**
     * initLoader reuses an existing loader with this id and its last cursor. restartLoader
     * discards it and queries again.
     */
    public void initLoader() {
        LoaderManager.getInstance(this).initLoader(ID_LOCAL_CONTENT, null, this);
    }

    /**
     * LoaderManager needs an added fragment, so calls made before attach or after removal do
     * nothing.
     */
    private void restartLoader(int id) {
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(id, null, this);
        }
    }

    /**
     * Returns null for an unknown id. The all-downloads query passes "-1" for both category and
     * package, where the current-category query uses the fields set by setFilter.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Loader<Cursor> loader = null;

        if (id == ID_LOCAL_CONTENT) {
            loader = BookShelfLogic.getInstance().getLocalDownloadedContentLoader(mCategoryId, mPkgId, "false", getOrder());
        } else if (id == ID_LOCAL_CONTENT_ALL) {
            loader = BookShelfLogic.getInstance().getLocalDownloadedContentLoader("-1", "-1", "false", getOrder());
        } else if (id == ID_AR_BOOKS) {
            loader = BookShelfLogic.getInstance().getArBookListLoader();
        } else if (id == ID_LBS_AR_BOOKS) {
            loader = BookShelfLogic.getInstance().getLbsArBookListLoader();
        }

        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // Cap on kept entries for each of the three AR branches below.
        int maxCount = 10;

        // 目前分類的下載書籍
        if (loader.getId() == ID_LOCAL_CONTENT) {
            mDownloadedBookList.clear();
            // An empty or closed cursor skips this whole block. The toolbar count and mBookCount
            // then keep their earlier values, and only the visibility switch below runs.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    int multiCount = 0;
                    boolean is18X = false;
                    boolean is7X = false;
                    int colIdxTmp = -1;

                    // Optional columns are read with getColumnIndex, which returns -1 when a
                    // column is absent. multiCount then stays 0 and both flags stay false.
                    colIdxTmp = cursor.getColumnIndex("multiCount");
                    if (colIdxTmp > -1) {
                        multiCount = cursor.getInt(colIdxTmp);
                    }

                    // An orderById of 18 sets is18X, and an orderType of 0 sets is7X. Any other
                    // value, or a missing column, leaves the flag false.
                    colIdxTmp = cursor.getColumnIndex("orderById");
                    if (colIdxTmp > -1) {
                        if (cursor.getInt(colIdxTmp) == 18) {
                            is18X = true;
                        }
                    }

                    colIdxTmp = cursor.getColumnIndex("orderType");
                    if (colIdxTmp > -1) {
                        if (cursor.getInt(colIdxTmp) == 0) {
                            is7X = true;
                        }
                    }

                    // A null last-read time is stored as "0".
                    int lastReadTimeIndex = cursor.getColumnIndexOrThrow("lastReadTime");
                    String lastReadTime = lastReadTimeIndex != -1 ? cursor.getString(lastReadTimeIndex) : "";
                    if(lastReadTime == null) {
                        lastReadTime = "0";
                    }
                    // The remaining columns are required: getColumnIndexOrThrow throws
                    // IllegalArgumentException if any is missing from the cursor.
                    DownloadedBook book = new DownloadedBook(
                            cursor.getString(cursor.getColumnIndexOrThrow("bookCoverLargeURL")),
                            cursor.getString(cursor.getColumnIndexOrThrow("bookId")),
                            cursor.getString(cursor.getColumnIndexOrThrow("bookName")),
                            cursor.getString(cursor.getColumnIndexOrThrow("publishTime")),
                            cursor.getString(cursor.getColumnIndexOrThrow("ISBNId")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("seriesNumber")),
                            multiCount,
                            is18X,
                            is7X,
                            cursor.getString(cursor.getColumnIndexOrThrow("format")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("multiMedia")),
                            lastReadTime,
                            cursor.getDouble(cursor.getColumnIndexOrThrow("accumulationRate"))
                    );
                    mDownloadedBookList.add(book);

                } while (cursor.moveToNext());

                mDownloadedBookAdapter.setData(mDownloadedBookList);

                // Rows exist here, so the one-time sync alert check runs.
                if (cursor.getCount() > 0) {
                    // 如果 提示視窗 還未顯示過，則看一下是否要顯示同步訊息
                    _checkShowAlertLastReadSyncTime();
                }

                // Sums seriesNumber over all rows. moveToPosition(-1) rewinds so that the first
                // moveToNext lands on row 0. For example, rows with 1, 3 and 2 give 6. parseInt
                // throws NumberFormatException on a null or non-numeric value.
                int cttTotal = 0;
                int colSeriesNumber = cursor.getColumnIndex("seriesNumber");
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    cttTotal += Integer.parseInt(cursor.getString(colSeriesNumber));
                }

                //取得最後的Category名字
                StringBuilder builder = new StringBuilder();
                // The "%s(%d)" format joins the last local category name with the total, for
                // example name X and 6 give "X(6)".
                Formatter formatter = new Formatter(builder);
                String cateN = PersonalLogic.getInstance().getLastLocalCategory().second;
                formatter.format("%s(%d)", cateN, cttTotal);
                formatter.close();

                Log.v(TAG, "onLoadFinished ID_LOCAL_CONTENT count:" + cursor.getCount());
                // requireActivity throws IllegalStateException if the fragment was detached before
                // the load finished.
                MainActivityV5 mainActivity = (MainActivityV5) requireActivity();
                mainActivity.setBookCountInToolBar(cursor.getCount(), mBookShelfType.second);

                mBookCount = cursor.getCount();
                makeDownloadShowHide();
            }
            // Runs for empty results too, swapping the grid for the empty-shelf image when there
            // are no rows.
            if (emptyView != null && mRecyclerView != null) {
                if (cursor != null && cursor.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
            }
        }
        // 全部的下載書籍
        else if (loader.getId() == ID_LOCAL_CONTENT_ALL) {
            // Keeps up to 10 downloaded books that have a cover. The cover is taken from the
            // giant, huge, large, then plain URL column, whichever is first non-null. A row with
            // none of them is skipped and not counted, so more than 10 rows may be read to collect
            // 10.
            String bookId = "";
            String bookName = "";
            String hasArImages = "";
            String bookCoverPathThumb = "";
            mDownloadedShelfData.clear();
            int cttTmp = 0;
            if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(0)) {
                do {
                    bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                    bookName = cursor.getString(cursor.getColumnIndexOrThrow("bookName"));
                    hasArImages = cursor.getString(cursor.getColumnIndexOrThrow("has_ar_images"));

                    bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverGiantURL")); // default search field
                    if (bookCoverPathThumb == null){
                        bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverHugeURL"));
                    }
                    if (bookCoverPathThumb == null){
                        bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverLargeURL"));
                    }
                    if (bookCoverPathThumb == null){
                        bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverURL"));
                    }

                    if (bookCoverPathThumb != null){
                        // Downloaded entries carry "-1" for category and package and are marked
                        // downloaded.
                        ARBookShelfData data = new ARBookShelfData("-1", "-1",  bookId, bookName, bookCoverPathThumb);
                        data.hasArImages = hasArImages;
                        data.downloaded = "1";
                        mDownloadedShelfData.add(data);
                        cttTmp++;
                    }

                    if (cttTmp >= maxCount) {
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }
        else if (loader.getId() == ID_AR_BOOKS) {
            // Same cover fallback and 10-entry cap. Each entry takes its category id from the
            // default package's first element and a fixed package id.
            String bookId = "";
            String bookName = "";
            String bookCoverPathThumb = "";
            String categoryId = "-1";
            String packageId = "555000";
            mArBookListData.clear();
            int cttTmp = 0;
            if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(0)) {
                ShePair shePair = BookShelfLogic.getInstance().getDefaultPackage();
                do {
                    categoryId = shePair.first;
                    packageId = "555000";
                    bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                    bookName = cursor.getString(cursor.getColumnIndexOrThrow("bookName"));
                    bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverGiantURL")); // default search field
                    if (bookCoverPathThumb == null){
                        bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverHugeURL"));
                    }
                    if (bookCoverPathThumb == null){
                        bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverLargeURL"));
                    }
                    if (bookCoverPathThumb == null){
                        bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverURL"));
                    }

                    if (bookCoverPathThumb != null){
                        ARBookShelfData data = new ARBookShelfData(categoryId, packageId,  bookId, bookName,
                                bookCoverPathThumb);
                        mArBookListData.add(data);
                        cttTmp++;
                    }

                    if (cttTmp >= maxCount) {
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }
        else if (loader.getId() == ID_LBS_AR_BOOKS) {
            // Same cover fallback, cap, category and package values as the AR branch, stored in
            // the location-based list.
            String bookId = "";
            String bookName = "";
            String bookCoverPathThumb = "";
            String categoryId = "-1";
            String packageId = "555000";
            mLbsArBookListData.clear();
            int cttTmp = 0;
            if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(0)) {
                ShePair shePair = BookShelfLogic.getInstance().getDefaultPackage();
                do {
                    categoryId = shePair.first;
                    packageId = "555000";
                    bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                    bookName = cursor.getString(cursor.getColumnIndexOrThrow("bookName"));
                    bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverGiantURL")); // default search field
                    if (bookCoverPathThumb == null){
                        bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverHugeURL"));
                    }
                    if (bookCoverPathThumb == null){
                        bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverLargeURL"));
                    }
                    if (bookCoverPathThumb == null){
                        bookCoverPathThumb = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverURL"));
                    }

                    if (bookCoverPathThumb != null){
                        ARBookShelfData data = new ARBookShelfData(categoryId, packageId,  bookId, bookName,
                                bookCoverPathThumb);
                        mLbsArBookListData.add(data);
                        cttTmp++;
                    }

                    if (cttTmp >= maxCount) {
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }
        // Once isAllCallbackRemoved is set, loaders are destroyed after this delivery so that no
        // more results arrive. The AR ids are destroyed only under the same flag that started
        // them.
        if(isAllCallbackRemoved) {
            LoaderManager.getInstance(this).destroyLoader(ID_LOCAL_CONTENT);

            if (BuildFlag.SUPPORT_AR) {
                LoaderManager.getInstance(this).destroyLoader(ID_LOCAL_CONTENT_ALL);
                LoaderManager.getInstance(this).destroyLoader(ID_AR_BOOKS);
                LoaderManager.getInstance(this).destroyLoader(ID_LBS_AR_BOOKS);
            }
        }
    }

    /**
     * A reset of any of the four loaders, AR ones included, empties the grid.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        mDownloadedBookAdapter.setData(new ArrayList<>());
    }

    /**
     * Public entry that checks for the alert only when the grid has items.
     */
    public void checkShowAlertLastReadSyncTime() {
        if (mDownloadedBookAdapter != null && mDownloadedBookAdapter.getItemCount() > 0) {
            _checkShowAlertLastReadSyncTime();
        }
    }

    // 若還沒提醒過，且登入中，就提醒登入來同步閱讀
    private void _checkShowAlertLastReadSyncTime () {
        // The alert is considered only when the stored shelf position is 2 and the last selected
        // shelf type id is "0". The post runs the check on the main thread. The latch is set even
        // for a logged-out or experience user, so a later login in this instance shows nothing.
        int lastSelectedShelfPosition = UserPreferencesManager.getInstance().getUserLastShelfPosition();

        String lastSelectedShelfFid = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();

        // show sync message
        if (lastSelectedShelfPosition == 2) {
            if(lastSelectedShelfFid.equalsIgnoreCase("0")){
                mHandler.post(() -> {
                    synchronized (DownloadedShelfFragmentV5.this) {
                        if (!isShowSyncMsg) {
                            isShowSyncMsg = true;
                            if (PersonalLogic.getInstance().isLogin() && (!PersonalLogic.getInstance().isExperience())) {
                                SyncNotesLogic.getInstance().alertLastReadSyncTime(getActivity());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * startTime throttles the two book-opening callbacks at 500 ms on the elapsed-realtime clock.
     * lastClickTime throttles onClick at twice that, 1000 ms, on the wall clock.
     */
    private long startTime = 0;
    private long lastClickTime;
    private final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    @Override
    public void openBookOrInfo(View v, String isbn, AdapterExtraData data) {
        // For example, taps at 1000 ms and 1300 ms: the second is dropped because 300 < 500. A tap
        // at 1600 ms passes because 600 ≥ 500.
        long currentTime = SystemClock.elapsedRealtime();

        if ((currentTime - startTime) < PREVENT_DUPLICATE_CLICK_TIME) {
            return;
        }
        startTime = currentTime;

        BookShelfLogic.getInstance().openBookOrInfo(isbn, getActivity(), BookLogic.BookSelfType.Local, data.isMultipleBook, "", "",
            HBApplication.getAppContext().getString(R.string.category_download));
    }

    @Override
    public void onDeleteSelectedItem() {
        // The dialog is requested before the move starts. moveBookList then reports each book back
        // through deleteSuccess or deleteFail, and checkDeleteFinish counts those callbacks.
        LogUtil.v(LOGTAG, "onDeleteSelectedItem, bookids = " + mSelectedBookIds);
        if (!mSelectedBookIds.isEmpty()) {
            showDeleteBook();
            BookLogic.getInstance().moveBookList(mSelectedBookIds, this);
        }
    }

    @Override
    public void onCancelDeleteItem() {
        // 什麼都不用做
    }

    @Override
    public void selectedAll(boolean isSelectedAll) {
    }

    /**
     * Repeating the current state does nothing. Leaving edit mode clears the selection. Entering
     * it pushes the current selection count to the activity's delete menu. Both cases redraw every
     * item.
     */
    @Override
    public void onEditModeChanged(boolean isEditMode) {

        LogUtil.v(LOGTAG, "onEditModeChanged:" + isEditMode);

        if (isEditModeOn == isEditMode) {
            return;
        }

        isEditModeOn = isEditMode;
        if (isEditModeOn) {
            if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).setBookShelfEditMenuDeleteCount(mSelectedBookIds.size());
            }
        } else {
            mSelectedBookIds.clear();
        }

        mDownloadedBookAdapter.notifyDataSetChanged();
    }

    public int getBookCount() {
        return mBookCount;
    }

    @Override
    public void showSeriesBook(View v, View popupWindowView, View headerView, String bookId, OnBookAction.COVER_TYPE type,
                               PopupWindow.OnDismissListener onDismissListener, boolean isSubCategory, int widthMeasureSpec,
                               int heightMeasureSpec, AdapterExtraData data) {
    }

    /**
     * This fragment reports edit mode as not enabled through this callback. Edit mode is entered
     * from onBookLongClick instead.
     */
    @Override
    public boolean enableEditMode() {
        return false;
    }

    public boolean isEditModeOn() {
        return isEditModeOn;
    }

    @Override
    public void swipeViewUnSubscriptionBook(String bookId) {

    }

    @Override
    public void swipeViewEditBook(String bookId) {

    }

    @Override
    public void swipeViewDeleteBook(String bookId) {

    }

    @Override
    public void swipeViewDeleteArticle(String bookId, int position) {

    }

    @Override
    public void onOpenBookInfo(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, String bookId, AdapterExtraData data) {
        // Shares startTime and the 500 ms window with openBookOrInfo, so a tap on either path
        // blocks the other for that time.
        long currentTime = SystemClock.elapsedRealtime();

        if ((currentTime - startTime) >= PREVENT_DUPLICATE_CLICK_TIME) {
            startTime = currentTime;
            String userId = SystemManager.getInstance().getCurrentUser();
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);

            // The page opens if the book is not free (orderType other than 1), if family mode is
            // off, or if checkFamilyAvailable allows it. A free book with family mode on therefore
            // depends on that check.
            boolean isFreeBook = bookInfo.getOrderType() == 1 ? true : false;
            boolean isFamilyOn = UserPreferencesManager.getInstance().getIsFamily(SystemManager.getInstance().getCurrentUser());

            if (!isFreeBook || (!isFamilyOn) || PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                // Counts the category selection in the background. The category must exist in the
                // book's package, and the first category whose name lacks the given prefix is
                // counted. The info page opens right away without waiting for this.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(() -> {
                    String packageId = bookInfo.getBookPackageId();
                    String categoryName = bookInfo.getBook_category();
                    if(BookShelfLogic.getInstance().checkCategoryExistInPackage(userId,packageId,categoryName)){
                        List<Pair<String, String>> categories =
                                BookDBManager.getInst().getBookCategoryIds(bookId, packageId, BookShelfLogic.isFictionPkg(packageId));
                        if (categories != null && !categories.isEmpty()) {
                            String cateId = categories.get(0).first;
                            String cateName = categories.get(0).second;

                            if (!cateName.startsWith("書籍-")) {
                                // 增加 category 被 select 次數...
                                SyncDataLogic.getInstance().refreshCategorySelectedTimes(userId, packageId, cateId);
                            }
                        }
                    }
                });
                executor.shutdown();

                showBookInfoPage(bookId, data);
            }
        }
    }

    @Override
    public void openArticleOrInfo(View v, String bookId, int count, AdapterExtraData data) {
    }

    @Override // Callback from DownloadedBookRecyclerViewAdapter
    public void onBookSelected(boolean isSelected, String bookId) {
        // Also called while not in edit mode. The list changes then, but the activity's delete
        // count is updated only when edit mode is on.
        ArrayList<String> bookIdList = mSelectedBookIds;
        if (isSelected) {
            bookIdList.add(bookId);
        } else {
            bookIdList.remove(bookId);
        }

        if (isEditModeOn && getActivity() != null && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).setBookShelfEditMenuDeleteCount(mSelectedBookIds.size());
        }
    }

    @Override // Callback from DownloadedBookRecyclerViewAdapter
    public void onBookLongClick() {
        // A long press asks the activity to show the edit view for the download target. The
        // activity calls back onEditModeChanged.
        MainActivityV5 mainActivity = (MainActivityV5) requireActivity();
        mainActivity.showEditView(this, BookShelfEditFragmentV5.EDIT_TARGET.DOWNLOAD);
    }

    /**
     * Returns the live list, so callers see and can change the same selection the fragment uses.
     */
    public ArrayList<String> getSelectedBookIds() {
        return mSelectedBookIds;
    }

    private void showBookInfoPage(String bookId, AdapterExtraData data) {
        // Category and package fall back to "-1" when no last selection is stored. The open event
        // is logged and ga_book_opened is set so that onResume can log the matching close.
        String categoryId = "-1";
        String pkgId = "-1";
        ShePair lastCategory = UserPreferencesManager.getInstance().getUserLastSelectedCategory();
        ShePair lastPackage = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        if (lastCategory != null) {
            categoryId = lastCategory.first;
        }
        if (lastPackage != null) {
            pkgId = lastPackage.first;
        }

        ga_action = HBApplication.getAppContext().getString(R.string.action_open);
        ga_label = HBApplication.getAppContext().getString(R.string.label_book) + "_" + bookId;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
        ga_book_opened = bookId;

        // Series books open the series info page with a bundle of the ISBN, filters, 18X flag and
        // shelf type. Other books take the generic open path below.
        if (data.isSeriesBook) {
            Bundle args = new Bundle();
            args.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            args.putString("isbn_id", data.isbn);
            args.putString("categoryId", categoryId);
            args.putString("pkgId", pkgId);
            args.putBoolean("is_18X", data.is18X);
            args.putString("BookSelfType", BookLogic.BookSelfType.Local.toString());
            args.putString("ga_tag_category", HBApplication.getAppContext().getString(R.string.category_download));
            args.putString("bookId", bookId);

            BookShelfLogic.getInstance().openBookInfo(this.requireActivity(), args);
            return;
        }

        // The tracking query string ends with the book id, for example "...&utm_content=123" for
        // book 123.
        String utmStr = "&utm_source=HamiBook&utm_medium=downloadBooklist&utm_campaign=Monthly&utm_content=" + bookId;
        SystemManager.getInstance().setUtmStr(utmStr);
        BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), BookLogic.BookSelfType.Local,
            data.isMultipleBook, "", "", HBApplication.getAppContext().getString(R.string.category_download));
    }

    /**
     * Static, so it holds no reference to a fragment. It reaches only the static mActivity and
     * mLoadingDialog, which is why those two fields are static.
     */
    private static class DialogHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DELETE_DIALOG:

                    if (mActivity != null) {
                        mLoadingDialog = ProgressDialog.show(mActivity, "", "檔案刪除中,請稍候", true, true);
                    }
                    break;
                case MSG_DISMISS_DELETE_DIALOG:

                    // The dialog is gone if the show message found no activity or the fragment was
                    // destroyed meanwhile.
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                        mLoadingDialog = null;
                    }
                    if (mActivity instanceof MainActivityV5) {
                        ((MainActivityV5) mActivity).showToast(HBApplication.getAppContext().getString(R.string.tips_dialog_delete));
                    }
                    break;
            }
        }
    }

    private void showDeleteBook() {
        // The message is sent from a new thread but handled on mDialogHandler's looper, where the
        // dialog is created.
        new Thread(() -> {
            mDialogHandler.sendEmptyMessage(MSG_SHOW_DELETE_DIALOG);
        }).start();
    }

    private void deleteBookFinish() {
        // The dismiss is sent at least one second after the last delete callback, so the dialog
        // stays up for at least that long after the deletes end.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDialogHandler.sendEmptyMessage(MSG_DISMISS_DELETE_DIALOG);
        }).start();
    }

    // 排序書本
    public void sortBook(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE type) {
        // Posted to the main thread and skipped if the fragment is no longer added. Each sort type
        // maps to a log label, and any other constant throws an Error. The loader is then
        // restarted so that getOrder supplies the new order.
        mHandler.post(() -> {
            if (isAdded()) {
                String fromPage = "下載的書排序";
                String sortType;
                switch (type) {
                    case DOWNLOAD_TIME:
                        sortType = "下載時間";
                        break;
                    case READ_TIME:
                        sortType = "閱讀時間";
                        break;
                    case BOOK_NAME:
                        sortType = "書籍名稱";
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }
                BookLogManager.getInstance().saveLogShelfSortBtn(fromPage, sortType);
                restartLoader(ID_LOCAL_CONTENT); // 改變排序後要重新查詢
            }
        });
    }

    @Override
    public void deleteSuccess(String isbn) {
        deleteSuccess++;
        checkDeleteFinish();
    }

    @Override
    public void deleteFail(String isbn) {
        deleteFail++;
        checkDeleteFinish();
    }

    private void checkDeleteFinish() {
        // For example, with 3 books selected, 2 successes and 1 failure reach 3, so the dialog is
        // dismissed and both counters reset. The selection list itself is not cleared here.
        if (deleteSuccess + deleteFail < mSelectedBookIds.size()) {
            return;
        }
        deleteBookFinish();
        deleteSuccess = 0;
        deleteFail = 0;
    }

    @Override
    public void onClick(View view) {
        // Taps within 1000 ms of the previous accepted tap, or of view creation, are ignored.
        if (System.currentTimeMillis() - lastClickTime < PREVENT_DUPLICATE_CLICK_TIME * 2L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        String userId = SystemManager.getInstance().getCurrentUser();
        if (view.getId() == R.id.btn_download_record) {
            // Experience users get a toast instead of the download history. A missing network also
            // ends the tap silently, because checkNetWorkState returns false.
            if (PersonalLogic.getInstance().isExperience()) {
                if (getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5) getActivity()).showToast(HBApplication.getAppContext().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }

            // 要先有網路
            if (!SystemManager.checkNetWorkState(getActivity())) {
                return;
            }
            // The book list is refreshed only when the default package contains that category. The
            // event then asks listeners to switch to the download history.
            ShePair pkg = BookShelfLogic.getInstance().getDefaultPackage();
            if(BookShelfLogic.getInstance().checkCategoryExistInPackage(userId,pkg.first,"555000")){
                SyncDataLogic.getInstance().getBookListV5(pkg.first, "555000", "-1");
            }

            BookLogManager.getInstance().saveLogShelfBtn("書櫃", "連線查看下載紀錄");
            BusProvider.getInstance().post(new NotifyChangeToDownloadHistoryEvent());
        } else if (view.getId() == R.id.imgLaunchAR) {
            // A logged-out user only gets the login dialog.
            if (!PersonalLogic.getInstance().isLogin()) {
                BookLogic.getInstance().showDialogForLogin(getActivity(), 2);
                return;
            }

            if (BuildFlag.SUPPORT_AR) {
                // 判斷是否經驗用戶登入且開啟AR書櫃
                String userLbsBookShelfStatus = UserPreferencesManager.getInstance().getPrefLbsArBookcase();
                boolean isExperience = PersonalLogic.getInstance().isExperience();
                // The location-based viewer is used only by experience users whose stored status
                // string is non-empty. Other users fall through to the downloaded-plus-AR path
                // below.
                if (isExperience && !userLbsBookShelfStatus.isEmpty()) {
                    if (mLbsArBookListData.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.lbs_ar_bookshelf_data_not_ready, Toast.LENGTH_LONG).show();
                    } else {
                        // First puts the list into the stored id order, then fills in each entry's
                        // AR, download and category fields from the local database.
                        sortLbsArBookList();

                        for (int i = 0; i < mLbsArBookListData.size(); i++) {
                            ARBookShelfData data = mLbsArBookListData.get(i);

                            // 以確保這本書有 ar 的資料
                            String hasArImages = BookDBManager.getInst().getBookDetailHasArImages(data.bookId);

                            // 再確保有同步到 book info
                            BookInfo info = BookLogic.getInstance().getBookInfo(userId, data.bookId);

                            // 兩個都要有資料
                            if (hasArImages != null && !hasArImages.equalsIgnoreCase("null") && info != null) {
                                data.hasArImages = hasArImages;
                                data.downloaded = info.getIsDownloaded() ? "1" : "0";
                                data.categoryName = info.getBook_category_name();
                            }
                            else {
                                SyncDataLogic.getInstance().syncBookInfo(data.bookId, false, true);
                                data.downloaded = "0";
                                data.hasArImages = "0";
                                data.categoryName = "null";
                            }
                        }

                        Gson gson = new Gson();
                        String json_arbooks = gson.toJson(mLbsArBookListData);

                        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                        // Both tokens must be present and non-empty. Otherwise the tap ends with
                        // nothing shown.
                        if (token != null && token.getX_AUTH_TOKEN() != null && !token.getX_AUTH_TOKEN().isEmpty() && token.getX_CSRF_TOKEN() != null && !token.getX_CSRF_TOKEN().isEmpty()) {
                            // The URI path is: type segment, auth token, CSRF token, user id,
                            // encoded status, encoded book JSON. URLEncoder escapes slashes and
                            // other reserved characters, so the JSON stays in a single segment and
                            // spaces become "+".
                            String url = "hamiar://ar_type_05/" + token.getX_AUTH_TOKEN() + "/";
                            url += token.getX_CSRF_TOKEN() + "/";
                            url += userId + "/";
                            // The status and the book JSON are encoded with the charset name, an
                            // overload that exists on every API level.
                            try {
                                url += URLEncoder.encode(userLbsBookShelfStatus, "UTF-8") + "/";
                                url += URLEncoder.encode(json_arbooks, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // setPackage limits the intent to that one app. If it is not
                            // installed, startActivity throws ActivityNotFoundException, and the
                            // catch opens its store page through findAppInPlayStore.
                            intent.setPackage("com.weldevan.arViewer");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                if (getActivity() != null) {
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SystemManager.getInstance().findAppInPlayStore(requireActivity(), "com.weldevan.arViewer");
                            }
                        }
                    }
                } else {
                    // Family mode blocks the launch unless checkFamilyAvailable allows it.
                    boolean isFamilyOn = UserPreferencesManager.getInstance().getIsFamily(userId);
                    if (!isFamilyOn || PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                        // Fills at most 10 slots. The slots start with the downloaded entries and
                        // then take AR entries from index 0. For example, 4 downloaded books and
                        // 10 AR books give AR entries 0 to 5 in slots 4 to 9, 10 in all.
                        int downloadBookCount = 10;
                        int downloadCount = mDownloadedShelfData.size();
                        // The ArrayList copy holds the same element objects, so the fields filled
                        // in for slots below downloadCount also show up in arBooks.
                        ArrayList<ARBookShelfData> arBooks = new ArrayList<>(mDownloadedShelfData);

                        for (int i = 0; i < downloadBookCount; i++) {
                            if (i < downloadCount) {
                                ARBookShelfData data = mDownloadedShelfData.get(i);
                                String hasArImages = BookDBManager.getInst().getBookDetailHasArImages(data.bookId);
                                BookInfo info = BookLogic.getInstance().getBookInfo(userId, data.bookId);
                                if (hasArImages != null && !hasArImages.equalsIgnoreCase("null") && info != null) {
                                    data.hasArImages = hasArImages;
                                    data.downloaded = info.getIsDownloaded() ? "1" : "0";
                                    data.categoryName = info.getBook_category_name();
                                } else {
                                    SyncDataLogic.getInstance().syncBookInfo(data.bookId, false, true);
                                    data.downloaded = "0";
                                    data.hasArImages = "0";
                                    data.categoryName = "null";
                                }
                            } else {
                                int delta = i - downloadCount;
                                // When the AR list is shorter than the free slots, the extra slots
                                // are skipped. A null entry ends the loop.
                                if (mArBookListData.size() > delta) {
                                    ARBookShelfData data = mArBookListData.get(delta);
                                    if (data != null) {
                                        String hasArImages = BookDBManager.getInst().getBookDetailHasArImages(data.bookId);
                                        BookInfo info = BookLogic.getInstance().getBookInfo(userId, data.bookId);
                                        if (hasArImages != null && !hasArImages.equalsIgnoreCase("null") && info != null) {
                                            data.hasArImages = hasArImages;
                                            data.downloaded = info.getIsDownloaded() ? "1" : "0";
                                            data.categoryName = info.getBook_category_name();
                                        } else {
                                            SyncDataLogic.getInstance().syncBookInfo(data.bookId, false, true);
                                            data.downloaded = "0";
                                            data.hasArImages = "0";
                                            data.categoryName = "null";
                                        }
                                        // The AR entries are appended to this tap's copy, so
                                        // mDownloadedShelfData keeps only the downloaded books.
                                        arBooks.add(data);
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }

                        // Nothing is launched when neither list had entries. The URI has the same
                        // layout as the location-based one, minus the status segment.
                        if (arBooks.size() > 0) {
                            Gson gson = new Gson();
                            String json_arbooks = gson.toJson(arBooks);
                            Bundle args = new Bundle();
                            args.putString("json_arbooks", json_arbooks);

                            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                            if (token != null && token.getX_AUTH_TOKEN() != null && !token.getX_AUTH_TOKEN().isEmpty() && token.getX_CSRF_TOKEN() != null && !token.getX_CSRF_TOKEN().isEmpty()) {
                                String url = "hamiar://ar_type_04/" + token.getX_AUTH_TOKEN() + "/";
                                url += token.getX_CSRF_TOKEN() + "/";
                                url += userId + "/";
                                try {
                                    url += URLEncoder.encode(json_arbooks, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.setPackage("com.weldevan.arViewer");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    if (getActivity() != null) {
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SystemManager.getInstance().findAppInPlayStore(requireActivity(), "com.weldevan.arViewer");
                                }
                            }
                        }
                    }
                }
            } else {
                // Builds without AR support show a one-button dialog with the device-requirement
                // message.
                KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                kollectDialogFragment.setCancelable(false);
                kollectDialogFragment.setTitle(getString(R.string.ar_book_device_not_match_requirement));
                kollectDialogFragment.setLeftButton("確定", v -> kollectDialogFragment.dismiss());
                kollectDialogFragment.show(getChildFragmentManager(), "DownloadedShelfFragmentV5");
            }
        }
    }

    /**
     * Slides the record bar in from an offset of recycle_tab_height to 0, or out from 0 to
     * download_record_height, over 200 ms. requireContext throws IllegalStateException once the
     * fragment is detached. That is caught so late scroll callbacks do nothing.
     */
    public void showDownloadRecord(boolean show) {
        if(PersonalLogic.getInstance().isLogin()) {
            try {
                Context ctx = requireContext();
                if (show && !isShowDownloadRecord) {
                    ObjectAnimator.ofFloat(rlDownloadRecord, "translationY", (int) ctx.getResources().getDimension(R.dimen.recycle_tab_height), 0)
                            .setDuration(200)
                            .start();
                    isShowDownloadRecord = true;
                } else if (!show && isShowDownloadRecord) {
                    ObjectAnimator.ofFloat(rlDownloadRecord, "translationY", 0, (int) ctx.getResources().getDimension(R.dimen.download_record_height))
                            .setDuration(200)
                            .start();
                    isShowDownloadRecord = false;
                }
            } catch (java.lang.IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the books named in the stored comma-separated id list to the front, in that order. For
     * example, stored "b,a" and list [a,b,c]: b is found at 1 and swapped to 0, giving [b,a,c].
     * Then a is found at 1 and swapped with itself. Stored ids not in the list do not advance
     * curIndex.
     */
    private void sortLbsArBookList() {
        // first check lbs string order and sort current list
        String lbsBookListString = UserPreferencesManager.getInstance().getPrefLbsArBookList();
        String[] ids = lbsBookListString.split(",");
        int curIndex = 0;
        for (String id : ids) {
            for (int j = 0; j < mLbsArBookListData.size(); j++) {
                if (mLbsArBookListData.get(j).bookId.equalsIgnoreCase(id)) {
                    Collections.swap(mLbsArBookListData, curIndex, j);
                    curIndex++;
                    break;
                }
            }
        }
    }

    /**
     * Logged-in users only. Posted so that it runs after the current main-thread work. An empty
     * grid shows the bar. Otherwise the bar is shown only when the last completely visible item
     * has view type 1.
     */
    private void makeDownloadShowHide() {
        if (PersonalLogic.getInstance().isLogin()) {
            mHandler.post(() -> {
                if (mDownloadedBookAdapter.getItemCount() <= 0) {
                    showDownloadRecord(true);
                    return;
                }

                boolean isAtEnd = mDownloadedBookAdapter.getItemViewType(
                    mGridLayoutManager.findLastCompletelyVisibleItemPosition()) == 1;
                showDownloadRecord(isAtEnd);
            });
        }
    }

    public RecyclerView getListView() {
        return mRecyclerView;
    }

    /**
     * The sort order comes from BookShelfLogic, so sortBook only restarts the loader and
     * onCreateLoader reads the new order.
     */
    private String getOrder() {
        return BookShelfLogic.getInstance().getDownloadSortOrder();
    }

    /**
     * Does nothing unless the main content is a BookShelfFragment, so the tabs follow the scroll
     * only on that screen.
     */
    private void showCategoryLayout(boolean isShow) {
        if (currentContentFragment instanceof BookShelfFragment) {
            ((BookShelfFragment) currentContentFragment).showTabLayout(isShow);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            // 記錄先前開啟的書已關閉
            if (!ga_book_opened.isEmpty()) {
                ga_action = HBApplication.getAppContext().getString(R.string.action_close);
                ga_label = HBApplication.getAppContext().getString(R.string.label_book) + "_" + ga_book_opened;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
                ga_book_opened = "";
            }

            resetAREntryHeight();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Drops pending runnables posted to mHandler, such as the sort and show-hide posts. Messages
     * on mDialogHandler are not affected.
     */
    @Override
    public void removeAllCallbacks() {
        super.removeAllCallbacks();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
