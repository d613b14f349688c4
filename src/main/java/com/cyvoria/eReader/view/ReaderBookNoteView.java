/*
 * Shows a book's notes in a swipeable list, with a header that flips the sort order between
 * chapter and time and a row of filter buttons. Each header or filter click becomes a call on the
 * ReaderQuickMenuOrderListener: the filter buttons send either a fixed colour string or a
 * notes-only request. The caller then supplies rows by passing a CursorAdapter to
 * setCursorAdapter, and switches between the list and the empty image with setIsNoData. For the
 * two supported adapter types, this view becomes the adapter's action callback, so a swipe delete
 * closes open rows and refreshes the list a little later. setNoteToCut reuses the same layout for
 * clips by hiding the filter row, the count and the clip title.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.ReaderBookDrawLineCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookMemoCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView.QuickMenuOrder;
import com.cyvoria.eReader.view.ReaderQuickMenuView.ReaderQuickMenuOrderListener;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

public class ReaderBookNoteView extends LinearLayout implements View.OnClickListener, OnAdapterAction
{

    /**
     * Current sort order. setListOrder ignores null, so a null value from the constructor leaves
     * the header text as inflated, and the first toggle then moves to BY_CHAPTER.
     */
    private QuickMenuOrder listOrder;
    private ReaderQuickMenuOrderListener mListener;

    private ImageView order_Btn;
    private TextView order_Txv;
    /**
     * Both label texts are read once in init, so setListOrder only swaps text and does no resource
     * lookup on each click.
     */
    private String order_by_chapter_Str;
    private String order_by_time_Str;


    // 用來偵測swipeListView是否有展開
    private SparseBooleanArray swipeOpenStatusSparseBooleanArray;

    /**
     * The adapter last passed to setCursorAdapter. The delayed refresh after a swipe delete
     * notifies it, and that refresh is skipped while this is still null.
     */
    private CursorAdapter cursorAdapter;

    private SwipeListView mListV;

    private ImageView noDataBg;
    private LinearLayout layoutTitleClip;
    private TextView noteCount;

    private LinearLayout llNoteFilter;
    /**
     * The six filter buttons work as a single-choice group: onClick enables all of them and then
     * disables only the pressed one, so the disabled button marks the current filter.
     */
    private Button mBtnFilterAll;
    private Button mBtnFilterR;
    private Button mBtnFilterY;
    private Button mBtnFilterB;
    private Button mBtnFilterG;
    private Button mBtnFilterNote;


    private TextView noteTxt;
    private ImageView noteImg;
    /**
     * The listener is stored before init runs, because init performs a click on the all-filter
     * button and that click calls the listener straight away.
     */
    public ReaderBookNoteView(Context context, QuickMenuOrder listOrder, ReaderQuickMenuOrderListener mListener) {
        super(context);
        this.listOrder = listOrder;
        setReaderQuickMenuOrderListener(mListener);
        init(context);
    }

    /**
     * Exactly one of the empty-state image and the list is visible after any call.
     */
    public void setIsNoData(boolean noData){
        if(noData){
            noDataBg.setVisibility(View.VISIBLE);
            mListV.setVisibility(View.GONE);
        }else {
            noDataBg.setVisibility(View.GONE);
            mListV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to the clip list: hides the filter row, the count and the clip title, swaps the
     * header icon and text, and picks the empty-state image by whether SystemManager reports a pad
     * device.
     */
    public void setNoteToCut() {
        llNoteFilter.setVisibility(View.GONE);
        noteCount.setVisibility(View.GONE);
        layoutTitleClip.setVisibility(View.GONE);
        noteImg.setImageResource(R.drawable.tittle_clip);
        noteTxt.setText(getContext().getResources().getString(R.string.reader_quick_menu_book_cut));
        if(SystemManager.getInstance().isPad()){
            noDataBg.setImageResource(R.drawable.no_note_pad);
        }else {
            noDataBg.setImageResource(R.drawable.no_note_phone);
        }
    }

    private void init(Context context) {
        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // so the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_reader_book_note_list, this, true);
        order_by_chapter_Str = context.getString(R.string.reader_quick_menu_order_by_chapter);
        order_by_time_Str = context.getString(R.string.reader_quick_menu_order_by_time);
        order_Txv = (TextView) findViewById(R.id.reader_quick_menu_order_Txv);
        order_Btn = (ImageView) findViewById(R.id.reader_quick_menu_order_Btn);
        layoutTitleClip = (LinearLayout) findViewById(R.id.ll_title_clip);
        mListV = (SwipeListView) findViewById(R.id.reader_quick_menu_note_listView);
        noDataBg = (ImageView) findViewById(R.id.reader_quick_menu_note_bg);
        noteImg = (ImageView) findViewById(R.id.reader_quick_menu_book_note_img);
        noteTxt = (TextView) findViewById(R.id.reader_quick_menu_book_note_txt);
        noteCount = (TextView) findViewById(R.id.tv_note_count);

        llNoteFilter = (LinearLayout) findViewById(R.id.note_filter_layout);
        mBtnFilterAll = (Button) findViewById(R.id.btn_note_all);
        mBtnFilterR = (Button) findViewById(R.id.btn_note_r);
        mBtnFilterY = (Button) findViewById(R.id.btn_note_y);
        mBtnFilterB = (Button) findViewById(R.id.btn_note_b);
        mBtnFilterG = (Button) findViewById(R.id.btn_note_g);
        mBtnFilterNote = (Button) findViewById(R.id.btn_filter_note);

        mBtnFilterAll.setOnClickListener(this);
        mBtnFilterR.setOnClickListener(this);
        mBtnFilterY.setOnClickListener(this);
        mBtnFilterB.setOnClickListener(this);
        mBtnFilterG.setOnClickListener(this);
        mBtnFilterNote.setOnClickListener(this);

        // Writes the label for the order given to the constructor; a null order leaves the
        // inflated label unchanged.
        setListOrder(listOrder);
        order_Btn.setOnClickListener(this);
        order_Txv.setOnClickListener(this);

        // Starts with the all-filter selected: its button ends up disabled and the listener
        // receives an empty string as the colour.
        onClick(mBtnFilterAll);

        // A cache colour hint of 0 turns off the list's solid-colour scrolling cache, so the
        // background behind the list shows while scrolling.
        mListV.setCacheColorHint(0);

        // 用來偵測swipeListView是否有展開
        swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
        // Tracks which rows are swiped open. When a row opens, every row recorded as open is
        // animated closed, then the new position is recorded; onClosed removes a position.
        // Example: row 2 is recorded open and the user opens row 5, so closeAnimate(2) runs and 5
        // is stored. The other callbacks only log.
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

    public void setReaderQuickMenuOrderListener(ReaderQuickMenuOrderListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Null is ignored and leaves both the label and the stored order unchanged.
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

        // Sort toggle: any order other than BY_CHAPTER, including null, becomes BY_CHAPTER. The
        // new order is shown first and then reported to the listener, if one is set.
        if (view == order_Txv || view == order_Btn) {
            if (listOrder == QuickMenuOrder.BY_CHAPTER) {
                listOrder = QuickMenuOrder.BY_TIME;
            } else {
                listOrder = QuickMenuOrder.BY_CHAPTER;
            }

            setListOrder(listOrder);

            if (mListener != null) {
                mListener.listOrder(this, listOrder);
            }
        } else {
            // Any other clicked view is treated as a filter button. All six are enabled first, so
            // only the branch taken below disables one of them.
            mBtnFilterAll.setEnabled(true);
            mBtnFilterR.setEnabled(true);
            mBtnFilterY.setEnabled(true);
            mBtnFilterB.setEnabled(true);
            mBtnFilterG.setEnabled(true);
            mBtnFilterNote.setEnabled(true);
            if (view== mBtnFilterAll){
                mBtnFilterAll.setEnabled(false);
                // Each colour button passes its own fixed rgba string and the all button passes an
                // empty string. The note button calls onSelectedNote instead.
                mListener.onSelectedColor("");
            }else if (view== mBtnFilterR){
                mBtnFilterR.setEnabled(false);
                mListener.onSelectedColor("rgba(255,121,249,0.3)");
            }else if (view== mBtnFilterY){
                mBtnFilterY.setEnabled(false);
                mListener.onSelectedColor("rgba(255,222,0,0.3)");
            }else if (view== mBtnFilterB){
                mBtnFilterB.setEnabled(false);
                mListener.onSelectedColor("rgba(82,209,246,0.3)");
            }else if (view== mBtnFilterG){
                mBtnFilterG.setEnabled(false);
                mListener.onSelectedColor("rgba(199,237,108,0.3)");
            }else if (view== mBtnFilterNote){
                mBtnFilterNote.setEnabled(false);
                mListener.onSelectedNote();
            }
        }
    }

    /**
     * Registers this view as the action callback only for the draw-line and memo adapters, so
     * their swipe delete reaches swipeViewDeleteBook. Any other adapter is still shown but gets no
     * callback. setItemsCanFocus(true) lets focusable widgets inside rows take focus.
     */
    public void setCursorAdapter(CursorAdapter cursorAdapter) {

        if (cursorAdapter instanceof ReaderBookDrawLineCursorAdapter) {
            ((ReaderBookDrawLineCursorAdapter) cursorAdapter).setOnAdapterAction(this);
        } else if (cursorAdapter instanceof ReaderBookMemoCursorAdapter) {
            ((ReaderBookMemoCursorAdapter) cursorAdapter).setOnAdapterAction(this);
        }

        this.cursorAdapter = cursorAdapter;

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
     * Edit mode is always off for this list. Apart from swipeViewDeleteBook, the OnAdapterAction
     * methods below do nothing or only log.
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
     * Closes the open rows at once, then posts a refresh on the list that runs 200 ms later and
     * notifies the adapter, if one has been set.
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

    /**
     * Shows the count inside a fixed phrase, for example 3 becomes "共3筆".
     */
    public void setNoteCount(int is) {
        noteCount.setText("共"+is+"筆");
    }
}
