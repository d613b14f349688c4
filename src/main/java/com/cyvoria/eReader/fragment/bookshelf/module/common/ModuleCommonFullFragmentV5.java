/*
 * Builds a full-page module screen that shows one category as up to three swipeable tabs: books,
 * audio albums and OMIA entries. Each tab is a nested fragment with its own cursor loader. The
 * outer fragment supplies a ViewPager2 adapter that turns each entry of the inherited typeList
 * into the matching tab fragment, passing the same name and cat_id. Each tab builds its
 * RecyclerView in init, starts its loader, and swaps loaded cursors into a
 * ModuleCommonFullCursorAdapter, which calls back into the tab on clicks and follows. Tabs listen
 * on the Otto bus for refresh events, and the book and audio tabs also wait for list-download
 * events to finish a click that first needed data. A login status change pops the whole page off
 * the back stack.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.common;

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
import com.cyvoria.eReader.adapter.module.ModuleCommonFullCursorAdapter;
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

/**
 * Hosts the tab pager; tab content, loaders and click handling live in the nested static fragment
 * classes.
 */
public class ModuleCommonFullFragmentV5 extends ModuleFullBaseFragment implements View.OnClickListener {
    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent event) {
            ModuleCommonFullFragmentV5.this.onLoginStatusChange(event);
        }
    };
    /**
     * These are static, so they are shared by every instance and every tab. ga_category and
     * ga_action stay empty strings in this class, while ga_label is overwritten on each audio
     * click just before a Firebase event is logged.
     */
    private static String ga_category = "";
    private static String ga_action = "";
    private static String ga_label = "";

    @Override
    protected Object getEventBusHandler() {
        return mEventBusHandler;
    }

    /**
     * Packs the display name, category id and four flags into the fragment arguments. None of
     * these keys is read in this class, so a renamed key must also be renamed where the arguments
     * are parsed.
     */
    public static ModuleCommonFullFragmentV5 newInstance(String name, String cid, boolean isBookTagTypeExist, boolean isAudioTagTypeExist, boolean isOmiaTagTypeExist, boolean isBookTitleBuild) {
        ModuleCommonFullFragmentV5 fragment = new ModuleCommonFullFragmentV5();
        Bundle args = new Bundle();
        args.putString("cat_id", cid);
        args.putString("name", name);
        args.putBoolean("hasBooks", isBookTagTypeExist);
        args.putBoolean("hasAudios", isAudioTagTypeExist);
        args.putBoolean("hasBlogs", isOmiaTagTypeExist);
        args.putBoolean("fromModule", isBookTitleBuild);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getRootViewLayout() {
        return R.layout.fragment_module_common;
    }

    @Override
    protected String getModuleName() {
        return name;
    }

    /**
     * A new adapter is built on each call and is tied to this fragment's lifecycle and child
     * fragment manager through FragmentStateAdapter.
     */
    @Override
    protected FragmentStateAdapter getFragmentAdapter() {
        return new MyFragmentAdapter(this);
    }

    /**
     * Holds the host through a WeakReference, so a retained adapter does not keep a destroyed
     * fragment reachable.
     */
    public static class MyFragmentAdapter extends FragmentStateAdapter {
        private final WeakReference<ModuleCommonFullFragmentV5> fragmentRef;

        public MyFragmentAdapter(@NonNull ModuleCommonFullFragmentV5 fragment) {
            super(fragment);
            fragmentRef = new WeakReference<>(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                if (fragmentRef.get().typeList.get(position) == DATA_TYPE.BOOK) {
                    return CommonBookFragment.newInstance(name, cat_id);
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.AUDIO) {
                    return CommonAudioFragment.newInstance(name, cat_id);
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.OMIA) {
                    return CommonOmiaFragment.newInstance(name, cat_id);
                }
            }

            return CommonBookFragment.newInstance(name, cat_id);
        }

        @Override
        public int getItemCount() {
            // Reports zero pages once the host is gone, so the pager shows nothing instead of
            // reading a cleared reference.
            if (fragmentRef != null && fragmentRef.get() != null) {
                return fragmentRef.get().typeList.size();
            }
            return 0;
        }
    }

    /**
     * Any login or logout leaves this page by popping the top back-stack entry; nothing happens
     * while the fragment is detached.
     */
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }
    /**
     * Book tab: loads the category's books through a cursor loader, shows them in a ranked grid,
     * and handles open and follow actions from the adapter.
     */
    public static class CommonBookFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ModuleCommonFullCursorAdapter.ModuleCommonBookListener {
        /**
         * The loader id used by every init, restart, destroy and callback check in this tab; the
         * audio and OMIA tabs use 8453 and 8652.
         */
        public static final int ID_MODULE_COMMON_BOOK = 8254;
        private static final String TAG = CommonBookFragment.class.getSimpleName();
        private String cat_id = "";
        private String name = "";
        private ModuleCommonFullCursorAdapter bookAdapter;
        /**
         * A random tag set in init, in the range 1 to 9999: Math.random() gives [0, 1), times 9999
         * plus 1 gives [1, 10000), and the int cast truncates. It is sent with the ISBN request
         * and matched in onGetBookListDone, so only responses to this tab's requests unlock the
         * main page.
         */
        private int randomViewIDForISBN = 0;

        /**
         * Forwards three event types to the fragment's methods of the same names.
         */
        private final Object mEventBusHandler = new Object() {
            @Subscribe
            public void onGetBookListDone(RequestEventGetBookList event) {
                CommonBookFragment.this.onGetBookListDone(event);
            }

            @Subscribe()
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
                CommonBookFragment.this.onNotifyRefreshModuleDataEvent(event);
            }

            @Subscribe()
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
                CommonBookFragment.this.onNotifyResumeRefreshEvent(event);

            }
        };

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        /**
         * Only the name and category id are passed on; the tab-presence flags stay with the outer
         * fragment.
         */
        public static CommonBookFragment newInstance(String name, String categoryId) {
            CommonBookFragment fragment = new CommonBookFragment();
            Bundle args = new Bundle();
            args.putString("cat_id", categoryId);
            args.putString("name", name);
            fragment.setArguments(args);
            return fragment;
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
            return name;
        }

        @Override
        protected String getGaCategoryTag() {
            return "@" + name;
        }

        /**
         * Copies the arguments into fields. A missing Bundle keeps the "" defaults, but a Bundle
         * that lacks a key sets the field to null, because Bundle.getString returns null for
         * absent keys.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                cat_id = args.getString("cat_id");
                name = args.getString("name");
            }
        }

        /**
         * Recreates the loader only after onPause's delayed check has destroyed it; a new tab
         * already has a loader from init.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        /**
         * Destroys the loader 1.5 seconds after pausing, if the tab has not resumed in the
         * meantime. A quick pause and resume therefore keeps the loader and its data, while a
         * later onResume sees isLoaderExist false and restarts it.
         */
        @Override
        public void onPause() {
            super.onPause();
            mHandler.postDelayed(() -> {
                if (isLoaderExist && !isResumed()) {
                    isLoaderExist = false;
                    destroyLoader(ID_MODULE_COMMON_BOOK);
                }
            }, 1500);
        }

        /**
         * Sets up the grid. The span count depends on orientation through getGridSpanCount, and
         * the adapter starts with no cursor. A 12 dp gap decoration uses the same span count, and
         * the loader is started last so its cursor has an adapter to land in.
         */
        @Override
        protected void init() {
            randomViewIDForISBN = (int) (Math.random() * 9999 + 1);
            Configuration configuration = getResources().getConfiguration();
            boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
            int spanNum = getGridSpanCount(DATA_TYPE.BOOK, isLandscape);
            GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanNum);
            mRecyclerView.setLayoutManager(layoutManager);
            // The three listener slots are, in order, book, audio and OMIA, as the three tabs'
            // calls show; only the book slot is filled here.
            bookAdapter = new ModuleCommonFullCursorAdapter(getContext(), null, this, null,
                    null, DATA_TYPE.BOOK);
            mRecyclerView.setAdapter(bookAdapter);
            bookAdapter.showRanking(true);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            int spacingInPixels = SystemManager.getInstance().convertDpToPixel(12);
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanNum, spacingInPixels, false));
            initLoader();
        }

        /**
         * initLoader reuses an existing loader with this id if the LoaderManager still holds one,
         * and sets isLoaderExist so onResume does not restart it.
         */
        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_COMMON_BOOK, null, this);
            isLoaderExist = true;
        }

        /**
         * Unlike initLoader, this discards any current loader and queries again. It is skipped
         * when the fragment is not attached, which matters because refresh handlers call it after
         * delays of up to 2600 ms.
         */
        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_COMMON_BOOK, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == ID_MODULE_COMMON_BOOK) {
                // Only the fourth argument differs between tabs: "0" here, "1" in the audio tab
                // and "2" in the OMIA tab; the last argument is "0" in all three.
                return BookShelfLogic.getInstance().getCommonModuleLoader(userId, packageId, cat_id, "0", "0");
            }
            return null;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            if (loader.getId() == ID_MODULE_COMMON_BOOK && mRecyclerView != null && bookAdapter != null) {
                // Every result is swapped in, since the loader closes the previous cursor.
                // moveToFirst puts a non-empty cursor on the first row before the adapter gets it.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                }
                bookAdapter.swapCursor(cursor);
            }
        }


        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Clears the adapter's cursor on reset, so the list stops reading a cursor the loader
            // is about to close.
            if (loader.getId() == ID_MODULE_COMMON_BOOK && mRecyclerView != null && bookAdapter != null) {
                bookAdapter.swapCursor(null);
            }
        }

        @Override
        public void onClickBook(String categoryId, String bookId, AdapterExtraData extraData) {
            if (allowClick() && HBApplication.getInstance().getMainActivity() != null) {
                Fragment fragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
                if (fragment instanceof MainPageFragmentV5) {
                    if (isSeriesBooksFetched(userId, extraData.isbn)) {
                        BookLogManager.getInstance().saveLogNewHomeClickEvent(getClickEventMainItem(), "book", bookId);
                        showBookInfoPage(bookId, categoryId, extraData, getGaCategoryTag());
                    } else {
                        ((MainPageFragmentV5) fragment).setApiLocked();
                        // Appending "" turns the int tag into the string that onGetBookListDone
                        // compares against.
                        SyncDataLogic.getInstance().getBookListByISBNV5(packageId, extraData.isbn, randomViewIDForISBN + "");
                        // The Bundle copies each needed field of extraData, since extraData itself
                        // is not put in the message.
                        Message msg1 = new Message();
                        msg1.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                        Bundle data = new Bundle();
                        data.putLong("time", System.currentTimeMillis());
                        data.putString("categoryId", categoryId);
                        data.putString("bookId", bookId);
                        data.putString("isbn", extraData.isbn);
                        data.putBoolean("is18X", extraData.is18X);
                        data.putBoolean("isMultipleBook", extraData.isMultipleBook);
                        data.putBoolean("isGeneralBook", extraData.isGeneralBook);
                        data.putBoolean("isSeriesBook", extraData.isSeriesBook);
                        msg1.setData(data);
                        mHandler.sendMessageDelayed(msg1, 100L);
                    }
                }
            }
        }

        @Override
        public void onFollowBook(String bookId) {
            if (allowClick()) {
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }
                } else {
                    if (SystemManager.checkNetWorkState(getActivity())) {
                        // The book is looked up for SystemManager's current user rather than the
                        // inherited userId field.
                        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                        if (bookInfo != null && bookInfo.getOrderType() == 1) {
                            // isRemove picks both the remove call below and the remove_ log
                            // action.
                            boolean isRemove = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                            BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, isRemove ? "remove_follow_book" : "add_follow_book", bookId);
                            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                            if (token != null) {
                                String userId = SystemManager.getInstance().getCurrentUser();
                                // The third argument is "0" for books here, "1" in the audio tab
                                // and "2" in the OMIA tab.
                                final OrderBookNotificationParam params = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "0", bookInfo.getBook_ISBN(), bookId, bookInfo.getBookPackageId(), userId, bookInfo.getBook_name());
                                if (isRemove) {
                                    // The fourth boolean is true for removal. The returned ticket
                                    // is kept in deleteTicket for removals and in orderTicket for
                                    // additions.
                                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), params, false, true, bookInfo.getOrderType(),
                                            ticket -> {
                                                deleteTicket = ticket;
                                            });
                                } else {
                                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), params, false, false, bookInfo.getOrderType(),
                                            ticket -> {
                                                orderTicket = ticket;
                                            });
                                }
                            }
                        } else {
                            SystemManager.getInstance().gotoBookStore(getActivity());
                        }
                    }
                }
            }
        }

        /**
         * Acts only on responses tagged with this tab's random id. It then unlocks the main page's
         * API only if this fragment is attached and the main page is the current content.
         */
        public void onGetBookListDone(RequestEventGetBookList event) {
            if (event.viewId != null && event.viewId.equalsIgnoreCase(randomViewIDForISBN + "")) {
                if (isAdded() && HBApplication.getInstance().getMainActivity() != null) {
                    Fragment fragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
                    if (fragment instanceof MainPageFragmentV5) {
                        ((MainPageFragmentV5) fragment).setApiUnlocked();
                    }
                }
            }
        }

        /**
         * Refreshes only while the new home is visible, after 2600 ms; restartLoader does nothing
         * if the tab has been detached by then.
         */
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                mHandler.postDelayed(this::restartLoader, 2600);
            }
        }

        /**
         * Posting moves the restart to the next handler turn instead of running it inside the bus
         * dispatch.
         */
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            mHandler.post(this::restartLoader);
        }
    }

    /**
     * Audio tab: the same loader and grid setup as the book tab with its own id and layout, plus a
     * deferred open when the category's audio data is not yet stored.
     */
    public static class CommonAudioFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ModuleCommonFullCursorAdapter.ModuleCommonAudioListener {
        public static final int ID_MODULE_COMMON_AUDIO = 8453;
        private static final String TAG = CommonAudioFragment.class.getSimpleName();
        private String cat_id = "";
        private String name = "";
        private ModuleCommonFullCursorAdapter audioAdapter;

        /**
         * Remembers a click while the audio list for its category downloads; both fields go back
         * to "" once the download event arrives.
         */
        private String categoryIdSaved = "";
        private String productIdSaved = "";

        /**
         * Forwards audio list downloads and both refresh events to the fragment.
         */
        private final Object mEventBusHandler = new Object() {
            @Subscribe
            public void onGetListDataDone(RequestEventGetAudioBookList event) {
                CommonAudioFragment.this.onGetListDataDone(event);
            }

            @Subscribe()
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
                CommonAudioFragment.this.onNotifyRefreshModuleDataEvent(event);
            }

            @Subscribe()
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
                CommonAudioFragment.this.onNotifyResumeRefreshEvent(event);

            }
        };

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        public static CommonAudioFragment newInstance(String name, String cid) {
            CommonAudioFragment fragment = new CommonAudioFragment();
            Bundle args = new Bundle();
            args.putString("cat_id", cid);
            args.putString("name", name);
            fragment.setArguments(args);
            return fragment;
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
            return name;
        }

        @Override
        protected String getGaCategoryTag() {
            return "@" + name;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                cat_id = args.getString("cat_id");
                name = args.getString("name");
            }
        }

        /**
         * onResume and onPause only call super, so unlike the book tab this tab keeps its loader
         * across pauses.
         */
        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        protected void init() {
            Configuration configuration = getResources().getConfiguration();
            boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
            int spanNum = getGridSpanCount(DATA_TYPE.AUDIO, isLandscape);
            GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanNum);
            mRecyclerView.setLayoutManager(layoutManager);
            audioAdapter = new ModuleCommonFullCursorAdapter(getContext(), null, null, this,
                    null, DATA_TYPE.AUDIO);
            mRecyclerView.setAdapter(audioAdapter);
            audioAdapter.showRanking(true);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            int spacingInPixels = SystemManager.getInstance().convertDpToPixel(12);
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanNum, spacingInPixels, false));
            initLoader();
        }

        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_COMMON_AUDIO, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_COMMON_AUDIO, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == ID_MODULE_COMMON_AUDIO) {
                return BookShelfLogic.getInstance().getCommonModuleLoader(userId, packageId, cat_id, "1", "0");
            }
            return null;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            if (loader.getId() == ID_MODULE_COMMON_AUDIO && mRecyclerView != null && audioAdapter != null) {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                }
                audioAdapter.swapCursor(cursor);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_COMMON_AUDIO && mRecyclerView != null && audioAdapter != null) {
                audioAdapter.swapCursor(null);
            }
        }

        @Override
        public void onClickAudio(String categoryId, String productId) {
            if (allowClick()) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent(name, "audio", productId);

                ga_label = getString(R.string.label_audio_info) + "_" + productId;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
                String userId = SystemManager.getInstance().getCurrentUser();

                final ShePair<String, String> pair = BookShelfLogic.getInstance().getDefaultPackage();
                // The count uses the first element of the default package pair as the package id.
                int audioCount = SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, pair.first, categoryId);
                if (audioCount > 0) {
                    openAudioBook(categoryId, productId);
                } else {
                    categoryIdSaved = categoryId;
                    productIdSaved = productId;
                    final ShePair<String, String> audioPair = BookShelfLogic.getInstance().getDefaultPackage();
                    SyncDataLogic.getInstance().getAudioBookListV5(categoryId, audioPair.first, false);
                    Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onFollowAudio(String followType, String orderType, String orderId, String orderName) {
            if (allowClick()) {
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }
                } else {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String complexId = userId + orderId + orderType;
                    boolean isRemove = BookLogic.getInstance().checkBooOrder("1", complexId);
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, isRemove ? "remove_follow_audio" : "add_follow_audio", orderType);
                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    if (token != null) {
                        final OrderBookNotificationParam params = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "1", complexId, orderType, orderId, userId, orderName);
                        if (isRemove) {
                            // The audio and OMIA tabs pass 0 here, where the book tab passes the
                            // book's order type.
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), params, false, true, 0,
                                    ticket -> {
                                        deleteTicket = ticket;
                                    });
                        } else {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), params, false, false, 0,
                                    ticket -> {
                                        orderTicket = ticket;
                                    });
                        }
                    }
                }
            }
        }

        /**
         * Shows AudioAlbumFragment in main_full_layout through the activity's fragment manager and
         * adds it to the back stack, so Back returns here. commitAllowingStateLoss lets the commit
         * run even after the activity has saved its state. requireActivity throws when the
         * fragment is detached, which is why the deferred path checks isAdded first.
         */
        private void openAudioBook(String categoryId, String productId) {
            AudioAlbumFragment fragment = new AudioAlbumFragment();
            Bundle bundle = new Bundle();
            bundle.putString("PackageId", packageId);
            bundle.putString("Category", categoryId);
            bundle.putString("ProductId", productId);
            bundle.putString("ga_category", ga_category);
            fragment.setArguments(bundle);

            FragmentActivity activity = requireActivity();
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.main_full_layout, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }

        /**
         * Completes a deferred click only on success and only when categoryIds matches the saved
         * category, ignoring case. The open runs in a posted runnable that clears the saved ids
         * after using them; every other outcome clears them at once.
         */
        public void onGetListDataDone(RequestEventGetAudioBookList event) {
            if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
                if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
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

        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                mHandler.postDelayed(this::restartLoader, 2600);
            }
        }

        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            mHandler.post(this::restartLoader);
        }
    }

    public static class CommonOmiaFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ModuleCommonFullCursorAdapter.ModuleCommonOmiaListener {
        public static final int ID_MODULE_COMMON_OMIA = 8652;
        private static final String TAG = CommonOmiaFragment.class.getSimpleName();
        private String cat_id = "";
        private String name = "";
        private ModuleCommonFullCursorAdapter omiaAdapter;

        /**
         * Subscribes only to the two refresh events; this tab has no deferred download path.
         */
        private final Object mEventBusHandler = new Object() {
            @Subscribe()
            public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
                CommonOmiaFragment.this.onNotifyRefreshModuleDataEvent(event);
            }

            @Subscribe()
            public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
                CommonOmiaFragment.this.onNotifyResumeRefreshEvent(event);

            }
        };

        @Override
        protected Object getEventBusHandler() {
            return mEventBusHandler;
        }

        public static CommonOmiaFragment newInstance(String name, String cid) {
            CommonOmiaFragment fragment = new CommonOmiaFragment();
            Bundle args = new Bundle();
            args.putString("cat_id", cid);
            args.putString("name", name);
            fragment.setArguments(args);
            return fragment;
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
            return name;
        }

        @Override
        protected String getGaCategoryTag() {
            return "@" + name;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                cat_id = args.getString("cat_id");
                name = args.getString("name");
            }
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Tablets get a fixed two-column grid whose spacing decoration uses the orientation-based
         * span count. Phones get a vertical list separated by the module divider drawable. Both
         * branches fill only the OMIA listener slot.
         */
        @Override
        protected void init() {
            boolean isPad = SystemManager.getInstance().isPad();

            Configuration configuration = getResources().getConfiguration();
            boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
            int spanNum = getGridSpanCount(DATA_TYPE.OMIA, isLandscape);

            if (isPad) {
                GridLayoutManager layoutManager = new GridLayoutManager(HBApplication.getAppContext(), 2);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModuleCommonFullCursorAdapter(getContext(), null, null, null,
                        this, DATA_TYPE.OMIA);
                mRecyclerView.setAdapter(omiaAdapter);
                omiaAdapter.showRanking(true);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                int spacingInPixels = SystemManager.getInstance().convertDpToPixel(12);
                mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanNum, spacingInPixels, false));
            } else {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModuleCommonFullCursorAdapter(getContext(), null, null, null,
                        this, DATA_TYPE.OMIA);
                mRecyclerView.setAdapter(omiaAdapter);
                omiaAdapter.showRanking(true);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                mRecyclerView.addItemDecoration(
                        new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, getResources().getDrawable(R.drawable.module_vertical_list_divider)));
            }

            initLoader();
        }

        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_COMMON_OMIA, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_COMMON_OMIA, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == ID_MODULE_COMMON_OMIA) {
                // "2" is this tab's value for the argument that also differs in the book and audio
                // tabs.
                return BookShelfLogic.getInstance().getCommonModuleLoader(userId, packageId, cat_id, "2", "0");
            }
            return null;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            if (loader.getId() == ID_MODULE_COMMON_OMIA && mRecyclerView != null && omiaAdapter != null) {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                }
                omiaAdapter.swapCursor(cursor);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_COMMON_OMIA && mRecyclerView != null && omiaAdapter != null) {
                omiaAdapter.swapCursor(null);
            }
        }

        @Override
        public void onClickOMIA(String moduleName, String omiaPosition, String omiaId) {
            if (allowClick()) {
                boolean gotoData = true;
                String currentUser = SystemManager.getInstance().getCurrentUser();
                boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(currentUser);
                if (isFamily) {
                    gotoData = PersonalLogic.getInstance().checkFamilyAvailable(getContext());
                }

                if (gotoData) {
                    BookLogManager.getInstance().saveLogNewHomeClickEvent(name, "omia", moduleName);
                    openReader(moduleName, omiaId, omiaPosition, BlogArticleFragment.ArticleIntent.OMIA);

                    if (omiaId != null && omiaId.length() > 0) {
                        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, omiaId);
                        if (bookInfo != null) {
                            sendUserDownloadLog(omiaId, bookInfo.getBookPackageId(), true);
                        } else {
                            sendUserDownloadLog(omiaId, null, true);
                        }
                    }
                }
            }
        }

        @Override
        public void onFollowOMIA(String moduleName, String omiaPosition) {
            if (allowClick()) {
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }
                } else {
                    String complexId = omiaPosition + moduleName;
                    boolean isRemove = BookLogic.getInstance().checkBooOrder("2", complexId);
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, isRemove ? "remove_follow_omia" : "add_follow_omia", moduleName);
                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    if (token != null) {
                        String userId = SystemManager.getInstance().getCurrentUser();
                        final ShePair<String, String> pair = BookShelfLogic.getInstance().getDefaultPackage();
                        final OrderBookNotificationParam params = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "2", complexId, omiaPosition, pair.first, userId, "");
                        if (isRemove) {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), params, false, true, 0,
                                    ticket -> {
                                        deleteTicket = ticket;
                                    });
                        } else {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), params, false, false, 0,
                                    ticket -> {
                                        orderTicket = ticket;
                                    });
                        }
                    }
                }
            }
        }

        /**
         * Logged-out users get the login dialog instead of the reader. Otherwise, if the audio
         * player is running, a pause event is posted first, and then the blog reader opens with
         * the shared ga_category.
         */
        private void openReader(String articleId, String omiaId, String productId, BlogArticleFragment.ArticleIntent articleIntent) {
            if (!PersonalLogic.getInstance().isLogin()) {
                BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
            } else {
                // pause a running audio player before opening the reader
                if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                    BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
                }
                SyncDataLogic.getInstance().openBlogReader(getActivity(), articleId, omiaId, productId, true, articleIntent, ga_category);
            }
        }

        /**
         * Returns at once for logged-out users. It builds "&pkgid=" followed by the book's
         * non-empty package ids joined with commas; for example, rows "A", "", "B" give
         * "&pkgid=A,B". The rent part lists the user's packages the same way, or is "&rent=free"
         * when that query returns null or no rows. Both cursors are closed after reading.
         */
        private void sendUserDownloadLog(String bookid, String pkgid, boolean buy) {
            if (!PersonalLogic.getInstance().isLogin()) {
                return;
            }

            String userid = SystemManager.getInstance().getCurrentUser();
            String sessionid = UserPreferencesManager.getInstance().getSessionId();
            StringBuilder pakStr = new StringBuilder();
            StringBuilder rentLog = new StringBuilder();
            String count = "";

            Cursor cursor = BookDBManager.getInst().getBookAllPackageIdNotFilter(userid, bookid);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    pakStr.append("&pkgid=");
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        int pkgIndex = cursor.getColumnIndex("packageId");
                        String value = cursor.getString(pkgIndex);
                        if (value != null && !"".equals(value)) {
                            // A trailing '=' means no value has been added yet, so commas go only
                            // between values and never before the first one.
                            if (pakStr.charAt(pakStr.length() - 1) != '=') {
                                pakStr.append(",");
                            }
                            pakStr.append(value);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            // A non-empty argument replaces the database list with "&pkgid=" followed by only that
            // id.
            if (pkgid != null && pkgid.length() > 0) {
                pakStr = new StringBuilder();
                pakStr.append("&pkgid=");
                pakStr.append(pkgid);
            }

            cursor = BookDBManager.getInst().getUserAllPackageOnId(userid);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    rentLog.append("&rent=");
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        int pkgIndex = cursor.getColumnIndex("packageId");
                        String value = cursor.getString(pkgIndex);
                        if (value != null && !"".equals(value)) {
                            if (rentLog.charAt(rentLog.length() - 1) != '=') {
                                rentLog.append(",");
                            }
                            rentLog.append(value);
                        }
                        cursor.moveToNext();
                    }
                } else {
                    rentLog.append("&rent=free");
                }
                cursor.close();
            } else {
                rentLog.append("&rent=free");
            }

            // onClickOMIA passes true in both its calls, so this tab sends 3.
            int isBuy = 1;
            if (buy) {
                isBuy = 3;
            }

            // count receives the book's category string, or stays "" when the book is not found
            // locally.
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userid, bookid);
            if (bookInfo != null) {
                count = bookInfo.getBook_category();
            }

            UserDownloadLogRequestParam params = new UserDownloadLogRequestParam(userid, bookid, sessionid, pakStr.toString(), rentLog.toString(), isBuy, count);
            SyncDataLogic.getInstance().sendUserDownloadLogV5(params);
        }

        /**
         * Same refresh rule as the other tabs: restart after 2600 ms, only while the new home is
         * visible.
         */
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                mHandler.postDelayed(this::restartLoader, 2600);
            }
        }

        /**
         * Posts the restart to the handler instead of running it inside the bus dispatch.
         */
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            mHandler.post(this::restartLoader);
        }
    }
}
