package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.StreamingDownloadProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.purepdf.PurePdfMeta;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class BookLogic {

	public interface BookNotifyTicketListener {
		void onReceivedTicket(long ticket);
	}
	
	/**
	 * Replaces every chapter, item and download row of the book for the current user, so calling
	 * it again rebuilds the structure instead of adding duplicates.
	 */
	public void insertChpaterInfo(String bookId, ArrayList<ChapterItem> chapterList){
		String userId = SystemManager.getInstance().getCurrentUser();
		
		// The old rows are deleted before the new lists are built, so an empty chapterList leaves
		// the book with no chapter, item or download rows.
		BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
		BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
		BookDBManager.getInst().deleteBookAllItemDetail(bookId);
		
		ArrayList<ChapterDownloaded> chapterDownloadedList = new ArrayList<ChapterDownloaded>();
		ArrayList<ChapterDetail> chapterDetailList = new ArrayList<ChapterDetail>();
		ArrayList<ItemDetail> itemDetailList = new ArrayList<ItemDetail>();
		
		for(ChapterItem item: chapterList){
			// Chapter ids join the book id and the EPUB item id, e.g. book "B1" with item "3"
			// gives "B1_3", and its single item "B1_3_1".
			String chapterId = bookId+"_"+item.getId();
			
			ChapterDownloaded chapterDownloaded = new ChapterDownloaded();
			chapterDownloaded.userId 	= userId;
			chapterDownloaded.chapterId = chapterId;
			chapterDownloaded.bookId 	= bookId;
			// Item ids must be numeric, because parseInt throws NumberFormatException otherwise.
			chapterDownloaded.chapter 	= Integer.parseInt(item.getId());
			chapterDownloaded.BDId 		= userId+"_"+bookId;
			chapterDownloadedList.add(chapterDownloaded);
			
			ChapterDetail chapterDetail = new ChapterDetail();
			chapterDetail.bookId 	= bookId;
			chapterDetail.chapterId = chapterId;
			chapterDetail.chapter 	= Integer.parseInt(item.getId());
			chapterDetail.name 		= item.getNavLabel();
			chapterDetail.fileName 	= item.getContentSrc();
			chapterDetailList.add(chapterDetail);
			
			// add One record for one chapter
			ItemDetail itemDetail = new ItemDetail();
			itemDetail.itemId 		= chapterId+"_1";
			itemDetail.bookId 		= bookId;
			itemDetail.chapterId 		= chapterId;
			itemDetail.rank 		= Integer.parseInt(item.getId());
			itemDetail.fileName 	= item.getContentSrc();
			itemDetail.urlFileName 	= item.getId();
			itemDetailList.add(itemDetail);
			
		}
		
		// insert to db
		BookDBManager.getInst().insertChapterDownloaded(chapterDownloadedList);
		BookDBManager.getInst().insertChapterDetail(chapterDetailList);
		BookDBManager.getInst().insertItemDetail(itemDetailList);
		
		
	}
	
	/**
	 * Same layout as insertChpaterInfo, but every row is marked as downloaded, and items carry
	 * page 1 and their chapter number.
	 */
	public void insertChpaterInfoforUpgrade(String bookId, ArrayList<ChapterItem> chapterList){
		String userId = SystemManager.getInstance().getCurrentUser();
		
		BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
		BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
		BookDBManager.getInst().deleteBookAllItemDetail(bookId);
		
		ArrayList<ChapterDownloaded> chapterDownloadedList = new ArrayList<ChapterDownloaded>();
		ArrayList<ChapterDetail> chapterDetailList = new ArrayList<ChapterDetail>();
		ArrayList<ItemDetail> itemDetailList = new ArrayList<ItemDetail>();
		
		for(ChapterItem item: chapterList){
			String chapterId = bookId+"_"+item.getId();
			
			ChapterDownloaded chapterDownloaded = new ChapterDownloaded();
			chapterDownloaded.userId 	= userId;
			chapterDownloaded.bookId 	= bookId;
			chapterDownloaded.chapterId = chapterId;
			chapterDownloaded.BDId 		= userId+"_"+bookId;
			chapterDownloaded.isDownloaded = true;
			chapterDownloaded.chapter 	= Integer.parseInt(item.getId());
			chapterDownloadedList.add(chapterDownloaded);
			
			ChapterDetail chapterDetail = new ChapterDetail();
			chapterDetail.bookId 	= bookId;
			chapterDetail.chapterId = chapterId;
			chapterDetail.chapter 	= Integer.parseInt(item.getId());
			chapterDetail.name 		= item.getNavLabel();
			chapterDetail.fileName 	= item.getContentSrc();
			chapterDetailList.add(chapterDetail);
			
			// add One record for one chapter
			ItemDetail itemDetail = new ItemDetail();
			itemDetail.bookId 		= bookId;
			itemDetail.itemId 		= chapterId+"_1";
			itemDetail.chapterId 		= chapterId;
			itemDetail.rank 		= Integer.parseInt(item.getId());
			itemDetail.pageNo       = 1;
			itemDetail.fileName 	= item.getContentSrc();
			itemDetail.urlFileName 	= item.getId();
			itemDetail.chapter = Integer.parseInt(item.getId());
			itemDetail.isDownloaded = true;
			itemDetailList.add(itemDetail);
			
		}
		
		// insert to db
		BookDBManager.getInst().insertChapterDownloaded(chapterDownloadedList);
		BookDBManager.getInst().insertChapterDetail(chapterDetailList);
		BookDBManager.getInst().insertItemDetail(itemDetailList);
		
		
	}
	
	/**
	 * Registers a whole PDF as a single chapter and item whose ids are all pdfItemId. The value -1
	 * in chapter, rank and pageNo marks that there is no real chapter structure.
	 */
	public void addChapterItemForUpgrade(String userId, String pdfItemId){
		ArrayList<ChapterDownloaded> chapterDownloadedList = new ArrayList<ChapterDownloaded>();
		ArrayList<ChapterDetail> chapterDetailList = new ArrayList<ChapterDetail>();
		ArrayList<ItemDetail> itemDetailList = new ArrayList<ItemDetail>();

		ChapterDownloaded chapterDownloaded = new ChapterDownloaded();
		chapterDownloaded.userId 	= userId;
		chapterDownloaded.chapterId = pdfItemId;
		chapterDownloaded.bookId 	= pdfItemId;
		chapterDownloaded.chapter 	= -1;
		chapterDownloaded.BDId 		= userId+"_"+pdfItemId;
		chapterDownloaded.isDownloaded = true;
		chapterDownloadedList.add(chapterDownloaded);

		ChapterDetail chapterDetail = new ChapterDetail();
		chapterDetail.bookId 	= pdfItemId;
		chapterDetail.chapterId = pdfItemId;
		chapterDetail.chapter 	= -1;
		chapterDetail.name 		= "";
		chapterDetailList.add(chapterDetail);

		// add One record for one chapter
		ItemDetail itemDetail = new ItemDetail();
		itemDetail.bookId 		= pdfItemId;
		itemDetail.itemId 		= pdfItemId;
		itemDetail.chapterId 	= pdfItemId;
		itemDetail.rank 		= -1;
		itemDetail.fileName 	= pdfItemId;
		itemDetail.urlFileName 	= "";
		itemDetail.chapter		= -1;
		itemDetail.isDownloaded = true;
		itemDetail.pageNo = -1;
		itemDetailList.add(itemDetail);

		// insert to db
		BookDBManager.getInst().insertChapterDownloaded(chapterDownloadedList);
		BookDBManager.getInst().insertChapterDetail(chapterDetailList);
		BookDBManager.getInst().insertItemDetail(itemDetailList);
	}
	
	/**
	 * The file path is passed on as the book id, so the chapter rows of a pure PDF are keyed by
	 * destFilePath. Rows are written only when parsing succeeds.
	 */
	public boolean parsePurePdfMata(String destFilePath,String id) {
		PurePdfMeta pdfMeta = new PurePdfMeta(destFilePath,id);
		boolean parseOK = pdfMeta.parse();
		if(parseOK)
			insertChpaterInfoByPurePDF(destFilePath, pdfMeta.chapterList);
		return parseOK;
	}

	/**
	 * Rows are deleted before the empty check, so a PDF without chapters still has its old
	 * structure removed.
	 */
	public void insertChpaterInfoByPurePDF(String bookId, HashMap<Integer, PurePdfMeta.ChapterStructure> chapterList){
		String userId = SystemManager.getInstance().getCurrentUser();
		
		BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
		BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
		BookDBManager.getInst().deleteBookAllItemDetail(bookId);
		if(chapterList == null || chapterList.size()<=0)
			return;
		
		ArrayList<ChapterDownloaded> chapterDownloadedList = new ArrayList<ChapterDownloaded>();
		ArrayList<ChapterDetail> chapterDetailList = new ArrayList<ChapterDetail>();
		ArrayList<ItemDetail> itemDetailList = new ArrayList<ItemDetail>();
		
		// HashMap iteration order is unspecified, so the rows are not inserted in chapter order.
		// The chapter field carries the order instead.
		for(Integer index: chapterList.keySet()){
			PurePdfMeta.ChapterStructure chapter = chapterList.get(index);
			String chapterId = bookId+"_"+index;
			
			ChapterDownloaded chapterDownloaded = new ChapterDownloaded();
			chapterDownloaded.userId 	= userId;
			chapterDownloaded.bookId 	= bookId;
			chapterDownloaded.chapterId = chapterId;
			chapterDownloaded.BDId 		= userId+"_"+bookId;
			chapterDownloaded.chapter 	= index;
			chapterDownloadedList.add(chapterDownloaded);
			
			ChapterDetail chapterDetail = new ChapterDetail();
			chapterDetail.bookId 	= bookId;
			chapterDetail.chapterId = chapterId;
			chapterDetail.chapter 	= index;
			chapterDetail.name 		= chapter.chapterName;
			chapterDetail.fileName = "";
			chapterDetailList.add(chapterDetail);
			
			// add one record for each page of the chapter
			if(chapter.pages != null && chapter.pages.size()>0) {
				for(Integer page: chapter.pages) {
					int pageRank = page.intValue();
					ItemDetail itemDetail = new ItemDetail();
					itemDetail.bookId = bookId;
					itemDetail.itemId = chapterId + "_" + pageRank;
					itemDetail.chapterId = chapterId;
					itemDetail.pageNo = pageRank;
					itemDetail.rank = pageRank;
					itemDetail.chapter = index;
					itemDetail.fileName = "";
					itemDetail.urlFileName = "";
					itemDetailList.add(itemDetail);
				}
			}
		}
		
		// insert to db
		BookDBManager.getInst().insertChapterDownloaded(chapterDownloadedList);
		BookDBManager.getInst().insertChapterDetail(chapterDetailList);
		BookDBManager.getInst().insertItemDetail(itemDetailList);
		
	}

	// for book introduction.
	public CursorLoader getMonitorBookIntroductionCursorLoader(Activity activity, String bookId){
		String[] projection = {BookDetailTable._id, "description"};
		String selection = "bookId = ? ";
		String selectionArgs[] = {bookId};

		CursorLoader cursorLoader = new CursorLoader(activity, BookDBProvider.URI_BookDetail, projection, selection, selectionArgs, null);
		// Loaders here refresh at most once per second however often the provider notifies.
		cursorLoader.setUpdateThrottle(1000L);
		return cursorLoader;
	}

	/**
	 * Keeps the chapter order and sorts by "chapter".
	 */
	public CursorLoader getMonitorBookInfoCatalogByMaskCursorLoader(Activity activity, String bookId,boolean asc, boolean isEpub, boolean isOutline){
		return getMonitorBookInfoCatalogByMaskCursorLoader(activity,bookId,asc,isEpub,isOutline,false);
    }

	public CursorLoader getMonitorBookInfoCatalogByMaskCursorLoader(Activity activity, String bookId,boolean asc, boolean isEpub, boolean isOutline,boolean isFollowRealOrder){
		String userId = SystemManager.getInstance().getCurrentUser();
		String isBookRead = isEpub?"1":"0";
		String isIncludeDownLoadInfo = isOutline?"1":"0";
		String isFollowRealOrderStr = isFollowRealOrder?"1":"0";
		String orderByColumnName = isFollowRealOrder?"realOrder":"chapter";
		// The provider reads these arguments by position: user, book, an empty slot, the ORDER BY
		// clause, then the flags "1"/"0" for EPUB reading, including download info and following
		// realOrder. Keep the order and count unchanged.
		String selectionArgs[] = asc?
				new String[]{userId, bookId,null,
						"ORDER BY "+orderByColumnName+" ASC ",
						isBookRead,
						isIncludeDownLoadInfo,isFollowRealOrderStr}:

				new String[]{userId, bookId,null,
						"ORDER BY "+orderByColumnName+" DESC ",
						isBookRead,
						isIncludeDownLoadInfo,isFollowRealOrderStr};

		CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetBookChapterDownloadInfoByMask, null, null, selectionArgs, null);
		cursorLoader.setUpdateThrottle(1000L);

		return cursorLoader;
	}
	
	public CursorLoader getMonitorBookSummaryCursorLoader(Activity activity, String userId, String bookId){
		// Rows with chapter_no -2 are guide entries, which getMonitorBookGuideCursorLoader loads,
		// so the summary leaves them out.
		String selection = "userId = ? AND bookId = ? AND chapter_no != -2";
		String[] selectionArgs = new String[]{
				userId, 
				bookId
			};
		CursorLoader cursorLoader = new CursorLoader(activity, BookDBProvider.URI_Summary, null, selection, selectionArgs, null);
		cursorLoader.setUpdateThrottle(1000L);

		return cursorLoader;		
	}
	
	public CursorLoader getMonitorBookGuideCursorLoader(Activity activity, String userId, String bookId){
		String selection = "userId = ? AND bookId = ? AND chapter_no = ?";
		String[] selectionArgs = new String[]{
				userId, 
				bookId,
				"-2"
			};
		CursorLoader cursorLoader = new CursorLoader(activity, BookDBProvider.URI_Summary, null, selection, selectionArgs, null);
		cursorLoader.setUpdateThrottle(1000L);

		return cursorLoader;
	}

	
	public CursorLoader getCPCatalogListCursorLoader(Activity activity, String bookId, boolean isbuySort){
		String userId = SystemManager.getInstance().getCurrentUser();
        // With isbuySort the third argument "catalogOrder" is passed to the provider. Otherwise
        // only user and book are sent.
        String selectionArgs[] = isbuySort?new String[]{userId, bookId,"catalogOrder"}:new String[]{userId, bookId};
		CursorLoader cursorLoader = new CursorLoader(activity, BookDBProvider.URI_EPubChapterListLoader, null, null, selectionArgs, null);
		cursorLoader.setUpdateThrottle(1000L);
		return cursorLoader;
	}
	
	public CursorLoader getMonitorBookCatalogByMaskCursorLoader(Activity activity, String bookId, boolean isEpub, boolean isOutline){
		return getMonitorBookInfoCatalogByMaskCursorLoader(activity,bookId,true,isEpub,isOutline);
	}
	
	public CursorLoader getMonitorChapterAllItemCursorLoader(Activity activity, String bookId, int chapterId, boolean isMask) {
				
		// The chapter number is sent as a string, because selection arguments are strings.
		String[] selectionArgs = new String[]{
			bookId,
			chapterId + ""
		};
		
		CursorLoader cursorLoader;
		if(isMask){
			cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetChapterAllItemInfoByMask, null, null, selectionArgs, null);
		}else{
			cursorLoader = new CursorLoader(activity, StreamingDownloadProvider.URI_GET_CHAPTER_ALL_QUEUE_ITEM, null, null, selectionArgs, null);
		}
		
		cursorLoader.setUpdateThrottle(1000L);
		
		return cursorLoader;
	}
	
	public CursorLoader getMonitorBookAllItemCursorLoader(Activity activity, String bookId, boolean isMask) {
				
		String[] selectionArgs = new String[]{
			bookId
		};
		
		CursorLoader cursorLoader;
		if(isMask){
			cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetBookAllItemInfoByMask, null, null, selectionArgs, null);
		}else{
			cursorLoader = new CursorLoader(activity, StreamingDownloadProvider.URI_GET_BOOK_ALL_QUEUE_ITEM, null, null, selectionArgs, null);
		}
		
		cursorLoader.setUpdateThrottle(1000L);
		
		return cursorLoader;
	}
	
	/**
	 * Unlike the loaders, this returns a plain cursor, which the caller must close.
	 */
	public Cursor getMonitorBookAllItemCursor(String bookId, boolean isMask){
		if(isMask){
			return BookDBManager.getInst().getBookAllItemByMask(bookId,true);
		}else{
			return BookDBManager.getInst().getBookAllItemNoMask(bookId);
		}
	}


	public boolean isHaveBookStructure(String bookId, String fileName){
		boolean retValue = BookDBManager.getInst().isHaveBookStructure(bookId, fileName);

		return retValue;
	}
	
	// chapters the mask marks as not readable
	private ArrayList<Integer> getBookMaskListNotReadListByChapter(String bookId){
		ArrayList<Integer> canMaskList = new ArrayList<Integer>();
		
		Cursor cursor = BookDBManager.getInst().getBookMaskListNotReadListByChapter(bookId);
		
		if(cursor != null){
			if(cursor.moveToFirst()){
				do{
					int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
					canMaskList.add(chapter);
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
			
		return canMaskList;
	}
	
	/**
	 * Returns true when the chapter may be read. Otherwise it opens the rent dialog with an empty
	 * package id.
	 */
	public boolean checkTrialBookChapterDialog(Activity context, String bookId, String chapterName){
		if(checkTrialBookChapter(bookId,chapterName)){
			return true;
		}else{
			showJoinRentDlg(context,"");
			return false;
		}
	}
	public boolean checkTrialBookPageDialog(Activity context, String bookId, int pageNo){
		if(checkTrialBookPage(bookId,pageNo)){
			return true;
		}else{
			showJoinRentDlg(context,"");
			return false;
		}
	}
	/**
	 * No limitation rows means no restriction, so the result is true. A null cursor counts as not
	 * readable. Otherwise the chapter must match one listed name exactly, and a null name matches
	 * only a null entry.
	 */
	public boolean checkTrialBookChapter(String bookId, String chapterName){		
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByChapter(bookId);
		if(cursor != null){
			boolean result = true;//if no limit data but call this function, return default true
			if(cursor.moveToFirst()){
				result = false;
				// The loop goes on after a match, so the cursor is always read to the end before
				// it is closed.
				do{
					String canReadChapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
					if(Objects.equals(chapterName, canReadChapter)){
						result = true;
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
			return result;
		}else{
			return false;
		}
	}
	/**
	 * Follows the same rules as checkTrialBookChapter, but matches page numbers instead of chapter
	 * names.
	 */
	public boolean checkTrialBookPage(String bookId, int pageNo){
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByPage(bookId);
		if(cursor != null){
			boolean result = true;//if no limit data but call this function, return default true
			if(cursor.moveToFirst()){
				result = false;
				do{
					int canReadPageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
					if(pageNo==canReadPageNo){
						result = true;
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
			return result;
		}else{
			return false;
		}
	}
	
	public ArrayList<String> getBookLimitationCanReadListByChapter(String bookId){
		ArrayList<String> canReadList = new ArrayList<String>();
		
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByChapter(bookId);
		
		if(cursor != null){
			if(cursor.moveToFirst()){
				do{
					String canReadChapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
					canReadList.add(canReadChapter);
					Log.d("","canReadChapter: "+canReadChapter);
				}while(cursor.moveToNext());
			}
			cursor.close();	
		}
		return canReadList;
	}
	public ArrayList<Integer> getBookLimitationCanReadListByPage(String bookId){
		ArrayList<Integer> canReadList = new ArrayList<Integer>();
		
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByPage(bookId);
		
		if(cursor != null){
			if(cursor.moveToFirst()){
				do{
					int canReadPageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
					canReadList.add(canReadPageNo);
				}while(cursor.moveToNext());
			}
			cursor.close();	
		}
		return canReadList;
	}
	
	/**
	 * An empty array, never null, is returned when no readable pages are listed.
	 */
	public int[] getBookLimitationCanReadPageList(String bookId){
		ArrayList<Integer> readPageList = getBookLimitationCanReadListByPage(bookId);
		if(!readPageList.isEmpty()){
			int readList[] = new int[readPageList.size()];
			for(int i=0; i<readPageList.size() ; i++ ){
				readList[i] = (int) readPageList.get(i);
			}
			return readList;
		}else{
			return new int[] {};
		}
	}
	/**
	 * An empty array, never null, is returned when no readable chapters are listed.
	 */
	public String[] getBookLimitationCanReadChapterList(String bookId){
		ArrayList<String> readChapterList = getBookLimitationCanReadListByChapter(bookId);
		if(!readChapterList.isEmpty()){
			String readList[] = new String[readChapterList.size()];
			for(int i=0; i<readChapterList.size() ; i++ ){
				readList[i] = (String) readChapterList.get(i);
			}
			return readList;
		}else{
			return new String[] {};
		}
	}
	
	/**
	 * An empty array, never null, is returned when the mask lists no unreadable chapters.
	 */
	public int[] getMaskListNotReadChapter(String bookId){
		ArrayList<Integer> readPageList = getBookMaskListNotReadListByChapter(bookId);
		if(!readPageList.isEmpty()){
			int readList[] = new int[readPageList.size()];
			for(int i=0; i<readPageList.size() ; i++ ){
				readList[i] = (int) readPageList.get(i);
			}
			return readList;
		}else{
			return new int[] {};
		}
	}
	
	/**
	 * Does nothing while there is no network.
	 */
	public void buyOrJoinOrSubscribe(Activity activity, OrderBookNotificationParam obnp ,boolean payInfoIsNull, boolean isAlreadyRequestNotified, int bookMaskListNotRead_cnt, final BookNotifyTicketListener bookNotifyTicketListener){
		if(SystemManager.checkNetWorkState(activity)){
			boolean isLogin = PersonalLogic.getInstance().isLogin();
			
			// logged in without the flag set: only toggle the notification, otherwise show payment options
			if(!payInfoIsNull && isLogin){
				if(isAlreadyRequestNotified){
					cancelBookNotify(activity, obnp, bookNotifyTicketListener);
				}else{
					setBookNotify(activity, obnp, bookNotifyTicketListener);
				}
			}else if (bookMaskListNotRead_cnt == 0 || obnp.getType().equals("2")) {
				showBuyBookDlg(activity);
			}else{
				showJoinRentDlg(activity,obnp.getPkg_id());
			}
		}
	}

}
