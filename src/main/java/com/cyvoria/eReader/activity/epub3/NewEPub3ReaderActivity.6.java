package com.cyvoria.eReader.activity.epub3;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

	public class NewEPub3ReaderActivity extends BaseReaderActivity implements LoaderManager.LoaderCallbacks<Cursor> {

		// basic resources
		protected Handler mHandler;
		private ExecutorService loadPageExecutor;
		private LinkedBlockingQueue<Runnable> loadPageQueue;

		// epub3 documents resources
		protected String mBookID;
		protected boolean mIsCollected = false;
		protected boolean mIsReverse = false; // determine if the book is reverse
		protected boolean mIsMetaReady = false;
		private boolean mIsStartInitReader = false; // whether or not it start to init reader
		private boolean mIsChangePageFromOther = false;
		protected Map<String, BookPageItem> mShowPageList;
		protected int mCurrentPageNo = -1; // indicate which page is show now
		protected int mCurrentPosition = 0;

		// EPUB3 Reader view
		protected PDFViewPager mPreviewPager;
		protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
		protected NewEPub3RenderView mRenderView;

		// touch layout
		private RelativeLayout markLayout;
		private ImageView mbookMarkImg;
		protected boolean mIsShowBookMark = true;
		protected boolean mBookMarkOnLeftLocation = false;
		protected FrameLayout popLayout;
		protected int mPreviewCurrentScollState = 0; // 0 is SCROLL_STATE_IDLE, 1 is SCROLL_STATE_DRAGGING, 2 is SCROLL_STATE_SETTLING

		// original loading view
		protected ReaderLoadingView loadingView;
		protected ReaderLoadingView progressView;

		// flag to check if the view pager can touch
		private boolean mPreviewPagerTouch = true;
		private boolean mPreviewPagerRightTouch = true;
		private boolean mPreviewPagerLeftTouch = true;
		private long mLastTouchUpTime  = 0;

		private View.OnClickListener mBookMarkImgBtnClick;


		/**
		 * Hides the preview cover so the live render view shows through, and routes the cover's
		 * touches to the render view's WebView.
		 */
		private void setPreviewPageHidden(final PreviewSlidePageFragment fragment) {

			fragment.getImageView().setVisibility(View.INVISIBLE);
			fragment.getLoadingView().setVisibility(View.INVISIBLE);
			fragment.getExtendView().setOnTouchListener((v, event) -> {
				if (event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_UP) {
					// 判断有没有超出 600ms
					if (event.getEventTime() - mLastTouchUpTime > 600) {
						mHandler.postDelayed(() -> {
							// Generation starts 500ms later, and only if the pager is still idle
							// (0), so a swipe that began in the meantime is not slowed.
							if (mPreviewCurrentScollState == 0) {
								startGenerateThumbnail();
							}
						}, 500);
					}
					mRenderView.sendOnTouchUp(event);
					mLastTouchUpTime = event.getEventTime();
				} else {
					stopGenerateThumbnail();
				}
				// 判断多点触摸
				if (event.getPointerCount() > 1) {
					setPreviewPagerTouch(false);
					setPreviewPagerRightTouch(false);
					setPreviewPagerLeftTouch(false);
					mRenderView.getWebView().onTouchEvent(event);
				} else {
					// 单点触摸
					mRenderView.getWebView().onTouchEvent(event);
					// The pager may take a swipe only when the render view allows page changes and
					// the WebView cannot scroll further that way. Each direction is opened only at
					// its matching scroll end.
					if (mRenderView.isCanChangePage() && !mRenderView.getIsWebOnTouchScrollCanLeft() && !mRenderView.getIsWebOnTouchScrollCanRight()) {
						if (mRenderView.isWebViewScrollLeftEndPosition() || mRenderView.isWebViewScrollRightEndPosition()) {
							// touch must to pass ViewPager
							setPreviewPagerTouch(true);
						} else {
							// touch can't intercept ViewPager
							setPreviewPagerTouch(false);
						}
						if (mRenderView.isWebViewScrollLeftEndPosition()) {
							// touch can intercept ViewPager, but only can go left
							setPreviewPagerLeftTouch(true);
						} else {
							// touch can't intercept ViewPager
							setPreviewPagerLeftTouch(false);
						}
						if (mRenderView.isWebViewScrollRightEndPosition()) {
							// touch can intercept ViewPager, but only can go right
							setPreviewPagerRightTouch(true);
						} else {
							// touch can't intercept ViewPager
							setPreviewPagerRightTouch(false);
						}
					} else {
						setPreviewPagerTouch(false);
						setPreviewPagerRightTouch(false);
						setPreviewPagerLeftTouch(false);
					}
				}
				// Always consumes the event, so the fragment's own views never see these touches.
				return true;
			});
			// A negative page number means no page has been shown yet, so the bookmark stays
			// hidden until one is.
			if (mCurrentPageNo >= 0) {
				showBookMark();
			}
		}


		/**
		 * Posted to the handler because callers may be off the main thread and view visibility
		 * must change on it.
		 */
		private void setPreviewPageShow(final PreviewSlidePageFragment f) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					f.getImageView().setVisibility(View.VISIBLE);
					f.getLoadingView().setReaderLoadingStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
					f.getLoadingView().setVisibility(View.VISIBLE);
				}
			});
		}

		private void showPreviewPage(final int position) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					PreviewSlidePageFragment f = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position);
					if (f != null) {
						setPreviewPageShow(f);
					}
				}
			});
		}

		private void hidePreviewPage(final int position) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					PreviewSlidePageFragment f = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position);
					if (f != null) {
						setPreviewPageHidden(f);
					}
				}
			});
		}

		private void setPreviewPagerTouch(boolean preTouch) {
			mPreviewPagerTouch = preTouch;
		}

		public void setPreviewPagerRightTouch(boolean rightTouch) {
			this.mPreviewPagerRightTouch = rightTouch;
		}

		public void setPreviewPagerLeftTouch(boolean leftTouch) {
			this.mPreviewPagerLeftTouch = leftTouch;
		}

		protected void loadPage(final String pageNo) {

			// Reloading the page already shown only hides its preview cover. The pager is not
			// moved, so no page-change callback fires again.
			if (pageNo.equals(String.valueOf(mCurrentPageNo))) { // if load the same page, just return
				mIsChangePageFromOther = false;
				hidePreviewPage(mCurrentPosition);
				return;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					int newPositionIndex = getListKeyByPageNo(pageNo);
					if (newPositionIndex != -1 && mShowPageList.containsKey(String.valueOf(newPositionIndex))) {
						// Keys in mShowPageList are 1-based, while pager items are 0-based. In
						// reverse books the item is mirrored: with 10 pages, key 3 gives item 2,
						// or item 7 when reversed.
						int listItem = newPositionIndex-1;
						if (mIsReverse) {
							listItem = mShowPageList.size() - listItem - 1;
						}
						mPreviewPager.setCurrentItem(listItem, true);
					} else {
						// When a page is not found in the list, the pager jumps to the last page
						// in reading order, which is item 0 when the book is reversed.
						if (mIsReverse) {
							mPreviewPager.setCurrentItem(0, true);
						} else {
							mPreviewPager.setCurrentItem(mShowPageList.size() - 1, true);
						}
					}
				}
			});
		}

		private void loadPage() {
			// Pending page loads are dropped, so only the newest request runs after the current
			// one.
			loadPageQueue.clear();
			loadPageExecutor.execute(new loadPageThread());
		}

		public void setIsShowBookMark(boolean isShow) {
			this.mIsShowBookMark = isShow;
		}

		public void setBookMarkOnLeftLocation(boolean onLeft) {
			this.mBookMarkOnLeftLocation = onLeft;
		}

		public void showBookMark() {
			if (mIsShowBookMark) {
				mHandler.postDelayed(() -> {
					markLayout.setVisibility(View.VISIBLE);
				}, 300);
			}
		}

		public void hideBookMark() {

			mHandler.post(() -> {
				markLayout.setVisibility(View.INVISIBLE);

			});
		}

		public void refreshBookMarkImg(boolean isBookMarked) {
			if (mIsShowBookMark) {
				mHandler.post(() -> {
					if (!mBookMarkOnLeftLocation) {
						mbookMarkImg.setBackgroundResource(isBookMarked ? R.drawable.ic_bookmark_l : R.drawable.ic_unbookmark_l);
					} else {
						mbookMarkImg.setBackgroundResource(isBookMarked ? R.drawable.ic_bookmark_l : R.drawable.ic_unbookmark_l);
					}
				});
			}
		}

		public void setBookMarkImg() {

			// The image view is reused, so it is detached first. Adding a view that already has a
			// parent throws.
			if (mbookMarkImg != null) {
				markLayout.removeView(mbookMarkImg);
			}
			if (mbookMarkImg == null) {
				mbookMarkImg = new ImageView(this);
			}
			RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(SystemManager.getInstance().convertDpToPixel(30), SystemManager.getInstance().convertDpToPixel(38));

			int marginForEdge = 0;
			int orientation = getResources().getConfiguration().orientation;
			// 2 is landscape. Here the bookmark clears the wider side system bar, and at least
			// 30dp. For example, a 48px bar against 30dp = 90px at 3x density gives 90 + 60 =
			// 150px.
			if (orientation == 2) {
				View rootView = findViewById(R.id.epub3_root_layout);
				if (rootView != null) {
					WindowInsetsCompat insetsCompat = ViewCompat.getRootWindowInsets(rootView);
					if (insetsCompat != null) {
						Insets insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
						marginForEdge = Math.max(insets.left, insets.right);
					}
				}
				marginForEdge = Math.max(marginForEdge, SystemManager.getInstance().convertDpToPixel(30));
			}
			int offsetMargin = marginForEdge + SystemManager.getInstance().convertDpToPixel(20);
			if (!mBookMarkOnLeftLocation) {
				mbookMarkImg.setBackgroundResource(R.drawable.ic_unbookmark_l);
				btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				btnLayoutParams.rightMargin = offsetMargin;
			} else {
				mbookMarkImg.setBackgroundResource(R.drawable.ic_unbookmark_l);
				btnLayoutParams.leftMargin = offsetMargin;
			}

			// The click listener is set even when the image is not added, so it is ready if the
			// layout is rebuilt with bookmarks shown.
			if (mIsShowBookMark) {
				markLayout.addView(mbookMarkImg, btnLayoutParams);
			}
			mbookMarkImg.setOnClickListener(mBookMarkImgBtnClick);

		}

		private void toggleBookMark() {
			updateBookMark();
			checkBookMark();
			BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK, BookLogManager.MyDocSubType.BOOKMARK_TOOL, true);
		}

		private void initHandler() {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
				}
			};
		}

		public void initReaderLoadingView() {
			loadingView = new ReaderLoadingView(this);
			loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.DEFAULT);
			loadingView.setReaderLoadingStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
			loadingView.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {
				@Override
				public void press(ReaderLoadingView.ReaderLoadingViewType type) {
					switch (type) {
						case PRESS_BACK:
							finish();
							break;
						case PRESS_TIMEOUT:
						case PRESS_FAIL:
							// A retry restarts the bar from 0. Setting DISPLAY_LOADING also
							// restarts the timed creep.
							if (loadingView != null) {
								loadingView.setProgress(0); // progress bar is from 0
							}
							setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
							// Retry resumes at the earliest unfinished stage: it downloads the
							// metadata, builds the reader for the first time, or reloads the page.
							if (checkIsMetaReady()) {
								if (!NewEPub3ReaderActivity.this.mIsStartInitReader) {
									initReader();
								} else {
									loadPage();
								}
							} else {
								startDownloadAllPage();
							}
							break;
					}
				}
			});
		}

		private void closeReaderLoading() {
			// Removal is delayed by 500ms so the finished progress stays visible briefly.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					popLayout.removeView(loadingView);
				}
			}, 500);
		}

		private void showLoadingView() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checks first, so repeated error reports do not add the same view twice.
					if (popLayout.indexOfChild(loadingView) == -1) {
						popLayout.addView(loadingView);
					}
				}
			});
		}

		private void setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus status) {
			loadingView.setReaderLoadingStatus(status);
			if (status == ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						loadingView.stopLoadingAnimation();
					}
				});
				// Making this view the current progress view lets downloadProgressChanged update
				// it and ends any creep chain tied to an older view.
				progressView = loadingView;

				downloadingProgress(progressView);
			}
		}

		private void downloadingProgress(final ReaderLoadingView loadingv) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (loadingv != null) {
						// The bar creeps up by 1 every 150ms and stops at 70, so going from 0 to
						// 70 takes about 10.5s. The chain ends once progressView points to another
						// view or 70 is reached.
						int tmpProgress = loadingv.getProgress() + 1; // 1 step every 150ms, up to 70
						if (tmpProgress <= 70) {
							loadingv.setProgress(tmpProgress);
						}

						// Compares by identity, so a chain started for an earlier loading view
						// ends instead of running alongside the new one.
						if (progressView == loadingv && loadingv.getProgress() < 70) {
							downloadingProgress(loadingv);
						}
					}
				}
			}, 150);
		}

		private void showLoadingError(final DownloadLogic.DownloadErrorType type) {
			if (type == DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT) {
				setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_TIMED_OUT);
			} else{
				setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL);
			}
			showLoadingView();
		}


		public void downloadProgressChanged(DownloadTaskProgressEvent event) {
			if (loadingView != null && event != null) {
				try {
					if (mBookID.equals(event.getBookId())) {
						final int mPercentage;
						// The first chapter ("0") fills the bar from 0 to 20 and later chapters
						// from 70 to 100, leaving 20 to 70 to the timed creep in
						// downloadingProgress. For example, 50% on chapter "0" gives 10, and 50%
						// on another chapter gives 85.
						if (event.getChapter().equals("0")) {
							mPercentage = (int) (event.getPercentage() * 0.2);
						} else {
							mPercentage = (int)(event.getPercentage()* 0.3) + 70;
						}

						if (event != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (loadingView != null) {
										try {
											// The bar only moves forward, so a late or lower event
											// never pulls it back.
											if (progressView != null && progressView.getProgress() < mPercentage) {
												progressView.setProgress(mPercentage);
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public boolean checkIsMetaReady() {
			// A collected book counts as fully available. Once true, the ready flag is cached and
			// the download layer is not asked again.
			if (mIsCollected) {
				mIsMetaReady = true;
			}
			if (!mIsMetaReady) {
				mIsMetaReady = bookMetaIsFinish(mBookID);
			}
			return mIsMetaReady;
		}

		private int getTotalPage() {
			return mShowPageList.size();
		}

		/**
		 * Returns the pageNo of the chapter's first and last rows as [first, last]. Both stay 0 if
		 * the cursor is empty or lacks the column, and the result is null if no cursor is
		 * returned.
		 */
		protected int[] getEDMReadRange (String tocId) {
			BookDBManager bookDBManager = BookDBManager.getInst();
			Cursor cursor = bookDBManager.getChapterAllItemNoMask(mBookID, tocId);
			if (cursor != null) {
				int pageNo[] = new int[2];
				if (cursor.moveToFirst()) {
					try {
						int indexPageNo = cursor.getColumnIndexOrThrow("pageNo");
						pageNo[0] = cursor.getInt(indexPageNo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (cursor.moveToLast()) {
					try {
						int indexPageNo = cursor.getColumnIndexOrThrow("pageNo");
						pageNo[1] = cursor.getInt(indexPageNo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				cursor.close();
				return pageNo;
			} else {
				return null;
			}
		}

		/**
		 * Same [first, last] pageNo range as getEDMReadRange, with the same 0 and null cases.
		 */
		protected int[] getArticleReadRange(String tocId) {
			BookDBManager bookDBManager = BookDBManager.getInst();
			Cursor cursor = bookDBManager.getChapterAllItemNoMask(mBookID, tocId);
			if (cursor != null) {
				int pageNo[] = new int[2];
				if (cursor.moveToFirst()) {
					try {
						int indexPageNo = cursor.getColumnIndexOrThrow("pageNo");
						pageNo[0] = cursor.getInt(indexPageNo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (cursor.moveToLast()) {
					try {
						int indexPageNo = cursor.getColumnIndexOrThrow("pageNo");
						pageNo[1] = cursor.getInt(indexPageNo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				cursor.close();
				return pageNo;
			} else {
				return null;
			}
		}

		protected ArrayList<Integer> getTrialReadPageList(String chapterId) {
			return BookLogic.getInstance().getBookLimitationCanReadListByPage(chapterId);
		}


		// original API
		protected boolean bookMetaIsFinish(String bookId) {
			return DownloadLogic.getInstance().bookMetaIsFinish(bookId);
		}

		protected boolean checkIsChapterDownloaded(String bookId, String tocId) {
			return DownloadLogic.getInstance().isChapterDownloaded(bookId, tocId);
		}

		protected boolean checkIsPageDownloaded(String bookId, int itemNo) {
			// For collected books every page is treated as downloaded without asking the download
			// layer.
			if (mIsCollected) {
				return true;
			}
			return DownloadLogic.getInstance().isPageDownloaded(bookId, itemNo);
		}
	}
