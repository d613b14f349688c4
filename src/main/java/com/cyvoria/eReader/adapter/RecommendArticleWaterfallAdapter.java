/*
 * Binds rows of a recommended-article cursor into list item views for a waterfall list. Each row's
 * counts, dates and download state become labels, icons and click handlers. swapCursor resolves
 * the column indexes that bindView reads, so a cursor must arrive through swapCursor before rows
 * are bound. Taps are forwarded to the RecommendArticListener the host sets, together with the
 * row's recommend and book ids. setBusy gates image loading: while busy, loadImage does nothing,
 * and clearing the flag rebinds every visible row so covers and logos load; newly reached
 * positions slide in once, tracked by last_position.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.TimeUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.ResizeImageView;
import com.squareup.picasso.Callback;

public class RecommendArticleWaterfallAdapter extends CursorAdapter {
	/**
	 * Callbacks the host implements; each passes this adapter as its first argument along with the
	 * row's recommend id.
	 */
	public interface RecommendArticListener{
		void onOpenArticle(CursorAdapter adapter, String recommendId, String bookId);
		void onOpenArticleInfo(CursorAdapter adapter, String recommendId, String bookId);
		void onLikeBook(CursorAdapter adapter, String recommendId, boolean isLike);
		void onCollectBook(CursorAdapter adapter, String recommendId, boolean isCollect);
	}
	private Context context;
	/**
	 * Column positions filled by swapCursor through getColumnIndex; a column missing from the
	 * cursor leaves -1, and only indexLogo is checked for that value.
	 */
	protected int indexBookName;
	protected int indexChapter;
	protected int indexDescripton;
	protected int indexBookId;
	protected int indexLogo;
	protected int indexSummary;
	protected int indexURL;
	protected int indexPicHeight;
	protected int indexPicWidth;
	protected int indexlastModiftedTime;
	protected int indexReadCnt;
	protected int indexRecommendId;
	protected int indexIsLike;
	protected int indexIsCollect;
	protected int indexLikeCnt;
	protected int indexCollectCnt;
	protected int indexDownloadStatus;
	protected int indexDownloadProgress;
	private RecommendArticListener mListener;
	
	/**
	 * When true, loadImage skips all image work; it is changed only through setBusy.
	 */
	protected boolean isBusy;

	/**
	 * Highest cursor position that has already slid in; positions at or below it are bound without
	 * animation. Starting at -1 lets position 0 animate.
	 */
	private int last_position=-1;
	/**
	 * Stays true until the first setBusy(false); until then onAnimationStart never cancels a
	 * slide.
	 */
	private boolean isInit = true;
	private int coverWidth;
	private Bitmap defaultBg;
	
	/**
	 * Download animation frames picked in bindView by downloadProgress / 8; the first two slots
	 * hold the same frame, so progress 0 to 15 shows one image.
	 */
	private static int[] progressRef = { R.drawable.ani_kollect01_hb4,
										R.drawable.ani_kollect01_hb4,
										R.drawable.ani_kollect02_hb4, 
										R.drawable.ani_kollect03_hb4,	
										R.drawable.ani_kollect04_hb4,
										R.drawable.ani_kollect05_hb4,
										R.drawable.ani_kollect06_hb4,
										R.drawable.ani_kollect07_hb4, 
										R.drawable.ani_kollect08_hb4,
										R.drawable.ani_kollect09_hb4, 
										R.drawable.ani_kollect10_hb4,
										R.drawable.ani_kollect11_hb4};
	/**
	 * Box the cover is decoded into: the full cover width, and 1.5 times that as the height.
	 */
	private int picMaxWidth;
	private int picMinHeight;
	public RecommendArticleWaterfallAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.context = context;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// Pads lay covers two across and phones one across, each minus 40dp of margin. For a
		// 1080-pixel-wide phone at density 3: 1080 - 120 = 960 wide, so picMinHeight is 1440.
		if(SystemManager.getInstance().isPad()){
			coverWidth = metrics.widthPixels / 2 - (int) (40 * metrics.density);
		}else{
			coverWidth = metrics.widthPixels / 1 - (int) (40 * metrics.density);
		}
		defaultBg = BitmapUtil.readBitmap(context, R.drawable.cover_white_bg);
		picMaxWidth		= coverWidth;
		picMinHeight	= (int) (coverWidth*1.5);
	}
	
	public void setRecommendArticListener(RecommendArticListener l){
		mListener = l;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder was attached in newView; recycled views arrive here carrying the previous
		// row's state, so the steps below reset every visibility they rely on.
		final ViewHolder holder = (ViewHolder) view.getTag();

		final String bookId = cursor.getString(indexBookId);
		cursor.getInt(indexChapter);
		final String name 	= cursor.getString(indexBookName) ;
		String description 	= cursor.getString(indexDescripton) ;
		String summary 	= cursor.getString(indexSummary) ;
		final String url	= cursor.getString(indexURL);
		// A cursor without a logo column yields an empty string, which loadImage treats as no
		// logo.
		final String logo = (indexLogo==-1)?"":cursor.getString(indexLogo);
		final int picWidth = cursor.getInt(indexPicWidth);
		final int picHeight = cursor.getInt(indexPicHeight);
		int likeCnt	= cursor.getInt(indexLikeCnt);
		int collectCnt	= cursor.getInt(indexCollectCnt);
		final int readCnt = cursor.getInt(indexReadCnt);
		final long lastModifyTime = cursor.getLong(indexlastModiftedTime);
		final String recommendId = cursor.getString(indexRecommendId);
		final int downloadStatus = cursor.getInt(indexDownloadStatus);
		final int downloadProgress = cursor.getInt(indexDownloadProgress);
		
		
		holder.name.setText(name);
		holder.description.setText(description);
		holder.summary.setText(summary);
		
		holder.ivDownloadFinishedLayout.setVisibility(View.GONE);
		holder.layoutReadLater.setVisibility(View.GONE);
		
		// These listeners capture this row's ids, so they are rebuilt on every bind to replace
		// those of the row the view showed before.
		View.OnClickListener onOpenBook = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener!=null)mListener.onOpenArticle(RecommendArticleWaterfallAdapter.this, recommendId, bookId);
			}
		};
		
		View.OnClickListener onOpenBookInfo = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener!=null)mListener.onOpenArticleInfo(RecommendArticleWaterfallAdapter.this, recommendId, bookId);
			}
		};
		
		View.OnClickListener onLikeBook = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the Boolean stored on layoutLike at the end of bindView, so the listener
				// receives the like state as it was before the tap.
				boolean isLike = (Boolean) v.getTag();
				if(mListener!=null)mListener.onLikeBook(RecommendArticleWaterfallAdapter.this, recommendId, isLike);
			}
		};
		
		View.OnClickListener onCollectBook = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener!=null)mListener.onCollectBook(RecommendArticleWaterfallAdapter.this, recommendId, false);
			}
		};
		
		holder.name.setOnClickListener(onOpenBookInfo);
		holder.logo.setOnClickListener(onOpenBookInfo);
		
		holder.cover.setOnClickListener(onOpenBook);
		holder.summary.setOnClickListener(onOpenBook);
		holder.description.setOnClickListener(onOpenBook);
		
		holder.ReadLaterLayout.setOnClickListener(onCollectBook);
		
		// A time of 0 means no edit date. The view is hidden in that case and made visible
		// again in the other branch, so a recycled view shows the date.
		if(lastModifyTime!=0){
			holder.editDate.setText(context.getString(R.string.edit_date,TimeUtil.getArticleEditTimeString(lastModifyTime)));
			holder.editDate.setVisibility(View.VISIBLE);
		}else{
			holder.editDate.setVisibility(View.INVISIBLE);
		}
		
		String readNum = "";
		// Counts above 9999 are shown in units of ten thousand with one decimal: 123456 gives
		// 12.3456, times 10 is 123.456, rounded to 123, back to 12.3, shown as 12.3萬; 10000 shows
		// 1.0萬.
		if(readCnt>9999){
			float num = (float)readCnt / 10000;
			float rNum = Math.round(num*10)/(float)10;
			readNum = String.valueOf(rNum);
			readNum += "萬";
		}else{
			readNum += readCnt;
		}
		
		holder.readBy.setText(context.getString(R.string.read_by_cnt, readNum));
		// Name and logo are made visible on every bind because loadImage may have hidden the logo
		// while this view showed an earlier row.
		holder.name.setVisibility(View.VISIBLE);
		holder.logo.setVisibility(View.VISIBLE);
		holder.layoutReadCover.setVisibility(View.GONE);
		
		// Null, empty or whitespace-only descriptions hide the view so it takes no space.
		if(description == null || description.length() < 1 || "".equals(description.trim())){
			holder.description.setVisibility(View.GONE);
		}else{
			holder.description.setVisibility(View.VISIBLE);
		}
		
		boolean isLike = false;
		if(cursor.getInt(indexIsLike)>0){
			isLike = true;
		}
		
		// The download state picks the collect controls: states 1 and 2 show a progress frame, 4
		// and 5 a waiting tip, 7 the finished badge, and any other value the default collect
		// prompt.
		if(downloadStatus==2 || downloadStatus==1){
		//準備中	
			int imgRef = downloadProgress / 8;
			if(imgRef > progressRef.length-1){
				imgRef = progressRef.length-1;
			}
			imgRef = progressRef[imgRef];
			holder.ivReadLater.setImageResource(imgRef);
			holder.tvReadLater.setText(R.string.downloading);
			holder.ivReadLater.setActivated(false);
			holder.layoutReadLater.setSelected(false);
			// Taps on the inner layout are turned off while downloading; the outer ReadLaterLayout
			// still carries onCollectBook from above.
			holder.layoutReadLater.setOnClickListener(null);
			holder.ReadLaterLayout.setVisibility(View.VISIBLE);
			holder.layoutReadLater.setVisibility(View.VISIBLE);
			holder.tvTip.setText(R.string.article_collect_state_downloading);
		}else if(downloadStatus==4){
		//連結中	
			holder.ivReadLater.setImageResource(R.drawable.icon_unkollect_hb4);
			holder.tvReadLater.setText(R.string.downloading);
			holder.ivReadLater.setActivated(true);	
			holder.layoutReadLater.setSelected(false);
			holder.layoutReadLater.setOnClickListener(null);
			holder.ReadLaterLayout.setVisibility(View.VISIBLE);
			holder.layoutReadLater.setVisibility(View.VISIBLE);
			holder.tvTip.setText(R.string.article_collect_state_waiting);
		}else if(downloadStatus==7){
		//置放下載完按鈕
			holder.ivReadLater.setImageResource(R.drawable.icon_kollect_hb4);
			holder.tvReadLater.setText(""+collectCnt);
			holder.ivReadLater.setActivated(false);
			holder.layoutReadLater.setSelected(true);
			
			// States 7, 5 and the default store a Boolean on layoutReadLater; the downloading and
			// waiting states 1, 2 and 4 leave whatever tag an earlier bind set.
			holder.layoutReadLater.setTag(true);
			holder.layoutReadLater.setOnClickListener(onCollectBook);			
	
			
			holder.ivDownloadFinishedLayout.setVisibility(View.VISIBLE);
			// Both collect layouts are hidden so only the finished badge shows for this row.
			holder.ReadLaterLayout.setVisibility(View.GONE);
			holder.layoutReadLater.setVisibility(View.GONE);
			holder.tvTip.setText(R.string.article_collect_state_downloaded);
		}else if(downloadStatus == 5){
			holder.ivReadLater.setImageResource(R.drawable.icon_unkollect_hb4);
			holder.ReadLaterLayout.setVisibility(View.VISIBLE);	
			holder.layoutReadLater.setVisibility(View.VISIBLE);
			holder.tvReadLater.setText(""+collectCnt);
			holder.ivReadLater.setActivated(false);
			holder.layoutReadLater.setSelected(false);
			holder.layoutReadLater.setTag(false);
			holder.layoutReadLater.setOnClickListener(onCollectBook);	
			holder.tvTip.setText(R.string.article_collect_state_waiting);
		}else{
		//加入離線閱讀蒐藏	
			holder.ivReadLater.setImageResource(R.drawable.icon_unkollect_hb4);
			holder.tvReadLater.setText(""+collectCnt);
			holder.ivReadLater.setActivated(false);
			holder.layoutReadLater.setSelected(false);
			holder.layoutReadLater.setTag(false);
			holder.layoutReadLater.setOnClickListener(onCollectBook);
			holder.ReadLaterLayout.setVisibility(View.VISIBLE);
			// In the default state the outer collect layout is visible while the inner counter
			// layout is hidden.
			holder.layoutReadLater.setVisibility(View.GONE);
			holder.tvTip.setText(R.string.article_collect_state_default);
		}

		holder.tvLike.setText(""+likeCnt);
		// The tag mirrors the selected state so onLikeBook can read it back when tapped.
		holder.layoutLike.setSelected(isLike);
		holder.layoutLike.setTag(isLike);
		holder.layoutLike.setOnClickListener(onLikeBook);
		
		//設定封面拒絕讀取圖片
		loadImage(url, logo, view, holder.cover, holder.logo, picWidth, picHeight);
		// Stored on the holder so the animation listener compares this view's own position rather
		// than a later row's.
		holder.position = cursor.getPosition();
		int tmp = holder.position;
		// Only the first bind of a position slides in, moving from one item height below (Y from 1
		// to 0 relative to itself). Positions 1, 4, 7 and so on run 250 ms, all others 350 ms.
		if (tmp > last_position)	{
			last_position = tmp;
			int sec1 = 250;
			int sec2 = 350;
			Animation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1f, 
					Animation.RELATIVE_TO_SELF, 0.0f);

			// 根據位置來執行不同的時間
			if (tmp % 3 == 1) {
				animation.setDuration(sec1);
			} else {
				animation.setDuration(sec2);
			}
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// If a later position has already been bound when this slide starts, and
					// setBusy(false) has been called, the slide is dropped.
					if ((last_position > holder.position)	&& !isInit) {
						view.clearAnimation();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {}
			});
			view.startAnimation(animation);
		} else {
			// Clears any slide still attached to a recycled view when an already animated position
			// is bound again.
			view.clearAnimation();
		}
	}
	
	@Override
	public Cursor swapCursor(Cursor c) {
		// Indexes are resolved before super.swapCursor, which can notify the list and make
		// bindView run against the new cursor.
		if (c != null) {
			indexBookName 				= c.getColumnIndex("name");
			indexDescripton 			= c.getColumnIndex("description");
			indexLogo					= c.getColumnIndex("logo");
			indexSummary 				= c.getColumnIndex("title");
			indexURL 					= c.getColumnIndex("picURL");
			indexBookId 				= c.getColumnIndex("bookId");
			indexChapter	 			= c.getColumnIndex("chapter");
			indexPicHeight				= c.getColumnIndex("picHeight");
			indexPicWidth				= c.getColumnIndex("picWidth");
			indexRecommendId 			= c.getColumnIndex("recommendId");
			indexReadCnt  				= c.getColumnIndex("readCount");
			indexIsLike				    = c.getColumnIndex("isLike");
			indexIsCollect				= c.getColumnIndex("isCollected");
			indexLikeCnt				= c.getColumnIndex("likeCount");
			indexCollectCnt		        = c.getColumnIndex("collectCount");
			indexDownloadStatus			= c.getColumnIndex("downloadState");
			indexDownloadProgress		= c.getColumnIndex("downloadProgress");
			indexlastModiftedTime 		= c.getColumnIndex("startTime");
		}
		return super.swapCursor(c);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with no parent, so the root's layout attributes from the XML are not applied
		// here.
		final View convertView = LayoutInflater.from(context).inflate(R.layout.item_recommend_article, null);
		
		final ViewHolder holder = new ViewHolder();

		holder.summary = (TextView) convertView.findViewById(R.id.item_summary);
		holder.description = (TextView) convertView.findViewById(R.id.item_description);
		holder.name 	= (TextView) convertView.findViewById(R.id.item_name);
		holder.cover	= (ResizeImageView) convertView.findViewById(R.id.item_cover);
		holder.logo = (ImageView) convertView.findViewById(R.id.item_logo);
		holder.tvLike = (TextView) convertView.findViewById(R.id.tvLike);
		holder.tvReadLater = (TextView) convertView.findViewById(R.id.tvReadLater);
		holder.ivReadLater = (ImageView) convertView.findViewById(R.id.ivReadLater);
		holder.layoutLike = (LinearLayout) convertView.findViewById(R.id.layoutLike);
		holder.layoutReadLater = (RelativeLayout) convertView.findViewById(R.id.layoutReadLater);
		holder.ReadLaterLayout = (LinearLayout) convertView.findViewById(R.id.ReadLaterLayout);
		holder.layoutReadCover = (LinearLayout) convertView.findViewById(R.id.layoutReadCover);
		holder.tvTip = (TextView) convertView.findViewById(R.id.tipView);
		holder.ivDownloadFinishedLayout = (ImageView) convertView.findViewById(R.id.ivDownloadFinishedLayout);
		holder.editDate = (TextView) convertView.findViewById(R.id.item_edit_date);
		holder.readBy = (TextView) convertView.findViewById(R.id.item_readed_cnt);
		
		holder.readBy.setVisibility(View.INVISIBLE);
		holder.cover.setMinWidth(picMaxWidth);
		holder.cover.setMinHeight(1);

		// Returning true reports every touch on the item root as consumed; the children carry
		// their own click listeners from bindView.
		convertView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Holds the child views found once in newView so bindView avoids repeated lookups; position is
	 * the cursor position last bound into the view.
	 */
	private static class ViewHolder {
		TextView summary;
		TextView description;
		TextView editDate;
		TextView name;
		TextView readBy;
		TextView tvLike;
		TextView tvTip;
		TextView tvReadLater;
		ImageView logo;
		ImageView ivReadLater;
		ImageView ivDownloadFinishedLayout;
		ResizeImageView cover;
		LinearLayout layoutLike;
		LinearLayout ReadLaterLayout;
		LinearLayout layoutReadCover;
		RelativeLayout layoutReadLater;
		int position;
	}

	/**
	 * Loads the cover and the logo, both with the white cover placeholder, fitting the cover
	 * inside picMaxWidth by picMinHeight. If that load fails, ImageLoader retries the same URL
	 * with half the row's picture size as a float pair; the halving is integer division, so a
	 * width of 801 gives 400. An empty URL hides the matching view. Any exception is printed and
	 * swallowed so binding continues.
	 */
	protected void loadImage(final String url, final String logoURL, View parents, final ImageView imageView, ImageView logo, final int picWidth, final int picHeight) {
		try {
			if (!isBusy) {
				LogUtil.i("ShePicasso.getInstance().load : " + url);
				if(url!=null && url.length()>0){
					imageView.setVisibility(View.VISIBLE);
					ShePicasso.getInstance().load(url)
					.placeholder(R.drawable.cover_white_bg)
					.resize(picMaxWidth, picMinHeight).centerInside()
					.into(imageView, new Callback() {
						@Override
						public void onSuccess() {
						}
						
						@Override
						public void onError(Exception e) {
							SystemManager.dbgLog("RecommendArticleWaterfallAdapter", "ShePicasso onError");
							ImageLoader.getInstance(context).DisplayImage(
									url, R.drawable.cover_white_bg, imageView,
									new float[] { picWidth / 2, picHeight / 2 });
						}
					});
				}else{
					imageView.setVisibility(View.GONE);
				}
				
				SystemManager.dbgLog("", "logoURL >> "+logoURL);
				if(logoURL!=null&&logoURL.compareTo("")!=0){
					ShePicasso.getInstance().load(logoURL)
					.placeholder(R.drawable.cover_white_bg)
					.into(logo);
				}else{
					logo.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turning busy off ends the initial phase and rebinds all visible rows, so images skipped
	 * while busy load now. Turning it on takes effect at the next bind.
	 */
	public void setBusy(boolean isBusy){
		this.isBusy = isBusy;
		if(!isBusy){
			isInit = false;
			notifyDataSetChanged();
		}
	}
}
