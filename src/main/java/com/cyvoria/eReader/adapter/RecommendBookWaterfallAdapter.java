/*
 * Binds rows of a recommended-book cursor into grid cells showing name, author, publish date and a
 * cover image. A tap on a cell is reported to the RecommendBookListener with that row's book id.
 * Column indexes are resolved in swapCursor, which the constructor also calls for an initial
 * cursor, before bindView reads them. setBusy(false) rebinds visible cells so skipped cover loads
 * run, and each newly reached position slides in once.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.ResizeImageView;

public class RecommendBookWaterfallAdapter extends CursorAdapter {
	private Bitmap defaultBg;
	/**
	 * Column positions set by swapCursor; getColumnIndex leaves -1 when a column is absent.
	 */
	int indexBookId;
	int indexPublishTime;
	int indexAuthorName;
	int indexBookName;
	int indexPicHeight;
	int indexPicWidth;
	int indexURL;
	int indexBgColor;
	
	protected boolean isBusy;


	/**
	 * Highest position that has already slid in; starting at -1 lets position 0 animate.
	 */
	private int last_position=-1;
	private boolean isInit = true;
	private int coverWidth;
	private Context context;
	private RecommendBookListener mListener;
	private int picMaxWidth;
	private int picMinHeight;

	public RecommendBookWaterfallAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		// The index fields must be filled before any bind, so an initial cursor goes through
		// swapCursor here.
		if (c != null) {
			swapCursor(c);
		}
		this.context = context;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// Pads fit three covers across and phones two, each minus 40dp. On a 1080-pixel phone at
		// density 3: 540 - 120 = 420 wide, so picMinHeight is 630.
		if(SystemManager.getInstance().isPad()){
			coverWidth = metrics.widthPixels / 3 - (int) (40 * metrics.density);
		}else{
			coverWidth = metrics.widthPixels / 2 - (int) (40 * metrics.density);
		}
		BitmapFactory.Options opt		= new BitmapFactory.Options();
		opt.inPreferredConfig			= Bitmap.Config.RGB_565;
		opt.inPurgeable 				= true;
		opt.inInputShareable 			= true;
		picMaxWidth		= coverWidth;
		picMinHeight	= (int) (coverWidth*1.5);
	}
	
	public void setRecommendBookListener(RecommendBookListener l){
		mListener = l;
	}
	
	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) convertView.getTag();

		String authorName 	= cursor.getString(indexAuthorName) ;
		String bookName 	= cursor.getString(indexBookName) ;
		String publishTime 	= cursor.getString(indexPublishTime) ;
		final String url	= cursor.getString(indexURL);
		final int picWidth = cursor.getInt(indexPicWidth);
		final int picHeight = cursor.getInt(indexPicHeight);
		final String bookId	= cursor.getString(indexBookId);
		
		// A new listener on each bind, so a recycled cell opens the book of the row it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					mListener.onOpenBookInfo(RecommendBookWaterfallAdapter.this, bookId);
				}
			}
		});
		
		holder.name.setText(bookName);
		holder.publishTime.setText("出刊日期："+ publishTime);
		holder.authorName.setText(authorName);
		//設定封面拒絕讀取圖片
		loadImage(url, holder.cover, picWidth, picHeight);
		holder.position = cursor.getPosition();
		int tmp = holder.position;
		// The first bind of a position slides up from two item heights below; positions 1, 4, 7
		// and so on take 500 ms, the rest 600 ms.
		if (tmp > last_position)	{
			last_position = tmp;
			int sec1 = 500;
			int sec2 = 600;
			Animation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 2f, 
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
					// Drops the slide if a later position was bound first and setBusy(false) has
					// been called.
					if ((last_position > holder.position)	&& !isInit) {
						convertView.clearAnimation();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {}
			});
			convertView.startAnimation(animation);
		} else {
			convertView.clearAnimation();
		}
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Resolves column names before super.swapCursor so a rebind caused by the swap reads the
		// new cursor's columns.
		if(newCursor!=null){
			indexBookId				= newCursor.getColumnIndex("bookId");
			indexPublishTime 		= newCursor.getColumnIndex("startTime");
			indexAuthorName 		= newCursor.getColumnIndex("bookAuthor");
			indexBookName 			= newCursor.getColumnIndex("name");
			indexPicHeight			= newCursor.getColumnIndex("picHeight");
			indexPicWidth			= newCursor.getColumnIndex("picWidth");
			indexURL				= newCursor.getColumnIndex("picURL");
			indexBgColor			= newCursor.getColumnIndex("bgColor");
		}
		return super.swapCursor(newCursor);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View convertView = LayoutInflater.from(context).inflate(R.layout.item_recommend_book, null);
		
		final ViewHolder holder = new ViewHolder();

		holder.authorName = (TextView) convertView.findViewById(R.id.item_author_name);
		holder.name 	= (TextView) convertView.findViewById(R.id.item_name);
		holder.publishTime = (TextView) convertView.findViewById(R.id.item_publish_time);
		holder.cover	= (ResizeImageView) convertView.findViewById(R.id.item_cover);
		
		// Caps the cover width at the computed column width.
		holder.cover.setMaxWidth(picMaxWidth);
		holder.cover.setMinHeight(1);

		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder {
		TextView authorName;
		TextView publishTime;
		TextView name;
		ResizeImageView cover;
		int position;
	}

	/**
	 * Resizes the cover to the row's own picWidth and picHeight, with no fallback loader. Nothing
	 * loads while busy, and any exception is printed and swallowed.
	 */
	protected void loadImage(final String url, final ImageView imageView, final int picWidth, final int picHeight) {
		try {
			if (!isBusy) {
				LogUtil.i("ShePicasso.getInstance().load : " + url);
				LogUtil.i("picWidth : " +picWidth + " | picHeight : "+ picHeight);
				ShePicasso.getInstance().load(url)
				.placeholder(R.drawable.cover_white_bg)
				.resize(picWidth, picHeight).centerInside()
				.into(imageView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clearing busy ends the initial phase and rebinds visible cells so their covers load.
	 */
	public void setBusy(boolean isBusy){
		this.isBusy = isBusy;
		if(!isBusy){
			isInit = false;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Single callback raised when a cell is tapped.
	 */
	public interface RecommendBookListener{
		void onOpenBookInfo(CursorAdapter adapter, String bookId);
	}
}
