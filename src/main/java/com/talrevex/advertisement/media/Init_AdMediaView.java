/*
 * Runs the media ad: startAction sizes the image and requests an ad of type "15" at that size. On
 * success one ad is chosen, its images1 is loaded into the image, and its link is streamed by a
 * MediaPlayer prepared asynchronously. onPrepared then starts playback. The button's tag holds
 * PLAY or PAUSE, and its background switches between two asset images. All listeners share
 * AdMediaViewVariable; resumeFlag lets onResume restart only playback that onPause stopped, and
 * onDestroy detaches the ad listener and releases the player.
 */
package com.talrevex.advertisement.media;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talrevex.object.util.GetWeightHit;
import com.talrevex.object.util.HttpClientAdvertisement;
import com.talrevex.object.util.Item_Advertisement;
import com.talrevex.object.util.JsonAdvertisement;
import com.project.util.image.SmartImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class Init_AdMediaView {

	/**
	 * Tag values for mPlayPause: PLAY means the player is running, so the next click pauses it.
	 */
	private final boolean PLAY = true;
	private final boolean PAUSE = false;

	private HttpClientAdvertisement httpClick;
	
	private AdMediaViewVariable variable;
	
	void init(Context context, AdMediaView admediaview) {

		variable = new AdMediaViewVariable();

		variable.mContext     = context;
		variable.mAdMediaView = admediaview;
		variable.mPrefs       = variable.mContext.getSharedPreferences(
				"MdbsUserData", 0);//設定檔
		variable.mMediaPlayer = new MediaPlayer();
		Layout_AdMediaView.setView(variable);

		httpClick = new HttpClientAdvertisement();
		initListener(variable);
		
	}

	public void setLooping(boolean loop) {//設定是否連續播放
		if ( variable.mMediaPlayer != null ){
			variable.mMediaPlayer.setLooping(loop);
		}
	}
	
	/**
	 * Only an IOException from setDataSource hides the view; prepareAsync returns at once, and
	 * success arrives in onPrepared.
	 */
	private void startMedia() {//開始播放

		try {
			variable.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			variable.mMediaPlayer.setDataSource(variable.listItem.get(variable.weightHit).link);
			
			variable.mMediaPlayer.prepareAsync();

		} catch (IOException e) {
			e.printStackTrace();
			variable.mAdMediaView.setVisibility(View.GONE);
		}
	}

	void startAction(int width, int height) {
		// Kept as strings because the request takes them that way; they are parsed back just
		// below.
		variable.width  =  String.valueOf(width);//取得寬度
		variable.height = String.valueOf(height);//取得高度
		variable.mImageView.getLayoutParams();//取得Layout參數
		// Both sides are scaled by the mdbsRateX factor; a missing key gives 0 and a 0 by 0 image.
		// For example, rate 1.125 with 640 by 100 gives 720 by 112.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (variable.mPrefs.getFloat("mdbsRateX", 0)
						* Integer.valueOf(variable.width)),
				(int) (variable.mPrefs.getFloat("mdbsRateX", 0)
						* Integer.valueOf(variable.height)));//重設大小
		variable.mImageView.setLayoutParams(params);
		variable.mImageView.requestLayout();

		// The listener registered in init receives this answer in onSuccess or onFailed.
		httpClick.httpClientAdvertisement(variable.mContext, // 呼叫httpClient看廣告
				"15",
				variable.width, variable.height);

	}

	void onDestroy() {//結束時
		// An ad answer that comes later must not reach the released player.
		httpClick.setAdvertisementListener(null);
		if ( variable.mMediaPlayer != null ) {
			// stop() throws while the player is not yet prepared; release() ends any state.
			if ( variable.mMediaPlayer.isPlaying() ) {
				variable.mMediaPlayer.stop();
			}
			variable.mMediaPlayer.release();
		}
	}

	/**
	 * resumeFlag is set only when onPause actually paused playback, so a player the user paused,
	 * or one that never started, stays silent.
	 */
	void onResume() {
		if ( variable.mMediaPlayer != null && variable.resumeFlag) {
			variable.mMediaPlayer.start();
			variable.resumeFlag = false;
		}
	}
	
	void onPause() {
		if ( variable.mMediaPlayer != null && variable.mMediaPlayer.isPlaying()) {
			variable.mMediaPlayer.pause();
			variable.resumeFlag = true;
		}
	}

	public boolean isPlaying() {//判斷是否正在播放
		return variable.mMediaPlayer.isPlaying();
	}

	/**
	 * Changes only the player; the button's tag and image are left as they are.
	 */
	void startMusic() {//開始播音樂
		if ( !variable.mMediaPlayer.isPlaying()) {
			variable.mMediaPlayer.start();
		}
	}
	
	void stopMusic() {
		if ( variable.mMediaPlayer.isPlaying() ) {
			variable.mMediaPlayer.pause();
		}
	}

	private void initListener(final AdMediaViewVariable variable) {//初始化監聽器


		variable.mPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The tag is null until onPrepared sets it, so a click before then is ignored.
				if (variable.mPlayPause.getTag() == null) {
					return;
				}
				// The cast unboxes the tag; PLAY means it is playing, so this branch pauses and
				// shows the play image.
				if ((Boolean) variable.mPlayPause.getTag() == PLAY) {
					variable.mMediaPlayer.pause();
					variable.mPlayPause.setTag(PAUSE);
					// 暫停時按鈕顯示播放圖示，播放時顯示停止圖示
					try {
						// If opening or decoding the asset fails, the error is only printed and
						// the old background stays.
						InputStream is = variable.mContext.getAssets().open(
								"play_btm.png");
						
						Bitmap bmp = BitmapFactory.decodeStream(is);
						variable.mPlayPause.setBackgroundDrawable(new BitmapDrawable(
								variable.mContext.getResources(), bmp));
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					variable.mMediaPlayer.start();
					variable.mPlayPause.setTag(PLAY);
					try {
						InputStream is = variable.mContext.getAssets().open(
								"stop_btm.png");
						Bitmap bmp = BitmapFactory.decodeStream(is);
						variable.mPlayPause.setBackgroundDrawable(new BitmapDrawable(
								variable.mContext.getResources(), bmp));
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// When a non-looping track ends, the tag becomes PAUSE, so the next click calls start,
		// which plays from the beginning.
		variable.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {//結束時
				try {
					InputStream is = variable.mContext.getAssets().open(
							"play_btm.png");
					Bitmap bmp = BitmapFactory.decodeStream(is);
					variable.mPlayPause.setBackgroundDrawable(new BitmapDrawable(
							variable.mContext.getResources(), bmp));
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				variable.mPlayPause.setTag(PAUSE);
			}
		});
		
		// Fires once prepareAsync finishes; setting the tag here also makes button clicks take
		// effect.
		variable.mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				//開始
				try {
					InputStream is = variable.mContext.getAssets().open(
							"stop_btm.png");
					Bitmap bmp = BitmapFactory.decodeStream(is);
					variable.mPlayPause.setBackgroundDrawable(new BitmapDrawable(
							variable.mContext.getResources(), bmp));
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mp.start();
				variable.mPlayPause.setTag(PLAY);
			}
		});

		// Uses the same http check as the marquee: other links make the click do nothing.
		variable.mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( variable.listItem != null ) {
					if ( variable.listItem.size() != 0 ) {
						Item_Advertisement item = variable.listItem.get(
								variable.weightHit);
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
					variable.mAdMediaView.setVisibility(View.GONE);
					return;
				}
				
				// Weights go in list order, so getHit's value indexes listItem; the picture and
				// the audio then both come from that one ad.
				GetWeightHit mWeightHit = new GetWeightHit();
				
				for (int i = 0 ; i < variable.listItem.size() ; i++) {
					mWeightHit.setWeight(variable.listItem.get(i).weight);
				}
				
				variable.weightHit = mWeightHit.getHit();
				
				variable.mImageView.setImageUrl(variable.listItem.
						get(variable.weightHit).images1);//設定圖片
				
				startMedia();
			}

			@Override
			public void onFailed() {
				variable.mAdMediaView.setVisibility(View.GONE);
				return; // 隱藏View
			}
		});
	}
	
	/**
	 * Shared by all listeners; width and height hold the last startAction size as strings, and
	 * resumeFlag marks playback that onPause stopped.
	 */
	class AdMediaViewVariable {
		public Context mContext;
		public AdMediaView mAdMediaView;
		public SharedPreferences mPrefs;
		public Button mPlayPause;
		public SmartImageView mImageView;
		public MediaPlayer mMediaPlayer;
		public List<Item_Advertisement> listItem;
		public int weightHit;
		public String width;
		public String height;
		public boolean resumeFlag = false;
	}
}
