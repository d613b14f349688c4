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
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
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

public class BookLogic {
	private static BookLogic bookLogic;
	Dialog ArticleFreeLimitAlertDialog;
	private int deleteSuccess;
	private int deleteFail;
	private boolean useOldLogin = false;

	public static final String EXTRAS_BOOK_IS_LANDSCAPE = "bookIsLandscape";
	public static final String EXTRAS_BOOK_IS_IMPORT = "isImportBook";
	public static final String EXTRAS_BOOK_IS_EDM = "isEDM";
	public static final String EXTRAS_BOOK_IS_RECOMMEND = "isRecommenBook";
	public static final String EXTRAS_BOOK_IS_CATALOG = "isCatalog";
	public static final String EXTRAS_BOOK_IS_SINGLE_CHAPTER = "isSingleChapter";
	public static final String EXTRAS_PAGENO = "pageNo";

	public static final String EXTRAS_CHAPTER_INT = "chapter";
	public static final String EXTRAS_CHAPTER_TITLE = "chapterTitle";
	public static final String EXTRAS_BOOKID_STRING = "bookid";
	public static final String EXTRAS_BOOK_SHELF_TYPE = "BookLogShelfType";
	public static final String EXTRAS_BOOK_IS_BOOKLIFE = "isBookLife";

	public static final String EXTRAS_PACKAGE = "package";
	public static final int HtmlMargin1 = 0;
	public static final int HtmlMargin2 = 5;
	public static final int HtmlMargin3 = 10;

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
	public static final String EXTRAS_BOOK_DRAWLINE_DB_ID = "drawLine_db_id";

	private static final int UPDATE_THROTTLE = 1000;

	public enum BookSelfType {
		Recommend_Book, Recommend_Article, Cloud, Subscrption, Local_Read_Time, Local, Custom_Category, Personal_Knowledge, Push_Msg, Personal_Lover, Search, BookInfo_Catalog, Web_Article, Collect_Article, EDM, Import_Book, Reader, From_Facebook, From_Reader_Extension_Article, Buy, Download_History, Re_Collect_Article,
		Recommend_Theme, Book_Chapter, NONE;
	}

	/**
	 * Lazily created shared instance. The method is synchronized so concurrent first calls cannot
	 * create two instances.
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
		return openBook(bookInfo, shelfType, false, activity);
	}

	// bookId type
	public boolean openBook(String bookId, BookSelfType shelfType, Activity activity) {
		String currentUser = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(currentUser, bookId);
		return openBook(bookInfo, shelfType, false, activity);
	}

	public boolean openBook(String bookId, String chapter, int pageNo, BookSelfType shelfType, Activity context) {
		String currentUser = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(currentUser, bookId);
		return openBook(bookInfo, chapter, shelfType, false, pageNo, context);
	}

	public boolean openBook(String bookId, String chapter, int pageNo, String title, BookSelfType shelfType, Activity context) {
		String currentUser = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(currentUser, bookId);
		return openBook(bookInfo, chapter, shelfType, false, pageNo, title, context);
	}

	public boolean openBook(BookInfo bookInfo, String chapter, BookSelfType shelfType, Activity context) {
		// Page -1 and percent -1 mean no position was given, so the reader picks its own start.
		return openBook(bookInfo, chapter, shelfType, false, -1, context, -1);
	}

	public boolean openBook(String bookId, String chapter, BookSelfType shelfType, boolean downloadNeeded, Activity context) {
		String currentUser = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(currentUser, bookId);
		return openBook(bookInfo, chapter, shelfType, downloadNeeded, context);
	}

	// return false if not able to open book
	public boolean openBook(BookInfo bookInfo, BookSelfType shelfType, boolean downloadNeeded, Activity activity) {
		// "-1" asks the reader to open without a specific chapter.
		String chapterId = "-1";
		return openBook(bookInfo, chapterId, shelfType, downloadNeeded, activity);
	}

	public boolean openBook(BookInfo bookInfo, String chapterId, BookSelfType shelfType, boolean downloadNeeded, int pageNo, Activity activity) {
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

		SystemManager.dbgLog("BookLogic", "openBook OpenBookParams=" + (openParams != null ? openParams.drawLine_db_id : "null"));

		// A null book shows a toast and returns false before any logging or launch happens.
		if (bookInfo == null) {
			LogUtil.w("BookLogic", "BookInfo is null!");
			Toast.makeText(HBApplication.getAppContext(), "查無此書籍相關訊息!", Toast.LENGTH_LONG).show();
			return false;
		}

		// If the local file for the book, or for its trial, is missing, a dialog is shown instead
		// and the method returns false.
		if (!BookManager.getInstance().isBookFileExist(bookInfo.getBook_id(), bookInfo.getBookIsTrial())) {// 本地沒有book資料, 開啟dialog

			openBookNoExistDialog(context);
			return false;
		}

		boolean isImport = false;
		// Order type 2 marks an imported book. Order type 1 is treated as rented and order type 0
		// as bought throughout this class.
		if (2 == bookInfo.getOrderType()) {
			isImport = true;
		}

		// The rental check is skipped for imported books, the EDM shelf, downloaded trials and
		// recommended books. Each of these opens without a rental agreement.
		if (!isImport && shelfType != BookSelfType.EDM && !bookInfo.getBookDownloadedIsTrial() && !bookInfo.getIsRecommend()) {

			if (!isBookStatusOnByRent(context, bookInfo, false)) {// 無租約/限制閱讀中
				return false;
			}
		}

		boolean isEDMBook = false;

		// a rented book that is not rented now and not downloaded
		if (1 == bookInfo.getOrderType()) {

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

		// A download state of 1 means the book is still unpacking, so opening is refused until
		// that finishes.
		if (1 == bookInfo.getDownloadState()) {// 解壓縮中
			Toast.makeText(HBApplication.getAppContext(), "此書籍解壓縮中...", Toast.LENGTH_LONG).show();
			return false;
		}

		boolean bookReady = bookInfo.isBookReady();
		ShePair shelfPrefPackage = BookShelfLogic.getInstance().getShelfPrefPackage(convertMenuShelfType(shelfType));
		if (null != shelfPrefPackage) {
			// A shelf package id of "-1", "" or "0" means none, so the book keeps its own package
			// id in those cases.
			if (!shelfPrefPackage.first.equals("-1") && !shelfPrefPackage.first.equals("") && !shelfPrefPackage.first.equals("0")) {
				bookInfo.setBookPackageId(shelfPrefPackage.first);
			}
		}

		BookLogManager instance = BookLogManager.getInstance();
		// The open is logged before any reader starts. The download flag here is true only when a
		// download was requested and the book is not ready yet.
		instance.saveOpenBookLog(bookInfo.getBook_id(), bookInfo.getBookPackageId(), convertLogShelfType(shelfType), (downloadNeeded && !bookReady), isImport,
				bookInfo.getBook_category());

		if (downloadNeeded && !bookReady) {
			BookLogManager.getInstance().StartLogDownloadBook(bookInfo.getBook_id(), String.valueOf(System.currentTimeMillis()), convertLogShelfType(shelfType), bookInfo.getOrderId(),
					bookInfo.getBookPackageId());
		}

		// A null activity falls back to the application context. Every launch below sets
		// FLAG_ACTIVITY_NEW_TASK except the one that reuses a PDF reader, because a non-activity
		// context can only start an activity in a new task.
		Context post = context;
		if (context == null)
			post = HBApplication.getAppContext();

		boolean expired = false;

		// The expired result is sent under EXTRAS_BOOK_IS_RECOMMEND, and only recommended non-EDM
		// books can have it set. Trial users count every non-bought or off book as expired.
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

		// Chapter-download records of a book that is not ready are cleared before it opens.
		// Failures are ignored so that opening still goes ahead.
		if (!bookInfo.isBookReady()) {
			try {
				BookDBManager.getInst().deleteChapterDownloaded(SystemManager.getInstance().getCurrentUser(), bookInfo.getBook_id());
			} catch (Exception e) {

			}
		}

		// Format 6 always pauses a running audio player. Formats 0, 7 and 8 pause it only when
		// their TTS flag is "1".
		if ((bookInfo.getFormat() == 6 || ((bookInfo.getFormat() == 8 || bookInfo.getFormat() == 7 || bookInfo.getFormat() == 0) && bookInfo
				.getTtsflag().equalsIgnoreCase("1")))
				&& HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {

			BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
		}

		if (bookInfo.getFormat() == 6) {

			Bundle bundle = new Bundle();

			bundle.putString(EXTRAS_BOOKID_STRING, bookInfo.getBook_id());
			bundle.putBoolean(EXTRAS_BOOK_IS_EDM, isEDMBook);
			bundle.putBoolean(EXTRAS_BOOK_IS_IMPORT, isImport);
			// The chapter is stored as a String under this key even though its name says int; "-1"
			// means no specific chapter.
			bundle.putString(EXTRAS_CHAPTER_INT, chapterId);
			bundle.putInt(EXTRAS_BOOK_SHELF_TYPE, convertLogShelfType(shelfType));
			bundle.putInt(EXTRAS_PAGENO, pageNo);
			bundle.putBoolean(EXTRAS_BOOK_IS_CATALOG, shelfType == BookSelfType.BookInfo_Catalog);
			bundle.putBoolean(EXTRAS_BOOK_IS_SINGLE_CHAPTER, shelfType == BookSelfType.Recommend_Article);
			bundle.putBoolean(EXTRAS_BOOK_IS_RECOMMEND, expired);
			bundle.putBoolean(EXTRAS_BOOK_IS_LANDSCAPE, "landscape".equals(bookInfo.getOrientation()));

			if (bookInfo.getBookPackageId() != null) {
				bundle.putString(EXTRAS_PACKAGE, bookInfo.getBookPackageId());
			}

			bundle.putInt("OrderType", bookInfo.getOrderType());
			bundle.putString("bookname", bookInfo.getBook_name());
			bundle.putString("bookISBN", bookInfo.getBook_ISBN());
			bundle.putBoolean("isTrial", bookInfo.getBookIsTrial());
			// The book-life reader is forced on for every book when OPEN_CP_READER is set;
			// otherwise it depends on the special reader flag being "1".
			bundle.putBoolean(EXTRAS_BOOK_IS_BOOKLIFE, BuildFlag.OPEN_CP_READER || bookInfo.getSpecial_reader().equals("1"));

			Intent openReader = new Intent();
			openReader.setClass(post, NewEPub3ReaderActivity.class);
			openReader.putExtras(bundle);
			openReader.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			post.startActivity(openReader);

		} else if (bookInfo.getFormat() == 0 || bookInfo.getFormat() == 7) {

			// epub do open epub activity
			Bundle bundle = new Bundle();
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
			// A draw-line id is passed only when it is 0 or more, so -1 means none.
			if (null != openParams && openParams.drawLine_db_id > -1) {
				bundle.putLong(EXTRAS_BOOK_DRAWLINE_DB_ID, openParams.drawLine_db_id);
			}

			// opening activity
			Intent openReader = new Intent(Intent.ACTION_VIEW);

			bundle.putBoolean(EXTRAS_BOOK_IS_BOOKLIFE, BuildFlag.OPEN_CP_READER || bookInfo.getSpecial_reader().equals("1"));
			// 開啟EPPUB 書籍
			openReader.setClass(post, NewEpubReaderActivity.class);
			openReader.putExtras(bundle);
			openReader.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			post.startActivity(openReader);

		} else if (bookInfo.getFormat() == 5) {
			// open pdf
			Intent openReader = new Intent();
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

			// The PDF reader gets a page only when it is 0 or more, and a chapter only when the
			// string is non-empty. The default chapter "-1" is non-empty, so it is still passed.
			if (pageNo >= 0) {
				bundle.putInt(EXTRAS_PAGENO, pageNo);
			}

			if (!chapterId.isEmpty()) {
				bundle.putString(EXTRAS_CHAPTER_INT, chapterId);
			}

			openReader.putExtras(bundle);

			if (!BuildFlag.OPEN_NEW_PDF_READER) {
				openReader.setClass(post, NewPurePdfActivity.class);
			}

			// When already inside the PDF reader, that instance is finished and the new one
			// replaces it with CLEAR_TOP only. This keeps two PDF readers from stacking up.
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
		return true;
	}

	public boolean isBookStatusOnByRent(Activity activity, BookInfo bookInfo, boolean useRentApi) {
		// Default check with dialogs enabled, not from download history and not from the blog. The
		// final argument is passed to the join-rent dialog.
		return isBookStatusOnByRent(activity, bookInfo, useRentApi, true, false, false, 0);
	}

	public boolean isBookStatusOnByRentFromDLHistory(Activity activity, BookInfo bookInfo, boolean useRentApi) {
		// Same check, but an undownloaded expired rental is allowed through from download history.
		return isBookStatusOnByRent(activity, bookInfo, useRentApi, true, true, false, 1);
	}

	public boolean isBookStatusOnByRentFromBlog(Activity activity, BookInfo bookInfo, boolean useRentApi) {
		// Same check from the blog entry, so the time-off dialog receives 1 instead of 0.
		return isBookStatusOnByRent(activity, bookInfo, useRentApi, true, false, true, 1);
	}

	/**
	 * Decides whether the book may be opened under its current order and rental state. It returns
	 * false to block opening, and shows the matching dialog only when bCleanSession is true, so a
	 * caller can probe the state silently. The first half handles books without extend info and
	 * the second half handles books with it. Order type 0 and 1 are the only types checked; any
	 * other type always passes.
	 */
	public boolean isBookStatusOnByRent(Activity activity, BookInfo bookInfo, boolean useRentApi, boolean bCleanSession, boolean fromDLHistory, boolean blogicon, int isSevenDayRent) {
		if (null == bookInfo.getExtendInfo()) {
			if (bookInfo.getOrderType() == 0) {
				if (bookInfo.isBookOff()) {
					if (bCleanSession)
						showUnBuyDlg(activity, bookInfo);
					return false;
				}
			} else if (1 == bookInfo.getOrderType()) {
				if (!bookInfo.isBookTimeOn()) {
					if (bookInfo.getIsDownloaded()) {
						if (bookInfo.isBookOff()) {
							// A non-empty user package id lets reading continue even though the
							// book is off, so this branch is left empty on purpose and falls
							// through to true.
							if (bookInfo.getUserPackageId() != null && !"".equals(bookInfo.getUserPackageId())) {
							} else {
								if (bCleanSession)
									showBookTimeOffDlg(activity, bookInfo, blogicon ? 1 : 0);
								return false;
							}
						}
					} else {
						// From download history, an expired rental that is not downloaded is still
						// allowed through, so the user can reach it from that list instead of
						// being stopped by the dialog.
						if (!fromDLHistory) {
							if (bCleanSession)
								showBookTimeOffDlg(activity, bookInfo, blogicon ? 1 : 0);
							return false;
						}
					}
				} else {
					// The rental time is on but the book is off. Without a user package the caller
					// is blocked: it is offered joining the rental package when useRentApi is set,
					// and otherwise gets the un-rent dialog.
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

						// Even with a user package, a book that is off and not downloaded cannot
						// be opened.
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
				// For order type 1 with extend info, the book is blocked only when both its own
				// time and the extend info's time or state are off, and no user package covers it.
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
		return true;
	}

	public boolean isBookStatusOnByBuy(Activity activity, BookInfo bookInfo, boolean isNeedBuy, OpenBookParams openParams) {
		// Always shows dialogs, by passing true for the clean-session argument.
		return isBookStatusOnByBuy(activity, bookInfo, isNeedBuy, true, openParams);
	}
}
