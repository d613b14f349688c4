// Stand-in for com.dueeeke.tablayout.SlidingTabLayout: a scrollable row of tabs taken from a ViewPager's page titles.
package com.dueeeke.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SlidingTabLayout extends HorizontalScrollView {
	private final LinearLayout tabs;
	private ViewPager pager;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		// This stub reads none of the layout's style attributes and draws no indicator under the
		// selected tab, unlike the library, which styles its tabs from them.
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		tabs = new LinearLayout(context);
		addView(tabs);
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		tabs.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			final int page = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(v -> pager.setCurrentItem(page));
			tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		select(viewPager.getCurrentItem());
	}

	private void select(int position) {
		for (int i = 0; i < tabs.getChildCount(); i++)
			tabs.getChildAt(i).setSelected(i == position);
		if (position < tabs.getChildCount())
			smoothScrollTo(tabs.getChildAt(position).getLeft(), 0);
	}
}
