/*
 * Packs category records (categoryId, categoryName) from a cursor into list rows of showCount
 * entries each: three per row on a pad, one otherwise. getCount turns the record count into a row
 * count. bindView treats the cursor's position as a row index and walks that row's records into
 * the slots prepared by newView. The selected category is kept as mCurrentSelectId, which drives
 * the highlight, and as mCurrentSelectPosition, which holds a row index. Clicks update both and
 * are reported through ArticleTypeListListener. Column indexes are cached by swapCursor and must
 * be set before bindView reads them.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.ArrayList;

public class ArticleTypeListAdapter extends CursorAdapter {

	private ArticleTypeListListener mListener;
	/**
	 * Number of records shown side by side in one list row. It must equal the number of slots
	 * newView registers in the ViewHolder.
	 */
	private int showCount = 1;
	/**
	 * Row index, not cursor position, of the selected record. It is written by
	 * setCurrentSelectPosition and by the click handler in bindView.
	 */
	private int mCurrentSelectPosition = 0;
	/**
	 * Starts as "-1", so no slot is highlighted until an id is set or a slot is clicked, unless a
	 * record's categoryId is "-1".
	 */
	private String mCurrentSelectId = "-1";
	private Context ctx;
	
	public ArticleTypeListAdapter(Context context, Cursor c) {
		super(context, c, 0);
		this.ctx = context;
		
    	if(SystemManager.getInstance().isPad())
    		showCount = 3;
	}
	
	public void setArticleTypeListListener(ArticleTypeListListener listener) {
		mListener = listener;
	}
	
	public int getCurrentSelectPosition() {
		return mCurrentSelectPosition;
	}
	
	/**
	 * Scans from the first record and stops at the first categoryId equal to typeId. If no record
	 * matches, the previous row index is kept. A null or empty cursor resets it to 0. The scan
	 * leaves the cursor moved, which does not affect binding because the list repositions the
	 * cursor before each bind.
	 */
	public void setCurrentSelectPosition(String typeId) {
		Cursor c = getCursor();
		if(c != null && c.getCount() > 0){
			c.moveToPosition(-1);
			String id;
			int idIndex = c.getColumnIndex("categoryId");
			while(c.moveToNext()){
				id = c.getString(idIndex);
				if (id.equals(typeId)) {
					int position = c.getPosition();
	        		// This is the index of the row that holds the record. With showCount 3,
	        		// positions 3, 4 and 5 all map to row 1.
	        		mCurrentSelectPosition = position/showCount;
					break;
				}
			}
			if(mCurrentSelectPosition == 0){
				mCurrentSelectPosition = 0;
			}
		}else{
			mCurrentSelectPosition = 0;
		}
	}
	
	public String getCurrentSelectId() {
		return mCurrentSelectId;
	}
	
	public void setCurrentSelectId(String id) {
		mCurrentSelectId = id;
	}
	
	/**
	 * Returns the categoryName of the first record whose categoryId equals mCurrentSelectId. It
	 * returns "" when the cursor is null or empty, or when no record matches.
	 */
	public String getCurrentSelectName() {
		String id = "";
		String name = "";
		Cursor c = getCursor();
		if(c != null && c.getCount() > 0){
			c.moveToPosition(-1);
			int idIndex = c.getColumnIndex("categoryId");
			int nameIndex = c.getColumnIndex("categoryName");
			while(c.moveToNext()){
				id = c.getString(idIndex);
				if (id.equals(mCurrentSelectId)) {
					name = c.getString(nameIndex);
					break;
				}
			}
		}
		return name;
		
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if (getCursor() != null) {
        	int rowCount = getCursor().getCount();
        	if (rowCount%showCount == 0)
        		count = rowCount/showCount;
        	else
        		count = (rowCount/showCount)+1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every row; row data reaches callers only through
		// ArticleTypeListListener.onItemClick.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Parallel lists in which index i is the i-th slot of a row, in the order setViewHolder was
	 * called.
	 */
	private class ViewHolder
    {
    	ArrayList<View> rootView = new ArrayList<View>();
        ArrayList<ImageView> ivCheck = new ArrayList<ImageView>();
        ArrayList<TextView> tvName = new ArrayList<TextView>();
    }
	
    /**
     * Appends the slot's root view, check image and name text, so the call order decides each
     * slot's index.
     */
    private void setViewHolder(ViewHolder viewHolder, View convertView, int itemId) {
        viewHolder.rootView.add(convertView.findViewById(itemId));
        viewHolder.ivCheck.add((ImageView) convertView.findViewById(itemId).findViewById(R.id.article_type_check_iv));
        viewHolder.tvName.add((TextView) convertView.findViewById(itemId).findViewById(R.id.article_type_name_tv));
    }

    /**
     * Column indexes cached by swapCursor and read by bindView for every record.
     */
    int idIndex;
    int nameIndex;
    int priorityIndex;
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Swapping in a null cursor keeps the old indexes.
        if (newCursor != null){
	        idIndex = newCursor.getColumnIndex("categoryId");
	        nameIndex = newCursor.getColumnIndex("categoryName");
	        priorityIndex = newCursor.getColumnIndex("priority");
        }
        return super.swapCursor(newCursor);
    }
    
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
        
        // The cursor sits at the list row index here, so row r covers records r*showCount to
        // r*showCount+showCount-1. For example, with showCount 3, row 2 covers records 6, 7 and 8.
        final int position = cursor.getPosition();
        final int offsetPosition = position * showCount;
        for (int i = 0; i < showCount; i++) {
            // Past the last record, moveToPosition returns false and the slot is made INVISIBLE,
            // so it keeps its space in the row.
            if (cursor.moveToPosition(offsetPosition + i)) {
                viewHolder.rootView.get(i).setVisibility(View.VISIBLE);
                
                final String id = cursor.getString(idIndex);
                final String name = cursor.getString(nameIndex);
                String priority = cursor.getString(priorityIndex);
                viewHolder.tvName.get(i).setText(name);
                // The selected category gets white text and the check drawable; the others get
                // grey text and a transparent check background.
                if (id.equals(mCurrentSelectId)) {
                    viewHolder.tvName.get(i).setTextColor(Color.parseColor("#"+"ffffff"));
                    viewHolder.ivCheck.get(i).setBackgroundResource(R.drawable.sorting_check_02_phone);
                } else {
                	viewHolder.tvName.get(i).setTextColor(Color.parseColor("#"+"afaeae"));
                	viewHolder.ivCheck.get(i).setBackgroundColor(Color.parseColor("#"+"00000000"));
                }
                
                // The handler stores state and notifies the listener but does not refresh the
                // list, so the highlight moves only when rows are bound again.
                viewHolder.rootView.get(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This stores the row index, as setCurrentSelectPosition does.
						mCurrentSelectPosition = position;
						mCurrentSelectId = id;
						if (mListener != null) {
							mListener.onItemClick(id, name);
						}
					}
				});
            } else {
                viewHolder.rootView.get(i).setVisibility(View.INVISIBLE);
            }
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent view.
        View view = LayoutInflater.from(ctx).inflate(R.layout.article_type_list_item_list, null);

		ViewHolder holder = new ViewHolder();
		setViewHolder(holder, view, R.id.article_type_item_1);
		// On a pad, slots 2 and 3 are registered and made visible. Otherwise only slot 1 is
		// registered, which matches showCount so bindView's slot index stays inside the holder
		// lists.
		if(SystemManager.getInstance().isPad()){
			setViewHolder(holder, view, R.id.article_type_item_2);
			setViewHolder(holder, view, R.id.article_type_item_3);
			view.findViewById(R.id.article_type_item_2).setVisibility(View.VISIBLE);
			view.findViewById(R.id.article_type_item_3).setVisibility(View.VISIBLE);
		}

		view.setTag(holder);
		return view;
	}

	public interface ArticleTypeListListener {
		public void onItemClick(String id, String name);
	}
    
    
}
