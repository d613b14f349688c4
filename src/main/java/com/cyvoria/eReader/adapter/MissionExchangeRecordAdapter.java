/*
 * Lists past exchanges from a cursor, showing each row's item name and creation time, plus its
 * point amount when the record type is "0". bindView looks up the column positions on every call,
 * and setRecordType decides whether rows show points.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;

public class MissionExchangeRecordAdapter extends CursorAdapter{

	/**
	 * "0" shows the points icon and value; any other value hides both and leaves the point column
	 * unread.
	 */
	private String recordType = "0";
	protected boolean isBusy;
	
	public MissionExchangeRecordAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.item_mission_exchange_record_list_adapter, null);

		ViewHolder holder = new ViewHolder();

		holder.txExchangeDate = (TextView) v.findViewById(R.id.tx_mission_exchange_date);
		holder.txExchangeContent = (TextView) v.findViewById(R.id.tx_mission_exchange_content);
		holder.imgPoints = (ImageView) v.findViewById(R.id.img_mission_points);
		holder.txPoints = (TextView) v.findViewById(R.id.tx_mission_points);
		
		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		int position = cursor.getPosition();

		ViewHolder holder = (ViewHolder) view.getTag();

		if (holder == null) { return; }
		
			String exchangeContent = cursor.getString(cursor.getColumnIndex("item_name"));
			String exchangeDate = cursor.getString(cursor.getColumnIndex("created"));
			
			holder.txExchangeContent.setText(exchangeContent);
			holder.txExchangeDate.setText(exchangeDate);
			// Both views are set on every bind, so a recycled row never keeps the visibility left
			// by another record type.
			holder.imgPoints.setVisibility(recordType.equals("0")? View.VISIBLE : View.GONE);
			holder.txPoints.setVisibility(recordType.equals("0")? View.VISIBLE : View.GONE);
			
			if(recordType.equals("0")){
				String exChangePoints = cursor.getString(cursor.getColumnIndex("point"));
				holder.txPoints.setText(exChangePoints);
			}
	}
	
	public void setRecordType(String type){
		// Does not refresh the list; the new type shows as rows are next bound.
		this.recordType = type;
	}
	
	public void setBusy(boolean busy)
	{
		isBusy = busy;
		// isBusy is not read anywhere in this class; clearing it only triggers a refresh.
		if (busy == false) {
			notifyDataSetChanged();
		}
	}

	private class ViewHolder {
		TextView txExchangeDate;
		TextView txExchangeContent;
		ImageView imgPoints;
		TextView txPoints;
	}

}
