/*
 * Shows a horizontal row of the user's locally downloaded books on the main page, filled by a
 * cursor loader, and hides the whole box while a load returns no rows. onViewCreated wires the
 * views and starts the loader. onPause and onResume each post delayed work that destroys or
 * restarts it, and event-bus events from the parent page restart or cancel it the same way. All
 * delayed work goes through postInHandler, which records each pending runnable in runnableQueue so
 * removeHandlerCallbacks can cancel it. Adapter clicks pass through allowClick, then log analytics
 * and open the book, its info page or the edit menu.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleReadLastCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the adapter's click listener, the loader's callbacks and a child the parent page can ask
 * to rebind its items.
 */
public class ModuleReadLastFragmentV5 extends BaseFragment implements View.OnClickListener
        , LoaderManager.LoaderCallbacks<Cursor>
        , ModuleReadLastCursorAdapter.ModuleReadLastListener
        , MainPageFragmentV5.VisibleChildUpdatable {
    //Logger
    private static final String TAG = ModuleReadLastFragmentV5.class.getSimpleName();

    /**
     * No arguments bundle is set; all state comes from preferences and managers once the view
     * exists.
     */
    public static ModuleReadLastFragmentV5 newInstance() {
        ModuleReadLastFragmentV5 fragment = new ModuleReadLastFragmentV5();
        return fragment;
    }
    //----------Member Variable----------

    //UI Variable
    private View rootView;
    /**
     * Wrapper of the whole module box; findView starts it GONE and onLoadFinished toggles it by
     * row count.
     */
    private ConstraintLayout mainContainer;
    private RecyclerView recyclerView;
    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;
    /**
     * Created in init with a null cursor and only fed through swapCursor from the loader
     * callbacks.
     */
    private ModuleReadLastCursorAdapter cursorAdapter;

    //Values

    private static final int ID_LOCAL_CONTENT = 3012;


    /**
     * Bound to the main looper and created in onCreateView, so postInHandler silently drops work
     * posted before the view exists.
     */
    private Handler mHandler;

    //Android Lifecycle ----------------------------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The anonymous handler object, not the fragment, is registered, so only its three
        // @Subscribe methods receive events; onDetach unregisters the same object.
        BusProvider.getInstance().register(this.mEventBusHandler);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this.mEventBusHandler);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in rootView because findView looks up the child views from it.
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        mHandler = new Handler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        // findView must run first, since init configures recyclerView and the loader callbacks use
        // mainContainer.
        init();
    }

    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        recyclerView = rootView.findViewById(R.id.rvMain);
        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);
        imgIcon.setImageResource(R.drawable.multi_read);
        txLabel.setText(R.string.mainpage_module_read_last);
        //hide box when no data
        mainContainer.setVisibility(View.GONE);
    }

    /**
     * Builds the analytics category from the last selected package: id "0" gives
     * "<category_buy>_<module label>", while id "12" gives "<category_booklist>_12_<module
     * label>".
     */
    private void init() {
        //GA parameter
        ShePair pair = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        packageId = pair.first;
        if (packageId.equalsIgnoreCase("0")) {
            ga_category = getString(R.string.category_buy) + "_" + getString(R.string.mainpage_module_read_last);
        } else {
            ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + getString(R.string.mainpage_module_read_last);
        }
        ga_action = getString(R.string.action_open);
        userId = SystemManager.getInstance().getCurrentUser();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        cursorAdapter = new ModuleReadLastCursorAdapter(getContext(), null, this, getActivity());
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Drawable dividerDrawable = getResources().getDrawable(R.drawable.module_list_divider);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, dividerDrawable));

        // Starts loading as soon as the list and adapter are ready, so the first onLoadFinished
        // always finds them non-null.
        initLoader();

    }

    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(ID_LOCAL_CONTENT, null, this);
        // isLoaderExist records that this fragment's loader is registered; onPause and the cancel
        // event clear it, and onResume restarts only when it is false.
        isLoaderExist = true;
    }

    /**
     * Can be called from handler runnables, so the restart is pushed onto the UI thread and
     * skipped if the fragment is no longer added by then; with no activity nothing happens.
     * restartLoader discards the old loader and builds a new one through onCreateLoader.
     */
    private void restartLoader() {

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (ModuleReadLastFragmentV5.this.isAdded()) {
                    LoaderManager.getInstance(ModuleReadLastFragmentV5.this).restartLoader(ID_LOCAL_CONTENT, null, ModuleReadLastFragmentV5.this);
                    isLoaderExist = true;
                }
            });
        }

    }


    //-------------------------------Common function ------------------------
    //-------user id------------
    private String userId = "";
    /**
     * Set by init from the last selected package and later passed to openBookOrInfo in
     * onOpenBookInfo.
     */
    private String packageId = "";


    //重複點選控制
    protected long startTime = 0;
    /**
     * Minimum gap, in milliseconds, between two accepted clicks.
     */
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    /**
     * Rejects a click within 500 ms of the last accepted one. Otherwise it records the time and
     * allows the click only when the parent page's apiTimeLock is unlocked. For example, a click
     * at 1000 sets startTime to 1000, one at 1300 is refused without moving startTime, and one at
     * 1600 passes the time check. The cast requires the parent to be a MainPageFragmentV5.
     */
    private boolean allowClick() {
        long current = SystemClock.elapsedRealtime();
        // Computed before the time check, but startTime is updated even when the lock makes this
        // false.
        boolean unlock = getParentFragment() != null && !((MainPageFragmentV5) getParentFragment()).apiTimeLock.isLocked();
        if (current - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        } else {
            startTime = current;
            return unlock;
        }
    }
    //----------------------------------
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

    //------------------Setup Listener-----------
    @Override
    public void onStart() {
        super.onStart();
        setupListener(true);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs one second later. If a book was opened through showBookInfoPage, it logs the
        // matching close event once and clears ga_book_opened. It also recreates the loader that
        // onPause destroyed.
        postInHandler(() -> {
            if (ModuleReadLastFragmentV5.this.isAdded()) {

                if (ga_book_opened.length() > 0) {
                    ga_action = HBApplication.getAppContext().getString(R.string.action_close);
                    ga_label = HBApplication.getAppContext().getString(R.string.label_book) + "_" + ga_book_opened;
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
                    ga_book_opened = "";
                }

                if (!isLoaderExist) {
                    restartLoader();

                }
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: both wait 1000 ms, so after a quick pause and resume the pause
        // task still runs first and the resume task then sees isLoaderExist false and restarts.
        postInHandler(() -> {
            if (ModuleReadLastFragmentV5.this.isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_LOCAL_CONTENT);
            }
        }, 1000);
    }


    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
    }

    private void setupListener(boolean isActive) {

    }

    //------EventBus ---------------------------------------------------------
    private final Object mEventBusHandler = new Object() {

        // Otto dispatches by the event parameter type; each method forwards to the fragment's
        // public handler of the same name.
        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            ModuleReadLastFragmentV5.this.onNotifyRefreshModuleDataEvent(event);
        }

        @Subscribe
        public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
            ModuleReadLastFragmentV5.this.onNotifyBookListCancelLoaderEvent(event);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            ModuleReadLastFragmentV5.this.onNotifyResumeRefreshEvent(event);
        }

    };

    //----------Click Event----------------------------------------------------------
    @Override
    public void onClick(View view) {
    }

    //--------------- Loader ---------------------------------------
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Only ID_LOCAL_CONTENT is served; any other id yields null.
        switch (id) {
            case ID_LOCAL_CONTENT:
                return BookShelfLogic.getInstance().getLocalDownloadedContentLoader("-1", "-1", "false", "1");
        }
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == ID_LOCAL_CONTENT) {
            if (recyclerView != null && cursorAdapter != null) {
                // The box is shown only while a load returns at least one row. Every cursor is
                // handed to the adapter, and the parent is told when this module's visibility
                // changes.
                if (cursor != null && cursor.getCount() > 0) {
                    // Positions the cursor on its first row before handing it to the adapter.
                    cursor.moveToFirst();
                    cursorAdapter.swapCursor(cursor);
                    mainContainer.setVisibility(View.VISIBLE);
                    // Posted on every non-empty load, even when the box was already visible.
                    BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                } else {
                    // An empty or null cursor is still swapped in so the adapter drops the
                    // previous rows.
                    cursorAdapter.swapCursor(cursor);
                    // The parent is notified here only when the box actually changes from shown to
                    // hidden.
                    if (mainContainer.getVisibility() != View.GONE) {
                        mainContainer.setVisibility(View.GONE);
                        BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                    }
                    // retry starts at 5, so five empty loads each schedule a restart 1100 ms later
                    // and the sixth does not. A non-empty load does not reset the count.
                    if (retry > 0) {
                        postInHandler(() -> {
                            restartLoader();
                        }, 1100);
                    }
                    retry--;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (loader.getId() == ID_LOCAL_CONTENT) {
            if (recyclerView != null && cursorAdapter != null) {
                // Drops the adapter's reference to the cursor the loader is about to release.
                cursorAdapter.swapCursor(null);
            }
        }
    }


    //---------------------ModuleReadLastListener-----------------------------
    public String ga_category = "";
    /**
     * Set to the open action by init; onResume replaces it with the close action after logging a
     * book close.
     */
    public String ga_action = "";
    public String ga_label = "";
    /**
     * Non-empty means an opened book still awaits its close event in onResume.
     */
    public String ga_book_opened = "";
    private int retry = 5;

    @Override
    public void onOpenBook(String bookId, AdapterExtraData extraData) {
        if (allowClick()) {
            String currentUserId = SystemManager.getInstance().getCurrentUser();
            //Check and alert family
            if (UserPreferencesManager.getInstance().getIsFamily(currentUserId)) {
                // A failed family check returns before anything is logged or opened.
                if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                    return;
                }
            }
            //Save book logs
            BookLogManager.getInstance().saveLogNewHomeClickEvent("繼續閱讀", "book", bookId);

            //GA
            ga_label = HBApplication.getAppContext().getString(R.string.label_book) + "_" + bookId;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

            // Fetched on the calling thread and captured by the background task, which reads its
            // package and category without a null check.
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(currentUserId, bookId);
            showBookInfoPage(bookId, extraData);
            // A fresh single-thread executor per click; shutdown right after submit still lets the
            // submitted task run, then the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                boolean isCategoryExist = false;
                if (BookShelfLogic.getInstance().checkCategoryExistInPackage(currentUserId, bookInfo.getBookPackageId(), bookInfo.getBook_category())) {
                    isCategoryExist = true;

                }
                //Add selected times
                if (isCategoryExist) {
                    List<Pair<String, String>> catIds = BookDBManager.getInst().getBookCategoryIds(bookId, bookInfo.getBookPackageId(), BookShelfLogic.isFictionPkg(bookInfo.getBookPackageId()));
                    if (catIds != null && catIds.size() > 0) {
                        // Only the first category pair returned for the book is used.
                        String categoryId = catIds.get(0).first;
                        //Categories whose name starts with "書籍-" do not refresh selected times
                        String categoryName = catIds.get(0).second;
                        if (!categoryName.startsWith("書籍-")) {
                            SyncDataLogic.getInstance().refreshCategorySelectedTimes(currentUserId, bookInfo.getBookPackageId(), categoryId);
                        }
                    }
                }

            });
            executor.shutdown();

        }

    }

    @Override
    public void onOpenBookInfo(String bookId) {
        if (allowClick()) {
            // Opens with the Cloud shelf type and the userId and packageId stored by init, with
            // the book's custom category.
            BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
            //Save book logs
            BookLogManager.getInstance().saveLogNewHomeClickEvent("繼續閱讀", "book", bookId);

            String ga_tag_category = getString(R.string.mainpage_module_read_last);
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
            BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), bookSelfType, false, packageId, bookInfo.getCustomCategoryId(), ga_tag_category);
        }

    }

    @Override
    public void onOpenEditMenu(String ISBN_ID, String Book_ID) {
        if (allowClick()) {
            // Only posts the request; the menu is opened by whoever subscribes to this event.
            BusProvider.getInstance().post(new NotifyOpenModuleEditMenuEvent(NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK, ISBN_ID, Book_ID));
        }
    }


    /**
     * Reads the last selected category and package, defaulting each id to "-1" when preferences
     * return null. Series books open the series info page through a Bundle, and other books open
     * through openBookOrInfo with the Local shelf type. The local packageId hides the field of the
     * same name.
     */
    private void showBookInfoPage(String bookId, AdapterExtraData data) {
        ShePair category = UserPreferencesManager.getInstance().getUserLastSelectedCategory();
        ShePair packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        String categoryId = "-1";
        String pkgId = "-1";
        if (category != null) {
            categoryId = category.first;
        }

        if (packageId != null) {
            pkgId = packageId.first;
        }
        // Set before navigating so the next onResume logs the close event for this book.
        ga_book_opened = bookId;

        if (data.isSeriesBook) {
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", data.isbn);
            bundle.putString("categoryId", categoryId);
            bundle.putString("pkgId", pkgId);
            bundle.putBoolean("is_18X", data.is18X);
            bundle.putString("BookSelfType", BookLogic.BookSelfType.Local.toString());
            bundle.putString("ga_tag_category", HBApplication.getAppContext().getString(R.string.mainpage_module_read_last));
            bundle.putString("bookId", bookId);
            // The bundle keys and their string values must match what openBookInfo and the series
            // page read.
            BookShelfLogic.getInstance().openBookInfo(requireActivity(), bundle);
        } else {
            //Save Utm
            String utm = "&utm_source=HamiBook&utm_medium=downloadBooklist&utm_campaign=Monthly&utm_content=" + bookId;
            SystemManager.getInstance().setUtmStr(utm);

            BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), BookLogic.BookSelfType.Local, data.isMultipleBook, "", "", HBApplication.getAppContext().getString(R.string.mainpage_module_read_last));


        }


    }

    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        // Restarts only while the activity reports the new home page visible; the cast requires
        // the host to be MainActivityV5.
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> {
                //Restart loader
                restartLoader();

            }, 500);
        }
    }

    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        // Cancels every pending postInHandler task, including delayed restarts and retries, before
        // destroying the loader on the handler's next turn.
        removeHandlerCallbacks();
        if (mHandler != null) {
            if (isLoaderExist) {
                mHandler.post(() -> {
                    destroyLoader(ID_LOCAL_CONTENT);
                    isLoaderExist = false;
                });
            }
        }
    }

    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        // Zero delay, so the restart runs on the next pass of the main looper.
        postInHandler(() -> {
            restartLoader();
        });
    }

    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    /**
     * Wraps the task in a runnable that removes itself from runnableQueue before running. The
     * queue therefore holds only pending wrappers, which are the same objects
     * removeHandlerCallbacks cancels.
     */
    private void postInHandler(Runnable runnable, long delay) {
        if (mHandler != null) {
            runnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    runnableQueue.remove(this);
                    runnable.run();
                }
            });
            if (delay > 0) {
                // The last list element is the wrapper just added, so the exact object posted is
                // the one tracked.
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * Removes every pending wrapper, then any message ids passed in; with no arguments only the
     * runnables are cleared.
     */
    private void removeHandlerCallbacks(int... whatMessages) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null)
                    mHandler.removeCallbacks(runnable, null);
            }
            // Emptied after removal, since none of the cancelled wrappers will run to remove
            // itself.
            runnableQueue.clear();
        }
        if (whatMessages != null && whatMessages.length > 0 && mHandler != null) {
            for (int what : whatMessages) {
                if (mHandler != null)
                    mHandler.removeMessages(what);
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(ID_LOCAL_CONTENT);
            isLoaderExist = false;
        }
        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }


    @Override
    public void updateVisibleChild() {
        // Rebinds all visible items from the adapter's current cursor without reloading.
        cursorAdapter.notifyDataSetChanged();
    }

}
