/*
 * Loads the current user's custom categories once and shows them as a single-choice list. The
 * constructor reads every database row into a list of maps through init. Each drawn row shows the
 * category name, plus a check image only on the row whose id matches checkedCategory. Tapping a
 * row makes that row checkedCategory and redraws the list, so the check follows the last tap.
 * Callers read the choice through getCheckedCategory.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomCategoriesAdapter  extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mCategoriesData;

	public Pair<String, String> getCheckedCategory() {
			return checkedCategory;
		}

	/**
	 * Id first, name second. init sets it to the first row and each row tap replaces it. It stays
	 * null when the user has no custom categories.
	 */
	private Pair<String, String> checkedCategory;

	//构造函数
	public CustomCategoriesAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		init();
	}
    
     void init(){
		
    	mCategoriesData = new ArrayList<Map<String, Object>>();
		// After moveToFirst the cursor is walked by index up to getCount, and it is closed whether
		// or not it had rows. An empty result leaves the list empty.
		Cursor mCategoryCursor = BookDBManager.getInst().getCustomCategory(SystemManager.getInstance().getCurrentUser());
		if (mCategoryCursor.moveToFirst())
		{
			int count = mCategoryCursor.getCount();
			for(int recordIndex = 0; recordIndex < count; recordIndex++)
			{
				//save first one
				if(recordIndex == 0)
				{
					
					String customCategoryId = mCategoryCursor.getString(mCategoryCursor.getColumnIndexOrThrow("customCategoryId"));
					String customCategoryName = mCategoryCursor.getString(mCategoryCursor.getColumnIndexOrThrow("name"));
					checkedCategory = new Pair<String, String>(customCategoryId, customCategoryName);
					
				}
				Map<String, Object> map = new HashMap<String, Object>();
				// The key is "customcategoryId" with a lower-case c, unlike the column name.
				// getView and the click handler read back this same lower-case key.
				map.put("customcategoryId", mCategoryCursor.getString(mCategoryCursor.getColumnIndexOrThrow("customCategoryId")));
				map.put("name", mCategoryCursor.getString(mCategoryCursor.getColumnIndexOrThrow("name")));
				mCategoriesData.add(map);
				mCategoryCursor.moveToNext();
			}
		}
		mCategoryCursor.close();
	}
    
	
	@Override
	public int getCount() {
		return mCategoriesData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a new row on every call without reusing convertView, so no state from an earlier
	 * row carries over.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 实例化一个view,在对convertView进行获取操作
		 convertView = mInflater.inflate(R.layout.item_custom_categories, null);
		 TextView title = (TextView) convertView.findViewById(R.id.custom_categories_item_title);
		 ImageView mCheckImg = (ImageView) convertView.findViewById(R.id.custom_categories_item_img);
		 //给item的title赋值
		 title.setText(mCategoriesData.get(position).get("name").toString());
		 // Hidden by default and shown only on the checked row, so one check is visible at a time.
		 mCheckImg.setVisibility(View.GONE);
		 if(checkedCategory.first.equals(mCategoriesData.get(position).get("customcategoryId").toString()))
		 {
			 mCheckImg.setVisibility(View.VISIBLE);
		
		 }
		 convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String customCategoryId = mCategoriesData.get(position).get("customcategoryId").toString();
				String customCategoryName = mCategoriesData.get(position).get("name").toString();
				// position is captured as final, so the click selects the row this view was built
				// for. The notify then redraws every row to move the check.
				checkedCategory = new Pair<String, String>(customCategoryId, customCategoryName);
	    		refreshList();
				
			}
		});
	
		 return convertView;
		
		}
	void refreshList(){
		this.notifyDataSetChanged();

	}


		 
}
