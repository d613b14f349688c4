/*
 * Shows a popup window whose content scrolls in one direction and can carry an up or down arrow
 * pointing at an anchor rect. A showAt overload turns an anchor view into a rect in window
 * coordinates, shows the window at 0,0 with its content hidden, and then hands off to
 * showPopupPosition. showPopupPosition runs from showAt or from MyListenerView.onSizeChanged, and
 * it derives the window's top, left and size from the shared fields rootWidth, rootHeight, mArrow
 * and the screen size. rootWidth and rootHeight start at -1, persist between shows, and are
 * overridden by any fixed size given to the constructor.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * A popupWindow implement of QuickAction
 */
public class QuickPopupViewC extends PopupWindow {

    /** 存储根节点 **/
    private View mRootView;
    /** 存储容器节点 **/
    private RelativeLayout mChildLayout;
    /** 存储垂直滚动条 **/
    private View mScrollView;

    /** 窗口管理 **/
    private WindowManager mWindowManager;
    /** 窗体方向 **/
    private QuickOrientation mOrientation;
    /** 窗口优先方向 **/
    private QuickPositionPriority mPriority;
    /** 是否显示箭头 **/
    private boolean isShowArrow;

    /** 向上箭头 **/
    private ImageView arrowUp;
    /** 向下箭头 **/
    private ImageView arrowDown;
    /** 位置箭头 **/
    private ImageView mArrow;

    /** 存储默认的窗体宽度 **/
    private int default_rootWidth = -1;
    /** 存储默认的窗体高度 **/
    private int default_rootHeight = -1;
    /** 记录窗体宽度 **/
    private int rootWidth = -1;
    /** 记录窗体高度 **/
    private int rootHeight = -1;
    /** 获取屏幕宽度 **/
    private int screenWidth = -1;
    /** 获取屏幕高度 **/
    private int screenHeight = -1;

    /** 向上箭头资源尺寸 **/
    private int[] mAarrowUpSize;
    /** 向下箭头资源尺寸 **/
    private int[] mAarrowDownSize;

    /** 悬浮窗位置接近显示的View的位置 **/
    private Rect viewLocation;
    /** 配置显示的坐标 **/
    private Rect mLocation;

    /** 声明Context **/
    private Context context;

    /**
     * Constructor
     *
     * @param context
     */
    public QuickPopupViewC(Context context, QuickOrientation orientation, QuickPositionPriority priority,
            boolean isShowArrow, int width, int height, int topMargin) {
        // The base-class setters below are called through super because this class overrides
        // setContentView and setBackgroundDrawable to work on mChildLayout and mScrollView, which
        // initView creates only at the end; the overridden setContentView would dereference the
        // still-null mChildLayout.
        super(context);
        // 设置变量
        this.context = context;
        this.mOrientation = orientation;
        this.mPriority = priority;
        this.isShowArrow = isShowArrow;

        // 载入布局资源
        mRootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_quick_popup_c, null);

        // 获取WindowManager对象
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // 获取屏幕宽度
        screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        // 获取屏幕高度
        screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        // 设置背景色（透明）
        ColorDrawable colorDrawable = new ColorDrawable(0x00000000);
        // 设置View
        super.setContentView(mRootView);
        // 设置背景色
        super.setBackgroundDrawable(colorDrawable);
        // 设置窗体宽度
        super.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置窗体高度
        super.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置窗体动画
        super.setAnimationStyle(android.R.style.Animation_Toast);

        // initView must come last: it looks up views in the inflated mRootView and picks the
        // scroll view by the stored mOrientation.
        this.initView(width, height, topMargin);
    }

    public QuickPopupViewC(Context context, QuickOrientation orientation, QuickPositionPriority priority,
            boolean isShowArrow) {
        // ViewGroup.LayoutParams.WRAP_CONTENT is negative, so initView's width > 0 and height > 0
        // checks fail and no fixed window size is recorded; the child wraps its content and the
        // measured root size is used instead.
        this(context, orientation, priority, isShowArrow, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    }

    public QuickPopupViewC(Context context, QuickOrientation orientation, QuickPositionPriority priority,
            boolean isShowArrow, int top) {
        // Same as above but with a top margin, in pixels, between the root layout's top and the
        // scroll view.
        this(context, orientation, priority, isShowArrow, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, top);
    }

    /**
     * 初始化View资源
     */
    private void initView(int width, int height, int topMargin) {
        arrowUp = (ImageView) mRootView.findViewById(R.id.img_up);
        arrowDown = (ImageView) mRootView.findViewById(R.id.img_down);

        Drawable arrow1 = context.getResources().getDrawable(R.drawable.edit_triangle_up);
        Drawable arrow2 = context.getResources().getDrawable(R.drawable.edit_triangle_down);
        // Arrow1 Layout Params
        mAarrowUpSize = new int[] {
                SystemManager.getInstance().convertDpToPixel(16.0F),
                SystemManager.getInstance().convertDpToPixel(16.0F)};
        // The up arrow gets a fixed 16dp square, converted to pixels by SystemManager, while the
        // down arrow below uses half its drawable's intrinsic size; both sizes are kept in arrays
        // that countLeftPosition reads to size and offset whichever arrow is active.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(mAarrowUpSize[0], mAarrowUpSize[1]);
        arrowUp.setLayoutParams(params1);
        arrowUp.setImageDrawable(arrow1);

        // Arrow2 Layout Params
        mAarrowDownSize = new int[] {arrow2.getIntrinsicWidth() / 2, arrow2.getIntrinsicHeight() / 2};
        // Integer halving means, for example, a 40 by 20 pixel down-arrow drawable yields a 20 by
        // 10 arrow view.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(mAarrowDownSize[0],
                mAarrowDownSize[1]);
        arrowDown.setLayoutParams(params2);
        arrowDown.setImageDrawable(arrow2);

        // 不显示箭头
        if (!isShowArrow) {
            // With arrows off both stay GONE, and countLeftPosition never makes them visible again
            // because it checks isShowArrow first.
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams mLayoutParams;
        int tempWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        int tempHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A positive width fixes the window width: the outer scroll view fills the window and
        // showPopupPosition forces rootWidth to this value, so width 300 gives a 300-pixel window
        // whatever the content measures. Zero or negative values, such as WRAP_CONTENT, leave
        // default_rootWidth at -1.
        if (width > 0) { // 如果width大于0则设置为MATCH_PARENT
            tempWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            default_rootWidth = width;
        }
        // Same rule for height; a fixed height also makes countLeftPosition hide the unused arrow
        // with GONE rather than INVISIBLE.
        if (height > 0) { // 如果height大于0则设置为MATCH_PARENT
            tempHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            default_rootHeight = height;
        }
        mLayoutParams = new RelativeLayout.LayoutParams(tempWidth, tempHeight);
        mLayoutParams.setMargins(0, topMargin, 0, 0);

        ViewGroup mScrollView = (ViewGroup) mRootView.findViewById(R.id.VScrollView);
        ViewGroup mScrollView2 = (HorizontalScrollView) mRootView.findViewById(R.id.HScrollView);

        FrameLayout.LayoutParams mLayoutParams2;
        // The child container takes width and height as given, so a positive value is an exact
        // pixel size and a layout constant passes through unchanged.
        mLayoutParams2 = new FrameLayout.LayoutParams(width, height);
        // MyListenerView is the container whose size changes trigger repositioning, so all content
        // must go into it.
        mChildLayout = new MyListenerView(context);

        // Only one scroll view is used and the other is hidden; the chosen one is stored in the
        // field so the background setters can reach it.
        if (mOrientation == QuickOrientation.VERTICAL) {
            mScrollView2.setVisibility(View.GONE);
            mScrollView.setLayoutParams(mLayoutParams);
            mScrollView.addView(mChildLayout, mLayoutParams2);
            this.mScrollView = mScrollView;
        } else if (mOrientation == QuickOrientation.HORIZONTAL) {
            mScrollView.setVisibility(View.GONE);
            mScrollView2.setLayoutParams(mLayoutParams);
            mScrollView2.addView(mChildLayout, mLayoutParams2);
            this.mScrollView = mScrollView2;
        }
    }

    /**
     * 计算显示的透明窗体的高度
     */
    private int countTopPosition(Rect location) {

        // Returns the window's top y and, as side effects, sets mArrow and may shrink rootHeight
        // so the window fits between the anchor and a screen edge. AUTO_UP and AUTO_DOWN try one
        // side and fall back to the other; UP and DOWN keep their side and rely on the clamping
        // below.
        int popupY = 0;

        // Example: anchor top 100 and rootHeight 300 give popupY -200, which is below 1, so the
        // window moves under the anchor at location.bottom with the up arrow.
        if (mPriority == QuickPositionPriority.AUTO_UP) { // 默认向上优先
            mArrow = arrowDown;
            popupY = location.top - rootHeight;
            if (popupY < 1) {
                mArrow = arrowUp;
                popupY = location.bottom;
            }
        } else if (mPriority == QuickPositionPriority.AUTO_DOWN) {
            mArrow = arrowUp;
            popupY = location.bottom;
            // Example: screenHeight 1000, anchor bottom 800 and rootHeight 300 would end at 1100,
            // so the window goes above the anchor at top - 300 with the down arrow.
            if (popupY + rootHeight > screenHeight) {
                mArrow = arrowDown;
                popupY = location.top - rootHeight;
            }
        } else if (mPriority == QuickPositionPriority.UP) { // 向上优先
            mArrow = arrowDown;
            popupY = location.top - rootHeight;
        } else if (mPriority == QuickPositionPriority.DOWN) {
            mArrow = arrowUp;
            popupY = location.bottom;
        }
        // 判断坐标是否超出可显示界面
        if (rootHeight >= screenHeight) {
            if (location.centerY() > screenHeight / 2) {
                mArrow = arrowDown;
                popupY = 1;
                rootHeight = location.top - 1;
            } else {
                mArrow = arrowUp;
                popupY = location.bottom;
                rootHeight = screenHeight - location.bottom - 1;
            }
        } else {
            // Otherwise a window that still starts above y 1 is pinned there and shortened to end
            // just above the anchor, and one that runs past the bottom is moved below the anchor
            // and shortened to the room left; e.g. UP with anchor top 100 and rootHeight 300 gives
            // popupY 1 and rootHeight 99. mArrow keeps the value chosen above.
            if (popupY < 1) {
                popupY = 1;
                rootHeight = location.top - 1;
            } else if (popupY + rootHeight > screenHeight) {
                popupY = location.bottom;
                rootHeight = screenHeight - location.bottom - 1;
            }
        }
        return popupY;
    }

    /**
     * 计算PopupWindow的位置
     */
    private int countLeftPosition(Rect location) {
        // 箭头尺寸
        int[] arrowSize;

        // mArrow is set by countTopPosition, so this must run after it; any arrow other than the
        // up one uses the down-arrow size.
        if (mArrow == arrowUp) {
            arrowSize = mAarrowUpSize;
        } else {
            arrowSize = mAarrowDownSize;
        }

        // 初始化参数
        int x = location.centerX();
        int leftMargin = x - (screenWidth - rootWidth) - arrowSize[0] / 2;
        // These two lines reduce to rootX = x - rootWidth / 2, centering the window on the
        // anchor's center; e.g. x 500 and rootWidth 300 give rootX 350.
        int rootX = leftMargin + (arrowSize[0] / 2 - rootWidth / 2) + (screenWidth - rootWidth);

        // 判断坐标是否超出可显示界面
        if (rootX <= 0) {
            rootX = 1;
            leftMargin = x - rootX - arrowSize[0] / 2;
        } else if (rootX + rootWidth >= screenWidth) {
            // Clamped so the window ends one pixel short of the right edge.
            rootX = screenWidth - rootWidth - 1;
            if (rootX + rootWidth >= screenWidth) {
                rootX = rootX - (rootX + rootWidth - screenWidth) - 1;
            }
            leftMargin = x - rootX - arrowSize[0] / 2;
        } else { // 如果坐标没有超出 不居中箭头 向左平移窗口
            // Shifts the window right by the gap between leftMargin + rootX and x, then pulls it
            // back inside the right edge if it now overflows.
            if (leftMargin + rootX < x) {
                rootX = rootX + (x - (leftMargin + rootX));
                if (rootX + rootWidth > screenWidth) {
                    rootX = rootX - (rootX + rootWidth - screenWidth) - 1;
                }
                leftMargin = x - rootX - arrowSize[0] / 2;
            }
        }
        // Re-applies the left-edge clamp after the shifts above.
        if (rootX <= 0) {
            rootX = 1;
            leftMargin = x - rootX - arrowSize[0] / 2;
        }

        // Whenever the centered window fits strictly inside the screen this overrides the
        // adjustments above; e.g. screenWidth 1000, rootWidth 300, arrow width 16 and x 500 give
        // rootX 350 and leftMargin 142, so the arrow's center lands at 150, the window's middle.
        if (x + rootWidth / 2 < screenWidth && x - rootWidth / 2 > 0) {
            rootX = x - rootWidth / 2;
            leftMargin = x - rootX - arrowSize[0] / 2;
        }

        // This cap changes only the width later passed to update; rootX was computed with the
        // uncapped width.
        if (rootWidth >= screenWidth) {
            rootWidth = screenWidth - 2;
        }

        // With a fixed height both arrows become GONE and take no space; otherwise INVISIBLE keeps
        // their space so the content does not shift. The arrow picked in countTopPosition is then
        // made visible.
        if (isShowArrow && default_rootHeight > 0) {
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.GONE);
        } else if (isShowArrow) {
            arrowUp.setVisibility(View.INVISIBLE);
            arrowDown.setVisibility(View.INVISIBLE);
        }

        if (isShowArrow) {
            if (mArrow != null) {
                mArrow.setVisibility(View.VISIBLE);
            }
        }

        // When the anchor's center is off screen the arrow margin is adjusted by the overshoot: x
        // 1050 on a 1000-pixel screen subtracts 50, and x -20 adds 20.
        if (x > screenWidth) {
            leftMargin = leftMargin - (x - screenWidth);
        } else if (x < 0) {
            leftMargin = leftMargin - x;
        }
        // 生成新的LayoutParams
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(arrowSize[0], arrowSize[1]);
        params.leftMargin = leftMargin;
        // mArrow must be non-null here; countTopPosition sets it for each of the four priorities.
        mArrow.setLayoutParams(params);
        return rootX;
    }

    /**
     * 计算View在屏幕中的坐标
     *
     * @param v View实例
     * @return Rect View在屏幕中的坐标
     */
    public static Rect locateView(View v) {
        // getLocationInWindow gives coordinates relative to the anchor's window, and the rect then
        // spans the view's current width and height. Any exception returns null, which every
        // showAt overload treats as a reason not to show.
        int[] loc_int = new int[2];
        try {
            v.getLocationInWindow(loc_int);
        } catch (Exception e) {
            // 不可预知的错误
            return null;
        }
        Rect location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        location.right = location.left + v.getWidth();
        location.bottom = location.top + v.getHeight();
        return location;
    }

    /**
     * 监听View尺寸变更，计算悬浮窗的显示位置
     */
    private class MyListenerView extends RelativeLayout {

        /**
         * Constructor
         */
        public MyListenerView(Context context) {
            super(context);
        }

        /**
         * @see View#onSizeChanged(int, int, int, int)
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Only the width change is passed on; height changes are not applied to rootHeight
            // after the first size.
            int ow = w - oldw;
            boolean isAllZero = false;
            // -1 marks a root size not yet captured; the first size change takes the measured size
            // of the whole root view instead of adding a delta. Later, a width change from 200 to
            // 260 adds 60 to rootWidth.
            if (rootWidth == -1) {
                isAllZero = true;
            }
            if (rootHeight == -1) {
                isAllZero = true;
            }

            if (isAllZero) {
                rootWidth = mRootView.getMeasuredWidth();
                rootHeight = mRootView.getMeasuredHeight();
                showPopupPosition(0, 0);
            } else {
                showPopupPosition(ow, 0);
            }
        }
    }

    /**
     * 更新悬浮窗位置
     */
    private synchronized void showPopupPosition(int deltaWidth, int deltaHeight) {

        // Undoes the INVISIBLE set in showAt now that the position is known.
        mRootView.setVisibility(View.VISIBLE);
        rootWidth += deltaWidth;
        rootHeight += deltaHeight;

        // Fixed sizes from the constructor win over measured or delta-adjusted values.
        if (default_rootWidth > 0) {
            rootWidth = default_rootWidth;
        }
        if (default_rootHeight > 0) {
            rootHeight = default_rootHeight;
        }
        // Top must come before left: countTopPosition picks mArrow and may shrink rootHeight, and
        // countLeftPosition reads mArrow and may cap rootWidth, before update moves and resizes
        // the window.
        int top = countTopPosition(mLocation);
        int left = countLeftPosition(mLocation);
        update(left, top, rootWidth, rootHeight);
    }

    // ********************************************************************************************
    // * 底层弹窗默认变量设置
    // ********************************************************************************************

    /**
     * 在设置的Location位置显示
     *
     * @param location
     */
    private void showAt(View parent, Rect location) {
        // The window is shown at 0,0 with its content invisible. The real position is applied in
        // onSizeChanged once the content has been measured, or at once when the size is kept
        // from an earlier show, which avoids a visible jump.
        mLocation = location;
        // 获取屏幕的高宽
        screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        // The screen size is read again on every show so the clamping uses the current display
        // size rather than the one at construction.
        screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        this.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        mRootView.setVisibility(View.INVISIBLE);
        if (mChildLayout.getWidth() > 0 && mChildLayout.getHeight() > 0) {
            showPopupPosition(0, 0);
        }
    }

    // ********************************************************************************************
    // * 底层弹窗View设置
    // ********************************************************************************************

    /**
     * Set the content view of the popup window.
     *
     * @param view the content view of the pop window
     */
    @Override
    public void setContentView(View view) {
        // The window content stays mRootView; the given view replaces whatever the child container
        // held.
        super.setContentView(mRootView);
        mChildLayout.removeAllViews();
        mChildLayout.addView(view);
    }

    /**
     * Set the content View of the popup window.
     *
     * @param view the content view of the pop window
     * @param param the layout parameters of the content view
     */
    public void setContentView(View view, RelativeLayout.LayoutParams param) {
        // Same, with layout params for the child container, which is a RelativeLayout.
        super.setContentView(mRootView);
        mChildLayout.removeAllViews();
        mChildLayout.addView(view, param);
    }

    /**
     * 修改根布局控件的背景资源
     *
     * @param res 需要设置的背景资源
     */
    public void setBackgroundResource(int res) {
        // Backgrounds go on the visible scroll view, not the window, whose own background stays
        // the transparent one set in the constructor; until initView assigns mScrollView these
        // setters do nothing.
        if (mScrollView != null) {
            mScrollView.setBackgroundResource(res);
        }
    }

    /**
     * 修改根布局控件的背景资源
     *
     * @param background 需要设置的背景
     */
    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (mScrollView != null) {
            mScrollView.setBackground(background);
        }
    }

    /**
     * 修改根控件的背景颜色
     *
     * @param color
     */
    public void setBackgroundColor(int color) {
        if (mScrollView != null) {
            mScrollView.setBackgroundColor(color);
        }
    }

    // ********************************************************************************************
    // * 箭头设置
    // ********************************************************************************************
    /**
     * 设置向上的箭头
     *
     * @param resId 资源文件ID
     */
    public void setArrowUpImageResource(int resId) {
        // Resolved and passed to setArrowUpImageDrawable, so the half-intrinsic-size rule applies.
        Drawable temp = context.getResources().getDrawable(resId);
        setArrowUpImageDrawable(temp);
    }

    /**
     * 设置向上的箭头
     *
     * @param bitmap 图片
     * @param width 图片宽度
     * @param height 图片高度
     */
    public void setArrowUpImageBitmap(Bitmap bitmap, int width, int height) {
        // A null bitmap leaves the current arrow and its size unchanged.
        if (bitmap == null) {
            return;
        }
        // The arrow is shown at the given width and height in pixels.
        mAarrowUpSize = new int[] {width, height};
        // 生成新的LayoutParams
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mAarrowUpSize[0], mAarrowUpSize[1]);
        arrowUp.setLayoutParams(params);
        arrowUp.setImageBitmap(bitmap);
    }

    /**
     * 设置向上的箭头
     *
     * @param image 资源文件
     */
    public void setArrowUpImageDrawable(Drawable image) {
        if (image == null) {
            return;
        }
        // Half the intrinsic size, replacing the 16dp default from initView; e.g. a 32 by 32
        // drawable yields a 16 by 16 arrow.
        mAarrowUpSize = new int[] {image.getIntrinsicWidth() / 2, image.getIntrinsicHeight() / 2};
        // 生成新的LayoutParams
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mAarrowUpSize[0], mAarrowUpSize[1]);
        arrowUp.setLayoutParams(params);
        arrowUp.setImageDrawable(image);
    }

    /**
     * 设置向下的箭头
     *
     * @param resId 资源文件ID
     */
    public void setArrowDownImageResource(int resId) {
        // Same half-size rule, applied through setArrowDownImageDrawable.
        Drawable temp = context.getResources().getDrawable(resId);
        setArrowDownImageDrawable(temp);
    }

    /**
     * 设置向下的箭头
     *
     * @param bitmap 图片资源
     */
    public void setArrowDownImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Unlike the up-arrow bitmap setter, the size here is half the bitmap's pixel size rather
        // than a given width and height.
        mAarrowDownSize = new int[] {bitmap.getWidth() / 2, bitmap.getHeight() / 2};
        // 生成新的LayoutParams
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mAarrowDownSize[0],
                mAarrowDownSize[1]);
        arrowDown.setLayoutParams(params);
        arrowDown.setImageBitmap(bitmap);
    }

    /**
     * 设置向下的箭头
     *
     * @param image 装饰对象
     */
    public void setArrowDownImageDrawable(Drawable image) {
        if (image == null) {
            return;
        }
        mAarrowDownSize = new int[] {image.getIntrinsicWidth() / 2, image.getIntrinsicHeight() / 2};
        // 生成新的LayoutParams
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mAarrowDownSize[0],
                mAarrowDownSize[1]);
        arrowDown.setLayoutParams(params);
        arrowDown.setImageDrawable(image);
    }

    // ********************************************************************************************
    // * 添加子控件
    // ********************************************************************************************

    /**
     * 删除之前添加的子控件
     *
     * @param view
     */
    public void removView(View view) {
        mChildLayout.removeView(view);
    }

    /**
     * 添加子控件
     *
     * @param view 子控件
     */
    public void addChildView(View view) {
        // Views added here join any existing children rather than replacing them.
        RelativeLayout.LayoutParams mlayParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mChildLayout.addView(view, mlayParams);
    }

    /**
     * 添加子控件
     *
     * @param view 子控件
     */
    public void addChildView(View view, RelativeLayout.LayoutParams params) {
        mChildLayout.addView(view, params);
    }

    /**
     * 添加子控件,使用资源文件添加
     *
     * @param resId 资源文件ID
     */
    public void addChildView(int resId) {
        // Inflating with a null root drops the resource's root layout attributes, so addView gives
        // the view the container's default params.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resId, null);
        mChildLayout.addView(view);
    }

    // ********************************************************************************************
    // * 显示控件
    // ********************************************************************************************
    /**
     * 在View所在位置目标显示
     *
     * @param parent 所在父节点View
     */
    public void showAt(View parent) {
        // A null or unlocatable anchor makes this a no-op.
        if (parent == null) {
            return;
        }
        viewLocation = QuickPopupViewC.locateView(parent);
        if (viewLocation == null) {
            return;
        }
        showAt(parent, viewLocation);
    }

    /**
     * 在View的指定位置显示
     *
     * @param parent 所在父节点View
     */
    public void showAt(View parent, int xoff, int yoff) {
        if (parent == null) {
            return;
        }
        viewLocation = QuickPopupViewC.locateView(parent);
        if (viewLocation == null) {
            return;
        }
        // The offsets move the whole anchor rect, so the window centers on and clears the shifted
        // rect.
        viewLocation.left += xoff;
        viewLocation.right += xoff;
        viewLocation.top += yoff;
        viewLocation.bottom += yoff;

        showAt(parent, viewLocation);
    }

    /**
     * 在View的指定位置显示
     *
     * @param v 所在父节点View
     */
    public void showAt(View v, QuickPosition position) {
        if (v == null) {
            return;
        }
        viewLocation = QuickPopupViewC.locateView(v);
        if (viewLocation == null) {
            return;
        }
        if (position == QuickPosition.TOP) {
            // Each position collapses the anchor to a one-pixel-high strip at its top, center or
            // bottom, so the window sits above or below that line; e.g. a view spanning y 200 to
            // 300 with CENTER gives a strip from 250 to 251. Any other position value shows
            // nothing.
            showAt(v, new Rect(viewLocation.left, viewLocation.top, viewLocation.right, viewLocation.top + 1));
        } else if (position == QuickPosition.CENTER) {
            showAt(v, new Rect(viewLocation.left, viewLocation.centerY(), viewLocation.right,
                    viewLocation.centerY() + 1));
        } else if (position == QuickPosition.BOTTOM) {
            showAt(v, new Rect(viewLocation.left, viewLocation.bottom, viewLocation.right, viewLocation.bottom + 1));
        }
    }

    /**
     * Set the width of the popup window.
     *
     * @param width in pixels
     */
    @Override
    public void setWidth(int width) {
        // update() calls this with the window size, so it sizes the window and leaves the child
        // content as it is.
        super.setWidth(width);
    }

    /**
     * Set the Height of the popup window.
     *
     * @param height in pixels
     */
    @Override
    public void setHeight(int height) {
        super.setHeight(height);
    }

    /**
     * Set the size of the popup window
     *
     * @param width in pixels
     * @param height in pixels
     */
    public void setHeight(int width, int height) {
        // Despite the name this sizes the child container, not the window, in pixels, using
        // FrameLayout params like those initView used when adding it to the scroll view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        mChildLayout.setLayoutParams(params);
    }

}
