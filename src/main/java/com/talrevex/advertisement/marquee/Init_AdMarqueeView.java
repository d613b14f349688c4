/*
 * Drives the marquee: it builds the child views, requests ads of type "0", and on success shows
 * the chosen ad's title. A Handler loop then scrolls that title. The ad list and the chosen index
 * stay in the shared variable, so the click listener opens that same ad's link1. The runnable
 * reposts itself every 50 ms; startMarqueeRun starts it, and attach and detach events of the inner
 * layout stop it or restart it. init must build the layout before initListener runs, because the
 * listener attaches to variable.marquee.
 */
package com.talrevex.advertisement.marquee;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.talrevex.advertisement.marquee.AdMarqueeView.AdMarqueeViewVariable;
import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;

public class Init_AdMarqueeView {
	private HttpClientAdvertisement httpClick;
	private LinearLayout linearLayout;
	private Handler handler;
	private int screenWidth;

	/**
	 * Offset in pixels passed to scrollTo; a negative value shifts the text right, toward the
	 * screen's right edge.
	 */
	private int scrollprogress = 0;

	/**
	 * Each tick adds 5 px, and once the offset passes the wider of the layout and the screen it
	 * jumps back to -screenWidth; for example, screenWidth 720 and layout 600 give a wrap after
	 * 725, back to -720.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Without a window the tick ends without reposting; onViewAttachedToWindow restarts
			// the loop.
			if (linearLayout.getWindowToken() == null) {
				return;
			}
			int textWidth;
			if(linearLayout.getWidth() >= screenWidth) {
				textWidth = linearLayout.getWidth();
			}
			else {
				textWidth = screenWidth;
			}
			// 設定水平捲軸每次移動的距離
			scrollprogress += 5;
			if (scrollprogress > textWidth) { // 如果捲動距離大於文字長度
				scrollprogress = - screenWidth; // 捲動位置重設至畫面右側外
			}
			// x,y軸捲動距離
			linearLayout.scrollTo(scrollprogress, 0);
			// 每50毫秒捲動一次
			handler.postDelayed(runnable, 50);
		}
	};
	
	void init(AdMarqueeViewVariable variable) {
		

		// The no-argument Handler binds to the calling thread's looper, so the ticks run on the
		// thread that built the view.
		handler = new Handler();
		
		httpClick = new HttpClientAdvertisement();

		
		// Must come before initListener, which uses the variable.marquee created here.
		Layout_AdMarqueeView.setView(variable);
		
		initListener(variable);
		
		// The answer arrives through the listener that initListener has already registered.
		httpClick.httpClientAdvertisement(variable.mContext,
				"0");
		
	}

	private void initListener(final AdMarqueeViewVariable variable) {

		variable.marquee.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( variable.listItem != null ) {
					if ( variable.listItem.size() != 0 ) {
						Item_Advertisement item = variable.listItem.get(
								variable.weightHit);
						// A link that does not start with http makes the click do nothing.
						if ( !item.link1.startsWith("http")) {
							return;
						}
						Intent intent= new Intent(Intent.ACTION_VIEW, 
								Uri.parse(item.link1));
						variable.mContext.startActivity(intent); 
					}
				}
			}
		});
		
		httpClick.setAdvertisementListener(new HttpClientAdvertisement.AdvertisementListener() {

			@Override
			public void onSuccess(String data) {
				JsonAdvertisement json = new JsonAdvertisement();
				
				variable.listItem = json.getListData(data);

				// 若沒有廣告資料
				if ( variable.listItem.size() == 0 ) {
					variable.marqueeView.setVisibility(View.GONE);
					return;
				}
				
				// Weights are fed in list order, so the value from getHit is used as the index
				// into listItem.
				GetWeightHit mWeightHit = new GetWeightHit();
				
				for (int i = 0 ; i < variable.listItem.size() ; i++) {
					mWeightHit.setWeight(variable.listItem.get(i).weight);
				}
				
				variable.weightHit = mWeightHit.getHit(); // 取得中選值
				
				startMarqueeRun(variable);
			}

			@Override
			public void onFailed() {
				variable.marqueeView.setVisibility(View.GONE);
				return; // 隱藏View
			}
		});
	}
	
	/**
	 * If mdbsPixel_x is missing, screenWidth is 0, so the text starts at 0 and wraps back to 0
	 * after the layout width. The attach listener removes any pending tick before posting, so
	 * repeated attaches keep a single loop.
	 */
	private void startMarqueeRun(final AdMarqueeViewVariable variable) {

		variable.marqueeView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		linearLayout = variable.layout;
		
		linearLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewAttachedToWindow(View v) {
				handler.removeCallbacks(runnable);
				handler.post(runnable);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				handler.removeCallbacks(runnable);
			}
		});
		
		screenWidth = (int) variable.mPrefs.getFloat("mdbsPixel_x", 0);
		
		scrollprogress = -screenWidth;
		
		variable.marquee.setText(variable.listItem.get(variable.weightHit).title);
		// Color.TRANSPARENT is 0, the default of variable.color, so an unset color shows black.
		if ( variable.color == Color.TRANSPARENT )
			variable.marquee.setTextColor(Color.BLACK);
		else {
			variable.marquee.setTextColor(variable.color);
		}
		// 設定linearLayout的捲動位置(ScrollView)
		linearLayout.scrollTo(scrollprogress, 0);
		// 每50毫秒捲動一次
		handler.post(runnable);
		
	}

	/**
	 * Sets the color as given, with no mapping of 0 to black as in startMarqueeRun.
	 */
	void setColor(AdMarqueeViewVariable variable) {
		
		variable.marquee.setTextColor(variable.color);
		
	}
}
