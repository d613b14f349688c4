package com.cyvoria.eReader.activity.epub;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.ArticleReadFinishView;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.view.ReaderEndPageView;
import com.cyvoria.eReader.view.ReaderHeaderView;
import com.cyvoria.eReader.view.ReaderStatisticView;
import com.cyvoria.eReader.view.ScrollToolView;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.cyvoria.eReader.viewer.epub.EPubRenderView;
import com.cyvoria.eReader.viewer.epub.EpubGestureFilter;

public class EPubReaderActivity extends BaseReaderActivity implements
		OnFragmentAction {

	private EPubRenderView eRenderView;
	private FrameLayout mEReaderLayout;
	private Handler mHandler;
	// Fixed View
	private ReaderHeaderView readerHeaderBar;
	protected ScrollToolView scrollToolView;

	private boolean isMonthly;
	private ImageView btnReport;
	QuickPopupViewC popoutSettingView;
	QuickPopupViewC popoutReportView;
	QuickPopupViewC popouDownloadFormatView;
	private ReaderStatisticView mReaderStatisticView;

	protected String bookId;
	private String isbn;
	private String bookName;
	protected String mPackageId;
	private int mOrderType;
	private long orderTicket;
	private long deleteTicket;

	protected UnLoginView mUnLoginView;
	protected BookReadFinishView mBookFinishView;
	protected ArticleReadFinishView mFinishView;
	private ReaderEndPageView mReaderEndPageView;

	protected UnRentView mUnRentView;
		
	private float density = 0;

	private boolean mRecommendBook = false;
	private boolean mRecommendReadAll = false;
	
	private boolean mIsEDM = false;
	
	boolean mIsClassicalDocument = false;
	private boolean mIsVertical = false;
	
			protected EpubGestureFilter.GestureListener gestureListener = new EpubGestureFilter.GestureListener() {

				@Override
				public void onDown(float x, float y) {
				}

				@Override
				public void onSwipe(EpubGestureFilter.GestureType type) {
					if (readerHeaderBar.isShown()) {
						if (popoutSettingView != null
								&& popoutSettingView.isShowing()) {
							popoutSettingView.dismiss();
						} else if (popoutReportView != null
								&& popoutReportView.isShowing()) {
							popoutReportView.dismiss();
						} else if (popouDownloadFormatView != null
								&& popouDownloadFormatView.isShowing()) {
							popouDownloadFormatView.dismiss();
						} else {
							// Hide Toolbar and Menu Bar
							toggleMenu();
						}
					}

				if (mReaderEndPageView != null) {
						mEReaderLayout.removeView(mReaderEndPageView);
						mReaderEndPageView = null;
						startReadLog();
					} else {
						eRenderView.stopAllMidea();
						Log.d("", "type: " + type);
						if (type == EpubGestureFilter.GestureType.SWIPE_LEFT) {
							// next page (previous page in vertical mode)
							if (!eRenderView.isVertical()) {
								
								// The finish and login/rent views block the page gesture
								if(mIsClassicalDocument && mFinishView != null && (type == EpubGestureFilter.GestureType.SWIPE_LEFT && eRenderView.isVertical() || type == EpubGestureFilter.GestureType.SWIPE_RIGHT && !eRenderView.isVertical())){
									return;
								}
								else if(((mRecommendReadAll || mIsEDM) && (mUnLoginView != null || mUnRentView != null)) || (mBookFinishView != null)){
									return;
								}
								
								eRenderView.nextPage();
							} else {


								if(mIsClassicalDocument && mFinishView != null && (type == EpubGestureFilter.GestureType.SWIPE_LEFT && eRenderView.isVertical() || type == EpubGestureFilter.GestureType.SWIPE_RIGHT && !eRenderView.isVertical())){
									removeArticleFinishView();
									return;
								}
								
								boolean isReturn = false;
			
								if(mIsClassicalDocument && mFinishView != null){
									removeArticleFinishView();
									isReturn = true;
								}
								
								if (mRecommendReadAll || mIsEDM) {
									if (mUnLoginView != null) {
										removeUnLoginView();
										isReturn = true;
									}
									if (mUnRentView != null) {
										removeUnRentView();
										isReturn = true;
									}
								}
								
								if (mBookFinishView != null) {
									removeBookFinishView();
									isReturn = true;
								}
								
								if (isReturn){
									return;
								}
								eRenderView.previousPage();
							}

							removeChgPageAlert();
						}
						else if (type == EpubGestureFilter.GestureType.SWIPE_RIGHT) {
							// previous page (next page in vertical mode)
							
							if (!eRenderView.isVertical()) {
								if(mIsClassicalDocument && mFinishView != null && (type == EpubGestureFilter.GestureType.SWIPE_LEFT && eRenderView.isVertical() || type == EpubGestureFilter.GestureType.SWIPE_RIGHT && !eRenderView.isVertical())){
									removeArticleFinishView();
									return;
								}
								
								boolean isReturn = false;

								if(mIsClassicalDocument && mFinishView != null){
									removeArticleFinishView();
									isReturn = true;
								}
								
								if (mRecommendReadAll || mIsEDM) {
									if (mUnLoginView != null) {
										removeUnLoginView();
										isReturn = true;
									}
									if (mUnRentView != null) {
										removeUnRentView();
										isReturn = true;
									}
								}
								
								if (mBookFinishView != null) {
									removeBookFinishView();
									isReturn = true;
								}
								
								if (isReturn){
									return;
								}
								eRenderView.previousPage();
							} else {
								if(mIsClassicalDocument  && mFinishView != null){
									if(type == EpubGestureFilter.GestureType.SWIPE_LEFT && eRenderView.isVertical() || type == EpubGestureFilter.GestureType.SWIPE_RIGHT && !eRenderView.isVertical()){
										return;
									}
									
									if(eRenderView.isVertical()){
										return;
										
									}else{
										return;
									}
								}
								
								if(((mRecommendReadAll || mIsEDM) && (mUnLoginView != null || mUnRentView != null)) || (mBookFinishView != null)){
									return;
								}
								eRenderView.nextPage();
							}
							removeChgPageAlert();
							
						} else if (type == EpubGestureFilter.GestureType.SWIPE_DOWN) {
						} else if (type == EpubGestureFilter.GestureType.SWIPE_UP) {
						}
					}
				}

				@Override
				public void onSingleTap(float x, float y) {
					int epubW = eRenderView.getWidth();
					
					if (readerHeaderBar.isShown()) {
						if (popoutSettingView != null
								&& popoutSettingView.isShowing()) {
							popoutSettingView.dismiss();
						} else if (popoutReportView != null
								&& popoutReportView.isShowing()) {
							popoutReportView.dismiss();
						} else if (popouDownloadFormatView != null
								&& popouDownloadFormatView.isShowing()) {
							popouDownloadFormatView.dismiss();
						}
					}
					if(mFinishView != null){
						toggleMenu();
					}else if (readerHeaderBar.isShown()) {
						// Hide Toolbar and Menu Bar
						showDrawlineTag();
						readerHeaderBar.setVisibility(View.GONE);
					} else {
						if (!mIsVertical) {
							eRenderView.onSinglePress();
						}
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								Log.d("", "isInSelectionMode: "+eRenderView.isInSelectionMode());
								if (!eRenderView.isInSelectionMode()){
									Log.d("EpubJSClient", "onSingleTap "+eRenderView.getWebOnClickListener());
									if (eRenderView.getWebOnClickListener()){
										eRenderView.setWebClickListener(false);
									} else {
										if ((mRecommendReadAll && mUnLoginView == null && mUnRentView == null) || !mRecommendReadAll){
											
											if (scrollToolView.isToolBarShown()){
												scrollToolView.hideBottomToolBar();
											} else {
												toggleMenu();
											}
											
										}
										removeChgPageAlert();										
									}
								}
							}
						}, 200);
					}

				}

				@Override
				public void onDoubleTap(float x, float y) {
					float ex = x / density;
					float ey = y / density;

					if (readerHeaderBar.isShown()) {
						if (popoutSettingView != null
								&& popoutSettingView.isShowing()) {
							popoutSettingView.dismiss();
						} else if (popoutReportView != null
								&& popoutReportView.isShowing()) {
							popoutReportView.dismiss();
						} else if (popouDownloadFormatView != null
								&& popouDownloadFormatView.isShowing()) {
							popouDownloadFormatView.dismiss();
						} else {
							// Hide Toolbar and Menu Bar
							toggleMenu();
						}
					} else {
						eRenderView.clickView(ex, ey);
						removeChgPageAlert();
					}
				}

				@Override
				public void onLongPress(float x, float y) {
					if (readerHeaderBar.isShown()) {
						if (popoutSettingView != null
								&& popoutSettingView.isShowing()) {
							popoutSettingView.dismiss();
						} else if (popoutReportView != null
								&& popoutReportView.isShowing()) {
							popoutReportView.dismiss();
						} else if (popouDownloadFormatView != null
								&& popouDownloadFormatView.isShowing()) {
							popouDownloadFormatView.dismiss();
						} else {
							// Hide Toolbar and Menu Bar
							toggleMenu();
						}
					}
					
					if (!mIsVertical)
						eRenderView.onLongPress();
					
					if (mIsVertical)
						showToastMsg("直書模式不支援劃線功能");
					
					removeChgPageAlert();
				}
			};

			protected View.OnClickListener mNotifyBtnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popoutSettingView != null
							&& popoutSettingView.isShowing()) {
						popoutSettingView.dismiss();
					}
					if (popoutReportView != null
							&& popoutReportView.isShowing()) {
						popoutReportView.dismiss();
					}
					if (popouDownloadFormatView != null
							&& popouDownloadFormatView.isShowing()) {
						popouDownloadFormatView.dismiss();
					}
					toggleMenu();

					if (!SystemManager.checkNetWorkState(EPubReaderActivity.this))
						return;

					if (isMonthly) {
						if (checkOrderBook()) {
							BookLogic.getInstance().buyOrJoinOrSubscribe(
									EPubReaderActivity.this, bookId, bookName,
									isbn, mPackageId, mRecommendBook, true,
									mOrderType,
									new BookLogic.BookNotifyTicketListener() {
										@Override
										public void onReceivedTicket(
												long ticketId) {
											deleteTicket = ticketId;
										}
									});
						} else {
							BookLogic.getInstance().buyOrJoinOrSubscribe(
									EPubReaderActivity.this, bookId, bookName,
									isbn, mPackageId, mRecommendBook, false,
									mOrderType,
									new BookLogic.BookNotifyTicketListener() {
										@Override
										public void onReceivedTicket(
												long ticketId) {
											orderTicket = ticketId;
										}
									});
						}

					} else {
						SystemManager.getInstance().gotoBookStore(
								EPubReaderActivity.this);
						
					}
				}
			};

			protected View.OnClickListener mReportBtnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popoutSettingView != null
							&& popoutSettingView.isShowing()) {
						popoutSettingView.dismiss();
					}
					if (popouDownloadFormatView != null
							&& popouDownloadFormatView.isShowing()) {
						popouDownloadFormatView.dismiss();
					}

					if (popoutReportView != null
							&& popoutReportView.isShowing()) {
						popoutReportView.dismiss();
					} else {
						btnReport.setBackgroundResource(R.drawable.btn_report_on);
						popoutReportView = new QuickPopupViewC(v.getContext(),
								QuickPopupView.QuickOrientation.VERTICAL,
								QuickPopupView.QuickPositionPriority.DOWN, true,
								SystemManager.getInstance().convertDpToPixel(290.0F),
								SystemManager.getInstance().convertDpToPixel(320.0F),
								SystemManager.getInstance().convertDpToPixel(9.0F));
						
						mReaderStatisticView = new ReaderStatisticView(EPubReaderActivity.this, bookId, 0);
						popoutReportView.setArrowUpImageResource(R.drawable.setting_arrow);
						popoutReportView.addChildView(mReaderStatisticView);
						popoutReportView.setOutsideTouchable(false);
						popoutReportView
						.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								btnReport
										.setBackgroundResource(R.drawable.btn_report_selector);
								popoutReportView = null;
							}
						});
						
                        popoutReportView.setFocusable(false);
						popoutReportView.showAt(v,
								QuickPopupView.QuickPosition.BOTTOM);
					}
				}
			};

			protected View.OnClickListener mSettingBtnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popoutReportView != null
							&& popoutReportView.isShowing()) {
						popoutReportView.dismiss();
					}
					if (popouDownloadFormatView != null
							&& popouDownloadFormatView.isShowing()) {
						popouDownloadFormatView.dismiss();
					}

					if (popoutSettingView != null
							&& popoutSettingView.isShowing()) {
						popoutSettingView.dismiss();
					} else {
						showSettingView(v);
					}
				}
			};

			protected View.OnClickListener mMenuBtnClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
					showQuickMenu(false);
						}
					}, 100);
				}
			};

}
