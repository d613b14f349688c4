/*
 * Hosts a scroll view whose content area keeps the visible height and whose tool layout sits below
 * it, so the toolbar is revealed by scrolling down by its height and hidden by scrolling back to
 * the top. Any child added to this view beside the inflated scroll view is moved into the content
 * area at layout time. Scroll view touches arrive through both onTouch and the intercept callback;
 * each path drops multi-finger or listener-filtered gestures, then runs filterTouchEvent, which
 * snaps the scroll fully open or closed on release and reports visibility to the listener. The
 * code reads the top of the scroll view's focused rect as the scroll offset: zero means hidden,
 * the tool height means fully shown.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;

/**
 * 以 ScrollViewExt 捲動內容並於底部顯示工具列的容器，繼承 FrameLayout。
 */
public class ScrollToolView extends FrameLayout implements View.OnTouchListener, ScrollViewExt.ScrollViewExtListener {
	/**
	 * The inflated scroll view and its two sections, assigned in init; every other method relies
	 * on init having run.
	 */
	protected ScrollViewExt mScrollView;
	protected FrameLayout mContent_layout;
	protected FrameLayout mTool_layout;
	
	//for gesture detection
	protected GestureDetector mGesture;
	/**
	 * Last vertical displacement from the anchor point, compared with the next one to decide
	 * whether the anchor moves.
	 */
	protected float mDistanceY;
	/**
	 * Anchor point of the current drag, reset on ACTION_DOWN.
	 */
	protected PointF last;
	protected long setBottomToolTime;
	
	protected boolean canScroll = true;
	/**
	 * Direction of the latest vertical movement; a step of zero keeps the previous value.
	 * YScrollDetector reads it to choose whether to intercept.
	 */
	protected boolean isScrollUp = true;
	
	protected ScrollToolViewListener mListener;
	
	
	/**
	 * Callbacks through which the host learns toolbar visibility and decides whether the content
	 * is at its bottom or a gesture should be ignored.
	 */
	public interface ScrollToolViewListener {
		public void isToolBarVisibile(boolean shown);
		public boolean isOnBottomSide();
		
		/**
		 * 判斷是否該濾除 ScrollToolView 觸發捲動事件
		 *   
		 * @return true : 該濾除觸發捲動事件，如二指縮放
		 */
		public boolean filterOnTouch();
	}
	
	public ScrollToolView(Context context) {
		super(context);
		init(context);
	}
	public ScrollToolView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public ScrollToolView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * 處理滑動關閉工具列時的手勢判斷
	 * 
	 * @param event
	 * 
	 * @return float[] event.xy - originalPoint.xy
	 */
	private float[] handleMotionEvent(MotionEvent event) {
		PointF pointNow;
		// Down resets the anchor, move and up measure from it, and any other action returns null.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				last = new PointF(event.getX(0), event.getY(0));				
				mDistanceY = 0;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				pointNow = new PointF(event.getX(0), event.getY(0));
				
				float distanceY = pointNow.y-last.y;
                                // Example: anchor at y=500 and finger at y=480 give -20, so
                                // isScrollUp becomes true.
                                if(distanceY<0) {
                                    isScrollUp = true;
                                } else if(distanceY>0) {
                                    isScrollUp = false;
                                }

				// When the displacement grows in the current direction, for example mDistanceY 0
				// then -20 while moving up, the anchor jumps to the current point, so later steps
				// measure only new movement.
				if(isScrollUp && mDistanceY>distanceY) {
					last = pointNow;				
				} else if (!isScrollUp && mDistanceY<distanceY) {
					last = pointNow;				
				}
				mDistanceY = distanceY;
				
				return new float[]{ pointNow.x-last.x, distanceY }; 
			
		}
		
		return null;
	}
	protected void init(Context context) {
		LayoutInflater
			.from(context)
			.inflate(R.layout.viewer_scroll_bottom_tool, this, true);
		// The casts depend on the inflated layout holding these ids with these view types.
		mScrollView = (ScrollViewExt) findViewById(R.id.bottom_tool_scrollView);
		mContent_layout = (FrameLayout) findViewById(R.id.bottom_tool_content_layout);
		mTool_layout = (FrameLayout) findViewById(R.id.bottom_tool_layout);
		
		// This object receives both callbacks, which are handled separately in onTouch and
		// onScrollInterceptTouchEvent.
		mScrollView.setOnTouchListener(this); //separate touch and intercept event
		mScrollView.setOnInterceptTouchListener(this);
		mGesture = new GestureDetector(context,new YScrollDetector());
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cnt = getChildCount();
		for(int i=0; i<cnt; i++) {
			// Children past index 0 come from outside the inflated layout and are moved into the
			// content area. Index 1 is read every time because each removal shifts the next child
			// into that slot; after the first pass only the scroll view remains and the loop does
			// nothing.
			if(i>0) { // 0->ScrollView
				View v = getChildAt(1);
				removeView(v);
				mContent_layout.addView(v);
			}
		}
		super.onLayout(changed, l, t, r, b);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Pins the content area to its current height with LinearLayout params, which requires its
		// parent to be a LinearLayout; the content then keeps the full visible height and the tool
		// layout stays below it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mContent_layout.getHeight());
		mContent_layout.setLayoutParams(lp);
	}

	/**
	 * 直接針對一般内容區塊透過 setOnTouchListener 攔截
	 * 滑動關閉工具列需要的手勢判斷
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 多指觸控時捲回頂端並隱藏工具列
		if(event.getPointerCount() > 1) {
			// Posted so the reset runs after the current event is dispatched; returning false lets
			// the scroll view handle the event itself.
			mScrollView.post(new Runnable(){
				@Override
				public void run() {
					mScrollView.scrollTo(0, 0);
					if(mListener != null)
						mListener.isToolBarVisibile(false);
				}
			});
			return false;
		}
		// 判斷是否該濾除 ScrollToolView 觸發捲動事件event ex.二指縮放
		// 濾除捲動事件則需手動隱藏工具列
		else if(mListener != null && mListener.filterOnTouch()){
			 mScrollView.post(new Runnable() {
					@Override
					public void run() {
						mScrollView.scrollTo(0, 0);
						if(mListener != null){
							mListener.isToolBarVisibile(false);
						}
					}
				});
			 return false;
		}

		// On release, this FrameLayout's own onTouchEvent also sees the event before filtering.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onTouchEvent(event); // 放開時先交給父類別處理
		}

		if (!filterTouchEvent(event)) // 判斷參數為刪選條件
			return false;

		// Returns the FrameLayout's own result; true means the scroll view skips its own handling
		// of this event.
		return super.onTouchEvent(event);
	}
	/**	 
	 * 針對一般内容區塊透過 setOnInterceptTouchListener 攔截
	 * 滑動關閉工具列需要的手勢判斷
	 */
	@Override
	public boolean onScrollInterceptTouchEvent(boolean isScrollUp, MotionEvent event) {
		// 多指觸控時若工具列顯示中則捲回頂端並隱藏工具列
		if(event.getPointerCount() > 1) {
			mScrollView.post(new Runnable(){
				@Override
				public void run() {
					Rect r = new Rect();
					mScrollView.getFocusedRect(r);
					// Resets only when the toolbar is at least partly shown.
					if(r.top>0) {
						mScrollView.scrollTo(0, 0);
						if(mListener != null)
							mListener.isToolBarVisibile(false);
					}
				}
			});
			return false;
		}
		// 判斷是否該濾除 ScrollToolView 觸發捲動事件event ex.二指縮放
		// 濾除捲動事件則需手動隱藏工具列
		else if(mListener != null && mListener.filterOnTouch()){
			 mScrollView.post(new Runnable() {
					@Override
					public void run() {
						Rect r = new Rect();
						mScrollView.getFocusedRect(r);
						if(r.top>0) {
							mScrollView.scrollTo(0, 0);
							if(mListener != null){
								mListener.isToolBarVisibile(false);
							}
						}
					}
				});
			 return false;
		}
		
		// As in onTouch, the release is also given to this view's own intercept handling first.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onInterceptTouchEvent(event); // 放開時先交給父類別處理
		}
		
		if (!filterTouchEvent(event)) // 判斷參數為刪選條件
			return false;
		
		// The gesture detector decides interception: true lets this view take over the rest of the
		// gesture, as decided by YScrollDetector.onScroll.
		return mGesture.onTouchEvent(event);
	}

	/**
	 * 先處理捲動到指定地方，再依捲動位置通知工具列顯示狀態
	 * 
	 * @param event 注入傳遞的 Event
	 * @return 永遠回傳 true
	 */
	private boolean filterTouchEvent(MotionEvent event) {
		// Updates the anchor and direction first, so YScrollDetector sees this event's direction
		// afterwards.
		handleMotionEvent(event);
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			Rect r = new Rect();
			mScrollView.getFocusedRect(r);
			// A press above the toolbar while it is fully shown closes it.
			if(r.top==mTool_layout.getHeight() // 功能列是否顯示
					&& event.getY()<(mScrollView.getHeight()-mTool_layout
							.getHeight())) { // 是否在捲動範圍
				mScrollView.post(new Runnable(){ 
					@Override
					public void run() {
						mScrollView.fullScroll(ScrollViewExt.FOCUS_UP);
						if(mListener!=null) 
							mListener.isToolBarVisibile(false);
					}
				});
			}
		}

                // 單指放開時依捲動位置決定收起或完整顯示功能列
                if (event.getPointerCount() < 2 && (event.getAction() == MotionEvent.ACTION_UP)) {
                        final Rect r = new Rect();
                        mScrollView.getFocusedRect(r);
                        // Example: with a 100 px toolbar, a release at offset 74 closes it, and
                        // one at 75 or more opens it fully.
                        if (r.top < mTool_layout.getHeight() * 0.75) {
                                mScrollView.post(new Runnable(){ // 未達門檻則隱藏功能列
                                        @Override
                                        public void run() {
                                                mScrollView.fullScroll(ScrollViewExt.FOCUS_UP);
                                                if(mListener!=null)
                                                        mListener.isToolBarVisibile(false);
                                        }
                                });
                        } else {
                                mScrollView.post(new Runnable(){
                                        @Override
                                        public void run() {
                                                mScrollView.fullScroll(ScrollViewExt.FOCUS_DOWN);
                                                if(mListener!=null)
                                                        mListener.isToolBarVisibile(true);
                                        }
                                });
                        }
                }

		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) { // 根據捲動顯示功能列
			if (mListener != null) { 
				Rect r = new Rect();
				mScrollView.getFocusedRect(r);
				// During a drag, visibility is reported only at the two extremes; offsets between
				// 0 and the toolbar height report nothing.
				if (r.top >= mTool_layout.getHeight())
					mListener.isToolBarVisibile(true);
				else if(r.top == 0)
					mListener.isToolBarVisibile(false);
			}
		}
		
		return true;
	}
	
	/**
	 * Decides during a drag whether the parent should intercept the vertical scroll from the
	 * scroll view.
	 */
	private class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, 
				float distanceX, float distanceY) {
			// 再判斷位置是否需要攔截一般内容區塊(主要為捲動)的手勢判斷
			Rect r = new Rect();
			mScrollView.getFocusedRect(r);
			// No interception when the toolbar is fully shown and the finger moves up, when it is
			// hidden and the finger moves down, or when it is hidden and the listener says the
			// content is not at its bottom.
			if( (r.top==mTool_layout.getHeight()&&isScrollUp) //工具列已顯示且向上滑動
					|| ((r.top==0 // 工具列已隱藏
						&&!isScrollUp)   //向下滑動
					|| (r.top==0 // 工具列已隱藏
						&&mListener!=null
						&& !mListener.isOnBottomSide()) )) { //內容未捲動到底部
				return false;
			}
			// Otherwise intercepts if the finger moves up by more than 50 px in one step or the
			// step is more vertical than horizontal; for example, dx=10 and dy=30 intercepts.
			if( (isScrollUp // 向上滑動且垂直分量超過 50
					&&Math.abs(distanceY)>50) 
				|| Math.abs(distanceY)>Math.abs(distanceX)) { // 捲動為主
				if( mListener!=null&&r.top==mTool_layout.getHeight()) //工具列已顯示
					mListener.isToolBarVisibile(true);
				else if(mListener!=null&&r.top==0) // 工具列已隱藏
					mListener.isToolBarVisibile(false);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * 以 View 設定底部工具列
	 * 
	 * @param view
	 */
	public void setBottomToolView(View view){
		// Clears any previous toolbar so the tool layout holds at most one child.
		if(mTool_layout.getChildCount()>0) mTool_layout.removeAllViews();
		mTool_layout.addView(view);
	}
	
	/**
	 * 
	 * 以 layout 資源 id 設定底部工具列
	 * 
	 */
	public void setBottomToolView(int resId){
		if(mTool_layout.getChildCount()>0) mTool_layout.removeAllViews();
		// Inflated with this view as parent for its layout params but not attached, then added to
		// the tool layout.
		mTool_layout.addView(LayoutInflater
				.from(getContext())
				.inflate(resId, this, false));
	}
	
	
	public void setCanScroll(boolean b){
		canScroll = b;
	}


	/**
	 * 強制隱藏底部工具列
	 * 
	 */
	public void hideBottomToolBar(){
		mScrollView.post(new Runnable(){
			@Override
			public void run() {
				mScrollView.scrollTo(0, 0);
			}
		});
		// The listener is told at once, before the posted scroll runs.
		if(mListener != null){
			mListener.isToolBarVisibile(false);
		}
	}
	
	public void setListener(ScrollToolViewListener l) {
		mListener = l;
	}
	
	public boolean isToolBarShown() {
		boolean isShown = false;
		if(mScrollView != null) {
			Rect r = new Rect();
			mScrollView.getFocusedRect(r);
			// Any non-zero offset, including a partly revealed toolbar, counts as shown; with no
			// scroll view it reports hidden.
			if(r.top != 0)
				isShown = true;
		}
		return isShown;
	}

}
