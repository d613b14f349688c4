/*
 * Wires the dice ad: it builds the image and the close button, attaches handlers and the reply
 * callback, and then sends the request. A successful reply stores the list, picks one entry by
 * weight and loads that entry's image. The close button appears only after the image has loaded,
 * and pressing it hides the whole view. An empty list or a failed request also hides the view.
 */
package com.talrevex.advertisement.dice;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;
import com.project.util.image.SmartImageTask;

public class Init_AdDiceView 
{
	private HttpClientAdvertisement httpClick;
//-------------------------------------------------------------------
	void init(final AdDiceView.AdDiceViewVariable variable)
	{		
		// Must run before initListener, which attaches handlers to mImageView and mCloseButton,
		// and both are created here.
		Layout_DiceView.setView(variable);
//--------------------------------------------------------------------
		httpClick = new HttpClientAdvertisement();		
		
		initListener(variable);
		
		// Sent after initListener has registered the reply callback on httpClick.
		httpClick.httpClientAdvertisement(variable.mContext,"12");
	}
//=================================================================================
	
	//set listener---------------------------------------------------------
	private void initListener(final AdDiceView.AdDiceViewVariable variable)
	{
		variable.mImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// The list stays null until a reply arrives, so early taps are ignored.
				if(variable.listItem == null || variable.listItem.size() == 0)
				{
					return;
				}
				
				Item_Advertisement item = variable.listItem.get(variable.weightHit);
				
				// Links that do not start with "http" are ignored rather than opened.
				if(!item.link1.startsWith("http"))
				{
					return;
				}
				
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link1));
				variable.mContext.startActivity(i);				
			}
		});
//--------------------------------------------------------------------
		variable.mCloseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Hides the whole dice view, both the image and the button.
				variable.mDiceView.setVisibility(View.GONE);	
			}
		});
//--------------------------------------------------------------------
		httpClick.setAdvertisementListener(new HttpClientAdvertisement.AdvertisementListener() {
			@Override
			public void onSuccess(String json) 
			{
				JsonAdvertisement jsonAdvertisement = new  JsonAdvertisement();
				variable.listItem = jsonAdvertisement.getListData(json);
				
				if(variable.listItem.size() == 0)
				{
					variable.mDiceView.setVisibility(View.GONE);
					return;
				}
				
				GetWeightHit weightHit = new GetWeightHit();
				for(int i = 0; i < variable.listItem.size(); i++)
				{
					weightHit.setWeight(variable.listItem.get(i).weight);
				}
				
				// Stored so the click handler opens the same entry whose image is loaded. getHit
				// must return an index inside the list.
				variable.weightHit = weightHit.getHit();
				
				variable.mImageView.setImageUrl(variable.listItem.get(variable.weightHit).images1,
						new SmartImageTask.OnCompleteListener()
						{
							@Override
							public void onComplete() 
							{
								// The button is revealed only once the image has finished loading.
								// Until then it stays GONE, as set in Layout_DiceView.
								if(!variable.mCloseButton.isShown())
								{   
									variable.mCloseButton.setVisibility(View.VISIBLE);
								}								
							}								
						});				
			}			
			@Override
			public void onFailed() 
			{			
				variable.mDiceView.setVisibility(View.GONE);
			}
		});
	}
}
