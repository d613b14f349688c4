/*
 * Feeds a ViewPager one fragment per cursor row, and with two or more rows repeats them 500 times
 * so paging appears endless. Each fragment is created by reflection from the given class and
 * receives the row's projection columns as string arguments, plus an extra value. swapCursor
 * replaces the cursor, and because every item reports POSITION_NONE, all pages are rebuilt.
 */
package com.cyvoria.eReader.adapter;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {

    /**
     * How many times the rows repeat: 3 rows give 1500 pages.
     */
    private static final int LOOPS_COUNT = 500;
    private final Class<F> fragmentClass;
    private final String[] projection;
    private Cursor cursor;
    private final String extra;
    private float pagerWidth;

    public CursorPagerAdapter(final FragmentManager fragmentManager, final Class<F> fragmentClass, final String extra, final String[] projection, final Cursor cursor, final float pagerWidth) {
        super(fragmentManager);
        this.fragmentClass = fragmentClass;
        this.projection = projection;
        this.cursor = cursor;
        this.extra = extra;
        this.pagerWidth = pagerWidth;
    }

    public F getItem(final int position) {
        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
            return null;
        } else {
            // Wraps a looped page back onto a row, e.g. with 3 rows position 1001 maps to row 2.
            final int actualPosition = position % cursor.getCount();

            // Create a new Fragment for the cursor row
            cursor.moveToPosition(actualPosition);
            final F result;
            try {
                // The fragment class needs a public no-argument constructor; any failure is
                // rethrown unchecked.
                result = fragmentClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // Put all needed bundle.
            final Bundle bundle = new Bundle();
            for (String column : projection) {
                final int index = cursor.getColumnIndex(column);
                // A column missing from the cursor, or a cursor closed meanwhile, still gets its
                // key with an empty value, so the fragment finds every projection name.
                if (index != -1 && !cursor.isClosed()) {
                    bundle.putString(column, cursor.getString(index));
                } else {
                    bundle.putString(column, "");
                }
            }
            // Every fragment gets the same extra under the key "extra".
            bundle.putString("extra", extra);
            result.setArguments(bundle);

            // Return a new fragment.
            return result;
        }
    }

    @Override
    public int getCount() {
        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
            return 0;
        } else {
            // A single row is not looped, so the pager has nothing to swipe to.
            if (cursor.getCount() > 1) {
                return cursor.getCount() * LOOPS_COUNT;
            } else {
                return 1;
            }
        }
    }

    public void swapCursor(final Cursor newCursor) {
        // Passing the same cursor does nothing. The replaced cursor is not closed here.
        if (cursor == newCursor) {
            // do nothing
        } else {
            this.cursor = newCursor;
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemPosition(final Object object) {
        // Makes the pager drop and recreate every fragment on each data change instead of keeping
        // existing ones.
        return POSITION_NONE;
    }

    @Override
    public float getPageWidth(int position) {
        // The same fraction of the pager width applies to every page.
        return pagerWidth;
    }
}
