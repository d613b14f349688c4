package com.cyvoria.eReader.business.logic;

import android.database.Cursor;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

public class BookLogic {
	/**
	 * Builds a BookInfo from the book's cursor rows plus its download row. Returns null when the
	 * cursor is null or has no rows. The first row fills the main fields, and the second and third
	 * rows become extra entries.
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
				// Skipped when the column is SQL NULL or holds the text "null". Any positive value
				// means true, so both 1 and 2 show the publish time.
				if (columnIndex > -1 && !cursor.isNull(columnIndex) && !"null".equals(cursor.getString(columnIndex)))
					info.setShowPublishTime(cursor.getInt(columnIndex) > 0);
				columnIndex = cursor.getColumnIndex("multiMedia");
				// Only exactly 1 counts as true here, unlike showPublishTime, where any value
				// above 0 counts.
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
				// The literal text "null" is treated like SQL NULL, and the description is left
				// unset.
				if (columnIndex > -1 && !cursor.isNull(columnIndex) && !"null".equals(cursor.getString(columnIndex)))
					info.setDescription(cursor.getString(columnIndex));
				columnIndex = cursor.getColumnIndex("has_ar_images");
				// Besides NULL and "null", an empty string is also skipped, so has_ar_images is
				// set only when it has real content.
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
				// orderType 0 always forces isBookTimeOn to true. Type 1 takes it from the column.
				// Any other type leaves BookInfo's own default untouched.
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

				// The second row goes to setExtendInfo and the third to addExtendInfo. Any rows
				// after the third are not read. A field whose column is absent or NULL keeps its
				// default: "" for strings, -1 for orderType and true for both flags.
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
						// The same cursor now points at the second row, so these reads never touch
						// the first row's values already stored in info.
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
						// These two columns have no isNull check, so a NULL here replaces the ""
						// default with whatever getString returns for NULL.
						if (columnIndex > -1)
							publishTime = cursor.getString(columnIndex);
						columnIndex = cursor.getColumnIndex("unAvailableTime");
						if (columnIndex > -1)
							unAvailableTime = cursor.getString(columnIndex);
						// isBookTimeOn is read for every extra row, whatever its orderType. The
						// first row reads it only when orderType is 1.
						columnIndex = cursor.getColumnIndex("isBookTimeOn");
						if (columnIndex > -1)
							isBookTimeOn = cursor.getInt(columnIndex) == 1;
						columnIndex = cursor.getColumnIndex("showPublishTime");
						if (columnIndex > -1 && !cursor.isNull(columnIndex) && !"null".equals(cursor.getString(columnIndex)))
							isShowPublishTime = cursor.getInt(columnIndex) > 0;

						info.setExtendInfo(user_packageId, book_packageId, orderTime, orderType, publishTime, unAvailableTime, isBookTimeOn, isShowPublishTime);
					}
				}

				// Uses moveToNext again, so this relies on the block above having already moved to
				// the second row. For example, a 3-row cursor fills the first row into info, the
				// second into setExtendInfo and the third into addExtendInfo.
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
				// The book cursor is closed before the download cursor is opened, so every read
				// from the book rows must stay above this line.
				cursor.close();

				Cursor bdCursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
				if (bdCursor != null) {
					if (bdCursor.moveToFirst()) {
						// Any exception while reading the download row is printed and swallowed.
						// Fields set before the failure stay in info, and the method still returns
						// info.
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
				// Logs the elapsed milliseconds since start for this lookup.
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
	 * Reads only the download row into a fresh BookInfo. Returns null when the cursor is null or
	 * empty.
	 */
	public BookInfo getBookDownloaded(String userId, String bookId) {
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				BookInfo info = new BookInfo();
				info.setUserId(userId);
				info.setBook_id(bookId);
				try {
					// Unlike getBookInfo, these reads do not check isNull, so a NULL column is
					// passed straight to getInt, getString or getFloat.
					int columnIndex = cursor.getColumnIndex("isDownloaded");
					if (columnIndex > -1)
						info.setIsDownloaded(cursor.getInt(columnIndex) == 1);
					// format is taken from the download row here, while getBookInfo takes it from
					// the book row.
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
	 * Maps a format code to a display label, and unknown codes give "". For example, 5 gives
	 * "PDF", 7 gives "ePub" and 2 gives "*PDF".
	 */
	public String getBookFormatStr(int format) {
		if (format == 3 || format == 5) {
			return "PDF";
		} else if (format == 0 || format == 6 || format == 7) {
			return "ePub";
		} else if (format == 1) {
			return "CMC";
		} else if (format == 2) {
			return "*PDF";
		} else {
			return "";
		}
	}

	/**
	 * Formats 1, 2 and 3 never stream. For other formats the answer depends on the current user's
	 * downloadType.
	 */
	public boolean haveStreamingFunction(String bookId, int format) {
		if (format == 3 || format == 1 || format == 2) {
			return false;
		} else {
			String userId = SystemManager.getInstance().getCurrentUser();
			int downloadType = BookDBManager.getInst().getBookDownloadType(userId, bookId);
			// 0 and -1 both count as streaming-capable. Otherwise bit 2 decides: downloadType 3
			// has the bit and returns true, while downloadType 1 lacks it and returns false.
			if (downloadType == 0 || downloadType == -1) {
				return true;
			} else if ((downloadType & 2) == 2) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * True only for downloadType exactly 1. A value such as 3, which also has bit 1 set, returns
	 * false.
	 */
	public boolean isDownloadAll(String userId, String book_id) {
		int downloadType = BookDBManager.getInst().getBookDownloadType(userId, book_id);
		if (downloadType == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Formats 1, 2 and 3 always allow download-all. For other formats, this mirrors
	 * haveStreamingFunction's bit-2 test with the result reversed. The exception is 0 and -1,
	 * which make both methods return true.
	 */
	public boolean haveDownloadAllFunction(String bookId, int format) {
		if (format == 3 || format == 1 || format == 2) {
			return true;
		} else {
			// The current user comes from SystemManager rather than a parameter, so the result
			// follows whoever is logged in at call time.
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
}
