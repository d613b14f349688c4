package com.cyvoria.eReader.activity.ppdf;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.fragment.reader.SummaryFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.util.UriUtils;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PPdfGestureFilter;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
		protected BookInfo bookInfo;

    protected String articleId;
	protected String bookID;
	protected boolean isChangeChapter;
	protected boolean isImportBook;
	protected boolean isRecommend;
	protected boolean isRightDirection;
	protected boolean isSingleChapter;
	protected Handler mHandler;
	protected ImageView mMarkView;
	protected HashMap<Integer, String> mMultipleBookFromat;
	protected HashMap<String, BookInfo> mMultipleBookInfo;
	protected ReaderQuickMenuFragment mQuickMenuFragment;
	protected Toast mToast;
	protected ReaderToolViewV6 mToolView;
	protected PPdfBook pdfBook;
	protected PDFViewer pdfViewer;
	protected BookSetting settingData;
	protected String userID;
	protected int currentPage = 0;
	protected float maxScaleSize = 0.0F;
	protected boolean isViewPagerGesture = false;
	protected final int ON_SIDE_DISTANCE = 30;
	protected int titleBarCloseTimeLimit = 700;
	protected boolean openGallery = false;
	protected boolean actionBarExCloseing = false;

	private final int DRAW_TOOL_COLOR_RED = 0xAE1342;
	private final int DRAW_TOOL_COLOR_YELLOW = 0xFDC234;
	private final int DRAW_TOOL_COLOR_GREEN = 0xCDEF79;
	private final int DRAW_TOOL_COLOR_BLUE = 0x477DD0;
	private int DRAW_STROKE_2 = 2, DRAW_STROKE_4 = 4, DRAW_STROKE_6 = 6, DRAW_STROKE_8 = 8;
	private int ERASER_RATIO = 4;
	protected String mTuyaFileName = "";

	protected int mTuyaSeqId = 0;
	protected String logChapter = "";
	protected int logPageHit = 0;
	protected int logPage = -1;
	protected DownloadLogic.DownloadErrorType errorType = null;
	protected String articleChapter = "";
	public String ga_category = "", ga_action = "", ga_label = "";
	public int ga_value = 0;

	protected int tmpPageNo = 0;
	protected int minReadIndex = -1;
	protected int maxReadIndex = -1;
	private boolean enableTurnByClick = false;
	private boolean isNeverOpen = false;
	private boolean isShowEditTips = false;
	private List<ServerChapter> mServerChapter = new ArrayList<>();
	private boolean mIsLastPage = false;
	private long mStartReadTime = 0L;
	private boolean mIsLastChapter = false;
	private boolean isOTTORegistered = false;
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			RequestEvent.DeleteOrderBookNotification Notified = (RequestEvent.DeleteOrderBookNotification) bundle.getSerializable("event");
			long ticket = bundle.getLong("ticket");

			// Each broadcast carries a ticket, and only the one matching this activity's delete
			// request is handled. Others are ignored, since the same action can come from other
			// screens.
			if (deleteTicketId == ticket) {
				switch (Notified) {
					case SUCCEED:
							Toast.makeText(NewPurePdfActivity.this, "已將\"" + subscribeName + "\"取消追蹤", Toast.LENGTH_SHORT).show();
							break;
					case ERROR:
						Dialog dialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this, R.style.ShelfBookInfoDialog,"取消新刊追蹤失敗",getString(R.string.reader_button_ok),new CustomAlertDialogBuilder.CustomAlertDialogListener(){

							@Override
							public void onLeftBtnOnClick() {

							}

							@Override
							public void onRightBtnOnClick() {
								// The right button sends a new subscribe request for this book.
								BookLogic.getInstance().subscribeBook(bookID,bookInfo.getBook_name(),bookInfo.getBook_ISBN());
							}
						});
						dialog.setCancelable(true);
						dialog.show();
						break;
					default:
						break;
				}
			}
		}
	};
	private long deleteTicketId;
	private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			RequestEvent.OrderBookNotification Notified = (RequestEvent.OrderBookNotification) bundle.getSerializable("event");
			long ticket = bundle.getLong("ticket");

			// Only the broadcast whose ticket matches this activity's own order request is acted
			// on.
			if (orderTicketId == ticket) {
				switch (Notified) {
					case SUCCEED:
							Toast.makeText(NewPurePdfActivity.this, "已將\"" + subscribeName + "\"加入追蹤", Toast.LENGTH_SHORT).show();
							break;
					case ERROR:
						String message = bundle.getString("message");
						// A message of "1" gets a short toast instead of the failure dialog.
						if (("1".equals(message))) {
							Toast.makeText(NewPurePdfActivity.this,"無此系列書籍",Toast.LENGTH_SHORT).show();
						}else{
							Dialog dialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this, R.style.ShelfBookInfoDialog ,"加入新刊追蹤失敗",getString(R.string.reader_button_ok),new CustomAlertDialogBuilder.CustomAlertDialogListener(){

								@Override
								public void onLeftBtnOnClick() {

								}

								@Override
								public void onRightBtnOnClick() {

								}
							});
							// Unlike the delete-failure dialog, this one cannot be dismissed by
							// back or outside touch, and both buttons do nothing.
							dialog.setCancelable(false);
							dialog.show();

						}


						break;
					default:
						break;
				}
			}
		}
	};
	private long orderTicketId;
	private boolean is_two_page_mode = false;
	private boolean is_portrait_mode = true;
	private int gobackPageNo = -1;

	private KollectDialogFragment permissionAskingDialogFragment = null;
	protected long startTime = 0L;
	protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

	public final ActivityResultLauncher<PickVisualMediaRequest> pickEmailLauncher = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(), uri -> {
				if (uri != null) {
					// Turns the picked uri into a persistent one before handing it to the tool
					// view, so it can still be read after this callback.
					Uri uriMyFile = UriUtils.getPersistentUri(this, uri);
					if (mToolView != null) {
						mToolView.setImageAttachment(uriMyFile);
					}
				}
			});
	public final ActivityResultLauncher<PickVisualMediaRequest> pickCoverLauncher = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(), uri -> {
				if (uri != null) {
					String path = UriUtils.copyUriToFile(this, uri, "book_cover_" + bookID);
					if (path != null) {
						String coverUrl = "file://" + path;
						mToolView.setImportBookCover(Uri.parse(coverUrl));
						BookDBManager.getInst().updateBookDetailCoverURL(bookID, coverUrl);
					}
				}
			});

	private boolean mHasBeenDownloaded = false;

	/**
	 * messenger and isBound are set only while the bound service is connected, and both are
	 * cleared when it disconnects.
	 */
	protected ServiceConnection SConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			messenger = new Messenger(service);
			isBound = true;
		}

		public void onServiceDisconnected(ComponentName name) {
			messenger = null;
			isBound = false;
		}
	};

	private Messenger messenger;

	private boolean isBound = false;

	private int progressLimit = 99;

	private FacebookCallback<Sharer.Result> mFBShareCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onSuccess(Sharer.Result sharerResult) {

			// The share is logged only when a book id is present and non-empty.
			if (bookInfo != null && bookInfo.getBook_id() != null && bookInfo.getBook_id().length() != 0) {
				BookLogManager.getInstance().saveFBSharePostedLog(bookInfo.getBook_id());
			}
		}

		@Override
		public void onError(FacebookException e) {
		}

		@Override
		public void onCancel() {
		}

	};

	private FacebookCallback<Sharer.Result> mFBShareAtricleCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onSuccess(Sharer.Result sharerResult) {

			// The article share is logged only for a non-empty articleId.
			if (articleId != null && articleId.length() != 0) {
				BookLogManager.getInstance().saveFBSharePostedArticleLog(articleId);
			}
		}

		@Override
		public void onError(FacebookException e) {
		}

		@Override
		public void onCancel() {
		}

	};

	private ReaderToolViewV6.ReaderToolViewListener mReaderToolListener = new ReaderToolViewV6.ReaderToolViewListener() {

		@Override
		public void onClickFontBtn(int fontType) {

		}

		@Override
		public void onClickPageModeBtn(boolean isCombine) {

		}
		

		@Override
		public void onClickCombineBtn(int comibine) {

		}

		@Override
		public void onClickAlignBtn(int align) {

		}

		@Override
		public void onClickResetBtn() {

		}

		@Override
		public void onClickBackBtn() {

			// The opened type is set to "-1" before finishing. finish runs 300 ms later on
			// mHandler.
			setReaderOpenedType("-1");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 300);
		}

		@Override
		public void onClickFormatTool(int formatType, String bookId) {
			String seriesID = "";
			// Tool format codes map to different keys in mMultipleBookFromat: 0 to 5, 1 to 0, 2 to
			// 6. Any other code, or a missing key, leaves seriesID empty, and nothing happens.
			switch (formatType) {
				case 0:
					seriesID = mMultipleBookFromat.containsKey(5) ? mMultipleBookFromat.get(5) : "";
					break;
				case 1:
					seriesID = mMultipleBookFromat.containsKey(0) ? mMultipleBookFromat.get(0) : "";
					break;
				case 2:
					seriesID = mMultipleBookFromat.containsKey(6) ? mMultipleBookFromat.get(6) : "";
					break;
			}


			if (seriesID != null && !"".equals(seriesID)) {
				BookInfo info = mMultipleBookInfo.get(seriesID);

				// mMultipleBookInfo is read without a null check, so every seriesID stored in the
				// format map needs a matching entry here.
				if (info.getIsDownloaded()) {
					//切換閱讀器
					finish();
					UserPreferencesManager.getInstance().setReaderToOpenBook(seriesID);
				} else {
					int downloadState = info.getDownloadState();
					// Only download state -2 gets the dialog with book details, and a missing file
					// size falls back to "0". Every other state calls the dialog with nulls.
					if (downloadState == -2) {
						showDownloadBookDialog(seriesID, bookId, (info.getFileSize() != null) ? info.getFileSize() : "0");
					} else {
						showDownloadBookDialog(null, null, null);
					}
				}
			}
		}

		@Override
		public void onClickBookmarkBtn() {
			int singlePageNum = 0;
			// In landscape two-page mode the bookmark side depends on the page inside the chapter
			// and the reading direction. Portrait or single-page mode always passes
			// isRightDirection.
			if (!is_portrait_mode && is_two_page_mode) {

				singlePageNum = getSingleChapterPageIndex(currentPage);
				if (isRecommend || isSingleChapter || singlePageNum != 0) {
					toggleBookMark(true);
				} else {
					toggleBookMark(!isRightDirection);
				}
			} else {
				toggleBookMark(isRightDirection);
			}
		}

		@Override
		public void onClickSummaryBtn() {

			// Summaries are for members only. Logged-out and trial users get a toast and nothing
			// opens.
			if (!PersonalLogic.getInstance().isLogin() || PersonalLogic.getInstance().isTrialUser()) {
				Toast.makeText(NewPurePdfActivity.this, "此為書城會員專屬功能", Toast.LENGTH_SHORT).show();
				return;
			}

			Integer chid = pdfBook.findChapterByPage(currentPage);
			SummaryData data = getSummary(chid);

			if (data != null) {
				SummaryFragment fragment = SummaryFragment.newInstance(data.getTitle(), data.getContent(), bookID, bookInfo.getBook_name(), bookInfo.isBookRent());
				// The "summary" tag stops a second summary fragment from being stacked when the
				// button is tapped again.
				if (getSupportFragmentManager().findFragmentByTag("summary") == null) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.ppdf_popLayout, fragment, "summary");
					ft.addToBackStack(null);
					ft.commitAllowingStateLoss();
					// Pending transactions run right away so the tag check sees this fragment on
					// the next tap.
					getSupportFragmentManager().executePendingTransactions();
					BookLogManager.getInstance().saveSummaryClickLog("book_summary", "reader", bookID, chid.toString());
				}
			}
		}

		@Override
		public void onClickDirectionBtn(boolean isRightDirection) {

		}

		@Override
		public void onClickReadingNotesBtn() {

			openQuickMenu(false);
		}

		@Override
		public void setFontLevel(int level) {

		}

		@Override
		public void setLineHeight(int height) {

		}

		@Override
		public void onClickPrevBtn() {
			mHandler.post(() -> {
				// The saved go-back position is stored as a string and parsed here. A value that
				// is not a number throws inside the posted runnable.
				int prevPage = Integer.parseInt(UserPreferencesManager.getInstance().getPDFGobackPosition(userID));
                isChangeChapter = true;
                moveToPage(prevPage);
			});
		}

		@Override
		public void onClickPreviewBtn() {

		}

		@Override
		public void onClickSearchBtn() {

		}

		@Override
		public void onClickQuickInfoBtn() {

			openGallery();
		}

		@Override
		public void onClickLockScaleRatioBtn() {
			// When locked, the current ratio and screen point are saved for this user and book.
			// When unlocked, the saved lock is cleared.
			if(mToolView.isScaleRatioLock()){
				try {
					PointF p = pdfViewer.getScreenPoint();
					float ratio = pdfViewer.getScaleRatio();
					BookLogic.getInstance().setReaderScaleRatioLock(userID,bookID,ratio,p.x,p.y);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				BookLogic.getInstance().closeReaderScaleRatioLock(userID,bookID);
			}
			Toast.makeText(NewPurePdfActivity.this,mToolView.isScaleRatioLock() ? "PDF鎖定縮放倍率" : "PDF解除縮放倍率鎖定",Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onClickPageMethodBtn(boolean enableChapter, boolean enableTurnByClick, boolean enableAutoCatalog) {
			
			NewPurePdfActivity.this.enableTurnByClick = enableTurnByClick;
		}

		@Override
		public void onClickThemeModeBtn(ReaderToolViewV6.ReaderColorMode mode) {

		}


		@Override
		public boolean isScaleRatioLock() {
			if(settingData != null){
				return settingData.getKeepPdfScale();
			}
			return false;
		}

		@Override
		public void enableCustomLineHeight(boolean isEnable) {

		}

		@Override
		public int getNowPage() {
			return -1;
		}

		@Override
		public int getPageCount() {
			return -1;
		}

		@Override
		public String getDirection() {
			return "";
		}

        @Override
        public boolean isBookmarked() {
			String currentUser = SystemManager.getInstance().getCurrentUser();
			int singlePageNum = 0;
			// Adds 0 or 1 to the page number the same way the bookmark toggle picks a side, so the
			// check looks up the page that toggle would mark.
			if (!is_portrait_mode && is_two_page_mode) {
				singlePageNum = getSingleChapterPageIndex(currentPage);
				if (isRecommend || isSingleChapter || singlePageNum != 0) {
					singlePageNum = isRightDirection ? 1 : 0;
				}
			}

			// currentPage is zero-based, and the stored bookmark page is one-based.
			String bookPage = BookLogic.getInstance().getBookPageInChapter(bookID,currentPage + 1 + singlePageNum);
			return BookLogic.getInstance().checkBookMarkExist(currentUser,bookID,bookPage,currentPage + 1 + singlePageNum);
        }
    };
	private String subscribeName;

	private ReaderToolViewV6.ReaderToolViewDataProcessListener mReaderToolDataListener = new ReaderToolViewV6.ReaderToolViewDataProcessListener() {
		@Override
		public boolean isRecommendBook() {
			// Reports isSingleChapter, not isRecommend.
			return isSingleChapter;
		}

		@Override
		public boolean isImportBook() {
			return isImportBook;
		}

		@Override
		public boolean isBuyBook() {
			// Only books with order type 0 count as bought.
			return (bookInfo != null && bookInfo.getOrderType() == 0);
		}

		@Override
		public boolean isBookChapterShelf() {
			return NewPurePdfActivity.this.isBookChapterShelf();
		}

			@Override
			public String getBookId() {
				return bookID;
			}

		@Override
		public boolean hasSummary() {

			// With no book loaded or no chapter for the current page, there is no summary.
			if(pdfBook == null){
				return false;
			}
			Integer chid = pdfBook.findChapterByPage(currentPage);
			if(chid == null){
				return false;
			}
			SummaryData data = getSummary(chid);
			return data != null;
		}
	};



	private PPdfGestureFilter.GestureListener mListener = new PPdfGestureFilter.GestureListener() {

		// Last cumulative ratio seen in the current pinch, used by onScale to turn cumulative
		// ratios into per-event factors.
		private float scaleRatio = 1.f;
	
		@Override
		public boolean onTouch(MotionEvent event) {
			// Cleared on every touch, so the tap, double-tap and long-press handlers return early
			// only for a flag set after this point in the same gesture.
			isViewPagerGesture = false;
			return false;
		}
	
		@Override
		public void onSwipe(PPdfGestureFilter.GestureType type) {
			
			if (type == PPdfGestureFilter.GestureType.SWIPE_DOWN) {
				try {
					if(pdfViewer.isFitScale() && !isSingleChapter){
						openGallery();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onSingleTap(MotionEvent event) {

			if (isViewPagerGesture) {
				return;
			}

			float X, Y, ONE_THIRD_SCREEN_SIZE, TWO_THIRD_SCREEN_SIZE;
			String area = "middle";

			X = event.getX();
			Y = event.getY();
			// Taps are sorted by screen width into thirds. Example: at 1080 px wide, x below 360
			// is "left", above 720 is "right", and anything between, including exactly 360 or 720,
			// stays "middle".
			ONE_THIRD_SCREEN_SIZE = (getResources().getDisplayMetrics().widthPixels) / 3f;
			TWO_THIRD_SCREEN_SIZE = (getResources().getDisplayMetrics().widthPixels) * 2f / 3f;
			if (X < ONE_THIRD_SCREEN_SIZE) {
				area = "left";
			} else if (X > TWO_THIRD_SCREEN_SIZE) {
				area = "right";
			}
				Log.d("###","SingleTap x=" + X +", y="+Y+", area="+area);
			if(mMarkView != null){
				int[] location = new int[2];
				mMarkView.getLocationOnScreen(location);//mMarkView是被点击的书签
				int x = location[0];
				int y = location[1];
				int w = mMarkView.getWidth();
				int h = mMarkView.getHeight();
				// A tap strictly inside the mark view's on-screen bounds opens the crop view
				// instead of the normal single-tap action. Bounds come from getLocationOnScreen,
				// so the event coordinates are compared in that same frame.
				if(X > x && X < x + w && Y > y && Y < y + h){
					// Not logged in and experience accounts are turned back here with a toast, and
					// the tap is used up without reaching onSingleTapEvent.
					if(!PersonalLogic.getInstance().isLogin()){
						// Cancel any earlier toast so repeated taps do not queue a line of login
						// messages.
						if (mToast != null) {
							mToast.cancel();
						}
						mToast = Toast.makeText(NewPurePdfActivity.this,getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
						mToast.show();
						return;
					} else if(PersonalLogic.getInstance().isExperience()){
						showToast(getResources().getString(R.string.experience_toast_no_favorite));
						return;
					}

					showCropView(mMarkView);
					return;
				}
			}

			onSingleTapEvent(true, area);

			
		}

		@Override
		public void onDoubleTap(MotionEvent event) {

			if (isViewPagerGesture) {
				return;
			}
			try {
				// maxScaleSize starts at 0, so half of it is passed as the zoom target only once
				// it has been set elsewhere.
				pdfViewer.onDoubleTap(event.getX(), event.getY(), maxScaleSize / 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			clearToolBar();

		}
	
		@Override
		public void onLongPress(MotionEvent event) {

			if (isViewPagerGesture) {
				return;
			}
				
			// Long press does nothing while a quick menu fragment is open or when isOpenTool() is
			// false.
			if (mQuickMenuFragment != null || !isOpenTool()) {
				return;
			}
			if (!PersonalLogic.getInstance().isLogin()) {
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(NewPurePdfActivity.this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
				mToast.show();
				return;
			} else if (PersonalLogic.getInstance().isExperience()) {
				showToast(getResources().getString(R.string.experience_toast_no_favorite));
				return;
			}

			showCropView();
			getEditBookMemo("5");
			clearToolBar();
		}

		@Override
		public void onScaleBegin(float focusX, float focusY) {
			// Reset to 1 at each pinch start so the first onScale factor equals its reported ratio
			// and no factor from the last pinch carries over.
			scaleRatio = 1.f;
			clearToolBar();
		}

		@Override
		public void onScale(float focusX, float focusY, float scaleRatio) {
			
			// Gesture callbacks report the ratio since the pinch began, but pdfViewer.onScale
			// takes a step factor, so divide by the last ratio seen. Example: reports 1.2 then 1.5
			// give factors 1.2 and 1.25, and their product is 1.5.
			float factor = scaleRatio / this.scaleRatio;
			this.scaleRatio = scaleRatio;
			try {
				pdfViewer.onScale(focusX, focusY, factor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void onScaleEnd(float focusX, float focusY, float scaleRatio) {

			try {
				pdfViewer.onScaleEnd();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void onDragBegin(MotionEvent event) {
			
			clearToolBar();
		}

		@Override
		public void onDrag(MotionEvent event, MotionEvent prevEvent, float dx, float dy) {

			try {
				pdfViewer.onDrag(dx, dy);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void onDragEnd(MotionEvent event, float dx, float dy) {

			try {
				pdfViewer.onDragEnd();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private boolean mEverGetChapterInfo = false;
}
