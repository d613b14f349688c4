/*
 * Drives the video ad: it builds the children, asks the server for a ZipperVideo ad, picks one
 * entry by weight, plays it, and shrinks the video away when it ends or the close button is
 * pressed. The response callback fills listItem and weightHit in the shared holder, and the click,
 * prepared and close handlers read them from there. A per-day cache file records which
 * repeat-flagged ads have already been shown.
 */
package com.talrevex.advertisement.zipper.video;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.talrevex.object.util.CacheFile;
import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;
import com.talrevex.object.util.MaterialType;

import java.util.Calendar;

public class Init_AdZipperVideoView {

	private HttpClientAdvertisement httpClick;

	void init(final AdZipperVideoView.AdZipperVideoViewVariable variable) {
		
		Layout_AdZipperVideoView.setView(variable);
		// httpClick must exist before initListener, which attaches the response listener to it,
		// and the request goes out only after that listener is in place.
		httpClick = new HttpClientAdvertisement();		
		initListener(variable);

		httpClick.httpClientAdvertisement(variable.mContext, MaterialType.ZipperVideo);

	}

	/**
	 * Stops playback and animates the video height down over 3000 ms to a floor of mdbsRateX *
	 * 100, the height Layout gives the image view. The view tag carries state between frames: it
	 * is false while shrinking and turns true at the floor, and the frame after that cancels the
	 * animation and hides the video and the close button.
	 */
	private void closeVideoView (final AdZipperVideoView.AdZipperVideoViewVariable variable) {
		if (variable.progressBar.isShown()) {
			variable.progressBar.setVisibility(View.GONE);
		}
		variable.mVideoView.stopPlayback();
		variable.mVideoView.setTag(false);
		final int startHeight = variable.mVideoView.getMeasuredHeight();
		
		Animation animation = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if ((Boolean) variable.mVideoView.getTag()) {
					cancel();
					variable.mVideoView.setVisibility(View.GONE);
					variable.mCloseButton.setVisibility(View.GONE);
				} 
				else {
				    // Example: startHeight 700 and mdbsRateX 2 give a floor of 200; at
				    // interpolatedTime 0.5 the height is 350, and near 0.72 it reaches 196, is
				    // clamped to 200 and the tag turns true.
				    int height = startHeight - (int)(startHeight * interpolatedTime);
					if (height <= (int)(variable.mPrefs.getFloat("mdbsRateX", 0) * 100)) {
				        height =  (int)(variable.mPrefs.getFloat("mdbsRateX", 0) * 100);
				        variable.mVideoView.setTag(true);
					} 
					
					variable.mVideoView.getLayoutParams().height = height;
					variable.mVideoView.requestLayout();
				}
		    }

		    @Override
		    public boolean willChangeBounds() {
		        return true;
		    }
		};
		animation.setDuration(3000);
		variable.mVideoView.startAnimation(animation);
		
	}
	
	private void initListener(final AdZipperVideoView.AdZipperVideoViewVariable variable) {
		
		variable.mAdZipperVideoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Clicks before a response, or after an empty one, do nothing; otherwise an
				// ACTION_VIEW intent opens only when the chosen entry's link1 starts with http.
				if (null == variable.listItem || variable.listItem.size() == 0) {
					return;
				}
				
				Item_Advertisement item = variable.listItem.get(variable.weightHit);
				if (!item.link1.startsWith("http")) {
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link1));
				variable.mContext.startActivity(intent);
			}
		});
		
		variable.mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				closeVideoView(variable);
			}
		});
		
		variable.mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Runs once the URI set in AdPlayer is prepared; a mute value of "1" silences the
				// player before it starts, and the close button first appears here.
				if ("1".equals(variable.listItem.get(variable.weightHit).mute)) {
					mp.setVolume(0, 0);
				}
				variable.mVideoView.start();
				variable.progressBar.setVisibility(View.GONE);
				variable.mCloseButton.setVisibility(View.VISIBLE);
			}
		});
		
		variable.mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeVideoView(variable);
			}
		});
		
		httpClick.setAdvertisementListener(new HttpClientAdvertisement.AdvertisementListener() {
			
			@Override
			public void onSuccess(String json) {
				JsonAdvertisement jsonAd = new JsonAdvertisement();
				// getListData returns an empty list rather than null on bad JSON, so an unusable
				// response hides the whole view here.
				variable.listItem = jsonAd.getListData(json);
				if (variable.listItem.size() == 0) {
					variable.mAdZipperVideoView.setVisibility(View.GONE);
					return;
				}
				
				Calendar calendar = Calendar.getInstance();
				long now = calendar.getTimeInMillis();
				CacheFile cacheFile = new CacheFile(variable.mContext, MaterialType.ZipperVideoFile);
				
				// clock_cycle holds the next local midnight. Once it has passed, the cache file is
				// deleted, a fresh empty CacheFile is opened and the next midnight is stored.
				// Example: a response at 15:30 stores 00:00:00 of the following day, so
				// repeat-flagged ads can be shown again each day.
				if (variable.mPrefs.getLong("clock_cycle", 0L) < now) {
					cacheFile.delFile();
					cacheFile = new CacheFile(variable.mContext, MaterialType.ZipperVideoFile);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					SharedPreferences.Editor editor = variable.mPrefs.edit();
					editor.putLong("clock_cycle", calendar.getTimeInMillis());
					editor.commit();
				}
				
				GetWeightHit weightHit = new GetWeightHit();
				// One weight is added per item, in list order, so the hit index matches listItem.
				// A repeat-flagged item whose id is already recorded as false gets -1 and cannot
				// be picked; checkAdId also records unseen ids as true along the way.
				for (int i=0; i<variable.listItem.size(); i++) {
					if ("1".equals(variable.listItem.get(i).repeatFlag) && !cacheFile.checkAdId(variable.listItem.get(i).adId, MaterialType.FlagOn)) {
						weightHit.setWeight("-1");
					} else {
						weightHit.setWeight(variable.listItem.get(i).weight);
					}
				}
				// If every weight is -1 or zero, getHit returns 0 and the first item is used.
				variable.weightHit = weightHit.getHit();
				// Items with repeatFlag "0" always play and have their id left out when the cache
				// is rewritten. Repeat-flagged items play only while their flag is true and are
				// then marked false; otherwise the video collapses without playing.
				if ("0".equals(variable.listItem.get(variable.weightHit).repeatFlag)) {
					AdPlayer(variable);
					cacheFile.delWriteFile(variable.listItem.get(variable.weightHit).adId);
				} else {
					if (cacheFile.checkAdId(variable.listItem.get(variable.weightHit).adId, MaterialType.FlagOn)) {
						AdPlayer(variable);
						cacheFile.changeFlag(variable.listItem.get(variable.weightHit).adId, false);
					} else {
						closeVideoView(variable);
					}
				}
			}
			
			@Override
			public void onFailed() {
				variable.mAdZipperVideoView.setVisibility(View.GONE);
			}
		});
		
	}
	
	/**
	 * Loads the chosen entry's link as the video URI, and playback starts in the prepared
	 * listener. An empty link returns before anything is set, and the banner image loads from
	 * images1 only when that is non-empty.
	 */
	public void AdPlayer(AdZipperVideoView.AdZipperVideoViewVariable variable) {
		
		if ("".equals(variable.listItem.get(variable.weightHit).link)) {
			return;
		} 
		variable.mVideoView.setVideoURI(Uri.parse(variable.listItem.get(variable.weightHit).link));
		variable.mVideoView.requestFocus();
		
		if ("".equals(variable.listItem.get(variable.weightHit).images1)) {
			return;
		}
		variable.mImageView.setImageUrl(variable.listItem.get(variable.weightHit).images1);
		
	}
	
}
