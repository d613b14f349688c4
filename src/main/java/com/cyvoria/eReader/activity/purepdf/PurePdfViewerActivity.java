/*
 * Displays a PDF book whose metadata and pages are streamed in page by page, on top of
 * PdfViewerActivity. Reading waits until checkMetaDownload reports the metadata ready. Swipes,
 * side taps, the chapter browser and the quick menu all send their page changes through
 * onPageClick. It applies trial limits, clamps the index and moves the preview pager, then either
 * renders the page or shows the loading fragment and asks DownloadLogic to stream from that page.
 * Download callbacks are moved to the UI thread, where they render the current page or change the
 * loading screen; isMetaDownloded, currentPage, currentIndex and streamType are the state these
 * paths share.
 */
package com.cyvoria.eReader.activity.purepdf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.pdf.PdfViewerActivity;
import com.cyvoria.eReader.activity.pdf.PreviewSlidePageFragment;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.viewer.HamiBook;
import com.cyvoria.eReader.viewer.OnRenderListener;
import com.cyvoria.eReader.viewer.PageProvider;
import com.cyvoria.eReader.viewer.PdfGestureFilter;
import com.cyvoria.eReader.viewer.PdfOnGestureListener;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.viewer.purepdf.PurePdfBookViewer;
import com.cyvoria.eReader.widget.adapter.ChapterGalleryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Also receives render completions from the viewer, item clicks from the chapter browser, the
 * chapter catalog cursor from the loader, and button events from the loading fragment.
 */
public class PurePdfViewerActivity extends PdfViewerActivity implements OnRenderListener,
		AdapterView.OnItemClickListener, View.OnTouchListener, LoaderManager.LoaderCallbacks<Cursor>,
		PurePdfLoadingFragment.OnClickEventListener {

	private static final String TAG = PurePdfViewerActivity.class.getSimpleName();
	
	/**
	 * -1 means not checked yet, 0 means checked but not ready, 1 means ready; isMetaReady tests
	 * for a value above 0, and checkMetaDownload queries again only while the value is 0 or below.
	 */
	protected int isMetaDownloded = -1;
	/**
	 * Kept so the previously decoded thumbnail can be recycled once a new one replaces it.
	 */
	protected Bitmap reviewBmp;
	/**
	 * Non-null while the trial error dialog is open, so repeated errors never stack dialogs.
	 */
	protected Dialog mTrailErrorDialog;
	/**
	 * One fragment instance is reused for every loading state; isAdded decides whether showing or
	 * hiding it changes anything.
	 */
	private PurePdfLoadingFragment ppdfLoadingFragment = new PurePdfLoadingFragment();
	/**
	 * Bundle key read in initBookInfo; it names the chapter to open when no last-read page is
	 * stored.
	 */
	public final static String EXTRAS_CHAPTER_INT = "chapter";
	private static final int LOADER_ID_GET_CHAPTER = 10;
	/**
	 * 0 means no chapter jump; getFistPageByChapter may replace it with the chapter actually
	 * found.
	 */
	protected int jumpChapter = 0;
	
	/**
	 * In the shown code STREAMING_SWITCH_PAGE makes the next onPageClick start streaming at the
	 * new page, after which onPageClick sets it back to STREAMING_PAGE.
	 */
	protected enum STREAMING_TYPE
	{
		STREAMING_NONE,
		STREAMING_PAGE,
		STREAMING_SWITCH_PAGE,
		STREAMING_CHAPTER,
		STREAMING_SWITCH_CHAPTER
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加這個事件是為了不讓閱讀功能跑出來
		View settingLayout = findViewById(R.id.setting_layout);
		// While the loading fragment is attached, touching the setting layout hides actionBarEx;
		// returning false lets the layout still handle the touch.
		settingLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(ppdfLoadingFragment.isAdded()){
					actionBarEx.setVisibility(View.GONE);
				}
				return false;
			}
		});		
		
		// If the metadata is not ready, streaming is requested from page 1; onDownloadFinish
		// treats a chapter-0 completion as the metadata arriving.
		checkMetaDownload();
		if(!isMetaReady()){
			DownloadLogic.getInstance().startPageStreaming(
					SystemManager.getInstance().getCurrentUser(), mAllBook.getBook_id(), 1, mBookLogShelfType);
		}
	}
	@Override
	protected void setActionBar() {
		super.setActionBar();
		// The base page gallery is hidden and the chapter browser takes its place, so item clicks
		// arrive in onItemClick.
		mGallery.setVisibility(View.GONE);
		//使用自定義ActionBarEx中的ChapterBrwoser加入事件方法
		actionBarEx.getChapterBrowser().setVisibility(View.VISIBLE);
		actionBarEx.getChapterBrowser().setOnItemClickListener(this);
	}	
	
	@Override
	protected void initBook() throws Exception {
		// The device's ANDROID_ID is used as the key for PPdfBook, with a fixed string as fallback
		// when it is null.
		String aesKey = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (aesKey == null) {
			aesKey = "springhouse";
		}
		// The book must exist before the gallery adapter and preview pager are built, because both
		// read from it.
		book = new PPdfBook(mHostBookID, mWorkingDirectory, aesKey);
		viewer.setHamiBook(book);
		initGalleryAdapter();
		initPreviewPager();
	}


	private void initPreviewPager() {
		mPreviewPager = (ViewPager) findViewById(R.id.previewPager);
		mPreviewPagerAdapter = new PPDFPreviewSlidePagerAdapter(getSupportFragmentManager());
		((PPDFPreviewSlidePagerAdapter)mPreviewPagerAdapter).setHamiBook(book);
		mPreviewPager.setAdapter(mPreviewPagerAdapter);
		// Consumes every touch, so the user cannot swipe the preview pager; only setCurrentItem in
		// onPageClick moves it.
		mPreviewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		setViewPagerTransFromEffect(mPreviewPager);
		mPreviewPager.setOnPageChangeListener(mOnPageChangeListener);
	}	
	
	@Override
	protected void initGalleryAdapter() {
		// Created without a cursor; onLoadFinished swaps in the chapter catalog cursor later.
		ChapterGalleryAdapter adapter = new ChapterGalleryAdapter(this, null, 
				2, book);
		actionBarEx.setAdapter(adapter);
	}
	
	@Override
	protected void initViewer()
	{
		// The listener is fetched first because the viewer's constructor takes it; pdfView and the
		// viewer are then linked in both directions.
		gestureListener = getViewerOnGestureListener();
		viewer = new PurePdfBookViewer(gestureListener);
		pdfView.setBookViewer(viewer);
		viewer.setActionView(pdfView);
		viewer.setRenderViewAction(pdfView);
		viewer.setOnRenderListener(this);		
	}
	
	/**
	 * Shows thumbnail cIndex from the book's thumb list in animImageView, decoding it from its
	 * file path.
	 */
	protected void showPreViewImg(PdfGestureFilter.GestureType type, int cIndex) {
		animImageView.clearAnimation();
		String loc = viewer.getHamiBook().getThumbList().get(cIndex);
        //捨棄下個頁面的縮圖，一交換過去就清掉縮圖，達到捨棄功能
        animImageView.setImageBitmap(null);
		// The old bitmap is recycled only after the view holds the new one, so the view never
		// draws a recycled bitmap.
		Bitmap tmp = reviewBmp;
		reviewBmp = BitmapFactory.decodeFile(loc);
		animImageView.setImageBitmap(reviewBmp);
		if(tmp != null && !tmp.isRecycled()){
			tmp.recycle();
		}
		animImageView.setVisibility(View.VISIBLE);		
	}	
	
	// normal gesture func
	@Override
	protected synchronized void onPageClick(int page) {
		// Does nothing until the metadata is ready; checkMetaDownload may show the loading
		// fragment meanwhile. page is 0-based, and pageNo values passed on are page + 1.
		checkMetaDownload();
		if (!isMetaReady()) {
			return;
		}
		
		Log.i(TAG, "onPageClick( " + page + " )");
		boolean isCanRead = true;
		//限閱,試閱作業
		if (!isReaderInit && mRecommendBook) {
			// On the first open of a trial book, a page before the first readable page is moved up
			// to it: with canReadPages starting at 5, page_limit is 4, so a request for page 0
			// becomes page 4 (pageNo 5).
			canReadPages = BookLogic.getInstance().getBookLimitationCanReadListByPage(mHostBookID);
			
			if (canReadPages != null && canReadPages.size() >= 1) {
				int page_limit = canReadPages.get(0).intValue() - 1;
				if (page < page_limit) {
					page = page_limit;
				}
				int pageNo = page + 1;
				Log.i(TAG, "canReadPages page( " + page + " )");
				int chapter = getChapterInfo(page, null);
				isCanRead = checkLimitation(chapter, pageNo, false);
				Log.i(TAG, "canReadPages chapter =" + chapter + ", isCanRead=" + isCanRead);
			} else {
				// A null or empty readable list means nothing may be read, so the trial error
				// dialog ends the session.
				isCanRead = false;
			}
			
			if (!isCanRead) {
				trialBookError();
				return;
			}
		}else if(mRecommendBook){
			// After the first open, a refused trial page simply leaves the current page unchanged.
			int pageNo = page + 1;
			int chapter = getChapterInfo(page, null);
			isCanRead = checkLimitation(chapter, pageNo, true);
			if(!isCanRead){
				return;
			}
		}
		
		// 找不到則用此方法換頁
		int index = viewer.getHamiBook().getPageIndex(page);
		// getPageIndex returns -1 when the page is not in the book's list; the index then steps by
		// one toward the request, e.g. currentPage 10 and page 12 give currentIndex + 1.
		if(index > -1){
			currentIndex = index;
		}else{
			if (page > currentPage) {
				currentIndex++;
			} else {
				currentIndex--;
			}
		}

		// 上下頁
		if (currentIndex < 0) {
			// Before the first page nothing else changes: the index is clamped to 0, and the toast
			// appears only once the reader is open.
			if (isReaderInit) {
				Toast.makeText(HBApplication.getAppContext(), "已經是頁首", Toast.LENGTH_SHORT)
						.show();
			}
			currentIndex = 0;
		} else if (currentIndex > viewer.getHamiBook().getTotalPageNum() - 1) {
			// Past the last page the end dialog is shown once and the index is clamped; the page
			// itself is not changed.
			if (isReaderInit && !mEndDialog.isShowing()) {
				mEndDialog.show();
			}
			currentIndex = viewer.getHamiBook().getTotalPageNum() - 1;
		} else {


			// The page number is taken back from the index, so it may differ from the requested
			// page when the index was stepped.
			page = viewer.getHamiBook().getPageNo(currentIndex);
			Log.i(TAG, "canReadPages page =" + page +", currentPage=" + currentPage);
			prevPage = currentPage;
			currentPage = page; // 設定page no.
			//檢查此頁是否已經下載存在
			if (DownloadLogic.getInstance().isPageDownloaded(mHostBookID, currentPage + 1)) {
				// Pager positions run reversed for right-to-left books: with 10 previews, index 2
				// maps to position 7.
				if(mPreviewPager != null){
					mPreviewPager.setVisibility(View.VISIBLE);
					int position = book.getPageIndex(currentPage);
					if (!book.isPageRightDirection()) {// 由右而左，position反序
						position = mPreviewPager.getAdapter().getCount() - 1 - position;
					}
					
					mPreviewPager.setCurrentItem(position, true);
				}
				// pageIsFinish runs 200 ms later, after the pager starts its animation; it renders
				// only if this page is still current by then.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						int chapter = getChapterInfo(currentPage, null);
						pageIsFinish(mHostBookID, chapter, currentPage + 1, true);
					}
				}, 200);
				
				showLoadingFragment(false);
			} else { // 如果沒有就開始下載
				// Display flag 0 is the state used while a page downloads; setting SWITCH_PAGE
				// makes the block below start streaming from this page.
				showLoadingFragment(true, 0);
				streamType = STREAMING_TYPE.STREAMING_SWITCH_PAGE;
			}
			
			// Streaming also starts when a caller already set SWITCH_PAGE (chapter browser, quick
			// menu), even for a downloaded page; it is then reset so later turns do not restart
			// it.
			if(streamType == STREAMING_TYPE.STREAMING_SWITCH_PAGE){
				DownloadLogic.getInstance().startPageStreaming(
						SystemManager.getInstance().getCurrentUser(), mAllBook.getBook_id(), currentPage + 1, this.mBookLogShelfType);
				streamType = STREAMING_TYPE.STREAMING_PAGE;
			}
			
			if(isReaderInit){
				if(isAddChangePageAlert){//如果離開後取消則移除換頁提醒
					removeChgPageAlert();
				}
			}
			// Set only after a page is positioned, which is why the first-open trial branch above
			// runs at most until a turn succeeds.
			isReaderInit = true;
		}		
	}	
	
	@Override
	public void onRenderCompleted(final Bitmap bmp) {
		// Renders finishing before the reader is open are dropped entirely, super included.
		if(isReaderInit){
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					showLoadingFragment(false);
					animImageView.setVisibility(View.GONE);
				}
			});
			super.onRenderCompleted(bmp);
		}	
	}

	@Override
	protected void initLoader() {
		super.initLoader();		
        // restartLoader rather than initLoader, so the chapter cursor is reloaded whenever
        // initLoader runs.
        getSupportLoaderManager().restartLoader(LOADER_ID_GET_CHAPTER, null, this);
	}	
	
	@Override
	protected void changeDrawViewPage() {
		// Page drawing is held back until the metadata is ready.
		if(isMetaReady()){
			super.changeDrawViewPage();
		}
	}
	
	@Override
	protected void renderPage(int page) {
		// Same guard as changeDrawViewPage: rendering needs the metadata.
		if(isMetaReady()){
			super.renderPage(page);
		}
	}

	/**
	 * Hiding removes the fragment and stops its animation only if it is attached; showing is a
	 * no-op if it already is.
	 */
	protected void showLoadingFragment(boolean showFlag){
		if(showFlag){
			showLoadingFragment();
		}else{
			if(ppdfLoadingFragment.isAdded()){
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(ppdfLoadingFragment);
				ft.commit();
				ppdfLoadingFragment.startLoadingAnimation(false);
			}
		}
	}

	/**
	 * 依 displayFlag 設定載入畫面內容後顯示或隱藏
	 */
	protected void showLoadingFragment(boolean show, int displayFlag) {
		// The display flag is set before the fragment is shown; the calls here use 0 while
		// downloading, 1 when the book fails to open and 2 on a download error.
		ppdfLoadingFragment.display(displayFlag);
		showLoadingFragment(show);
	}
	
	protected void showLoadingFragment() {
		if(!ppdfLoadingFragment.isAdded()){
			// Pending back-stack entries are popped first, and executePendingTransactions attaches
			// the fragment at once so the animation starts on an attached fragment and isAdded is
			// true right away.
			getSupportFragmentManager().popBackStack();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			ft.replace(R.id.loadingLayout, ppdfLoadingFragment);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();	
			ppdfLoadingFragment.startLoadingAnimation(true);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Other loader ids return null.
		Loader<Cursor> loader = null;
		if(id == LOADER_ID_GET_CHAPTER){
			// The catalog query depends on the book's page direction.
			loader = BookLogic.getInstance().getMonitorBookInfoCatalogByMaskCursorLoader(
								this, mHostBookID,
								book.isPageRightDirection());
		}	
		return loader;	
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(loader.getId() == LOADER_ID_GET_CHAPTER){
			// The new catalog cursor goes into the chapter browser's adapter, then the last read
			// page is saved.
			ChapterGalleryAdapter adapter = (ChapterGalleryAdapter) actionBarEx.getChapterBrowser().getAdapter();			
			adapter.swapCursor(cursor);
			saveLastReadPage();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clearing the cursor stops the adapter from reading a cursor the loader has released.
		if(loader.getId() == LOADER_ID_GET_CHAPTER){
			((ChapterGalleryAdapter) actionBarEx.getChapterBrowser().getAdapter()).swapCursor(null);
		}		
	}
	
	@Override
	protected PdfOnGestureListener getViewerOnGestureListener() {
		// Created once and cached, so initViewer and later calls share one listener.
		if (gestureListener == null) {
			gestureListener = new PdfOnGestureListener() {

				// 點擊事件
				@Override
				public void onSingleTap(MotionEvent event) {
					// Taps before the book is loaded are ignored.
					if(viewer == null || viewer.getHamiBook() == null){
						return;
					}					
					super.onSingleTap(event);
					// Clearing mMarkView makes a following long press use the default crop instead
					// of a mark's bounds.
					mMarkView = null;
					toggleMenu();
					cutMarkLayout.setVisibility(View.VISIBLE);
				}
				
				@Override					
				public void onDoubleTap(MotionEvent event) {
					if(viewer == null || viewer.getHamiBook() == null){
						return;
					}					
					super.onDoubleTap(event);
				}

				@Override
				public void doDoubleTapZoomIn(final float srcX, final float srcY, final float distanceTimeFactor){
					LogUtil.w(TAG, "doDoubleTapZoomIn");
					PageProvider pageProvider = viewer.getPageProvider();
					// The zoom preview is drawn from a viewport cache bitmap, which is recycled
					// right after drawing.
					Bitmap currentClipBitmap = pageProvider.createViewPortCahceImg(srcX, srcY, distanceTimeFactor);
					pageProvider.getRenderViewAction().drawZoomInPreviewImage(currentClipBitmap, mWidth, mHeight);
					if(currentClipBitmap != null && !currentClipBitmap.isRecycled() ){
						currentClipBitmap.recycle();
					}//Free bitmap memory.
				}

				@Override
				public void doDoubleTapZoomOut(final float srcX, final float srcY, final float distanceTimeFactor){
					LogUtil.w(TAG, "doDoubleTapZoomOut");
					PageProvider pageProvider = viewer.getPageProvider();
					Bitmap currentClipBitmap = pageProvider.createViewPortCahceImg(srcX, srcY, distanceTimeFactor);
					pageProvider.getRenderViewAction().drawZoomOutPreviewImage(currentClipBitmap, mWidth, mHeight);
					if( currentClipBitmap != null && !currentClipBitmap.isRecycled() ){
						currentClipBitmap.recycle();
					}//Free bitmap memory.
				}

				@Override
				public boolean onTouch(MotionEvent event) {
					// Touches are consumed unless the reader is open with the title bar hidden; a
					// touch while the bar is visible only clears the menu, and otherwise open
					// popups are dismissed before the touch is passed on.
					boolean result = true;
					if(isReaderInit){//開啟才有
						cutMarkLayout.setVisibility(View.VISIBLE);
						if(titleActionBar.isShown()){
							clearMenu();
						}else{
							if(popoutReportView != null && popoutReportView.isShowing()){
								popoutReportView.dismiss();
							}
							if(popoutSettingView != null && popoutSettingView.isShowing()){
								popoutSettingView.dismiss();
							}
							result = false;
						}
					}			
					return result;
				}

				@Override
				public void onScale(float focusX, float focusY, float scaleFactor) {
					if(viewer == null || viewer.getHamiBook() == null){
						return;
					}					
					super.onScale(focusX, focusY, scaleFactor);
					cutMarkLayout.setVisibility(View.GONE);								
				}	
				
				@Override
				public void onScaleEnd(float focusX, float focusY,
						float scaleFactor) {
					if(viewer == null || viewer.getHamiBook() == null){
						return;
					}					
					super.onScaleEnd(focusX, focusY, scaleFactor);
					cutMarkLayout.setVisibility(View.VISIBLE);								
				}				

				@Override
				public void onSwipe(PdfGestureFilter.GestureType gestureType) {

					// page swipe handler
					if (viewer != null && viewer.getHamiBook() != null
							&& !(viewer.getScaleRatio() > viewer.fitPageScale())) {
						// Swipes turn pages only when not zoomed past fit-page scale.
						// Right-to-left books reverse the direction: at currentPage 5, SWIPE_LEFT
						// gives 4 there and 6 in a left-to-right book.
						int page = currentPage;
						if (!book.isPageRightDirection()) {// 由右而左
							if (gestureType == PdfGestureFilter.GestureType.SWIPE_LEFT) {
								page--;
							} else if (gestureType == PdfGestureFilter.GestureType.SWIPE_RIGHT) {
								page++;
							}
						} else {// 由左而右
							if (gestureType == PdfGestureFilter.GestureType.SWIPE_LEFT) {
								page++;
							} else if (gestureType == PdfGestureFilter.GestureType.SWIPE_RIGHT) {
								page--;
							}
						}
						
						// Other gesture types leave the page unchanged, so onPageClick receives
						// currentPage itself.
						onPageClick(page);
					}
				}

				@Override
				public void onDrag(MotionEvent downE, MotionEvent moveE,
						float distanceX, float distanceY) {

					if(viewer == null || viewer.getHamiBook() == null){
						return;
					}						
					super.onDrag(downE, moveE, distanceX, distanceY);
					cutMarkLayout.setVisibility(View.GONE);		
				}
				@Override
				public void onDragEnd(MotionEvent moveE, float focusX,
						float focusY) {

					if(viewer == null || viewer.getHamiBook() == null){
						return;
					}						
					super.onDragEnd(moveE, focusX, focusY);
					cutMarkLayout.setVisibility(View.VISIBLE);		
				}				

				@Override
				public void onLongPress(MotionEvent event) {
					if(viewer == null || viewer.getHamiBook() == null){
						return;
					}						
					super.onLongPress(event);					
					showToorBar();
					// A long press on a mark crops to that mark's bounds and hides the mark;
					// otherwise the default crop view is shown.
					if (mMarkView != null) {
						cropLayout.setVisibility(View.VISIBLE);
						int l = mMarkView.getLeft();
						int t = mMarkView.getTop();
						int r = mMarkView.getRight();
						int b = mMarkView.getBottom();
						showCropView(new RectF(l, t, r, b));
						mMarkView.setVisibility(View.GONE);
					} else {
						showCropView();
						getEditBookMemo("5");
					}
				}

				@Override
				public void onPageSideClick(int side) {
					if(viewer == null || viewer.getHamiBook() == null){
						return;
					}						
					super.onPageSideClick(side);
					prevPage = currentPage;
					// super moves the page provider, so the new page number is read back from it
					// rather than computed here.
					currentPage = viewer.getPageProvider().getPageNo();

					// modify gallery
					int index = viewer.getHamiBook().getPageIndex(currentPage);
					// The progress bar counts from 1, so index 0 shows as 1.
					readingProgressBar.setProgress(index + 1);
					onPageClick(currentPage);
					actionBarEx.setVisibility(View.GONE);
				}
			};
		}
		return gestureListener;
	}
	    
    @Override
	public void onDownloadError(final String bookId,final int chapter, final int pageNo, final DownloadLogic.DownloadErrorType errorType) {
    	// On the UI thread the error screen (flag 2) is shown for a book-wide error (chapter and
    	// page 0 or below), while metadata is missing, or when the failed page is the current one,
    	// e.g. pageNo 5 while currentPage is 4; errors for other pages are ignored.
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if((chapter <= 0 && pageNo <= 0) || !isMetaReady() || pageNo == currentPage + 1){
					showLoadingFragment(true, 2);
				}
			}
		});
    }

	@Override
	public void onDownloadFinish(final String bookId, final int chapter, final int pageNo) {
		Log.e("", "onDownloadFinish chapter=" + chapter +", pageNo=" + pageNo);
		// Chapter 0 marks the metadata as finished; streaming is set up and the current page
		// re-requested, and failures show the open-failure screen.
		if(chapter == 0)
		{
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
			        //meta下載完成後再把reader 打開.
			        try {
						initStreaming();
						onPageClick(currentPage);
					} catch (Exception e) {
						e.printStackTrace();
						openBookFail();
					}
				}
			});           
	            
		}else{
			// Any other chapter is a single page completion.
			pageIsFinish(bookId, chapter, pageNo, true);
		}
		
	}

	@Override
	public void pageIsFinish(final String bookId, final int chapter, final int pageNo, final boolean isFinish) {
		Log.i(TAG, "pageIsFinish( " + bookId +", " + chapter +", " + pageNo + ", " + isFinish + " )");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Callbacks for a different book are ignored.
				if (mAllBook.getBook_id().equals(bookId)) {
					checkMetaDownload();
					// checkMetaDownload may flip the flag here, so metadata finishing between
					// callbacks is picked up.
					if (isMetaDownloded > 0 && pageNo > 0) {
						// A book with no pages after its metadata loads is treated as a trial
						// failure.
						if(book.getTotalPageNum() <= 0){
							trialBookError();
							return;
						}
						
						// currentPage -1 means no page is positioned yet, so the first downloaded
						// page becomes current.
						if(currentPage == -1 && pageNo > 0){
							currentPage = pageNo - 1;
						}
						
						// Only the current page reacts: unfinished shows the loading screen,
						// finished renders.
						if(pageNo == currentPage + 1){
							if(!isFinish){
								showLoadingFragment(true, 0);
							}else{
								renderPage(currentPage);
							}
						}
					}
				}
			}
		});
		
	}

	public void checkMetaDownload(){
		// Once the flag reaches 1, initStreaming is never run again; setBlock(true) stays in force
		// until initStreaming succeeds.
		if(isMetaDownloded <= 0){
            ppdfLoadingFragment.setBlock(true);
			isMetaDownloded = DownloadLogic.getInstance().bookMetaIsFinish(mHostBookID) ? 1 : 0;
			if(isMetaDownloded >= 1){
		        //meta下載完成後再把reader 打開.
		        try {
					initStreaming();
					ppdfLoadingFragment.setBlock(false);
				} catch (Exception e) {
					e.printStackTrace();					
					openBookFail();
				}
			}else{
				showLoadingFragment(true, 0);
			}
		}		
	}

	/**
	 * fragment 載入失敗或錯誤時的點擊事件.
	 */
    @Override
	public void onClick(int event) {
		// 0 closes the reader; 1 and 2 retry by restarting metadata streaming if needed and
		// replaying the current page; other codes do nothing.
		if(event == 0){
			finish();
		}else if (event == 2 ||
				event == 1) 
		{
			if(!isMetaReady()){
				DownloadLogic.getInstance().startPageStreaming(
						SystemManager.getInstance().getCurrentUser(), mAllBook.getBook_id(), 1, mBookLogShelfType);
			}
			onPageClick(currentPage);
		}
	}
    
    @Override
	protected void openBookFail() {
		showLoadingFragment(true, 1);			
	}
    
	@Override
	public void finish() {
		super.finish();
		String userId = SystemManager.getInstance().getCurrentUser();
		// Leaving the reader pauses this book's downloads for the current user.
		DownloadLogic.getInstance().pauseDownload(userId, mHostBookID);
	}
	
	//實作onItemClick事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Open popups are closed before the jump so they do not cover the new page.
		if(popoutReportView != null && popoutReportView.isShowing()){
			popoutReportView.dismiss();
		}
		if(popoutSettingView != null && popoutSettingView.isShowing()){
			popoutSettingView.dismiss();
		}		
		SpinnerAdapter adapter = actionBarEx.getChapterBrowser().getAdapter();		
		if(adapter instanceof ChapterGalleryAdapter){
			ChapterGalleryAdapter cAdapter = (ChapterGalleryAdapter) adapter;
			cAdapter.setSelected(position);
			cAdapter.notifyDataSetChanged();
			actionBarEx.getChapterBrowser().setSelection(position);
		}	
		
		// The chapter adapter's item id is used as the 0-based page to jump to.
		int page = (int) adapter.getItemId(position);
			
		toggleMenu();
		// SWITCH_PAGE makes onPageClick start streaming from the chosen chapter's page even if it
		// is already downloaded.
		streamType = STREAMING_TYPE.STREAMING_SWITCH_PAGE;
		onPageClick(page);
		
	}	
	
	@Override
	public void saveLastReadPage() {		
		super.saveLastReadPage();
	}
	
	@Override
	public void toggleMenu() {
		super.toggleMenu();
		// The chapter highlight is refreshed only when toggling leaves the action bar visible.
		if(actionBarEx.isShown()){
			refreshGallery();
		}
		
	}
	
	private void refreshGallery(){
		// Chapters are looked up by 1-based page number; the adapter picks its selected index from
		// the chapter id.
		int pageNo = currentPage + 1;
		String chapterId = BookLogic.getInstance().getChapterIdByPage(mHostBookID, pageNo);
		SpinnerAdapter chapterBrowserAdapter = actionBarEx.getChapterBrowser().getAdapter();
		if(chapterBrowserAdapter instanceof ChapterGalleryAdapter){
			ChapterGalleryAdapter adapter = (ChapterGalleryAdapter) chapterBrowserAdapter;
			adapter.setChapterId(chapterId);
			adapter.notifyDataSetChanged();
			int index = adapter.getSelected();
			actionBarEx.getChapterBrowser().setSelection(index);
		}	
	}	
	
	@Override
	protected int getChapterInfo(int page, StringBuilder chapterId){
		// Converts the 0-based page to a 1-based number and parses the chapter string, so a
		// non-numeric chapter throws NumberFormatException.
		int pageNo = page + 1;
		return Integer.parseInt(BookLogic.getInstance().getChapterByPage(mHostBookID, pageNo, chapterId));
	}
	
	public boolean isMetaReady(){
		return isMetaDownloded > 0;
	}	
	

	@Override
	protected void initBookInfo(Bundle bundle) {
	    super.initBookInfo(bundle);
	    if(bundle != null){
	    	// A missing extra leaves jumpChapter at 0, meaning no jump.
	    	jumpChapter = bundle.getInt(EXTRAS_CHAPTER_INT, 0);
	    }
	}
	
	protected STREAMING_TYPE streamType = STREAMING_TYPE.STREAMING_NONE;
	

	@Override
	public int loadLastReadPage() {
		// With no stored page, the first page of jumpChapter is used, converted to 0-based: if
		// chapter 3 starts at pageNo 21 the result is 20.
		int pageNo = super.loadLastReadPage();
		if(pageNo <= 0){
			if(jumpChapter > 0){
				pageNo = getFistPageByChapter(jumpChapter) - 1;
			}else{
				pageNo = 0;
			}
		}
		return pageNo;
	}

	protected int getFistPageByChapter(int chapter){
		// Scans the catalog in order for the first chapter at or after the request and returns its
		// 1-based pageNo, or 0 when none or no cursor; with chapters 1, 2 and 4, a request for 3
		// yields chapter 4's page and sets jumpChapter to 4.
		int page = 0;
		String userId = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = BookLogic.getInstance()
				.syncGetMonitorBookInfoCatalogByMaskCursorLoader(userId, mHostBookID, true);
		if(cursor != null){
			if(cursor.moveToFirst()){
				do {
					int tmp = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
					if(tmp >= chapter){
						jumpChapter = tmp;
						page = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
						break;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();		
		}		
		return page;
	}
	
	/**
	 * 試閱錯誤訊息
	 */
	protected void trialBookError() {
		// The dialog cannot be cancelled; its only button closes the reader.
		if (mTrailErrorDialog == null) {

			AlertDialog.Builder mDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(PurePdfViewerActivity.this, R.style.AlertDialog));
			mDialog.setCancelable(false);
			mDialog.setMessage(getString(R.string.kbook_alert) + "\n\n"
					+ getString(R.string.reader_trailbook_fail));
			mDialog.setPositiveButton("確認",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mTrailErrorDialog = null;
							finish();
						}
					});
			mTrailErrorDialog = mDialog.show();
		}
	}	
	/**
	 * Holds one preview fragment per thumbnail, cached by pager position so a position always gets
	 * the same fragment.
	 */
	private class PPDFPreviewSlidePagerAdapter extends FragmentPagerAdapter {

		List<String> mList = new ArrayList<String>();
		private SparseArray<PreviewSlidePageFragment> previewFragmentArray = new SparseArray<PreviewSlidePageFragment>();

		public void setHamiBook(HamiBook book) {
			// The count is the size of the book's thumb list, empty until this is called.
			mList = book.getThumbList();
		}

		public void hidePageContent(int page) {
			// Looks up the cached fragment by pager position; an uncreated position is a no-op.
			PreviewSlidePageFragment fragment = previewFragmentArray.get(page);
			if(fragment != null){
				LogUtil.i(TAG, "hidePageContent, page : "+page);
				fragment.hidePreviewImage(page);
			}
		}

		public void startRenderPage(int page) {
			PreviewSlidePageFragment fragment = previewFragmentArray.get(page);
			if(fragment != null){
				LogUtil.i(TAG, "startRenderPage, page : "+page);
				fragment.startRenderPage(page);
			}
		}

		public void showPageContent(int page) {
			PreviewSlidePageFragment fragment = previewFragmentArray.get(page);
			if(fragment != null){
				LogUtil.i(TAG, "showPageContent, page : "+page);
				fragment.showPreviewImage(page);
			}
		}

		public int getPageVisibility(int page){
			PreviewSlidePageFragment fragment = previewFragmentArray.get(page);
			// -1 when no fragment exists yet for that position.
			int visibility = -1;
			if(fragment != null){
				visibility = fragment.getVisibility();
			}
			return visibility;
		}
		
		public PPDFPreviewSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Right-to-left books map positions in reverse: with 10 thumbnails, position 0 shows
			// thumbnail 9.
			int new_position = position;
			if (!book.isPageRightDirection()) {// 由右而左，position反序
				new_position = getCount() - 1 - position;
			}
			LogUtil.w(TAG, "PreviewSlidePagerAdapter, getItem, position = "+position);
			if(previewFragmentArray.get(position) == null){
				PreviewSlidePageFragment currentFrament =  PreviewSlidePageFragment.create(mList.get(new_position), new_position);
				previewFragmentArray.put(position, currentFrament);
			}
			PreviewSlidePageFragment currentFrament = previewFragmentArray.get(position);
			return currentFrament;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

	}

	@Override
	public void selected(ReaderQuickMenuView.QuickMenuItem item, ReaderQuickMenuView.SelectedCursorItem selectedItem) {
		// Set before branching, so any quick-menu item leaves SWITCH_PAGE for the next
		// onPageClick.
		streamType = STREAMING_TYPE.STREAMING_SWITCH_PAGE;
		if(item == ReaderQuickMenuView.QuickMenuItem.CATALOG){
			// The catalog entry's chapter string is parsed, and its first 1-based page is turned
			// into a 0-based page.
			int page = getFistPageByChapter(Integer.parseInt(selectedItem.chapter)) - 1;
			onPageClick(page);
		}else{
			super.selected(item, selectedItem);
		}
	}
	
	
}
