/*
 * Wraps caller content in an inflated root layout that holds one scroll container (vertical or
 * horizontal) and an optional up or down arrow, and places the window next to an anchor rectangle
 * on screen. Showing has two phases: showAt puts the window at 0,0 hidden, then showPopupPosition
 * computes the top and left and moves the window with update. The root size is first read when the
 * inner child layout reports its size in onSizeChanged, and later width changes are added as
 * deltas. countTopPosition chooses the arrow (mArrow) and may shrink rootHeight, and
 * countLeftPosition reads both, so the top must be computed first.
 */
package com.cyvoria.eReader.viewer.article;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.QuickPopupView.QuickOrientation;
import com.cyvoria.eReader.view.QuickPopupView.QuickPosition;
import com.cyvoria.eReader.view.QuickPopupView.QuickPositionPriority;

public class ArticlePopupView extends PopupWindow {

	private View mRootView, mScrollView;
	private RelativeLayout mChildLayout;
	private WindowManager mWindowManager;
	private QuickOrientation mOrientation;
	private QuickPositionPriority mPriority;
	private boolean isShowArrow;

	// Arrow
	private ImageView arrowUp, arrowDown;
	/**
	 * Arrow sizes as {width, height} in pixels; the up size starts at 16dp square, the down size
	 * at half the drawable's intrinsic size, and the arrow setters replace them.
	 */
	private int[] mAarrowUpSize, mAarrowDownSize;
	private ImageView mArrow;

	// Popup Window
	private int default_rootWidth = -1, default_rootHeight = -1;
	/**
	 * Current window size in pixels; -1 means not measured yet, which onSizeChanged uses to spot
	 * the first layout. A positive default_rootWidth or default_rootHeight overrides these on
	 * every reposition.
	 */
	private int rootWidth = -1, rootHeight = -1;
	/**
	 * mLocation is the anchor of the latest show; viewLocation is the anchor's screen rectangle
	 * found by the public showAt overloads.
	 */
	private Rect mLocation, viewLocation;
	private int screenWidth = -1, screenHeight = -1;
	private int marginBottom = 0;
	private Context context;

	public ArticlePopupView(Context context, QuickOrientation orientation,
			QuickPositionPriority priority, boolean isShowArrow) {
		// Width and height that are not positive keep the size driven by content in initView.
		this(context, orientation, priority, isShowArrow,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
	}

	public ArticlePopupView(Context context, QuickOrientation orientation,
			QuickPositionPriority priority, boolean isShowArrow, int width,
			int height, int marginBottom) {
		super(context);
		this.context = context;
		mOrientation = orientation;
		mPriority = priority;
		this.isShowArrow = isShowArrow;

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = inflator.inflate(R.layout.article_view_quick_popup, null);
		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Screen size is read here and again on each show, so a rotation between shows is picked
		// up.
		screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		// initial
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// The super calls are needed because the overridden setters target mChildLayout and
		// mScrollView, which initView has not created yet.
		super.setContentView(mRootView);
		super.setBackgroundDrawable(dw);

		super.setWidth(LayoutParams.WRAP_CONTENT);
		super.setHeight(LayoutParams.WRAP_CONTENT);
		super.setAnimationStyle(android.R.style.Animation_Toast);

		// Runs last, since it reads context, mRootView and isShowArrow set above.
		initView(width, height, marginBottom);
	}
	
	private void initView(int width, int height, int marginBottom){
		this.marginBottom = marginBottom;
		arrowUp = (ImageView) mRootView.findViewById(R.id.img_up);
		arrowDown = (ImageView) mRootView.findViewById(R.id.img_down);

		// arrow bitmap
		Drawable arrowUp_Src = context.getResources().getDrawable(
				R.drawable.edit_triangle_up);
		Drawable arrowDown_Src = context.getResources().getDrawable(
				R.drawable.edit_triangle_down);

		// set arrow size

		mAarrowUpSize = new int[] {
				SystemManager.getInstance().convertDpToPixel(16),
				SystemManager.getInstance().convertDpToPixel(16) };
		// Half the intrinsic size, e.g. a 32x20 drawable gives a 16x10 px arrow.
		mAarrowDownSize = new int[] {
				arrowDown_Src.getIntrinsicWidth() / 2,
				arrowDown_Src.getIntrinsicHeight() / 2 };
		

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				mAarrowUpSize[0], mAarrowUpSize[1]);
		arrowUp.setLayoutParams(params);
		arrowUp.setImageDrawable(arrowUp_Src);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				mAarrowDownSize[0], mAarrowDownSize[1]);
		arrowDown.setLayoutParams(params1);
		arrowDown.setImageDrawable(arrowDown_Src);

		// Is show arrow
		if (!isShowArrow) {
			// GONE arrows take no space in the root layout.
			arrowUp.setVisibility(View.GONE);
			arrowDown.setVisibility(View.GONE);
		}

		int scrollWidthParam = LayoutParams.WRAP_CONTENT;
		int scrollHeightParam = LayoutParams.WRAP_CONTENT;
		// A positive width fixes the window width and makes the scroll container fill it; e.g.
		// width 300 sets default_rootWidth to 300, which showPopupPosition then uses instead of
		// the measured width.
		if (width > 0) {
			default_rootWidth = width;
			scrollWidthParam = LayoutParams.FILL_PARENT;
		}
		if (height > 0) {
			default_rootHeight = height;
			scrollHeightParam = LayoutParams.FILL_PARENT;
		}
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
				scrollWidthParam, scrollHeightParam);
		// Leaves marginBottom pixels below the scroll container.
		scrollParams.setMargins(0, 0, 0, marginBottom);

		ViewGroup vScrollView = (ViewGroup) mRootView
				.findViewById(R.id.VScrollView);
		ViewGroup hScrollView = (HorizontalScrollView) mRootView
				.findViewById(R.id.HScrollView);

		// Width and height go in unchanged, so WRAP_CONTENT stays wrap-content for the child
		// layout.
		FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
				width, height);

		// Size changes of this child layout are what trigger repositioning.
		mChildLayout = new MyListenerView(this.context);
		// Only the container for the chosen orientation is kept; the other is hidden.
		if (mOrientation == QuickOrientation.VERTICAL) {
			hScrollView.setVisibility(View.GONE);
			vScrollView.setLayoutParams(scrollParams);
			vScrollView.addView(mChildLayout, fParams);

			mScrollView = vScrollView;
		} else if (mOrientation == QuickOrientation.HORIZONTAL) {
			vScrollView.setVisibility(View.GONE);
			hScrollView.setLayoutParams(scrollParams);
			hScrollView.addView(mChildLayout, fParams);

			mScrollView = hScrollView;
		}
	}

	/**
	 * Holds the caller's views and repositions the popup whenever its own size changes.
	 */
	private class MyListenerView extends RelativeLayout {

		public MyListenerView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
			super.onSizeChanged(xNew, yNew, xOld, yOld);
			// On the first call (either root size still -1) the measured size of the whole root,
			// arrows and margin included, is taken with no delta. Later calls add only the width
			// change, e.g. the child growing from 200 to 260 px adds 60 to rootWidth; height
			// changes are passed as 0.
			boolean isInit = false;
			int newDx = xNew - xOld;

			if (rootWidth == -1)
				isInit = true;
			if (rootHeight == -1)
				isInit = true;
			if (isInit) {
				rootWidth = mRootView.getMeasuredWidth();
				rootHeight = mRootView.getMeasuredHeight();
				showPopupPosition(0, 0);
			} else
				showPopupPosition(newDx, 0);
		}

	};

	/**
	 * location is the anchor in screen pixels.
	 */
	private void showAt(View v, Rect location) {
		mLocation = location;

		screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		// The window is shown at 0,0 and hidden; the real position is set by showPopupPosition,
		// right away when a size is already known, else once the child layout reports its size.
		showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
		// Stays invisible until showPopupPosition makes it visible.
		mRootView.setVisibility(View.INVISIBLE);
		if (rootWidth != -1 && rootHeight != -1)
			showPopupPosition(0, 0);
	}

	/**
	 * Makes the root visible, applies the deltas, then lets any fixed default size win before
	 * positioning.
	 */
	private synchronized void showPopupPosition(int changeX, int changeY) {
		mRootView.setVisibility(View.VISIBLE);
		rootWidth += changeX;
		rootHeight += changeY;
		if (default_rootWidth > 0)
			rootWidth = default_rootWidth;
		if (default_rootHeight > 0)
			rootHeight = default_rootHeight;

		// Top goes first because it sets mArrow and may clamp rootHeight, both read by
		// countLeftPosition.
		int popupTop = countTopPosition(mLocation);
		int popupLeft = countLeftPosition(mLocation);// 頁面左邊的左右坐標
		// Moves and resizes the window that is already showing.
		update(popupLeft, popupTop, rootWidth, rootHeight);
	}

	/**
	 * Returns the window's y in screen pixels. A window above the anchor uses the down arrow, one
	 * below uses the up arrow; AUTO_UP and AUTO_DOWN switch sides when the preferred side does not
	 * fit, UP and DOWN force their side.
	 */
	private int countTopPosition(Rect location) {
		int popupTop = 0;
		// up or down
		if (mPriority == QuickPositionPriority.AUTO_UP) {
			/** 上方優先 */
			mArrow = arrowDown;
			popupTop = location.top - rootHeight;
			// E.g. anchor top 100 and height 300 give -200, so the window moves below the anchor.
			if (popupTop < 1) {
				mArrow = arrowUp;
				popupTop = location.bottom;
			}
		} else if (mPriority == QuickPositionPriority.AUTO_DOWN) {
			/** 下方優先 */
			mArrow = arrowUp;
			popupTop = location.bottom;
			if (popupTop + rootHeight > screenHeight) {
				mArrow = arrowDown;
				popupTop = location.top - rootHeight;
			}
		} else if (mPriority == QuickPositionPriority.UP) {
			/** 強制上方 */
			mArrow = arrowDown;
			popupTop = location.top - rootHeight;
		} else if (mPriority == QuickPositionPriority.DOWN) {
			/** 強制下方 */
			mArrow = arrowUp;
			popupTop = location.bottom;
		}

		// A window as tall as the screen goes to the side chosen by the anchor center versus
		// mid-screen and shrinks to the room there with 1 px spare; e.g. screen 1920 and anchor
		// center 1200 put it at y 1 with height anchor.top - 1.
		if (rootHeight >= screenHeight) {
			if (location.centerY() > screenHeight / 2) {
				mArrow = arrowDown;
				popupTop = 1;
				rootHeight = location.top - 1;
			} else {
				mArrow = arrowUp;
				popupTop = location.bottom;
				rootHeight = screenHeight - popupTop - 1;
			}
		} else if (popupTop < 1) {
			/** 當上方放置超過範圍時 */
			popupTop = 1;
			// Above did not fit: pin at y 1 and shrink to end at the anchor's top.
			rootHeight = location.top - 1;
		} else if (popupTop + rootHeight > screenHeight) {
			/** 當下方放置超過範圍時 */
			popupTop = location.bottom;
			// Below did not fit: start at the anchor's bottom and shrink to stop 1 px above the
			// screen bottom.
			rootHeight = screenHeight - popupTop - 1;
		}
		return popupTop;
	}

	/**
	 * Returns the window's x, sets the chosen arrow's left margin so it points at the anchor's
	 * center, and sets the arrow visibility.
	 */
	private int countLeftPosition(Rect location) {
		int[] arrowSize;
		if (mArrow == arrowUp) {
			arrowSize = mAarrowUpSize;
		} else {
			arrowSize = mAarrowDownSize;
		}

		// Left-Right
		int viewCenter = location.centerX();
		// These steps reduce to centering on the anchor: with screen 1080, width 400, center 300
		// and arrow width 16, popupLeft is 680, arrowLeft -388, newArrowCenter -380, so popupLeft
		// becomes 100 = 300 - 200.
		int popupLeft = screenWidth - rootWidth;
		int arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;
		int newArrowCenter = arrowLeft + arrowSize[0] / 2;
		popupLeft = popupLeft + newArrowCenter - rootWidth / 2;
		
		int viewTopCenter = location.centerY();
		int i = viewTopCenter - this.rootHeight - arrowSize[1] + 8;

		// Edge clamps keep the window at least 1 px inside the screen; each recomputes arrowLeft
		// so the arrow stays on the anchor center.
		if (popupLeft <= 0) {
			/** 當左方放置超過範圍時 */
			popupLeft = 1;
			arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;
		} else if (popupLeft + rootWidth >= screenWidth) {
			/** 當右方放置超過範圍時 */
			popupLeft = screenWidth - rootWidth - 1;
			
			if(popupLeft + rootWidth >= screenWidth)
				popupLeft = popupLeft - ((popupLeft + rootWidth) - screenWidth) - 1;
			arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;

		} else if (popupLeft + arrowLeft < viewCenter) {
			/** 當箭頭偏離下方view時 */
			popupLeft = popupLeft + (viewCenter - (popupLeft + arrowLeft));
			
			if(popupLeft + rootWidth > screenWidth)
				popupLeft = popupLeft - ((popupLeft + rootWidth) - screenWidth) - 1;
			arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;
		}
		
		// Final guard against the right-edge shifts pushing the window past the left edge.
		if (popupLeft <= 0) {
			/** 超出這階時，popup 范置在左方 */
			popupLeft = 1;
			arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;
		}
		
		// When a window centered on the anchor fits fully on screen, centering overrides the
		// earlier clamps.
		if((viewCenter + rootWidth / 2) < screenWidth &&
				(viewCenter - rootWidth / 2) > 0){
			popupLeft = viewCenter - rootWidth / 2;
			arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;
		}
		
		// Caps the width passed to update; the left was already computed with the uncapped width.
		if(rootWidth >= screenWidth)
			rootWidth = screenWidth - 2;

		// Is Show
		if (isShowArrow && default_rootHeight > 0) {
			arrowUp.setVisibility(View.GONE);
			arrowDown.setVisibility(View.GONE);
		} else if (isShowArrow) {
			arrowUp.setVisibility(View.INVISIBLE);
			arrowDown.setVisibility(View.INVISIBLE);
		}
		
		if(isShowArrow && mArrow != null)
			mArrow.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				arrowSize[0], arrowSize[1]);
		params.leftMargin = arrowLeft;
		// Places the arrow at the bottom of the child layout's current height, raised by its own
		// height plus 1dp.
		params.topMargin = mChildLayout.getHeight() - (arrowSize[1] + SystemManager
				.getInstance().convertDpToPixel(1));
		mArrow.setLayoutParams(params);

		return popupLeft;
	}

	/**
	 * Returns the view's screen bounds in pixels, or null when getLocationOnScreen throws.
	 */
	public static Rect locateView(View v) {

		int[] loc_int = new int[2];
		Rect rect = null;
		try {
			v.getLocationOnScreen(loc_int);
		} catch (Exception e) {
			return rect;
		}
		rect = new Rect();
		rect.left = loc_int[0];
		rect.top = loc_int[1];
		rect.right = rect.left + v.getWidth();
		rect.bottom = rect.top + v.getHeight();
		return rect;
	}

	/**
	 * The root stays the window content; the given view replaces all previous children of the
	 * child layout.
	 */
	@Override
	public void setContentView(View v) {
		super.setContentView(mRootView);
		mChildLayout.removeAllViews();
		mChildLayout.addView(v);
	}

	public void setContentView(View v, RelativeLayout.LayoutParams params) {
		super.setContentView(mRootView);
		mChildLayout.removeAllViews();
		mChildLayout.addView(v, params);
	}

	/**
	 * Background setters style the scroll container, leaving the window's own background
	 * transparent.
	 */
	public void setBackgroundResource(int resId) {
		mScrollView.setBackgroundResource(resId);
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		mScrollView.setBackgroundDrawable(background);
	}

	public void setBackgroundColor(int color) {
		mScrollView.setBackgroundColor(color);
	}

	public void setArrowUpImageResource(int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		setArrowUpImageDrawable(drawable);
	}

	/**
	 * 單位是pixel
	 * @param bmp
	 * @param width
	 * @param height
	 */
	public void setArrowUpImageBitmap(Bitmap bmp, int width, int height) {
		// A null bitmap is ignored; here the size comes from the arguments as given, not from the
		// bitmap.
		if (bmp != null) {
			// Arrow size is the given width and height in pixels.
			mAarrowUpSize = new int[] { width, height };

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mAarrowUpSize[0], mAarrowUpSize[1]);
			arrowUp.setLayoutParams(params);
			arrowUp.setImageBitmap(bmp);
		}
	}

	/**
	 * 單位是pixel
	 * @param drawable
	 */
	public void setArrowUpImageDrawable(Drawable drawable) {
		if (drawable != null) {
			// Arrow size is half the intrinsic size, as for the initial down arrow.
			mAarrowUpSize = new int[] { drawable.getIntrinsicWidth() / 2,
					drawable.getIntrinsicHeight() / 2};

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mAarrowUpSize[0], mAarrowUpSize[1]);
			arrowUp.setLayoutParams(params);
			arrowUp.setImageDrawable(drawable);
		}
	}

	
	public void setArrowDownImageResource(int resId){
		Drawable drawable = context.getResources().getDrawable(resId);
		setArrowDownImageDrawable(drawable);
	}
	
	/**
	 * 單位是pixel
	 * @param bmp
	 */
	public void setArrowDownImageBitmap(Bitmap bmp) {
		if (bmp != null) {
			// Down arrow size is half the bitmap's pixel size.
			mAarrowDownSize = new int[] { bmp.getWidth() / 2,
					bmp.getHeight() / 2 };

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mAarrowDownSize[0], mAarrowDownSize[1]);
			arrowDown.setLayoutParams(params);
			arrowDown.setImageBitmap(bmp);
		}
	}

	/**
	 * 單位是pixel
	 * @param drawable
	 */
	public void setArrowDownImageDrawable(Drawable drawable ) {
		if (drawable != null) {
			mAarrowDownSize = new int[] { drawable.getIntrinsicWidth() / 2,
					drawable.getIntrinsicHeight() / 2 };

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mAarrowDownSize[0], mAarrowDownSize[1]);
			arrowDown.setLayoutParams(params);
			arrowDown.setImageDrawable(drawable);
		}
	}

	/**
	 * Appends without removing existing children, unlike setContentView.
	 */
	public void addChildView(View child) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mChildLayout.addView(child, params);
	}

	public void addChildView(View child, RelativeLayout.LayoutParams params) {
		mChildLayout.addView(child, params);
	}

	public void addChildView(int layoutResID) {
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and added with the child layout's default params.
		mChildLayout.addView(inflator.inflate(layoutResID, null));
	}

	public void showAt(View v) {
		if (v != null) {
			// Nothing is shown when v is null or its screen location cannot be read.
			viewLocation = locateView(v);
			if (viewLocation != null)
				showAt(v, viewLocation);
		}
	}

	public void showAt(View v, int paddingLeft, int paddingTop) {
		if (v != null) {
			viewLocation = locateView(v);
			if (viewLocation != null) {
				// Shifts the anchor by the padding in pixels without resizing it.
				viewLocation.left = viewLocation.left + paddingLeft;
				viewLocation.right = viewLocation.right + paddingLeft;
				viewLocation.top = viewLocation.top + paddingTop;
				viewLocation.bottom = viewLocation.bottom + paddingTop;
				showAt(v, viewLocation);
			}
		}
	}

	public void showAt(View v, QuickPosition position) {
		if (v != null) {
			viewLocation = locateView(v);
			if (viewLocation != null) {
				// The anchor collapses to a 1 px tall strip at the view's top edge, center or
				// bottom edge; any other position shows nothing.
				if (position == QuickPosition.TOP) {
					Rect rec = new Rect(viewLocation.left, viewLocation.top,
							viewLocation.right, viewLocation.top + 1);
					showAt(v, rec);
				} else if (position == QuickPosition.CENTER) {
					Rect rec = new Rect(viewLocation.left,
							viewLocation.centerY(), viewLocation.right,
							viewLocation.centerY() + 1);
					showAt(v, rec);
				} else if (position == QuickPosition.BOTTOM) {
					Rect rec = new Rect(viewLocation.left, viewLocation.bottom,
							viewLocation.right, viewLocation.bottom + 1);
					showAt(v, rec);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setWidth(int width) {
		// Resizes the child layout inside the scroll container, not the window; the window size is
		// set by showPopupPosition.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
				LayoutParams.WRAP_CONTENT);
		mChildLayout.setLayoutParams(params);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setHeight(int height) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, height);
		mChildLayout.setLayoutParams(params);
	}

	/**
	 * Sets both the width and the height of the child layout.
	 */
	public void setHeight(int width, int height) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
				height);
		mChildLayout.setLayoutParams(params);
	}
}
