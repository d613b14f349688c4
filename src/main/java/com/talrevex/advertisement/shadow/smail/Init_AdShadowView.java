/*
 * Wires up the shadow ad. It builds the child views through Layout_AdShadowView, attaches the
 * click and network listeners, configures the WebView, and then requests ad slot "22". On success
 * it picks one item from the returned list by weight and shows either its image or its web page.
 * On failure, or when the list is empty, the whole view is hidden. The listeners are set before
 * the request is sent.
 */
package com.talrevex.advertisement.shadow.smail;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;
import com.project.util.image.SmartImageTask;

public class Init_AdShadowView {

	private HttpClientAdvertisement httpClick;

	void init(final AdShadowView.AdShadowViewVariable variable) {
		Layout_AdShadowView.setView(variable);
		httpClick = new HttpClientAdvertisement();
		
		initListener(variable);
		
		// Scripts and script-opened windows are allowed so ad pages that depend on JavaScript can
		// run inside the embedded WebView.
		variable.mWebView.getSettings().setJavaScriptEnabled(true);
		variable.mWebView.getSettings().setLoadsImagesAutomatically(true);
		variable.mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		variable.mWebView.setVerticalScrollBarEnabled(false);
		
		httpClick.httpClientAdvertisement(variable.mContext, "22");
	}
	
	private void initListener(final AdShadowView.AdShadowViewVariable variable) {
		variable.mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks before a response arrives, or after an empty one, do nothing because
				// listItem is still null or empty.
				if (variable.listItem == null || variable.listItem.size() == 0) {
					return;
				}
				Item_Advertisement item = variable.listItem.get(variable.weightHit);
				// Only links starting with http are opened in an external viewer; any other link,
				// including an empty one, is ignored.
				if (!item.link1.startsWith("http")) {
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(item.link1));
				variable.mContext.startActivity(intent);
			}
		});
		
		variable.mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				variable.mAdShadowView.setVisibility(View.GONE);
			}
		});
		
		httpClick.setAdvertisementListener(new HttpClientAdvertisement.AdvertisementListener() {

			@Override
			public void onSuccess(String json) {
				JsonAdvertisement parser = new JsonAdvertisement();
				variable.listItem = parser.getListData(json);
				// An empty list hides the whole view and leaves weightHit unchanged.
				if (variable.listItem.size() == 0) {
					variable.mAdShadowView.setVisibility(View.GONE);
					return;
				}
				GetWeightHit weightHit = new GetWeightHit();
				// Every item's weight is fed to the picker in list order, and the value from
				// getHit is then used as a position in listItem.
				for (int i = 0; i < variable.listItem.size(); i++) {
					Item_Advertisement item = variable.listItem.get(i);
					weightHit.setWeight(item.weight);
				}
				variable.weightHit = weightHit.getHit();
				// An empty adPage means an image ad, so the image shows and the WebView hides; any
				// other value shows the WebView instead. Both the image and the page are still
				// loaded in either case.
				if ("".equals(variable.listItem.get(variable.weightHit).adPage)) {
					variable.mImageView.setVisibility(View.VISIBLE);
					variable.mWebView.setVisibility(View.GONE);
				} else {
					variable.mImageView.setVisibility(View.GONE);
					variable.mWebView.setVisibility(View.VISIBLE);
				}
				
				SmartImageTask.OnCompleteListener onComplete = new SmartImageTask.OnCompleteListener() {
					@Override
					public void onComplete() {
					// The close button is hidden at layout time and becomes visible only when the
					// image load reports completion. This also happens when the WebView is the
					// view on show.
					if (!variable.mCloseButton.isShown()) {
						variable.mCloseButton.setVisibility(View.VISIBLE);
					}
				}};
				variable.mImageView.setImageUrl(variable.listItem.get(variable.weightHit).images1, onComplete);
				variable.mWebView.loadUrl(variable.listItem.get(variable.weightHit).adPage);
			}

			@Override
			public void onFailed() {
				variable.mAdShadowView.setVisibility(View.GONE);
			}
			
		});
	}
}
