/*
 * Supplies a ViewPager with one ArticleViewPagerFragment per article id in the given list, caching
 * the fragments it creates in an array indexed by position. A fragment is built on first request
 * with the BookSetting the listener returns at that moment, reused while cached, and dropped from
 * the cache when the pager destroys it.
 */
package com.cyvoria.eReader.viewer.article;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.cyvoria.eReader.db.book.data.BookSetting;

import java.util.List;

public class ArticleViewPagerAdapter extends FragmentStatePagerAdapter {

	private Context context;
    private List<String> pageList;
    private int maxSize;
    private ArticleViewPagerFragment[] fragmentList ;
    private ArticleRenderInitListener mListener;

    public  interface ArticleRenderInitListener{
    	BookSetting getBookSetting();
    }
    
    public ArticleViewPagerAdapter(FragmentManager fm, Context cxt, List<String> items,ArticleRenderInitListener l) {
        super(fm);
        this.context = cxt;
        // The page count and cache size are fixed from the list size here; later changes to the
        // list do not change getCount.
        maxSize = items.size();
        pageList = items;
        mListener=l;
        fragmentList=new ArticleViewPagerFragment[maxSize];
    }

	@Override
	public Fragment getItem(int position) {
		Fragment mPrevFragment = null;
        // Positions outside 0 to maxSize-1 return null instead of throwing.
        if (position < 0) {
        	mPrevFragment = null;
        } else if (position >= maxSize) {
        	mPrevFragment = null;
        } else if (fragmentList[position] == null) {
        	if(mListener != null)
        		mPrevFragment = ArticleViewPagerFragment.create(pageList.get(position),mListener.getBookSetting());
        	else
        		mPrevFragment = ArticleViewPagerFragment.create(pageList.get(position),null);
        	fragmentList[position]=(ArticleViewPagerFragment) mPrevFragment;
        } else {
        	mPrevFragment = fragmentList[position];
        }
        return mPrevFragment;
	}

	@Override
	public int getCount() {
		return maxSize;
	}
	
    /**
     * Always reports POSITION_NONE so pages are recreated on notifyDataSetChanged.
     */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Clearing the slot makes the next getItem for this position build a fresh fragment with
		// the setting current at that time.
		fragmentList[position]=null;
	}
}
