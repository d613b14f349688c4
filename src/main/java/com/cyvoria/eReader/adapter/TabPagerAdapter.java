/*
 * Supplies a ViewPager with one page per BookShelfTabItem and titles each page with the item's
 * typeName. Every page is a fresh, identical layout_page view, and the item list is replaced as a
 * whole by addAll.
 */
package com.cyvoria.eReader.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.BookShelfTabItem;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends PagerAdapter {

    // 頁面清單
    private List<BookShelfTabItem> mItems = new ArrayList<BookShelfTabItem>();

    /**
     * The inflated view itself serves as the page key, which is why isViewFromObject compares by
     * identity.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View view = inflater.inflate(R.layout.layout_page, container, false);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView( (View) object);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getPageTitle(int position) {
        return mItems.get(position).typeName;
    }

    /**
     * Negative positions clamp to 0, while positions past the end still throw
     * IndexOutOfBoundsException, as does any position on an empty list.
     */
    public BookShelfTabItem getTypeItem(int position) {
        if(position < 0){
            position = 0;
        }
        return mItems.get(position);
    }

    /**
     * Copies pItems, so later changes to the caller's list do not affect the pages. It does not
     * call notifyDataSetChanged, so the pager sees the new count only after that is called.
     */
    public void addAll(List<BookShelfTabItem> pItems) {
        mItems = new ArrayList<BookShelfTabItem>(pItems);
    }

    public List<BookShelfTabItem> getItems() {
        return mItems;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
