/*
 * Shows the current user's custom categories, each with a name and a book count, in a list that
 * switches between a normal mode and an edit mode. init reads rows from BookShelfLogic into maps
 * keyed by the KEY_ constants, and getView draws each map. The row whose id equals selectedId is
 * highlighted. Clicks on a row's name or delete button all go to the one listener passed in, which
 * finds the row's map through the view tag. Callers change the mode or selection through the
 * setters and then call refreshList, which re-reads the database and redraws through the handler.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomCategoriesAdapterEx extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mCategoriesData;

	private final int highline_count_bg = R.drawable.menu_number_bg_over;
	private final String highline_count_color = "#b4b4b4";

	private final String highline_color = "#44a9dc";

	private final int list_bg = R.drawable.list_sort;
	private final int count_bg = R.drawable.menu_number_bg;
	private final String count_color = "#000000";

	private boolean isEditMode = false;
	private String selectedId = null;
	private View.OnClickListener clickListener;

	/**
	 * Keys of every row map. Callers get a map from a view tag or from getItem and read it with
	 * these keys.
	 */
	public final static String KEY_CUSTCATEGORY_ID = "custcategoryId";
	public final static String KEY_CUSTCATEGORY_NAME = "custcategoryName";
	public final static String KEY_CUSTCATEGORY_COUNT = "custcategoryCount";

	private Handler mHandler;

	public Pair<String, String> getCheckedCategory() {
		return checkedCategory;
	}

	private Pair<String, String> checkedCategory;

	// 构造函数
	public CustomCategoriesAdapterEx(Context context,
			View.OnClickListener listener) {
		mInflater = LayoutInflater.from(context);
		clickListener = listener;
		// Bound to the looper of the thread that builds the adapter; refreshList posts its redraw
		// there.
		mHandler = new Handler();
		init();
	}

	void init() {

		mCategoriesData = new ArrayList<Map<String, Object>>();
		Cursor mCategoryCursor = BookShelfLogic.getInstance()
				.getCustomCategory(SystemManager.getInstance().getCurrentUser());
		// Each call rebuilds the list from scratch and resets checkedCategory to the first row.
		// With no rows the list becomes empty and checkedCategory keeps its previous value.
		if (mCategoryCursor.moveToFirst()) {
			int count = mCategoryCursor.getCount();
			for (int recordIndex = 0; recordIndex < count; recordIndex++) {
				// save first one
				if (recordIndex == 0) {

					String customCategoryId = mCategoryCursor
							.getString(mCategoryCursor
									.getColumnIndexOrThrow("customCategoryId"));
					String customCategoryName = mCategoryCursor
							.getString(mCategoryCursor
									.getColumnIndexOrThrow("name"));
					checkedCategory = new Pair<String, String>(
							customCategoryId, customCategoryName);

				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(KEY_CUSTCATEGORY_ID, mCategoryCursor
						.getString(mCategoryCursor
								.getColumnIndexOrThrow("customCategoryId")));
				map.put(KEY_CUSTCATEGORY_NAME, mCategoryCursor
						.getString(mCategoryCursor
								.getColumnIndexOrThrow("name")));
				// The count is read as an int from custCount and turned into text in getView.
				map.put(KEY_CUSTCATEGORY_COUNT, mCategoryCursor
						.getInt(mCategoryCursor
								.getColumnIndexOrThrow("custCount")));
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so each styling branch below starts from the
		// layout's defaults.
		convertView = mInflater.inflate(R.layout.item_local_category, null);
		TextView itemNumberTxV = (TextView) convertView
				.findViewById(R.id.item_number);
		Map<String, Object> data = mCategoriesData.get(position);
		String itemTitle = data.get(KEY_CUSTCATEGORY_NAME).toString();
		String custCategoryID = data.get(KEY_CUSTCATEGORY_ID).toString();

		// selectedId may be null; the equals test then fails for every row and none is
		// highlighted.
		if (custCategoryID.equals(selectedId)) {
			convertView.findViewById(R.id.layout_bg).setBackgroundColor(Color.parseColor(highline_color));
			itemNumberTxV.setTextColor(Color.parseColor(highline_count_color));
			itemNumberTxV.setBackgroundResource(highline_count_bg);
		} else {
			convertView.findViewById(R.id.layout_bg).setBackgroundResource(list_bg);
			itemNumberTxV.setTextColor(Color.BLACK);
			itemNumberTxV.setBackgroundResource(highline_count_bg);
		}

		// 给item的title赋值
		TextView itemNameTxV = (TextView) convertView
				.findViewById(R.id.item_name);
		itemNameTxV.setText(itemTitle);
		// The name and delete views both carry the row map as their tag, so the shared listener
		// can tell which category was clicked.
		itemNameTxV.setTag(data);
		final View deleteBtn = convertView.findViewById(R.id.item_delete);
		deleteBtn.setTag(data);
		// INVISIBLE keeps the button's space in the layout, while the drag handle below uses GONE.
		deleteBtn.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
		// 設置刪除按鈕的點擊事件
		if (isEditMode) {
			// In edit mode both views forward clicks, and the name gets an edit-style background.
			deleteBtn.setOnClickListener(clickListener);
			itemNameTxV.setOnClickListener(clickListener);
			itemNameTxV.setBackgroundResource(R.drawable.edit_shape);
		} else {
			// Outside edit mode the delete button has no listener but the name still forwards
			// clicks, so the one listener must handle both modes.
			deleteBtn.setOnClickListener(null);
			itemNameTxV.setOnClickListener(clickListener);
			itemNameTxV.setBackgroundColor(0x0);
		}
		String itemNuber = data.get(KEY_CUSTCATEGORY_COUNT).toString();
		itemNumberTxV.setText(itemNuber);
		
		// The count text is filled in and then hidden, so it never shows in this layout.
		itemNumberTxV.setVisibility(View.GONE);

		View draggerHandle = convertView
				.findViewById(R.id.drag_handle);
		draggerHandle.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

		return convertView;

	}

	public void refreshList() {
		// init swaps in a new list, so a list obtained earlier from getCollection no longer
		// matches the adapter.
		this.init();
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});		

	}

	public void setEditMode(boolean bModeEdit) {
		this.isEditMode = bModeEdit;
	}

	public void setOnEditClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public List<Map<String, Object>> getCollection() {
		return mCategoriesData;
	}

	/**
	 * Replaces the backing list by reference without redrawing. A later refreshList overwrites it
	 * with database rows.
	 */
	public void setCollection(List<Map<String, Object>> data) {
		this.mCategoriesData = data;
	}

	public void setItemSelected(String bid_seleced) {
		this.selectedId = bid_seleced;
	}

	public String getItemSelected() {
		return selectedId;
	}

	/**
	 * Linear scan by id that returns 0 when nothing matches, the same as the first row. For
	 * example, an unknown id gives position 0.
	 */
	public int getItemPosition(String categoryId) {
		List<Map<String, Object>> mCollection = getCollection();
		for (int i = 0; i < mCollection.size(); i++) {
			Map<String, Object> data = mCollection.get(i);
			String custCategoryID = data.get(KEY_CUSTCATEGORY_ID).toString();
			if (custCategoryID.equals(categoryId)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public Map<String, Object> getItem(int position) {

		return mCategoriesData.get(position);
	}
}
