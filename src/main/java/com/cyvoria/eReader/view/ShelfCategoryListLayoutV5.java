/*
 * A horizontal tab strip backed by a ViewPager of shelf categories, which can also slide out of
 * view as an attached list scrolls. Tab clicks, pager page changes and tab-strip scrolls all go to
 * one ShelfCategoryListListener, and each callback is dropped while no listener is set. Category
 * data is applied on the main thread, with the selected tab picked by type id. old_position keeps
 * the last selected page so onViewPagerPageSelected can report where the selection came from.
 * setListView wires a list's scroll and touch events to showTab, which animates translationY and
 * notifies a ShelfCategoryShowHideListener.
 */
package com.cyvoria.eReader.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CloudTabAdapter;
import com.cyvoria.eReader.adapter.TabPagerAdapter;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.recyclertablayout.RecyclerTabLayout;

import java.util.List;

public class ShelfCategoryListLayoutV5 extends LinearLayout {

    private Context mContext;

    private TabPagerAdapter tabPagerAdapter;
    private ViewPager tabViewPager;
    private RecyclerTabLayout recycleTabView;

    private ShelfCategoryListListener mListener;

    /**
     * Index of the previously selected page, or -1 when no tab is selected. It is updated by
     * onPageSelected and by both setCategoryListData overloads.
     */
    private int old_position = -1;

    private Handler mHandler;

    /**
     * Whether the strip is currently shown. showTab only animates when the requested state differs
     * from this.
     */
    private boolean isShowTab = true;
    /**
     * When true, showTab moves the parent view instead of this layout.
     */
    private boolean hasParentContainer = false;
    /**
     * Y of the last touch-down on the attached list. A value of 0 means there is no reference
     * point yet.
     */
    private int mListViewDownY;
    /**
     * First visible list position, copied from onScroll so the touch handler can tell whether the
     * list is at its top.
     */
    private int firstVisibleItem;

    private ShelfCategoryShowHideListener mShowHideListener;

    public interface ShelfCategoryShowHideListener {
        public void onShelfCategoryShowHide(boolean isShow);
    }

    public interface ShelfCategoryListListener {
        public void onClickTab(String typeId);
        public void onViewPagerPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        public void onViewPagerPageSelected(String typeId, String typeName, int oldPosition);
        public void onViewPagerPageScrollStateChanged(int state);
        public void onTabScrollStateChanged(RecyclerView recyclerView, int newState);
        public void onTabScrolled(RecyclerView recyclerView, int dx, int dy);
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
        public void onScrollStateChanged(AbsListView view, int scrollState);

    }

    public ShelfCategoryListLayoutV5(Context context) {
        super(context);
        init(context);
    }

    public ShelfCategoryListLayoutV5(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShelfCategoryListLayoutV5(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        mHandler = new Handler(Looper.getMainLooper());

        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.shelf_category_list_layout_v5, this, true);
        tabPagerAdapter = new TabPagerAdapter();
        tabViewPager = (ViewPager) findViewById(R.id.recycler_tab_view_pager);
        tabViewPager.setAdapter(tabPagerAdapter);
        recycleTabView = (RecyclerTabLayout) findViewById(R.id.recycler_tab_layout);
        CloudTabAdapter adapter = new CloudTabAdapter(context, tabViewPager);
        // A tab click maps the clicked position to its category's typeId through the pager adapter
        // before it reaches the listener.
        adapter.setListener(position -> {
            String currentTypeId = tabPagerAdapter.getTypeItem(position).typeId;
            if (mListener != null) {
                mListener.onClickTab(currentTypeId);
            }
        });
        recycleTabView.setUpWithAdapter(adapter);

        tabViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mListener != null) {
                    mListener.onViewPagerPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (mListener != null) {
                    // The listener gets the previous position before old_position advances;
                    // swapping these two steps would report the new page as the old one.
                    // old_position only advances while a listener is set.
                    String currentTypeId = tabPagerAdapter.getTypeItem(position).typeId;
                    String currentTypeName = tabPagerAdapter.getTypeItem(position).typeName;
                    mListener.onViewPagerPageSelected(currentTypeId, currentTypeName, old_position);
                    old_position = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mListener != null) {
                    mListener.onViewPagerPageScrollStateChanged(state);
                }
            }
        });

        recycleTabView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (mListener != null) {
                    mListener.onTabScrollStateChanged(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (mListener != null) {
                    mListener.onTabScrolled(recyclerView, dx, dy);
                }
            }
        });
    }

    public void setShelfCategoryShowHideListener(ShelfCategoryShowHideListener listener) {
        mShowHideListener = listener;
    }

    /**
     * Passes the categories to the pager adapter and selects the first tab whose typeId equals
     * selectedTypeId; with typeIds a, b, c and selectedTypeId b, index 1 is selected. If nothing
     * matches or the id is null, the selection is cleared and old_position becomes -1. The work is
     * posted to the main looper, so it runs after this call returns.
     */
    public void setCategoryListData(final List<BookShelfTabItem> categoryList, final String selectedTypeId) {
        if (tabPagerAdapter != null && tabViewPager != null) {
            mHandler.post(() -> {
                tabPagerAdapter.addAll(categoryList);
                tabPagerAdapter.notifyDataSetChanged();
                int selectedPosition = -1;
                int index = 0;
                for (BookShelfTabItem item : categoryList) {
                    if (selectedTypeId != null && selectedTypeId.equals(item.typeId)) {
                        selectedPosition = index;
                        break;
                    }
                    index++;
                }
                old_position = selectedPosition;
                if (selectedPosition >= 0) {
                    recycleTabView.setCurrentItem(selectedPosition, false);
                } else {
                    recycleTabView.clearSelection();
                }
            });
        }
    }

    /**
     * Works like the two-argument overload, but also rebuilds the tab adapter with the given
     * colour and registers the click forwarding on the new adapter. A tab is chosen by
     * containment, not equality: the first item whose typeId occurs inside selectedTypeId wins.
     * With typeIds 7 and 15 and selectedTypeId 15, index 1 is selected.
     */
    public void setCategoryListData(final List<BookShelfTabItem> categoryList, final String selectedTypeId, final int color) {
        if (tabPagerAdapter != null && tabViewPager != null) {
            mHandler.post(() -> {
                tabPagerAdapter.addAll(categoryList);
                tabPagerAdapter.notifyDataSetChanged();
                CloudTabAdapter adapter = new CloudTabAdapter(mContext, tabViewPager, color);
                adapter.setListener(position -> {
                    String currentTypeId = tabPagerAdapter.getTypeItem(position).typeId;
                    if (mListener != null) {
                        mListener.onClickTab(currentTypeId);
                    }
                });
                recycleTabView.setUpWithAdapter(adapter);
                int selectedPosition = -1;
                int index = 0;
                for (BookShelfTabItem item : categoryList) {
                    if (selectedTypeId != null && selectedTypeId.contains(item.typeId)) {
                        selectedPosition = index;
                        break;
                    }
                    index++;
                }
                old_position = selectedPosition;
                if (selectedPosition >= 0) {
                    recycleTabView.setCurrentItem(selectedPosition, false);
                } else {
                    recycleTabView.clearSelection();
                }
            });
        }
    }

    public void setListener(ShelfCategoryListListener lsn) {
        mListener = lsn;
    }

    /**
     * Ties the list's scrolling to the strip: dragging the content up away from the top hides it,
     * while dragging down or being at the top shows it. This replaces any scroll and touch
     * listeners already on the list and forwards scroll events to mListener.
     */
    public void setListView(final ListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops with the first row fully in view, its top at or below the
                // list's top padding, the strip comes back.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if(listView.getFirstVisiblePosition() == 0) {
                        if(listView.getChildAt(0) != null) {
                            if (listView.getChildAt(0).getTop() >= listView.getPaddingTop()) {
                                showTab(true);
                            }
                        }
                    }
                }
                if (mListener != null) {
                    mListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int _firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisibleItem = _firstVisibleItem;
                if (mListener != null) {
                    mListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        // Each move is compared with the Y recorded at touch-down. With a down at 500, a move to
        // 450 while the first visible item is past 0 hides the strip, and a move to 550 shows it.
        // Returning false leaves the event to the list, so it still scrolls.
        listView.setOnTouchListener((v, event) -> {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListViewDownY = (int) event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    mListViewDownY = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (firstVisibleItem > 0 && mListViewDownY > 0 && event.getY() < mListViewDownY) {
                        showTab(false);
                    } else if (mListViewDownY > 0 && event.getY() > mListViewDownY) {
                        showTab(true);
                    } else if(firstVisibleItem == 0) {
                        showTab(true);
                    }
                    // If no reference is held, for example after ACTION_UP reset it to 0, this
                    // move's own Y becomes the reference.
                    if (mListViewDownY == 0) mListViewDownY = (int) event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mListViewDownY = (int) event.getY();
                    break;
            }
            return false;
        });
    }

    public void setHasParentContainer(boolean flag) {
        hasParentContainer = flag;
    }

    /**
     * The show/hide listener is told on every call, even when the state does not change, but the
     * 200 ms animation runs only on a change. Hiding moves from 0 to minus the tab height so the
     * strip slides up out of its slot, and showing runs the reverse.
     */
    public void showTab(boolean isShow) {
        if(mShowHideListener != null) {
            mShowHideListener.onShelfCategoryShowHide(isShow);
        }

        if (isShow && !isShowTab) {
            ObjectAnimator tabAnim = ObjectAnimator.ofFloat(hasParentContainer ? getParent() : this, "translationY",
                    -(int)(getResources().getDimension(R.dimen.recycle_tab_height)), 0.0f);
            tabAnim.setDuration(200).start();
            isShowTab = true;

        } else if (!isShow && isShowTab) {
            ObjectAnimator tabAnim = ObjectAnimator.ofFloat(hasParentContainer ? getParent() : this, "translationY",
                    0.0f, -(int)(getResources().getDimension(R.dimen.recycle_tab_height)));
            tabAnim.setDuration(200).start();
            isShowTab = false;
        }
    }

    /**
     * Returns the last selected page index, or -1 when none is selected.
     */
    public int getTabListOldPosition() {
        return old_position;
    }

    /**
     * Selects the tab and turns the pager to it, so a new page reaches onViewPagerPageSelected.
     * Nothing happens until an adapter is set; a negative position clears the selection.
     */
    public void setTabListPosition(int position) {
        if (recycleTabView != null && recycleTabView.getAdapter() != null) {
            if (position >= 0) {
                recycleTabView.setCurrentItem(position, false);
            } else {
                recycleTabView.clearSelection();
            }
        }
    }

    /**
     * Also resets old_position, so the next onViewPagerPageSelected reports -1 as the previous
     * position.
     */
    public void clearSelection() {
        old_position = -1;
        if (recycleTabView != null) {
            recycleTabView.clearSelection();
        }
    }

    /**
     * Returns the pager adapter's items, or null when there is no adapter.
     */
    public List<BookShelfTabItem> getItems() {
        if (tabPagerAdapter != null) {
            return tabPagerAdapter.getItems();
        }
        return null;
    }
}
