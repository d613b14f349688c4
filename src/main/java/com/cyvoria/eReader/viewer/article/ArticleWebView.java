/*
 * Lets the user select and highlight text in a WebView, with two draggable handle images and a
 * highlight quick-action menu. Touch and handle positions are converted from view pixels to
 * content units (pixels divided by the zoom scale) and passed to a selection listener. Selection
 * results come back through tsjiSelectionChanged as strings, are queued onto a Handler, parsed
 * from JSON bounds, and used to place the handles and open the menu. The eventsActive counter and
 * the dragging flag together decide which of those results are acted on. Showing, hiding and
 * moving the overlay always go through Handlers built when the view is constructed, so that work
 * runs on that thread's looper.
 */
package com.cyvoria.eReader.viewer.article;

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
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.viewer.epub.EPubWebView;
import com.cyvoria.eReader.viewer.epub.EpubGestureFilter;
import com.cyvoria.eReader.viewer.epub.EpubJSClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Article WebView with text selection handles and a highlight context menu.
 */
public class ArticleWebView extends WebView implements View.OnLongClickListener, HighLightQuickAction.OnDismissListener, DragListener {
	
	private static final String LOGTAG = EPubWebView.class.getSimpleName();

	EpubJSClient jsClient;
	EpubGestureFilter gesture;
	KeyEvent mShiftPressEvent;
	Handler mHandler;
	private Context mContext;
	boolean onClickListener = false;
	/**
	 * Message code for startSelectionModeHandler; code 0 on that handler means attach and show the
	 * selection layer instead.
	 */
	private final static int h_tsjiSelectionChanged=1;
	/**
	 * Cached zoom scale, where 0 means not read yet; currentScale() fills it on first use.
	 */
	protected float mCurrentScale = 0;
	/**
	 * Set by tsjiSetOverLapContent and passed to the listener's DB-based remove, recolor and note
	 * calls when the menu acts on an existing highlight.
	 */
	protected String overLapContent;
	
	private HighLightQuickAction mContextMenu;
	EpubGestureFilter.GestureListener mGestureListener;
	EPubWebView.SelectionListener mSelectionListener;
	
	/**
	 * Handle rectangle in view pixels, set by h_tsjiSelectionChanged and reset to null by
	 * endSelectionMode; the layer is attached, and handles are moved, only while it is non-null.
	 */
	private Rect mSelectionBounds= null;
	protected Region lastSelectedRegion= null;
	protected String selectedRange="";
	protected String selectedText="";
	protected boolean inSelectionMode= false;
	/**
	 * Per-page content width in pixels; the selection layer is made contentWidth * mCurrentpage
	 * wide so it spans every page up to the current one.
	 */
	protected int contentWidth = 0;

	private DragLayer mSelectionDragLayer;
	private final int SELECTION_START_HANDLE= 0;
	private final int SELECTION_END_HANDLE= 1;
	/**
	 * Tag of the handle last pressed, or -1 when none; the drag callbacks use it to choose between
	 * start and end updates.
	 */
	private int mLastTouchedSelectionHandle= -1;
	private DragController mDragController;
	/**
	 * Count of position updates sent to the listener and not yet answered by a selection change;
	 * incremented in saveSelectionStart/End, decremented in h_tsjiSelectionChanged, and reset to 0
	 * at drag start and in endSelectionMode.
	 */
	private int eventsActive= 0;
	private ImageView mStartSelectionHandle;
	private ImageView mEndSelectionHandle;
	
	private int mCurrentpage =1;
	
	/**
	 * Becomes true once a selection change has been handled; the next ACTION_DOWN then ends
	 * selection mode.
	 */
	boolean isHighLightMode = false;
	
	
	/**
	 * Minimum milliseconds between handle updates sent during a drag; startTime holds when the
	 * last throttle window began.
	 */
	long threshold = 500;
	long startTime = 0;
	
	
	public boolean getHighLightMode()
	{
		return false;
	}
	
	public void setCurrentPage(int nPage)
	{
		mCurrentpage = nPage;
	}
	
	/**
	 * Only this constructor sets the two listeners; the layout-inflation constructors leave them
	 * unset, so init creates no gesture filter for them.
	 */
	public ArticleWebView(Context context, EpubGestureFilter.GestureListener gestureListener, EPubWebView.SelectionListener selectionListener) { 
		super(context);
		mGestureListener = gestureListener;
		mSelectionListener = selectionListener;
		init(context);
	}

	public ArticleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ArticleWebView(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle); 
		init(context);
	}
	
	/**
	 * Runs after the listeners are assigned, so the gesture check below sees the value passed to
	 * the first constructor.
	 */
	private void init(Context context) {
		mContext = context;
		
		Log.d(LOGTAG, "init..." + getSettings().getUserAgentString()); 
		
		setOnLongClickListener(this);
		
		if ( mGestureListener != null )
		{
			// This cast means a gesture listener may only be used with an Activity context.
			gesture = new EpubGestureFilter( (Activity) context );
			gesture.setControlView(this, mGestureListener);
		}
		
		createSelectionLayer(context);
		
		lastSelectedRegion = new Region();
		lastSelectedRegion.setEmpty();
	}
	
	/**
	 * Replaces any showing menu with a new one whose items drive the listener. A rel of -1 targets
	 * an existing highlight, and an isShowSelection of "false" targets stored highlight data by
	 * overLapContent instead of the live selection. isShowSelection must be non-null, since it is
	 * compared with equals.
	 */
	private void showContextMenu( Rect displayRect, final int rel,final String isShowSelection )
	{
		Log.d(LOGTAG, "showContextMenu overLapContent: " + overLapContent + ",isRelSelection:" + rel);
		 
		if( mContextMenu != null && mContextMenu.isShowing() )
		{
			mContextMenu.dismiss();
			mContextMenu = null;
		}
		
		mContextMenu = new HighLightQuickAction(getContext(), 0);
		mContextMenu.setOnDismissListener(this);
		mContextMenu.setOutsideTouchable(false);
		
		// rel -1 passes true and any other value passes false, which changes the action items the
		// menu offers.
		mContextMenu.addHighLightActionItem((rel == -1)?true:false);
		
		mContextMenu.setOnActionItemClickListener(new HighLightQuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(HighLightQuickAction source, int pos,
					int actionId) {
			
				// Positions: 0 expands the menu with color items and leaves it open, 1 removes, 2
				// adds a note, and 3 to 6 each apply one fixed color.
				switch(pos)
				{
				case 0:
					mContextMenu.addHighLightColorActionItem();
					break;
				case 1:
					// Any value other than the exact string "false" counts as a live selection, so
					// removal acts on it; otherwise removal goes through the overlapping content.
					if(!isShowSelection.equals("false"))
					{
						mSelectionListener.removeHighlight( false );						
					}
					else
					{
						mSelectionListener.removeHighlightDB(overLapContent);
					}
					endSelectionMode();									
					break;
				case 2:	
					
					BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.DRAWLINE_TOOL_NOTE, false);
					
					// Only rel -1 uses the highlight-specific note call; the other two branches
					// make the same call.
					if(rel == -1 ) // 如果是點獨立畫線
					{
						mSelectionListener.setHighLightedNote(overLapContent);
					}
					else if (rel > 0 || rel == -2) // 如果在多選模式裡點選單獨畫線
					{
						mSelectionListener.setHighLightNote();
					}
					else // 如果是一般的畫線新增(剛畫線要新增)
					{
						mSelectionListener.setHighLightNote();
					}
					
					endSelectionMode();	
					break;
				case 3:
					
					BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.DRAWLINE_TOOL_COLOR, true);
										
					// With a live selection, rel -1 recolors the existing highlight and any other
					// rel highlights the selection. With "false", the break below leaves the case
					// early, so the last color is not saved and selection mode is not ended.
					if(!isShowSelection.equals("false"))
					{
						if(rel == -1)
						{
							mSelectionListener.changeHighLightColor("rgba(82,209,246,0.3)");
						}
						else if (rel > 0 || rel == -2)
						{
							mSelectionListener.setHighLightSelection("rgba(82,209,246,0.3)");
						}
						else
						{
							mSelectionListener.setHighLightSelection("rgba(82,209,246,0.3)");
							
						}
					}
					else
					{
						mSelectionListener.changeHighLightColorDB(overLapContent,"rgba(82,209,246,0.3)");
						break;
					}
					UserPreferencesManager.getInstance().saveHighLightLastColor("rgba(82,209,246,0.3)");
					endSelectionMode();
					break;
				case 4:	
					
					BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.DRAWLINE_TOOL_COLOR, true);
					
					// Same branching as the blue item above, with a yellow color.
					if(!isShowSelection.equals("false"))
					{
						if(rel ==-1)
						{
							mSelectionListener.changeHighLightColor("rgba(255,222,0,0.3)");
						}
						else if (rel > 0 || rel == -2)
						{
							mSelectionListener.setHighLightSelection("rgba(255,222,0,0.3)");
						}
						else 
						{	
							mSelectionListener.setHighLightSelection("rgba(255,222,0,0.3)");
						}
					}
					else
					{
						mSelectionListener.changeHighLightColorDB(overLapContent,"rgba(255,222,0,0.3)");
						break;
					}
					
					UserPreferencesManager.getInstance().saveHighLightLastColor("rgba(255,222,0,0.3)");
					
					endSelectionMode();
					break;
				case 5:		
					
					BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.DRAWLINE_TOOL_COLOR, true);
					
					// Same branching as the blue item above, with a pink color.
					if(!isShowSelection.equals("false"))
					{
						if(rel == -1)
						{
							mSelectionListener.changeHighLightColor("rgba(255,121,249,0.3)");
						}
						else if (rel > 0 || rel == -2)
						{
							mSelectionListener.setHighLightSelection("rgba(255,121,249,0.3)");
						}
						else
						{
							mSelectionListener.setHighLightSelection("rgba(255,121,249,0.3)");
						}
					}
					else
					{
						mSelectionListener.changeHighLightColorDB(overLapContent,"rgba(255,121,249,0.3)");
						break;
					}
					
					UserPreferencesManager.getInstance().saveHighLightLastColor("rgba(255,121,249,0.3)");
					
					endSelectionMode();	
					break;
				case 6:		
					
					BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.DRAWLINE_TOOL_COLOR, true);
					
					// Same branching as the blue item above, with a green color.
					if(!isShowSelection.equals("false"))
					{
						if(rel == -1)
						{
							mSelectionListener.changeHighLightColor("rgba(199,237,108,0.3)");
						}
						else if (rel > 0 || rel == -2)
						{
							mSelectionListener.setHighLightSelection("rgba(199,237,108,0.3)");
						}
						else
						{
							mSelectionListener.setHighLightSelection("rgba(199,237,108,0.3)");
						}
					}
					else
					{
						mSelectionListener.changeHighLightColorDB(overLapContent,"rgba(199,237,108,0.3)");
						break;
					}
					UserPreferencesManager.getInstance().saveHighLightLastColor("rgba(199,237,108,0.3)");
					
					endSelectionMode();
					break;
				}
			}
		});
		
		// Anchors the menu on this view at the menu rectangle already converted to view pixels.
		mContextMenu.show(ArticleWebView.this, displayRect);
	}
	
	public boolean getOnClickListener(){
		return onClickListener;
	}
	
	/**
	 * Starts a move drag of the pressed handle, with the drag layer as source and the handle view
	 * as the drag info.
	 */
	private boolean startDrag(View view) {
		View dragInfo = view;
		mDragController.startDrag(view, mSelectionDragLayer, dragInfo, DragController.DRAG_ACTION_MOVE);
		return true;
	}
	
	/**
	 * True from onDragStart until onDragEnd or endSelectionMode; while it is set,
	 * h_tsjiSelectionChanged ignores results.
	 */
	private boolean dragging;
	
	@Override
	public void onDragStart(DragSource source, Object info, int dragAction) { 
		// Clearing the counter here stops a leftover pending count from blocking the updates this
		// drag sends.
		dragging= true; 
		
		eventsActive= 0;
	}
	
	/**
	 * Sends at most one handle update per threshold window, and only when no earlier update is
	 * still pending. Because startTime starts at 0, the first move always passes. The start handle
	 * adds its own width to x; for example x 200, scrollX 0 and width 40 give 240. Both handles
	 * add 30 to y.
	 */
	@Override
	public void onDragMove(int x, int y) { 
		
		long currentTime = System.currentTimeMillis();
		if(currentTime - startTime > threshold)
		{
			LogUtil.d(LOGTAG, "onDragMove, > threshold");
			if(eventsActive== 0)
			{	
				boolean touchedStart= mLastTouchedSelectionHandle == SELECTION_START_HANDLE;
				boolean touchedEnd= mLastTouchedSelectionHandle == SELECTION_END_HANDLE;
				
				if( touchedStart )
					saveSelectionStart(x-getScrollX()+mStartSelectionHandle.getWidth(), y-getScrollY()+30, false);
				else if( touchedEnd )
					saveSelectionEnd(x-getScrollX(), y-getScrollY()+30, false); 
				
			}
			
			// The window restarts even when a pending update blocked sending, so the next try
			// waits another full threshold.
			startTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onDragEnd(float x, float y) { 
		dragging= false; 
		boolean touchedStart= mLastTouchedSelectionHandle == SELECTION_START_HANDLE;
		boolean touchedEnd= mLastTouchedSelectionHandle == SELECTION_END_HANDLE;
		// The density factors cancel, so this is x divided by the scale; for example x 300 at
		// scale 1.5 gives 200.
		float xPoint = getDensityIndependentValue(x, mContext)/getDensityIndependentValue(currentScale(), mContext);
		float yPoint = getDensityIndependentValue(y, mContext)/getDensityIndependentValue(currentScale(), mContext);
		if( touchedStart ) 
		{
			MyAbsoluteLayout.LayoutParams layoutParams = (MyAbsoluteLayout.LayoutParams)mStartSelectionHandle.getLayoutParams();
			x = (layoutParams.x - getScrollX()+mStartSelectionHandle.getWidth());
			y = (layoutParams.y-getScrollY());
			mSelectionListener.startMove(xPoint, yPoint);
			
			saveSelectionStart(x, y+30, true);
		}
		if( touchedEnd ) 
		{
			MyAbsoluteLayout.LayoutParams layoutParams = (MyAbsoluteLayout.LayoutParams)mEndSelectionHandle.getLayoutParams();
			x = (layoutParams.x - getScrollX());
			y = (layoutParams.y-getScrollY());
			mSelectionListener.endMove(xPoint, yPoint);
			saveSelectionEnd(x, y+30, true);
		}
	}
	
	/**
	 * Converts view pixels to content units (again x divided by the scale) and forwards them.
	 * Non-positive results are dropped without counting, so they never leave eventsActive waiting
	 * for a reply.
	 */
	public void saveSelectionEnd(float x, float y, boolean isbetween) {
		Context ctx = getContext();
		
		float scale = getDensityIndependentValue(currentScale(), ctx);
		x = getDensityIndependentValue(x, ctx)/scale;
		y = getDensityIndependentValue(y, ctx)/scale;
		
		if( x <= 0 || y <= 0 )
			return;
		
		eventsActive++;
		
		mSelectionListener.setEndPos(x, y, isbetween);
	}
	
	
	/**
	 * Start-handle version of saveSelectionEnd, with the same conversion, filtering and counting.
	 */
	public void saveSelectionStart(float x, float y, boolean isbetween) {
		Context ctx = getContext();
		
		float scale = getDensityIndependentValue(currentScale(), ctx);
		x = getDensityIndependentValue(x, ctx)/scale;
		y = getDensityIndependentValue(y, ctx)/scale;
		
		if( x <= 0 || y <= 0 )
			return;
		
		eventsActive++;
		
		mSelectionListener.setStartPos(x, y, isbetween);
	}
		
	
	/**
	 * Builds the overlay once: it inflates the layer, links the drag controller both ways, tags
	 * each handle with its constant, and hides the layer. The layer is not a child of this view
	 * until startSelectionModeHandler adds it.
	 */
	protected void createSelectionLayer(final Context context) {
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectionDragLayer = (DragLayer)inflater.inflate(R.layout.selection_drag_layer , null);
		
		mDragController = new DragController(context);
		mDragController.setDragListener(this);
		mDragController.addDropTarget(mSelectionDragLayer);
		mSelectionDragLayer.setDragController(mDragController);
		
		mStartSelectionHandle = (ImageView)mSelectionDragLayer.findViewById(R.id.startHandle);
		mStartSelectionHandle.setTag(Integer.valueOf(SELECTION_START_HANDLE));
		mEndSelectionHandle = (ImageView)mSelectionDragLayer.findViewById(R.id.endHandle);
		mEndSelectionHandle.setTag(Integer.valueOf(SELECTION_END_HANDLE));
		mSelectionDragLayer.setVisibility(View.GONE);
		
		View.OnTouchListener handleTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) { 
				int action = event.getAction(); 
				boolean handledHere = false; 
				if (action == MotionEvent.ACTION_DOWN)
				{
					handledHere = startDrag(view); 
					mLastTouchedSelectionHandle= (Integer)view.getTag(); 
				}
				return handledHere; 
			}
		}; 
		
		mStartSelectionHandle.setOnTouchListener(handleTouchListener); 
		mEndSelectionHandle.setOnTouchListener(handleTouchListener);
	}
	
	/**
	 * All messages go to startSelectionModeHandler, whatever their code.
	 */
	private void sendActivityMessage( int what, int arg1, int arg2, Object obj)
	{
		Message msg = startSelectionModeHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		
		startSelectionModeHandler.sendMessage(msg);
	}
	
	//開始選字時執行
	public void startSelectionMode()
	{
		sendActivityMessage(0, 0, 0, null);
	}
	
	//取消選字時執行
	public void endSelectionMode()
	{
		// Clears the drag state at once, before the posted message runs, so the next selection
		// result is not blocked.
		dragging= false;
		eventsActive = 0;
		endSelectionModeHandler.sendEmptyMessage(0);
	}
	
	private void drawSelectionHandles() {
		drawSelectionHandlesHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Returns true while the layer is attached; when it is detached, returns true only if a
	 * context menu object still exists.
	 */
	public boolean isInSelectionMode()
	{
		boolean bRet = true;
		if( mSelectionDragLayer.getParent() == null ) 
			bRet = (mContextMenu != null) ?true:false;
		else if( mSelectionDragLayer.getParent() == null)
			bRet= false;
		
		return bRet;
	}
	
	@Override
	public void onDismiss() {

	}
	
	/**
	 * Scales by densityDpi/160; at 320 dpi the factor is 2, so 100 becomes 200.
	 */
	public float getDensityDependentValue(float val, Context ctx) {
		Display display= ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics= new DisplayMetrics();
		display.getMetrics(displayMetrics);
		return val * (displayMetrics.densityDpi/160f);
	}
	
	/**
	 * Inverse of getDensityDependentValue; at 320 dpi, 200 becomes 100.
	 */
	public float getDensityIndependentValue(float val, Context ctx) {
		Display display= ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics= new DisplayMetrics();
		display.getMetrics(displayMetrics);
		return val / (displayMetrics.densityDpi/160f);
	}
	
	@Override
	public boolean onLongClick(View view) {
		Log.d(LOGTAG, "onLongClick");
		
		mSelectionListener.onLongTouch();
		mScrolling = true;
		return true;
	}
	
	/**
	 * Set by a long click or once movement since the last ACTION_UP passes 10 content units in
	 * either axis, and cleared on ACTION_UP.
	 */
	private boolean mScrolling = false;
	private float mScrollDiffY = 0.0f;
	private float mLastTouchY = 0.0f;
	
	private float mScrollDiffX = 0.0f;
	private float mLastTouchX = 0.0f;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) { 
			int temp_ScrollY = getScrollY(); 
			
			scrollTo(getScrollX(), getScrollY()+1); 
			scrollTo(getScrollX(), temp_ScrollY);
		}
		
		// Density cancels again, giving event coordinates divided by the scale.
		float x = getDensityIndependentValue(event.getX(), mContext)/getDensityIndependentValue(currentScale(), mContext);
		float y = getDensityIndependentValue(event.getY(), mContext)/getDensityIndependentValue(currentScale(), mContext);
		
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d(LOGTAG, "onTouchEvent..." + x+",yPoint:"	+ y);
			
			mLastTouchX = x;
			mLastTouchY = y;
			
			mSelectionListener.startTouch(x, y);
			
			// In highlight mode, a touch down clears the selection and goes straight to the
			// WebView, without passing through the gesture filter.
			if(isHighLightMode)
			{
				endSelectionMode();
				return super.onTouchEvent(event);
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d(LOGTAG, "onTouchEvent...ACTION_UP mScrolling:"	+ mScrolling);
			mScrollDiffX = 0;
			mScrollDiffY = 0;
			mScrolling = false;
		} 
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Adds up movement in content units; for example, moves of 4, 4 and 3 along x reach 11
			// and set mScrolling.
			mScrollDiffX += (x - mLastTouchX);
			mScrollDiffY += (y - mLastTouchY);
			
			mLastTouchX = x;
			mLastTouchY = y;
			if (Math.abs(mScrollDiffX) > 10.0f || Math.abs(mScrollDiffY) > 10.0f)
			{
				mScrolling = true;
			}			
		}
		
		if (gesture != null)
		{
			gesture.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
		
	}
	

	
	/**
	 * Code 0 attaches the layer only once handle bounds exist, removing it first so it is never
	 * added twice. The height is the content height in pixels (1000 at 320 dpi gives 2000), and
	 * the width covers pages up to the current one. The layer is made visible 50 ms later.
	 */
	private Handler startSelectionModeHandler = (new Handler() { 
		
		@Override
		public void handleMessage(android.os.Message msg) { 
			
			switch (msg.what) { 
			case 0: { 
				if( mSelectionBounds != null ) {
					
					if( mSelectionDragLayer != null)
					{
						removeView( mSelectionDragLayer );
					}
					
					addView(mSelectionDragLayer);
					
					int h = (int)Math.ceil(getDensityDependentValue(getContentHeight(), mContext));
					ViewGroup.LayoutParams layerParams = mSelectionDragLayer.getLayoutParams();
					layerParams.height= h; 
					//做隔頁控制後，所以這邊都得要有頁數的關係。
					layerParams.width = contentWidth * mCurrentpage;
					Log.d(LOGTAG, "startSelectionModeHandler ContentHeight:" + getContentHeight() + ",width:" + layerParams.width);
					mSelectionDragLayer.setLayoutParams(layerParams); 
					
					Log.d("", "start.mSelectionDragLayer :" + mSelectionDragLayer.getVisibility());
					
					postDelayed(new Runnable() {
						@Override
						public void run() {
							mSelectionDragLayer.setVisibility(VISIBLE);
						}
					}, 50);
					
					
				}
				break;
			}
			// Unpacks the seven strings in the order tsjiSelectionChanged packed them, then enters
			// highlight mode.
			case h_tsjiSelectionChanged:						 
				String[] array = (String[])msg.obj;
				h_tsjiSelectionChanged(array[0], array[1], array[2], array[3], array[4], array[5], array[6]);
				isHighLightMode = true;
				Log.d("", "changed.mSelectionDragLayer :" + mSelectionDragLayer.getVisibility());
				
				break;
			} 
		}
	});
				
	/**
	 * Detaches and hides the layer and clears the bounds and handle choice. The menu is dismissed
	 * only while this view still has a parent, and any exception from dismiss is ignored.
	 */
	private Handler endSelectionModeHandler= new Handler() { 
		@Override
		public void handleMessage(android.os.Message m) { 
			removeView(mSelectionDragLayer);
			
			isHighLightMode = false;
			if( getParent() != null ) { 
				if( mContextMenu != null ) {
					try { 
						mContextMenu.dismiss(); 
						mContextMenu = null; 
					} catch( Exception ignored ) {
						
					}
				}
			}
			
			mSelectionBounds= null; mLastTouchedSelectionHandle= -1; 
			mSelectionListener.clearSelection();
			mSelectionDragLayer.setVisibility(View.INVISIBLE);
			
			Log.d("", "end.mSelectionDragLayer " + mSelectionDragLayer.getVisibility());
		} 
	};
	 
	/**
	 * Centers the start handle on the left edge above the top and the end handle on the right edge
	 * below the bottom, clamping both at 0. For example, left 10 with a 40-wide image gives -10,
	 * which becomes 0.
	 */
	private Handler drawSelectionHandlesHandler= new Handler() { 
		
		@Override 
		public void handleMessage(android.os.Message m) { 
			MyAbsoluteLayout.LayoutParams layoutParams = (MyAbsoluteLayout.LayoutParams)mStartSelectionHandle.getLayoutParams();
			if( mSelectionBounds != null ) {
				
				//左邊選取
				layoutParams.x = mSelectionBounds.left - mStartSelectionHandle.getDrawable().getIntrinsicWidth()/2;
				layoutParams.y = mSelectionBounds.top - mStartSelectionHandle.getDrawable().getIntrinsicHeight();
				layoutParams.x = layoutParams.x < 0 ? 0 : layoutParams.x;
				layoutParams.y = layoutParams.y < 0 ? 0 : layoutParams.y;
				mStartSelectionHandle.setLayoutParams(layoutParams); 
				//右邊選取
				layoutParams = (MyAbsoluteLayout.LayoutParams)mEndSelectionHandle.getLayoutParams();
				layoutParams.x = mSelectionBounds.right - mEndSelectionHandle.getDrawable().getIntrinsicWidth()/2; 
				layoutParams.y = mSelectionBounds.bottom; 
				layoutParams.x = layoutParams.x < 0 ? 0 : layoutParams.x; 
				layoutParams.y = layoutParams.y < 0 ? 0 : layoutParams.y; 
				mEndSelectionHandle.setLayoutParams(layoutParams); 
			} 
		} 
	};
	
	//設定每頁的內容寬
	public void tsjiSetContentWidth(float width){
		Log.i(LOGTAG, "contentWidth:" + width);		
		contentWidth = (int)getDensityDependentValue(width, mContext);
	}
	
	//設定重疊內容
	public void tsjiSetOverLapContent(String overLapContent){
		Log.i(LOGTAG, "OverLapConten:" + overLapContent);		
		this.overLapContent = overLapContent;
	}

	public void tsjiStartSelectionMode()
	{
		this.startSelectionMode();
	}
	public void tsjiEndSelectionMode()
	{
		this.endSelectionMode();
	}
	
	//從 javascript 發出，在移動選取時的動作
	public void tsjiSelectionChanged( String range, String text, String handleBounds, String menuBounds, String rel, String flipped,String isShowSelection) {
		
		String[] array = {range, text, handleBounds, menuBounds, rel, flipped,isShowSelection};
		sendActivityMessage(h_tsjiSelectionChanged, 0, 0, array);
	}
	
	/**
	 * Each result repays one pending update. It is acted on only when no drag is running and no
	 * update is pending. Six empty strings end selection mode. Otherwise the JSON bounds are
	 * converted and the menu shown, plus handles when isShowSelection is not "false".
	 */
	public void h_tsjiSelectionChanged( String range, String text, String handleBounds, String menuBounds, String rel, String flipped,String isShowSelection) {
		
		Log.d(LOGTAG, "h_tsjiSelectionChanged rel:" + rel +",isShowSelection:"+ isShowSelection);
		eventsActive--;
		
		if( !dragging && eventsActive <= 0) { 
			if( "".equals(range ) && "".equals(text) && "".equals(handleBounds) && "".equals(menuBounds) && "".equals(rel) && "".equals(flipped) ) {
				
				LogUtil.i(LOGTAG, "參數都是空字串，清除選取狀態");
				
				endSelectionMode(); 
				
			} else {
				
				try {
					
					// Content units become pixels as value * scale; for example, left 100 at scale
					// 1.5 gives 150. Bad JSON or a missing key throws JSONException, which is only
					// printed below; if only menuBounds fails, the bounds and text set above stay.
					JSONObject selectionBounds= new JSONObject(handleBounds);
					float scale = getDensityIndependentValue(currentScale(), mContext);
					Rect displayRect= new Rect();
					displayRect.left= (int)(getDensityDependentValue(selectionBounds.getInt("left"), getContext())*scale); 
					displayRect.top= (int)(getDensityDependentValue(selectionBounds.getInt("top"), getContext())*scale); 
					displayRect.right= (int)(getDensityDependentValue(selectionBounds.getInt("right"), getContext())*scale); 
					displayRect.bottom= (int)(getDensityDependentValue(selectionBounds.getInt("bottom"), getContext())*scale);
					
					Log.d(LOGTAG, "handleRect.left:" + displayRect.left  + ",displayRect.top:" + displayRect.top );
					Log.d(LOGTAG, "handleRect.right:" + displayRect.right  + ",displayRect.bottom:" + displayRect.bottom );
					
					mSelectionBounds= displayRect; 
					selectedRange= range; 
					selectedText= text;
					
					JSONObject menuBoundsObj= new JSONObject(menuBounds);
					displayRect= new Rect();
					displayRect.left= (int)(getDensityDependentValue(menuBoundsObj.getInt("left"), getContext())*scale);
					// The menu rectangle is widened by 25 above and 20 below, in content units,
					// before conversion.
					displayRect.top= (int)(getDensityDependentValue(menuBoundsObj.getInt("top") - 25, getContext())*scale);
					displayRect.right= (int)(getDensityDependentValue(menuBoundsObj.getInt("right"), getContext())*scale);
					displayRect.bottom= (int)(getDensityDependentValue(menuBoundsObj.getInt("bottom") + 20, getContext())*scale);
					
					Log.d(LOGTAG, "range:" + range  + ",menuBounds:" + menuBounds  + ",handleBounds:" + handleBounds);
					
					int returnCode = 0;
					
					try{
						// A non-numeric or null rel becomes 0, the plain new-highlight case in the
						// menu.
						returnCode = Integer.valueOf(rel);
					}catch(NumberFormatException nfe){
						returnCode = 0;
					}
					
					if( isShowSelection.equals("false") )
					{
						showContextMenu(displayRect, returnCode,isShowSelection );
					}
					else
					{
						if( !isInSelectionMode() )							
							startSelectionMode();
						
						showContextMenu(displayRect, returnCode,isShowSelection );
						
						drawSelectionHandles();
						
						// Boolean.valueOf is true only for "true" in any letter case; then the
						// listener is told the carets are swapped.
						if( Boolean.valueOf(flipped)) {
							LogUtil.e("flipped : " + flipped);
							mSelectionListener.flipCarets();
						}
					}
					
				} catch( JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads getScale the first time it is needed while the cache is 0, and returns the cached
	 * value after that.
	 */
	private float currentScale() {
		if( 0 == mCurrentScale)
			mCurrentScale = getScale();
		 
		return mCurrentScale; 
	}

	/**
	 * Callbacks for selection and highlight actions; the mSelectionListener field itself is typed
	 * with the EPubWebView interface of the same name.
	 */
	public interface SelectionListener
	{
		void clearSelection();
		
		void removeHighlightDB(String overLapContent);
		void removeHighlight( boolean bSelect );
		
		void flipCarets();
		
		void changeHighLightColorDB(String overLapContent, String rgba);
		void changeHighLightColor( String rgba );
		void setHighLightSelection( String rgba);		
		void setHighLightNote();
		void setHighLightedNote( String highlighted_id );
		
		/**
		 * Touch callbacks receive coordinates in content units, already divided by the zoom scale.
		 */
		void startTouch(float x, float y);
		void startMove(float x, float y);
		void endMove(float x, float y);
		void onLongTouch();
		
		/**
		 * isbetween is false for throttled updates during a drag and true for the final update at
		 * drag end.
		 */
		void setStartPos( float x, float y, boolean isbetween);
		void setEndPos( float x, float y, boolean isbetween);
	}
}
