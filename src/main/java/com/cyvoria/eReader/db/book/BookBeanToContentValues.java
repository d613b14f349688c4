/*
 * Converts the app's book-related data objects into Android ContentValues keyed by database column
 * name, ready for insert or update calls on the local book database. Many bean types get two
 * converters: getContentValues copies every field as it stands, while getUpdateContentValues
 * mostly copies only fields that hold a real value, skipping null references and sentinel numbers
 * such as -1. That way a partly filled object changes only the columns it actually sets.
 * BookDownloaded has a third form, getAllContentValues, that covers extra layout columns. The
 * converter keeps no data between calls, so its methods can be called in any order on the one
 * shared instance.
 */
package com.cyvoria.eReader.db.book;

import android.content.ContentValues;

import com.cyvoria.eReader.data.CloudBook;
import com.cyvoria.eReader.data.DownLoadItem;
import com.cyvoria.eReader.db.book.data.BookDetail;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookLimitation;
import com.cyvoria.eReader.db.book.data.BookMark;
import com.cyvoria.eReader.db.book.data.BookMask;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.Categories;
import com.cyvoria.eReader.db.book.data.CustomCategories;
import com.cyvoria.eReader.db.book.data.LocalReadReport;
import com.cyvoria.eReader.db.book.data.Log;
import com.cyvoria.eReader.db.book.data.SeriesBook;
import com.cyvoria.eReader.db.book.data.SeriesCount;
import com.cyvoria.eReader.db.book.data.SubCategory;
import com.cyvoria.eReader.db.book.data.Subscription;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;

/**
 * 将javabean对象转化成contentValues
 * 
 */
public class BookBeanToContentValues {

	/**
	 * The single shared instance, created lazily by getInstance. The converter carries no per-call
	 * data, so one instance can serve every caller.
	 */
	private static BookBeanToContentValues beanTurnObj;

	/**
	 * Creates the instance on first use and returns that same object on every later call.
	 */
	public static BookBeanToContentValues getInstance() {
		if (beanTurnObj == null)
			beanTurnObj = new BookBeanToContentValues();
		return beanTurnObj;
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private BookBeanToContentValues() {

	}

	/**
	 * Reading-limit row with bookId, chapter and page copied as they are, whatever their values.
	 */
	public ContentValues getContentValues(BookLimitation bookLimitation) {
		ContentValues values = new ContentValues();
		values.put("bookId",
				bookLimitation.getBookId());
		values.put("chapter",
				bookLimitation.getChapter());
		values.put("page",
				bookLimitation.getPage());
		return values;
	}
	
	/**
	 * bookId is always written. Chapter and page are written only when 0 or more, so -1 acts as
	 * "leave unchanged". For example, chapter 3 with page -1 yields {bookId, chapter=3}, and the
	 * stored page stays as it was.
	 */
	public ContentValues getUpdateContentValues(BookLimitation bookLimitation) {
		ContentValues values = new ContentValues();
		values.put("bookId",
				bookLimitation.getBookId());
		if (bookLimitation.getChapter() > -1)
			values.put("chapter",
					bookLimitation.getChapter());
		if (bookLimitation.getPage() > -1)
			values.put("page",
					bookLimitation.getPage());
		return values;
	}
	
	/**
	 * Row recording a deleted synced note; all four columns are copied as they are, nulls
	 * included.
	 */
	public ContentValues getContentValues(SyncDeleteNote syncDeleteNote) {
		ContentValues values = new ContentValues();
		values.put("syncId",
				syncDeleteNote.getSyncId());
		values.put("noteType",
				syncDeleteNote.getNoteType());
		values.put("userId",
				syncDeleteNote.getUserId());
		values.put("lastModifiedTime",
				syncDeleteNote.getLastModifiedTime());
		return values;
	}

	/**
	 * userId is written every time. syncId and lastModifiedTime are skipped when null, and
	 * noteType when below 0. A bean with only userId and noteType 2 therefore updates just those
	 * two columns.
	 */
	public ContentValues getUpdateContentValues(SyncDeleteNote syncDeleteNote) {
		ContentValues values = new ContentValues();
		values.put("userId",
				syncDeleteNote.getUserId());
		if (syncDeleteNote.getSyncId() != null)
			values.put("syncId",
					syncDeleteNote.getSyncId());
		if (syncDeleteNote.getNoteType() > -1)
			values.put("noteType",
					syncDeleteNote.getNoteType());
		if (syncDeleteNote.getLastModifiedTime() != null)
			values.put("lastModifiedTime",
					syncDeleteNote.getLastModifiedTime());
		return values;
	}
	
	/**
	 * Mask row for a book chapter; bookId, chapter and availableTime are copied without checks.
	 */
	public ContentValues getContentValues(BookMask bookMask) {
		ContentValues values = new ContentValues();
		values.put("bookId", bookMask.getBookId());
		values.put("chapter", bookMask.getChapter());
		values.put("availableTime",
				bookMask.getAvailableTime());
		return values;
	}
	
	/**
	 * bookId is always written. Chapter needs to be 0 or more, and availableTime must be non-null,
	 * or the stored value is kept.
	 */
	public ContentValues getUpdateContentValues(BookMask bookMask) {
		ContentValues values = new ContentValues();
		values.put("bookId", bookMask.getBookId());
		if (bookMask.getChapter() > -1)
			values.put("chapter", bookMask.getChapter());
		if (bookMask.getAvailableTime() != null)
			values.put("availableTime",
					bookMask.getAvailableTime());
		return values;
	}

	/**
	 * Full highlight/annotation row. Some values come from getters and others (percent,
	 * percentInChapter, articleId, type, syncId, isModified, syncStatus) straight from public
	 * fields. Null values go into the map as they are.
	 */
	public ContentValues getContentValues(BookDrawLine bookDrawLineBean) {
		ContentValues values = new ContentValues();
		values.put("BDId",
				bookDrawLineBean.getBDId());
		values.put("userId",
				bookDrawLineBean.getUserId());
		values.put("bookId",
				bookDrawLineBean.getBookId());
		values.put("chapter",
				bookDrawLineBean.getChapter());
		values.put("pageNo",
				bookDrawLineBean.getPageNo());
		values.put("percent",
				bookDrawLineBean.percent);
		values.put("percentInChapter",
				bookDrawLineBean.percentInChapter);
		values.put("lastModifiedTime",
				bookDrawLineBean.getLastModifiedTime());
		values.put("CFI", bookDrawLineBean.getCFI());
		values.put("startOffset",
				bookDrawLineBean.getStartOffset());
		values.put("endOffset",
				bookDrawLineBean.getEndOffset());
		values.put("startNodeIndex",
				bookDrawLineBean.getStartNodeIndex());
		values.put("content",
				bookDrawLineBean.getContent());
		values.put("note", bookDrawLineBean.getNote());
		values.put("color",
				bookDrawLineBean.getColor());
		values.put("articleId",
				bookDrawLineBean.articleId);
		values.put("type",
				bookDrawLineBean.type);
		values.put("syncId",
				bookDrawLineBean.syncId);
		values.put("isModified",
				bookDrawLineBean.isModified);
		values.put("syncStatus",
				bookDrawLineBean.syncStatus);
		return values;
	}
	
	/**
	 * Every column is optional here. Object fields are skipped when null and most numbers when
	 * below 0, while syncStatus is skipped only at exactly -1, so a status of -2 would still be
	 * written. percentInChapter and color are never written by this method, so an update keeps
	 * their stored values.
	 */
	public ContentValues getUpdateContentValues(BookDrawLine bookDrawLine) {
		ContentValues values = new ContentValues();
		if (bookDrawLine.getBDId() != null)
			values.put("BDId",
					bookDrawLine.getBDId());
		if (bookDrawLine.getUserId() != null)
			values.put("userId",
					bookDrawLine.getUserId());
		if (bookDrawLine.getBookId() != null)
			values.put("bookId",
					bookDrawLine.getBookId());
		if (bookDrawLine.getChapter() != null)
			values.put("chapter",
					bookDrawLine.getChapter());
		if (bookDrawLine.getPageNo() > -1)
			values.put("pageNo",
					bookDrawLine.getPageNo());
		if (bookDrawLine.getPercent() > -1)
			values.put("percent",
					bookDrawLine.getPercent());
		if (bookDrawLine.getLastModifiedTime() != null)
			values.put("lastModifiedTime",
					bookDrawLine.getLastModifiedTime());
		if (bookDrawLine.getCFI() != null)
			values.put("CFI", bookDrawLine.getCFI());
		if (bookDrawLine.getStartOffset() > -1)
			values.put("startOffset",
					bookDrawLine.getStartOffset());
		if (bookDrawLine.getEndOffset() > -1)
			values.put("endOffset",
					bookDrawLine.getEndOffset());
		if (bookDrawLine.getStartNodeIndex() > -1)
			values.put("startNodeIndex",
					bookDrawLine.getStartNodeIndex());
		if (bookDrawLine.getContent() != null)
			values.put("content",
					bookDrawLine.getContent());
		if (bookDrawLine.getNote() != null)
			values.put("note", bookDrawLine.getNote());
		if (bookDrawLine.articleId != null) {
			values.put("articleId", bookDrawLine.articleId);
		}
		if (bookDrawLine.type != null) {
			values.put("type", bookDrawLine.type);
		}
		if (bookDrawLine.getSyncId() != null)
			values.put("syncId",
					bookDrawLine.getSyncId());
		if (bookDrawLine.getIsModified() != null)
			values.put("isModified",
					bookDrawLine.getIsModified());
		if (bookDrawLine.getSyncStatus() != -1)
			values.put("syncStatus",
					bookDrawLine.getSyncStatus());
		return values;
	}

	/**
	 * Full book metadata row with every field copied unchecked. Note that the subCategoryId column
	 * is filled from the bean's subCatgoryId field.
	 */
	public ContentValues getContentValues(BookDetail bookDetail) {
		ContentValues values = new ContentValues();
		values.put("bookId", bookDetail.getBookId());
		values.put("categoryId", bookDetail.categoryId);
		values.put("allformat", bookDetail.allformat);
		values.put("bookName",
				bookDetail.bookName);
		values.put("bookAuthor",
				bookDetail.bookAuthor);
		values.put("bookCP", bookDetail.bookCP);
		values.put("bookCoverURL",
				bookDetail.bookCoverURL);
		values.put("bookCoverLargeURL",
				bookDetail.bookCoverLargeURL);
		values.put("bookCoverHugeURL",
				bookDetail.bookCoverHugeURL);
		values.put("bookCoverGiantURL",
				bookDetail.bookCoverGiantURL);
		values.put("ISBNId", bookDetail.ISBNId);
		values.put("format", bookDetail.format);
		values.put("fileSize", bookDetail.fileSize);
		values.put("lastModifiedTime",
				bookDetail.lastModifiedTime);
		values.put("bookNamePinyin",
				bookDetail.bookNamePinyin);
		values.put("bookAuthorPinyin",
				bookDetail.bookAuthorPinyin);
		values.put("bookCPPinyin",
				bookDetail.bookCPPinyin);
		values.put("bookMd5", bookDetail.bookMd5);
		values.put("bookMpro", bookDetail.bookMpro);
		values.put("bookPrice", bookDetail.bookPrice);
		values.put("bookSource", bookDetail.bookSource);
		values.put("subCategoryId", bookDetail.subCatgoryId);
		values.put("multiMedia", bookDetail.multiMedia);
		return values;
	}

	/**
	 * Cloud library entry for a user's book. Identifiers come through getters and the remaining
	 * fields are read directly, all copied unchecked.
	 */
	public ContentValues getContentValues(CloudBook cloudBook) {
		ContentValues values = new ContentValues();
		values.put("bookId", cloudBook.getBookId());
		values.put("CBLId", cloudBook.getCBLId());
		values.put("userId", cloudBook.getUserId());
		values.put("bookIsTrial",
				cloudBook.bookIsTrial);
		values.put("rank", cloudBook.rank);
		values.put("packageId",
				cloudBook.getPackageId());
		values.put("available", cloudBook.available);
		values.put("publishTime",
				cloudBook.publishTime);
		values.put("unAvailableTime",
				cloudBook.unAvailableTime);
		values.put("orderId", cloudBook.orderId);
		values.put("orderTime",
				cloudBook.orderTime);
		values.put("orderType",
				cloudBook.getOrderType());
		values.put("CPPublishTime",
				cloudBook.CPPublishTime);
		return values;
	}
	
	/**
	 * User-defined category row: name, id, owner, rank and modification time.
	 */
	public ContentValues getContentValues(CustomCategories customCategories) {
		ContentValues values = new ContentValues();
		values.put("name", customCategories.getName());
		values.put("lastModifiedTime", customCategories.getLastModifiedTime());
		values.put("customCategoryId", customCategories.getCustomCategoryId());
		values.put("userId", customCategories.getUserId());
		values.put("rank", customCategories.getRank());
		return values;
	}
	
	/**
	 * Category lookup row holding id, name and type.
	 */
	public ContentValues getContentValues(Categories categories) {
		ContentValues values = new ContentValues();
		values.put("categoryId",
				categories.getCategoryId());
		values.put("categoryName",
				categories.categoryName);
		values.put("categoryType",
				categories.categoryType);
		return values;
	}

	/**
	 * Series row keyed by ISBNId, with its name and order flag and time.
	 */
	public ContentValues getContentValues(SeriesBook seriesBook) {
		ContentValues values = new ContentValues();
		values.put("ISBNId", seriesBook.getISBNId());
		values.put("name", seriesBook.name);
		values.put("isOrder", seriesBook.isOrder);
		values.put("orderTime", seriesBook.orderTime);
		return values;
	}

	/**
	 * Bookmark row for insert. It includes pageInChapter, which the update form does not write.
	 */
	public ContentValues getContentValues(BookMark bookMarkBean) {
		ContentValues values = new ContentValues();
		values.put("chapter", bookMarkBean.chapter);
		values.put("lastModifiedTime",
				bookMarkBean.lastModifiedTime);
		values.put("pageNo", bookMarkBean.pageNo);
		values.put("percentInChapter",
				bookMarkBean.percentInChapter);
		values.put("pos", bookMarkBean.pos);
		values.put("userId", bookMarkBean.getUserId());
		values.put("BDId", bookMarkBean.getBDId());
		values.put("percent", bookMarkBean.percent);
		values.put("bookId", bookMarkBean.getBookId());
		values.put("pageInChapter", bookMarkBean.pageInChapter);
		// A missing fileName is stored explicitly as SQL NULL, so the fileName column is present
		// in the map in both branches.
		if (bookMarkBean.fileName == null) {
			values.putNull("fileName");
		} else {
			values.put("fileName", bookMarkBean.fileName);
		}
		values.put("syncId", bookMarkBean.syncId);
		values.put("isModified", bookMarkBean.isModified);
		values.put("syncStatus", bookMarkBean.syncStatus);
		return values;
	}
	
	/**
	 * Partial bookmark update. Object fields are skipped when null. pageNo must be above 0, so
	 * page 0 is never written, whereas percent, percentInChapter and syncStatus are skipped only
	 * at exactly -1. pageInChapter is never part of this update set.
	 */
	public ContentValues getUpdateContentValues(BookMark bookMark) {
		ContentValues values = new ContentValues();
		if (bookMark.chapter != null)
			values.put("chapter", bookMark.chapter);
		if (bookMark.lastModifiedTime != null)
			values.put("lastModifiedTime",
					bookMark.lastModifiedTime);
		if (bookMark.pageNo > 0)
			values.put("pageNo", bookMark.pageNo);
		if (bookMark.percentInChapter != -1)
			values.put("percentInChapter",
					bookMark.percentInChapter);
		if (bookMark.pos != null)
			values.put("pos", bookMark.pos);
		if (bookMark.getUserId() != null)
			values.put("userId", bookMark.getUserId());
		if (bookMark.getBDId() != null)
			values.put("BDId", bookMark.getBDId());
		if (bookMark.percent != -1)
			values.put("percent", bookMark.percent);
		if (bookMark.getBookId() != null)
			values.put("bookId", bookMark.getBookId());
		if (bookMark.getFileName() != null)
			values.put("fileName", bookMark.getFileName());
		if (bookMark.getSyncId() != null)
			values.put("syncId", bookMark.getSyncId());
		if (bookMark.getIsModified() != null)
			values.put("isModified", bookMark.getIsModified());
		if (bookMark.getSyncStatus() != -1)
			values.put("syncStatus", bookMark.getSyncStatus());
		return values;
	}
	
	/**
	 * Reader display settings without userId, so an update changes how text is shown but never
	 * which user the row belongs to. Every setting is written, with no unset checks.
	 */
	public ContentValues getUpdateContentValues(BookSetting bookSetting) {
		ContentValues values = new ContentValues();
		values.put("backgroundColor",
				bookSetting.getBackgroundColor());
		values.put("fontColor",
				bookSetting.getFontColor());
		values.put("fontSize",
				bookSetting.getFontSize());
		values.put("isVertical",
				bookSetting.isVertical());
		values.put("isBLVertical",
				bookSetting.isBLVertical());
		values.put("keeppdfscale",
				bookSetting.getKeepPdfScale());
		values.put("lineHeight",
				bookSetting.getLineHeight());
		values.put("blLineHeight",
				bookSetting.getBlLineHeight());
		values.put("margin", bookSetting.getMargin());
		values.put("fontLevel",
				bookSetting.getFontLevel());
		values.put("blFontLevel",
				bookSetting.getBlFontLevel());
		values.put("font", bookSetting.getFont());
		values.put("blFont",
				bookSetting.getBlFont());
		return values;
	}

	/**
	 * Same settings as the update form plus userId, for creating a user's settings row.
	 */
	public ContentValues getContentValues(BookSetting bookSetting) {
		ContentValues values = new ContentValues();
		values.put("userId",
				bookSetting.getUserId());
		values.put("backgroundColor",
				bookSetting.getBackgroundColor());
		values.put("fontColor",
				bookSetting.getFontColor());
		values.put("fontSize",
				bookSetting.getFontSize());
		values.put("isVertical",
				bookSetting.isVertical());
		values.put("isBLVertical",
				bookSetting.isBLVertical());
		values.put("keeppdfscale",
				bookSetting.getKeepPdfScale());
		values.put("lineHeight",
				bookSetting.getLineHeight());
		values.put("blLineHeight",
				bookSetting.getBlLineHeight());
		values.put("margin", bookSetting.getMargin());
		values.put("fontLevel",
				bookSetting.getFontLevel());
		values.put("blFontLevel",
				bookSetting.getBlFontLevel());
		values.put("font", bookSetting.getFont());
		values.put("blFont",
				bookSetting.getBlFont());
		return values;
	}
	
	/**
	 * Usage log row with every field. It includes readTime, uuid, device, isStreaming, isHot,
	 * keyword and the article and import columns, none of which the update form writes.
	 */
	public ContentValues getContentValues(Log log) {
		ContentValues values = new ContentValues();
		values.put("bookId", log.getBookId());
		values.put("chapter", log.getChapter());
		values.put("endTime", log.getEndTime());
		values.put("logId", log.getLogId());
		values.put("logType", log.getLogType());
		values.put("packageId", log.getPackageId());
		values.put("pageHit", log.getPageHit());
		values.put("sessionKey", log.getSessionKey());
		values.put("startTime", log.getStartTime());
		values.put("readTime", log.getReadTime());
		values.put("orderId", log.getOrderId());
		values.put("rent", log.getRent());
		values.put("message", log.getMessage());
		values.put("pushId", log.getPushId());
		values.put("userId", log.getUserId());
		values.put("uuid", log.getUuid());
		values.put("device", log.getDevice());
		// The column is named bookShelfType while the value comes from getBookshelftype.
		values.put("bookShelfType", log.getBookshelftype());
		values.put("isStreaming", log.isStreaming);
		values.put("isReadyToServer", log.getIsReadyToServer());
		values.put("isHot", log.isHot);
		values.put("keyword", log.keyword);
		values.put("categoryId", log.categoryId);
		values.put("articleType", log.getArticleType());
		values.put("articleId", log.getArticleId());
		values.put("articleAuthor", log.getArticleAuthor());
		values.put("articleSource", log.getArticleSource());
		values.put("articleLink", log.getArticleLink());
		values.put("isLater", log.getIsLater());
		values.put("isSource", log.getIsSource());
		values.put("isImport", log.getIsImport());
		values.put("mainItem", log.getMainItem());
		values.put("subItem", log.getSubItem());
		return values;
	}
	
	/**
	 * Subscription row. createDate is not taken from the bean but stamped at conversion time.
	 */
	public ContentValues getContentValues(Subscription subscription) {
		ContentValues values = new ContentValues();
		values.put("bookId", subscription.getBookId());
		values.put("bookISBN", subscription.getBookISBN());
		values.put("bookName", subscription.getBookName());
		values.put("userId", subscription.getUserId());
		values.put("publishTime", subscription.getPublishTime());
		values.put("type", subscription.getType());
		values.put("uniqueId", subscription.getUniqueId());
		// Whole seconds since the epoch as a decimal string; integer division drops the
		// milliseconds, so 1234567 ms becomes "1234".
		values.put("createDate", Long.toString(System.currentTimeMillis() / 1000));
		return values;
	}
	
	/**
	 * Writes only non-null fields from a fixed subset of log columns. readTime, uuid, device,
	 * keyword, isStreaming, isHot, the article fields and the import flags are never written here,
	 * so they keep their stored values.
	 */
	public ContentValues getUpdateContentValues(Log log) {
		ContentValues values = new ContentValues();
		if (log.getBookId() != null)
			values.put("bookId", log.getBookId());
		if (log.getChapter() != null)
			values.put("chapter", log.getChapter());
		if (log.getEndTime() != null)
			values.put("endTime", log.getEndTime());
		if (log.getLogId() != null)
			values.put("logId", log.getLogId());
		if (log.getLogType() != null)
			values.put("logType", log.getLogType());
		if (log.getPackageId() != null)
			values.put("packageId", log.getPackageId());
		if (log.getPageHit() != null)
			values.put("pageHit", log.getPageHit());
		if (log.getSessionKey() != null)
			values.put("sessionKey", log.getSessionKey());
		if (log.getStartTime() != null)
			values.put("startTime", log.getStartTime());
		if (log.getOrderId() != null)
			values.put("orderId", log.getOrderId());
		if (log.getRent() != null)
			values.put("rent", log.getRent());
		if (log.getMessage() != null)
			values.put("message", log.getMessage());
		if (log.getPushId() != null)
			values.put("pushId", log.getPushId());
		if (log.getUserId() != null)
			values.put("userId", log.getUserId());
		if (log.getIsReadyToServer() != null)
			values.put("isReadyToServer",
					log.getIsReadyToServer());
		if (log.getCategoryId() != null)
			values.put("categoryId", log.getCategoryId());
		return values;
	}

	/**
	 * New downloaded-book row. Boolean wrapper fields become 1 or 0, with null counted as 0.
	 * scaleRatioLock is forced to 0, and isBookReady, offsetX and offsetY are left out;
	 * getAllContentValues does write those.
	 */
	public ContentValues getContentValues(
			BookDownloaded bookDownloadedBean) {
		ContentValues values = new ContentValues();
		values.put("BDId",
				bookDownloadedBean.getBDId());
		values.put("userId",
				bookDownloadedBean.getUserId());
		values.put("bookId",
				bookDownloadedBean.getBookId());
		values.put("categoryId",
				bookDownloadedBean.categoryId);
		values.put("downloadTime",
				bookDownloadedBean.downloadTime);
		values.put("downloadState",
				bookDownloadedBean.downloadState);
		values.put("downloadType",
				bookDownloadedBean.downloadType);
		// Null-safe unboxing: a null isDownloaded is recorded as 0 instead of throwing on
		// booleanValue().
		boolean isDownloaded = bookDownloadedBean.isDownloaded != null
				&& bookDownloadedBean.isDownloaded.booleanValue();
		int record_isDownloaded = isDownloaded ? 1 : 0;
		values.put("isDownloaded",
				record_isDownloaded);
		values.put("downloadProgress",
				bookDownloadedBean.downloadProgress);
		boolean available = bookDownloadedBean.available != null
				&& bookDownloadedBean.available.booleanValue();
		int record_available = available ? 1 : 0;
		values.put("available", record_available);
		boolean bookIsTrial = bookDownloadedBean.bookIsTrial != null
				&& bookDownloadedBean.bookIsTrial.booleanValue();
		int record_bookIsTrial = bookIsTrial ? 1 : 0;
		values.put("bookIsTrial",
				record_bookIsTrial);
		
		// isWarning follows the same rule: null or false gives 0, true gives 1.
		boolean isWarning = bookDownloadedBean.isWarning != null
				&& bookDownloadedBean.isWarning.booleanValue();
		int record_isWarning = isWarning ? 1 : 0;
		values.put("isWarning",
				record_isWarning);
		
		values.put("lastModifiedTime",
				bookDownloadedBean.lastModifiedTime);
		values.put("totalReadTime",
				bookDownloadedBean.totalReadTime);
		values.put("lastReadTime",
				bookDownloadedBean.lastReadTime);
		values.put("chapter",
				bookDownloadedBean.chapter);
		values.put("pageNo",
				bookDownloadedBean.pageNo);
		values.put("rate", bookDownloadedBean.rate);
		values.put("format",
				bookDownloadedBean.format);
		values.put("fileSize",
				bookDownloadedBean.fileSize);
		values.put("orderType",
				bookDownloadedBean.orderType);
		values.put("monthActivity",
				bookDownloadedBean.monthActivity);
		values.put("encryption",
				bookDownloadedBean.encryption);
		values.put("encryptionVersion",
				bookDownloadedBean.encryptionVersion);
		values.put("downloadType",
				bookDownloadedBean.downloadType);
		values.put("customCategoryId", 
				bookDownloadedBean.customCategoryId);
		// Fixed to 0 for a fresh row. The bean's own scaleRatioLock is copied only by
		// getAllContentValues and getUpdateContentValues.
		values.put("scaleRatioLock", 0);
		return values;
	}
	
	/**
	 * Same columns as getContentValues plus isBookReady, offsetX and offsetY. It copies
	 * scaleRatioLock from the bean instead of forcing 0. scaleRatio is not included.
	 */
	public ContentValues getAllContentValues(
			BookDownloaded bookDownloadedBean) {
		ContentValues values = new ContentValues();
		values.put("BDId",
				bookDownloadedBean.getBDId());
		values.put("userId",
				bookDownloadedBean.getUserId());
		values.put("bookId",
				bookDownloadedBean.getBookId());
		values.put("categoryId",
				bookDownloadedBean.categoryId);
		values.put("downloadTime",
				bookDownloadedBean.downloadTime);
		values.put("downloadState",
				bookDownloadedBean.downloadState);
		values.put("downloadType",
				bookDownloadedBean.downloadType);
		boolean isDownloaded = bookDownloadedBean.isDownloaded != null
				&& bookDownloadedBean.isDownloaded.booleanValue();
		int record_isDownloaded = isDownloaded ? 1 : 0;
		values.put("isDownloaded",
				record_isDownloaded);
		values.put("downloadProgress",
				bookDownloadedBean.downloadProgress);
		boolean available = bookDownloadedBean.available != null
				&& bookDownloadedBean.available.booleanValue();
		int record_available = available ? 1 : 0;
		values.put("available", record_available);
		boolean bookIsTrial = bookDownloadedBean.bookIsTrial != null
				&& bookDownloadedBean.bookIsTrial.booleanValue();
		int record_bookIsTrial = bookIsTrial ? 1 : 0;
		values.put("bookIsTrial",
				record_bookIsTrial);

		boolean isWarning = bookDownloadedBean.isWarning != null
				&& bookDownloadedBean.isWarning.booleanValue();
		int record_isWarning = isWarning ? 1 : 0;
		values.put("isWarning",
				record_isWarning);
		
		values.put("lastModifiedTime",
				bookDownloadedBean.lastModifiedTime);
		values.put("totalReadTime",
				bookDownloadedBean.totalReadTime);
		values.put("lastReadTime",
				bookDownloadedBean.lastReadTime);
		values.put("chapter",
				bookDownloadedBean.chapter);
		values.put("pageNo",
				bookDownloadedBean.pageNo);
		values.put("rate", bookDownloadedBean.rate);
		values.put("format",
				bookDownloadedBean.format);
		values.put("fileSize",
				bookDownloadedBean.fileSize);
		values.put("orderType",
				bookDownloadedBean.orderType);
		values.put("monthActivity",
				bookDownloadedBean.monthActivity);
		values.put("encryption",
				bookDownloadedBean.encryption);
		values.put("encryptionVersion",
				bookDownloadedBean.encryptionVersion);
		values.put("downloadType",
				bookDownloadedBean.downloadType);
		values.put("customCategoryId", 
				bookDownloadedBean.customCategoryId);
		values.put("scaleRatioLock", 
				bookDownloadedBean.scaleRatioLock);
		// isBookReady uses the same null-as-false, 1-or-0 conversion as the other flags.
		boolean isBookReady = bookDownloadedBean.isBookReady != null
				&& bookDownloadedBean.isBookReady.booleanValue();
		int record_isBookReady = isBookReady ? 1 : 0;
		values.put("isBookReady",
				record_isBookReady);
		values.put("offsetX",
				bookDownloadedBean.offsetX);
		values.put("offsetY",
				bookDownloadedBean.offsetY);
		return values;
	}

	/**
	 * Partial update whose skip rules differ by field. downloadState is written when above -2, so
	 * -1 counts as a real state. downloadProgress and rate need to be above 0. The other numbers
	 * need to be 0 or more. Boolean wrappers are written as 1 or 0 only when non-null, so null
	 * leaves the stored flag alone instead of clearing it. customCategoryId is never written here.
	 */
	public ContentValues getUpdateContentValues(
			BookDownloaded bookDownloadedBean) {
		ContentValues values = new ContentValues();
		if (bookDownloadedBean.getBDId() != null)
			values.put("BDId",
					bookDownloadedBean.getBDId());
		if (bookDownloadedBean.getUserId() != null)
			values.put("userId",
					bookDownloadedBean.getUserId());
		if (bookDownloadedBean.getBookId() != null)
			values.put("bookId",
					bookDownloadedBean.getBookId());
		if (bookDownloadedBean.categoryId != null)
			values.put("categoryId",
					bookDownloadedBean.categoryId);
		if (bookDownloadedBean.downloadTime != null)
			values.put("downloadTime",
					bookDownloadedBean.downloadTime);
		// For example, downloadState -1 is written, while -2 is skipped.
		if (bookDownloadedBean.downloadState > -2)
			values.put("downloadState",
					bookDownloadedBean.downloadState);
		if (bookDownloadedBean.isDownloaded != null) {
			int record_isDownloaded = bookDownloadedBean.isDownloaded
					.booleanValue() ? 1 : 0;
			values.put("isDownloaded",
					record_isDownloaded);
		}
		// A progress of 0 is skipped, so a stored progress is never set back to 0 by this method.
		if (bookDownloadedBean.downloadProgress > 0)
			values.put("downloadProgress",
					bookDownloadedBean.downloadProgress);

		if (bookDownloadedBean.available != null) {
			int record_available = bookDownloadedBean.available.booleanValue() ? 1
					: 0;
			values.put("available",
					record_available);
		}
		if (bookDownloadedBean.bookIsTrial != null) {
			int record_bookIsTrial = bookDownloadedBean.bookIsTrial
					.booleanValue() ? 1 : 0;
			values.put("bookIsTrial",
					record_bookIsTrial);
		}
		if (bookDownloadedBean.isWarning != null) {
			int record_isWarning = bookDownloadedBean.isWarning
					.booleanValue() ? 1 : 0;
			values.put("isWarning",
					record_isWarning);
		}
		if (bookDownloadedBean.lastModifiedTime != null)
			values.put("lastModifiedTime",
					bookDownloadedBean.lastModifiedTime);
		if (bookDownloadedBean.totalReadTime > -1)
			values.put("totalReadTime",
					bookDownloadedBean.totalReadTime);
		if (bookDownloadedBean.lastReadTime != null)
			values.put("lastReadTime",
					bookDownloadedBean.lastReadTime);
		if (bookDownloadedBean.chapter > -1)
			values.put("chapter",
					bookDownloadedBean.chapter);
		if (bookDownloadedBean.pageNo > -1)
			values.put("pageNo",
					bookDownloadedBean.pageNo);
		if (bookDownloadedBean.rate > 0)
			values.put("rate",
					bookDownloadedBean.rate);
		if (bookDownloadedBean.format > -1)
			values.put("format",
					bookDownloadedBean.format);
		if (bookDownloadedBean.fileSize != null)
			values.put("fileSize",
					bookDownloadedBean.fileSize);
		if (bookDownloadedBean.orderType > -1)
			values.put("orderType",
					bookDownloadedBean.orderType);
		if (bookDownloadedBean.monthActivity != null)
			values.put("monthActivity",
					bookDownloadedBean.monthActivity);
		if (bookDownloadedBean.encryption != null)
			values.put("encryption",
					bookDownloadedBean.encryption);
		if (bookDownloadedBean.encryptionVersion != null)
			values.put("encryptionVersion",
					bookDownloadedBean.encryptionVersion);
		if (bookDownloadedBean.downloadType > -1) {
			values.put("downloadType",
					bookDownloadedBean.downloadType);
		}
		// Converted to 1 or 0 here, whereas getAllContentValues passes the bean's value through as
		// it is.
		if (bookDownloadedBean.scaleRatioLock != null) {
			int scaleRatioLock = bookDownloadedBean.scaleRatioLock.booleanValue() ? 1 : 0;
			values.put("scaleRatioLock",
					scaleRatioLock);
		}
		// Of the three BookDownloaded converters, only this one writes scaleRatio, and only when
		// it is 0 or more.
		if (bookDownloadedBean.scaleRatio > -1)
			values.put("scaleRatio",
					bookDownloadedBean.scaleRatio);
		if (bookDownloadedBean.offsetX > -1)
			values.put("offsetX",
					bookDownloadedBean.offsetX);
		if (bookDownloadedBean.offsetY > -1)
			values.put("offsetY",
					bookDownloadedBean.offsetY);
		return values;
	}

	/**
	 * Download queue entry row; every field is read directly and copied unchecked.
	 */
	public ContentValues getContentValues(DownLoadItem downLoadItem) {
		ContentValues values = new ContentValues();
		values.put("itemId", downLoadItem.itemId);
		values.put("bookId", downLoadItem.bookId);
		values.put("chapterId",
				downLoadItem.chapterId);
		values.put("pageNo", downLoadItem.pageNo);
		values.put("fileName",
				downLoadItem.fileName);
		values.put("queueType",
				downLoadItem.queueType);
		values.put("queueState",
				downLoadItem.queueState);
		return values;
	}

	/**
	 * Memo/note row with position, contents and sync fields; all values are copied as they are.
	 */
	public ContentValues getContentValues(BookMemo bookMemo) {
		ContentValues values = new ContentValues();
		values.put("chapter", bookMemo.getChapter());
		values.put("contents", bookMemo.getContents());
		values.put("lastModifiedTime",
				bookMemo.getLastModifiedTime());
		values.put("pageNo", bookMemo.getPageNo());
		values.put("percentInChapter",
				bookMemo.getPercentInChapter());
		values.put("pos", bookMemo.getPos());
		values.put("userId", bookMemo.getUserId());
		values.put("bookId", bookMemo.getBookId());
		values.put("percent", bookMemo.getPercent());
		values.put("syncId", bookMemo.syncId);
		values.put("isModified", bookMemo.isModified);
		values.put("syncStatus", bookMemo.syncStatus);
		return values;
	}

	/**
	 * Freehand drawing row. BDId is not read from the bean but built from userId and bookId joined
	 * by an underscore; user "u1" and book "b9" give "u1_b9". lastModifiedTime is the current time
	 * in whole seconds as a string, regardless of the bean.
	 */
	public ContentValues getContentValues(BookPaint bookPaint) {
		ContentValues values = new ContentValues();
		values.put("seqId", bookPaint.SeqId);
		values.put("pathData", bookPaint.pathData);
		values.put("chapter", bookPaint.chapter);
		values.put("stroke", bookPaint.stroke);
		values.put("strokeWidth",
				bookPaint.strokeWidth);
		values.put("userId", bookPaint.getUserId());
		values.put("bookId", bookPaint.getBookId());
		values.put("BDId", bookPaint.getUserId()
				+ "_" + bookPaint.getBookId());
		values.put("pageNo", bookPaint.pageNo);
		values.put("lastModifiedTime", ""
				+ System.currentTimeMillis() / 1000);
		values.put("fileName", bookPaint.fileName);
		values.put("syncId", bookPaint.syncId);
		values.put("isModified", bookPaint.isModified);
		values.put("syncStatus", bookPaint.syncStatus);
		return values;
	}
	
	/**
	 * Partial update. Unlike the insert, BDId comes from the bean's getter and is skipped when
	 * null. lastModifiedTime is refreshed to the current second on every call, so even an
	 * otherwise empty update writes that column. chapter and fileName are never written here.
	 */
	public ContentValues getUpdateContentValues(BookPaint bookPaint) {
		ContentValues values = new ContentValues();
		if (bookPaint.SeqId != null)
			values.put("seqId", bookPaint.SeqId);
		if (bookPaint.pathData != null)
			values.put("pathData",
					bookPaint.pathData);
		if (bookPaint.stroke != null)
			values.put("stroke", bookPaint.stroke);
		if (bookPaint.strokeWidth != null)
			values.put("strokeWidth",
					bookPaint.strokeWidth);
		if (bookPaint.getUserId() != null)
			values.put("userId", bookPaint.getUserId());
		if (bookPaint.getBDId() != null)
			values.put("BDId", bookPaint.getBDId());
		if (bookPaint.getBookId() != null)
			values.put("bookId",
					bookPaint.getBookId());
		// Page 0 and above is written; -1 leaves the stored page.
		if (bookPaint.pageNo > -1)
			values.put("pageNo", bookPaint.pageNo);
		values.put("lastModifiedTime", ""
				+ System.currentTimeMillis() / 1000);
		if (bookPaint.getSyncId() != null)
			values.put("syncId", bookPaint.getSyncId());
		if (bookPaint.getIsModified() != null)
			values.put("isModified",
					bookPaint.getIsModified());
		if (bookPaint.getSyncStatus() != -1)
			values.put("syncStatus",
					bookPaint.getSyncStatus());
		return values;
	}

	/**
	 * Local reading-time row keyed by user and book.
	 */
	public ContentValues getContentValues(
			LocalReadReport localReadReport) {
		ContentValues values = new ContentValues();
		values.put("userId",
				localReadReport.getUserId());
		values.put("totalReadTime",
				localReadReport.getTotalReadTime());
		values.put("bookId",
				localReadReport.getBookId());
		return values;
	}

	/**
	 * Same three columns as the insert, written without any unset checks, so whatever the getters
	 * return replaces the stored values.
	 */
	public ContentValues getUpdateContentValues(
			LocalReadReport localReadReport) {
		ContentValues values = new ContentValues();
		values.put("userId",
				localReadReport.getUserId());
		values.put("totalReadTime",
				localReadReport.getTotalReadTime());
		values.put("bookId",
				localReadReport.getBookId());
		return values;
	}

	/**
	 * Per-user series count with a book version value.
	 */
	public ContentValues getContentValues(
			SeriesCount seriesCount) {
		ContentValues values = new ContentValues();
		values.put("userId",
				seriesCount.getUserId());
		values.put("seriesCount",
				seriesCount.getSeriesCount());
		values.put("bookVersion",
				seriesCount.getBookVersion());
		return values;
	}

	/**
	 * Identical to the insert form: all three columns are written without checks.
	 */
	public ContentValues getUpdateContentValues(
			SeriesCount seriesCount) {
		ContentValues values = new ContentValues();
		values.put("userId",
				seriesCount.getUserId());
		values.put("seriesCount",
				seriesCount.getSeriesCount());
		values.put("bookVersion",
				seriesCount.getBookVersion());
		return values;
	}

	/**
	 * Sub-category row linking a sub-category to its parent categoryId.
	 */
	public ContentValues getContentValues(
			SubCategory subCategory) {
		ContentValues values = new ContentValues();
		values.put("subCategoryId",
				subCategory.getSubCategoryId());
		values.put("subCategoryName",
				subCategory.getSubCategoryName());
		values.put("subCategoryType",
				subCategory.getSubCategoryType());
		values.put("categoryId",
				subCategory.getCategoryId());
		return values;
	}
}
