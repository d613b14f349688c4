/*
 * Builds the marquee's views: a horizontal LinearLayout becomes the scroll view's child, and a
 * single TextView goes inside it. The layout is created first because setMarqueeViewText adds the
 * TextView into variable.layout.
 */
package com.talrevex.advertisement.marquee;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrevex.advertisement.marquee.AdMarqueeView.AdMarqueeViewVariable;

public class Layout_AdMarqueeView {
	
	public static void setView(AdMarqueeViewVariable variable) {

		variable.marqueeView.setHorizontalScrollBarEnabled(false);
		// The inner layout is stretched to at least the visible width when its text is shorter.
		variable.marqueeView.setFillViewport(true);
		setMarqueeViewLayout(variable); 	 // 新增 外層 layout
		setMarqueeViewText(variable);        // 新增 marquee
		
	}
	
	private static void setMarqueeViewText(AdMarqueeViewVariable variable) {
		
		variable.marquee = new TextView(variable.mContext);
		
		
		LinearLayout.LayoutParams layoutPatams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		variable.marquee.setLayoutParams(layoutPatams);
		
		variable.marquee.setGravity(Gravity.CENTER_VERTICAL);
		
		// Scaled pixels, so the size follows the user's font scale setting.
		variable.marquee.setTextSize(TypedValue.COMPLEX_UNIT_SP , 16.0f);
		
		variable.layout.addView(variable.marquee);
	}

	private static void setMarqueeViewLayout(AdMarqueeViewVariable variable) {
		
		variable.layout = new LinearLayout(variable.mContext);

		LinearLayout.LayoutParams layoutPatams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		
		variable.layout.setLayoutParams(layoutPatams);
		
		variable.layout.setOrientation(LinearLayout.HORIZONTAL);
		
		variable.layout.setGravity(Gravity.CENTER_VERTICAL);
		
		// A HorizontalScrollView accepts only one direct child, so this layout is the one the
		// runnable scrolls.
		variable.marqueeView.addView(variable.layout);
		
	}
	
}
