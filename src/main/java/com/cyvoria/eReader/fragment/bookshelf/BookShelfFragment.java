/*
 * Hosts the bookshelf screen: a toolbar child fragment, a scrollable category strip and a content
 * container that holds one shelf fragment at a time. The saved shelf index picks an entry of the
 * tab list, getFragment builds the matching content fragment, and for the downloaded and history
 * shelves it restarts a category loader whose cursor flows through onLoadFinished into
 * setCategoryList, which fills the strip and settles the current category. Toolbar clicks open or
 * close edit and filter views on MainActivityV5, and sort changes are saved and forwarded to the
 * content fragment. Category picks arrive from the strip's pager and from an Otto event while
 * resumed; both store the category per shelf and push it into curFragment. Most UI work is posted
 * to a main-looper Handler created in onCreateView, and removeAllCallbacks clears that queue.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentFragment;
import com.cyvoria.eReader.fragment.personal.ReadingAnalysisFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 書櫃Fragment
 */
public class BookShelfFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        BookShelfToolBarFragment.OnBookShelfToolBarClickListener,
        BookShelfFilterFragmentV5.BookShelfFilterActionListener,
        BookShelfFilterFragmentPadV5.BookShelfFilterActionListener,
        View.OnClickListener {
    // BusProvider
    private final Object mEventBusHandler = new Object() {
        // Otto finds this method through its annotation on the registered wrapper object and it
        // just forwards to the fragment's own onSelectedCategory, so category events only reach
        // the fragment between onResume and onPause.
        @Subscribe
        public void onSelectedCategory(SelectedCategoryEvent event) {
            BookShelfFragment.this.onSelectedCategory(event);
        }
    };
    /**
     * Tag for the content fragment; switchContentFragment looks this tag up to decide whether a
     * replace transaction is needed at all.
     */
    public static final String REPLACE_CONTENT_TAG = "replace_content_frame";

    private ImageView imgCategoryAll;
    private ImageView imgCategoryShadow;
    /**
     * The strip of category tabs; rlcategoryListLayout below is its container, and it is that
     * container that showCategoryList shows or hides.
     */
    private ShelfCategoryListLayoutV5 categoryListLayout;
    private RelativeLayout rlcategoryListLayout;
    protected View             rootView;
    protected BookShelfToolBarFragment toolBar;
    private   FrameLayout      toolBarContainer;
    private Handler mHandler;

    private String mCurrentCategory;
    /**
     * Static, so the tab list is shared by every instance of this fragment; init reloads it on
     * each view creation, and getFragment and updateToolBar index it by shelf position.
     */
    private static List<BookShelfTabItem> mBookShelfTabItems;
    /**
     * Shelf position held as a decimal string, matching the persisted last selected type id; it is
     * parsed with Integer.parseInt elsewhere, so it must always hold an integer.
     */
    private String mCurrentShelfID;
    /**
     * Other methods test its class to decide where sort, edit, scroll-to-top and category calls
     * are routed, and onLoadFinished tests it to accept or drop cursor results.
     */
    private Fragment curFragment;              //只能用來記錄被放入content中的Fragment
    /**
     * Both loader ids go through restartLoader, onCreateLoader and onLoadFinished, and are
     * destroyed together once callbacks are removed.
     */
    private final int CATEGORY_LOADER_ID_DOWNLOADED = 0;    //已下載書櫃的分組
    private final int CATEGORY_LOADER_ID_HISTORY    = 1;    //最近閱讀書櫃的分組

    /**
     * Rebuilt from each category cursor in setCategoryList, then handed to the strip and to the
     * activity's full category list.
     */
    private ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<BookShelfTabItem>();
    private LinearLayout mTabLayout;
    /**
     * Also guards showTabLayout so the same slide animation is not started twice in a row.
     */
    private boolean isShowTabLayout = false;    //tabLayout 是否顯示

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so category events never touch these views while
        // the fragment is not in the foreground.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Created before init because the init path posts to it: switchContentFragment posts
        // updateToolBar and getFragment posts restartLoader.
        mHandler = new Handler(Looper.getMainLooper());
        rootView = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        // Must run before init, since init wires imgCategoryAll and switchContentFragment changes
        // the visibility of rlcategoryListLayout.
        findView();
        init();
        return rootView;
    }

    private void findView() {
        // Used only as the target of the slide animation in showTabLayout.
        mTabLayout = rootView.findViewById(R.id.tab_layout);
        toolBarContainer = rootView.findViewById(R.id.bookshelf_toolbar_container);
        rlcategoryListLayout = rootView.findViewById(R.id.rl_category_list_layout);
        imgCategoryAll = rootView.findViewById(R.id.img_category_all);
        imgCategoryShadow = rootView.findViewById(R.id.img_category_shadow);
        categoryListLayout = rootView.findViewById(R.id.category_list_layout);
        // Only three callbacks act: scroll state drives the shadow, a tab click scrolls the
        // content to the top, and a pager page change selects a category.
        categoryListLayout.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {
            @Override
            public void onTabScrolled(final RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onTabScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The shadow shows while the strip is dragged or settling and disappears once it
                // comes to rest.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        imgCategoryShadow.setVisibility(View.GONE);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        imgCategoryShadow.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onClickTab(String categoryName) {
                //延遲 300ms 後將列表捲動至頂部
                if (mHandler != null) {
                    // listScrollToTop posts once more to the same handler, so the scroll runs on a
                    // later main-thread pass after the delay.
                    mHandler.postDelayed(() -> listScrollToTop(), 300);
                }
            }

            @Override
            public void onViewPagerPageSelected(String categoryID, String typeName, int swipeDirection) {
                // A pager page change counts as a category selection; onSelectCategory persists it
                // and pushes it into the content fragment.
                onSelectCategory(categoryID);
            }

            @Override
            public void onViewPagerPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onViewPagerPageScrollStateChanged(int state) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void init() {
        // Order matters: the tab list must exist before initViewContent indexes it, and the shelf
        // id is read before the category because categories are saved per shelf.
        mBookShelfTabItems = BookShelfLogic.getInstance().getBookShelfCategoryList();
        mCurrentShelfID = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
        mCurrentCategory = UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(mCurrentShelfID);
        // Runs before initToolBar, yet toolBar is ready by the time updateToolBar runs, because
        // switchContentFragment posts that call instead of making it directly.
        initViewContent();
        initToolBar();
        if(imgCategoryAll != null){
            imgCategoryAll.setOnClickListener(this);
        }
    }

    private void initToolBar() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // After recreation the child fragment manager restores the old toolbar, so reusing it
        // keeps a second toolbar from being stacked in the same container.
        final Fragment existToolBar = fragmentManager.findFragmentById(R.id.bookshelf_toolbar_container);
        if (existToolBar instanceof BookShelfToolBarFragment) {
            toolBar = (BookShelfToolBarFragment) existToolBar;
        } else {
            toolBar = new BookShelfToolBarFragment();
            fragmentTransaction.add(R.id.bookshelf_toolbar_container, toolBar);
            // commit runs later, but the listener is set on the instance itself on the next line,
            // so it does not depend on the transaction having run.
            fragmentTransaction.commit();
        }
        toolBar.setToolBarClickListener(this);
    }

    private void displayToolBar(boolean isDisplay) {
        toolBarContainer.setVisibility((isDisplay == true) ? View.VISIBLE : View.GONE);
    }

    public void setBookCount(int bookCount) {
        Log.d(LOGTAG, "setBookCount, count = " + bookCount);
        // toolBar is only assigned by initToolBar, so this must not be called before onCreateView.
        toolBar.setBookCount(bookCount);
    }

    private void updateToolBar(int type) {
        // The call is posted, so it may run after the fragment is detached or hidden; getString
        // needs an attached fragment.
        if (!isAdded() || !isVisible())
            return;

        // type is the shelf position. The mode is chosen by comparing the tab's display name with
        // localized strings, so a tab named like the my-document or analysis string hides the
        // toolbar completely.
        String mSelectString = mBookShelfTabItems.get(type).typeName;
        if (mSelectString.equals(getString(R.string.bookshelf_type_my_document)) ||
                mSelectString.equals(getString(R.string.bookshelf_type_analysis))) {
            displayToolBar(false);
        } else {
            displayToolBar(true);

            // Each mode's sort label is read back from the saved sort type, so the toolbar text
            // matches the order the content fragment is sorted by.
            if (mSelectString.equals(getString(R.string.bookshelf_type_downloaded))) {
                toolBar.setupToolBarMode(BookShelfToolBarFragment.TOOLBAR_MODE.DOWNLOAD);
                BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE sortType = BookShelfLogic.getInstance().getLastBookShelfDownloadSortType();
                String sortText = convertTypeToString(sortType);
                toolBar.setSortTypeText(sortText);
            } else if (mSelectString.equals(getString(R.string.bookshelf_type_history))) {
                toolBar.setupToolBarMode(BookShelfToolBarFragment.TOOLBAR_MODE.HISTORY);
                BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE sortType = BookShelfLogic.getInstance().getLastBookShelfHistorySortType();
                String sortText = convertTypeToString(sortType);
                toolBar.setSortTypeText(sortText);
            } else if (mSelectString.equals(getString(R.string.bookshelf_type_import))) {
                toolBar.setupToolBarMode(BookShelfToolBarFragment.TOOLBAR_MODE.IMPORT);
            }
        }
    }

    /**
     * isCustomCategories chooses which column pair to read (true for the downloaded loader). Rows
     * with a null name or id are skipped, and so are ids on the hide list for logged-in experience
     * accounts. With a null or empty cursor nothing changes and the strip keeps its old data.
     * Example: saved category "c5" with rows c1 and c2 makes c1 current and saves it.
     */
    private void setCategoryList(Cursor categoryCursor, boolean isCustomCategories) {
        if (categoryCursor != null && categoryCursor.getCount() > 0) {
            String lastShelf = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
            String lastCategory = UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(lastShelf);

            // Reset first so that if every row is filtered out, mCurrentCategory stays null and no
            // selection is pushed below.
            mCurrentCategory = null;

            mCategoryList.clear();
            boolean bCategoryExist = false;
            // Fetched once before the loop and matched case-insensitively against each row id.
            final List<String> categoryHideList = BookShelfLogic.getInstance().getLBSHideCategoryList();
            if (categoryCursor.moveToFirst()) {
                do {
                    String categoryName;
                    String categoryID;
                    if (isCustomCategories) {
                        categoryName = categoryCursor.getString(categoryCursor.getColumnIndexOrThrow("name"));
                        categoryID = categoryCursor.getString(categoryCursor.getColumnIndexOrThrow("customCategoryId"));
                    } else {
                        categoryName = categoryCursor.getString(categoryCursor.getColumnIndexOrThrow("fixCategoryName"));
                        categoryID = categoryCursor.getString(categoryCursor.getColumnIndexOrThrow("fixCategory"));
                    }

                    if (categoryName == null || categoryID == null) {
                        continue;
                    }
                    // Hiding applies only to logged-in experience accounts; other accounts see
                    // every row.
                    if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                        boolean isHide = false;
                        for (String hideCid : categoryHideList) {
                            if (hideCid.equalsIgnoreCase(categoryID)) {
                                isHide = true;
                                break;
                            }
                        }
                        if (isHide) {
                            continue;
                        }
                    }

                    final BookShelfTabItem category = new BookShelfTabItem();
                    category.typeId = categoryID;
                    category.typeName = categoryName;
                    mCategoryList.add(category);
                    // Exact, case-sensitive match against the saved category, unlike the
                    // case-insensitive hide check above.
                    if (categoryID.equals(lastCategory)) {
                        bCategoryExist = true;
                    }
                } while (categoryCursor.moveToNext());
            }

            //【Special】 如果書櫃中只有"全部"時隱藏按鈕
            if (curFragment instanceof DownloadedShelfFragmentV5 || curFragment instanceof DownloadHistoryFragment) {
                // The lone entry is recognized by its display name, not by an id.
                if ((mCategoryList.size() == 1) && (mCategoryList.get(0).typeName.equals(getString(R.string.pkg_all)))) {
                    showCategoryList(false);
                } else {
                    showCategoryList(true);
                }
            }

            // The fallback to the first row is saved under the current shelf, so the next load
            // finds it as the saved category.
            if (!bCategoryExist) {
                if (mCategoryList.size() > 0) {
                    mCurrentCategory = mCategoryList.get(0).typeId;
                    UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory(mCurrentShelfID, mCurrentCategory);
                }
            } else {
                mCurrentCategory = lastCategory;
            }

            if (categoryListLayout != null) {
                // The strip receives the list and the selected id together, so it can mark the
                // right tab.
                categoryListLayout.setCategoryListData(mCategoryList, mCurrentCategory);
            }

            if (mCurrentCategory != null) {
                // Pushes the settled category into the content fragment even when it did not
                // change, so a freshly built fragment gets it.
                onSelectCategory(mCurrentCategory);
            }
        }
    }

    /**
     * The array is chosen by account state, first match wins: not logged in, experience, trial, no
     * default package, otherwise the full list. Only its length is used, to clamp the saved shelf
     * index. Example: saved "4" with a three-entry array resets to "0". The content fragment
     * itself is then built from mBookShelfTabItems.
     */
    private void initViewContent() {
        String[] tabNameList;
        if (!PersonalLogic.getInstance().isLogin()) {
            tabNameList = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_no_sign);
        } else if (PersonalLogic.getInstance().isExperience()) {
            tabNameList = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_lbs);
        } else if (PersonalLogic.getInstance().isTrialUser()) {
            tabNameList = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_trial);
        } else if (!PersonalLogic.getInstance().hasDefaultPKG()) {
            tabNameList = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_fiction);
        } else {
            tabNameList = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories);
        }

        String currentShelfID = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
        // parseInt requires the stored id to be a decimal integer; a non-numeric value throws
        // NumberFormatException here.
        if (Integer.parseInt(currentShelfID) >= tabNameList.length) {
            UserPreferencesManager.getInstance().setBookShelfLastSelectedTypeId("0");
            currentShelfID = "0";
            // mCurrentShelfID changes only on reset; otherwise init has already loaded it from the
            // same preference.
            mCurrentShelfID = currentShelfID;
        }

        Fragment fragment = getFragment(Integer.parseInt(currentShelfID));
        if (fragment != null) {
            switchContentFragment(fragment, R.id.bookshelf_content, REPLACE_CONTENT_TAG);
        }
    }

    @Override
    public void onEditClick() {
        // An open filter view is closed first, so edit and filter views are never open together.
        // The first call uses requireActivity, which throws if detached, and the later calls reuse
        // the same activity.
        if (((MainActivityV5) requireActivity()).isFilterModeOn()) {
            ((MainActivityV5) getActivity()).closeFilterView();
        }

        if (((MainActivityV5) getActivity()).isEditModeOn()) {
            ((MainActivityV5) getActivity()).closeEditView();
        } else {
            // Only content fragments that implement the edit listener can be edited; the target
            // passed is chosen by class, and any other class does nothing.
            if (curFragment instanceof BookShelfEditFragmentV5.BookShelfEditActionListener) {
                if (curFragment instanceof DownloadedShelfFragmentV5) {
                    ((MainActivityV5) getActivity()).showEditView((BookShelfEditFragmentV5.BookShelfEditActionListener) curFragment, BookShelfEditFragmentV5.EDIT_TARGET.DOWNLOAD);
                } else if (curFragment instanceof DownloadHistoryFragment) {
                    ((MainActivityV5) getActivity()).showEditView((BookShelfEditFragmentV5.BookShelfEditActionListener) curFragment, BookShelfEditFragmentV5.EDIT_TARGET.HISTORY);
                } else if (curFragment instanceof ImportBookShelfFragmentV5) {
                    ((MainActivityV5) getActivity()).showEditView((BookShelfEditFragmentV5.BookShelfEditActionListener) curFragment, BookShelfEditFragmentV5.EDIT_TARGET.IMPORT);
                }
            }
        }
    }

    /**
     * 點擊工具條上的過濾的icon
     */
    @Override
    public void onFilterClick() {
        // Mirrors onEditClick: an open edit view closes first, then the filter view toggles.
        if (((MainActivityV5) requireActivity()).isEditModeOn()) {
            ((MainActivityV5) getActivity()).closeEditView();
        }

        if (((MainActivityV5) getActivity()).isFilterModeOn()) {
            ((MainActivityV5) getActivity()).closeFilterView();
        } else {
            // This fragment implements both filter listener interfaces, so the cast chooses which
            // showFilterView overload is called, pad or phone.
            if (SystemManager.getInstance().isPad()) {
                ((MainActivityV5) getActivity()).showFilterView((BookShelfFilterFragmentPadV5.BookShelfFilterActionListener) this);       //showFilterView in MainActivityV5
            } else {
                ((MainActivityV5) getActivity()).showFilterView((BookShelfFilterFragmentV5.BookShelfFilterActionListener) this);
            }
        }

    }

    @Override
    public void onNotifyDownloadSortTypeChange(final BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE newSortType) {
        // When the new type equals the saved one nothing happens, which avoids resorting an
        // already sorted list.
        BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE sortType = BookShelfLogic.getInstance().getLastBookShelfDownloadSortType();
        if (newSortType != sortType) {
            String txt = convertTypeToString(newSortType);
            toolBar.setSortTypeText(txt);
            // Saved before forwarding, so a later updateToolBar reads the new label back.
            BookShelfLogic.getInstance().saveLastBookShelfDownloadSortType(newSortType);

            // Only the downloaded shelf takes a download sort; on other shelves the type is still
            // saved for later.
            if (curFragment instanceof DownloadedShelfFragmentV5) {
                ((DownloadedShelfFragmentV5) curFragment).sortBook(newSortType);
            }
        }
    }

    @Override
    public void onNotifyFilterTypeChange(final BookShelfLogic.BOOKSHELF_FILTER_TYPE newFilterType) {
    }

    @Override
    public void onNotifyHistorySortTypeChange(final BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE newSortType) {
        // Same flow as the download sort: compare with saved, update the label, save, then forward
        // to the history fragment only.
        BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE sortType = BookShelfLogic.getInstance().getLastBookShelfHistorySortType();
        if (newSortType != sortType) {
            String txt = convertTypeToString(newSortType);
            toolBar.setSortTypeText(txt);
            BookShelfLogic.getInstance().saveLastBookShelfHistorySortType(newSortType);

            if (curFragment instanceof DownloadHistoryFragment) {
                ((DownloadHistoryFragment) curFragment).sortBook(newSortType);
            }
        }
    }

    /**
     * Maps a download sort type to its label; any case not listed falls back to the download-time
     * label.
     */
    private String convertTypeToString(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE type) {
        String ret = "";

        switch (type) {
            case DOWNLOAD_TIME: {
                ret = getString(R.string.bookshelf_download_sortby_downloadtime);
            }
            break;

            case BOOK_NAME: {
                ret = getString(R.string.bookshelf_download_sortby_bookname);
            }
            break;

            case READ_TIME: {
                ret = getString(R.string.bookshelf_download_sortby_readtime);
            }
            break;
            default: {
                ret = getString(R.string.bookshelf_download_sortby_downloadtime);
            }
            break;
        }

        return ret;
    }

    /**
     * Maps a history sort type to its label; any case not listed falls back to the data-order
     * label.
     */
    private String convertTypeToString(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE type) {
        String ret = "";

        switch (type) {
            case DATA_ORDER: {
                ret = getString(R.string.bookshelf_history_sortby_dataorder);
            }
            break;

            case BOOK_NAME: {
                ret = getString(R.string.bookshelf_history_sortby_bookname);
            }
            break;

            default:
                ret = getString(R.string.bookshelf_history_sortby_dataorder);
                break;
        }

        return ret;
    }

    /**
     * Posted to the main handler, so it runs after pending work; classes are checked in order and
     * the first one with a non-null list view scrolls to position 0 and stops. Other content, such
     * as the reading analysis, is left alone, and before onCreateView nothing is posted.
     */
    public void listScrollToTop() {

        if (mHandler != null) {
            mHandler.post(() -> {
                if (curFragment == null)
                    return;

                if (curFragment instanceof DownloadedShelfFragmentV5) {
                    if (((DownloadedShelfFragmentV5) curFragment).getListView() != null) {
                        ((DownloadedShelfFragmentV5) curFragment).getListView().smoothScrollToPosition(0);
                        return;
                    }
                }

                if (curFragment instanceof DownloadHistoryFragment) {
                    if (((DownloadHistoryFragment) curFragment).getListView() != null) {
                        ((DownloadHistoryFragment) curFragment).getListView().smoothScrollToPosition(0);
                        return;
                    }
                }

                if (curFragment instanceof ImportBookShelfFragmentV5) {
                    if (((ImportBookShelfFragmentV5) curFragment).getListView() != null) {
                        ((ImportBookShelfFragmentV5) curFragment).getListView().smoothScrollToPosition(0);
                        return;
                    }
                }

                if (curFragment instanceof MyDocumentFragment) {
                    if (((MyDocumentFragment) curFragment).getListView() != null) {
                        ((MyDocumentFragment) curFragment).getListView().smoothScrollToPosition(0);
                        return;
                    }
                }
            });

        }
    }


    /**
     * position must be a valid index into mBookShelfTabItems. The class is picked by comparing the
     * tab's display name with localized strings, and unknown names fall back to the downloaded
     * shelf. Building also has side effects: downloaded and history restart their category loader,
     * and import starts a book import run.
     */
    public Fragment getFragment(int position) {
        String allCategoryID = BookShelfLogic.CATEGORY_ALL;
        String allPKGID = BookShelfLogic.PKG_ALL;
        String typeName = mBookShelfTabItems.get(position).typeName;
        // The position as a string, the same format as the persisted shelf id, paired with the
        // name for the content fragment.
        String typeID = String.valueOf(position);

        ShePair categoryTab = new ShePair("-1", allCategoryID);     //分類tab，關鍵字搜尋書名時的分類信息
        ShePair pkgTab = new ShePair("-1", allPKGID);               //PKG，關鍵字搜尋書名時的包信息
        ShePair type = new ShePair(typeID, typeName);               //BookShelf的Tab信息

        Fragment fragment;
        if (typeName.equals(getString(R.string.bookshelf_type_downloaded))) {
            // The category comes from preferences under mCurrentShelfID and the package id is
            // pkgTab.first, which is "-1".
            fragment = DownloadedShelfFragmentV5.newInstance(UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(mCurrentShelfID), pkgTab.first, type);
            // The restart is posted, so the cursor arrives after switchContentFragment has set
            // curFragment, which onLoadFinished checks.
            restartLoader(CATEGORY_LOADER_ID_DOWNLOADED);
        } else if (typeName.equals(getString(R.string.bookshelf_type_history))) {
            fragment = DownloadHistoryFragment.newInstance(UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(mCurrentShelfID), type);
            restartLoader(CATEGORY_LOADER_ID_HISTORY);
        } else if (typeName.equals(getString(R.string.bookshelf_type_import))) {
            // Started every time the import fragment is built, including repeated selection of the
            // import tab.
            BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser());
            fragment = ImportBookShelfFragmentV5.newInstance(categoryTab, pkgTab, type);
        } else if (typeName.equals(getString(R.string.bookshelf_type_my_document))) {
            fragment = MyDocumentFragment.newInstance();
        } else if (typeName.equals(getString(R.string.bookshelf_type_analysis))) {
            fragment = ReadingAnalysisFragment.newInstance();
        } else {
            fragment = DownloadedShelfFragmentV5.newInstance(UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(mCurrentShelfID), pkgTab.first, type);
            restartLoader(CATEGORY_LOADER_ID_DOWNLOADED);
        }

        return fragment;
    }

    /**
     * Swaps the fragment shown in the content container. If a fragment of the same class is
     * already there under this tag, nothing is replaced and curFragment points to that one. This
     * keeps repeated selection of the same tab from rebuilding its list.
     */
    synchronized private void switchContentFragment(final Fragment fragment, final int containerViewResID, final String tag, final int... anim) {
        if (fragment == null) {
            return;
        }

        // Only the simple class name is compared, both for the strip decision and for the reuse
        // check below.
        String className = fragment.getClass().getSimpleName();
        // curFragment is assigned before the strip is updated, because showCategoryList checks it.
        curFragment = fragment;

        //BookShelf底部的Tab切换的时候，如果切换到DownloadedShelfFragmentV5 或 DownloadHistoryFragment，那么category list表示出来
        if (className.equals(DownloadedShelfFragmentV5.class.getSimpleName()) || className.equals(DownloadHistoryFragment.class.getSimpleName()))
            showCategoryList(true);
        else
            showCategoryList(false);

        //同时更新ToolBar
        int shelfId = Integer.parseInt(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
        // shelfId is read from the saved preference, so callers must store the new shelf id before
        // switching, as onSelectedShelf does.
        mHandler.post(() -> updateToolBar(shelfId));

        final Fragment existFragment = getChildFragmentManager().findFragmentByTag(tag);
        String currentFragmentClassName = existFragment != null ? existFragment.getClass().getSimpleName() : "";
        if (className.equals(currentFragmentClassName)) {
            // The instance passed in is discarded and never attached; the one already in the
            // container keeps its state.
            curFragment = existFragment;
            return;
        }

        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Two animation ids set enter and exit, four also set pop enter and pop exit; any other
        // count, including none, leaves the default transition.
        int animSize = anim.length;
        if (animSize == 2) {
            fragmentTransaction.setCustomAnimations(anim[0], anim[1]);
        } else if (animSize == 4) {
            fragmentTransaction.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
        }
        fragmentTransaction.replace(containerViewResID, fragment, tag);
        // The commit is allowed even after state is saved, at the risk of the change not being
        // restored; executePendingTransactions then runs it at once so later tag lookups find the
        // new fragment.
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    //書櫃切換至其他tab
    public void onSelectedShelf(final String typeID, String typeName) {
        // Reselecting the current shelf does nothing. The new id is stored before getFragment and
        // switchContentFragment run, because both read it from preferences.
        final String lastType = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
        if (!typeID.equals(lastType)) {
            UserPreferencesManager.getInstance().setBookShelfLastSelectedTypeId(typeID);
            mCurrentShelfID = typeID;
            int shelfId = Integer.parseInt(typeID);     //BookShelfFragment中上面位置的Tab號

            Fragment fragment = getFragment(shelfId);  //切換到點擊對應Tab的Fragment
            switchContentFragment(fragment, R.id.bookshelf_content, REPLACE_CONTENT_TAG);
            mHandler.post(() -> updateToolBar(shelfId));

            if (curFragment == null)
                return;

            BookLogic.BookSelfType bookSelfType = null;
            // The branch follows the typeName given by the caller; the casts rely on getFragment
            // having built the matching class for the same name.
            if (typeName.equals(getString(R.string.bookshelf_type_downloaded))) {
                bookSelfType = BookLogic.BookSelfType.Local;
                // The shelf's count is read from the content fragment and shown in the activity
                // toolbar; only the downloaded shelf also checks the last-read sync alert.
                int bookCount = ((DownloadedShelfFragmentV5) curFragment).getBookCount();
                ((MainActivityV5) requireActivity()).setBookCountInToolBar(bookCount, typeName);
                ((DownloadedShelfFragmentV5) curFragment).checkShowAlertLastReadSyncTime();
            } else if (typeName.equals(getString(R.string.bookshelf_type_history))) {
                bookSelfType = BookLogic.BookSelfType.Download_History;
                int bookCount = ((DownloadHistoryFragment) curFragment).getBookCount();
                ((MainActivityV5) requireActivity()).setBookCountInToolBar(bookCount, typeName);
            } else if (typeName.equals(getString(R.string.bookshelf_type_import))) {
                bookSelfType = BookLogic.BookSelfType.Import_Book;
            } else if (typeName.equals(getString(R.string.bookshelf_type_my_document))) {
                bookSelfType = BookLogic.BookSelfType.Personal_Knowledge;
            } else if (typeName.equals(getString(R.string.bookshelf_type_analysis))) {
                BookLogManager.getInstance().saveLogShelfBtn("書櫃", "閱讀分析");
            }

            // A switch log is written only for shelves with a BookSelfType; the analysis shelf
            // logs a button event instead.
            if (bookSelfType != null) {
                BookLogManager.getInstance().saveSwitchBookShelfLog(bookSelfType);
            }

            //切换书柜类型的时候，自动关闭掉所有的Toolbar上的编辑or 过滤View
            if ((getActivity() != null) && (getActivity() instanceof MainActivityV5)) {
                ((MainActivityV5) getActivity()).closeEditView();
                ((MainActivityV5) getActivity()).closeFilterView();
            }
        }
    }

    //在tab上面選擇具體的分類
    private void onSelectCategory(final String categoryID) {
        // The category is saved only when it differs from the saved one, but it is always pushed
        // into the content fragment below.
        String currentSelectShelfID = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
        String lastCategory = UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(currentSelectShelfID);
        if (!categoryID.equals(lastCategory)) {
            UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory(mCurrentShelfID, categoryID);
            mCurrentCategory = categoryID;
        }

        if (curFragment != null) {
            if (curFragment instanceof DownloadedShelfFragmentV5) {
                ((DownloadedShelfFragmentV5) curFragment).setCategoryId(categoryID);
            } else if (curFragment instanceof DownloadHistoryFragment) {
                ((DownloadHistoryFragment) curFragment).setCategoryId(categoryID);
            }
        }
    }

    private void restartLoader(final int loaderID) {
        // Posted to the main handler; restartLoader drops the old loader and builds a new one
        // through onCreateLoader, so the strip reflects the current data.
        mHandler.post(() -> LoaderManager.getInstance(BookShelfFragment.this).restartLoader(loaderID, null, BookShelfFragment.this));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        Loader<Cursor> ret = null;
        // Each known id gets its own category loader from BookShelfLogic; any other id returns
        // null.
        if (loaderID == CATEGORY_LOADER_ID_DOWNLOADED) {
            ret = BookShelfLogic.getInstance().getDownloadFilterCategoriesLoader("0", "-1");
        } else if (loaderID == CATEGORY_LOADER_ID_HISTORY) {
            ret = BookShelfLogic.getInstance().getDownloadHistoryCategoriesLoader();
        }
        return ret;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderID = loader.getId();
        // A cursor is used only if the content still matches its loader, so a late result from a
        // shelf left behind cannot overwrite the strip. Downloaded rows use the custom-category
        // columns and history rows the fixed ones.
        if ((loaderID == CATEGORY_LOADER_ID_DOWNLOADED) && (curFragment instanceof DownloadedShelfFragmentV5)) {
            setCategoryList(data, true);
        } else if ((loaderID == CATEGORY_LOADER_ID_HISTORY) && (curFragment instanceof DownloadHistoryFragment)) {
            setCategoryList(data, false);
        }

        // Once callbacks are removed, both loaders are destroyed so no further results are
        // delivered.
        if (isAllCallbackRemoved) {
            LoaderManager.getInstance(BookShelfFragment.this).destroyLoader(CATEGORY_LOADER_ID_DOWNLOADED);
            LoaderManager.getInstance(BookShelfFragment.this).destroyLoader(CATEGORY_LOADER_ID_HISTORY);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Only downloaded and history content may show the strip; any other content forces it hidden
     * whatever isShow says, and isShowTabLayout is kept in step with the real visibility.
     */
    private void showCategoryList(boolean isShow) {
        if (curFragment instanceof DownloadedShelfFragmentV5 || curFragment instanceof DownloadHistoryFragment) {
            rlcategoryListLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
            isShowTabLayout = isShow;
        } else {
            rlcategoryListLayout.setVisibility(View.GONE);
            isShowTabLayout = false;
        }

    }

    @Override
    public void onClick(View v) {
        // Only the all-categories button is handled: it opens the activity's full category list
        // with the current list and selection, and the choice comes back as a
        // SelectedCategoryEvent.
        switch (v.getId()) {
            case R.id.img_category_all:
                if ((getActivity() != null) && (getActivity() instanceof MainActivityV5) ) {
                    ((MainActivityV5) getActivity()).showShelfCategoryList();
                    ((MainActivityV5) getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.BOOK_SHELF, mCategoryList, mCurrentCategory);
                }
                break;
        }
    }

    //Otto 訂閱 SelectedCategory 响应事件
    public void onSelectedCategory(final SelectedCategoryEvent categoryEvent) {
        // Events for other category types, null ids and a missing strip are ignored. The tab index
        // is found by id, and an unmatched id leaves it at 0, so the first tab is chosen.
        if (categoryEvent != null
                && categoryEvent.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.BOOK_SHELF
                && categoryListLayout != null
                && categoryEvent.categoryId != null) {

            List<BookShelfTabItem> tabItems = categoryListLayout.getItems();
            int indexTab = 0;
            if (tabItems != null && tabItems.size() > 0) {
                for (int i = 0; i < tabItems.size(); i++) {
                    if (tabItems.get(i).typeId.equals(categoryEvent.categoryId)) {
                        indexTab = i;
                        break;
                    }
                }
            }

            categoryListLayout.setTabListPosition(indexTab);
        }
    }

    //以動畫顯示或收起 tabLayout
    public void showTabLayout(boolean show){

        // Slides the tab layout from minus the tab height to 0 over 200 ms; for example, a 48 px
        // height slides it from -48 to 0. The flag makes repeated calls with the same value a
        // no-op.
        if(show && !isShowTabLayout){
            ObjectAnimator mAnimator = ObjectAnimator.ofFloat(mTabLayout, "translationY",
                    -(int) getResources().getDimension(R.dimen.recycle_tab_height), 0);
            mAnimator.setDuration(200);
            mAnimator.start();
            isShowTabLayout = true;
        }else if(!show && isShowTabLayout){
            // The reverse slide, from 0 to minus the tab height, moving the layout up out of view.
            ObjectAnimator mAnimator = ObjectAnimator.ofFloat(mTabLayout, "translationY",
                    0, -(int) getResources().getDimension(R.dimen.recycle_tab_height));
            mAnimator.setDuration(200);
            mAnimator.start();
            isShowTabLayout = false;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void removeAllCallbacks() {
        // Clears every runnable posted to this handler, including pending toolbar updates, loader
        // restarts and scrolls, then passes the call on to a downloaded shelf in the content area.
        super.removeAllCallbacks();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            if (curFragment != null && curFragment instanceof DownloadedShelfFragmentV5) {
                ((DownloadedShelfFragmentV5) curFragment).removeAllCallbacks();
            }
        }
    }

    public String getCurrentCategoryId() {
        // Null before any category cursor has been handled, or when every row was filtered out.
        return mCurrentCategory;
    }
}
