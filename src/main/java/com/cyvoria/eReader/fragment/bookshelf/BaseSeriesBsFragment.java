/*
 * Shows one book series inside a parent bookshelf fragment, either as a swipeable list or as a
 * cover list, drawn over a backdrop bitmap passed in through the arguments. The fragment reads the
 * bitmap and mode from its arguments, then asks a parent BaseLocalFragment to supply an adapter.
 * switchShelfMode swaps the inner layout and moves Otto registration to the new adapter, and in
 * list mode it wires the swipe callbacks. A sparse array of open rows, the edit flag and the
 * scroll state together decide whether rows may be swiped and how the activity's side menu may be
 * dragged. Scroll positions are saved per mode when scrolling stops, and touching outside the list
 * asks the parent to close this fragment.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.BookShelfCoverAdapter;
import com.cyvoria.eReader.adapter.BookShelfListAdapter;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ToolBarFragment.BOOKSHELF_MODE;
import com.cyvoria.eReader.util.LogUtil;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

/**
 * 系列書櫃基礎Fragment。
 * 指的是 清單Mode或封面Mode。
 *
 */
public class BaseSeriesBsFragment extends BaseFragment implements OnScrollListener {
    private static final String TAG = BaseSeriesBsFragment.class.getSimpleName();

    /**
     * 封面Mode使用本機封面樣式
     */
    public static final int STYLE_GREEN = 0;
    /**
     * 封面Mode使用一般封面樣式
     */
    public static final int STYLE_BLUE = 1;

    protected View series;// 系列書櫃
    protected SwipeListView seriesListView;
    protected ListView seriesCoverView;

    private CursorAdapter seriesAdapter;// 系列書櫃的cursorAdatpter

    private BOOKSHELF_MODE mode;// 系列書櫃裡，清單或封面的Mode
    private boolean isEditMode = false;// 系列書櫃裡，是否為編輯Mode

    /**
     * When false, onChangeSwipeMode returns SWIPE_MODE_NONE, so no list row can be swiped open; it
     * is changed only through setIsSwipeChange.
     */
    private boolean isSwipeChange = true;

    // swipe功能使用，列表滾動時，swipe功能要停用
    private boolean isScrolling = false;
    /**
     * Set when a fling starts and cleared on the next idle or touch-scroll state.
     */
    boolean isFlinged = false;
    /**
     * List positions of rows that are swiped open. onOpened stores true and onClosed deletes the
     * key, so every stored value is true and the size counts the open rows. It is created in
     * onCreateView, so the swipe callbacks and isSwipeDeleteMode need the view to exist.
     */
    private SparseBooleanArray swipeOpenStatusSparseBooleanArray;

    /**
     * Backdrop bitmap taken from the arguments in onAttach, shown in ivCached and recycled in
     * onDestroyView.
     */
    protected Bitmap cached;
    protected ImageView ivCached;

    protected static final String KEY_CACHED_BMP = "cached_bmp";

    protected static final String KEY_SHELF_MODE = "shelf_mode";

    protected FrameLayout shelfLayout;

    protected View rootView;

    private BookSelfType bookSelfType = BookSelfType.Cloud;

    /**
     * First visible position and the top offset of its first child, kept separately for list mode
     * and cover mode and written by saveScrollPosition.
     */
    protected int listModeOriginFistItemPosition = 0;
    protected int listModeScrollFromTopOffset = 0;
    protected int coverModeOriginFistItemPosition = 0;
    protected int coverModeScrollFromTopOffset = 0;

    /**
     * Packs the backdrop bitmap and the shelf mode into the arguments, so onAttach and
     * onCreateView can read them back, including when the framework re-creates the fragment.
     */
    public static BaseSeriesBsFragment newInstance(Bitmap cached, BOOKSHELF_MODE mode) {
        BaseSeriesBsFragment f = new BaseSeriesBsFragment();
        Bundle b = new Bundle();
        b.putParcelable(KEY_CACHED_BMP, cached);
        b.putSerializable(KEY_SHELF_MODE, mode);
        f.setArguments(b);
        return f;
    }

    public void setIsSwipeChange(boolean isSwipe) {
        this.isSwipeChange = isSwipe;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_series_bookshelf, container, false);
        // Touches that no child view consumes reach this listener and ask the parent to close this
        // fragment. Returning true consumes each such touch, and an exception from the parent is
        // printed rather than thrown.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    BaseLocalFragment f = castParentFragment();
                    if (null != f) {
                        f.closeSeriesFragment();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // findViews needs cached, which is already read because onAttach runs before onCreateView.
        findViews();

        mode = (BOOKSHELF_MODE) getArguments().getSerializable(KEY_SHELF_MODE);

        // Only a parent that is a BaseLocalFragment supplies the adapter; with any other parent,
        // or none, no adapter is set here.
        BaseLocalFragment f = castParentFragment();
        if (null != f) {
            f.setSeriesFragmentAdapter();
        }

        swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        cached = getArguments().getParcelable(KEY_CACHED_BMP);
    }

    private void findViews() {
        ivCached = (ImageView) rootView.findViewById(R.id.iv_cached);
        ivCached.setImageBitmap(cached);

        shelfLayout = (FrameLayout) rootView.findViewById(R.id.shelf_fram);
    }

    /**
     * @param mode
     *            設定模式。
     */
    public void switchShelfMode(final BOOKSHELF_MODE mode, CursorAdapter seriesAdapter, int style) {

    	// A replaced adapter is unregistered from Otto here, and the adapter kept here is
    	// unregistered in onPause.
		if(this.seriesAdapter != null && this.seriesAdapter != seriesAdapter) {
			if(this.seriesAdapter instanceof BookShelfListAdapter) {
				((BookShelfListAdapter) this.seriesAdapter).unRegisterOtto();
			}
			if(this.seriesAdapter instanceof BookShelfCoverAdapter) {
				((BookShelfCoverAdapter) this.seriesAdapter).unRegisterOtto();
			}
		}
    	// The adapter kept here is the one onPause unregisters later. A null adapter is kept as it
    	// is and registers nothing.
    	this.seriesAdapter = seriesAdapter;
		if(seriesAdapter != null) {
			if(seriesAdapter instanceof BookShelfListAdapter) {
				LogUtil.d(TAG, "BookShelfListAdapter registerOtto");
				((BookShelfListAdapter)seriesAdapter).registerOtto();
			}
			if(seriesAdapter instanceof BookShelfCoverAdapter) {
				LogUtil.d(TAG, "BookShelfListAdapter registerOtto");
				((BookShelfCoverAdapter) seriesAdapter).registerOtto();
			}
		}

        // The previous mode's layout is removed before the new one is inflated, so the frame holds
        // one series view at a time.
        shelfLayout.removeAllViews();

        this.mode = mode;

        // Cover mode uses the local layout for STYLE_GREEN and the general layout for any other
        // style value. It gets no scroll listener and no swipe listener.
        if (BOOKSHELF_MODE.COVER == this.mode) {
            if (style == STYLE_GREEN) {
                series = LayoutInflater.from(getActivity()).inflate(R.layout.local_cover_series_book,
                        null);
            } else {
                series = LayoutInflater.from(getActivity()).inflate(R.layout.cover_series_book,
                        null);
            }
            seriesCoverView = (ListView) series.findViewById(R.id.series_lv);
            seriesCoverView.setAdapter(seriesAdapter);
        }
        else {
            series = LayoutInflater.from(getActivity()).inflate(R.layout.list_series_book, null);

            seriesListView = (SwipeListView) series.findViewById(R.id.series_lv);

            // Only the list view gets this fragment's scroll callbacks, so onScrollStateChanged
            // always finds seriesListView set.
            seriesListView.setOnScrollListener(this);

            seriesListView.setSwipeListViewListener(new BaseSwipeListViewListener() {

                @Override
                public void onOpened(int position, boolean toRight) {
                    LogUtil.i("SwipeListView", "onOpened, position : " + position);

                    // Each row recorded as open is closed first, so opening one row closes the
                    // others. Then the new position is recorded and the side-menu drag mode is
                    // updated.
                    int size = swipeOpenStatusSparseBooleanArray.size();
                    for (int i = 0; i < size; i++) {
                        int rowToClose = swipeOpenStatusSparseBooleanArray.keyAt(i);
                        boolean opened = swipeOpenStatusSparseBooleanArray.valueAt(i);

                        LogUtil.i("rowToClose : " + rowToClose + " | opened : " + opened);

                        if (opened) {
                            LogUtil.i("SwipeListView", "close : " + rowToClose);
                            seriesListView.closeAnimate(rowToClose);
                        }
                    }

                    swipeOpenStatusSparseBooleanArray.put(position, true);

                    checkIfSideMenuSlideAble();
                }

                @Override
                public void onClosed(int position, boolean fromRight) {
                    LogUtil.i("SwipeListView", "onClosed, position : " + position);

                    swipeOpenStatusSparseBooleanArray.delete(position);

                    checkIfSideMenuSlideAble();

                    // In edit mode the closed row's checkbox is shown again, but only if the row
                    // is on screen, because getClickedView returns null otherwise.
                    if (isEditMode) {
                        View view = getClickedView(seriesListView, position);
                        if (view != null) {
                            CheckBox chk = (CheckBox) view.findViewById(R.id.item_chk);

                            if (chk != null) {
                                chk.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onListChanged() {
                }

                @Override
                public void onMove(int position, float x) {

                }

                @Override
                public void onStartOpen(int position, int action, boolean right) {
                    LogUtil.i("SwipeListView", String.format("onStartOpen %d - action %d", position, action));
                }

                @Override
                public void onStartClose(int position, boolean right) {
                    LogUtil.i("SwipeListView", String.format("onStartClose %d", position));
                }

                @Override
                public void onClickFrontView(int position) {
                    super.onClickFrontView(position);
                    LogUtil.i("SwipeListView", String.format("onClickFrontView %d", position));

                }

                @Override
                public void onClickBackView(int position) {

                    LogUtil.i("SwipeListView", String.format("onClickBackView %d", position));
                }

                // SwipeListView asks this for each row; the answer depends only on isSwipeChange,
                // not on the position.
                @Override
                public int onChangeSwipeMode(int position) {
                    return checkChangeSwipeMode(position);
                }
            });

            // In list mode a non-null adapter is cast to BookShelfListAdapter without a check, so
            // this mode requires that adapter type.
            if (seriesAdapter != null) {
                ((BookShelfListAdapter)seriesAdapter).setSwipeListView(seriesListView);
            }

            seriesListView.setAdapter(seriesAdapter);
        }

        // The arrow is hidden in both modes, so every inflated series layout must contain
        // series_arrow.
        View v = series.findViewById(R.id.series_arrow);
        v.setVisibility(View.GONE);

        shelfLayout.addView(series);
    }

    private int checkChangeSwipeMode(int position) {

        int swipeMode = isSwipeChange ? SwipeListView.SWIPE_MODE_LEFT : SwipeListView.SWIPE_MODE_NONE;
        return swipeMode;
    }

    /**
     * True while at least one row is recorded open, because the array holds only open rows.
     */
    public boolean isSwipeDeleteMode() {
        int size = swipeOpenStatusSparseBooleanArray.size();

        return size > 0;
    }

    public void closeSwipedListView() {
        closeAllSwipedListViewItems(seriesListView);
    }

    /**
     * Returns null when there is no parent fragment or the parent is not a BaseLocalFragment, so
     * callers check for null.
     */
    protected BaseLocalFragment castParentFragment() {
        BaseLocalFragment f = null;
        Fragment tf = getParentFragment();
        if (tf instanceof BaseLocalFragment) {
            f = (BaseLocalFragment) tf;
        }
        return f;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bitmap from the arguments is recycled and dropped here, so the image view is cleared
        // right after to stop it drawing a recycled bitmap.
        if (cached != null && !cached.isRecycled()) {
            cached.recycle();
        }
        cached = null;

        if (ivCached != null) {
            ivCached.setImageBitmap(null);
        }
    }

    /**
     * Maps an adapter position to an on-screen child by subtracting the first visible position.
     * For example, with first visible 10, position 12 gives child 2, while position 8 gives -2 and
     * returns null with a warning.
     */
    protected View getClickedView(SwipeListView swipeListView, int position) {
        // 被按到的互動項目
        View clickedView = null;

        int currentPosition = swipeListView.getFirstVisiblePosition();
        int childPosition = position - currentPosition;
        int childCount = swipeListView.getChildCount();
        if ((childPosition >= 0) && (childPosition < childCount)) {
            clickedView = swipeListView.getChildAt(childPosition);
        } else {
            Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
        }
        return clickedView;
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        // Rows are closed first because closeAllSwipedListViewItems resets the swipe mode to left.
        // The check that follows then turns swiping off again in edit mode.
        closeAllSwipedListViewItems(seriesListView);
        checkSwipeListViewSwipeAble(seriesListView);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A fling only marks isFlinged. Idle saves the scroll position and turns swipe back on. A
        // touch scroll closes open rows and turns swipe off until the list stops.
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            isFlinged = true;
            LogUtil.w("onScrollStateChanged", "SCROLL_STATE_FLING");

        } else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            saveScrollPosition();
            if (isFlinged) {
                isFlinged = false;
            }
            LogUtil.w("onScrollStateChanged", "SCROLL_STATE_IDLE");
            isScrolling = false;

            // swipe功能啟動
            seriesListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
            // SWIPE_MODE_LEFT was set just above, so this call leaves swiping on outside edit mode
            // and turns it off in edit mode.
            checkSwipeListViewSwipeAble(seriesListView);

        } else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            closeAllSwipedListViewItems(seriesListView); // 關閉滾動前的SWIPE物件

            isFlinged = false;
            LogUtil.w("onScrollStateChanged", "SCROLL_STATE_TOUCH_SCROLL");

            // swipe功能停用
            LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_NONE");
            // This is set after the rows are closed, because closeAllSwipedListViewItems ends by
            // switching the swipe mode to left.
            seriesListView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
            isScrolling = true;

        } else {
            LogUtil.w("onScrollStateChanged", "???");
        }
    }

    /**
     * 檢查是否SWIPE狀態，如果是則側邊選單只可從邊邊拉出
     */
    protected void checkIfSideMenuSlideAble() {
        int size = swipeOpenStatusSparseBooleanArray.size();
        boolean anyListOpened = false;

        // All stored values are true, so the flag ends true whenever any row is recorded and stays
        // false for an empty array.
        for (int i = 0; i < size; i++) {
            LogUtil.i("sparseArray position : " + i + " | opened : " + swipeOpenStatusSparseBooleanArray.valueAt(i));

            anyListOpened = swipeOpenStatusSparseBooleanArray.valueAt(i);
        }

        // Only a MainActivityEx host has the sliding menu; with any other activity, or none,
        // nothing changes.
        if (getActivity() instanceof MainActivityEx) {
            if (anyListOpened) {
                LogUtil.i("SwipeListView", "設定側邊選單只可從邊邊拉出");

                // 0: 只可從邊邊拉出
                ((MainActivityEx) getActivity()).getSlidingMenu().setTouchModeAbove(0);
            } else {
                LogUtil.i("SwipeListView", "開啟側邊選單可全螢幕拉出");

                // 1: 可全螢幕拉出
                ((MainActivityEx) getActivity()).getSlidingMenu().setTouchModeAbove(1);
            }
        }
    }

    /**
     * A null list view, as in cover mode or before any list-mode switch, is ignored in both
     * branches.
     */
    protected void checkSwipeListViewSwipeAble(SwipeListView swipeListView) {
        if (isEditMode) {
            if (swipeListView != null) {
                LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_NONE");
                swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
            }
        } else {
            if (swipeListView != null) {
                LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
                swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
            }
        }
    }

    public void setBookSelfType(BookSelfType bookSelfType) {
        this.bookSelfType = bookSelfType;
    }

    public void closeAllSeriesSwipedListViewItems() {
        closeAllSwipedListViewItems(seriesListView);
    }

    /**
     * 關閉所有已SWIPE OPEN的items。
     *
     */
    protected void closeAllSwipedListViewItems(SwipeListView swipeListView) {
        // The list view is null in cover mode or before list mode is first shown. After closing,
        // the mode is reset to left even in edit mode, so callers that care call
        // checkSwipeListViewSwipeAble afterwards.
        if (swipeListView != null) {
            swipeListView.closeOpenedItems();
        }

        if (swipeListView != null) {
            LogUtil.w("SwipeListView", "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
            swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        }
    }

    /**
     * Records the first visible position and the top of its first child. For example, position 5
     * scrolled 40 pixels past the top gives 5 and -40, and no child gives offset 0. mode must be
     * set and the current mode's view must exist, or this throws.
     */
    public void saveScrollPosition() {
        LogUtil.i(TAG, "saveScrollPosition, BOOKSHELF_MODE : " + mode.toString());
        if (mode == BOOKSHELF_MODE.LIST) {
            View v = seriesListView.getChildAt(0);
            listModeScrollFromTopOffset = (v == null) ? 0 : v.getTop();
            listModeOriginFistItemPosition = seriesListView.getFirstVisiblePosition();
            LogUtil.i(TAG, "listModeOriginFistItemPosition : " + listModeOriginFistItemPosition);
            LogUtil.i(TAG, "listModeScrollFromTopOffset : " + listModeScrollFromTopOffset);
        } else if (mode == BOOKSHELF_MODE.COVER) {
            // Cover mode reads seriesCoverView, so the cover offsets come from the cover view.
            View v = seriesCoverView.getChildAt(0);
            coverModeScrollFromTopOffset = (v == null) ? 0 : v.getTop();
            coverModeOriginFistItemPosition = seriesCoverView.getFirstVisiblePosition();
            LogUtil.i(TAG, "coverModeOriginFistItemPosition : " + coverModeOriginFistItemPosition);
            LogUtil.i(TAG, "coverModeScrollFromTopOffset : " + coverModeScrollFromTopOffset);
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
		// Only the adapter held now is unregistered; switchShelfMode registers whichever adapter
		// it receives on its next call.
		if(seriesAdapter != null) {
			if(seriesAdapter instanceof BookShelfListAdapter) {
				LogUtil.d(TAG, "BookShelfListAdapter unRegisterOtto");
				((BookShelfListAdapter)seriesAdapter).unRegisterOtto();
			}
			if(seriesAdapter instanceof BookShelfCoverAdapter) {
				LogUtil.d(TAG, "BookShelfCoverAdapter unRegisterOtto");
				((BookShelfCoverAdapter) seriesAdapter).unRegisterOtto();
			}
		}
    }
}
