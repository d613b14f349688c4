/*
 * Shows a grid of new-arrival books from a CursorLoader whose query is built from the mode
 * category plus any optional categories. When the cursor comes back empty, the fragment retries
 * the loader every 500 ms. After several empty retries it asks SyncDataLogic for the list and
 * starts the retry cycle again. The loader follows the fragment's visibility: onPause schedules
 * its destruction after 1.5 s, and onResume cancels that and restarts the loader if it is gone.
 * Tapping a book whose series data is not fetched yet locks the main page API, requests books by
 * ISBN tagged with a random view id, and posts a check message; the bus event carrying that id
 * unlocks the API.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModeLatestCursorAdapter;
import com.cyvoria.eReader.adapter.module.ModuleCommonFullCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ModeLatestFragmentV5 extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ModuleCommonFullCursorAdapter.ModuleCommonBookListener {
    public static final int ID_MODULE_COMMON_BOOK = 6280;
    private ModuleCommonFullCursorAdapter bookAdapter;
    /**
     * Tags this fragment's ISBN requests so onGetBookListDone reacts only to its own replies; set
     * once in init.
     */
    private int randomViewIDForISBN = 0;
    private String userId = "";
    private String pkgId = "";
    private String modeCategory = "";
    private ArrayList<String> fixList;
    private ArrayList<String> optionalList;
    private ModeLatestCursorAdapter adapter;
    /**
     * Counts the empty-result retries left before a server fetch; it is reset only after that
     * fetch.
     */
    private int countDown = 5;

    /**
     * Clears the flag before destroying the loader so the next onResume sees it missing and
     * restarts it.
     */
    private final Runnable destroyLoaderRunnable = () -> {
        if (isLoaderExist) {
            isLoaderExist = false;
            destroyLoader(ID_MODULE_COMMON_BOOK);
        }
    };

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList event) {
            ModeLatestFragmentV5.this.onGetBookListDone(event);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModeLatestFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            ModeLatestFragmentV5.this.onNotifyResumeRefreshEvent(event);
        }
    };

    @Override
    protected Object getEventBusHandler() {
        return mEventBusHandler;
    }

    /**
     * Lists are stored only when non-empty, so onCreate reads null for both a null and an empty
     * list.
     */
    public static ModeLatestFragmentV5 newInstance(String userId, String pkgId, String modeCategory, ArrayList<String> fixList, ArrayList<String> optionalList) {
        ModeLatestFragmentV5 fragment = new ModeLatestFragmentV5();
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        bundle.putString("modeCategory", modeCategory);
        bundle.putString("pkg", pkgId);
        if (fixList != null && !fixList.isEmpty()) {
            bundle.putStringArrayList("fix", fixList);
        }
        if (optionalList != null && !optionalList.isEmpty()) {
            bundle.putStringArrayList("optional", optionalList);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the ids keep their empty-string defaults and both lists stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getString("userId");
            pkgId = bundle.getString("pkg");
            modeCategory = bundle.getString("modeCategory");
            fixList = bundle.getStringArrayList("fix");
            optionalList = bundle.getStringArrayList("optional");
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_module_limit;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.rvBookMain;
    }

    @Override
    protected String getModuleName() {
        return getString(R.string.mainpage_module_new_arrival);
    }

    @Override
    protected String getClickEventMainItem() {
        return getString(R.string.mainpage_module_new_arrival);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause followed by a resume within 1.5 s keeps the existing loader, because the pending
        // destroy is cancelled.
        mHandler.removeCallbacks(destroyLoaderRunnable);
        if (!isLoaderExist) {
            restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mHandler.postDelayed(destroyLoaderRunnable, 1500L);
    }

    @Override
    protected void init() {
        View headerView = rootView.findViewById(R.id.fragment_setting_header);
        headerView.setVisibility(View.GONE);

        // Math.random() lies in [0,1), so the value is in [1,10000) and the cast gives an id from
        // 1 to 9999.
        randomViewIDForISBN = (int) (Math.random() * 9999 + 1);

        // The same span count feeds the spacing decoration below, so the spacing matches the
        // number of columns.
        int spanCount = getGridSpanCount(DATA_TYPE.BOOK, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        GridLayoutManager mLayoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts without a cursor; onLoadFinished supplies one.
        bookAdapter = new ModuleCommonFullCursorAdapter(getContext(), null, this, null, null, DATA_TYPE.BOOK);
        mRecyclerView.setAdapter(bookAdapter);
        bookAdapter.showRanking(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The 12 dp gap is converted to pixels, and the decoration's false flag leaves the outer
        // edges without spacing.
        int spacing = SystemManager.getInstance().convertDpToPixel(12.0F);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

        initLoader();
    }

    @Override
    public void initLoader() {
        // initLoader reuses a loader that already has this id instead of starting a new query.
        LoaderManager.getInstance(this).initLoader(ID_MODULE_COMMON_BOOK, null, this);
        isLoaderExist = true;
    }

    @Override
    public void restartLoader() {
        // Restarts are often posted with a delay, so the fragment may already be detached; in that
        // case the restart is skipped.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_MODULE_COMMON_BOOK, null, this);
            isLoaderExist = true;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if (id == ID_MODULE_COMMON_BOOK) {
            // Load book module item

            String fixString = modeCategory + ",";
            // Example: modeCategory "10" with optional ["20","30"] builds "10,20,30,", and the
            // trim below turns it into "10,20,30".
            if (optionalList != null && !optionalList.isEmpty()) {
                for (String category : optionalList) {
                    fixString += (category + ",");
                }
            }

            // The string always ends with a comma here, so exactly one trailing comma is removed.
            if (fixString.endsWith(",")) {
                fixString = fixString.substring(0, fixString.length() - 1);
            }
            cursorLoader = BookShelfLogic.getInstance().getCommonModuleLoader(userId, pkgId, fixString, "0", "30");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (loader.getId() == ID_MODULE_COMMON_BOOK) {
            if (mRecyclerView != null && bookAdapter != null) {
                if (data != null && data.getCount() > 0) {
                    // The cursor is positioned on its first row before the adapter takes it.
                    data.moveToFirst();
                    bookAdapter.swapCursor(data);
                } else {
                    // Retry a few times before asking the server for the list
                    if (countDown >= 0) {
                        // Starting from 5, each empty result lowers the count: 5→4, 4→3, and so on
                        // down to 0→-1. That makes six retries; the seventh empty result takes the
                        // server branch.
                        countDown--;

                        mHandler.postDelayed(() -> restartLoader(), 500);

                    } else if (countDown == -1) {
                        // Example: fixList ["a","b"] gives "a,b,", keeping the trailing comma; a
                        // null or empty fixList gives "".
                        String getCategory = "";
                        if (fixList != null) {
                            for (String category : fixList) {
                                getCategory += (category + ",");
                            }
                        }
                        SyncDataLogic.getInstance().getBookListForLatestV5(pkgId, getCategory, modeCategory);
                        // After the server request the counter is restored, so the local query is
                        // tried six more times before another fetch.
                        countDown = 5;
                        mHandler.postDelayed(() -> restartLoader(), 500);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ID_MODULE_COMMON_BOOK) {
            if (mRecyclerView != null && bookAdapter != null) {
                // Detaches the cursor the loader is releasing, so the adapter stops reading from
                // it.
                bookAdapter.swapCursor(null);
            }
        }
    }

    @Override
    public void onClickBook(String categoryId, String itemId, AdapterExtraData extraData) {
        if (!allowClick()) {
            return;
        }

        if (HBApplication.getInstance().getMainActivity() != null) {
            Fragment fragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
            if (fragment instanceof MainPageFragmentV5) {
                // When the series data is already stored, the click is logged and the info page
                // opens at once.
                if (isSeriesBooksFetched(userId, extraData.isbn)) {
                    BookLogManager.getInstance().saveLogNewHomeClickEvent(getClickEventMainItem(), "book", itemId);
                    showBookInfoPage(itemId, categoryId, extraData, getGaCategoryTag());
                } else {
                    // Not ready, need to fetch books
                    ((MainPageFragmentV5) fragment).setApiLocked();
                    SyncDataLogic.getInstance().getBookListByISBNV5(pkgId, extraData.isbn, randomViewIDForISBN + "");

                    // The message carries the click arguments and the send time, and reaches
                    // mHandler after 100 ms under MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY.
                    Message msg = new Message();
                    msg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                    Bundle bundle = new Bundle();
                    bundle.putLong("time", System.currentTimeMillis());
                    bundle.putString("categoryId", categoryId);
                    bundle.putString("bookId", itemId);
                    bundle.putString("isbn", extraData.isbn);
                    bundle.putBoolean("is18X", extraData.is18X);
                    bundle.putBoolean("isMultipleBook", extraData.isMultipleBook);
                    bundle.putBoolean("isGeneralBook", extraData.isGeneralBook);
                    bundle.putBoolean("isSeriesBook", extraData.isSeriesBook);
                    msg.setData(bundle);
                    mHandler.sendMessageDelayed(msg, 100L);
                }
            }
        }
    }

    @Override
    public void showBookInfoPage(String bookId, String categoryId, AdapterExtraData extraData, String gaTagCategory) {
        // The local copy shadows the field, but both hold the same package id.
        String pkgId = this.pkgId;
        // Series or multiple books open the series info page, unless the package is a trial
        // package; everything else goes to openBookOrInfo.
        if ((extraData.isSeriesBook || extraData.isMultipleBook) && !BookShelfLogic.isTrialPkg(pkgId)) {
            Bundle extras = new Bundle();
            extras.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            extras.putString("isbn_id", extraData.isbn);
            // Subscription categories are passed on as "-1" rather than their own id.
            extras.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
            extras.putString("pkgId", this.pkgId);
            extras.putBoolean("is_18X", extraData.is18X);
            BookLogic.BookSelfType bookSelfType = BookShelfLogic.isBuyPkg(pkgId) ? BookLogic.BookSelfType.Buy : BookLogic.BookSelfType.Cloud;
            extras.putString("BookSelfType", bookSelfType.toString());
            extras.putString("ga_tag_category", gaTagCategory);
            extras.putString("bookId", bookId);
            BookShelfLogic.getInstance().openBookInfo(requireActivity(), extras);
        } else {
            BookLogic.BookSelfType bookSelfType;
            // Fiction and all other packages both map to Cloud; only a buy package gets Buy.
            if (BookShelfLogic.isBuyPkg(pkgId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
            } else if (BookShelfLogic.isFictionPkg(pkgId)) {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            } else {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            }
            BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), bookSelfType, extraData.isMultipleBook, pkgId, categoryId, gaTagCategory);
        }
    }

    @Override
    public void onFollowBook(String bookId) {
        if (allowClick()) {
            // Logged-in experience accounts only see a toast and cannot follow books.
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
            } else {
                // Without network nothing happens.
                if (SystemManager.checkNetWorkState(getActivity())) {
                    String memberId = SystemManager.getInstance().getCurrentUser();
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(memberId, bookId);
                    // Only books with order type 1 can be followed. A missing book or any other
                    // order type sends the user to the book store instead.
                    if (bookInfo != null && bookInfo.getOrderType() == 1) {
                        // The current follow state picks the action: a followed book is removed,
                        // otherwise it is added. The log records that same choice.
                        boolean isFollowing = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                        BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", isFollowing ? "remove_follow_book" : "add_follow_book", bookId);

                        UserPreferencesManager.MissionToken mToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                        // Without a mission token the event is logged but no follow request is
                        // sent.
                        if (mToken != null) {
                            String _memberId = SystemManager.getInstance().getCurrentUser();
                            OrderBookNotificationParam param = new OrderBookNotificationParam(mToken.getX_CSRF_TOKEN(), mToken.getX_AUTH_TOKEN(), "0",
                                    bookInfo.getBook_ISBN(), bookId,
                                    bookInfo.getBookPackageId(), _memberId, bookInfo.getBook_name());

                            if (isFollowing) {
                                // The fourth flag is true for removal. Each callback stores its
                                // returned ticket in the matching inherited field.
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, bookInfo.getOrderType(), deleteTicket -> this.deleteTicket = deleteTicket);
                            } else {
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, bookInfo.getOrderType(), orderTicket -> ModeLatestFragmentV5.this.orderTicket = orderTicket);
                            }

                        }
                    } else {
                        SystemManager.getInstance().gotoBookStore(getActivity());
                    }

                }
            }
        }
    }

    public void onGetBookListDone(RequestEventGetBookList event) {
        // Replies to other fragments' requests carry another or no view id and are ignored; the
        // string form of the id is compared case-insensitively.
        if (event.viewId != null && event.viewId.equalsIgnoreCase(randomViewIDForISBN + "")) {
            // Unlocking is skipped when the fragment is detached.
            if (isAdded()) {
                if (HBApplication.getInstance().getMainActivity() != null) {
                    Fragment fragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
                    if (fragment instanceof MainPageFragmentV5) {
                        ((MainPageFragmentV5) fragment).setApiUnlocked();
                    }
                }
            }
        }
    }

    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        // The activity is assumed to be a MainActivityV5. The reload waits 2600 ms and runs only
        // while the new home page is visible.
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            mHandler.postDelayed(this::restartLoader, 2600);
        }
    }

    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        // Posting runs the restart on mHandler's thread instead of inside the event callback.
        mHandler.post(this::restartLoader);
    }
}
