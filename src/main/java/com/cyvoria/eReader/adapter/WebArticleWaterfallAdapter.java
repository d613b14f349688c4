/*
 * Shows web articles from a database cursor as a waterfall of cards, each with a title, a
 * subtitle, a source name, a cover picture, a logo, like and collect counts, and an edit date.
 * Column positions are cached when a cursor is swapped in, and bindView reads them on every row.
 * newView builds each card once and keeps its views in a ViewHolder tag for reuse. Taps are passed
 * to a WebArticListener. Images load only while the adapter is not busy; setBusy(false) rebinds
 * the rows so that images skipped during a busy spell get loaded.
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

public class WebArticleWaterfallAdapter extends CursorAdapter {

	private int coverWidth;
	private Bitmap defaultBg;
	private int last_position = -1;
	private boolean isInit = true;
	protected boolean isBusy;
	private Context context;
	private int picMaxWidth;
	private int picMinHeight;

	/**
	 * Sizes the cover from the screen width less 40 dp. A tablet gets half the width, a phone the
	 * full width: at 1080 px and density 3 a phone gets 1080 - 120 = 960 px, so picMinHeight =
	 * 1440.
	 */
	public WebArticleWaterfallAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.context = context;
		DisplayMetrics displayer = new DisplayMetrics();		
		WindowManager wMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wMgr.getDefaultDisplay().getMetrics(displayer);					
		if (SystemManager.getInstance().isPad()) {			
			coverWidth = displayer.widthPixels / 2 - (int)(40 * displayer.density);			
		} else{
			coverWidth = displayer.widthPixels / 1 - (int)(40 * displayer.density);
		}
		defaultBg = BitmapUtil.readBitmap(context, R.drawable.cover_white_bg);
		picMaxWidth = coverWidth;
		picMinHeight = (int)(coverWidth * 1.5);
	}
	/**
	 * Each callback gets this adapter and the row's article id. The like and collect callbacks
	 * also get the Boolean stored in the tapped view's tag, which holds the row's current state,
	 * not the toggled one.
	 */
	public interface WebArticListener{
		void onOpenArticleInfo(CursorAdapter adapter, String articleId);
		void onOpenArticle(CursorAdapter adapter, String articleId);
		void onLikeArticle(CursorAdapter adapter, String articleId,boolean isLike);
		void onKollectArticle(CursorAdapter adapter,String articleId,boolean isCollect);		
	}
	private WebArticListener mListener;
	
	/**
	 * The listener may stay null; taps are then ignored.
	 */
	public void seWebArticListener(WebArticListener listener){
		mListener = listener;
	}
	
	/**
	 * Column indices are assigned only in swapCursor, so bindView reads the right columns only
	 * after a cursor has come through that method.
	 */
	int indexTitle;
	int indexSubTitle;
	int indexPic;
	int indexLink;
	int indexSourceName;
	int indexLikeCnt;
	int indexCollectCnt;
	int indexId;
	int indexReadedCnt;
	int indexIsLike;
	int indexIsCollect;
	int indexlastModiftedTime;
	int indexDownloadStatus;
	int indexPicWidth;
	int indexPicHeight;
	int indexLogo;
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		final String articleId = cursor.getString(indexId);
		String sourceName = cursor.getString(indexSourceName);
		String subTitle = cursor.getString(indexSubTitle);
		String title = cursor.getString(indexTitle);
		String url = cursor.getString(indexPic);
		int likeCnt = cursor.getInt(indexLikeCnt);
		int collectCnt = cursor.getInt(indexCollectCnt);
		int readedCnt = cursor.getInt(indexReadedCnt);
		long lastModifyTime = cursor.getLong(indexlastModiftedTime);
		int downloadStatus = cursor.getInt(indexDownloadStatus);
		int picWidth = cursor.getInt(indexPicWidth);
		int picHeight = cursor.getInt(indexPicHeight);
		// A zero stored width falls back to the cover width; this value is used only for the
		// fallback loader's size in loadImage.
		if (picWidth == 0) {
			picWidth = picMaxWidth;
		}
		String logoUrl = cursor.getString(indexLogo);
		
		
		
		holder.sourceName.setText(sourceName);
		holder.subTitle.setText(subTitle);
		holder.title.setText(title);		
		
		View.OnClickListener onOpenBook = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onOpenArticle(WebArticleWaterfallAdapter.this, articleId);
				}
			}
		};
		View.OnClickListener onOpenBookInfo = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onOpenArticleInfo(WebArticleWaterfallAdapter.this, articleId);
				}
			}
		};
		View.OnClickListener onLikeBook = new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				// The tag is set in bindView just before this listener is attached, so the cast
				// always finds a Boolean.
				boolean isLike = (Boolean) v.getTag();
				if (mListener != null) {
					mListener.onLikeArticle(WebArticleWaterfallAdapter.this, articleId,isLike);
				}
			}
		};
		View.OnClickListener onKollectBook = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				boolean isCollect = (Boolean) v.getTag();
				if (mListener!=null) {
					mListener.onKollectArticle(WebArticleWaterfallAdapter.this, articleId,isCollect);
				}
				
			}			
		};
		
		holder.sourceName.setOnClickListener(onOpenBookInfo);
		holder.pic.setOnClickListener(onOpenBook);
		holder.title.setOnClickListener(onOpenBook);
		holder.subTitle.setOnClickListener(onOpenBook);
		// INVISIBLE rather than GONE keeps the date's space, so the card layout does not shift
		// when there is no date.
		if (lastModifyTime != 0) {
			holder.editDate.setVisibility(View.VISIBLE);
			holder.editDate.setText(context.getString(R.string.edit_date, TimeUtil.getArticleEditTimeString(lastModifyTime)));
		} else {
			holder.editDate.setVisibility(View.INVISIBLE);
		}
		// counts above 9999 are shown in units of ten thousand with one decimal
		String readNum;
		// For example, 12345 gives 1.2345, and Math.round(12.345) is 12, so the text is 1.2
		// followed by the unit character. Exactly 10000 gives 1.0.
		if (readedCnt > 9999) {
			float num = (float)readedCnt/10000f;
			float dotOnePone = (float) Math.round(num*10)/10;
			String displayContent = String.valueOf(dotOnePone);
			displayContent += "萬";
			readNum = displayContent;
		} else {
			readNum = ""+readedCnt;
		}
		holder.readBy.setText(context.getString(R.string.read_by_cnt, readNum));
		holder.sourceName.setVisibility(View.VISIBLE);
		holder.layoutReadCover.setVisibility(View.GONE);		
		// The subtitle is hidden when it is null, empty or only whitespace.
		if (subTitle == null || subTitle.length() < 1 || "".equals(subTitle.trim())) {
			holder.subTitle.setVisibility(View.GONE);
		} else {
			holder.subTitle.setVisibility(View.VISIBLE);
		}
		
		boolean isLike = cursor.getInt(indexIsLike) > 0;
		// Statuses 2 and 4 both show the downloading label with no click handler, so a tap on the
		// collect area does nothing while a download runs.
		if (downloadStatus == 2) {
			holder.tvReadLater.setText(R.string.downloading);
			holder.ivReadLater.setActivated(true);//open
			
			holder.layoutReadLater.setSelected(false);
			holder.layoutReadLater.setOnClickListener(null);	
		} else if(downloadStatus == 4){
			holder.tvReadLater.setText(R.string.downloading);
			holder.ivReadLater.setActivated(true);//open
			
			holder.layoutReadLater.setSelected(false);
			holder.layoutReadLater.setOnClickListener(null);
		} else {
			// downloadStatus == 7: marked as collected
			if(downloadStatus == 7){
				holder.tvReadLater.setText(""+collectCnt);
				holder.ivReadLater.setActivated(false);
				holder.layoutReadLater.setSelected(true);
				// The tag true tells onKollectBook that the article is already collected; the else
				// branch stores false.
				holder.layoutReadLater.setTag(true);
				holder.layoutReadLater.setOnClickListener(onKollectBook);
				
			}else{
				holder.tvReadLater.setText(""+collectCnt);
				holder.ivReadLater.setActivated(false);
				holder.layoutReadLater.setSelected(false);
				holder.layoutReadLater.setTag(false);
				holder.layoutReadLater.setOnClickListener(onKollectBook);
			}
		}
		holder.tvLike.setText(""+likeCnt);
		holder.layoutLike.setSelected(isLike);
		holder.layoutLike.setTag(isLike);
		holder.layoutLike.setOnClickListener(onLikeBook);
		// set data here		
		loadImage(url, logoUrl, view, holder.pic, picWidth, picHeight,  holder.ivLogo);			
		// The position is stored in the holder so the animation listener below can compare it with
		// last_position.
		holder.position = cursor.getPosition();
		final int position = holder.position;
		// Only rows past the furthest position seen so far slide up from one row height below.
		// Rows scrolled back into view have their animation cleared instead. For example, if rows
		// 0 to 5 have been bound, binding row 3 again does not animate.
		if (position > last_position) {
			last_position = position;
			int speedFirst = 250;
			int speedSecond = 350;
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);			
			// Positions 1, 4, 7 and so on use the shorter 250 ms duration, and all others use 350
			// ms, which staggers the cards.
			if (position %3 == 1) {
				anim.setDuration(speedFirst);
			}else{
				anim.setDuration(speedSecond);
			}
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// After the first setBusy(false), an animation that starts once the list has
					// moved past this row is dropped at once.
					if (last_position > holder.position && !isInit) {
						view.clearAnimation();
					}					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {}
			});
			view.startAnimation(anim);
		} else {
			view.clearAnimation();
		}
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// getColumnIndex returns -1 for a missing column. A null cursor keeps the old indices.
		if (newCursor != null) {
			indexTitle = newCursor.getColumnIndex("title");
			indexSubTitle = newCursor.getColumnIndex("subTitle");
			indexPic = newCursor.getColumnIndex("pic");
			indexLink = newCursor.getColumnIndex("link");
			indexReadedCnt = newCursor.getColumnIndex("readCount");
			indexLikeCnt = newCursor.getColumnIndex("likeCount");
			indexCollectCnt = newCursor.getColumnIndex("collectCount");
			indexSourceName = newCursor.getColumnIndex("sourceName");
			indexId = newCursor.getColumnIndex("articleId");
			indexIsLike = newCursor.getColumnIndex("isLike");
			indexIsCollect = newCursor.getColumnIndex("isCollected");
			indexlastModiftedTime = newCursor.getColumnIndex("lastModiftedTime");
			indexDownloadStatus = newCursor.getColumnIndex("downloadState");
			indexPicHeight = newCursor.getColumnIndex("picHeight");
			indexPicWidth= newCursor.getColumnIndex("picWidth");
			indexLogo = newCursor.getColumnIndex("logo");
		}
		return super.swapCursor(newCursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with a null parent means the layout's root layout parameters are not applied;
		// the list assigns its own.
		View view = inflater.inflate(R.layout.item_web_article, null);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.item_Title);
		holder.subTitle = (TextView) view.findViewById(R.id.item_subTitle);
		holder.sourceName = (TextView) view.findViewById(R.id.item_sourceName);		
		holder.pic = (ResizeImageView) view.findViewById(R.id.item_cover);
		holder.tvLike = (TextView) view.findViewById(R.id.tvLike);
		holder.tvReadLater = (TextView) view.findViewById(R.id.tvReadLater);
		holder.ivReadLater = (ImageView) view.findViewById(R.id.ivReadLater);
		holder.layoutLike = (LinearLayout) view.findViewById(R.id.layoutLike);
		holder.layoutReadLater = (LinearLayout) view.findViewById(R.id.layoutReadLater);
		holder.layoutReadCover = (LinearLayout) view.findViewById(R.id.layoutReadCover);
		holder.editDate = (TextView) view.findViewById(R.id.item_edit_date);
		holder.readBy = (TextView) view.findViewById(R.id.item_readed_cnt);
		holder.readBy.setVisibility(View.INVISIBLE);
		holder.pic.setMinWidth(picMaxWidth);
		holder.pic.setMinHeight(1);
		holder.ivLogo = (ImageView) view.findViewById(R.id.item_logo);
		
		// The row consumes every touch that reaches it directly. Taps are handled only by the
		// child views given listeners in bindView.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		view.setTag(holder);
		return view;
	}

	/**
	 * While busy, nothing is loaded and the view keeps its previous image until the next rebind.
	 * With a known height, the picture is resized to fit inside picMaxWidth by picMinHeight. If
	 * that fails, ImageLoader is tried with half the stored width and height. A zero height loads
	 * the image unscaled.
	 */
	protected void loadImage(String imgURL, String logoURL, View parents, ImageView pic, final int picWidth, final int picHeight, ImageView logo) {
		try {
			if (!isBusy) {
				LogUtil.i("ShePicasso.getInstance().load : "+imgURL);

				if(imgURL != null && imgURL.length() > 0){

					pic.setVisibility(View.VISIBLE);
					if(picHeight==0){						
						ShePicasso.getInstance().load(imgURL).placeholder(R.drawable.cover_white_bg).into(pic);
					}else{
						ShePicasso.getInstance().load(imgURL).placeholder(R.drawable.cover_white_bg).resize(picMaxWidth, picMinHeight).centerInside().into(pic, new Callback(){
							@Override
							public void onError(Exception e) {
								SystemManager.dbgLog("WebArticleWaterfallAdapter", "ShePicasso onError");
								ImageLoader.getInstance(context).DisplayImage(imgURL, R.drawable.cover_white_bg, pic, new float[]{picWidth/2, picHeight/2});
							}
							@Override
							public void onSuccess() {
							}
							
						});
					}					
					
				}else{
					pic.setVisibility(View.GONE);
				}

				SystemManager.dbgLog("", "logoURL >> "+logoURL);

				// A null or empty logo URL hides the logo; any other URL shows it with the white
				// placeholder.
				if(logoURL == null || logoURL.compareTo("") == 0){
					logo.setVisibility(View.GONE);
				}else{
					logo.setVisibility(View.VISIBLE);
					ShePicasso.getInstance().load(logoURL).placeholder(R.drawable.cover_white_bg).into(logo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Loads one picture with fit(), which scales it to the measured size of the target view.
	 */
	protected void loadImage(String imgURL, View parents, ImageView pic) {
		try {
			if (!isBusy) {
				
				LogUtil.i("ShePicasso.getInstance().load : "+imgURL);
				
				if(imgURL != null && imgURL.length() > 0){
					pic.setVisibility(View.VISIBLE);
					ShePicasso.getInstance().load(imgURL).placeholder(R.drawable.cover_white_bg).fit().into(pic);
				}else{
					pic.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Passing false also ends the initial phase for good, and notifyDataSetChanged rebinds the
	 * visible rows so their images load.
	 */
	public void setBusy(boolean busy) {
		isBusy = busy;
		if (!isBusy) {
			isInit = false;
			notifyDataSetChanged();
		}
	}

	/**
	 * The position is the cursor position at the last bind, and it changes when the view is reused
	 * for another row.
	 */
	static class ViewHolder {
		LinearLayout layoutLike;
		LinearLayout layoutReadLater;
		TextView tvReadLater;
		TextView title;
		TextView subTitle;
		ResizeImageView pic;
		TextView tvLike;
		int position;
		TextView editDate;
		TextView readBy;
		TextView sourceName;
		LinearLayout layoutReadCover;
		ImageView ivLogo;
		ImageView ivReadLater;
	}
}
