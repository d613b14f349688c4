/*
 * Gates, opens and manages books and their reader data for the current user. openBook is the main
 * path: it loads a BookInfo and refuses when the file is missing, still unpacking or blocked by
 * its rent or purchase state. Otherwise it logs the open and starts the reader activity that fits
 * the book format, with a Bundle of the EXTRAS_ keys. The isBookStatusOn* checks and the show*Dlg
 * methods decide what a blocked user sees, mostly buy, rent or login prompts. Most other methods
 * either return BookDBManager cursors for the caller to close or turn such cursors into BookInfo,
 * bookmark, memo, paint, cut and draw-line objects. Deleting a synced note reads its syncId first
 * and, once the row is gone, queues a SyncDeleteNote; parsed EPUB and PDF structure replaces a
 * book's chapter and item rows.
 */
package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.activity.epub.EPubReaderActivity;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.EPub3ReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.server.data.ServerDeleteOrderBookNotification;
import com.cyvoria.eReader.server.data.ServerOrderBookNotification;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.data.OpenBookParams;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import android.database.Cursor;
import android.util.Log;
import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookMark;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import android.os.Looper;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.data.BookChapterItem;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.db.book.data.Subscription;
import com.cyvoria.eReader.manager.communication.RequestType;
import android.content.ContentResolver;
import android.content.ContentValues;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.book.data.RecommendBook;
import com.cyvoria.eReader.db.book.data.BookLimitation;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import android.content.ContentUris;
import android.net.Uri;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.provider.StreamingDownloadProvider;
import com.cyvoria.eReader.viewer.purepdf.PurePdfMeta;
import java.util.Objects;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import androidx.core.util.Pair;
import android.content.DialogInterface;
import androidx.fragment.app.FragmentManager;
import com.cyvoria.eReader.parser.data.EPubChapterItem;
import com.cyvoria.eReader.parser.data.EPubInfo;

/**
 * Callers in this file reach the object through getInstance, so its few instance fields (the
 * free-article dialog, the delete counters and the reader and login flags) are shared by every
 * caller and a change affects the whole app.
 */
public class BookLogic {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static BookLogic bookLogic;
	/**
	 * Non-null only while the free-article limit dialog built by showArticleFreeLimit is up. That
	 * method builds a dialog only when this is null, and every button and cancel path sets it back
	 * to null, so at most one such dialog shows at a time.
	 */
	Dialog ArticleFreeLimitAlertDialog = null;
	/**
	 * Per-run tallies for deleteBookWithLoading: reset to zero before each run and raised by its
	 * DeleteBookListener, so the loading dialog closes once success plus failure reaches the
	 * number of books sent.
	 */
	private int deleteSuccess = 0;
	private int deleteFail = 0;
	/**
	 * Only stored by setOldLogin and returned by getOldLogin; nothing else in this class reads it.
	 */
	private boolean useOldLogin = false;
	/**
	 * Both start true. openBook picks NewEpubReaderActivity and NewEPub3ReaderActivity while they
	 * are true, and EPubReaderActivity or EPub3ReaderActivity once setUseNewEpubReader or
	 * setUseNewEpub3FixReader clears them.
	 */
	private boolean useNewEpubReader = true, useNewEpub3FixReader = true;

	/**
	 * Bundle keys shared with the reader activities: openBook writes them and the readers must
	 * read the same names, so renaming a value breaks the handoff.
	 */
	public static final String EXTRAS_BOOK_IS_LANDSCAPE = "bookIsLandscape";
	public static final String EXTRAS_BOOK_IS_IMPORT = "isImportBook";
	public static final String EXTRAS_BOOK_IS_EDM = "isEDM";
	public static final String EXTRAS_BOOK_IS_RECOMMEND = "isRecommenBook";
	public static final String EXTRAS_BOOK_IS_CATALOG = "isCatalog";
	public static final String EXTRAS_BOOK_IS_SINGLE_CHAPTER = "isSingleChapter";
	public static final String EXTRAS_PAGENO = "pageNo";

	/**
	 * Despite the name, openBook stores the chapter id under this key as a String, using putString
	 * in every branch.
	 */
	public static final String EXTRAS_CHAPTER_INT = "chapter";
	public static final String EXTRAS_CHAPTER_TITLE = "chapterTitle";
	public static final String EXTRAS_BOOKID_STRING = "bookid";
	public static final String EXTRAS_BOOK_SHELF_TYPE = "BookLogShelfType";
	public static final String EXTRAS_BOOK_IS_BOOKLIFE = "isBookLife";

	public static final String EXTRAS_PACKAGE = "package";
	public static final int HtmlMargin1 = 0;
	public static final int HtmlMargin2 = 5;
	public static final int HtmlMargin3 = 10;

	/**
	 * openBook writes the percent as a double only for reflowable EPUB; the default overloads pass
	 * -1.
	 */
	public static final String EXTRAS_PERCENT_DOUBLE = "percent";
	public static final String EXTRAS_COLLECT_ARTICLE_TITLE = "collect_artile_title";
	public static final String EXTRAS_COLLECT_ARTICLE_PIC = "collect_article_pic";

	public static final String EXTRAS_COLLECT_ARTICLE_IDs = "collect_article_ids";
	public static final String EXTRAS_COLLECT_ARTICLE_ID_INDEX = "collect_article_id_index";

	public final static String EXTRAS_COLLECTED_ARTICLE_ID = "articleID";
	public final static String EXTRAS_COLLECTED_ARTICLE_TYPE = "articleType";

	public static final String EXTRAS_BOOK_WORKPATH_STRING = "workingDir";
	public static final String EXTRAS_BOOK_COLLECTED_PATH = "collectedPath";
	public static final String EXTRAS_BOOK_IS_COLLECTED = "isCollected";
	/**
	 * Written as a long only when the OpenBookParams carries a draw-line row id above -1.
	 */
	public static final String EXTRAS_BOOK_DRAWLINE_DB_ID = "drawLine_db_id";

	private static final int UPDATE_THROTTLE = 1000;

	/**
	 * Source shelf or screen a book is opened from. convertLogShelfType turns it into the numeric
	 * log code, convertLogIdToShelfType maps most codes back, and convertMenuShelfType gives the
	 * shelf-preference key used in openBook.
	 */
	public static enum BookSelfType {
		/** 推荐书籍 */
		Recommend_Book,
		/** 推荐文章 */
		Recommend_Article,
		/** 个人文件 */
		Cloud,
		/** 订阅 */
		Subscrption,
		/** 本地最近阅读 */
		Local_Read_Time,
		/** 本地 */
		Local,
		/** 自定义分类 */
		Custom_Category,
		/** 个人知识库 */
		Personal_Knowledge,
		/** 信息推送 */
		Push_Msg,
		/** 我的最爱 */
		Personal_Lover,
		/** 搜索 */
		Search,
		/**书籍目录界面*/
		BookInfo_Catalog,
		/** 文章书架 */
		Web_Article,
		/** 收藏文章 */
		Collect_Article,
		/** 广播类型 */
		EDM,
		Import_Book, 
		Reader,
		From_Facebook,
		From_Reader_Extension_Article,
		/**
		 * Buy and Download_History log as 19 and 20, codes that convertLogIdToShelfType does not
		 * map back, so a round trip gives null for these two.
		 */
		Buy, Download_History, Re_Collect_Article, Recommend_Theme, Book_Chapter,
		/**
		 * NONE has no log code of its own and falls to the default 0 in convertLogShelfType.
		 */
		NONE
	}

	/**
	 * Synchronized so two threads calling it first at the same moment still end up with one shared
	 * instance.
	 */
	public static synchronized BookLogic getInstance() {
		if (bookLogic == null) {
			bookLogic = new BookLogic();
		}
		return bookLogic;
	}

	// return false if not able to open book
	// BookInfo type
	public boolean openBook(BookInfo bookInfo, BookSelfType shelfType, Activity activity) {
		// Shortest entry point: with no chapter, page or percent given, the main openBook works
		// with chapter "-1", page -1 and percent -1.
		return openBook(bookInfo, shelfType, false, activity);
	}

	// bookId type
	public boolean openBook(String bookId, BookSelfType shelfType, Activity activity) {
		// Looks up the row for the current user. A book missing from the database gives a null
		// BookInfo, which the main openBook reports with a toast before returning false.
		String currentUser = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(currentUser, bookId);
		return openBook(bookInfo, shelfType, false, activity);
	}

	public boolean openBook(String bookId, String chapter, int pageNo, BookSelfType shelfType, Activity context) {
		String currentUser = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(currentUser, bookId);
		// The page reaches the reader under EXTRAS_PAGENO; the PDF branch drops values below 0.
		return openBook(bookInfo, chapter, shelfType, false, pageNo, context);
	}

	public boolean openBook(String bookId, String chapter, int pageNo, String title, BookSelfType shelfType, Activity context) {
		String currentUser = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(currentUser, bookId);
		// The title travels as the subtitle and ends up under EXTRAS_CHAPTER_TITLE, which only the
		// reflowable EPUB branch writes.
		return openBook(bookInfo, chapter, shelfType, false, pageNo, title, context);
	}

	public boolean openBook(BookInfo bookInfo, String chapter, BookSelfType shelfType, Activity context) {
		// Fills page and percent with -1, the value every branch treats as not given.
		return openBook(bookInfo, chapter, shelfType, false, -1, context, -1);
	}

	public boolean openBook(String bookId, String chapter, BookSelfType shelfType, boolean downloadNeeded, Activity context) {
		String currentUser = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(currentUser, bookId);
		// Lets the caller ask for a download log entry when the book is not ready yet.
		return openBook(bookInfo, chapter, shelfType, downloadNeeded, context);
	}

	// return false if not able to open book
	public boolean openBook(BookInfo bookInfo, BookSelfType shelfType, boolean downloadNeeded, Activity activity) {
		// The string "-1" is forwarded unchanged as the chapter extra; the PDF branch writes it
		// too, because it is not empty.
		String chapterId = "-1";
		return openBook(bookInfo, chapterId, shelfType, downloadNeeded, activity);
	}

	public boolean openBook(BookInfo bookInfo, String chapterId, BookSelfType shelfType, boolean downloadNeeded, int pageNo, Activity activity) {
		// These overloads only add defaults in order (percent -1, openParams null, then an empty
		// subtitle) until the nine-argument version runs.
		return openBook(bookInfo, chapterId, shelfType, downloadNeeded, pageNo, activity, -1, null);
	}

	public boolean openBook(BookInfo bookInfo, String chapterId, BookSelfType shelfType, boolean downloadNeeded, int pageNo, String subTitle, Activity activity) {
		return openBook(bookInfo, chapterId, shelfType, downloadNeeded, pageNo, subTitle, activity, -1, null);
	}

	public boolean openBook(BookInfo bookInfo, String chapterId, BookSelfType shelfType, boolean downloadNeeded, Activity activity) {
		return openBook(bookInfo, chapterId, shelfType, downloadNeeded, -1, activity, -1, null);
	}

	public boolean openBook(BookInfo bookInfo, String chapterId, BookSelfType shelfType, boolean downloadNeeded, int pageNo, Activity activity, double percent) {
		return openBook(bookInfo, chapterId, shelfType, downloadNeeded, pageNo, activity, percent, null);
	}

	public boolean openBook(BookInfo bookInfo, String chapterId, BookSelfType shelfType, boolean downloadNeeded, int pageNo, Activity context, double percent, OpenBookParams openParams) {
		return openBook(bookInfo, chapterId, shelfType, downloadNeeded, pageNo, "", context, percent, openParams);
	}

	public boolean openBook(BookInfo bookInfo, String chapterId, BookSelfType shelfType, boolean downloadNeeded, int pageNo, String subTitle, Activity context, double percent, OpenBookParams openParams) {

		// Logs the draw-line id the caller wants to jump to, or "null" when no params were given.
		SystemManager.dbgLog("BookLogic", "openBook OpenBookParams=" + (openParams != null ? openParams.drawLine_db_id : "null"));

		// Nothing can be opened without book data; the toast tells the user no information was
		// found for this book.
		if (bookInfo == null) {
			LogUtil.w("BookLogic", "BookInfo is null!");
			Toast.makeText(HBApplication.getAppContext(), "查無此書籍相關訊息!", Toast.LENGTH_LONG).show();
			return false;
		}

		// The trial flag is part of the lookup, as it is for getBookExtractDirPath; a missing file
		// shows the not-found dialog and stops here.
		if (!BookManager.getInstance().isBookFileExist(bookInfo.getBook_id(), bookInfo.getBookIsTrial())) {// 本地沒有book資料, 開啟dialog

			openBookNoExistDialog(context);
			return false;
		}

		// Order type 2 marks an imported book: it skips the rent check below and reaches the
		// reader flagged with EXTRAS_BOOK_IS_IMPORT.
		boolean isImport = false;
		if (2 == bookInfo.getOrderType()) {
			isImport = true;
		}

		// Rent and shelf-life rules apply only to ordinary bought or rented copies; imports, EDM
		// opens, trial downloads and recommended books skip them. With useRentApi false the check
		// shows the unrent dialog itself before returning false.
		if (!isImport && shelfType != BookSelfType.EDM && !bookInfo.getBookDownloadedIsTrial() && !bookInfo.getIsRecommend()) {

			if (!isBookStatusOnByRent(context, bookInfo, false)) {// 無租約/限制閱讀中
				return false;
			}
		}

		// Set when a rental the user no longer holds is opened as a preview instead; the reader
		// receives it as EXTRAS_BOOK_IS_EDM.
		boolean isEDMBook = false;

		// a rented book that is not rented now and not downloaded
		if (1 == bookInfo.getOrderType()) {

			// Order type 1 is the rental case. Example: not currently rented, not downloaded, a
			// trial download and not recommended, so isEDMBook becomes true and the chapter is
			// replaced by the one saved in the download row.
			String user = SystemManager.getInstance().getCurrentUser();
			String bookId = bookInfo.getBook_id();
			boolean isCurrentRent = getBookIsRent(user, bookId);

			if (!isCurrentRent && !bookInfo.getIsDownloaded()) {
				if (shelfType == BookSelfType.EDM) {// 若是edm書籍
					isEDMBook = true;
				} else if (!bookInfo.getIsRecommend() && bookInfo.getBookDownloadedIsTrial()) {
					isEDMBook = true;
					// open at the trial chapter
					chapterId = bookInfo.getRateChapter();
				}
			}
		}

		// Download state 1 means the archive is still being unpacked, as the toast says, so the
		// open is refused.
		if (1 == bookInfo.getDownloadState()) {// 解壓縮中
			Toast.makeText(HBApplication.getAppContext(), "此書籍解壓縮中...", Toast.LENGTH_LONG).show();
			return false;
		}

		// Read once so the same value decides both the log flag and whether a download log starts.
		boolean bookReady = bookInfo.isBookReady();
		// A shelf preference can swap in its own package id; "-1", "" and "0" mean no override, so
		// the book keeps its own package. The pair's first value must not be null.
		ShePair shelfPrefPackage = BookShelfLogic.getInstance().getShelfPrefPackage(convertMenuShelfType(shelfType));
		if (null != shelfPrefPackage) {
			if (!shelfPrefPackage.first.equals("-1") && !shelfPrefPackage.first.equals("") && !shelfPrefPackage.first.equals("0")) {
				bookInfo.setBookPackageId(shelfPrefPackage.first);
			}
		}

		// Every open is logged; the download flag in the log is true only when a download was
		// asked for and the book is not ready.
		BookLogManager instance = BookLogManager.getInstance();
		instance.saveOpenBookLog(bookInfo.getBook_id(), bookInfo.getBookPackageId(), convertLogShelfType(shelfType), (downloadNeeded && !bookReady), isImport,
				bookInfo.getBook_category());

		if (downloadNeeded && !bookReady) {
			// The start time is the wall clock in milliseconds, written as a string.
			BookLogManager.getInstance().StartLogDownloadBook(bookInfo.getBook_id(), String.valueOf(System.currentTimeMillis()), convertLogShelfType(shelfType), bookInfo.getOrderId(),
					bookInfo.getBookPackageId());
		}

		// Without an activity the app context starts the reader. Android requires
		// FLAG_ACTIVITY_NEW_TASK for that, which both EPUB branches set and the PDF branch adds
		// whenever the context is not a NewPurePdfActivity.
		Context post = context;
		if (context == null)
			post = HBApplication.getAppContext();

		// Sent as EXTRAS_BOOK_IS_RECOMMEND. Only recommended, non-EDM books can be expired: for a
		// trial user any order type other than 0, or a book-off flag, counts; otherwise order type
		// 0 or 1 needs book-off plus an extend record that is missing, not time-on, or itself off.
		// Example: order type 1, book off, extend record time-on and not off gives false.
		boolean expired = false;

		if (!isEDMBook && bookInfo.getIsRecommend()) {

			if (PersonalLogic.getInstance().isTrialUser()) {
				expired = bookInfo.getOrderType() != 0 || bookInfo.isBookOff();
			} else {

				if (0 == bookInfo.getOrderType()) {
					expired = bookInfo.isBookOff() && (bookInfo == null || bookInfo.getExtendInfo() == null || !bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff());
				} else if (1 == bookInfo.getOrderType()) {
					expired = bookInfo.isBookOff() && (bookInfo == null || bookInfo.getExtendInfo() == null || !bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff());
				}
			}
		}

		// An unready book has its chapter-downloaded rows cleared first; any exception is
		// swallowed so it cannot stop the open.
		if (!bookInfo.isBookReady()) {
			try {
				BookDBManager.getInst().deleteChapterDownloaded(SystemManager.getInstance().getCurrentUser(), bookInfo.getBook_id());
			} catch (Exception e) {

			}
		}

		// Opening a fixed-layout EPUB, or a text EPUB whose ttsflag is "1", pauses the running
		// audio player through the event bus; the player is checked only when the main activity
		// exists.
		if ((bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB_FIX || ((bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB_CP || bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB_REFLOW || bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB) && bookInfo
				.getTtsflag().equalsIgnoreCase("1")))
				&& HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {

			BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
		}

		// Fixed-layout EPUB: passes identity, flags and page to the EPUB3 reader; landscape comes
		// from the orientation value getBookInfo read from the download row.
		if (bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB_FIX) {

			Bundle bundle = new Bundle();

			bundle.putString(EXTRAS_BOOKID_STRING, bookInfo.getBook_id());
			bundle.putBoolean(EXTRAS_BOOK_IS_EDM, isEDMBook);
			bundle.putBoolean(EXTRAS_BOOK_IS_IMPORT, isImport);
			bundle.putString(EXTRAS_CHAPTER_INT, chapterId);
			bundle.putInt(EXTRAS_BOOK_SHELF_TYPE, convertLogShelfType(shelfType));
			bundle.putInt(EXTRAS_PAGENO, pageNo);
			// The catalog flag is true only from the book-info catalog screen, and the
			// single-chapter flag only from the recommended-article shelf.
			bundle.putBoolean(EXTRAS_BOOK_IS_CATALOG, shelfType == BookSelfType.BookInfo_Catalog);
			bundle.putBoolean(EXTRAS_BOOK_IS_SINGLE_CHAPTER, shelfType == BookSelfType.Recommend_Article);
			bundle.putBoolean(EXTRAS_BOOK_IS_RECOMMEND, expired);
			bundle.putBoolean(EXTRAS_BOOK_IS_LANDSCAPE, "landscape".equals(bookInfo.getOrientation()));

			if (bookInfo.getBookPackageId() != null) {
				bundle.putString(EXTRAS_PACKAGE, bookInfo.getBookPackageId());
			}

			// These raw keys have no EXTRAS_ constant, so the reader must use the exact spellings.
			bundle.putInt("OrderType", bookInfo.getOrderType());
			bundle.putString("bookname", bookInfo.getBook_name());
			bundle.putString("bookISBN", bookInfo.getBook_ISBN());
			bundle.putBoolean("isTrial", bookInfo.getBookIsTrial());
			// The build flag forces this on; otherwise special_reader must be exactly "1".
			bundle.putBoolean(EXTRAS_BOOK_IS_BOOKLIFE, BuildFlag.OPEN_CP_READER || bookInfo.getSpecial_reader().equals("1"));

			Intent openReader = new Intent();
			openReader.setClass(post, useNewEpub3FixReader ? NewEPub3ReaderActivity.class : EPub3ReaderActivity.class);
			openReader.putExtras(bundle);
			openReader.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			post.startActivity(openReader);

		} else if (bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB || bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB_REFLOW) {

			// epub do open epub activity
			Bundle bundle = new Bundle();
			// Reflowable EPUB: name, ISBN and package are written only when non-null, and this is
			// the only branch that passes format, percent and subtitle.
			if (bookInfo.getBook_name() != null) {
				bundle.putString("bookname", bookInfo.getBook_name());
			}
			if (bookInfo.getBook_ISBN() != null) {
				bundle.putString("bookISBN", bookInfo.getBook_ISBN());
			}
			if (bookInfo.getBookPackageId() != null) {
				bundle.putString(EXTRAS_PACKAGE, bookInfo.getBookPackageId());
			}
			bundle.putBoolean("isTrial", bookInfo.getBookIsTrial());
			bundle.putInt("format", bookInfo.getFormat());
			bundle.putInt("OrderType", bookInfo.getOrderType());

			bundle.putString(EXTRAS_BOOKID_STRING, bookInfo.getBook_id());
			bundle.putBoolean(EXTRAS_BOOK_IS_EDM, isEDMBook);
			bundle.putBoolean(EXTRAS_BOOK_IS_IMPORT, isImport);
			bundle.putString(EXTRAS_CHAPTER_INT, String.valueOf(chapterId));
			bundle.putDouble(EXTRAS_PERCENT_DOUBLE, percent);
			bundle.putInt(EXTRAS_BOOK_SHELF_TYPE, convertLogShelfType(shelfType));
			bundle.putInt(EXTRAS_PAGENO, pageNo);
			bundle.putString(EXTRAS_CHAPTER_TITLE, subTitle);

			bundle.putBoolean(EXTRAS_BOOK_IS_CATALOG, shelfType == BookSelfType.BookInfo_Catalog);
			bundle.putBoolean(EXTRAS_BOOK_IS_SINGLE_CHAPTER, shelfType == BookSelfType.Recommend_Article);
			bundle.putBoolean(EXTRAS_BOOK_IS_RECOMMEND, expired);
			// Lets the reader jump to one stored draw line; -1 means none.
			if (null != openParams && openParams.drawLine_db_id > -1) {
				bundle.putLong(EXTRAS_BOOK_DRAWLINE_DB_ID, openParams.drawLine_db_id);
			}

			// opening activity
			Intent openReader = new Intent(Intent.ACTION_VIEW);

			// Same rule as the fixed-layout branch: build flag, or special_reader "1".
			bundle.putBoolean(EXTRAS_BOOK_IS_BOOKLIFE, BuildFlag.OPEN_CP_READER || bookInfo.getSpecial_reader().equals("1"));
			// 開啟EPPUB 書籍
			openReader.setClass(post, useNewEpubReader ? NewEpubReaderActivity.class : EPubReaderActivity.class);
			openReader.putExtras(bundle);
			openReader.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			post.startActivity(openReader);

		} else if (bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_PPDF) {
			// open pdf
			Intent openReader = new Intent();
			// Pure PDF: page and chapter are optional and written only when usable, so the reader
			// sees missing keys rather than placeholder values.
			Bundle bundle = new Bundle();

			if (bookInfo.getBookPackageId() != null) {
				bundle.putString(EXTRAS_PACKAGE, bookInfo.getBookPackageId());
			}
			bundle.putInt(EXTRAS_BOOK_SHELF_TYPE, convertLogShelfType(shelfType));

			bundle.putString(EXTRAS_BOOKID_STRING, bookInfo.getBook_id());
			bundle.putBoolean(EXTRAS_BOOK_IS_EDM, isEDMBook);
			bundle.putBoolean(EXTRAS_BOOK_IS_IMPORT, isImport);
			bundle.putBoolean(EXTRAS_BOOK_IS_CATALOG, shelfType == BookSelfType.BookInfo_Catalog);
			bundle.putBoolean(EXTRAS_BOOK_IS_SINGLE_CHAPTER, shelfType == BookSelfType.Recommend_Article);
			bundle.putBoolean(EXTRAS_BOOK_IS_RECOMMEND, expired);

			// Negative pages, including the -1 default, are left out.
			if (pageNo >= 0) {
				bundle.putInt(EXTRAS_PAGENO, pageNo);
			}

			// chapterId must not be null here; an empty one is left out, while "-1" is still
			// written.
			if (!chapterId.isEmpty()) {
				bundle.putString(EXTRAS_CHAPTER_INT, chapterId);
			}

			openReader.putExtras(bundle);

			// NewPurePdfActivity is set as the target only when BuildFlag.OPEN_NEW_PDF_READER is
			// off.
			if (!BuildFlag.OPEN_NEW_PDF_READER) {
				openReader.setClass(post, NewPurePdfActivity.class);
			}

			// Reopening from inside a PDF reader finishes that activity and uses CLEAR_TOP, so the
			// new book replaces it instead of stacking a second reader.
			if (post instanceof NewPurePdfActivity) {
				openReader.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((NewPurePdfActivity) post).finish();
			} else {
				openReader.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			}

			post.startActivity(openReader);
		}

		// clear the utm string for the next book
		SystemManager.getInstance().setUtmStr("");
		// True means every gate above passed and the utm tag was cleared for the next book.
		return true;
	}

	/**
	 * Default check: shows dialogs, treats an undownloaded timed-off book as blocked, uses the
	 * short time-off text and rent dialog type 0.
	 */
	public boolean isBookStatusOnByRent(Activity activity, BookInfo bookInfo, boolean useRentApi) {
		return isBookStatusOnByRent(activity, bookInfo, useRentApi, true, false, false, 0);
	}

	public boolean isBookStatusOnByRentFromDLHistory(Activity activity, BookInfo bookInfo, boolean useRentApi) {
		// Download-history variant: fromDLHistory is true, so a timed-off book that is not
		// downloaded passes; rent prompts use type 1.
		return isBookStatusOnByRent(activity, bookInfo, useRentApi, true, true, false, 1);
	}

	public boolean isBookStatusOnByRentFromBlog(Activity activity, BookInfo bookInfo, boolean useRentApi) {
		// Blog variant: the time-off dialog uses the longer status-1 text and the rent dialog type
		// 1.
		return isBookStatusOnByRent(activity, bookInfo, useRentApi, true, false, true, 1);
	}

	/**
	 * Decides whether a book's rent or buy state allows reading and, when bCleanSession is true,
	 * shows the dialog for the block; the return value does not depend on that flag. Order type 0
	 * is bought and 1 rented. An extend record, built from a second row in getBookInfo, can keep a
	 * book open after its own package is off, and a non-empty user package id also keeps a rental
	 * readable.
	 */
	public boolean isBookStatusOnByRent(Activity activity, BookInfo bookInfo, boolean useRentApi, boolean bCleanSession, boolean fromDLHistory, boolean blogicon, int isSevenDayRent) {
		// Without an extend record only the book's own flags count.
		if (null == bookInfo.getExtendInfo()) {
			// A bought book that is off gets the buy-again dialog and is blocked.
			if (bookInfo.getOrderType() == 0) {
				if (bookInfo.isBookOff()) {
					if (bCleanSession)
						showUnBuyDlg(activity, bookInfo);
					return false;
				}
			} else if (1 == bookInfo.getOrderType()) {
				// Rental outside its time window: a downloaded copy stays readable unless it is
				// also off with no user package; a copy not downloaded is blocked unless the call
				// comes from the download history.
				if (!bookInfo.isBookTimeOn()) {
					if (bookInfo.getIsDownloaded()) {
						if (bookInfo.isBookOff()) {
							// The empty branch falls through to true: a user package keeps the
							// downloaded book readable.
							if (bookInfo.getUserPackageId() != null && !"".equals(bookInfo.getUserPackageId())) {
							} else {
								if (bCleanSession)
									showBookTimeOffDlg(activity, bookInfo, blogicon ? 1 : 0);
								return false;
							}
						}
					} else {
						if (!fromDLHistory) {
							if (bCleanSession)
								showBookTimeOffDlg(activity, bookInfo, blogicon ? 1 : 0);
							return false;
						}
					}
				} else {
					// Rental in its window but off: with no user package it shows the join-rent
					// dialog (useRentApi) or the unrent dialog. Example: user package "" and
					// useRentApi true call showJoinRentDlg with isSevenDayRent and return false;
					// with a package the copy still has to be downloaded.
					if (bookInfo.isBookOff()) {
						if (bookInfo.getUserPackageId() != null && !"".equals(bookInfo.getUserPackageId())) {
						} else {
							if (bCleanSession) {
								if (useRentApi)
									showJoinRentDlg(activity, bookInfo.getBookPackageId(), isSevenDayRent);
								else
									showUnRentDlg(activity, bookInfo, true);
							}
							return false;
						}

						if (!bookInfo.getIsDownloaded()) {
							if (bCleanSession)
								showBookTimeOffDlg(activity, bookInfo, blogicon ? 1 : 0);
							return false;
						}
					}
				}
			}
		}
		// add for extendInfo
		else {
			// With an extend record, a bought book that is off is judged by the extend record's
			// own time window and off flag.
			if (bookInfo.getOrderType() == 0) {
				// book bookPackageOff.
				if (bookInfo.isBookOff()) {
					// package timeOff
					if (!bookInfo.getExtendInfo().isBookTimeOn()) {
						if (bookInfo.getIsDownloaded()) {
							if (bookInfo.getExtendInfo().isBookOff()) {
								if (bCleanSession)
									showBookTimeOffDlg(activity, bookInfo, blogicon ? 1 : 0);
								return false;
							}
						} else {
							if (!fromDLHistory) {
								if (bCleanSession)
									showBookTimeOffDlg(activity, bookInfo, blogicon ? 1 : 0);
								return false;
							}
						}
					} else {
						if (bookInfo.getExtendInfo().isBookOff()) {
							if (bCleanSession) {
								// This two-argument showJoinRentDlg always asks for rent dialog
								// type 0, unlike the rented branches, which pass isSevenDayRent.
								if (useRentApi)
									showJoinRentDlg(activity, bookInfo.getExtendInfo().bookPackageId);
								else
									showUnRentDlg(activity, bookInfo, true);
							}
							return false;
						}
					}
				}
			} else if (1 == bookInfo.getOrderType()) {
				// Rented and timed off: blocks only when the extend record is also timed off or
				// off. Then a downloaded off copy without a user package, or an undownloaded copy
				// outside the download history, is refused.
				if (!bookInfo.isBookTimeOn()) {
					if (!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()) {
						if (bookInfo.getExtendInfo().isBookOff()) {
							if (bookInfo.getIsDownloaded()) {
								if (bookInfo.isBookOff()) {
									if (!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()) {
										if (bookInfo.getUserPackageId() != null && !"".equals(bookInfo.getUserPackageId()))// 有訂閱包，可以進入閱讀
										{

										} else {
											if (bCleanSession)
												showBookTimeOffDlg(activity, bookInfo, blogicon ? 1 : 0);
											return false;

										}
									}
								}

							} else {
								if (!fromDLHistory) {
									if (bCleanSession)
										showBookTimeOffDlg(activity, bookInfo, blogicon ? 1 : 0);
									return false;
								}
							}
						}
					}
				}

				else {
					// Rented, in its window, but off: the same user-package and downloaded rules
					// as the no-extend case apply, but only when the extend record cannot stand
					// in.
					if (bookInfo.isBookOff()) {
						if (!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()) {
							if (bookInfo.getUserPackageId() != null && !"".equals(bookInfo.getUserPackageId())) {

							} else {
								if (bCleanSession) {
									if (useRentApi)
										showJoinRentDlg(activity, bookInfo.getExtendInfo().bookPackageId, isSevenDayRent);
									else
										showUnRentDlg(activity, bookInfo, true);
								}
								return false;
							}

							if (!bookInfo.getIsDownloaded()) {
								if (bCleanSession)
									showBookTimeOffDlg(activity, bookInfo, blogicon ? 1 : 0);
								return false;
							}

						}

					}
				}
			}
		}
		// Every path not blocked above counts as allowed, including order types other than 0 and
		// 1.
		return true;
	}

	/**
	 * Always shows the prompt when the book is blocked.
	 */
	public boolean isBookStatusOnByBuy(Activity activity, BookInfo bookInfo, boolean isNeedBuy, OpenBookParams openParams) {
		return isBookStatusOnByBuy(activity, bookInfo, isNeedBuy, true, openParams);
	}

	/**
	 * book状态
	 * @param hasMsg true:表示需要弹出对话框
	 */
	public boolean isBookStatusOnByBuy(Activity activity, BookInfo bookInfo, boolean onlineBook,
			boolean hasMsg, OpenBookParams openBookParams) {
		// Purchase-side check, mirroring isBookStatusOnByRent with different prompts: onlineBook
		// sends a bought book that is off to the store purchase prompt instead of the unbuy
		// dialog. A bookmark id in openBookParams swaps the time-off dialog for one that offers to
		// delete that bookmark.
		if(bookInfo.getExtendInfo() == null){
			//订购方式 0：按本购买 1：按包月阅读
			if(bookInfo.getOrderType() == 0){
				if(bookInfo.isBookOff()){
					if(hasMsg){
						if(onlineBook){
							showGoToBookstoreBuyBook(activity, bookInfo.getBook_id());
						}else{
							showUnBuyDlg(activity, bookInfo);
						}
					}
					return false;
				}
			}else if(1 == bookInfo.getOrderType()){
				if(bookInfo.isBookTimeOn()){
					if(bookInfo.isBookOff()){
						if(bookInfo.getUserPackageId() == null || "".equals(bookInfo.getUserPackageId())){
							if(hasMsg){
								// Picks the prompt from the last shelf the user viewed: position 2
								// with sort type "0" gives the unrent dialog, any other shelf the
								// join-rent dialog. The stored sort id must not be null.
								int tempBookShelfPosition = UserPreferencesManager.getInstance().getUserLastShelfPosition();
								String userBookSortId  = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
								//弹出框提示是否退租
								if(tempBookShelfPosition == 2 && userBookSortId.equalsIgnoreCase("0")){
									showUnRentDlg(activity, bookInfo, false);
								}else{
									showJoinRentDlg(activity, bookInfo.getBookPackageId());
								}
							}
						  return false;
						}else{
							if(!bookInfo.getIsDownloaded()){
								if(hasMsg){
									if(openBookParams != null && openBookParams.bookMark_id != null){
										showBookTimeOffIsDelNoteDlg(activity, openBookParams);
									}else{
										showBookTimeOffDlg(activity, bookInfo,0);
									}
								}
								return false;
							}
						}
					}
				}else{
					// Timed-off rental: no local copy blocks first; a local copy still blocks when
					// it is off and has no user package.
					if(!bookInfo.getIsDownloaded()){
						if(hasMsg){
							if(openBookParams != null && openBookParams.bookMark_id != null){
								showBookTimeOffIsDelNoteDlg(activity, openBookParams);
							}else{
								showBookTimeOffDlg(activity, bookInfo,0);
							}
						}
						return false;
					}
					if(bookInfo.isBookOff() && (bookInfo.getUserPackageId() == null || "".equals(bookInfo.getUserPackageId()))){
						if(hasMsg){
							if(openBookParams != null && openBookParams.bookMark_id != null){
								showBookTimeOffIsDelNoteDlg(activity, openBookParams);
							}else{
								showBookTimeOffDlg(activity, bookInfo,0);
							}
						}
						return false;
					}
				}
			}
		}else{
			// With an extend record, a bought book that is off still passes while the extend
			// record is time-on and not off.
			if(bookInfo.getOrderType() == 0){
				if(bookInfo.isBookOff()){
					if(!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()){
						if(hasMsg){
							showUnBuyDlg(activity, bookInfo);
						}
						return false;
					}
				}
			}else if(1 == bookInfo.getOrderType() ){
				// Rented and in its window: when both its own and the extend package are unusable,
				// only a user package plus a local copy lets it through.
				if(bookInfo.isBookTimeOn()){
					if(bookInfo.isBookOff()){
						if(!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()){
							if(bookInfo.getUserPackageId() == null || "".equals(bookInfo.getUserPackageId())){
								if(hasMsg){
									showJoinRentDlg(activity, bookInfo.getBookPackageId());//弹出框提示是否加入包月
								}
							  return false;
							}else{
								if(!bookInfo.getIsDownloaded()){
									if(hasMsg){
										if(openBookParams != null && openBookParams.bookMark_id != null){
											showBookTimeOffIsDelNoteDlg(activity, openBookParams);
										}else{
											showBookTimeOffDlg(activity, bookInfo,0);
										}
									}
									return false;
								}
							}
						}
					}
				}else{
					// Rented and timed off with the extend record also unusable: a local copy is
					// needed, and that copy still needs a user package when the book is off.
					if(!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()){
						if(!bookInfo.getIsDownloaded()){
							if(hasMsg){
								if(openBookParams != null && openBookParams.bookMark_id != null){
									showBookTimeOffIsDelNoteDlg(activity, openBookParams);
								}else{
									showBookTimeOffDlg(activity, bookInfo,0);
								}
							}
							return false;
						}
						if(bookInfo.isBookOff()
								&& (!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff())
								&& (bookInfo.getUserPackageId() == null || "".equals(bookInfo.getUserPackageId()))){
							if(hasMsg){
								if(openBookParams != null && openBookParams.bookMark_id != null){
									showBookTimeOffIsDelNoteDlg(activity, openBookParams);
								}else{
									showBookTimeOffDlg(activity, bookInfo,0);
								}
							}
							return false;
						}
					}
				}	
			}
		}
		// Order types other than 0 and 1 are never blocked here.
		return true;
	}
	
	/**
	 * 菜单类型转章节阅读日志需要的书类型
	 */
	public String convertMenuShelfType(BookSelfType type){
		// The result is the key passed to BookShelfLogic.getShelfPrefPackage in openBook. Only ten
		// shelf types have ids; every other type, EDM, Search and Reader among them, returns the
		// empty string.
		String temp="";
		switch(type){
			case Recommend_Book:
				temp="-8";
				break;
			case Recommend_Article:
				temp="-2";
				break;
			case Cloud:
				temp="-7";
				break;
			case Subscrption://订阅
				temp="-3";
				break;
			case Local_Read_Time://最近本地阅读
				temp="-5";
				break;
			case Local:
				temp="-6";
				break;
			case Custom_Category:
				temp="-11";
				break;
			case Web_Article:
				temp="-13";
				break;
			case Collect_Article:
				temp="-12";
				break;
			case Import_Book:
				temp="-14";
				break;
		}
		return temp;
	}
	
	/**
	 * 转换成日志需要的格式.
	 */
	public int convertLogShelfType(BookSelfType type){
		// Numeric code saved in open and download logs and sent to the readers as
		// EXTRAS_BOOK_SHELF_TYPE. The codes do not follow enum order: Collect_Article is 21 and
		// Re_Collect_Article 13. BookInfo_Catalog and NONE fall to the default 0.
		int temp=0;
		switch(type){
		case Recommend_Book:
			temp = 1;
			break;
		case Recommend_Article:
			temp = 2;
			break;
		case Cloud:
			temp = 3;
			break;
		case Subscrption://订阅
			temp = 4;
			break;
		case Local_Read_Time:
			temp = 5;
			break;
		case Local:
			temp = 6;
			break;
		case Custom_Category://自定义分类
			temp = 7;
			break;
		case Personal_Knowledge://个人知识库
			temp = 8;
			break;
		case Push_Msg://消息推送
			temp = 9;
			break;
		case Personal_Lover://我的最爱
			temp = 10;
			break;
		case Search:
			temp = 11;
			break;
		case Web_Article:
			temp = 12;
			break;
		case Collect_Article:
			temp = 21;
			break;
		case EDM:
			temp = 14;
			break;
		case Import_Book:
			temp = 15;
			break;
		case Reader:
			temp = 16;
			break;
		case From_Facebook:
			temp = 17;
			break;
		case From_Reader_Extension_Article:
			temp = 18;
			break;
		case Buy:
			temp = 19;
			break;
		case Download_History:
			temp = 20;
			break;
		case Re_Collect_Article:
			temp = 13;
			break;
		case Recommend_Theme:
			temp = 22;
			break;
		case Book_Chapter:
			temp = 23;
			break;
		default:
			temp = 0;
			break;
		}
		return temp;
	}
	

	/**
	 * Reverse of convertLogShelfType for codes 1 to 18 and 21 to 23; 0, 19, 20 and any unknown
	 * code return null, so callers must handle a null shelf type.
	 */
	public BookSelfType convertLogIdToShelfType(int logId) {
		switch (logId) {
		case 1:
			return BookSelfType.Recommend_Book;
		case 2:
			return BookSelfType.Recommend_Article;
		case 3:
			return BookSelfType.Cloud;
		case 4:
			return BookSelfType.Subscrption;
		case 5:
			return BookSelfType.Local_Read_Time;
		case 6:
			return BookSelfType.Local;
		case 7:
			return BookSelfType.Custom_Category;
		case 8:
			return BookSelfType.Personal_Knowledge;
		case 9:
			return BookSelfType.Push_Msg;
		case 10:
			return BookSelfType.Personal_Lover;
		case 11:
			return BookSelfType.Search;
		case 12:
			return BookSelfType.Web_Article;
		case 13:
			return BookSelfType.Re_Collect_Article;
		case 14:
			return BookSelfType.EDM;
		case 15:
			return BookSelfType.Import_Book;
		case 16:
			return BookSelfType.Reader;
		case 17:
			return BookSelfType.From_Facebook;
		case 18:
			return BookSelfType.From_Reader_Extension_Article;
		case 21:
			return BookSelfType.Collect_Article;
		case 22:
			return BookSelfType.Recommend_Theme;
		case 23:
			return BookSelfType.Book_Chapter;
		default:
			return null;
		}
	}
	/**
	 * Builds a BookInfo for one user and book from two queries, the book rows and then the
	 * download row. Columns are read only when present, and most only when not SQL NULL, so
	 * missing data leaves BookInfo defaults. Returns null when the book query gives no cursor or
	 * no row; the elapsed time goes to SystemManager.dbgLog.
	 */
	public BookInfo getBookInfo(String userId, String bookId) {
		long start = System.currentTimeMillis();
		Cursor cursor = BookDBManager.getInst().getBookInfo(userId, bookId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				BookInfo info = new BookInfo();

				info.setUserId(userId);
				info.setBook_id(bookId);
				int columnIndex = cursor.getColumnIndex("orderId");
				if (columnIndex > -1)
					info.setOrderId(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("orderTime");
				if (columnIndex > -1)
					info.setOrderTime(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("orderType");
				if (columnIndex > -1)
					info.setOrderType(cursor.getInt(columnIndex));
				columnIndex = cursor.getColumnIndex("user_packageId");
				if (columnIndex > -1)
					info.setUserPackageId(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("book_packageId");
				if (columnIndex > -1)
					info.setBookPackageId(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("showPublishTime");
				// A stored text "null" is skipped as well as SQL NULL.
				if (columnIndex > -1 && !cursor.isNull(columnIndex) && !"null".equals(cursor.getString(columnIndex)))
					info.setShowPublishTime(cursor.getInt(columnIndex) > 0);
				columnIndex = cursor.getColumnIndex("multiMedia");
				if (columnIndex > -1)
					info.setMultiMedia(cursor.getInt(columnIndex) == 1);
				columnIndex = cursor.getColumnIndex("categoryId");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBook_categoryId(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("available");
				if (columnIndex > -1)
					info.setAvailable(cursor.getInt(columnIndex) == 1);
				columnIndex = cursor.getColumnIndex("publishTime");
				if (columnIndex > -1)
					info.setBook_publistTime(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("unAvailableTime");
				if (columnIndex > -1)
					info.setBook_endTime(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("bookName");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBook_name(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("ISBNId");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBook_ISBN(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("ISBNName");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBook_ISBNName(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("bookAuthor");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBook_author(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("bookCP");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBook_cp(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("bookCoverGiantURL");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBook_cover_giant(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("bookCoverHugeURL");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBook_cover_huge(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("bookCoverLargeURL");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBook_cover_large(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("bookCoverURL");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBook_cover(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("description");
				if (columnIndex > -1 && !cursor.isNull(columnIndex) && !"null".equals(cursor.getString(columnIndex)))
					info.setDescription(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("has_ar_images");
				if (columnIndex > -1 && !cursor.isNull(columnIndex) && !"null".equals(cursor.getString(columnIndex)) && !"".equals(cursor.getString(columnIndex)))
					info.setHas_ar_images(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("fileSize");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setFileSize(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("ttsflag");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setTtsflag(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("serverCacheId");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setServerCacheId(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("summary_flag");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setSummary_flag(cursor.getInt(columnIndex));
				columnIndex = cursor.getColumnIndex("tts_audio_flag");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setTts_audio_flag(cursor.getInt(columnIndex) == 1);
				columnIndex = cursor.getColumnIndex("isRecommend");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setIsRecommend(cursor.getInt(columnIndex) > 0);
				columnIndex = cursor.getColumnIndex("picURL");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setRecommend_pic(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("recommend_description");
				if (columnIndex > -1 && !cursor.isNull(columnIndex) && !"null".equals(cursor.getString(columnIndex)))
					info.setRecommend_desc(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("format");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setFormat(cursor.getInt(columnIndex));
				columnIndex = cursor.getColumnIndex("special_reader");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setSpecial_reader(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("bookIsTrial");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBookIsTrial(cursor.getInt(columnIndex) == 1);
				columnIndex = cursor.getColumnIndex("bookVersion");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setBookVersion(cursor.getString(columnIndex));
				// Bought books (order type 0) are always time-on; only rentals take the column
				// value, and other order types keep the BookInfo default.
				if (info.getOrderType() == 0) {
					info.setIsBookTimeOn(true);
				} else if (info.getOrderType() == 1) {
					columnIndex = cursor.getColumnIndex("isBookTimeOn");
					if (columnIndex > -1)
						info.setIsBookTimeOn(cursor.getInt(columnIndex) == 1);
				}
				columnIndex = cursor.getColumnIndex("CPPublishTime");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					info.setCp_publistTime(cursor.getString(columnIndex));

				// A second row for the same book becomes the extend record that
				// isBookStatusOnByRent and isBookStatusOnByBuy consult. Its missing fields default
				// to empty strings, order type -1 and both flags true.
				if (cursor.getCount() > 1) {
					if (cursor.moveToNext()) {
						String user_packageId = "";
						String book_packageId = "";
						String orderTime = "";
						int orderType = -1;
						String publishTime = "";
						String unAvailableTime = "";
						boolean isBookTimeOn = true;
						boolean isShowPublishTime = true;
						columnIndex = cursor.getColumnIndex("user_packageId");
						if (columnIndex > -1 && !cursor.isNull(columnIndex))
							user_packageId = cursor.getString(columnIndex);
						columnIndex = cursor.getColumnIndex("book_packageId");
						if (columnIndex > -1 && !cursor.isNull(columnIndex))
							book_packageId = cursor.getString(columnIndex);
						columnIndex = cursor.getColumnIndex("orderTime");
						if (columnIndex > -1 && !cursor.isNull(columnIndex))
							orderTime = cursor.getString(columnIndex);
						columnIndex = cursor.getColumnIndex("orderType");
						if (columnIndex > -1 && !cursor.isNull(columnIndex))
							orderType = cursor.getInt(columnIndex);
						columnIndex = cursor.getColumnIndex("publishTime");
						if (columnIndex > -1)
							publishTime = cursor.getString(columnIndex);
						columnIndex = cursor.getColumnIndex("unAvailableTime");
						if (columnIndex > -1)
							unAvailableTime = cursor.getString(columnIndex);
						columnIndex = cursor.getColumnIndex("isBookTimeOn");
						if (columnIndex > -1)
							isBookTimeOn = cursor.getInt(columnIndex) == 1;
						columnIndex = cursor.getColumnIndex("showPublishTime");
						if (columnIndex > -1 && !cursor.isNull(columnIndex) && !"null".equals(cursor.getString(columnIndex)))
							isShowPublishTime = cursor.getInt(columnIndex) > 0;

						info.setExtendInfo(user_packageId, book_packageId, orderTime, orderType, publishTime, unAvailableTime, isBookTimeOn, isShowPublishTime);
					}
				}

				// A third row is appended with addExtendInfo; rows after the third are ignored.
				if (cursor.getCount() > 2) {
					if (cursor.moveToNext()) {
						String user_packageId = "";
						String book_packageId = "";
						String orderTime = "";
						int orderType = -1;
						String publishTime = "";
						String unAvailableTime = "";
						boolean isBookTimeOn = true;
						boolean isShowPublishTime = true;
						columnIndex = cursor.getColumnIndex("user_packageId");
						if (columnIndex > -1 && !cursor.isNull(columnIndex))
							user_packageId = cursor.getString(columnIndex);
						columnIndex = cursor.getColumnIndex("book_packageId");
						if (columnIndex > -1 && !cursor.isNull(columnIndex))
							book_packageId = cursor.getString(columnIndex);
						columnIndex = cursor.getColumnIndex("orderTime");
						if (columnIndex > -1 && !cursor.isNull(columnIndex))
							orderTime = cursor.getString(columnIndex);
						columnIndex = cursor.getColumnIndex("orderType");
						if (columnIndex > -1 && !cursor.isNull(columnIndex))
							orderType = cursor.getInt(columnIndex);
						columnIndex = cursor.getColumnIndex("publishTime");
						if (columnIndex > -1)
							publishTime = cursor.getString(columnIndex);
						columnIndex = cursor.getColumnIndex("unAvailableTime");
						if (columnIndex > -1)
							unAvailableTime = cursor.getString(columnIndex);
						columnIndex = cursor.getColumnIndex("isBookTimeOn");
						if (columnIndex > -1)
							isBookTimeOn = cursor.getInt(columnIndex) == 1;
						columnIndex = cursor.getColumnIndex("showPublishTime");
						if (columnIndex > -1 && !cursor.isNull(columnIndex) && !"null".equals(cursor.getString(columnIndex)))
							isShowPublishTime = cursor.getInt(columnIndex) > 0;

						info.addExtendInfo(user_packageId, book_packageId, orderTime, orderType, publishTime, unAvailableTime, isBookTimeOn, isShowPublishTime);
					}
				}
				// The book cursor is closed before the download query opens a second one.
				cursor.close();

				// Download-state fields: with no download row the info keeps default download
				// values, and an error partway leaves the fields read so far; errors are only
				// printed.
				Cursor bdCursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
				if (bdCursor != null) {
					if (bdCursor.moveToFirst()) {
						try {
							columnIndex = bdCursor.getColumnIndex("isDownloaded");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setIsDownloaded(bdCursor.getInt(columnIndex) == 1);
							columnIndex = bdCursor.getColumnIndex("downloadState");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setDownloadState(bdCursor.getInt(columnIndex));
							columnIndex = bdCursor.getColumnIndex("downloadProgress");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setDownloadProgress(bdCursor.getInt(columnIndex));
							columnIndex = bdCursor.getColumnIndex("downloadTime");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setDownloadTime(bdCursor.getString(columnIndex));
							columnIndex = bdCursor.getColumnIndex("downloadType");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setDownloadType(bdCursor.getInt(columnIndex));
							columnIndex = bdCursor.getColumnIndex("bookIsTrial");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setBookDownloadedIsTrial(bdCursor.getInt(columnIndex) == 1);
							columnIndex = bdCursor.getColumnIndex("isBookReady");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setBookReady(bdCursor.getInt(columnIndex) == 1);
							// The download row's chapter becomes the rate chapter, which openBook
							// jumps to when it opens a lapsed rental as a trial preview.
							columnIndex = bdCursor.getColumnIndex("chapter");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setRateChapter(bdCursor.getString(columnIndex));
							columnIndex = bdCursor.getColumnIndex("rate");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setRate(bdCursor.getFloat(columnIndex));
							columnIndex = bdCursor.getColumnIndex("customCategoryId");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setCustomCategoryId(bdCursor.getString(columnIndex));
							columnIndex = bdCursor.getColumnIndex("isWarning");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setIsWarning(bdCursor.getInt(columnIndex) == 1);
							columnIndex = bdCursor.getColumnIndex("orientation");
							if (columnIndex > -1 && !bdCursor.isNull(columnIndex))
								info.setOrientation(bdCursor.getString(columnIndex));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					bdCursor.close();
				}
				SystemManager.dbgLog("", "get info time = " + (System.currentTimeMillis() - start));
				return info;
			}
			cursor.close();
			return null;
		}
		SystemManager.dbgLog("", "get info time = " + (System.currentTimeMillis() - start));
		return null;
	}

	/**
	 * Lighter lookup that reads only the download row and skips the NULL checks getBookInfo makes;
	 * returns null when there is no row.
	 */
	public BookInfo getBookDownloaded(String userId, String bookId) {
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				BookInfo info = new BookInfo();
				info.setUserId(userId);
				info.setBook_id(bookId);
				try {
					int columnIndex = cursor.getColumnIndex("isDownloaded");
					if (columnIndex > -1)
						info.setIsDownloaded(cursor.getInt(columnIndex) == 1);
					columnIndex = cursor.getColumnIndex("format");
					if (columnIndex > -1)
						info.setFormat(cursor.getInt(columnIndex));
					columnIndex = cursor.getColumnIndex("downloadState");
					if (columnIndex > -1)
						info.setDownloadState(cursor.getInt(columnIndex));
					columnIndex = cursor.getColumnIndex("downloadProgress");
					if (columnIndex > -1)
						info.setDownloadProgress(cursor.getInt(columnIndex));
					columnIndex = cursor.getColumnIndex("downloadTime");
					if (columnIndex > -1)
						info.setDownloadTime(cursor.getString(columnIndex));
					columnIndex = cursor.getColumnIndex("downloadType");
					if (columnIndex > -1)
						info.setDownloadType(cursor.getInt(columnIndex));
					columnIndex = cursor.getColumnIndex("bookIsTrial");
					if (columnIndex > -1)
						info.setBookDownloadedIsTrial(cursor.getInt(columnIndex) == 1);
					columnIndex = cursor.getColumnIndex("isBookReady");
					if (columnIndex > -1)
						info.setBookReady(cursor.getInt(columnIndex) == 1);
					columnIndex = cursor.getColumnIndex("chapter");
					if (columnIndex > -1)
						info.setRateChapter(cursor.getString(columnIndex));
					columnIndex = cursor.getColumnIndex("rate");
					if (columnIndex > -1)
						info.setRate(cursor.getFloat(columnIndex));
					columnIndex = cursor.getColumnIndex("customCategoryId");
					if (columnIndex > -1)
						info.setCustomCategoryId(cursor.getString(columnIndex));
				} catch (Exception e) {
					e.printStackTrace();
				}
				cursor.close();
				return info;
			}
			cursor.close();
		}
		return null;
	}

	/**
	 * Display label for a format: TPDF and PPDF both show "PDF", the three EPUB kinds "ePub", and
	 * unknown formats give an empty string.
	 */
	public String getBookFormatStr(int format) {
		if (format == BookDBManager.BOOK_FORMAT_TPDF || format == BookDBManager.BOOK_FORMAT_PPDF) {
			return "PDF";
		} else if (format == BookDBManager.BOOK_FORMAT_EPUB || format == BookDBManager.BOOK_FORMAT_EPUB_FIX || format == BookDBManager.BOOK_FORMAT_EPUB_REFLOW) {
			return "ePub";
		} else if (format == BookDBManager.BOOK_FORMAT_CMC) {
			return "CMC";
		} else if (format == BookDBManager.BOOK_FORMAT_FAKEPDF) {
			return "*PDF";
		} else {
			return "";
		}
	}

	/**
	 * Formats 1, 2 and 3 never stream. For other formats the answer depends on the current user's
	 * downloadType.
	 */
	// True when the catalog query finds at least one chapter for the book.
	public boolean haveBookCategories(String userId, String bookId, int format) {
		// Same catalog query as syncGetMonitorBookInfoCatalogByMaskCursorLoader in ascending
		// order; only the row count matters, and the cursor is closed before returning.
		Cursor cursor = syncGetMonitorBookInfoCatalogByMaskCursorLoader(userId, bookId, true);
		if (cursor == null) return false;
		boolean have = cursor.getCount() > 0;
		cursor.close();
		return have;
	}

	public boolean haveStreamingFunction(String bookId, int format) {
		// TPDF, CMC and FAKEPDF never stream. Other formats read the current user's downloadType:
		// 0 and -1 allow streaming, and so does any value with bit 2 set. Example: 3 & 2 is 2, so
		// type 3 streams; 1 & 2 is 0, so type 1 does not.
		if (format == BookDBManager.BOOK_FORMAT_TPDF || format == BookDBManager.BOOK_FORMAT_CMC || format == BookDBManager.BOOK_FORMAT_FAKEPDF) {
			return false;
		} else {
			String userId = SystemManager.getInstance().getCurrentUser();
			int downloadType = BookDBManager.getInst().getBookDownloadType(userId, bookId);
			if (downloadType == 0 || downloadType == -1) {
				return true;
			} else if ((downloadType & 2) == 2) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean isDownloadAll(String userId, String book_id) {
		int downloadType = BookDBManager.getInst().getBookDownloadType(userId, book_id);
		// Only the exact value 1 counts; a combined value such as 3 does not.
		if (downloadType == 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean haveDownloadAllFunction(String bookId, int format) {
		// Counterpart of haveStreamingFunction: the non-streaming formats can always download
		// whole, 0 and -1 allow both, a set bit 2 means streaming only, and any other value allows
		// a full download. Example: type 2 returns false, type 1 true.
		if (format == BookDBManager.BOOK_FORMAT_TPDF || format == BookDBManager.BOOK_FORMAT_CMC || format == BookDBManager.BOOK_FORMAT_FAKEPDF) {
			return true;
		} else {
			String userId = SystemManager.getInstance().getCurrentUser();
			int downloadType = BookDBManager.getInst().getBookDownloadType(userId, bookId);
			if (downloadType == 0 || downloadType == -1) {
				return true;
			} else if ((downloadType & 2) == 2) {
				return false;
			} else {
				return true;
			}
		}
	}

    /**
     * Parses a highlight string of ";;"-separated fields in groups of four: start offset, end
     * offset, text and colour. Only the last complete group is used, and parts past the last full
     * group are ignored. Example: "10;;20;;ab;;#f00;;5;;9;;cd;;#000" splits into 8 parts, tempSize
     * 2 becomes index 1, giving offsets 5 and 9, text "cd", colour "#000".
     */
    public BookDrawLine parseHightLightContent(String bookId, String content) {
        BookDrawLine line = new BookDrawLine(
                SystemManager.getInstance().getCurrentUser(),
                bookId);
        // String.split drops trailing empty strings, so "1;;2;;;;" yields two parts and no group
        // at all.
        String[] spilted = content.split(";;");
        int tempSize = spilted.length / 4;
        Log.d("", " parseHightLightContent " + tempSize + ",spilted.length:" + spilted.length);
        // Fewer than four parts return a line with only user and book set.
        if(tempSize > 0){//has highlight info
            tempSize = tempSize - 1;
            if(spilted[tempSize*4+0] != null){
                try {
                    // A start that is not a number becomes 0. An end that is empty or "undifined"
                    // keeps the BookDrawLine default, and any other bad number becomes 0.
                    line.setStartOffset(Integer.parseInt(spilted[tempSize*4+0]));
                } catch (NumberFormatException e) {
                    line.setStartOffset(0);
                }
            }
            if(spilted[tempSize*4+1] != null && !spilted[tempSize*4+1].equals("") && !spilted[tempSize*4+1].equals("undifined")){
                try {
                    line.setEndOffset(Integer.parseInt(spilted[tempSize*4+1]));
                } catch (NumberFormatException e) {
                    line.setEndOffset(0);
                }
            }
            if(spilted[tempSize*4+2] != null && !spilted[tempSize*4+2].equals("")){
                line.setContent(spilted[tempSize*4+2]);
            }
            if(spilted[tempSize*4+3] != null && !spilted[tempSize*4+3].equals("")){
                line.setColor(spilted[tempSize*4+3]);
            }
        }else{
            return line;
        }

        return line;
    }

    /**
     * Same four-field format as parseHightLightContent, but every full group becomes a line. Four
     * parts or fewer return null rather than a list, so one group never counts as an overlap and
     * callers must check for null.
     */
    public List<BookDrawLine> parseOverLapContent(String bookId, String content) {
        List<BookDrawLine> lines = new ArrayList<BookDrawLine>();
        String[] spilted = content.split(";;");
        int tempSize = spilted.length / 4;

        if(spilted.length <= 4){
            return null;
        }

        // Example: 9 parts give tempSize 2, so parts 0 to 3 and 4 to 7 are read and the ninth part
        // is dropped.
        for(int i=0; i<=tempSize-1; i=i+1){

            BookDrawLine line = new BookDrawLine(
                    SystemManager.getInstance().getCurrentUser(),
                    bookId);

            if(spilted[i*4+0] != null){
                try {
                    line.setStartOffset(Integer.parseInt(spilted[i*4+0]));
                } catch (NumberFormatException e) {
                    line.setStartOffset(0);
                }
            }
            if(spilted[i*4+1] != null && !spilted[i*4+1].equals("") && !spilted[i*4+1].equals("undifined")){
                try {
                    line.setEndOffset(Integer.parseInt(spilted[i*4+1]));
                } catch (NumberFormatException e) {
                    line.setEndOffset(0);
                }
            }
            if(spilted[i*4+2] != null && !spilted[i*4+2].equals("")){
                line.setContent(spilted[i*4+2]);
            }
            if(spilted[i*4+3] != null && !spilted[i*4+3].equals("")){
                line.setColor(spilted[i*4+3]);
            }
            lines.add(line);

        }
        return lines;
    }

    /**
     * Returns the raw cursor, which the caller owns and must close; the same holds for the other
     * cursor getters below.
     */
    public Cursor getBookDrawLineByPage(String bookId, String page){
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPage(userId, bookId, page);

        return cursor;
    }


    public Cursor getBookDrawLineByChapter(String bookId, String chapter){
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByChapter(userId, bookId, chapter);

        return cursor;
    }

    public Cursor getBookDrawLine(String bookId){
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLine(userId, bookId);

        return cursor;
    }

    /*
        save highlight,underline,strikeout info
     */
    public int saveDrawLineByChapter(BookDrawLine drawLine) {
        int ret;

        // Seconds since the epoch as a string, like the other lastModifiedTime values this class
        // writes.
        drawLine.lastModifiedTime = String.valueOf(System.currentTimeMillis()/1000);

        Log.d("", "saveDrawLineByChapter id:" + drawLine._id);
        // An existing row (positive _id) gets only its note updated by id, so colour and offsets
        // on drawLine are not written; a new line is inserted whole.
        if (drawLine._id > 0)
            ret = BookDBManager.getInst().updateDrawLineNoteByIndex(drawLine.note, String.valueOf(drawLine._id));
        else
            ret = BookDBManager.getInst().insertBookDrawLine(drawLine);

        return ret;
    }

    public int saveDrawLineByObj(BookDrawLine drawLine, boolean isUpdate) {
        int ret;
        // Looks for a stored line with the same user, book, chapter and both offsets; a match has
        // its note and row id copied onto drawLine before the update-or-insert choice. The query
        // cursor must not be null.
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByObj(drawLine.getUserId(),
                drawLine.getBookId(), String.valueOf(drawLine.getChapter()),
                String.valueOf(drawLine.getStartOffset()),
                String.valueOf(drawLine.getEndOffset()));

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            drawLine.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            drawLine.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id)));
        }

        cursor.close();

        // Updates only when the caller asks and a row was found; otherwise a fresh row is inserted
        // with a new timestamp, even when a match existed.
        if (isUpdate && drawLine.get_id() > 0) {
            ret = BookDBManager.getInst().updateDrawLineNoteByObj(drawLine);
            Log.d("", "onInsertHighLight ,update ret:" + ret + ",getStartOffset:" + drawLine.getStartOffset());
        } else {
            drawLine.lastModifiedTime = String.valueOf(System.currentTimeMillis()/1000);
            ret = BookDBManager.getInst().insertBookDrawLine(drawLine);
            Log.d("", "onInsertHighLight ,save ret:" + ret + ",getStartOffset:" + drawLine.getStartOffset());
        }
        return ret;
    }

    public int deleteDrawLineByChapter(BookDrawLine drawLine) {
        int ret = 0;

        // The delete is keyed with the current user, whatever user the line carried before.
        drawLine.setUserId(SystemManager.getInstance().getCurrentUser());
        ret = BookDBManager.getInst().deleteBookDrawLine(drawLine);

        Log.d("", "deleteBookDrawLine ret: " + ret);
        return ret;
    }

    /*
        save note info
     */
    public int saveMemoByChapter(BookMemo memo) {
        int ret;
        // Same id-driven choice as saveDrawLineByChapter; the insert's long row id is cast to int.
        memo.lastModifiedTime = String.valueOf(System.currentTimeMillis()/1000);

        if (memo._id > 0)
            ret = BookDBManager.getInst().updateMemoNoteByIndex(memo.note, String.valueOf(memo._id));
        else
            ret = (int) BookDBManager.getInst().insertBookMemo(memo);

        Log.d("", "ret: " + ret + "," + memo._id);
        return ret;
    }

    public int savePaintByChapter(BookPaint paint, long index) {
        int ret;
        paint.lastModifiedTime = String.valueOf(System.currentTimeMillis()/1000);

        // Here the caller supplies the row index separately from the paint object.
        if (index > 0)
            ret = BookDBManager.getInst().updatePaintNoteByIndex(paint.note, String.valueOf(index));
        else
            ret = (int) BookDBManager.getInst().insertPaintPath(paint);

        return ret;
    }

    public Cursor getBookDrawByPage(String bookId, int bookPageNo) {

        String userId = SystemManager.getInstance().getCurrentUser();
        // Page numbers are stored as strings, so the int is converted before the query.
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPage(userId, bookId, String.valueOf(bookPageNo));

        return cursor;
    }

    public Cursor getBookDrawByPercent(String bookId, int chapter, double percent, double percentInChapter) {

        String userId = SystemManager.getInstance().getCurrentUser();
        // The book id comes before the user id for this query.
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPercent(bookId, userId,
                String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentInChapter));

        return cursor;
    }

    public boolean checkBookDrawLineExistByPercent(String bookId, int chapter, double percent, double percentInChapter) {
        boolean isExist = false;
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPercent(bookId, userId,
                String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentInChapter));

        // The cursor must be non-null here; it is closed before the result is returned.
        if (cursor.getCount() > 0)
            isExist = true;

        cursor.close();

        return isExist;
    }

    public List<BookDrawLine> getBookDrawLineByPercent(String bookId, int chapter, double percent, double percentInChapter) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPercent(bookId, userId,
                String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentInChapter));
        List<BookDrawLine> drawLines = new ArrayList<BookDrawLine>();

        // Each row becomes a BookDrawLine for the current user; getColumnIndexOrThrow throws if
        // any expected column is missing.
        if (cursor.moveToFirst()) {
            do{
                BookDrawLine line = new BookDrawLine(
                        SystemManager.getInstance().getCurrentUser(),
                        bookId);

                line.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id)));
                line.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
                line.setPercent(cursor.getDouble(cursor.getColumnIndexOrThrow("percent")));
                line.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
                line.setStartOffset(cursor.getInt(cursor.getColumnIndexOrThrow("startOffset")));
                line.setEndOffset(cursor.getInt(cursor.getColumnIndexOrThrow("endOffset")));
                line.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
                line.setColor(cursor.getString(cursor.getColumnIndexOrThrow("color")));
                drawLines.add(line);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return drawLines;
    }

    /**
     * Same mapping as the percent version, but over a whole chapter.
     */
    public List<BookDrawLine> getBookDrawLineByChapter(String bookId, int chapter) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByChapter(userId, bookId, String.valueOf(chapter));
        List<BookDrawLine> drawLines = new ArrayList<BookDrawLine>();

        if (cursor.moveToFirst()) {
            do{
                BookDrawLine line = new BookDrawLine(
                        SystemManager.getInstance().getCurrentUser(),
                        bookId);

                line.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id)));
                line.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
                line.setPercent(cursor.getDouble(cursor.getColumnIndexOrThrow("percent")));
                line.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
                line.setStartOffset(cursor.getInt(cursor.getColumnIndexOrThrow("startOffset")));
                line.setEndOffset(cursor.getInt(cursor.getColumnIndexOrThrow("endOffset")));
                line.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
                line.setColor(cursor.getString(cursor.getColumnIndexOrThrow("color")));
                drawLines.add(line);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return drawLines;
    }

    public boolean checkBookDrawLineExistByPage(String bookId, int bookPageNo) {
        boolean isExist = false;
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByPage(userId, bookId, String.valueOf(bookPageNo));

        if (cursor.getCount() > 0)
            isExist = true;

        Log.d("", "checkBookDrawLineExistByPage " + bookId + "," + bookPageNo + ",isExist " + isExist);
        cursor.close();

        return isExist;
    }

    public boolean checkBookMarkExistByPage(String bookId, int bookPageNo) {
        boolean isExist = false;
        String userId = SystemManager.getInstance().getCurrentUser();
        // Book id first, user id second for this query; a null cursor reads as no bookmark.
        Cursor cursor = BookDBManager.getInst().getBookMarkByPage(bookId,
                userId, String.valueOf(bookPageNo));

        if(cursor != null) {
            if (cursor.getCount() > 0)
                isExist = true;

            cursor.close();
        }
        return isExist;
    }

    public boolean checkBookMarkExistByPercent(String bookId, String chapter, double percent, double percentInChapter) {
        boolean isExist = false;
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookMarkByPercent(bookId,
                userId, chapter, String.valueOf(percent), String.valueOf(percentInChapter));

        if (cursor != null) {
            if (cursor.getCount() > 0)
                isExist = true;
            cursor.close();
        }

        return isExist;
    }

    public boolean checkBookMarkExistByChapterPercent(String bookId, String chapter, double percent, double percentInChapter) {
        boolean isExist = false;
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookMarkByChapterPercent(bookId,
                userId, chapter, String.valueOf(percent), String.valueOf(percentInChapter));
        if (cursor != null) {
            if (cursor.getCount() > 0)
                isExist = true;
            cursor.close();
        }

        return isExist;
    }
    public long insertBookMarkByChapterPage(String bookId, String chapter, int bookNumber, String pageName) {
        // Refuses a second bookmark on the same book page with -1; the check ignores the chapter.
        // Otherwise stores page, chapter, the page's index within its chapter, a seconds timestamp
        // and pageName as the file name, and returns the insert result.
        if (checkBookMarkExistByPage(bookId, bookNumber))
            return -1;

        String userId = SystemManager.getInstance().getCurrentUser();
        int pageInChapter = BookDBManager.getInst().getPageInChapterByBookId(bookId, bookNumber);
        BookMark bookMark = new BookMark(userId, bookId);

        bookMark.pageNo = bookNumber;
        bookMark.chapter = chapter;
        bookMark.pageInChapter = pageInChapter;
        bookMark.lastModifiedTime = System.currentTimeMillis()/1000 + "";
        bookMark.fileName = pageName;
        long ret = BookDBManager.getInst().insertBookMark(bookMark);

        return ret;
    }

    public long insertBookMark(String userId, String bookId, String chapter, int bookNumber, String pageName) {
        // The userId argument is not forwarded; the bookmark is always stored for the current
        // user.
        return insertBookMarkByChapterPage(bookId, chapter, bookNumber, pageName);
    }

    public long deleteCurrentUserBookmarkByPage(String bookId, String chapter,
                                                int bookNumber) {
        String userId = SystemManager.getInstance().getCurrentUser();
        long ret = 0;
        // Read before deleting so the syncId survives the delete; a SyncDeleteNote is queued only
        // when a row was really removed and the bookmark had a non-empty syncId.
        Bookmark tempBookmark = getCurrentUserBookmarkByChapterPageno(userId, bookId, chapter, String.valueOf(bookNumber));
        ret = BookDBManager.getInst().deleteBookMark(bookId, userId, chapter, String.valueOf(bookNumber));
        if(ret > 0){
            LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmark 3 syncId:" + tempBookmark.syncId);
            if(tempBookmark.syncId != null && !tempBookmark.syncId.equals("")){
                SyncDeleteNote delNote = new SyncDeleteNote(userId,SyncDeleteNote.notetype.bookMark.ordinal());
                delNote.setSyncId(tempBookmark.syncId);
                BookDBManager.getInst().insertSyncDeleteNote(delNote);
            }
        }

        return ret;
    }

    public boolean deleteBookMarkFileByPage(String bookId, String chapter,
                                                int bookNumber) {
        Bookmark bookMark = getCurrentUserBookmarkByChapterPageno(SystemManager.getInstance().getCurrentUser(),
                                                                  bookId,
                                                                  chapter,
                                                                  String.valueOf(bookNumber));

        if (bookMark == null || bookMark.fileName == null || bookMark.fileName.isEmpty())
            return false;

        // File names are relative to the personal bookmark directory; true only when the file
        // existed and File.delete succeeded.
        String filePath = BookManager.getInstance().getPersonalBookMarkDir() + bookMark.fileName;

        LogUtil.d("BookLogic", "delete BookMark filePath: " + filePath);
        File f = new File(filePath);
        if (f.exists()) {
            return f.delete();
        } else
            return false;
    }

    public boolean deleteBookMarkFileByPercent(String bookId, int chapter, double percent, double percentInChapter) {
        Cursor cursor;
        String fileName = null;
        String userId = SystemManager.getInstance().getCurrentUser();
        // Finds the bookmark in the chapter-percent range and takes the first row's file name; no
        // row or an empty name returns false.
        cursor = BookDBManager.getInst().getBookMarkByChapterPercent(bookId,
                userId, String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentInChapter));

        if (cursor != null) {
            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                }
            }
            cursor.close();
        }

        if (fileName == null || fileName.equals(""))
            return false;

        String filePath = BookManager.getInstance().getPersonalBookMarkDir() + fileName;
        LogUtil.d("BookLogic", "delete BookMark filePath: " + filePath);

        try {
            File f = new File(filePath);
            if (f.exists()) {
                return f.delete();
            }
        } catch (Exception e) {
        }

        return false;
    }

    public long deleteCurrentUserBookmarkById(String id) {
        String userId = SystemManager.getInstance().getCurrentUser();
        long ret = 0;
        // Same read-then-delete order as deleteCurrentUserBookmarkByPage, keyed by row id.
        Bookmark tempBookmark = getCurrentUserBookmarkById(userId, id);
        ret = BookDBManager.getInst().deleteBookMarkById(id, userId);
        if(ret > 0){
            LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmark 3 syncId:" + tempBookmark.syncId);
            if(tempBookmark.syncId != null && !tempBookmark.syncId.equals("")){
                SyncDeleteNote delNote = new SyncDeleteNote(userId,SyncDeleteNote.notetype.bookMark.ordinal());
                delNote.setSyncId(tempBookmark.syncId);
                BookDBManager.getInst().insertSyncDeleteNote(delNote);
            }
        }
        return ret;
    }

    public long insertBookMarkByPercent(String bookId, String chapter, double chapterPercent,
                                        double percent, double percent1, String pageName) {
        // The duplicate check passes percent and percent1 as the query's two percent values, while
        // the stored row takes chapterPercent as its percent within chapter. An existing match
        // returns -1.
        if (checkBookMarkExistByPercent(bookId, chapter, percent, percent1))
            return -1;

        String userId = SystemManager.getInstance().getCurrentUser();
        BookMark bookMark = new BookMark(userId, bookId);

        bookMark.chapter = chapter;
        bookMark.percent = percent;
        bookMark.percentInChapter = chapterPercent;
        bookMark.lastModifiedTime = System.currentTimeMillis()/1000 + "";
        bookMark.fileName = pageName;
        long ret = BookDBManager.getInst().insertBookMark(bookMark);

        return ret;
    }

    public long deleteCurrentUserBookmarkByPercent(String bookId, int chapter,
                                                    double percent, double percentInChapter ) {
        String userId = SystemManager.getInstance().getCurrentUser();
        long ret = 0;
        // Collects every bookmark in the chapter between the two percents first, because their
        // syncIds are needed after the rows are gone; if the range delete removed anything, one
        // SyncDeleteNote is queued per non-empty syncId.
        ArrayList<Bookmark> tempBookmarks = getCurrentUserBookmarkByChapterPercent(userId, bookId,
                String.valueOf(chapter), percent, percentInChapter);

        ret = BookDBManager.getInst().deleteBookMarkByPercentRange(bookId, userId, String.valueOf(chapter),
                String.valueOf(percent), String.valueOf(percentInChapter));
        if(ret > 0){
            for(Bookmark bm:tempBookmarks){
                if(bm.syncId != null && !bm.syncId.equals("")){
                    SyncDeleteNote delNote = new SyncDeleteNote(userId,SyncDeleteNote.notetype.bookMark.ordinal());
                    delNote.setSyncId(bm.syncId);
                    BookDBManager.getInst().insertSyncDeleteNote(delNote);
                }
            }
        }
        return ret;
    }

    public long insertBookMarkByPercentInChapter(String bookId, String chapter, double percent,
                                        double percentInChapter, double percent1, String pageName) {
        // Like insertBookMarkByPercent, but the duplicate check uses the chapter-percent query
        // with percentInChapter and percent1.
        if (checkBookMarkExistByChapterPercent(bookId, chapter, percentInChapter, percent1))
            return -1;

        String userId = SystemManager.getInstance().getCurrentUser();
        BookMark bookMark = new BookMark(userId, bookId);

        bookMark.chapter = chapter;
        bookMark.percent = percent;
        bookMark.percentInChapter = percentInChapter;
        bookMark.lastModifiedTime = System.currentTimeMillis()/1000 + "";
        bookMark.fileName = pageName;
        long ret = BookDBManager.getInst().insertBookMark(bookMark);

        return ret;
    }

    public long deleteCurrentUserBookmarkByPercentInChapter(String bookId, int chapter,
                                                   double percentInChapter, double percent ) {
        String userId = SystemManager.getInstance().getCurrentUser();
        long ret = 0;
        // Same read-then-delete flow as deleteCurrentUserBookmarkByPercent, with the range delete
        // made on the within-chapter percent.
        ArrayList<Bookmark> tempBookmarks = getCurrentUserBookmarkByChapterPercent(userId, bookId,
                String.valueOf(chapter), percentInChapter, percent);

        ret = BookDBManager.getInst().deleteBookMarkByPercentInChapterRange(bookId, userId, String.valueOf(chapter),
                String.valueOf(percentInChapter), String.valueOf(percent));
        if(ret > 0){
            for(Bookmark bm:tempBookmarks){
                if(bm.syncId != null && !bm.syncId.equals("")){
                    SyncDeleteNote delNote = new SyncDeleteNote(userId,SyncDeleteNote.notetype.bookMark.ordinal());
                    delNote.setSyncId(bm.syncId);
                    BookDBManager.getInst().insertSyncDeleteNote(delNote);
                }
            }
        }
        return ret;
    }

    /**
     * Receives the long ticket returned when a notify request is queued through SyncDataLogic.
     */
    public static interface BookNotifyTicketListener {
        public void onReceivedTicket(long requestTicket);
    }

    /**
     * Told once per book by moveBookById whether its files were moved or deleted; the callbacks
     * run on the moveBookList worker thread.
     */
    public interface DeleteBookListener
    {
        void deleteFail(String bookID);

        void deleteSuccess(String bookID);
    }

    /**
     * True when the current user has an order row for the book under unique id "0"; the cursor
     * must not be null.
     */
    public boolean checkBooOrder(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor orderData = BookDBManager.getInst().getOrderBookByUniqueId(userId, "0", bookId);
        boolean needOrder;

        if (orderData.getCount() > 0) {
            needOrder = true;
        } else {
            needOrder = false;
        }

        orderData.close();
        return needOrder;
    }

    /**
     * Same check with a caller-chosen unique id, here a file name.
     */
    public boolean checkBooOrder(String filename, String bookid) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor orderData = BookDBManager.getInst().getOrderBookByUniqueId(userId, filename, bookid);
        boolean needOrder;

        if (orderData.getCount() > 0) {
            needOrder = true;
        } else {
            needOrder = false;
        }

        orderData.close();
        return needOrder;
    }

    public Cursor getBookSettingCursor() {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookSetting(userId);
    }

    /**
     * Starts from defaults (font size 16 on pads and 15 on phones, level 10, line height 1.5 and
     * so on), replaces them with the stored row if there is one, then repairs out-of-range font
     * levels. Any repair is written back, so a bad stored value is fixed once.
     */
    public BookSetting getBookSetting() {
        boolean changed = false;

        String userId = SystemManager.getInstance().getCurrentUser();
        BookSetting bookSetting = new BookSetting(userId);
        bookSetting.setLinkColor("#0000FF");

        if (SystemManager.getInstance().isPad()) {
            bookSetting.setFontSize("16");
        } else {
            bookSetting.setFontSize("15");
        }

        bookSetting.setBackgroundColor("#F4F4F4");
        bookSetting.setFontColor("#000000");
        bookSetting.keeppdfscale = false;
        bookSetting.setVertical(false);
        bookSetting.setBLVertical(true);
        bookSetting.setFontLevel(10);
        bookSetting.setBlFontLevel(6);
        bookSetting.setMargin(0);
        bookSetting.setLineHeight(1.5f);
        bookSetting.setBlLineHeight(1.5f);
        bookSetting.setFont(0);
        bookSetting.setBlFont(0);

        Cursor cursor = this.getBookSettingCursor();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bookSetting.setBackgroundColor(cursor.getString(cursor
                        .getColumnIndexOrThrow("backgroundColor")));
                bookSetting.setFontColor(cursor.getString(cursor
                        .getColumnIndexOrThrow("fontColor")));
                bookSetting.setFontSize(cursor.getString(cursor
                        .getColumnIndexOrThrow("fontSize")));
                // keeppdfscale is read as a number; any value above 0 means keep the scale.
                if (cursor.getFloat(cursor.getColumnIndexOrThrow("keeppdfscale")) > 0) {
                    bookSetting.setKeepPdfScale(true);
                } else {
                    bookSetting.setKeepPdfScale(false);
                }
                // Only the text "1" means vertical, for both layouts.
                bookSetting.setVertical("1"
                        .equals(cursor.getString(cursor.getColumnIndexOrThrow("isVertical"))));
                bookSetting.setBLVertical("1"
                        .equals(cursor.getString(cursor.getColumnIndexOrThrow("isBLVertical"))));
                bookSetting.setLineHeight(cursor.getFloat(cursor
                        .getColumnIndexOrThrow("lineHeight")));
                bookSetting.setBlLineHeight(cursor.getFloat(cursor
                        .getColumnIndexOrThrow("blLineHeight")));
                bookSetting.setMargin(cursor.getInt(cursor
                        .getColumnIndexOrThrow("margin")));
                bookSetting.setFontLevel(cursor.getInt(cursor
                        .getColumnIndexOrThrow("fontLevel")));
                bookSetting.setBlFontLevel(cursor.getInt(cursor
                        .getColumnIndexOrThrow("blFontLevel")));
                bookSetting.setFont(cursor.getInt(cursor
                        .getColumnIndexOrThrow("font")));
                bookSetting.setBlFont(cursor.getInt(cursor
                        .getColumnIndexOrThrow("blFont")));
            }
            cursor.close();
        }

        int fontLevel = bookSetting.getFontLevel();
        // Valid main levels are 6 to 35 and reset to 10; valid levels for the second layout are 1
        // to 11 and reset to 6. Example: a stored fontLevel of 40 becomes 10 and the row is
        // updated.
        if (fontLevel < 6 || fontLevel > 35) {
            bookSetting.setFontLevel(10);
            changed = true;
        }

        int blFontLevel = bookSetting.getBlFontLevel();
        if (blFontLevel < 1 || blFontLevel > 11) {
            bookSetting.setBlFontLevel(6);
            changed = true;
        }

        if (changed) {
            updateBookSetting(bookSetting);
        }

        return bookSetting;
    }

    /**
     * Manual upsert: counts the current user's setting rows, then updates when one exists and
     * inserts otherwise.
     */
    public void updateBookSetting(BookSetting bookSetting) {
        int length = 0;

        Cursor cursor = this.getBookSettingCursor();
        if (cursor != null) {
            length = cursor.getCount();
            cursor.close();
        }

        if (length > 0) {
            BookDBManager.getInst().updateBookSetting(bookSetting);
        } else {
            BookDBManager.getInst().insertBookSetting(bookSetting);
        }
    }

    /**
     * 依據保留期限回傳要刪除的書籍
     *
     * @param timeLimit 刪除期限，若為負值則改取 type 2 的已下載書籍
     * @return 要刪除的書籍 ID
     */
    public List<String> deleteKeepLimitBook(int timeLimit) {
        // Only gathers ids; nothing is deleted here. The query cursor must not be null.
        List<String> deleteIDlist = new ArrayList<String>();
        String userid = SystemManager.getInstance().getCurrentUser();

        Cursor downloadedBooks;
        // A negative limit switches to the downloaded-books query with flag true and type 2
        // instead of the days-based query.
        if (timeLimit < 0) {
            downloadedBooks = BookDBManager.getInst().getDownloadedBook(userid, true, 2);
        } else {
            downloadedBooks = BookDBManager.getInst().getBookDownloadedByDeletedDays(userid, timeLimit);
        }

        if (downloadedBooks.moveToFirst()) {
            do {
                deleteIDlist.add(downloadedBooks
                        .getString(downloadedBooks.getColumnIndexOrThrow("bookId")));
            } while (downloadedBooks.moveToNext());
        }

        downloadedBooks.close();
        return deleteIDlist;
    }

    /**
     * Removes books' local files and rows. The work runs on a new thread, but the caller blocks on
     * join, so the method returns only after every book is handled and the trash is emptied;
     * listener callbacks arrive on that worker thread before this returns.
     */
    public void moveBookList(final List<String> bookIDList, final DeleteBookListener listener) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        Thread moveThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Looper.prepare();
                // A null or empty list returns before anything is touched.
                if (bookIDList == null || bookIDList.size() < 1) {
                    return;
                }

                // Each run moves files into a new sub-folder of the trash directory named by the
                // local time in yyyyMMdd_HHmmss form, so books from one run stay together.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String date = sdf.format(cal.getTime());

                StringBuilder trashDirSb = new StringBuilder();
                trashDirSb.append(BookManager.getInstance().getBookTrashDir()).append("/").append(date);
                String trashDirName = trashDirSb.toString();

                // Rows for all listed books are removed in one synchronized call before any file
                // work starts.
                deleteBookDbByIds(bookIDList, userId);
                for (String bookId : bookIDList) {

                    BookInfo bookInfo = getBookInfo(userId, bookId);
                    if (bookInfo != null) {
                        boolean isBookTrial = bookInfo.getBookIsTrial();

                        try {
                            moveBookById(userId, bookId, isBookTrial, trashDirName, listener);
                            // The four EPUB kinds also have their stored EPubInfo rows removed.
                            if (bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB
                                    || bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB_REFLOW
                                    || bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB_FIX
                                    || bookInfo.getFormat() == BookDBManager.BOOK_FORMAT_EPUB_CP) {
                                deleteEPubInfo(userId, bookId);
                            }
                        } catch (Exception e) {
                            // a failure on one book does not stop the others
                        }
                    }
                }

                // Then every entry in the trash directory is deleted, including sub-folders left
                // by earlier runs, and the number of trees removed is logged against the total.
                File trashDir = new File(BookManager.getInstance().getBookTrashDir());

                File[] realTrashFiles = trashDir.listFiles();
                int trashFileCount = realTrashFiles.length;
                int realDeleteCount = 0;

                for (File file : realTrashFiles) {
                    if (file != null && file.exists()) {
                        try {
                            if (FileUtil.deleteTree(file))
                                realDeleteCount++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                SystemManager.dbgLog("hamibook2",
                        "moveBookById 實際trash資料夾刪除:" + realDeleteCount + "/" + trashFileCount);
            }
        });
        moveThread.start();
        try {
            // Blocking here makes the call synchronous for the caller; an interrupt is logged and
            // the method returns without waiting further.
            moveThread.join();
        } catch (InterruptedException e1) {
            Log.e("BookLogic", "moveBookList InterruptedException e: " + e1);
            e1.printStackTrace();
        }
    }

    /**
     * Synchronized on the shared instance, so two delete runs cannot update the book rows at the
     * same time.
     */
    private synchronized void deleteBookDbByIds(List<String> list, String userId) {
        SystemManager.dbgLog("hamibook2", "deleteBookDbByIds 更新資料庫 list size:" + list.size());
        int deleteCount = BookDBManager.getInst().deleteBookDbByIds(list, userId);
        SystemManager.dbgLog("hamibook2", "deleteBookDbByIds 更新資料庫完成 count size:" + deleteCount);
    }

    private void moveBookById(String userId, final String bookId, boolean isBookTrial, String trashDirName,
                              DeleteBookListener mDeleteBookListener) {
        // A copy still downloaded by another user keeps its files, yet the book reports success to
        // the listener.
        if (checkBookDownloadedByOtherUser(userId, bookId)) {
            if (mDeleteBookListener != null) {
                mDeleteBookListener.deleteSuccess(bookId);
            }
            return;
        }

        // Item and detail rows are restored before the files go; then the extracted folder is
        // moved into the trash folder.
        BookDBManager.getInst().restoreBookAllItemDetail(bookId);
        BookDBManager.getInst().restoreBookDetailLastModifiedTime(bookId);
        File file = new File(getBookExtractDirPath(bookId, isBookTrial));
        BookManager.getInstance().createDir(trashDirName);
        // If the move fails the folder is deleted in place. Success of either reports
        // deleteSuccess; a missing folder or a failed delete reports deleteFail.
        boolean moveSuccess = FileUtil.moveFile(file, trashDirName);

        if (moveSuccess) {
            if (mDeleteBookListener != null) {
                mDeleteBookListener.deleteSuccess(bookId);
            }
        } else {
            if (file.exists()) {
                boolean isDeleteSuccess = FileUtil.deleteTree(file.getPath());
                if (isDeleteSuccess) {
                    if (mDeleteBookListener != null) {
                        mDeleteBookListener.deleteSuccess(bookId);
                    }
                } else {
                    if (mDeleteBookListener != null) {
                        mDeleteBookListener.deleteFail(bookId);
                    }
                }

            } else {
                if (mDeleteBookListener != null) {
                    mDeleteBookListener.deleteFail(bookId);
                }
            }

        }
    }

    /**
     * Deletes the .png files directly inside directory/OEBPS; sub-folders are not searched.
     */
    public void deleteEpub3Img(String userId, final String bookId, final boolean isTrial, String directory) {
        Log.d("BookLogic", "deleteEpub3Img...");
        File bookPath = new File(directory + "/OEBPS/");
        if (bookPath.exists()) {
            File[] pngFiles = bookPath.listFiles();
            for (int j = 0; j < pngFiles.length; j++) {
                if (pngFiles[j].getName().endsWith(".png")) {
                    Log.d("BookLogic", "delete Epub3 Img : " + pngFiles[j].getName());
                    pngFiles[j].delete();
                }
            }
        }
    }

    /**
     * True when another user has a download row for the book; a null cursor reads as false.
     */
    public boolean checkBookDownloadedByOtherUser(String userId, final String bookId) {
        boolean isCheckSuccess = false;
        Cursor checkCursor = BookDBManager.getInst().getBookDownloadedByOtherUser(userId, bookId);
        if (checkCursor != null) {
            if (checkCursor.getCount() > 0) {
                isCheckSuccess = true;
            }
            checkCursor.close();
        }

        return isCheckSuccess;
    }

    public String getBookExtractDirPath(String bookId, boolean isBookTrial) {
        return BookManager.getInstance().getBookExtractDirPath(bookId, isBookTrial);
    }

    /**
     * Prefers the series name (ISBNName) and falls back to the book name; no row gives an empty
     * string. The cursor must not be null.
     */
    public String getSeriesBookNameByISBN(String isbn) {
        String isbnName = "";
        String bookName;
        Cursor isbnDetailCursor = BookDBManager.getInst().getBookDetailByISBN(isbn);
        if (isbnDetailCursor.moveToFirst()) {
            bookName = isbnDetailCursor.getString(isbnDetailCursor
                    .getColumnIndexOrThrow("ISBNName"));
            if (bookName != null && !("".equals(bookName))) {
                isbnName = bookName;
            } else {
                bookName = isbnDetailCursor.getString(isbnDetailCursor
                        .getColumnIndexOrThrow("bookName"));
                isbnName = bookName;
            }
        }
        isbnDetailCursor.close();
        return isbnName;
    }

    public void showOrderBookOrderFail(Context context) {
        // Single-button notice that adding the new-issue follow failed; the empty left label and
        // empty handlers make it a plain message.
        StringBuilder message = new StringBuilder(context.getString(R.string.kbook_alert));
        String nextLine = "\n\n";
        message.append(nextLine).append("加入新刊追蹤失敗");
        CustomAlertDialogBuilder customDialog = new CustomAlertDialogBuilder(context,
                R.style.ShelfBookInfoDialog, message.toString(), "", "是",
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                    @Override
                    public void onRightBtnOnClick() {
                    }

                    @Override
                    public void onLeftBtnOnClick() {
                    }
                });
        customDialog.show();

    }

    public void showDeleteBookOrderFail(Context context) {
        // Same notice for a failed cancel of the new-issue follow.
        StringBuilder message = new StringBuilder(context.getString(R.string.kbook_alert));
        String nextLine = "\n\n";
        message.append(nextLine).append("取消新刊追蹤失敗");
        CustomAlertDialogBuilder customDialog = new CustomAlertDialogBuilder(context,
                R.style.ShelfBookInfoDialog, message.toString(), "", "是",
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                    @Override
                    public void onRightBtnOnClick() {
                    }

                    @Override
                    public void onLeftBtnOnClick() {
                    }
                });
        customDialog.show();

    }

    public void cancelBookNotify(Context context, OrderBookNotificationParam param, BookNotifyTicketListener listener) {
        // Queues the cancel through SyncDataLogic and hands its ticket straight to the listener
        // when one is given.
        long ticket = SyncDataLogic.getInstance().syncCancelBookNotify(param);
        if (listener != null)
            listener.onReceivedTicket(ticket);
    }

    public void setBookNotify(Context context, OrderBookNotificationParam param, BookNotifyTicketListener listener) {
        // Queues the follow request and reports the ticket the same way.
        long ticket = SyncDataLogic.getInstance().syncOrderBookNotify(param);
        if (listener != null)
            listener.onReceivedTicket(ticket);
    }

    /**
     * Thin cursor getters for the current user; callers close the cursors.
     */
    public Cursor getBookPaint(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookPaint(userId, bookId);
    }

    public Cursor getBookPaintByChapter(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookPaintByChapter(userId, bookId);
    }

    public Cursor getBookCut(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookCut(userId, bookId);
    }

    public Cursor getBookMemo(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookMemo(userId, bookId);
    }

    /**
     * Variant that takes the user explicitly.
     */
    public Cursor getBookMemoByBookId(String userId, String bookId) {
        return BookDBManager.getInst().getBookMemo(userId, bookId);
    }

    public Cursor getBookMark(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookMark(userId, bookId);
    }

    public Cursor getBookLogByLogType(String bookId, String logType) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().getBookLogByLogType(userId, bookId, logType);
    }

    public Map<String, BookChapterItem> getBookChapterInfo(String bookId) {
        // Builds a map from chapter number to chapter info, skipping chapters the mask marks as
        // not readable, and adds each chapter's page count and first page number from a
        // per-chapter page query.
        Cursor cursor = BookDBManager.getInst().getChapterDetail(bookId);
        Map<String, BookChapterItem> list = new HashMap<String, BookChapterItem>();

        Log.d("", "getBookChapterInfo cursor Count:" + cursor.getCount());
        int[] hideChapterList = getMaskListNotReadChapter(bookId);
        if (cursor.moveToFirst()) {
            do {
                // Arrays.binarySearch needs an ascending array, so getMaskListNotReadChapter must
                // return chapters in ascending order; the chapter column must parse as an int.
                if (Arrays.binarySearch(hideChapterList,
                        Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter")))) >= 0) {
                    continue;
                }

                BookChapterItem item = new BookChapterItem();
                item.setChapterId(cursor.getString(cursor
                        .getColumnIndexOrThrow("chapterId")));
                item.setChapter(cursor.getString(cursor
                        .getColumnIndexOrThrow("chapter")));
                item.setChapterName(cursor.getString(cursor
                        .getColumnIndexOrThrow("name")));
                Cursor pageCursor = BookDBManager.getInst().getBookPageDetail(item.getChapterId());
                // Page fields stay unset for a chapter that has no page rows.
                if (pageCursor.moveToFirst()) {
                    item.setTotalPage(String.valueOf(pageCursor.getCount()));
                    item.setFirstPage(pageCursor.getString(pageCursor
                            .getColumnIndexOrThrow("pageNo")));
                }
                pageCursor.close();
                list.put(item.getChapter(), item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public ArrayList<ChapterDetail> getBookChapterList(String bookId) {
        ArrayList<ChapterDetail> list = new ArrayList<ChapterDetail>();
        Cursor cursor = BookDBManager.getInst().getChapterDetail(bookId);

        if (cursor.moveToFirst()) {
            do {
                ChapterDetail	obj = new ChapterDetail();
                obj.chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
                obj.fileName =	cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                obj.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                list.add(obj);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    public Map<String, BookPageItem> getBookPageList(String bookId, boolean isBookTrial) {
        // The map key is the 1-based position of the row in the masked item query, not the stored
        // pageNo. Example: the third row is stored under "3" whatever its pageNo column holds.
        Cursor cursor = BookDBManager.getInst().getBookAllItemByMask(bookId, isBookTrial);
        Map<String, BookPageItem> list = new HashMap<String, BookPageItem>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int pageNo = 1;
                do {
                    BookPageItem item = new BookPageItem();
                    item.setChapterId(cursor.getString(cursor
                            .getColumnIndexOrThrow("chapterId")));
                    item.setChapter(cursor.getString(cursor
                            .getColumnIndexOrThrow("chapter")));
                    item.setFilename(cursor.getString(cursor
                            .getColumnIndexOrThrow("fileName")));
                    item.setPageNo(cursor.getString(cursor
                            .getColumnIndexOrThrow("pageNo")));
                    item.setChapterName(cursor.getString(cursor
                            .getColumnIndexOrThrow("chaptername")));
                    list.put(String.valueOf(pageNo), item);

                    pageNo++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Memo rows become Comment objects: the one percent column fills both percent fields and the
     * chapter doubles as the title.
     */
    public List<Comment> getBookMemoByChapter(String userId, String bookId, int chapter) {
        Cursor cursor = BookDBManager.getInst().getBookMemoByChapter(userId, bookId, String.valueOf(chapter));
        List<Comment> list = new ArrayList<Comment>();

        if (cursor.moveToFirst()) {
            do {
                Comment comment = new Comment();
                comment.book_id = cursor.getString(cursor
                        .getColumnIndexOrThrow("bookId"));
                comment.chapter = cursor.getString(cursor
                        .getColumnIndexOrThrow("chapter"));
                comment.percent = cursor.getString(cursor
                        .getColumnIndexOrThrow("percent"));
                comment.percent_overall = cursor.getString(cursor
                        .getColumnIndexOrThrow("percent"));
                comment.create_date = cursor.getString(cursor
                        .getColumnIndexOrThrow("lastModifiedTime"));
                comment.pageno = cursor.getString(cursor
                        .getColumnIndexOrThrow("pageNo"));
                comment.msisdn = cursor.getString(cursor
                        .getColumnIndexOrThrow("userId"));
                comment.comment = cursor.getString(cursor
                        .getColumnIndexOrThrow("contents"));
                comment.title = cursor.getString(cursor
                        .getColumnIndexOrThrow("chapter"));
                list.add(comment);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    /**
     * Bookmark rows: book_id is filled from BDId, which this class builds as userId + "_" +
     * bookId, and percent_overall comes from percentInChapter.
     */
    public List<Bookmark> getBookmarksByChapter(String bookId, String userId, int chapter) {
        Cursor cursor = BookDBManager.getInst().getBookMarkByChapter(userId, bookId, String.valueOf(chapter));
        List<Bookmark> list = new ArrayList<Bookmark>();

        if (cursor.moveToFirst()) {
            do {
                Bookmark bookmark = new Bookmark();
                bookmark.book_id = cursor.getString(cursor
                        .getColumnIndexOrThrow("BDId"));
                bookmark.chapter = cursor.getString(cursor
                        .getColumnIndexOrThrow("chapter"));
                bookmark.percent = cursor.getString(cursor
                        .getColumnIndexOrThrow("percent"));
                bookmark.percent_overall = cursor.getString(cursor
                        .getColumnIndexOrThrow("percentInChapter"));
                bookmark.create_date = cursor.getString(cursor
                        .getColumnIndexOrThrow("lastModifiedTime"));
                bookmark.pageno = cursor.getString(cursor
                        .getColumnIndexOrThrow("pageNo"));
                bookmark.msisdn = cursor.getString(cursor
                        .getColumnIndexOrThrow("userId"));
                bookmark.fileName = cursor.getString(cursor
                        .getColumnIndexOrThrow("fileName"));
                list.add(bookmark);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

	/**
	 * Same mapping as getBookMemoByChapter; sessionKey is passed where the user id goes.
	 */
	public List<Comment> getCommentsByChapter(String bookId, String sessionKey, int chapter){
		Cursor cursor;
		List<Comment> commentList = new ArrayList<Comment>();

		cursor = BookDBManager.getInst().getBookMemoByChapter(sessionKey, bookId, String.valueOf(chapter));
		if(cursor.moveToFirst()){
			do {
				Comment comment = new Comment();

				comment.book_id = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				comment.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				comment.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				comment.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				comment.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				comment.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				comment.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				comment.comment = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
				comment.title = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));

				commentList.add(comment);

			} while(cursor.moveToNext());
		}
		cursor.close();
		return commentList;
	}

	/**
	 * All bookmarks of a book; sessionKey takes the user-id slot of the query.
	 */
	public List<Bookmark> getBookmarksByBookID(String bookId, String sessionKey){
		Cursor cursor;
		List<Bookmark> bookmarkList = new ArrayList<Bookmark>();

		cursor = BookDBManager.getInst().getBookMark(sessionKey, bookId);
		if(cursor.moveToFirst()){
			do {
				Bookmark bookmark = new Bookmark();

				bookmark.book_id = cursor.getString(cursor.getColumnIndexOrThrow("BDId"));
				bookmark.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				bookmark.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				bookmark.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"));
				bookmark.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				bookmark.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				bookmark.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				bookmark.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));

				bookmarkList.add(bookmark);
			} while(cursor.moveToNext());
		}

		cursor.close();

		return bookmarkList;
	}

	public List<Comment> getCommentsByBookID(String bookId, String sessionKey){
		Cursor cursor;
		List<Comment> commentList = new ArrayList<Comment>();

		cursor = BookDBManager.getInst().getBookMemo(sessionKey,bookId);
		if(cursor.moveToFirst()){
			do {
				Comment comment = new Comment();

				comment.book_id = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				comment.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				comment.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				comment.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				comment.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				comment.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				comment.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				comment.comment = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
				comment.title = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));

				commentList.add(comment);

			} while(cursor.moveToNext());
		}
		cursor.close();

		return commentList;
	}

	/**
	 * Memo rows with their geometry. Numeric columns arrive as text and are parsed here; one try
	 * block covers them all, so a bad number skips the remaining numeric fields of that row, yet
	 * the row is still added with its text fields.
	 */
	public List<BookMemo> getBookMemoByBookID(String sessionKey, String bookId){
		Cursor cursor;
		List<BookMemo> bookMemoList = new ArrayList<BookMemo>();
		cursor = BookDBManager.getInst().getBookMemo(sessionKey, bookId);
		Log.d("test","getBookMemoByBookID: cursor: " + cursor.getCount());
		if(cursor.moveToFirst()){
			do {
				BookMemo bookMemo = new BookMemo(sessionKey, bookId);

				try {
					if(cursor.getString(cursor.getColumnIndexOrThrow("chapter"))!=null)
						bookMemo.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));

					if(cursor.getString(cursor.getColumnIndexOrThrow("left"))!=null)
						bookMemo.setLeft(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("left"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))!=null)
						bookMemo.setPageNo(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("percent"))!=null)
						bookMemo.setPercent(Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("percent"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"))!=null)
						bookMemo.setPercentInChapter(Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("pos"))!=null)
						bookMemo.setPos(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("pos"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("right"))!=null)
						bookMemo.setRight(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("right"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("scale"))!=null)
						bookMemo.setScale(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("scale"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("top"))!=null)
						bookMemo.setTop(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("top"))));
				}catch (NumberFormatException e) {
						e.printStackTrace();
				}

				bookMemo.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
				bookMemo.setContents(cursor.getString(cursor.getColumnIndexOrThrow("contents")));
				bookMemo.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
				bookMemo.setMaskColor(cursor.getString(cursor.getColumnIndexOrThrow("maskColor")));
				bookMemo.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));

				bookMemoList.add(bookMemo);

			} while(cursor.moveToNext());
		}
		cursor.close();

		return bookMemoList;
	}

	/**
	 * Paint rows: text fields are copied first, then chapter and page; a bad page number keeps the
	 * default.
	 */
	public List<BookPaint> getBookPaintByBookID(String sessionKey, String bookId){
		Cursor cursor;
		List<BookPaint> bookPaintList = new ArrayList<BookPaint>();

		cursor = BookDBManager.getInst().getBookPaint(sessionKey, bookId);
		if(cursor.moveToFirst()){
			do {
				BookPaint bookPaint = new BookPaint(sessionKey, bookId);

				bookPaint.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
				bookPaint.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
				bookPaint.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
				bookPaint.setPathData(cursor.getString(cursor.getColumnIndexOrThrow("pathData")));
				bookPaint.setSeqId(cursor.getString(cursor.getColumnIndexOrThrow("seqId")));
				bookPaint.setStroke(cursor.getString(cursor.getColumnIndexOrThrow("stroke")));
				bookPaint.setStrokeWidth(cursor.getString(cursor.getColumnIndexOrThrow("strokeWidth")));

				try {
					if(cursor.getString(cursor.getColumnIndexOrThrow("chapter"))!=null)
						bookPaint.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));

					if(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))!=null)
						bookPaint.setPageNo(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))));
				}catch (NumberFormatException e) {
					e.printStackTrace();
				}

				bookPaintList.add(bookPaint);
			} while(cursor.moveToNext());
		}
		cursor.close();

		return bookPaintList;
	}

	/**
	 * Cut rows: chapter and page are both parsed as ints, and a bad chapter also skips the page.
	 */
	public List<BookCut> getBookCutByBookID(String sessionKey, String bookId){
		Cursor cursor;
		List<BookCut> bookCutList = new ArrayList<BookCut>();

		cursor = BookDBManager.getInst().getBookCut(sessionKey, bookId);
		Log.d("test","getBookCutByBookID: cursor: "+ cursor.getCount());
		if(cursor.moveToFirst()){
			do {
				BookCut bookCut = new BookCut(sessionKey, bookId);

				bookCut.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
				bookCut.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
				bookCut.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));

				try {
					if(cursor.getString(cursor.getColumnIndexOrThrow("chapter"))!=null)
						bookCut.setChapter(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter"))));

					if(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))!=null)
						bookCut.setPageNo(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))));
				}catch (NumberFormatException e) {
					e.printStackTrace();
				}

				bookCutList.add(bookCut);
			} while(cursor.moveToNext());
		}
		cursor.close();

		return bookCutList;
	}

	/**
	 * Thin deletes keyed by book, user, chapter and page or percent; each returns the manager's
	 * result.
	 */
	public long deleteComment(String bookId, String sessionKey, String chapter, String pageno){
		return BookDBManager.getInst().deleteBookMemo(sessionKey, bookId, chapter, pageno);
	}

	public long deleteBookmark(String bookId, String sessionKey, String chapter, String pageno){
		return BookDBManager.getInst().deleteBookMark(sessionKey, bookId, chapter, pageno);
	}

	public long deleteBookmarkByPercent(String bookId, String sessionKey, String chapter, String percent){
		return BookDBManager.getInst().deleteBookMarkByPercent(sessionKey, bookId, chapter, percent);
	}

	public long deleteCommentByPercent(String bookId, String sessionKey, String chapter, String percent){
		return BookDBManager.getInst().deleteBookMemoByPercent(sessionKey, bookId, chapter, percent);
	}

	public int deleteBookPaintByPage(String bookId, String sessionKey, String pageno){
		return BookDBManager.getInst().deleteBookPaintByPage(sessionKey, bookId, pageno);
	}

	// Copies the app database to the SD card for debugging.
	public void processDebugSetting(){
		// Copies the app database file into the DCIM folder under the external storage path.
		String source = HBApplication.getAppContext().getDatabasePath("hamibook_db4.db").getPath();
		String dest = BookManager.getInstance().getSDCardPath() + "/DCIM/hamibook_db4.db";
		FileUtil.copyFile(source, dest);
	}

	public long unsubscribeBook(String bookId) {
		// Queues a server request to stop new-issue notices and returns its task ticket; params go
		// by position: session, book id, current user.
		Object[] params = new Object[3];

		String sessionKey = UserPreferencesManager.getInstance().getSessionId();

		params[0] =	sessionKey;
		params[1] =	bookId;
		params[2] =	SystemManager.getInstance().getCurrentUser();

		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.DELETE_ORDER_BOOK_NOTIFICATION, params);
	}

	public void unsubscribeResult(String bookId, String sessionKey){
		// Local side of an unsubscribe: drops the stored subscription row.
		BookDBManager.getInst().deleteSubscription(bookId,sessionKey);
	}

	public void unsubscribeResult(ServerDeleteOrderBookNotification result, String userId, String isbn){
		// Result code "0" counts as success; any other code leaves the local row alone.
		if ("0".equals(result.getResultCode())) unsubscribeResult(userId, isbn);
	}

	public long subscribeBook(String bookId, String chapterId, String channelId) {

		// Positional params: book, chapter, channel, session, current user.
		Object[] params = new Object[5];
		String sessionKey = UserPreferencesManager.getInstance().getSessionId();
		params[0] = bookId;
		params[1] =	chapterId;
		params[2] =	channelId;
		params[3] =	sessionKey;
		params[4] =	SystemManager.getInstance().getCurrentUser();

		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.ORDER_BOOK_NOTIFICATION, params);
	}

	public void subscribeBookResult(Subscription subscription){
		// Copies the book's monthly publish time onto the subscription before storing it.
		subscription.setPublishTime(BookDBManager.getInst().getBookMonthlyPublishTime(subscription.getUserId(), subscription.getBookId()));

		BookDBManager.getInst().insertSubscription(subscription);
	}

	public void subscribeBookResult(ServerOrderBookNotification result, Subscription subscription){
		// Stores the subscription only on result code "0".
		if ("0".equals(result.getResultCode())) subscribeBookResult(subscription);
	}

	/**
	 * Deletes one paint row. The syncId is read first through getPaintPath, with the index in its
	 * page slot; then the row is deleted by index, and only a real delete removes the file from
	 * the personal paint directory and queues a sync delete.
	 */
	public void deletePaintByIndex(String bookId, int index, String fileName){
		String sessionKey = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = getPaintPath(sessionKey, bookId, String.valueOf(index));
		BookPaint paintTmp = null;
		if(cursor!=null){
			if(cursor.moveToFirst()){
				paintTmp = new BookPaint(sessionKey, bookId);
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))){
					paintTmp.setSyncId(cursor.getString(cursor.getColumnIndexOrThrow("syncId")));
				}
			}
			cursor.close();
		}

		if(BookDBManager.getInst().deleteBookPaintByBookId(sessionKey, bookId, index) > 0){
			String bPath = "";
			try{
				bPath = PersonalLogic.getInstance().getPersonalBookPaintDir();
				File sdDir = new File(bPath+fileName);
				if (sdDir.exists()) {
					sdDir.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			if( paintTmp!= null ){
				if((paintTmp.getSyncId())!= null && !paintTmp.getSyncId().equals("")){
					SyncDeleteNote syncDeleteNote = new SyncDeleteNote(sessionKey, SyncDeleteNote.notetype.BookPaint.ordinal());
					syncDeleteNote.setSyncId(paintTmp.getSyncId());
					BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
				}
			}

		}
	}

	public void updatePaintNoteByIndex(String index, String note){
		BookDBManager.getInst().updatePaintNoteByIndex(index, note);
	}

	/**
	 * Reads the memo first for its syncId, deletes the row by index, then removes its file and
	 * queues a sync delete when the memo was synced.
	 */
	public void deleteMemoByIndex(String index, String bookId, String fileName){
		String sessionKey = SystemManager.getInstance().getCurrentUser();
		BookMemo bm = getBookMemoInfoById(sessionKey, bookId, index);
		if(BookDBManager.getInst().deleteBookMemoByIndex(index) > 0){
			String bmPath = "";
			try{
				bmPath = PersonalLogic.getInstance().getPersonalBookMemoDir();
				File sdDir = new File(bmPath+fileName);
				if (sdDir.exists()) {
					sdDir.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmemo 1 SyncId:"+bm.syncId);
			if(bm.getSyncId()!= null && !bm.getSyncId().equals("")){
				SyncDeleteNote syncDeleteNote = new SyncDeleteNote(sessionKey, SyncDeleteNote.notetype.bookMemo.ordinal());
				syncDeleteNote.setSyncId(bm.getSyncId());
				BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
			}
		}
	}

	/**
	 * Reads the syncId, deletes the row, and queues a sync delete only for a synced row that was
	 * really removed; the cursor must not be null.
	 */
	public void deleteMarkByIndex(String index){
		Cursor cursor = BookDBManager.getInst().getBookMarkByIndex(index);
		String serverId = null;
		int count = cursor.getCount();
		if(count > 0){
			cursor.moveToFirst();
			if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))){
				serverId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
			}
		}
		cursor.close();
		int ret = BookDBManager.getInst().deleteBookMarkByIndex(index);
		if(ret > 0){
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmark 2 SyncId: "+serverId);
			if(serverId!= null && !serverId.equals("")){
				SyncDeleteNote syncDeleteNote = new SyncDeleteNote(SystemManager.getInstance().getCurrentUser(), SyncDeleteNote.notetype.bookMark.ordinal());
				syncDeleteNote.setSyncId(serverId);
				BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
			}
		}

	}

	/**
	 * Same flow for a draw line, queued as a BookDrawLine note.
	 */
	public void deleteDrawLineByIndex(String index){
		Cursor cursor = BookDBManager.getInst().getBookDrawLineById(index);
		String serverId = null;
		int count = cursor.getCount();
		if(count > 0){
			cursor.moveToFirst();
			if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))){
				serverId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
			}
		}
		cursor.close();
		int ret = BookDBManager.getInst().deleteBookDrawLineByIndex(index);
		if(ret > 0){
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookDrawLine 1 SyncId: "+serverId);
			if(serverId!= null && !serverId.equals("")){
				SyncDeleteNote syncDeleteNote = new SyncDeleteNote(SystemManager.getInstance().getCurrentUser(), SyncDeleteNote.notetype.BookDrawLine.ordinal());
				syncDeleteNote.setSyncId(serverId);
				BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
			}
		}
	}

	public void updateMemoNoteByIndex(String index, String note){
		long ret = BookDBManager.getInst().updateMemoNoteByIndex(index, note);
		Log.i("updateMemoNoteByIndex", "updateMemoNoteByIndex ret: " + ret);
	}

	/**
	 * Cuts queue no sync delete; only the row and its file in the personal cut directory go.
	 */
	public void deleteCutByIndex(String index, String fileName){
		if(BookDBManager.getInst().deleteBookCutByIndex(index) > 0){
			String bcPath = "";
			try{
				bcPath = PersonalLogic.getInstance().getPersonalBookCutDir();
				File sdDir = new File(bcPath+fileName);
				if (sdDir.exists()) {
					sdDir.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void updateCutNoteByIndex(String index, String note){
		BookDBManager.getInst().updateCutNoteByIndex(index, note);
	}

	/**
	 * First matching memo as a Comment, or null when there is none.
	 */
	public Comment getCommentByChapterPageno(String bookId, String sessionKey, String chapter, String pageno){
		Cursor cursor;
		Comment comment = null;

		cursor = BookDBManager.getInst().getBookMemoByChapterPage(sessionKey, bookId, chapter, pageno);
		if(cursor.moveToFirst()){
			comment = new Comment();

			comment.book_id = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
			comment.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
			comment.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
			comment.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
			comment.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
			comment.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
			comment.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
			comment.comment = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
			comment.title = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
		}
		cursor.close();

		return comment;
	}

	/**
	 * All memos matching book, user, chapter, page and percent; the manager takes the book id
	 * first.
	 */
	public List<Comment> getCommentByPercent(String msisdn, String book_id,String chapter ,String pageNo,String percent) {
		Cursor cursor = BookDBManager.getInst().getBookMemoByPercent(book_id,msisdn,chapter,pageNo,percent);
		List<Comment> list = new ArrayList<Comment>();
		if (cursor.moveToFirst()) {
			do {
				Comment comment_db = new Comment();
				comment_db.book_id = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				comment_db.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				comment_db.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				comment_db.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				comment_db.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				comment_db.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				comment_db.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				comment_db.comment = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
				comment_db.title = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				list.add(comment_db);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Range delete of memos; returns the manager's count.
	 */
	public long deleteCommentByPercent(String msisdn,String book_id,String chapter,String pageNO,String percent ){
		long result = 0;
		result = BookDBManager.getInst().deleteBookMemoByPercentRange(book_id,msisdn,chapter,pageNO,percent);
		return result;
	}
	
	/**
	 * Replaces a comment by deleting it and inserting a new memo. pageno and percent must parse,
	 * or NumberFormatException stops the method after the delete; the one percent fills both
	 * percent fields and pos resets to 0.
	 */
	public void modifyComment(String msisdn,Comment comment){

		if(comment==null)
		{
			return;
		}
		deleteComment(msisdn,comment.book_id,comment.chapter,comment.pageno);
		BookMemo tmpQMemo = new BookMemo(msisdn,comment.book_id);
		tmpQMemo.setChapter(comment.chapter);
		tmpQMemo.setContents(comment.comment);
		tmpQMemo.setLastModifiedTime(comment.create_date);
		tmpQMemo.setPageNo(Integer.parseInt(comment.pageno));
		tmpQMemo.setPercentInChapter(Double.parseDouble(comment.percent));
		tmpQMemo.setPercent(Double.parseDouble(comment.percent));
		tmpQMemo.setPos(0);
		
		insertBookMemo(tmpQMemo);
	}
	
	public long insertBookMemo(BookMemo mQMemo) {
		long _ReturnV = 0;

		_ReturnV = BookDBManager.getInst().insertBookMemo(mQMemo);
		return _ReturnV;
	}
	
	
	
	
	/**
	 * These overloads test for a bookmark at a chapter and page by fetching it.
	 */
	public boolean checkBookMarkExist(String msisdn, String book_id,
			String chapter, int pageno) {
		return checkBookMarkExist(msisdn, book_id, chapter,
				String.valueOf(pageno));
	}
	
		public boolean checkBookMarkExist(String msisdn, String book_id, String chapter,
				String pageno) {
			Bookmark bookmark = getCurrentUserBookmarkByChapterPageno(msisdn, book_id,
					chapter, pageno);

			return (bookmark != null);

		}
		/**
		 * First match with its syncId when that column is not NULL, or null when none; book_id is
		 * taken from the argument, not a column.
		 */
		@SuppressWarnings("null")
		public Bookmark getCurrentUserBookmarkByChapterPageno(String userId,
				String book_id, String chapter, String pageno) {
			BookDBManager bookDMgr = BookDBManager.getInst();
			Cursor cursor = bookDMgr.getBookMarkByChapterPage(book_id,userId,chapter,pageno);
			Bookmark bookmark = null;
			if (cursor.moveToFirst()) {
				bookmark = new Bookmark();
				bookmark.book_id = book_id;
				bookmark.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				bookmark.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				bookmark.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"));
				bookmark.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				bookmark.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				bookmark.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				bookmark.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId")))
				{
					bookmark.syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
				}
			}
			cursor.close();
			return bookmark;
		}
		
		/**
		 * All bookmarks in a chapter between the two percents, each with its syncId; the range
		 * deletes call this first to keep the syncIds.
		 */
		public ArrayList<Bookmark> getCurrentUserBookmarkByChapterPercent(String userId,
				String book_id, String chapter, double chapterMinPercent, double chapterMaxPercent) {
			ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
			BookDBManager bookDMgr = BookDBManager.getInst();
			Cursor cursor = bookDMgr.getBookMarkByChapterPercent(book_id,userId,chapter,String.valueOf(chapterMinPercent),String.valueOf(chapterMaxPercent));
			if (null != cursor && cursor.moveToFirst()) {
			do{
				Bookmark bookmark = new Bookmark();
				bookmark.book_id = book_id;
				bookmark.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				bookmark.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				bookmark.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"));
				bookmark.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				bookmark.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				bookmark.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				bookmark.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId")))
				{
					bookmark.syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
				}
				bookmarks.add(bookmark);
				}while(cursor.moveToNext());
			}

			cursor.close();
			return bookmarks;
		}
		
		
		/**
		 * Bookmark by row id; here book_id comes from the bookId column.
		 */
		@SuppressWarnings("null")
		public Bookmark getCurrentUserBookmarkById(String userId, String key) {
			BookDBManager bookDMgr = BookDBManager.getInst();
			Cursor cursor = bookDMgr.getBookMarkById(key,userId);
			Bookmark bookmark = null;
			if (cursor.moveToFirst()) {
				bookmark = new Bookmark();
				bookmark.book_id = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				bookmark.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				bookmark.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				bookmark.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"));
				bookmark.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				bookmark.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				bookmark.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				bookmark.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId")))
				{
					bookmark.syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
				}
			}
			cursor.close();
			return bookmark;
		}
	
	/**
	 * Reads rate as text; missing, empty or unparsable values give 0.
	 */
	public float getLastReadPercent(String userId, String mBook_ISBN) {
		BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getBookDownloaded(userId,mBook_ISBN);

		float rate = 0;
		if (cursor.moveToFirst()) {
			try {
				String sRate = cursor.getString(cursor
						.getColumnIndexOrThrow("rate"));
				if (sRate != null && !"".equals(sRate)) {
					rate = Float.parseFloat(sRate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return rate;
	}

	/**
	 * Saves chapter and page as strings with the flag "1"; true when at least one row changed.
	 */
	public boolean updateLastReadState(String msisdn, String book_id,
			int chapter, int pageno, float rate) {
		boolean _ReturnV = false;
		BookDBManager bookDBManager = BookDBManager.getInst();
		long affectedRow = bookDBManager.updateBookLastReadTimeByPage(msisdn, book_id,
				"" + chapter, "" + pageno, rate, "1");
		_ReturnV = (affectedRow >= 1);
		return _ReturnV;
	}
	/**
	 * Tests for a memo at a chapter and page through getCommentByChapterPageno.
	 */
	public boolean checkCommentExist(String msisdn, String book_id, int chapter,
			int pageno) {
		return checkCommentExist(msisdn, book_id, String.valueOf(chapter),
				String.valueOf(pageno));
	}

	public boolean checkCommentExist(String msisdn, String book_id,
			String chapter, String pageno) {
		Comment comment = getCommentByChapterPageno(msisdn, book_id,
				chapter, pageno);

		return (comment != null);
	}
	
	
	
	
	/**
	 * The manager takes the book id first and the user second.
	 */
	public Cursor getSubscriptionDetailByISBN(String mUserId, String bookdid) {
		BookDBManager bookDBMgr = BookDBManager.getInst();
		Cursor cursor = bookDBMgr.getSubscriptionDetailByISBN(bookdid,mUserId);

		return cursor;
	}
	
	

	/**
	 * Starts as read, so a book with no download row counts as read; a rate of null, "" or "0"
	 * counts as unread. Example: "0.0" is not "0", so it counts as read.
	 */
	public boolean isReaded(String userId, String mBook_Id) {
		boolean bHasRead = true;
		BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getBookDownloaded(userId,mBook_Id);

		if (cursor.moveToFirst()) {
			try {
				String sRate = cursor.getString(cursor
						.getColumnIndexOrThrow("rate"));
				if (sRate == null || sRate.equals("") || sRate.equals("0")) {

					bHasRead = false;
				}else{
					bHasRead = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return bHasRead;
	}

	public int insertBookSetting(BookSetting mBookSetting) {
		int _ReturnV = BookDBManager.getInst().insertBookSetting(mBookSetting);
		return _ReturnV;
	}
	
	
	
	/**
	 * Takes only the first recommendation row, since the loop breaks at once, and adds chapter and
	 * page limits when a limitation row exists; null when there is no row.
	 */
	public RecommendBook getRecommendBookByBookID(String userId, String book_id) {
		BookDBManager bookDBMgr = BookDBManager.getInst();
		Cursor cursor = bookDBMgr.getRecommendByBookId(book_id,userId);
		RecommendBook recBook = null;
		if(null != cursor)
		{
			if (cursor.moveToFirst()) {
			do{
				recBook = new RecommendBook();
				recBook.id = cursor.getString(cursor.getColumnIndexOrThrow("recommendId"));
				recBook.productId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				recBook.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				recBook.desc = cursor.getString(cursor.getColumnIndexOrThrow("description"));
				recBook.pic = cursor.getString(cursor.getColumnIndexOrThrow("picURL"));
				recBook.start_date = cursor.getString(cursor.getColumnIndexOrThrow("startTime"));
				recBook.end_date = cursor.getString(cursor.getColumnIndexOrThrow("endTime"));
				recBook.priority = cursor.getString(cursor.getColumnIndexOrThrow("priority"));
				recBook.db_title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				recBook.db_pic = cursor.getString(cursor.getColumnIndexOrThrow("picURL"));
				recBook.user = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				
				BookLimitation sublimit = getBookLimit(recBook.productId);
				if(null != sublimit)
				{
					recBook.chapter = String.valueOf(sublimit.getChapter());
					recBook.page = String.valueOf(sublimit.getPage());
				}
				break;
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return recBook;
	}
	
	
	/**
	 * Null when the book has no limitation row; the cursor must not be null.
	 */
	public BookLimitation getBookLimit(String bookID) {
		BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getBookLimit(bookID);
		BookLimitation mBookLimitation = null;
		if (cursor.moveToFirst()) {
			mBookLimitation = new BookLimitation(bookID);
			mBookLimitation.setChapter(cursor.getInt(cursor.getColumnIndexOrThrow("chapter")));
			mBookLimitation.setPage(cursor.getInt(cursor.getColumnIndexOrThrow("page")));
		}
		cursor.close();
		return mBookLimitation;
	}
	
	/**
	 * Watches the user's setting rows except types 1 and 2, reloading at most once a second.
	 */
	public CursorLoader getBookSettingCursorLoader(Context context, String mUserId) {
		String selection = "userId = ? AND ( type <> 1 AND type <> 2 ) ";
		String[] whereArgs = { mUserId };
		CursorLoader loader = new CursorLoader(context,
				BookDBProvider.URI_BookSetting, null, selection, whereArgs , null);
		loader.setUpdateThrottle(1000);// In ms
		return loader;
	}

	public Cursor getPaintPath(String userId, String bookId, String pageNo) {
		return BookDBManager.getInst().getPaintPath(bookId, userId, pageNo);
	}
	
	public Cursor getPaintNote(String userId, String bookId, String pageNo) {
		return BookDBManager.getInst().getPaintNote(bookId, userId, pageNo);
	}
	
	public Cursor getPaintPathLastSeqId(String userId, String bookId, String pageNo) {
		return BookDBManager.getInst().getPaintPathLastSeqId(bookId, userId, pageNo);
	}
	
	public long insertPaintPath(BookPaint mBookPaint) {
		return BookDBManager.getInst().insertPaintPath(mBookPaint);
	}
	
	/**
	 * Saves a batch of paths for one page, taken from the first path. When the page already has a
	 * path row, its syncId and the last note row's note carry over. Example: with stored syncId
	 * "s1" every new path gets "s1" and is marked modified, and only the first carries the old
	 * note. An empty list returns 0.
	 */
	public long insertPaintPath(List<BookPaint> listBookPaint) {
		if(listBookPaint.size()<1)
			return 0;
		
		BookPaint mBookPaint = null;
		Cursor cursor = getPaintPath(listBookPaint.get(0).getUserId(), 
				listBookPaint.get(0).getBookId(), 
				String.valueOf(listBookPaint.get(0).getPageNo()));
		
		if(null != cursor){
			if(cursor.moveToFirst()){
				mBookPaint = new BookPaint(listBookPaint.get(0).getUserId(), 
						listBookPaint.get(0).getBookId());
				
				mBookPaint.setSyncId(cursor.getString(cursor.getColumnIndexOrThrow("syncId")));
			}
			cursor.close();
		}
		
		cursor = getPaintNote(listBookPaint.get(0).getUserId(), 
				listBookPaint.get(0).getBookId(), 
				String.valueOf(listBookPaint.get(0).getPageNo()));
		
		if(null != cursor){
			// moveToLast picks the last note row in the query's order.
			if(cursor.moveToLast()){
				if(null != mBookPaint){
					mBookPaint.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
				}
			}
			cursor.close();
		}
		
		if (null != mBookPaint) {
			for (int i = 0; i < listBookPaint.size(); i++) {
				// Carry the existing note over to the first path
				if (i == 0) {
					listBookPaint.get(i).setNote(mBookPaint.getNote());
				}

				// Reuse the existing syncId and mark the paths as modified
				if (mBookPaint.getSyncId() != null
						&& !mBookPaint.getSyncId().equals("")) {
					listBookPaint.get(i).setSyncId(mBookPaint.getSyncId());
					listBookPaint.get(i).setIsModified(true);
				}
			}
		}
		
		return BookDBManager.getInst().insertPaintPath(listBookPaint);
	}
	
	/**
	 * Reads the page's syncId first, deletes every path on the page, and queues one sync delete
	 * when rows went and the page was synced.
	 */
	public int deletePaintPath(String userId, String bookId, int pageNo) {
		BookPaint mBookPaint = null;
		Cursor cursor = getPaintPath(userId, 
				bookId, 
				String.valueOf(pageNo));
		
		if(null != cursor){
			if(cursor.moveToFirst()){
				mBookPaint = new BookPaint(userId, 
						bookId);
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId")))
				{
					mBookPaint.setSyncId(cursor.getString(cursor.getColumnIndexOrThrow("syncId")));
				}
			}
			cursor.close();
		}
		
		int delRet = BookDBManager.getInst().deletePaintPath(bookId, userId, String.valueOf(pageNo));
		if(delRet > 0 && mBookPaint.getSyncId() != null && !mBookPaint.getSyncId().equals("")){
			SyncDeleteNote _SyncDeleteNote = new SyncDeleteNote(userId, SyncDeleteNote.notetype.BookPaint.ordinal());
			_SyncDeleteNote.setSyncId(mBookPaint.getSyncId());
			BookDBManager.getInst().insertSyncDeleteNote(_SyncDeleteNote);
		}

		return delRet;
	}
	
	/**
	 * Last read page from the download row; missing or unparsable values give 0.
	 */
	public int getLastReadPage(String bookId) {
		int pageno = 0;
		String userId = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId,
				bookId);

		if (null != cursor) {
			if (cursor.moveToFirst()) {
				try {
					
			        String sPageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
			        if (sPageno != null && !"".equals(sPageno))
			        	pageno = Integer.parseInt(sPageno);
			        
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		return pageno;
	}

	/**
	 * Reads the memo for its syncId, deletes it through the content resolver, then queues a sync
	 * delete for a synced memo that was removed.
	 */
	public void deleteBookMemoInfo(ContentResolver mContentResolver, String userId, String bookId, long memoID) {
		
		BookMemo mBookMemo = getBookMemoInfoById(userId, bookId, String.valueOf(memoID));
		
		int deleteRet = deleteBookMemoInfo(mContentResolver, memoID);
		if(deleteRet > 0)
		{
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmemo 2 SyncId:" + mBookMemo.getSyncId());
			if(mBookMemo.getSyncId() != null && !mBookMemo.getSyncId().equals(""))
			{
				SyncDeleteNote _SyncDeleteNote = new SyncDeleteNote(userId, SyncDeleteNote.notetype.bookMemo.ordinal());
				_SyncDeleteNote.setSyncId(mBookMemo.getSyncId());
				BookDBManager.getInst().insertSyncDeleteNote(_SyncDeleteNote);
			}
		}
	}
	
	/**
	 * Delete by row id through the provider; returns the number of rows removed.
	 */
	public int deleteBookMemoInfo(ContentResolver mContentResolver, long memoID) {
		String selection = BookMemoTable._id+" = ? ";
		String[] whereArgs = { "" + memoID };
		int deleteRet = mContentResolver.delete(BookDBProvider.URI_BookMemo,
				selection, whereArgs);
		return deleteRet;
	}

	/**
	 * Inserts a cut through the provider, adding the page's index within its chapter; a null cut
	 * is ignored.
	 */
	public void insertBookCutInfo(ContentResolver mContentResolver, BookCut mBookCut) {
		if (mBookCut == null) {
			return;
		}

		ContentValues memoInfoValues = new ContentValues();
		memoInfoValues.put("BDId", mBookCut.getBDId());
		memoInfoValues.put("userId", mBookCut.getUserId());
		memoInfoValues.put("bookId", mBookCut.getBookId());		
		memoInfoValues.put("chapter", mBookCut.chapter);
		memoInfoValues.put("pageNo", mBookCut.pageNo);		
		memoInfoValues.put("fileName", mBookCut.fileName);
		memoInfoValues.put("lastModifiedTime", mBookCut.lastModifiedTime);
		int pageInChapter = BookDBManager.getInst().getPageInChapterByBookId(mBookCut.getBookId(), mBookCut.pageNo);
		memoInfoValues.put("pageInChapter", pageInChapter);
		mContentResolver.insert(BookDBProvider.URI_BookCut, memoInfoValues);
	}
	
	/**
	 * Updates a memo by row id. Chapter is written only when non-empty and page only when above 0;
	 * a synced memo also gets its syncId and isModified set to 1.
	 */
	public void updateBookMemoInfo(ContentResolver mContentResolver, BookMemo bookmemo) {
		String selection = BookMemoTable._id+" = ? ";
		String[] whereArgs = { "" + bookmemo._id };
		
		ContentValues memoInfoValues = new ContentValues();
		memoInfoValues.put("BDId", bookmemo.getBDId());
		memoInfoValues.put("userId", bookmemo.getUserId());
		memoInfoValues.put("bookId", bookmemo.getBookId());
		if(!bookmemo.chapter.isEmpty())
		{
			memoInfoValues.put("chapter", bookmemo.chapter);
		}
		if(bookmemo.pageNo > 0)
		{
			memoInfoValues.put("pageNo", bookmemo.pageNo);
		}
		
		if(bookmemo.maskColor != null || !"".equals(bookmemo.maskColor))
		{
			memoInfoValues.put("maskColor", bookmemo.maskColor);
		}
		if(bookmemo.lastModifiedTime != null || !"".equals(bookmemo.lastModifiedTime))
		{
			memoInfoValues.put("lastModifiedTime", bookmemo.lastModifiedTime);
		}
		if(bookmemo.fileName != null || !"".equals(bookmemo.fileName))
		{
			memoInfoValues.put("fileName", bookmemo.fileName);
		}
		if(bookmemo.syncId != null && !"".equals(bookmemo.syncId))
		{
			memoInfoValues.put("syncId", bookmemo.syncId);
			memoInfoValues.put("isModified", 1);
		}

		mContentResolver.update(BookDBProvider.URI_BookMemo, memoInfoValues, selection, whereArgs);
	} 
	
	/**
	 * 取得繪製標記
	 * @param bookMemoId
	 * @return
	 */
	public BookMemo getBookMemoInfoById(String userId, String bookId, String bookMemoId) {
		// Loads a memo by id; the loop keeps the last row it reads. Returns null when there is
		// none.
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
		// BDId is the user id and book id joined by an underscore, the same key the other rows
		// use.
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
		// Passed as the sort order, this clause keeps only the newest row id; -1 means there is
		// none.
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
		values.put("pageInChapter"		, BookDBManager.getInst().getPageInChapterByBookId(bookMemo.getBookId(), bookMemo.pageNo));
		
		// The new row id is parsed from the returned URI and stored on the memo for later updates.
		Uri uri = resolver.insert(BookDBProvider.URI_BookMemo, values);
		
		bookMemo._id = ContentUris.parseId(uri);
	}
	
	/**
	 * 更新上次閱讀時間以及當前閱讀的百分比 
	 * @param bookId
	 * @param chapter
	 * @param rate
	 */
	public void updateBookLastReadTimeByRate(String bookId, String chapter, double rate) {
		// Records the last read chapter and rate with the flag "1".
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
		
		// Besides the page, the scale value is also passed on as the accumulated rate.
		BookDBManager.getInst().updateBookLastReadTimeByPage(userId, bookId, chapter, pageNo, scale, "1");
		BookDBManager.getInst().updateBookAccumulationRate(userId, bookId, scale);	
	}
	
	/**
	 * 獲取最後一次閱讀的章節
	 * @param bookId
	 * @return
	 */
	public String getLastReadChapter(String bookId) {
		// Empty when there is no download row; the cursor may be null here.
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
		// Reads rate as a double; errors leave 0.0. The cursor must not be null.
		double rate = 0.0;
		String userId = SystemManager.getInstance().getCurrentUser();
		
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
		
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
		// These loaders go through a multi-command provider that takes everything from the
		// selection arguments: user, book, then an ORDER BY clause. Each reloads at most once a
		// second.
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
		
		// Draw-line variant: the colour and a "true"/"false" option sit between the book id and
		// the order clause.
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
	
	// One size per font level; the levels match getLetterSpacingList and getFontSizeList(false).
	public int[] getFontSizeList() {
		// Font sizes per level, five on each device class; pads get larger sizes.
		if(SystemManager.getInstance().isPad()) {
			return new int[] {16, 20, 24, 28, 36};
		} else {
			return new int[] {15, 18, 20, 24, 30};
		}
	}

	/**
	 * The same five spacings on pads and phones.
	 */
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
	 * Parses an EPUB file, stores its reading direction ("1" for rtl, else "0"), and rewrites its
	 * chapter rows; isFixReflowable selects the upgrade writer, which marks every chapter
	 * downloaded.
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
	
	/**
	 * EPUB3 parse: also saves the orientation when present, and uses the page-driven chapter
	 * builder only for fix-reflowable books of type 7.
	 */
	public boolean parseEpub3Mata(Context context, int bookType, String bookId, String filePath, boolean isFixReflowable) {
		EPubParser ePubParser = new EPubParser(filePath);
		boolean mTempParseSucc = ePubParser.parse(isFixReflowable);
		
		if(mTempParseSucc) {
			BookDBManager.getInst().updateBookDirection(bookId, ePubParser.getDirection().equalsIgnoreCase("rtl") ? "1" : "0");
			EPubBaseStructure.EpubInfo ePubInfo = ePubParser.getEPubInfo();
			if (ePubInfo != null && ePubInfo.orientation != null) {
				BookDBManager.getInst().updateBookDownloadedOrientation(SystemManager.getInstance().getCurrentUser(), bookId, ePubInfo.orientation);
			}
			insertChpaterInfo(bookId, ePubParser, isFixReflowable && bookType == 7);
		}
		
		return mTempParseSucc;
	}
	
	/**
	 * Rebuilds the chapter, chapter-downloaded and item rows of a book from a parsed EPUB. Old
	 * rows are deleted first, then the new lists are built and inserted together at the end. With
	 * newParser the chapter list is rebuilt from the page order; otherwise the parser's chapters
	 * are used as they are.
	 */
	public void insertChpaterInfo(String bookId, EPubParser ePubParser, boolean newParser) {
		String userId = SystemManager.getInstance().getCurrentUser();
		// Copies of the original chapters keep the parser's order for assignRealOrder, because the
		// new-parser path adds to and removes from objs.
		ArrayList<ChapterItem> backupList = new ArrayList<ChapterItem>();
		ArrayList<ChapterItem> objs = ePubParser.getChapterItems();
		for(ChapterItem item : objs) { 
			backupList.add(new ChapterItem(item));
		}
		Map<String, String> page = ePubParser.getPageList();
		
		BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
		BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
		BookDBManager.getInst().deleteBookAllItemDetail(bookId);
		
		ArrayList<ChapterDownloaded> listChapterDownloaded = new ArrayList<ChapterDownloaded>();
		ArrayList<ChapterDetail> listChapterDetail = new ArrayList<ChapterDetail>();
		ArrayList<ItemDetail> listItemDetail = new ArrayList<ItemDetail>();
		
		int chapterCount = objs.size();
		int pageCount = page.size();
		ArrayList<ChapterItem> newObjs = new ArrayList<ChapterItem>();
		
		// The page map is keyed "1" to "n"; pageNames holds the names in that order.
		if(newParser && chapterCount != 0 && pageCount != 0) {
			ArrayList<String> pageNames = new ArrayList<String>();
			for (int index=0; index<pageCount; index++){
				pageNames.add(page.get(String.valueOf(index+1)));
			}
			
			// step 1. 處理書封
			for(int index=0 ; index<pageCount ; index++) {
				// The first page named like "p-cover" without a matching chapter gets a synthetic
				// cover chapter inserted first and shown in the catalog.
				if(pageNames.get(index).toLowerCase().contains("p-cover")) {
					boolean hasCover = false;
					for(int subindex=0 ; subindex<chapterCount ; subindex++) {
						if(objs.get(subindex).content_src.toLowerCase().contains("p-cover")) {
							hasCover = true;
							break;
						}
					}
					
					if(!hasCover) {
						ChapterItem chapterItem = new ChapterItem("1", 0, "書封", pageNames.get(index), "", true);
						objs.add(0, chapterItem);
					}
					break;
				}
			}
			
			// step 2. 版權頁
			for(int index=pageCount-1 ; index>=0 ; index--) {
				// Scanning from the last page, a "p-colophon" page without a matching chapter gets
				// a synthetic chapter added at the end.
				if(pageNames.get(index).toLowerCase().contains("p-colophon")) {
					boolean hasColophon = false;
					for(int subindex=objs.size()-1 ; subindex>=0 ; subindex--) {
						if(objs.get(subindex).content_src.toLowerCase().contains("p-colophon")) {
							hasColophon = true;
							break;
						}
					}
					
					if(!hasColophon) {
						// A synthetic colophon chapter takes the next id after the original count
						// and goes at the end. The inner loop checks every chapter in objs,
						// including one shifted by the cover insert.
						ChapterItem chapterItem = new ChapterItem(String.valueOf(++chapterCount), 0, "版權頁", pageNames.get(index), "", true);
						objs.add(chapterItem);
					}
					break;
				}
			}
			
			// step 3. 其他頁
			int newCount = 0;
			// Walks every page and matches the first remaining chapter whose source contains the
			// page name. Each match yields a new chapter with the next number and is removed from
			// objs, so it cannot match again.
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
					// When the following chapter also points into this page, index steps back so
					// the page runs again and that chapter is emitted too. Example: two chapters
					// inside page "p-003" produce two new chapters for one page.
					if(objs.size() > dataIndex+1) {
						if(objs.get(dataIndex+1).content_src.toLowerCase().contains(pageName.toLowerCase())) {
							has = true;
						}
					}
					
					objs.remove(dataIndex);
					if(has) {
						index--;
					}
				} else {
					// Pages with no chapter get a hidden entry named from the page:
					// "p-fmatter-NNN" gives "插圖" plus the number, "p-titlepage" gives "書名頁", and
					// other "p-" names use the three characters after "p-". Example: "p-012" reads
					// "012", so the name is "內文頁12"; a 0 or unparsable number leaves the name
					// empty.
					String name = "";
					if(pageName.toLowerCase().startsWith("p-fmatter-")) {
						String num = pageName.substring("p-fmatter-".length(), "p-fmatter-".length()+3);
						int id = 0;
						try {
							id = Integer.parseInt(num);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						name = id > 0 ? "插圖" + id : "";
						ChapterItem chapterItem = new ChapterItem(String.valueOf(++newCount), 0, name, pageName, "", false);
						newObjs.add(chapterItem);
					} else if(pageName.startsWith("p-titlepage")) {
						name = "書名頁";
						ChapterItem chapterItem = new ChapterItem(String.valueOf(++newCount), 0, name, pageName, "", false);
						newObjs.add(chapterItem);
					} else if(pageName.contains("p-") && pageName.length() > 4) {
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
			// Renumbers the result 1 to n in page order, replacing the counters used above.
			for(int index=0; index<newObjs.size(); index++) {
				ChapterItem chapterItem = newObjs.get(index);
				chapterItem.id = String.valueOf((index+1));
			}
		}
		
		// Chapter rows get id bookId_n and the composite BDId; showInCatalog decides which entries
		// assignRealOrder numbers.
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
		
		// Start empty and carry over: a page that matches no chapter source exactly inherits the
		// previous page's chapter. Example: page 1 "a.xhtml" starts chapter 1 and page 2 "b.xhtml"
		// matches nothing, so both get chapter bookId_1 and items bookId_1_1 and bookId_1_2.
		String pchapterId = "";
		String achapterId = "";
		for (int index = 1; index <= page.size(); index++) {
			// parse filename to chapter
			
			String pagePath = page.get(String.valueOf(index));
			if(pagePath != null) {
				
				if(newParser) {
					for(ChapterItem item : newObjs) {
						// Exact path match here, not the substring match used when building
						// newObjs; with several matches the last one wins.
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
		
		// realOrder must be set before insertChapterDetail writes the rows.
		assignRealOrder(backupList, listChapterDetail);
		
		BookDBManager.getInst().insertChapterDownloaded(listChapterDownloaded);
		BookDBManager.getInst().insertChapterDetail(listChapterDetail);
		BookDBManager.getInst().insertItemDetail(listItemDetail);
	}
	
	/**
	 * Numbers the catalog-visible details in the parser's original order: for each original item,
	 * the first visible detail with the same label gets the next number. Details never matched
	 * keep their default realOrder, and synthetic cover or colophon entries get one only when a
	 * label matches.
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
	
	/**
	 * Simpler path: one chapter, one chapter-downloaded row and one item row per parser chapter;
	 * the item's rank is the chapter number and its id ends in "_1".
	 */
	public void insertChpaterInfo(String bookId, ArrayList<ChapterItem> chapterList){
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
			chapterDownloaded.chapterId = chapterId;
			chapterDownloaded.bookId 	= bookId;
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
	 * Same as insertChpaterInfo with a chapter list, but every row is marked downloaded and each
	 * item gets page 1 and its chapter number.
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
	 * Adds one placeholder chapter, downloaded row and item for a PDF, all keyed by pdfItemId with
	 * chapter, rank and page -1; earlier rows are not cleared.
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
	 * On a good parse the chapter rows are stored with destFilePath as their book key; the id goes
	 * only to the parser.
	 */
	public boolean parsePurePdfMata(String destFilePath,String id) {
		PurePdfMeta pdfMeta = new PurePdfMeta(destFilePath,id);
		boolean parseOK = pdfMeta.parse();
		if(parseOK)
			insertChpaterInfoByPurePDF(destFilePath, pdfMeta.chapterList);
		return parseOK;
	}

	/**
	 * Clears the book's rows first, so a null or empty chapter map leaves the book with none. Each
	 * page of a chapter becomes an item with id chapterId_page and rank equal to the page; HashMap
	 * key order is unspecified, so rows are not built in chapter order.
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
		// Loads only the row id and description of the book detail.
		String[] projection = {BookDetailTable._id, "description"};
		String selection = "bookId = ? ";
		String selectionArgs[] = {bookId};

		CursorLoader cursorLoader = new CursorLoader(activity, BookDBProvider.URI_BookDetail, projection, selection, selectionArgs, null);
		cursorLoader.setUpdateThrottle(1000L);
		return cursorLoader;
	}

	/**
	 * Default catalog loader: not EPub, with download info, in chapter order.
	 */
	public CursorLoader getMonitorBookInfoCatalogByMaskCursorLoader(Activity activity, String bookId, boolean asc){
		return getMonitorBookInfoCatalogByMaskCursorLoader(activity,bookId,asc,false,true);
	}

	// The same rows as the loader above (not EPub, catalog only), read at once.
	public Cursor syncGetMonitorBookInfoCatalogByMaskCursorLoader(String userId, String bookId, boolean asc){
		// Selection layout for the catalog provider: user, book, a null slot, ORDER BY clause,
		// EPub flag, include-download-info flag, follow-real-order flag. This synchronous form
		// fixes the last three to "0", "1", "0" and returns a cursor the caller closes.
		String[] selectionArgs = {userId, bookId, null, "ORDER BY chapter " + (asc ? "ASC " : "DESC "), "0", "1", "0"};
		return HBApplication.getAppContext().getContentResolver().query(BookMutliCmdProvider.URI_GetBookChapterDownloadInfoByMask, null, null, selectionArgs, null);
	}

	public CursorLoader getMonitorBookInfoCatalogByMaskCursorLoader(Activity activity, String bookId,boolean asc, boolean isEpub, boolean isOutline){
		return getMonitorBookInfoCatalogByMaskCursorLoader(activity,bookId,asc,isEpub,isOutline,false);
    }

	/**
	 * isFollowRealOrder switches both the flag and the sort column, from chapter to the realOrder
	 * that assignRealOrder sets.
	 */
	public CursorLoader getMonitorBookInfoCatalogByMaskCursorLoader(Activity activity, String bookId,boolean asc, boolean isEpub, boolean isOutline,boolean isFollowRealOrder){
		String userId = SystemManager.getInstance().getCurrentUser();
		String isBookRead = isEpub?"1":"0";
		String isIncludeDownLoadInfo = isOutline?"1":"0";
		String isFollowRealOrderStr = isFollowRealOrder?"1":"0";
		String orderByColumnName = isFollowRealOrder?"realOrder":"chapter";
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
		// Summaries are every row except chapter_no -2; the guide loader below reads only that
		// row.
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
        // The third argument "catalogOrder" is passed only when isbuySort is true.
        String selectionArgs[] = isbuySort?new String[]{userId, bookId,"catalogOrder"}:new String[]{userId, bookId};
		CursorLoader cursorLoader = new CursorLoader(activity, BookDBProvider.URI_EPubChapterListLoader, null, null, selectionArgs, null);
		cursorLoader.setUpdateThrottle(1000L);
		return cursorLoader;
	}
	
	public CursorLoader getMonitorBookCatalogByMaskCursorLoader(Activity activity, String bookId, boolean isEpub, boolean isOutline){
		return getMonitorBookInfoCatalogByMaskCursorLoader(activity,bookId,true,isEpub,isOutline);
	}
	
	/**
	 * isMask picks the masked item query; otherwise the loader reads the streaming download queue
	 * for the chapter.
	 */
	public CursorLoader getMonitorChapterAllItemCursorLoader(Activity activity, String bookId, int chapterId, boolean isMask) {
				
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
	 * The masked path passes true for the trial flag.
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
		// Chapters the mask marks as not readable, in the order the query returns them.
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
	 * Allowed chapters pass; others show the join-rent dialog with no package id and return false.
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
	 * A null cursor returns false; a cursor with no rows means no limit and returns true;
	 * otherwise the chapter must equal one of the readable chapters, and Objects.equals also
	 * matches two nulls.
	 */
	public boolean checkTrialBookChapter(String bookId, String chapterName){		
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByChapter(bookId);
		if(cursor != null){
			boolean result = true;//if no limit data but call this function, return default true
			if(cursor.moveToFirst()){
				result = false;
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
	 * Same three cases as checkTrialBookChapter, for page numbers.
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
	
	/**
	 * Readable chapters from the limitation rows; empty when there are none or the cursor is null.
	 */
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
	 * Array forms of the lists above; an empty list gives an empty array.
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
	public String[] getBookLimitationCanReadChapterList(String bookId){
		ArrayList<String> readChapterList = getBookLimitationCanReadListByChapter(bookId);
		if(!readChapterList.isEmpty()){
			String readList[] = new String[readChapterList.size()];
			for(int i=0; i<readChapterList.size() ; i++ ){
				readList[i] = readChapterList.get(i);
			}
			return readList;
		}else{
			return new String[] {};
		}
	}
	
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
	 * Builds the notify request from the saved mission tokens, or empty strings without a token,
	 * with type "0"; orderType is passed on in the slot the next method reads as
	 * bookMaskListNotRead_cnt.
	 */
	public void buyOrJoinOrSubscribe(Activity activity, String bookId, String bookName, String isbn, String pkgId, boolean payInfoIsNull, boolean isAlreadyRequestNotified, int orderType, final BookNotifyTicketListener bookNotifyTicketListener){
		String userId = SystemManager.getInstance().getCurrentUser();
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		OrderBookNotificationParam obnp = new OrderBookNotificationParam(token != null ? token.getX_CSRF_TOKEN() : "", token != null ? token.getX_AUTH_TOKEN() : "", "0", isbn, bookId, pkgId, userId, bookName);
		buyOrJoinOrSubscribe(activity, obnp, payInfoIsNull, isAlreadyRequestNotified, orderType, bookNotifyTicketListener);
	}

	public void buyOrJoinOrSubscribe(Activity activity, OrderBookNotificationParam obnp ,boolean payInfoIsNull, boolean isAlreadyRequestNotified, int bookMaskListNotRead_cnt, final BookNotifyTicketListener bookNotifyTicketListener){
		// Does nothing offline. A logged-in user with pay info toggles the new-issue notice;
		// otherwise a count of 0 or type "2" shows the buy dialog and anything else the join-rent
		// dialog. Example: through the overload above with orderType 1, a user not logged in sees
		// the join-rent dialog.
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
	
	/**
	 * 顯示「加入喜好書單」Dialog
	 *
	 * @param activity
	 */
	private void showBuyBookDlg(final Activity activity) {

		// Logged-in users are offered the monthly package page; others go to login, and the
		// activity finishes after starting it unless it is MainActivityV5.
		final boolean isLogin = PersonalLogic.getInstance().isLogin();

		String rightBtnText;
		String message;
		if (isLogin) {
			rightBtnText = activity
					.getString(R.string.kbook_alert_add_to_monthly);
			message = "加入";
		} else {
			rightBtnText = activity.getString(R.string.kbook_alert_no_login);
			message = "確定";
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment
				.newInstance(2, R.style.KollectDialog);
		dialogFragment.setTitle(activity.getString(R.string.kbook_alert)
				+ "\n\n" + rightBtnText);
		dialogFragment.setCancelable(false);
		dialogFragment.setLeftButton(activity.getString(R.string.reader_button_no), new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SystemManager.getInstance().setUtmStr("");
				dialogFragment.dismiss();
			}
		});
		dialogFragment.setRightButton(message,  new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();

				// 1. 是否有網路連線？否-> 直接關閉 Dialog
				if (isLogin) {
					if (HBApplication.getInstance().isNetworkConnectivity()) {
						SystemManager.getInstance().addToMonthPkgURI(activity);
					}
				} else {
					SystemManager.getInstance().setUtmStr("");
					Intent intent = new Intent();
					intent.setClass(activity, WebLoginActivity.class);
					activity.startActivity(intent);
					if (!(activity instanceof MainActivityV5)) {
						activity.finish();
					}
				}
			}
		});

		// The dialog fragment needs a support FragmentManager; from any other activity nothing is
		// shown and only a warning is logged.
		if(activity instanceof FragmentActivity){
			dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "KollectDialogFragment");
		}else{
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}
	
	/**
	 * Same pattern for buying one book: logged in and online opens the book's purchase page,
	 * otherwise the login screen.
	 */
	public void showGoToBookstoreBuyBook(final Activity activity, final String bookId) {

		final boolean isLogin = PersonalLogic.getInstance().isLogin();

		String rightBtnText;
		if (isLogin) {
			rightBtnText = activity.getString(R.string.kbook_alert_go_to_bookstore_buy);
		} else {
			rightBtnText = activity.getString(R.string.kbook_alert_no_login);
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment
				.newInstance(2, R.style.KollectDialog);
		dialogFragment.setTitle(activity.getString(R.string.kbook_alert)
				+ "\n\n" + rightBtnText);
		dialogFragment.setCancelable(false);
		dialogFragment.setLeftButton(
				activity.getString(R.string.reader_button_no), new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogFragment.dismiss();
					}
				});
		dialogFragment.setRightButton("確定", new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();

				// 1. 是否有網路連線？否-> 直接關閉 Dialog
				if (isLogin) {
					if (HBApplication.getInstance().isNetworkConnectivity()) {
						SystemManager.getInstance().buyBookURI(activity, bookId);
					}
				} else {
					Intent intent = new Intent();
					// Pads build the Intent with the application context, phones with the
					// activity; both then start it from the activity.
					if (SystemManager.getInstance().isPad()) {
						intent.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
						activity.startActivity(intent);
						if (!(activity instanceof MainActivityV5)) {
							activity.finish();
						}
					}else{
						intent.setClass(activity, WebLoginActivity.class);
						activity.startActivity(intent);
						if (!(activity instanceof MainActivityV5)) {
							activity.finish();
						}
					}
				}
			}
		});

		if (activity instanceof FragmentActivity) {
			dialogFragment.show(((FragmentActivity) activity)
					.getSupportFragmentManager(), "KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	/**
	 * 1.未登入 → showDialogForLogin(activity, 0)
	 * 2.已登入 → showDialogForRent(activity, pkgId, 0)
	 */
	public void showJoinRentDlg(final Activity activity, final String pkgId) {
		// Logged-in users get rent dialog type 0, others login dialog type 0.
		if (PersonalLogic.getInstance().isLogin()) {
			showDialogForRent(activity, pkgId,0);
		} else {
			showDialogForLogin(activity,0);
		}
	}

	/**
	 * 1.未登入 → showDialogForLogin(activity, 0)
	 * 2.已登入 → showDialogForRent(activity, pkgId, type)
	 */
	public void showJoinRentDlg(final Activity activity, final String pkgId, int type) {
		// Like the two-argument form, but the rent dialog type comes from the caller; the login
		// dialog stays type 0.
		if (PersonalLogic.getInstance().isLogin()) {
			showDialogForRent(activity, pkgId,type);
		} else {
			showDialogForLogin(activity, 0);
		}
	}

	/**
	 * 租書提醒dialog
	 */
	public void showDialogForRent(final Activity activity, final String mPkgId, int type) {

		String rightBtnText;
		String message;

		// A saved promotion, with both title and URL non-empty, overrides the type and sends the
		// right button to the promotion URL instead of the package page.
		final String promotionDialogText = UserPreferencesManager.getInstance().getPrefPromotionDialogTitle();
		final String promotionTargetUrl = UserPreferencesManager.getInstance().getPrefPromotionDialogUrl();

		if (!promotionDialogText.isEmpty()
				&& !promotionTargetUrl.isEmpty()) {
			rightBtnText = activity.getString(R.string.dialog_rent_v2_right_btn);
			message = "\n" + promotionDialogText;
		} else if (type == 0) {
			// Type 0 and any type other than 1 or 2 show the same default text under the alert
			// header.
			String noLoginText = activity.getString(R.string.kbook_alert_go_to_rent);
			rightBtnText = activity.getString(R.string.dialog_login_v1_right_btn);
			message = activity.getString(R.string.kbook_alert) + "\n\n" + noLoginText;
		} else if (type == 1) {
			String noLoginText = activity.getString(R.string.kbook_alert_go_to_rent_v2);
			rightBtnText = activity.getString(R.string.dialog_rent_v2_right_btn);
			message = "\n" + noLoginText;
		} else if (type == 2) {
			String noLoginText = activity.getString(R.string.kbook_alert_go_to_rent_v3);
			rightBtnText = activity.getString(R.string.dialog_rent_v2_right_btn);
			message = "\n" + noLoginText;
		} else {
			String noLoginText = activity.getString(R.string.kbook_alert_go_to_rent);
			rightBtnText = activity.getString(R.string.dialog_login_v1_right_btn);
			message = activity.getString(R.string.kbook_alert) + "\n\n" + noLoginText;
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment
				.newInstance(2, R.style.KollectDialog);
		dialogFragment.setTitle(message);
		dialogFragment.setCancelable(false);
		dialogFragment.setLeftButton(
				activity.getString(R.string.reader_button_no), new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SystemManager.getInstance().setUtmStr("");
						dialogFragment.dismiss();
					}
				});
		dialogFragment.setRightButton(rightBtnText, new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();

				// 1. 是否有網路連線？否-> 直接關閉 Dialog
				if (HBApplication.getInstance().isNetworkConnectivity()) {
					if (!promotionDialogText.isEmpty()
							&& !promotionTargetUrl.isEmpty()) {
						SystemManager.getInstance().addToPromotionURI(activity,promotionTargetUrl,"");
					} else {
						SystemManager.getInstance().addToMonthPkgURI(activity, mPkgId);
					}
				}
			}
		});

		if (activity instanceof FragmentActivity) {
			dialogFragment.show(((FragmentActivity) activity)
					.getSupportFragmentManager(), "KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	/**
	 * 登入提醒dialog
	 */
	public void showDialogForLogin(final Activity activity, int type) {
		String rightBtnText;
		String message;

		// Login prompt texts: type 0 and unknown types share the default message under the alert
		// header, while 1 and 2 use shorter variants.
		if (type == 0) {
			String noLoginText = activity.getString(R.string.kbook_alert_no_login);
			rightBtnText = activity.getString(R.string.dialog_login_v1_right_btn);
			message = activity.getString(R.string.kbook_alert) + "\n\n" + noLoginText;
		} else if (type == 1) {
			String noLoginText = activity.getString(R.string.kbook_alert_no_login_v2);
			rightBtnText = activity.getString(R.string.dialog_login_v2_right_btn);
			message = "\n" + noLoginText;
		} else if (type == 2) {
			String noLoginText = activity.getString(R.string.kbook_alert_no_login_v3);
			rightBtnText = activity.getString(R.string.dialog_rent_v2_right_btn);
			message = "\n" + noLoginText;
		} else {
			String noLoginText = activity.getString(R.string.kbook_alert_no_login);
			rightBtnText = activity.getString(R.string.dialog_login_v1_right_btn);
			message = activity.getString(R.string.kbook_alert) + "\n\n" + noLoginText;
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment
				.newInstance(2, R.style.KollectDialog);
		dialogFragment.setTitle(message);
		dialogFragment.setCancelable(false);
		dialogFragment.setLeftButton(
				activity.getString(R.string.reader_button_no), new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogFragment.dismiss();
					}
				});
		dialogFragment.setRightButton(rightBtnText, new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
					Intent intent = new Intent();
					if (SystemManager.getInstance().isPad()) {
						intent.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
						activity.startActivity(intent);
						if (!(activity instanceof MainActivityV5)) {
							activity.finish();
						}
					}else{
						intent.setClass(activity, WebLoginActivity.class);
						activity.startActivity(intent);
						if (!(activity instanceof MainActivityV5)) {
							activity.finish();
						}
					}
			}
		});

		if (activity instanceof FragmentActivity) {
			dialogFragment.show(((FragmentActivity) activity)
					.getSupportFragmentManager(), "KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	/**
	 * Dialog for Call Center Call.
	 */
	public void showCallCenterDlg(final Context context) {
		// Notice that the trial book failed, with a single confirm button; back can dismiss it.
		Dialog dialog = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog, context.getString(R.string.kbook_alert) + "\n\n" + context.getString(R.string.reader_trailbook_fail),
				"確認", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
			@Override
			public void onLeftBtnOnClick() {
			}

			@Override
			public void onRightBtnOnClick() {
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * 查詢此書籍是否有試讀章節
	 * @param bookId
	 * @return 試讀章節數 > 0
	 */
	public boolean checkTrialChByBook(String bookId) {
		// True when the book has any chapter limitation row; a null cursor counts as none.
		int mBookLimitationCanReadSize = 0;
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByChapter(bookId);
		if (cursor != null) {
			mBookLimitationCanReadSize = cursor.getCount();
			cursor.close();
		}
		Log.d("", "checkTrialChByBook " + mBookLimitationCanReadSize);
		return mBookLimitationCanReadSize > 0;
	}

	/**
	 * 查詢此書籍是否有試讀頁數
	 * @param bookId
	 * @return 試讀頁數資料筆數 > 0
	 */
	public boolean checkTrialChPageByBook(String bookId) {
		// 查詢此書的DB資料，看是否有「試讀頁數」資料
		int mBookLimitationCanReadListByPageSize = 0;
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByPage(bookId);
		if (cursor != null) {
			mBookLimitationCanReadListByPageSize = cursor.getCount();
			cursor.close();
		}
		return mBookLimitationCanReadListByPageSize > 0;
	}

	/**
	 * 推播直接購買 Reader or BookInfo
	 * @param controller
	 * @param bookid
	 */
	public void clickPushBuyBook(OnFragmentAction controller, String bookid) {
		clickBuyBook(controller, bookid, BookSelfType.Push_Msg);
	}

	public void clickBuyBook(final OnFragmentAction controller, String bookId, BookSelfType bookSelfType) {

		boolean isCanRead = false;

		// Needs network first. A book missing locally, or blocked by its rent or buy state, gets
		// the store purchase prompt; a readable or recommended book opens through
		// BookShelfLogic.openBookOrInfo.
		if (!SystemManager.checkNetWorkState(controller.getActivity())) {
			return;
		}

		// 檢查書是否還能閱讀
		BookInfo bookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);

		try {

			if (bookInfo != null) {
				isCanRead = true;
				if (!bookInfo.getIsRecommend()) {

					if (bookInfo.isBookOff()) {
						// An off book stays readable only through an extend record that is not
						// off, and a timed-off rental only through an extend record that is
						// time-on. Example: order type 1, not off, not time-on, no extend record
						// gives false, so the purchase prompt shows.
						isCanRead = bookInfo.getExtendInfo() != null && !bookInfo.getExtendInfo().isBookOff();
						if (SystemManager.DBG_MSG) {
							if (isCanRead)
								Log.w("BookLogic", "書籍已退租 or 退書");
						}
					}

					if (1 == bookInfo.getOrderType() && isCanRead && !bookInfo.isBookTimeOn()) {
						isCanRead = bookInfo.getExtendInfo() != null && bookInfo.getExtendInfo().isBookTimeOn();
						if (SystemManager.DBG_MSG) {
							if (isCanRead)
								Log.w("BookLogic", "書籍已下架");
						}
					}
				}
			}

			if (isCanRead) {
				// 可以讀這本書時：進入BookInfo
				BookShelfLogic.getInstance().openBookOrInfo(bookInfo, bookId, controller.getActivity(),
						bookSelfType, false, "", "", "");
			} else {
				showGoToBookstoreBuyBook(controller.getActivity(), bookId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 推播直接租書 Reader or BookInfo
	 * @param controller
	 * @param bookid
	 * @param pkgid
	 */
	public void clickPushRentBook(OnFragmentAction controller, String bookid, String pkgid) {

		// Push entry for renting: book info is read before the network check, and an app update in
		// progress shows the waiting dialog instead.
		String userid = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(userid, bookid);

		if (!SystemManager.checkNetWorkState(controller.getActivity())) {
			return;
		}

		if (SyncDataLogic.AppUpdateState.APP_UPDATEING == SyncDataLogic.getInstance().getAPPUpdateStatus(SystemManager.getInstance().getCurrentUser())) { //若正在更新狀態
			this.showOverWaitingDlg(controller.getActivity());
			return;
		}

		// This branch opens nothing: it either re-syncs the book list and asks the user to wait,
		// or prompts to rent the pushed package.
		if (bookInfo == null) {//書單中無此書

			// 未指定書單或書單可用：更新書單並請使用者稍候；否則推薦租書
			if (pkgid == null || "".equals(pkgid) || getInstance().isAvailablePKG(userid, pkgid)) {
				SyncDataLogic.getInstance().syncBookList(false);
				this.showOverWaitingDlg(controller.getActivity());
				return;
			}
			getInstance().showJoinRentDlg(controller.getActivity(), pkgid);
			return;
		}

		if(!bookInfo.getIsRecommend()){

			// A rental out of its window with no usable extend window gets the off-shelf notice
			// and stops.
			if (1 == bookInfo.getOrderType() && !bookInfo.isBookTimeOn()
					&& (bookInfo.getExtendInfo() == null || !bookInfo.getExtendInfo().isBookTimeOn())) {
				// 書籍目前已下架
				Dialog dialog = new CustomAlertDialogBuilder(controller.getActivity(), R.style.ShelfBookInfoDialog, "很抱歉! 此書籍已下架，請選擇其他刊物進行閱讀。",
						"確定", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onLeftBtnOnClick() {
					}

					@Override
					public void onRightBtnOnClick() {
					}
				});
				dialog.setCancelable(true);
				dialog.show();
				return;
			}

			// 書籍已退租
			if (bookInfo.isBookOff()) {
				// An off book with no extend record, or with an extend record that is also off,
				// gets the join-rent dialog for the pushed package.
				if (bookInfo.getExtendInfo() == null) {
					getInstance().showJoinRentDlg(controller.getActivity(), pkgid);
					return;
				}
				if (bookInfo.getExtendInfo().isBookOff()) {
					getInstance().showJoinRentDlg(controller.getActivity(), pkgid);
					return;
				}
			}
		}

		// 進入BookInfo
		BookShelfLogic.getInstance().openBookOrInfo(bookInfo, bookid,
				controller.getActivity(), BookSelfType.Push_Msg, false, "", "", "");
	}
	
	/**
	 * 是否已逾期（上次更新後超過30天）
	 * @param bookInfo
	 * @return
	 */
	private boolean checkMonthExpire(BookInfo bookInfo)
	{
		// Only rentals, or books with an extend record, are checked; all others read as not
		// expired.
		if (1 != bookInfo.getOrderType() && (bookInfo == null || bookInfo.getExtendInfo() == null))
			return false;
		
		String userid = SystemManager.getInstance().getCurrentUser();
		
		String lastupdate = PersonalLogic.getInstance().getLastUpdate(userid);
		
		try {
			
			// lastupdate is in seconds, and 2592000 seconds is 30 days. Example: an update at
			// 1,000,000 s expires once the clock passes 3,592,000,000 ms; a value that does not
			// parse reads as not expired.
			long updatetime 	= Long.parseLong(lastupdate);
			
			// 上次更新時間(秒) + 30天，換算成毫秒後與現在比較
			if ((updatetime + 2592000L) * 1000L < System.currentTimeMillis())
				return true;
			
		} catch (Exception e) {
		}
		
		return false;
	}
	
	/**
	 * 顯示「喜好書單逾期」警告Dialog
	 * @param activity
	 */
	public void showOverMonthlyDlg(Activity activity){
		// Notice that the book list is too old, with one confirm button; back cannot close it.
		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
		dialogFragment.setCancelable(false);
		dialogFragment.setTitle("Hello~ 您太久沒有更新書籍囉! 請先連線取得最新書單再試^___^");
		dialogFragment.setLeftButton("確定", new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialogFragment.dismiss();
			}
		});
		if(activity instanceof FragmentActivity){
			dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "KollectDialogFragment");
		}else{
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		} 
	}
	
	/**
	 * 顯示「喜好書單逾期,等待更新」警告Dialog
	 * @param activity
	 */
	public void showOverWaitingDlg(Activity activity){
		// Shown while the book list is still updating, used by clickPushRentBook.
		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
		dialogFragment.setCancelable(false);
		dialogFragment.setTitle("Hello~ 書單尚未更新完成! 請先取得最新書單後再試^___^");
		dialogFragment.setLeftButton("確定", new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
			}
		});
		if(activity instanceof FragmentActivity){
			dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "KollectDialogFragment");
		}else{
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}
	
	/**
	 * 已退書 -> 提示購買或刪除
	 */
	public void showUnBuyDlg(final Context context, final BookInfo bookInfo) {

		// Delete is offered only for a downloaded copy; without one no left label is passed. The
		// right button opens the book's purchase page.
		String leftStr = null;
		if(bookInfo.getIsDownloaded()) leftStr = "刪除";
		else leftStr = null;

		Dialog dialog = new CustomAlertDialogBuilder(
				context,
				R.style.ShelfBookInfoDialog,
				"很抱歉~ 您已退書，無權限閱讀此書籍!",
				leftStr,
				"購買",
				new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onRightBtnOnClick() {
						SystemManager.getInstance().buyBookURI(context, bookInfo.getBook_id());
					}

					@Override
					public void onLeftBtnOnClick() {
						deleteBookWithLoading(bookInfo,context,false);
					}
				});
		dialog.setCancelable(true);
		dialog.show();
	}


	/**
	 * 月租書已退租 -> 提示申租或刪除
	 */
	public void showUnRentDlg(final Context context, final BookInfo bookInfo, final boolean showRemoveBtn) {

		String leftStr;
		// The left label is delete only for a downloaded copy with showRemoveBtn, otherwise the no
		// label. The left click always clears the utm tag and deletes whenever showRemoveBtn is
		// true.
		if (bookInfo.getIsDownloaded() && showRemoveBtn) leftStr = "刪除";
		else leftStr = context.getString(R.string.reader_button_no);

		Dialog dialog = new CustomAlertDialogBuilder(
				context,
				R.style.ShelfBookInfoDialog,
				"很抱歉~ 您已退租，無權限閱讀此書籍!",
				leftStr,
				"申租",
				new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onRightBtnOnClick() {
						SystemManager.getInstance().addToMonthPkgURI(context);
					}

					@Override
					public void onLeftBtnOnClick() {
						SystemManager.getInstance().setUtmStr("");
						if(showRemoveBtn) deleteBookWithLoading(bookInfo,context,false);
					}
				});
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * 書籍已下架 Dialog
	 */
	public void showBookTimeOffDlg(final Context context, final BookInfo bookInfo, int bookLineStatus) {
		String bookIsOff;
		// Status 1, used for blog opens, picks the longer text; any other value picks the short
		// off-shelf notice.
		if(bookLineStatus == 1){
			bookIsOff = "本書已下架，可嘗試更新書單或到Hami書城電子書購買閱讀。";
		}else{
			bookIsOff = "很抱歉~ 此書籍已下架!";
		}

		Dialog dialog = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog, bookIsOff,
				"確定", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
			@Override
			public void onLeftBtnOnClick() {
			}

			@Override
			public void onRightBtnOnClick() {
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

    /**
     * Selects the message openBookErrorDialog shows and reports.
     */
    public enum BookErrorType
    {
        BookError,
        ChapterError,
        ImportBookError
    }

    public void showBookTimeOffIsDelNoteDlg(Context ctx, final OpenBookParams openBookParams)
    {
        // Offers to delete the bookmark that led to a withdrawn book; without a bookmark id
        // nothing is shown.
        if (null == openBookParams || null == openBookParams.bookMark_id)
        {
            return;
        }

        final String msg = "很抱歉~ 此書籍已下架!\n是否刪除此筆資料？";
        final Dialog alertDlg = new CustomAlertDialogBuilder(ctx, R.style.ShelfBookInfoDialog, msg, "取消", "刪除", new CustomAlertDialogBuilder.CustomAlertDialogListener()
        {
            public void onLeftBtnOnClick()
            {

            }

            public void onRightBtnOnClick()
            {
                BookLogic.this.deleteCurrentUserBookmarkById(openBookParams.bookMark_id);
            }
        });
        alertDlg.setCancelable(true);
        alertDlg.show();
    }

    /**
     * Deletes one book behind a progress dialog. Because moveBookList joins its thread, the
     * callbacks have run before that call returns. With deleteNotes the book's bookmarks, memos,
     * paints, draw lines and cuts go first; the dialog callers in this class pass false, keeping
     * the notes.
     */
    private void deleteBookWithLoading(BookInfo bookInfo, Context ctx, boolean deleteNotes)
    {
        List<String> bookIDList = new ArrayList<String>();
        bookIDList.add(bookInfo.getBook_id());
        // Equals 1 here; the listener closes the dialog once success plus failure reaches it.
        int deleteTotalCount = bookIDList.size();
        final ProgressDialog mLoadingDialog = new ProgressDialog(ctx);
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setMessage("檔案刪除中,請稍候");
        mLoadingDialog.show();
        deleteSuccess = 0;
        deleteFail = 0;
        if (deleteNotes)
        {
            BookDBManager.getInst().deleteBookMark(bookInfo.getUserId(), bookInfo.getBook_id());
            BookDBManager.getInst().deleteBookMemo(bookInfo.getUserId(), bookInfo.getBook_id());
            BookDBManager.getInst().deleteBookPaint(bookInfo.getUserId(), bookInfo.getBook_id());
            BookDBManager.getInst().deleteBookDrawLine(bookInfo.getUserId(), bookInfo.getBook_id());
            BookDBManager.getInst().deleteBookCut(bookInfo.getUserId(), bookInfo.getBook_id());
        }

        getInstance().moveBookList(bookIDList, new DeleteBookListener()
        {
            @Override
            public void deleteSuccess(String bookID)
            {
                deleteSuccess++;
                if (deleteSuccess + deleteFail >= deleteTotalCount && mLoadingDialog.isShowing())
                {
                    mLoadingDialog.dismiss();
                }
            }

            @Override
            public void deleteFail(String bookID)
            {
                deleteFail++;
                if (deleteSuccess + deleteFail >= deleteTotalCount && mLoadingDialog.isShowing())
                {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    public Bitmap getBookPaintBitmap(String bookId, int page, String paintFileName, int offset)
    {
        Bitmap finalBitmap = null;
        // Page images are named by zero-based index padded to three digits: page 5 reads the file
        // "004".
        String pageFileName = String.format("%1$03d", page - 1);

        // The extract folder is chosen by the trial-user flag, not by the book's own trial flag.
        boolean trialUser = PersonalLogic.getInstance().isTrialUser();
        String bookPagePath = getInstance().getBookExtractDirPath(bookId, trialUser) + "/" + pageFileName;
        String paintPath = PersonalLogic.getInstance().getPersonalBookPaintDir() + paintFileName;

        try
        {
            //get book page image bitmap
            Bitmap bookBitmap = BitmapUtil.decodeFile(bookPagePath);
            int bookWidth = bookBitmap.getWidth();
            int bookHeight = bookBitmap.getHeight();

            // The page image is drawn first and the paint layer over it, stretched to the page
            // size; RGB_565 has no alpha channel, so the result is opaque.
            finalBitmap = Bitmap.createBitmap(bookWidth, bookHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(finalBitmap);
            Drawable bookDrawable = new BitmapDrawable(bookBitmap);
            bookDrawable.setBounds(0, 0, bookWidth, bookHeight);
            bookDrawable.draw(canvas);

            bookBitmap.recycle();

            Bitmap paintBitmap = BitmapUtil.decodeFile(paintPath);
            Drawable paintDrawable = new BitmapDrawable(paintBitmap);
            paintDrawable.setBounds(0, 0, bookWidth, bookHeight);
            paintDrawable.draw(canvas);

            paintBitmap.recycle();
            // On any error the bitmap built so far is returned: null if it failed before creation,
            // otherwise the page with or without the paint layer.
            return finalBitmap;

        } catch (Exception e)
        {
            e.printStackTrace();
            return finalBitmap;
        }
    }

    public int setReaderScaleRatioLock(String bookId, String userId, float scaleRatio, float minX, float minY)
    {
        return BookDBManager.getInst().setReaderScaleRatioLock(bookId, userId, scaleRatio, minX, minY);
    }

    public int closeReaderScaleRatioLock(String bookId, String userId)
    {
        return BookDBManager.getInst().closeReaderScaleRatioLock(bookId, userId);
    }

    public CursorLoader getMonitorReaderScaleRatioLock(Context context, String Id, String bookId)
    {
        String selection = null;
        String[] selectionArgs = new String[]{Id, bookId};
        // The selection args carry the Id and the book id for the scale-ratio provider.
        CursorLoader cursorLoader = new CursorLoader(context, BookMutliCmdProvider.URI_GetReaderScaleRatio, null, selection, selectionArgs, null);
        cursorLoader.setUpdateThrottle(1000L);
        return cursorLoader;
    }

    public String getChapterIdByPage(String bookId, int pageNo)
    {
        // Chapter id of the first item row on that page; empty when none.
        String where = "bookId = ?  AND pageNo = ? ";
        String[] selectionArgs = new String[]{bookId, String.valueOf(pageNo)};
        Cursor c = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_ItemDetail, null, where, selectionArgs, null);

        String chapterId = "";
        if (c != null)
        {
            if (c.moveToFirst())
            {
                chapterId = c.getString(c.getColumnIndexOrThrow("chapterId"));
            }
            c.close();
        }

        return chapterId;
    }

    public String getChapterByPage(String bookId, int page, StringBuilder pageName)
    {
        // Returns the chapter for a page and appends its name to pageName when one is given; with
        // no row the name is the page number and the chapter is empty.
        Cursor cursor = HBApplication.getAppContext().getContentResolver().query(BookMutliCmdProvider.URI_GetChapterNameByPage, null, null, new String[]{bookId, String.valueOf(page)}, null);

        String pageNameStr = String.valueOf(page);
        String chapter = "";
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                pageNameStr = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
            }
            cursor.close();
        }

        if (pageName != null)
        {
            pageName.append(pageNameStr);
        }
        return chapter;
    }

    public void closeHardwareAcceleration(View mView)
    {
        if (mView == null)
        {
            return;
        }
        try
        {
            // Looked up by reflection so a view without setLayerType is skipped quietly; other
            // reflection failures are only printed.
            Method method = mView.getClass().getMethod("setLayerType", int.class, Paint.class);
            method.invoke(mView, View.LAYER_TYPE_SOFTWARE, null);
        } catch (NoSuchMethodException e)
        {
            // setLayerType not available on this view
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }


    public String getBookPageInChapter(String bookID, int chapterIndex)
    {
        return BookDBManager.getInst().getBookPageInChapter(bookID, chapterIndex);
    }

    public List<BookDownloaded> getBookDownloadedByBookId(String account, String bookId)
    {
        // One BookDownloaded per download row, and an empty list for a null cursor. Flags are true
        // only for the text "1"; bad numbers keep their defaults after a printed stack trace.
        Cursor cursor = BookDBManager.getInst().getBookDownloaded(account, bookId);
        List<BookDownloaded> bookDownloadedList = new ArrayList<BookDownloaded>();
        if (null == cursor)
            return bookDownloadedList;

        if (cursor.moveToFirst())
        {
            do
            {
                BookDownloaded bookDownloaded = new BookDownloaded(account, cursor.getString(cursor.getColumnIndexOrThrow("bookId")));
                bookDownloaded.available = cursor.getString(cursor.getColumnIndexOrThrow("available")).equals("1");
                bookDownloaded.bookIsTrial = cursor.getString(cursor.getColumnIndexOrThrow("bookIsTrial")).equals("1");
                bookDownloaded.categoryId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
                try
                {
                    bookDownloaded.chapter = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                bookDownloaded.customCategoryId = cursor.getString(cursor.getColumnIndexOrThrow("customCategoryId"));
                try
                {
                    bookDownloaded.downloadProgress = Float.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("downloadProgress")));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    bookDownloaded.downloadState = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("downloadState")));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                bookDownloaded.downloadTime = cursor.getString(cursor.getColumnIndexOrThrow("downloadTime"));
                try
                {
                    bookDownloaded.downloadType = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("downloadType")));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                bookDownloaded.encryption = cursor.getString(cursor.getColumnIndexOrThrow("encryption"));
                bookDownloaded.encryptionVersion = cursor.getString(cursor.getColumnIndexOrThrow("encryptionVersion"));
                bookDownloaded.fileSize = cursor.getString(cursor.getColumnIndexOrThrow("fileSize"));
                try
                {
                    bookDownloaded.format = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("format")));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                bookDownloaded.isBookReady = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isBookReady")));
                bookDownloaded.isDownloaded = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isDownloaded")));
                bookDownloaded.isWarning = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isWarning")));
                bookDownloaded.lastModifiedTime = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
                bookDownloaded.lastReadTime = cursor.getString(cursor.getColumnIndexOrThrow("lastReadTime"));
                bookDownloaded.monthActivity = cursor.getString(cursor.getColumnIndexOrThrow("monthActivity"));
                bookDownloaded.offsetX = cursor.getFloat(cursor.getColumnIndexOrThrow("offsetX"));
                bookDownloaded.offsetY = cursor.getFloat(cursor.getColumnIndexOrThrow("offsetY"));
                bookDownloaded.orderType = cursor.getInt(cursor.getColumnIndexOrThrow("orderType"));
                bookDownloaded.pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
                bookDownloaded.rate = cursor.getDouble(cursor.getColumnIndexOrThrow("rate"));
                bookDownloaded.scaleRatio = cursor.getFloat(cursor.getColumnIndexOrThrow("scaleRatio"));
                bookDownloaded.totalReadTime = cursor.getInt(cursor.getColumnIndexOrThrow("totalReadTime"));
                bookDownloaded.scaleRatioLock = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("scaleRatioLock")));

                bookDownloadedList.add(bookDownloaded);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return bookDownloadedList;
    }

    /**
     * Synchronized on the instance. The plain error text, without the header, is sent to the
     * server first; both buttons then finish the activity, and the right one also cancels the
     * book's download. An unknown type sends and shows an empty message.
     */
    public synchronized void openBookErrorDialog(final Activity activity, final String accountId, final String bookId, final String chapterId, final int pageNo, BookErrorType type)
    {
        String openBookErrorStr = "";

        if (BookErrorType.ChapterError == type)
        {
            openBookErrorStr = activity.getString(R.string.reader_trailbook_fail);
        } else if (BookErrorType.BookError == type)
        {
            openBookErrorStr = "書籍格式有誤, 請刪除後重新下載!";
        } else if (BookErrorType.ImportBookError == type)
        {
            openBookErrorStr = "書籍格式有誤, 請重新匯入!";
        }

        try
        {
            SyncDataLogic.getInstance().syncSendErrorBackToServer(accountId, bookId, chapterId, pageNo, openBookErrorStr);

            openBookErrorStr = activity.getString(R.string.kbook_alert) + "\n\n" + openBookErrorStr;

            CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(activity,
                    R.style.ShelfBookInfoDialog, openBookErrorStr, "取消", "刪除", new CustomAlertDialogBuilder.CustomAlertDialogListener()
            {
                public void onLeftBtnOnClick()
                {
                    activity.finish();
                }

                public void onRightBtnOnClick()
                {
                    String mAccount = SystemManager.getInstance().getCurrentUser();
                    DownloadLogic.getInstance().cancelDownload(mAccount, bookId);
                    activity.finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void openBookNotFoundDialog(final Activity activity, final String accountId, final String bookId, final String chapterId, final boolean isImport, final boolean isCollected)
    {

        // Import and collected books get no left button and their own messages. Confirm removes a
        // collected article when found, otherwise cancels the download and, for ordinary books,
        // starts it again; the activity finishes in every case.
        synchronized (BookLogic.this)
        {
            try
            {
                String openBookErrorStr = activity.getString(R.string.kbook_alert) + "\n\n"
                        + activity.getString(R.string.reader_book_not_found_msg);

                String leftStr = "取消";
                if (isImport || isCollected)
                {
                    leftStr = "";
                    if (isImport)
                    {
                        openBookErrorStr = activity.getString(R.string.kbook_alert) + "\n\n"
                                + activity.getString(R.string.reader_book_import_not_found_msg);
                    } else if (isCollected)
                    {
                        openBookErrorStr = activity.getString(R.string.kbook_alert) + "\n\n"
                                + activity.getString(R.string.reader_book_collected_not_found_msg);
                    }
                }

                CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(activity,
                        R.style.ShelfBookInfoDialog, openBookErrorStr, leftStr, "確認", new CustomAlertDialogBuilder.CustomAlertDialogListener()
                {
                    public void onLeftBtnOnClick()
                    {
                        activity.finish();
                    }

                    public void onRightBtnOnClick()
                    {
                        String mAccount = SystemManager.getInstance().getCurrentUser();
                        if (isCollected)
                        {
                            // 若是已收藏项目，找到后删收藏，
                            CollectArticle art = CollectArticleLogic.getInstance().getArticleByBookId(mAccount, bookId, chapterId);
                            if (art != null)
                            {
                                CollectArticleLogic.getInstance().removeCollerctArticle(mAccount, art.articleId, art.type, null, null);
                            }
                        } else
                        {
                            DownloadLogic.getInstance().cancelDownload(mAccount, bookId);
                        }

                        if (!isImport && !isCollected)
                        {
                            DownloadLogic.getInstance().startDownload(mAccount, bookId);
                        }
                        activity.finish();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain accessors for the login and reader flags described at the fields.
     */
    public void setOldLogin(boolean has)
    {
        useOldLogin = has;
    }

    public boolean getOldLogin()
    {
        return useOldLogin;
    }

    public void setUseNewEpubReader(boolean use)
    {
        useNewEpubReader = use;
    }

    public void setUseNewEpub3FixReader(boolean use)
    {
        useNewEpub3FixReader = use;
    }

    /**
     * Thin delegations to BookDBManager and UserPreferencesManager.
     */
    public boolean isGeneralBook(String userID, String bookID)
    {
        return BookDBManager.getInst().isGeneralBook(userID, bookID);
    }

    public boolean isAvailablePKG(String account, String bookId)
    {
        return BookDBManager.getInst().isAvailablePKG(account, bookId);
    }

    public boolean getBookIsRent(String account, String bookId)
    {
        return BookDBManager.getInst().getBookIsRent(account, bookId);
    }

    public boolean isBookDownloadedStreaming(String account, String bookId)
    {
        return BookDBManager.getInst().isBookDownloadedStreaming(account, bookId);
    }

    public UserPreferencesManager.DownloadFormat getBookDownloadFormat(String account)
    {
        return UserPreferencesManager.getInstance().getDownloadFormat(account);
    }

    /**
     * 获取指定多格式书籍中，已下载好的格式书籍数量
     */
    public int getMultipleFormatBookDownloadCount(String account, String bookId)
    {
        // Counts downloaded copies across all format rows for the id by summing isDownloaded.
        // Example: three formats, two of them downloaded, give 2. A null or empty id returns -1.
        if (bookId == null || "".equals(bookId))
            return -1;

        Cursor cursor = BookDBManager.getInst().getMultipleFormatBookList(account, bookId);

        int count = 0;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    try
                    {

                        int downloadDone = cursor.getColumnIndex("isDownloaded");
                        if (downloadDone > -1 && !cursor.isNull(downloadDone))
                        {
                            count += cursor.getInt(downloadDone);
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return count;
    }

	/**
	 * Loads every format row for the isbn and keeps at most one PDF, one EPub and one multimedia
	 * entry, each the first match, in that order. bookISBN is only copied onto each entry, and an
	 * empty isbn gives an empty list.
	 */
	public List<BookInfo> getMultipleFormatBookList(String userId, String bookISBN,	String isbn) {

		List<BookInfo> bookInfoList = new ArrayList<>();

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
			// BookFormatIsPDF does not look at the multimedia flag, so one entry can fill both the
			// PDF and the multimedia slot.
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

		// Merges a new draw line over any stored lines it overlaps in the chapter and returns the
		// new row id, or -1 for a null line, an empty chapter or a negative offset.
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

		// Overlapping rows give their notes and syncIds. One row passes its note as is; with
		// several, each non-empty note is followed by a blank line. Example: notes "A" and "B"
		// become "A\n\nB\n\n".
		Cursor cursor = BookDBManager.getInst().getBookDrawLineByRange(userId, bookId, chapter, startOffset, endOffset);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int i = 0;
					do {

						String rowNote = null;
						int columnIndex = cursor.getColumnIndex("note");

						if (columnIndex > -1) {
							rowNote = cursor.getString(columnIndex);
						}

						// 如果原本的drawLine有連結需要將syncID帶過去新的
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))){
							String syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
							// The first row's syncId, when it has one, moves to the new line
							// marked modified, so the server entry is updated instead of
							// recreated.
							if (i == 0) {
								drawLine.setSyncId(syncId);
								drawLine.setIsModified(true);
							}
							drawLineSyncIDList.add(syncId);
						}

						if (rowNote != null && !"".equals(rowNote)) {
							if (cursor.getCount() == 1) {
								strNote = rowNote;
							} else {
								strNote += rowNote + "\n\n";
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
		drawLine.setLastModifiedTime("" + System.currentTimeMillis() / 1000);

		// drawLineSyncIDList.size()>1表示出現重疊(handel server delete)
		if (drawLineSyncIDList.size() > 1) {
			// 第一個(i=0)為新增的syncid不需再次加入刪除列表
			for (int i = 1; i < drawLineSyncIDList.size(); i++) {
				if (drawLineSyncIDList.get(i) != null && !"".equals(drawLineSyncIDList.get(i))){
					SyncDeleteNote syncDeleteNote = new SyncDeleteNote(userId,SyncDeleteNote.notetype.BookDrawLine.ordinal());
					syncDeleteNote.setSyncId(drawLineSyncIDList.get(i));
					BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
				}
			}
		}

		// 刪除原本的重疊部分,再放入新的drawLine
		BookDBManager.getInst().deleteBookDrawLineByRange(userId, bookId, chapter, startOffset, endOffset);
		// The range delete must run before the insert, or the new line would lie inside its own
		// range and be removed with the old ones.
		return BookDBManager.getInst().insertBookDrawLineAndGetDbId(drawLine);
	}

	// 刪除Draw Line
	public int deleteDrawLine(String userId, String bookId, String chapter, int startOffset, int endOffset){

		// Rejects an empty chapter or negative offsets with -1. syncIds come from rows matching
		// these exact offsets, while the delete uses the range query; sync deletes are queued only
		// when something was removed.
		if (chapter.isEmpty()) {
			return -1;
		}

		if (startOffset<0 || endOffset<0) {
			return -1;
		}

		List<String> serverIDList = new ArrayList<>();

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

		// Each row becomes a line tagged with the given chapter; missing columns are skipped, and
		// a read error ends the list early.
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

		// Watches only rows whose type is NULL for this user and book; no update throttle is set.
		String where = "BDId = ?  AND type IS NULL ";

		String[] whereArgs = {userId + "_" + bookId};

		return new CursorLoader(HBApplication.getAppContext(),
				BookDBProvider.URI_BookDrawLine, null, where, whereArgs,
				null);
	}

	public BookDrawLine getDrawLineByDbId(String dbId)
	{

		// Rebuilds a line by row id with its own user and book, or returns null when there is
		// none.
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

		// Lines in the offset range, from the range query.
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
		// True only for the two format codes "130000" and "150000".
		return "130000".equals(format) ||
				"150000".equals(format);
	}

	public ReaderBuyOrTruckStatus getReaderBuyOrTruckStatus(BookInfo bookInfo){
		// Rentals give TRUCK before the trial flag is looked at; a non-rental trial gives BUY,
		// anything else NONE.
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
		// Recomputes stored within-chapter percents for draw lines and bookmarks.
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

		// True when the recommendation query returns any row.
		Cursor cursor = BookDBManager.getInst().getRecommendByBookId(userId, _bookId);
		if (cursor != null) {
			if (cursor.getCount() > 0)
				findRecommend = true;
			cursor.close();
		}
		return findRecommend;
	}

	public void moveBookFromSD(File sourceFile, String srcDirPath, String dstDirPath, BaseBookManagerListener baseBookManagerListener){
		// Moves a folder tree file by file on a background thread that is not joined, so the call
		// returns at once and listener calls arrive on that thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					List<Pair<String, String>> fileList = new ArrayList<Pair<String, String>>();
					fileList = FileUtil.getFileFromForder(sourceFile.listFiles(), fileList);

					int fileCount = fileList.size();
					// Reports the total first, with both the full count and the done count set to
					// it.
					baseBookManagerListener.process(fileCount, fileCount);

					int processCount = 0;
					for (Pair<String, String> file: fileList) {
						// String.replace swaps every occurrence of srcDirPath in the folder path.
						String destPath = file.second.replace(srcDirPath, dstDirPath);

						File dir = new File(destPath);
						if (!dir.exists())
							dir.mkdirs();

						File originalfile = new File(file.second + "/" + file.first);

						// The source file is deleted only after a successful copy, so a failed
						// copy leaves the original in place.
						boolean isCopySuc = FileUtil.copyFileFast(file.second + "/" + file.first, destPath + "/" + file.first);

						// 只計算成功搬移的檔案
						if (isCopySuc) {
							processCount ++;
							originalfile.delete();
						}

						// Progress goes out every ten successful moves, and the test also passes
						// while the count is still 0. Example: 25 files report at 10 and 20
						// besides the first call.
						if (processCount % 10 == 0)
							baseBookManagerListener.process(fileCount, processCount);
					}

					// finish(true) follows the loop whatever the copy results were; an exception
					// skips finish and is only printed.
					baseBookManagerListener.finish(true);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}).start();

	}

	public synchronized void openBookNoExistDialog(final Activity _context)
	{
		// Notice built from the external_sd_card_no_book string under the alert header; one button
		// and not cancelable.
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

		// Recommended book ids for the isbn; a missing column yields an empty string entry.
		Cursor cursor = BookDBManager.getInst().getRecommendBookByMultipleBook(userId, bookISBN);
		if (cursor != null) {
			if (cursor.moveToFirst()){
				do{
					int i = cursor.getColumnIndex("bookId");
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

		// Package ids the user holds for the book; rows without the column are skipped.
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
		/**
		 * process gets the total and the number done so far.
		 */
		public void process(int full, int closeNumber);

		public void finish(boolean isSuccess);
	}

	/**
	 * Result of getReaderBuyOrTruckStatus.
	 */
	public enum ReaderBuyOrTruckStatus {
		NONE,
		BUY,
		TRUCK
	}


    public void showArticleFreeLimit(final Activity activity, final String mPkgId) {
        // Synchronized so concurrent calls cannot build two dialogs; while one is showing, later
        // calls return without doing anything.
        synchronized (this) {
            if (ArticleFreeLimitAlertDialog == null) {
                final boolean isLogin = PersonalLogic.getInstance().isLogin();
                String articleFreedNum = UserPreferencesManager.getInstance().getArticleReadLimit() + "";
                // The %s placeholder in the message takes the free-article limit.
                String articleFreedMsg = activity.getString(R.string.article_article_freed_read_limit_msg).replace("%s", articleFreedNum);
                ArticleFreeLimitAlertDialog = new CustomAlertDialogBuilder(activity,
                        R.style.ShelfBookInfoDialog,
                        articleFreedMsg,
                        "\u7a0d\u5f8c",
                        "\u78ba\u5b9a", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onLeftBtnOnClick() {
                        SystemManager.getInstance().setUtmStr("");
                        ArticleFreeLimitAlertDialog = null;
                    }

                    @Override
                    public void onRightBtnOnClick() {
                        // Logged in and online opens the package page; not logged in goes to
                        // login, finishing the activity unless it is MainActivityV5. Either way
                        // the free-article event is logged.
                        if (isLogin) {

                            if (HBApplication.getInstance().isNetworkConnectivity()) {
                                SystemManager.getInstance().addToMonthPkgURI(activity, mPkgId);
                            }

                        } else {
                            SystemManager.getInstance().setUtmStr("");
                            Intent intent = new Intent();
                            if (SystemManager.getInstance().isPad()) {
                                intent.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
                                activity.startActivity(intent);
                                if (!(activity instanceof MainActivityV5)) {
                                    activity.finish();
                                }
                            } else {
                                intent.setClass(activity, WebLoginActivity.class);
                                activity.startActivity(intent);
                                if (!(activity instanceof MainActivityV5)) {
                                    activity.finish();
                                }
                            }
                        }
                        ArticleFreeLimitAlertDialog = null;
                        BookLogManager.getInstance().saveLogFreeArticle();
                    }
                });
                ArticleFreeLimitAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ArticleFreeLimitAlertDialog = null;
                    }
                });
                ArticleFreeLimitAlertDialog.setCancelable(true);
                ArticleFreeLimitAlertDialog.show();
            }
        }
    }

    /**
     * Format codes 5, 3 and 2 count as PDF.
     */
    public boolean BookFormatIsPDF(BookInfo bookInfo) {
        int bookType = bookInfo.getFormat();
        return bookType == 5 ||
                bookType == 3 ||
                bookType == 2;
    }

    /**
     * Format codes 0, 6 and 7 count as EPub unless the book is multimedia.
     */
    public boolean BookFormatIsEPub(BookInfo bookInfo) {
        int bookType = bookInfo.getFormat();
        return (bookType == 0 ||
                bookType == 6 ||
                bookType == 7) && !bookInfo.isMultiMedia();
    }

    /**
     * True for the three special category ids; null or empty gives false.
     */
    public static boolean isExtraCategoryId(String categoryId) {
        if (categoryId == null || categoryId.length() <= 0) {
            return false;
        }
        if (categoryId.equals("999999") || categoryId.equals("0BBBBB") || categoryId.equals("000000")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only "999999", one of the ids isExtraCategoryId accepts.
     */
    public static boolean isRecentBuyCategoryId(String categoryId) {
        if (categoryId == null || categoryId.length() <= 0) {
            return false;
        }
        if (categoryId.equals("999999")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Number of font levels: 11 for EPub and 5 otherwise, matching the five sizes in
     * getFontSizeList().
     */
    public int getFontSizeList(boolean isEPub) {
        if (isEPub) {
            return 11;
        } else {
            return 5;
        }
    }

    public boolean deleteBookMarkFileByPercent(String path, int percentToDelete, int maxPercent) {
        return false;

    }


    public void showExperienceLimitDlg(final Activity activity, String msg) {
        // Login goes out with the saved branch and run ids when the network is up; the dialog
        // closes either way.
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setCancelable(false);
        dialogFragment.setTitle(msg);

        dialogFragment.setLeftButton(activity.getResources().getString(R.string.experience_dialog_limit_quit),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogFragment.dismiss();
                    }
                });
        dialogFragment.setRightButton(activity.getResources().getString(R.string.experience_dialog_limit_login),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemManager.checkNetWorkState(activity)) {
                            String sBranchId = UserPreferencesManager.getInstance().getExperienceBranchID();
                            String sRunId = UserPreferencesManager.getInstance().getExperienceRunID();
                            Intent intent = new Intent();
                            intent.setClass(activity, WebLoginActivity.class);
                            intent.putExtra("branchId", sBranchId);
                            intent.putExtra("runId", sRunId);
                            activity.startActivity(intent);
                        }
                        dialogFragment.dismiss();
                    }
                });
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            dialogFragment.show(fragmentManager, "KollectDialogFragment");
        } else {
            LogUtil.w("BookLogic", "activity is not FragmentActivity");
        }
    }

    public EPubInfo getEPubInfo(String accountId, String bookId) {
        // Rebuilds an EPubInfo for one user and book from three tables and returns null if any of
        // them has no rows, so the info row and both lists must all be present.
        if (accountId == null || bookId == null
                || accountId.length() == 0 || bookId.length() == 0) {
            return null;
        }

        String sWhere = "userId = ? AND bookId = ?";
        String[] args = {accountId, bookId};
        Cursor cursor_EPubInfo = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_EPubInfo, null, sWhere, args, null);

        if (cursor_EPubInfo == null || cursor_EPubInfo.getCount() == 0 || !cursor_EPubInfo.moveToFirst()) {
            if (cursor_EPubInfo != null) cursor_EPubInfo.close();
            return null;
        }

        EPubInfo epubInfo = new EPubInfo();
        epubInfo.creator = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("creator"));
        epubInfo.title = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("title"));
        epubInfo.date = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("date"));
        epubInfo.cover = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("cover"));
        epubInfo.language = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("language"));
        epubInfo.orientation = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("orientation"));
        epubInfo.version = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("version"));
        epubInfo.direction = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("direction"));
        epubInfo.isFX = (cursor_EPubInfo.getInt(cursor_EPubInfo.getColumnIndexOrThrow("isFX")) == 1);
        epubInfo.pathContents = cursor_EPubInfo.getString(cursor_EPubInfo.getColumnIndexOrThrow("pathContents"));

        cursor_EPubInfo.close();

        Cursor cursor_EPubChapter = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_EPubChapterList, null, sWhere, args, "sort ASC");
        if (cursor_EPubChapter == null || cursor_EPubChapter.getCount() == 0) {
            if (cursor_EPubChapter != null) cursor_EPubChapter.close();
            return null;
        }

        // A fresh cursor sits before the first row, so moveToNext alone walks every row in sort
        // order.
        while (cursor_EPubChapter.moveToNext()) {
            EPubChapterItem item = new EPubChapterItem();
            item.id = cursor_EPubChapter.getString(cursor_EPubChapter.getColumnIndexOrThrow("id"));
            item.chapterTitle = cursor_EPubChapter.getString(cursor_EPubChapter.getColumnIndexOrThrow("chapterTitle"));
            item.filePath = cursor_EPubChapter.getString(cursor_EPubChapter.getColumnIndexOrThrow("filePath"));
            item.filePathTag = cursor_EPubChapter.getString(cursor_EPubChapter.getColumnIndexOrThrow("filePathTag"));
            String showInCatalogStr = cursor_EPubChapter.getString(cursor_EPubChapter.getColumnIndexOrThrow("showInCatalog"));
            // Only "1" marks an entry shown in the catalog.
            if (showInCatalogStr.equals("1")) {
                item.showInCatalog = true;
            } else {
                item.showInCatalog = false;
            }

            epubInfo.chapterList.add(item);
        }
        cursor_EPubChapter.close();

        Cursor cursor_EPubPage = HBApplication.getAppContext().getContentResolver()
                .query(BookDBProvider.URI_EPubPageList, null, sWhere, args, "sort ASC");
        if (cursor_EPubPage == null || cursor_EPubPage.getCount() == 0) {
            if (cursor_EPubPage != null) cursor_EPubPage.close();
            return null;
        }

        while (cursor_EPubPage.moveToNext()) {
            String filePath = cursor_EPubPage.getString(cursor_EPubPage.getColumnIndexOrThrow("filePath"));
            epubInfo.pageList.add(filePath);
        }
        cursor_EPubPage.close();

        return epubInfo;
    }

    /**
     * Clears the info, chapter and page tables for the book; null or empty ids do nothing.
     */
    public void deleteEPubInfo(String accountId, String bookId) {
        if (accountId == null || bookId == null
                || accountId.length() == 0 || bookId.length() == 0) {
            return;
        }

        final String sWhere = "userId = ? AND bookId = ?";
        String[] args = {accountId, bookId};

        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubInfo, sWhere, args);
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubChapterList, sWhere, args);
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubPageList, sWhere, args);
    }

    /**
     * Writes the info row, then bulk inserts chapters and pages with sort set to list position, so
     * the "sort ASC" queries in getEPubInfo return them in the same order. isFX is stored as "1"
     * or "0".
     */
    public void insertEPubInfo(String accountId, String bookId, EPubInfo epubInfo) {
        if (accountId == null || bookId == null
                || accountId.length() == 0 || bookId.length() == 0
                || epubInfo == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("userId", accountId);
        cv.put("bookId", bookId);
        cv.put("creator", epubInfo.creator);
        cv.put("title", epubInfo.title);
        cv.put("date", epubInfo.date);
        cv.put("cover", epubInfo.cover);
        cv.put("language", epubInfo.language);
        cv.put("orientation", epubInfo.orientation);
        cv.put("version", epubInfo.version);
        cv.put("direction", epubInfo.direction);
        String isFXStr = (epubInfo.isFX) ? "1" : "0";
        cv.put("isFX", isFXStr);
        cv.put("pathContents", epubInfo.pathContents);
        HBApplication.getAppContext().getContentResolver().insert(BookDBProvider.URI_EPubInfo, cv);

        ContentValues[] cvArray_EPubChapterList = new ContentValues[epubInfo.chapterList.size()];
        int sort = 0;

        for (EPubChapterItem chapterItem : epubInfo.chapterList) {
            ContentValues cvChapter = new ContentValues();
            cvChapter.put("userId", accountId);
            cvChapter.put("bookId", bookId);
            cvChapter.put("sort", sort);
            cvChapter.put("id", chapterItem.id);
            cvChapter.put("chapterTitle", chapterItem.chapterTitle);
            cvChapter.put("filePath", chapterItem.filePath);
            cvChapter.put("filePathTag", chapterItem.filePathTag);

            String showInCatalogStr = "0";
            if (chapterItem.showInCatalog) {
                showInCatalogStr = "1";
            }
            cvChapter.put("showInCatalog", showInCatalogStr);
            // catalogOrder is stored here but not read back by getEPubInfo.
            cvChapter.put("catalogOrder", chapterItem.catalogOrder);

            cvArray_EPubChapterList[sort] = cvChapter;
            sort++;
        }
        HBApplication.getAppContext().getContentResolver().bulkInsert(BookDBProvider.URI_EPubChapterList, cvArray_EPubChapterList);

        sort = 0;
        ContentValues[] cvArray_EPubPageList = new ContentValues[epubInfo.pageList.size()];

        for (String filePath : epubInfo.pageList) {
            ContentValues cvPage = new ContentValues();
            cvPage.put("userId", accountId);
            cvPage.put("bookId", bookId);
            cvPage.put("sort", sort);
            cvPage.put("filePath", filePath);

            cvArray_EPubPageList[sort] = cvPage;
            sort++;
        }

        HBApplication.getAppContext().getContentResolver().bulkInsert(BookDBProvider.URI_EPubPageList, cvArray_EPubPageList);
    }

    /**
     * @return bool: need check success
     * */
    public boolean checkWorldBookDayForLBSInMission(final Activity activity, final FragmentManager fragmentManager) {
        // Returns true whenever the current time lies inside the saved start-end window; the
        // dialog shows only when missionClick is "1". A missing field, or version "00", returns
        // false.
        String dateVersion = UserPreferencesManager.getInstance().getNotificationDiaVersion();
        String startTime = UserPreferencesManager.getInstance().getNotificationDiaStartTime();
        String endTime = UserPreferencesManager.getInstance().getNotificationDiaEndTime();
        String missionClick = UserPreferencesManager.getInstance().getNotificationDiaMissionClick();

        if (dateVersion == null || dateVersion.length() <= 0 || dateVersion.equalsIgnoreCase("00") ||
                startTime == null || startTime.length() <= 0 ||
                endTime == null || endTime.length() <= 0) {
            return false;
        }

        long updateTimeSec = System.currentTimeMillis();
        // Times are stored in seconds and compared in milliseconds. Example: start 1000 and end
        // 2000 become 1,000,000 and 2,000,000 ms. A value that is not a number throws
        // NumberFormatException.
        long startTimeSec = Long.parseLong(startTime) * 1000;
        long endTimeSec = Long.parseLong(endTime) * 1000;

        if (startTimeSec < updateTimeSec && endTimeSec > updateTimeSec) {
            if (!missionClick.equalsIgnoreCase("0") && missionClick.equalsIgnoreCase("1")) {
                final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                dialogFragment.setTitle(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_msg));
                dialogFragment.setLeftButton(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_lbtn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogFragment.dismiss();
                        // The left button also shows a toast when the host is MainActivityV5.
                        if (activity instanceof  MainActivityV5) {
                            ((MainActivityV5) activity).showToast(activity.getString(R.string.experience_toast_no_favorite));
                        }
                    }
                });
                dialogFragment.setRightButton(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_rbtn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogFragment.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(activity, WebLoginActivity.class);
                        activity.startActivity(intent);
                    }
                });
                dialogFragment.show(fragmentManager, "KollectDialogFragment");
            }
            return true;
        }
        return false;
    }

    public boolean isStreaming(int downloadStatus,int streamingStatus){
        // Download states 1, 2 and 3 never count as streaming.
        if(downloadStatus == 3 ||
                downloadStatus == 1 ||
                downloadStatus == 2){
            return false;
        }

        // Streaming status 0 or -1 means no streaming; otherwise bit 2 must be set. Example: 6 & 2
        // is 2, so true; 5 & 2 is 0, so false.
        if(streamingStatus == 0 || streamingStatus == -1){
            return false;
        }
        // streaming only when bit 2 of the status is set
        if(  (streamingStatus & 2) !=  2){
            return false;
        }

        return true;
    }
}
