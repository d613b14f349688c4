/*
 * Shows a list of account names in which one position carries a check background marking the
 * current selection. The selection starts at 0, so the first account is marked until
 * setCurrentSelectPosition changes it. The setter doesn't redraw, so the new mark appears only
 * when the list next rebinds its rows.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;

import java.util.ArrayList;

public class SSOBaseAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<String> mAccounts;
	private int mCurrentSelectPosition = 0;

	public SSOBaseAdapter(Context c, ArrayList<String> accounts) {
		ctx = c;
		mAccounts = accounts;
	}

	@Override
	public int getCount() {
		return mAccounts.size();
	}

	@Override
	public Object getItem(int position) {
		return mAccounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the accounts
		// themselves.
		return position;
	}

	private class ViewHolder {
		public ImageView ivSelect;
		public TextView tvName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		// Inflates and caches the row's views only when no recycled view is offered.
		if (view == null) {
			view = LayoutInflater.from(ctx).inflate(R.layout.sso_multiple_account_listview_item, null);
			holder = new ViewHolder();
			holder.ivSelect = (ImageView) view.findViewById(R.id.sso_account_select_iv);
			holder.tvName = (TextView) view.findViewById(R.id.sso_account_select_tv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		if (mCurrentSelectPosition == position) {
			holder.ivSelect.setBackgroundResource(R.drawable.sorting_check_02_phone);
		} else {
			// A transparent background clears a check mark left on a recycled row.
			holder.ivSelect.setBackgroundColor(Color.parseColor("#00000000"));
		}
		holder.tvName.setText(mAccounts.get(position));
		return view;
	}

	public void setCurrentSelectPosition(int position) {
		mCurrentSelectPosition = position;
	}

	public int getCurrentSelectPosition() {
		return mCurrentSelectPosition;
	}
}
