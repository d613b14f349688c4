/*
 * Shows the full-page list of new arrivals, split into pages of books, audio albums and OMIA
 * articles inside a ViewPager2. The outer fragment supplies the layout, the title and a pager
 * adapter that builds one nested page per entry of the inherited typeList. Each page queries its
 * items through a LoaderManager cursor loader and shows them in a RecyclerView via
 * ModuleNewArrivalFullCursorAdapter. Taps open a book page, an audio album or a blog reader, and
 * follow taps subscribe or unsubscribe through BookLogic. Otto bus events restart the loaders, and
 * each page destroys its loader on pause and rebuilds it on resume, tracked by the shared
 * isLoaderExist flag.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.newarrival;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleNewArrivalFullCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleFullBaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ModuleNewArrivalFullFragmentV5 extends ModuleFullBaseFragment implements View.OnClickListener {

    private static final String ga_category = "";
    /**
     * Static, so one value is shared by every instance and page. onClickAudio overwrites ga_label
     * on each audio tap and sends it to Firebase together with ga_action as it stands.
     */
    private static String ga_action = "";
    private static String ga_label = "";

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent e) {
            ModuleNewArrivalFullFragmentV5.this.onLoginStatusChange(e);
        }
    };

    @Override
    protected Object getEventBusHandler() {
        return mEventBusHandler;
    }

    /**
     * Stores the four flags in the argument bundle under the parameter names. No method in this
     * class reads them back.
     */
    public static ModuleNewArrivalFullFragmentV5 newInstance(boolean hasBooks, boolean hasAudios, boolean hasBlogs, boolean fromModule) {
        ModuleNewArrivalFullFragmentV5 fragment = new ModuleNewArrivalFullFragmentV5();
        Bundle args = new Bundle();
        args.putBoolean("hasBooks", hasBooks);
        args.putBoolean("hasAudios", hasAudios);
        args.putBoolean("hasBlogs", hasBlogs);
        args.putBoolean("fromModule", fromModule);
        args.putBoolean("fromModule", fromModule);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getRootViewLayout() {
        return R.layout.fragment_module_new_arrival;
    }

    @Override
    protected String getModuleName() {
        return getString(R.string.mainpage_module_new_arrival);
    }

    @Override
    protected FragmentStateAdapter getFragmentAdapter() {
        // Each call builds a new adapter bound to this fragment, so the pages it creates are
        // children of this fragment and share its lifecycle.
        return new MyFragmentAdapter(this);
    }


    /**
     * Any login change pops the top back-stack entry of the activity, which closes this full page
     * when it is on top. Nothing happens while the fragment is detached and getActivity() is null.
     */
    public void onLoginStatusChange(LoginStatusChangeEvent e) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Holds the outer fragment only weakly, so the adapter does not keep it alive. Both the page
     * count and the page type are read live from the outer fragment's typeList, so that list must
     * not change size without a matching adapter notification.
     */
    public static class MyFragmentAdapter extends FragmentStateAdapter {
        private final WeakReference<ModuleNewArrivalFullFragmentV5> fragmentRef;

        public MyFragmentAdapter(ModuleNewArrivalFullFragmentV5 fragment) {
            super(fragment);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public int getItemCount() {
            // If the outer fragment has been collected, the pager reports zero pages.
            if (fragmentRef != null && fragmentRef.get() != null) {
                return fragmentRef.get().typeList.size();
            }
            return 0;
        }

        @Override
        public Fragment createFragment(int position) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                // Maps the type at the position to a page. For example, with typeList [BOOK,
                // OMIA], position 1 gives an NewArrivalOmiaFragment. Any other type, or a cleared
                // reference, falls through to a book page.
                if (fragmentRef.get().typeList.get(position) == DATA_TYPE.BOOK) {
                    return NewArrivalBookFragment.newInstance();
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.AUDIO) {
                    return NewArrivalAudioFragment.newInstance();
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.OMIA) {
                    return NewArrivalOmiaFragment.newInstance();
                }
            }
            return NewArrivalBookFragment.newInstance();
        }
    }


    /**
     * Book page. Its loader fetches new-release books, and a tap on a book that is not ready yet
     * starts a fetch by ISBN and hands the rest to a delayed handler message.
     */
    public static class NewArrivalBookFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ModuleNewArrivalFullCursorAdapter.ModuleNewArrivalBookListener {
        private static final String TAG = NewArrivalBookFragment.class.getSimpleName();

        /**
         * The same ID creates the loader, filters the loader callbacks and destroys the loader in
         * onPause. Each page uses its own ID: 3031, 3032 or 3033.
         */
        public static final int ID_MODULE_NEW_ARRIVAL_BOOK = 3031;
        /**
         * Tag sent with each ISBN book-list request and compared in onGetBookListDone, so this
         * page reacts only to replies to its own requests. It stays 0 until init runs.
         */
        private int randomViewIDForISBN = 0;

        private ModuleNewArrivalFullCursorAdapter bookAdapter;

        private final Object mEventBusHandler = new Object() {
            @Subscribe
            public void onGetBookListDone(RequestEventGetBookList e) {
                NewArrivalBookFragment.this.onGetBookListDone(e);
            }

            @Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent e) {
                NewArrivalBookFragment.this.onNotifyRefreshModuleDataEvent(e);
            }

            @Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent e) {
                NewArrivalBookFragment.this.onNotifyResumeRefreshEvent(e);
            }
        };

        public static NewArrivalBookFragment newInstance() {
            NewArrivalBookFragment fragment = new NewArrivalBookFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        @Override
        protected int getFragmentLayout() {
            return R.layout.fragment_module_book_recyclerview;
        }

        @Override
        protected int getRecyclerViewId() {
            return R.id.rvBookMain;
        }

        @Override
        protected String getClickEventMainItem() {
            return getString(R.string.mainpage_module_new_arrival);
        }

        @Override
        protected void init() {
            // Math.random() lies in [0, 1), so the cast gives 1..9999. For example, 0.5 gives
            // 5000.5, which becomes 5000.
            randomViewIDForISBN = (int) (Math.random() * 9999 + 1);
            int screenOrientation = getResources().getConfiguration().orientation;
            boolean isLandscape = (screenOrientation == Configuration.ORIENTATION_LANDSCAPE);
            // Only the book page passes the orientation. The audio and OMIA pages use the
            // one-argument overload.
            final int spanCount = getGridSpanCount(DATA_TYPE.BOOK, isLandscape);
            GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);
            mRecyclerView.setLayoutManager(layoutManager);
            // Created without a cursor and with only the book listener slot filled. Rows appear
            // once onLoadFinished swaps in the loader's cursor.
            bookAdapter = new ModuleNewArrivalFullCursorAdapter(getContext(), null, this, null, null, DATA_TYPE.BOOK);
            mRecyclerView.setAdapter(bookAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            // 12 dp converted to pixels for the current screen, so the gap between grid cells
            // looks the same on every density.
            final int spacing = SystemManager.getInstance().convertDpToPixel(12);
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

            // Runs last, after bookAdapter is set, so a result delivered right away finds the
            // adapter and is not dropped by the null check in onLoadFinished.
            initLoader();
        }

        /**
         * Rebuilds the loader only if onPause destroyed it. When initLoader already ran, the flag
         * is true and no second query starts.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        /**
         * The flag is cleared before the loader is destroyed, so the next onResume knows it must
         * restart. LoaderManager calls onLoaderReset for a loader that had delivered data, which
         * empties the list until the restart.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_MODULE_NEW_ARRIVAL_BOOK);
            }
        }

        @Override
        public void initLoader() {
            // initLoader reuses a live loader with this ID and its last result. restartLoader, by
            // contrast, always discards it and runs a fresh query.
            LoaderManager.getInstance(NewArrivalBookFragment.this).initLoader(ID_MODULE_NEW_ARRIVAL_BOOK, null, NewArrivalBookFragment.this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            // Delayed and bus-driven restarts can arrive after the fragment has left its activity.
            // The isAdded guard skips them and leaves isLoaderExist unchanged.
            if (isAdded()) {
                LoaderManager.getInstance(NewArrivalBookFragment.this).restartLoader(ID_MODULE_NEW_ARRIVAL_BOOK, null, NewArrivalBookFragment.this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == ID_MODULE_NEW_ARRIVAL_BOOK) {
                // Books use "0" here. The same value is the type argument of the book follow
                // request in onFollowBook.
                return BookShelfLogic.getInstance().getNewReleaseBookLoader(userId, packageId, "0");
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_BOOK) {
                // Every result is swapped in, since the loader closes the previous cursor.
                if (mRecyclerView != null && bookAdapter != null) {
                    // The cursor is moved to its first row, if any, before the adapter gets it. A
                    // null result clears the list.
                    if (data != null) data.moveToFirst();
                    bookAdapter.swapCursor(data);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_BOOK) {
                if (mRecyclerView != null && bookAdapter != null) {
                    // Drops the adapter's reference before the loader closes the cursor, so no
                    // bind reads a closed cursor.
                    bookAdapter.swapCursor(null);
                }
            }
        }


        /**
         * Opens the book only when the main page is the current content fragment. If the series
         * books for the ISBN are already stored, the click is logged and the info page opens at
         * once. Otherwise the main page's API is locked, the book list is requested with this
         * page's random tag, and a check message goes to mHandler 100 ms later. onGetBookListDone
         * unlocks the API when the tagged reply arrives.
         */
        @Override
        public void onClickBook(String bookCategory, String bookId, AdapterExtraData extraData) {
            if (!allowClick()) return;
            if (HBApplication.getInstance().getMainActivity() == null) return;
            Fragment crntFragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
            if (!(crntFragment instanceof MainPageFragmentV5)) return;
            if (isSeriesBooksFetched(userId, extraData.isbn)) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent(getClickEventMainItem(), "book", bookId);
                showBookInfoPage(bookId, bookCategory, extraData, getGaCategoryTag());
            } else {
                ((MainPageFragmentV5) crntFragment).setApiLocked();
                SyncDataLogic.getInstance().getBookListByISBNV5(packageId, extraData.isbn, "" + randomViewIDForISBN);
                Message getISBNMsg = new Message();
                getISBNMsg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                Bundle bundle = new Bundle();
                // Records when the request was sent, along with the click details the handler
                // needs to open the book later.
                bundle.putLong("time", System.currentTimeMillis());
                bundle.putString("categoryId", bookCategory);
                bundle.putString("bookId", bookId);
                bundle.putString("isbn", extraData.isbn);
                bundle.putBoolean("is18X", extraData.is18X);
                bundle.putBoolean("isMultipleBook", extraData.isMultipleBook);
                bundle.putBoolean("isGeneralBook", extraData.isGeneralBook);
                bundle.putBoolean("isSeriesBook", extraData.isSeriesBook);
                getISBNMsg.setData(bundle);
                mHandler.sendMessageDelayed(getISBNMsg, 100);
            }
        }

        @Override
        public void onFollowBook(String bookId) {
            if (!allowClick()) return;
            // Experience (trial) accounts that are logged in only get a toast and cannot follow.
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }
            // Returns without a message when checkNetWorkState reports no network.
            if (!SystemManager.checkNetWorkState(getActivity())) return;
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
            // Only a locally known book with order type 1 can be followed here. A missing
            // BookInfo, or any other order type, sends the user to the book store.
            if (bookInfo != null && bookInfo.getOrderType() == 1) {
                // True means the ISBN is already followed, so this tap removes the follow. The log
                // event and the fourth flag of buyOrJoinOrSubscribe both follow this value.
                boolean isDelete = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", isDelete ? "remove_follow_book" : "add_follow_book", bookId);
                UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                // Without a mission token, the event is logged but no request is sent.
                if (missionToken != null) {
                    String eventAccount = SystemManager.getInstance().getCurrentUser();
                    OrderBookNotificationParam orderBookparams = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(), missionToken.getX_AUTH_TOKEN(), "0", bookInfo.getBook_ISBN(), bookId, bookInfo.getBookPackageId(), eventAccount, bookInfo.getBook_name());
                    if (isDelete) {
                        // The callback keeps the returned authorization header in the inherited
                        // deleteTicket field. The add branch below keeps it in orderTicket.
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookparams, false, true, bookInfo.getOrderType(), headerWithAuthorization -> deleteTicket = headerWithAuthorization);
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookparams, false, false, bookInfo.getOrderType(), headerWithAuthorization -> orderTicket = headerWithAuthorization);
                    }
                }
            } else {
                SystemManager.getInstance().gotoBookStore(getActivity());
            }
        }

        public void onGetBookListDone(RequestEventGetBookList e) {
            // Replies tagged for another page, or with no tag, are ignored. The tag holds digits
            // only, so comparing without case is plain equality.
            if (e.viewId == null || !e.viewId.equalsIgnoreCase("" + randomViewIDForISBN)) return;
            if (!isAdded()) return;
            if (HBApplication.getInstance().getMainActivity() == null) return;
            Fragment fragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
            // Only releases the lock set in onClickBook. Opening the book is left to the delayed
            // handler message.
            if (fragment instanceof MainPageFragmentV5) ((MainPageFragmentV5) fragment).setApiUnlocked();
        }

        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent e) {
            if (getActivity() == null) return;
            // Assumes the host is MainActivityV5 and refreshes only while the new home screen is
            // visible.
            if (!((MainActivityV5) getActivity()).isNewHomeVisibled()) return;
            // The restart runs 2.6 s later and still passes restartLoader's isAdded check, so a
            // page detached in the meantime is skipped.
            mHandler.postDelayed(() -> {
                restartLoader();
            }, 2600);
        }

        public void onNotifyResumeRefreshEvent(final NotifyResumeRefreshEvent e) {
            // Unlike the refresh event, this one restarts on every page without a visibility
            // check. Posting it runs the restart after the current handler work.
            mHandler.post(() -> {
                restartLoader();
            });
        }
    }


    /**
     * Audio page. A tap opens the album at once when the category's data is stored locally;
     * otherwise it first fetches the category and opens the album when the fetch reports success.
     */
    public static class NewArrivalAudioFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ModuleNewArrivalFullCursorAdapter.ModuleNewArrivalAudioListener {
        private static final String TAG = NewArrivalAudioFragment.class.getSimpleName();

        public static final int ID_MODULE_NEW_ARRIVAL_AUDIO = 3032;

        /**
         * The tapped category and product, saved while their data is being fetched. An empty
         * string means no tap is pending.
         */
        private String categoryIdSaved = "";
        private String productIdSaved = "";

        private ModuleNewArrivalFullCursorAdapter audioAdapter;

        private final Object mEventBusHandler = new Object() {
            @Subscribe
            public void onGetListDataDone(RequestEventGetAudioBookList e) {
                NewArrivalAudioFragment.this.onGetListDataDone(e);
            }

            @Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent e) {
                NewArrivalAudioFragment.this.onNotifyRefreshModuleDataEvent(e);
            }

            @Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent e) {
                NewArrivalAudioFragment.this.onNotifyResumeRefreshEvent(e);
            }

        };

        public static NewArrivalAudioFragment newInstance() {
            NewArrivalAudioFragment fragment = new NewArrivalAudioFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        @Override
        protected int getFragmentLayout() {
            return R.layout.fragment_module_audio_recyclerview;
        }

        @Override
        protected int getRecyclerViewId() {
            return R.id.rvAudioMain;
        }

        @Override
        protected String getClickEventMainItem() {
            return getString(R.string.mainpage_module_new_arrival);
        }

        protected void init() {
            // Unlike the book page, the span count here does not depend on orientation.
            final int spanCount = getGridSpanCount(DATA_TYPE.AUDIO);
            GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);
            mRecyclerView.setLayoutManager(layoutManager);
            // Only the audio listener slot is filled, so taps arrive in onClickAudio and
            // onFollowAudio.
            audioAdapter = new ModuleNewArrivalFullCursorAdapter(getContext(), null, null, this, null, DATA_TYPE.AUDIO);
            mRecyclerView.setAdapter(audioAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            final int spacing = SystemManager.getInstance().convertDpToPixel(12);
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

            // Started after audioAdapter is assigned, for the same reason as on the book page.
            initLoader();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (isLoaderExist) {
                isLoaderExist = false;
                // Unlike the OMIA page, the loader is destroyed right away on each pause.
                destroyLoader(ID_MODULE_NEW_ARRIVAL_AUDIO);
            }
        }

        @Override
        public void initLoader() {
            LoaderManager.getInstance(NewArrivalAudioFragment.this).initLoader(ID_MODULE_NEW_ARRIVAL_AUDIO, null, NewArrivalAudioFragment.this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(NewArrivalAudioFragment.this).restartLoader(ID_MODULE_NEW_ARRIVAL_AUDIO, null, NewArrivalAudioFragment.this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == ID_MODULE_NEW_ARRIVAL_AUDIO) {
                // Audio uses "1" here, the same value as the type argument of its follow request.
                return BookShelfLogic.getInstance().getNewReleaseBookLoader(userId, packageId, "1");
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_AUDIO) {
                if (mRecyclerView != null && audioAdapter != null) {
                    if (data != null) data.moveToFirst();
                    audioAdapter.swapCursor(data);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_AUDIO) {
                if (mRecyclerView != null && audioAdapter != null) {
                    audioAdapter.swapCursor(null);
                }
            }
        }

        /**
         * Logs the tap and sends a Firebase event whose label is the audio info string, an
         * underscore and the product id. For example, product id 42 gives "<label>_42".
         */
        @Override
        public void onClickAudio(final String categoryId, final String prodId) {
            if (!allowClick()) return;
            BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "audio", prodId);
            ga_label = getString(R.string.label_audio_info) + "_" + prodId;
            HBApplication.setFirebaseLogEvent("", ga_action,
                    ga_label, null);
            String userId = SystemManager.getInstance().getCurrentUser();
            ShePair defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
            // Counts the locally stored entries of the category for the current user and the
            // default package. For example, a count of 3 opens the album now, and a count of 0
            // starts a fetch.
            int count = SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, defaultPackage.first, categoryId);
            if (count > 0) {
                openAudioBook(categoryId, prodId);
            } else {
                // A second tap before the reply overwrites these, so only the latest pending tap
                // is opened.
                categoryIdSaved = categoryId;
                productIdSaved = prodId;
                ShePair dp2 = BookShelfLogic.getInstance().getDefaultPackage();
                // Fetched for the default package, the same package used for the count above.
                SyncDataLogic.getInstance().getAudioBookListV5(categoryId, dp2.first, false);
                Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFollowAudio(String categoryId, String productId, String prodPackageId, String title) {
            if (!allowClick()) return;
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }
            String eventAccount = SystemManager.getInstance().getCurrentUser();
            // The follow key joins account, package and product with no separator. For example,
            // "u1", "p9" and "a42" give "u1p9a42".
            String listId = eventAccount + prodPackageId + productId;
            // True means the key is already followed, so this tap removes it.
            boolean isDelete = BookLogic.getInstance().checkBooOrder("1", listId);
            BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", isDelete ? "remove_follow_audio" : "add_follow_audio", productId);
            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (missionToken != null) {
                OrderBookNotificationParam orderBookparams = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(), missionToken.getX_AUTH_TOKEN(), "1", listId, productId, prodPackageId, eventAccount, title);
                if (isDelete) {
                    // Audio passes order type 0 and has no network check, unlike the book page.
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookparams, false, true, 0, headerWithAuthorization -> deleteTicket = headerWithAuthorization);
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookparams, false, false, 0, headerWithAuthorization -> orderTicket = headerWithAuthorization);
                }
            }
        }

        public void onGetListDataDone(RequestEventGetAudioBookList e) {
            // Any failure, or a success for another category, clears the pending tap. A later
            // unrelated reply then cannot open an old album.
            if (e.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
                if (categoryIdSaved.equalsIgnoreCase(e.categoryIds)) {
                    // The pending ids are read and cleared inside the posted block, after the
                    // album opens. isAdded is checked there because the fragment may have been
                    // removed by the time the block runs.
                    mHandler.post(() -> {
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

        /**
         * Starts from packageId, which is the page's inherited package, while the local count in
         * onClickAudio used the default package.
         */
        private void openAudioBook(String categoryId, String prodId) {
            AudioAlbumFragment
                    audioAlbumFragment = new AudioAlbumFragment();
            Bundle bundle = new Bundle();
            bundle.putString("PackageId", packageId);
            bundle.putString("Category", categoryId);
            bundle.putString("ProductId", prodId);
            bundle.putString("ga_category", "");
            audioAlbumFragment.setArguments(bundle);
            // Replaces the content of main_full_layout in the activity's fragment manager.
            // requireActivity throws when the fragment is detached, which is why the delayed
            // caller checks isAdded first.
            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_full_layout, audioAlbumFragment);
            // Adding to the back stack lets Back return to this list.
            ft.addToBackStack(null);
            // Allows the commit even after the activity saved its state, for example when the
            // posted open runs late. Such a transaction is not restored if the activity is
            // recreated.
            ft.commitAllowingStateLoss();
        }

        /**
         * Same refresh rule as the book page: the home screen must be visible, and the restart
         * comes 2.6 s later.
         */
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent e) {
            if (getActivity() == null) return;
            if (!((MainActivityV5) getActivity()).isNewHomeVisibled()) return;
            mHandler.postDelayed(() -> {
                restartLoader();
            }, 2600);
        }

        /**
         * Restarts right away on every resume event, with no visibility check.
         */
        public void onNotifyResumeRefreshEvent(final NotifyResumeRefreshEvent e) {
            mHandler.post(() -> {
                restartLoader();
            });
        }
    }


    /**
     * OMIA page. It uses a grid on tablets and a divided vertical list elsewhere, opens items in
     * the blog reader and sends a download log for the linked book.
     */
    public static class NewArrivalOmiaFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ModuleNewArrivalFullCursorAdapter.ModuleNewArrivalOmiaListener {
        private static final String TAG = NewArrivalOmiaFragment.class.getSimpleName();

        public static final int ID_MODULE_NEW_ARRIVAL_OMIA = 3033;

        private ModuleNewArrivalFullCursorAdapter omiaAdapter;

        private final Object mEventBusHandler = new Object() {
            @Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent e) {
                NewArrivalOmiaFragment.this.onNotifyRefreshModuleDataEvent(e);
            }

            @Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent e) {
                NewArrivalOmiaFragment.this.onNotifyResumeRefreshEvent(e);
            }
        };

        public static NewArrivalOmiaFragment newInstance() {
            NewArrivalOmiaFragment fragment = new NewArrivalOmiaFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        @Override
        protected int getFragmentLayout() {
            return R.layout.fragment_module_omia_recyclerview;
        }

        @Override
        protected int getRecyclerViewId() {
            return R.id.rvOmiaMain;
        }

        @Override
        protected String getClickEventMainItem() {
            return getString(R.string.mainpage_module_new_arrival);
        }

        protected void init() {
            // The tablet check fixes the layout when init runs.
            boolean isTablet = SystemManager.getInstance().isPad();
            final int spanCount = getGridSpanCount(DATA_TYPE.OMIA);
            if (isTablet) {
                GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);
                mRecyclerView.setLayoutManager(layoutManager);
                // Both branches build the same adapter with only the OMIA listener slot filled;
                // only the layout manager and the decoration differ.
                omiaAdapter = new ModuleNewArrivalFullCursorAdapter(getContext(), null, null, null, this, DATA_TYPE.OMIA);
                mRecyclerView.setAdapter(omiaAdapter);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                final int spacing = SystemManager.getInstance().convertDpToPixel(12);
                mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));
            } else {
                // 垂直列表
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModuleNewArrivalFullCursorAdapter(getContext(), null, null, null, this, DATA_TYPE.OMIA);
                mRecyclerView.setAdapter(omiaAdapter);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                // Phones get a divider drawn from the module's divider drawable instead of grid
                // spacing.
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, getResources().getDrawable(R.drawable.module_vertical_list_divider)));
            }

            initLoader();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unlike the book and audio pages, this loader is destroyed 1.5 seconds after the
            // pause. A page resumed within that time keeps its loader.
            mHandler.postDelayed(() -> {
                // Several quick pauses queue several checks. The first one to run clears the flag,
                // so the later ones do nothing.
                if (isLoaderExist && !isResumed()) {
                    isLoaderExist = false;
                    destroyLoader(ID_MODULE_NEW_ARRIVAL_OMIA);
                }
            }, 1500);
        }

        @Override
        public void initLoader() {
            LoaderManager.getInstance(NewArrivalOmiaFragment.this).initLoader(ID_MODULE_NEW_ARRIVAL_OMIA, null, NewArrivalOmiaFragment.this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(NewArrivalOmiaFragment.this).restartLoader(ID_MODULE_NEW_ARRIVAL_OMIA, null, NewArrivalOmiaFragment.this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == ID_MODULE_NEW_ARRIVAL_OMIA) {
                // OMIA uses "2" here, the same value as the type argument of its follow request.
                return BookShelfLogic.getInstance().getNewReleaseBookLoader(userId, packageId, "2");
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_OMIA) {
                if (mRecyclerView != null && omiaAdapter != null) {
                    if (data != null) data.moveToFirst();
                    omiaAdapter.swapCursor(data);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_OMIA) {
                if (mRecyclerView != null && omiaAdapter != null) {
                    omiaAdapter.swapCursor(null);
                }
            }
        }

        @Override
        public void onClickOMIA(final String omiaId, final String prodPackageID, final String bookId) {
            if (!allowClick()) return;
            String userId = SystemManager.getInstance().getCurrentUser();
            // Family accounts must pass checkFamilyAvailable, or the tap is dropped before
            // anything is logged.
            if (UserPreferencesManager.getInstance().getIsFamily(userId)) {
                boolean isAvailable = PersonalLogic.getInstance().checkFamilyAvailable(getContext());
                if (!isAvailable) {
                    return;
                }
            }

            BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "omia", omiaId);

            // The OMIA id is passed as the blog id and bookId as the article id.
            openReader(omiaId, bookId, prodPackageID, BlogArticleFragment.ArticleIntent.OMIA);
            // This runs even when openReader stopped for a logged-out user; sendUserDownloadLog
            // then returns at its own login check.
            if (bookId != null && bookId.length() > 0) { // 上傳次數
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(ModuleNewArrivalFullFragmentV5.userId, bookId);
                if (bookInfo != null) {
                    // With a locally known book, its package id replaces the package list that
                    // sendUserDownloadLog builds. A null package id keeps that list.
                    sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), true);
                } else {
                    if (bookInfo == null) {
                        sendUserDownloadLog(bookId, null, true);
                    } else {
                        HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                        List<String> bIds = new ArrayList<>();
                        bIds.add(bookId);
                        SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", bIds);
                    }
                }
            }
        }

        @Override
        public void onFollowOMIA(String prodId, String prodPackageId) {
            if (!allowClick()) return;
            // Logged-in experience accounts get a toast and cannot follow, as on the other pages.
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }
            // The follow key here is the package plus the product, with no account. For example,
            // "p9" and "o7" give "p9o7".
            String listId = prodPackageId + prodId;
            boolean isDelete = BookLogic.getInstance().checkBooOrder("2", listId);
            BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", isDelete ? "remove_follow_omia" : "add_follow_omia", prodId);
            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (missionToken != null) {
                String eventAccount = SystemManager.getInstance().getCurrentUser();
                ShePair defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
                // This page passes the product's package id and the default package id in the two
                // slots that follow the key, and an empty title.
                OrderBookNotificationParam orderBookparams = new OrderBookNotificationParam(
                        missionToken.getX_CSRF_TOKEN(),
                        missionToken.getX_AUTH_TOKEN(),
                        "2", listId, prodPackageId, defaultPackage.first, eventAccount, "");
                if (isDelete) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookparams, false, true, 0, headerWithAuthorization -> deleteTicket = headerWithAuthorization);
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookparams, false, false, 0, headerWithAuthorization -> orderTicket = headerWithAuthorization);
                }
            }
        }

        private void openReader(String blogId, String omiaSlsArtId, String omiaPackageId, BlogArticleFragment.ArticleIntent articleType) {
            // A logged-out user gets the login dialog instead of the reader.
            if (!PersonalLogic.getInstance().isLogin()) {
                BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
                return;
            }
            // Posts a pause event only when the main activity exists and the player reports that
            // it is running, before the reader opens.
            if (HBApplication.getInstance().getMainActivity() != null
                    && MainActivityV5.getPlayerManager() != null
                    && MainActivityV5.getPlayerManager().isRunning()) {
                BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
            }
            SyncDataLogic.getInstance().openBlogReader(getActivity(), blogId, omiaSlsArtId, omiaPackageId, true, articleType, "");
        }

        /**
         * Builds the query parts of a download log and sends it. pkgid lists the book's package
         * ids joined by commas, or only bookPackageId when that is given. rent lists the user's
         * package ids, or is "free" when there are none.
         */
        private void sendUserDownloadLog(String bookId, String bookPackageId, boolean isFullVersion) {
            if (!PersonalLogic.getInstance().isLogin()) return;
            String userId = SystemManager.getInstance().getCurrentUser();
            String sessionId = UserPreferencesManager.getInstance().getSessionId();
            StringBuilder sbPackageIds = new StringBuilder();
            String query = "";
            // Used only when isFullVersion is false. Every caller here passes true, so method is
            // 3.
            int fetchItem = 1;
            Cursor c = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, bookId);
            if (c != null) {
                if (c.getCount() > 0) {
                    // The builder now ends with '=', so the first id is appended without a comma.
                    // For example, rows "A", "" and "B" give "&pkgid=A,B".
                    sbPackageIds.append("&pkgid=");
                    c.moveToFirst();
                    for (int i = 0; i < c.getCount(); i++) {
                        String pkgId = c.getString(c.getColumnIndex("packageId"));
                        // Null or empty ids are skipped. If every row is empty, the part stays
                        // "&pkgid=".
                        if (pkgId != null && !"".equals(pkgId)) {
                            if (sbPackageIds.charAt(sbPackageIds.length() - 1) != '=') {
                                sbPackageIds.append(",");
                            }
                            sbPackageIds.append(pkgId);
                        }
                        c.moveToNext();
                    }
                }
                // Closed on every path that got a cursor, whether or not it had rows.
                c.close();
            }
            // A given package id discards the list built above. For example, "P1" gives
            // "&pkgid=P1" whatever the cursor held.
            if (bookPackageId != null && bookPackageId.length() > 0) {
                sbPackageIds = new StringBuilder("&pkgid=");
                sbPackageIds.append(bookPackageId);
            }
            StringBuilder sbFreePackageIds = new StringBuilder();
            // The same cursor variable is reused for the user's packages after the first cursor
            // has been closed.
            c = BookDBManager.getInst().getUserAllPackageOnId(userId);
            if (c != null) {
                if (c.getCount() > 0) {
                    sbFreePackageIds.append("&rent=");
                    c.moveToFirst();
                    for (int i = 0; i < c.getCount(); i++) {
                        String pkgId = c.getString(c.getColumnIndex("packageId"));
                        if (pkgId != null && !"".equals(pkgId)) {
                            if (sbFreePackageIds.charAt(sbFreePackageIds.length() - 1) != '=') {
                                sbFreePackageIds.append(",");
                            }
                            sbFreePackageIds.append(pkgId);
                        }
                        c.moveToNext();
                    }
                } else {
                    // An empty result and a null cursor both give "&rent=free".
                    sbFreePackageIds.append("&rent=free");
                }
                c.close();
            } else {
                sbFreePackageIds.append("&rent=free");
            }

            int method = (isFullVersion ? 3 : fetchItem);
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
            if (bookInfo != null) {
                // The book's category becomes the query; an unknown book leaves it empty.
                query = bookInfo.getBook_category();
            }
            UserDownloadLogRequestParam params = new UserDownloadLogRequestParam(userId, bookId, sessionId, sbPackageIds.toString(), sbFreePackageIds.toString(), method, query);
            SyncDataLogic.getInstance().sendUserDownloadLogV5(params);
        }

        /**
         * Same refresh rule as the other pages: the home screen must be visible, and the restart
         * comes 2.6 s later.
         */
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent e) {
            if (getActivity() == null) return;
            if (!((MainActivityV5) getActivity()).isNewHomeVisibled()) return;
            mHandler.postDelayed(() -> {
                restartLoader();
            }, 2600);
        }

        /**
         * Restarts the OMIA loader on each resume event, even while the page is paused.
         */
        public void onNotifyResumeRefreshEvent(final NotifyResumeRefreshEvent e) {
            mHandler.post(() -> {
                restartLoader();
            });
        }
    }
}
