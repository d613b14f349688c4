/*
 * Lists a user's rental history entries in a ListView, one row per entry, showing a package name,
 * a start date, and either an end date or a still-rented label. Rows are reused through getView:
 * createView builds a row once and keeps a ViewHolder as the view's tag, and setView then fills
 * it. The More button carries the entry's item type as its tag, and onClick reads that tag back to
 * open VIP or coupon rental info.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerUserRentHistory;
import com.cyvoria.eReader.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class VipPackageListAdapter extends android.widget.BaseAdapter implements View.OnClickListener{
	private Context context;
	private List<ServerUserRentHistory.History> mList;
	/**
	 * Milliseconds at construction. setView compares every end date with this instant, not with
	 * the time of binding.
	 */
	private long cur ;
	public VipPackageListAdapter(Context context){
		this.context= context;
		mList = new ArrayList<>();
		cur = System.currentTimeMillis();
	}
	
	protected View createView() {

		// Inflated with no parent. Every row's More button shares this adapter as its click
		// listener.
		View view = LayoutInflater.from(context).inflate(R.layout.vip_detail_list_item_v5, null);
    	ViewHolder holder = new ViewHolder();
    	holder.tvName = (TextView) view.findViewById(R.id.tvType);
    	holder.tvStartTime = (TextView) view.findViewById(R.id.tvStartTime);
    	holder.tvEndTime = (TextView) view.findViewById(R.id.tvEndTime);
    	holder.btRentInfo = (Button) view.findViewById(R.id.btMore);
    	holder.btRentInfo.setOnClickListener(this);
    	holder.isRent = (TextView)view.findViewById(R.id.isRent);
    	view.setTag(holder);
    	return view;

    }
	
	protected void setView(View view, int position) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.tvName.setText(getItem(position).getPkg_name());
        viewHolder.btRentInfo.setTag(getItem(position).getItem_type());
        // Start and end values are multiplied by 1000 before formatting and before comparison with
        // the millisecond clock.
        viewHolder.tvStartTime.setText(StringUtil.getStrTime(getItem(position).getStartdate_t()*1000L, "yyyy/MM/dd"));
        viewHolder.isRent.setVisibility(View.GONE);
		
        // 1924963199L marks a package without an end date
        if(getItem(position).getEnddate_t() == 1924963199L ){
        	viewHolder.tvEndTime.setTextColor(Color.parseColor("#5db307"));
        	viewHolder.tvEndTime.setText(context.getString(R.string.setting_page_is_rent));
        	viewHolder.btRentInfo.setVisibility(View.GONE);
		}else{
	        // An end already before cur shows the end date in the expired colour with the More
	        // button visible. Otherwise the row reads as still rented with the button hidden, as
	        // in the open-ended case.
	        if(cur > (getItem(position).getEnddate_t()*1000L)){
	        	viewHolder.tvEndTime.setTextColor(Color.parseColor("#ec2312"));
		        viewHolder.tvEndTime.setText(StringUtil.getStrTime(getItem(position).getEnddate_t()*1000L, "yyyy/MM/dd"));
	        
	        	viewHolder.btRentInfo.setVisibility(View.VISIBLE);
	        }else{
	        	viewHolder.tvEndTime.setTextColor(Color.parseColor("#5db307"));
	        	viewHolder.tvEndTime.setText(context.getString(R.string.setting_page_is_rent));
	        	viewHolder.btRentInfo.setVisibility(View.GONE);
	        }
		}
}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ServerUserRentHistory.History getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its holder in the tag, so only new rows are inflated. setView then
        // overwrites every field a previous row may have changed, visibility included.
        if (convertView == null)
        {
        	convertView = createView();
        }
        
        setView(convertView, position);
        
        return convertView;
	}

	public void setList(List<ServerUserRentHistory.History> list) {
		// Replaces the list reference without notifying, and getCount reads the new list from then
		// on.
		this.mList = list;
	}
	
	
    class ViewHolder {
    	TextView tvName;
    	TextView tvStartTime;
    	TextView tvEndTime;
    	Button btRentInfo;
    	TextView isRent;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btMore:
			// setView set this tag to the entry's item type. Types other than the four below do
			// nothing.
			String item_type = (String)v.getTag();
			if(item_type!=null){
				// 2, 3: VIP rent info; 4, 5: rent coupon info
				if(item_type.equals("2") || item_type.equals("3")){
					SystemManager.getInstance().gotoRentVipInfo(context,"&utm_source=HamiBook&utm_medium=servicePage&utm_campaign=Monthly&utm_content=subscription");
				}else if(item_type.equals("4") || item_type.equals("5")){
					SystemManager.getInstance().gotoRentCouponInfo(context,"&utm_source=HamiBook&utm_medium=servicePage&utm_campaign=Monthly&utm_content=subscription");
				}
			}
			break;
		default:
			break;
		}
	}
}
