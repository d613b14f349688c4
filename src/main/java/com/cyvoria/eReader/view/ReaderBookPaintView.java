/*
 * Shows a book's paint entries in a swipeable list, with a header that flips the sort order
 * between chapter and time. A click on the header label or button flips the stored order, updates
 * the label and reports the new order to the ReaderQuickMenuOrderListener, if one is set. The
 * caller then supplies rows with setCursorAdapter and switches to the empty image with
 * setIsNodata. When the adapter is a ReaderBookPaintCursorAdapter, this view becomes its action
 * callback, so a swipe delete closes open rows and refreshes the list 200 ms later.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.ReaderBookPaintCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView.QuickMenuOrder;
import com.cyvoria.eReader.view.ReaderQuickMenuView.ReaderQuickMenuOrderListener;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

public class ReaderBookPaintView extends LinearLayout implements View.OnClickListener, OnAdapterAction
{
    /**
     * Sort order. The one-argument and AttributeSet constructors leave it null: setListOrder then
     * skips the label, and the first click moves to BY_CHAPTER.
     */
    private QuickMenuOrder listOrder;
    private ReaderQuickMenuOrderListener mListener;

    private ImageView order_Btn;
    private TextView order_Txv;
    private String order_by_chapter_Str;
    private String order_by_time_Str;


    // 用來偵測swipeListView是否有展開
    private SparseBooleanArray swipeOpenStatusSparseBooleanArray;

    /**
     * The adapter last passed to setCursorAdapter. The delayed refresh after a swipe delete skips
     * notifying while this is still null.
     */
    private CursorAdapter cursorAdapter;

    private SwipeListView mListV;
    private ImageView noDataBg;

    public ReaderBookPaintView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The order is stored before init so that init's setListOrder call can write the matching
     * header label.
     */
    public ReaderBookPaintView(Context context, QuickMenuOrder listOrder) {
        super(context);
        this.listOrder = listOrder;
        init(context);
    }

    public ReaderBookPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating with attachToRoot true makes the layout's views children of this view, so the
        // lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.view_reader_book_paint_list, this, true);
        order_by_chapter_Str = context.getString(R.string.reader_quick_menu_order_by_chapter);
        order_by_time_Str = context.getString(R.string.reader_quick_menu_order_by_time);
        order_Txv = (TextView) findViewById(R.id.reader_quick_menu_order_Txv);
        order_Btn = (ImageView) findViewById(R.id.reader_quick_menu_order_Btn);
        mListV = (SwipeListView) findViewById(R.id.reader_quick_menu_paint_listView);
        noDataBg = (ImageView) findViewById(R.id.reader_quick_menu_paint_bg);
        setListOrder(listOrder);
        // A cache colour hint of 0 turns off the list's solid-colour scrolling cache.
        mListV.setCacheColorHint(0);
        order_Btn.setOnClickListener(this);
        order_Txv.setOnClickListener(this);

        // 用來偵測swipeListView是否有展開
        swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
        // Tracks which rows are swiped open. When a row opens, each row recorded as open gets
        // closeAnimate, then the new position is recorded; onClosed deletes a position. Example:
        // row 3 is recorded open and row 6 opens, so closeAnimate(3) runs and 6 is stored. The
        // other callbacks only log.
        mListV.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {

                LogUtil.i(SwipeListView.class.getSimpleName(), "onOpened, position : " + position);
                int size = swipeOpenStatusSparseBooleanArray.size();
                for (int i = 0; i < size; i++) {
                    int rowToClose = swipeOpenStatusSparseBooleanArray.keyAt(i);
                    boolean opened = swipeOpenStatusSparseBooleanArray.valueAt(i);
                    LogUtil.i("rowToClose : " + rowToClose + " | opened : " + opened);
                    if (opened) {
                        LogUtil.i(SwipeListView.class.getSimpleName(), "close : " + rowToClose);
                        mListV.closeAnimate(rowToClose);
                    }
                }

                swipeOpenStatusSparseBooleanArray.put(position, true);

            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                LogUtil.i(SwipeListView.class.getSimpleName(), "onClosed, position : " + position);
                swipeOpenStatusSparseBooleanArray.delete(position);
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                LogUtil.i(SwipeListView.class.getSimpleName(), String.format("onStartOpen %d - action %d", position, action));

            }

            @Override
            public void onStartClose(int position, boolean right) {
                LogUtil.i(SwipeListView.class.getSimpleName(), String.format("onStartClose %d", position));
            }

            @Override
            public void onClickFrontView(int position) {
                LogUtil.i(SwipeListView.class.getSimpleName(), String.format("onClickFrontView %d", position));
            }

            @Override
            public void onClickBackView(int position) {
                LogUtil.i(SwipeListView.class.getSimpleName(), String.format("onClickBackView %d", position));
            }

        });
    }

    /**
     * Until a listener is set, order clicks still change the label but are reported nowhere.
     */
    public void setReaderQuickMenuOrderListener(ReaderQuickMenuOrderListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Exactly one of the empty image and the list is visible after any call.
     */
    public void setIsNodata(boolean isNodata){
        if(isNodata){
            noDataBg.setVisibility(View.VISIBLE);
            mListV.setVisibility(View.GONE);
        }else {
            noDataBg.setVisibility(View.GONE);
            mListV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null leaves both the label and the stored order unchanged.
     */
    public void setListOrder(QuickMenuOrder listOrder) {
        if (listOrder == null) {
            return;
        }

        if (listOrder == QuickMenuOrder.BY_CHAPTER) {
            order_Txv.setText(order_by_chapter_Str);
        } else if (listOrder == QuickMenuOrder.BY_TIME) {
            order_Txv.setText(order_by_time_Str);
        }

        this.listOrder = listOrder;
    }

    @Override
    public void onClick(View view) {

        // Every click flips the order, whichever view was pressed; init registers only the header
        // label and button. Any order other than BY_CHAPTER, including null, becomes BY_CHAPTER.
        if (listOrder == QuickMenuOrder.BY_CHAPTER) {
            listOrder = QuickMenuOrder.BY_TIME;
        } else {
            listOrder = QuickMenuOrder.BY_CHAPTER;
        }

        setListOrder(listOrder);

        if (mListener != null) {
            mListener.listOrder(this, listOrder);
        }

    }

    /**
     * The adapter is stored before the callback is registered, so a later swipe delete can refresh
     * it. Other adapter types are shown without the callback.
     */
    public void setCursorAdapter(CursorAdapter cursorAdapter) {

        this.cursorAdapter = cursorAdapter;

        if (cursorAdapter instanceof ReaderBookPaintCursorAdapter) {
            ((ReaderBookPaintCursorAdapter) cursorAdapter).setOnAdapterAction(this);
        }

        /*
         * 更改 Adapter
         */
        mListV.setAdapter(cursorAdapter);
        mListV.setItemsCanFocus(true);
    }


    /**
     * Clears the empty-state drawable's callback so the drawable no longer points back to this
     * view.
     */
    public void release() {
        noDataBg.getDrawable().setCallback(null);
    }

    /**
     * Edit mode is always off. The other OnAdapterAction methods below do nothing or only log,
     * except swipeViewDeleteBook.
     */
    @Override
    public boolean enableEditMode() {
        return false;
    }

    @Override
    public void selectedAll(boolean isEdit) {

    }

    @Override
    public void openBookOrInfo(View view, String bookId, AdapterExtraData adapterExtraData) {

    }

    @Override
    public void openArticleOrInfo(View view, String articleId, int position, AdapterExtraData adapterExtraData) {
        SystemManager.dbgLog("", "openArticleOrInfo");
    }

    @Override
    public void showSeriesBook(View view, View anchorView, View popupView, String coverType, OnBookAction.COVER_TYPE coverButtonType, PopupWindow.OnDismissListener onDismissListener, boolean isSeriesFinish, int icon, int resId, AdapterExtraData adapterExtraData) {

    }

    @Override
    public void swipeViewEditBook(String bookId) {

    }

    /**
     * Closes open rows at once, then posts a refresh on the list that notifies the adapter 200 ms
     * later, if one has been set.
     */
    @Override
    public void swipeViewDeleteBook(String bookId) {

        closeAllSwipedListViewItems(mListV);

        // 延後200ms更新一下畫面
        mListV.postDelayed(new Runnable() {

            @Override
            public void run() {

                LogUtil.i("swipeViewDeleteBook, 延後200ms更新一下畫面");
                if (cursorAdapter != null)
                    cursorAdapter.notifyDataSetChanged();
            }
        }, 200);
    }

    @Override
    public void swipeViewUnSubscriptionBook(String bookId) {

    }

    @Override
    public void swipeViewDeleteArticle(String articleId, int position) {

    }

    /**
     * listview 的展開項目收合掉
     */
    protected void closeAllSwipedListViewItems(SwipeListView listView) {

        // Closes every opened row, then sets the swipe mode back to left-only; a null list skips
        // both steps.
        if (listView != null)
            listView.closeOpenedItems();

        if (listView != null) {
            LogUtil.w(SwipeListView.class.getSimpleName(), "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT");
            listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        }

    }
}
