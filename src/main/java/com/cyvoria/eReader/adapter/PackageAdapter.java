/*
 * Lists packages from a cursor and tracks one selected package as a pair of id and name, marked by
 * a check icon on its row. Clicking a row makes its pair the selection and reports it to the
 * PackageListener, which must be set before any click. swapCursor keeps the selection only if its
 * id is still present in the new cursor.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.util.ShePair;

public class PackageAdapter extends CursorAdapter {
	private ShePair selected = null; // selected package
	/**
	 * Column indices from the latest non-null swapCursor. They are -1 until a cursor is swapped
	 * in, and bindView reads them.
	 */
	private int indexName = -1;
	private int indexId = -1;
	private PackageListener listener;

	public PackageAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		final String name = cursor.getString(indexName);
		final String id = cursor.getString(indexId);
		final ShePair pair = new ShePair(id, name);
		holder.packageName.setText(name);
		
		// The selection is matched by id, the pair's first value, so a pair given to setSelected
		// with a matching id checks this row.
		if(selected != null && selected.first.equals(id)){
			holder.chk.setVisibility(View.VISIBLE);
		}else{
			holder.chk.setVisibility(View.INVISIBLE);
		}
			
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selected = pair;
				listener.onPackageClick(pair);
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_sort_action, null);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.chk = (ImageView) view.findViewById(R.id.action_iv);
		viewHolder.packageName = (TextView) view.findViewById(R.id.action_tv);
		view.setTag(viewHolder);

		return view;
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if(newCursor != null) {
			indexName = newCursor.getColumnIndex("packageName");
			indexId = newCursor.getColumnIndex("packageId");
			
			if(selected != null) {
				boolean isExist = false;
				// Scans each row for the selected id from before the first row, then resets to -1
				// so the superclass gets the cursor unmoved. For example, if the selected id is
				// absent from the new rows, selected becomes null.
				newCursor.moveToPosition(-1);
				while (newCursor.moveToNext()) {
					String packageId = newCursor.getString(indexId);
					if(selected.first.equals(packageId)) {
						isExist = true;
						break;
					}
				}
				
				if(!isExist) {
					selected = null;
				}
				newCursor.moveToPosition(-1);
			}
		} else {
			// With no cursor, nothing can be selected.
			selected = null;
		}
		
		return super.swapCursor(newCursor);
	}
	
	public void setSelected(ShePair selected) {
		this.selected = selected;
	}
	
	public ShePair getSelected() {
		return selected;
	}
	
	public void setPackageListener(PackageListener PackageListener) {
		this.listener = PackageListener;
	}
	
	class ViewHolder {
		ImageView chk;
		TextView packageName;
	}
	
	public interface PackageListener {
		public void onPackageClick(ShePair pair);
	}
}
