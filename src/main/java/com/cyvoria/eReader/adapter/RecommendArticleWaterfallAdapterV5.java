/*
 * Binds a cursor of recommended articles to a list in which each list row holds one article on
 * phones and two side by side on tablets, so list positions count rows while the cursor counts
 * articles. The constructor sizes each slot and its cover from the screen width, swapCursor caches
 * the column indices that bindView reads, and newView builds a holder with one entry per slot.
 * bindView walks the cursor from row × slots, fills text, read counts, like and download state,
 * wires click handlers to a RecommendArticListener, and hands images to loadImage. setBusy pauses
 * image loading and, once cleared, rebinds the rows so skipped images load.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.ResizeImageView;
import com.squareup.picasso.Callback;

import java.util.ArrayList;

/**
 * 推荐文章
 */
public class RecommendArticleWaterfallAdapterV5 extends CursorAdapter {
	/**
	 * Frames for the downloading indicator, picked by downloadProgress / 8 and capped at the last
	 * index; the first two entries repeat the same drawable, so progress 0 to 15 shows the same
	 * frame.
	 */
	private static int[] progressRef = new int[] { R.drawable.ani_kollect01,
			R.drawable.ani_kollect01, R.drawable.ani_kollect02,
			R.drawable.ani_kollect03, R.drawable.ani_kollect04,
			R.drawable.ani_kollect05, R.drawable.ani_kollect06,
			R.drawable.ani_kollect07, R.drawable.ani_kollect08,
			R.drawable.ani_kollect09, R.drawable.ani_kollect10,
			R.drawable.ani_kollect11 };

	/**
	 * Column indices cached by swapCursor from the current cursor; each is -1 when that column is
	 * absent, and only indexLogo is checked for that before use.
	 */
	protected int indexBookName;
	protected int indexDescripton;
	protected int indexLogo;
	protected int indexSummary;
	protected int indexURL;
	protected int indexBookId;
	protected int indexChapter;
	protected int indexPicHeight;
	protected int indexPicWidth;
	protected int indexRecommendId;
	protected int indexReadCnt;
	protected int indexIsLike;
	protected int indexIsCollect;
	protected int indexLikeCnt;
	protected int indexCollectCnt;
	protected int indexDownloadStatus;

	protected int indexDownloadProgress;
	protected int indexlastModiftedTime;
	/**
	 * Articles per row: 2 on tablets, 1 otherwise; getCount, bindView and newView all depend on
	 * it.
	 */
	private int mItemCount;
	/**
	 * Width in pixels given to each article slot, reapplied on every bind.
	 */
	private int mItemWidth;
	/**
	 * Cover width derived from the slot width; it feeds picMaxWidth and picMinHeight.
	 */
	private int coverWidth;
	private Bitmap defaultBg;
	private boolean isInit = true;

	/**
	 * While true, loadImage returns without requesting any image.
	 */
	protected boolean isBusy;

	/**
	 * Receives the open, like and collect clicks; when null, the click handlers do nothing.
	 */
	private RecommendArticListener mListener;

	/**
	 * Callbacks raised from the click handlers that bindView attaches to each slot, each passing
	 * this adapter and the ids read from that slot's cursor row.
	 */
	public interface RecommendArticListener {
		void onOpenArticleInfo(CursorAdapter adapter, String recommendId,
				String bookId);

		void onOpenArticle(CursorAdapter adapter, String recommendId,
				String bookId);

		/**
		 * 喜欢
		 * 
		 * @param adapter
		 * @param recommendId
		 * @param isLiked
		 */
		void onLikeBook(CursorAdapter adapter, String recommendId,
				boolean isLiked);

		/**
		 * 收藏
		 * 
		 * @param adapter
		 * @param recommendId
		 * @param bookId
		 * @param isCollected
		 */
		void onCollectBook(CursorAdapter adapter, String recommendId,
				String bookId, boolean isCollected);

	}

	/***
	 * 构造函数
	 * 
	 * @param context
	 * @param c
	 * @param flags
	 */
	public RecommendArticleWaterfallAdapterV5(Context context, Cursor c,
			int flags) {
		// super stores the context in mContext, which the padding lookup below reads.
		super(context, c, flags);
		this.context = context;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int paddingRight = (int) mContext
				.getResources()
				.getDimension(R.dimen.recommend_article_padding_right);

		// Slot width divides the screen width, less one padding per gap including both edges,
		// among the slots. On a 1600 px wide tablet with 20 px padding: (1600 − 20 × 3) / 2 = 770,
		// and the cover is 770 × 80 / 245 = 251 px after integer division.
		if (SystemManager.getInstance().isPad()) {
			mItemCount = 2;
			mItemWidth = (dm.widthPixels - paddingRight * (mItemCount + 1))
					/ mItemCount;
			coverWidth = mItemWidth * 80 / 245;
		} else {
			// Phone case: with a 1080 px width and 20 px padding, (1080 − 40) / 1 = 1040, and the
			// cover is 1040 × 144 / 360 = 416 px.
			mItemCount = 1;
			mItemWidth = (dm.widthPixels - paddingRight * (mItemCount + 1))
					/ mItemCount;
			coverWidth = mItemWidth * (184 - 20 * 2) / 360;
		}

		this.defaultBg = BitmapUtil.readBitmap(context,
				R.drawable.cover_white_bg);
		// Must run after coverWidth is set and before any newView, since setViewHolder reads
		// picMaxWidth.
		generatePicMaxMinWidthHeight();
	}

	/**
	 * Sets the size every cover is resized to: width equals coverWidth and height is 1.5 times it,
	 * truncated, so 251 gives 376 and 416 gives 624.
	 */
	private void generatePicMaxMinWidthHeight() {
		// 封面高度按宽度的1.5倍计算
		picMaxWidth = coverWidth;
		picMinHeight = (int) (coverWidth * 1.5);
	}

	public void setRecommendArticListener(RecommendArticListener listener) {
		mListener = listener;
	}

	/**
	 * Returns rows rather than articles, rounding up so a partial last row still counts: 5
	 * articles on a tablet give 5 / 2 + 1 = 3 rows; a null cursor gives 0.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (getCursor() == null)
			count = 0;
		else {
			count = getCursor().getCount();
			count = (count % mItemCount == 0) ? count / mItemCount : count
					/ mItemCount + 1;// 计算总行数
		}
		return count;
	}

	/**
	 * 推荐文章总数量。
	 * 
	 * @return
	 */
	public int getItemCount() {
		// Unlike getCount, this counts articles, not rows.
		return getCursor() == null ? 0 : getCursor().getCount();
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		// Views without a holder or with no slots registered are left untouched.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null || holder.rootView == null
				|| holder.rootView.size() == 0)
			return;

		// The cursor arrives positioned at the list row, so row × slots is the first article in
		// this row; row 2 on a tablet starts at article 4.
		int startPos = cursor.getPosition() * mItemCount;

		for (int i = 0; i < mItemCount; i++) {
			final int pos = startPos + i;
			// moveToPosition fails past the last article, which happens in the second slot of a
			// final odd row; that slot is then hidden in the else branch.
			if (cursor.moveToPosition(pos)) {
				// 取得各种字段的数据
				final String bookId = cursor.getString(indexBookId);
				final int chapter = cursor.getInt(indexChapter);
				String logoURL = "";
				final String bookName = cursor.getString(indexBookName);
				final String coverURL = cursor.getString(indexURL);
				if (indexLogo != -1) {
					logoURL = cursor.getString(indexLogo);
				}
				int picWidth = cursor.getInt(indexPicWidth);
				int picHeight = cursor.getInt(indexPicHeight);
				int readCnt = cursor.getInt(indexReadCnt);
				int isLike = cursor.getInt(indexIsLike);
				int likeCnt = cursor.getInt(indexLikeCnt);
				int collectCnt = cursor.getInt(indexCollectCnt);

				String description = cursor.getString(indexDescripton);
				String summary = cursor.getString(indexSummary);
				long lastModiftedTime = cursor.getLong(indexlastModiftedTime);
				final String recommendId = cursor.getString(indexRecommendId);
				// 离线下载状态
				int downloadStatus = cursor.getInt(indexDownloadStatus);
				int downloadProgress = cursor.getInt(indexDownloadProgress);

				// Width is reset on each bind because the view may be recycled from another row.
				holder.rootView.get(i).getLayoutParams().width = mItemWidth;
				holder.rootView.get(i).requestLayout();
				holder.rootView.get(i).setVisibility(View.VISIBLE);
				holder.name.get(i).setText(bookName);
				holder.description.get(i).setText(description);
				holder.summary.get(i).setText(summary);

				// Shared parts are reset to defaults first so a recycled view carries no state
				// from its previous article; cover and logo stay INVISIBLE until loadImage shows
				// them, which it skips while busy.
				holder.ivDownloadFinishedLayout.get(i).setVisibility(View.GONE);

				holder.layoutReadLater.get(i).setVisibility(View.GONE);
				holder.cover.get(i).setVisibility(View.INVISIBLE);
				holder.logo.get(i).setVisibility(View.INVISIBLE);

				// 设置root的点击事件
				android.view.View.OnClickListener rootListener = new android.view.View.OnClickListener() {
					// The handlers capture this slot's final ids, so each slot keeps its own ids
					// even though the cursor moves on to the next article.
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onOpenArticle(
									RecommendArticleWaterfallAdapterV5.this,
									recommendId, bookId);
						}
					}
				};

				android.view.View.OnClickListener articleInfoListener = new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onOpenArticleInfo(
									RecommendArticleWaterfallAdapterV5.this,
									recommendId, bookId);
						}
					}
				};

				// 设置LikeLayout的点击事件
				android.view.View.OnClickListener likeLayoutListener = new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// The handler is only attached to layoutLike, whose tag is set to the
						// current like state just before, so the listener receives the state as it
						// was before the click.
						boolean isLiked = ((Boolean) v.getTag()).booleanValue();
						if (mListener != null) {
							mListener.onLikeBook(
									RecommendArticleWaterfallAdapterV5.this,
									recommendId, isLiked);
						}
					}
				};

				// 设置收藏的点击事件
				android.view.View.OnClickListener readLaterLayoutListener = new android.view.View.OnClickListener() {
					public void onClick(View v) {
						if (mListener != null) {
							// Always reports isCollected as false, regardless of the row's collect
							// state.
							mListener.onCollectBook(
									RecommendArticleWaterfallAdapterV5.this,
									recommendId, bookId, false);
						}
					}
				};
				// 设置各种点击事件
				holder.rootView.get(i).setOnClickListener(rootListener);
				// Name and logo open the article info; the slot, cover, summary and description
				// open the article itself.
				holder.name.get(i).setOnClickListener(articleInfoListener);
				holder.logo.get(i).setOnClickListener(articleInfoListener);
				holder.cover.get(i).setOnClickListener(rootListener);
				holder.summary.get(i).setOnClickListener(rootListener);
				holder.description.get(i).setOnClickListener(rootListener);
				holder.ReadLaterLayout.get(i).setOnClickListener(
						readLaterLayoutListener);

				/*************** ebook取消文章修改日 ***************/
				holder.editDate.get(i).setVisibility(View.INVISIBLE);

				/*************** 阅读次数 ***************/
				String readByStr = "";
				// Counts above 9999 are shown in units of ten thousand with one decimal: 12345
				// gives round(1.2345 × 10) / 10 = 1.2, and 99960 rounds up to 10.0.
				if (readCnt > 9999) {// 超过9999的处理
					float realRead = Math.round((float) readCnt / 10000 * 10) / 10f;
					readByStr = realRead + "萬";
				} else {
					readByStr = readCnt + "";
				}
				holder.readBy.get(i).setText(
						context.getString(R.string.read_by_cnt, readByStr));
				holder.name.get(i).setVisibility(View.VISIBLE);

				holder.layoutReadCover.get(i).setVisibility(View.GONE);
				// Null, empty or blank descriptions hide the view so it takes no space.
				if (description == null || description.length() < 1
						|| "".equals(description.trim()))
					holder.description.get(i).setVisibility(View.GONE);
				else
					holder.description.get(i).setVisibility(View.VISIBLE);

				// 是否已点赞
				boolean tempIsLike = isLike > 0 ? true : false;
				// Download state picks the read-later icon, text, selection, click handler and
				// tip; 1 and 2 both count as downloading.
				if (downloadStatus == 2 || downloadStatus == 1) {
					// 处于下载中的状态
					int finalPercentageFlag = downloadProgress / 8;
					if (finalPercentageFlag > progressRef.length - 1) {
						finalPercentageFlag = progressRef.length - 1;
					}
					int val = progressRef[finalPercentageFlag];
					holder.ivReadLater.get(i).setImageResource(val);
					holder.tvReadLater.get(i).setText(R.string.downloading);
					holder.ivReadLater.get(i).setActivated(false);
					holder.layoutReadLater.get(i).setSelected(false);
					// While downloading or waiting, layoutReadLater gets no click handler, so taps
					// on it do nothing until the state changes.
					holder.layoutReadLater.get(i).setOnClickListener(null);
					holder.ReadLaterLayout.get(i).setVisibility(View.VISIBLE);
					holder.layoutReadLater.get(i).setVisibility(View.VISIBLE);
					holder.tvTip.get(i).setText(
							R.string.article_collect_state_downloading);// 状态显示为下载中
				} else if (downloadStatus == 4) {
					// 等待离线下载
					holder.ivReadLater.get(i).setImageResource(
							R.drawable.icon_unkollect);
					holder.tvReadLater.get(i).setText(R.string.downloading);
					// Unlike the downloading branch, the icon is marked activated here.
					holder.ivReadLater.get(i).setActivated(true);
					holder.layoutReadLater.get(i).setSelected(false);
					holder.layoutReadLater.get(i).setOnClickListener(null);
					holder.ReadLaterLayout.get(i).setVisibility(View.VISIBLE);
					holder.layoutReadLater.get(i).setVisibility(View.VISIBLE);
					holder.tvTip.get(i).setText(
							R.string.article_collect_state_waiting);// 状态显示为等待下载
				} else if (downloadStatus == 7) {
					// 已下载
					holder.ivReadLater.get(i).setImageResource(
							R.drawable.icon_kollect);
					holder.tvReadLater.get(i).setText(collectCnt + "");
					holder.ivReadLater.get(i).setActivated(false);
					holder.layoutReadLater.get(i).setSelected(true);
					// The tag records the collected state for this slot: the downloaded branch
					// sets it true, the paused and default branches false.
					holder.layoutReadLater.get(i).setTag(true);

					holder.layoutReadLater.get(i).setOnClickListener(
							readLaterLayoutListener);// 一直监听
					// The downloaded badge appears only for a logged-in user who is not a trial
					// user; otherwise it stays GONE from the reset above.
					if (PersonalLogic.getInstance().isLogin()
							&& !PersonalLogic.getInstance().isTrialUser()) {
						holder.ivDownloadFinishedLayout.get(i).setVisibility(
								View.VISIBLE);// 设置已下载标志
					}

					// In the downloaded state both read-later layouts are hidden, leaving the
					// badge and tip.
					holder.ReadLaterLayout.get(i).setVisibility(View.GONE);
					holder.layoutReadLater.get(i).setVisibility(View.GONE);
					holder.tvTip.get(i).setText(
							R.string.article_collect_state_downloaded);// 状态显示为已下载
				} else if (downloadStatus == 5) {
					// 下载暂停
					holder.ivReadLater.get(i).setImageResource(
							R.drawable.icon_unkollect);
					holder.ReadLaterLayout.get(i).setVisibility(View.VISIBLE);
					holder.layoutReadLater.get(i).setVisibility(View.VISIBLE);
					holder.tvReadLater.get(i).setText(collectCnt + "");
					holder.ivReadLater.get(i).setActivated(false);
					holder.layoutReadLater.get(i).setSelected(false);
					holder.layoutReadLater.get(i).setTag(false);
					holder.layoutReadLater.get(i).setOnClickListener(
							readLaterLayoutListener);

					// Paused downloads reuse the waiting tip text.
					holder.tvTip.get(i).setText(
							R.string.article_collect_state_waiting);// 状态显示为下载暂停
				} else {
					// 默认的的状态
					holder.ivReadLater.get(i).setImageResource(
							R.drawable.icon_unkollect);
					holder.tvReadLater.get(i).setText(collectCnt + "");
					holder.ivReadLater.get(i).setActivated(false);
					holder.layoutReadLater.get(i).setSelected(false);
					holder.layoutReadLater.get(i).setTag(false);
					holder.layoutReadLater.get(i).setOnClickListener(
							readLaterLayoutListener);

					holder.ReadLaterLayout.get(i).setVisibility(View.VISIBLE);
					// By default the outer read-later layout stays visible while the inner one is
					// hidden.
					holder.layoutReadLater.get(i).setVisibility(View.GONE);

					holder.tvTip.get(i).setText(
							R.string.article_collect_state_default);// 状态显示为默认未下载
				}

				holder.tvLike.get(i).setText(likeCnt + "");
				// Selection drives the liked look; the tag is what the like handler reads on
				// click.
				holder.layoutLike.get(i).setSelected(tempIsLike);
				holder.layoutLike.get(i).setTag(tempIsLike);
				holder.layoutLike.get(i).setOnClickListener(likeLayoutListener);

				// 绑定图片
				loadImage(coverURL, logoURL, view, holder.cover.get(i),
						holder.logo.get(i), picWidth, picHeight);
			} else {
				// Empty slot at the end of an odd row.
				holder.rootView.get(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set in the constructor; loadImage's error fallback passes it to ImageLoader.
	 */
	private Context context;

	/**
	 * Caches column indices whenever a non-null cursor is swapped in, before handing it to the
	 * base class; on null the previous indices are kept. getColumnIndex gives -1 for a missing
	 * column.
	 */
	@Override
	public Cursor swapCursor(Cursor c) {
		if (c != null) {
			indexBookName = c.getColumnIndex("name");
			indexDescripton = c.getColumnIndex("description");
			indexLogo = c.getColumnIndex("logo");
			indexSummary = c.getColumnIndex("title");
			indexURL = c.getColumnIndex("picURL");
			indexBookId = c.getColumnIndex("bookId");
			indexChapter = c.getColumnIndex("chapter");
			indexPicHeight = c.getColumnIndex("picHeight");
			indexPicWidth = c.getColumnIndex("picWidth");
			indexRecommendId = c.getColumnIndex("recommendId");
			indexReadCnt = c.getColumnIndex("readCount");
			indexIsLike = c.getColumnIndex("isLike");
			indexIsCollect = c.getColumnIndex("isCollected");
			indexLikeCnt = c.getColumnIndex("likeCount");
			indexCollectCnt = c.getColumnIndex("collectCount");
			indexDownloadStatus = c.getColumnIndex("downloadState");
			indexDownloadProgress = c.getColumnIndex("downloadProgress");
			indexlastModiftedTime = c.getColumnIndex("startTime");
		}
		return super.swapCursor(c);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.recommend_article_list_item_v5, null);

		// The inflated row holds two slot containers; the first is always registered and the
		// second only on tablets, so the holder's lists have mItemCount entries and bindView's
		// slot index lines up.
		ViewHolder holder = new ViewHolder();
		setViewHolder(holder, view, R.id.recommend_article_list_item_v5_1);
		if (SystemManager.getInstance().isPad()) {
			setViewHolder(holder, view, R.id.recommend_article_list_item_v5_2);
		}
		view.setTag(holder);
		return view;
	}

	/**
	 * Holds one entry per slot in each list, all added in the same order by setViewHolder, so
	 * index i refers to the same slot across every list.
	 */
	private static class ViewHolder {
		public ArrayList<View> rootView = new ArrayList<View>();
		public ArrayList<ResizeImageView> cover = new ArrayList<ResizeImageView>();
		public ArrayList<ImageView> logo = new ArrayList<ImageView>();
		public ArrayList<TextView> name = new ArrayList<TextView>();
		public ArrayList<TextView> summary = new ArrayList<TextView>();
		public ArrayList<TextView> description = new ArrayList<TextView>();
		public ArrayList<TextView> editDate = new ArrayList<TextView>();
		public ArrayList<TextView> readBy = new ArrayList<TextView>();

		public ArrayList<TextView> tvLike = new ArrayList<TextView>();
		public ArrayList<TextView> tvReadLater = new ArrayList<TextView>();

		public ArrayList<ImageView> ivReadLater = new ArrayList<ImageView>();
		public ArrayList<ImageView> ivDownloadFinishedLayout = new ArrayList<ImageView>();

		public ArrayList<LinearLayout> layoutLike = new ArrayList<LinearLayout>();
		public ArrayList<RelativeLayout> layoutReadLater = new ArrayList<RelativeLayout>();

		public ArrayList<LinearLayout> ReadLaterLayout = new ArrayList<LinearLayout>();
		public ArrayList<LinearLayout> layoutReadCover = new ArrayList<LinearLayout>();
		public ArrayList<TextView> tvTip = new ArrayList<TextView>();

	}

	/**
	 * Finds the views of one slot inside the given container and appends each to its holder list;
	 * every list must get exactly one entry per call or slot indexes drift apart.
	 */
	private void setViewHolder(ViewHolder holder, View view, int resId) {
		View rootView = view.findViewById(resId);
		TextView summary = (TextView) rootView.findViewById(R.id.item_summary);
		TextView description = (TextView) rootView
				.findViewById(R.id.item_description);
		TextView name = (TextView) rootView.findViewById(R.id.item_name);
		ResizeImageView cover = (ResizeImageView) rootView
				.findViewById(R.id.item_cover);
		ImageView logo = (ImageView) rootView.findViewById(R.id.item_logo);

		TextView tvLike = (TextView) rootView.findViewById(R.id.tvLike);
		TextView tvReadLater = (TextView) rootView
				.findViewById(R.id.tvReadLater);
		ImageView ivReadLater = (ImageView) rootView
				.findViewById(R.id.ivReadLater);
		LinearLayout layoutLike = (LinearLayout) rootView
				.findViewById(R.id.layoutLike);

		RelativeLayout layoutReadLater = (RelativeLayout) rootView
				.findViewById(R.id.layoutReadLater);
		LinearLayout ReadLaterLayout = (LinearLayout) rootView
				.findViewById(R.id.ReadLaterLayout);

		LinearLayout layoutReadCover = (LinearLayout) rootView
				.findViewById(R.id.layoutReadCover);
		TextView tipView = (TextView) rootView.findViewById(R.id.tipView);
		ImageView ivDownloadFinishedLayout = (ImageView) rootView
				.findViewById(R.id.ivDownloadFinishedLayout);

		TextView editDate = (TextView) rootView
				.findViewById(R.id.item_edit_date);
		TextView readBy = (TextView) rootView
				.findViewById(R.id.item_readed_cnt);
		// Read count is hidden from creation; bindView sets its text but does not change its
		// visibility.
		readBy.setVisibility(View.INVISIBLE);

		// Minimum width uses picMaxWidth, so this relies on the constructor having computed it.
		cover.setMinWidth(picMaxWidth);
		cover.setMinHeight(1);

		holder.rootView.add(rootView);
		holder.summary.add(summary);
		holder.description.add(description);
		holder.name.add(name);
		holder.cover.add(cover);
		holder.logo.add(logo);

		holder.tvLike.add(tvLike);
		holder.tvReadLater.add(tvReadLater);
		holder.ivReadLater.add(ivReadLater);
		holder.layoutLike.add(layoutLike);
		holder.layoutReadLater.add(layoutReadLater);
		holder.ReadLaterLayout.add(ReadLaterLayout);
		holder.layoutReadCover.add(layoutReadCover);
		holder.tvTip.add(tipView);

		holder.ivDownloadFinishedLayout.add(ivDownloadFinishedLayout);
		holder.editDate.add(editDate);
		holder.readBy.add(readBy);
	}

	/**
	 * Target size for every cover request, set once by generatePicMaxMinWidthHeight.
	 */
	private int picMaxWidth;
	private int picMinHeight;

	/**
	 * 加载图片
	 */
	protected void loadImage(final String coverURL, final String logoURL,
			final View vg, final ImageView cover, final ImageView logo,
			final int picWidth, final int picHeight) {
		// While busy, returns before touching the views, so cover and logo keep the INVISIBLE
		// state from bindView until setBusy(false) rebinds. Exceptions are printed and swallowed.
		try {

			// 忙的时候不加载
			if (this.isBusy)
				return;

			LogUtil.i("ShePicasso.getInstance().load : " + coverURL);

			// A null or empty cover URL hides the cover; otherwise it is requested at picMaxWidth
			// × picMinHeight with the white cover as placeholder and made visible right away.
			if (coverURL != null && coverURL.length() > 0) {
				// 如果coverURL不为null，就准备加载
				ShePicasso.getInstance().load(coverURL)
						.placeholder(R.drawable.cover_white_bg)
						.resize(picMaxWidth, picMinHeight)
						.into(cover, new Callback() {
							// 加载成功
							@Override
							public void onSuccess() {
							}

							// 加载失败
							@Override
							public void onError(Exception e) {
								SystemManager.dbgLog(
										"RecommendArticleWaterfallAdapter",
										"ShePicasso onError");
								// On failure, retries through ImageLoader with half the reported
								// picture width and height, so 400 × 600 becomes 200 and 300,
								// halved with integer division before widening to float.
								ImageLoader.getInstance(context).DisplayImage(
										coverURL, R.drawable.cover_white_bg,
										cover,
										new float[] { picWidth / 2,
												picHeight / 2 });
							}
						});
				cover.setVisibility(View.VISIBLE);
			} else {
				// 如果coverURL为null，就隐藏
				cover.setVisibility(View.GONE);
			}

			SystemManager.dbgLog("", "logoURL >> " + logoURL);
			// A null or empty logo URL hides the logo; a missing logo column leaves logoURL empty,
			// which lands here.
			if (logoURL == null || logoURL.compareTo("") == 0) {
				logo.setVisibility(View.GONE);
			} else {
				ShePicasso.getInstance().load(logoURL)
						.placeholder(R.drawable.cover_white_bg).into(logo);
				logo.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the busy flag rebinds the rows via notifyDataSetChanged so images skipped while
	 * busy get loaded; setting it does not rebind.
	 */
	public void setBusy(boolean b) {

		this.isBusy = b;
		if (!isBusy) {
			isInit = false;
			this.notifyDataSetChanged();
		}
	}

}
