/*
 * Builds and wires the opening banner: init creates the image view and an HTTP client and
 * registers the click and response listeners, and startAction later scales the image and sends the
 * request. When the response arrives, its JSON becomes the item list, one item is picked by weight
 * and its image is loaded. The click handler then opens that same item's link. An empty list or a
 * failed request hides the whole banner.
 */
package com.talrevex.advertisement.open;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrevex.advertisement.open.AdOpenView.AdOpenViewVariable;
import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;

public class Init_AdOpenView {

	private HttpClientAdvertisement httpClick;

	void init(AdOpenViewVariable variable) {

		// The image view must exist before initListener attaches its click listener to it.
		Layout_AdOpenView.setView(variable);

		httpClick = new HttpClientAdvertisement();

		initListener(variable);
	}

	void startAction(final AdOpenViewVariable variable) {

		// 表示サイズ変更
		variable.mImageView.getLayoutParams();
		// Both sides are scaled by the stored mdbsRateX factor, which defaults to 0 when unset;
		// for example, width 320, height 50 and a factor of 2.0 give 640 by 100 pixels, and the
		// int cast drops any fraction.
		int x = (int)(Integer.valueOf(variable.width) * variable.mPrefs.getFloat("mdbsRateX",0));
		int y = (int)(Integer.valueOf(variable.height) * variable.mPrefs.getFloat("mdbsRateX",0));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(x, y);
		variable.mImageView.setLayoutParams(params);
		variable.mImageView.requestLayout();

		// サーバー送信
		httpClick.httpClientAdvertisement(variable.mContext, "20",
				variable.width, variable.height);

	}

	// リスナー登録
	private void initListener(final AdOpenViewVariable variable) {

		variable.mImageView.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick(View view ) {
				if(variable.listItem==null) return;
				if(variable.listItem.size()==0) return;
				Item_Advertisement item = variable.listItem.get(variable.weightHit);
				// Only links starting with "http" are opened, which also admits "https"; for
				// anything else a tap does nothing.
				if(!item.link1.startsWith("http")) return;
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(item.link1));
				variable.mContext.startActivity(intent);
			}
		});

		httpClick
				.setAdvertisementListener(new HttpClientAdvertisement.AdvertisementListener() {
					@Override
					public void onSuccess(String jsonValue) {
						JsonAdvertisement json = new JsonAdvertisement();
						variable.listItem = json
								.getListData(jsonValue);
						// An empty list hides the banner and leaves weightHit unchanged.
						if (variable.listItem.size() == 0) {
							variable.mAdOpenView
									.setVisibility(View.GONE);
							return;
						}
						// Every item's weight is fed in list order, so the index from getHit
						// selects the item whose image is shown and whose link a later tap opens.
						GetWeightHit weight = new GetWeightHit();
						for (int i = 0; i < variable.listItem.size(); i++) {
							weight.setWeight(variable.listItem.get(i).weight);
						}
						variable.weightHit = weight.getHit();
						variable.mImageView.setImageUrl(
								variable.listItem.get(variable.weightHit).images1);
					}

					@Override
					public void onFailed() {
						variable.mAdOpenView.setVisibility(View.GONE);
					}
				});
	}

}
