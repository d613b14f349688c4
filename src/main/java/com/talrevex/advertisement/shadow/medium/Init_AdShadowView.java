/*
 * Builds and wires the shadow advertisement: init creates the children, registers the click, close
 * and response listeners, configures the web view and sends the request. On a response, one item
 * is chosen by weight: an empty adPage shows its image, and otherwise its page is shown in the web
 * view. The close button appears only after the image finishes loading. Tapping it, receiving an
 * empty list or a failed request each hide the whole view.
 */
package com.talrevex.advertisement.shadow.medium;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talrevex.advertisement.shadow.medium.AdShadowView.AdShadowViewVariable;
import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;
import com.project.util.image.SmartImageTask;

public class Init_AdShadowView {
	
	private HttpClientAdvertisement httpClick;

	/**
	 * Order matters: the layout must run first because initListener dereferences the image view
	 * and the close button, and the response listener is registered before the request is sent.
	 */
	void init(AdShadowViewVariable variable){
		
		// レイアウトセット
		Layout_AdShadowView.setView(variable);
		
		//クライアント生成
		httpClick = new HttpClientAdvertisement();

		//リスナー登録
		initListener(variable);
		
		//WebViewセッティング
		variable.mWebView.getSettings().setJavaScriptEnabled(true);
		variable.mWebView.getSettings().setLoadsImagesAutomatically(true);
		variable.mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		variable.mWebView.setVerticalScrollBarEnabled(false);
	
		//APIコール
		httpClick.httpClientAdvertisement(variable.mContext,"11");
		
	}
	
	// リスナー登録
	private void initListener(final AdShadowViewVariable variable){
		
	
		
		// 画像リスナー
		variable.mImageView.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick(View view ) {
				if(variable.listItem==null) return;
				if(variable.listItem.size()==0) return;
				// A tap opens the link of the item chosen by weight, and only when that link
				// starts with "http"; before any response, or with an empty list, taps are
				// ignored.
				Item_Advertisement item = variable.listItem.get(variable.weightHit);
				if(!item.link1.startsWith("http")) return;
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(item.link1));
				variable.mContext.startActivity(intent);
			}
		});
		
				
		// 閉じるボタンリスナー
		variable.mCloseButton.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick(View view ) {
				// Closing hides the whole host view, not just the advertisement content.
				variable.mAdShadowView.setVisibility(View.GONE);
			}
		});
		
		// HTTPリスナ、設定
		httpClick.setAdvertisementListener(new HttpClientAdvertisement.AdvertisementListener(){
			@Override
			public void onSuccess(String jsonValue) {
				JsonAdvertisement json = new JsonAdvertisement();
				variable.listItem = json.getListData(jsonValue);				
				if(variable.listItem.size() == 0  ) {
					variable.mAdShadowView.setVisibility(View.GONE);
					return;
				}
				GetWeightHit weight = new GetWeightHit();
				for(int i= 0 ; i<  variable.listItem.size() ; i++){
					weight.setWeight(variable.listItem.get(i).weight);
				}
				variable.weightHit = weight.getHit();
				// An empty adPage selects the image form; for example, an item whose adPage is ""
				// shows the image view and hides the web view.
				if("".equals(variable.listItem.get(variable.weightHit).adPage)){
					variable.mImageView.setVisibility(View.VISIBLE);
					variable.mWebView.setVisibility(View.GONE);	
				}else{
					variable.mImageView.setVisibility(View.GONE);
					variable.mWebView.setVisibility(View.VISIBLE);
				}
				
				
				// The image is loaded in both forms, and the close button appears only through
				// this completion callback, so a page-form item also gets its button once the
				// image finishes loading.
				variable.mImageView.setImageUrl(variable.listItem.get(variable.weightHit).images1,new SmartImageTask.OnCompleteListener(){
					@Override
					public void onComplete() {
						if(!variable.mCloseButton.isShown())
							variable.mCloseButton.setVisibility(View.VISIBLE);
					}
				});
				// The page is loaded whichever form is visible.
				variable.mWebView.loadUrl(variable.listItem.get(variable.weightHit).adPage);
			}
			
			@Override
			public void onFailed() {
				variable.mAdShadowView.setVisibility(View.GONE);
			}			
		});
		
	
	}
	
}
