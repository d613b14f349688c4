/*
 * Extends a WebView for paged e-book reading, and adds two jobs: text selection with a highlight
 * menu, and horizontal page swiping. tsjiSelectionChanged hands selection strings (range, text,
 * JSON bounds) to a Handler, so the work runs in posting order on the thread that built the view.
 * That work converts the bounds to view pixels, shows a HighLightQuickAction menu and places two
 * draggable handle images in a DragLayer. Dragging a handle sends new start or end points back
 * through SelectionListener. eventsActive counts the updates still pending, and selection
 * callbacks are ignored until it falls to zero. onTouchEvent keeps a swipe offset totalX between
 * limits set by setPage, then snaps and animates scrollX to the chosen page.
 */
package com.cyvoria.eReader.viewer.epub;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.blahti.drag.DragController;
import com.blahti.drag.DragLayer;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.blahti.drag.MyAbsoluteLayout;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.actionbar.HighLightQuickAction;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own long-click listener, menu dismiss listener and drag listener for the selection
 * handles.
 */
public class EPubWebView extends WebView implements View.OnLongClickListener, HighLightQuickAction.OnDismissListener, DragListener {
	private static final String LOGTAG = EPubWebView.class.getSimpleName();
	private Context mContext;
	boolean onClickListener = false;
	/**
	 * Coordinates passed to these methods are CSS-style units: view pixels divided by the current
	 * WebView scale.
	 */
	public interface SelectionListener { //Event on chosen 
		void onLongTouch();
		void startTouch(float ev_x, float ev_y);
		void startMove(float ev_x, float ev_y);
		void endMove(float ev_x, float ev_y);
		
		void clearSelection();
		/**
		 * episub is false for throttled updates while a handle moves and true for the final update
		 * when the drag ends.
		 */
		void setStartPos(float x, float y, boolean episub);
		void setEndPos(float x, float y, boolean episub);
		
		/**
		 * Takes an rgba color string, as sent by the menu's color items.
		 */
		void setHighLightSelection(String color);
		void setHighLightedNote(String content);
		void setHighLightNote();
		void flipCarets();
		
		void SearchKeyword(String SelectionText);
		void TranslationKeyword(String SelectionText);
		
		void removeHighlight(boolean delete);
		void removeHighlightDB(String overLapContent);
		void changeHighLightColor(String color);
		void changeHighLightColorDB(String overLapContent, String color);
	}
	
	/**
	 * pageIsTop and pageIsEnd fire when a deliberate swipe ends at the left or right limit;
	 * nowPage reports a 1-based current page.
	 */
	public interface WebViewScrollListener {
		public void pageIsTop();
		public void pageIsEnd();
		public void nowPage(int totalPage, int currentPage);
	}
	
	public boolean getOnClickListener(){
		return onClickListener;
	}
	
	SelectionListener mSelectionListener;
	EpubGestureFilter.GestureListener mGestureListener;
	private WebViewScrollListener mScrollListener;
	private Handler mViewHandler;

	/**
	 * Zero means the scale has not been read yet; currentScale() fills it on first use and keeps
	 * it from then on.
	 */
	protected float mCurrentScale = 0; //紀錄上次的縮放等級
	private HighLightQuickAction mContextMenu;
	
	protected boolean inSelectionMode = false;
	private String selectionText;

	EpubGestureFilter gesture;
	
	Handler mHandler;
	/**
	 * Message code for a selection change on startSelectionModeHandler; code 0 on the same handler
	 * starts selection mode.
	 */
	private static final int h_tsjiSelectionChanged = 1;	
	
    private DragLayer mSelectionDragLayer;
    private ImageView mStartSelectionHandle;
	private final int SELECTION_START_HANDLE = 0;
	private final int SELECTION_END_HANDLE = 1;
	private ImageView mEndSelectionHandle;
	private DragController mDragController;
	/**
	 * Handle rectangle in view pixels, set from the last selection change; the start handler shows
	 * the drag layer only when it is non-null.
	 */
	private Rect mSelectionBounds = null;
	/**
	 * Holds the tag of the handle touched last (0 start, 1 end), or -1 after selection mode ends.
	 */
	private int mLastTouchedSelectionHandle = -1;
	/**
	 * Counts position updates sent by saveSelectionStart/End that have not yet come back as a
	 * selection change; each change decrements it.
	 */
	private int eventsActive = 0;
	KeyEvent mShiftPressEvent;
	EpubJSClient jsClient;
	
	protected Region lastSelectedRegion = null;
	protected String selectedRange = "";
	protected String selectedText = "";
	/**
	 * Identifies an existing highlight; the menu hands it to the *DB and setHighLightedNote calls.
	 */
	protected String overLapContent;
	
	public void setCurrentPage(int pageNum) {
		mCurrentpage = pageNum;
	}
	
	protected int contentWidth = 0;
	/**
	 * 1-based page number; it also multiplies contentWidth to size the drag layer.
	 */
	private int mCurrentpage = 1;
	
	// 取得是否有顯示畫線選單，如果有，不能翻頁。
 	boolean isHighLightMode = false;
 	
	public boolean getHighLightMode(){
		return false;
	}
	
	/**
	 * 0-based page index, -1 until setPage or setScrollToPage runs.
	 */
	private int currentPageIndex = -1;
	private float downX = 0;
	/**
	 * X where the current gesture went down, kept for the total-distance test on release, while
	 * downX moves with each MOVE.
	 */
	private float startDownX = 0;
	private int scrollByX = 0;
	private int maxLeft = 0;
	private int maxRight = 0;
	private int mTotalPage = 0;	
	/**
	 * Swipe offset in pixels, kept between maxLeft and maxRight while dragging and snapped to a
	 * page multiple on release.
	 */
	private int totalX = 0;
	/**
	 * Time the visible selection layer was closed; swipes are blocked for 500 ms after it.
	 */
	private long closeHighLightModeTime = 0;
	private int mPointerId;
	private boolean canScroll = true;
	private boolean animationStart = false;
	/**
	 * Per-page pixel correction computed in setPage and subtracted from the view width to get the
	 * page stride.
	 */
	private int padding = 0;
	
	/**
	 * The gesture filter is built only when mGestureListener is already set, so the
	 * listener-taking constructors assign it before calling init. The constructors taking an
	 * AttributeSet leave it null, so they build no filter.
	 */
	private void init(Context context) {
		mContext = context;
		mViewHandler = new Handler();
		Log.d(LOGTAG, "init..." + getSettings().getUserAgentString());
		
		setOnLongClickListener(this);
		if (mGestureListener != null) {
			gesture = new EpubGestureFilter((Activity)context);
			gesture.setControlView(this, mGestureListener);
		}
		createSelectionLayer(context);
		Region newRegion = new Region();
		newRegion.setEmpty();
		lastSelectedRegion = newRegion;
	}
	
	public EPubWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public EPubWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);

	}
	
	/**
	 * Turns off custom paging, so onTouchEvent passes every event straight to the WebView.
	 */
	public EPubWebView(Context context, EpubGestureFilter.GestureListener gestureListener, 
						SelectionListener selectionListener) {
		super(context);
		
		mGestureListener = gestureListener;
		mSelectionListener = selectionListener;
		mViewHandler = new Handler();
		canScroll = false;
		init(context);
	}
	
	public EPubWebView(Context context, EpubGestureFilter.GestureListener gestureListener, 
							SelectionListener selectionListener, 
							WebViewScrollListener scrollListener) {
		super(context);
		
		mGestureListener = gestureListener;
		mSelectionListener = selectionListener;
		mScrollListener = scrollListener;
		mViewHandler = new Handler();
		
		canScroll = true;
		init(context);
	}
	
	/*
	 * 顯示選單
	 */
	private void showContextMenu(Rect displayRect, int rel, final String isShowSelection){
		Log.d(LOGTAG, "showContextMenu overLapContent: "+overLapContent+",isRelSelection:"+rel);
		if(mContextMenu != null&&mContextMenu.isShowing()){
			mContextMenu.dismiss();
			mContextMenu = null;
		}
		mContextMenu = new HighLightQuickAction(getContext(), 0);
		mContextMenu.setOnDismissListener(this);
		mContextMenu.setOutsideTouchable(false);
		mContextMenu.addHighLightActionItem(rel == -1);
		
		mContextMenu.setOnActionItemClickListener(new HighLightQuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(HighLightQuickAction source, int pos, int actionId) {
				// Items by position: 0 opens the color row, 1 removes, 2 adds a note, 3 to 6 pick
				// a color, 7 searches and 8 translates the selected text.
				switch (pos) {
	            case 0:
	               	mContextMenu.addHighLightColorActionItem();
	                break;              
	            case 1:
	        		if(isShowSelection.equals("false"))
	        			mSelectionListener.removeHighlightDB(overLapContent);
	        		else
	        			mSelectionListener.removeHighlight(false);						
					endSelectionMode();	                	
	            	break;
	            case 2:
					BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE,
							BookLogManager.MyDocSubType.DRAWLINE_TOOL_NOTE, false);
	        		// rel -1 edits the note of an existing highlight; every other value takes the
	        		// same new-highlight note path.
	        		if (rel == -1)
	        			mSelectionListener.setHighLightedNote(overLapContent);
	        		else if ((rel == 0) || (rel == -2))
	        			mSelectionListener.setHighLightNote();
	        		else
	        			mSelectionListener.setHighLightNote();						
					endSelectionMode();	                                	
	                break;
	            case 3:
					BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, 
							BookLogManager.MyDocSubType.DRAWLINE_TOOL_COLOR, true);
	                // For a stored highlight the break leaves the switch at once, so the last
	                // color is not saved and selection mode stays open.
	                if(isShowSelection.equals("false")){
	                	mSelectionListener.changeHighLightColorDB(overLapContent, "rgba(82,209,246,0.3)");
	                	break;
	                }else{
	                	// rel -1 recolors the current highlight; any other value creates a
	                	// highlight with this color.
	                	if (rel == -1)
	                		mSelectionListener.changeHighLightColor("rgba(82,209,246,0.3)");
	                	else if ((rel == 0) || (rel == -2))
	                		mSelectionListener.setHighLightSelection("rgba(82,209,246,0.3)");
	                	else
	                		mSelectionListener.setHighLightSelection("rgba(82,209,246,0.3)");	                	
	                }
					UserPreferencesManager.getInstance().saveHighLightLastColor("rgba(82,209,246,0.3)");
					endSelectionMode();	                	
	            	break;
	            case 4:
					BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, 
							BookLogManager.MyDocSubType.DRAWLINE_TOOL_COLOR, true);
	                if(isShowSelection.equals("false")){
	                	mSelectionListener.changeHighLightColorDB(overLapContent, "rgba(255,222,0,0.3)");
	                	break;
	                }else{
	                	if (rel == -1)
	                		mSelectionListener.changeHighLightColor("rgba(255,222,0,0.3)");
	                	else if ((rel == 0) || (rel == -2))
	                		mSelectionListener.setHighLightSelection("rgba(255,222,0,0.3)");
	                	else
	                		mSelectionListener.setHighLightSelection("rgba(255,222,0,0.3)");	                	
	                }
					UserPreferencesManager.getInstance().saveHighLightLastColor("rgba(255,222,0,0.3)");
					endSelectionMode();	                	
	            	break;
	            case 5:
					BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, 
							BookLogManager.MyDocSubType.DRAWLINE_TOOL_COLOR, true);
	                if(isShowSelection.equals("false")){
	                	mSelectionListener.changeHighLightColorDB(overLapContent, "rgba(255,121,249,0.3)");
	                	break;
	                }else{
	                	if (rel == -1)
	                		mSelectionListener.changeHighLightColor("rgba(255,121,249,0.3)");
	                	else if ((rel == 0) || (rel == -2))
	                		mSelectionListener.setHighLightSelection("rgba(255,121,249,0.3)");
	                	else
	                		mSelectionListener.setHighLightSelection("rgba(255,121,249,0.3)");	                	
	                }
					UserPreferencesManager.getInstance().saveHighLightLastColor("rgba(255,121,249,0.3)");
					endSelectionMode();	                	
	            	break;
	            case 6:
					BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE,
							BookLogManager.MyDocSubType.DRAWLINE_TOOL_COLOR, true);
	                if(isShowSelection.equals("false")){
	                	mSelectionListener.changeHighLightColorDB(overLapContent, "rgba(199,237,108,0.3)");
	                	break;
	                }else{
	                	if (rel == -1)
	                		mSelectionListener.changeHighLightColor("rgba(199,237,108,0.3)");
	                	else if ((rel == 0) || (rel == -2))
	                		mSelectionListener.setHighLightSelection("rgba(199,237,108,0.3)");
	                	else
	                		mSelectionListener.setHighLightSelection("rgba(199,237,108,0.3)");	                	
	                }
					UserPreferencesManager.getInstance().saveHighLightLastColor("rgba(199,237,108,0.3)");
					endSelectionMode();	                	
	            	break;
	            case 7:
					Log.d(LOGTAG, "HightLight_search selectionText..." + selectionText);
					if (mSelectionListener != null) 
						mSelectionListener.SearchKeyword(selectionText);						
	            	break;	
	            case 8:
					Log.d(LOGTAG, "HightLight_Translation..." + selectionText);
					if (mSelectionListener != null) 
						mSelectionListener.TranslationKeyword(selectionText);						
	            	break;	
	            }					
				
			}
		});
		mContextMenu.show(this,displayRect);
	}
	
	/* 
	 * 拖動選單
	 */
	private boolean dragging;
	/**
	 * The handle view is both the drag source and the drag info. The method always returns true,
	 * so the touch listener consumes the DOWN event.
	 */
	private boolean startDrag(View v) {
		Object dragInfo = v;
		mDragController.startDrag(v, mSelectionDragLayer, dragInfo, DragController.DRAG_ACTION_MOVE);
		return true;
	}	
	/**
	 * Resets the pending-update count, so throttled updates during this drag can be sent.
	 */
	public void onDragStart(DragSource source, Object info, int dragAction) {
		dragging = true;
		eventsActive = 0;
	}
	
	long startTime = 0;
	/**
	 * Minimum milliseconds between position updates sent while a handle moves.
	 */
	long threshold = 500;
	/**
	 * Sends at most one update per 500 ms, and only when no earlier update is still pending. For
	 * the start handle, its width is added so the point sits at its right edge. Example: x=400,
	 * scrollX=0, width 40 gives 440. Both handles add 30 to y to point below the handle image.
	 */
	public void onDragMove(int x, int y) {
		long endTime = System.currentTimeMillis();
		if((endTime-startTime)>threshold){
			LogUtil.d(LOGTAG, "onDragMove, > threshold");
			if(eventsActive == 0){ 
				boolean touchedStart = mLastTouchedSelectionHandle == SELECTION_START_HANDLE;
				boolean touchedEnd = mLastTouchedSelectionHandle == SELECTION_END_HANDLE;
	
				if(touchedStart)
					saveSelectionStart(x-getScrollX()+mStartSelectionHandle.getWidth(), y-getScrollY()+30, false);
				else if(touchedEnd)
					saveSelectionEnd(x-getScrollX(), y-getScrollY()+30, false);				
			}
			// The timer restarts once the threshold passes, even when a pending update blocked
			// sending.
			startTime = System.currentTimeMillis();	
		}
	}
	/**
	 * The event point is converted and passed to startMove/endMove. The saved point instead comes
	 * from the handle's final layout position, with the same width and 30-pixel offsets as
	 * onDragMove.
	 */
	public void onDragEnd(float evx, float evy) {					
		dragging = false;
		boolean touchedStart = mLastTouchedSelectionHandle == SELECTION_START_HANDLE;		
		boolean touchedEnd = mLastTouchedSelectionHandle == SELECTION_END_HANDLE;
		
		float ev_x = getDensityIndependentValue(evx, mContext) / getDensityIndependentValue(currentScale(), mContext);
		float ev_y = getDensityIndependentValue(evy, mContext) / getDensityIndependentValue(currentScale(), mContext);
		
		if(touchedStart){
			MyAbsoluteLayout.LayoutParams dragLayerParams = (MyAbsoluteLayout.LayoutParams)mStartSelectionHandle.getLayoutParams();
			float l = dragLayerParams.x - getScrollX()+mStartSelectionHandle.getWidth();
			float t = dragLayerParams.y - getScrollY();
			mSelectionListener.startMove(ev_x, ev_y);
			saveSelectionStart(l, t+30, true);			
		}
		else if(touchedEnd){
			MyAbsoluteLayout.LayoutParams dragLayerParams = (MyAbsoluteLayout.LayoutParams)mEndSelectionHandle.getLayoutParams();
			float r = dragLayerParams.x - getScrollX();
			float b = dragLayerParams.y - getScrollY();
			mSelectionListener.endMove(ev_x, ev_y);
			saveSelectionEnd(r, b+30, true);		
		}		
	}
	/**
	 * View pixels become CSS units. The density factors cancel, so the result is x divided by the
	 * scale: densityDpi 320 and scale 1.5 turn x=300 into 150/0.75=200. Points at zero or below
	 * are dropped and do not count as pending.
	 */
	public void saveSelectionEnd(float x, float y, boolean isbetween){
        Context ctx = getContext();
		float scale = getDensityIndependentValue(currentScale(), ctx);
        float ev_x = getDensityIndependentValue(x, ctx) / scale;
        float ev_y = getDensityIndependentValue(y, ctx) / scale;
        
        // If the stuff't not on the screen ignore it
        if( ev_x > 0 && ev_y > 0 ) {
    		eventsActive++;
            mSelectionListener.setEndPos( ev_x, ev_y, isbetween);
        }
	}
	public void saveSelectionStart(float x, float y, boolean isbetween){
        Context ctx = getContext();
		float scale = getDensityIndependentValue(currentScale(), ctx);
        float ev_x = getDensityIndependentValue(x, ctx) / scale;
        float ev_y = getDensityIndependentValue(y, ctx) / scale;
        
        // If the stuff't not on the screen ignore it
        if( ev_x > 0 && ev_y > 0 ) {
    		eventsActive++;
            mSelectionListener.setStartPos( ev_x, ev_y, isbetween);
        }
	}	
	/**
	 * The drag controller reports to this view and drops onto the selection layer itself. Tags 0
	 * and 1 let the shared touch listener record which handle was grabbed. The layer starts GONE
	 * and is attached only by the start handler.
	 */
	protected void createSelectionLayer(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		mSelectionDragLayer = (DragLayer)inflater.inflate(R.layout.selection_drag_layer, null);
		mDragController = new DragController(context);
		mDragController.setDragListener(this);
		mDragController.addDropTarget(mSelectionDragLayer);
		mSelectionDragLayer.setDragController(mDragController);
		mStartSelectionHandle = (ImageView)mSelectionDragLayer.findViewById(R.id.startHandle);
		mStartSelectionHandle.setTag(SELECTION_START_HANDLE);
		mEndSelectionHandle = (ImageView)mSelectionDragLayer.findViewById(R.id.endHandle);
		mEndSelectionHandle.setTag(SELECTION_END_HANDLE);
		mSelectionDragLayer.setVisibility(View.GONE);
		
	    View.OnTouchListener handleTouchListener = new View.OnTouchListener() {

	        public boolean onTouch(View v, MotionEvent event) {
	        	
	        	boolean handledHere = false;
	            final int action = event.getAction();
	            // Only ACTION_DOWN starts a drag; other actions return false and are not consumed
	            // here.
	            if (action == MotionEvent.ACTION_DOWN) {
	                handledHere = startDrag(v);
	                mLastTouchedSelectionHandle = (Integer)v.getTag();
	            }
	            return handledHere;
	        }
	    };	    
	    mStartSelectionHandle.setOnTouchListener(handleTouchListener);
	    mEndSelectionHandle.setOnTouchListener(handleTouchListener);	    
	}

	/**
	 * Routes starting and selection changes through one handler, so they run in the order they
	 * were posted.
	 */
	private void sendActivityMessage(int messageID, int arg1, int arg2, Object obj) {
		Message message = startSelectionModeHandler.obtainMessage();
		message.what = messageID;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = obj;
		startSelectionModeHandler.sendMessage(message);
	}
	private Handler startSelectionModeHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case 0:
				// Re-attach the selection layer and make it visible again
				if(mSelectionBounds != null) {
					if(mSelectionDragLayer != null) 
						removeView(mSelectionDragLayer);
					addView(mSelectionDragLayer);
					
					// Height is the content height converted to pixels. Width covers contentWidth
					// for every page up to the current one, so handles can sit on any of them.
					int i_height =(int)Math.ceil(getDensityDependentValue(getContentHeight(), mContext));
					ViewGroup.LayoutParams dragLayerParams = mSelectionDragLayer.getLayoutParams();
					dragLayerParams.height = i_height;
					dragLayerParams.width = contentWidth * mCurrentpage;
					Log.d(LOGTAG, "startSelectionModeHandler ContentHeight:"+getContentHeight()+",width:"+dragLayerParams.width);
					mSelectionDragLayer.setLayoutParams(dragLayerParams);
					
					Log.d("",  "start.mSelectionDragLayer :" + mSelectionDragLayer.getVisibility());
					
					// Visibility is set 50 ms later, after the new layout parameters are applied.
					postDelayed(new Runnable(){
						@Override
						public void run() {
							mSelectionDragLayer.setVisibility(View.VISIBLE);
						}
					}, 50);
				}
				break;
			// Unpacks the seven strings in the order tsjiSelectionChanged packed them.
			case h_tsjiSelectionChanged:
				String[] args = (String[]) message.obj;
				h_tsjiSelectionChanged(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
				// Set after the call. If the call ended selection, the queued end message runs
				// later and sets this back to false.
				isHighLightMode = true;
				Log.d("",  "changed.mSelectionDragLayer :" + mSelectionDragLayer.getVisibility());
			break;			
			}
		}
	};
	
	
	public void startSelectionMode() {
		sendActivityMessage(0, 0, 0, null);
	}
	
	/**
	 * Drag counters reset at once; the view and menu teardown runs later on
	 * endSelectionModeHandler.
	 */
	public void endSelectionMode() {
		dragging = false;
		eventsActive = 0;
		endSelectionModeHandler.sendEmptyMessage(0);
	}
	private Handler endSelectionModeHandler = new Handler() {
        public void handleMessage(Message message) {
        	// The close time is taken only when the layer was on screen, so the 500 ms swipe block
        	// follows a real close.
        	if(mSelectionDragLayer.isShown()){
        		closeHighLightModeTime = System.currentTimeMillis();
        	}
        	removeView(mSelectionDragLayer);        	
        	isHighLightMode = false;
        	// The menu is dismissed only while this view is attached to a parent; exceptions from
        	// dismiss are swallowed.
        	if(getParent()!=null)
        		if(mContextMenu != null) {
        			try {
        			mContextMenu.dismiss();
		    		mContextMenu = null;
        			}catch(Exception e){}        		
        	}
        	mSelectionBounds = null;
        	mLastTouchedSelectionHandle = -1;
        	mSelectionListener.clearSelection();
        	// Left INVISIBLE so the next start can reattach it and show it after its 50 ms delay.
        	mSelectionDragLayer.setVisibility(View.INVISIBLE);
			Log.d("",  "end.mSelectionDragLayer " + mSelectionDragLayer.getVisibility());
        }
	};
	
	/**
	 * The start handle is centered on the left edge and sits above the top. The end handle is
	 * centered on the right edge below the bottom. Negative positions clamp to 0. Example: left
	 * 100 with a 40-wide image gives x=80; top 50 with a 60-high image gives -10, clamped to 0.
	 */
	private Handler drawSelectionHandlesHandler = new Handler() {
        public void handleMessage(Message message) {
        	MyAbsoluteLayout.LayoutParams params = (MyAbsoluteLayout.LayoutParams)mStartSelectionHandle.getLayoutParams();
        	if(mSelectionBounds != null) {
        		
    			params.x = mSelectionBounds.left - mStartSelectionHandle.getDrawable().getIntrinsicWidth()/2;
    			params.y = mSelectionBounds.top - mStartSelectionHandle.getDrawable().getIntrinsicHeight();

    			params.x = (params.x < 0) ? 0 : params.x;
    			params.y = (params.y < 0) ? 0 : params.y;
    				
    	        mStartSelectionHandle.setLayoutParams(params);
    	        
        		params = (MyAbsoluteLayout.LayoutParams)mEndSelectionHandle.getLayoutParams();
    			params.x = mSelectionBounds.right - mEndSelectionHandle.getDrawable().getIntrinsicWidth()/2;
    			params.y = mSelectionBounds.bottom;
    			
    			params.x = (params.x < 0) ? 0 : params.x;
    			params.y = (params.y < 0) ? 0 : params.y;
    	        
    	        mEndSelectionHandle.setLayoutParams(params);
        	}
        }
	};
	
	private void drawSelectionHandles() {
		drawSelectionHandlesHandler.sendEmptyMessage(0);
		
	}
	
	/**
	 * True when the layer is attached; when detached, true only while a menu object still exists.
	 */
	public boolean isInSelectionMode() {
		boolean iSelectionDragLayer = true;		
		if(mSelectionDragLayer.getParent() == null) {
			iSelectionDragLayer = (mContextMenu != null);
		} else {
			iSelectionDragLayer = (mSelectionDragLayer.getParent() != null);
		}
		
		return iSelectionDragLayer;
	}
	
	public void onDismiss() {
	}
	
	/**
	 * Multiplies by densityDpi/160. At 480 dpi, 10 becomes 30.
	 */
	public float getDensityDependentValue( float val, Context ctx ) {
		Display display = ((WindowManager)ctx.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
	  return metrics.densityDpi/160f * val;
	}
	
	/**
	 * Divides by densityDpi/160, the inverse of getDensityDependentValue.
	 */
	public float getDensityIndependentValue( float val, Context ctx ) {
		Display display = ((WindowManager)ctx.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
	  return val / (metrics.densityDpi/160f);
	}

	/**
	 * Tells the listener first, then marks the gesture as scrolling; returning true marks the long
	 * click as handled.
	 */
	public boolean onLongClick(View v) {
		Log.d(LOGTAG, "onLongClick");
		mSelectionListener.onLongTouch();
		mScrolling = true;
		return true;
	}
	
	private boolean mScrolling = false;
	private float mScrollDiffY = 0;
	private float mLastTouchY = 0;
	private float mScrollDiffX = 0;
	private float mLastTouchX = 0;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float ev_x = getDensityIndependentValue(ev.getX(), mContext) / getDensityIndependentValue(currentScale(), mContext);
		float ev_y = getDensityIndependentValue(ev.getY(), mContext) / getDensityIndependentValue(currentScale(), mContext);
		
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d(LOGTAG, "onTouchEvent..." + ev_x + ",yPoint:" + ev_y);
			mLastTouchX = ev_x;
			mLastTouchY = ev_y;			
			mSelectionListener.startTouch(ev_x, ev_y);
			// A tap while highlighting tears down selection and skips paging for this event.
			if(isHighLightMode){
				endSelectionMode();
				return super.onTouchEvent(ev);
			}
		} else if(MotionEvent.ACTION_UP == ev.getAction()) {
			Log.d(LOGTAG, "onTouchEvent...ACTION_UP mScrolling:" + mScrolling);
		    mScrollDiffX = 0;			
		    mScrollDiffY = 0;
		    mScrolling = false;
		} else if(MotionEvent.ACTION_MOVE == ev.getAction()) {
			
			 mScrollDiffX += ev_x-mLastTouchX;
			 mScrollDiffY += ev_y-mLastTouchY;
			 mLastTouchX = ev_x;
			 mLastTouchY = ev_y;
			 
			 // Cumulative movement over 10 units on either axis marks the gesture as scrolling.
			 if(Math.abs(mScrollDiffX) > 10
					 || Math.abs(mScrollDiffY) > 10)
			 mScrolling = true;
		} else if(MotionEvent.ACTION_CANCEL == ev.getAction()) {
			releaseVelocityTracker();
		}
		
		if(!canScroll) {
			return super.onTouchEvent(ev);
		} else {
			// While highlighting, or within 500 ms of closing, the view is held at the current
			// page.
			if (isHighLightMode||(System.currentTimeMillis() - closeHighLightModeTime < 500)) {  //或取消畫線後的0.5秒內不能滑頁
				scrollTo(getViewWidth() * currentPageIndex, 0);
				return super.onTouchEvent(ev);
			}
			
			acquireVelocityTracker(ev);
			
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 紀錄目前動作發生的位置 x 軸值
					downX = ev.getX(0);
					startDownX = downX;
					mPointerId = ev.getPointerId(0);
					break;
					
				// scrollByX = downX - x, positive when the finger moves left. totalX is clamped to
				// its limits, and the step shrinks to match. Example: maxLeft 0, totalX 30, finger
				// moves right 50, so scrollByX is -50 and totalX -20. The clamp then sets
				// scrollByX = 0-(-20+50) = -30 and totalX 0.
				case MotionEvent.ACTION_MOVE:
					final float x = ev.getX(0);
					scrollByX = (int)(downX - x);
					
					if(x > downX) {
						// 將頁面數移至第1頁
						if(totalX==maxLeft)
							scrollByX = 0;
						
						if(totalX>maxLeft)
							totalX=totalX+scrollByX;
	
						if(totalX<maxLeft) {
							scrollByX = maxLeft - (totalX-scrollByX);
							totalX = maxLeft;
						}
					}
					
					// Mirrors the left clamp against maxRight for leftward finger movement.
					if(x < downX) {
						// 將頁面數移至第n頁
						if(totalX==maxRight)
							scrollByX = 0;
							
						if(totalX<maxRight)
							totalX=totalX+scrollByX;
						
						if(totalX>maxRight) {
							scrollByX = maxRight - (totalX-scrollByX);
							totalX = maxRight;
						}
					}
					scrollBy(scrollByX, 0);
					downX = x;
					break;
					
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// Velocity is in pixels per second, capped at 800.
					mVelocityTracker.computeCurrentVelocity(1000,800);
					final float velocityX=mVelocityTracker.getXVelocity(mPointerId);
					
					final int width = getViewWidth();

					float xD = ev.getX(0) - startDownX;
					float xDistance = Math.abs(xD);
					
					// A swipe counts as deliberate past a fifth of the stride (200 px at width
					// 1000) or at 600 px/s. Only then are the edge callbacks fired.
					if ((xDistance > width/5)||((velocityX>=600)||(velocityX<=-600))){
						if(totalX==maxLeft){
							// 滑到最左側觸發畫面
							if (mScrollListener!=null)
								mScrollListener.pageIsTop();
						}else if(totalX==maxRight){
							// 滑到最後觸發畫面
							if (mScrollListener!=null)
								mScrollListener.pageIsEnd();
							currentPageIndex = mTotalPage-1;
						}
					}
						
					// A fast rightward fling floors to the earlier page. A fast leftward fling
					// goes to the next page, capped at the last. Otherwise the offset rounds to
					// the nearest page. Example at width 1000 and totalX 2300: 2, 3 and 2.
					int toPage;
					if (velocityX>=600) {
						toPage = (int)Math.floor(totalX / (width * 1.0f));
					}else if (velocityX<=-600){
						toPage = (int)Math.floor(totalX / (width * 1.0f)) + 1;
						if (mTotalPage > 0 && toPage > mTotalPage - 1)
							toPage = mTotalPage - 1;
					}else{
						toPage = Math.round(totalX / (width * 1.0f));
					}
					
					// Only a changed page updates the 1-based number, capped at mTotalPage, and
					// calls nowPage.
					if(currentPageIndex!=toPage){
						currentPageIndex=toPage;
						int cp = currentPageIndex +1;
						
						if (cp > mTotalPage){
							mCurrentpage = mTotalPage;
						}else{
							mCurrentpage = cp;
						}
						
						if(mScrollListener!=null){
							mScrollListener.nowPage(mTotalPage, mCurrentpage);
						}
					}
					
					// totalX snaps to the page offset so the next drag starts aligned.
					totalX = currentPageIndex * width;
					
				    // Captured as a final value because currentPageIndex can change before the
				    // posted runnable runs.
				    final int page = currentPageIndex;
				    
				    // Animates the scrollX property from its current value to the page offset over
				    // 200 ms; animationStart stays true while it runs.
				    mViewHandler.post(new Runnable() {
						public void run() {
							ObjectAnimator mAnim=ObjectAnimator.ofInt(EPubWebView.this, "scrollX",new int[] { getScrollX(),width*page});
							mAnim.addListener(new Animator.AnimatorListener(){
								public void onAnimationStart(Animator animation) {
									animationStart=true;
								}
									                
								public void onAnimationRepeat(Animator animation) {}
                                
								public void onAnimationEnd(Animator animation) {
									animationStart=false;
								}
                                
								public void onAnimationCancel(Animator animation) {
									animationStart=false;
								}
							});								
							mAnim.setDuration(200);
							mAnim.start();
						 }
					});
				    releaseVelocityTracker();					
				    break;
					                
				default:
					break;
	  		}
			return super.onTouchEvent(ev);
		}
	}
	
	/**
	 * Empty and without a super call, so the base WebView scroll step does not run. Movement comes
	 * from scrollTo, scrollBy and the scrollX animator.
	 */
	@Override
	public void computeScroll() {
	}
	
	/**
	 * Obtains a tracker on first use after a release, then feeds it every event.
	 */
	private void acquireVelocityTracker(final MotionEvent event){  
        if(null == mVelocityTracker){                          
            mVelocityTracker = VelocityTracker.obtain();       
        }                                                      
        mVelocityTracker.addMovement(event);                   
    }
	
	private VelocityTracker mVelocityTracker;
	/**
	 * Nulling after recycle makes the next acquire obtain a fresh tracker.
	 */
	private void releaseVelocityTracker(){                  
		if(null != mVelocityTracker){                      
		    mVelocityTracker.clear();                                  
		    mVelocityTracker.recycle();                                
		    mVelocityTracker = null;                                   
		}                                                              
	}
	
	/**
	 * padding spreads the gap between the scroll range and totalPage widths over the pages.
	 * Example: 3 pages, w 1000, range 2940 gives (4000-2940-1000)/3 = 20. The stride is then 980
	 * and maxRight 2940-980 = 1960, which is two strides.
	 */
	public void setPage(int totalPage, int currentPage) {
		mTotalPage = totalPage;
		
		int w = getWidth();
		int range = computeHorizontalScrollRange();
		
		padding = Math.round((((totalPage+1)*w)-range-w) / (mTotalPage*1.0f));

		maxRight = range - getViewWidth();
		
		// With one page the formula gives maxRight 0, equal to maxLeft, so only pageIsTop could
		// fire; 1 lets a leftward swipe reach pageIsEnd.
		if(mTotalPage == 1)
			maxRight = 1;
		
		// Converts the 1-based page to an index and jumps there without animation.
		int toPage = currentPage-1;
		mCurrentpage = currentPage;
		if(currentPageIndex!=toPage)                            
			currentPageIndex=toPage;    
		
		totalX = getViewWidth() * currentPageIndex;
		scrollTo(totalX, 0);
		
		if(SystemManager.DBG_MSG) {
			Log.d("EPubWebView", "onTouchEvent" + " maxLeft="+ maxLeft +", maxRight="+ maxRight +", range="+ range +", w="+ w);
			Log.d("EPubWebView", "onTouchEvent" + " mTotalPage="+ mTotalPage +", padding=" + padding);
		}		
	}
	
	/**
	 * Same jump as setPage, reusing padding and limits from the last setPage call.
	 */
	public void setScrollToPage(int currentPage) {
		int toPage = currentPage-1;
		mCurrentpage = currentPage;
		if(currentPageIndex!=toPage)                            
			currentPageIndex=toPage;    
		
		totalX = getViewWidth() * currentPageIndex;
		scrollTo(totalX, 0);
	}
	
	public void setScrollEnable(boolean enable) {
		canScroll = enable;
	}
	
	/**
	 * Page stride in pixels: the view width less the per-page padding.
	 */
	private int getViewWidth() {
		return (getWidth() - padding);
	}
	
	public void tsjiStartSelectionMode() {
		startSelectionMode();
	}
	
	public void tsjiEndSelectionMode() {
		endSelectionMode();
	}
	
	/**
	 * Packs the strings in a fixed order, which the handler unpacks; arg1 and arg2 are unused.
	 */
	public void tsjiSelectionChanged(String range, String text, String handleBounds, String menuBounds, String rel, String flipped,String isShowSelection) {
		String[] args = new String[] {range, text, handleBounds, menuBounds, rel, flipped, isShowSelection};
		sendActivityMessage(h_tsjiSelectionChanged, 0, 0, args);
	}

	/**
	 * Consumes one pending update and acts only when no drag is running and none remain. Six empty
	 * strings (isShowSelection is not checked) end selection. Otherwise the JSON bounds are scaled
	 * to view pixels, the menu is shown, and the handles are placed unless this is a stored
	 * highlight.
	 */
	public void h_tsjiSelectionChanged(String range, String text,
			String handleBounds, String menuBounds, String rel, String flipped, String isShowSelection) {
		Log.d(LOGTAG, "h_tsjiSelectionChanged rel:"+rel+",isShowSelection:"+isShowSelection+",text:"+text);
		selectionText = text;//自製複製文字
		eventsActive--;		
		if(!dragging && eventsActive <= 0) {
			if("".equals(range) && "".equals(text) && "".equals(handleBounds) && "".equals(menuBounds) && "".equals(rel) && "".equals(flipped) ) {
				LogUtil.i(LOGTAG, "參數都是空字串，清除選取狀態");
				endSelectionMode();
			} else {
				
				try {
					JSONObject json_mSelectionBounds = new JSONObject(handleBounds);
					float scale = getDensityIndependentValue(currentScale(), mContext);
					Rect handleRect = new Rect();
					
					// Density factors cancel again, so each value becomes the CSS value times the
					// scale: at scale 1.5, left 200 becomes 300.
					handleRect.left = (int)(getDensityDependentValue(json_mSelectionBounds.getInt("left"), getContext())*scale);
					handleRect.top = (int)(getDensityDependentValue(json_mSelectionBounds.getInt("top"), getContext())*scale);
					handleRect.right = (int)(getDensityDependentValue(json_mSelectionBounds.getInt("right"), getContext())*scale);
					handleRect.bottom = (int)(getDensityDependentValue(json_mSelectionBounds.getInt("bottom"), getContext())*scale);	
					Log.d(LOGTAG, "handleRect.left:"+handleRect.left+",displayRect.top:"+handleRect.top);
					Log.d(LOGTAG, "handleRect.right:"+handleRect.right+",displayRect.bottom:"+handleRect.bottom);	
					
					mSelectionBounds = handleRect;
					selectedRange = range;
					selectedText = text;					
					JSONObject json_DisplayRect = new JSONObject(menuBounds);
					Rect displayRect = new Rect();
					displayRect.left = (int)(getDensityDependentValue(json_DisplayRect.getInt("left"), getContext())*scale);
					// The menu area is widened 25 units above and 20 below the menu bounds before
					// scaling.
					displayRect.top = (int)(getDensityDependentValue(json_DisplayRect.getInt("top")-25, getContext())*scale);
					displayRect.right = (int)(getDensityDependentValue(json_DisplayRect.getInt("right"), getContext())*scale);
					displayRect.bottom = (int)(getDensityDependentValue(json_DisplayRect.getInt("bottom")+20, getContext())*scale);
					Log.d(LOGTAG, "range:"+range+",menuBounds:"+menuBounds+",handleBounds:"+handleBounds );
					
					// A rel that is not a number is treated as 0.
					int isRelSelection = 0;
					try{
						isRelSelection = Integer.valueOf(rel);
					}catch(NumberFormatException ne){
					}					
					
					// "false" marks a tap on a stored highlight, which shows the menu without drag
					// handles.
					if(isShowSelection.equals("false")){
						showContextMenu(displayRect, isRelSelection,isShowSelection);
					}else{
						if(!isInSelectionMode())
							startSelectionMode();
	
						showContextMenu(displayRect, isRelSelection,isShowSelection);
						
						drawSelectionHandles();	//拖拉工具
						// Boolean.valueOf is true only for "true" in any case, which asks the
						// listener to swap the carets.
						if(Boolean.valueOf(flipped)) {
							LogUtil.e("flipped : " + flipped);
							mSelectionListener.flipCarets();
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}				
		}
	}
	
	/**
	 * Stored in pixels; the start handler multiplies it by the current page to size the drag
	 * layer.
	 */
	public void tsjiSetContentWidth(float f_contentWidth) {
		Log.i(LOGTAG, "contentWidth:" + f_contentWidth);
		contentWidth = (int)getDensityDependentValue(f_contentWidth, mContext);
	}
	
	public void tsjiSetOverLapContent(String strOverLapContent){
		Log.i(LOGTAG, "OverLapConten:" + strOverLapContent);
		overLapContent = strOverLapContent;
	}
	
	/*
	 * 取得現在縮放資料
	 */
	private float currentScale() {
		if(0 == mCurrentScale){
			mCurrentScale = getScale();
		}
		return mCurrentScale;
	}
}
