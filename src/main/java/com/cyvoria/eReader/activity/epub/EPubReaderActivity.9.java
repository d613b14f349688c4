package com.cyvoria.eReader.activity.epub;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.fragment.personal.MyDocumentDrawlineFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.MyDocumentDrawlineDialog;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderHeaderView;
import com.cyvoria.eReader.view.ReaderQuickToolBar;
import com.cyvoria.eReader.view.ScrollToolView;
import com.cyvoria.eReader.view.TurnPageAlertView;
import com.cyvoria.eReader.viewer.epub.EPubRenderView;

/**
 * Reader screen for EPUB books. It draws pages through EPubRenderView and keeps the header, seek
 * bar, bookmark icon, guide overlays and chapter reading logs in step with the current position.
 */
public class EPubReaderActivity extends BaseReaderActivity implements OnFragmentAction{
	private static final String LOGTAG = EPubReaderActivity.class.getSimpleName();
    protected FrameLayout popLayout;
    private ReaderHeaderView readerHeaderBar;
    protected String bookId;
    protected String mPackageId;
    private boolean isImportBook;
    private String isbn;
    private ImageButton bookMarkImg;
    private SeekBar mSeek;
    private EPubRenderView eRenderView;
    private FrameLayout mEReaderLayout;
    private TextView mPageTextView;
    private String bookName;
    private String mStartReadTime;
    private String mReadChapterTime;
    private BookInfo mBookInfo;
    protected DownloadLogic.DownloadingListener streamingListener;
    protected ScrollToolView scrollToolView;
    QuickPopupViewC popoutSettingView;
    QuickPopupViewC popoutReportView;
    private ImageView btnPublics;
    private View mReaderAlertView;
    private View mTurnPageAlertView;
    private int mChapterPageHit;
    private String mWorkingDirectory;
    private boolean mRecommendReadAll = false;
    private boolean mIsEDM = false;
    protected ReaderQuickToolBar quickBottomToolBar;
    
    private int mNowChapter = 1;
    private int mNowPage = 0;
    private double mPagePercent = 0;

	boolean mIsClassicalDocument = false; 
	private boolean mIsVertical=false;
	
    ReaderQuickMenuFragment mQuickMenuFragment;
    

    
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only request code 99 with returned data is handled. A null URI or a URI that is not an
		// image both end in the cover-error toast, and the cover is only updated if the quick menu
		// fragment exists.
		if(data!=null&&requestCode==99)
		{
			Uri uri=data.getData();
			if(uri!=null&&ReaderQuickMenuFragment.isImageDocument(uri)){
				if(mQuickMenuFragment!=null){
					mQuickMenuFragment.updateBookCover(this, mWorkingDirectory, uri);
				}
			}
			else{
				showToastMsg(getString(R.string.reader_book_cover_error));
			}
		}
		
	}
	
    protected Intent createIntent(Context c) {
        Intent intent = new Intent();
        intent.putExtra("finish", true);
        return intent;
    }
	
	/**
     * 检查图书是否在书架中
     */
    protected boolean checkOrderBook(){
    	boolean hadOrder=false;
    	if(isImportBook){
    		hadOrder=false;
    	}    	
    	else{
        	hadOrder=BookLogic.getInstance().checkBooOrder(isbn,bookId);
        	btnPublics.setSelected(hadOrder);
    	}
    	return hadOrder;
    }
    
    /**
     * 检查当前页是否有书签
     */
    protected boolean checkBookmark(){
    	// Sets the bookmark icon to match the current page, picking the vertical or horizontal
    	// drawable set. Percents are scaled by 100 and negative values are clamped to 0. For
    	// example, 0.253 becomes 25.3 and -0.01 becomes 0.
    	Log.d(LOGTAG, "toggleBookMark(): checkBookmark getPercent:"+eRenderView.getPercent()+",getNextPagePercent:"+eRenderView.getNextPagePercent());
    	boolean bookMarkExist = BookLogic.getInstance().checkBookMarkExistByPercent(bookId, eRenderView.getCurrentChapter(), 
						    				eRenderView.getPercent()*100>0?eRenderView.getPercent()*100:0, eRenderView.getNextPagePercent()*100>0?eRenderView.getNextPagePercent()*100:0);	
        if (eRenderView.isVertical()) {
        	bookMarkImg.setBackgroundDrawable(bookMarkExist?getResources().getDrawable(R.drawable.bookmark2_done):
        													getResources().getDrawable(R.drawable.bookmark2_none));
		}
		else{
        	bookMarkImg.setBackgroundDrawable(bookMarkExist?getResources().getDrawable(R.drawable.bookmark_done):
            getResources().getDrawable(R.drawable.bookmark_none));
		}
        if(quickBottomToolBar!=null){
        	quickBottomToolBar.setBookMarkOn(bookMarkExist);
		}
    	return bookMarkExist;
    }
    
    protected void toggleBookMark(){
    	
    	// This clamps on the raw percent being above 0, while checkBookmark clamps on percent*100.
    	// Both give the same result for any input.
    	boolean bookMarkExist= BookLogic.getInstance().checkBookMarkExistByPercent(bookId, eRenderView.getCurrentChapter(), 
												eRenderView.getPercent()>0?eRenderView.getPercent()*100:0, eRenderView.getNextPagePercent()>0?eRenderView.getNextPagePercent()*100:0);
		
        if (!bookMarkExist) {
        	// Position within the chapter as a fraction. Page 3 of 12 gives 0.25, which is stored
        	// as 25. A chapter with 0 total pages makes this NaN or Infinity, not an exception,
        	// because the division is on doubles.
        	double percentinChapter = (double)eRenderView.getCurrentPage()/(double)eRenderView.getChapterTotalPage();

        	BookLogic.getInstance().insertBookMarkByPercent(bookId, eRenderView.getCurrentChapter(), percentinChapter*100,
															eRenderView.getPercent()>0?eRenderView.getPercent()*100:0, eRenderView.getNextPagePercent()>0?eRenderView.getNextPagePercent()*100:0
															, "");
        }
        else
        {
        	BookLogic.getInstance().deleteCurrentUserBookmarkByPercent(bookId, eRenderView.getCurrentChapter(), 
        			eRenderView.getPercent()>0?eRenderView.getPercent()*100:0, eRenderView.getNextPagePercent()>0?eRenderView.getNextPagePercent()*100:0);
        }
        // Re-reads the database so the icon and toolbar show the state after the insert or delete.
        checkBookmark();
    }
    
    protected void setPage(int nowPage, int totalPage) {
    	mPageTextView.setText(new StringBuilder(String.valueOf(nowPage)).append("/" ).append(
                String.valueOf(totalPage))
                .toString());
	}
    
    protected void toggleMenu(){
    	Log.d(LOGTAG, "toggleMenu()...");
    	// The drawline tags and the header are shown in turn, never both at once. Any turn-page
    	// overlay is cleared on every toggle.
    	if (readerHeaderBar.isShown()) {
    		showDrawlineTag();
	  			readerHeaderBar.setVisibility(View.GONE);
		}else{
			hideDrawlineTag();
				readerHeaderBar.setVisibility(View.VISIBLE);
	    }
	    removeChgPageAlert();
	}
    
    protected void setSeekBar(double percent)
	{
		// The fraction is truncated to a whole percent on a 0–100 scale. For example, 0.257
		// becomes 25. In vertical mode the bar runs the other way, so 0.25 shows as 75.
		int setPercent = (int) (percent * 100);
        mSeek.setKeyProgressIncrement(1);
        mSeek.setMax(100);
		if (mIsVertical) {
			 mSeek.setProgress(100-Integer.valueOf(setPercent));
		}
		else {
			 mSeek.setProgress(Integer.valueOf(setPercent));
		}
	}
    
    protected void clearMenu(){
        if (readerHeaderBar.isShown()) {
        	readerHeaderBar.setVisibility(View.GONE);
	 	}
        if(this.popoutSettingView!=null){
        	if(popoutSettingView.isShowing()){
        		popoutSettingView.dismiss();
        	}
        }
        if(popoutReportView!=null){
        	if(popoutReportView.isShowing()){
        		popoutReportView.dismiss();
        	}
        }
    }
    
    protected void openMenu(){
    	readerHeaderBar.setVisibility(View.VISIBLE);
    	hideDrawlineTag();
    }

    
    /**
     * The page argument is not stored. Only chapter and percent are saved as the last-read state.
     */
    protected void updateReadState(int chapter, int page, double percent) {

        BookLogic.getInstance().updateBookLastReadTimeByRate(bookId, String.valueOf(chapter),percent);
  	}
    
	protected void startReadLog() {
        mStartReadTime = String.valueOf(System.currentTimeMillis());
	}
	
	/**
	 * Starts a new chapter log window. The page-hit count is reset so the next log covers only
	 * this chapter.
	 */
	protected void crateReadChapterLog() {
        mReadChapterTime = String.valueOf( System.currentTimeMillis());
        mChapterPageHit = 0;
	}
	
    protected void saveSearchLogChapter(String action,String keyworld)
	{
		com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(15);
		log.setKeyword(keyworld);
		log.setMainItem(action);
		log.setSubItem("0");
		log.setBookId(bookId);

		// If no chapter start time was recorded, the session start time is used as the log's start
		// time.
		if (null == mReadChapterTime || mReadChapterTime.equals("")) {
			mReadChapterTime = mStartReadTime;
		}
			
		log.setStartTime(mReadChapterTime);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		log.setChapter(String.valueOf(mNowChapter));

		// A negative page-hit count is logged as "0".
		if (mChapterPageHit < 0) {
			log.setPageHit("0");
		} else {
			log.setPageHit(String.valueOf(mChapterPageHit));
		}

		log.setPackageId(mPackageId);
		log.setIsImport(isImportBook?"1":"0");
		log.setCategoryId(mBookInfo.getBook_category());

		BookLogManager.getInstance().insertLog(log);
	}
    
    protected void endLogChapter(int Chapter, int mChapterReadPage) 
    {
        com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(4);
        
		android.util.Log.d("Log", "endLogChapter Chapter: " +Chapter);

        // Chapter 0 is logged as chapter 1.
        if( Chapter == 0 ){
        	Chapter = 1;
        }
		log.setBookId(bookId);

		if (null == mReadChapterTime || mReadChapterTime.equals("")) {
			mReadChapterTime = mStartReadTime;
		}

		log.setStartTime(mReadChapterTime);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		log.setChapter(String.valueOf(Chapter));

		if (mChapterPageHit < 0) {
			log.setPageHit("0");
		} else {
			log.setPageHit(String.valueOf(mChapterPageHit));
		}
		
		log.setPackageId(mPackageId);
		log.setIsImport(isImportBook?"1":"0");
		log.setCategoryId(mBookInfo.getBook_category());
		
		BookLogManager.getInstance().insertReadingLog(log);
	}

/**
 * 显示阅读引导提示
 */
	void invokeIndicatorView() {

		Cursor setCursor = BookDBManager.getInst().getSetting(SystemManager.getInstance().getCurrentUser());
		boolean isReverse=false;
		if(setCursor.moveToFirst()){
			String isVertical=setCursor.getString(setCursor.getColumnIndexOrThrow("isVertical"));
			if(isVertical!=null&&isVertical.equals("1")){
				isReverse=true;
			}
		}
		boolean isVipView = getIsVipShelf();
		mReaderAlertView = new ReaderAlertView(EPubReaderActivity.this,isReverse,false,isVipView, new ReaderAlertView.readerAletrListen() {
			@Override
			public void cancelAlert() {
				if(mReaderAlertView!=null){
		       		popLayout.removeView(mReaderAlertView);
		       	}
				showBookInfoEditTips();
				turnPageAlert();
			}
		});
		
		popLayout.addView(mReaderAlertView);
		 
	}
	
	/**
	 * Adds the turn-page guide to the reader layout. removeChgPageAlert takes it away again.
	 */
	void turnPageAlert(){
		Cursor setCursor = BookDBManager.getInst().getSetting(SystemManager.getInstance().getCurrentUser());
		boolean isReverse=false;
		if(setCursor.moveToFirst()){
			String isVertical=setCursor.getString(setCursor.getColumnIndexOrThrow("isVertical"));
			if(isVertical!=null&&isVertical.equals("1")){
				isReverse=true;
			}
		}
		mTurnPageAlertView = new TurnPageAlertView(EPubReaderActivity.this,isReverse);
		mEReaderLayout.addView(mTurnPageAlertView);
	}

	/**
	 * Loads any saved note, color and content for this drawline, matched by user, book, chapter
	 * and offsets. On a pad it opens an edit dialog. On other devices it opens a fragment: the
	 * note-only fragment when onlyShowEditView is set, or the full drawline fragment otherwise. If
	 * no row matches, the id, note and content stay unset, and the note-only path then leaves out
	 * "indexId".
	 */
	void showEditNoteView(BookDrawLine drawline,boolean onlyShowEditView){
		boolean isOpenBookOrInfo = false;	
		MyDocumentData mydocdata =new MyDocumentData();
		mydocdata.setBookid(this.bookId);
		mydocdata.setUserid(SystemManager.getInstance().getCurrentUser());
		mydocdata.setBookname(this.bookName);
		mydocdata.setChaptername(eRenderView.getCurrentChapterName());
		mydocdata.setChapter(String.valueOf(eRenderView.getCurrentChapter()));

		mydocdata.setPercent((mPagePercent > 0 ? mPagePercent*100:0));

		
		Cursor c = BookDBManager.getInst().getBookDrawLineByObj(drawline.getUserId(), drawline.getBookId(), 
                String.valueOf(drawline.getChapter()), String.valueOf(drawline.getStartOffset()), String.valueOf(drawline.getEndOffset()));
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			mydocdata.setIndexId(c.getString(c.getColumnIndexOrThrow(BookDrawLineTable._id)));
			mydocdata.setNote(c.getString(c.getColumnIndexOrThrow("note")));
			mydocdata.setLastModifiedTime(c.getString(c.getColumnIndexOrThrow("lastModifiedTime")));
			mydocdata.setContent(c.getString(c.getColumnIndexOrThrow("content")));
			mydocdata.setColor(c.getString(c.getColumnIndexOrThrow("color")));			
		}
		c.close();
		
		if (SystemManager.getInstance().isPad()) {
			Dialog editdialog = new MyDocumentDrawlineDialog(this, R.style.MydocumentDialog, mydocdata,onlyShowEditView,isOpenBookOrInfo, new MyDocumentDrawlineDialog.DrawLineEditNoteDialogListener() {
				@Override
				public void onSave() {
					BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
					sendActivityMessage(6, 0, 0,
							true);
				}

				@Override
				public void onDelete() {

					checkDrawlineTag();
					removeHighlight();
					restoreHightLight();
				}

				@Override
				public void onFinish() {
					if (scrollToolView.isToolBarShown()) {
						scrollToolView.hideBottomToolBar();
					} 
				}
			});
	        // The second setSoftInputMode call replaces the mode set by the first, so only
	        // ALWAYS_HIDDEN is in effect.
	        editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        editdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			editdialog.show();
		} else {
			Bundle bundle=new Bundle();
			Log.d(LOGTAG, "indexId: "+mydocdata.getIndexId()+","+mydocdata.getLastModifiedTime());
			Log.d(LOGTAG, "getNote: "+mydocdata.getNote());
			bundle.putString("type", "DrawLineNote");
			bundle.putString("BookId", this.bookId);
			bundle.putString("getNote", mydocdata.getNote());
			bundle.putString("Color", mydocdata.getColor());
			bundle.putDouble("Percent", (eRenderView.getPercent() > 0 ? eRenderView.getPercent()*100:0));
			bundle.putString("UserId", SystemManager.getInstance().getCurrentUser());
			if(onlyShowEditView){
				bundle.putInt("Chapter", eRenderView.getCurrentChapter());
				if(mydocdata.getIndexId()!=null){
					// indexId is stored as text in the cursor, so it has to be parsed here.
					// Long.valueOf throws if the text is not numeric.
					bundle.putLong("indexId", Long.valueOf(mydocdata.getIndexId()));
				}
				MyDocumentNoteFragment fragment = new MyDocumentNoteFragment();
				fragment.setArguments(bundle);
				fragment.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {

					@Override
					public void onSave() {
						BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
						
					}

					@Override
					public void onDelete() {

					}

					@Override
					public void onFinish() {
						if (scrollToolView.isToolBarShown()) {
							scrollToolView.hideBottomToolBar();
						} 
						removeHighlight();
						restoreHightLight();
					}
				});

				this.addFragment(fragment,R.anim.bottom_in,R.anim.fragment_out,R.anim.fragment_out,R.anim.bottom_out);
			}
			else{
				MyDocumentDrawlineFragment fragment =new MyDocumentDrawlineFragment();
				bundle.putString("Chapter", String.valueOf(eRenderView.getCurrentChapter()));
				bundle.putString("indexId", mydocdata.getIndexId());
				bundle.putString("Content", mydocdata.getContent());
				bundle.putString("ChapterName", mydocdata.getChaptername());
				bundle.putString("getNote", mydocdata.getNote());
				bundle.putString("PageNo", mydocdata.getPageno());
				bundle.putString("LastModifiedTime", mydocdata.getLastModifiedTime());
				bundle.putString("fileName", mydocdata.getFilename());
				bundle.putString("bookName", mydocdata.getBookname());
				bundle.putBoolean("isOpenBookOrInfo", true);
				fragment.setArguments(bundle);
				fragment.setEditNoteDialogListener(new MyDocumentDrawlineFragment.DrawLineEditNoteListener() {

					@Override
					public void onSave() {
						BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
					}

					@Override
					public void onDelete() {

					}

					@Override
					public void onFinish() {
						// 移除高亮
						removeHighlight();
						restoreHightLight();
					}
				});
				this.addFragment(fragment,R.anim.right_in,R.anim.fragment_out,R.anim.fragment_out,R.anim.right_out);
			}
				
		
		}
	}
	
	void removeChgPageAlert()
	{
		if(mTurnPageAlertView!=null){
			mEReaderLayout.removeView(mTurnPageAlertView);
			
			// Set to null so later calls do nothing and the check above stays valid.
			mTurnPageAlertView=null;
		}
	}
	
	@Override
	protected void onPause() {

		// The chapter log is closed before the activity pauses. onRestart opens a new window, so
		// time spent in the background is not counted.
		endLogChapter(mNowChapter, mNowPage); // 結束log
		
		eRenderView.closeZoomInView();
		
		super.onPause();
		
		// Listeners are unregistered on pause, so no download or bus events arrive while the
		// activity is in the background.
		DownloadLogic.getInstance().unRegisterDownloadingListener(streamingListener);
		BusProvider.getInstance().unregister(this);
		
	}
	
	@Override
	protected void onRestart() {
		crateReadChapterLog(); // 創建閱讀章節監聽log開始時間



		super.onRestart();
	}
	
	public void CloseKeybord() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft input first, then hides it for the focused view. Any
		// NullPointerException from hiding is ignored.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		View view = getCurrentFocus();
		if (view != null && view.getWindowToken() != null) {
			try {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			} catch (NullPointerException e) {
			}
		}
	}
	
	protected void showTopOfPageDialog(){
		// In classical-document mode, reaching the top of the page shows no toast.
		if(!mIsClassicalDocument){
    		showToastMsg("\u5df2\u7d93\u662f\u9801\u9996");
    	}
	}

    /**
     * 显示推荐alert
     */
    private void showRecommendAlert(){
        // check Login
        boolean isLogin = PersonalLogic.getInstance().isLogin();
        if (isLogin) {
            showUnRentView();
        } else {
            showUnLoginView();
        }
    }

	protected void showEndOfPageDialog(){
    	// Classical documents show the article-finish view. Other books show the recommendation
    	// path when mRecommendReadAll or mIsEDM is set, and the book-finish view otherwise.
    	if(mIsClassicalDocument)
		{
    		showArticleFinishView();
		}
    	else
		{
            Log.d(LOGTAG,"showEndOfPageDialog... mRecommendReadAll: "+mRecommendReadAll);

            if (mRecommendReadAll || mIsEDM) {
                showRecommendAlert();
            }else{
                showBookFinishView();
            }
		}
    }



}
