/*
 * Supplies a ViewPager with one preview page fragment per image path, and reverses the order when
 * isForward is false. getItem caches each fragment it builds by position until destroyItem drops
 * it. The behavior flag passed to the super class means only the fragment on screen is resumed.
 * The background colour and the extend flag are read only when a fragment is created, so changing
 * them affects later fragments only.
 */
package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One pager item per page image. In backward order (isForward false) position 0 shows the last
 * image. getItem keeps one fragment per position, so callers get the fragment on screen.
 */
public class PreviewSlidePagerAdapter extends FragmentStatePagerAdapter {
	private final List<String> list;
	private final boolean isForward;
	private int bgColor;
	private boolean extend;
	private final SparseArray<PreviewSlidePageFragment> fragments = new SparseArray<>();

	public PreviewSlidePagerAdapter(FragmentManager fm, Context context, List<String> list, boolean isForward,
			boolean isPortrait, boolean isSinglePage) {
		this(fm, context, list, isForward, Color.TRANSPARENT, isPortrait, isSinglePage);
	}

	public PreviewSlidePagerAdapter(FragmentManager fm, Context context, List<String> list, boolean isForward,
			int bgColor, boolean isPortrait, boolean isSinglePage) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.list = list;
		this.isForward = isForward;
		this.bgColor = bgColor;
	}

	public void setItemBackgroungColor(int color) {
		this.bgColor = color;
	}

	/** Lets the pages show their extend area. */
	public void openExtendView() {
		this.extend = true;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@NonNull
	@Override
	public Fragment getItem(int position) {
		PreviewSlidePageFragment f = fragments.get(position);
		if (f == null) {
			// Backward order counts from the end: with 5 images, position 0 takes index 4 and
			// position 4 takes index 0.
			int index = isForward ? position : getCount() - 1 - position;
			f = PreviewSlidePageFragment.create(list.get(index), bgColor, extend);
			fragments.put(position, f);
		}
		return f;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		super.destroyItem(container, position, object);
		// Dropping the cache entry makes the next getItem for this position build a new fragment
		// with the current colour and extend flag.
		fragments.remove(position);
	}
}
