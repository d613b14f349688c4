/*
 * Shows the user's followed items on a full page with one tab for each content kind: books, audio
 * books and OMIA articles. The outer fragment supplies the layout, the title and a ViewPager2
 * adapter that turns each entry of the inherited typeList into a tab fragment, and it pops itself
 * off the back stack when the login status changes. Each tab runs a cursor loader over its
 * catalogue rows, then on the shared executor matches them against the local order records of its
 * type. It keeps only the matched rows, sorts them newest first by createDate and posts a copy to
 * its adapter through the main handler. Taps open a blog reader, an audio album or a book info
 * page, follow buttons add or cancel the subscription through BookLogic, and the refresh events
 * restart the loaders.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.followed;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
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
import com.cyvoria.eReader.adapter.module.ModuleFollowFullRecyclerViewAdapter;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Host page for the three tabs. The tabs reach the static members userId, packageId, ga_category
 * and ga_action through this class name, so every tab reads the same values whichever instance
 * created it.
 */
public class ModuleFollowedFullFragmentV5 extends ModuleFullBaseFragment implements View.OnClickListener {

    private final Object mEventBusHandler = new Object() {
        @com.squareup.otto.Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent event) {
            ModuleFollowedFullFragmentV5.this.onLoginStatusChange(event);
        }
    };

    @Override
    protected Object getEventBusHandler() {
        return mEventBusHandler;
    }

    /**
     * Stores the four flags in the argument Bundle under their own names. Fragment arguments are
     * saved with the fragment state, so the flags are still there when the system recreates the
     * fragment.
     */
    public static ModuleFollowedFullFragmentV5 newInstance(boolean hasBooks, boolean hasAudios, boolean hasBlogs, boolean fromModule) {
        ModuleFollowedFullFragmentV5 fragment = new ModuleFollowedFullFragmentV5();
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasBooks", hasBooks);
        bundle.putBoolean("hasAudios", hasAudios);
        bundle.putBoolean("hasBlogs", hasBlogs);
        bundle.putBoolean("fromModule", fromModule);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getRootViewLayout() {
        return R.layout.fragment_module_followed;
    }

    @Override
    protected String getModuleName() {
        return getString(R.string.mainpage_module_followed);
    }

    /**
     * Builds a new ViewPager2 adapter on each call and ties it to this fragment, so the tab
     * fragments are child fragments that follow this fragment's lifecycle.
     */
    @Override
    protected FragmentStateAdapter getFragmentAdapter() {
        return new MyFragmentAdapter(this);
    }

    /**
     * Logging in and logging out both pop the top entry of the activity's back stack, which closes
     * this page when it is that entry. When the fragment is no longer attached, getActivity is
     * null and the event is ignored.
     */
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            fragmentActivity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Static, so the adapter holds no implicit reference to the outer fragment. The weak reference
     * lets the page be collected while the pager still holds the adapter, and the tabs are read
     * from typeList each time they are needed.
     */
    public static class MyFragmentAdapter extends FragmentStateAdapter {
        private final WeakReference<ModuleFollowedFullFragmentV5> fragmentRef;

        public MyFragmentAdapter(@NonNull ModuleFollowedFullFragmentV5 fragment) {
            super(fragment);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                // The position must be in range for typeList, and getItemCount guarantees this
                // because it reports the size of the same list. Example: with typeList [BOOK,
                // OMIA], position 1 builds a FollowedOmiaFragment.
                DATA_TYPE dataType = fragmentRef.get().typeList.get(position);
                if (dataType == DATA_TYPE.BOOK) {
                    return FollowedBookFragment.newInstance();
                } else if (dataType == DATA_TYPE.AUDIO) {
                    return FollowedAudioFragment.newInstance();
                } else if (dataType == DATA_TYPE.OMIA) {
                    return FollowedOmiaFragment.newInstance();
                }
            }
            // Reached for any other DATA_TYPE and when the outer fragment has been collected. The
            // book tab is returned so that the @NonNull contract holds.
            return FollowedBookFragment.newInstance();
        }

        @Override
        public int getItemCount() {
            // Returns zero once the weak reference is cleared, so the pager then has no pages to
            // create.
            if (fragmentRef != null && fragmentRef.get() != null) {
                return fragmentRef.get().typeList.size();
            }

            return 0;
        }
    }

    /**
     * Tab for followed OMIA articles, using order records of type "2". On a pad it is a grid and
     * on a phone a divided vertical list. It also handles taps on an article and on its follow
     * button.
     */
    public static class FollowedOmiaFragment extends ModuleBaseFragment implements
            LoaderManager.LoaderCallbacks<Cursor>,
            ModuleFollowFullRecyclerViewAdapter.ModuleFollowedOmiaListener {
        /**
         * Loader id within this fragment's own LoaderManager. It differs from the audio tab (3018)
         * and the book tab (3017).
         */
        public static final int ID_MODULE_FOLLOWED_OMIA = 3019;

        private ModuleFollowFullRecyclerViewAdapter omiaAdapter;
        /**
         * Both refresh events end in restartLoader, so the tab queries the database again and
         * rebuilds its list.
         */
        private final Object mEventBusHandler = new Object() {
            @com.squareup.otto.Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
                FollowedOmiaFragment.this.onNotifyRefreshModuleDataEvent(event);
            }

            @com.squareup.otto.Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
                FollowedOmiaFragment.this.onNotifyResumeRefreshEvent(event);
            }
        };

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        /**
         * Rebuilt from the order records on every loader result, then posted to the adapter as a
         * copy.
         */
        private final ArrayList<ModuleFollowedFragmentV5.Followed> mSubscriptionOmiaArticleList = new ArrayList<>();

        /**
         * The tab needs no arguments. The empty Bundle only makes getArguments non-null.
         */
        public static FollowedOmiaFragment newInstance() {
            FollowedOmiaFragment fragment = new FollowedOmiaFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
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
            return getString(R.string.mainpage_module_followed);
        }

        @Override
        protected void init() {
            boolean isPad = SystemManager.getInstance().isPad();
            int layoutSpanCount = getGridSpanCount(DATA_TYPE.OMIA);
            if (isPad) {
                GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), layoutSpanCount);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModuleFollowFullRecyclerViewAdapter(getContext(), 2, layoutSpanCount);
                omiaAdapter.setOmiaListener(this);
                mRecyclerView.setAdapter(omiaAdapter);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());

                int spanCount = layoutSpanCount;
                int spacing = SystemManager.getInstance().convertDpToPixel(12);
                boolean includeEdge = false;
                mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
            } else {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModuleFollowFullRecyclerViewAdapter(getContext(), 2, layoutSpanCount);
                omiaAdapter.setOmiaListener(this);
                mRecyclerView.setAdapter(omiaAdapter);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), 1,
                        getResources().getDrawable(R.drawable.module_vertical_list_divider));
                mRecyclerView.addItemDecoration(dividerItemDecoration);
            }
            initLoader();
        }

        @Override
        public void initLoader() {
            // initLoader reuses an existing loader with this id and its last result, while
            // restartLoader below throws it away and queries again. isLoaderExist records that a
            // loader is now running.
            LoaderManager.getInstance(this).initLoader(ID_MODULE_FOLLOWED_OMIA, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            // The refresh handlers post restartLoader, with a delay of up to 2600 ms, so it can
            // run after the fragment is detached. LoaderManager.getInstance needs an attached
            // fragment, and this guard turns such late calls into no-ops.
            if (!isAdded()) {
                return;
            }
            LoaderManager.getInstance(this).restartLoader(ID_MODULE_FOLLOWED_OMIA, null, this);
            isLoaderExist = true;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            // The query uses the user who is signed in at the moment the loader is created. Any
            // other id yields null, which LoaderManager does not accept as a loader.
            if (id == ID_MODULE_FOLLOWED_OMIA) {
                String userId = SystemManager.getInstance().getCurrentUser();
                return BookShelfLogic.getInstance().getOMIAEventArticleByLoader(userId, "omia01", true);
            }
            return null;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            // The default package is read on the main thread before the hand-off. Its first
            // element becomes the category field of every row built below.
            ShePair packageInfo = BookShelfLogic.getInstance().getDefaultPackage();

            if (loader.getId() == ID_MODULE_FOLLOWED_OMIA) {
                // The rows are rebuilt on the executor, off the main thread. Inside the lambda,
                // this is still the fragment, so the block shares a monitor with the synchronized
                // onLoaderReset, and two loads never rebuild the list at the same time.
                executor.submit(() -> {
                    synchronized (this) {
                        // An abandoned loader, or a cursor that is null, closed or empty, returns
                        // early. The list and the adapter are then left as they were, so the rows
                        // from the previous load stay on screen.
                        if (loader.isAbandoned() || cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
                            return;
                        }
                        mSubscriptionOmiaArticleList.clear();
                        // Maps each uniqueId from the order records of type "2" to its createDate.
                        // Only these ids are shown in the tab.
                        HashMap<String, Integer> createDates = new HashMap<>();
                        Cursor orderCursor = BookDBManager.getInst().getOrderBookByType(ModuleFollowedFullFragmentV5.userId, "2");
                        if (orderCursor != null && orderCursor.moveToFirst()) {
                            int columnIndex = orderCursor.getColumnIndex("createDate");
                            // The last selected package id is the same on every pass, so either
                            // all records enter the map or none do. When it does not contain
                            // "PKG_10001", the map stays empty and the loop below adds no row.
                            String pkgId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
                            do {
                                if (pkgId.contains("PKG_10001")) {
                                    String uniqueId = orderCursor.getString(orderCursor.getColumnIndex("uniqueId"));
                                    int createDate = orderCursor.getInt(columnIndex);
                                    createDates.put(uniqueId, createDate);
                                }
                            } while (orderCursor.moveToNext());
                        }
                        // The order cursor is closed whether or not it had rows. The loader's own
                        // cursor is left open because the loader owns it.
                        if (orderCursor != null) orderCursor.close();

                        // Walks the catalogue rows and stops as soon as every followed id has been
                        // found. Example: map {A:300, B:100} and rows A, C, B, D gives A added, C
                        // skipped, B added, then a break before D. A uniqueId that appears twice
                        // in the cursor is added only once, because the first match removes it
                        // from the map.
                        do {
                            if (createDates.isEmpty()) {
                                break;
                            }
                            String uniqueId = cursor.getString(cursor.getColumnIndexOrThrow("uniqueId"));
                            Integer createDate = createDates.get(uniqueId);
                            if (createDate != null) {
                                createDates.remove(uniqueId);  //移掉有找到的
                                mSubscriptionOmiaArticleList.add(new ModuleFollowedFragmentV5.Followed(
                                        2,
                                        uniqueId,
                                        cursor.getString(cursor.getColumnIndexOrThrow("image_url")),
                                        packageInfo.first,
                                        cursor.getString(cursor.getColumnIndexOrThrow("book_id")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("book_id")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("article_id")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("url")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("project_and_article_title")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("author_name_and_title")),
                                        "1",
                                        createDate,
                                        "0",
                                        ""));
                            }

                        } while (cursor.moveToNext());

                        // Sorts in descending order of createDate. Example: for o1 = 300 and o2 =
                        // 100 the comparator returns 100 - 300 = -200, so the row dated 300 comes
                        // first.
                        mSubscriptionOmiaArticleList.sort((o1, o2) -> (o2.createDate - o1.createDate));

                        // The adapter is only touched on the main thread. It gets a copy, so the next
                        // load's rebuild does not change the list while the adapter reads it.
                        final ArrayList<ModuleFollowedFragmentV5.Followed> rows = new ArrayList<>(mSubscriptionOmiaArticleList);
                        mHandler.post(() -> omiaAdapter.setData(rows));
                    }
                });
            }
        }

        @Override
        public synchronized void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_FOLLOWED_OMIA && mRecyclerView != null) {
                if (omiaAdapter != null) {
                    omiaAdapter.setData(new ArrayList<>());
                }
            }
        }

        @Override
        public void onClickOMIA(String articleId, String url, String bookId) {
            if (!allowClick()) {
                return;
            }

            String userId = SystemManager.getInstance().getCurrentUser();
            if (UserPreferencesManager.getInstance().getIsFamily(userId)) {
                if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                    return;
                }
            }

            BlogArticleFragment.ArticleIntent articleIntent = BlogArticleFragment.ArticleIntent.OMIA;
            openReader(articleId, bookId, url, articleIntent);

            // When the local book info is found, its package id is passed to the log and replaces
            // the collected package list. Otherwise null lets sendUserDownloadLog collect every
            // package the book is in.
            if (bookId != null && !bookId.isEmpty()) {
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(ModuleFollowedFullFragmentV5.userId, bookId);
                if (bookInfo != null) {
                    sendUserDownloadLog(bookId, bookInfo.getBookPackageId());
                } else {
                    sendUserDownloadLog(bookId, null);
                }
            }
        }

        @Override
        public void onFollowOMIA(String categoryId, String bookId) {
            if (!allowClick()) {
                return;
            }

            // The key joins the two ids as strings. Example: bookId "B1" and categoryId "C9" give
            // "B1C9".
            String isbnId = bookId + categoryId;
            boolean isCreated = BookLogic.getInstance().checkBooOrder("2", isbnId);

            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance()
                    .getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (missionToken != null) {
                String userId = SystemManager.getInstance().getCurrentUser();
                ShePair defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
                OrderBookNotificationParam notificationParam = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(),
                        missionToken.getX_AUTH_TOKEN(),
                        "2",
                        isbnId,
                        bookId,
                        defaultPackage.first,
                        userId, "");
                // The fourth argument selects cancel (true) or create (false). Each callback
                // stores the ticket it receives in the inherited field of the same name.
                if (isCreated) { // 有訂閱則取消訂閱
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, true, 0, deleteTicket -> {
                        this.deleteTicket = deleteTicket;
                    });
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, false, 0, orderTicket -> {
                        this.orderTicket = orderTicket;
                    });
                }
            }
        }

        /**
         * A guest gets the login dialog and nothing else. A signed-in user first has any running
         * audio paused through the bus, so audio and reader do not play at once, and then the blog
         * reader opens with the page's ga_category.
         */
        private void openReader(String articleId, String bookId, String url, BlogArticleFragment.ArticleIntent articleIntent) {
            if (!PersonalLogic.getInstance().isLogin()) {
                BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
                return;
            }

            // The main activity and the player manager are checked for null before isRunning is
            // called. When either is missing, no pause event is sent.
            if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null
                    && MainActivityV5.getPlayerManager().isRunning()) {
                BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
            }
            SyncDataLogic.getInstance().openBlogReader(getActivity(), articleId, bookId, url, true, articleIntent,
                    ModuleFollowedFullFragmentV5.ga_category);
        }

        /**
         * Builds two query fragments and sends them with the user, the session, the book's
         * category and the constant 3. pkgid lists the book's package ids, and rent lists the
         * user's packages, or "free" when there are none.
         */
        private void sendUserDownloadLog(String orderBookId, String orderPackageId) {
            StringBuilder pkgId = new StringBuilder();
            String userId = SystemManager.getInstance().getCurrentUser();
            String sessionId = UserPreferencesManager.getInstance().getSessionId();

            Cursor cursor = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, orderBookId);
            if (cursor != null) {
                // Ids are joined with commas, and empty ids are skipped. Example: rows "P1", "",
                // "P2" give "&pkgid=", then "&pkgid=P1", then no change, then "&pkgid=P1,P2". When
                // every id is empty, the result stays "&pkgid=".
                if (cursor.getCount() > 0) {
                    pkgId.append("&pkgid=");
                    cursor.moveToFirst();
                    // Steps by the count from moveToFirst, with one moveToNext per pass, so each
                    // row is read exactly once.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        String tPkg = cursor.getString(cursor.getColumnIndex("packageId"));
                        if (tPkg != null && !tPkg.isEmpty()) {
                            // A trailing '=' means nothing has been appended yet, so no comma goes
                            // before the first id.
                            if (pkgId.charAt(pkgId.length() - 1) != '=') {
                                pkgId.append(",");
                            }
                            pkgId.append(tPkg);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            // A known package id of the book replaces the collected list.
            if (orderPackageId != null && !orderPackageId.isEmpty()) {
                // Example: orderPackageId "P9" gives exactly "&pkgid=P9", whatever the cursor
                // held.
                pkgId = new StringBuilder("&pkgid=");
                pkgId.append(orderPackageId);
            }

            StringBuilder rent = new StringBuilder();
            // The same cursor variable is reused, this time for every package the user holds.
            cursor = BookDBManager.getInst().getUserAllPackageOnId(userId);
            if (cursor != null) {
                // A null or empty cursor gives "&rent=free". A cursor with rows whose ids are all
                // empty gives "&rent=" with nothing after it.
                if (cursor.getCount() > 0) {
                    rent.append("&rent=");
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        String tPkg = cursor.getString(cursor.getColumnIndex("packageId"));
                        if (tPkg != null && !tPkg.isEmpty()) {
                            if (rent.charAt(rent.length() - 1) != '=') {
                                rent.append(",");
                            }
                            rent.append(tPkg);
                        }
                        cursor.moveToNext();
                    }
                } else {
                    rent.append("&rent=free");
                }
                cursor.close();
            } else {
                rent.append("&rent=free");
            }

            // The category stays the empty string when no book info is stored for this user and
            // book.
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, orderBookId);
            String category = "";
            if (bookInfo != null) {
                category = bookInfo.getBook_category();
            }

            UserDownloadLogRequestParam downloadLogRequestParam = new UserDownloadLogRequestParam(userId,
                    orderBookId,
                    sessionId,
                    pkgId.toString(),
                    rent.toString(),
                    3,
                    category);
            SyncDataLogic.getInstance().sendUserDownloadLogV5(downloadLogRequestParam);

        }

        /**
         * The host activity must be a MainActivityV5, or the cast throws. The refresh runs only
         * while that activity reports the new home page as visible, and it starts 2600 ms later.
         */
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                mHandler.postDelayed(this::restartLoader, 2600);
            }
        }

        /**
         * Restarts on the next pass of the main loop, with no visibility check.
         */
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            mHandler.post(this::restartLoader);
        }
    }

    /**
     * Tab for followed audio books, using order records of type "1", in a grid on every device. A
     * tap on an album that has no local data is kept in categoryIdSaved and productIdSaved until
     * the list download reports back.
     */
    public static class FollowedAudioFragment extends ModuleBaseFragment implements
            LoaderManager.LoaderCallbacks<Cursor>,
            ModuleFollowFullRecyclerViewAdapter.ModuleFollowedAudioListener {
        public static final int ID_MODULE_FOLLOWED_AUDIO = 3018;

        private ModuleFollowFullRecyclerViewAdapter audioAdapter;
        private final Object mEventBusHandler = new Object() {
            @com.squareup.otto.Subscribe
            public void onGetListDataDone(RequestEventGetAudioBookList event) {
                FollowedAudioFragment.this.onGetListDataDone(event);
            }

            @com.squareup.otto.Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
                FollowedAudioFragment.this.onNotifyRefreshModuleDataEvent(event);
            }

            @com.squareup.otto.Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
                FollowedAudioFragment.this.onNotifyResumeRefreshEvent(event);
            }
        };

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        /**
         * The pending tap. Both fields are set together in onClickAudio and reset to empty on
         * every list result.
         */
        private String categoryIdSaved = "";
        private String productIdSaved = "";

        /**
         * Rebuilt from the order records on every loader result, then posted to the adapter as a
         * copy.
         */
        private final ArrayList<ModuleFollowedFragmentV5.Followed> mSubscriptionAudioBookList = new ArrayList<>();

        public static FollowedAudioFragment newInstance() {
            FollowedAudioFragment fragment = new FollowedAudioFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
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
            return getString(R.string.mainpage_module_followed);
        }

        @Override
        protected void init() {
            int layoutSpanCount = getGridSpanCount(DATA_TYPE.AUDIO);

            GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), layoutSpanCount);
            mRecyclerView.setLayoutManager(layoutManager);
            audioAdapter = new ModuleFollowFullRecyclerViewAdapter(getContext(), 1, layoutSpanCount);
            audioAdapter.setAudioListener(this);
            mRecyclerView.setAdapter(audioAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            int spanCount = layoutSpanCount;
            int spacing = SystemManager.getInstance().convertDpToPixel(12);
            boolean includeEdge = false;
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));

            initLoader();
        }

        @Override
        public void initLoader() {
            // As in the OMIA tab, initLoader reuses the existing loader with this id and
            // restartLoader below throws it away. isLoaderExist is set by both.
            LoaderManager.getInstance(this).initLoader(ID_MODULE_FOLLOWED_AUDIO, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            // Delayed restarts from the refresh handlers may run after detachment, and this
            // returns before LoaderManager is asked for a detached fragment's manager.
            if (!isAdded()) {
                return;
            }
            LoaderManager.getInstance(this).restartLoader(ID_MODULE_FOLLOWED_AUDIO, null, this);
            isLoaderExist = true;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            if (id == ID_MODULE_FOLLOWED_AUDIO) {
                String userId = SystemManager.getInstance().getCurrentUser();
                // The audio list depends on the current user and on the page's static packageId,
                // both read when the loader is created.
                return BookShelfLogic.getInstance().getAudioBookListLoader(userId, ModuleFollowedFullFragmentV5.packageId);
            }
            return null;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            if (loader.getId() == ID_MODULE_FOLLOWED_AUDIO) {
                // Same flow as the OMIA tab: a background rebuild under the fragment's monitor,
                // with an early return on an unusable cursor that keeps the previous rows.
                executor.submit(() -> {
                    synchronized (this) {
                        if (loader.isAbandoned() || cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
                            return;
                        }

                        // As in the other tabs, the list is rebuilt on every load, so follows added or
                        // cancelled since the last one show.
                        mSubscriptionAudioBookList.clear();
                        HashMap<String, Integer> createDates = new HashMap<>();
                        // Order records of type "1" are the audio follows.
                        Cursor orderCursor = BookDBManager.getInst().getOrderBookByType(ModuleFollowedFullFragmentV5.userId, "1");
                        if (orderCursor != null && orderCursor.moveToFirst()) {
                            String pkgId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
                            int columnIndex = orderCursor.getColumnIndex("createDate");
                            do {
                                if (pkgId.contains("PKG_10001")) {
                                    String order_bookId = orderCursor.getString(orderCursor.getColumnIndex("bookId"));
                                    int createDate = orderCursor.getInt(columnIndex);
                                    // The key joins user, package and book ids, and the
                                    // catalogue's uniqueId2 column must hold the same string for a
                                    // row to be kept. Example: "u1" + "PKG_10001" + "b7" gives
                                    // "u1PKG_10001b7".
                                    String created = ModuleFollowedFullFragmentV5.userId + pkgId + order_bookId;
                                    createDates.put(created, createDate);
                                }
                            } while (orderCursor.moveToNext());
                        }
                        if (orderCursor != null) orderCursor.close();

                        // Stops once every followed key has been matched, and a key is used at
                        // most once, as in the other tabs.
                        do {
                            if (createDates.isEmpty()) {
                                break;
                            }

                            String uniqueId = cursor.getString(cursor.getColumnIndexOrThrow("uniqueId2"));
                            Integer createDate = createDates.get(uniqueId);
                            if (createDate != null) {
                                createDates.remove(uniqueId);  //移掉有找到的
                                mSubscriptionAudioBookList.add(new ModuleFollowedFragmentV5.Followed(
                                        1,
                                        uniqueId,
                                        cursor.getString(cursor.getColumnIndexOrThrow("cover_path")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("ori_categoryId")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("product_id")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("product_id")),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "1",
                                        createDate,
                                        "0",
                                        ""));
                            }

                        } while (cursor.moveToNext());

                        // Newest createDate first, using the same comparator as the other tabs.
                        mSubscriptionAudioBookList.sort((o1, o2) -> (o2.createDate - o1.createDate));

                        // The adapter is only touched on the main thread. It gets a copy, so the
                        // next load's rebuild does not change the list while the adapter reads it.
                        final ArrayList<ModuleFollowedFragmentV5.Followed> rows = new ArrayList<>(mSubscriptionAudioBookList);
                        mHandler.post(() -> audioAdapter.setData(rows));
                    }
                });
            }
        }

        @Override
        public synchronized void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_FOLLOWED_AUDIO && mRecyclerView != null) {
                if (audioAdapter != null) {
                    audioAdapter.setData(new ArrayList<>());
                }
            }
        }

        @Override
        public void onClickAudio(String categoryId, String productId) {
            if (!allowClick()) {
                return;
            }

            String gaLabel = getString(R.string.label_audio_info) + "_" + productId;
            HBApplication.setFirebaseLogEvent(ModuleFollowedFullFragmentV5.ga_category,
                    ModuleFollowedFullFragmentV5.ga_action, gaLabel, null);
            String userId = SystemManager.getInstance().getCurrentUser();

            ShePair defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
            int audioAlbumCount = SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, defaultPackage.first, categoryId);
            if (audioAlbumCount > 0) { // 有音書資料
                openAudioBook(categoryId, productId);
            } else {
                // Remembered for onGetListDataDone, which compares the category with the one in
                // the result event.
                categoryIdSaved = categoryId;
                productIdSaved = productId;
                defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
                SyncDataLogic.getInstance().getAudioBookListV5(categoryId, defaultPackage.first, false);
                Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFollowAudio(String categoryId, String productId, String article_bookId, String book_name) {
            if (!allowClick()) {
                return;
            }

            String userId = SystemManager.getInstance().getCurrentUser();
            String isbnId = userId + article_bookId + productId;
            boolean isCreated = BookLogic.getInstance().checkBooOrder("1", isbnId);

            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance()
                    .getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (missionToken != null) {
                OrderBookNotificationParam notificationParam = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(),
                        missionToken.getX_AUTH_TOKEN(),
                        "1",
                        isbnId,
                        productId,
                        article_bookId,
                        userId,
                        book_name);
                // The fourth argument chooses cancel (true) or create (false). Each callback keeps
                // the ticket it is given.
                if (isCreated) { // 有訂閱則取消訂閱
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, true, 0, deleteTicket -> {
                        this.deleteTicket = deleteTicket;
                    });
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, false, 0, orderTicket -> {
                        this.orderTicket = orderTicket;
                    });
                }
            }
        }

        /**
         * Replaces the content of main_full_layout with the album page. Adding it to the back
         * stack lets Back return here. commitAllowingStateLoss does not throw when the state is
         * already saved, as can happen when this runs from a posted runnable, but the transaction
         * can then be lost on restore.
         */
        private void openAudioBook(String categoryId, String productId) {
            AudioAlbumFragment audioAlbumFragment = new AudioAlbumFragment();
            Bundle bundle = new Bundle();
            bundle.putString("PackageId", ModuleFollowedFullFragmentV5.packageId);
            bundle.putString("Category", categoryId);
            bundle.putString("ProductId", productId);
            bundle.putString("ga_category", ModuleFollowedFullFragmentV5.ga_category);
            audioAlbumFragment.setArguments(bundle);

            // requireActivity throws when the fragment is detached, which is why the event path
            // checks isAdded before calling this method.
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager() ;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.main_full_layout, audioAlbumFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }

        /**
         * Only a SUCCESS result whose category equals the saved one, ignoring case, opens the
         * album. Example: saved "C5" and event "c5" match. Every other outcome drops the pending
         * tap.
         */
        public void onGetListDataDone(RequestEventGetAudioBookList event) {
            if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
                if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
                    // The fields are cleared inside the posted runnable, after openAudioBook has
                    // read them. Clearing them earlier would open the album with empty ids.
                    mHandler.post(() -> {
                        // When the fragment was detached in the meantime, the album is skipped but
                        // the pending tap is still dropped.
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
         * Same rule as in the OMIA tab: MainActivityV5 host, new home visible, restart after 2600
         * ms.
         */
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                mHandler.postDelayed(this::restartLoader, 2600);
            }
        }

        /**
         * Restarts on the next pass of the main loop, whether or not the home page is visible.
         */
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            mHandler.post(this::restartLoader);
        }
    }

    /**
     * Tab for followed books, using order records of type "0", matched by ISBN. Its loader is
     * destroyed shortly after a pause and created again on resume. A tap on a book whose series
     * data is not yet local fetches it by ISBN and locks the main page's API until the matching
     * response arrives.
     */
    public static class FollowedBookFragment extends ModuleBaseFragment implements
            LoaderManager.LoaderCallbacks<Cursor>,
            ModuleFollowFullRecyclerViewAdapter.ModuleFollowedBookListener {
        public static final int ID_MODULE_FOLLOWED_BOOK = 3017;

        private ModuleFollowFullRecyclerViewAdapter bookAdapter;
        private final Object mEventBusHandler = new Object() {
            @com.squareup.otto.Subscribe
            public void onGetBookListDone(RequestEventGetBookList event) {
                FollowedBookFragment.this.onGetBookListDone(event);
            }

            @com.squareup.otto.Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
                FollowedBookFragment.this.onNotifyRefreshModuleDataEvent(event);
            }

            @com.squareup.otto.Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
                FollowedBookFragment.this.onNotifyResumeRefreshEvent(event);
            }
        };

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        /**
         * Tag sent with this tab's ISBN requests, so that onGetBookListDone reacts only to its own
         * responses. It stays 0 until init runs.
         */
        private int randomViewIDForISBN = 0;
        private final ArrayList<ModuleFollowedFragmentV5.Followed> mSubscriptionBookList = new ArrayList<>();

        public static FollowedBookFragment newInstance() {
            FollowedBookFragment fragment = new FollowedBookFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onResume() {
            super.onResume();
            // isLoaderExist is false only after the delayed pause task has destroyed the loader.
            // The loader is then recreated here.
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        /**
         * The loader is destroyed 1500 ms after pausing, unless the fragment has been resumed
         * again by then.
         */
        @Override
        public void onPause() {
            super.onPause();
            // Example: a pause followed by a resume 800 ms later finds isResumed true, so the
            // loader is kept. Without a resume, the loader is destroyed and isLoaderExist is
            // cleared, so the next onResume restarts it.
            mHandler.postDelayed(() -> {
                if (isLoaderExist && !isResumed()) {
                    isLoaderExist = false;
                    destroyLoader(ID_MODULE_FOLLOWED_BOOK);
                }
            }, 1500);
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
            return getString(R.string.mainpage_module_followed);
        }

        @Override
        protected void init() {
            // View id in 1..9999 that tags this fragment's ISBN requests
            randomViewIDForISBN = (int) (Math.random() * 9999.0 + 1.0);

            // Grid with a 12 dp gap and no outer edge, with the adapter in mode 0. The loader
            // starts only after the adapter is attached.
            int layoutSpanCount = getGridSpanCount(DATA_TYPE.BOOK);

            GridLayoutManager layoutManager = new GridLayoutManager(requireActivity(), layoutSpanCount);
            mRecyclerView.setLayoutManager(layoutManager);

            bookAdapter = new ModuleFollowFullRecyclerViewAdapter(getContext(), 0, layoutSpanCount);
            bookAdapter.setBookListener(this);
            mRecyclerView.setAdapter(bookAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            int spanCount = layoutSpanCount;
            int spacing = SystemManager.getInstance().convertDpToPixel(12);
            boolean includeEdge = false;
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));

            initLoader();
        }

        @Override
        public void initLoader() {
            // As in the other tabs, initLoader reuses the loader and restartLoader replaces it.
            // Here isLoaderExist also drives the recreate in onResume.
            LoaderManager.getInstance(this).initLoader(ID_MODULE_FOLLOWED_BOOK, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            // Skips restarts that arrive after detachment, such as the 2600 ms delayed refresh.
            if (!isAdded()) {
                return;
            }
            LoaderManager.getInstance(this).restartLoader(ID_MODULE_FOLLOWED_BOOK, null, this);
            isLoaderExist = true;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            Loader<Cursor> loader = null;

            if (id == ID_MODULE_FOLLOWED_BOOK) {
                // The preference flag is read only when the loader is created, so a change to it
                // shows only after the next restart.
                boolean isLastLocalUnDownload = PersonalLogic.getInstance().getLastLocalUnDownload();
                loader = BookShelfLogic.getInstance().getTrackBookLoader(ModuleFollowedFullFragmentV5.userId,
                        isLastLocalUnDownload, "-1", ModuleFollowedFullFragmentV5.packageId, "0");
            }

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            if (loader.getId() == ID_MODULE_FOLLOWED_BOOK) {
                // Rebuilds off the main thread under the fragment's monitor, like the other tabs.
                // An unusable cursor returns early and leaves the previous rows on screen.
                executor.submit(() -> {
                    synchronized (this) {
                        if (loader.isAbandoned() || cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
                            return;
                        }
                        mSubscriptionBookList.clear();

                        HashMap<String, Integer> createDates = new HashMap<>();
                        // Book follows are order records of type "0", keyed by bookISBN. Unlike
                        // the audio and OMIA tabs, no package filter is applied, so every record
                        // enters the map.
                        Cursor orderCursor = BookDBManager.getInst().getOrderBookByType(ModuleFollowedFullFragmentV5.userId, "0");
                        // An empty order cursor leaves the map empty, and the catalogue loop then
                        // breaks on its first pass.
                        if (orderCursor != null && orderCursor.getCount() > 0) {
                            if (orderCursor.moveToFirst()) {
                                int isbnIndex = orderCursor.getColumnIndex("bookISBN");
                                int createDateIndex = orderCursor.getColumnIndex("createDate");
                                do {
                                    String bookISBN = orderCursor.getString(isbnIndex);
                                    int createDate = orderCursor.getInt(createDateIndex);
                                    createDates.put(bookISBN, createDate);
                                } while (orderCursor.moveToNext());
                            }
                        }
                        if (orderCursor != null) orderCursor.close();

                        // Matches on the catalogue's ISBNId column. Each ISBN is used once, and
                        // the walk stops once all are found. Book rows also carry format and
                        // publishTime.
                        do {
                            if (createDates.isEmpty()) {
                                break;
                            }
                            String isbnId = cursor.getString(cursor.getColumnIndexOrThrow("ISBNId"));
                            Integer createDate = createDates.get(isbnId);
                            if (createDate != null) {
                                createDates.remove(isbnId);  //移掉有找到的
                                mSubscriptionBookList.add(new ModuleFollowedFragmentV5.Followed(
                                        0,
                                        isbnId,
                                        cursor.getString(cursor.getColumnIndexOrThrow("bookCoverLargeURL")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("categoryId")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("bookId")),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "1",
                                        createDate,
                                        cursor.getString(cursor.getColumnIndexOrThrow("format")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("publishTime"))));
                            }

                        } while (cursor.moveToNext());

                        // Newest createDate first. Example: createDate 500 sorts ahead of 200.
                        mSubscriptionBookList.sort((o1, o2) -> (o2.createDate - o1.createDate));
                        final ArrayList<ModuleFollowedFragmentV5.Followed> rows = new ArrayList<>(mSubscriptionBookList);
                        mHandler.post(() -> bookAdapter.setData(rows));
                    }
                });
            }
        }

        @Override
        public synchronized void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_FOLLOWED_BOOK && mRecyclerView != null) {
                if (bookAdapter != null) {
                    bookAdapter.setData(new ArrayList<>());
                }
            }
        }

        @Override
        public void onClickBook(String categoryId, String bookId, AdapterExtraData extraData) {
            if (!allowClick()) {
                return;
            }

            if (HBApplication.getInstance().getMainActivity() == null) {
                return;
            }

            Fragment currentFragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
            if (currentFragment instanceof MainPageFragmentV5) {
                boolean isSeriesBooksExist = isSeriesBooksFetched(ModuleFollowedFullFragmentV5.userId, extraData.isbn);
                if (isSeriesBooksExist) {
                    BookLogManager.getInstance().saveLogNewHomeClickEvent(getClickEventMainItem(), "book", bookId);
                    showBookInfoPage(bookId, categoryId, extraData, getGaCategoryTag());
                } else {
                    // Fetch the series data first; the delayed message carries the click details.
                    ((MainPageFragmentV5) currentFragment).setApiLocked();

                    // The viewId string is what onGetBookListDone compares with each response's
                    // viewId.
                    SyncDataLogic.getInstance().getBookListByISBNV5(ModuleFollowedFullFragmentV5.packageId,
                            extraData.isbn, randomViewIDForISBN + "");

                    Message msg = new Message();
                    msg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;

                    Bundle bundle = new Bundle();
                    // The Bundle holds the tap time, the ids and every flag from extraData, so the
                    // delayed message has everything the click needs.
                    bundle.putLong("time", System.currentTimeMillis());
                    bundle.putString("categoryId", categoryId);
                    bundle.putString("bookId", bookId);
                    bundle.putString("isbn", extraData.isbn);
                    bundle.putBoolean("is18X", extraData.is18X);
                    bundle.putBoolean("isMultipleBook", extraData.isMultipleBook);
                    bundle.putBoolean("isGeneralBook", extraData.isGeneralBook);
                    bundle.putBoolean("isSeriesBook", extraData.isSeriesBook);
                    msg.setData(bundle);
                    mHandler.sendMessageDelayed(msg, 100);
                }
            }
        }

        @Override
        public void onFollowBook(String bookId) {
            if (!allowClick()) {
                return;
            }

            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                // 試用帳號不處理追蹤事件
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
            } else if (SystemManager.checkNetWorkState(getActivity())) {
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                if (bookInfo != null && bookInfo.getOrderType() == 1) {
                    // The order check here is keyed by ISBN alone, without a type argument.
                    boolean isCreated = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());

                    UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance()
                            .getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    if (missionToken != null) {
                        String userId = SystemManager.getInstance().getCurrentUser();
                        OrderBookNotificationParam notificationParam = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(),
                                missionToken.getX_AUTH_TOKEN(),
                                "2",
                                bookInfo.getBook_ISBN(),
                                bookId,
                                bookInfo.getBookPackageId(),
                                userId,
                                bookInfo.getBook_name());
                        // Cancel when an order exists, otherwise create. orderType is passed
                        // through, and each callback keeps its ticket.
                        if (isCreated) {
                            // 有訂閱則取消訂閱
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, true, bookInfo.getOrderType(), deleteTicket -> {
                                this.deleteTicket = deleteTicket;
                            });
                        } else {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, false, bookInfo.getOrderType(), orderTicket -> {
                                this.orderTicket = orderTicket;
                            });
                        }
                    }
                } else {
                    SystemManager.getInstance().gotoBookStore(getActivity());
                }
            }
        }

        /**
         * Responses to other fragments' requests, or ones with no viewId, are ignored. Example:
         * with randomViewIDForISBN 4821, only viewId "4821" passes. A matching response unlocks
         * the main page's API whatever the content of the response.
         */
        public void onGetBookListDone(RequestEventGetBookList event) {
            if (event.viewId == null || !event.viewId.equalsIgnoreCase(randomViewIDForISBN + "")) {
                return;
            }

            // The unlock is skipped when the fragment is detached or the main page is no longer
            // the current content.
            if (isAdded() && HBApplication.getInstance().getMainActivity() != null) {
                Fragment currentFragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
                if (currentFragment instanceof MainPageFragmentV5) {
                    ((MainPageFragmentV5) currentFragment).setApiUnlocked();
                }
            }
        }

        /**
         * Same rule as in the other tabs: MainActivityV5 host, new home visible, restart after
         * 2600 ms.
         */
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                mHandler.postDelayed(this::restartLoader, 2600);
            }
        }

        /**
         * Posts the restart with no delay. restartLoader also sets isLoaderExist, which stops
         * onResume from restarting a second time.
         */
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            mHandler.post(this::restartLoader);
        }
    }
}
