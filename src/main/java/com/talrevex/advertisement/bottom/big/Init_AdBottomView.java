/*
 * Wires the big bottom ad: it builds the image view, registers click and response listeners, then
 * starts the ad request with id "19". On success the parsed list is kept in the shared holder and
 * one item, picked by weight, is shown. An empty list or a failed request hides the whole view.
 */
package com.talrevex.advertisement.bottom.big;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;

public class Init_AdBottomView {

	private HttpClientAdvertisement httpClick;

	void init(final AdBottomView.AdBottomViewVariable variable) {

		Layout_AdBottomView.setView(variable);

		httpClick = new HttpClientAdvertisement();
		// This runs after setView because initListener dereferences mImageView. It also runs
		// before the request starts, so the response finds its listener in place.
		initListener(variable);
		httpClick.httpClientAdvertisement(variable.mContext, "19");
	}

	private void initListener(final AdBottomView.AdBottomViewVariable variable) {

		variable.mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click before any response (null list) or after an empty one does nothing.
				if (variable.listItem != null) {
					if (variable.listItem.size() == 0) {
						return;
					}

					Item_Advertisement item = variable.listItem.get(variable.weightHit);

					// Only links starting with "http", which includes "https", open through an
					// ACTION_VIEW intent; any other link is ignored.
					if (item.link1.startsWith("http")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link1));
						variable.mContext.startActivity(intent);
					}
				}
			}
		});

		httpClick.setAdvertisementListener(new HttpClientAdvertisement.AdvertisementListener() {

			@Override
			public void onSuccess(String result) {

				JsonAdvertisement adv = new JsonAdvertisement();
				variable.listItem = adv.getListData(result);

				if (variable.listItem.size() == 0) {
					variable.mAdBottomView.setVisibility(View.GONE);
					return;
				}
				GetWeightHit hit = new GetWeightHit();

				// Each weight is fed in list order, and the value from getHit is used as an index
				// into the same list, both for the image here and for later clicks.
				for (int i = 0; i < variable.listItem.size(); i++) {
					hit.setWeight(variable.listItem.get(i).weight);
				}

				variable.weightHit = hit.getHit();
				variable.mImageView.setImageUrl(variable.listItem.get(variable.weightHit).images1);
			}

			@Override
			public void onFailed() {
				variable.mAdBottomView.setVisibility(View.GONE);
			}
		});
	}
}
