// Stand-in for com.slidingmenu.lib.SlidingMenu: a layout whose content view slides right to show a menu view behind it.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * In this stub the menu always sits on the left, with no right-hand or two-sided mode as the
 * library has, and showMenu and showContent slide the above frame with 250 ms view animations.
 */
public class SlidingMenu extends FrameLayout {
	/** The menu can be dragged open from anywhere on the content; in any other mode only from its left 48dp. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private int behindOffset;
	private float fadeDegree;
	private Drawable shadow;
	private int shadowWidth;
	private int touchModeAbove;
	private boolean slidingEnabled = true;
	private boolean menuShowing;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;
	private final int touchSlop;
	private float downX, downY;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind);
		addView(above);
		behind.setVisibility(INVISIBLE);
		setWillNotDraw(false);
	}

	public FrameLayout getBehindFrame() {
		return behind;
	}

	public FrameLayout getAboveFrame() {
		return above;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		if (menuShowing)
			above.setTranslationX(menuWidth());
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		if (menuShowing)
			return;
		menuShowing = true;
		behind.setVisibility(VISIBLE);
		behind.setAlpha(1);
		above.animate().translationX(menuWidth()).setDuration(250);
		if (openListener != null)
			openListener.onOpen();
	}

	public void showContent() {
		if (!menuShowing)
			return;
		menuShowing = false;
		behind.animate().alpha(1 - fadeDegree).setDuration(250);
		above.animate().translationX(0).setDuration(250).withEndAction(() -> {
			if (!menuShowing)
				behind.setVisibility(INVISIBLE);
		});
		if (closeListener != null)
			closeListener.onClose();
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && shadowWidth > 0 && above.getTranslationX() > 0) {
			int left = (int) above.getTranslationX();
			shadow.setBounds(left - shadowWidth, 0, left, getHeight());
			shadow.draw(canvas);
		}
	}

	/** A horizontal drag opens (to the right) or closes (to the left) the menu; a tap on the content closes it. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!slidingEnabled)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return menuShowing && downX >= above.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			// In this stub every touch mode other than TOUCHMODE_FULLSCREEN allows a drag from the
			// 48dp left edge, including the library's TOUCHMODE_NONE, which in the library allows
			// no drag on the content.
			boolean fromEdge = touchModeAbove == TOUCHMODE_FULLSCREEN || menuShowing || downX < 48 * getResources().getDisplayMetrics().density;
			dragging = fromEdge && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
					&& (menuShowing ? dx < 0 : dx > 0);
			return dragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!slidingEnabled)
			return false;
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			if (menuShowing && (dx < -touchSlop || !dragging))
				showContent();
			else if (!menuShowing && dx > touchSlop)
				showMenu();
			dragging = false;
		}
		return true;
	}
}
