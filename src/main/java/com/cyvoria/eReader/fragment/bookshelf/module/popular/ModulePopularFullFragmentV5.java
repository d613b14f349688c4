/*
 * Shows the full-screen popular charts as a pager with one page per entry of the inherited
 * typeList; each page is a nested fragment that loads a ranked cursor through
 * BookShelfLogic.getPopularLoader and shows it in a RecyclerView. The book, audio and OMIA pages
 * pass type "0", "1" and "2" to that loader and use the same codes when toggling a follow through
 * BookLogic.buyOrJoinOrSubscribe. Clicks open the book info page, an audio album or the blog
 * reader, and each click and follow is logged through BookLogManager first. The static userId and
 * packageId fields inherited from ModuleFullBaseFragment and the static ga fields declared here
 * are shared by the container and all pages. Each fragment gives an Otto subscriber object through
 * getEventBusHandler, and a login change closes the top back-stack entry.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.popular;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.cyvoria.eReader.adapter.module.ModulePopularFullCursorAdapter;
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

/**
 * Container fragment: it supplies the layout, module title, bus subscriber and pager adapter to
 * ModuleFullBaseFragment. Its own event handling is limited to the login-status subscription; the
 * page fragments do all loading and click handling.
 */
public class ModulePopularFullFragmentV5 extends ModuleFullBaseFragment implements View.OnClickListener {
    /**
     * Static, so one value is shared by every instance and by all three nested pages. ga_label is
     * rewritten on each audio click, and ga_category is passed into the audio album arguments and
     * into the blog reader call.
     */
    private static String ga_category = "";
    private static String ga_action = "";
    private static String ga_label = "";

    /**
     * Packs the four flags into the arguments under the keys "hasBooks", "hasAudios", "hasBlogs"
     * and "fromModule". Nothing in this class reads them back, so any code that consumes them must
     * use exactly these key strings.
     */
    public static ModulePopularFullFragmentV5 newInstance(boolean isBooksDataFetched, boolean isAudiosDataFetched,
                                                          boolean isBlogsDataFetched, boolean isFromFullFlow) {

        ModulePopularFullFragmentV5 fragment = new ModulePopularFullFragmentV5();
        Bundle args = new Bundle();
        args.putBoolean("hasBooks", isBooksDataFetched);
        args.putBoolean("hasAudios", isAudiosDataFetched);
        args.putBoolean("hasBlogs", isBlogsDataFetched);
        args.putBoolean("fromModule", isFromFullFlow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getRootViewLayout() {
        return R.layout.fragment_module_popular;
    }

    @Override
    protected Object getEventBusHandler() {
        return mEventBusHandler;
    }

    @Override
    protected String getModuleName() {
        return getString(R.string.mainpage_module_charts);
    }

    /**
     * A new adapter bound to this fragment is created on each call, and its page count follows
     * typeList as it stands when the pager asks.
     */
    @Override
    protected FragmentStateAdapter getFragmentAdapter() {
        return new MyFragmentAdapter(this);
    }

    /**
     * The adapter holds the container only through a WeakReference, so it does not keep the
     * fragment reachable on its own. Once the reference is cleared, the adapter reports zero pages
     * and builds book pages by default.
     */
    public static class MyFragmentAdapter extends FragmentStateAdapter {
        /**
         * Read on every createFragment and getItemCount call, so a cleared reference is noticed at
         * once rather than cached.
         */
        private final WeakReference<ModulePopularFullFragmentV5> fragmentRef;
        public MyFragmentAdapter(ModulePopularFullFragmentV5 fragment) {
            super(fragment);
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Maps a pager position to a page through typeList: BOOK gives PopularBookFragment, AUDIO
         * gives PopularAudioFragment and OMIA gives PopularOmiaFragment. Any other type, or a
         * cleared reference, falls back to a book page. For example, with typeList [BOOK, OMIA],
         * position 1 gives the OMIA page. The position must be below typeList.size(), since get is
         * called without a bounds check.
         */
        @Override
        public Fragment createFragment(int position) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                if (fragmentRef.get().typeList.get(position) == DATA_TYPE.BOOK) {
                    return PopularBookFragment.newInstance();
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.AUDIO) {
                    return PopularAudioFragment.newInstance();
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.OMIA) {
                    return PopularOmiaFragment.newInstance();
                }
            }
            // Reached for a cleared reference or a type not matched above.
            return PopularBookFragment.newInstance();
        }

        /**
         * Returns the live size of typeList, so a list of three types gives three pages. It
         * returns 0 once the container is gone, which leaves the pager empty.
         */
        @Override
        public int getItemCount() {
            if (fragmentRef != null && fragmentRef.get() != null) {
                return fragmentRef.get().typeList.size();
            }
            return 0;
        }
    }

    /**
     * Book chart page. It loads type "0" rows under loader id 7654, shows them ranked in a grid,
     * and handles book clicks and follow toggles. A click on a book whose series data is not yet
     * local starts an ISBN fetch first.
     */
    public static class PopularBookFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
            ModulePopularFullCursorAdapter.ModulePopularBookListener {
        private static final String TAG = PopularBookFragment.class.getSimpleName();
        /**
         * Each page compares this id in every loader callback and passes it to destroyLoader, so
         * callbacks for any other id are ignored.
         */
        public static final int ID_MODULE_POPULAR_BOOK = 7654;
        private ModulePopularFullCursorAdapter bookAdapter;
        /**
         * Set once per init to a value from 1 to 9999. It is sent as the view id with the ISBN
         * fetch and matched in onGetBookListDone, so only replies to this page's request unlock
         * the main page's API.
         */
        private int RandomViewIDForISBN = 0;

        public static PopularBookFragment newInstance() {
            PopularBookFragment greetFragment = new PopularBookFragment();
            Bundle bundle = new Bundle();
            greetFragment.setArguments(bundle);
            return greetFragment;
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
            return getString(R.string.mainpage_module_charts);
        }

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        @Override
        protected void init() {
            // Math.random() lies in [0, 1), so the product plus one lies in [1, 10000) and the
            // cast truncates it to 1..9999. For example, 0.5 gives 5000.5, which becomes 5000.
            RandomViewIDForISBN = (int) (Math.random() * 9999 + 1);
            // The same span count goes to the layout manager, the adapter and the spacing
            // decoration, so all three agree on the column layout. It changes with orientation,
            // and a new count takes effect only when init runs again.
            int gridSpanCount = getGridSpanCount(DATA_TYPE.BOOK, (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), gridSpanCount);

            mRecyclerView.setLayoutManager(layoutManager);
            // The adapter starts with no cursor and only the book listener set; rows arrive later
            // through onLoadFinished and swapCursor.
            bookAdapter = new ModulePopularFullCursorAdapter(getContext(), null, this, null, null,
                    DATA_TYPE.BOOK, gridSpanCount);
            mRecyclerView.setAdapter(bookAdapter);
            // Turns on rank display, which all three chart pages enable.
            bookAdapter.showRanking(true);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            // add space between items
            int itemDecoration = SystemManager.getInstance().convertDpToPixel(12f);
            // A spacing of 12 dp is converted to pixels before being given to the decoration. The
            // loader is started only after the adapter is attached, so the first onLoadFinished
            // finds bookAdapter set.
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(gridSpanCount, itemDecoration, false));

            // init cursor loader
            initLoader();
        }

        /**
         * Reloads only when onPause has destroyed the loader and cleared isLoaderExist. When init
         * has just set the flag, resuming does not start a second load.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        /**
         * Tears down the loader as soon as the page pauses. The flag is cleared first so that the
         * next onResume restarts it.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_MODULE_POPULAR_BOOK);
            }
        }

        /**
         * LoaderManager.initLoader reuses an existing loader with this id and redelivers its last
         * result, while restartLoader discards it and queries again. Both mark the flag that
         * onResume and onPause consult.
         */
        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_POPULAR_BOOK, null, this);
            isLoaderExist = true;
        }

        /**
         * The isAdded guard matters because this runs from posted and delayed handler tasks that
         * may fire after the page has left its host. In that case the call does nothing and the
         * flag is left unchanged.
         */
        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_POPULAR_BOOK, null, this);
                isLoaderExist = true;
            }
        }

        /**
         * The shared userId and packageId are read when the loader is created, so every restart
         * queries with their current values. An unknown id yields null.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
            if (loaderId == ID_MODULE_POPULAR_BOOK) {
                return BookShelfLogic.getInstance().getPopularLoader(
                        ModulePopularFullFragmentV5.userId, ModulePopularFullFragmentV5.packageId, "0");
            }
            return null;
        }

        /**
         * A non-empty cursor is positioned on its first row before being handed over. A null or
         * empty cursor is still swapped in, which clears the list.
         */
        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            if (loader.getId() == ID_MODULE_POPULAR_BOOK) {
                if (loader != null && mRecyclerView != null && bookAdapter != null) {
                    // Every result is swapped in, since the loader closes the previous cursor.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                    }
                    bookAdapter.swapCursor(cursor);
                }
            }
        }

        /**
         * Removes the cursor from the adapter when the loader is reset, so the list no longer
         * reads a cursor the loader has released.
         */
        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_POPULAR_BOOK) {
                if (loader != null && mRecyclerView != null) {
                    if (bookAdapter != null) {
                        bookAdapter.swapCursor(null);
                    }
                }
            }
        }

        /**
         * Acts only when allowClick permits it and the main activity's current content is
         * MainPageFragmentV5. If the ISBN's series books are already fetched, it logs the click
         * and opens the book info page directly. Otherwise it locks the main page's API, requests
         * the book list for the ISBN tagged with RandomViewIDForISBN, and posts a message so that
         * mHandler can check later whether the books are ready. adapterExtraData must be non-null,
         * since its isbn is read before either branch.
         */
        @Override
        public void onClickBook(String categoryId, String bookId, AdapterExtraData adapterExtraData) {
            if (allowClick()) {
                if (HBApplication.getInstance().getMainActivity() != null) {
                    Fragment fragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
                    if (fragment instanceof MainPageFragmentV5) {
                        if (isSeriesBooksFetched(ModulePopularFullFragmentV5.userId, adapterExtraData.isbn)) {
                            BookLogManager.getInstance().saveLogNewHomeClickEvent(getClickEventMainItem(), "book", bookId);
                            // Open book info page
                            showBookInfoPage(bookId, categoryId, adapterExtraData, getGaCategoryTag());

                        } else {
                            ((MainPageFragmentV5) fragment).setApiLocked();
                            // The lock set just before this call is released in onGetBookListDone
                            // when a reply carrying this page's view id arrives.
                            SyncDataLogic.getInstance().getBookListByISBNV5(ModulePopularFullFragmentV5.packageId, adapterExtraData.isbn, "" + RandomViewIDForISBN);

                            // react after some delay
                            Message msg = new Message();
                            // The message is handled after this method returns, so the bundle
                            // carries the click time and every field needed to open the book
                            // later: category, book id, ISBN and the four book-kind flags.
                            msg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                            Bundle bundle = new Bundle();
                            bundle.putLong("time", System.currentTimeMillis());
                            bundle.putString("categoryId", categoryId);
                            bundle.putString("bookId", bookId);
                            bundle.putString("isbn", adapterExtraData.isbn);
                            bundle.putBoolean("is18X", adapterExtraData.is18X);
                            bundle.putBoolean("isMultipleBook", adapterExtraData.isMultipleBook);
                            bundle.putBoolean("isGeneralBook", adapterExtraData.isGeneralBook);
                            bundle.putBoolean("isSeriesBook", adapterExtraData.isSeriesBook);
                            msg.setData(bundle);
                            // Handled by mHandler 100 ms later with the click data above.
                            mHandler.sendMessageDelayed(msg, 100);
                        }
                    }
                }
            }
        }

        /**
         * A logged-in experience account only gets a toast. Otherwise, with a network connection,
         * only books whose BookInfo has order type 1 are toggled; an unknown book or any other
         * order type sends the user to the book store. The current follow state picks both the
         * logged action and the remove flag passed to buyOrJoinOrSubscribe, whose callback stores
         * the returned ticket in deleteTicket or orderTicket. Without a mission token the log
         * entry is still saved but no request is sent.
         */
        @Override
        public void onFollowBook(String bookId) {
            if (allowClick()) {
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        String hint = getResources().getString(R.string.experience_toast_no_favorite);
                        ((MainActivityV5) activity).showToast(hint);
                    }
                } else {
                    if (SystemManager.checkNetWorkState(getActivity())) {
                        // The same fixed category label is used by all three pages for click and
                        // follow logs.
                        String GA_Category = "熱門排行";
                        String userId = SystemManager.getInstance().getCurrentUser();
                        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
                        if (bookInfo != null && bookInfo.getOrderType() == 1) {
                            // Looked up by the book's ISBN. True means the book is followed now,
                            // so this tap removes the follow.
                            boolean isFollowBook = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                            if (isFollowBook) {
                                BookLogManager.getInstance().saveLogNewHomeFollowEvent(GA_Category, "remove_follow_book", bookId);
                            } else {
                                BookLogManager.getInstance().saveLogNewHomeFollowEvent(GA_Category, "add_follow_book", bookId);
                            }

                            // Both the CSRF token and the auth token for the request come from
                            // this per-user mission token.
                            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                            if (token != null) {
                                // Type "0" marks a book, matching the code this page gives the
                                // loader.
                                OrderBookNotificationParam param = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(),
                                        token.getX_AUTH_TOKEN(), "0", bookInfo.getBook_ISBN(), bookId, bookInfo.getBookPackageId(),
                                        userId, bookInfo.getBook_name());
                                if (isFollowBook) {
                                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                                            true, bookInfo.getOrderType(), deleteTicket -> PopularBookFragment.this.deleteTicket = deleteTicket);
                                } else {
                                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                                            false, bookInfo.getOrderType(), orderTicket -> PopularBookFragment.this.orderTicket = orderTicket);
                                }
                            }
                        } else {
                            // Reached when the book is not in local data or its order type is not
                            // 1.
                            SystemManager.getInstance().gotoBookStore(getActivity());
                        }
                    }
                }
            }
        }

        /**
         * Separate subscriber object returned by getEventBusHandler, so only these annotated
         * methods take bus events. Each one forwards to the fragment method of the same name.
         */
        private final Object mEventBusHandler = new Object() {
            @SuppressWarnings("unused")
            @Subscribe
            public void onGetBookListDone(RequestEventGetBookList requestEvent) {
                PopularBookFragment.this.onGetBookListDone(requestEvent);
            }

            // Notify this fragment for module refresh
            @Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent notifyEvent) {
                PopularBookFragment.this.onNotifyRefreshModuleDataEvent(notifyEvent);
            }

            // Notify this fragment for scenario refresh
            @Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent notifyEvent) {
                PopularBookFragment.this.onNotifyResumeRefreshEvent(notifyEvent);
            }
        };

        /**
         * Only a reply whose viewId equals this page's random id as a string, ignoring case, is
         * handled; for example, id 5000 matches "5000". The reply's success or failure is not
         * checked, and if the page is still attached and the main page is showing, its API is
         * unlocked.
         */
        public void onGetBookListDone(RequestEventGetBookList requestEvent) {
            if (requestEvent.viewId != null && requestEvent.viewId.equalsIgnoreCase("" + RandomViewIDForISBN)) {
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

        // Notify this fragment for module refresh
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent notifyEvent) {
            // force to refresh
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled() == true) {
                // Restarts the loader 2.6 s later, and only while the new home screen is visible.
                // The cast assumes the host activity is a MainActivityV5.
                mHandler.postDelayed(this::restartLoader, 2600L);
            }
        }

        // Notify this fragment for scenario refresh
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent notifyEvent) {
            // resume to refresh
            mHandler.post(this::restartLoader);
        }
    }

    /**
     * Audio chart page. It loads type "1" rows under loader id 7653. A click whose category has no
     * local audio data saves the ids, fetches the tracks and opens the album when the matching
     * reply arrives.
     */
    public static class PopularAudioFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
            ModulePopularFullCursorAdapter.ModulePopularAudioListener {
        private static final String TAG = PopularAudioFragment.class.getSimpleName();
        public static final int ID_MODULE_POPULAR_AUDIO = 7653;
        private ModulePopularFullCursorAdapter audioAdapter;
        /**
         * This field and productIdSaved hold a click that is waiting for its track fetch. They are
         * set in onClickAudio and cleared on every outcome handled by onGetListDataDone.
         */
        private String categoryIdSaved = "";
        private String productIdSaved = "";

        public static PopularAudioFragment newInstance() {
            PopularAudioFragment greetFragment = new PopularAudioFragment();
            Bundle bundle = new Bundle();
            greetFragment.setArguments(bundle);
            return greetFragment;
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
            return getString(R.string.mainpage_module_charts);
        }

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        @Override
        protected void init() {
            // Same setup as the book page, but sized for DATA_TYPE.AUDIO.
            int gridSpanCount = getGridSpanCount(DATA_TYPE.AUDIO, (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), gridSpanCount);

            mRecyclerView.setLayoutManager(layoutManager);
            // Only the audio listener is passed here, in the fourth argument.
            audioAdapter = new ModulePopularFullCursorAdapter(getContext(), null, null, this, null,
                    DATA_TYPE.AUDIO, gridSpanCount);
            mRecyclerView.setAdapter(audioAdapter);
            audioAdapter.showRanking(true);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            // add space between items
            int itemDecoration = SystemManager.getInstance().convertDpToPixel(12f);
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(gridSpanCount, itemDecoration, false));

            // init cursor loader
            initLoader();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        /**
         * Like the book page, it destroys its loader immediately on pause; onResume sees the
         * cleared flag and restarts it.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_MODULE_POPULAR_AUDIO);
            }
        }

        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_POPULAR_AUDIO, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_POPULAR_AUDIO, null, this);
                isLoaderExist = true;
            }
        }

        /**
         * Type "1" selects audio rows, matching the code used when following an audio item.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
            if (loaderId == ID_MODULE_POPULAR_AUDIO) {
                return BookShelfLogic.getInstance().getPopularLoader(
                        ModulePopularFullFragmentV5.userId, ModulePopularFullFragmentV5.packageId, "1");
            }
            return null;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            // A non-empty cursor is moved to its first row; a null or empty one still replaces the
            // list.
            if (loader.getId() == ID_MODULE_POPULAR_AUDIO) {
                if (loader != null && mRecyclerView != null && audioAdapter != null) {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                    }
                    audioAdapter.swapCursor(cursor);
                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_POPULAR_AUDIO) {
                if (loader != null && mRecyclerView != null) {
                    if (audioAdapter != null) {
                        audioAdapter.swapCursor(null);
                    }
                }
            }
        }

        /**
         * Logs the click, sets the shared ga_label and sends a Firebase event. It then counts the
         * audio data stored locally for this user, default package and category. A count of 0 or
         * less triggers a fetch and a toast, and the album is opened later by onGetListDataDone;
         * any positive count, such as 12, opens the album at once.
         */
        @Override
        public void onClickAudio(String categoryId, String productId) {
            if (allowClick()) {
                String GA_Category = "熱門排行";
                BookLogManager.getInstance().saveLogNewHomeClickEvent(GA_Category, "audio", productId);

                // The audio-info label string, an underscore and the product id; for a label "X"
                // and product "p1", the result is "X_p1".
                ModulePopularFullFragmentV5.ga_label = getString(R.string.label_audio_info) + "_" + productId;
                HBApplication.setFirebaseLogEvent(ModulePopularFullFragmentV5.ga_category,
                        ModulePopularFullFragmentV5.ga_action, ModulePopularFullFragmentV5.ga_label, null);

                String userId = SystemManager.getInstance().getCurrentUser();
                ShePair shelfPackage = BookShelfLogic.getInstance().getDefaultPackage();
                // The default package is read from the first element of the pair returned by
                // getDefaultPackage.
                int audioBookCount = SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, shelfPackage.first, categoryId);
                if (audioBookCount <= 0) {
                    // Saved before the request so that the reply handler can match the category
                    // and open the right product.
                    this.categoryIdSaved = categoryId;
                    this.productIdSaved = productId;
                    // fetch audio tracks
                    shelfPackage = BookShelfLogic.getInstance().getDefaultPackage();
                    SyncDataLogic.getInstance().getAudioBookListV5(categoryId, shelfPackage.first, false);
                    // The toast only tells the user to wait; nothing more happens here until the
                    // audio list reply arrives.
                    Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
                } else {
                    // direct open audio tracks
                    openAudioBook(categoryId, productId);
                }
            }
        }

        /**
         * An experience account only gets a toast. Otherwise the follow key is userId, packageId
         * and productId joined together, for example "u1" + "p2" + "a3" gives "u1p2a3". That key
         * is checked under type "1" and sent in the request, with order type 0. The log is saved
         * before the token check, so it is written even when no request follows.
         */
        @Override
        public void onFollowAudio(String categoryId, String productId, String packageId, String titleName) {
            if (allowClick()) {
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        String hint = getResources().getString(R.string.experience_toast_no_favorite);
                        ((MainActivityV5) activity).showToast(hint);
                    }
                } else {
                    String GA_Category = "熱門排行";
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String BookISBN = userId + packageId + productId;

                    boolean isFollowAudio = BookLogic.getInstance().checkBooOrder("1", BookISBN);

                    if (isFollowAudio) {
                        BookLogManager.getInstance().saveLogNewHomeFollowEvent(GA_Category, "remove_follow_audio", productId);
                    } else {
                        BookLogManager.getInstance().saveLogNewHomeFollowEvent(GA_Category, "add_follow_audio", productId);
                    }

                    UserPreferencesManager.MissionToken token =
                            UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    // With no mission token for the current user, no follow request is sent.
                    if (token != null) {
                        OrderBookNotificationParam param = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(),
                                token.getX_AUTH_TOKEN(), "1", BookISBN, productId, packageId,
                                userId, titleName);
                        if (isFollowAudio) {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                                    true, 0, deleteTicket -> PopularAudioFragment.this.deleteTicket = deleteTicket);
                        } else {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                                    false, 0, orderTicket -> PopularAudioFragment.this.orderTicket = orderTicket);
                        }
                    }
                }
            }
        }

        /**
         * Adds the audio-list reply to the two refresh events, so pending album opens can finish.
         */
        private final Object mEventBusHandler = new Object() {
            @SuppressWarnings("unused")
            @Subscribe
            public void onGetListDataDone(RequestEventGetAudioBookList requestEvent) {
                PopularAudioFragment.this.onGetListDataDone(requestEvent);
            }

            // Notify this fragment for module refresh
            @Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent notifyEvent) {
                PopularAudioFragment.this.onNotifyRefreshModuleDataEvent(notifyEvent);
            }

            // Notify this fragment for scenario refresh
            @Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent notifyEvent) {
                PopularAudioFragment.this.onNotifyResumeRefreshEvent(notifyEvent);
            }
        };

        /**
         * Only a successful reply whose categoryIds equals the saved category, ignoring case,
         * opens the album. Any other reply clears the saved ids, so a later unrelated reply cannot
         * reopen the old click.
         */
        public void onGetListDataDone(RequestEventGetAudioBookList requestEvent) {
            if (requestEvent.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
                if (categoryIdSaved.equalsIgnoreCase(requestEvent.categoryIds)) {
                    // open audio tracks
                    mHandler.post(() -> {
                        if (isAdded()) openAudioBook(categoryIdSaved, productIdSaved);
                        categoryIdSaved = "";
                        productIdSaved = "";
                    });
                } else {
                    // reset parameters
                    categoryIdSaved = "";
                    productIdSaved = "";
                }
            } else {
                // fail to fetch audio tracks - reset parameters
                categoryIdSaved = "";
                productIdSaved = "";
            }
        }

        /**
         * Builds the album's arguments from the shared packageId, the clicked category and
         * product, and the shared ga_category. The argument keys are case-sensitive strings that
         * the album reads by name.
         */
        private void openAudioBook(String categoryId, String productId) {
            AudioAlbumFragment mAlbum = new AudioAlbumFragment();
            Bundle args = new Bundle();
            args.putString("PackageId", ModulePopularFullFragmentV5.packageId);
            args.putString("Category", categoryId);
            args.putString("ProductId", productId);
            args.putString("ga_category", ModulePopularFullFragmentV5.ga_category);
            mAlbum.setArguments(args);

            // The album replaces the full-screen container and goes on the back stack, so Back
            // returns to this list. The posted task opens it only while the fragment is attached.
            FragmentTransaction tran = requireActivity().getSupportFragmentManager().beginTransaction();
            tran.replace(R.id.main_full_layout, mAlbum);
            tran.addToBackStack(null);
            // commitAllowingStateLoss lets the commit go through even after the activity has saved
            // its state, rather than throwing; such a transaction can be lost if the activity is
            // later restored.
            tran.commitAllowingStateLoss();
        }

        // Notify this fragment for module refresh
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent notifyEvent) {
            // force to refresh
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled() == true) {
                mHandler.postDelayed(this::restartLoader, 2600L);
            }
        }

        // Notify this fragment for scenario refresh
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent notifyEvent) {
            // resume to refresh
            mHandler.post(this::restartLoader);
        }
    }

    /**
     * OMIA chart page. It loads type "2" rows under loader id 7652, uses a grid on tablets and a
     * divided list on phones, and delays tearing down its loader after a pause.
     */
    public static class PopularOmiaFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
            ModulePopularFullCursorAdapter.ModulePopularOmiaListener {
        private static final String TAG = PopularOmiaFragment.class.getSimpleName();
        public static final int ID_MODULE_POPULAR_OMIA = 7652;
        private ModulePopularFullCursorAdapter omiaAdapter;

        public static PopularOmiaFragment newInstance() {
            PopularOmiaFragment greetFragment = new PopularOmiaFragment();
            Bundle bundle = new Bundle();
            greetFragment.setArguments(bundle);
            return greetFragment;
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
            return getString(R.string.mainpage_module_charts);
        }

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        @Override
        protected void init() {
            // The span count is computed for both layouts and passed to the adapter even in the
            // phone list layout.
            boolean isPAD = SystemManager.getInstance().isPad();
            int gridSpanCount = getGridSpanCount(DATA_TYPE.OMIA, (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            if (isPAD) {
                GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), gridSpanCount);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModulePopularFullCursorAdapter(getContext(), null, null, null, this,
                        DATA_TYPE.OMIA, gridSpanCount);
                mRecyclerView.setAdapter(omiaAdapter);
                omiaAdapter.showRanking(true);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                // add space between items
                int itemDecoration = SystemManager.getInstance().convertDpToPixel(12f);
                mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(gridSpanCount, itemDecoration, false));

            } else {
                // On phones the items appear in a single vertical column with divider lines
                // instead of grid spacing.
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModulePopularFullCursorAdapter(getContext(), null, null, null, this,
                        DATA_TYPE.OMIA, gridSpanCount);

                mRecyclerView.setAdapter(omiaAdapter);
                omiaAdapter.showRanking(true);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                // add line between items
                mRecyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(), 1,
                        this.getResources().getDrawable(R.drawable.module_vertical_list_divider)));
            }

            // init cursor loader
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
            // The loader is destroyed 1.5 s after pausing, not at once, and only if the fragment
            // has not been resumed within that window.
            mHandler.postDelayed(() -> {
                // If onResume runs within the 1.5 s window, the fragment is resumed and nothing is
                // torn down. Several quick pauses queue several checks, and only the first one
                // that still finds the flag set destroys the loader.
                if (isLoaderExist && !isResumed()) {
                    isLoaderExist = false;
                    destroyLoader(ID_MODULE_POPULAR_OMIA);
                }
            }, 1500L);
        }

        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_POPULAR_OMIA, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_POPULAR_OMIA, null, this);
                isLoaderExist = true;
            }
        }

        /**
         * Type "2" selects OMIA rows, matching the code used when following an OMIA item.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
            if (loaderId == ID_MODULE_POPULAR_OMIA) {
                return BookShelfLogic.getInstance().getPopularLoader(
                        ModulePopularFullFragmentV5.userId, ModulePopularFullFragmentV5.packageId, "2");
            }
            return null;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            // A non-empty cursor starts on its first row; a null or empty cursor still replaces
            // the list.
            if (loader.getId() == ID_MODULE_POPULAR_OMIA) {
                if (loader != null && mRecyclerView != null && omiaAdapter != null) {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                    }
                    omiaAdapter.swapCursor(cursor);
                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_POPULAR_OMIA) {
                if (loader != null && mRecyclerView != null) {
                    if (omiaAdapter != null) {
                        omiaAdapter.swapCursor(null);
                    }
                }
            }
        }

        /**
         * In family mode, nothing happens unless checkFamilyAvailable allows it. Otherwise the
         * click is logged and the reader is opened, with OMIA_ID in the package slot, bookId as
         * the article id and Title in the category slot. When a bookId is present, a download log
         * is then sent for it.
         */
        @Override
        public void onClickOMIA(String OMIA_ID, String Title, String bookId) {
            if (allowClick()) {
                String GA_Category = "熱門排行";
                String currentUser = SystemManager.getInstance().getCurrentUser();
                boolean isFamilyMode = UserPreferencesManager.getInstance().getIsFamily(currentUser);
                if (isFamilyMode) {
                    if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                        return;
                    }
                }

                BookLogManager.getInstance().saveLogNewHomeClickEvent(GA_Category, "omia", OMIA_ID);

                openReader(OMIA_ID, bookId, Title, BlogArticleFragment.ArticleIntent.OMIA);

                // A download log is sent only for a non-null, non-empty bookId.
                if (bookId != null && bookId.length() > 0) {
                    // books
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(ModulePopularFullFragmentV5.userId, bookId);
                    if (bookInfo != null) {
                        // For a known book its package id is passed, so sendUserDownloadLog
                        // reports that single package instead of every package listed for the
                        // book.
                        sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), true);
                    } else {
                        if (bookInfo == null) {
                            // For a book with no local info, the package part of the log is built
                            // from all package rows that list this book.
                            sendUserDownloadLog(bookId, null, true);
                        } else {
                            // trigger flag for [bookCheck]
                            HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;

                            List<String> bookIdList = new ArrayList<>();
                            bookIdList.add(bookId);
                            SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", bookIdList);
                        }
                    }
                }
            }
        }

        /**
         * An experience account only gets a toast. Otherwise the follow key is Title followed by
         * OMIA_ID, so "T" and "9" give "T9". That key is checked under type "2" and sent with the
         * default shelf package, the title in the id slot and order type 0. The log is saved even
         * when no mission token is found and no request is sent.
         */
        @Override
        public void onFollowOMIA(String OMIA_ID, String Title) {
            if (allowClick()) {
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        String hint = getResources().getString(R.string.experience_toast_no_favorite);
                        ((MainActivityV5) activity).showToast(hint);
                    }
                } else {
                    String GA_Category = "熱門排行";
                    // Follow OMIA Unit
                    String OMIA_ISBN = Title + OMIA_ID;

                    boolean isFollowOMIA = BookLogic.getInstance().checkBooOrder("2", OMIA_ISBN);
                    if (isFollowOMIA) {
                        BookLogManager.getInstance().saveLogNewHomeFollowEvent(GA_Category, "remove_follow_omia", OMIA_ID);
                    } else {
                        BookLogManager.getInstance().saveLogNewHomeFollowEvent(GA_Category, "add_follow_omia", OMIA_ID);
                    }

                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    if (token != null) {
                        String userId = SystemManager.getInstance().getCurrentUser();
                        // The package comes from the default shelf package, not from the tapped
                        // item.
                        ShePair shelfPackage = BookShelfLogic.getInstance().getDefaultPackage();
                        OrderBookNotificationParam param = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(),
                                token.getX_AUTH_TOKEN(), "2", OMIA_ISBN, Title,
                                shelfPackage.first, userId, "");
                        if (isFollowOMIA) {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                                    true, 0, deleteTicket -> PopularOmiaFragment.this.deleteTicket = deleteTicket);
                        } else {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                                    false, 0, orderTicket -> PopularOmiaFragment.this.orderTicket = orderTicket);
                        }
                    }
                }
            }
        }

        /**
         * A user who is not logged in gets the login dialog in mode 1 and the reader is not
         * opened. Otherwise the reader receives the given ids and the shared ga_category.
         */
        private void openReader(String packageId, String blogArticleId, String categoryId, BlogArticleFragment.ArticleIntent type) {
            if (!PersonalLogic.getInstance().isLogin()) {
                BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
            } else {
                // pause a running audio player before opening the reader
                if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                    BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
                }

                SyncDataLogic.getInstance().openBlogReader(getActivity(), packageId, blogArticleId, categoryId,
                        true, type, ModulePopularFullFragmentV5.ga_category);
            }
        }

        /**
         * Returns at once for a logged-out user. It then builds the pkgid and rent query
         * fragments, the book type and the category, and sends them with the user id and session
         * id as a single UserDownloadLogRequestParam.
         */
        private void sendUserDownloadLog(String fileInfo, String moveBookFileName, boolean isScarboroughEngine) {
            if (!PersonalLogic.getInstance().isLogin()) {
                return;
            }

            String userId = SystemManager.getInstance().getCurrentUser();
            String uuId = UserPreferencesManager.getInstance().getSessionId();

            // Get all packageId that this book is in
            String myParm_bookPackageid;
            StringBuilder tmpParm_bookPackageid = new StringBuilder();

            // One row per package that lists this book; the cursor is closed after the loop
            // whether or not it had rows.
            Cursor bookPK = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, fileInfo);
            if (bookPK != null) {
                // Every non-empty package id is joined with commas after a single "&pkgid="
                // prefix, e.g. rows "A", "B" and "C" give "&pkgid=A,B,C". A comma goes only
                // between ids, so empty ids leave none.
                if (bookPK.getCount() > 0) {
                    tmpParm_bookPackageid.append("&pkgid=");
                    bookPK.moveToFirst();
                    for (int i = 0; i < bookPK.getCount(); i++) {
                        String PKid = bookPK.getString(bookPK.getColumnIndex("packageId"));
                        if (PKid != null && !"".equals(PKid)) {
                            // When every row has an empty id, the result stays as the bare
                            // "&pkgid=" prefix; with no rows or no cursor, it stays empty.
                            if (tmpParm_bookPackageid.charAt(tmpParm_bookPackageid.length() - 1) != '=') {
                                tmpParm_bookPackageid.append(",");
                            }
                            tmpParm_bookPackageid.append(PKid);
                        }
                        bookPK.moveToNext();
                    }
                }
                bookPK.close();
            }

            // A non-empty package name replaces the list built above; for example, "P7" gives
            // "&pkgid=P7" whatever the rows held.
            if (moveBookFileName != null && moveBookFileName.length() > 0) {
                tmpParm_bookPackageid = new StringBuilder("&pkgid=");
                tmpParm_bookPackageid.append(moveBookFileName);
            }

            myParm_bookPackageid = tmpParm_bookPackageid.toString();

            StringBuilder tmpParm_rent = new StringBuilder();

            // The user's package ids are joined the same way after "&rent="; rows "A" and "B" give
            // "&rent=A,B". No cursor or zero rows gives "&rent=free", while rows with only empty
            // ids leave "&rent=" bare.
            Cursor myShelfDefault = BookDBManager.getInst().getUserAllPackageOnId(userId);
            if (myShelfDefault != null) {
                if (myShelfDefault.getCount() > 0) {
                    tmpParm_rent.append("&rent=");
                    myShelfDefault.moveToFirst();
                    for (int j = 0; j < myShelfDefault.getCount(); j++) {
                        String PKid = myShelfDefault.getString(myShelfDefault.getColumnIndex("packageId"));
                        if (PKid != null && !"".equals(PKid)) {
                            if (tmpParm_rent.charAt(tmpParm_rent.length() - 1) != '=') {
                                tmpParm_rent.append(",");
                            }
                            tmpParm_rent.append(PKid);
                        }
                        myShelfDefault.moveToNext();
                    }
                } else {
                    tmpParm_rent.append("&rent=free");
                }
                myShelfDefault.close();
            } else {
                tmpParm_rent.append("&rent=free");
            }

            String myParm_rent = tmpParm_rent.toString();

            // The default type is 1 and becomes 3 when the flag is set; both calls in this file
            // pass true, so they send 3.
            int bookType = 1;
            if (isScarboroughEngine) {
                bookType = 3;
            }

            // add Category
            // use bookId(fileInfo) to check category, moveBookFileName can be "" (null)
            String mCategory = "";
            // The category is looked up from the book id, not the package argument, and is left
            // unset when no BookInfo exists.
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, fileInfo);
            if (bookInfo != null) {
                mCategory = bookInfo.getBook_category();
            }

            UserDownloadLogRequestParam requestParam = new UserDownloadLogRequestParam(userId, fileInfo,
                    uuId, myParm_bookPackageid, myParm_rent, bookType, mCategory);
            SyncDataLogic.getInstance().sendUserDownloadLogV5(requestParam);
        }

        /**
         * The OMIA page subscribes only to the two refresh events, since none of its clicks wait
         * on a fetch reply.
         */
        private final Object mEventBusHandler = new Object() {
            // Notify this fragment for module refresh
            @Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent notifyEvent) {
                PopularOmiaFragment.this.onNotifyRefreshModuleDataEvent(notifyEvent);
            }

            // Notify this fragment for scenario refresh
            @Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent notifyEvent) {
                PopularOmiaFragment.this.onNotifyResumeRefreshEvent(notifyEvent);
            }
        };

        // Notify this fragment for module refresh
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent notifyEvent) {
            // force to refresh
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled() == true) {
                // Restarts the loader after 2.6 s, and only while the new home screen is visible;
                // the cast assumes a MainActivityV5 host.
                mHandler.postDelayed(this::restartLoader, 2600L);
            }
        }

        // Notify this fragment for scenario refresh
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent notifyEvent) {
            // resume to refresh
            mHandler.post(this::restartLoader);
        }
    }

    /**
     * The container's only bus subscription, returned by getEventBusHandler and forwarding login
     * changes.
     */
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent changeEvent) {
            ModulePopularFullFragmentV5.this.onLoginStatusChange(changeEvent);
        }
    };

    /**
     * On a login change, while attached, this pops the most recent entry from the activity's back
     * stack, which closes this full-screen view if it was the last entry pushed.
     */
    public void onLoginStatusChange(LoginStatusChangeEvent changeEvent) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

}
