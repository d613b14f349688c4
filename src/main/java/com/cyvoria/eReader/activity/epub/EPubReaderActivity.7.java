package com.cyvoria.eReader.activity.epub;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.ArticleReadFinishView;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderQuickToolBar;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.cyvoria.eReader.viewer.epub.EPubRenderView;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;

public class EPubReaderActivity extends BaseReaderActivity implements OnFragmentAction {
	private static final String LOGTAG = EPubReaderActivity.class.getSimpleName();

	protected ReaderLoadingView loadingView;
	
	// -----------------------------------------------
	// UI variable
	// -----------------------------------------------
	protected ReaderQuickToolBar quickBottomToolBar;
	private ImageButton bookMarkImg;
	private TextView mChapterTextView;
	private TextView mPageTextView;	
	private LinearLayout mLayoutSeek;
    private EPubRenderView eRenderView;
    
   	protected BookReadFinishView mBookFinishView;
   	protected ArticleReadFinishView mFinishView;
   	protected UnLoginView mUnLoginView;
   	protected UnRentView mUnRentView;
	
	// -----------------------------------------------
	// Init variable
	// -----------------------------------------------
	protected String bookId;	
    protected String mChapter;
    protected double mPercent;
    protected int mRecordChapter;
    protected double mRecordPercent;
    
	private int mReadChapter;
	
	private BookSetting settingData;

	private Handler mHandler;
	
	private FrameLayout mEReaderLayout;
	
	private int mBookLogShelfType;
	private boolean isImportBook;
	
	private boolean mRecommendReadAll = false;
	private boolean mIsEDM = false;
	// chapter last requested for streaming; checked by checkTrialChapter in EDM mode
	private int mNowChapter = 1;

    private boolean firstOpen = false; 
    private boolean isInitReaderFinish = false;
    private int isWaitChangeChapter = 0;
    boolean mIsCatalog = false;
    boolean mIsClassicalDocument = false;
    private boolean mIsVertical = false;
	
	protected void initLoader() {
		getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				String userId = SystemManager.getInstance().getCurrentUser();
				CursorLoader cursorloader = BookLogic.getInstance().getBookSettingCursorLoader(EPubReaderActivity.this, userId);
				return cursorloader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				Log.d(LOGTAG, "onLoadFinished...");
				setSettingData(cursor);
				// Default margin used when the settings cursor is empty. The chapter label insets
				// are the margin plus 15 dp on the left and plus 20 dp on the right, so the
				// default gives 30 dp and 35 dp.
				int margin = 15;
				if (cursor.moveToFirst()) {
					margin = cursor.getInt(cursor.getColumnIndexOrThrow("margin"));
				}

                android.widget.FrameLayout.LayoutParams lpm = (android.widget.FrameLayout.LayoutParams) mChapterTextView
                        .getLayoutParams();
                lpm.setMargins(SystemManager.getInstance().convertDpToPixel(margin + 15), lpm.topMargin,
                        SystemManager.getInstance().convertDpToPixel(margin + 20), lpm.bottomMargin);
                mChapterTextView.setLayoutParams(lpm);				

                android.widget.FrameLayout.LayoutParams pam = new android.widget.FrameLayout.LayoutParams(
                        SystemManager.getInstance().convertDpToPixel(39.0F), SystemManager.getInstance().convertDpToPixel(36.0F));
                // In horizontal mode the bookmark icon is pinned to the right. In vertical mode it
                // keeps the default gravity.
                if(!settingData.isVertical()){
                    pam.gravity = Gravity.RIGHT;
                }                        
                bookMarkImg.setLayoutParams(pam);
				
				if(settingData != null && settingData.isVertical()) {
					eRenderView.openVertical();
					mIsVertical = true;
				} else {
					eRenderView.closeVertical();
					mIsVertical = false;
				}				
				
   				// On the first open, the seek bar (except for classical documents) and the page
   				// label become visible. The saved position is replayed only when it is past the
   				// start and the book is neither a catalog nor a classical document. On later
   				// loads, any non-negative saved percent is replayed.
   				if(firstOpen && eRenderView != null) {
   					if(!mIsClassicalDocument) mLayoutSeek.setVisibility(View.VISIBLE);
   					mPageTextView.setVisibility(View.VISIBLE);
   					
   					if(!mIsCatalog && !mIsClassicalDocument && mRecordPercent > 0) {
   						Log.d(LOGTAG, "1.onLoadFinished 閱讀記錄 mPercent: " + mRecordPercent + ",mRecordChapter:" + mRecordChapter );						
   						eRenderView.showChapterAndPagePercent(mRecordChapter, mRecordPercent);
   					}   					
   				}	
   				else if(mRecordPercent >= 0) {
   					Log.d(LOGTAG, "2.onLoadFinished 閱讀記錄 mPercent: " + mRecordPercent + ",mRecordChapter:" + mRecordChapter);
					eRenderView.showChapterAndPagePercent(mRecordChapter, mRecordPercent);
   				}
					
				// Highlight tags are hidden after every settings reload.
				hideDrawlineTag();			
				// Cleared after the first load, so later settings changes take the else branch and
				// only re-apply the saved position.
				firstOpen = false;
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// This is called when the last Cursor provided to onLoadFinished()
				// above is about to be closed.
			}
		});

	}

	protected void initSettingData(String userId) {
		settingData = BookLogic.getInstance().getBookSetting();				
		eRenderView.setSettingData(settingData);
	}
	
	protected void setSettingData(Cursor setCursor) {
		// An empty cursor leaves settingData and the render view unchanged. The "isVertical"
		// column counts as vertical only when it holds the string "1".
		if (setCursor.moveToFirst()) {
			settingData = new BookSetting(SystemManager.getInstance().getCurrentUser());
			settingData.setFontSize(setCursor.getString(setCursor.getColumnIndexOrThrow("fontSize")));
			settingData.setBackgroundColor(setCursor.getString(setCursor.getColumnIndexOrThrow("backgroundColor")));
			settingData.setFontColor(setCursor.getString(setCursor.getColumnIndexOrThrow("fontColor")));
			settingData.setUserId(setCursor.getString(setCursor.getColumnIndexOrThrow("userId")));
			settingData.setVertical("1".equals(setCursor.getString(setCursor.getColumnIndexOrThrow("isVertical"))) ? true : false);
			settingData.setLineHeight(setCursor.getFloat(setCursor.getColumnIndexOrThrow("lineHeight")));
			settingData.setMargin(setCursor.getInt(setCursor.getColumnIndexOrThrow("margin")));
			settingData.setFontLevel(setCursor.getInt(setCursor.getColumnIndexOrThrow("fontLevel")));

	        eRenderView.setSettingData(settingData);		
	        
	        // Only this exact background string switches the loading screen to the night style.
	        // Every other value uses the white style.
	        if(settingData.getBackgroundColor().equals("#252525")) {
	        	loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE);
	        } else {
	        	loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.WHITE);
	        }
		}
	}
	
	private void changeFirstChaptePage(int toChapter) {

		// Only a positive chapter that is not yet on disk starts streaming. Chapter 0 or a
		// negative chapter skips the download and falls to the local branch.
		if (toChapter > 0 && !isChapterDownloaded(bookId, toChapter)) {
			if(mIsEDM){
				DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);	
			}else if(mIsCatalog||mIsClassicalDocument||mRecommendReadAll){
				DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);
			}else{
				DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);
			}
			showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
			
		} else {
			if(isImportBook) {
				// Imported books may start on a directory entry with no readable content, so the
				// target moves forward to the next non-directory chapter.
				if(checkChapterIsDirectory(toChapter)){
					toChapter = getNextChapterFilterDirectory(toChapter);					
				}				
			}
			
			int mReadChapter = 1;
			double percent;
			if(mPercent > 0 ){
				// mPercent is held on a 0 to 100 scale while the stored last-read percent is a 0
				// to 1 fraction, so it is divided here to bring both branches to the same scale.
				// For example, 45 becomes 0.45.
				percent = (double)mPercent / 100;
				
				if(mChapter != null) {
					// mChapter must hold a decimal integer when set. Otherwise Integer.valueOf
					// throws NumberFormatException.
					mReadChapter = Integer.valueOf(mChapter);
				}
				
				Log.d(LOGTAG, "1. onDownloadFinish...changeChaptePage  percent:" + percent + ",mReadChapter:" + mReadChapter);
				
			} else {
				// With no positive percent passed in, the position falls back to the last read
				// chapter and percent stored for this book.
				mReadChapter = BookLogic.getInstance().getLastReadChapter(bookId);
				percent = BookLogic.getInstance().getLastReadPercent(bookId);
				Log.d(LOGTAG, "2. onDownloadFinish...changeChaptePage  percent:" + percent);				
			}
			
			mRecordChapter = mReadChapter;
			// mRecordPercent goes back to the 0 to 100 scale that showChapterAndPagePercent
			// expects, so 0.45 is stored as 45. onLoadFinished replays this chapter and percent
			// once the settings cursor arrives.
			mRecordPercent = percent * 100;
			
			Log.d(LOGTAG, "onDownloadFinish...changeChaptePage  percent:" + percent + ",toChapter:" + toChapter + "," +
					"mReadChapter:" + mReadChapter  + ",isInitReaderFinish:" + isInitReaderFinish);
			
			// When the saved position is in the requested chapter, the saved percent is restored.
			// Otherwise the requested chapter opens on its first page.
			if(mReadChapter == toChapter) {
				// until the reader is initialised, only remember the chapter to open
				if(!isInitReaderFinish) {
					isWaitChangeChapter = mReadChapter;
				} else {
					if(!mIsCatalog && !mIsClassicalDocument)
						eRenderView.showChapterAndPagePercent(mReadChapter, (double)percent * 100);
					else
						eRenderView.showChapterAndPage(mReadChapter, 1);
				}
			} else {
				if(!isInitReaderFinish) {
					// Before the reader has finished initialising, the chapter is only recorded in
					// isWaitChangeChapter rather than shown.
					isWaitChangeChapter = toChapter;
				} else {
					eRenderView.showChapterAndPage(toChapter,1);
				}
			}
		}

	}

	private void changeChaptePage(final int toChapter, boolean isShowEndPage, boolean isShowChapterAlert) {
		if (mIsClassicalDocument) {
			// Classical documents never stream chapters here. Moving forward past the current
			// chapter shows the article finish view once, while mFinishView is still null.
			if (mFinishView == null && eRenderView.getCurrentChapter() < toChapter) {
				showArticleFinishView();
			}
		}
		else {
			if(mIsClassicalDocument && mFinishView != null){
				removeArticleFinishView();
			}			
			
			if(mRecommendReadAll||mIsEDM) {
				if(mUnLoginView != null) removeUnLoginView();
				if(mUnRentView != null) removeUnRentView();
			}

			if(mBookFinishView != null) removeBookFinishView();

			if (!isChapterDownloaded(bookId, toChapter)) {				
				// Choice of streaming mode: EDM uses trial streaming, catalog, classical and
				// recommend-read-all stream only the requested chapter, and every other book uses
				// the general chapter streaming. The same order is repeated in
				// changeFirstChaptePage and showReadAllChapterDlg.
				if(mIsEDM){
					DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);	
				}else if(mIsCatalog||mIsClassicalDocument||mRecommendReadAll){
					DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);
				}else{
					DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);
				}

				showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
				// Records the chapter being streamed. In EDM mode, checkTrialChapter accepts only
				// this chapter.
				mNowChapter = toChapter;
				
			} else {
				showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
                if (!isShowEndPage) {
                    eRenderView.showChapterAndPage(toChapter, 1);
                } else {
                    // Integer.MAX_VALUE asks the render view for the chapter's last page, used
                    // when paging backwards into a chapter.
                    eRenderView.showChapterAndPage(toChapter, Integer.MAX_VALUE);
                }
			}
		}
	}

	private void changeChaptePagePercent(final int toChapter, final double percent, boolean isShowChapterAlert) {

		if(mIsClassicalDocument && mFinishView != null){
			removeArticleFinishView();
		}			
		if(mRecommendReadAll||mIsEDM) {
			if(mUnLoginView != null) removeUnLoginView();
			if(mUnRentView != null) removeUnRentView();
		}
		
		if(mBookFinishView != null) removeBookFinishView();
        	
		if (!isChapterDownloaded(bookId, toChapter)) {
			// This path always uses the general chapter streaming, whatever the EDM, catalog or
			// recommend flags are.
			DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, toChapter, mBookLogShelfType);
			showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
			mNowChapter = toChapter;
		} else {
			showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
			eRenderView.showChapterAndPagePercent(toChapter, percent);
		}
	}
	
	public void showReadAllChapterDlg(Activity activity, final int chapter, final String bookId) {
		Dialog mDialog =  new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog, 
				activity.getString(R.string.kbook_alert) + "\n\n" + activity.getString(R.string.reader_chapter_streaming),
				"\u53d6\u6d88", "\u8f09\u5165", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
		        @Override
		        public void onRightBtnOnClick() {
					if(mIsEDM){
						DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(SystemManager.getInstance().getCurrentUser(), bookId, chapter, mBookLogShelfType);	
					}else if(mIsCatalog||mIsClassicalDocument||mRecommendReadAll){
						DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, chapter, mBookLogShelfType);
					}else{
						DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(), bookId, chapter, mBookLogShelfType);
					}
		        	showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
		        }
	
		        @Override
		        public void onLeftBtnOnClick() { }
		      });
		
		mDialog.show();
	}		
	
	private void showArticleFinishView(){
		Log.d(LOGTAG, "showArticleFinishView()..");
		initArticleFinishView();
		// The view is removed before it is added again, so repeated calls never attach the same
		// view twice or throw because it already has a parent.
		mEReaderLayout.removeView(mFinishView);
		mEReaderLayout.addView(mFinishView);
	}
	
	private void removeArticleFinishView(){
		Log.d(LOGTAG, "removeArticleFinishView()..");
		mEReaderLayout.removeView(mFinishView);
		// Nulling the field lets the null checks elsewhere treat the overlay as gone.
		mFinishView = null;
	}	
	
	private void showUnLoginView(){
		Log.d(LOGTAG, "showUnLoginView()..");				
		initUnLoginFinishView();
		mEReaderLayout.removeView(mUnLoginView);
		mEReaderLayout.addView(mUnLoginView);
		
		if(mRecommendReadAll||mIsEDM) {
			// Catalog and bookmark are disabled only for recommend-read-all or EDM books while the
			// login overlay is up.
			quickBottomToolBar.isEnableCatalogBtn(false);
			quickBottomToolBar.isEnableBookMarkBtn(false);
		}
	}
	
	private void removeUnLoginView(){
		Log.d(LOGTAG, "removeUnLoginView()..");
			mEReaderLayout.removeView(mUnLoginView);
			mUnLoginView = null;
			
			quickBottomToolBar.isEnableCatalogBtn(true);
			quickBottomToolBar.isEnableBookMarkBtn(true);
			// When an overlay is dismissed, the toolbar is re-enabled and the bookmark state is
			// refreshed for the current page.
			quickBottomToolBar.setBookMarkOn(this.checkBookmark());
	}	
	
	private void showBookFinishView(){
		Log.d(LOGTAG, "showBookFinishView()..");				
		initBookFinishView();
		mEReaderLayout.removeView(mBookFinishView);
		mEReaderLayout.addView(mBookFinishView);

		// no bookmark or catalog once the book is finished
		quickBottomToolBar.isEnableCatalogBtn(false);
		quickBottomToolBar.isEnableBookMarkBtn(false);
	}
	
	private void removeBookFinishView(){
		Log.d(LOGTAG, "removeBookFinishView()..");
		mEReaderLayout.removeView(mBookFinishView);
		mBookFinishView = null;
		
		quickBottomToolBar.isEnableCatalogBtn(true);
		quickBottomToolBar.isEnableBookMarkBtn(true);
		quickBottomToolBar.setBookMarkOn(this.checkBookmark());
	}	
	
	private void removeUnRentView(){
		Log.d(LOGTAG, "removeUnRentView()..");
		mEReaderLayout.removeView(mUnRentView);
		mUnRentView = null;
		
		quickBottomToolBar.isEnableCatalogBtn(true);
		quickBottomToolBar.isEnableBookMarkBtn(true);
		quickBottomToolBar.setBookMarkOn(this.checkBookmark());
	}
	
	private void showUnRentView(){
		Log.d(LOGTAG, "showUnRentView()..");				
		initUnRentView();
		mEReaderLayout.removeView(mUnRentView);
		mEReaderLayout.addView(mUnRentView);

		// no bookmark or catalog without trial rights
		quickBottomToolBar.isEnableCatalogBtn(false);
		quickBottomToolBar.isEnableBookMarkBtn(false);
	}			
	
	private void showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus status){		
		// Highlight tags are cleared whenever the loading screen covers the page.
		cleanDrawlineTag();
		showReaderLoading(status);
		
		if(status == ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING) {
			// Each new download restarts the simulated progress from zero.
			mDownloadingProgress = 0;
			DownloadingProgress();
		}
	}
	
	private int mDownloadingProgress = 0;
	
	// advances the loading progress by one every 100 ms until it reaches 90
	private void DownloadingProgress() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
                if (loadingView != null) {
                    loadingView.setProgress(mDownloadingProgress);
                    mDownloadingProgress++;

                    // The progress stops at 90, leaving the remainder for when the download
                    // actually completes. Each tick runs on mHandler and reschedules itself, and
                    // the chain stops as soon as loadingView is null.
                    if (mDownloadingProgress < 90) {
                        DownloadingProgress();
                    }
                }
			}
        }, 100);
    }

    /**
     * In EDM mode, only the chapter last requested for streaming passes. Recommend-read-all asks
     * BookLogic whether the chapter is a trial chapter. All other books accept every chapter.
     */
    public boolean checkTrialChapter(int chapter) {
        if (mIsEDM) {
            if (mNowChapter == chapter) {
                return true;
            } else {
                return false;
            }
        } else if (mRecommendReadAll) {
            return BookLogic.getInstance().checkTrialBookChapter(bookId, chapter);
        } else {
            return true;
        }
    }	
}
