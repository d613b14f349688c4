package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;

import androidx.core.util.Pair;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookLogic {

	public List<BookInfo> getMultipleFormatBookList(String userId, String bookISBN,	String isbn) {

		List<BookInfo> bookInfoList = new ArrayList<>();

		// A null or empty isbn skips the query and returns an empty list.
		if (isbn != null && !"".equals(isbn)) {

			Cursor cursor = BookDBManager.getInst().getMultipleFormatBookList(userId, isbn);
			BookInfo bookInfo;

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						try {

							bookInfo = new BookInfo();

							bookInfo.setUserId(userId);
							bookInfo.setBook_ISBN(bookISBN);

							int index = cursor.getColumnIndex("bookId");
							if (index > -1) {
								bookInfo.setBook_id(cursor.getString(index));
							}
							index = cursor.getColumnIndex("bookName");
							if (index > -1) {
								bookInfo.setBook_name(cursor.getString(index));
							}
							index = cursor.getColumnIndex("categoryId");
							if (index > -1) {
								bookInfo.setBook_categoryId(cursor.getString(index));
							}
							index = cursor.getColumnIndex("orderType");
							if (index > -1 && !cursor.isNull(index)) {
								bookInfo.setOrderType(cursor.getInt(index));
							}
							index = cursor.getColumnIndex("format");
							if (index > -1 && !cursor.isNull(index)) {
								bookInfo.setFormat(cursor.getInt(index));
							}
							index = cursor.getColumnIndex("isDownloaded");
							if (index > -1 && !cursor.isNull(index)) {
								bookInfo.setIsDownloaded(cursor.getInt(index) == 1);
							}
							index = cursor.getColumnIndex("downloadType");
							if (index > -1 && !cursor.isNull(index)) {
								bookInfo.setDownloadType(cursor.getInt(index));
							}
							index = cursor.getColumnIndex("downloadState");
							if (index > -1 && !cursor.isNull(index)) {
								bookInfo.setDownloadState(cursor.getInt(index));
							}
							index = cursor.getColumnIndex("isBookReady");
							if (index > -1 && !cursor.isNull(index)) {
								bookInfo.setBookReady(cursor.getInt(index) == 1);
							}
							index = cursor.getColumnIndex("chapter");
							if (index > -1 && !cursor.isNull(index)) {
								bookInfo.setRateChapter(cursor.getString(index));
							}
							index = cursor.getColumnIndex("multiMedia");
							if (index > -1 && !cursor.isNull(index)) {
								bookInfo.setMultiMedia(cursor.getInt(index) == 1);
							}
							index = cursor.getColumnIndex("fileSize");
							if (index > -1) {
								bookInfo.setFileSize(cursor.getString(index));
							}

							bookInfoList.add(bookInfo);

						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			// 如果有多格式 同書(1/E/V) 只留下符合格式組成新的Book List
			// PDF
			List<BookInfo> multipleBookList = new ArrayList<>();
			for (BookInfo item : bookInfoList) {
				if (item != null && BookFormatIsPDF(item)) {
					multipleBookList.add(item);
					break;
				}
			}
			// E-Pub
			for (BookInfo item : bookInfoList) {
				if (item != null && BookFormatIsEPub(item)) {
					multipleBookList.add(item);
					break;
				}
			}
			// 多媒體
			for (BookInfo item : bookInfoList) {
				if (item != null && item.isMultiMedia()) {
					multipleBookList.add(item);
					break;
				}
			}

			bookInfoList.clear();
			bookInfoList = multipleBookList;
		}

		return bookInfoList;

	}

	// 重畫Insert/Update Draw Line
	public long insertOrUpdateDrawLine(String userId, String bookId,String chapter, BookDrawLine drawLine) {

		// Returns -1 without touching the database when the highlight is null, the chapter is
		// empty, or either offset is negative; a null chapter throws instead.
		if (drawLine==null) {
			return -1;
		}

		if (chapter.isEmpty()) {
			return -1;
		}

		if (drawLine.getStartOffset()<0 || drawLine.getEndOffset()<0) {
			return -1;
		}

		String strNote = "";
		int startOffset = drawLine.getStartOffset();
		int endOffset = drawLine.getEndOffset();

		List<String> drawLineSyncIDList = new ArrayList<>();

		// Existing highlights overlapping [startOffset, endOffset] are gathered so their notes and
		// sync ids can be merged into the new one before the overlaps are deleted below.
		Cursor cursor = BookDBManager.getInst().getBookDrawLineByRange(userId, bookId, chapter, startOffset, endOffset);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int i = 0;
					do {

						String str = null;
						int columnIndex = cursor.getColumnIndex("note");

						if (columnIndex > -1) {
							str = cursor.getString(columnIndex);
						}

						// 如果原本的drawLine有連結需要將syncID帶過去新的
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))){
							String syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
							// Only the first overlapping row's sync id is reused by the new
							// highlight, which is then flagged as modified so it syncs as an
							// update rather than a fresh insert.
							if (i == 0) {
								drawLine.setSyncId(syncId);
								drawLine.setIsModified(true);
							}
							// Every non-null sync id is recorded, including the first, so the list
							// size tells whether more than one synced highlight is being merged.
							drawLineSyncIDList.add(syncId);
						}

						if (str != null && !"".equals(str)) {
							// With exactly one overlapping row its note is kept verbatim; with
							// several, each non-empty note is appended followed by a blank line,
							// e.g. notes "a" and "b" become "a\n\nb\n\n".
							if (cursor.getCount() == 1) {
								strNote = str;
							} else {
								strNote += str + "\n\n";
							}

						}

						i++;
					} while (cursor.moveToNext());
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			cursor.close();
		}

		// 設定此次操作新的Note
		drawLine.setNote(strNote);
		// The timestamp is stored as whole seconds since the epoch, as a string.
		drawLine.setLastModifiedTime("" + System.currentTimeMillis() / 1000);

		// drawLineSyncIDList.size()>1表示出現重疊(handel server delete)
		if (drawLineSyncIDList.size() > 1) {
			// 第一個(i=0)為新增的syncid不需再次加入刪除列表
			for (int i = 1; i < drawLineSyncIDList.size(); i++) {
				// Index 0 is skipped because that sync id now belongs to the new highlight; the
				// others are queued as server-side deletions since their rows are removed below.
				if (drawLineSyncIDList.get(i) != null && !"".equals(drawLineSyncIDList.get(i))){
					SyncDeleteNote syncDeleteNote = new SyncDeleteNote(userId,SyncDeleteNote.notetype.BookDrawLine.ordinal());
					syncDeleteNote.setSyncId(drawLineSyncIDList.get(i));
					BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
				}
			}
		}

		// 刪除原本的重疊部分,再放入新的drawLine
		BookDBManager.getInst().deleteBookDrawLineByRange(userId, bookId, chapter, startOffset, endOffset);
		return BookDBManager.getInst().insertBookDrawLineAndGetDbId(drawLine);
	}

	// 刪除Draw Line
	public int deleteDrawLine(String userId, String bookId, String chapter, int startOffset, int endOffset){

		if (chapter.isEmpty()) {
			return -1;
		}

		if (startOffset<0 || endOffset<0) {
			return -1;
		}

		List<String> serverIDList = new ArrayList<>();

		// Sync ids are read before the delete because the rows are gone afterwards.
		Cursor cursor = BookDBManager.getInst().getBookDrawLineByObj(userId, bookId, chapter, String.valueOf(startOffset),String.valueOf(endOffset));
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					if (!cursor.isNull(cursor.getColumnIndexOrThrow("syncId")))
						serverIDList.add(cursor.getString(cursor.getColumnIndexOrThrow("syncId")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		int resultCount = BookDBManager.getInst().deleteBookDrawLineByRange(userId, bookId, chapter, startOffset, endOffset);

		// Deletions are queued for sync only when at least one local row was actually removed.
		if (resultCount > 0) {
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookDrawLine 2");
			for (int i = 0; i < serverIDList.size(); i++) {
				if (serverIDList.get(i) != null && !serverIDList.get(i).isEmpty()){
					SyncDeleteNote syncDeleteNote = new SyncDeleteNote(userId,SyncDeleteNote.notetype.BookDrawLine.ordinal());
					syncDeleteNote.setSyncId(serverIDList.get(i));
					BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
				}
			}
		}

		return  resultCount;
	}

	public List<BookDrawLine> getDrawLine(String userId, String bookId,String chapter){

		List<BookDrawLine> list = new ArrayList<>();

		Cursor cursor = BookDBManager.getInst().getBookDrawLineByChapter(userId, bookId, String.valueOf(chapter) );

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						BookDrawLine drawLine= new BookDrawLine(userId, bookId);

						drawLine.setChapter(chapter);

						int index = cursor.getColumnIndex(BookDrawLineTable._id);
						if (index > -1) {
							drawLine.set_id(cursor.getLong(index));
						}
						index = cursor.getColumnIndex("percent");
						if (index > -1) {
							drawLine.setPercent(cursor.getDouble(index));
						}
						index = cursor.getColumnIndex("startOffset");
						if (index > -1) {
							drawLine.setStartOffset(cursor.getInt(index));
						}
						index = cursor.getColumnIndex("endOffset");
						if (index > -1) {
							drawLine.setEndOffset(cursor.getInt(index));
						}
						index = cursor.getColumnIndex("content");
						if (index > -1) {
							drawLine.setContent(cursor.getString(index));
						}
						index = cursor.getColumnIndex("color");
						if (index > -1) {
							drawLine.setColor(cursor.getString(index));
						}
						index = cursor.getColumnIndex("note");
						if (index > -1) {
							drawLine.setNote(cursor.getString(index));
						}
						list.add(drawLine);
					} while (cursor.moveToNext());
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			cursor.close();
		}


		return list;
	}

	// Book Draw Line CallBack
	public CursorLoader getDrawLineLoader(String userId, String bookId) {

		// The BDId column holds userId and bookId joined by an underscore; rows with a non-null
		// type are excluded.
		String where = "BDId = ?  AND type IS NULL ";

		String[] whereArgs = {userId + "_" + bookId};

		return new CursorLoader(HBApplication.getAppContext(),
				BookDBProvider.URI_BookDrawLine, null, where, whereArgs,
				null);
	}

	public BookDrawLine getDrawLineByDbId(String dbId)
	{

		BookDrawLine drawLine = null;

		Cursor cursor = BookDBManager.getInst().getBookDrawLineById(dbId);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {

					String userId = "";
					String bookId = "";
					int index = cursor.getColumnIndex("userId");
					if (index > -1) {
						userId = cursor.getString(index);
					}
					index = cursor.getColumnIndex("bookId");
					if (index > -1) {
						bookId = cursor.getString(index);
					}
					drawLine = new BookDrawLine(userId, bookId);

					index = cursor.getColumnIndex(BookDrawLineTable._id);
					if (index > -1) {
						drawLine.set_id(cursor.getLong(index));
					}
					index = cursor.getColumnIndex("chapter");
					if (index > -1) {
						drawLine.setChapter(cursor.getString(index));
					}
					index = cursor.getColumnIndex("percent");
					if (index > -1) {
						drawLine.setPercent(cursor.getDouble(index));
					}
					index = cursor.getColumnIndex("startOffset");
					if (index > -1) {
						drawLine.setStartOffset(cursor.getInt(index));
					}
					index = cursor.getColumnIndex("endOffset");
					if (index > -1) {
						drawLine.setEndOffset(cursor.getInt(index));
					}
					index = cursor.getColumnIndex("content");
					if (index > -1) {
						drawLine.setContent(cursor.getString(index));
					}
					index = cursor.getColumnIndex("color");
					if (index > -1) {
						drawLine.setColor(cursor.getString(index));
					}
					index = cursor.getColumnIndex("note");
					if (index > -1) {
						drawLine.setNote(cursor.getString(index));
					}

				}
			} catch (Exception e){
				e.printStackTrace();
			}

			cursor.close();
		}
		return drawLine;
	}

	// 依區間取得所有重畫標記
	public List<BookDrawLine> getDrawLineByOffSet(String userId, String bookId, String chapter, int startOffset, int endOffset) {

		List<BookDrawLine> BookDrawLineList = new ArrayList<>();
		BookDrawLine bookDrawLine;

		Cursor cursor = BookDBManager.getInst().getBookDrawLineByObjRange(userId, bookId, chapter, String.valueOf(startOffset), String.valueOf(endOffset));
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						bookDrawLine = new BookDrawLine(userId, bookId);
						bookDrawLine.setChapter(chapter);
						int index = cursor.getColumnIndex(BookDrawLineTable._id);
						if (index > -1) {
							bookDrawLine.set_id(cursor.getLong(index));
						}

						index = cursor.getColumnIndex("percent");
						if (index > -1) {
							bookDrawLine.setPercent(cursor.getDouble(index));
						}
						index = cursor.getColumnIndex("startOffset");
						if (index > -1) {
							bookDrawLine.setStartOffset(cursor.getInt(index));
						}
						index = cursor.getColumnIndex("endOffset");
						if (index > -1) {
							bookDrawLine.setEndOffset(cursor.getInt(index));
						}
						index = cursor.getColumnIndex("content");
						if (index > -1) {
							bookDrawLine.setContent(cursor.getString(index));
						}
						index = cursor.getColumnIndex("color");
						if (index > -1) {
							bookDrawLine.setColor(cursor.getString(index));
						}
						index = cursor.getColumnIndex("note");
						if (index > -1) {
							bookDrawLine.setNote(cursor.getString(index));
						}

						BookDrawLineList.add(bookDrawLine);
					} while (cursor.moveToNext());
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			cursor.close();
		}

		return BookDrawLineList;
	}

	public boolean isVideoFormat(String format){
		return "130000".equals(format) ||
				"150000".equals(format);
	}

	/**
	 * An orderType of 1 takes priority over the trial flag; anything else that is not a trial
	 * yields NONE.
	 */
	public ReaderBuyOrTruckStatus getReaderBuyOrTruckStatus(BookInfo bookInfo){
		ReaderBuyOrTruckStatus status = ReaderBuyOrTruckStatus.NONE;
		if (bookInfo.getOrderType() == 1) {
			return ReaderBuyOrTruckStatus.TRUCK;
		}
		if (bookInfo.getBookIsTrial()) {
			return ReaderBuyOrTruckStatus.BUY;
		}
		return status;
	}

	// 重新計算書籤與重畫標記百分比
	public void reCountEpubPercentInChapter() {
		BookDBManager.getInst().reCountBookDrawLinePercentInChapter();
		BookDBManager.getInst().reCountBookMarkPercentInChapter();
	}

	// 重新計算書籍下載部分百分比
	public void reCountBookDownloadedRateInChapter(){
		BookDBManager.getInst().reCountBookDownloadedRateInChapter();
	}

	// 取得章節中的頁數
	public int getBookPageInChapterByBookId(String isbn, int chapterIndex) {
		return BookDBManager.getInst().getPageInChapterByBookId(isbn, chapterIndex);
	}
	// 取得章節中的百分比
	public String getBookPercentInChapterByBookId(String isbn, double percent){
		return BookDBManager.getInst().getPercentInChapterByBookId(isbn, percent);
	}

	public boolean isRecommendBook(String userId, String _bookId)
	{
		boolean findRecommend = false;

		Cursor cursor = BookDBManager.getInst().getRecommendByBookId(userId, _bookId);
		if (cursor != null) {
			// Any matching row counts as a recommendation; a null cursor counts as none.
			if (cursor.getCount() > 0)
				findRecommend = true;
			cursor.close();
		}
		return findRecommend;
	}

	public void moveBookFromSD(File sourceFile, String srcDirPath, String dstDirPath, BaseBookManagerListener baseBookManagerListener){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Looper.prepare lets code on this background thread create handlers; the looper
				// is never started.
				Looper.prepare();
				try {
					List<Pair<String, String>> fileList = new ArrayList<Pair<String, String>>();
					// fileList is filled with pairs of file name (first) and containing directory
					// (second).
					fileList = FileUtil.getFileFromForder(sourceFile.listFiles(), fileList);

					int fileCount = fileList.size();
					// The first report passes fileCount as both total and progress.
					baseBookManagerListener.process(fileCount, fileCount);

					int processCount = 0;
					for (Pair<String, String> file: fileList) {
						// The destination directory is formed by text replacement of srcDirPath
						// within the source directory path, so every occurrence is replaced, not
						// just the prefix.
						String destPath = file.second.replace(srcDirPath, dstDirPath);

						File dir = new File(destPath);
						if (!dir.exists())
							dir.mkdirs();

						File originalfile = new File(file.second + "/" + file.first);

						boolean isCopySuc = FileUtil.copyFileFast(file.second + "/" + file.first, destPath + "/" + file.first);

						// 只計算成功搬移的檔案
						if (isCopySuc) {
							processCount ++;
							// The source is deleted only after a successful copy, so a failed copy
							// leaves the original in place.
							originalfile.delete();
						}

						// Progress is reported only when the success count is a multiple of 10,
						// including 0, so runs of failed copies before the first success report
						// repeatedly.
						if (processCount % 10 == 0)
							baseBookManagerListener.process(fileCount, processCount);
					}

					// finish is reported as true whenever the loop completes, even if some copies
					// failed; an exception skips finish entirely.
					baseBookManagerListener.finish(true);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}).start();

	}

	public synchronized void openBookNoExistDialog(final Activity _context)
	{
		String message = _context.getString(R.string.external_sd_card_no_book);
		try {
			String message1 = _context.getString(R.string.kbook_alert);

			message1 += "\n\n" + message;

			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
					_context, R.style.ShelfBookInfoDialog,	message1,
					"確定",
					new CustomAlertDialogBuilder.CustomAlertDialogListener() {
						@Override
						public void onRightBtnOnClick() {
						}

						@Override
						public void onLeftBtnOnClick() {
						}
					});

			builder.setCancelable(false);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 透過isbn去撈有無推薦書
	public List<String> getRecommendBookIdByMultipleBook(String userId, String bookISBN){

		List<String> recommendBookIdlist = new ArrayList<String>();

		Cursor cursor = BookDBManager.getInst().getRecommendBookByMultipleBook(userId, bookISBN);
		if (cursor != null) {
			if (cursor.moveToFirst()){
				do{
					int i = cursor.getColumnIndex("bookId");
					// A missing bookId column adds an empty string, so the list still has one
					// entry per row.
					recommendBookIdlist.add(i > -1 ? cursor.getString(i) : "");
				}while(cursor.moveToNext());
			}
			cursor.close();
		}

		return recommendBookIdlist;
	}

	// 根據UserId與書籍取得packageId列表
	public List<String> getBookPackgeIdsByUser(String userId, String bookId)
	{

		List<String> packgeId = new ArrayList<String>();

		Cursor cursor = BookDBManager.getInst().getBookPackgeIdsByUser(userId, bookId);
		if (cursor != null){
			if (cursor.moveToFirst()){
				do{
					int i = cursor.getColumnIndex("packageId");
					if (i > -1)	{
						packgeId.add(cursor.getString(i));
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
		}

		return packgeId;
	}

	/**
	 * BaseBookManagerListener 回報處理進度與結果
	 */
	public interface BaseBookManagerListener {
		public void process(int full, int closeNumber);

		public void finish(boolean isSuccess);
	}

	public enum ReaderBuyOrTruckStatus {
		NONE,
		BUY,
		TRUCK
	}
}
