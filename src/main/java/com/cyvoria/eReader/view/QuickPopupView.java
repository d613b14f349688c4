/*
 * A PopupWindow that shows a scrollable row or column of child views beside a target rectangle,
 * with an optional arrow pointing at it. The showAt overloads turn an anchor view into a
 * window-relative Rect and show the window at 0,0 with its content hidden. Once the size is known,
 * showPopupPosition fixes the popup size and calls countTopPosition and then countLeftPosition,
 * then moves the window with update(). That order matters: countTopPosition chooses mArrow and may
 * shrink rootHeight, and countLeftPosition reads both. A positive fixed size passed to the
 * constructor overrides the measured size on every show.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;

/**
 * Callers' views go into the inner child layout instead of becoming window content, and
 * backgrounds go onto the kept scroll view, because setContentView and setBackgroundDrawable are
 * overridden below.
 */
public class QuickPopupView extends PopupWindow{
	//顯示位置
	public enum QuickPosition
	{
		/**
		 * Chooses which thin strip of the anchor view showAt(View, QuickPosition) uses as the
		 * target rectangle.
		 */
		TOP,CENTER,BOTTOM
	}
	public enum QuickOrientation
	{
		HORIZONTAL,VERTICAL
	}
	//根據選取Text位置 選擇popupWindow出現位置的優先順序
	public enum QuickPositionPriority
	{
		/**
		 * AUTO_UP and AUTO_DOWN try one side, then the other, then the anchor's vertical centre.
		 * UP and DOWN use one side only and leave clamping to the final bounds check in
		 * countTopPosition.
		 */
		AUTO_UP,AUTO_DOWN,UP,DOWN
	}

	private Context context;
	private QuickOrientation mOrientation;
	private QuickPositionPriority mPriority;

	//Default Popup Size
	private int default_rootWidth = -1;
	/**
	 * Stays -1 unless the constructor got a positive height. When set, it replaces the measured
	 * height on each show, and countLeftPosition makes the unused arrow GONE rather than
	 * INVISIBLE.
	 */
	private int default_rootHeight = -1;

	//The real Popup Size (改變後的)
	private int rootWidth = -1;
	/**
	 * -1 means not yet measured, which MyListenerView checks to take the measured size on its
	 * first report. After that, width deltas are added here, and countTopPosition and
	 * countLeftPosition may shrink these values.
	 */
	private int rootHeight = -1;


	private WindowManager mWindowManager;
	private int screenWidth  = -1;
	/**
	 * Read again in each showAt, so the current display size is used rather than the one seen at
	 * construction.
	 */
	private int screenHeight = -1;
	private ViewGroup mRootView;
	private ImageView arrowUp;
	private ImageView arrowDown;
	/**
	 * Set by countTopPosition to whichever arrow points at the target; countLeftPosition then
	 * gives it its margin and makes it visible.
	 */
	private ImageView mArrow;
	private ViewGroup vScrollView;
	private ViewGroup hScrollView;
	private ViewGroup mScrollView;
	private LinearLayout mChildLayout;
	private Rect viewLocation;
	/**
	 * Target rectangle stored by showAt and read later by showPopupPosition when the size callback
	 * arrives.
	 */
	private Rect mLocation;
	/**
	 * {width, height} of each arrow, always half the image's intrinsic or pixel size. For example,
	 * a 40x20 drawable gives 20x10.
	 */
	private int[] mAarrowUpSize;
	private int[] mAarrowDownSize;
	private boolean isShowArrow;

	public QuickPopupView(Context context,QuickOrientation mOrientation,QuickPositionPriority mPriority, boolean isShowArrow)
	{
		// WRAP_CONTENT is negative, so initView treats both dimensions as not fixed.
		this(context, mOrientation, mPriority, isShowArrow, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}
	public QuickPopupView(Context context,QuickOrientation mOrientation,QuickPositionPriority mPriority,boolean isShowArrow,int mWidth,int mHeight)
	{
		super(context);
		this.context = context;

		this.mOrientation = mOrientation;
		this.mPriority = mPriority;
		this.isShowArrow  = isShowArrow;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
		mRootView = (ViewGroup)inflater.inflate(R.layout.view_quick_popup, null);

		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics display = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(display);
		screenWidth = display.widthPixels;
		screenHeight = display.heightPixels;

		ColorDrawable colorDrawable = new ColorDrawable(0);
		super.setContentView(mRootView);
		// The super call is needed here: the overridden setBackgroundDrawable only paints
		// mScrollView, which is still null at this point. The window itself gets a transparent
		// ColorDrawable (color 0).
		super.setBackgroundDrawable(colorDrawable);
		this.setWidth(LayoutParams.WRAP_CONTENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setAnimationStyle(android.R.style.Animation_Toast);
		this.initView(mWidth, mHeight);
	}
	private void initView(int mWidth,int mHeight)
	{
		arrowUp = (ImageView)mRootView.findViewById(R.id.img_up);
		arrowDown = (ImageView)mRootView.findViewById(R.id.img_down);

		//Set Arrow Size
		Drawable drawableUp = context.getResources().getDrawable(R.drawable.edit_triangle_up);
		Drawable drawableDown = context.getResources().getDrawable(R.drawable.edit_triangle_down);
		mAarrowUpSize = new int[2];
		mAarrowUpSize[0] = drawableUp.getIntrinsicWidth()/2;
		mAarrowUpSize[1] = drawableUp.getIntrinsicHeight()/2;
		mAarrowDownSize = new int[]{drawableDown.getIntrinsicWidth()/2,drawableDown.getIntrinsicHeight()/2};
		LinearLayout.LayoutParams imgUpParam = new LinearLayout.LayoutParams(mAarrowUpSize[0], mAarrowUpSize[1]);
		arrowUp.setLayoutParams(imgUpParam);
		arrowUp.setImageDrawable(drawableUp);

		LinearLayout.LayoutParams imgDownParam = new LinearLayout.LayoutParams(mAarrowDownSize[0], mAarrowDownSize[1]);
		arrowDown.setLayoutParams(imgDownParam);
		arrowDown.setImageDrawable(drawableDown);

		// With arrows disabled, both stay GONE; countLeftPosition only changes arrow visibility
		// when isShowArrow is true.
		if(this.isShowArrow==false)
		{
			this.arrowUp.setVisibility(View.GONE);
			this.arrowDown.setVisibility(View.GONE);
		}


		int scrollWidth;
		// A positive width is recorded as the fixed popup width, and the scroll view fills it.
		// Otherwise the scroll view wraps its content. Height is handled the same way below.
		if(mWidth>0)
		{
			default_rootWidth = mWidth;
			scrollWidth = LayoutParams.MATCH_PARENT;
		}
		else
		{
			scrollWidth = LayoutParams.WRAP_CONTENT;
		}

		int scrollHeight;
		if(mHeight>0)
		{
			default_rootHeight = mHeight;
			scrollHeight = LayoutParams.MATCH_PARENT;
		}
		else
		{
			scrollHeight = LayoutParams.WRAP_CONTENT;
		}

		LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(scrollWidth, scrollHeight);
		scrollParams.weight = 1;

		vScrollView = (ScrollView)mRootView.findViewById(R.id.VScrollView);
		hScrollView = (HorizontalScrollView)mRootView.findViewById(R.id.HScrollView);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight);
		// The child layout is a MyListenerView, so each change in its size triggers repositioning.
		mChildLayout = new MyListenerView(context);

		// Only the scroll view that matches the orientation is kept, and the other is GONE. The
		// child layout gets mWidth and mHeight directly, so negative values such as WRAP_CONTENT
		// pass through as layout constants.
		if(mOrientation==QuickOrientation.VERTICAL)
		{
			hScrollView.setVisibility(View.GONE);
			vScrollView.setLayoutParams(scrollParams);
			vScrollView.addView(mChildLayout,params);
			mChildLayout.setOrientation(LinearLayout.VERTICAL);
			mScrollView = vScrollView;
		}
		else if(mOrientation == QuickOrientation.HORIZONTAL)
		{
			vScrollView.setVisibility(View.GONE);
			hScrollView.setLayoutParams(scrollParams);
			hScrollView.addView(mChildLayout,params);
			mChildLayout.setOrientation(LinearLayout.HORIZONTAL);
			mScrollView = hScrollView;
		}
	}

	//Callback From MyListenerView.onSizeChanged
	private synchronized void showPopupPosition(int caclPopupWidth , int caclPopupHeight)
	{
		mRootView.setVisibility(View.VISIBLE);
		rootWidth+=caclPopupWidth;
		rootHeight+=caclPopupHeight;
		if(default_rootWidth>0)
		{
			rootWidth = default_rootWidth ;
		}
		if(default_rootHeight>0)
		{
			rootHeight = default_rootHeight ;
		}

		int positionTop = countTopPosition(mLocation);
		int positionLeft = countLeftPosition(mLocation);
		update(positionLeft, positionTop ,rootWidth ,rootHeight);
	}

	/**
	 * Returns the window's top y and sets mArrow; it may also shrink rootHeight. Example with
	 * AUTO_UP on a 1000 px screen, target top 100, bottom 140, height 300: 100-300 = -200 is below
	 * 1, so the popup goes below at 140 with the up arrow. Since 140+300 = 440 fits, 140 is
	 * returned.
	 */
	private int countTopPosition(Rect mRect)
	{
		int tempPositionTop = -1;
		if(mPriority == QuickPositionPriority.AUTO_UP)
		{
			mArrow = arrowDown;
			tempPositionTop = mRect.top - rootHeight;
			if(tempPositionTop<1)
			{
				mArrow = arrowUp;
				tempPositionTop = mRect.bottom;

				if(tempPositionTop + rootHeight > screenHeight)
				{
					mArrow = arrowDown;
					tempPositionTop = mRect.centerY();
				}
			}
		}
		else if(mPriority == QuickPositionPriority.AUTO_DOWN)
		{

			mArrow = arrowUp;
			tempPositionTop = mRect.bottom;
			if(tempPositionTop + rootHeight >screenHeight)
			{

				mArrow = arrowDown;
				tempPositionTop = mRect.top - rootHeight;
				if(tempPositionTop<1)
				{
					mArrow = arrowUp;
					tempPositionTop = mRect.centerY();
				}
			}
		}
		else if(mPriority == QuickPositionPriority.UP)
		{
			mArrow = arrowDown;
			tempPositionTop = mRect.top - rootHeight;
		}
		else if(mPriority == QuickPositionPriority.DOWN)
		{
			mArrow = arrowUp;
			tempPositionTop = mRect.bottom;
		}
		else
		{
			tempPositionTop = 0;
		}

		// A popup at least as tall as the screen goes on the side away from the target's half of
		// the screen, and its height is cut to the room there. For example, centerY 700 on a 1000
		// px screen gives top 1 and height rect.top-1.
		if(rootHeight>=screenHeight)
		{
			if(mRect.centerY()>screenHeight/2)
			{
				mArrow = arrowDown;
				tempPositionTop = 1;
				rootHeight = mRect.top-1;
			}
			else
			{
				mArrow = arrowUp;
				tempPositionTop = mRect.bottom;
				rootHeight = screenHeight-tempPositionTop-1;
			}
		}
		else
		{
			// Final clamp: if the popup would start above the screen, it is pinned at 1 and its
			// height cut to the space above the target. If it would overflow the bottom, it moves
			// below the target and is cut to the space below.
			if(tempPositionTop<1)
			{
				tempPositionTop = 1;
				rootHeight = mRect.top - tempPositionTop ;
			}
			else if(tempPositionTop + rootHeight > screenHeight)
			{
				tempPositionTop = mRect.bottom;
				rootHeight = screenHeight-tempPositionTop-1;
			}
		}

		return tempPositionTop;
	}

	/**
	 * Returns the window's left x and sets the arrow's left margin so that the arrow sits under
	 * the target's centerX, using the arrow size chosen by countTopPosition.
	 */
	private int countLeftPosition(Rect mRect)
	{
		int tempPositionLeft = -1;
		int ArrowLeftMargin = -1;
		int[] mArrowSize;
		if(mArrow == arrowUp)
		{
			mArrowSize = mAarrowUpSize;
		}
		else
		{
			mArrowSize = mAarrowDownSize;
		}

		// The two lines reduce to left = centerX - rootWidth/2, because the arrow half-width and
		// (screenWidth-rootWidth) are added back exactly. Example: screen 1000, width 400, centerX
		// 300, arrow 20 gives margin -310 and left 100.
		ArrowLeftMargin = mRect.centerX() - (screenWidth-rootWidth) - mArrowSize[0]/2;
		tempPositionLeft = ArrowLeftMargin  +(mArrowSize[0]/2) + (screenWidth-rootWidth) - rootWidth/2;
		// When pinned to an edge, the margin is measured from the new left, so the arrow still
		// points at centerX.
		if(tempPositionLeft <=0)
		{
			tempPositionLeft = 1;
			ArrowLeftMargin = (mRect.centerX()) -tempPositionLeft -mArrowSize[0]/2 ;
		}
		else if(tempPositionLeft+rootWidth>=screenWidth)
		{

			// Keeps the right edge one pixel inside the screen.
			tempPositionLeft = screenWidth-rootWidth-1;
			if(tempPositionLeft+rootWidth>=screenWidth)
			{				
				tempPositionLeft = tempPositionLeft - (tempPositionLeft+rootWidth-screenWidth) - 1;
			}
			ArrowLeftMargin = (mRect.centerX()) -tempPositionLeft -mArrowSize[0]/2 ;
		}
		else if(tempPositionLeft+ArrowLeftMargin < mRect.centerX())
		{
			// Shifts right by the gap between centerX and left+margin, then pulls back if the
			// right edge overflows. In the 300/400/1000 example this gives 610, then 599.
			tempPositionLeft = tempPositionLeft + (mRect.centerX()-(tempPositionLeft+ArrowLeftMargin) ) ;
			if(tempPositionLeft+rootWidth>screenWidth)
			{
				tempPositionLeft = tempPositionLeft - (tempPositionLeft+rootWidth-screenWidth) - 1;
			}
			ArrowLeftMargin = (mRect.centerX()) -tempPositionLeft -mArrowSize[0]/2 ;
		}

		//Double check in case rootWdith > (screenWidth-rootWidth)

		if(tempPositionLeft <=0)
		{
			// Second guard against a left edge that is not positive after the shifts above.
			tempPositionLeft = 1;
			ArrowLeftMargin = (mRect.centerX()) -tempPositionLeft -mArrowSize[0]/2 ;
		}
		// Whenever the popup fits strictly inside the screen when centred on centerX, this
		// replaces every earlier result. In the example it restores left 100 with margin
		// 300-100-10 = 190.
		if(mRect.centerX() + rootWidth / 2 < screenWidth && mRect.centerX() - rootWidth / 2 > 0) {
			tempPositionLeft = mRect.centerX() - rootWidth / 2;
			ArrowLeftMargin = mRect.centerX() - tempPositionLeft - mArrowSize[0] / 2;
		}
		// The cap comes after left is chosen but before showPopupPosition passes rootWidth to
		// update().
		if(this.rootWidth>=screenWidth)
		{
			this.rootWidth = screenWidth-2;
		}

		// INVISIBLE keeps the unused arrow's space in the layout, while GONE, used when the height
		// is fixed, removes it. Either way, only mArrow is shown next.
		if(isShowArrow==true&&this.default_rootHeight>0) // Hidden ARROW
		{
			this.arrowUp.setVisibility(View.GONE);
			this.arrowDown.setVisibility(View.GONE);
		}
		else if(isShowArrow)
		{
			this.arrowUp.setVisibility(View.INVISIBLE);
			this.arrowDown.setVisibility(View.INVISIBLE);
		}
		if(isShowArrow)
		{
			if(mArrow!=null)
				mArrow.setVisibility(View.VISIBLE);
		}

		// If the target's centre is off-screen, the margin is moved by the overshoot. For example,
		// centerX -30 adds 30.
		if (mRect.centerX()>screenWidth) {
			int tmp = mRect.centerX() - screenWidth;
			ArrowLeftMargin = ArrowLeftMargin - tmp;
		} else if (mRect.centerX()<0){
			ArrowLeftMargin = ArrowLeftMargin - mRect.centerX();
		}

		//Set Arrow Position
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(mArrowSize[0], mArrowSize[1]);
		arrowParams.leftMargin = ArrowLeftMargin;
		mArrow.setLayoutParams(arrowParams);

		return tempPositionLeft;
	}

	private void showAt(View parent,Rect mRect)
	{
		// Stored for the asynchronous size callback, which has no other way to learn the target.
		this.mLocation = mRect;
		DisplayMetrics mDisplay = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(mDisplay);
		screenWidth = mDisplay.widthPixels;
		screenHeight = mDisplay.heightPixels;
		// The window is shown at 0,0 and the content is hidden until its size is known, either
		// reported by MyListenerView or kept from an earlier show; showPopupPosition then makes
		// it visible and moves it with update().
		showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
		mRootView.setVisibility(View.INVISIBLE);
		// An already laid-out child may report no size change, so the popup is positioned right
		// away instead of waiting for MyListenerView.
		if(mChildLayout.getWidth()>0 && mChildLayout.getHeight()>0)
		{
			showPopupPosition(0, 0);
		}
	}

	/**
	 * Returns the view's bounds in its window's coordinates. Any exception from
	 * getLocationInWindow, such as one from a null view, yields null, which the showAt overloads
	 * treat as nothing to show.
	 */
	public static Rect locateView(View view)
	{
		int location[] = new int[2];
		try
		{
			view.getLocationInWindow(location);
		}
		catch(Exception ex)
		{
			return null;
		}
		Rect loc = new Rect();
		loc.left = location[0];
		loc.top = location[1];
		loc.right = location[0]+view.getWidth();
		loc.bottom = location[1]+view.getHeight();
		return loc;
	}

	/**
	 * Overrides PopupWindow so that the window content stays mRootView; only the child layout's
	 * views are replaced.
	 */
	public void setContentView(View v)
	{
		super.setContentView(mRootView);
		mChildLayout.removeAllViews();
		mChildLayout.addView(v);
	}

	public void setContentView(View v ,LinearLayout.LayoutParams params)
	{
		super.setContentView(mRootView);
		mChildLayout.removeAllViews();
		mChildLayout.addView(v, params);
	}
	/**
	 * Takes the scroll views out and puts the child layout straight into mRootView at index 1. The
	 * child layout gets weight 1 only when the fixed height is at least the cap of 350 dp on pads
	 * and 300 dp otherwise.
	 */
	public void setRootView(View rootView) {
		this.mRootView.removeView(this.vScrollView);
		this.mRootView.removeView(this.hScrollView);
		this.mScrollView.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int maxHeight = SystemManager.getInstance().isPad()?SystemManager.getInstance().convertDpToPixel(350):SystemManager.getInstance().convertDpToPixel(300);
		if(maxHeight<= this.default_rootHeight)
		{
			params.weight = 1;
		}
		if(mChildLayout.getParent() != null) {
			((ViewGroup)mChildLayout.getParent()).removeView(mChildLayout);
		}

		this.mRootView.addView(mChildLayout, 1, params);

		this.mChildLayout.addView(rootView);
	}
	/**
	 * Same restructuring, but the child layout always fills with weight 1 and takes the given
	 * background, and rootView gets the caller's params.
	 */
	public void setRootView(View rootView ,LinearLayout.LayoutParams params, int backgroundId) {
		this.mRootView.removeView(this.vScrollView);
		this.mRootView.removeView(this.hScrollView);
		this.mScrollView.removeAllViews();
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params1.weight = 1;
		if(mChildLayout.getParent() != null) {
			ViewGroup parent = (ViewGroup)mChildLayout.getParent();
			parent.removeView(mChildLayout);
		}
		this.mRootView.addView(mChildLayout, 1, params1);
		this.mChildLayout.addView(rootView, params);
		this.mChildLayout.setBackgroundResource(backgroundId);
	}

	/**
	 * Applies to the kept scroll view, not to the window, whose background stays transparent.
	 */
	public void setBackgroundResource(int ResId)
	{
		if(this.mScrollView!=null)
		{
			this.mScrollView.setBackgroundResource(ResId);
		}
	}

	/**
	 * Overrides PopupWindow's method; it does nothing while mScrollView is null, which is why the
	 * constructor calls super directly.
	 */
	public void setBackgroundDrawable(Drawable mDrawable)
	{
		if(this.mScrollView!=null)
		{
			this.mScrollView.setBackground(mDrawable);
		}
	}
	/**
	 * 设置内容布局背景颜色
	 * @param ResId
	 */
	public void setBackgroundColor(int ResId)
	{
		if(this.mScrollView!=null)
		{
			this.mScrollView.setBackgroundColor(ResId);
		}
	}

	public void setArrowUpImageResource(int ResId)
	{
		setArrowUpImageDrawable(context.getResources().getDrawable(ResId));
	}
	/**
	 * The new size is half the bitmap's pixel size, which countLeftPosition uses at the next show;
	 * a null bitmap is ignored.
	 */
	public void setArrowUpImageBitmap(Bitmap mBmp,int left,int top)
	{
		if(mBmp==null)return;
		mAarrowUpSize = new int[]{mBmp.getWidth()/2,mBmp.getHeight()/2} ;
		LinearLayout.LayoutParams imgUpParams = new LinearLayout.LayoutParams(mAarrowUpSize[0], mAarrowUpSize[1]);
		arrowUp.setLayoutParams(imgUpParams);
		arrowUp.setImageBitmap(mBmp);
	}
	public void setArrowUpImageDrawable(Drawable mDrawable)
	{
		if(mDrawable==null)return;
		mAarrowUpSize = new int[]{mDrawable.getIntrinsicWidth()/2,mDrawable.getIntrinsicHeight()/2} ;
		LinearLayout.LayoutParams imgUpParams = new LinearLayout.LayoutParams(mAarrowUpSize[0], mAarrowUpSize[1]);
		arrowUp.setLayoutParams(imgUpParams);
		arrowUp.setImageDrawable(mDrawable);
	}

	public void setArrowDownImageResource(int ResId)
	{
		setArrowDownImageDrawable(context.getResources().getDrawable(ResId));
	}
	public void setArrowDownImageBitmap(Bitmap mBmp)
	{
		if(mBmp==null)return;
		mAarrowDownSize = new int[]{mBmp.getWidth()/2,mBmp.getHeight()/2} ;
		LinearLayout.LayoutParams imgDownParams = new LinearLayout.LayoutParams(mAarrowDownSize[0], mAarrowDownSize[1]);
		arrowDown.setLayoutParams(imgDownParams);
		arrowDown.setImageBitmap(mBmp);
	}
	/**
	 * Like the up-arrow setters: a null drawable is ignored, and the size is half the intrinsic
	 * size.
	 */
	public void setArrowDownImageDrawable(Drawable mDrawable)
	{
		if(mDrawable==null)return;
		mAarrowDownSize = new int[]{mDrawable.getIntrinsicWidth()/2,mDrawable.getIntrinsicHeight()/2} ;
		LinearLayout.LayoutParams imgDownParams = new LinearLayout.LayoutParams(mAarrowDownSize[0], mAarrowDownSize[1]);
		arrowDown.setLayoutParams(imgDownParams);
		arrowDown.setImageDrawable(mDrawable);
	}

	/**
	 * Appends without clearing, unlike setContentView.
	 */
	public void addChildView(View mView)
	{

		LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		this.mChildLayout.addView(mView, params);
	}
	public void addChildView(View mView , LinearLayout.LayoutParams params)
	{


		this.mChildLayout.addView(mView, params);
	}

	/**
	 * Inflated with no parent, so the resource's root layout attributes are not applied, and
	 * addView gives it default params.
	 */
	public void addChildView(int mViewId)
	{


		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
		this.mChildLayout.addView(inflater.inflate(mViewId, null));
	}
	public void removeAllViews()
	{
		if(this.mChildLayout!=null)
		{
			this.mChildLayout.removeAllViews();
		}
	}

	/**
	 * Anchors on the whole view; nothing is shown when parent is null or cannot be located.
	 */
	public void showAt(View parent)
	{
		if(parent!=null)
		{
			viewLocation = locateView(parent);
			if(viewLocation!=null) showAt(parent,viewLocation);
		}
	}
	/**
	 * The offsets move the whole target rectangle before positioning.
	 */
	public void showAt(View parent , int offsetX , int offsetY)
	{
		if(parent!=null)
		{

			viewLocation = locateView(parent);
			if(viewLocation!=null)
			{
				viewLocation.left+=offsetX;
				viewLocation.right+=offsetX;
				viewLocation.top+=offsetY;
				viewLocation.bottom+=offsetY;
				showAt(parent,viewLocation);
			}
		}
	}

	/**
	 * 顯示位置
	 * @param parent 來源View
	 * @param position ENUM: TOP , CENTER , BOTTOM
	 */
	public void showAt(View parent , QuickPosition position)
	{
		if(parent!=null)
		{
			viewLocation = locateView(parent);
			if(viewLocation!=null)
			{
				if(position == QuickPosition.TOP)
				{
					Rect tempRect = new Rect(viewLocation.left,viewLocation.top,viewLocation.right,viewLocation.top+2);
					showAt(parent,tempRect);
				}
				else if(position == QuickPosition.CENTER)
				{
					Rect tempRect = new Rect(viewLocation.left,viewLocation.centerY(),viewLocation.right,viewLocation.centerY()+1);
					showAt(parent,tempRect);
				}
				else if(position == QuickPosition.BOTTOM)
				{
					Rect tempRect = new Rect(viewLocation.left,viewLocation.bottom,viewLocation.right,viewLocation.bottom+1);
					showAt(parent,tempRect);
				}
			}
		}
	}

	/**
	 * Sets both dimensions of the child layout, using FrameLayout params as it has inside a scroll
	 * view.
	 */
	public void setHeight(int width, int height) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		mChildLayout.setLayoutParams(params);
	}

	//Listen PopView Size change .
	private class MyListenerView extends LinearLayout
	{
		public MyListenerView(Context context) {
			super(context);
		}

		/**
		 * The first report, while a root dimension is still -1, takes mRootView's measured size.
		 * Later reports pass only the width change, so rootHeight changes afterwards only through
		 * the fixed height or the clamps in countTopPosition. For example, a child widening from
		 * 200 to 260 adds 60.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			int dataX = w-oldw;
			boolean isFirstCount = (rootWidth==-1)||(rootHeight==-1);
			if(isFirstCount)
			{
				rootWidth = mRootView.getMeasuredWidth();
				rootHeight = mRootView.getMeasuredHeight();
				showPopupPosition(0 , 0);
			}
			else
			showPopupPosition(dataX, 0);
		}
	}

}
