/*
 * Lists categories one per row, showing a check mark on the selected one, and reports picks
 * through CategoryListener. Selection is a ShePair of (categoryId, categoryName). It is changed by
 * clicks, by setSelected, and by swapCursor, which clears it when the new cursor no longer holds
 * its id. A click on the category whose name matches the nc17_category string (case-insensitive),
 * while the preference is off, does not select it directly. In that case the listener first gets
 * the current selection, then a non-cancelable dialog lets the user turn the preference on, which
 * selects the category and notifies the listener again.
 */
package com.cyvoria.eReader.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.ShePair;

public class CategoryAdapter extends CursorAdapter{
	
	/**
	 * Stay -1 until swapCursor sets them from a non-null cursor.
	 */
	private int indexName = -1;
	private int indexId = -1;
	private CategoryListener listener;
	/**
	 * first is the categoryId and second is the categoryName, as built in bindView.
	 */
	private ShePair selected;
	public CategoryAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}
	
	@Override
	public void bindView(View view, final Context _context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		
		String name = cursor.getString(indexName),
			   id = cursor.getString(indexId);
		
		final ShePair pair = new ShePair(id, name);
		
		viewHolder.categoryName.setText(name);
		
		// Selection is matched by id only, so a renamed category keeps its check mark.
		if (selected!=null && selected.first.equals(id))
			viewHolder.chk.setVisibility(View.VISIBLE);
		else
			viewHolder.chk.setVisibility(View.INVISIBLE);
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The preference is read on each click, so a change takes effect without
				// rebinding.
				boolean isShowNC17 = UserPreferencesManager.getInstance().getShowNC17Category();
				if (pair.second.equalsIgnoreCase(_context.getString(R.string.nc17_category)) && !isShowNC17){
					// The listener must be set before any click, because it is called without a
					// null check. Here it receives the previous selection, which may be null, and
					// the selection itself is left unchanged.
					listener.onCategoryClick(selected);
					// The dialog is handed to MainActivityEx.addDialog through a cast of the bind
					// context, so rows must be bound with that activity as context.
					AlertDialog.Builder mDialog = new AlertDialog.Builder(new ContextThemeWrapper(_context,R.style.AlertDialog));
					mDialog.setMessage(_context.getString(R.string.kbook_alert)+_context.getString(R.string.check_show_nc17_category));
					mDialog.setCancelable(false);
					mDialog.setPositiveButton(_context.getString(R.string.under_age_of_18),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// Only this button saves the preference and makes the category the selection;
					// the other button just closes the dialog.
					mDialog.setNegativeButton(_context.getString(R.string.above_age_of_18),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							UserPreferencesManager.getInstance().saveShowNC17Category(true);
							selected = pair;
							listener.onCategoryClick(pair);
						}
					});
					((MainActivityEx)_context).addDialog(mDialog.show());
				}else {
					selected = pair;
					listener.onCategoryClick(pair);
				}
				 

			}
		});
	}
	
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent view.
		View view = inflater.inflate(R.layout.item_sort_action, null);
        
		ViewHolder holder = new ViewHolder();
		holder.chk = (ImageView)view.findViewById(R.id.action_iv);
		holder.categoryName = (TextView)view.findViewById(R.id.action_tv);
		
		view.setTag(holder);
		
		return view;
	}
	class ViewHolder{
		ImageView chk;
		TextView categoryName;
	}
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor!=null){
			indexName = newCursor.getColumnIndex("categoryName");
			indexId = newCursor.getColumnIndex("categoryId");
			
			// 檢查selected是否還存在新的cursor中，不存在就清掉
			if (selected!=null){
				// The scan starts before the first record, so the first row is checked too. For
				// example, selected id "5" against new ids 1, 2 and 3 finds no match, so the
				// selection is cleared.
				newCursor.moveToPosition(-1);
				boolean isExist = false;
				while(newCursor.moveToNext()){
					String categoryId = newCursor.getString(indexId);
					if (selected.first.equals(categoryId)){
						isExist = true;
						break;
					}
				}
				if (!isExist)
					selected = null;
				// Puts the cursor back before the first record after the scan.
				newCursor.moveToPosition(-1);
			}
		}
		else
			selected = null;
		return super.swapCursor(newCursor);
	}
	
	/**
	 * Does not refresh the list; the check mark moves on the next bind.
	 */
	public void setSelected(ShePair selected) {
		this.selected = selected;
	}
	
	public ShePair getSelected() {
		return selected;
	}
	
	public void setCategoryListener(CategoryListener categoryListener) {
		this.listener = categoryListener;
	}
	
	public interface CategoryListener{
		public void onCategoryClick(ShePair item);
	}
}
