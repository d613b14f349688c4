/*
 * Lists downloadable packages with a name, an optional description and a new marker, and shades
 * the row whose id matches the current package. getView reads packages through getItem, which
 * tolerates positions past the end. findItemPosition lets callers locate a package by its id.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.server.data.ServerPackage;

import java.util.ArrayList;

public class PkgListAdapterV5 extends android.widget.BaseAdapter {

	private String mCurrentPkgId;
	/**
	 * Starts empty so that getCount works before setPkgList is called.
	 */
	private ArrayList<ServerPackage> mPkgList = new ArrayList<ServerPackage>();
	
	private Context ctx;

	private class ViewHolder{
		public LinearLayout llmain;
		public TextView tvName;
		public TextView tvNewPkg;
		public TextView tvContents;
	}

	public PkgListAdapterV5(Context ctx, String currentPkgId)
	{
		this.ctx = ctx;
		mCurrentPkgId = currentPkgId;
	}
	
	public void setCurrentPkgId(String pkgid)
	{
		mCurrentPkgId = pkgid;
	}
	
	public void setPkgList(ArrayList<ServerPackage> pkgList)
	{
		// Replaces the list reference without requesting a refresh.
		mPkgList = pkgList;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.pkg_listview_item_v5, null);
			holder = new ViewHolder();

			holder.llmain = (LinearLayout)convertView.findViewById(R.id.main_container);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_pkg_name);
			holder.tvNewPkg = (TextView) convertView.findViewById(R.id.tv_pkg_new);
			holder.tvContents = (TextView) convertView.findViewById(R.id.tv_pkg_contents);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ServerPackage sp = (ServerPackage) getItem(position);
		
		if(sp != null){
			// Matching here is case-sensitive, unlike in findItemPosition.
			if(sp.getPkgid().equals(mCurrentPkgId)){
				holder.llmain.setBackgroundColor(Color.parseColor("#F4F4F4"));
			}else{
				holder.llmain.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			
			// The main title wins; the package name is shown only when the main title is null.
			String name = sp.getMain_title() != null ? sp.getMain_title() : sp.getPkg_name();
			String contents = sp.getSub_title() != null ? sp.getSub_title() : "";
			
			holder.tvName.setText(name);
			if(contents != null && contents.length() > 0){
				holder.tvContents.setText(contents);
				holder.tvContents.setVisibility(View.VISIBLE);
			}else{
				holder.tvContents.setVisibility(View.GONE);
			}
			
			// INVISIBLE keeps the marker's space in the layout, unlike the GONE used for the
			// description.
			holder.tvNewPkg.setVisibility(sp.isNewPackage() ? View.VISIBLE : View.INVISIBLE);
		}else{
			holder.tvName.setText("");
			holder.tvContents.setVisibility(View.GONE);
			holder.tvNewPkg.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
	
	@Override
	public int getCount() {
		return mPkgList.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null, e.g. with three packages position 3 fails the check 3
		// >= 4.
		if(mPkgList != null && mPkgList.size() >= (position + 1)){
			return mPkgList.get(position);
		}else{
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns the first package whose id matches ignoring case, or -1 when none matches or the
	 * list is empty.
	 */
	public int findItemPosition(String libraryId) {
		if (mPkgList != null && mPkgList.size() > 0) {
			int i = -1;

			for (ServerPackage sp : mPkgList) {
				i++;
				if (sp.getPkgid().equalsIgnoreCase(libraryId)) {
					return i;
				}
			}
			
		}
		return -1;
	}

}
