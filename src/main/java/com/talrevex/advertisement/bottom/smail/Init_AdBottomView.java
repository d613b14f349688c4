/*
 * Wires the bottom banner: it builds the image view, attaches a click handler and a reply
 * callback, and then sends the ad request. On success the parsed list is stored in the shared
 * holder and one entry is chosen by weight. That entry's image is loaded, and a later click opens
 * the same entry's link. An empty list or a failed request hides the whole banner.
 */
package com.talrevex.advertisement.bottom.smail;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;

public class Init_AdBottomView 
{
	private HttpClientAdvertisement httpClick;
//-------------------------------------------------------------------
	void init(final AdBottomView.AdBottomViewVariable variable)
	{
		// Layout must come first, because initListener attaches its click handler to mImageView,
		// which setView creates.
		Layout_AdBottomView.setView(variable);
		httpClick = new HttpClientAdvertisement();
		initListener(variable);
		// Sent last, after initListener has registered on httpClick the callback that handles the
		// reply.
		httpClick.httpClientAdvertisement(variable.mContext, "17");		
	}
//====================================================================	
	
	private void initListener(final AdBottomView.AdBottomViewVariable variable) 
	{
		variable.mImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// The list stays null until a reply arrives, so taps before then do nothing.
				if(variable.listItem == null || variable.listItem.size() == 0)
				{
					return;
				}
				
				Item_Advertisement item = variable.listItem.get(variable.weightHit);
				// Only links that begin with "http" are opened in a viewer; any other value,
				// including an empty string, makes the click a no-op.
				if(!item.link1.startsWith("http"))
				{
					return;
				}
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link1));
				variable.mContext.startActivity(i);
			}
		});
		
		httpClick.setAdvertisementListener(new HttpClientAdvertisement.AdvertisementListener() {
			@Override
			public void onSuccess(String json) 
			{
				JsonAdvertisement jsonAdvertisement = new  JsonAdvertisement();
				variable.listItem = jsonAdvertisement.getListData(json);
				
				if(variable.listItem.size() == 0)
				{
					variable.mAdBottomView.setVisibility(View.GONE);
					return;
				}
				
				GetWeightHit weightHit = new GetWeightHit();
				for(int i = 0; i < variable.listItem.size(); i++)
				{
					weightHit.setWeight(variable.listItem.get(i).weight);
				}
				
				// The pick is stored as an index so the click handler opens the same entry whose
				// image is shown. It must lie inside the list for both get calls to succeed.
				variable.weightHit = weightHit.getHit();
				variable.mImageView.setImageUrl(variable.listItem.get(variable.weightHit).images1);
			}
			
			@Override
			public void onFailed() 
			{
				variable.mAdBottomView.setVisibility(View.GONE);
			}
		});
	}
}
