package com.cyvoria.eReader.activity.epub;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.actionbar.QuickAction;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.view.ReaderHeaderView;
import com.cyvoria.eReader.viewer.ReaderSeekBarActionView;
import com.cyvoria.eReader.viewer.epub.EPubRenderView;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import java.util.ArrayList;

public class EPubReaderActivity 
extends BaseReaderActivity implements OnFragmentAction
{   

	private static final String LOGTAG = EPubReaderActivity.class.getSimpleName();

	private static int mWidth = 0;
	private static int mHeight= 0;

	private boolean isImportBook;

	private boolean isMonthly;

	private String isbn;

	private int mOrderType;

	protected String bookId;

	private String bookName;

	protected String mChapter;

	private int mReadChapter;

	protected double mPercent;

	protected String mPackageId;

	private String mWorkingDirectory;

	protected int mFormat;

	private LayoutInflater mInflater;

	private EPubRenderView eRenderView;

	protected ReaderLoadingView loadingView;

	private Handler mHandler;

	private ResultCodeReciver rcr;

	private ReaderHeaderView readerHeaderBar;

	private float density = 0;

	private boolean mRecommendBook = false;

	private boolean mRecommendReadAll = false;

	private boolean mTrialBook = false;

	private boolean mIsEDM = false;

	private QuickAction pageQuickAction;

	private BookInfo mBookInfo;

	private int[] mConcealChapter;

	private int mNowChapter = 1;

	private boolean firstOpen = false;

	private boolean isOnCreate = false;

	private boolean isInitReaderFinish = false; 

	// chapter waiting to be opened once the reader is ready
	private int isWaitChangeChapter = 0;

	QuickPopupViewC popoutReportView;
	QuickPopupViewC popoutSettingView;

	private int mBookLogShelfType;

	boolean mIsCatalog = false;

	boolean mIsClassicalDocument = false;

	// vertical layout: the seek bar runs in reverse
	private boolean mIsVertical = false;

	private boolean mIsNeverOpen = false;

	private boolean mIsShowEditTips = false;

	protected View.OnClickListener mBackImgBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Media playing in the render view is stopped before the activity closes.
			eRenderView.stopAllMidea();
			finish();
		}
	};

	protected View.OnClickListener mBookMarkImgBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleBookMark();
			BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK,
					BookLogManager.MyDocSubType.BOOKMARK_MARK, true);
		}
	};

	protected View.OnClickListener mBookDrawLineBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	protected View.OnClickListener mToolImgBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleMenu();
		}
	};

	protected SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		ReaderSeekBarActionView view;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
			int progress;
			if (mIsVertical) {
				// In vertical layout the seek bar runs in reverse, so a raw value of 30 means 70%
				// through the book.
				progress = 100 - seekBar.getProgress();
			} else {
				progress = seekBar.getProgress();
			}
			// Each chapter gets an equal share of the bar: with 10 chapters a share is 10.0, so
			// 35% maps to chapter index 3.
			float percentPerChapter = 100.0F / eRenderView.getBookTotalChapter();
			int chapter = (int) (progress / percentPerChapter);
			Log.d("", "onProgressChanged getChapterName: " + eRenderView.getChapterName(chapter));
			// The label is left unchanged while the bar passes over the index chapters, and
			// nothing is updated before a drag has created the popup view.
			if (view != null && !eRenderView.getChapterName(chapter).equals("\u76ee\u9304")
					&& !eRenderView.getChapterName(chapter).equals("Index")) {
				view.setChapter(eRenderView.getChapterName(chapter));
				view.setPage(String.valueOf(progress) + "%");
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (popoutReportView != null && popoutReportView.isShowing()) {
				popoutReportView.dismiss();
			}
			if (popoutSettingView != null && popoutSettingView.isShowing()) {
				popoutSettingView.dismiss();
			}
			int progress;
			if (mIsVertical) {
				progress = 100 - seekBar.getProgress();
			} else {
				progress = seekBar.getProgress();
			}
			// A new popup and label view are built on every drag start; onProgressChanged updates
			// this same view until the drag ends.
			pageQuickAction = new QuickAction(EPubReaderActivity.this, 1, R.layout.reader_chapter_popup, false);
			view = new ReaderSeekBarActionView(EPubReaderActivity.this);
			int chapter = eRenderView.getChapterByPercent(progress / 100.0F);
			view.setChapter(eRenderView.getChapterName(chapter));
			view.setPage(String.valueOf(progress) + "%");
			int w;
			int h;
			// The popup size follows the seek bar width, for example a 1000 px bar gives 500x300
			// on a pad and 800x500 on a phone.
			if (SystemManager.getInstance().isPad()) {
				w = (int) (seekBar.getWidth() * 0.5F);
				h = (int) (seekBar.getWidth() * 0.3F);
			} else {
				w = (int) (seekBar.getWidth() * 0.8F);
				h = (int) (seekBar.getWidth() * 0.5F);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
			pageQuickAction.addView(view, params);
			pageQuickAction.show(seekBar);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress;
			if (mIsVertical) {
				progress = 100 - seekBar.getProgress();
			} else {
				progress = seekBar.getProgress();
			}
			int chapter = eRenderView.getChapterByPercent((float) progress);
			// The chapter is clamped to the book's last chapter before it is opened.
			if (chapter > eRenderView.getBookTotalChapter()) {
				chapter = eRenderView.getBookTotalChapter();
			}
			Log.d("", "onStopTrackingTouch chapter " + chapter);
			// Imported books have no trial limits, so any chapter opens, with directory chapters
			// skipped forward to the next real one.
			if (isImportBook) {
				if (checkChapterIsDirectory(chapter)) {
					chapter = getNextChapterFilterDirectory(chapter);
				}
				changeChaptePagePercent(chapter, progress / 100.0F, false);
			} else if (checkTrialChapter(chapter)) {
				// Landing on chapter 2 of a trial book opens chapter 1 instead of seeking by
				// percent.
				if (chapter == 2) {
					changeChaptePage(1, true, false);
				} else {
					changeChaptePagePercent(chapter, progress / 100.0F, false);
				}
			} else {
				// chapter not readable: restore the seek bar position
				setSeekBar(eRenderView.getPercent());
			}
			Log.d(LOGTAG, "chapter:" + chapter + "," + progress / 100.0F);
			if (pageQuickAction != null) {
				pageQuickAction.dismiss();
			}
		}
	};

	private void initHandler() {
		// Message codes: 0 builds the reader, 1 is a loading error, 2 opens a chapter, 4 to 6
		// handle draw lines and 7 reports streaming progress.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);

				final String userId = SystemManager.getInstance().getCurrentUser();

				switch (msg.what) {

				// ePub Create
				case 0:

					try {
						
						// These steps run in this order, and isInitReaderFinish is only set after
						// all of them succeed, so a chapter is never opened on a half-built
						// reader.
						initEpub(mWorkingDirectory);

						initReaderView(mWorkingDirectory);

						initLoader();

						startReadLog();

						initSettingData(userId);

						isInitReaderFinish = true;

						if ((mIsClassicalDocument || mIsCatalog || mIsEDM) && mChapter != null) {

							// Conceal chapters are mapped to a readable chapter before the
							// download check.
							mNowChapter = chaeckIsConcealChapter(Integer.valueOf(mChapter), true);

							// A chapter already on disk opens at once; otherwise only that chapter
							// is streamed, and a message opens it when it arrives.
							if (isChapterDownloaded(bookId, mNowChapter)) {
								changeFirstChaptePage(mNowChapter);
							} else {
								if(mIsEDM)
									DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(SystemManager.getInstance().getCurrentUser(), bookId, mNowChapter, mBookLogShelfType);
								else
									DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(),
											bookId, mNowChapter, mBookLogShelfType);

							}

							if (mIsClassicalDocument) {
								BookShelfLogic.getInstance().updateChapterDownloadedRecommendId(bookId, String.valueOf(mNowChapter));
							}

						} else if (mRecommendReadAll) {
							mNowChapter = chaeckIsConcealChapter(Integer.valueOf(mChapter), true);

							if (isChapterDownloaded(bookId, mNowChapter)) {
								changeFirstChaptePage(mNowChapter);
							} else {
								DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(),
										bookId, mNowChapter, mBookLogShelfType);
							}

						} else {

							// A chapter requested before the reader was ready is opened now and
							// then cleared so it is not opened again.
							if (isWaitChangeChapter > 0) {
								changeFirstChaptePage(isWaitChangeChapter);
								isWaitChangeChapter = 0;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						openBookChapterError();
						// On failure the break skips clearing isOnCreate, so it stays true.
						break;
					}

					isOnCreate = false;

					break;

				// loading error
				case 1:

					// A download error type in obj gives a specific message; no obj gives the
					// generic open error.
					if (msg.obj != null) {
						DownloadLogic.DownloadErrorType errType = (DownloadLogic.DownloadErrorType) msg.obj;
						openLoadingError(errType);
					} else 
						openBookErrorMsg();

					break;

				// open a chapter
				case 2:

					int chapter = (Integer)msg.obj;
					changeFirstChaptePage(chapter);

					break;
					
				case 4:
					checkDrawlineTag();
					break;
				case 5:
					BookDrawLine drawline = (BookDrawLine) msg.obj;
					showEditNoteView(drawline, true);
					
					break;
				case 6:

					// True redraws all highlights; false only queries draw lines of the current
					// chapter.
					final boolean isrefresh=(Boolean) msg.obj;
					Log.d(LOGTAG, "RE_QUERY_DRAWLINE_TAG "+isrefresh);
					if(isrefresh)
					{
						
						removeHighlight();
						restoreHightLight();
					}
					else
						queryDrawLine(eRenderView.getCurrentChapter());
					
					
					break;
					
				// streaming progress
				case 7:
					int progress = (Integer) msg.obj;
					if (loadingView != null) {
						loadingView.setProgress(progress);
					}
					break;
				default:
					break;
				}
			}
		};

	}


	/**
	 * Needs mHandler, so it may only be called after initHandler has run in onCreate.
	 */
	private void sendActivityMessage(int mesType, int inArg1, int inArg2, Object inObj) {
		Message msg = mHandler.obtainMessage();
		msg.what = mesType;
		msg.arg1 = inArg1;
		msg.arg2 = inArg2;
		msg.obj = inObj;
		mHandler.sendMessage(msg);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.epub_reader_layout);

		initDeviceSize();
		mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		isOnCreate = true;
		final Bundle bundle = getIntent().getExtras();

		bookId = bundle.getString("bookid"); 
		bookName = bundle.getString("bookname");
		isbn = bundle.getString("bookISBN");
		mChapter = bundle.getString("chapter");
		mPercent = bundle.getDouble("percent");
		mPackageId = bundle.getString("package");
		mTrialBook = bundle.getBoolean("isTrial");
		mIsEDM = bundle.getBoolean("isEDM");
		isImportBook = bundle.getBoolean("isImportBook", false);
		mFormat = bundle.getInt("format");
		mOrderType = bundle.getInt("OrderType");
		mRecommendBook = bundle.getBoolean("isRecommenBook");
		mIsClassicalDocument = bundle.getBoolean("isClassical");
		mIsCatalog = bundle.getBoolean("isCatalog");
		mBookLogShelfType = bundle.getInt("BookLogShelfType");
		mReadChapter = BookLogic.getInstance().getLastReadChapter(bookId);
		mConcealChapter = BookLogic.getInstance().getMaskListNotReadChapter(bookId);
		
		// An imported book with no reading record opens at chapter 1 and is treated as never
		// opened, which also shows the edit tips.
		if (isImportBook) {
			if (mReadChapter <= 0) {
				mReadChapter = 1;
				mIsNeverOpen = true;
				mIsShowEditTips = true;
			}
		}
		
		// recommended books start from their first readable chapter
		if (!mIsEDM) {
			// mRecommendReadAll is only set when the book has at least one readable chapter, and
			// the first of them becomes the start chapter.
			if (mRecommendBook) {
				ArrayList<Integer> trialChapterList = BookLogic.getInstance().getBookLimitationCanReadListByChapter(bookId);
				if (trialChapterList != null && trialChapterList.size() > 0) {
					mChapter = "" + String.valueOf(trialChapterList.get(0));
					mRecommendReadAll = mRecommendBook;
				}
				Log.d(LOGTAG, "trialChapterList: " + trialChapterList.size() + ",mRecommendReadAll:" + mRecommendReadAll);
			}
		}

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		density = metrics.density;

		// A positive requested chapter overrides the last read chapter; a missing or non-positive
		// one falls back to chapter 1.
		if (mChapter != null && Integer.valueOf(mChapter) > 0) {
			mReadChapter = Integer.valueOf(mChapter);
		}

		Log.d(LOGTAG, "onCreate mReadChapter: " + mReadChapter + ",mChapter:" + mChapter);

		if (mChapter == null || Integer.valueOf(mChapter) <= 0) {
			mChapter = "1";
		}

		// screen size changed: restart the reader
		if (mWidth > 0 && mHeight > 0) {
			if (mWidth != metrics.widthPixels || mHeight != metrics.heightPixels) {
				// The restart intent carries only the book id.
				Intent startActivity = new Intent(this, EPubReaderActivity.class);
				Bundle b = new Bundle();
				b.putString("bookid", bookId);
				startActivity.putExtras(b);

				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				// The activity is relaunched about 100 ms later through AlarmManager, after this
				// instance has finished.
				mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, PendingIntent
						.getActivity(this, 0, startActivity,
								Intent.FLAG_ACTIVITY_NEW_TASK));

				// The new size is stored before finishing so the relaunched instance sees no
				// change and does not restart again.
				mWidth = metrics.widthPixels;
				mHeight = metrics.heightPixels;

				finish();
				return;
			}
		} else {
			mWidth = metrics.widthPixels;
			mHeight = metrics.heightPixels;
		}

		mBookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);

		if (isImportBook) {
			if (!mIsShowEditTips)
				checkIsShowEditTips();
		}

		Log.d(LOGTAG, mRecommendBook ? "\u63a8\u85a6\u66f8\u7c4d" : "\u4e00\u822c\u66f8\u7c4d");
		Log.d(LOGTAG, mIsClassicalDocument ? "\u7cbe\u9078\u6587\u7ae0" : "\u4e00\u822c\u66f8\u7c4d");

		mWorkingDirectory = getBookExtractDirPath(bookId, false);

		firstOpen = true;

		initHandler();

		initView();

		initQuickToolBar();

		checkMetaDownload();

		if (mBookInfo != null) {
			// Order type 1 marks the book as a monthly title.
			isMonthly = mBookInfo.getOrderType() == 1;

			BookLogic.ReaderBuyOrTruckStatus mReaderStatus = BookLogic.getInstance().getReaderBuyOrTruckStatus(mBookInfo);

			readerHeaderBar.setReaderBuyOrTruckStatus(mReaderStatus);

			readerHeaderBar.setIsImportBook(isImportBook);

		}

		// The reader is only built once the book meta data is complete; otherwise loading and
		// streaming continue below.
		if (bookMetaIsFinish(bookId)) {

			initReader();

			if (mIsClassicalDocument) {
				BookShelfLogic.getInstance().updateChapterDownloadedRecommendId(bookId, mChapter);
			}
		}

		initReaderLoading();

		initStreaming();

		rcr = new ResultCodeReciver(this);
		rcr.registerReceiver();

		UserPreferencesManager.getInstance().setReaderIsOpen(bookId);
	}

	@Override
	public void finish() {
		// The document log is saved before streaming is cancelled and the activity closes.
		BookLogManager.getInstance().saveLastMyDocLog();

		final String userId = SystemManager.getInstance().getCurrentUser();

		// stop any running streaming download of this book
		if (BookLogic.getInstance().isBookDownloadedStreaming(userId, bookId)) {
			DownloadLogic.getInstance().cancelStreaming(userId, bookId);
		}
		super.finish();
	}

	/**
	 * Always called here with isTrial false; subclasses may override the path lookup.
	 */
	protected String getBookExtractDirPath(String bookId, boolean isTrial) {
		return BookManager.getInstance().getBookExtractDirPath(bookId,
				isTrial);
	}

}
