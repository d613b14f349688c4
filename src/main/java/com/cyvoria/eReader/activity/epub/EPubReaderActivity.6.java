package com.cyvoria.eReader.activity.epub;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.view.ReaderDownloadFormatView;
import com.cyvoria.eReader.view.ReaderHeaderView;
import com.cyvoria.eReader.view.ReaderQuickToolBar;
import com.cyvoria.eReader.view.ScrollToolView;
import com.cyvoria.eReader.viewer.BookEnumType;
import com.cyvoria.eReader.viewer.epub.EPubRenderView;
import com.cyvoria.eReader.viewer.epub.NewEPubStructure;
import com.cyvoria.eReader.viewer.epub3.EPub3Structure;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewStatus;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewType;
import java.lang.reflect.InvocationTargetException;

/**
 * Reader screen for EPUB books: builds the header bar, bottom tool bar, popups and loading overlay
 * around an EPubRenderView, and starts chapter streaming again when loading fails.
 */
public class EPubReaderActivity extends BaseReaderActivity implements
		OnFragmentAction {
	private static final String LOGTAG = EPubReaderActivity.class
			.getSimpleName();

	private NewEPubStructure mEpub;
	private EPub3Structure mEpub3;

	private int mBookLogShelfType;

	protected int mFormat;

	protected String bookId;

	private EPubRenderView eRenderView;

	private FrameLayout mEReaderLayout;

	private ImageButton bookMarkImg;

	private ImageButton bookDrawLineImg;

	private BookInfo mBookInfo;

	private ResultCodeReciver rcr;
	
	private int mNowChapter = 1;

	private boolean isOnCreate = false;

	/**
	 * Settings are loaded here only when isOnCreate is false. The two receivers are registered on
	 * every start and removed in onStop, so each start/stop pair stays balanced.
	 */
	protected void onStart() {
		super.onStart();

		if (!isOnCreate) {
			String userId = SystemManager.getInstance()
					.getCurrentUser();
			initSettingData(userId);
		}

		IntentFilter deleteIntentFilter = new IntentFilter(
				RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(deleteReceiver,
				deleteIntentFilter);
		IntentFilter orderIntentFilter = new IntentFilter(
				RequestType.ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(orderReceiver,
				orderIntentFilter);

		if (eRenderView != null) {
			eRenderView.onStartMusic();
		}

	}

	protected void onStop() {
		super.onStop();
		CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
		CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
		if (eRenderView != null) {
			eRenderView.onPauseMusic();
		}
	}

	/**
	 * Stops streaming for this bookId and releases the web view when the activity is finally torn
	 * down, not when it only stops.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (eRenderView != null) {
			eRenderView.destoryWebView();
		}
		DownloadLogic.getInstance().pauseStreaming(bookId);
		if (rcr != null) {
			rcr.unregisterReceiver();
		}

	}

	/**
	 * Back closes the zoom view first, then the bottom tool bar. Each of these returns false, so
	 * the activity stays open. Only when neither is shown does media stop and the default back
	 * handling run. That step calls eRenderView without a null check.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean rtrValue = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			rtrValue = false;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (eRenderView != null && eRenderView.isShowZoomInView()) {
				eRenderView.closeZoomInView();
				return rtrValue;
			}
			if (scrollToolView != null && scrollToolView.isToolBarShown()) {
				scrollToolView.hideBottomToolBar();
				return rtrValue;
			}
			eRenderView.stopAllMidea();
		}
		rtrValue = super.onKeyUp(keyCode, event);
		return rtrValue;
	}


	protected ReaderQuickToolBar quickBottomToolBar;
	QuickPopupViewC popoutReportView;

	QuickPopupViewC popoutSettingView;
	QuickPopupViewC popouDownloadFormatView;
	private ReaderHeaderView readerHeaderBar;
	private ImageView btnBack;
	private ImageView btnPublics;
	private ImageView btnMenu;
	private ImageView btnReport;
	private ImageView btnSetting;
	private SeekBar mSeek;
	private TextView mPageTextView;
	private TextView mChapterTextView;

	/**
	 * Must run after setContentView, since every view is looked up by id. quickBottomToolBar is
	 * created here and handed to scrollToolView.
	 */
	protected void initView() {
		mEReaderLayout = (FrameLayout) findViewById(R.id.epub_reader_layout);
		eRenderView = (EPubRenderView) findViewById(R.id.epub_reader_layout_renderview);
		bookMarkImg = (ImageButton) findViewById(R.id.epub_reader_bookmark);
		bookDrawLineImg = (ImageButton) findViewById(R.id.epub_reader_booknote);
		mPageTextView = (TextView) findViewById(R.id.epub_pagetext);
		mChapterTextView = (TextView) findViewById(R.id.epub_chapter_text);
		bookMarkImg.setOnClickListener(mBookMarkImgBtnClick);
		bookDrawLineImg.setOnClickListener(mBookDrawLineBtnClick);

		popLayout = (FrameLayout) findViewById(R.id.popLayout);

		// Add scrollToolView
		scrollToolView = (ScrollToolView) findViewById(R.id.scroll_tool_view);
		quickBottomToolBar = new ReaderQuickToolBar(EPubReaderActivity.this);
		scrollToolView.setBottomToolView(quickBottomToolBar);
		
		// Bookmark button size is 39x36 dp. It is pinned to the right only in horizontal reading
		// mode.
		FrameLayout.LayoutParams pam = new FrameLayout.LayoutParams(
				(int) SystemManager.getInstance().convertDpToPixel(39),
				(int) SystemManager.getInstance().convertDpToPixel(36)
				);
		
		if (!eRenderView.isVertical()) {
			pam.gravity = Gravity.RIGHT;
		}

		bookMarkImg.setLayoutParams(pam);
		settingData = BookLogic.getInstance().getBookSetting();

		readerHeaderBar = (ReaderHeaderView) findViewById(R.id.reader_actionbar);
		mSeek = (SeekBar) readerHeaderBar
				.findViewById(R.id.reader_actionbar_seeker);
		mLayoutSeek = (LinearLayout) readerHeaderBar
				.findViewById(R.id.reader_actionbar_layout_seek);
		btnBack = (ImageView) readerHeaderBar
				.findViewById(R.id.reader_actionbar_back);
		btnPublics = (ImageView) readerHeaderBar
				.findViewById(R.id.reader_actionbar_publish);
		btnMenu = (ImageView) readerHeaderBar
				.findViewById(R.id.reader_actionbar_menu);
		btnReport = (ImageView) readerHeaderBar
				.findViewById(R.id.reader_actionbar_report);
		btnSetting = (ImageView) readerHeaderBar
				.findViewById(R.id.reader_actionbar_setting);

		readerHeaderBar
				.setReaderHeaderViewOnClickListener(new ReaderHeaderView.ReaderHeaderViewOnClickListener() {
					@Override
					public void onClick(int ClickType, View v) {
						// 5 is the download button of the header bar
						if (ClickType == 5) {

							// Opening the download popup first closes the report and setting
							// popups. Pressing the download button a second time only closes the
							// download popup.
							if (popoutReportView != null
									&& popoutReportView.isShowing()) {
								popoutReportView.dismiss();
							}
							if (popoutSettingView != null
									&& popoutSettingView.isShowing()) {
								popoutSettingView.dismiss();
							}
							if (popouDownloadFormatView != null
									&& popouDownloadFormatView.isShowing()) {
								popouDownloadFormatView.dismiss();
							} else
								showDownloadFormatPopup(v);
						}
					}
				});

		// Reflection keeps this call working on builds without setLayerType. A missing method is
		// ignored silently; the other failures are only printed.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// Switch the seek bar to a software layer through reflection
			try {
				mSeek.getClass()
						.getMethod("setLayerType", int.class, Paint.class)
						.invoke(mSeek, View.LAYER_TYPE_SOFTWARE, null);
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		mSeek.setOnSeekBarChangeListener(mSeekBarChangeListener);
		btnBack.setOnClickListener(mBackImgBtnClick);
		
		btnPublics.setOnClickListener(mNotifyBtnClick);
		

		btnMenu.setOnClickListener(mMenuBtnClick);
		btnReport.setOnClickListener(mReportBtnClick);
		btnSetting.setOnClickListener(mSettingBtnClick);
		
		checkOrderBook();
		
		// Classical documents hide the bookmark button. Other books show the seek layout instead.
		if (mIsClassicalDocument) {
			readerHeaderBar.isClassicalDocument();
			bookMarkImg.setVisibility(View.GONE);
		} else {
			mLayoutSeek.setVisibility(View.VISIBLE);
		}

		initFormatView();
	}

	ReaderDownloadFormatView mFormatView;

	private void initFormatView() {
		mFormatView = new ReaderDownloadFormatView(this);
		mFormatView
				.setFormatOnClickListener(new ReaderDownloadFormatView.ReaderFormatOnClickListener() {

					@Override
					public void onClick(int type) {
						switch (type) {
						case 0:
							Log.d(LOGTAG, "2.download audio...");
							break;
						case 1:
							Log.d(LOGTAG, "2.download epub...");
							break;
						case 2:
							Log.d(LOGTAG, "2.download pdf...");
							break;
						}
					}
				});
		
		mFormatView.setEpubBtnVisibility(View.GONE);
		mFormatView.setPDFBtnDisable();
	}

	/**
	 * A new popup is built on each open. The dismiss listener detaches mFormatView so the shared
	 * view can be added to the next popup, and clears the field so the header click handler sees
	 * it as closed.
	 */
	private void showDownloadFormatPopup(final View v) {
		v.setBackgroundResource(R.drawable.toolbar_download);
		popouDownloadFormatView = new QuickPopupViewC(v.getContext(),
				QuickPopupView.QuickOrientation.VERTICAL,
				QuickPopupView.QuickPositionPriority.DOWN, true,
				SystemManager.getInstance().convertDpToPixel(9));
		popouDownloadFormatView
				.setArrowUpImageResource(R.drawable.setting_arrow);
		popouDownloadFormatView.addChildView(mFormatView);
		popouDownloadFormatView.setOutsideTouchable(false);
		popouDownloadFormatView
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						v.setBackgroundResource(R.drawable.toolbar_download_selector);
						popouDownloadFormatView.removView(mFormatView);
						popouDownloadFormatView = null;
					}
				});
		popouDownloadFormatView.showAt(v, QuickPopupView.QuickPosition.BOTTOM);
	}

	protected ReaderLoadingView loadingView;
	protected FrameLayout popLayout;
	protected ScrollToolView scrollToolView;

	/**
	 * The workingDirectory argument is not used; mWorkingDirectory is passed instead.
	 */
	protected void initReaderView(String workingDirectory) {
		eRenderView.init(mWorkingDirectory, mEpub, mEpub3, readerListener,
				gestureListener, isImportBook);
		eRenderView.setBookData(bookId, mBookInfo);
	}


	private BookSetting settingData;

	private boolean isImportBook;

	private boolean mIsEDM = false;

	private String mWorkingDirectory;
	
	boolean mIsCatalog = false;
	boolean mIsClassicalDocument = false;

	
	protected View.OnClickListener mMenuBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// show menu
			mHandler.postDelayed(new Runnable() {
				public void run() {
					showQuickMenu(false);
				}
			}, 100);

		}
	};


	/**
	 * Media is stopped before finish so playback does not go on after the activity closes.
	 */
	protected View.OnClickListener mBackImgBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			eRenderView.stopAllMidea();
			EPubReaderActivity.this.finish();
		}
	};

	/**
	 * Picks the parser from mFormat: 0 builds a NewEPubStructure, and any other value builds an
	 * EPub3Structure, so only one of mEpub and mEpub3 is set. A parse failure shows the error
	 * message but does not return early.
	 */
	protected void initEpub(String workingDirectory) {
		// The key comes from the device's ANDROID_ID. If that is null, a fixed fallback string is
		// used instead.
		String aesKey = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (aesKey == null) {
			aesKey = "YOUR_FALLBACK_AES_KEY";
		}
		if (mFormat == 0) {
			mEpub = new NewEPubStructure(workingDirectory, aesKey,
					BookEnumType.EncryptType.UNENCRPT);

			if (!mEpub.parse()) {
				openBookErrorMsg();
			}
		} else {
			mEpub3 = new EPub3Structure(workingDirectory, aesKey,
					BookEnumType.EncryptType.UNENCRPT);
			if (!mEpub3.parse()) {
				openBookErrorMsg();
			}

		}
	}

	
	protected View.OnClickListener mBookDrawLineBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

		}
	};

	private LinearLayout mLayoutSeek;

	/**
	 * Creates the loading view once, with a dark background when the book setting is "#252525" and
	 * white otherwise. Later calls reuse it and only change its status, so a later change of
	 * background colour does not reach it.
	 */
	public void showReaderLoading(ReaderLoadingViewStatus status) {

		if (loadingView == null) {
			BookSetting setting = BookLogic.getInstance().getBookSetting();
			if (setting.getBackgroundColor().equals("#252525")) {
				loadingView = new ReaderLoadingView(EPubReaderActivity.this,
						Color.parseColor("#252525"));
			}else {
				loadingView = new ReaderLoadingView(EPubReaderActivity.this,
						Color.WHITE);
			}
		}
		loadingView.setReaderLoadingStatus(status);

		// The listener is replaced on every call. For fail and timeout, the retry path depends on
		// the book kind: mIsEDM takes the trial chapter stream, catalog or classical documents
		// take the single-chapter stream, and everything else takes the full chapter stream. All
		// three resume from mNowChapter.
		loadingView
				.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {
					@Override
					public void press(ReaderLoadingViewType type) {
						switch (type) {
						case PRESS_BACK:
							EPubReaderActivity.this.finish();
							break;
						case PRESS_FAIL:
						case PRESS_TIMEOUT:
							if (mIsEDM) {
								DownloadLogic
										.getInstance()
										.startOnlyChapterStreamingByTrial(
												SystemManager.getInstance()
														.getCurrentUser(),
												bookId, mNowChapter,
												mBookLogShelfType);
							} else if (mIsCatalog || mIsClassicalDocument) {
								DownloadLogic.getInstance()
										.startOnlyChapterStreaming(
												SystemManager.getInstance()
														.getCurrentUser(),
												bookId, mNowChapter,
												mBookLogShelfType);
							} else {
								DownloadLogic.getInstance()
										.startChapterStreaming(
												SystemManager.getInstance()
														.getCurrentUser(),
												bookId, mNowChapter,
												mBookLogShelfType);
							}

							showLoadingView(ReaderLoadingViewStatus.DISPLAY_LOADING);
							break;
						default:
							break;
						}
					}
				});

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		// Clearing first keeps exactly one loading view in popLayout. Adding the same view again
		// without removing it would throw, because it would already have a parent.
		popLayout.removeAllViews();
		popLayout.addView(loadingView, params);

	}

	/**
	 * Does nothing if showReaderLoading has never run. Only DOWNLOAD_TIMEOUT maps to the timed-out
	 * screen; every other error type shows the fail screen. The status is set on the UI thread
	 * because this may be called from elsewhere.
	 */
	private void openLoadingError(final DownloadLogic.DownloadErrorType type) {
		if (loadingView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ReaderLoadingViewStatus status = ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
					if (type != DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT) {
						status = ReaderLoadingViewStatus.DISPLAY_FAIL;
					}

					loadingView.setReaderLoadingStatus(status);
				}
			});
		}
	}
}
