/*
 * Binds rows of a cursor of blog articles to list items showing an excerpt, a title and a cover
 * image, with a click handler that reports the article's identifiers to a listener. Column indexes
 * are cached in swapCursor, and the constructor derives item and cover widths from the screen
 * width. Each list row holds mItemCountInOneRow items; getCount converts the cursor count to rows,
 * and bindView walks the cursor across a row's slots. Cover loading goes through Picasso with the
 * image loader as fallback, and is skipped while the adapter is busy until setBusy(false) triggers
 * a rebind.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.squareup.picasso.Callback;

import java.util.ArrayList;

public class BlogArticleAdapter extends CursorAdapter {

	private static int[] progressRef = { R.drawable.ani_kollect01,
			R.drawable.ani_kollect01, R.drawable.ani_kollect02,
			R.drawable.ani_kollect03, R.drawable.ani_kollect04,
			R.drawable.ani_kollect05, R.drawable.ani_kollect06,
			R.drawable.ani_kollect07, R.drawable.ani_kollect08,
			R.drawable.ani_kollect09, R.drawable.ani_kollect10,
			R.drawable.ani_kollect11 };

	/**
	 * The column indexes below are filled by swapCursor; getColumnIndex gives -1 for a column the
	 * cursor lacks.
	 */
	private int indexPostExcerpt;
	private int indexGuid;
	private int indexPic;
	private int indexPostTitle;
    private int indexBookId;
	private int articleId;
	private int mItemWidth;
	private int mItemHeight;

	/**
	 * Items per list row; both constructor branches set it to 1, so one list row holds one
	 * article.
	 */
	private int mItemCountInOneRow;

	private int coverWidth;
	private Bitmap defaultBg;
	private int picMaxWidth;
	private int picMinHeight;
	/**
	 * While true, loadImage skips cover requests.
	 */
	protected boolean isBusy;
	private BlogArticleListener mListener;
	
	private boolean isInit = true;
	
	private Context context;
	
	public BlogArticleAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		// The CursorAdapter constructor stores the cursor without going through this override, so
		// swapCursor is called again to cache the column indexes.
		swapCursor(c);
		this.context = context;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		int padding = (int) mContext.getResources().getDimension(
				R.dimen.recommend_article_padding_right);
		if (SystemManager.getInstance().isPad()) {
			mItemCountInOneRow = 1;
			// Example: widthPixels 1080 and padding 20 give (1080 - 2 * 20) / 1 = 1040 for the
			// item width.
			mItemWidth = (dm.widthPixels - ((mItemCountInOneRow + 1) * padding))
					/ mItemCountInOneRow;
			coverWidth = mItemWidth * 80 / 245;
		} else {
			mItemCountInOneRow = 1;
			mItemWidth = (dm.widthPixels - ((mItemCountInOneRow + 1) * padding))
					/ mItemCountInOneRow;
			// Continuing the example on a phone: 1040 * 144 / 360 = 416 pixels of cover width.
			coverWidth = mItemWidth * 144 / 360;
		}

		defaultBg = BitmapUtil.readBitmap(context, R.drawable.cover_white_bg);
		picMaxWidth = coverWidth;
		// With a cover width of 416, picMinHeight is 624.
		picMinHeight = (int) (picMaxWidth * 1.5);
	}

	public void setBlogArticleListener(BlogArticleListener listener) {
		mListener = listener;
	}
	
	@Override
	public int getCount() {
		if (getCursor() == null) {
			return 0;
		} else {
			int count = getCursor().getCount();
			// Ceiling division: 7 items at 3 per row give 2 full rows plus 1 for the remainder, so
			// 3 rows; with 1 per row the row count equals the item count.
			if (count % mItemCountInOneRow == 0) {
				count = count / mItemCountInOneRow;
			} else {
				count = (count / mItemCountInOneRow) + 1;
			}
			return count;
		}
	}
	
	/**
	 * The raw item count, unlike getCount, which returns rows.
	 */
	public int getItemCount(){
		if(getCursor() == null){
			return 0;
		}else{
			return getCursor().getCount();
		}
		
	}
	
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		final ViewHolder viewHolder = (ViewHolder) v.getTag();
		// Views without slots are left unbound.
		if(viewHolder == null || viewHolder.rootView == null || viewHolder.rootView.size() == 0){
			return;
		}
		// The cursor arrives positioned on the row, and multiplying gives the index of that row's
		// first item.
		final int currentPos = cursor.getPosition() * mItemCountInOneRow;
		
		int imgWidth = (int) mContext.getResources().getDimension(R.dimen.blog_article_item_cover_width);
		int imgHeight = (int) mContext.getResources().getDimension(R.dimen.blog_article_item_cover_height);
		
		for (int loop = 0; loop < mItemCountInOneRow; loop++) {
			// Slots past the cursor's last item fail moveToPosition and are hidden in the else
			// branch.
			if (cursor.moveToPosition(currentPos + loop)) {
				final String Id = cursor.getString(articleId); 
			    final String excerpt = cursor.getString(indexPostExcerpt);
				final String guid = cursor.getString(indexGuid);
				final String picUrl = cursor.getString(indexPic);
				final String postTitle = cursor.getString(indexPostTitle);
				final String bookid = cursor.getString(indexBookId);
				viewHolder.rootView.get(loop).getLayoutParams().width = mItemWidth;
				viewHolder.rootView.get(loop).requestLayout();
				viewHolder.rootView.get(loop).setVisibility(View.VISIBLE);

				viewHolder.name.get(loop).setText(excerpt);
				viewHolder.summary.get(loop).setText(postTitle);

				// hidden what it should be hidden
				viewHolder.ivDownloadFinishedLayout.get(loop).setVisibility(View.GONE);
				viewHolder.layoutReadLater.get(loop).setVisibility(View.GONE);
				// Hidden until loadImage makes it visible or gone; while the adapter is busy it
				// stays invisible.
				viewHolder.cover.get(loop).setVisibility(View.INVISIBLE);

				viewHolder.rootView.get(loop).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Values are captured per item; mListener is used without a null
								// check, so setBlogArticleListener must be called before any item
								// can be clicked.
								mListener.onOpenArticle(Id,guid, bookid);
							}
						});

				
				// show what it should be shown
				viewHolder.name.get(loop).setVisibility(View.VISIBLE);
				viewHolder.layoutReadCover.get(loop).setVisibility(View.GONE);
				
				// imgWidth and imgHeight only reach the fallback loader, and they arrive there
				// halved.
				loadImage(picUrl, v, viewHolder.cover.get(loop), imgWidth, imgHeight);

			} else {
				viewHolder.rootView.get(loop).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
		// A null cursor keeps the previous indexes.
		if(cursor != null){
			articleId = cursor.getColumnIndex("articleId");
			indexPostExcerpt = cursor.getColumnIndex("post_excerpt");
			indexGuid = cursor.getColumnIndex("guid");
			indexPic = cursor.getColumnIndex("pic");
			indexPostTitle = cursor.getColumnIndex("post_title");
			indexBookId = cursor.getColumnIndex("book_id");
		}
		
		return super.swapCursor(cursor);
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Each new view gets one slot, from blog_article_list_item_1, matching one item per row.
		View v = LayoutInflater.from(context).inflate(
				R.layout.blog_article_list_item, null);
		final ViewHolder viewHolder = new ViewHolder();
		setViewHolder(viewHolder, v, R.id.blog_article_list_item_1);
		v.setTag(viewHolder);

		return v;
	}

	/**
	 * Finds the slot's children inside the view with id layoutId and appends each to the holder's
	 * lists, so index i in every list belongs to slot i; bindView relies on this when it uses loop
	 * as the index.
	 */
	private void setViewHolder(ViewHolder viewHolder, View rootView, int layoutId) {
		View view = rootView.findViewById(layoutId);
		TextView textView = (TextView) view.findViewById(R.id.item_summary);
		TextView textView2 = (TextView) view.findViewById(R.id.item_name);
		ImageView imageView = (ImageView) view.findViewById(R.id.item_cover);
		TextView tvLike = (TextView) view.findViewById(R.id.tvLike);
		TextView tvReadLater = (TextView) view
				.findViewById(R.id.tvReadLater);
		ImageView ivReadLater = (ImageView) view
				.findViewById(R.id.ivReadLater);
		LinearLayout layoutLike = (LinearLayout) view
				.findViewById(R.id.layoutLike);
		RelativeLayout layoutReadLater = (RelativeLayout) view
				.findViewById(R.id.layoutReadLater);
		LinearLayout layoutReadLater2 = (LinearLayout) view
				.findViewById(R.id.ReadLaterLayout);
		LinearLayout layoutReadCover = (LinearLayout) view
				.findViewById(R.id.layoutReadCover);
		TextView textView3 = (TextView) view.findViewById(R.id.tipView);
		ImageView ivDownloadFinishedLayout = (ImageView) view
				.findViewById(R.id.ivDownloadFinishedLayout);
		viewHolder.rootView.add(view);
		viewHolder.summary.add(textView);
		viewHolder.name.add(textView2);
		viewHolder.cover.add(imageView);
		viewHolder.tvLike.add(tvLike);
		viewHolder.tvReadLater.add(tvReadLater);
		viewHolder.ivReadLater.add(ivReadLater);
		viewHolder.layoutLike.add(layoutLike);
		viewHolder.layoutReadLater.add(layoutReadLater);
		viewHolder.ReadLaterLayout.add(layoutReadLater2);
		viewHolder.layoutReadCover.add(layoutReadCover);
		viewHolder.tvTip.add(textView3);
		viewHolder.ivDownloadFinishedLayout.add(ivDownloadFinishedLayout);

	}

	/**
	 * Parallel lists with one entry per slot in a list row.
	 */
	private static class ViewHolder {
		ArrayList<View> rootView = new ArrayList<View>();
		ArrayList<ImageView> cover = new ArrayList<ImageView>();
		ArrayList<TextView> name = new ArrayList<TextView>();
		ArrayList<TextView> summary = new ArrayList<TextView>();

		ArrayList<TextView> tvLike = new ArrayList<TextView>();
		ArrayList<TextView> tvReadLater = new ArrayList<TextView>();
		ArrayList<ImageView> ivReadLater = new ArrayList<ImageView>();

		ArrayList<ImageView> ivDownloadFinishedLayout = new ArrayList<ImageView>();

		ArrayList<LinearLayout> layoutLike = new ArrayList<LinearLayout>();
		ArrayList<RelativeLayout> layoutReadLater = new ArrayList<RelativeLayout>();
		ArrayList<LinearLayout> ReadLaterLayout = new ArrayList<LinearLayout>();
		ArrayList<LinearLayout> layoutReadCover = new ArrayList<LinearLayout>();
		ArrayList<TextView> tvTip = new ArrayList<TextView>();
	}

	protected void loadImage(String coverUrl, View v, final ImageView coverImg, final int picWidth, final int picHeight) {
		try{
			// Nothing happens while busy, which leaves the cover invisible as bindView set it.
			if (!isBusy) {

				LogUtil.i("ShePicasso.getInstance().load : " + coverUrl);
				// A null or empty URL hides the cover entirely.
				if (coverUrl != null && coverUrl.length() > 0) {
			    	final String imgUrl = coverUrl;
			    	// Picasso shows the white placeholder until the image arrives.
			    	ShePicasso.getInstance().load(coverUrl).placeholder(R.drawable.cover_white_bg).into(coverImg, new Callback() {
									
						@Override
						public void onSuccess() {
						}
						
						@Override
						public void onError(Exception e) {
							// fall back to the own image loader when Picasso fails
							ImageLoader.getInstance(context).DisplayImage(imgUrl, R.drawable.cover_white_bg, coverImg,new float[]{picWidth/2,picHeight/2});
						}
					});

					// Made visible right after the request starts, so the placeholder shows during
					// loading.
					coverImg.setVisibility(View.VISIBLE);
				} else {
					coverImg.setVisibility(View.GONE);
				}
			}
		}catch(Exception e){
			// An exception while starting the load is printed, and the cover keeps whatever
			// visibility it had.
			e.printStackTrace();
		}

	}

	public void setBusy(boolean isBusy) {
		this.isBusy = isBusy;
		// Leaving the busy state rebinds the list, so covers skipped while busy now load.
		if (!isBusy) {
			isInit = false;
			notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Receives the article id, guid and book id read from the clicked item's row.
	 */
	public interface BlogArticleListener {
		public void onOpenArticle(String articleId, String guid, String bookId);
	}
}
