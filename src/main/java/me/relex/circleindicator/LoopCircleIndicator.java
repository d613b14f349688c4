/*
 * Draws indicator dots for a ViewPager whose page positions may run past the real item count,
 * mapping each position to a dot by modulo. setViewPager wires a page listener and a data observer
 * to the pager's adapter. Both call into the dot logic, which gets its count from getRealCount and
 * returns early when that count is zero or less.
 */
package me.relex.circleindicator;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.adapter.CursorPagerAdapter;

/**
 * including extension of Loop you can use mod, example 2 4 6 2 4 6 2 ...
 */
public class LoopCircleIndicator extends BaseCircleIndicator {

    private final ViewPager.OnPageChangeListener mInternalPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Example: with 3 real items, selecting position 7 highlights dot 7 % 3 = 1.
            final PagerAdapter adapter = mViewpager.getAdapter();
            final int realCount = getRealCount(adapter);
            if(realCount <= 0) return ;
            animatePageSelected(position % realCount);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private final DataSetObserver mInternalDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // Rebuilds the dots whenever the adapter reports a data change, keeping their number
            // equal to the real count.
            createLoopIndicators();
        }
    };
    private ViewPager mViewpager;

    public LoopCircleIndicator(Context context) {
        super(context);
    }

    public LoopCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoopCircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewPager(final ViewPager viewpager) {
        // Passing the pager that is already attached does nothing, so listeners are not rewired.
        if (viewpager == mViewpager) {
            return;
        }

        if (mViewpager != null && mViewpager.getAdapter() != null) {
            try {
                // Detaches from the old adapter so its data changes no longer rebuild these dots.
                mViewpager.getAdapter().unregisterDataSetObserver(mInternalDataSetObserver);
            } catch (IllegalStateException e) {
                // observer was not registered
            }
        }
        mViewpager = viewpager;

        if (mViewpager == null || mViewpager.getAdapter() == null) {
            return;
        }
        mLastPosition = -1;
        createLoopIndicators();
        // Removing before adding keeps the listener from being attached twice.
        mViewpager.removeOnPageChangeListener(mInternalPageChangeListener);
        mViewpager.addOnPageChangeListener(mInternalPageChangeListener);
        // Invoked directly so the highlighted dot matches the current page without waiting for a
        // scroll.
        mInternalPageChangeListener.onPageSelected(mViewpager.getCurrentItem());

        try {
            // Registering an observer that is already registered throws, so any earlier
            // registration is cleared first.
            mViewpager.getAdapter().unregisterDataSetObserver(mInternalDataSetObserver);
        } catch (Exception e) {
        }
        mViewpager.getAdapter().registerDataSetObserver(mInternalDataSetObserver);
    }

    public void createLoopIndicators() {
        // Needs mViewpager set with an adapter; it is reached from setViewPager and from the
        // observer, both after that holds.
        final int realCount = getRealCount(mViewpager.getAdapter());
        if(realCount <= 0) return ;
        createIndicators(realCount, mViewpager.getCurrentItem() % realCount);
    }

    private int getRealCount(PagerAdapter adapter) {
        // A cursor adapter's real count is its cursor's row count, or 0 when it has no cursor.
        if (adapter instanceof CursorPagerAdapter) {
            Cursor cursor = ((CursorPagerAdapter)adapter).getCursor();
            return (cursor != null) ? cursor.getCount() : 0;
        }
        else if (adapter!=null && adapter.getCount()<100) {
            return adapter.getCount();
        }

        return 0;
    }
}
