/*
 * Moves one user's downloaded books and reading notes out of the old local SQLite database and the
 * old extracts folder into the app's current storage, on a background thread. run reads the new
 * account and the old msisdn, posts onTransferBegin, and opens the old database, first copying the
 * bundled asset of the same name if the file cannot be opened. It then calls startTransfer and
 * closes the database before posting onTransferEnd. Books are mapped from old ids to new ids by
 * GetIDMapper, re-registered through GetBookInfo_hb4, and their extracted folders are renamed into
 * the new tract directory. Notes become BookMemo or BookDrawLine rows through the content
 * provider, and each migrated old row is deleted. findMsisdnOnDB3 and delete3XDataBase work on the
 * same database file independently of run.
 */
package com.cyvoria.eReader.migrate.cvt340_400;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.BookDB3;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.GetBookInfo_hb4;
import com.cyvoria.eReader.manager.communication.GetIDMapper;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.manager.db.DownloadDBManager;
import com.cyvoria.eReader.server.data.DataTransfer_BookMemo;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 把舊的 database(hamibook_database) 資料搬到新的 database
 */
@SuppressLint("SdCardPath")
public class HamibookDatabaseTransfer extends Thread {

	private boolean isRunning = true;

	private Context ctx;
	private Handler mHandler;
	private HamibookDatabaseTransferListener mListener;
	/**
	 * Set by run or findMsisdnOnDB3 and closed at the end of each; transferBooks, transferMemo and
	 * startTransfer dereference it, so they must only run while it is open.
	 */
	private SQLiteOpenHelper DB3; // 舊的 database( hamibook_database )
	/**
	 * Used both as the asset name to copy from and as the database name passed to getDatabasePath
	 * and deleteDatabase, so the copied asset lands exactly where the old database is expected.
	 */
	private String Hamibook3x_Database = "hamibook_database";
	/**
	 * Absolute path of the old database file, shared by the existence check, the asset copy and
	 * delete3XDataBase.
	 */
	private String outFileName;
	/**
	 * Old user key: the text after the first ')' of the stored msisdn; it is the userId in the old
	 * tables and the name of the user's folder under .hamibook/extracts.
	 */
	private String oldUserID = "";
	/**
	 * New account id; every row written to the new storage and every saved merge flag uses it.
	 */
	private String newUserID = "";

	/**
	 * Both callbacks are posted through mHandler, so they run on the handler's thread, not on this
	 * one.
	 */
	public interface HamibookDatabaseTransferListener {
		public void onTransferBegin();

		public void onTransferEnd();
	}

	public HamibookDatabaseTransfer(Context context, Handler handler,
			HamibookDatabaseTransferListener listener) {
		ctx = context;
		mHandler = handler;
		mListener = listener;
		outFileName = context.getDatabasePath(Hamibook3x_Database).getPath();
	}

	@Override
	public void run() {

		// Returns before posting any callback, so a listener never sees onTransferBegin or
		// onTransferEnd in this case.
		if (ctx == null || mHandler == null || mListener == null) {
			return;
		}

		newUserID = UserPreferencesManager.getInstance().getAccount();
		oldUserID = UserPreferencesManager.getInstance().getMsisdn();

		// Drops everything up to and including the first ')', e.g. "(ab)123" becomes "123"; a
		// value without ')' is used unchanged.
		if (oldUserID.indexOf(")") != -1) {
			oldUserID = oldUserID.substring(oldUserID.indexOf(")") + 1);
		}

		// 開始搬遷
		if (mHandler != null && mListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onTransferBegin();
				}
			});
		}

		try {

			// checkDatabaseExit only succeeds when the file opens read-only; otherwise the bundled
			// asset is copied to outFileName first so BookDB3 has a file to open.
			if (checkDatabaseExit()) {
				DB3 = BookDB3.getDatabase(ctx);
			}
			else {
				InputStream myInput = ctx.getAssets().open(Hamibook3x_Database);
				OutputStream myOutput = null;

				try {
					myOutput = new FileOutputStream(outFileName);
					byte[] buffer = new byte[1024];
					int length;
					// read returns -1 at end of stream, so the loop stops there and copies in
					// 1024-byte chunks.
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					myOutput.flush();
					myOutput.close();
					myInput.close();

					DB3 = BookDB3.getDatabase(ctx);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (myOutput != null) {
						try {
							myOutput.close();
						} catch (IOException e) {
						}
					}
					try {
						myInput.close();
					} catch (IOException e) {
					}
				}

			}

			// DB3 stays null when the asset copy failed, which skips the transfer but still falls
			// through to closing and to onTransferEnd.
			if (DB3 != null) {
				startTransfer();
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// 關閉DB3
		if (DB3 != null) {
			// Reached after any exception from the transfer too, because the catch above swallows
			// it, so the end callback is always posted once begin was.
			DB3.close();
		}

		// 結束搬遷
		if (mHandler != null && mListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onTransferEnd();
				}
			});
		}
	}

	// 檢查資料庫是否存在
	private boolean checkDatabaseExit() {
		// openDatabase throws when the file is missing or cannot be opened, leaving checkDB null,
		// so the result is true only after a successful open and close.
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(outFileName, null,
					SQLiteDatabase.OPEN_READONLY);
			checkDB.close();
		} catch (Exception e) {
		}
		return checkDB == null ? false : true;
	}

	// 開始搬遷
	private void startTransfer() {

		// The merge flags are read by the current account and later cleared with newUserID; both
		// come from getAccount.
		String account = UserPreferencesManager.getInstance().getAccount();
		// 搬遷書籍
		if (UserPreferencesManager.getInstance().getNeedMergeOldBooks(account)) {
			transferBooks(oldUserID);
		}

		// 清除舊的書籍資料夾 .hamibook/extracts

		File vSDCard = Environment.getExternalStorageDirectory();
		// Resolves to <external storage>/.hamibook/extracts, the old extracts root that
		// canMoveBook also searches.
		File oldHamiBookPath = new File(vSDCard.getParent() + "/"
				+ vSDCard.getName() + "/.hamibook/extracts");

		if (oldHamiBookPath.exists()) {

			File oldHamiBookUserPath = null;

			// Finds the subfolder named exactly oldUserID; with no such folder nothing is deleted.
			for (File f : oldHamiBookPath.listFiles()) {
				if (f.getName().equals(oldUserID)) {
					oldHamiBookUserPath = new File(oldHamiBookPath.getPath()
							+ "/" + oldUserID);
				}
			}

			if (oldHamiBookUserPath != null) {
				if (oldHamiBookUserPath.exists()) {

					// Deletes every entry inside the user's folder but keeps the folder itself. It
					// runs after transferBooks, so folders already renamed into the new tract
					// directory are not touched and only leftovers go.
					for (File oldBook : oldHamiBookUserPath.listFiles()) {
						FileUtil.deleteTree(oldBook);
					}
				}
			}
		}

		// 搬遷筆記
		if (UserPreferencesManager.getInstance().getNeedMergeOldNotes(account)) {
			transferMemo(oldUserID);
		}

	}

	// 搬遷書籍資料(BookOrder)
	private void transferBooks(String msisdn) {

		// Collects the old ids of fully downloaded books, maps them to new ids, then for each
		// mapped book either moves its extracted files or starts a fresh download. The need-merge
		// flag is cleared on the normal and JSON-error paths, but not when the mapper returns
		// nothing.
		Log.i("HamibookDatabaseTransfer", "transferBooks msisdn: " + msisdn);

		ArrayList<KbookIdItem> newBookIdList = new ArrayList<KbookIdItem>();

		/*
		 * 只搬移下載完整的書籍(isDownloaded is true)，Table:BookOrder的 isDownloaded 欄位來判定
		 * 1.userId 2.bookId 3.format 4.isDownloaded
		 */
		String sqlCmd = "" +
								"SELECT "+
								" *" +
									"FROM BookOrder "+
									"INNER JOIN FeedBookOrder "+
									"ON "+
									"\tBookOrder.bookId = FeedBookOrder.bookId AND "+
									"\tBookOrder.userId = FeedBookOrder.userId AND "+
									"\tFeedBookOrder.downloadState ='7' AND "+
									"\tFeedBookOrder.downloadProgress = '100' "+
									"INNER JOIN (SELECT DISTINCT(bookId), format FROM BookDetail) AS BD ON "+
									"\tBD.bookId = FeedBookOrder.bookId "+
									"WHERE BookOrder.isDownloaded ='true' AND "+
									"BookOrder.userId = ? "+
								";"
								;
		

		Cursor cursor = DB3.getReadableDatabase().rawQuery(sqlCmd,
				new String[] { msisdn });

		StringBuilder hami_bookids = new StringBuilder();

		if (cursor != null) {

			String bookId;
			String format;

			if (cursor.moveToFirst()) {

				do {

					bookId = cursor.getString(cursor.getColumnIndex("bookId"));
					format = cursor.getString(cursor.getColumnIndex("format"));

					KbookIdItem item = new KbookIdItem();
					item.hamiId = bookId;
					item.hamiFormat = format;

					newBookIdList.add(item);

					// Builds a comma-joined id list, e.g. ids A and B give "A,B," and the trailing
					// comma is removed once the loop ends. With no rows the builder stays empty
					// and mapping is skipped.
					hami_bookids.append(bookId);
					hami_bookids.append(",");

				}
				while (cursor.moveToNext());

				// log
				hami_bookids = hami_bookids.deleteCharAt(hami_bookids.length() - 1);
				Log.i("HamibookDatabaseTransfer", "transferBooks hami_bookids: "
						+ hami_bookids);
			}

			cursor.close();
		}			
		else {
			// log
			Log.i("HamibookDatabaseTransfer", "transferBooks cursor == null");
		}

		// 透過 GetIDMapper 取得新舊書籍對照
		if (hami_bookids.length() > 0) {

			// Only reached with at least one id; an empty list goes straight to clearing the merge
			// flag.
			GetIDMapper map = new GetIDMapper(hami_bookids.toString());

			try {

				// The reply is parsed as a JSON array of objects with "hami", "kollect" and
				// "format" keys, read below.
				String newIdjson = map.bookIdMapper();

				// log
				Log.i("HamibookDatabaseTransfer",
						"transferBooks GetIDMapper.bookIdMapper(): " + newIdjson);

				// An empty or null reply returns before the merge flag is cleared, so the book
				// merge stays pending for a later run.
				if (newIdjson == null || newIdjson.length() < 1) {
					return;
				}

				JSONArray jsonArray = new JSONArray(newIdjson);

				if (jsonArray == null) {
					return;
				}

				// 透過與新API對應後取得的 kollectId,format(epub,ppdf..)去
				// 利用GetBookInfo_hb4取得BookInfo 到新DB
				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String oldBookId = jsonObject.getString("hami");

					// Every list item whose old id matches this entry is updated, so duplicate old
					// ids each receive the same new id and format.
					for (KbookIdItem item : newBookIdList) {
						if (item.hamiId.equals(oldBookId)) {
							item.kollectId = jsonObject.getString("kollect");
							item.format = jsonObject.getString("format");

							if (item.kollectId == null
									|| item.kollectId.equals("")) {
								// An empty new id leaves the item unmapped; the cleanup loop after
								// the JSON pass handles it.
								continue;
							}

							// 透過kollectId 重新取得BookInfo 到新DB
							GetBookInfo_hb4 event = new GetBookInfo_hb4();

							// The device parameter is "gpad" or "gphone"; on success the book info
							// is read back from the new database for newUserID.
							if (event.getBookInfo(getLoginDeviceParam(),
									item.kollectId, newUserID)) {

								// log
								Log.i("HamibookDatabaseTransfer",
										"GetBookInfo_hb4成功 ,kollectId: "
												+ item.kollectId);

								BookInfo info = BookLogic.getInstance()
										.getBookInfo(newUserID, item.kollectId);

								if (info != null) {
									// log
									Log.i("HamibookDatabaseTransfer", info
											.getBook_name() + " 此書BookInfo已加入新DB");

									// 檢查這本舊書是否還有可動的實體資料(為書的format是 epub,ppdf并且有資料夾
									if (canMoveBook(item)) {

										// log
										Log.i("HamibookDatabaseTransfer", info
												.getBook_name() + "有實體資料可搬移");

										// canMoveBook returned true, so item.hamiFile now points
										// at the old extracted folder. The destination is a folder
										// named after the new id inside the new tract directory.
										File newBookDir = new File(BookManager
												.getInstance()
												.getBookTractDir());

										File newBookFile = new File(newBookDir,
												item.kollectId);

										boolean changeNameResult = false;

										// When the destination already exists the old copy is
										// deleted and the move counts as done, so the downloaded
										// record below is still written.
										if (newBookFile.exists()) {

											// log
											Log.i("HamibookDatabaseTransfer",
													info.getBook_name()
															+ " 已經有該書了，把舊書資料刪除");

											FileUtil.deleteTree(item.hamiFile);
											changeNameResult = true;
										}
										else {
											// renameTo moves the whole folder and reports false on
											// failure; for non-PPDF books that value alone decides
											// success.
											changeNameResult = item.hamiFile
													.renameTo(new File(
															newBookDir,
															item.kollectId));

											// ppdf的內部檔案要另外改名
											if (Integer
													.valueOf(item.hamiFormat) == 5) {

												// log
												Log.i("HamibookDatabaseTransfer",
														info.getBook_name()
																+ " 為PPDF，內部內容要改");

												// Format 5 books keep their main files named after
												// the old id, e.g. H1.pdf and H1.pdf.dat under a
												// book whose new id is K9. They are renamed to
												// K9.pdf and K9.pdf.dat. Both files must be present,
												// otherwise the move is reported as failed even
												// though the folder was already renamed.
												File ppdfDir = new File(
														BookManager
																.getInstance()
																.getBookTractDir()
																+ "/"
																+ item.kollectId);

												// log
												Log.i("HamibookDatabaseTransfer",
														"PPDF 內部檔案改名，ppdfDir.getPath(): "
																+ ppdfDir.getPath());

												if (ppdfDir.exists()) {
													// log
													Log.i("HamibookDatabaseTransfer",
															"PPDF 內部檔案改名   ppdfDir.exists()=true");

													File ppdfMainFile = null;
													File ppdfMainFileDat = null;

													for (File f : ppdfDir
															.listFiles()) {

														// 原名.pdf 檔案改名
														if (f.getName()
																.equals(item.hamiId
																		+ ".pdf"))
															ppdfMainFile = f;

														// 原名.pdf.dat 檔案改名
														if (f.getName()
																.equals(item.hamiId
																		+ ".pdf.dat"))
															ppdfMainFileDat = f;
													}

													if (ppdfMainFile == null
															|| ppdfMainFileDat == null) {
														changeNameResult = false;
													}
													else {
														ppdfMainFile
																.renameTo(new File(
																		ppdfDir,
																		item.kollectId
																				+ ".pdf"));

														ppdfMainFileDat
																.renameTo(new File(
																		ppdfDir,
																		item.kollectId
																				+ ".pdf.dat"));

														changeNameResult = true;
													}
												}
												else {
													changeNameResult = false;
												}
											}
											// log
											else {
												Log.i("HamibookDatabaseTransfer",
														info.getBook_name()
																+ " 不為PPDF   item.hamiFormat: "
																+ item.hamiFormat);
											}

										}

										// Only a successful move registers the book as downloaded;
										// a failure just logs and leaves the book without a
										// downloaded record.
										if (changeNameResult) {
											// log
											Log.i("HamibookDatabaseTransfer",
													"============" + info
															.getBook_name()
															+ "實體資料搬移完成");

											// 若改名成功，更新DownloadBook
											BookDownloaded bInfo = new BookDownloaded(
													newUserID, info.getBook_id());

											bInfo.bookIsTrial = info
													.getBookIsTrial();
											// downloadTime is Unix seconds as a string, e.g.
											// 1234567 ms gives "1234", and lastModifiedTime copies
											// it.
											bInfo.downloadType = 1;
											bInfo.orderType = info
													.getOrderType();
											bInfo.fileSize = info.getFileSize();
											bInfo.available = info
													.isAvailable();
											bInfo.categoryId = info
													.getBook_category();
											bInfo.downloadTime = ""
													+ (System
															.currentTimeMillis() / 1000);
											bInfo.lastModifiedTime = bInfo.downloadTime;
											bInfo.format = info.getFormat();

											BookDBManager.getInst()
													.insertBookDownloaded(
															bInfo);

											// 搬移完成後，要把epub資料的的 tract與mate parse出來
											String extractPath = BookManager
													.getInstance()
													.getBookTractDir()
													+ "/" + item.kollectId;

											// Metadata is parsed from the moved folder only for
											// the three EPUB formats; any other format is left as
											// moved.
											if (info.getFormat() == BookDBManager.BOOK_FORMAT_EPUB) {
												BookLogic
														.getInstance()
														.parseEpubMata(
																ctx,
																info.getBook_id(),
																extractPath,
																false, false);
											}
											else if (info.getFormat() == BookDBManager.BOOK_FORMAT_EPUB_FIX) {
												BookLogic.getInstance()
														.parseEpub3Mata(ctx, info.getFormat(),
																info.getBook_id(),
																extractPath);
											}
											else if (info.getFormat() == BookDBManager.BOOK_FORMAT_EPUB_REFLOW) {
												BookLogic.getInstance()
														.parseEpub3Mata(ctx, info.getFormat(),
																info.getBook_id(),
																extractPath);
											}

											// 把原先下載列表狀態改為完成
											BookDBManager
													.getInst()
													.completedAllBookItemIsDownloaded(
															newUserID, info.getBook_id());
											BookDBManager
													.getInst()
													.deleteDownloadItemByBookId(info.getBook_id());
											BookDBManager.getInst()
													.updateBookDownloadedIsReady(
															newUserID, info.getBook_id());

											// 最后，若檔案搬移完成，把下載列表的資料刪除
											DownloadDBManager.getInst()
													.deleteByBookId(
															info.getBook_id());

										}
										else {

											// log
											Log.i("HamibookDatabaseTransfer",
													"============" + info
															.getBook_name()
															+ "實體資料搬移失敗");

										}
									}
									else {
										// log
										Log.i("HamibookDatabaseTransfer", info
												.getBook_name()
												+ "沒有實體資料，重新下載");

										// 重新下載
										DownloadLogic.getInstance()
												.startDownload(newUserID, info,
														0);
									}
								}
								else {
									// log
									Log.i("HamibookDatabaseTransfer",
											item.kollectId + " 此書BookInfo加入新DB失敗");

								}

							}
							else {
								// log
								Log.i("HamibookDatabaseTransfer",
										item.kollectId
												+ " 該本書GetBookInfo_hb4 失敗，要不到BookInfo");
							}

						}
					}
				}

				// After the mapping pass, items that never got a new id have their old folder
				// deleted when canMoveBook can still find one.
				for (KbookIdItem item : newBookIdList) {
					if (item.kollectId == null || item.kollectId.equals("")) {
						Log.i("HamibookDatabaseTransfer", "舊書 " + item.hamiId
								+ " 該本書在KBook沒有資料，刪除舊資料");

						// 若檔案是殘留的，也順便一起刪除
						if (canMoveBook(item) && item.hamiFile != null) {
							FileUtil.deleteTree(item.hamiFile);
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 標註已搬遷完成
			UserPreferencesManager.getInstance().saveNeedMergeOldBooks(
					newUserID, false);
		}
		else {
			// 標註已搬遷完成
			UserPreferencesManager.getInstance().saveNeedMergeOldBooks(
					newUserID, false);
		}
	}

	// 搬遷筆記
	private void transferMemo(String msisdn) {
		// Reads all old notes of the user, maps their book ids, and migrates each note whose new
		// book already has chapter data. PDF notes become BookMemo rows and other notes become
		// BookDrawLine rows. Each old row is deleted once its insert returns a Uri.
		String sqlCmd = "SELECT * FROM BookMemo WHERE userId = ? ;";
		Cursor cursor = DB3.getReadableDatabase().rawQuery(sqlCmd,
				new String[] { msisdn });

		String bookId, bottom, chapter, contents, lastModifiedTime, percent;

		if (cursor != null) {

			// 原DB用hamiId查詢新的KBId only for Memo and DrawLine
			StringBuilder hami_bookids = new StringBuilder();

			if (cursor.moveToFirst()) {

				do {

					bookId = cursor.getString(cursor.getColumnIndex("bookId"));
					hami_bookids.append(bookId);
					hami_bookids.append(",");

				} while (cursor.moveToNext());

				// log
				hami_bookids = hami_bookids.deleteCharAt(hami_bookids.length() - 1);
				Log.i("HamibookDatabaseTransfer", "IdMapper");

				GetIDMapper getIDMapper = new GetIDMapper(hami_bookids.toString());
				Gson gson = new Gson();

				String IDMapperResult = getIDMapper.bookIdMapper();
				// Returns without clearing the notes merge flag, so the migration is tried again
				// while the flag stays set.
				if (IDMapperResult == null || IDMapperResult.length() < 1) {
					cursor.close();
					return;
				}

				// Gson binds the reply to DataTransfer_BookMemo items, whose hami and kollect
				// fields hold the old and new ids.
				List<DataTransfer_BookMemo> list = gson.fromJson(IDMapperResult,
						new TypeToken<List<DataTransfer_BookMemo>>() {
						}.getType());

				HashMap<String, DataTransfer_BookMemo> bookIdMapper = new HashMap<String, DataTransfer_BookMemo>();

				for (int i = 0; i < list.size(); i++) {

					DataTransfer_BookMemo BookMemo = list.get(i);

					// A mapping is kept only when it has a new id and the new database already has
					// ChapterDetail rows for it. Otherwise all old notes of that book are deleted
					// without being migrated.
					if (BookMemo.kollect != null && BookMemo.kollect.length() > 0) {

						Cursor chapterDetailCursor = ctx.getContentResolver()
								.query(BookDBProvider.URI_ChapterDetail, null,
										"bookId =?",
										new String[] { BookMemo.kollect }, null);

						if (chapterDetailCursor != null) {
							if (chapterDetailCursor.getCount() > 0) {
								bookIdMapper.put(BookMemo.hami, BookMemo);
							}
							else {
								DB3.getReadableDatabase()
										.delete("BookMemo",
												"userId = ? AND bookId = ?",
												new String[] { msisdn,
														BookMemo.hami });
							}
							chapterDetailCursor.close();
						}
						else {
							DB3.getReadableDatabase()
									.delete("BookMemo",
											"userId = ? AND bookId = ?",
											new String[] { msisdn, BookMemo.hami });
						}
					}
					else {
						DB3.getReadableDatabase()
								.delete("BookMemo",
										"userId = ? AND bookId = ?",
										new String[] { msisdn, BookMemo.hami });
					}
				}

				// Second pass over the same cursor; rows whose book has no kept mapping are
				// skipped.
				if (cursor.moveToFirst() && bookIdMapper.size() > 0) {
					do {

						// bookMemo
						bookId = cursor.getString(cursor.getColumnIndex("bookId"));

						DataTransfer_BookMemo BookMemo = bookIdMapper.get(bookId);
						if (BookMemo != null) {
							String kbookId = BookMemo.kollect;

							// PDF notes get a fixed rectangle and mask values, since the old row
							// has no position data to carry over.
							bottom = "0.5";
							chapter = cursor.getString(cursor
									.getColumnIndex("chapter"));
							contents = cursor.getString(cursor
									.getColumnIndex("contents"));
							lastModifiedTime = cursor.getString(cursor
									.getColumnIndex("lastModifiedTime"));
							String pageNo = cursor.getString(cursor
									.getColumnIndex("pageNo"));
							percent = cursor.getString(cursor
									.getColumnIndex("percent"));
							cursor.getString(cursor
									.getColumnIndex("percentInChapter"));

							ContentValues cv = new ContentValues();
							cv.put("bookId", kbookId);
							cv.put("userId", newUserID);
							cv.put("BDId", newUserID + "_" + kbookId);

							if (BookMemo.isPdf()) {
								cv.put("bottom", Float.valueOf(bottom));
								cv.put("chapter", chapter);
								cv.put("lastModifiedTime", lastModifiedTime);
								cv.put("left", Integer.valueOf(0));
								cv.put("maskColor", Integer.valueOf(5));
								cv.put("note", contents);
								cv.put("pageNo", pageNo);
								cv.put("right", Float.valueOf(0.5F));
								cv.put("scale", Integer.valueOf(1));
								cv.put("top", Integer.valueOf(0));

								Uri result = ctx.getContentResolver().insert(
										BookDBProvider.URI_BookMemo, cv);

								// The delete matches userId, bookId and lastModifiedTime, so every
								// old row sharing those three values is removed with this one.
								if (result != null) {
									DB3.getReadableDatabase().delete(
											"BookMemo",
											"userId = ? AND bookId = ? AND lastModifiedTime = ?",
											new String[] { msisdn, bookId,
													lastModifiedTime });
								}
							}
							else {
								// Integer.valueOf throws on non-numeric chapter text. The
								// exception leaves transferMemo before the flag is cleared, and
								// run's catch absorbs it.
								int chapter_int = Integer.valueOf(chapter);

								// Notes in chapters below 2 are deleted without being migrated.
								if (chapter_int < 2) {
									DB3.getReadableDatabase().delete(
											"BookMemo",
											"userId = ? AND bookId = ? AND lastModifiedTime = ?",
											new String[] { msisdn, bookId,
													lastModifiedTime });
								}
								else {
									// E.g. stored chapter "3" is written as "4".
									chapter_int = chapter_int + 1; // epub顯示、DB中的章節序號不一樣，故+1
									cv.put("chapter", String.valueOf(chapter_int));
									cv.put("color", "rgba(82,209,246,0.3)");
									cv.put("content", "註解");// 指定註解
									cv.put("note", contents);

									// 計算 startOffset 及 endOffset
									int startOffset = 1;
									Integer chapterCounter = BookMemo
											.counter(chapter);
									// E.g. if counter returns 2, startOffset is 3 and endOffset is
									// 4, giving a one-character span.
									startOffset += chapterCounter.intValue();

									cv.put("startOffset", Integer
											.valueOf(startOffset));
									cv.put("endOffset", Integer
											.valueOf(startOffset + 1));

									cv.put("lastModifiedTime", lastModifiedTime);

									cv.put("pageNo", Integer.valueOf(-1));
									cv.put("percent", percent);
									cv.put("startNodeIndex", Integer.valueOf(-1));

									Uri result = ctx.getContentResolver().insert(
											BookDBProvider.URI_BookDrawLine, cv);

									if (result != null) {
										// del BookMemo
										DB3.getReadableDatabase()
												.delete("BookMemo",
														"userId = ? AND bookId = ? AND lastModifiedTime = ?",
														new String[] { msisdn,
																bookId,
																lastModifiedTime });
									}
								}
							}
						}

					} while (cursor.moveToNext()); // cursor 迴圈
				}
			}

			// 關閉cursor
			cursor.close();

		}

		// Reached even when the query returned no cursor, so the notes flag is cleared in that
		// case too.
		Log.i("HamibookDatabaseTransfer", "transferMemo finish");
		// 標註已搬遷完成
		UserPreferencesManager.getInstance().saveNeedMergeOldNotes(newUserID,
				false);
	}

	// 刪除舊3.x DataBase
	public boolean delete3XDataBase() {
		// Returns false when the file is absent; otherwise returns the result of
		// Context.deleteDatabase on the same database name.
		File db32File = new File(outFileName);
		boolean db32Exists = db32File.exists();
		if (!db32Exists) {
			return false;
		}

		return ctx.deleteDatabase(Hamibook3x_Database);
	}

	/**
	 * 從DB3查詢用戶
	 * 
	 * @param rawMsisdn
	 *            用戶id
	 * @return
	 *         <ul>
	 *         <li>true:找到對應用戶</li>
	 *         <li>false:未找到</li>
	 *         </ul>
	 */
	public boolean findMsisdnOnDB3(String rawMsisdn) {

		// Uses the same ')' stripping as run, then scans every userId in Packages for an exact
		// match, stopping at the first hit. The database is opened the same way as in run and
		// closed before returning.
		boolean findResult = false;
		String msisdn;

		if (rawMsisdn.indexOf(")") != -1) {
			msisdn = rawMsisdn.substring(rawMsisdn.indexOf(")") + 1);
		}
		else {
			msisdn = rawMsisdn;
		}

		try {

			if (checkDatabaseExit()) {
				DB3 = BookDB3.getDatabase(ctx);
			}
			else {
				InputStream myInput = ctx.getAssets().open(Hamibook3x_Database);
				OutputStream myOutput = null;

				try {
					myOutput = new FileOutputStream(outFileName);
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					myOutput.flush();
					myOutput.close();
					myInput.close();

					DB3 = BookDB3.getDatabase(ctx);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (myOutput != null) {
						try {
							myOutput.close();
						} catch (IOException e) {
						}
					}
					try {
						myInput.close();
					} catch (IOException e) {
					}
				}
			}

			if (DB3 != null) {

				String sqlCmd = "SELECT userId FROM Packages ";
				Cursor cursor = DB3.getReadableDatabase().rawQuery(sqlCmd,
						null);

				String userId;

				if (cursor.moveToFirst()) {
					do {
						userId = cursor.getString(cursor
								.getColumnIndex("userId"));

						//log
						Log.e("HamibookDatabaseTransfer","find userId: " +userId);

							if (msisdn.equals(userId)) {
							findResult = true;
							break;
						}

					} while (cursor.moveToNext());
				}

				cursor.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (DB3 != null) {
			DB3.close();
		}

		return findResult;
	}

	/**
	 * Device parameter passed to GetBookInfo_hb4.
	 */
	private String getLoginDeviceParam() {
		boolean isPad = SystemManager.getInstance().isPad();
		return isPad ? "gpad" : "gphone";
	}

	/**
	 * 判斷書籍是否可搬遷
	 * 
	 * @param item
	 *            該本書
	 * @return
	 *         <ul>
	 *         <li>true:可搬遷</li>
	 *         <li>false:不可搬遷</li>
	 *         </ul>
	 */
	private boolean canMoveBook(KbookIdItem item) {

		// Returns true only when the old folder .hamibook/extracts/<oldUserID>/<hamiId> exists,
		// and then stores it in item.hamiFile for transferBooks to rename or delete. Old formats 1
		// and 2 are never movable, and the new format text must equal the old one. A non-numeric
		// hamiFormat makes Integer.valueOf throw.
		boolean result = false;

		if (Integer.valueOf(item.hamiFormat) == 2
				|| Integer.valueOf(item.hamiFormat) == 1) {
			// format 1、2 的書不處理
		}
		else if (item.format.equals(item.hamiFormat)) {
			// 只能搬運格式相同的書= epub & epub or ppdf & ppdf
			// 若書籍format(0 epub,5 ppdf)
			File vSDCard = Environment.getExternalStorageDirectory();
			File oldHamiBookPath = new File(vSDCard.getParent() + "/"
					+ vSDCard.getName() + "/.hamibook/extracts");

			if (oldHamiBookPath.exists()) {

				File oldHamiBookUserPath = null;

				for (File f : oldHamiBookPath.listFiles()) {
					if (f.getName().equals(oldUserID)) {
						oldHamiBookUserPath = new File(oldHamiBookPath
								.getPath() + "/" + oldUserID);
					}
				}

				if (oldHamiBookUserPath != null) {
					if (oldHamiBookUserPath.exists()) {

						File targetBookFile = null;

						for (File bookFile : oldHamiBookUserPath.listFiles()) {

							if (bookFile.getName().equals(item.hamiId)) {
								targetBookFile = new File(oldHamiBookUserPath
										.getPath()
										+ "/"
										+ item.hamiId);
							}
						}

						if (targetBookFile != null) {
							if (targetBookFile.exists()) {
								item.hamiFile = targetBookFile;
								result = true;
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * hamiId and hamiFormat come from the old query, kollectId and format from the mapper reply,
	 * and hamiFile from canMoveBook. An empty kollectId means the book was not mapped.
	 */
	private class KbookIdItem {
		public String kollectId = "";
		public String format = "";
		public String hamiId = "";
		public String hamiFormat = "";
		public File hamiFile = null;
	}

}
