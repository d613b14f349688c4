package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor: row i of the adapter is row i of the cursor, and rows come
 * from the "_id" column as stable ids when the cursor has one.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	private final Context mContext;
	private Cursor mCursor;
	private boolean mDataValid;
	private int mRowIdColumn;
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			mDataValid = false;
			notifyDataSetChanged();
		}
	};

	public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;
		mDataValid = cursor != null;
		mRowIdColumn = mDataValid ? cursor.getColumnIndex("_id") : -1;
		if (mDataValid)
			mCursor.registerDataSetObserver(mDataSetObserver);
	}

	public Context getContext() {
		return mContext;
	}

	public Cursor getCursor() {
		return mCursor;
	}

	@Override
	public int getItemCount() {
		return mDataValid && mCursor != null ? mCursor.getCount() : 0;
	}

	@Override
	public long getItemId(int position) {
		if (mDataValid && mCursor != null && mRowIdColumn >= 0 && mCursor.moveToPosition(position))
			return mCursor.getLong(mRowIdColumn);
		return RecyclerView.NO_ID;
	}

	public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

	@Override
	public void onBindViewHolder(VH viewHolder, int position) {
		if (!mDataValid)
			throw new IllegalStateException("this should only be called when the cursor is valid");
		if (!mCursor.moveToPosition(position))
			throw new IllegalStateException("couldn't move cursor to position " + position);
		onBindViewHolder(viewHolder, mCursor);
	}

	/**
	 * Swaps in a new cursor and closes the old one.
	 */
	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		if (old != null)
			old.close();
	}

	/**
	 * Swaps in a new cursor and returns the old one without closing it (null if it is the same).
	 */
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor == mCursor)
			return null;
		Cursor oldCursor = mCursor;
		if (oldCursor != null)
			oldCursor.unregisterDataSetObserver(mDataSetObserver);
		mCursor = newCursor;
		if (mCursor != null) {
			mCursor.registerDataSetObserver(mDataSetObserver);
			mRowIdColumn = newCursor.getColumnIndex("_id");
			mDataValid = true;
		} else {
			mRowIdColumn = -1;
			mDataValid = false;
		}
		notifyDataSetChanged();
		return oldCursor;
	}
}
