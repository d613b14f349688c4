package com.cyvoria.eReader.activity.epub;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.viewer.epub.EPubRenderView;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader screen for EPUB books; receives render events through readerListener and keeps page
 * position, chapter reading logs and highlight records in step with the rendered book.
 */
public class EPubReaderActivity extends BaseReaderActivity implements OnFragmentAction{
	private final static String LOGTAG = EPubReaderActivity.class.getSimpleName();
	private EPubRenderView eRenderView;
	protected String  bookId;
	
	//view component
	private LinearLayout mLayoutSeek;
	private TextView mChapterTextView;
	private TextView mPageTextView;
	private int mChapterPageHit;
	
	//view annotation 
	boolean isSettingNow= false;
	private int mNowChapter = 1; 
	private int mTotalPage = 0;
	private int mNowPage = 0;
	private double mPagePercent = 0.0;
	private boolean isShowAlert = false;
	boolean mIsClassicalDocument = false;
	private boolean isInitChapter = true;
	private Map<Integer, BookDrawLine> mDrawLineMap = new HashMap<Integer, BookDrawLine>();
	private Map<Integer, String> mDrawLinePosMap = new HashMap<Integer, String>();
	private boolean isRestoringDLing = false;
	private int mRestoringDLCount = 0;
	private int mInsertDLCount = 0;
	
	private ImageView btnSetting;
	private ImageButton bookMarkImg,bookDrawLineImg;

	protected EPubRenderView.EPubRenderListener readerListener = new EPubRenderView.EPubRenderListener() {
		@Override
		public void onPageChange(double percent,int nowPage, int totalPage,
				int nowChapter) {
			// The first page change after opening shows the turn-page alert or the indicator view
			// once; isShowAlert keeps later page turns from showing it again.
			if(!isShowAlert){
				// A classical document on a non-VIP shelf always shows the turn-page alert;
				// otherwise the shelf's alert preference decides, and 0 means show the indicator
				// instead.
				if(mIsClassicalDocument&&!getIsVipShelf()){
					turnPageAlert();
				}else{
					int readeralert= getIsVipShelf()?(UserPreferencesManager.getInstance().mReaderVipAlert):(UserPreferencesManager.getInstance().mReaderAlert);
					if(readeralert == 0){
						invokeIndicatorView();
					}else{
						showBookInfoEditTips();
						turnPageAlert();
					}
				}
				isShowAlert = true;
			}
			mChapterPageHit ++;
			// A chapter titled "封面" hides the chapter and page labels. Chapter numbers start at 1
			// here, so the name lookup uses nowChapter-1.
			if(eRenderView.getChapterName(nowChapter-1).equals("封面")){
				mChapterTextView.setVisibility(View.GONE);
				mPageTextView.setVisibility(View.GONE);
			}else{
				mChapterTextView.setVisibility(View.VISIBLE);
				mPageTextView.setVisibility(View.VISIBLE);
			}
			mChapterTextView.setText(eRenderView.getChapterName(nowChapter-1));
			// On a chapter change, the old chapter's log is closed with its last page before a new
			// log starts; mNowChapter is updated only afterwards so the closing call gets the old
			// values.
			if(mNowChapter!=nowChapter){
				Log.d(LOGTAG,"mNowChapter:"+mNowChapter+",nowChapter:"+nowChapter);
				endLogChapter(mNowChapter,mNowPage);
				crateReadChapterLog();
				mNowChapter = nowChapter;
			}
			
			mTotalPage = totalPage;
			mNowPage = nowPage;
			mPagePercent = percent;
			
			setPage(mNowPage,mTotalPage);
			setSeekBar(percent);
			
			Log.d(LOGTAG,"mNowChapter:"+mNowChapter+"getBookTotalChapter:"+eRenderView.getBookTotalChapter()+"mNowPage:"+mNowPage+"mTotalPage:"+mTotalPage+"mPagePercent:"+mPagePercent);
			updateReadState(mNowChapter, mNowPage,mPagePercent);
			checkBookmark();
			checkDrawlineTag();
			chaeckIsTopChapter(mNowChapter-1);
			chaeckIsEndChapter(mNowChapter+1);
			// isSettingNow reopens the menu and settings view once after the page redraws; the
			// flag is cleared so later page turns close the menu instead.
			if(isSettingNow){
				openMenu();
				isSettingNow = false;
				showSettingView(btnSetting);
			}else{
				clearMenu();
			}
		
		}
		
		@Override
		public void onBookIsTop() {
			showTopOfPageDialog();
		}

		@Override
		public void onBookIsEnd() {
			showEndOfPageDialog();
		}

		@Override
		public void onShowBookImage() {
			clearMenu();
			mLayoutSeek.setVisibility(View.GONE);
			mPageTextView.setVisibility(View.GONE);
			bookMarkImg.setVisibility(View.GONE);
			bookDrawLineImg.setVisibility(View.GONE);
			mChapterTextView.setVisibility(View.GONE);

			cleanDrawlineTag();
		}
		@Override
		public void onShowBookImageFinish() {
			mPageTextView.setVisibility(View.VISIBLE);
			// Chapter 1 keeps the chapter label hidden.
			if(mNowChapter ==1){
				mChapterTextView.setVisibility(View.GONE);
			}else{
				mChapterTextView.setVisibility(View.VISIBLE);
			}
			// Classical documents get no seek bar, bookmark button or highlight tags back when the
			// image closes.
			if(!mIsClassicalDocument){
				mLayoutSeek.setVisibility(View.VISIBLE);
				bookMarkImg.setVisibility(View.VISIBLE);
				checkBookmark();
				checkDrawlineTag();
			}
		}
		
		@Override
		public void onStartLoading() {
		}
		
		@Override
		public void onStopLoading() {
			closeReaderLoading();
		}

		@Override
		public void onOpenBookError() {
			sendActivityMessage(1,0,0,null);
		}
		

		@Override
		public boolean allowChapterChange(int preChapter,int prePage,int nowChapter) {
			Log.d(LOGTAG,"allowChapterChange nowChapter:"+nowChapter+","+eRenderView.getBookTotalChapter());
			// Top and end checks use nowChapter and nowChapter+2, while onPageChange uses
			// mNowChapter-1 and mNowChapter+1.
			chaeckIsTopChapter(nowChapter);
			chaeckIsEndChapter(nowChapter+2);
			// No previous chapter log is open on the first chapter change, so endLogChapter is
			// skipped until isInitChapter is cleared below.
			if(!isInitChapter()){
				endLogChapter(preChapter,prePage);
			}
			crateReadChapterLog();
			setInitChapter(false);
			return true;
		}

		@Override
		public boolean allowPageChange(int toPage, int nowChapter) {
			return true;
		}

		@Override
		public void previousChapter() {
			// At the first chapter the top-of-book dialog is shown instead of moving back.
			if(chaeckIsTopChapter(eRenderView.getCurrentChapter()-1)){
				showTopOfPageDialog();
			}else{
				PeviousChapter(true);
			}
		}

		@Override
		public void nextChapter() {
			// At the last chapter the end-of-book dialog is shown instead of moving forward.
			if(chaeckIsEndChapter(eRenderView.getCurrentChapter()+1)){
				showEndOfPageDialog();
			}else{
				NextChapter();
			}
		}
		
		@Override
		public void onEditCommentPop(String content,String highlightIndex) {
			
			//刪除重疊劃線，不修改目前的內容
			List<BookDrawLine> overLapDLlist = BookLogic.getInstance().parseOverLapContent(bookId, content);
			if(overLapDLlist != null){
				for(BookDrawLine overLapDL:overLapDLlist){
					if(overLapDL!=null){
						overLapDL.setChapter(eRenderView.getCurrentChapter());
						// The stored percent is the book percent times 100, for example 0.42
						// becomes 42; zero or a negative value is stored as 0.
						overLapDL.setPercent(mPagePercent>0?mPagePercent*100:0);
						BookLogic.getInstance().deleteDrawLineByChapter(overLapDL);
					}
				}
			}
			Log.d(LOGTAG,"onEditCommentPop ,content:"+content);
			
			BookDrawLine drawLine = BookLogic.getInstance().parseHightLightContent(bookId, content);
			if(drawLine != null){
				drawLine.setChapter(eRenderView.getCurrentChapter());
				drawLine.setPercent(mPagePercent>0?mPagePercent*100:0);
				Cursor c = BookDBManager.getInst().getBookDrawLineByObj(drawLine.getUserId(), drawLine.getBookId(),
						String.valueOf(drawLine.getChapter()), String.valueOf(drawLine.getStartOffset()),
						String.valueOf(drawLine.getEndOffset()));
				// An existing record for the same user, book, chapter and offsets supplies its
				// note, so saving does not drop the annotation.
				if (c.getCount() > 0) {
					c.moveToFirst();
					drawLine.setNote(c.getString(c.getColumnIndex("note")));
				}
				c.close();
				Log.d(LOGTAG,"onEditCommentPop ,getNote:"+drawLine.getNote()+",highlightIndex:"+highlightIndex);
				BookLogic.getInstance().saveDrawLineByObj(drawLine,true);
				if(highlightIndex!=null){
					mDrawLineMap.put(Integer.valueOf(highlightIndex), drawLine);
				}
			}
			sendActivityMessage(5,0,0,drawLine);
		}


		@Override
		public void onRemoveHighLight(String obj) {
	
			// 刪除劃線
			BookDrawLine deleteDrawLine = BookLogic.getInstance().parseHightLightContent(bookId, obj);
			deleteDrawLine.setChapter(eRenderView.getCurrentChapter());
			deleteDrawLine.setPercent(mPagePercent>0?mPagePercent*100:0);
			int ret = BookLogic.getInstance().deleteDrawLineByChapter(deleteDrawLine);
			
			Log.d(LOGTAG,"onRemoveHighLight showContextMenu obj "+obj+",ret:"+ret);
			if(ret >0)
				sendActivityMessage(6, 0, 0, true);
		}
		
		@Override
		public void onInsertHighLight(String obj, String highlightIndex) {
			
			//保持原note內容
			
			String oldNote ="";
			Log.d(LOGTAG,"onInsertHighLight ,obj:"+obj);
			List<BookDrawLine> overLapDLlist = BookLogic.getInstance().parseOverLapContent(bookId, obj);
			Log.d(LOGTAG,"onInsertHighLight ,overLapDLlist:"+overLapDLlist);
			if(overLapDLlist != null){
				for(BookDrawLine overLapDL:overLapDLlist){
					if(overLapDL!=null){
						overLapDL.setChapter(eRenderView.getCurrentChapter());
						overLapDL.setPercent(mPagePercent>0?mPagePercent*100:0);
						Cursor oc = BookDBManager.getInst().getBookDrawLineByObj(overLapDL.getUserId(), overLapDL.getBookId(),
								String.valueOf(overLapDL.getChapter()), String.valueOf(overLapDL.getStartOffset()),
								String.valueOf(overLapDL.getEndOffset()));
						if (oc.getCount() > 0) {
							oc.moveToFirst();
							// Only a non-null note overwrites oldNote; with several overlapping
							// lines, the last one that has a note wins.
							if(oc.getString(oc.getColumnIndex("note"))!=null){
								oldNote = oc.getString(oc.getColumnIndex("note"));
							}
						}
						oc.close();
						// If an overlapping record cannot be deleted, the method returns before
						// the new highlight is saved and before mInsertDLCount is counted, so a
						// restore waiting on that count does not finish.
						int ret = BookLogic.getInstance().deleteDrawLineByChapter(overLapDL);
						if(ret == 0)
							return;
					}
				}
			}
			
			BookDrawLine insertDrawLine = BookLogic.getInstance().parseHightLightContent(bookId, obj);
			if(insertDrawLine != null){
				// Page position within the chapter, for example page 3 of 12 gives 0.25, stored
				// below as 25.
				double percentinChapter =  ((double)eRenderView.getCurrentPage()/(double)eRenderView.getChapterTotalPage());
				insertDrawLine.setChapter(eRenderView.getCurrentChapter());
				insertDrawLine.setPercent(mPagePercent>0?mPagePercent*100:0);
				insertDrawLine.setPercentInChapter(percentinChapter>0?percentinChapter*100:0);
				Cursor c = BookDBManager.getInst().getBookDrawLineByObj(insertDrawLine.getUserId(), insertDrawLine.getBookId(),
						String.valueOf(insertDrawLine.getChapter()), String.valueOf(insertDrawLine.getStartOffset()),
						String.valueOf(insertDrawLine.getEndOffset()));
				// Reusing the stored _id and note lets the save update the existing row instead of
				// adding a duplicate.
				if (c.getCount() > 0) {
					c.moveToFirst();
					insertDrawLine.set_id(c.getLong(c.getColumnIndex(BookDrawLineTable._id)));
					insertDrawLine.setNote(c.getString(c.getColumnIndex("note")));
				}
				c.close();
				
				//多筆劃線把原註解加入
				if(!oldNote.equals("")){
					insertDrawLine.setNote(oldNote);
				}
				int ret = BookLogic.getInstance().saveDrawLineByObj(insertDrawLine,true);
				
				if(highlightIndex!=null){
					mDrawLineMap.put(Integer.valueOf(highlightIndex), insertDrawLine);
				}
				
				Log.d(LOGTAG,"onInsertHighLight ,ret:"+ret+",note:"+insertDrawLine.getNote()+",highlightIndex:"+highlightIndex);
			}
			
			mInsertDLCount ++;
			// A non-null overlap list marks a user edit, so message 6 is sent with true at once;
			// the restore counter check below runs only when the list is null.
			if(overLapDLlist != null){
				sendActivityMessage(6, 0, 0, true);
			}else{
				// Restore bookkeeping: when mInsertDLCount reaches mRestoringDLCount, every
				// restored highlight has come back, so the restore ends and message 6 is sent once
				// with false.
				if(mInsertDLCount == mRestoringDLCount)
					isRestoringDLing = false;
				Log.d(LOGTAG,"onInsertHighLight ,mInsertDLCount:"+mInsertDLCount+",isRestoringDLing:"+isRestoringDLing+",mRestoringDLCount:"+mRestoringDLCount);
				if(!isRestoringDLing && mInsertDLCount == mRestoringDLCount)
					sendActivityMessage(6, 0, 0, false);
			}

		}

		@Override
		public void onRestoreHighLight() {
			restoreHightLight();
		}
		
		@Override
		public void onChangeHighLightColor(String obj,String color) {
			
			double percentinChapter =  (double)((double)eRenderView.getCurrentPage()/(double)eRenderView.getChapterTotalPage());
			BookDrawLine changeDrawLine = BookLogic.getInstance().parseHightLightContent(bookId, obj);
			changeDrawLine.setChapter(eRenderView.getCurrentChapter());
			changeDrawLine.setPercent(mPagePercent>0?mPagePercent*100:0);
			changeDrawLine.setPercentInChapter(percentinChapter>0?percentinChapter*100:0);
			Cursor c = BookDBManager.getInst().getBookDrawLineByObj(changeDrawLine.getUserId(), changeDrawLine.getBookId(),
					String.valueOf(changeDrawLine.getChapter()), String.valueOf(changeDrawLine.getStartOffset()),
					String.valueOf(changeDrawLine.getEndOffset()));
			if (c.getCount() > 0) {
				c.moveToFirst();
				changeDrawLine.set_id(c.getLong(c.getColumnIndex(BookDrawLineTable._id)));
				changeDrawLine.setNote(c.getString(c.getColumnIndex("note")));
			}
			c.close();
			
			// An empty color string keeps the parsed color and saves only the position and note.
			if(!color.equals("")){
				changeDrawLine.setColor(color);
			}
			int ret = BookLogic.getInstance().saveDrawLineByObj(changeDrawLine,true);
			
			if(ret>0)
				sendActivityMessage(6, 0, 0, true);
		
		}
		
		@Override
		public void getHighlightPositionReturn(String index, String obj) {
			mDrawLinePosMap.put(Integer.valueOf(index), obj);	
			Log.d(LOGTAG,"getHighlightPositionReturn mDrawLineMap.size(): "+mDrawLineMap.size()+",mDrawLinePosMap.size():"+mDrawLinePosMap.size());
			// Message 4 is sent only after every highlight in mDrawLineMap has reported its
			// position; both maps are keyed by highlight index, so a repeated index does not add
			// to the count.
			if(mDrawLineMap.size() == mDrawLinePosMap.size()){
				sendActivityMessage(4, 0, 0, false);
			}
		}
		
		@Override
		public void showToast(String msg) {
			// An empty message shows the not-logged-in toast instead of a blank one.
			if (msg.equals(""))
				showUnLoginToast();
			else
				showToastMsg(msg);
		}
		
		@Override
		public void SearchKeyword(String content) {
			
			// A search runs only with non-empty text and a network connection; other input is
			// ignored without notice.
			if(content !=null &&!content.equals("")&&SystemManager.checkNetWorkState(EPubReaderActivity.this)){
				saveSearchLogChapter("1",content);
				Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
				intent.putExtra(SearchManager.QUERY, content);
				startActivity(intent);
			}
		}

		@Override
		public void TranslationKeyword(String content) {
			if(!SystemManager.getInstance().checkNetWorkState(EPubReaderActivity.this)){
				return;
			}
			try {
				saveSearchLogChapter("0",content);
				Intent myIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://translate.google.com.tw/#auto/en/"+URLEncoder.encode(content,"UTF-8")));
				startActivity(myIntent);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
	};

}
