package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List-backed adapter: subclasses build a row with createView and fill it with setView.
 */
public abstract class ListAdapter<T> extends BaseAdapter {
	private final Context mContext;
	protected List<T> mList = new ArrayList<T>();

	public ListAdapter(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	protected abstract View createView(int position);

	protected abstract void setView(View view, int position);

	public void setList(List<T> list) {
		mList = list != null ? list : new ArrayList<T>();
	}

	/**
	 * Replaces the items with a copy of the given list (none when null) and refreshes the views.
	 */
	public void remakeList(List<T> list) {
		mList = new ArrayList<T>();
		if (list != null)
			mList.addAll(list);
		notifyDataSetChanged();
	}

	protected boolean isAllowPosition(int position) {
		return position >= 0 && position < getCount();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = createView(position);
		setView(convertView, position);
		return convertView;
	}
}
