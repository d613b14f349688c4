package com.cyvoria.eReader.activity.epub;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.ArticleReadFinishView;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.view.ReaderHeaderView;
import com.cyvoria.eReader.view.ReaderQuickToolBar;
import com.cyvoria.eReader.view.ScrollToolView;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.cyvoria.eReader.viewer.epub.EPubRenderView;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import java.util.Arrays;

/**
 * 顯示ePub書本畫面
 */

public class EPubReaderActivity extends BaseReaderActivity implements
		OnFragmentAction {
	private static final String LOGTAG = EPubReaderActivity.class
			.getSimpleName();
	/** 螢幕寬*/
	private int mDeviceWidth = 0; 
	/**螢幕密度*/
	private float mDeviceDensity=0; 
	/**workingDirectory path */
	private String mWorkingDirectory; 
	/**bookid */
	protected String bookId;
	/**自訂的message handler*/
	private Handler mHandler;
	/** 推薦書目-免費試看*/
	private boolean mRecommendReadAll = false;
	/** ebo/workmode enterld ebook mode*/
	private boolean mIsEDM = false; 
	/** 目前的chapter */
	private int mNowChapter = 1; 
	/** 電子書的chapter ,from bundle*/
	protected String mChapter; 
	/** 是否已初始化閱讀器 */
	private boolean isInitReader = false; 
	private BookInfo mBookInfo;
	/**FROM SHEFL_LOG_TYPE*/
	private int mBookLogShelfType; 
	private int mReadChapter; 
	/** 隱藏chapter*/
	private int mConcealChapter[]; 
	/** 閱讀器是否已初始化完成 */
	private boolean isInitReaderFinish = false; 
	/**
	 * Chapter held back until the reader finishes initializing; 0 means none.
	 */
	private int isWaitChangeChapter = 0;
	/** 目錄的閱讀*/
	boolean mIsCatalog = false; 
	/** 推薦的經典文件*/
	boolean mIsClassicalDocument = false;
	private EPubRenderView eRenderView;

	/**
	 * 取得螢幕寬度
	 */
	private void initDeviceSize() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager manager = (WindowManager) HBApplication.getAppContext()
				.getSystemService(Context.WINDOW_SERVICE); // 获取WindowManager对象
		manager.getDefaultDisplay().getMetrics(dm);
		// Width in dp: e.g. 1080 px at density 3.0 gives 360.
		mDeviceWidth = (int) (dm.widthPixels / dm.density);
		mDeviceDensity=dm.density;
		Log.d(LOGTAG, "dm.widthPixels:" + dm.widthPixels + ",dm.density:"
				+ dm.density);

	}



	/**
	 * 書本資料夾存在時，延遲送出初始化閱讀器的訊息(只做一次)
	 */
	private void initReader() {
		if (!checkBookFolderExists()) {
			openBookFolderNotFoundDialog();
		} else {
			if (!isInitReader) {
				isInitReader = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendActivityMessage(0, 0, 0, null);
					}
				}, 100);
			}
		}
	}
	
	/**
	 * 如果是從書櫃進來這邊會判斷是否下載完成，未完成去下載
	 */
	private void initStreaming() {
		streamingListener = new DownloadLogic.DownloadingListener() {


			@Override
			public void onDownloadFinish(String bookid, int chapter, int pageNo) {
				Log.d(LOGTAG, "onDownloadFinish..." + bookid + ",chapter:"
						+ chapter + ",mNowChapter:" + mNowChapter
						+ ",mIsClassicalDocument:" + mIsClassicalDocument
						+ ",isInitReaderFinish:" + isInitReaderFinish
						+ ",mChapter:" + mChapter);
				
				if (bookId.equals(bookid)) {
					
					// Chapter 0 marks the book-level (meta) download; only then is the target
					// chapter settled, from mChapter in catalog, classical-document or EDM mode,
					// or the first trial chapter for a free-trial recommendation once the reader
					// is ready.
					if (chapter == 0) {
						if (mIsClassicalDocument || mIsCatalog || mIsEDM) {
							// Integer.valueOf throws NumberFormatException if mChapter is null or
							// not a number.
							mNowChapter = Integer.valueOf(mChapter);
						} else {
							if (mRecommendReadAll && isInitReaderFinish) {
								mNowChapter = getIsTrialChapter(1);
							}
						}
					}

					// Any finished download for this book may be the first sign the folder exists;
					// initReader posts its init message only once.
					initReader();
					// Downloads of other chapters only trigger initReader; only the current
					// chapter switches the view and drives the loading progress to 100.
					if (chapter == mNowChapter) {
						if (isInitReaderFinish) {
							sendActivityMessage(2, 0, 0, chapter);
						} else {
							// Before the reader finishes initializing a chapter change cannot be
							// applied, so the chapter is kept for later.
							isWaitChangeChapter = chapter;
						}
						sendActivityMessage(7, 0, 0, 100);
						Log.d(LOGTAG, "onDownloadFinish...change chapter: "
								+ chapter);
					}

				}
			}

			@Override
			public void pageIsFinish(String bookId, int chapter, int pageNo,
					boolean isFinish) {

			}

			@Override
			public void onDownloadError(String errorBookId, int chapter,
					int pageNo, DownloadLogic.DownloadErrorType errorType) {
				// An error matters only for the book-level download (chapter 0), the chapter on
				// screen or the one waiting to be shown; errors for other chapters are ignored.
				if (chapter == 0 || mNowChapter == chapter
						|| isWaitChangeChapter == chapter) {
					sendActivityMessage(1, 0, 0, errorType);
				}
			} // end onDownloadError

		}; // end DownloadingListener

		// Arrays.binarySearch needs mConcealChapter sorted ascending; a negative result means
		// mReadChapter is not a concealed chapter, and a null array throws here.
		int find = Arrays.binarySearch(mConcealChapter, mReadChapter);

		if (bookMetaIsFinish(bookId)) {
			// && binds tighter than ||, so this branch runs for an ordinary book or whenever
			// mChapter is null, even in catalog, classical-document or EDM mode; the else branch
			// therefore can parse mChapter without a null check.
			if (!mIsClassicalDocument && !mIsCatalog && !mIsEDM || mChapter == null) {
				if (mRecommendReadAll) {
					if (BookLogic.getInstance().checkTrialBookChapter(
							bookId, mReadChapter) && find < 0) {
						changeFirstChaptePage(mReadChapter);
					} else {
						changeFirstChaptePage(getIsTrialChapter(1));
					}
				} else {
					// Starting from the saved chapter needs it to be visible and greater than 0;
					// otherwise the search starts at chapter 1.
					if (find < 0 && mReadChapter > 0) { // 隱藏chapter找不到且開始的章節大於0的章節
						mNowChapter = mReadChapter;
						changeFirstChaptePage(mNowChapter);
					} else {
						mNowChapter = chaeckIsConcealChapter(1, true);
						changeFirstChaptePage(mNowChapter);
					}
				}
			} else {
				// A concealed requested chapter is replaced by what chaeckIsConcealChapter
				// returns, so mNowChapter can differ from mChapter.
				mNowChapter = chaeckIsConcealChapter(
						Integer.valueOf(mChapter), true);

				if (isChapterDownloaded(bookId, mNowChapter)) {
					changeFirstChaptePage(mNowChapter);
				} else {
					// EDM mode streams the chapter through the trial path; catalog and
					// classical-document reading use the plain single-chapter stream.
					if (mIsEDM) {
						DownloadLogic.getInstance()
								.startOnlyChapterStreamingByTrial(
										SystemManager.getInstance()
												.getCurrentUser(), bookId,
										mNowChapter, mBookLogShelfType);
					} else {
						// 經典文件與目錄的下載
						DownloadLogic.getInstance()
								.startOnlyChapterStreaming(
										SystemManager.getInstance()
												.getCurrentUser(), bookId,
										mNowChapter, mBookLogShelfType);
					}

					showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
					Log.d(LOGTAG, "2.Loading...");
				}
				// The classical-document record stores the chapter as a string and is updated
				// whether or not the chapter was already downloaded.
				if (mIsClassicalDocument) {
					BookShelfLogic.getInstance()
							.updateChapterDownloadedRecommendId(bookId,
									String.valueOf(mNowChapter));
				}
			}
		} else { // 圖書詮釋資料未下載完成
			// Coming from the bookshelf mNowChapter already holds a chapter; otherwise it starts
			// at 1.
			if (mNowChapter > 0) {// 書櫃進來mNowChapter有值
				mNowChapter = chaeckIsConcealChapter(mNowChapter, true);
			} else {
				mNowChapter = chaeckIsConcealChapter(1, true);
			}

			changeFirstChaptePage(mNowChapter);
		}

		Log.d(LOGTAG, "initChange mNowChapter:" + mNowChapter);
	}

	private void initQuickToolBar() {
		scrollToolView
				.setListener(new ScrollToolView.ScrollToolViewListener() {
					@Override
					public boolean isOnBottomSide() {
						// Bottom-side touches count only when neither selection mode nor zoom view
						// is active. eRenderView is dereferenced before the null test, so it must
						// be set before this runs.
						return !(eRenderView.isInSelectionMode() || 
								(eRenderView != null && eRenderView.isShowZoomInView()));
					}

					@Override
					public boolean filterOnTouch() {
						return false;
					}

					@Override
					public void isToolBarVisibile(boolean isVisibile) {
						if (isVisibile) {
							quickBottomToolBar
									.setBookMarkOn(checkBookmark());
							// Showing the bottom toolbar hides the header bar and dismisses any of
							// its open pop-up panels first, so none of them stays on screen over a
							// missing header.
							if (readerHeaderBar.isShown()) {
								if (popoutReportView != null	&& popoutReportView.isShowing()) {					
									popoutReportView.dismiss();
								}
								
								if (popoutSettingView != null && popoutSettingView.isShowing()) {
									popoutSettingView.dismiss();
								}
								
								if (popouDownloadFormatView!=null && popouDownloadFormatView.isShowing()  ) {
									popouDownloadFormatView.dismiss();
								}
								readerHeaderBar.setVisibility(View.GONE);
							}
						}

					}
				});

		quickBottomToolBar
				.setListener(new ReaderQuickToolBar.ReaderQuickToolBarListener() {
					@Override
					public boolean isBookMarkOn() {
						return checkBookmark();
					}

					@Override
					public void clickCatalog() {
						// 加延遲
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								showQuickMenu(false);
							}

						}, 100);
						scrollToolView.hideBottomToolBar();
					}

					@Override
					public void clickBookMark() {
						toggleBookMark();
						// Pops the top fragment after toggling the bookmark.
						getSupportFragmentManager().popBackStack();
						BookLogManager
								.getInstance()
								.saveMyDocStartLog(	BookLogManager.MyDocMainType.BOOKMARK,
													BookLogManager.MyDocSubType.BOOKMARK_TOOL,
													true);
					}

					@Override
					public void clickBack() {
						finish();
					}

					@Override
					public void clickNext() {
					}

					@Override
					public void clickPrev() {
					}

				});

		// Classical documents get neither bookmarks nor a catalog.
		if (mIsClassicalDocument && quickBottomToolBar != null) {// 經典文件停用書籤與目錄按鈕
			quickBottomToolBar.isEnableBookMarkBtn(false);
			quickBottomToolBar.isEnableCatalogBtn(false);
		}
	}




	/**
	 * 尚未登入的訊息畫面
	 */
	protected UnLoginView mUnLoginView;


	protected BookReadFinishView mBookFinishView;

	private void initUnLoginFinishView() {
		if (mUnLoginView == null) {
			mUnLoginView = new UnLoginView(EPubReaderActivity.this);
			mUnLoginView
					.setUnLoginFinishListener(new UnLoginView.UnLoginFinishListener() {

						@Override
						public void onTouch(View v) {
						}

						@Override
						public void onClickButton(View v) {
							Intent intent = new Intent();
							intent.setClass(EPubReaderActivity.this,
									WebLoginActivity.class);
							startActivity(intent);
							finish();
						}

					});
		}
	}

	/**
	 * 初始化讀完書本的提示畫面，按下按鈕關閉閱讀器
	 * 
	 */
	private void initBookFinishView() {
		if (mBookFinishView == null) {
			mBookFinishView = new BookReadFinishView(EPubReaderActivity.this);
			mBookFinishView
					.setBookReadFinishListener(new BookReadFinishView.BookReadFinishListener() {
						@Override
						public void onTouch(View v) {
						}

						@Override
						public void onClickButton(View v) {
							finish();
						}
					});
		}
	}

	/**
	 * 書城推薦的免費試看如果是借閱書
	 * 
	 */
	protected UnRentView mUnRentView;

	/**
	 * 免費試看沒有狀態，直接呼叫轉新增入個月閱讀
	 */
	private void initUnRentView() {
		if (mUnRentView == null) {
			mUnRentView = new UnRentView(EPubReaderActivity.this);
			mUnRentView.setUnRentListener(new UnRentView.UnRentListener() {

				@Override
				public void onTouch(View v) {
				}

				@Override
				public void onClickButton(View v) {
					if (SystemManager
							.checkNetWorkState(EPubReaderActivity.this)) {
						SystemManager.getInstance().addToMonthPkgURI(
								EPubReaderActivity.this);
						finish();
					}
				}
			});
		}
	}

	protected ArticleReadFinishView mFinishView;

	/** 初始化文章讀完的提示畫面 */
	public void initArticleFinishView() {
		if (mFinishView == null) {

			mFinishView = new ArticleReadFinishView(EPubReaderActivity.this);
			mFinishView
					.setMessageStatus(mBookInfo.getIsDownloaded() == true ? ArticleReadFinishView.ArticleReadFinishStatus.READ
							: ArticleReadFinishView.ArticleReadFinishStatus.DOWNLOAD);
			mFinishView
					.setArticleReadFinishListener(new ArticleReadFinishView.ArticleReadFinishListener() {
						@Override
						public void onTouch(View v) {
						}

						@Override
						public void onClickButton(View v,
								ArticleReadFinishView.ArticleReadFinishStatus mStatus) {
							if (ArticleReadFinishView.ArticleReadFinishStatus.DOWNLOAD == mStatus) {
								// 如果沒有下載文章下載添加列表
								boolean isBookDownloadedExist = DownloadLogic
										.getInstance().isBookDownloadedExist(
												bookId);
								// Only queues a download if the book is not already downloaded;
								// the toast and finish happen either way.
								if (!isBookDownloadedExist) {
									DownloadLogic.getInstance()
											.startDownloadByRecommendArticle(
													SystemManager.getInstance()
															.getCurrentUser(),
													bookId,
													mBookLogShelfType);
								}
								showToastMsg("已將 " + mBookInfo.getBook_name()
										+ "加入下載!");

								finish();
							} else {
								// Reopens this same activity through its own intent, now as a
								// normal read (shelf type 6) at the current chapter with all
								// special modes off.
								Intent intent = getIntent();
								intent.putExtra("bookid", bookId);
								intent.putExtra(
										"BookLogShelfType",
										6);
								intent.putExtra("workingDir",
										mWorkingDirectory);
								intent.putExtra(
										"chapter",
										String.valueOf(eRenderView
												.getCurrentChapter()));
								intent.putExtra("isCatalog", false);
								intent.putExtra("isClassical",
										false);
								intent.putExtra("isRecommenBook",
										false);
								intent.putExtra("isCollected", false);
								finish();
								startActivity(intent);
							}

						}
					});

		}
	}

	/**
	 * 載入書籍的內容有Loading
	 * 
	 */
	protected ReaderLoadingView loadingView;

	public void initReaderLoading() {
		boolean isMetaReady = bookMetaIsFinish(bookId);
		BookSetting setting = BookLogic.getInstance().getBookSetting();

		// The loading screen takes the dark background only for the exact setting "#252525"; any
		// other value gets white.
		if (setting.getBackgroundColor()
				.equals("#252525")) {
			loadingView = new ReaderLoadingView(this,
					Color.parseColor("#252525"));
		} else {
			loadingView = new ReaderLoadingView(this,
					Color.WHITE);
		}

		Log.d(LOGTAG, "initReaderLoading()..isMetaReady: " + isMetaReady);
		// The init loading state shows only when the book meta is ready; otherwise initStreaming
		// shows it later.
		if (isMetaReady) {
			showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
		}

		loadingView
				.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {
					@Override
					public void press(ReaderLoadingView.ReaderLoadingViewType type) {
						switch (type) {
						// Timeout and failure both retry the current chapter with the same
						// streaming mode as the first request, resetting progress to 0.
						case PRESS_TIMEOUT:
						case PRESS_FAIL:
							if (loadingView != null) {
								loadingView.setProgress(0);
							}
							if (mIsEDM) {
								DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(
										SystemManager.getInstance().getCurrentUser(), bookId,
										mNowChapter, mBookLogShelfType);
							} else if (mIsCatalog || mIsClassicalDocument) {
								DownloadLogic.getInstance()
										.startOnlyChapterStreaming(
												SystemManager.getInstance()
														.getCurrentUser(),
												bookId, mNowChapter,
												mBookLogShelfType);
							} else {
								DownloadLogic.getInstance().startChapterStreaming( 
										SystemManager.getInstance().getCurrentUser(),
										bookId, mNowChapter, mBookLogShelfType);
							}
							showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
							break;
						case PRESS_BACK:
							finish();
							break;
						default:
							break;
						}
					}

				});
		
	}

	/**
	 * 關閉loading
	 */
	public void closeReaderLoading() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Removal runs on the handler's thread, so this may be called from download
				// callbacks.
				popLayout.removeView(loadingView);
			}
		});
	}

	/**
	 * 快速工具列
	 */
	protected ReaderQuickToolBar quickBottomToolBar;
	/**
	 * The popoutSetting view.
	 */
	QuickPopupViewC popoutSettingView;
	/**
	 * The popouDownloadFormatView.
	 */
	QuickPopupViewC popouDownloadFormatView;
	/**
	 * The popoutReportView
	 */
	QuickPopupViewC popoutReportView;
	/**
	 * layout for pop 視窗
	 */
	protected FrameLayout popLayout;

	/**
	 * 頂部工具列
	 */
	private ReaderHeaderView readerHeaderBar;

	protected ScrollToolView scrollToolView;

	protected DownloadLogic.DownloadingListener streamingListener;

}
