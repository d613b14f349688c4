/*
 * Shows a floating popup anchored to a view on screen, with an optional up or down arrow pointing
 * at the anchor. The constructor inflates a frame holding two arrows and two scroll views, keeps
 * the scroll view that matches the orientation, and puts an inner layout in it; callers' content
 * goes into that inner layout. A showAt call records the anchor's window rectangle, then shows the
 * window at the origin with its content hidden. When the inner layout gets its size, its
 * onSizeChanged measures the frame, picks above or below and then a left edge, and moves and
 * resizes the window, making it visible. The measured width and height live in fields shared
 * across shows, which start at -1 for "not measured".
 */
package com.cyvoria.eReader.viewer;

import android.annotation.SuppressLint;
import android.app.Service;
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

@SuppressLint("ViewConstructor")
public class PopupView extends PopupWindow {
	private Context context;
	/**
	 * Anchor rectangle in window coordinates from the last showAt; read when the popup is
	 * positioned.
	 */
	private Rect mLocation;
	private RelativeLayout mChildLayout;
	private View mRootView, mScrollView;

	private WindowManager mWindowManager;
	private ImageView mArrow, arrowUp, arrowDown;
	/**
	 * Arrow picked by countTopPosition; countLeftPosition then places it and makes it visible.
	 */
	private QuickOrientation mOrientation;
	private QuickPositionPriority mPriority;
	private boolean isShowArrow;
	/**
	 * Fixed width and height from the constructor, or -1 when the content wraps; once positive
	 * they override every measured size in showPopupPosition.
	 */
	private int default_rootWidth = -1;
	private int default_rootHeight = -1;
	/**
	 * Current popup size: -1 until the inner layout first reports a size, then changed by width
	 * deltas and cut to fit the screen by the position methods.
	 */
	private int rootWidth = -1;
	private int rootHeight = -1;
	private int screenWidth = -1;
	private int screenHeight = -1;
	/**
	 * Width and height in pixels of each arrow, used for its layout params and to center it on the
	 * anchor.
	 */
	private int[] mAarrowUpSize, mAarrowDownSize;
	private Rect viewLocation;

	/**
	 * scroll_W and scroll_H are pixel sizes for the content; any value not above zero, such as
	 * WRAP_CONTENT, lets it wrap. offsetY becomes a top margin above the scroll view.
	 */
	public PopupView(Context context, QuickOrientation orientation,
			QuickPositionPriority priority, boolean isShowArrow,
			int scroll_W, int scroll_H, int offsetY) {
		super(context);
		this.context = context;
		mOrientation = orientation;
		mPriority = priority;
		this.isShowArrow = isShowArrow;

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		mRootView = inflator.inflate(R.layout.download_format_popup_view, null);

		mWindowManager = (WindowManager) context
				.getSystemService(Service.WINDOW_SERVICE);
		screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		// Transparent window background; the visible background goes on the scroll view through
		// the overrides below.
		ColorDrawable dw = new ColorDrawable(0x00);
		// super is called directly because this class's setBackgroundDrawable, setWidth and
		// setHeight act on mScrollView or mChildLayout, which initView has not created yet.
		super.setContentView(mRootView);
		super.setBackgroundDrawable(dw);
		super.setWidth(LayoutParams.WRAP_CONTENT);
		super.setHeight(LayoutParams.WRAP_CONTENT);
		super.setAnimationStyle(android.R.style.Animation_Toast);
		initView(scroll_W, scroll_H, offsetY);
	}

	/**
	 * WRAP_CONTENT is negative, so this form sets neither fixed size.
	 */
	public PopupView(Context context, QuickOrientation orientation,
			QuickPositionPriority priority, boolean isShowArrow, int offsetY) {
		this(context, orientation, priority, isShowArrow,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, offsetY);
	}

	private void initView(int scroll_W, int scroll_H, int offsetY) {
		arrowUp = (ImageView)mRootView.findViewById(R.id.img_up);
		arrowDown = (ImageView)mRootView.findViewById(R.id.img_down);
		
		Drawable arrowUp_Src = context.getResources().getDrawable(R.drawable.edit_triangle_up);
		Drawable arrowDown_Src = context.getResources().getDrawable(R.drawable.edit_triangle_down);
		// The up arrow starts 16 dp square. The down arrow and any arrow set later, except an up
		// bitmap given with its size, use half the image's own size.
		mAarrowUpSize = new int[] { SystemManager.getInstance().convertDpToPixel(16.0F),
									SystemManager.getInstance().convertDpToPixel(16.0F) };
		mAarrowDownSize = new int[] { arrowDown_Src.getIntrinsicWidth() / 2, arrowDown_Src.getIntrinsicHeight() / 2 };

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				mAarrowUpSize[0], mAarrowUpSize[1]);
		arrowUp.setLayoutParams(params);
		arrowUp.setImageDrawable(arrowUp_Src);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				mAarrowDownSize[0], mAarrowDownSize[1]);
		arrowDown.setLayoutParams(params1);
		arrowDown.setImageDrawable(arrowDown_Src);

		// With arrows off, both stay GONE; countLeftPosition only changes their visibility when
		// isShowArrow is true.
		if (isShowArrow == false) {
			arrowUp.setVisibility(View.GONE);
			arrowDown.setVisibility(View.GONE);
		}
		// A fixed size makes the scroll view fill the popup
		int wrap_W = LayoutParams.WRAP_CONTENT;
		int wrap_H = LayoutParams.WRAP_CONTENT;
		if (scroll_W > 0) {
			default_rootWidth = scroll_W;
			wrap_W = LayoutParams.FILL_PARENT;
		}
		if (scroll_H > 0) {
			default_rootHeight = scroll_H;
			wrap_H = LayoutParams.FILL_PARENT;
		}

		// offsetY becomes a top margin on whichever scroll view is kept.
		RelativeLayout.LayoutParams params_rlt = new RelativeLayout.LayoutParams(
				wrap_W, wrap_H);
        params_rlt.setMargins(0, offsetY, 0, 0);
		ViewGroup vScrollView = (ViewGroup) mRootView
				.findViewById(R.id.VScrollView);
		ViewGroup hScrollView = (HorizontalScrollView) mRootView
				.findViewById(R.id.HScrollView);
		// The inner layout gets the raw sizes, so a fixed size becomes its exact size and
		// WRAP_CONTENT stays wrapping.
		FrameLayout.LayoutParams params_fl = new FrameLayout.LayoutParams(
				scroll_W, scroll_H);
		mChildLayout = new MyListenerView(context);
		// Only the matching scroll view stays visible and hosts the inner layout; for any other
		// orientation mScrollView stays null, which is why the background setters check it.
		if (mOrientation == QuickOrientation.VERTICAL) {
			hScrollView.setVisibility(View.GONE);
			vScrollView.setLayoutParams(params_rlt);
			vScrollView.addView(mChildLayout, params_fl);
			mScrollView = vScrollView;
		} else if (mOrientation == QuickOrientation.HORIZONTAL) {
			vScrollView.setVisibility(View.GONE);
			hScrollView.setLayoutParams(params_rlt);
			hScrollView.addView(mChildLayout, params_fl);
			mScrollView = hScrollView;
		}
	}

	/**
	 * The window is shown at the origin first with its content hidden; placing it waits until
	 * MyListenerView.onSizeChanged calls showPopupPosition once the content has a size.
	 */
	private void showAt(View v, Rect location) {
		mLocation = location;
		screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		this.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
		mRootView.setVisibility(View.INVISIBLE);
	}

	/**
	 * changeX and changeY are size deltas added to the stored size, and fixed sizes from the
	 * constructor then replace the result. Top is computed before left because countTopPosition
	 * picks mArrow and may shrink rootHeight, and countLeftPosition reads mArrow.
	 */
	synchronized private void showPopupPosition(int changeX, int changeY) {
		mRootView.setVisibility(View.VISIBLE);

		int popupTop = 0, popupLeft = 0;
		rootWidth += changeX;
		rootHeight += changeY;
		if (default_rootWidth > 0) {
			rootWidth = default_rootWidth;
		}
		if (default_rootHeight > 0) {
			rootHeight = default_rootHeight;
		}
		popupTop = countTopPosition(mLocation);
		popupLeft = countLeftPosition(mLocation);
		// Moves and resizes the open window to the computed rectangle.
		update(popupLeft, popupTop, rootWidth, rootHeight);
	}

	private int countTopPosition(Rect location) {
		// count top position
		int popupTop = 0;
		// AUTO_UP tries above the anchor and falls back below when the top would be under 1;
		// AUTO_DOWN does the reverse when the bottom would pass the screen. For example, AUTO_UP
		// with anchor top 300, bottom 360 and height 400 gives -100, so the popup goes to 360 with
		// the up arrow. UP and DOWN have no fallback, only the clamps below.
		if (mPriority == QuickPositionPriority.AUTO_UP) {
			mArrow = arrowDown;
			popupTop = location.top - rootHeight;
			if (popupTop < 1) {
				mArrow = arrowUp;
				popupTop = location.bottom;
			}
		} else if (mPriority == QuickPositionPriority.AUTO_DOWN) {
			mArrow = arrowUp;
			popupTop = location.bottom;
			if (popupTop + rootHeight > screenHeight) {
				mArrow = arrowDown;
				popupTop = location.top - rootHeight;
			}
		} else if (mPriority == QuickPositionPriority.UP) {
			mArrow = arrowDown;
			popupTop = location.top - rootHeight;
		} else if (mPriority == QuickPositionPriority.DOWN) {
			mArrow = arrowUp;
			popupTop = location.bottom;
		}
		// A popup at least as tall as the screen goes on the side of the anchor with more room and
		// is cut to fit: on a 1920 screen with the anchor center at 1200, it starts at 1 and its
		// height becomes the anchor top minus 1.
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
		} else {
			// Otherwise an edge still off screen is clamped by shrinking rootHeight, keeping the
			// arrow already picked.
			if (popupTop < 1) {
				popupTop = 1;
				rootHeight = location.top - 1;
			} else if ((popupTop + rootHeight) > screenHeight) {
				popupTop = location.bottom;
				rootHeight = screenHeight - popupTop - 1;
			}
		}
		return popupTop;
	}

	/**
	 * Returns the popup's left edge and, as side effects, sets the picked arrow's visibility and
	 * left margin and may cap rootWidth.
	 */
	private int countLeftPosition(Rect location) {
		int popupLeft = 0;
		int[] arrowSize = null;
		if (mArrow == arrowUp) {
			arrowSize = mAarrowUpSize;
		} else {
			arrowSize = mAarrowDownSize;
		}

		int viewCenter = location.centerX();
		// count left position
		popupLeft = screenWidth - rootWidth;
		// These three steps reduce to viewCenter - rootWidth / 2: with screen 1080, width 400,
		// center 300 and arrow 40, popupLeft is 680, arrowLeft -400, newArrowCenter -380, and
		// popupLeft ends at 100. arrowLeft still refers to the first popupLeft until a branch
		// recomputes it.
		int arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;
		int newArrowCenter = arrowLeft + arrowSize[0] / 2;
		popupLeft = popupLeft + newArrowCenter - rootWidth / 2;

		// Each branch that moves the popup recomputes arrowLeft so the arrow's center stays over
		// viewCenter relative to the new left edge.
		if (popupLeft <= 0) {
			popupLeft = 1;
			arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;
		} else if (popupLeft + rootWidth >= screenWidth) {
			popupLeft = screenWidth - rootWidth - 1;

			if ((popupLeft + rootWidth) >= screenWidth) {
				popupLeft = popupLeft
						- (popupLeft + rootWidth - screenWidth + 1);
			}
			arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;
		} else if (popupLeft + arrowLeft < viewCenter) {
			int changeX = viewCenter - (popupLeft + arrowLeft);
			popupLeft = popupLeft + changeX;
			if (popupLeft + rootWidth > screenWidth) {
				popupLeft = popupLeft
						- (popupLeft + rootWidth - screenWidth + 1);
			}
			arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;
		}
		// 箭頭會跑出View範圍
		if (popupLeft <= 0) {
			popupLeft = 1;
			arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;
		}

		// When a popup centered on the anchor fits strictly inside the screen, centering wins over
		// the earlier adjustments: with center 300 and width 400, left is 100 and arrowLeft is 300
		// - 100 - 20 = 180, so the arrow's center sits at 200 inside the popup, 300 on screen.
		if (viewCenter + rootWidth / 2 < screenWidth
				&& viewCenter - rootWidth / 2 > 0) {
			popupLeft = viewCenter - rootWidth / 2;
			arrowLeft = viewCenter - popupLeft - arrowSize[0] / 2;
		}

		// The cap comes after the left edge is fixed, so it only narrows the width passed to
		// update.
		if (rootWidth >= screenWidth) {
			rootWidth = screenWidth - 2;
		}

		// With a fixed height the unused arrow is GONE and takes no space; otherwise it is
		// INVISIBLE and keeps its space. In both cases the picked arrow is then shown.
		if (isShowArrow && default_rootHeight > 0) {
			arrowUp.setVisibility(View.GONE);
			arrowDown.setVisibility(View.GONE);
		} else if (isShowArrow) {
			arrowUp.setVisibility(View.INVISIBLE);
			arrowDown.setVisibility(View.INVISIBLE);
		}
		if (isShowArrow && mArrow != null) {
			mArrow.setVisibility(View.VISIBLE);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				arrowSize[0], arrowSize[1]);
		// The margin is measured from the popup's left edge.
		params.leftMargin = arrowLeft;
		mArrow.setLayoutParams(params);

		return popupLeft;
	}

	/**
	 * Inner layout that holds the caller's content; its size changes drive placement of the
	 * window.
	 */
	private class MyListenerView extends RelativeLayout {
		public MyListenerView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
			super.onSizeChanged(xNew, yNew, xOld, yOld);
			boolean isInit = false;
			int newDx = xNew - xOld;
			// -1 in either size means nothing has been measured yet, as on the first show.
			if (rootWidth == -1) {
				isInit = true;
			}
			if (rootHeight == -1) {
				isInit = true;
			}
			// Popup Size change
			if (isInit) {
				// Reads the measured size of the whole inflated frame rather than just the inner
				// layout.
				rootWidth = mRootView.getMeasuredWidth();
				rootHeight = mRootView.getMeasuredHeight();
				showPopupPosition(0, 0);
			} else {
				// Later only the width change is applied: content growing from 200 to 260 pixels
				// adds 60 to rootWidth, while height changes are passed as 0.
				showPopupPosition(newDx, 0);
			}
		}
	}

	/**
	 * Returns the view's bounds in window coordinates, or null if getLocationInWindow throws; each
	 * public showAt skips showing on null.
	 */
	public static Rect locateView(View v) {
		int[] loc_int = new int[2];
		try {
			v.getLocationInWindow(loc_int);
		} catch (Exception e) {
			return null;
		}

		Rect rect = new Rect();
		rect.left = loc_int[0];
		rect.top = loc_int[1];
		rect.right = rect.left + v.getWidth();
		rect.bottom = rect.top + v.getHeight();
		return rect;
	}

	/**
	 * The given view replaces the inner layout's children; the window's own content stays
	 * mRootView.
	 */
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
	 * Backgrounds go on the visible scroll view, not the window, and do nothing while mScrollView
	 * is null.
	 */
	public void setBackgroundResource(int resId) {
		if (mScrollView != null) {
			mScrollView.setBackgroundResource(resId);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setBackgroundDrawable(Drawable background) {
		if (mScrollView != null) {
			mScrollView.setBackgroundDrawable(background);
		}
	}

	public void setBackgroundColor(int color) {
		if (mScrollView != null) {
			mScrollView.setBackgroundColor(color);
		}
	}

	public void setArrowUpImageResource(int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		setArrowUpImageDrawable(drawable);
	}

	/**
	 * The arrow is shown at size_width by size_height pixels.
	 */
	public void setArrowUpImageBitmap(Bitmap bmp, int size_width, int size_height) {
		if (bmp != null) {
			mAarrowUpSize = new int[] { size_width, size_height };
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mAarrowUpSize[0], mAarrowUpSize[1]);
			arrowUp.setLayoutParams(params);
			arrowUp.setImageBitmap(bmp);
		}
	}

	/**
	 * The new size is used from the next positioning on, for both the layout params and the
	 * arrow's centering.
	 */
	public void setArrowUpImageDrawable(Drawable drawable) {
		if (drawable != null) {
			mAarrowUpSize = new int[] { drawable.getIntrinsicWidth() / 2,
					drawable.getIntrinsicHeight() / 2 };
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mAarrowUpSize[0], mAarrowUpSize[1]);
			arrowUp.setLayoutParams(params);
			arrowUp.setImageDrawable(drawable);
		}
	}

	public void setArrowDownImageResource(int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		setArrowDownImageDrawable(drawable);
	}

	public void setArrowDownImageBitmap(Bitmap bmp) {
		if (bmp != null) {
			mAarrowDownSize = new int[] { bmp.getWidth() / 2,
					bmp.getHeight() / 2 };
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mAarrowDownSize[0], mAarrowDownSize[1]);
			arrowDown.setLayoutParams(params);
			arrowDown.setImageBitmap(bmp);
		}
	}

	public void setArrowDownImageDrawable(Drawable drawable) {
		if (drawable != null) {
			mAarrowDownSize = new int[] { drawable.getIntrinsicWidth() / 2,
					drawable.getIntrinsicHeight() / 2 };
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mAarrowDownSize[0], mAarrowDownSize[1]);
			arrowDown.setLayoutParams(params);
			arrowDown.setImageDrawable(drawable);
		}
	}

	public void removView(View child) {
		mChildLayout.removeView(child);
	}
	
	public void addChildView(View child) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mChildLayout.addView(child, params);
	}

	public void addChildView(View child, RelativeLayout.LayoutParams params) {
		mChildLayout.addView(child, params);
	}

	/**
	 * Inflated without a parent, then added with the inner layout's default layout params.
	 */
	public void addChildView(int layoutResID) {
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		mChildLayout.addView(inflator.inflate(layoutResID, null));
	}

	/**
	 * Keeps the located rectangle in viewLocation before showing.
	 */
	public void showAt(View v) {
		if (v != null) {
			viewLocation = locateView(v);
			if (viewLocation != null) {
				showAt(v, viewLocation);
			}
		}
	}

	/**
	 * Shifts the whole anchor rectangle, so the popup's placement moves by the same amounts.
	 */
	public void showAt(View v, int paddingLeft, int paddingTop) {
		if (v != null) {
			viewLocation = locateView(v);
			if (viewLocation != null) {
				viewLocation.left += paddingLeft;
				viewLocation.right += paddingLeft;
				viewLocation.top += paddingTop;
				viewLocation.bottom += paddingTop;
				showAt(v, viewLocation);
			}
		}
	}

	/**
	 * Anchors to a one-pixel-tall strip at the view's top, middle or bottom instead of the full
	 * view, so the popup sits against that line; any other position value shows nothing.
	 */
	public void showAt(View v, QuickPosition position) {
		if (v != null) {
			viewLocation = locateView(v);
			if (viewLocation != null) {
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
					Rect rec = new Rect(viewLocation.left,
							viewLocation.bottom, viewLocation.right,
							viewLocation.bottom + 1);
					showAt(v, rec);
				}
			}
		}
	}

	/**
	 * Sizes the inner layout, not the window; each call replaces its params, so setWidth resets
	 * the height to WRAP_CONTENT and setHeight resets the width.
	 */
	@Override
	public void setWidth(int width) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
				LayoutParams.WRAP_CONTENT);
		mChildLayout.setLayoutParams(params);
	}

	@Override
	public void setHeight(int height) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, height);
		mChildLayout.setLayoutParams(params);
	}

	public void setHeight(int width, int height) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
				height);
		mChildLayout.setLayoutParams(params);
	}
}
