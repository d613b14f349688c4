/*
 * Drives a rotating bottom ad that shows either an image or a web page for each item. init builds
 * both views, configures the web view and starts the request with id "17"; a non-empty response
 * clears waitingForAds. A Handler loop, started by onResume and stopped by onPause, polls each
 * second until then. After that it calls setAdDate every eight seconds to pick a new item by
 * weight and switch between the two views.
 */
package com.talrevex.advertisement.bottom.rotator.smail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;
import com.project.util.image.SmartImageView;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class Init_AdRotatorBottomView {

	class AdBottomViewVariable {
		public List<Item_Advertisement> listItem;
		public int weightHit;
		public Context mContext;
		public AdRotatorBottomView mAdBottomView;
		public SmartImageView mImageView;
		public WebView mWebView;
		public SharedPreferences mPrefs;
		/**
		 * Starts true, which keeps setAdDate from running before listItem is assigned.
		 */
		public boolean waitingForAds = true;
	}

	private AdBottomViewVariable variable;
	private HttpClientAdvertisement httpClick;

	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that constructs
	 * this object.
	 */
	private Handler handler = new Handler();

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (variable.waitingForAds) {
				// リソーズ取得まで1秒毎に実行
				handler.postDelayed(runnable, 1000);
			} else {
				setAdDate();
				// 8秒間隔で実行されます。
				handler.postDelayed(runnable, 1000 * 8);
			}
		}
	};

	public void onResume() {
		// The runnable is first posted only here, so no ad appears until the host calls onResume.
		handler.post(runnable);
	}

	public void onPause() {
		handler.removeCallbacks(runnable);
	}

	void init(Context mContext, AdRotatorBottomView mAdBottomView) {

		variable = new AdBottomViewVariable();
		variable.mContext = mContext;
		variable.mAdBottomView = mAdBottomView;

		SetResolution res = new SetResolution();
		res.setDefXY(640, 1136);
		res.getResolution(variable.mContext);

		variable.mPrefs = variable.mContext.getSharedPreferences("MdbsUserData", Context.MODE_PRIVATE);

		Layout_AdRotatorBottomView.setView(variable);

		variable.mWebView.getSettings().setJavaScriptEnabled(true);
		variable.mWebView.getSettings().setLoadsImagesAutomatically(true);
		variable.mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		variable.mWebView.setVerticalScrollBarEnabled(false);

		httpClick = new HttpClientAdvertisement();
		// The listener is registered before the request starts, so the response has somewhere to
		// go.
		initListener(variable);
		httpClick.httpClientAdvertisement(variable.mContext, "17");

	}

	private void initListener(final AdBottomViewVariable variable) {

		variable.mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The web view has no click listener, so this only fires while the image is
				// visible; a null or empty list makes it do nothing.
				if (variable.listItem != null) {
					if (variable.listItem.size() == 0) {
						return;
					}

					Item_Advertisement item = variable.listItem.get(variable.weightHit);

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

				// On an empty list, waitingForAds stays true and the runnable is removed, so polling stops
				// and setAdDate never runs on an empty list.
				if (variable.listItem.size() == 0) {
					variable.mAdBottomView.setVisibility(View.GONE);
					handler.removeCallbacks(runnable);
					return;
				}

				// From the next poll tick on, the runnable calls setAdDate instead of waiting.
				variable.waitingForAds = false;

			}

			@Override
			public void onFailed() {
				variable.mAdBottomView.setVisibility(View.GONE);
				// Stops the poll loop; a later onResume would start it again, but it only polls
				// because waitingForAds stays true.
				handler.removeCallbacks(runnable);
			}
		});
	}

	private void setAdDate() {
		// The weighted pick is rebuilt on every rotation, so each tick can land on a different
		// item or the same one again.
		GetWeightHit hit = new GetWeightHit();

		for (int i = 0; i < variable.listItem.size(); i++) {
			hit.setWeight(variable.listItem.get(i).weight);
		}

		variable.weightHit = hit.getHit();

		// An item with no adPage shows its image; any other item shows the web view instead. Until
		// the first call, both views keep their default visibility.
		if ("".equals(variable.listItem.get(variable.weightHit).adPage)) {
			variable.mImageView.setVisibility(View.VISIBLE);
			variable.mWebView.setVisibility(View.GONE);
		} else {
			variable.mImageView.setVisibility(View.GONE);
			variable.mWebView.setVisibility(View.VISIBLE);
		}

		// Both the image URL and the page are loaded for every pick, whichever view is visible.
		variable.mImageView.setImageUrl(variable.listItem.get(variable.weightHit).images1);
		variable.mWebView.loadUrl(variable.listItem.get(variable.weightHit).adPage);
	}
}
