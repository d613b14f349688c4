/*
 * Shows mission reward items from a database cursor as rows with an icon, a name and a point cost,
 * and hands the tapped item to a listener. swapCursor looks up the column positions and caches
 * them. bindView then copies each row's columns into a fresh DoExchangeData, loads the icon
 * through Glide and sets up a click that checks the network first. The cached indexes are set only
 * in swapCursor, so a cursor must pass through it before rows are bound.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;

public class MissionExchangeAdapter extends CursorAdapter{

	private class ViewHolder {
		ImageView ivIcon;
		TextView tvTitle;
		TextView tvPoints;
		RelativeLayout container;
	}
	
	/**
	 * Plain snapshot of one row that is handed to the listener; bindView fills it field by field
	 * through the no-argument constructor.
	 */
	public class DoExchangeData{
		public int pointId;
		public String mainTitle;
		public String subTitle;
		public String imageURL;
		public int points;
		public String pkgId;
		public String name;
		public String subName;
		public int days;
		
		public DoExchangeData(){}
		
		public DoExchangeData(int pointId, String mainTitle, String subTitle,
				String imageURL, int points, String pkgId, String name, String subName, int days) {
			this.pointId = pointId;
			this.mainTitle = mainTitle;
			this.subTitle = subTitle;
			this.imageURL = imageURL;
			this.points = points;
			this.pkgId = pkgId;
			this.name = name;
			this.subName = subName;
			this.days = days;
		}

		/**
		 * Copies every field into a new instance; the strings are shared, which is harmless
		 * because String is immutable.
		 */
		@Override
		public DoExchangeData clone() {
			return new DoExchangeData(pointId, mainTitle, subTitle, imageURL, points, pkgId, name, subName, days);
		}
	}
	
	private MissionExchangeListener mListener;
	private Context mContext;
	/**
	 * Read only by the deprecated loadImage, which skips loading while this is true.
	 */
	protected boolean isBusy;
	
	/**
	 * Column positions in the current cursor, filled by swapCursor; getColumnIndex gives -1 for a
	 * column the cursor lacks.
	 */
	int indexPointId;
	int indexMaintitle;
	int indexSubtitle;
	int indexImage;
	int indexPoint;
	int indexPkgId;
	int indexName;
	int indexSubName;
	int indexDays;
	
	private int imgWH;
	
	public interface MissionExchangeListener{
		public void OnMissionExchangeClick(DoExchangeData data);
	}
	
	public MissionExchangeAdapter(Context context, Cursor cursor, int flags, MissionExchangeListener listener) {
		super(context, cursor, flags);
		this.mContext = context;
		this.mListener = listener;
		
		// Icons are requested as an 80 dp square, converted to pixels once here, so every bind
		// asks Glide for the same size.
		this.imgWH = SystemManager.getInstance().convertDpToPixel(80.0f);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.item_mission_exchange_list_adapter, null);

		ViewHolder holder = new ViewHolder();

		holder.ivIcon = (ImageView) v.findViewById(R.id.mission_img);
		holder.tvTitle = (TextView) v.findViewById(R.id.mission_title);
		holder.tvPoints = (TextView) v.findViewById(R.id.tx_points);
		holder.container = (RelativeLayout)v.findViewById(R.id.layout_mission_item);

		// The holder rides on the view's tag so bindView can reach the child views without
		// searching again; bindView stops when the tag is missing.
		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		int position = cursor.getPosition();

		ViewHolder holder = (ViewHolder) view.getTag();

		if (holder == null) { return; }
		
		// A new object per bind keeps each click listener tied to the row most recently bound into
		// this view, not to an earlier row of a recycled view.
		final DoExchangeData doExchangeData = new DoExchangeData();
		doExchangeData.pointId = cursor.getInt(indexPointId);
		doExchangeData.mainTitle = cursor.getString(indexMaintitle);
		doExchangeData.subTitle = cursor.getString(indexSubtitle);
		doExchangeData.imageURL = cursor.getString(indexImage);
		doExchangeData.points = cursor.getInt(indexPoint);
		doExchangeData.pkgId = cursor.getString(indexPkgId);
		doExchangeData.name = cursor.getString(indexName);
		doExchangeData.subName = cursor.getString(indexSubName);
		doExchangeData.days = cursor.getInt(indexDays);
		
		// The cursor holds a path relative to the mission domain, so the full URL is the two
		// strings joined.
		String url = FeedApiURL.getMissionDomain() + doExchangeData.imageURL;
		
		// Glide shows the fallback drawable for a null model and the error drawable when loading
		// fails; the else branch runs only when the joined string is empty.
		if(url.length() > 0){
			Glide.with(context).load(url)
			.fallback(R.drawable.mission_item_circle_imgbk)
			.error(R.drawable.mission_item_circle_imgbk)
			.override(imgWH, imgWH)
			.centerInside()
			.into(holder.ivIcon);
		}else{
			Glide.with(context).load(R.drawable.mission_item_circle_imgbk)
				.override(imgWH, imgWH)
				.centerInside()
				.into(holder.ivIcon);
		}
		
		// Joining with an empty string turns the int into text, e.g. 150 becomes "150".
		holder.tvPoints.setText(doExchangeData.points + "");
		holder.tvTitle.setText(doExchangeData.name + "");
		
		holder.container.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		// Without a connection the tap is dropped silently and the listener is not called.
	    		if(!SystemManager.checkNetWorkState(mContext)) { return; }
	
	    		mListener.OnMissionExchangeClick(doExchangeData);
			}});
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// A null cursor leaves the old indexes in place, while super.swapCursor still takes the
		// null.
		if(newCursor != null){
			indexPointId = newCursor.getColumnIndex("dataId");
			indexMaintitle = newCursor.getColumnIndex("main_title");
			indexSubtitle = newCursor.getColumnIndex("sub_title");
			indexImage = newCursor.getColumnIndex("icon_image");
			indexPoint = newCursor.getColumnIndex("point");
			indexName = newCursor.getColumnIndex("name");
			indexSubName = newCursor.getColumnIndex("subname");
			indexPkgId = newCursor.getColumnIndex("pkg_id");
			indexDays = newCursor.getColumnIndex("days");
		}
		return super.swapCursor(newCursor);
	}
	
	@Deprecated
	protected void loadImage(String imageName, ImageView iv, int thumbWidth, int thumbHeight) {
		try {
			// Loads only when not busy and a name is given; any failure is printed and the view is
			// left as it was.
			if (isBusy == false) {
				if(imageName != null){
				Glide.with(iv).load(imageName).override(thumbWidth, thumbHeight).fitCenter().into(iv);
				iv.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	public void setBusy(boolean busy) {
		isBusy = busy;
		// Clearing the flag refreshes the list so the visible rows are bound again.
		if (busy == false) {
			notifyDataSetChanged();
		}
	}
	

	

}
