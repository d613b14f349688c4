// Stand-in for com.recyclertablayout.RecyclerTabLayout: a horizontal RecyclerView of tabs kept in step with a ViewPager.
package com.recyclertablayout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

public class RecyclerTabLayout extends RecyclerView {

	/** Tab adapter; it knows its ViewPager and which tab is marked as selected (-1 for none). */
	public abstract static class Adapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
		protected ViewPager mViewPager;
		private int mIndicatorPosition;

		public Adapter(ViewPager viewPager) {
			mViewPager = viewPager;
		}

		public ViewPager getViewPager() {
			return mViewPager;
		}

		public int getCurrentIndicatorPosition() {
			return mIndicatorPosition;
		}

		public void setCurrentIndicatorPosition(int indicatorPosition) {
			mIndicatorPosition = indicatorPosition;
		}
	}

	private Adapter<?> tabAdapter;
	private ViewPager pager;
	private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			setCurrentItem(position, true);
		}
	};

	public RecyclerTabLayout(Context context) {
		this(context, null);
	}

	public RecyclerTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
	}

	public void setUpWithAdapter(Adapter<?> adapter) {
		if (pager != null)
			pager.removeOnPageChangeListener(pageListener);
		tabAdapter = adapter;
		pager = adapter.getViewPager();
		if (pager != null) {
			pager.addOnPageChangeListener(pageListener);
			adapter.setCurrentIndicatorPosition(pager.getCurrentItem());
		}
		setAdapter(adapter);
	}

	/** Turns the ViewPager to the page (its page listeners run), marks the tab as selected and scrolls it into view. */
	public void setCurrentItem(int position, boolean smoothScroll) {
		if (tabAdapter == null)
			return;
		if (pager != null && pager.getCurrentItem() != position)
			pager.setCurrentItem(position, smoothScroll);
		tabAdapter.setCurrentIndicatorPosition(position);
		tabAdapter.notifyDataSetChanged();
		if (smoothScroll)
			smoothScrollToPosition(position);
		else
			scrollToPosition(position);
	}

	public void clearSelection() {
		if (tabAdapter == null)
			return;
		tabAdapter.setCurrentIndicatorPosition(-1);
		tabAdapter.notifyDataSetChanged();
	}
}
