/*
 * Shared base for local bookshelf screens. It inflates one ListView that shows books either as
 * covers or as a list, and swaps between two cursor adapters when the toolbar changes mode.
 * Subclasses supply the loader, the shelf type and how loading starts and stops; the first load
 * runs 350 ms after the view is created, and only if the fragment is still added. Category and
 * package filters come from the arguments and can be replaced by setFilter or by toolbar clicks,
 * and each click reloads. Edit mode, checked book ids, a child toolbar fragment and an optional
 * child series fragment laid over the main frame live in shared fields, and changes are mirrored
 * to the host activity when it is a MainActivityEx.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.BookShelfCoverAdapter;
import com.cyvoria.eReader.adapter.BookShelfListAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ToolBarFragment;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;

import java.util.ArrayList;

public abstract class BaseLocalFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
        ToolBarFragment.ToolBarAction, OnAdapterAction {
    public static final String TAG = "BaseLocalFragment";
    /**
     * Delay in milliseconds before the runnable posted by initLoader calls startLoader.
     */
    public static final int LOADER_DELAY = 350;
    protected Handler mHandler;
    protected static final String KEY_CATEGORY = "category";
    protected static final String KEY_PACKAGE = "package";
    /**
     * Ids of books checked in edit mode; cleared on every edit-mode toggle, and its size is what
     * getChkBookCount reports.
     */
    protected ArrayList<String> chkBookids = new ArrayList<String>();
    protected FrameLayout mainLayout;
    protected ImageView emptyView;
    protected View emptyBg;
    protected ListView coverModeList;
    /**
     * Any entry here makes isSwipeDeleteMode true; closeSwipedListView empties it.
     */
    protected SparseBooleanArray swipeOpenStatusSparseBooleanArray;
    protected BookShelfCoverAdapter localCoverAdapter;
    protected BookShelfListAdapter localListAdapter;
    protected ShePair category;
    protected ShePair pkg;
    protected View bottomCoverPaddingView;
    protected View bottomListPaddingView;
    /**
     * Chooses which of the two adapters the list shows and which adapter type a series shelf gets.
     */
    protected ToolBarFragment.BOOKSHELF_MODE mode = ToolBarFragment.BOOKSHELF_MODE.COVER;
    protected ToolBarFragment tbf;
    protected boolean isEditMode = false;
    protected CursorAdapter seriesAdapter;
    protected BaseSeriesBsFragment seriesFragment;
    protected boolean isSwipeChange = true;
    /**
     * Handed to each series fragment when it is created, so a change applies to the next series
     * shelf opened.
     */
    protected boolean isSeriesSwipeChange = true;
    /**
     * First visible position and its top offset in pixels, saved when scrolling stops.
     */
    private int scrollIndex;
    private int scrollTop;

    protected BaseLocalFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Arguments are read without a null check, so they must be set before the view is created,
        // for example by setFilter.
        Bundle args = getArguments();
        // Bound to the main looper so the delayed loader start runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        category = (ShePair) args.getParcelable(KEY_CATEGORY);
        pkg = (ShePair) args.getParcelable(KEY_PACKAGE);
        View view = inflater.inflate(R.layout.fragment_local, container, false);
        if (view == null) return null;
        emptyBg = view.findViewById(R.id.local_bg_view);
        mainLayout = (FrameLayout) view.findViewById(R.id.main_fram);
        coverModeList = (ListView) view.findViewById(R.id.local_cover_mode);
        emptyView = (ImageView) view.findViewById(R.id.emptyView);
        emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.cue_noneadd));

        /** add header padding view */
        View headerView = new View(getActivity());
        // Blank header row of header_height, added to the list below.
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.header_height));
        headerView.setLayoutParams(headerParams);

        /** add footer padding view */
        bottomCoverPaddingView = new View(getActivity());
        bottomCoverPaddingView.setBackgroundResource(R.drawable.fragment_local_layout_bg);
        AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.tool_height));
        bottomCoverPaddingView.setLayoutParams(footerParams);
        bottomListPaddingView = inflater.inflate(R.layout.footer_bookself_for_list, null);
        bottomListPaddingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.tool_height)));

        // Added before onViewCreated sets any adapter; as a header it takes list position 0, so
        // adapter rows start at list position 1.
        coverModeList.addHeaderView(headerView);
        swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both adapters start with no cursor, and the loader supplies the data. The cover adapter
        // is attached first, and switchToMode swaps in the other.
        localCoverAdapter = new BookShelfCoverAdapter(getActivity(), null, R.layout.item_bookshelf_cover, getBookSelfType());
        localListAdapter = new BookShelfListAdapter(getActivity(), null, R.layout.item_bookshelf_list, getBookSelfType());

        coverModeList.setAdapter(localCoverAdapter);
        coverModeList.setOnScrollListener(this);
        // Both adapters report taps and swipes back to this fragment through OnAdapterAction.
        localCoverAdapter.setOnAdapterAction(this);
        localListAdapter.setOnAdapterAction(this);
        initLoader();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both adapters drop their event-bus registration while paused; the null checks cover a
        // pause before onViewCreated has created them.
        if (localCoverAdapter != null) {
            LogUtil.e("localCoverAdapter unRegisterOtto");
            localCoverAdapter.unRegisterOtto();
        }
        if (localListAdapter != null) {
            LogUtil.e("localListAdapter unRegisterOtto");
            localListAdapter.unRegisterOtto();
        }
    }

    private void initLoader() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed run may land after the fragment is removed; isAdded skips the load
                // in that case.
                if (isAdded()) {
                    startLoader();
                }
            }
        }, LOADER_DELAY);
    }

    @Override
    public abstract Loader<Cursor> onCreateLoader(int id, Bundle args);

    public abstract void startLoader();

    public abstract void stopLoader();

    /** Keeps the filter in fields and arguments; displayMode is a BOOKSHELF_MODE ordinal. */
    public void setFilter(ShePair category, ShePair pkg, int displayMode) {
        this.category = category;
        this.pkg = pkg;
        // displayMode indexes the enum's values, so a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        mode = ToolBarFragment.BOOKSHELF_MODE.values()[displayMode];
        // The arguments are replaced with a fresh bundle so the next onCreateView reads these
        // filters; setArguments throws once the fragment's state has been saved.
        Bundle args = new Bundle();
        args.putParcelable(KEY_CATEGORY, category);
        args.putParcelable(KEY_PACKAGE, pkg);
        setArguments(args);
    }

    protected void setToolBar(ToolBarFragment.BOOKSHELF_MODE mode, ToolBarFragment.TOOLBAR_TYPE type) {
        // The toolbar is built once, with the mode, type, filters and listener given on the first
        // call. Later calls reuse it, ignore mode and type, and only place it in the toolbar
        // layout again.
        if (tbf == null) {
            tbf = ToolBarFragment.newInstance(mode, type, pkg, category);
            tbf.setToolBarAction(this);
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.local_toolbar_layout, tbf, ToolBarFragment.TAG);
        ft.commit();
    }

    protected void startToolBarLoader() {
        // Needs tbf, so setToolBar must have run first.
        tbf.switchTypeLoader();
    }

    protected void restoreScrollPosition() {
        // Both values are zero until scrolling has stopped once, which gives the top of the list.
        coverModeList.setSelectionFromTop(scrollIndex, scrollTop);
    }

    protected MainActivityEx castMainActivityEx() {
        // Returns null for any other host, which is why every caller checks before use.
        return getActivity() instanceof MainActivityEx ? (MainActivityEx) getActivity() : null;
    }

    public void setIsSwipeChange(boolean isSwipe) {
        isSwipeChange = isSwipe;
    }

    public void setIsSeriesSwipeChange(boolean isSwipe) {
        isSeriesSwipeChange = isSwipe;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /** The position kept when scrolling stops is the one restoreScrollPosition returns to. */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Example: if position 5 is first on screen and its top is at -40, the list later returns
        // to position 5 with 40 px scrolled off. An empty list has no child, so the offset is 0.
        if (scrollState == SCROLL_STATE_IDLE) {
            scrollIndex = view.getFirstVisiblePosition();
            View first = view.getChildAt(0);
            scrollTop = first == null ? 0 : first.getTop();
        }
    }

    @Override
    public void switchToMode(ToolBarFragment.BOOKSHELF_MODE mode) {
        this.mode = mode;
        coverModeList.setAdapter(mode == ToolBarFragment.BOOKSHELF_MODE.COVER ? localCoverAdapter : localListAdapter);
    }

    @Override
    public void switchEditMode() {
        // Checks are dropped whichever way the mode turns, so the selection count restarts at
        // zero.
        chkBookids.clear();
        isEditMode = !isEditMode;
        // Entering edit mode uses the toolbar's default switchType; leaving it sets the toolbar
        // type to NONE.
        if (isEditMode) {
            tbf.switchType();
        } else {
            tbf.switchType(ToolBarFragment.TOOLBAR_TYPE.NONE);
        }
        if (castMainActivityEx() != null) {
            castMainActivityEx().switchTitleStatus(isEditMode, "");
        }
        // Both adapters are updated, so the one not on screen is already in the right state after
        // a mode switch.
        localCoverAdapter.setEditable(isEditMode);
        localListAdapter.setEditable(isEditMode);
        localCoverAdapter.notifyDataSetChanged();
        localListAdapter.notifyDataSetChanged();
    }

    /** Turns edit mode on; false when it is on already. */
    @Override
    public boolean enableEditMode() {
        if (isEditMode) return false;
        switchEditMode();
        return true;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    @Override
    public void onCategoryClick(ShePair data) {
        // A new category replaces the old one and reloads at once.
        category = data;
        startLoader();
    }

    @Override
    public void onPkgClick(ShePair userBookPkgData) {
        // A new package replaces the old one and reloads at once.
        pkg = userBookPkgData;
        startLoader();
    }

    @Override
    public void delete() {
    }

    @Override
    public void setCategory() {
    }

    @Override
    public int getChkBookCount() {
        return chkBookids.size();
    }

    @Override
    public void selectedAll(boolean isEnable) {
        if (castMainActivityEx() != null) {
            castMainActivityEx().setSelectAllStatus(isEnable);
        }
    }

    @Override
    public void openBookOrInfo(View rootView, String bookId, AdapterExtraData extraData) {
        // extraData must not be null. The three trailing arguments are passed as empty strings.
        BookShelfLogic.getInstance().openBookOrInfo(bookId, getActivity(), getBookSelfType(), extraData.isMultipleBook, "", "", "");
    }

    @Override
    public void openArticleOrInfo(View rootView, String articleId, int position, AdapterExtraData extraData) {
    }

    @Override
    public void swipeViewDeleteArticle(String articleId, int position) {
    }

    @Override
    public void swipeViewDeleteBook(String bookId) {
    }

    @Override
    public void swipeViewUnSubscriptionBook(String bookId) {
    }

    @Override
    public void swipeViewEditBook(String bookId) {
    }

    /** Opens the series shelf over this list; the subclass then loads the series cursor into seriesAdapter. */
    @Override
    public void showSeriesBook(View rootView, View premiumBadge, View seriesPopupRoot, String isbnId, OnBookAction.COVER_TYPE coverType,
                               PopupWindow.OnDismissListener dismissListener, boolean isMultipleBook, int popupWindowPosition, int listPosition, AdapterExtraData extraData) {
        // Each call creates a new series fragment and overwrites the field. Shelf type and swipe
        // flag are set before the add, so the fragment has them when its view is built.
        seriesFragment = BaseSeriesBsFragment.newInstance(null, mode);
        seriesFragment.setBookSelfType(getBookSelfType());
        seriesFragment.setIsSwipeChange(isSeriesSwipeChange);
        getChildFragmentManager().beginTransaction().add(R.id.main_fram, seriesFragment).commit();
        if (castMainActivityEx() != null) {
            castMainActivityEx().isShowingSeriesFragment = true;
        }
    }

    /** Called by the series fragment once its view exists. */
    public void setSeriesFragmentAdapter() {
        // The series adapter type follows the current display mode, and starts with no cursor.
        seriesAdapter = mode == ToolBarFragment.BOOKSHELF_MODE.COVER
                ? new BookShelfCoverAdapter(getActivity(), null, R.layout.item_bookshelf_cover, getBookSelfType())
                : new BookShelfListAdapter(getActivity(), null, R.layout.item_bookshelf_list, getBookSelfType());
        ((com.cyvoria.eReader.adapter.BaseAdapter) seriesAdapter).setOnAdapterAction(this);
        // Needs the fragment created by showSeriesBook. Cloud shelves get the blue style and every
        // other type gets green.
        seriesFragment.switchShelfMode(mode, seriesAdapter, getBookSelfType() == BookLogic.BookSelfType.Cloud ? BaseSeriesBsFragment.STYLE_BLUE : BaseSeriesBsFragment.STYLE_GREEN);
    }

    public void closeSeriesFragment() {
        if (seriesFragment != null) {
            // The field is cleared after removal, so isDuplicateSeriesClick turns false again. The
            // activity flag is cleared even when no series fragment was open.
            getChildFragmentManager().beginTransaction().remove(seriesFragment).commit();
            seriesFragment = null;
        }
        if (castMainActivityEx() != null) {
            castMainActivityEx().isShowingSeriesFragment = false;
        }
    }

    /** True while the series shelf is open, so a further series tap is not handled again. */
    public boolean isDuplicateSeriesClick() {
        return seriesFragment != null;
    }

    public boolean isSwipeSeriesClick() {
        // False when no series shelf is open, so callers need no null check.
        return seriesFragment != null && seriesFragment.isSwipeDeleteMode();
    }

    public void closeSwipedSeriesListView() {
        // Needs an open series shelf; seriesFragment is dereferenced directly.
        seriesFragment.closeSwipedListView();
    }

    public boolean isSwipeDeleteMode() {
        return swipeOpenStatusSparseBooleanArray.size() > 0;
    }

    public void closeSwipedListView() {
        swipeOpenStatusSparseBooleanArray.clear();
    }

    protected OnFragmentAction onFragmentAction;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement OnFragmentAction fails at attach with a message
            // naming it, rather than later at first use.
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to the old activity.
        onFragmentAction = null;
    }

    /**
     * Shelf type that sets how adapters are built, how books open and which colour the series
     * shelf uses.
     */
    public abstract BookLogic.BookSelfType getBookSelfType();
}
