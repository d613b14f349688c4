package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookLogic { 
	
	/**
	 * 取得繪製標記
	 * @param bookMemoId
	 * @return
	 */
	public BookMemo getBookMemoInfoById(String userId, String bookId, String bookMemoId) {
		BookMemo result = null;
		
		Cursor cursor = BookDBManager.getInst().getBookMemoById(bookMemoId);
		
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					result = new BookMemo(userId, bookId);
					result._id = cursor.getInt(cursor.getColumnIndexOrThrow(BookMemoTable._id));
					result.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
					result.scale = cursor.getFloat(cursor.getColumnIndexOrThrow("scale"));
					result.pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
					result.left = cursor.getFloat(cursor.getColumnIndexOrThrow("left"));
					result.top = cursor.getFloat(cursor.getColumnIndexOrThrow("top"));
					result.right = cursor.getFloat(cursor.getColumnIndexOrThrow("right"));
					result.bottom = cursor.getFloat(cursor.getColumnIndexOrThrow("bottom"));
					result.maskColor = cursor.getString(cursor.getColumnIndexOrThrow("maskColor"));
					result.note = cursor.getString(cursor.getColumnIndexOrThrow("note"));
					result.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
					
					// syncId is left unset when the column is NULL, instead of being read as null.
					if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))) {
						result.syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
					}
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * 取得繪製標記(用頁碼取)
	 * @param resolver
	 * @param userId
	 * @param bookId
	 * @param pageNo
	 * @return
	 */
	public List<BookMemo> getBookMemoInfo(ContentResolver resolver, String userId, String bookId, int pageNo) {
		// Rows are keyed by BDId, which is built as userId_bookId, the same form
		// insertBookMemoInfo stores.
		String BDId =  userId + "_" + bookId;
		String whereClause =  "BDId = ? AND pageNo = ?";
		String[] selectionArgs = new String[]{
			BDId,
			pageNo + ""
		};
		Cursor cursor = resolver.query(BookDBProvider.URI_BookMemo, null, whereClause, selectionArgs, null);
		List<BookMemo> result = new ArrayList<BookMemo>();
		
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					BookMemo bookMemo = new BookMemo(userId, bookId);
					
					bookMemo._id = cursor.getInt(cursor.getColumnIndexOrThrow(BookMemoTable._id));
					bookMemo.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
					bookMemo.scale = cursor.getFloat(cursor.getColumnIndexOrThrow("scale"));
					bookMemo.pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
					bookMemo.left = cursor.getFloat(cursor.getColumnIndexOrThrow("left"));
					bookMemo.top = cursor.getFloat(cursor.getColumnIndexOrThrow("top"));
					bookMemo.right = cursor.getFloat(cursor.getColumnIndexOrThrow("right"));
					bookMemo.bottom = cursor.getFloat(cursor.getColumnIndexOrThrow("bottom"));
					bookMemo.maskColor = cursor.getString(cursor.getColumnIndexOrThrow("maskColor"));
					bookMemo.note = cursor.getString(cursor.getColumnIndexOrThrow("note"));
					bookMemo.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
					bookMemo.syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
					
					result.add(bookMemo);
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		return result;
	} 
	
	/**
	 * 取得最新一筆繪製標記 ID
	 */
	public int getLastBookMemoInfoId(ContentResolver resolver, String userId, String bookId, int pageNo) {
		int result = -1;
		
		String whereClause =  "userId = ? AND bookId = ? AND pageNo = ?";
		String[] selectionArgs = new String[]{
			userId,
			bookId,
			pageNo + ""
		};
		// Passed as the sort order, this keeps only the highest _id row. The method returns -1
		// when no memo exists for the page.
		String limiatation = BookMemoTable._id + " DESC LIMIT 1";
		
		Cursor cursor = resolver.query(BookDBProvider.URI_BookMemo, null, whereClause, selectionArgs, limiatation);
		
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getInt(cursor.getColumnIndexOrThrow(BookMemoTable._id));
			}
			
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * 新增繪製標記
	 * @param resolver
	 * @param bookMemo
	 */
	public void insertBookMemoInfo(ContentResolver resolver, BookMemo bookMemo) {
		if(bookMemo == null) {
			return;
		}
		
		ContentValues values = new ContentValues();
		
		values.put("BDId"				, bookMemo.getBDId());
		values.put("userId"				, bookMemo.getUserId());
		values.put("bookId"				, bookMemo.getBookId());
		values.put("chapter"			, bookMemo.chapter);
		values.put("pageNo"				, bookMemo.pageNo);
		values.put("maskColor"			, bookMemo.maskColor);
		values.put("left"				, bookMemo.left);
		values.put("top"				, bookMemo.top);
		values.put("right"				, bookMemo.right);
		values.put("bottom"				, bookMemo.bottom);
		values.put("scale"				, bookMemo.scale);
		values.put("lastModifiedTime"	, bookMemo.lastModifiedTime);
		values.put("fileName"			, bookMemo.fileName);
		values.put("note"				, bookMemo.note);
		// Stores the page number within its chapter at insert time, so a memo keeps that position
		// even if the chapter layout is rebuilt later.
		values.put("pageInChapter"		, BookDBManager.getInst().getPageInChapterByBookId(bookMemo.getBookId(), bookMemo.pageNo));
		
		Uri uri = resolver.insert(BookDBProvider.URI_BookMemo, values);
		
		// Writes the new row id back into the caller's object.
		bookMemo._id = ContentUris.parseId(uri);
	}
	
	/**
	 * 更新上次閱讀時間以及當前閱讀的百分比 
	 * @param bookId
	 * @param chapter
	 * @param rate
	 */
	public void updateBookLastReadTimeByRate(String bookId, String chapter, double rate) {
		String userId = SystemManager.getInstance().getCurrentUser();
		BookDBManager.getInst().updateBookLastReadTimeByRate(userId, bookId, chapter, rate, "1");
	}
	
	/**
	 * 更新上次閱讀時間以及當前閱讀的頁碼
	 * @param bookId
	 * @param chapter
	 * @param pageNo
	 * @param scale
	 */
	public void updateBookLastReadTimeByPage(String bookId, String chapter, String pageNo, float scale) {
		String userId = SystemManager.getInstance().getCurrentUser();
		
		BookDBManager.getInst().updateBookLastReadTimeByPage(userId, bookId, chapter, pageNo, scale, "1");
		// The accumulation rate is updated from the same scale value that was just saved as the
		// page position.
		BookDBManager.getInst().updateBookAccumulationRate(userId, bookId, scale);	
	}
	
	/**
	 * 獲取最後一次閱讀的章節
	 * @param bookId
	 * @return
	 */
	public String getLastReadChapter(String bookId) {
		String result = "";
		String userId = SystemManager.getInstance().getCurrentUser();
		Log.d("BookLogic", "getLastReadChapter userId:"+userId);
		
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
		
		if(cursor != null) {
			if(cursor.moveToFirst())
			 result = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
			
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * 獲取上次閱讀的百分比
	 * @param bookId
	 * @return
	 */
	public double getLastReadPercent(String bookId) {
		double rate = 0.0;
		String userId = SystemManager.getInstance().getCurrentUser();
		
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
		
		// Unlike getLastReadChapter, the cursor is not checked for null here. A read failure
		// leaves the rate at 0.0.
		if(cursor.moveToFirst()) {
			try {
				rate = cursor.getDouble(cursor.getColumnIndexOrThrow("rate"));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		cursor.close();
		
		return rate;
	}
	
	/**
	 * 依章節監控書籤
	 * @param activity
	 * @return
	 */
	public CursorLoader getMonitorBookMarkCursorLoaderByChapter(Activity activity, String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		// The provider takes user, book and an ORDER BY clause through selectionArgs; the
		// selection itself is null. Reloads are throttled to at most one per second.
		CursorLoader cursorLoader = new CursorLoader(activity, 
				  BookMutliCmdProvider.URI_GetReaderBookMarkList,
				  null, 
				  null,
				  new String[] {
				  	userId, 
				  	bookId, 
				  	"ORDER BY chapter ASC"
				  }, 
				  null);
		
		cursorLoader.setUpdateThrottle(1000);
		
		return cursorLoader;
	}
	
	/**
	 * 依時間監控書籤
	 * @param activity
	 * @return
	 */
	public CursorLoader getMonitorBookMarkCursorLoaderByTime(Activity activity, String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		
		CursorLoader cursorLoader = new CursorLoader(activity, 
				  BookMutliCmdProvider.URI_GetReaderBookMarkList,
				  null, 
				  null,
				  new String[] {
				  	userId, 
				  	bookId, 
				  	"ORDER BY lastModifiedTime DESC"
				  }, 
				  null);
		
		cursorLoader.setUpdateThrottle(1000);
		return cursorLoader;
	}
	
	/**
	 * 依章節監控繪製顏色
	 * @param activity
	 * @return
	 */
	public CursorLoader getMonitorBookPaintCursorLoaderByChapter(Activity activity, String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		
		CursorLoader cursorLoader = new CursorLoader(activity, 
				  BookMutliCmdProvider.URI_GetReaderBookPaintList,
				  null, 
				  null,
				  new String[] {
				  	userId, 
				  	bookId, 
				  	"ORDER BY chapter ASC"
				  }, 
				  null);
		
		cursorLoader.setUpdateThrottle(1000);
		
		return cursorLoader;
	}
	
	/**
	 * 依時間監控繪製顏色
	 * @param activity
	 * @return
	 */
	public CursorLoader getMonitorBookPaintCursorLoaderByTime(Activity activity, String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		
		CursorLoader cursorLoader = new CursorLoader(activity, 
				  BookMutliCmdProvider.URI_GetReaderBookPaintList,
				  null, 
				  null,
				  new String[] {
				  	userId, 
				  	bookId, 
				  	"ORDER BY lastModifiedTime DESC"
				  }, 
				  null);
		
		cursorLoader.setUpdateThrottle(1000);
		
		return cursorLoader;
	}
	
	/**
	 * 依章節監控繪製塗鴉
	 * @param activity
	 * @return
	 */
	public CursorLoader getMonitorBookDrawLineCursorLoaderByChapterSpecifyColor(Activity activity, String bookId, boolean optValue, String color) {
		String userId = SystemManager.getInstance().getCurrentUser();
		
		CursorLoader cursorLoader = new CursorLoader(activity, 
			  BookMutliCmdProvider.URI_GetReaderBookDrawLineList,
			  null, 
			  null,
			  new String[] {
			  	userId, 
			  	bookId, 
			  	color,
                optValue ? "true" : "false",
			  	"ORDER BY chapter ASC"
			  }, 
			  null);
		
		cursorLoader.setUpdateThrottle(1000);
		
		return cursorLoader;
	}
	
	/**
	 * 依時間監控繪製塗鴉
	 * @param activity
	 * @return
	 */
	public CursorLoader getMonitorBookDrawLineCursorLoaderByTime(Activity activity, String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		
		CursorLoader cursorLoader = new CursorLoader(activity, 
			  BookMutliCmdProvider.URI_GetReaderBookDrawLineList,
			  null, 
			  null,
			  new String[] {
			  	userId, 
			  	bookId, 
			  	"ORDER BY lastModifiedTime DESC"
			  }, 
			  null);
		
		cursorLoader.setUpdateThrottle(1000);
		
		return cursorLoader;
	}
	
	/**
	 * 依章節監控註記
	 * @param activity
	 * @return
	 */
	public CursorLoader getMonitorBookMemoCursorLoaderByChapter(Activity activity, String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		
		CursorLoader cursorLoader = new CursorLoader(activity, 
				  BookMutliCmdProvider.URI_GetReaderBookMemoList,
				  null, 
				  null,
				  new String[] {
				  	userId, 
				  	bookId, 
				  	"ORDER BY chapter ASC"
				  }, 
				  null);
		
		cursorLoader.setUpdateThrottle(1000);
		
		return cursorLoader;
	}
	
	/**
	 * 依時間監控註記
	 * @param activity
	 * @return
	 */
	public CursorLoader getMonitorBookMemoCursorLoaderByTime(Activity activity, String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		
		CursorLoader cursorLoader = new CursorLoader(activity, 
				  BookMutliCmdProvider.URI_GetReaderBookMemoList,
				  null, 
				  null,
				  new String[] {
				  	userId, 
				  	bookId, 
				  	"ORDER BY lastModifiedTime DESC"
				  }, 
				  null);
		
		cursorLoader.setUpdateThrottle(1000);
		return cursorLoader;
	}
	
	public int[] getLetterSpacingList() {
		if(SystemManager.getInstance().isPad()) {
			return new int[] {
				3,4,5,6,7
			};
		} else {
			return new int[] {
				3,4,5,6,7
			};	
		}
	}
	
	/**
	 * Reading direction is stored as "1" for rtl and "0" for anything else. No chapter data is
	 * written when parsing fails.
	 */
	public boolean parseEpubMata(Context context, String bookId, String filePath, boolean isFixReflowable, boolean isStartFromTemp) {
		EPubParser ePubParser = new EPubParser(filePath);
		boolean mTempParseSucc = ePubParser.parse();
		
		if(mTempParseSucc) {
			BookDBManager.getInst().updateBookDirection(bookId, ePubParser.getDirection().equalsIgnoreCase("rtl") ? "1" : "0");
			
			if(isFixReflowable){
				insertChpaterInfoforUpgrade(bookId, ePubParser.getChapterItems());
			} else {
				insertChpaterInfo(bookId, ePubParser.getChapterItems());
			}
		}
		
		return mTempParseSucc;
	}
	
    public boolean parseEpub3Mata(Context context, int bookType, String bookId, String filePath) {
    	return parseEpub3Mata(context, bookType, bookId, filePath, false);
	}
	
	public boolean parseEpub3Mata(Context context, int bookType, String bookId, String filePath, boolean isFixReflowable) {
		EPubParser ePubParser = new EPubParser(filePath);
		boolean mTempParseSucc = ePubParser.parse(isFixReflowable);
		
		if(mTempParseSucc) {
			BookDBManager.getInst().updateBookDirection(bookId, ePubParser.getDirection().equalsIgnoreCase("rtl") ? "1" : "0");
			EPubBaseStructure.EpubInfo ePubInfo = ePubParser.getEPubInfo();
			if (ePubInfo != null && ePubInfo.orientation != null) {
				BookDBManager.getInst().updateBookDownloadedOrientation(SystemManager.getInstance().getCurrentUser(), bookId, ePubInfo.orientation);
			}
			// The page-based rebuild runs only for fix-reflowable books of type 7.
			insertChpaterInfo(bookId, ePubParser, isFixReflowable && bookType == 7);
		}
		
		return mTempParseSucc;
	}
	
	public void insertChpaterInfo(String bookId, EPubParser ePubParser, boolean newParser) {
		String userId = SystemManager.getInstance().getCurrentUser();
		ArrayList<ChapterItem> backupList = new ArrayList<ChapterItem>();
		ArrayList<ChapterItem> objs = ePubParser.getChapterItems();
		// The copies are taken before the cover and colophon steps add to objs and step 3 removes
		// from it. assignRealOrder needs the chapter order exactly as parsed.
		for(ChapterItem item : objs) { 
			backupList.add(new ChapterItem(item));
		}
		Map<String, String> page = ePubParser.getPageList();
		
		// Existing chapter, detail and item rows for this book are deleted before the new lists
		// are built. A failure after this point leaves the book with no chapter data.
		BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
		BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
		BookDBManager.getInst().deleteBookAllItemDetail(bookId);
		
		ArrayList<ChapterDownloaded> listChapterDownloaded = new ArrayList<ChapterDownloaded>();
		ArrayList<ChapterDetail> listChapterDetail = new ArrayList<ChapterDetail>();
		ArrayList<ItemDetail> listItemDetail = new ArrayList<ItemDetail>();
		
		int chapterCount = objs.size();
		int pageCount = page.size();
		ArrayList<ChapterItem> newObjs = new ArrayList<ChapterItem>();
		
		// Chapters are only rebuilt from the page list when both the chapter list and the page
		// list are non-empty. Otherwise newObjs stays empty, and with newParser set no chapter
		// rows are written at all.
		if(newParser && chapterCount != 0 && pageCount != 0) {
			ArrayList<String> pageNames = new ArrayList<String>();
			// The page map is keyed by 1-based page numbers as strings. So pageNames[0] is the
			// file of page "1"; a gap in the keys adds a null entry, which later toLowerCase calls
			// throw on.
			for (int index=0; index<pageCount; index++){
				pageNames.add(page.get(String.valueOf(index+1)));
			}
			
			// step 1. 處理書封
			for(int index=0 ; index<pageCount ; index++) {
				if(pageNames.get(index).toLowerCase().contains("p-cover")) {
					boolean hasCover = false;
					for(int subindex=0 ; subindex<chapterCount ; subindex++) {
						if(objs.get(subindex).content_src.toLowerCase().contains("p-cover")) {
							hasCover = true;
							break;
						}
					}
					
					if(!hasCover) {
						// A cover page with no matching chapter gets a synthetic chapter placed
						// first, labelled 書封 and shown in the catalog.
						ChapterItem chapterItem = new ChapterItem("1", 0, "書封", pageNames.get(index), "", true);
						objs.add(0, chapterItem);
					}
					break;
				}
			}
			
			// step 2. 版權頁
			for(int index=pageCount-1 ; index>=0 ; index--) {
				if(pageNames.get(index).toLowerCase().contains("p-colophon")) {
					boolean hasColophon = false;
					for(int subindex=chapterCount-1 ; subindex>=0 ; subindex--) {
						if(objs.get(subindex).content_src.toLowerCase().contains("p-colophon")) {
							hasColophon = true;
							break;
						}
					}
					
					if(!hasColophon) {
						// A synthetic colophon chapter takes the next id after the original count
						// and goes at the end. The inner loop still uses the old chapterCount,
						// which was captured before the cover insert.
						ChapterItem chapterItem = new ChapterItem(String.valueOf(++chapterCount), 0, "版權頁", pageNames.get(index), "", true);
						objs.add(chapterItem);
					}
					break;
				}
			}
			
			// step 3. 其他頁
			int newCount = 0;
			// Every page is matched against the chapters still left in objs, and each matched
			// chapter is removed. This means one chapter is consumed per page visit, in page
			// order.
			for(int index=0 ; index<pageCount ; index++) {
				String pageName = pageNames.get(index);
				
				boolean has = false;
				int dataIndex = -1;
				for(int subindex=0 ; subindex<objs.size() ; subindex++) {
					if(objs.get(subindex).content_src.toLowerCase().contains(pageName.toLowerCase())) {
						has = true;
						dataIndex = subindex;
						break;
					}
				}
				
				if(has) {
					ChapterItem dataItem = objs.get(dataIndex);
					ChapterItem chapterItem = new ChapterItem(String.valueOf(++newCount), dataItem.playOrder, dataItem.navLabel, dataItem.content_src, dataItem.filePathTag, dataItem.showInCatalog);
					newObjs.add(chapterItem);
					
					// the next chapter item may point to the same page; process this page again
					has = false;
					if(objs.size() > dataIndex+1) {
						if(objs.get(dataIndex+1).content_src.toLowerCase().contains(pageName.toLowerCase())) {
							has = true;
						}
					}
					
					// Removal must come after the look-ahead at dataIndex+1. Otherwise the
					// following chapter would shift into dataIndex and the check would look one
					// item too far.
					objs.remove(dataIndex);
					if(has) {
						index--;
					}
				} else {
					String name = "";
					if(pageName.toLowerCase().startsWith("p-fmatter-")) {
						// Takes the three characters after "p-fmatter-" as the number; for example
						// "p-fmatter-012" gives 12 and the label 插圖12. A name shorter than 13
						// characters throws StringIndexOutOfBoundsException, which is not caught
						// here.
						String num = pageName.substring("p-fmatter-".length(), "p-fmatter-".length()+3);
						int id = 0;
						try {
							id = Integer.parseInt(num);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						// A parse failure leaves id at 0, and 0 yields an empty label rather than
						// a numbered one.
						name = id > 0 ? "插圖" + id : "";
						ChapterItem chapterItem = new ChapterItem(String.valueOf(++newCount), 0, name, pageName, "", false);
						newObjs.add(chapterItem);
					} else if(pageName.startsWith("p-titlepage")) {
						name = "書名頁";
						ChapterItem chapterItem = new ChapterItem(String.valueOf(++newCount), 0, name, pageName, "", false);
						newObjs.add(chapterItem);
					} else if(pageName.contains("p-") && pageName.length() > 4) {
						// Characters 2 to 4 are read whatever the position of "p-" in the name;
						// for example "p-005" gives 5, labelled 內文頁5. A page whose name matches
						// none of these branches gets no entry.
						String num = pageName.substring(2, 5);
						int id = 0;
						try {
							id = Integer.parseInt(num);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						name = id > 0 ? "內文頁" + id : "";
						ChapterItem chapterItem = new ChapterItem(String.valueOf(++newCount), 0, name, pageName, "", false);
						newObjs.add(chapterItem);
					}
				}
			}
			// Entries are renumbered 1..n in final order, because step 3 numbering skipped nothing
			// but earlier ids came from the source list.
			for(int index=0; index<newObjs.size(); index++) {
				ChapterItem chapterItem = newObjs.get(index);
				chapterItem.id = String.valueOf((index+1));
			}
		}
		
		if(newParser) {
			for (ChapterItem object : newObjs) {
				String chapterId = bookId + "_" + object.getId();
				
				ChapterDownloaded chapterDownloaded = new ChapterDownloaded();
				chapterDownloaded.userId = userId;
				chapterDownloaded.chapterId = chapterId;
				chapterDownloaded.BDId = userId + "_" + bookId;
				chapterDownloaded.bookId = bookId;
				chapterDownloaded.chapter = Integer.parseInt(object.getId());
				listChapterDownloaded.add(chapterDownloaded);
				
				ChapterDetail chapDetail = new ChapterDetail();
				chapDetail.bookId = bookId;
				chapDetail.chapterId = chapterId;
				chapDetail.chapter = Integer.parseInt(object.getId());
				chapDetail.name = object.getNavLabel();
				chapDetail.fileName = object.getContentSrc();
				chapDetail.showInCatalog = object.showInCatalog;
				listChapterDetail.add(chapDetail);
			}
		} else {
			for (ChapterItem object : objs) {
				String chapterId = bookId + "_" + object.getId();
				
				ChapterDownloaded chapterDownloaded = new ChapterDownloaded();
				chapterDownloaded.userId = userId;
				chapterDownloaded.chapterId = chapterId;
				chapterDownloaded.BDId = userId + "_" + bookId;
				chapterDownloaded.bookId = bookId;
				chapterDownloaded.chapter = Integer.parseInt(object.getId());
				listChapterDownloaded.add(chapterDownloaded);
				
				ChapterDetail chapDetail = new ChapterDetail();
				chapDetail.bookId = bookId;
				chapDetail.chapterId = chapterId;
				chapDetail.chapter = Integer.parseInt(object.getId());
				chapDetail.name = object.getNavLabel();
				chapDetail.fileName = object.getContentSrc();
				chapDetail.showInCatalog = object.showInCatalog;
				listChapterDetail.add(chapDetail);
			}	
		}
		
		// parser file data
		page.entrySet().iterator();
		
		Log.d("", "ItemDetail pageMap:"+page.size());
		
		String pchapterId = "";
		String achapterId = "";
		// Pages are walked 1..size by key. The chapter found for a page carries over to later
		// pages that match no chapter, so those items attach to the most recent chapter. Pages
		// before any match get an empty chapter id and keep the default chapter.
		for (int index = 1; index <= page.size(); index++) {
			// parse filename to chapter
			
			String pagePath = page.get(String.valueOf(index));
			if(pagePath != null) {
				
				if(newParser) {
					for(ChapterItem item : newObjs) {
						// When several chapters share a page's file, the last one in the list
						// wins.
						if(pagePath.equals(item.getContentSrc())) {
							pchapterId = bookId + "_" + item.getId();
							achapterId = item.getId();
						}
					}
				} else {
					for(ChapterItem item : objs) {
						if(pagePath.equals(item.getContentSrc())) {
							pchapterId = bookId + "_" + item.getId();
							achapterId = item.getId();
						}
					}
				}
				
				
				Log.d("", "ItemDetail pchapterId:"+pchapterId);
				Log.d("", "ItemDetail page:"+pagePath+","+index);
				
				ItemDetail chapItemDetail = new ItemDetail();
				
				// For example, book "B" with chapter 3 and page 7 gives the item id "B_3_7".
				chapItemDetail.itemId = pchapterId + "_" + index;
				chapItemDetail.bookId = bookId;
				chapItemDetail.chapterId = pchapterId;
				chapItemDetail.rank = index;
				chapItemDetail.fileName = pagePath;
				chapItemDetail.urlFileName = achapterId;
				chapItemDetail.pageNo = index;
				
				if(!achapterId.equals("")) {
					chapItemDetail.chapter = Integer.parseInt(achapterId);
				}
				
				listItemDetail.add(chapItemDetail);
			}
		}
		
		// This must run before insertChapterDetail so that realOrder is set on the rows that get
		// stored.
		assignRealOrder(backupList, listChapterDetail);
		
		BookDBManager.getInst().insertChapterDownloaded(listChapterDownloaded);
		BookDBManager.getInst().insertChapterDetail(listChapterDetail);
		BookDBManager.getInst().insertItemDetail(listItemDetail);
	}
	
	/**
	 * Walks the chapters in their parsed order and gives the first catalog-visible detail with the
	 * same name the next realOrder, counting from 0. Details with duplicate names all match the
	 * first one only; unmatched chapters consume no number.
	 */
	public void assignRealOrder(ArrayList<ChapterItem> backupList, ArrayList<ChapterDetail> listChapterDetail) {
		int realOrder = 0;
		for (ChapterItem item : backupList) {
			for (ChapterDetail detail : listChapterDetail) {
				if (detail.showInCatalog) {
					if (detail.name.equals(item.navLabel)) {
						detail.realOrder = realOrder++;
						break;
					}
				}
			}
		}
	}
}
