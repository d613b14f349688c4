/*
 * Drives a full-screen advertisement that shows either an image or a web page, with a close button
 * and an optional auto-hide timer. init builds the holder and the layout, configures the web view,
 * registers the callbacks and sends the request. On success the list is checked against a per-day
 * cache so that ads with repeatFlag "1" are limited. One entry is then picked by weight and shown
 * through ShowImage. Failure or an empty list hides the view.
 */
package com.talrevex.advertisement.full;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.talrevex.object.util.CacheFile;
import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;
import com.project.util.image.SmartImageTask;
import com.project.util.image.SmartImageView;
import com.project.util.resolution.SetResolution;

import java.util.Calendar;
import java.util.List;

public class Init_AdFullView 
{
	private HttpClientAdvertisement httpClick;	
	private AdFullViewVariable variable;
	
	/**
	 * Bound to the looper of the thread that creates this object. runnable is posted here and only
	 * sets the view GONE, so if it fires after a manual close it just sets GONE again.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable()
	{
		@Override
		 public void run() 
		 {
			if(variable.mAdFullView == null)
			{
				return;
			}
			variable.mAdFullView.setVisibility(View.GONE);		  
		 }
	};
//--------------------------------------------------------------------
	void init(final AdFullView adFullView,final Context context)
	{
		variable = new AdFullViewVariable();
		variable.mContext=context;
		variable.mAdFullView=adFullView;
//-------------------------------------------------------------------戴入resource 
		// 解析度
		SetResolution resolution = new SetResolution();
		resolution.setDefXY(640, 1136);
		resolution.getResolution(context);
		
		variable.mPrefs = variable.mContext.getSharedPreferences("MdbsUserData",Context.MODE_PRIVATE);
//-------------------------------------------------------------------產生 layout
		Layout_AdFullView.setView(variable);
//-------------------------------------------------------------------設定webView
		variable.mWebView.getSettings().setJavaScriptEnabled(true);
		variable.mWebView.getSettings().setLoadsImagesAutomatically(true);
		variable.mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		variable.mWebView.setVerticalScrollBarEnabled(false);
//--------------------------------------------------------------------
		httpClick = new HttpClientAdvertisement();
		
		initListener();		
		// Sent last, after initListener has registered the reply callback on httpClick.
		httpClick.httpClientAdvertisement(variable.mContext, "10");
	}
//====================================================================
	private void initListener()
	{
		variable.mImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The list stays null until a reply arrives, so early taps are ignored.
				if(variable.listItem == null || variable.listItem.size() == 0)
				{
					return;
				}
				
				Item_Advertisement item = variable.listItem.get(variable.weightHit);
				
				// Links that do not start with "http" are ignored.
				if(!item.link1.startsWith("http"))
				{
					return;
				}
				
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(item.link1));
				variable.mContext.startActivity(i);
			}
		});
//--------------------------------------------------------------------
		variable.mCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{				
				// Hides the whole ad, including the web view. A timer already posted may still
				// fire later and set GONE again.
				variable.mAdFullView.setVisibility(View.GONE);
			}
		});
//--------------------------------------------------------------------		
		httpClick.setAdvertisementListener(new HttpClientAdvertisement.AdvertisementListener()
		{			
			@Override
			public void onSuccess(String json) 
			{				
				JsonAdvertisement jsonAdvertisement = new JsonAdvertisement();
				variable.listItem = jsonAdvertisement.getListData(json);
//--------------------------------------------------------------------過濾一天一次的廣告 
				if (variable.listItem.size() == 0) 
				{
					variable.mAdFullView.setVisibility(View.GONE);
					return;
				}
				
				// "clock_cycle" holds the next local midnight in milliseconds. Once now passes it,
				// or on first run when it defaults to 0, the "Full" cache is deleted and the
				// boundary moves forward. For example, at 15:40 the hour, minute and second are
				// set to 00:00:00 and one day is added, giving the coming midnight.
				Calendar calendar = Calendar.getInstance();
				long timeNow = calendar.getTimeInMillis();
				CacheFile cacheFile = new CacheFile(variable.mContext,"Full");
				if(variable.mPrefs.getLong("clock_cycle", 0) < timeNow)
				{
					cacheFile.delFile();			//刪檔
					// A new object is made after delFile so the checks below query a fresh cache
					// instead of the deleted one.
					cacheFile = new CacheFile(variable.mContext,"Full");
					
					calendar.set(Calendar.HOUR_OF_DAY, 0); 
					calendar.set(Calendar.MINUTE, 0); 
					calendar.set(Calendar.SECOND, 0);
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					
					SharedPreferences.Editor e = variable.mPrefs.edit();
					e.putLong("clock_cycle",calendar.getTimeInMillis());
					e.commit();
				}				
				GetWeightHit weightHit = new GetWeightHit();
				for (int i = 0; i < variable.listItem.size(); i++) 
				{					
					// Repeat-limited ads (repeatFlag "1") whose id the cache does not mark "true"
					// get "-1" in place of their own weight; every other item keeps its weight.
					// Exactly one weight is added per item, in list order, which keeps the pick
					// usable as a list index.
					if ("1".equals(variable.listItem.get(i).repeatFlag) && !cacheFile.checkAdId(variable.listItem.get(i).adId,"true")) 
					{
						weightHit.setWeight("-1");
					} 
					else
					{
						weightHit.setWeight(variable.listItem.get(i).weight);
					}
				}
//------------------------------------------------------------------
				variable.weightHit = weightHit.getHit();
				// Ads with flag "0" always show, and their id is written with delWriteFile. Any
				// other flag shows only while the cache marks the id "true", and after showing,
				// changeFlag sets it to false. When that check fails the view is hidden instead.
				if("0".equals(variable.listItem.get(variable.weightHit).repeatFlag)) 
				{ 
					ShowImage(variable);					
					cacheFile.delWriteFile(variable.listItem.get(variable.weightHit).adId);				//寫入 adID 表重複使用參數
				} 
				else 
				{
					if(cacheFile.checkAdId(variable.listItem.get(variable.weightHit).adId,"true"))
					{
						ShowImage(variable);
						cacheFile.changeFlag(variable.listItem.get(variable.weightHit).adId,false);	// 讓下次顯示的flag 參數寫成 false
					} 
					else
					{
						variable.mAdFullView.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void onFailed() 
			{			
				variable.mAdFullView.setVisibility(View.GONE);
			}
		});
	}
//--------------------------------------------------------------------
	protected void ShowImage(final AdFullViewVariable variable)
	{
		// An empty adPage means an image ad, so the image shows and the web view is hidden.
		// Otherwise the web view, which is layered above the image, shows the page.
		if("".equals(variable.listItem.get(variable.weightHit).adPage))
		{
			variable.mImageView.setVisibility(View.VISIBLE);
			variable.mWebView.setVisibility(View.GONE);
		}
		else
		{
			variable.mImageView.setVisibility(View.GONE);
			variable.mWebView.setVisibility(View.VISIBLE);
		}
		
		// The image loads in both cases, and its completion callback is what reveals the close
		// button. A web-page ad therefore needs images1 to load before it can be closed.
		variable.mImageView.setImageUrl(variable.listItem.get(variable.weightHit).images1,
										new SmartImageTask.OnCompleteListener()
										{
											@Override
											public void onComplete()
											{
												if(!variable.mCloseButton.isShown())
												{   
													variable.mCloseButton.setVisibility(View.VISIBLE);
												}
//----------------------------------------------------------------------------
												try
												{
													// closeTime is in seconds, so "5" posts runnable
													// after 5000 ms and "0" schedules nothing. A
													// non-numeric value throws, the exception is
													// ignored, and only the close button remains.
													int closeTime=Integer.valueOf(variable.listItem.get(variable.weightHit).closeTime);
													
													if(closeTime == 0)
													{
														return;
													}	
													
													handler.postDelayed(runnable,closeTime * 1000);
												}
												catch(Exception e)
												{									
												}
											}								
										});		
		// Called for image ads too, with the empty adPage, while the web view is hidden.
		variable.mWebView.loadUrl(variable.listItem.get(variable.weightHit).adPage);
	}
//====================================================================	
	class AdFullViewVariable 
	{
		public AdFullView mAdFullView;
		public WebView mWebView;
		public SmartImageView mImageView;
		public Button mCloseButton;
		
		public List<Item_Advertisement> listItem;
		/**
		 * Index into listItem of the entry being shown; the click handler, ShowImage and its
		 * completion callback all use it.
		 */
		public int weightHit;
		
		public Context mContext;
		public SharedPreferences mPrefs;
	}
}
