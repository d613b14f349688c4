/*
 * A bookmark list panel for the reader's quick menu: a SwipeListView of bookmarks fed by a
 * CursorAdapter, a toggle that switches the sort label between by-chapter and by-time, and an
 * image shown instead of the list when there is no data. Tapping the order label or button flips
 * listOrder, updates the label and reports the new order to a ReaderQuickMenuOrderListener; this
 * view never sorts rows itself. Swipe callbacks track open rows in a SparseBooleanArray so opening
 * one row collapses the others. As the adapter's OnAdapterAction, it reacts only to bookmark
 * deletion, by closing open rows and refreshing the list.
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
import com.cyvoria.eReader.adapter.ReaderBookMarkCursorAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView.QuickMenuOrder;
import com.cyvoria.eReader.view.ReaderQuickMenuView.ReaderQuickMenuOrderListener;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

public class ReaderBookMarkView extends LinearLayout
implements View.OnClickListener,OnAdapterAction{
	// ========================================
    // layouts
    // ========================================
    private TextView order_Txv;
    private ImageView order_Btn,noDataBg;
    private SwipeListView mListV;
    private CursorAdapter cursorAdapter;

    
    // ========================================
    // variables and others
    // ========================================
    private QuickMenuOrder listOrder;
    /**
     * Receives the new order on each toggle; when null, toggling only changes the label.
     */
    private ReaderQuickMenuOrderListener mListener;
    private String order_by_chapter_Str,order_by_time_Str;

    /************************************
     * SwipeList view open status
     ************************************/
	private SparseBooleanArray swipeOpenStatusSparseBooleanArray;
    
    
    // ========================================
    // constructors
    // ========================================
	public ReaderBookMarkView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * listOrder is set before init, so init keeps it instead of defaulting to BY_CHAPTER.
	 */
	public ReaderBookMarkView(Context context,QuickMenuOrder order) {
		super(context);
		listOrder = order;
		init(context);
	}

	public ReaderBookMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
	
	private void init(Context context){
		LayoutInflater.from(context).inflate(R.layout.view_reader_book_mark_list, this, true);
        // The one-argument and XML constructors reach here with listOrder null, so they start in
        // chapter order.
        if(listOrder == null ) listOrder = QuickMenuOrder.BY_CHAPTER;
		order_by_chapter_Str = context.getString(R.string.reader_quick_menu_order_by_chapter);
		order_by_time_Str =  context.getString(R.string.reader_quick_menu_order_by_time);
		
		order_Txv = (TextView)findViewById(R.id.reader_quick_menu_order_Txv);
		order_Btn = (ImageView)findViewById(R.id.reader_quick_menu_order_Btn);
		mListV = (SwipeListView) findViewById(R.id.reader_quick_menu_mark_listView);
		noDataBg = (ImageView)findViewById(R.id.reader_quick_menu_mark_bg);
		
		// Must follow loading the strings and order_Txv, since setListOrder writes one of those
		// strings into that label.
		setListOrder(listOrder);
		mListV.setCacheColorHint(0);
		
		order_Btn.setOnClickListener(this);
		order_Txv.setOnClickListener(this);

		// swipe action
		this.swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
		this.mListV.setSwipeListViewListener(new BaseSwipeListViewListener() {
			// SwipeListView listener events ===========================================
			@Override
			public void onOpened(int position, boolean toRight) {
				LogUtil.i("SwipeListView", "onOpened, position : " + position);

				// Requests a close animation for every row still recorded open; those rows leave
				// the map when their own onClosed fires, not here.
				for(int index = 0, size=swipeOpenStatusSparseBooleanArray.size(); index < size; index++){
					int rowToClose = swipeOpenStatusSparseBooleanArray.keyAt(index);
					boolean opened = swipeOpenStatusSparseBooleanArray.valueAt(index);
					LogUtil.i("rowToClose : " + rowToClose + " | opened : " + opened);
					if(opened){
						LogUtil.i("SwipeListView", "close : " + rowToClose);
						mListV.closeAnimate(rowToClose);
					}
				}
				
				// Marked after the loop so the new row is not among those closed, unless it was
				// already recorded open.
				swipeOpenStatusSparseBooleanArray.put(position,true);
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				LogUtil.i("SwipeListView", "onClosed, position : " + position);

				swipeOpenStatusSparseBooleanArray.delete(position);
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
				LogUtil.i("SwipeListView", String.format("onClickFrontView %d", position));
			}

			@Override
			public void onClickBackView(int position) {
				LogUtil.i("SwipeListView", String.format("onClickBackView %d", position));
			}

		});
	}

	/**
	 * 設定自己要的listener
	 * @param listener
	 */
	public void setReaderQuickMenuOrderListener(ReaderQuickMenuOrderListener listener){
		mListener = listener;
	}
	
	/**
	 * 設定依章節或依時間排序
	 * @param order_mode
	 */
	public void setListOrder(QuickMenuOrder order_mode){
		// A null order leaves both label and listOrder unchanged; an order other than the two
		// named ones is stored but leaves the label text as it was.
		if(order_mode == null ) return;
		if( order_mode == QuickMenuOrder.BY_CHAPTER ){
			order_Txv.setText(order_by_chapter_Str);
		}else if( order_mode == QuickMenuOrder.BY_TIME ){
			order_Txv.setText(order_by_time_Str);
		}
		listOrder = order_mode;
	}
	
	/**
	 * 設定畫面是否要顯示沒資料的圖片
	 * @param isNoData
	 */
	public void setIsNodata(boolean isNoData){
		
		if(isNoData){
			noDataBg.setVisibility(VISIBLE);
			mListV.setVisibility(GONE);
		}else{
			noDataBg.setVisibility(GONE);
			mListV.setVisibility(VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Any order other than BY_CHAPTER, including BY_TIME, flips to BY_CHAPTER.
		if( listOrder == QuickMenuOrder.BY_CHAPTER ) listOrder = QuickMenuOrder.BY_TIME;
		else listOrder = QuickMenuOrder.BY_CHAPTER;
		
    	setListOrder(listOrder);
    	if(mListener != null){
    		// The listener is called after the label already shows the new order, and receives
    		// this view as the source.
    		mListener.listOrder(this, listOrder);
    	}
	}

	public void setCursorAdapter(CursorAdapter cursorAdapter){
		this.cursorAdapter = cursorAdapter;
		// Only a ReaderBookMarkCursorAdapter gets this view as its action callback; other adapters
		// show rows but never reach swipeViewDeleteBook here.
		if(cursorAdapter instanceof ReaderBookMarkCursorAdapter){
			((ReaderBookMarkCursorAdapter) cursorAdapter).setOnAdapterAction(this);
		}
		mListV.setAdapter(cursorAdapter);
		// Allows focusable views inside each row to receive focus.
		mListV.setItemsCanFocus(true);
	}
	
	// 做清理
	public void release(){
		// Detaches the no-data drawable from its view so it keeps no reference back; the image
		// must have a drawable when this is called.
		noDataBg.getDrawable().setCallback(null);
	}
	 
    // ********************************
	/* OnAdapterAction method */
	 // ********************************
    
    @Override
	public void selectedAll(boolean isAll) {
	}

	@Override
	public void swipeViewEditBook(String bookID) {
	}

	@Override
	public void swipeViewDeleteBook(String bookID) {
		// Open rows are closed and the swipe mode is reset to left before the refresh is
		// scheduled.
		closeAllSwipedListViewItems(mListV);
		// The refresh runs 200 ms later through the list's message queue; if no adapter is set by
		// then, nothing is refreshed.
		mListV.postDelayed(new Runnable() {
			@Override
			public void run() {
				LogUtil.i("swipeViewDeleteBook, 延後200ms更新一下畫面");
				if(cursorAdapter != null){
					cursorAdapter.notifyDataSetChanged();
				}
			}
		}, 200);
	}

	@Override
	public void swipeViewUnSubscriptionBook(String bookID) {
	}

	@Override
	public void swipeViewDeleteArticle(String siteID,int BookState){
	}

	@Override
	public void openBookOrInfo(View view, String locBookId, AdapterExtraData extData) {
	}

	@Override
	public void openArticleOrInfo(View view, String siteID,int BookState, AdapterExtraData extData) {
		SystemManager.dbgLog("", "openArticleOrInfo");
	}
	
	@Override
    public boolean enableEditMode() {
        // Reports to the adapter that this list has no edit mode.
        return false;
    }
	
    /**
     * closeAllSwipedListViewItems, 把所有已經打開的選單收起來, 並將滑動模式設為向左
     * @param mListV
     */
    protected void closeAllSwipedListViewItems(SwipeListView mListV) {
		// Both steps are skipped when the list is null.
		if(mListV!=null){
			mListV.closeOpenedItems();
		}
		if(mListV!=null){
	        // set the mode of swipe to left
            String msg = "setSwipeMode : SwipeListView.SWIPE_MODE_LEFT";
            LogUtil.w("SwipeListView", msg);
            mListV.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		}
    }

	@Override
	public void showSeriesBook(View relativeLayout, View parentv, View cover,
			String collection_id, OnBookAction.COVER_TYPE book_series_type, PopupWindow.OnDismissListener dismissListern,
			boolean isRecord, int bookState, int dp10, AdapterExtraData extData) {
	}
}
