// Stand-in for com.huewu.pla.lib.MultiColumnListView: a list that shows its adapter's items side by side in columns.
package com.huewu.pla.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.huewu.pla.lib.internal.PLA_AbsListView;

/**
 * Items are laid out in rows of plaColumnNumber (layout attribute, any namespace; default 2)
 * equal-width columns, in adapter order.
 */
public class MultiColumnListView extends PLA_AbsListView {
	private int columns = 2;
	private ListAdapter items;

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("plaColumnNumber".equals(attrs.getAttributeName(i)))
					columns = Math.max(1, attrs.getAttributeIntValue(i, 2));
			}
		}
	}

	@Override
	protected int firstItemOf(int position) {
		return position * columns;
	}

	@Override
	protected int itemCount() {
		return items == null ? 0 : items.getCount();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		items = adapter;
		// The list beneath gets one entry per row, not per item, so the positions it reports count
		// rows. This stub lines items up in equal rows, unlike the library, which places each item
		// in the shortest column.
		super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
	}

	private class RowAdapter extends BaseAdapter {
		private final ListAdapter inner;

		RowAdapter(ListAdapter inner) {
			this.inner = inner;
			inner.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return (inner.getCount() + columns - 1) / columns;
		}

		@Override
		public Object getItem(int position) {
			return inner.getItem(position * columns);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : null;
			if (row == null) {
				row = new LinearLayout(parent.getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setTag(new int[columns]);
			}
			int[] types = (int[]) row.getTag();
			for (int c = 0; c < columns; c++) {
				int index = position * columns + c;
				View old = c < row.getChildCount() ? row.getChildAt(c) : null;
				View cell;
				if (index < inner.getCount()) {
					// A cell is reused only for an item of the same view type.
					int type = inner.getItemViewType(index);
					cell = inner.getView(index, old != null && old.getVisibility() == VISIBLE && types[c] == type ? old : null, row);
					types[c] = type;
					cell.setVisibility(VISIBLE);
				} else {
					cell = old != null ? old : new View(parent.getContext());
					cell.setVisibility(INVISIBLE);
				}
				if (cell != old) {
					if (old != null)
						row.removeViewAt(c);
					ViewGroup.LayoutParams lp = cell.getLayoutParams();
					row.addView(cell, c, new LinearLayout.LayoutParams(0,
							lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				}
			}
			return row;
		}
	}
}
