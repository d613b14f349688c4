/*
 * Drives the zipper ad. It builds a small and a large image view plus a close button, requests ad
 * slot "13", and on success loads the weighted pick's two images. The large image is later shrunk
 * over three seconds down to the small height. The shrink starts either when the close button is
 * pressed or after the item's closeTime seconds, through a delayed task on a Handler. State lives
 * in one holder object shared by the listeners, the Runnable and the animation.
 */
package com.talrevex.advertisement.zipper.image;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;

import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;
import com.project.util.image.SmartImageView;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class Init_AdZipperImageView {

	private HttpClientAdvertisement httpClick;
	private AdZipperImageViewVarialbe variable;
	/**
	 * new Handler() binds to the looper of the thread that constructs this object, so the delayed
	 * collapse runs on that thread.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			closeWindows();
		}
	};

	void init(AdZipperImageView adZipperImageView, Context context) {
		variable = new AdZipperImageViewVarialbe();

		variable.mContext = context;
		variable.mAdZipperImageView = adZipperImageView;

		SetResolution setResolution = new SetResolution();
		setResolution.setDefXY(640, 1136);
		setResolution.getResolution(context);
		
		// Preferences are stored before setView because the layout code sizes its views from
		// mdbsRateX.
		variable.mPrefs = variable.mContext.getSharedPreferences("MdbsUserData", Context.MODE_PRIVATE);
		
		Layout_AdZipperImageView.setView(variable);
		httpClick = new HttpClientAdvertisement();
		
		initListener();
		
		httpClick.httpClientAdvertisement(variable.mContext, "13");
	}

	private void initListener() {
		// Tapping anywhere on the container opens the chosen ad's link1, but only after a
		// non-empty response and only for links that begin with http.
		variable.mAdZipperImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (variable.listItem == null || variable.listItem.size() == 0) {
					return;
				}
				Item_Advertisement item = variable.listItem.get(variable.weightHit);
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
				closeWindows();
			}
		});
		
		httpClick.setAdvertisementListener(new HttpClientAdvertisement.AdvertisementListener() {

			@Override
			public void onSuccess(String json) {
				JsonAdvertisement parser = new JsonAdvertisement();
				variable.listItem = parser.getListData(json);
				if (variable.listItem.size() == 0) {
					variable.mAdZipperImageView.setVisibility(View.GONE);
					return;
				}
				GetWeightHit weightHit = new GetWeightHit();
				for (int i = 0; i < variable.listItem.size(); i++) {
					Item_Advertisement item = variable.listItem.get(i);
					weightHit.setWeight(item.weight);
				}
				variable.weightHit = weightHit.getHit();
				variable.mImageViewBig.setImageUrl(variable.listItem.get(variable.weightHit).images1);
				// images1 goes to the big view and images2 to the small one, which is visible once
				// the big image collapses.
				variable.mImageViewSmail.setImageUrl(variable.listItem.get(variable.weightHit).images2);
				
				try {
					// closeTime is parsed as whole seconds: "5" schedules the collapse after 5000
					// ms, and "0" turns off auto-collapse. A null or non-numeric value throws, the
					// exception is swallowed, and auto-collapse also stays off.
					int closeTime = Integer.valueOf(variable.listItem.get(variable.weightHit).closeTime);
					if (closeTime == 0) {
						return;
					}
					handler.postDelayed(runnable, closeTime*1000);
				} catch (Exception e) {}
			}

			@Override
			public void onFailed() {
				variable.mAdZipperImageView.setVisibility(View.GONE);
			}
		});

	}

	private void closeWindows() {
		// Returns early if the layout step has not run or the big image is not on screen, so a
		// close request after the big image has been hidden does nothing.
		if (variable.mImageViewBig == null) {
			return;
		}
		if (!variable.mImageViewBig.isShown()) {
			return;
		}
		// The tag acts as a finished flag: false while shrinking, and true once the height reaches
		// the small height. After that, the next frame cancels the animation and hides the big
		// image and the close button.
		variable.mImageViewBig.setTag(false);
		final int startHeight = variable.mImageViewBig.getMeasuredHeight();
		
		Animation a = new Animation() {
			
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				if ((Boolean)variable.mImageViewBig.getTag()) {
					cancel();
					variable.mImageViewBig.setVisibility(View.GONE);
					variable.mCloseButton.setVisibility(View.GONE);
				} else {
					// Height falls linearly with interpolated time. For example, with a measured
					// 440 and mdbsRateX 1, time 0.5 gives 220, and the clamp to 100 applies once
					// the computed value drops to 100 or lower.
					int height = startHeight-(int)(startHeight*interpolatedTime);
					
					int smailHeight = (int)(variable.mPrefs.getFloat("mdbsRateX", 0)*100);
					if (height <= smailHeight) {
						height = smailHeight;
						variable.mImageViewBig.setTag(true);
					}
					
					ViewGroup.LayoutParams lp = variable.mImageViewBig.getLayoutParams();
					lp.height = height;
					variable.mImageViewBig.requestLayout();
				}
			}
			
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		
		// The 3000 ms span describes a shrink all the way to zero. With a positive small height,
		// the clamp fires earlier, at time 1 minus small divided by start; for 100 and 440 that is
		// about 0.77.
		a.setDuration(3000); // in ms
		variable.mImageViewBig.startAnimation(a);
	}

	/**
	 * Holder shared across init, layout, listeners and the animation. Only a successful response
	 * sets listItem and weightHit.
	 */
	class AdZipperImageViewVarialbe {
		public Context mContext;
		public AdZipperImageView mAdZipperImageView;
		public Button mCloseButton;
		public SmartImageView mImageViewBig;
		public SmartImageView mImageViewSmail;
		
		public List<Item_Advertisement> listItem;
		public int weightHit;
		
		public SharedPreferences mPrefs;
	}

}
