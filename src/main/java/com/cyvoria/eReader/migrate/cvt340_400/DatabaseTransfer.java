/*
 * Migrates an old SQLite book database into the tables behind BookDBProvider on a background
 * thread, then reorganizes the book folders on disk. The constructor starts the thread. run makes
 * sure the old database file sits in the app's database directory, copying a bundled asset if it
 * does not, opens it, and calls startTransfer. startTransfer wipes the destination tables, then
 * copies users and packages, downloaded books (followed by chapter setup), bookmarks, memos and
 * custom categories, checking the cancel flag between steps. The Users map is filled by the user
 * and book steps and read by upgradeBookChapterDetail and moveBook to find each user's old folder.
 * Afterwards the helper is closed and the listener is notified through the given Handler.
 */
package com.cyvoria.eReader.migrate.cvt340_400;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.data.CloudBook;
import com.cyvoria.eReader.db.book.BookBeanToContentValues;
import com.cyvoria.eReader.db.book.BookDB3;
import com.cyvoria.eReader.db.book.data.BookDetail;
import com.cyvoria.eReader.db.book.data.Categories;
import com.cyvoria.eReader.db.book.data.SeriesBook;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One instance runs one migration: the constructor calls start(), so callers must not call start()
 * again, which would throw IllegalThreadStateException.
 */
public class DatabaseTransfer extends Thread {
	private Context ctx;
	private Handler mHandler;
	private DatabaseTransferListener mListener;
	/**
	 * Opened in run, either on the existing file or after the asset copy. If it stays null, the
	 * first query in startTransfer throws, run catches it, and moveBook is not reached.
	 */
	private SQLiteOpenHelper DB3;
	/**
	 * volatile so that the false written by cancelTransfer on another thread is seen by the
	 * transfer thread at its next check between steps.
	 */
	private volatile boolean isRunning = true;
	/**
	 * Keys are user ids in decoded form, and also in stored form for users that own downloaded
	 * books. Values are the id as stored in the old rows, which is the name of that user's old
	 * book folder. For example, after the book step, both "a%40b" and "a@b" map to "a%40b".
	 */
	HashMap<String, String> Users = new HashMap<String, String>();
	/**
	 * These five maps are filled by transferCloudBookList and keyed so each entity is kept once.
	 * transferBookList inserts each map and clears it afterwards.
	 */
	private HashMap<String, CloudBook> cloudList = new HashMap<String, CloudBook>();
	private HashMap<String, CloudBook> bookOrderDetail = new HashMap<String, CloudBook>();
	private HashMap<String, BookDetail> bookDetails = new HashMap<String, BookDetail>();
	private HashMap<String, Categories> categories = new HashMap<String, Categories>();
	private HashMap<String, SeriesBook> seriesBooks = new HashMap<String, SeriesBook>();

	/**
	 * Called once per run, on the thread of the Handler passed to the constructor, after the old
	 * database has been closed.
	 */
	public interface DatabaseTransferListener {
		void onTransferFinish();
	}

	/**
	 * Fields are assigned before start(), so the new thread sees them set. The handler must be
	 * non-null because run posts to it unconditionally.
	 */
	public DatabaseTransfer(Context ctx, Handler mHandler,
			DatabaseTransferListener mListener) {
		this.ctx = ctx;
		this.mHandler = mHandler;
		this.mListener = mListener;
		start();
	}

	@Override
	public void run() {
		// copy db3 to database/ directory
		try {
			// An existing file is used as it is. Only when it cannot be opened is the bundled copy
			// written over that path.
			boolean dbExist = checkDataBaseExists();
			if (dbExist) {
				DB3 = BookDB3.getDatabase(ctx);
			} else {
				// Copies the asset in 1 KB chunks to the database path of the same name. read
				// returns -1 at the end of the stream, which ends the loop.
				InputStream mInput = ctx.getAssets().open("hamibook_database");
				FileOutputStream mOutput = null;
				try {
					mOutput = new FileOutputStream(
							ctx.getDatabasePath("hamibook_database"));
					byte[] mBuffer = new byte[1024];
					int mLength;
					while ((mLength = mInput.read(mBuffer)) > 0) {
						mOutput.write(mBuffer, 0, mLength);
					}
					mOutput.flush();
					// The helper is opened only after the flush, so it sees the complete file. If
					// opening the asset or writing throws, DB3 stays null.
					DB3 = BookDB3.getDatabase(ctx);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Both streams are closed on every path out of the copy, including after an
					// exception.
					FileUtil.safeClose(mOutput);
					FileUtil.safeClose(mInput);
				}
			}
			startTransfer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Closed even when the transfer threw, because the catch above lets control reach this
		// point.
		if (DB3 != null) {
			DB3.close();
		}
		// The listener is invoked through the handler instead of directly on this worker thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onTransferFinish();
				}
			}
		});
	}

	/**
	 * The flag is read only between steps in startTransfer, so a running step finishes first. The
	 * tables are wiped right away from the caller's thread, and again on the transfer thread once
	 * the running step ends.
	 */
	public void cancelTransfer() {
		isRunning = false;
		deleteAll();
	}

	/**
	 * The wipe comes first, so running the migration again does not duplicate rows. Users and
	 * packages run before books so that Users exists when the chapter setup and moveBook need it.
	 */
	private void startTransfer() {
		deleteAll();
		if (isRunning)
			transferUserAndPackage();
		if (isRunning) {
			// The returned array holds only the rows that were inserted, and
			// upgradeBookChapterDetail walks exactly those.
			ContentValues[] books = transferBookDownloaded();
			upgradeBookChapterDetail(books);
		}
		if (isRunning)
			transferBookMark();
		if (isRunning)
			transferBookMemo();
		if (isRunning)
			transferCustomCategory();
		// A step running at cancel may insert after the caller's wipe, so the tables are wiped
		// again here.
		if (!isRunning)
			deleteAll();
		// Runs whether or not the transfer was cancelled, so the folder reorganization happens in
		// both cases.
		moveBook();
		// Left false at the end, so a late cancelTransfer only wipes the tables again.
		isRunning = false;
	}

	/**
	 * Works in three passes over the book directory returned by getBookTractDir. Names are
	 * appended to that path directly, so it must end in a separator. Pass one renames each folder
	 * whose name equals a Users key to "old" plus that name. Pass two moves every other entry,
	 * except names containing "old" or "Facebook", to the trash directory. Pass three pulls each
	 * remaining entry's children up into the book directory, then moves the entry itself.
	 */
	private void moveBook() {
		String txtBook = BookManager.getInstance().getBookTrashDir();
		File file = new File(BookManager.getInstance().getBookTractDir());
		// Pass one runs before any move, so per-user folders such as "a%40b" become "olda%40b" and
		// are excluded from pass two by the "old" check.
		for (File item : file.listFiles()) {
			if (Users.size() > 0) {
				for (String uid : Users.keySet()) {
					if (item.getName().equals(uid)) {
						item.renameTo(new File(BookManager.getInstance()
								.getBookTractDir() + "old" + uid));
					}
				}
			}
		}

		for (File item : file.listFiles()) {
			if(item.getName().contains("old") || item.getName().contains("Facebook"))
				continue;
			// A failed move falls back to deleting the whole tree, so after pass two no
			// unprotected entry is left in place.
			boolean isMove = FileUtil.moveFile(item, txtBook);
			if (!isMove) {
				FileUtil.deleteTree(item);
			}
			Log.d("moveBook", "move Category: " + item.getName() + ",isMove:"
					+ isMove);
		}

		// The directory is listed again after pass two, so this pass sees only the "old" and
		// "Facebook" entries that pass two skipped. Each is treated as a directory.
		File f = new File(BookManager.getInstance().getBookTractDir());
		for (File item : f.listFiles()) {
			File directory = new File(BookManager.getInstance()
					.getBookTractDir() + item.getName());
			// Each child is renamed directly into the book directory. For example,
			// "<dir>olda%40b/123" becomes "<dir>123", so the books of every old user end up side
			// by side.
			for (File b : directory.listFiles()) {
				Log.d("moveBook", "move file: " + b.getName());
				b.renameTo(new File(BookManager.getInstance().getBookTractDir()
						+ b.getName()));
			}
			// The now-emptied folder is moved to trash, or deleted if the move fails, as in pass
			// two.
			boolean isMove = FileUtil.moveFile(item, txtBook);
			if (!isMove) {
				FileUtil.deleteTree(item);
			}
			Log.d("moveBook", "final move Category: " + item.getName()
					+ ",isMove:" + isMove);
		}
	}

	/**
	 * Deletes every row from each destination table by passing a null selection and null
	 * arguments. startTransfer calls it before the first step and, after a cancel, again at the
	 * end; cancelTransfer also calls it from the caller's thread.
	 */
	private void deleteAll() {
		ctx.getContentResolver().delete(BookDBProvider.URI_CloudBookList, null,
				null);
		ctx.getContentResolver().delete(BookDBProvider.URI_CloudOrderDetail,
				null, null);
		ctx.getContentResolver().delete(BookDBProvider.URI_BookDetail, null,
				null);
		ctx.getContentResolver().delete(BookDBProvider.URI_SeriesBook, null,
				null);
		ctx.getContentResolver()
				.delete(BookDBProvider.URI_Categories, null, null);
		ctx.getContentResolver()
				.delete(BookDBProvider.URI_PushItem, null, null);
		ctx.getContentResolver().delete(BookDBProvider.URI_Subscription, null,
				null);
		ctx.getContentResolver().delete(
				BookDBProvider.URI_ChapterDownloaded, null, null);
		ctx.getContentResolver().delete(BookDBProvider.URI_ChapterDetail, null,
				null);
		ctx.getContentResolver()
				.delete(BookDBProvider.URI_ItemDetail, null, null);
		ctx.getContentResolver().delete(BookDBProvider.URI_DownloadQueue, null,
				null);
		ctx.getContentResolver().delete(BookDBProvider.URI_BookDownloaded,
				null, null);
		ctx.getContentResolver().delete(BookDBProvider.URI_User, null, null);
		ctx.getContentResolver().delete(BookDBProvider.URI_UserPKG, null, null);

		ctx.getContentResolver().delete(BookDBProvider.URI_Packages, null, null);
		ctx.getContentResolver().delete(BookDBProvider.URI_BookMark, null, null);
		ctx.getContentResolver().delete(BookDBProvider.URI_CustomCategories,
				null, null);
		ctx.getContentResolver().delete(BookDBProvider.URI_BookDrawLine, null,
				null);
		ctx.getContentResolver().delete(BookDBProvider.URI_BookMemo, null, null);
	}

	/**
	 * Copies Packages into the UserPKG table with one row per source row, and records each user
	 * and each package id along the way. It then writes one Packages row per distinct package id
	 * and one User row per key in Users.
	 */
	private void transferUserAndPackage() {
		HashMap<String, String> packages = new HashMap<String, String>();
		Cursor user = DB3.getReadableDatabase().rawQuery(
				"SELECT * FROM Packages", null);
		// The array is sized from the cursor count. Any row that throws ends the loop inside the
		// try and skips the UserPKG insert entirely. Users and packages keep the rows read before
		// the failure, so the Packages and User inserts below still run.
		ContentValues[] packageValues = new ContentValues[user.getCount()];
		if (user.moveToFirst()) {
			int i = 0;
			try {
				do {
					String packageId = user.getString(user
							.getColumnIndex("packageId"));
					String _userId = user.getString(user
							.getColumnIndex("userId"));
					String packageName = user.getString(user
							.getColumnIndex("packageName"));
					String avaliable = user.getString(user
							.getColumnIndex("avaliable"));
					String lastModifiedTime = user.getString(user
							.getColumnIndex("lastModifiedTime"));
					String lastDate = user.getString(user
							.getColumnIndex("lastDate"));
					String type = user.getString(user.getColumnIndex("type"));
					// Empty or null user ids become "guest" before URL decoding, so "a%40b" is
					// stored as "a@b". The book, bookmark, memo and category transfers decode
					// the same way, so their rows link to these.
					if (_userId == null || "".equals(_userId)) {
						_userId = "guest";
					}
					_userId = URLDecoder.decode(_userId, "utf-8");
					Log.d("ddd", "userId:" + _userId);
					// Users collects the user ids, decoded here and also as stored by the book
					// rows. moveBook later uses it to rename per-user book folders, so it must be
					// filled before moveBook runs.
					Users.put(_userId, _userId);
					packages.put(packageId, packageName);
					ContentValues values = new ContentValues();
					values.put("packageId", packageId);
					values.put("userId", _userId);
					// The source column is spelled "avaliable". Only "true" or "1" gives 1; null
					// or any other text stays 0.
					values.put("available", 0);
					if ("true".equals(avaliable) || "1".equals(avaliable))
						values.put("available", 1);

					values.put("lastDate", lastDate);
					values.put("lastModifiedTime", lastModifiedTime);
					values.put("type", type);
					packageValues[i] = values;
					i++;
				} while (user.moveToNext());
				ctx.getContentResolver().bulkInsert(
						BookDBProvider.URI_UserPKG, packageValues);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		user.close();
		// Duplicate package ids collapse in the map, and the name from the last row read wins. For
		// example, three rows over two ids give two Packages rows.
		if (packages.size() > 0) {
			ContentValues[] pkgs = new ContentValues[packages.size()];
			int x = 0;
			for (String key : packages.keySet()) {
				String pkgName = packages.get(key);
				ContentValues value = new ContentValues();
				value.put("packageId", key);
				value.put("packageName", pkgName);
				pkgs[x] = value;
				x++;
			}
			ctx.getContentResolver().bulkInsert(BookDBProvider.URI_Packages,
					pkgs);
		}

		// This step runs first in startTransfer, so at this point Users holds only the decoded ids
		// read here, and the User table gets one row per distinct decoded id.
		if (Users.size() > 0) {
			ContentValues[] updates = new ContentValues[Users.size()];
			int x = 0;
			for (String key : Users.keySet()) {
				ContentValues value = new ContentValues();
				value.put("userId", key);
				updates[x] = value;
				x++;
			}
			ctx.getContentResolver().bulkInsert(BookDBProvider.URI_User,
					updates);
		}
	}

	/**
	 * For each migrated book, builds the book's old folder path from the stored form of its user
	 * id, then either parses the unpacked book or adds chapter items for it. It must run before
	 * moveBook, because moveBook renames and empties those folders.
	 */
	private void upgradeBookChapterDetail(ContentValues[] books) {
		// The books array comes straight from transferBookDownloaded, which trims it to the rows
		// it filled, so it holds no null slots.
		if (books.length > 0) {
			for (int i = 0; i < books.length; i++) {
				String bookId = books[i].getAsString("bookId");
				String userId = books[i].getAsString("userId");
				String format = books[i].getAsString("format");
				String mWorkingDirectory = BookManager.getInstance()
						.getBookTractDir() + Users.get(userId) + "/" + bookId;
				Log.d("parseEpubMataData", "bookid:" + bookId + ",userId:"
						+ userId + ",format:" + format
						+ ",mWorkingDirectory:" + mWorkingDirectory);
				// A null format throws NullPointerException here. Format "0" books are parsed from
				// their unpacked folder under the user's directory; all others get chapter items
				// for the book's own userId.
				if (format.equals("0")) {
					// A null bookId skips parsing only for format "0" books; the other branch
					// still passes it through.
					if (bookId != null) {
						Log.d("parseEpubMataData", "bookid:" + bookId
								+ ",userId:" + userId);
						BookLogic.getInstance().parseEpubMata(ctx, bookId,
								mWorkingDirectory, true, false);
					}
				} else {
					BookLogic.getInstance().addChapterItemForUpgrade(
							userId,
							bookId);
				}
			}
		}
	}

	/**
	 * Selects downloaded books with their reading position and download state, copies them into
	 * the BookDownloaded table, and returns the rows written. Each row also puts the user id into
	 * Users in both stored and decoded form.
	 */
	private ContentValues[] transferBookDownloaded() {
		// Only orders with a matching feed row are taken: both rows must have the same bookId and
		// the same userId, with null compared as empty. The feed row must also have downloadState
		// '7' and downloadProgress '100', and the order must have isDownloaded 'true'. The
		// BookDetail subquery is distinct over the bookId and format pair, so a book listed with
		// two formats yields two rows.
		String sql = "SELECT "
				+ " \t\tBookOrder.userId,"
				+ " \t\tBookOrder.bookId,"
				+ " \t\tBookOrder.customCategoryId,"
				+ " \t\tBookOrder.chapter,"
				+ " \t\tBookOrder.pageNo,"
				+ " \t\tBookOrder.rate,"
				+ " \t\tBookOrder.lastReadTime,"
				+ " \t\tBookOrder.lastModifiedTime,"
				+ " \t\tBookOrder.isDownloaded,"
				+ " \t\tdownloadState,"
				+ " \t\tdownloadProgress,"
				+ " \t\tdownloadTime,"
				+ " \t\torderType,"
				+ " \t\tformat,"
				+ " \t\tfileSize,"
				+ " \t\tFeedBookOrder.avaliable,"
				+ " \t\tFeedBookOrder.bookIsTrial "
				+ "FROM BookOrder "
				+ "INNER JOIN FeedBookOrder ON"
				+ " \tBookOrder.bookId = FeedBookOrder.bookId AND"
				+ " \tIFNULL(BookOrder.userId, '') = IFNULL(FeedBookOrder.userId, '') AND"
				+ " \tFeedBookOrder.downloadState ='7' AND"
				+ " \tFeedBookOrder.downloadProgress = '100' "
				+ "INNER JOIN (SELECT DISTINCT(bookId), format FROM BookDetail) AS BD ON"
				+ " \tBD.bookId = FeedBookOrder.bookId "
				+ "WHERE isDownloaded ='true' ;";
		Cursor books = DB3.getReadableDatabase().rawQuery(sql, null);
		// The array is sized from the cursor count. A row that throws is skipped, and the array is
		// trimmed to the rows filled before the insert and the return to upgradeBookChapterDetail.
		ContentValues[] bookDownloadedValues = new ContentValues[books
				.getCount()];// use for URI_BookDownloaded

		if (books.moveToFirst()) {
			int j = 0;
			do {
				try {
					String userId = books.getString(books
							.getColumnIndex("userId"));
					if (userId == null || "".equals(userId)) {
						userId = "guest";
					}
					// The stored id is added before decoding. If decoding then throws, that id
					// stays in Users even though the row itself is skipped.
					Users.put(userId, userId);
					// The rows take the decoded id, as User and UserPKG do. Users maps it back to
					// the stored id, which names the user's old book folder.
					Users.put(URLDecoder.decode(userId, "utf-8"), userId);
					userId = URLDecoder.decode(userId, "utf-8");
					String bookId = books.getString(books
							.getColumnIndex("bookId"));
					String customCategoryId = books.getString(books
							.getColumnIndex("customCategoryId"));
					String avaliable = books.getString(books
							.getColumnIndex("avaliable"));
					String bookIsTrial = books.getString(books
							.getColumnIndex("bookIsTrial"));
					String isDownloaded = books.getString(books
							.getColumnIndex("isDownloaded"));
					String lastModifiedTime = books.getString(books
							.getColumnIndex("lastModifiedTime"));
					String lastReadTime = books.getString(books
							.getColumnIndex("lastReadTime"));
					String chapter = books.getString(books
							.getColumnIndex("chapter"));
					String pageNo = books.getString(books
							.getColumnIndex("pageNo"));
					String rate = books.getString(books.getColumnIndex("rate"));
					String downloadProgress = books.getString(books
							.getColumnIndex("downloadProgress"));
					String downloadState = books.getString(books
							.getColumnIndex("downloadState"));
					String downloadTime = books.getString(books
							.getColumnIndex("downloadTime"));

					String format = books.getString(books
							.getColumnIndex("format"));
					String fileSize = books.getString(books
							.getColumnIndex("fileSize"));

					String orderType = books.getString(books
							.getColumnIndex("orderType"));

					ContentValues bookDownloaded = new ContentValues();
					// BDId joins the decoded user id and the book id, for example "a@b_123".
					// transferBookMark builds the same form, so bookmarks match these rows.
					bookDownloaded.put("BDId", userId + "_" + bookId);
					bookDownloaded.put("userId", userId);
					bookDownloaded.put("bookId", bookId);
					bookDownloaded.put("isBookReady", 1);
					bookDownloaded.put("customCategoryId", customCategoryId);
					bookDownloaded.put("lastModifiedTime", lastModifiedTime);
					bookDownloaded.put("lastReadTime", lastReadTime);
					bookDownloaded.put("available", 0);
					if ("true".equals(avaliable) || "1".equals(avaliable))
						bookDownloaded.put("available", 1);

					bookDownloaded.put("bookIsTrial", 0);
					if ("true".equals(bookIsTrial) || "1".equals(bookIsTrial))
						bookDownloaded.put("bookIsTrial", 1);

					bookDownloaded.put("isDownloaded", 0);
					if ("true".equals(isDownloaded) || "1".equals(isDownloaded))
						bookDownloaded.put("isDownloaded", 1);

					// A null or any other order type becomes 1. Only "FeedBookOrderTypeGeneral"
					// gives 0.
					bookDownloaded.put("orderType", 1);
					if ("FeedBookOrderTypeGeneral".equals(orderType))
						bookDownloaded.put("orderType", 0);

					// -1 marks an absent chapter, page or rate. A present but non-numeric value
					// throws and, through the catch below, skips only that row.
					bookDownloaded.put("chapter", -1);
					if (chapter != null && !"".equals(chapter))
						bookDownloaded.put("chapter", Integer.valueOf(chapter));

					bookDownloaded.put("pageNo", -1);
					if (pageNo != null && !"".equals(pageNo))
						bookDownloaded.put("pageNo", Integer.valueOf(pageNo));

					bookDownloaded.put("rate", -1);
					if (rate != null && !"".equals(rate))
						bookDownloaded.put("rate", Float.valueOf(rate));

					bookDownloaded.put("downloadProgress", 0);
					if (downloadProgress != null
							&& !"".equals(downloadProgress))
						bookDownloaded.put("downloadProgress",
								Integer.valueOf(downloadProgress));

					// The value is divided by 1000 with integer truncation and stored as text. For
					// example, "1234567" becomes "1234". A non-numeric value skips the row through
					// the catch.
					if (downloadTime != null && !"".equals(downloadTime)) {
						bookDownloaded.put("downloadTime", ""
								+ (Long.valueOf(downloadTime) / 1000));
					}

					if (downloadState != null && !"".equals(downloadState))
						bookDownloaded.put("downloadState",
								Integer.valueOf(downloadState));

					if (format != null && !"".equals(format))
						bookDownloaded.put("format", Integer.valueOf(format));

					if (fileSize != null && !"".equals(fileSize))
						bookDownloaded.put("fileSize", Integer.valueOf(fileSize));

					bookDownloadedValues[j] = bookDownloaded;
					j++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (books.moveToNext());
			// Because of this trim, the returned array never has null slots, even when some rows
			// threw.
			if (j < bookDownloadedValues.length)
				bookDownloadedValues = Arrays.copyOf(bookDownloadedValues, j);
			ctx.getContentResolver().bulkInsert(
					BookDBProvider.URI_BookDownloaded, bookDownloadedValues);

		}
		books.close();
		// If the query returns no rows, nothing is inserted and a zero-length array is returned,
		// so upgradeBookChapterDetail does nothing.
		return bookDownloadedValues;
	}

	/**
	 * Copies every BookMark row. The book is identified only through BDId, built from the decoded
	 * user id and bookId. Position fields are passed on as the strings read.
	 */
	private void transferBookMark() {
		Cursor bookmark = DB3
				.getReadableDatabase()
				.rawQuery("SELECT * FROM BookMark ", null);
		// Any row that throws, for example on a bad user id encoding, ends the loop inside the
		// try, and none of the bookmarks are inserted.
		ContentValues[] bookmarks = new ContentValues[bookmark.getCount()];
		if (bookmark.moveToFirst()) {
			int i = 0;
			try {
				do {
					String bookId = bookmark.getString(bookmark
							.getColumnIndex("bookId"));
					String _userId = bookmark.getString(bookmark
							.getColumnIndex("userId"));
					String lastModifiedTime = bookmark.getString(bookmark
							.getColumnIndex("lastModifiedTime"));
					String chapter = bookmark.getString(bookmark
							.getColumnIndex("chapter"));
					String pageNo = bookmark.getString(bookmark
							.getColumnIndex("pageNo"));
					String percent = bookmark.getString(bookmark
							.getColumnIndex("percent"));
					String percentInChapter = bookmark.getString(bookmark
							.getColumnIndex("percentInChapter"));
					String pos = bookmark
							.getString(bookmark.getColumnIndex("pos"));
					if (_userId == null || "".equals(_userId)) {
						_userId = "guest";
					}
					_userId = URLDecoder.decode(_userId, "utf-8");
					ContentValues value = new ContentValues();
					value.put("BDId", _userId + "_" + bookId);
					value.put("userId", _userId);
					value.put("lastModifiedTime", lastModifiedTime);
					value.put("chapter", chapter);
					value.put("pageNo", pageNo);
					value.put("percent", percent);
					value.put("percentInChapter", percentInChapter);
					value.put("pos", pos);
					bookmarks[i] = value;
					i++;
				} while (bookmark.moveToNext());
				ctx.getContentResolver().bulkInsert(
						BookDBProvider.URI_BookMark, bookmarks);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		bookmark.close();
	}

	/**
	 * Copies custom categories and gives each one a rank: its position among the categories of the
	 * same decoded user, in cursor order.
	 */
	private void transferCustomCategory() {
		HashMap<String, Integer> userHm = new HashMap<String, Integer>();
		Cursor customCategories = DB3.getReadableDatabase().rawQuery(
				"SELECT * FROM CustomCategories", null);
		if (customCategories.moveToFirst()) {
			ContentValues[] values = new ContentValues[customCategories
					.getCount()];
			int j = 0;
			try {
				do {
					String userId = customCategories.getString(customCategories
							.getColumnIndex("userId"));
					String customCategoryId = customCategories
							.getString(customCategories
									.getColumnIndex("customCategoryId"));
					String name = customCategories.getString(customCategories
							.getColumnIndex("name"));
					String lastModifiedTime = customCategories
							.getString(customCategories
									.getColumnIndex("lastModifiedTime"));
					if (userId == null || "".equals(userId)) {
						userId = "guest";
					}
					userId = URLDecoder.decode(userId, "utf-8");

					// rank counts up per user, starting at 0
					int rank = 0;
					if (!userHm.containsKey(userId))
						userHm.put(userId, rank);
					else {
						rank = userHm.get(userId) + 1;
						userHm.put(userId, rank);
					}

					ContentValues value = new ContentValues();
					value.put("userId", userId);
					value.put("customCategoryId", customCategoryId);
					value.put("lastModifiedTime", lastModifiedTime);
					value.put("name", name);
					value.put("rank", rank);
					values[j] = value;
					j++;
				} while (customCategories.moveToNext());
				// As in the other steps, one row that throws abandons the whole insert, because
				// the insert sits inside the same try.
				ctx.getContentResolver().bulkInsert(
						BookDBProvider.URI_CustomCategories, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		customCategories.close();
	}

	/**
	 * Counts the joined order, category and detail rows, reads them in pages of 1000 ordered by
	 * bookId, and lets transferCloudBookList fill the five maps. Each map is then bulk-inserted
	 * and cleared.
	 */
	private void transferBookList() {
		int pageNum = 0;
		// The full query runs here only to get its row count; the cursor is closed straight away.
		Cursor count = DB3
				.getReadableDatabase()
				.rawQuery(
						"SELECT"
								+ " \tFeedBookOrder.userId,"
								+ " \tFeedBookOrder.bookId,"
								+ " \tavaliable,"
								+ " \tbookIsTrial,"
								+ " \torderId,"
								+ " \torderTime,"
								+ " \torderType,"
								+ " \tpublishTime,"
								+ " \tunAvaliableTime,"
								+ " \trank,"
								+ " \tcategoryId,"
								+ " \tcategoryName,"
								+ " \tbookName,"
								+ " \tbookAuthor,"
								+ " \tbookCP,"
								+ " \tbookNamePinyin,"
								+ " \tbookAuthorPinyin,"
								+ " \tbookCPPinyin,"
								+ " \tbookCoverURL,"
								+ " \tbookCoverLargeURL,"
								+ " \tbookCoverHugeURL,"
								+ " \tbookCoverGiantURL,"
								+ " \tbookISBN,"
								+ " \tbookISBNName,"
								+ " \tBookDetail.filesize,"
								+ " \tformat,"
								+ " \tlastModifiedTime "
								+ "FROM FeedBookOrder "
								+ "INNER JOIN Categories ON "
								+ "Categories.bookId = FeedBookOrder.bookId AND "
								+ "Categories.userId = FeedBookOrder.userId "
								+ "INNER JOIN BookDetail ON "
								+ "BookDetail.bookId = FeedBookOrder.bookId AND "
								+ "BookDetail.userId = FeedBookOrder.userId "
								, null);
		int countCount = count.getCount();
		count.close();
		if (countCount > 0) {
			// count / 1000 + 1 pages. For example, 2500 rows give 3 pages at offsets 0, 1000 and
			// 2000, and exactly 2000 rows also give 3, with the last page empty.
			pageNum = (countCount / 1000) + 1;
			for (int i = 0; i < pageNum; i++) {
				String sql = "SELECT"
						+ " \tFeedBookOrder.userId,"
						+ " \tFeedBookOrder.bookId,"
						+ " \tavaliable,"
						+ " \tbookIsTrial,"
						+ " \torderId,"
						+ " \torderTime,"
						+ " \torderType,"
						+ " \tpublishTime,"
						+ " \tunAvaliableTime,"
						+ " \trank,"
						+ " \tcategoryId,"
						+ " \tcategoryName,"
						+ " \tbookName,"
						+ " \tbookAuthor,"
						+ " \tbookCP,"
						+ " \tbookNamePinyin,"
						+ " \tbookAuthorPinyin,"
						+ " \tbookCPPinyin,"
						+ " \tbookCoverURL,"
						+ " \tbookCoverLargeURL,"
						+ " \tbookCoverHugeURL,"
						+ " \tbookCoverGiantURL,"
						+ " \tbookISBN,"
						+ " \tbookISBNName,"
						+ " \tBookDetail.filesize,"
						+ " \tformat,"
						+ " \tlastModifiedTime "
						+ "FROM FeedBookOrder "
						+ "INNER JOIN Categories ON "
						+ "Categories.bookId = FeedBookOrder.bookId AND "
						+ "Categories.userId = FeedBookOrder.userId "
						+ "INNER JOIN BookDetail ON "
						+ "BookDetail.bookId = FeedBookOrder.bookId AND "
						+ "BookDetail.userId = FeedBookOrder.userId "
						+ " ORDER BY FeedBookOrder.bookId "
						+ "LIMIT "
						+ (1000 * i) + " , 1000";
				Cursor list = DB3.getReadableDatabase().rawQuery(sql, null);
				// An empty page is not passed on, so transferCloudBookList only gets cursors that
				// have rows.
				if (list.getCount() > 0) {
					transferCloudBookList(list);
				}
			}
		}

		if (cloudList.size() > 0) {
			ContentValues[] listValues = new ContentValues[cloudList.size()];
			int j = 0;
			// Map values go out in HashMap order, so the inserted rows do not follow the bookId
			// order of the pages.
			Iterator<CloudBook> it = cloudList.values().iterator();
			while (it.hasNext()) {
				CloudBook cb = it.next();
				ContentValues cv = BookBeanToContentValues.getInstance()
						.getContentValues(cb);
				listValues[j] = cv;
				j++;
			}
			ctx.getContentResolver().bulkInsert(BookDBProvider.URI_CloudBookList,
					listValues);
		}
		// Clearing after each insert leaves the maps empty for any later call; the other four maps
		// below follow the same pattern.
		cloudList.clear();

		if (bookOrderDetail.size() > 0) {
			ContentValues[] cloudValues = new ContentValues[bookOrderDetail
					.size()];
			int j = 0;
			Iterator<CloudBook> it = bookOrderDetail.values().iterator();
			while (it.hasNext()) {
				CloudBook cb = it.next();
				ContentValues cv = BookBeanToContentValues.getInstance()
						.getContentValues(cb);
				cloudValues[j] = cv;
				j++;
			}
			ctx.getContentResolver().bulkInsert(
					BookDBProvider.URI_CloudOrderDetail, cloudValues);
		}
		bookOrderDetail.clear();

		if (bookDetails.size() > 0) {
			ContentValues[] bookDetailValues = new ContentValues[bookDetails
					.size()];
			int j = 0;
			Iterator<BookDetail> it = bookDetails.values().iterator();
			while (it.hasNext()) {
				BookDetail cb = it.next();
				ContentValues cv = BookBeanToContentValues.getInstance()
						.getContentValues(cb);
				bookDetailValues[j] = cv;
				j++;
			}
			ctx.getContentResolver().bulkInsert(BookDBProvider.URI_BookDetail,
					bookDetailValues);
		}
		bookDetails.clear();

		if (categories.size() > 0) {
			ContentValues[] categoriesValues = new ContentValues[categories
					.size()];
			int j = 0;
			Iterator<Categories> it = categories.values().iterator();
			while (it.hasNext()) {
				Categories cb = it.next();
				ContentValues cv = BookBeanToContentValues.getInstance()
						.getContentValues(cb);
				categoriesValues[j] = cv;
				j++;
			}
			ctx.getContentResolver().bulkInsert(BookDBProvider.URI_Categories,
					categoriesValues);
		}
		categories.clear();

		if (seriesBooks.size() > 0) {
			ContentValues[] seriesBookValues = new ContentValues[seriesBooks
					.size()];
			int j = 0;
			Iterator<SeriesBook> it = seriesBooks.values().iterator();
			while (it.hasNext()) {
				SeriesBook cb = it.next();
				ContentValues cv = BookBeanToContentValues.getInstance()
						.getContentValues(cb);
				seriesBookValues[j] = cv;
				j++;
			}
			ctx.getContentResolver().bulkInsert(BookDBProvider.URI_SeriesBook,
					seriesBookValues);
		}
		seriesBooks.clear();
	}

	/**
	 * Turns one page of joined rows into CloudBook, BookDetail, Categories and SeriesBook objects.
	 * Only the first object seen for each key is kept, and the cursor is closed at the end.
	 */
	private void transferCloudBookList(Cursor list) {
		if (list.moveToFirst()) {
			// booklist
			try {
				do {
					String userId = list.getString(list
							.getColumnIndex("userId"));
					String bookId = list.getString(list
							.getColumnIndex("bookId"));
					String avaliable = list.getString(list
							.getColumnIndex("avaliable"));
					String bookIsTrial = list.getString(list
							.getColumnIndex("bookIsTrial"));
					String orderId = list.getString(list
							.getColumnIndex("orderId"));
					String orderType = list.getString(list
							.getColumnIndex("orderType"));
					String orderTime = list.getString(list
							.getColumnIndex("orderTime"));
					String publishTime = list.getString(list
							.getColumnIndex("publishTime"));
					String unAvaliableTime = list.getString(list
							.getColumnIndex("unAvaliableTime"));
					String rank = list.getString(list.getColumnIndex("rank"));
					String format = list.getString(list
							.getColumnIndex("format"));
					String categoryId = list.getString(list
							.getColumnIndex("categoryId"));
					String categoryName = list.getString(list
							.getColumnIndex("categoryName"));
					String bookName = list.getString(list
							.getColumnIndex("bookName"));
					String bookAuthor = list.getString(list
							.getColumnIndex("bookAuthor"));
					String bookCP = list.getString(list
							.getColumnIndex("bookCP"));
					String bookNamePinyin = list.getString(list
							.getColumnIndex("bookNamePinyin"));
					String bookAuthorPinyin = list.getString(list
							.getColumnIndex("bookAuthorPinyin"));
					String bookCPPinyin = list.getString(list
							.getColumnIndex("bookCPPinyin"));
					String bookCoverURL = list.getString(list
							.getColumnIndex("bookCoverURL"));
					String bookCoverLargeURL = list.getString(list
							.getColumnIndex("bookCoverLargeURL"));
					String bookCoverHugeURL = list.getString(list
							.getColumnIndex("bookCoverHugeURL"));
					String bookCoverGiantURL = list.getString(list
							.getColumnIndex("bookCoverGiantURL"));
					String bookISBN = list.getString(list
							.getColumnIndex("bookISBN"));
					String bookISBNName = list.getString(list
							.getColumnIndex("bookISBNName"));
					String filesize = list.getString(list
							.getColumnIndex("filesize"));
					String lastModifiedTime = list.getString(list
							.getColumnIndex("lastModifiedTime"));
					// Here the user id is kept as stored, not URL-decoded; only null or empty
					// becomes "guest".
					if (userId == null || "".equals(userId)) {
						userId = "guest";
					}

					boolean isPurchase = "FeedBookOrderTypeGeneral"
							.equals(orderType) ? true : false;
					// 如果isPurchase 一般訂單，memberOfPkg == "" 係會員身分訂單
					String memberOfPkg = isPurchase ? "" : "PKG_10018";
					// A general order keeps no publish or unavailable time; both are set to empty
					// strings.
					if (isPurchase) {
						publishTime = "";
						unAvaliableTime = "";
					}
					// The last argument is 0 for a general order and 1 for any other order type.
					CloudBook cloudBook = new CloudBook(userId, bookId,
							memberOfPkg, isPurchase ? 0 : 1);
					if ("true".equals(avaliable) || "1".equals(avaliable))
						cloudBook.available = 1;
					if ("true".equals(bookIsTrial) || "1".equals(bookIsTrial))
						cloudBook.bookIsTrial = 1;
					cloudBook.orderId = orderId;
					cloudBook.publishTime = publishTime;
					cloudBook.unAvailableTime = unAvaliableTime;
					cloudBook.orderTime = orderTime;
					// Only a null rank is skipped. A non-numeric rank throws, which ends this
					// page's loop through the outer catch, while the entries already added stay in
					// the maps.
					if (rank != null)
						cloudBook.rank = Integer.valueOf(rank);
					// Keyed by user and book, for example "guest_123". A later row for the same
					// pair, such as one from another category, is ignored.
					if (!cloudList.containsKey(userId + "_" + bookId))
						cloudList.put(userId + "_" + bookId, cloudBook);

					// This key also includes the CloudBook's package id, so one book can appear
					// once per package.
					if (!bookOrderDetail.containsKey(userId + "_" + bookId + "_"
							+ cloudBook.getPackageId()))
						bookOrderDetail.put(userId + "_" + bookId + "_"
								+ cloudBook.getPackageId(), cloudBook);

					if (!bookDetails.containsKey(bookId)) {
						BookDetail detail = new BookDetail(bookId);
						detail.bookName = bookName;
						detail.bookCP = bookCP;
						detail.bookAuthor = bookAuthor;
						detail.categoryId = categoryId;
						detail.ISBNId = bookISBN;
						detail.ISBNName = bookISBNName;
						// A null or non-numeric filesize or format throws here. That stops this
						// page at this row, and the detail is not stored.
						detail.fileSize = Integer.valueOf(filesize);
						detail.format = Integer.valueOf(format);
						detail.bookNamePinyin = bookNamePinyin;
						detail.bookAuthorPinyin = bookAuthorPinyin;
						detail.bookCPPinyin = bookCPPinyin;
						detail.bookCoverURL = bookCoverURL;
						detail.bookCoverLargeURL = bookCoverLargeURL;
						detail.bookCoverHugeURL = bookCoverHugeURL;
						detail.bookCoverGiantURL = bookCoverGiantURL;
						// Stored as a float string of the value divided by 1000. For example,
						// "1500" becomes "1.5".
						detail.lastModifiedTime = ""
								+ (Float.valueOf(lastModifiedTime) / 1000);
						bookDetails.put(bookId, detail);
					}

					// Categories are keyed by categoryId only, so each category is stored once
					// across all users, and the first name read wins.
					if (!categories.containsKey(categoryId)) {
						Categories category = new Categories(categoryId);
						category.categoryName = categoryName;
						categories.put(categoryId, category);
					}

					// Series entries are keyed by ISBN, and the first ISBN name read wins.
					if (!seriesBooks.containsKey(bookISBN)) {
						SeriesBook series = new SeriesBook(bookISBN);
						series.name = bookISBNName;
						seriesBooks.put(bookISBN, series);
					}

				} while (list.moveToNext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		list.close();
	}

	/**
	 * Copies PushItem rows. Flags count as set only when the text is exactly "true", and isdeleted
	 * is inverted into isVisible. Any row that throws propagates to the caller, since this method
	 * has no catch.
	 */
	private void transferPushItem() {
		Cursor pushItem = DB3.getReadableDatabase().rawQuery(
				"SELECT * FROM PushItem ", null);
		if (pushItem != null && pushItem.moveToFirst()) {
			ContentValues[] itemValues = new ContentValues[pushItem.getCount()];
			int i = 0;
			do {
				String pushId = pushItem.getString(pushItem
						.getColumnIndex("id"));
				String userId = pushItem.getString(pushItem
						.getColumnIndex("userId"));
				String title = pushItem.getString(pushItem
						.getColumnIndex("title"));
				String push_time = pushItem.getString(pushItem
						.getColumnIndex("push_time"));
				String type = pushItem.getString(pushItem
						.getColumnIndex("type"));
				String content = pushItem.getString(pushItem
						.getColumnIndex("content"));
				String data = pushItem.getString(pushItem
						.getColumnIndex("data"));
				String isread = pushItem.getString(pushItem
						.getColumnIndex("isread"));
				String isreceived = pushItem.getString(pushItem
						.getColumnIndex("isreceived"));
				String isdeleted = pushItem.getString(pushItem
						.getColumnIndex("isdeleted"));

				ContentValues values = new ContentValues();

				// The user id is not URL-decoded here; only null or empty becomes "guest".
				if (userId == null || "".equals(userId)) {
					userId = "guest";
				}
				values.put("pushId", pushId);
				values.put("userId", userId);
				values.put("title", title);
				values.put("push_time", push_time);
				values.put("type", type);
				values.put("content", content);
				values.put("data", data);
				values.put("isread", 0);
				if (isread != null && "true".equals(isread)) {
					values.put("isread", 1);
				}
				values.put("isreceived", 0);
				if (isreceived != null && "true".equals(isreceived)) {
					values.put("isreceived", 1);
				}
				values.put("isVisible", 1);
				if (isdeleted != null && "true".equals(isdeleted)) {
					values.put("isVisible", 0);
				}
				itemValues[i] = values;
				i++;
			} while (pushItem.moveToNext());
			pushItem.close();
			ctx.getContentResolver().bulkInsert(BookDBProvider.URI_PushItem,
					itemValues);
		}

	}

	/**
	 * Copies Manuscripts rows into the Subscription table and adds each book's publish time from
	 * BookDBManager.
	 */
	private void transferSubscription() {
		Cursor subscription = DB3.getReadableDatabase().rawQuery(
				"SELECT * FROM Manuscripts ", null);
		if (subscription != null && subscription.moveToFirst()) {
			ContentValues[] subscriptionValues = new ContentValues[subscription
					.getCount()];
			int i = 0;
			do {
				String userId = subscription.getString(subscription
						.getColumnIndex("userId"));
				String bookISBN = subscription.getString(subscription
						.getColumnIndex("bookISBN"));
				String bookId = subscription.getString(subscription
						.getColumnIndex("bookId"));
				String bookName = subscription.getString(subscription
						.getColumnIndex("bookName"));
				// The lookup uses the user id as read, before the guest substitution below, so a
				// null or empty id is passed to it unchanged.
				String publishTime = BookDBManager.getInst()
						.getBookMonthlyPublishTime(userId, bookId);

				ContentValues values = new ContentValues();

				if (userId == null || "".equals(userId)) {
					userId = "guest";
				}
				values.put("userId", userId);
				values.put("bookISBN", bookISBN);
				values.put("bookId", bookId);
				values.put("bookName", bookName);
				values.put("publishTime", publishTime);

				subscriptionValues[i] = values;
				i++;
			} while (subscription.moveToNext());
			subscription.close();
			ctx.getContentResolver().bulkInsert(
					BookDBProvider.URI_Subscription, subscriptionValues);
		}
	}

	/**
	 * Copies Recommend rows into the RecommendBook table. The source column "desc" becomes
	 * "description", and only exactly "true" marks a row available.
	 */
	private void transferRecommendBook() {
		Cursor recommend = DB3.getReadableDatabase().rawQuery(
				"SELECT * FROM Recommend ", null);
		if (recommend != null && recommend.moveToFirst()) {
			ContentValues[] recommendValues = new ContentValues[recommend
					.getCount()];
			int i = 0;
			do {
				String userId = recommend.getString(recommend
						.getColumnIndex("userId"));
				String bookId = recommend.getString(recommend
						.getColumnIndex("bookId"));
				String recommendId = recommend.getString(recommend
						.getColumnIndex("recommendId"));
				String description = recommend.getString(recommend
						.getColumnIndex("desc"));
				String startTime = recommend.getString(recommend
						.getColumnIndex("startTime"));
				String endTime = recommend.getString(recommend
						.getColumnIndex("endTime"));
				String name = recommend
						.getString(recommend.getColumnIndex("name"));
				String pic = recommend
						.getString(recommend.getColumnIndex("pic"));
				String picURL = recommend.getString(recommend
						.getColumnIndex("picURL"));
				String priority = recommend.getString(recommend
						.getColumnIndex("priority"));
				String rank = recommend
						.getString(recommend.getColumnIndex("rank"));
				String title = recommend
						.getString(recommend.getColumnIndex("title"));
				String avaliable = recommend.getString(recommend
						.getColumnIndex("avaliable"));

				ContentValues values = new ContentValues();

				if (userId == null || "".equals(userId)) {
					userId = "guest";
				}
				values.put("userId", userId);
				values.put("bookId", bookId);
				values.put("recommendId", recommendId);
				values.put("description", description);
				values.put("startTime", startTime);
				values.put("endTime", endTime);
				values.put("name", name);
				values.put("pic", pic);
				values.put("picURL", picURL);
				values.put("priority", priority);
				values.put("rank", rank);
				values.put("title", title);
				values.put("available", 0);
				if (avaliable != null && "true".equals(avaliable))
					values.put("available", 1);

				recommendValues[i] = values;
				i++;
			} while (recommend.moveToNext());
			recommend.close();
			ctx.getContentResolver().bulkInsert(
					BookDBProvider.URI_RecommendBook, recommendValues);
		}
	}

	/**
	 * Reads memos joined to each book's format and splits them into draw-line rows (format "0")
	 * and memo rows (format "3"). Each list is then bulk-inserted.
	 */
	private void transferBookMemo() {
		Cursor bookMemo = DB3
				.getReadableDatabase()
				.rawQuery(
						"SELECT * FROM BookMemo "
								+ "INNER JOIN (SELECT DISTINCT bookId, format FROM BookDetail) AS BD ON BookMemo.bookId = BD.bookId "
						, null);
		if (bookMemo != null) {
			ArrayList<ContentValues> bookDrawLineList = new ArrayList<ContentValues>();
			ArrayList<ContentValues> memoLineList = new ArrayList<ContentValues>();
			if (bookMemo.moveToFirst()) {
				do {
					String userId = bookMemo.getString(bookMemo
							.getColumnIndex("userId"));
					String bookId = bookMemo.getString(bookMemo
							.getColumnIndex("bookId"));
					String format = bookMemo.getString(bookMemo
							.getColumnIndex("format"));
					ContentValues values = new ContentValues();
					if (userId == null || "".equals(userId)) {
						userId = "guest";
					}
					try {
						userId = URLDecoder.decode(userId, "utf-8");
					} catch (Exception e) {
						// continue inside a do-while goes to the moveToNext condition, so a bad id
						// skips only this row and the loop does not repeat it.
						continue;
					}
					values.put("bookId", bookId);
					values.put("userId", userId);
					// Format "0" rows are shifted to 1-based chapters and go to the draw-line
					// table; format "3" rows are shifted to 1-based pages and go to the memo
					// table. Any other format is dropped. A null or non-numeric chapter or pageNo
					// skips that row.
					if (String.valueOf(0).equals(format)) {
						// book memo
						String chapter = bookMemo.getString(bookMemo
								.getColumnIndex("chapter"));
						String note = bookMemo.getString(bookMemo
								.getColumnIndex("contents"));
						String lastModifiedTime = bookMemo.getString(bookMemo
								.getColumnIndex("lastModifiedTime"));
						String pageNo = bookMemo.getString(bookMemo
								.getColumnIndex("pageNo"));
						String percent = bookMemo.getString(bookMemo
								.getColumnIndex("percent"));
						try {
							// For example, chapter "4" is stored as "5". pageNo and percent are
							// copied unchanged.
							values.put("chapter",
									String.valueOf((Integer.parseInt(chapter) + 1)));
						} catch (NumberFormatException e) {
							continue;
						}
						values.put("pageNo", pageNo);
						values.put("note", note);
						values.put("lastModifiedTime", lastModifiedTime);
						values.put("percent", percent);
						bookDrawLineList.add(values);
					} else if (String.valueOf(3).equals(format)) {
						// book pdf book memo
						String note = bookMemo.getString(bookMemo
								.getColumnIndex("contents"));
						String lastModifiedTime = bookMemo.getString(bookMemo
								.getColumnIndex("lastModifiedTime"));
						String pageNo = bookMemo.getString(bookMemo
								.getColumnIndex("pageNo"));
						try {
							// For example, page "0" becomes "1".
							pageNo = String.valueOf((Integer.parseInt(pageNo) + 1));
						} catch (NumberFormatException e) {
							continue;
						}
						// PDF memos get chapter "-1", a zero rectangle and scale, and mask color
						// 5.
						values.put("chapter", "-1");
						values.put("pageNo", pageNo);
						values.put("note", note);
						values.put("lastModifiedTime", lastModifiedTime);
						values.put("left", 0);
						values.put("top", 0);
						values.put("right", 0);
						values.put("bottom", 0);
						values.put("scale", 0);
						values.put("maskColor", 5);
						memoLineList.add(values);
					}

				} while (bookMemo.moveToNext());
			}
			bookMemo.close();

			if (bookDrawLineList.size() > 0) {
				ContentValues[] markValues = new ContentValues[bookDrawLineList
						.size()];
				bookDrawLineList.toArray(markValues);
				ctx.getContentResolver().bulkInsert(
						BookDBProvider.URI_BookDrawLine, markValues);
			}
			if (memoLineList.size() > 0) {
				ContentValues[] markValues = new ContentValues[memoLineList
						.size()];
				memoLineList.toArray(markValues);
				ctx.getContentResolver().bulkInsert(
						BookDBProvider.URI_BookMemo, markValues);
			}
		}
	}

	/**
	 * Reports whether the file at the database path opens read-only. Any SQLiteException on open
	 * leaves checkDB null, so the result is false and run copies the asset over that path.
	 */
	private boolean checkDataBaseExists() {
		String db_path = ctx.getDatabasePath("hamibook_database").getPath();
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(db_path, null,
					SQLiteDatabase.OPEN_READONLY);
			// The connection is closed at once; the file is only probed here, and DB3 opens it
			// later through BookDB3.
			checkDB.close();
		} catch (SQLiteException e) {

		}
		return checkDB != null ? true : false;
	}
}
