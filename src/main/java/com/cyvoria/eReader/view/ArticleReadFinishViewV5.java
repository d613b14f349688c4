/*
 * Builds the screen shown when a reader reaches the end of an article. It inflates a layout, looks
 * up the current user's book by id, loads the large cover on a worker thread and posts it back
 * through a main-looper Handler, and sets the follow icon from a subscription cursor. The shelf
 * type then picks one of three panels: 22, 23, or any other value. User actions go out through an
 * ArticleReadFinishListenerV5 set after construction, and setOnTouch adds a gesture handler that
 * turns horizontal swipes into next-chapter clicks and taps into left, middle or right zones. The
 * next-chapter and download handlers call the listener with no null check, so it must be set
 * before those buttons can be pressed.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.adapter.ArticleFinishRecommandAdapterV5;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BannerArticleRelatedInfo;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.viewer.view.ArticleFinishRecommandListViewV5;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Implements BookDownloadStateListener so that a hosting NewPurePdfActivity can hide the download
 * button once the book has downloaded.
 */
public class ArticleReadFinishViewV5 extends FrameLayout implements
		NewPurePdfActivity.BookDownloadStateListener {
	/**
	 * Status values stored by setMessageStatus; THEME is the value reported when the order button
	 * is clicked.
	 */
	public enum ArticleReadFinishStatusV5 {
		DOWNLOAD, READ, UNLOGIN, UNRENT, THEME, NONE
	}

	/**
	 * Starts at DOWNLOAD, which setMessageStatus stores without touching the UI.
	 */
	protected ArticleReadFinishStatusV5 mStatus = ArticleReadFinishStatusV5.DOWNLOAD;
	private Activity mActivity;
	protected ArticleReadFinishListenerV5 mListener;
	protected ArticleFinishRecommandAdapterV5 adapter;
	protected LinearLayout rootLayout;
	protected ListView mRecommandList;
	protected ArticleShareListener mShareListener;
	private TextView mArticleSource;
	private TextView mBookName;
	protected TextView mArticleDesc;
	protected Button mPackageName;
	private ResizeImageView mImageView; // image
	private ImageView mSubscrption;
	/**
	 * Flipped locally on each follow click and shown only through the icon; any persisted change
	 * is left to the listener's onTrack.
	 */
	private boolean mIsSubsrciption;
	private Handler mHandler;
	private BookInfo mBookInfo;
	protected TextView mRecommandText;
	protected boolean isCloseOnTouch;
	/**
	 * Chooses the panel in init and gates both the cover click (only 2) and swipe navigation (only
	 * 23); the two-argument constructor leaves it 0, which gives the default panel.
	 */
	private int mBookLogShelfType;
	private LinearLayout mRelatedArticleLayout;
	private LinearLayout mRelateInfoLayout;
	private LinearLayout mBookChapterInfoLayout;
	private BannerArticleRelatedInfo mBannerArticleRelatedInfo;
	private TextView mDescriptionTextView;
	private Button mOrderUrlButton;
	private Button mGoNextChapterButton;
	private Button mDownloadThisBookButton;
	private TextView mNextChapterTextView;
	private Button mBackButton;
	/**
	 * Sets which swipe advances: true means a leftward swipe (negative x delta), false a rightward
	 * one.
	 */
	private boolean isRightDirection;
	private String mNextChapterTitle;
	/**
	 * Only the five-argument constructor sets this true, so views built with the two-argument
	 * constructor never react to swipes.
	 */
	private boolean enableSwipeNextChapter;

	public interface ArticleReadFinishListenerV5 {
		void onClickButton(View view, ArticleReadFinishStatusV5 status);

		void onClickList(String pos, String key);

		void onClickPackage(String type);

		void onTouch(View view, String pos);

		void onTrack(String keywords);

		void onClickGoNextChapter();

		void onClickDownloadThisBook();
	}

	public interface ArticleShareListener {
		void onShare();
	}

	/**
	 * The fields are assigned before init because init reads the shelf type, banner info and
	 * next-chapter title.
	 */
	public ArticleReadFinishViewV5(Activity activity, final String bookId,
			int bookLogShelfType,
			BannerArticleRelatedInfo bannerArticleRelatedInfo,
			String nextChapterTitle, boolean isRightDirection) {
		super(activity);
		mBookLogShelfType = bookLogShelfType;
		mBannerArticleRelatedInfo = bannerArticleRelatedInfo;
		this.isRightDirection = isRightDirection;
		mNextChapterTitle = nextChapterTitle;
		enableSwipeNextChapter = true;
		init(activity, bookId);

		if (activity instanceof NewPurePdfActivity) {
			((NewPurePdfActivity) activity).setBookDownloadStateListener(this);
		}

	}

	/**
	 * Reached through the registration in the five-argument constructor, which ends the
	 * "downloading" state that the download click handler set.
	 */
	@Override
	public void onBookDownloadFinish() {
		mDownloadThisBookButton.setVisibility(View.GONE);
	}
	
	/**
	 * Leaves banner info, next-chapter title, shelf type (0) and swipe flag at their defaults.
	 */
	public ArticleReadFinishViewV5(Activity activity, final String bookId) {
		super(activity);
		init(activity, bookId);
	}

	private void init(final Activity activity, final String bookId) {
		mActivity = activity;
		// Needed because the cover is decoded on a worker thread, and only the main thread may set
		// it on the ImageView.
		mHandler = new Handler(Looper.getMainLooper());
		LayoutInflater.from(mActivity).inflate(
				R.layout.viewer_article_read_finish_v5, this, true);
		mArticleSource = (TextView) findViewById(R.id.tv_article_source);
		mBookName = (TextView) findViewById(R.id.tv_booklist_item_book_name);
		mArticleDesc = (TextView) findViewById(R.id.tv_article_desc);
		mPackageName = (Button) findViewById(R.id.tv_package_name);
		rootLayout = (LinearLayout) findViewById(R.id.article_finish_layout);
		mImageView = (ResizeImageView) findViewById(R.id.iv_booklist_item_cover);
		mSubscrption = (ImageView) findViewById(R.id.iv_booklist_item_subscrption);
		mRecommandText = (TextView) findViewById(R.id.article_recommand_text);
		mBackButton = (Button) findViewById(R.id.back_btn);
		mRelatedArticleLayout = (LinearLayout) findViewById(R.id.layout_related_article);
		mRelateInfoLayout = (LinearLayout) findViewById(R.id.layout_related_info);
		mDescriptionTextView = (TextView) findViewById(R.id.description);
		mBookChapterInfoLayout = (LinearLayout) findViewById(R.id.layout_book_chapter_info);
		mNextChapterTextView = (TextView) findViewById(R.id.next_chapter_name);
		mOrderUrlButton = (Button) findViewById(R.id.button_order_url);
		mGoNextChapterButton = (Button) findViewById(R.id.button_go_next_chapter);
		mDownloadThisBookButton = (Button) findViewById(R.id.button_download_book);
		// May return null; then the title, cover and click setup is skipped, the ISBN query runs
		// with "", and on shelf type 23 the download button stays hidden.
		mBookInfo = BookLogic.getInstance()
				.getBookInfo(SystemManager.getInstance().getCurrentUser(),
						bookId);
		if (mBookInfo != null) {
			String name = mBookInfo.getBook_name();
			// For shelf type 23 with a non-empty name, the book name fills both fields; in every
			// other case a generic source string is shown and the name is cleared.
			if (mBookLogShelfType == 23 && name != null && !"".equals(name)) {
				mArticleSource.setText(name);
				mBookName.setText(name);
			}else{
				mArticleSource.setText(getResources().getString(R.string.recommend_article_source));
				mBookName.setText("");
			}
			
			mPackageName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			// Network I/O must stay off the main thread, so the fetch runs here and only the
			// result is posted back.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = getBitmapFromURL(mBookInfo
							.getBook_cover_large());
					// A failed download or decode leaves the layout's default image in place.
					if (bitmap == null)
						return;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mImageView.setImageBitmap(bitmap);
						}
					});
				}
			}).start();
		}
		if (PersonalLogic.getInstance().isTrialUser()) {// 试用用户不显示收藏按钮
			mSubscrption.setVisibility(View.GONE);
		} else {
			mSubscrption.setVisibility(View.VISIBLE);
			String isbn = "";
			if (mBookInfo != null) {
				isbn = mBookInfo.getBook_ISBN();
			}
			// Any row counts as subscribed; the cursor is closed at once so it is not held for the
			// view's lifetime.
			Cursor cursor = BookLogic.getInstance().getSubscriptionDetailByISBN(
					SystemManager.getInstance().getCurrentUser(), isbn);
			boolean isSub = false;
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					isSub = true;
				}
				cursor.close();
				cursor = null;
			}
			mIsSubsrciption = isSub;
			mSubscrption.setImageResource(mIsSubsrciption ? R.drawable.icon_follow
					: R.drawable.icon_unfollow);
		}

		// Runs after the visibility set above, so a fiction-only user loses the button even when
		// not a trial user.
		if (PersonalLogic.getInstance().isFictionOnlyUser()) { // 小说用户不显示收藏按钮
			mSubscrption.setVisibility(View.GONE);
		}

		// Without a listener the click is ignored and the icon does not change.
		mSubscrption.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onTrack(bookId);
					mIsSubsrciption = !mIsSubsrciption;
					mSubscrption
							.setImageResource(mIsSubsrciption ? R.drawable.icon_follow
									: R.drawable.icon_unfollow);
				}
			}
		});

		mRecommandList = (ListView) findViewById(R.id.article_list);
		mRecommandList.setFooterDividersEnabled(false);
		// Starts with no items; setList later supplies them, and row clicks are forwarded to the
		// listener's onClickList.
		adapter = new ArticleFinishRecommandAdapterV5(mActivity, null,
				new ArticleFinishRecommandListViewV5.RecommandListViewListener() {
					@Override
					public void clickList(String pos, String key) {
						if (mListener != null) {
							mListener.onClickList(pos, key);
						}
					}
				});
		mRecommandList.setAdapter(adapter);
		// With the initial DOWNLOAD status this only stores the value.
		setMessageStatus(mStatus);

		// This is read in every constructor, so the two-argument constructor, which leaves
		// mBannerArticleRelatedInfo unset, gets a null order URL here.
		final String orderUrl = mBannerArticleRelatedInfo != null ? mBannerArticleRelatedInfo.getOrderUrl() : null;
		mBackButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
		});
		// Reports THEME first, then opens ExchangeOTPActivity with the order URL under
		// "bookStoreAddress"; from the two-argument constructor that extra is null.
		mOrderUrlButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickButton(ArticleReadFinishViewV5.this,
							ArticleReadFinishStatusV5.THEME);
				}
				Intent intent = new Intent(getContext(),
						ExchangeOTPActivity.class);
				intent.putExtra("bookStoreAddress", orderUrl);
				getContext().startActivity(intent);
			}
		});

		mGoNextChapterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline taps return without any feedback from this view.
				if (!SystemManager.checkNetWorkState(activity)) {
					return;
				}
				mListener.onClickGoNextChapter();
			}
		});

		mDownloadThisBookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SystemManager.checkNetWorkState(activity)) {
					return;
				}

				// Disabling the button and setting the downloading text before notifying the
				// listener stops a second tap from requesting the download again; nothing here
				// re-enables it, and onBookDownloadFinish hides it.
				mDownloadThisBookButton.setEnabled(false);
				mDownloadThisBookButton.setText(getContext().getString(
						R.string.book_chapter_state_downloading));
				mListener.onClickDownloadThisBook();
			}
		});

		mImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only shelf type 2 reacts: the current activity is finished and the book's info
				// page is opened as a recommended book.
				if (mBookLogShelfType != 2) {
					return;
				}

				mActivity.finish();
				BookShelfLogic.getInstance()
						.openBookInfo(
								bookId,
								mActivity,
								BookLogic.BookSelfType.Recommend_Book,
								"",
								"",
								HBApplication.getInstance().getString(
										R.string.category_recommend));
			}
		});

		// Shelf type 22 reads the theme description and button name from the banner info, so that
		// info must be supplied for this type.
		if (mBookLogShelfType == 22) {
			mRelateInfoLayout.setVisibility(View.VISIBLE);
			mRelatedArticleLayout.setVisibility(View.GONE);
			mBookChapterInfoLayout.setVisibility(View.GONE);

			mArticleDesc.setVisibility(View.VISIBLE);
			mPackageName.setVisibility(View.VISIBLE);

			mDescriptionTextView.setText(mBannerArticleRelatedInfo
					.getThemeDescription());
			mOrderUrlButton
					.setText(mBannerArticleRelatedInfo.getButtonName());
		} else if (mBookLogShelfType == 23) {
			mArticleDesc.setVisibility(View.GONE);
			mPackageName.setVisibility(View.GONE);
			mBookChapterInfoLayout.setVisibility(View.VISIBLE);

			mRelatedArticleLayout.setVisibility(View.GONE);
			mRelateInfoLayout.setVisibility(View.GONE);

			mNextChapterTextView.setText(mNextChapterTitle);
			// checkDownloadState reads mBookInfo directly, so it is only called when the book lookup
			// above returned a result; otherwise the download button is hidden.
			SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE downloadState = mBookInfo != null ? checkDownloadState(mBookInfo) : null;
			// Only NONE shows an enabled download button; DOWNLOADED, DOWNLOADING and a missing
			// book all hide it.
			if (downloadState == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE) {
				mDownloadThisBookButton.setText(getContext().getString(
						R.string.book_chapter_action_download_book));
				mDownloadThisBookButton.setVisibility(View.VISIBLE);
				mDownloadThisBookButton.setEnabled(true);
			} else {
				mDownloadThisBookButton.setVisibility(View.GONE);
			}
		} else {
			mArticleDesc.setVisibility(View.VISIBLE);
			mPackageName.setVisibility(View.VISIBLE);

			mRelatedArticleLayout.setVisibility(View.VISIBLE);
			mRelateInfoLayout.setVisibility(View.GONE);
			mBookChapterInfoLayout.setVisibility(View.GONE);
		}
	}
	
	public void setFinishBtn(boolean bFinish) {
	}

	/**
	 * Trims the caller's list in place to at most 4 items (5 on a pad), removing from the end; for
	 * example, 7 items on a phone lose indexes 6, 5 and 4. An empty list hides the heading, which
	 * a later non-empty list does not show again; a null list is ignored.
	 */
	public void setList(List<ServerChapter> articles) {
		
		if (articles != null) {
			int startIndex = 4; // 默认最大个数
			if (SystemManager.getInstance().isPad()) {
				startIndex = 5;
			}
			
			for(int i = articles.size() - 1; i >= startIndex; i--) {
				articles.remove(i);
			}

			if (articles.size() == 0) {
				mRecommandText.setVisibility(View.GONE);
			}
			if (adapter != null && articles != null) {
				adapter.remakeList(articles);
			}
		}
	}

	public void setArticleReadFinishListener(
			ArticleReadFinishListenerV5 listener) {
		mListener = listener;
	}

	public void setArticleShareListener(ArticleShareListener listener) {
		mShareListener = listener;
	}

	/**
	 * The one-element arrays give the anonymous listener mutable state that lasts across the
	 * events of a gesture, since captured locals must be final.
	 */
	public void setOnTouch() { // 注册事件
		final int touchSlop = ViewConfiguration.get(getContext())
				.getScaledTouchSlop();
		final float[] oldTouchValue = new float[1];
		final float[] oldTouchValue1 = new float[1];
		final boolean[] isDrag = new boolean[1];
		final boolean[] hasSwiped = new boolean[1];
		OnTouchListener listener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Returning true on DOWN is what makes the view receive the MOVE and UP events
				// that follow.
				case MotionEvent.ACTION_DOWN:
					oldTouchValue[0] = event.getX();
					oldTouchValue1[0] = event.getY();
					isDrag[0] = false;
					hasSwiped[0] = false;
					return true;
				case MotionEvent.ACTION_MOVE:
					float temp = event.getX() - (oldTouchValue[0]);
					float temp1 = event.getY() - (oldTouchValue1[0]);
					// Vertical movement wins when it is larger and past the slop: with dx 5, dy 30
					// and slop 16, the gesture is marked as a drag and not consumed, so scrolling
					// can proceed.
					if (Math.abs(temp1) > Math.abs(temp)
							&& Math.abs(temp1) > touchSlop) {
						isDrag[0] = true;
						return false;
					} else if (Math.abs(temp) > touchSlop) {
						isDrag[0] = true;
						if (enableSwipeNextChapter
								&& mBookLogShelfType == 23) {

							if (isRightDirection) {
								if (temp < 0) {
									if (mGoNextChapterButton != null && !hasSwiped[0]) {
										hasSwiped[0] = true;
										// performClick reuses the button's own handler, so the
										// network check and listener call apply to swipes too; it
										// fires at most once per gesture.
										mGoNextChapterButton.performClick();
									}
									return true;
								} else {
									return false;
								}
							} else {
								if (temp > 0) {
									if (mGoNextChapterButton != null && !hasSwiped[0]) {
										hasSwiped[0] = true;
										mGoNextChapterButton.performClick();
									}
									return true;
								} else {
									return false;
								}
							}
						} else {
							return false;
						}
					} else {
						// Small movements within the slop are consumed so that a slightly shaky
						// tap still counts as a tap on UP.
						return true;
					}
				case MotionEvent.ACTION_UP:
					// A gesture that passed the slop is never reported as a tap.
					if (isDrag[0] == true) {
						return false;
					}
					float x = event.getX();
					String direction = "right";
					float w = v.getWidth();
					// Splits the width into thirds: on a 900-pixel view, x below 300 is "left",
					// above 600 "right", and the rest "middle".
					if (x < w / 3) {
						direction = "left";
					} else if (x > w * 2 / 3) {
						direction = "right";
					} else {
						direction = "middle";
					}
					if (mListener != null) {
						mListener.onTouch(ArticleReadFinishViewV5.this,
								direction);
					}
					return true;
				case MotionEvent.ACTION_CANCEL:
					return false;
				}
				return false;
			}
		};
		setOnTouchListener(listener);
	}

	/**
	 * Colors the inflated inner layout instead of this frame, so it must only be called after init
	 * has set rootLayout.
	 */
	@Override
	public void setBackgroundColor(int color) {
		rootLayout.setBackgroundColor(color);
	}

	/**
	 * Stores the status; none of the current branches change the UI.
	 */
	public void setMessageStatus(ArticleReadFinishStatusV5 status) {
		mStatus = status;
		if (ArticleReadFinishStatusV5.DOWNLOAD == mStatus
				|| ArticleReadFinishStatusV5.UNLOGIN == mStatus) {
			return;
		} else if (ArticleReadFinishStatusV5.UNRENT == mStatus) {

		}
	}

	/**
	 * Blocks on the network, so it is only called from the worker thread in init; an IOException
	 * (including a malformed URL) or an image that cannot be decoded gives null.
	 */
	private static Bitmap getBitmapFromURL(String imageUrl) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			URL url = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
		
		} catch (IOException e) {

		}
		// Runs after both success and an exception, so the stream is closed either way.
		FileUtil.safeClose(is);
		return bitmap;
	}
	
	/**
	 * Completed maps to DOWNLOADED; waiting with a non-zero download type, downloading, or
	 * extracting map to DOWNLOADING; all else, including waiting with type 0, maps to NONE.
	 */
	private SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE checkDownloadState(BookInfo book) {

		SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE;
		if (book.getDownloadState() == BookDBManager.DOWNLOAD_STATE_COMPLETED) {
			downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED;
		} else if (book.getDownloadType() != 0
				&& book.getDownloadState() == BookDBManager.DOWNLOAD_STATE_WAIT_FOR_DOWNLOAD) {
			downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
		} else if (book.getDownloadState() == BookDBManager.DOWNLOAD_STATE_DOWNLOADING
				|| book.getDownloadState() == BookDBManager.DOWNLOAD_STATE_EXTRACT) {
			downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
		} else {
			downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE;
		}

		return downloadState;

	}
}
