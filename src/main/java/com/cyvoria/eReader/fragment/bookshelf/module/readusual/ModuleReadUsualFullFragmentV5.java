/*
 * Shows the read-usual module full screen as pager pages, one page per entry in the host's
 * typeList, and each page is a book, audio or OMIA list fragment. Each page loads its rows through
 * LoaderManager from BookShelfLogic.getReadUsualBookLoader, using the shared static userId and
 * packageId and a type code: "0" for book, "1" for audio, "2" for OMIA. The OMIA and audio pages
 * pass the same code to checkBooOrder and to the follow request. Cursors reach each RecyclerView
 * by swapCursor in onLoadFinished. Bus events (refresh, resume, list-fetch results) restart
 * loaders or finish pending clicks through the fragment's mHandler. Taps pass allowClick first,
 * then open a reader, a book page or an audio album, while follow taps call
 * BookLogic.buyOrJoinOrSubscribe with a param built from the user's mission tokens.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.readusual;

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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleReadUsualFullCursorAdapter;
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
 * Hosts the pager for the module. The page fragments below are public static nested classes with
 * factory methods, so the framework can recreate them without a reference to this host. They reach
 * shared state through static fields and the host's typeList.
 */
public class ModuleReadUsualFullFragmentV5 extends ModuleFullBaseFragment implements View.OnClickListener {

    /**
     * Analytics strings kept static, so the host and every nested page share them. onClickAudio
     * overwrites ga_label and ga_action before logging, and ga_category is forwarded to the blog
     * reader and the audio album.
     */
    private static String ga_action = "";
    private static String ga_label = "";
    private static String ga_category = "";

    private final Object mEventBusHandler = new Object(){
        @Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent event) {
            ModuleReadUsualFullFragmentV5.this.onLoginStatusChange(event);
        }
    };

    @Override
    protected Object getEventBusHandler(){
        return mEventBusHandler;
    }

    /**
     * The four flags go into the argument Bundle, so they survive the system recreating the
     * fragment.
     */
    public static ModuleReadUsualFullFragmentV5 newInstance(boolean hasBooks, boolean hasAudios, boolean hasBlogs, boolean fromModule){
        ModuleReadUsualFullFragmentV5 fragment = new ModuleReadUsualFullFragmentV5();
        Bundle args = new Bundle();
        args.putBoolean("hasBooks", hasBooks);
        args.putBoolean("hasAudios", hasAudios);
        args.putBoolean("hasBlogs", hasBlogs);
        args.putBoolean("fromModule", fromModule);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getRootViewLayout() {
        return R.layout.fragment_module_read_usual;
    }

    @Override
    protected String getModuleName() {
        return getString(R.string.mainpage_module_read_usual);
    }

    /**
     * Builds a new adapter on each call. The adapter holds the host weakly and reads its typeList
     * to decide both page count and page type.
     */
    @Override
    protected FragmentStateAdapter getFragmentAdapter() {
        return new MyFragmentAdapter(this);
    }

    /**
     * Any login change pops the top entry of the activity's back stack. When the fragment is
     * detached, getActivity returns null and nothing happens.
     */
    public void onLoginStatusChange(LoginStatusChangeEvent event){
        final FragmentActivity activity = getActivity();
        if(activity != null){
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Page listing OMIA items. It implements the adapter's OMIA listener, so row taps come back to
     * onClickOMIA and onFollowOMIA.
     */
    public static class ReadUsualOmiaFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
            , ModuleReadUsualFullCursorAdapter.ModuleReadUsualOmiaListener {
        private static final String TAG = ReadUsualOmiaFragment.class.getSimpleName();

        /**
         * This id is used to create the loader and to pick the matching case in each loader
         * callback. Any other id creates no loader.
         */
        public static final int ID_MODULE_READ_USUAL_OMIA = 3023;
        /**
         * Bus subscriptions for this page. The refresh and resume events both end in
         * restartLoader.
         */
        private final Object mEventBusHandler = new Object(){
            @Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
                ReadUsualOmiaFragment.this.onNotifyRefreshModuleDataEvent(event);
            }

            @Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
                ReadUsualOmiaFragment.this.onNotifyResumeRefreshEvent(event);
            }
        };

        @Override
        protected Object getEventBusHandler(){
            return mEventBusHandler;
        }

        /**
         * The argument Bundle is empty, because this page takes its user and package from the
         * host's static fields.
         */
        public static ReadUsualOmiaFragment newInstance(){
            ReadUsualOmiaFragment fragment = new ReadUsualOmiaFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected int getFragmentLayout(){
            return R.layout.fragment_module_omia_recyclerview;
        }

        @Override
        protected int getRecyclerViewId(){
            return R.id.rvOmiaMain;
        }

        @Override
        protected String getClickEventMainItem(){
            return getString(R.string.mainpage_module_read_usual);
        }

        private ModuleReadUsualFullCursorAdapter omiaAdapter;

        @Override
        protected void init() {
            // Pads get a grid with 12dp spacing, and phones get a single vertical list with
            // dividers. In both branches the adapter receives the spanCount from getGridSpanCount
            // and this fragment in its OMIA listener slot.
            boolean isPad = SystemManager.getInstance().isPad();
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int spanCount = getGridSpanCount(DATA_TYPE.OMIA, isLandscape);
            RecyclerView.LayoutManager layoutManager;
            if(isPad) {
                layoutManager = new GridLayoutManager(HBApplication.getAppContext(), 2);
                mRecyclerView.setLayoutManager(layoutManager);

                //set data and list adapter
                omiaAdapter = new ModuleReadUsualFullCursorAdapter(getContext(), null, null, null, this, getActivity(), DATA_TYPE.OMIA, spanCount);
                // The adapter starts without a cursor. Rows appear only once onLoadFinished swaps
                // one in.
                mRecyclerView.setAdapter(omiaAdapter);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                int spacing = SystemManager.getInstance().convertDpToPixel(12);// 12dp
                mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));
            }else {
                layoutManager = new LinearLayoutManager(getContext());
                ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);

                //set data and list adapter
                omiaAdapter = new ModuleReadUsualFullCursorAdapter(getContext(), null, null, null, this, getActivity(), DATA_TYPE.OMIA, spanCount);
                mRecyclerView.setAdapter(omiaAdapter);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1,
                        getResources().getDrawable(R.drawable.module_vertical_list_divider)));
            }
            // The loader starts only after the adapter exists, because onLoadFinished drops the
            // cursor while omiaAdapter is null.
            initLoader();
        }

        @Override
        public void onResume(){
            super.onResume();
            if(!isLoaderExist){
                restartLoader();
            }
        }

        @Override
        public void onPause(){
            super.onPause();
            mHandler.postDelayed(() -> {
                if (isLoaderExist && !isResumed()) {
                    isLoaderExist = false;
                    destroyLoader(ID_MODULE_READ_USUAL_OMIA);
                }
            }, 1500);
        }

        @Override
        public void initLoader(){
            LoaderManager.getInstance(this).initLoader(ID_MODULE_READ_USUAL_OMIA, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader(){
            // restartLoader runs from delayed handler posts and from bus events, which can arrive
            // after the fragment was removed. The isAdded check keeps it from touching the
            // LoaderManager of a detached fragment.
            if(isAdded()){
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_READ_USUAL_OMIA, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args){
            // Type code "2" selects OMIA rows. onFollowOMIA passes the same code to checkBooOrder
            // and to the follow request.
            switch (id){
                case ID_MODULE_READ_USUAL_OMIA:
                    //OMIA
                    return BookShelfLogic.getInstance().getReadUsualBookLoader(ModuleReadUsualFullFragmentV5.userId, ModuleReadUsualFullFragmentV5.packageId, "2");
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor){
            // The cursor moves to its first row before the swap, and a null cursor is handed on as
            // is. Results are dropped when the view or adapter no longer exists.
            switch (loader.getId()) {
                case ID_MODULE_READ_USUAL_OMIA:
                    //OMIA
                    if(mRecyclerView != null && omiaAdapter != null) {
                        if (cursor != null) cursor.moveToFirst();
                        omiaAdapter.swapCursor(cursor);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader){
            // The loader calls this when its data is about to become invalid, for example after
            // destroyLoader in onPause. Swapping in null detaches the old cursor from the adapter
            // before it is closed.
            switch (loader.getId()) {
                case ID_MODULE_READ_USUAL_OMIA:
                    //OMIA
                    if(mRecyclerView != null && omiaAdapter != null)
                        omiaAdapter.swapCursor(null);
                    break;
            }
        }

        @Override
        public void onClickOMIA(final String categoryId, final String productId, final String bookId){
            if(!allowClick())
                return;

            final String userId = SystemManager.getInstance().getCurrentUser();
            if(UserPreferencesManager.getInstance().getIsFamily(userId)){
                if(!PersonalLogic.getInstance().checkFamilyAvailable(getContext())){
                    return;
                }
            }
            BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦", "omia", categoryId);
            openReader(categoryId, bookId, productId, BlogArticleFragment.ArticleIntent.OMIA);

            // The download log is sent only for a non-empty bookId. It carries the book's package
            // id when BookInfo is found locally and null otherwise; with null, sendUserDownloadLog
            // uses the ids it reads from the database.
            if(bookId != null && bookId.length() > 0) {
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(ModuleReadUsualFullFragmentV5.userId, bookId);
                if (bookInfo != null) {
                    sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), true);
                } else {
                    if (bookInfo == null) {
                        sendUserDownloadLog(bookId, null, true);
                    } else {
                        HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                        List<String> bookIds = new ArrayList<String>();
                        bookIds.add(bookId);
                        SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", bookIds);
                    }
                }
            }
        }

        @Override
        public void onFollowOMIA(String categoryId, String productId){

            if(!allowClick())
                return;

            if(PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }

            // The follow key is productId followed by categoryId, e.g. "P10" + "C2" gives "P10C2".
            final String bookIsbn = productId + categoryId;

            boolean isOrdered = BookLogic.getInstance().checkBooOrder("2", bookIsbn);
            BookLogManager.getInstance().saveLogNewHomeFollowEvent("為您推薦", isOrdered? "remove_follow_omia":"add_follow_omia", categoryId);
            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            // Without a mission token no request is sent, even though the follow event has already
            // been logged above.
            if (missionToken != null) {
                String userId = SystemManager.getInstance().getCurrentUser();
                ShePair defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
                // The package comes from the default package pair, not from the host's static
                // packageId.
                String packageId = defaultPackage.first;
                OrderBookNotificationParam param = new OrderBookNotificationParam(
                        missionToken.getX_CSRF_TOKEN(),
                        missionToken.getX_AUTH_TOKEN(),
                        "2",
                        bookIsbn,
                        productId,
                        packageId,
                        userId,
                        ""
                );
                // If the item is already ordered, the call gets true and the returned ticket is
                // stored in the inherited deleteTicket field. Otherwise it gets false and the
                // ticket goes to orderTicket. The order type is always 0 here.
                if (isOrdered) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                            true, 0, deleteTicket -> this.deleteTicket = deleteTicket);
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                            false, 0, orderTicket -> this.orderTicket = orderTicket);
                }
            }
        }

        /**
         * Logged-out users see the login dialog and the reader is not opened.
         */
        private void openReader(String categoryId, String productId, String bookId, BlogArticleFragment.ArticleIntent articleIntent){
            if(!PersonalLogic.getInstance().isLogin()){
                BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
                return;
            }

            //pause audio playback before opening the reader
            if(HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
            }

            SyncDataLogic.getInstance().openBlogReader(getActivity(), categoryId, productId, bookId, true, articleIntent
                    , ModuleReadUsualFullFragmentV5.ga_category);
        }

        /**
         * Builds the package and rent query fragments for the download log and hands them to
         * SyncDataLogic. Returns early, sending nothing, when the user is logged out.
         */
        private void sendUserDownloadLog(String productId, String packageId, boolean isReader) {
            if(!PersonalLogic.getInstance().isLogin())
                return;

            String userId = SystemManager.getInstance().getCurrentUser();
            String session = UserPreferencesManager.getInstance().getSessionId();
            // Collects every non-empty packageId of this product into "&pkgid=a,b". A comma is
            // added only when the builder no longer ends with '=', so rows "A", "", "B" give
            // "&pkgid=A,B". If every row is empty, the result stays "&pkgid=".
            StringBuilder pkgidStr = new StringBuilder();
            Cursor cursor = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, productId);
            // A null cursor leaves pkgidStr empty. The cursor is closed whenever one was returned,
            // whether or not it had rows.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    pkgidStr.append("&pkgid=");
                    cursor.moveToFirst();
                    String pkgid;
                    for (int i = 0; i < cursor.getCount(); i++) {
                        pkgid = cursor.getString(cursor.getColumnIndex("packageId"));
                        if (pkgid != null && !"".equals(pkgid)) {
                            if (pkgidStr.charAt(pkgidStr.length() - 1) != '=') {
                                pkgidStr.append(",");
                            }
                            pkgidStr.append(pkgid);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            // An explicit packageId replaces whatever the database loop built, e.g. packageId "X"
            // gives exactly "&pkgid=X".
            if (packageId != null && packageId.length() > 0) {
                pkgidStr = new StringBuilder("&pkgid=");
                pkgidStr.append(packageId);
            }

            // Uses the same comma scheme for the user's packages, built as "&rent=...". A null or
            // empty cursor gives "&rent=free" instead, while rows whose values are all empty leave
            // just "&rent=".
            StringBuilder rantidStr = new StringBuilder();
            Cursor userPackage = BookDBManager.getInst().getUserAllPackageOnId(userId);
            if (userPackage != null) {
                if (userPackage.getCount() > 0) {
                    rantidStr.append("&rent=");
                    userPackage.moveToFirst();
                    String rantid;
                    for (int i = 0; i < userPackage.getCount(); i++) {
                        rantid = userPackage.getString(userPackage.getColumnIndex("packageId"));
                        if (rantid != null && !"".equals(rantid)) {
                            if (rantidStr.charAt(rantidStr.length() - 1) != '=') {
                                rantidStr.append(",");
                            }
                            rantidStr.append(rantid);
                        }
                        userPackage.moveToNext();
                    }
                } else {
                    rantidStr.append("&rent=free");
                }
                userPackage.close();
            } else {
                rantidStr.append("&rent=free");
            }

            // senderId is 3 for reader opens and 1 otherwise. The only caller here passes true.
            int senderId = 1;
            if (isReader) {
                senderId = 3;
            }

            // bookCategory stays empty when the book is not in the local BookInfo store.
            String bookCategory = "";
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, productId);
            if(bookInfo != null){
                bookCategory = bookInfo.getBook_category();
            }
            UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(userId,
                    productId,
                    session,
                    pkgidStr.toString(),
                    rantidStr.toString(),
                    senderId,
                    bookCategory);

            SyncDataLogic.getInstance().sendUserDownloadLogV5(param);
        }

        /**
         * Acts only while the new home is visible. getActivity must be a MainActivityV5 here,
         * because the cast is unchecked. The restart runs 2600 ms later and still passes through
         * the isAdded check in restartLoader.
         */
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event){
            if (getActivity() == null || !((MainActivityV5) getActivity()).isNewHomeVisibled()){
                return;
            }
            mHandler.postDelayed(() -> restartLoader(), 2600);
        }

        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event){
            // Posting moves the restart out of the bus dispatch and onto the handler's queue.
            // restartLoader still checks isAdded when it runs.
            mHandler.post(() -> {
                restartLoader();
            });
        }
    }

    /**
     * Page listing books in a grid. It fills the adapter's book listener slot, so row taps arrive
     * at onClickBook and onFollowBook.
     */
    public static class ReadUsualBookFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
            , ModuleReadUsualFullCursorAdapter.ModuleReadUsualBookListener {
        private static final String TAG = ReadUsualBookFragment.class.getSimpleName();

        public static final int ID_MODULE_READ_USUAL_BOOK = 3021;
        /**
         * Bus subscriptions for the book page. The list result releases the API lock, and the
         * refresh and resume events restart the loader.
         */
        private final Object mEventBusHandler = new Object() {
            @Subscribe
            public void onGetBookListDone(RequestEventGetBookList event) {
                ReadUsualBookFragment.this.onGetBookListDone(event);
            }
            @Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
                ReadUsualBookFragment.this.onNotifyRefreshModuleDataEvent(event);
            }

            @Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
                ReadUsualBookFragment.this.onNotifyResumeRefreshEvent(event);
            }
        };

        @Override
        protected Object getEventBusHandler(){
            return mEventBusHandler;
        }

        public static ReadUsualBookFragment newInstance(){
            ReadUsualBookFragment fragment = new ReadUsualBookFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected int getFragmentLayout(){
            return R.layout.fragment_module_book_recyclerview;
        }

        @Override
        protected int getRecyclerViewId(){
            return R.id.rvBookMain;
        }

        @Override
        protected String getClickEventMainItem(){
            return getString(R.string.mainpage_module_read_usual);
        }

        /**
         * Tag attached to ISBN list requests, so onGetBookListDone reacts only to responses for
         * this fragment instance. It stays 0 until init. init sets it to an int from 1 to 9999,
         * because Math.random()*9999+1 lies in [1, 10000) and the cast truncates.
         */
        private int randomViewIDForISBN = 0;

        private ModuleReadUsualFullCursorAdapter bookAdapter;
        @Override
        protected void init() {
            //set random number
            randomViewIDForISBN = (int)(Math.random()*9999+1);
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int spanCount = getGridSpanCount(DATA_TYPE.BOOK, isLandscape);

            // One span count feeds the layout manager, the adapter and the spacing decoration, so
            // all three agree on the columns.
            GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);
            mRecyclerView.setLayoutManager(layoutManager);

            //set data and list adapter
            bookAdapter = new ModuleReadUsualFullCursorAdapter(getContext(), null, this, null, null, getActivity(), DATA_TYPE.BOOK, spanCount);
            mRecyclerView.setAdapter(bookAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            int spacing = SystemManager.getInstance().convertDpToPixel(12);// 12dp
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

            initLoader();
        }

        @Override
        public void onResume(){
            super.onResume();
            if(!isLoaderExist){
                restartLoader();
            }
        }

        @Override
        public void onPause(){
            super.onPause();
            // The book page drops its loader at once on pause, unlike OMIA, which waits. onResume
            // then restarts it because isLoaderExist is false.
            if(isLoaderExist){
                isLoaderExist = false;
                destroyLoader(ID_MODULE_READ_USUAL_BOOK);
            }
        }

        @Override
        public void initLoader(){
            LoaderManager.getInstance(this).initLoader(ID_MODULE_READ_USUAL_BOOK, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader(){
            if(isAdded()){
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_READ_USUAL_BOOK, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args){
            switch (id){
                // Type code "0" selects book rows.
                case ID_MODULE_READ_USUAL_BOOK:
                    //BOOK
                    return BookShelfLogic.getInstance().getReadUsualBookLoader(ModuleReadUsualFullFragmentV5.userId, ModuleReadUsualFullFragmentV5.packageId, "0");
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor){
            switch (loader.getId()) {
                case ID_MODULE_READ_USUAL_BOOK:
                    //BOOK
                    if(mRecyclerView != null && bookAdapter != null) {
                        if (cursor != null) cursor.moveToFirst();
                        bookAdapter.swapCursor(cursor);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader){
            switch (loader.getId()) {
                case ID_MODULE_READ_USUAL_BOOK:
                    //BOOK
                    if(mRecyclerView != null && bookAdapter != null)
                        bookAdapter.swapCursor(null);
                    break;
            }
        }

        @Override
        public void onClickBook(String categoryId, String bookId, AdapterExtraData extraData){
            if(!allowClick())
                return;

            if(HBApplication.getInstance().getMainActivity() != null) {
                Fragment fragmentTmp = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
                if(fragmentTmp instanceof MainPageFragmentV5){
                    // If the series for this ISBN is already stored for the user, the info page
                    // opens at once. Otherwise the list is fetched first and the open is deferred.
                    boolean isSeriesBooksFetched = isSeriesBooksFetched(ModuleReadUsualFullFragmentV5.userId, extraData.isbn);
                    if(isSeriesBooksFetched){
                        BookLogManager.getInstance().saveLogNewHomeClickEvent(getClickEventMainItem(), "book", bookId);
                        showBookInfoPage(bookId, categoryId, extraData, getGaCategoryTag());
                    }
                    else {
                        ((MainPageFragmentV5) fragmentTmp).setApiLocked();
                        // The API is locked before the request and unlocked in onGetBookListDone
                        // when a response carrying this fragment's viewId arrives. The viewId is
                        // the random tag as a string, e.g. 4821 becomes "4821".
                        SyncDataLogic.getInstance().getBookListByISBNV5(ModuleReadUsualFullFragmentV5.packageId, extraData.isbn, ""+randomViewIDForISBN);

                        // The message carries the click's ids, the ISBN, the four book flags and
                        // the send time. It reaches the inherited mHandler after 100 ms under the
                        // inherited MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY code.
                        Message msg = new Message();
                        msg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                        Bundle bundle = new Bundle();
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
        }

        @Override
        public void onFollowBook(String bookId){

            if(!allowClick())
                return;

            /*for experience user*/
            if(PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()){
                final FragmentActivity activity = getActivity();
                if(activity instanceof MainActivityV5){
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }

            if(!SystemManager.checkNetWorkState(getActivity())){
                return;
            }

            final BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
            if(bookInfo != null && bookInfo.getOrderType() == 1) {
                // Unlike the OMIA and audio pages, the ordered check here takes only the book's
                // ISBN, and the book's own order type is passed on instead of 0.
                boolean isOrdered = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("為您推薦", isOrdered? "remove_follow_book":"add_follow_book", bookId);
                UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (missionToken != null) {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    OrderBookNotificationParam param = new OrderBookNotificationParam(
                            missionToken.getX_CSRF_TOKEN(),
                            missionToken.getX_AUTH_TOKEN(),
                            "0",
                            bookInfo.getBook_ISBN(),
                            bookId,
                            bookInfo.getBookPackageId(),
                            userId,
                            bookInfo.getBook_name()
                    );
                    if (isOrdered) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                                true, bookInfo.getOrderType(), deleteTicket -> this.deleteTicket = deleteTicket);
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                                false, bookInfo.getOrderType(), orderTicket -> this.orderTicket = orderTicket);
                    }
                }
            }
            else{
                SystemManager.getInstance().gotoBookStore(getActivity());
            }
        }

        /**
         * Ignores responses tagged for other views. For this fragment's own tag, and only while
         * attached, it releases the API lock taken in onClickBook.
         */
        public void onGetBookListDone(RequestEventGetBookList event) {
            if(event.viewId != null && event.viewId.equalsIgnoreCase(""+randomViewIDForISBN)) {
                if(isAdded()) {
                    if(HBApplication.getInstance().getMainActivity() != null) {
                        Fragment fragmentTmp = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
                        if (fragmentTmp instanceof MainPageFragmentV5) {
                            ((MainPageFragmentV5) fragmentTmp).setApiUnlocked();
                        }
                    }
                }
            }
        }

        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event){
            if (getActivity() == null || !((MainActivityV5) getActivity()).isNewHomeVisibled()){
                return;
            }
            mHandler.postDelayed(() -> restartLoader(), 2600);
        }

        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event){
            mHandler.post(() -> {
                restartLoader();
            });
        }
    }

    /**
     * Page listing audio albums in a grid. It fills the adapter's audio listener slot.
     */
    public static class ReadUsualAudioFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
            , ModuleReadUsualFullCursorAdapter.ModuleReadUsualAudioListener {
        private static final String TAG = ReadUsualAudioFragment.class.getSimpleName();

        public static final int ID_MODULE_READ_USUAL_AUDIO = 3022;
        /**
         * Bus subscriptions for the audio page. The list result may open a pending album, and the
         * refresh and resume events restart the loader.
         */
        private final Object mEventBusHandler = new Object(){
            @Subscribe
            public void onGetListDataDone(RequestEventGetAudioBookList event) {
                ReadUsualAudioFragment.this.onGetListDataDone(event);
            }

            @Subscribe
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
                ReadUsualAudioFragment.this.onNotifyRefreshModuleDataEvent(event);
            }

            @Subscribe
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
                ReadUsualAudioFragment.this.onNotifyResumeRefreshEvent(event);
            }
        };

        @Override
        protected Object getEventBusHandler(){
            return mEventBusHandler;
        }

        public static ReadUsualAudioFragment newInstance(){
            ReadUsualAudioFragment fragment = new ReadUsualAudioFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected int getFragmentLayout(){
            return R.layout.fragment_module_audio_recyclerview;
        }

        @Override
        protected int getRecyclerViewId(){
            return R.id.rvAudioMain;
        }

        @Override
        protected String getClickEventMainItem(){
            return getString(R.string.mainpage_module_read_usual);
        }

        private ModuleReadUsualFullCursorAdapter audioAdapter;

        @Override
        protected void init() {

            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int spanCount = getGridSpanCount(DATA_TYPE.AUDIO, isLandscape);

            GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);
            mRecyclerView.setLayoutManager(layoutManager);

            //set data and list adapter
            audioAdapter = new ModuleReadUsualFullCursorAdapter(getContext(), null, null, this, null, getActivity(), DATA_TYPE.AUDIO, spanCount);
            mRecyclerView.setAdapter(audioAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            int spacing = SystemManager.getInstance().convertDpToPixel(12);// 12dp
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

            initLoader();
        }

        @Override
        public void onResume(){
            super.onResume();
            if(!isLoaderExist){
                restartLoader();
            }
        }

        @Override
        public void onPause(){
            super.onPause();
            // Like the book page, the loader is dropped at once on pause and re-created by
            // onResume.
            if(isLoaderExist){
                isLoaderExist = false;
                destroyLoader(ID_MODULE_READ_USUAL_AUDIO);
            }
        }

        @Override
        public void initLoader(){
            LoaderManager.getInstance(this).initLoader(ID_MODULE_READ_USUAL_AUDIO, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader(){
            if(isAdded()){
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_READ_USUAL_AUDIO, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args){
            switch (id){
                // Type code "1" selects audio rows. onFollowAudio passes the same code to
                // checkBooOrder and to the follow request.
                case ID_MODULE_READ_USUAL_AUDIO:
                    //AUDIO
                    return BookShelfLogic.getInstance().getReadUsualBookLoader(ModuleReadUsualFullFragmentV5.userId, ModuleReadUsualFullFragmentV5.packageId, "1");
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor){
            switch (loader.getId()) {
                case ID_MODULE_READ_USUAL_AUDIO:
                    //AUDIO
                    if(mRecyclerView != null && audioAdapter != null) {
                        if (cursor != null) cursor.moveToFirst();
                        audioAdapter.swapCursor(cursor);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader){
            switch (loader.getId()) {
                case ID_MODULE_READ_USUAL_AUDIO:
                    //AUDIO
                    if(mRecyclerView != null && audioAdapter != null)
                        audioAdapter.swapCursor(null);
                    break;
            }
        }

        /**
         * The last tapped audio item whose category data had to be fetched first. Empty strings
         * mean nothing is pending. onGetListDataDone opens the item and clears both.
         */
        private String categoryIdSaved = "", productIdSaved = "";
        @Override
        public void onClickAudio(String categoryId, String productId){
            if(!allowClick())
                return;

            BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦", "audio", productId);
            // ga_label becomes the audio label, then "_", then the product id, e.g. "<label>_123".
            // These statics are shared with the other pages and the host.
            ModuleReadUsualFullFragmentV5.ga_label = getString(R.string.label_audio_info) + "_" + productId;
            ModuleReadUsualFullFragmentV5.ga_action = getString(R.string.action_open);
            HBApplication.setFirebaseLogEvent(ModuleReadUsualFullFragmentV5.ga_category, ModuleReadUsualFullFragmentV5.ga_action, ModuleReadUsualFullFragmentV5.ga_label, null);

            String userId = SystemManager.getInstance().getCurrentUser();
            ShePair packageInfo = BookShelfLogic.getInstance().getDefaultPackage();
            String packageId = packageInfo.first;
            // A count above zero means the category's data is already stored, so the album opens
            // now. Otherwise the item is saved, its list is requested and a toast is shown, and
            // the album opens later from onGetListDataDone.
            int count = SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, packageId, categoryId);
            if(count > 0){
                openAudioBook(categoryId, productId);
            }
            else{
                categoryIdSaved = categoryId;
                productIdSaved = productId;

                packageInfo = BookShelfLogic.getInstance().getDefaultPackage();
                packageId = packageInfo.first;

                SyncDataLogic.getInstance().getAudioBookListV5(categoryId, packageId, false);
                Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFollowAudio(String categoryId, String productId, String packageId, String valueName){

            if(!allowClick())
                return;

            if(PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }

            String userId = SystemManager.getInstance().getCurrentUser();
            // The audio follow key joins userId, packageId and productId, e.g. "u1" + "p2" + "a3"
            // gives "u1p2a3". The packageId here is the tapped row's, not the default package.
            final String bookIsbn = userId + packageId + productId;

            boolean isOrdered = BookLogic.getInstance().checkBooOrder("1", bookIsbn);
            BookLogManager.getInstance().saveLogNewHomeFollowEvent("為您推薦", isOrdered? "remove_follow_audio":"add_follow_audio", productId);
            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (missionToken != null) {
                OrderBookNotificationParam param = new OrderBookNotificationParam(
                        missionToken.getX_CSRF_TOKEN(),
                        missionToken.getX_AUTH_TOKEN(),
                        "1",
                        bookIsbn,
                        productId,
                        packageId,
                        userId,
                        valueName
                );

                if (isOrdered) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                            true, 0, deleteTicket -> this.deleteTicket = deleteTicket);
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false,
                            false, 0, orderTicket -> this.orderTicket = orderTicket);
                }
            }
        }

        public void onGetListDataDone(RequestEventGetAudioBookList event) {
            // Only a successful fetch whose categoryIds equals the saved category, ignoring case,
            // opens the album. Any other result clears the pending item, so a later fetch cannot
            // open a stale one.
            if(event.type == RequestEventGetAudioBookList.EventType.SUCCESS){
                if(categoryIdSaved.equalsIgnoreCase(event.categoryIds)){
                    // The open is posted to the handler and skipped if the fragment was detached
                    // in the meantime, because openAudioBook calls requireActivity. The saved ids
                    // are cleared in the same runnable after use.
                    mHandler.post(() -> {
                        if (isAdded()) openAudioBook(categoryIdSaved, productIdSaved);
                        categoryIdSaved = "";
                        productIdSaved = "";
                    });
                }
                else{
                    categoryIdSaved = "";
                    productIdSaved = "";
                }
            }
            else{
                categoryIdSaved = "";
                productIdSaved = "";
            }

        }

        private void openAudioBook(String categoryId, String productId){
            // Puts the album in main_full_layout and adds the transaction to the back stack, so
            // Back returns to this screen. commitAllowingStateLoss lets the commit proceed even
            // after the activity has saved its state.
            AudioAlbumFragment audioAlbum = new AudioAlbumFragment();
            Bundle bundle = new Bundle();
            bundle.putString("PackageId", ModuleReadUsualFullFragmentV5.packageId);
            bundle.putString("Category", categoryId);
            bundle.putString("ProductId", productId);
            bundle.putString("ga_category", ModuleReadUsualFullFragmentV5.ga_category);
            audioAlbum.setArguments(bundle);
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_full_layout, audioAlbum);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }

        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event){
            if (getActivity() == null || !((MainActivityV5) getActivity()).isNewHomeVisibled()){
                return;
            }
            mHandler.postDelayed(() -> restartLoader(), 2600);
        }

        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event){
            mHandler.post(() -> {
                restartLoader();
            });
        }
    }

    /**
     * Pages come from the host's typeList. The host is held through a WeakReference and checked
     * again on each call.
     */
    public static class MyFragmentAdapter extends FragmentStateAdapter {

        private final WeakReference<ModuleReadUsualFullFragmentV5> fragmentRef;
        public MyFragmentAdapter(@NonNull ModuleReadUsualFullFragmentV5 fragment) {
            super(fragment);
            fragmentRef = new WeakReference<>(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Each position maps to the page fragment for its DATA_TYPE. If the host is gone, or
            // the type matches none of the three, a book page is returned, because createFragment
            // must not return null.
            if(fragmentRef != null && fragmentRef.get() != null) {
                if (fragmentRef.get().typeList.get(position) == DATA_TYPE.BOOK) {
                    return ReadUsualBookFragment.newInstance();
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.AUDIO) {
                    return ReadUsualAudioFragment.newInstance();
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.OMIA) {
                    return ReadUsualOmiaFragment.newInstance();
                }
            }

            return ReadUsualBookFragment.newInstance();
        }

        @Override
        public int getItemCount() {
            // There are zero pages once the host has been garbage collected.
            if(fragmentRef != null && fragmentRef.get() != null) {
                return fragmentRef.get().typeList.size();
            }

            return 0;
        }
    }
}
