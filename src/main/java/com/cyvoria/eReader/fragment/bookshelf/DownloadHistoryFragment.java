/*
 * Shows the user's download history as a grid of book records read from a cursor loader, and lets
 * the user open a record or hide selected records on the server. init sets up the adapter, grid,
 * scroll listener and loader, and may start a sync of download records. Each finished load
 * rebuilds the record list and updates the adapter, the toolbar count and the empty-state image. A
 * click opens the book at once when its local info has an ISBN and version; otherwise the book is
 * fetched and opened when a success event arrives on the bus. Edit mode collects selected ids,
 * which a delete joins into one hide request; success removes the local records and reloads, and
 * toasts go through a static handler.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.DownloadHistoryRecyclerViewAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.HideBookDownloadLogRequestParam;
import com.cyvoria.eReader.db.book.data.DownloadRecord;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.request.feed.HideBookDownloadLogRequestV5;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSingleBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventHideDownloadLogEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class DownloadHistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, BookShelfEditFragmentV5.BookShelfEditActionListener, DownloadHistoryRecyclerViewAdapter.OnDownloadHistoryEventListener {
    private static final String TAG = "DownloadHistoryFragment";
    /**
     * One loader id is shared by initLoader, restartLoader, onCreateLoader and the id check in
     * onLoadFinished.
     */
    private static final int ID_LOCAL_CONTENT = 30;
    /**
     * The three message codes are handled by DialogHandler, and each one only shows a toast.
     */
    public static final int MSG_SHOW_DELETE_DIALOG = 0;
    public static final int MSG_DISMISS_DELETE_DIALOG = 1;
    private static final int MSG_FAIL_DELETE_DIALOG = 2;
    /**
     * This field is static, so it is shared by every instance and is overwritten by each setFilter
     * call; its second value goes to the toolbar book count.
     */
    private static ShePair mBookShelfType;
    /**
     * Keeps the raw category id used by the loader query, while the "-1" to "all" label swap in
     * setFilter changes only the analytics string.
     */
    private String mCategoryId = "-1";
    /**
     * Size of the list from the most recent load, returned by getBookCount.
     */
    private int mBookCount = 0;

    private View rootView;
    protected ImageView emptyView;
    private RecyclerView mRecyclerView;
    private Handler mHandler;
    protected DownloadHistoryRecyclerViewAdapter mDownloadedBookAdapter;
    private GridLayoutManager mGridLayoutManager;
    private boolean isEditModeOn = false;
    /**
     * Ids selected in edit mode, in selection order; that order becomes the order of ids in the
     * hide request.
     */
    private final ArrayList<String> mSelectedBookIds = new ArrayList<>();

    /**
     * The filter is held in plain fields set right after construction, not in an arguments bundle.
     */
    public static DownloadHistoryFragment newInstance(String categoryId, @NonNull ShePair bookShelfType) {
        DownloadHistoryFragment fragment = new DownloadHistoryFragment();
        fragment.setFilter(categoryId, bookShelfType);
        return fragment;
    }

    public void setFilter(String categoryId, @NonNull ShePair bookShelfType) {
        mCategoryId = categoryId;
        mBookShelfType = bookShelfType;
        // Uses contains, so any id holding "-1" (for example "-10") is labelled "all" for
        // analytics, while mCategoryId keeps the raw value.
        if (categoryId.contains("-1"))
            categoryId = HBApplication.getAppContext().getString(R.string.category_cagegory_all);
        // Example: categoryId "-1" gives ga_category = bookshelf label + "_" + download-record
        // label + "_" + all-category label.
        ga_category = HBApplication.getAppContext().getString(R.string.category_bookshelf) + "_" + HBApplication.getAppContext().getString(R.string.category_download_record) + "_" + categoryId;
    }

    /**
     * Same label handling as setFilter but keeps the shelf type and restarts the loader, so the
     * grid re-queries with the new category.
     */
    public void setCategoryId(String categoryId) {
        mCategoryId = categoryId;
        if (categoryId.contains("-1"))
            categoryId = HBApplication.getAppContext().getString(R.string.category_cagegory_all);
        ga_category = HBApplication.getAppContext().getString(R.string.category_bookshelf) + "_" + HBApplication.getAppContext().getString(R.string.category_download_record) + "_" + categoryId;

        restartLoader();
    }

    /**
     * Static so that the static DialogHandler, which holds no fragment reference, can reach the
     * host; it is set in onAttach and cleared in onDetach.
     */
    private static Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // 註冊事件匯流排
        BusProvider.getInstance().register(DownloadHistoryFragment.this);
        // The cast requires the host to be MainActivityV5; the stored fragment is later used by
        // showCategoryLayout.
        currentContentFragment = ((MainActivityV5) activity).getCurrentContentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        // 註銷事件匯流排
        BusProvider.getInstance().unregister(DownloadHistoryFragment.this);
    }

    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent loginStatusChangeEvent) {
        if (mHandler != null) {
            mHandler.post(() -> {
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_downloaded_history, container, false);
        // The handler is created here, so sortBook, the hide-request success and the hide event
        // all need onCreateView to have run before they post to it.
        mHandler = new Handler(Looper.getMainLooper());
        // findView must run first because init uses mRecyclerView.
        findView();
        init();
        return (rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void findView() {
        mRecyclerView = rootView.findViewById(R.id.rvBook);
        emptyView = rootView.findViewById(R.id.book_empty);
        emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(),
                SystemManager.getInstance().isPad() ? R.drawable.no_download_pad : R.drawable.no_download));

    }

    private void init() {
        // One column count is shared by the adapter, the layout manager and the spacing decoration
        // so that all three agree on the grid.
        int columnNums = getGridSpanCount(DATA_TYPE.BOOK);
        mDownloadedBookAdapter = new DownloadHistoryRecyclerViewAdapter(getActivity(), columnNums);
        mDownloadedBookAdapter.setDownloadHistoryListener(this);

        mGridLayoutManager = new GridLayoutManager(HBApplication.getAppContext(), columnNums);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The 12 dp gap is converted to pixels before it is handed to the grid spacing decoration.
        int spacing = SystemManager.getInstance().convertDpToPixel(12.0F);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(columnNums, spacing, false));

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);// 停止滑動且是列表的頂部時滑動列表就顯示類別
                // findFirstVisibleItemPosition returns -1 for an empty grid, so "<= 0" shows the
                // tabs both at the top and when nothing is listed.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mGridLayoutManager.findFirstVisibleItemPosition() <= 0) {
                    showCategoryLayout(true);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);// 往上滑就顯示類別
                // A zero or negative dy (moving toward the top or not moving) shows the tabs, and
                // a positive dy hides them.
                showCategoryLayout(dy <= 0);
            }
        });

        mRecyclerView.setAdapter(mDownloadedBookAdapter);

        initLoader();

        // The remote sync runs only while the shared updateDownloadHistory flag is set; maxResult
        // is first replaced by the stored preference, so with the defaults it sends "720", "0" and
        // that size as strings.
        if (StaticResource.updateDownloadHistory.get()) {
            maxResult = UserPreferencesManager.getInstance().getDLHistorySize();
            //syncDataLogic 抓取下載歷史
            SyncDataLogic.getInstance()
                    .syncUserDownloadRecordV5(defaultDays + "", startIndex + "", maxResult + "");
        }
    }

    /**
     * initLoader reuses an existing loader with this id if there is one; restartLoader is the call
     * that forces a fresh query.
     */
    public void initLoader() {
        // 產生CallBack用的loader
        LoaderManager.getInstance(this)
                .initLoader(ID_LOCAL_CONTENT, null, this);
    }

    /**
     * 重新讀取loader data
     */
    private void restartLoader() {
        // Before attach this does nothing, so a category set early is picked up by the first
        // initLoader in init.
        if (isAdded()) {
            LoaderManager.getInstance(this)
                    .restartLoader(ID_LOCAL_CONTENT, null, this);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
        // The category and the sort order are read only when the loader is created, so changing
        // either one needs restartLoader to take effect.
        if (id == ID_LOCAL_CONTENT) {
            return BookShelfLogic.getInstance().getDownloadHistoryContentLoader(mCategoryId, getOrder());
        } else {
            return null;
        }
    }

    /**
     * Reused across loads: it is cleared and refilled in each onLoadFinished before being handed
     * to the adapter.
     */
    private final ArrayList<DownloadRecord> mDownloadRecordList = new ArrayList<>();

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_LOCAL_CONTENT) {
            mDownloadRecordList.clear();
            // For a null, closed or empty cursor, no rows are read, and the cleared list and a zero
            // count are applied below.
            if (data != null && !data.isClosed() && data.moveToFirst()) {
                do {
                    DownloadRecord downloadRecord = new DownloadRecord();

                    // The column names must match the loader's projection, because
                    // getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
                    downloadRecord.setBook_id(data.getString(data.getColumnIndexOrThrow("bookId")));
                    downloadRecord.setISBN(data.getString(data.getColumnIndexOrThrow("ISBN")));
                    downloadRecord.setBook_name(data.getString(data.getColumnIndexOrThrow("bookName")));
                    downloadRecord.setBook_author(data.getString(data.getColumnIndexOrThrow("bookAuthor")));
                    downloadRecord.setBook_cp(data.getString(data.getColumnIndexOrThrow("bookCp")));
                    downloadRecord.setBook_category(data.getString(data.getColumnIndexOrThrow("bookCategory")));
                    downloadRecord.setBook_category_name(data.getString(data.getColumnIndexOrThrow("bookCategoryName")));
                    downloadRecord.setBook_cover_huge(data.getString(data.getColumnIndexOrThrow("bookCoverHuge")));
                    downloadRecord.setBook_cover_larage(data.getString(data.getColumnIndexOrThrow("bookCoverLarage")));
                    downloadRecord.setFormat(data.getString(data.getColumnIndexOrThrow("format")));
                    downloadRecord.setDesc(data.getString(data.getColumnIndexOrThrow("desc")));
                    downloadRecord.setDownloadtime(data.getString(data.getColumnIndexOrThrow("downloadtime")));
                    downloadRecord.setFix_category(data.getString(data.getColumnIndexOrThrow("fixCategory")));
                    downloadRecord.setFix_category_name(data.getString(data.getColumnIndexOrThrow("fixCategoryName")));
                    // Only an integer 1 counts as true; 0 or any other value gives false.
                    downloadRecord.set18x(data.getInt(data.getColumnIndexOrThrow("is18X")) == 1);

                    mDownloadRecordList.add(downloadRecord);
                } while (data.moveToNext());
            }

            // The adapter is updated even when no rows were read, so an empty result clears the
            // grid.
            mDownloadedBookAdapter.setData(mDownloadRecordList);

            Log.v(TAG, "onLoadFinished ID_LOCAL_CONTENT count:" + mDownloadRecordList.size());
            ((MainActivityV5) requireActivity()).setBookCountInToolBar(mDownloadRecordList.size(), mBookShelfType.second);
            mBookCount = mDownloadRecordList.size();
            if (emptyView != null && mRecyclerView != null) {
                // A cursor with rows shows the grid; a null or empty cursor shows the empty-state
                // image instead.
                if (data != null && data.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
            }
        }

        // When isAllCallbackRemoved is set, the loader is destroyed right after this result is
        // handled, so no further loads are delivered.
        if (isAllCallbackRemoved) {
            LoaderManager.getInstance(this)
                    .destroyLoader(ID_LOCAL_CONTENT);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Empties the adapter so it keeps no rows from a released cursor; mDownloadRecordList
        // itself is left as it is.
        mDownloadedBookAdapter.setData(new ArrayList<>());
    }

    public int getBookCount() {
        return mBookCount;
    }

    /**
     * The order is read from BookShelfLogic each time a loader is created, so sortBook depends on
     * that stored value and not on its own argument.
     */
    private String getOrder() {
        return BookShelfLogic.getInstance().getHistorySortOrder();
    }

    private Fragment currentContentFragment;
    /**
     * Does nothing unless the content fragment taken from the host in onAttach is a
     * BookShelfFragment.
     */
    private void showCategoryLayout(boolean show) {
        if (currentContentFragment instanceof BookShelfFragment) {
            ((BookShelfFragment) currentContentFragment).showTabLayout(show);
        }
    }

    /**
     * Parameters for the download-record sync in init; the 6000 default of maxResult is replaced
     * by the stored preference before it is used.
     */
    private int defaultDays = 720;
    private int startIndex = 0;
    private int maxResult = 6000;

    @Override
    public void onRecordClicked(String masterId) {
        String customerId = SystemManager.getInstance().getCurrentUser();
        // The local book info must carry an ISBN and a version, because buyOrderBookResponse uses
        // both to look up format variants.
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(customerId, masterId);
        if (bookInfo == null || bookInfo.getBook_ISBN() == null || bookInfo.getBookVersion() == null) {
            // Flags the host before the fetch; the fetched book is then opened in
            // onRequestEventGetSingleBook.
            if (getActivity() != null && getActivity() instanceof MainActivityV5)
                ((MainActivityV5) getActivity()).isDownloadRecordCheck = true;

            List<String> list = new ArrayList<>();
            list.add(masterId);
            // Requests the single book under the "downloadrecord" tag; the loading view stays up
            // until the result event closes it.
            SyncDataLogic.getInstance().getSingleBookV5("downloadrecord", list);

            if (getActivity() != null && getActivity() instanceof MainActivityV5)
                ((MainActivityV5) getActivity()).showLoadingView();
        } else {
            openBook(customerId, masterId, bookInfo);
        }
    }

    /**
     * sortType is used here only for the log label; the actual order comes from getOrder when the
     * loader restarts.
     */
    public void sortBook(final BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE sortType) {
        mHandler.post(() -> {
            // The post runs later on the main thread, so attachment is checked again at that point
            // before the log and the reload.
            if (isAdded()) {
                String ga_label = "";
                switch (sortType) {
                    case BOOK_NAME:
                        ga_label = "書籍名稱";
                        break;
                    case DATA_ORDER:
                        ga_label = "下載排序";
                        break;
                }
                BookLogManager.getInstance().saveLogShelfSortBtn("歷史紀錄排序", ga_label);
                restartLoader();
            }
        });
    }

    private void openBook(String customerId, String masterId, BookInfo bookInfo) {
        // Only order-type 1 books for family users go through checkFamilyAvailable, and when that
        // check fails nothing is opened.
        boolean isOrder = bookInfo.getOrderType() == 1;
        boolean isAvailable = UserPreferencesManager.getInstance().getIsFamily(SystemManager.getInstance().getCurrentUser());
        if (isOrder && isAvailable) {
            if (PersonalLogic.getInstance().checkFamilyAvailable(getContext())) buyOrderBookResponse(customerId, masterId, bookInfo);
        } else {
            buyOrderBookResponse(customerId, masterId, bookInfo);
        }
    }
    private void buyOrderBookResponse(String customerId, String masterId, BookInfo bookInfo) {
        List<BookInfo> list = BookLogic.getInstance().getMultipleFormatBookList(customerId, bookInfo.getBook_ISBN(), bookInfo.getBookVersion());
        // For example, two entries sharing the ISBN and version give true, while one entry or null
        // gives false.
        final boolean isMultipleFormatBook = list != null && list.size() > 1;

        // The book opens only when the host is MainActivityV5, with ga_category passed along for
        // analytics.
        if (getActivity() != null && getActivity() instanceof MainActivityV5)
            BookShelfLogic.getInstance().openBookOrInfo(masterId, getActivity(), BookLogic.BookSelfType.Download_History, isMultipleFormatBook, "", "", ga_category);
    }

    @Subscribe
    public void onRequestEventGetSingleBook(RequestEventGetSingleBook eventGetSingleBook) {
        String customerId = SystemManager.getInstance().getCurrentUser();

        if (eventGetSingleBook.type == RequestEventGetSingleBook.EventType.SUCCESS) {
            // This local variable hides the static mActivity and holds the application's main
            // activity instead.
            MainActivityV5 mActivity = HBApplication.getInstance().getMainActivity();
            if (mActivity != null) mActivity.closeLoadingView();

            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // The message must split on "_" into exactly three parts, with the master id
                    // in the middle; for example "a_123_b" gives "123", and any other shape is
                    // ignored after the loading view has closed.
                    String[] dis_Message = eventGetSingleBook.message.split("_");
                    if (dis_Message.length == 3) {
                        String masterId = dis_Message[1];
                        if (masterId != null && masterId.length() > 0) {
                            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(customerId, masterId);
                            if (bookInfo != null && bookInfo.getBook_ISBN() != null && bookInfo.getBookVersion() != null) {
                                List<BookInfo> list = BookLogic.getInstance().getMultipleFormatBookList(customerId, bookInfo.getBook_ISBN(), bookInfo.getBookVersion());
                                final boolean isMultipleFormatBook = list != null && list.size() > 1;

                                if (mActivity != null) {
                                    boolean isDLHistoryExist = false;
                                    // The book opens as Download_History if any
                                    // DownloadHistoryFragment is in the host's fragment manager,
                                    // and as Local otherwise; with an empty list the flag stays
                                    // false, so Local is used.
                                    List<Fragment> fragmentList = mActivity.getSupportFragmentManager().getFragments();
                                    if (fragmentList.size() > 0) {
                                        for (Fragment fragment : fragmentList) {
                                            if (fragment instanceof DownloadHistoryFragment) {
                                                isDLHistoryExist = true;
                                                break;
                                            }
                                        }

                                        BookShelfLogic.getInstance().openBookOrInfo(masterId, mActivity, isDLHistoryExist ? BookLogic.BookSelfType.Download_History : BookLogic.BookSelfType.Local,
                                                isMultipleFormatBook, "", "", "");

                                    } else {
                                        BookShelfLogic.getInstance().openBookOrInfo(masterId, mActivity, isDLHistoryExist ? BookLogic.BookSelfType.Download_History : BookLogic.BookSelfType.Local,
                                                isMultipleFormatBook, "", "", "");

                                    }
                                }

                            } else {
                                // Shown when the book info still lacks an ISBN or a version after
                                // the fetch.
                                Toast.makeText(HBApplication.getAppContext(), "很抱歉~請稍候再試或聯絡客服!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        } else {
            // On failure the loading view is closed and the toast shown on the activity's UI
            // thread, whether or not this fragment is added.
            MainActivityV5 mActivity = HBApplication.getInstance().getMainActivity();
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    mActivity.closeLoadingView();
                    Toast.makeText(HBApplication.getAppContext(), "很抱歉~請稍候再試或聯絡客服!", Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    /**
     * ga_category is rebuilt by setFilter and setCategoryId and is sent both with book opens and
     * with the close event in onResume.
     */
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    public String ga_book_opened = "";

    @Override
    public void onResume() {
        super.onResume();

        if (!isAdded()) return;

        // A non-empty ga_book_opened, for example "X", logs the close action with label book label
        // + "_X"; it is then reset so the event is logged once.
        if (ga_book_opened.length() > 0) {
            ga_action = HBApplication.getAppContext().getString(R.string.action_close);
            ga_label = HBApplication.getAppContext().getString(R.string.label_book) + "_" + ga_book_opened;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
            ga_book_opened = "";
        }
    }

    /**
     * Holds the comma-joined ids of the latest delete, which both success paths read later, so it
     * must stay unchanged until they run.
     */
    private StringBuilder mDeleteBookIds = new StringBuilder();

    private final DialogHandler mDialogHandler = new DialogHandler();
    /**
     * The handler uses the no-argument constructor, so it is bound to the looper of the thread
     * that creates the fragment; with no activity attached, each message is dropped.
     */
    private static class DialogHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DELETE_DIALOG:
                    if (mActivity != null)
                        ((MainActivityV5) mActivity).showToast(HBApplication.getAppContext().getString(R.string.tips_dialog_delete_running));
                    break;
                case MSG_DISMISS_DELETE_DIALOG:
                    if (mActivity != null && mActivity instanceof MainActivityV5 ) {
                        ((MainActivityV5) mActivity).showToast(HBApplication.getAppContext().getString(R.string.tips_dialog_delete));
                    }
                    break;
                case MSG_FAIL_DELETE_DIALOG:
                    if (mActivity != null && mActivity instanceof MainActivityV5) {
                        ((MainActivityV5) mActivity).showToast(HBApplication.getAppContext().getString(R.string.tips_dialog_delete_failed));
                    }
                    break;
                default:
                    break;
            }
        }
    }
    private void showDeleteBook() {
        // The message is sent from a short-lived thread, and the handler then runs it on its own
        // looper.
        new Thread(() -> mDialogHandler.sendEmptyMessage(MSG_SHOW_DELETE_DIALOG)).start();
    }
    private void deleteBookFinish() {
        // Waits one second before sending the completion message, so that toast appears after the
        // delay.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mDialogHandler.sendEmptyMessage(MSG_DISMISS_DELETE_DIALOG);
        }).start();
    }
    private void showDeleteBookFailed() {
        new Thread(() -> mDialogHandler.sendEmptyMessage(MSG_FAIL_DELETE_DIALOG)).start();
    }
    @Override
    public void onCancelDeleteItem() {
        // Cancelling only drops the selection; the edit mode flag is changed separately by
        // onEditModeChanged.
        mSelectedBookIds.clear();
    }

    @Override
    public void onDeleteSelectedItem() {
        LogUtil.v(LOGTAG, "onDeleteSelectedItem, bookids = " + mSelectedBookIds);
        // An empty selection or a missing mission token ends the call without a request or a
        // toast.
        if (mSelectedBookIds.isEmpty()) return;

        UserPreferencesManager.MissionToken authToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        if (authToken == null) return;

        String x_CSRF_TOKEN = authToken.getX_CSRF_TOKEN();
        String x_AUTH_TOKEN = authToken.getX_AUTH_TOKEN();
        // Example: selected ids ["a", "b", "c"] give "a,b,c".
        mDeleteBookIds = new StringBuilder(mSelectedBookIds.get(0));
        for (int i = 1, count = mSelectedBookIds.size(); i < count; i++)
            mDeleteBookIds.append(",").append(mSelectedBookIds.get(i));
        HideBookDownloadLogRequestParam hideBookDownloadLogRequestParam = new HideBookDownloadLogRequestParam(x_CSRF_TOKEN, x_AUTH_TOKEN, mDeleteBookIds.toString());
        long requestId = Request.generateRequestId(HideBookDownloadLogRequestV5.class, true);
        HideBookDownloadLogRequestV5 request = new HideBookDownloadLogRequestV5(requestId, hideBookDownloadLogRequestParam);
        request.setRequestListener(new Request.RequestListener() {
            @Override
            public void onStart(Request request) {
            }

            @Override
            public void onSuccess(Request request, Object o) {
                mHandler.post(() -> {
                    // The hide request is sent once, here, and its success removes the records
                    // and reloads.
                    SyncDataLogic.getInstance().removeDownloadRecord(SystemManager.getInstance().getCurrentUser(), mDeleteBookIds);
                    restartLoader();
                    deleteBookFinish();
                });
            }

            @Override
            public void onFail(Request request, RequestError requestError) {
                showDeleteBookFailed();
            }

            @Override
            public void onEnd(Request request) {
            }
        });

        // The running toast is queued before the HTTP call starts.
        showDeleteBook();

        // AsyncTask.execute runs the call on AsyncTask's serial background executor; an exception
        // is only printed, and any toast or reload then depends on the listener being called.
        AsyncTask.execute(() -> {
            try {
                request.executeHttp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onEditModeChanged(boolean showEditMode) {
        LogUtil.v(LOGTAG, "onEditModeChanged:" + showEditMode);

        // Ignoring a repeat of the current mode avoids clearing the selection and redrawing twice.
        if (isEditModeOn == showEditMode)
            return;

        isEditModeOn = showEditMode;

        if (isEditModeOn) {
            if (getActivity() != null && getActivity() instanceof MainActivityV5)
                ((MainActivityV5) getActivity()).setBookShelfEditMenuDeleteCount(mSelectedBookIds.size());
        } else {
            // Leaving edit mode drops the selection, and the redraw below clears the selection
            // marks.
            mSelectedBookIds.clear();
        }

        mDownloadedBookAdapter.notifyDataSetChanged();
    }

    public boolean isEditModeOn() {
        return isEditModeOn;
    }

    @Override
    public void onBookSelected(boolean isSelected, String itemId) {
        // The menu count is the list size after this add or remove.
        if (isSelected)
            mSelectedBookIds.add(itemId);
        else
            mSelectedBookIds.remove(itemId);

        if (isEditModeOn && getActivity() != null && getActivity() instanceof MainActivityV5)
            ((MainActivityV5) getActivity()).setBookShelfEditMenuDeleteCount(mSelectedBookIds.size());

        mDownloadedBookAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the grid's RecyclerView.
     */
    public RecyclerView getListView() {
        return mRecyclerView;
    }

    @Override
    public void onBookLongClick() {
        ((MainActivityV5) requireActivity()).showEditView(this, BookShelfEditFragmentV5.EDIT_TARGET.HISTORY);
    }

    /**
     * Returns the live list, so changes made by a caller change this fragment's selection.
     */
    public ArrayList<String> getSelectedBookIds() {
        return mSelectedBookIds;
    }

    @Subscribe
    public void onHideDownloadLogEvent(RequestEventHideDownloadLogEvent event) {
        // A second success path: it removes the same records, then empties mDeleteBookIds, reloads
        // and shows the completion toast.
        if (event.eventType == RequestEventHideDownloadLogEvent.EventType.SUCCESS) {
            mHandler.post(() -> {
                SyncDataLogic.getInstance().removeDownloadRecord(SystemManager.getInstance().getCurrentUser(), mDeleteBookIds);
                mDeleteBookIds = new StringBuilder();
                restartLoader();
                deleteBookFinish();
            });
        } else if (event.eventType == RequestEventHideDownloadLogEvent.EventType.FAIL) {
            // A FAIL event shows the failure toast; other event types are ignored.
            showDeleteBookFailed();
        }
    }
}
