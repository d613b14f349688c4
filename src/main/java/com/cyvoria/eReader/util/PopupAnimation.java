package com.cyvoria.eReader.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Small animated popup menus.
 */
public class PopupAnimation {

	public static PopupWindow getPopupAnimation(Context context, int layoutId, int width, int height) {
		View content = LayoutInflater.from(context).inflate(layoutId, null);
		PopupWindow popup = new PopupWindow(content, width, height, true);
		popup.setOutsideTouchable(true);
		popup.setAnimationStyle(android.R.style.Animation_Dialog);
		return popup;
	}

	/** Toggles the popup: dismisses it when showing, otherwise shows it just above anchor. */
	public static void showAtLocationByTop(PopupWindow popup, View anchor) {
		if (popup.isShowing()) {
			popup.dismiss();
			return;
		}
		popup.showAsDropDown(anchor, 0, -(anchor.getHeight() + popup.getHeight()));
	}
}
