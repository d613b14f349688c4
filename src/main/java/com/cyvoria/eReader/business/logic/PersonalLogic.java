/*
 * Serves as one shared holder of per-user reader state: login status, the shelf and filter choices
 * remembered for the session, queries for notes and downloaded books, storage-usage summaries,
 * operation-tip flags, and the steps that move data from one user id to another. Many methods read
 * the current user id from SystemManager, then either pass work to BookDBManager and turn the
 * cursor rows into model objects, or read and write values through UserPreferencesManager. Filter
 * and category choices are kept only in fields of the single instance. Shelf and recommend choices
 * go to preferences, and only while a session exists. Logout runs a fixed sequence that ends by
 * notifying the registered LoginCallback listeners and calling afterLogout, which posts bus events
 * and clears the mission token on a worker thread.
 */
package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.DeviceSpace;
import com.cyvoria.eReader.data.MissionTokenLogoutRequestParam;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.db.book.data.UserPKG;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserOperatorManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetHamikoInfoRequest;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.KVStore;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthTokenLogout;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import zk.android.networking.Request;

public class PersonalLogic {
	
	private static final String LOGTAG = "PersonalLogic";
	
	/**
	 * Minimum gap in milliseconds between reloads of the loader built by getMyDocDataLoader. It is
	 * handed to CursorLoader.setUpdateThrottle, so a burst of content changes causes at most one
	 * reload per second.
	 */
	private static final int UPDATE_THROTTLE = 1000;
	
	private static PersonalLogic personalfLogic = null;
	
	/**
	 * Category ids that mean no category filter. They seed cloudCategoryData and
	 * localCategoryData, each paired with the display label shown for all categories.
	 */
	public static final String CLOUD_CATEGORY_ID_ALL = "-1";
	public static final String LOCAL_CATEGORY_ID_ALL = "-4";
	private static final String COVER_MODE = "0";
	private static final String LIST_MODE = "1";
	/**
	 * Period codes kept in reportPeriod. Only PERIOD_7DAY is used here, as the default until
	 * setLastReportPeriod stores another code.
	 */
	public static final String PERIOD_7DAY = "1";
	public static final String PERIOD_MONTH = "0";
	public static final String PERIOD_ALL = "-1";
	/**
	 * Bits that getLoginStatus combines: the first marks an existing session and the second a
	 * non-trial one, so the only values it returns are 0, 0x01 and 0x03.
	 */
	public static final int LOGIN_STATUS_LOGIN_MASK = 0x01;
	public static final int LOGIN_STATUS_SUBSCRIPT_MASK = 0x02;

	//External
	public static final String RECOMMEND_BOOK = "recommend_book";
	/**
	 * Values returned by getLastRecommendType; which one is returned depends on the session, as
	 * that method shows.
	 */
	public static final String RECOMMEND_ARTICLE = "recommend_article";
	/**
	 * Shelf names available to callers. setLastBookShelf stores any string it is given without
	 * checking it against these.
	 */
	public static final String BOOKSHELF_CLOUD = "bookshelf_cloud";
	public static final String BOOKSHELF_LOCAL = "bookshelf_local";

	/**
	 * Creates the single instance lazily under the class lock, so concurrent first calls still
	 * share one object. The field initializers read a string resource through HBApplication's
	 * context, so that context must exist before the first call.
	 */
	public static synchronized PersonalLogic getInstance() {
		if (personalfLogic == null) {
			personalfLogic = new PersonalLogic();
		}
		return personalfLogic;
	}

	/**
	 * Note kinds and orderings passed to BookDBManager directly, and by enum name to the loader's
	 * selection arguments, e.g. NOTE and BY_TIME.
	 */
	public enum MyDocType {
		ALL, NOTE, CUT, TUYA, MARK
	}

	public enum MyDocOrder {
		BY_TIME, BY_BOOKID
	}
	
	/**
	 * Listeners notified by processLoginResult in registration order. The list holds them
	 * strongly, so a screen that registers must also unregister. A callback added twice is kept
	 * twice, and one removal drops only its first occurrence.
	 */
	private ArrayList<LoginCallback> loginCallbacks = new ArrayList<PersonalLogic.LoginCallback>();
	/**
	 * Last chosen cloud-shelf category as an (id, label) pair. It lives only in memory and returns
	 * to the all-categories default whenever the process restarts.
	 */
	private Pair<String, String> cloudCategoryData = new Pair<String, String>(CLOUD_CATEGORY_ID_ALL, "全部");
	private Pair<String, String> localCategoryData = new Pair<String, String>(LOCAL_CATEGORY_ID_ALL, "全部");
	/**
	 * Cloud and local format and package choices start empty and are kept in memory only; the
	 * setters store whatever string they get.
	 */
	private String cloudFormat = "";
	private String cloudPkg = "";
	private String localFormat = "";
	private String localPkg = "";
	/**
	 * The default local sort order is the display string of the download-time sort resource,
	 * resolved once when the instance is built.
	 */
	private String localOrder = HBApplication.getAppContext().getResources().getString(R.string.sort_download_time);
	/**
	 * Local shelf toggles for undownloaded and uncategorized books; both are false at start and
	 * live in memory only.
	 */
	private boolean isShowLocalUnDownload = false;
	private boolean isShowLocalUnCategory = false;
	private String reportPeriod = PERIOD_7DAY;

	/**
	 * Collects every non-null userId from the rows BookDBManager returns. A null cursor or an
	 * empty result gives an empty list, and the cursor is closed after the rows are read.
	 */
	public List<String> getAllUserId(){
		List<String> list = new ArrayList<String>();
		Cursor c = BookDBManager.getInst().getAllUserId();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					// getColumnIndexOrThrow makes a result without a userId column fail with
					// IllegalArgumentException instead of quietly returning nulls.
					String userId = c.getString(c.getColumnIndexOrThrow("userId"));
					if (userId != null) {
						list.add(userId);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return list;
	}

	public void updateUserPackages(List<UserPKG> list) {
		if (list != null) {
			list.size();
		}
	}

	/**********************message for user**************************/

	public void deletePushMessage(String pushId) {
		// Marks only the push item with this id as deleted for the current user; the overload
		// below passes only the user id.
		String userId = SystemManager.getInstance().getCurrentUser();
		BookDBManager.getInst().updatePushItemDeleted(userId, pushId);
	}

	public void deletePushMessage() {
		String userId = SystemManager.getInstance().getCurrentUser();
		BookDBManager.getInst().updatePushItemDeleted(userId);
	}

	/**
	 * Records the read in two places: the current user's push items through updatePushItemIsRead
	 * with the given time, and the push read log keyed by messageId.
	 */
	public void updataPushMessageReadTime(String messageId, String time) {
		String userId = SystemManager.getInstance().getCurrentUser();
		BookDBManager.getInst().updatePushItemIsRead(userId, time, true);
		BookLogManager.getInstance().savePushReadLog(messageId, time);
	}

	/**
	 * Opens the notes cursor for the current user, converts all of it through getMyDocDataByCursor
	 * and then closes it. A null cursor gives an empty list.
	 */
	public List<MyDocumentData> getMyDocDataByUser(MyDocType type, MyDocOrder order) {
		List<MyDocumentData> list = new ArrayList<MyDocumentData>();

		String userId = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = BookDBManager.getInst().getMyDocAllData(userId, type, order);
		if (cursor != null) {
			list = getMyDocDataByCursor(cursor);
			cursor.close();
		}

		return list;
	}

	/**
	 * Runs the same query as getMyDocDataByUser but returns the cursor unread. The caller owns it
	 * and must close it.
	 */
	public Cursor getMyDocDataCursor(MyDocType type, MyDocOrder order) {
		String userId = SystemManager.getInstance().getCurrentUser();
		return BookDBManager.getInst().getMyDocAllData(userId, type, order);
	}

	/**
	 * Copies every row, starting from the first, into a MyDocumentData and leaves the cursor open
	 * for its owner. Each column is looked up by name and set only when the cursor has it, so a
	 * query without some columns leaves those fields at their defaults.
	 */
	public List<MyDocumentData> getMyDocDataByCursor(Cursor cursor) {

		List<MyDocumentData> list = new ArrayList<MyDocumentData>();

		// moveToFirst fails on an empty cursor, which gives an empty list. Otherwise the loop runs
		// getCount times and advances with moveToNext at the end of each pass.
		if (cursor != null && cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {

				MyDocumentData mdData = new MyDocumentData();

                int columnTmp = cursor.getColumnIndex("syncId");
                if (columnTmp > -1) {
                    mdData.setSyncId(cursor.getString(columnTmp));
                }

                columnTmp = cursor.getColumnIndex("syncStatus");
                if (columnTmp > -1) {
                    mdData.setSyncStatus(cursor.getString(columnTmp));
                }

                columnTmp = cursor.getColumnIndex("Type");
                if (columnTmp > -1) {
                    mdData.setType(cursor.getString(columnTmp));
                }

				columnTmp = cursor.getColumnIndex("bookId");
				if (columnTmp > -1) {
					mdData.setBookid(cursor.getString(columnTmp));
				}

				columnTmp = cursor.getColumnIndex("id");
				if (columnTmp > -1) {
					mdData.setIndexId(cursor.getString(columnTmp));
				}

				columnTmp = cursor.getColumnIndex("chapter");
				if (columnTmp > -1) {
					mdData.setChapter(cursor.getString(columnTmp));
				}

				columnTmp = cursor.getColumnIndex("pageNo");
				if (columnTmp > -1) {
					mdData.setPageno(cursor.getString(columnTmp));
				}

                columnTmp = cursor.getColumnIndex("note");
                if (columnTmp > -1) {
                    mdData.setNote(cursor.getString(columnTmp));
                }

                columnTmp = cursor.getColumnIndex("lastModifiedTime");
                if (columnTmp > -1) {
                    mdData.setLastModifiedTime(cursor.getString(columnTmp));
                }


                // The local chapter name wins when it is present and not empty; otherwise
                // syncChapterName is used. For example, a chaptername of "" with syncChapterName
                // "Ch 3" gives "Ch 3". If neither column exists, the field stays unset.
                columnTmp = cursor.getColumnIndex("chaptername");
                if (columnTmp > -1 && cursor.getString(columnTmp) != null && !cursor.getString(columnTmp).equals("")) {
                    mdData.setChaptername(cursor.getString(columnTmp));
                } else {
                    columnTmp = cursor.getColumnIndex("syncChapterName");
                    if (columnTmp > -1) {
                        mdData.setChaptername(cursor.getString(columnTmp));
                    }
                }

                columnTmp = cursor.getColumnIndex("fileName");
                if (columnTmp > -1) {
                    mdData.setFilename(cursor.getString(columnTmp));
                }

				// Same fallback for the book title. A null or empty bookName falls through to
				// syncBookName, which may itself be null.
				columnTmp = cursor.getColumnIndex("bookName");
				if (columnTmp > -1 && cursor.getString(columnTmp) != null && !cursor.getString(columnTmp).equals("")) {
					mdData.setBookname(cursor.getString(columnTmp));
				} else {
					columnTmp = cursor.getColumnIndex("syncBookName");
					if (columnTmp > -1) {
						mdData.setBookname(cursor.getString(columnTmp));
					}
				}

				columnTmp = cursor.getColumnIndex("format");
				if (columnTmp > -1) {
					mdData.setFormat(cursor.getString(columnTmp));
				}

				columnTmp = cursor.getColumnIndex("percent");
				if (columnTmp > -1) {
					mdData.setPercent(cursor.getDouble(columnTmp));
				}

                columnTmp = cursor.getColumnIndex("content");
                if (columnTmp > -1) {
                    mdData.setContent(cursor.getString(columnTmp));
                }

                columnTmp = cursor.getColumnIndex("color");
                if (columnTmp > -1) {
                    mdData.setColor(cursor.getString(columnTmp));
                }

                columnTmp = cursor.getColumnIndex("pageInChapter");
                if (columnTmp > -1) {
                    mdData.setPageInChapter(cursor.getString(columnTmp));
                }

                columnTmp = cursor.getColumnIndex("percentInChapter");
                if (columnTmp > -1) {
                    mdData.setPercentInChapter(cursor.getDouble(columnTmp));
                }

                columnTmp = cursor.getColumnIndex("categoryId");
                if (columnTmp > -1) {
                    mdData.setCatgoryid(cursor.getString(columnTmp));
                }

				columnTmp = cursor.getColumnIndex("articleId");
				if (columnTmp > -1) {
					mdData.setArticleId(cursor.getString(columnTmp));
				}

				columnTmp = cursor.getColumnIndex("articleType");
				if (columnTmp > -1) {
					mdData.setArticleType(cursor.getInt(columnTmp));
				}

				list.add(mdData);
				// Advancing at the end of each pass keeps the row count and the cursor position in
				// step. Without this call every entry would be built from the first row.
				cursor.moveToNext();
			}
		}
		return list;
	}

	/**
	 * Builds a storage summary for the current user's downloaded books plus the AR and 3D asset
	 * folders. Every figure becomes a string with at most two decimals and switches from MB to GB
	 * above 1024.
	 */
	public DeviceSpace getBookDownloadedCount() {
		DeviceSpace spaceInfo = new DeviceSpace();
		Cursor cur = BookDBManager.getInst().getDownloadedBook(SystemManager.getInstance().getCurrentUser(), true, 2);
		// Cutoffs are in seconds since the epoch, measured back from now: 604800 is 7 days,
		// 2592000 is 30 days, 7776000 is 90 days and 31536000 is 365 days. lastReadTime and
		// lastModifiedTime are compared in the same unit.
		long weekBefore = System.currentTimeMillis() / 1000 - 604800;
		long monthBefore = System.currentTimeMillis() / 1000 - 2592000;
		long threemonthBefore = System.currentTimeMillis() / 1000 - 7776000;
		long yearBefore = System.currentTimeMillis() / 1000 - 31536000;

		float weekFloat = 0;
		float monthFloat = 0;
		float threeMonthFloat = 0;
		float yearFloat = 0;
		float bookSizeMB = 0;

		NumberFormat fNum = NumberFormat.getInstance();
		// At most two fraction digits, so 1.456 prints as 1.46 and 2.0 prints as 2. Grouping and
		// the decimal sign follow the default locale.
		fNum.setMaximumFractionDigits(2);

		// The available size is read as megabytes. For example, 2048 becomes "2 GB" and 700 stays
		// "700 MB"; exactly 1024 stays in MB because the test is strictly greater.
		spaceInfo.SDStorageAvailaleSize = SystemManager.getInstance().getStorageAvailaleSize(1);
		if (spaceInfo.SDStorageAvailaleSize > 1024) {
			spaceInfo.areaAvailableSpace = fNum.format(spaceInfo.SDStorageAvailaleSize / 1024.0f) + " GB";
		} else {
			spaceInfo.areaAvailableSpace = fNum.format((float) spaceInfo.SDStorageAvailaleSize) + " MB";
		}

		// The count includes every returned row, even rows whose empty fileSize keeps them out of
		// all the size totals below.
		spaceInfo.bookcount = cur.getCount() + "本";

		if (cur.moveToFirst()) {
			int count = cur.getCount();
			for (int i = 0; i < count; i++) {
				// A row with a null or empty fileSize adds nothing to any total. Otherwise the
				// value is parsed as bytes and divided by 1048576 (1024 × 1024), so 5242880
				// becomes 5 MB. A non-numeric fileSize throws NumberFormatException out of this
				// method.
				String fileSize = cur.getString(cur.getColumnIndexOrThrow("fileSize"));
				if (fileSize != null && !fileSize.equals("")) {
					float size = Float.parseFloat(fileSize);
					size = size / 1048576;
					long lastReadTime = 0;
					if (cur.getString(cur.getColumnIndexOrThrow("lastReadTime")) != null) {
						try {
							// A lastReadTime that cannot be parsed stays 0, so that book is placed
							// in a bucket by lastModifiedTime instead.
							lastReadTime = Long.parseLong(cur.getString(cur.getColumnIndexOrThrow("lastReadTime")));
						} catch (NumberFormatException e) {
						}
					}
					long updateTime = 0;
					if (cur.getString(cur.getColumnIndexOrThrow("lastModifiedTime")) != null) {
						updateTime = Long.parseLong(cur.getString(cur.getColumnIndexOrThrow("lastModifiedTime")));
					}

					// Buckets are exclusive. Read 40 days ago goes to monthFloat, 100 days ago to
					// threeMonthFloat, 10 days ago to weekFloat and 400 days ago to yearFloat.
					// Read within the last 7 days matches none of them, but it is still added to
					// bookSizeMB.
					if (lastReadTime != 0) {
						if (lastReadTime >= yearBefore) {
							if (lastReadTime < threemonthBefore) {
								threeMonthFloat += size;
							} else if (lastReadTime < monthBefore) {
								monthFloat += size;
							} else if (lastReadTime < weekBefore) {
								weekFloat += size;
							}
						} else {
							yearFloat += size;
						}
					} else {
						// Books never read are placed by lastModifiedTime with the same
						// boundaries. An updateTime left at 0 by a null column is older than a
						// year and lands in yearFloat.
						if (updateTime >= yearBefore) {
							if (updateTime < threemonthBefore) {
								threeMonthFloat += size;
							} else if (updateTime < monthBefore) {
								monthFloat += size;
							} else if (updateTime < weekBefore) {
								weekFloat += size;
							}
						} else {
							yearFloat += size;
						}
					}
					// bookSizeMB is the total of all sized books, whichever bucket they fell into.
					bookSizeMB = bookSizeMB + size;
				}
				cur.moveToNext();
			}
		}
		// The cursor is closed before the folder walks, so the remaining work touches only the
		// file system.
		cur.close();

		spaceInfo.BookSize = bookSizeMB;
		// Each bucket is formatted on its own. For example, 1536 MB gives "1.5GB" and 300 gives
		// "300MB"; unlike areaAvailableSpace, these strings have no space before the unit.
		if (weekFloat > 1024) {
			spaceInfo.bookSizeOneWeek = fNum.format(weekFloat / 1024) + "GB";
		} else {
			spaceInfo.bookSizeOneWeek = fNum.format(weekFloat) + "MB";
		}
		if (monthFloat > 1024) {
			spaceInfo.bookSizeOneMonth = fNum.format(monthFloat / 1024) + "GB";
		} else {
			spaceInfo.bookSizeOneMonth = fNum.format(monthFloat) + "MB";
		}
		if (threeMonthFloat > 1024) {
			spaceInfo.bookSizeThreeMonth = fNum.format(threeMonthFloat / 1024) + "GB";
		} else {
			spaceInfo.bookSizeThreeMonth = fNum.format(threeMonthFloat) + "MB";
		}
		if (yearFloat > 1024) {
			spaceInfo.bookSizeOneYear = fNum.format(yearFloat / 1024) + "GB";
		} else {
			spaceInfo.bookSizeOneYear = fNum.format(yearFloat) + "MB";
		}

		// The AR bookcase, AR article and 3D book sizes come from folder walks in bytes and are
		// turned into MB by dividing by 1024 twice.
		long bcSize = getArBookcaseSize();
		long arArticleSize = getArArticleSize();
		long book3dSize = get3dBooksSize();

		float arBookcaseSizeMB = (float) bcSize / 1024 / 1024;
		spaceInfo.arBookcase = arBookcaseSizeMB + "MB";
		
		float arArticleSizeMB = (float) arArticleSize / 1024 / 1024;
		spaceInfo.arArticle = arArticleSizeMB + "MB";
		
		float arBook3dSizeMB = (float) book3dSize / 1024 / 1024;
		spaceInfo.ar3dBook = arBook3dSizeMB + "MB";
		
		// The three byte counts are summed before converting, so the AR total equals the sum of
		// its parts apart from float rounding.
		float allArFilesMB = (float) (bcSize + arArticleSize + book3dSize) / 1024 / 1024;
		spaceInfo.allArFiles = allArFilesMB + "MB";
		
		// Used space is book files plus all AR files, both in MB. For example, 800 + 400 = 1200
		// MB, shown as "1.17GB" because 1200 / 1024 = 1.171875.
		float usedSpaceMB = bookSizeMB + allArFilesMB;

		if (arBookcaseSizeMB > 1024) {
			spaceInfo.arBookcase = fNum.format(arBookcaseSizeMB / 1024) + "GB";
		} else {
			spaceInfo.arBookcase = fNum.format(arBookcaseSizeMB) + "MB";
		}
		
		if (arArticleSizeMB > 1024) {
			spaceInfo.arArticle = fNum.format(arArticleSizeMB / 1024) + "GB";
		} else {
			spaceInfo.arArticle = fNum.format(arArticleSizeMB) + "MB";
		}
		
		if (arBook3dSizeMB > 1024) {
			spaceInfo.ar3dBook = fNum.format(arBook3dSizeMB / 1024) + "GB";
		} else {
			spaceInfo.ar3dBook = fNum.format(arBook3dSizeMB) + "MB";
		}
		
		if (allArFilesMB > 1024) {
			spaceInfo.allArFiles = fNum.format(allArFilesMB / 1024) + "GB";
		} else {
			spaceInfo.allArFiles = fNum.format(allArFilesMB) + "MB";
		}
		
		if (bookSizeMB > 1024) {
			spaceInfo.bookSizeAll = fNum.format(bookSizeMB / 1024) + "GB";
		} else {
			spaceInfo.bookSizeAll = fNum.format(bookSizeMB) + "MB";
		}
		if (usedSpaceMB > 1024) {
			spaceInfo.areaUsedSpace = fNum.format(usedSpaceMB / 1024) + "GB";
		} else {
			spaceInfo.areaUsedSpace = fNum.format(usedSpaceMB) + "MB";
		}

		return spaceInfo;
	}

	/**
	 * Returns the stored pair itself. android.util.Pair has final fields, so callers change the
	 * choice through setLastCloudCategory, not by editing the pair.
	 */
	public Pair<String, String> getLastCloudCategory() {
		return cloudCategoryData;
	}

	public Pair<String, String> getLastLocalCategory() {
		return localCategoryData;
	}

	public void setLastCloudCategory(Pair<String, String> categoryData) {
		cloudCategoryData = categoryData;
	}

	public String getLastCloudFormat() {
		return cloudFormat;
	}

	public void setLastCloudFormat(String format) {
		cloudFormat = format;
	}

	public String getLastCloudPackage() {
		return cloudPkg;
	}

	public void setLastCloudPackage(String pkg) {
		this.cloudPkg = pkg;
	}

	public void setLastLocalCategory(Pair<String, String> categoryData) {
		localCategoryData = categoryData;
	}

	public String getLastLocalPackage() {
		return localPkg;
	}

	public String getLastLocalFormat() {
		return localFormat;
	}

	public void setLastLocalFormat(String format) {
		localFormat = format;
	}

	public void setLastLocalPackage(String pkg) {
		this.localPkg = pkg;
	}

	public String getLastLocalOrder() {
		return this.localOrder;
	}

	/**
	 * Logs the new order under the getLocalContent tag, then stores it unchecked.
	 */
	public void setLastLocalOrder(String order) {
		Log.d("getLocalContent", "setLastLocalOrder : " + order);
		this.localOrder = order;
	}

	public void clearLocalFilter() {
		Log.d("getLocalContent", "clearLocalFilter : " + this.localOrder);
	}

	/**
	 * The shelf choice lives in user preferences only while a session exists. When logged out,
	 * this returns null and setLastBookShelf drops the write.
	 */
	public String getLastBookShelf() {
		if (isLogin())
			return UserPreferencesManager.getInstance().getLastBookShelf();
		else
			return null;
	}

	public void setLastBookShelf(String s) {
		if (isLogin())
			UserPreferencesManager.getInstance().setLastBookShelf(s);
	}

	/**
	 * A session with nothing stored gets RECOMMEND_ARTICLE. A logged-out call always gets
	 * RECOMMEND_BOOK, whatever is stored, and setLastRecommendType ignores writes made while
	 * logged out.
	 */
	public String getLastRecommendType() {
		if (isLogin()) {
			String lastRecommendType = UserPreferencesManager.getInstance().getLastRecommendType();
			if (lastRecommendType == null) {
				lastRecommendType = RECOMMEND_ARTICLE;
			}
			return lastRecommendType;
		} else {
			return RECOMMEND_BOOK;
		}
	}

	public void setLastRecommendType(String s) {
		if (isLogin())
			UserPreferencesManager.getInstance().setLastRecommendType(s);
	}

	public void setLastLocalUnDownload(boolean ret) {
		this.isShowLocalUnDownload = ret;
	}

	public boolean getLastLocalUnDownload() {
		return this.isShowLocalUnDownload;
	}

	public void setLastLocalUnCategory(boolean ret) {
		this.isShowLocalUnCategory = ret;
	}

	public boolean getLastLocalUnCategory() {
		return this.isShowLocalUnCategory;
	}

	public String getLastUpdateString() {
		String text = UserPreferencesManager.getInstance().getLastUpdateTime();
		return text;
	}

	/**
	 * Stamps the current local time as "yyyy-MM-dd a hh:mm", a 12-hour clock with the default
	 * locale's AM/PM marker, then appends a word for success or failure. getLastUpdateString
	 * returns this text unchanged.
	 */
	public void setLastUpdateTime(boolean success) {
		Calendar time = Calendar.getInstance();
		String timeString = new SimpleDateFormat("yyyy-MM-dd a hh:mm").format(time.getTime());
		String text;
		if (success) {
			text = timeString + " 成功";
		} else {
			text = timeString + " 失敗";
		}
		UserPreferencesManager.getInstance().setLastUpdateTime(text);
	}

	public boolean isLogin() {
		return UserPreferencesManager.getInstance().isSessionExist();
	}

	/**
	 * True only when the stored TPA id equals 6. Logout uses this to decide whether downloaded
	 * books may be deleted.
	 */
	public boolean isExperience() {
		return UserPreferencesManager.getInstance().getTPAId() == 6;
	}

	public boolean is7DaysEvaluationUser(String userId) {
		return UserPreferencesManager.getInstance().Is7DaysEvaluationUser(userId);
	}

	/**
	 * Opens the web login screen only when no session exists and the network check passes;
	 * otherwise it does nothing and reports nothing. The intent sets no new-task flag, so the
	 * caller should pass an Activity context.
	 */
	public void startLogin(Context context) {
		if (isLogin())
			return;
		if (SystemManager.checkNetWorkState(context)) {
			Intent intent = new Intent();
			intent.setClass(context, WebLoginActivity.class);
			context.startActivity(intent);
		}
	}

	public String getLastReportPeriod() {
		return reportPeriod;
	}

	public void setLastReportPeriod(String period) {
		this.reportPeriod = period;
	}

	/**
	 * Builds a CursorLoader over the provider URI, so the cursor loads off the main thread and
	 * reloads when the content changes. The user id and the two enum names go as selection
	 * arguments, with null projection, selection and sort order.
	 */
	public Loader<Cursor> getMyDocDataLoader(MyDocType type, MyDocOrder order) {
		String userId = SystemManager.getInstance().getCurrentUser();
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetMyDocDataByUser,
				null, null, new String[] { userId, type.toString(), order.toString() }, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}

	/**
	 * Compares ids ignoring case, so "pkg_a" matches a rented "PKG_A". An empty rented list gives
	 * false.
	 */
	public boolean isThisPackageRent(String packageId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		List<String> userRentPkgs = BookShelfLogic.getInstance().getUserRentPackageList(userId);
		for (String rentPkg : userRentPkgs) {
			if (rentPkg.equalsIgnoreCase(packageId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With no session this returns true; with a session, the stored per-user flag decides.
	 */
	public boolean isTrialUser() {
		if (getInstance().isLogin()) {
			String userId = SystemManager.getInstance().getCurrentUser();
			return UserPreferencesManager.getInstance().isTrialUser(userId);
		}
		return true;
	}

	public boolean isPaidUser(String userId) {
		return UserPreferencesManager.getInstance().isPaidUser(userId);
	}

	/**
	 * Scans every package row of the current user and reports whether any packageId contains
	 * "PKG_10001". The match is by substring, so a longer id that contains that text also counts.
	 */
	public boolean hasDefaultPackage() {
		boolean ret = false;
		String userId = SystemManager.getInstance().getCurrentUser();
		Cursor cur = BookDBManager.getInst().getUserPackage(userId);
		if (cur != null) {
			// The count check keeps moveToFirst from running on an empty cursor before the
			// do-while reads its first row.
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					String pkgId = cur.getString(cur.getColumnIndexOrThrow("packageId"));
					if (pkgId.contains("PKG_10001"))
						ret = true;
				} while (cur.moveToNext());
			}
			cur.close();
		}

		return ret;
	}

	/**
	 * Votes over the rented package ids: each fiction package subtracts one and every other
	 * package adds one. For example, 3 fiction and 1 other gives -2 and true, a 2–2 tie gives
	 * false, and no packages gives false.
	 */
	public boolean isFictionOnlyUser() {
		int score = 0;

		for (String pkgId : BookShelfLogic.getInstance().getUserRentPackages().keySet()) {
			if (BookShelfLogic.isFictionPkg(pkgId))
				score--;
			else
				score++;
		}
		return score < 0;
	}

	/**
	 * These directory getters pass through to BookManager; movePersionalUserIdPath moves files
	 * into the same three directories.
	 */
	public String getPersonalBookCutDir() {
		return BookManager.getInstance().getPersonalBookCutDir();
	}

	public String getPersonalBookMemoDir() {
		return BookManager.getInstance().getPersonalBookMemoDir();
	}

	public String getPersonalBookPaintDir() {
		return BookManager.getInstance().getPersonalBookPaintDir();
	}

	/**
	 * Synchronized on the instance, so concurrent writes of the per-user update marker happen one
	 * at a time. The value is stored as given and then logged.
	 */
	public synchronized void setLastUpdate(String userId, String setLastUpdate) {
		UserPreferencesManager.getInstance().setLastUpdate(userId, setLastUpdate);
		Log.d(LOGTAG, "setLastUpdate="+setLastUpdate);
	}

	/**
	 * Reads the per-user marker and logs both the id and the value through the debug logger before
	 * returning it.
	 */
	public String getLastUpdate(String userId) {
		String lastUpdate = UserPreferencesManager.getInstance().getLastUpdate(userId);
		SystemManager.dbgLog(LOGTAG, "getLastUpdate userId="+userId+", setLastUpdate="+lastUpdate);
		return lastUpdate;
	}

	/**
	 * Push start and stop pass through to CommunicationsManager; logout also calls sendPushServer
	 * directly.
	 */
	public void startReceivePushListMsg() {
		CommunicationsManager.getInstance().sendPushServer();
	}

	public void stopReceivePushListMsg() {
		CommunicationsManager.getInstance().stopPushServer();
	}
	
	/**
	 * Reads the stored launch count, adds one and saves it back as a string, so 4 becomes "5". The
	 * read and the write are separate calls, not one atomic step.
	 */
	public void addAPPTimes() {
		String s = String.valueOf(UserPreferencesManager.getInstance().getAPPTimes() + 1);
		UserPreferencesManager.getInstance().saveAPPTimes(s);
	}

	public void registerLoginCallback(LoginCallback callback) {
		this.loginCallbacks.add(callback);
	}

	public void unRegisterLoginCallback(LoginCallback callback) {
		this.loginCallbacks.remove(callback);
	}

	/**
	 * Calls getLoginStatus anew for each callback and skips null entries. Callbacks must not
	 * register or unregister from inside onReceive, because changing an ArrayList during this
	 * for-each throws ConcurrentModificationException.
	 */
	public void processLoginResult(LoginEvent event) {
		for(LoginCallback callback: loginCallbacks) {
			if(callback != null) {
				callback.onReceive(event, getLoginStatus());
			}
		}
	}

	/**
	 * No session gives 0. A trial session sets only the login bit, 0x01. Any other session sets
	 * both bits, 0x03.
	 */
	public int getLoginStatus() {
		int status = 0;
		if(!getInstance().isLogin()) {
			return status;
		}
		if(getInstance().isTrialUser()) {
			status |= LOGIN_STATUS_LOGIN_MASK;
		} else {
			status |= (LOGIN_STATUS_LOGIN_MASK | LOGIN_STATUS_SUBSCRIPT_MASK);
		}
		return status;
	}

	/**
	 * Runs the logout steps in a fixed order. The user id is read before the preferences are
	 * cleared, so the audio-book markers and afterLogout act on the account being left. LOGOUT
	 * callbacks fire only after the reset and the sync calls have returned.
	 */
	public void  logout() {
		// The guest token request runs on its own thread and logout does not wait for it. Any
		// exception is printed and does not stop logout.
		GetHamikoInfoRequest hamiToken = new GetHamikoInfoRequest(
				Request.generateRequestId(GetHamikoInfoRequest.class, true), "guest", "guest");
		new Thread(() -> {
            try {
                hamiToken.executeHttp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

		// Books are deleted only for a TPA id 6 account whose clear-book preference is set. This
		// check runs before the preference reset below, which sets that flag to "1".
		boolean shouldClearBook = isExperience() && UserPreferencesManager.getInstance().getPrefIsClearBook();
		if(shouldClearBook){
			BookShelfLogic.getInstance().deleteUserAllDownloadedBook();
		}		
		// Captured before clearData, so the later steps still have the departing account's id.
		String userId = SystemManager.getInstance().getCurrentUser();
		HamiBookTaskLogic.getInstance().stopAllTask();
		UserOperatorManager.getInst().cleanUserOperator();
		clearAudioBookListLastUpdate(userId);
		UserPreferencesManager.getInstance().clearData();

		// After clearData, the experience fields are blanked and the listed flags are given fixed
		// values, so the next session starts from known settings.
		UserPreferencesManager.getInstance().setExperienceBranchID("");
		UserPreferencesManager.getInstance().setExperienceDeadline("");
		UserPreferencesManager.getInstance().setExperienceRunID("");
		UserPreferencesManager.getInstance().setExperienceUseType("");
		UserPreferencesManager.getInstance().setExperienceCompanyID("");
		UserPreferencesManager.getInstance().setExperienceUnitCode("");
		UserPreferencesManager.getInstance().setPrefIsClearBook("1");
		UserPreferencesManager.getInstance().setPrefIsUpdateBook40("1");
		UserPreferencesManager.getInstance().setPrefIs423Contest("0");
		UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
		UserPreferencesManager.getInstance().setLBSLoginTPUUsername("");
		// Push registration, the app-update status, the book-list sync and the token upload are
		// run again for the state after the reset.
		CommunicationsManager.getInstance().sendPushServer();
		SyncDataLogic.getInstance().clearAPPUpdateStatus();
		SyncDataLogic.getInstance().syncBookList(false);
		SyncDataLogic.getInstance().uploadGCMToken();

		// Listeners hear about LOGOUT only after the preferences are reset, so any status they
		// read comes from the reset values.
		getInstance().processLoginResult(LoginEvent.LOGOUT);

		// Signals the recommend-book provider URI with an update that carries no values; the
		// provider decides what that update does.
		HBApplication.getAppContext().getContentResolver().update(BookMutliCmdProvider.URI_GetRecommendBook, null, null, null);
		afterLogout(userId);
	}

	/**
	 * Posts the logged-out event at once. It then clears the mission token for the given user on a
	 * worker thread and posts the success event from that thread, not from the caller's.
	 */
	public void afterLogout(final String userId) {
		BusProvider.getInstance().post(new LoginStatusChangeEvent(false));
		// The request starts with empty tokens and is filled only when a mission token is stored
		// for this user. It is built on the calling thread; only the clearing call runs on the
		// worker.
		final MissionTokenLogoutRequestParam requestParam = new MissionTokenLogoutRequestParam("", "");
		UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if (missionToken != null) {
			requestParam.setX_CSRF_TOKEN(missionToken.getX_CSRF_TOKEN());
			requestParam.setX_AUTH_TOKEN(missionToken.getX_AUTH_TOKEN());
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				SyncDataLogic.getInstance().clearMissionAuthTokenV5(requestParam);
				BusProvider.getInstance().post(
						new RequestEventAuthTokenLogout(RequestEventAuthTokenLogout.EventType.SUCCESS));
			}
		}).start();
		HBApplication.setFirebaseUserID();
	}


	/**
	 * The version and MiMa accessors pass straight through to UserPreferencesManager; nothing is
	 * cached in this class.
	 */
	public void setMinimalVersion(float version) {
		UserPreferencesManager.getInstance().setMinimalVersion(version);
	}

	public float getMinimalVersion() {
		return UserPreferencesManager.getInstance().getMinimalVersion();
	}

	public void setLatestVersion(float version) {
		UserPreferencesManager.getInstance().setLatestVersion(version);
	}
	
	public void setUniversalMiMa(String universalMiMa) {
		UserPreferencesManager.getInstance().setUniversalMiMa(universalMiMa);
	}
	
	public String getUniversalMiMa() {
		return UserPreferencesManager.getInstance().getUniversalMiMa();
	}

	public float getLatestVersion() {
		return UserPreferencesManager.getInstance().getLatestVersion();
	}

	/**
	 * Returns the user's rows that are downloaded (isDownloaded "1") or whose downloadType has bit
	 * 2 set. Each field is parsed on its own; a parse failure prints a stack trace and leaves that
	 * field untouched instead of dropping the row.
	 */
	public List<BookDownloaded> getBookDownloadedByUser(String userId){
		Cursor c = BookDBManager.getInst().getBookDownloaded(userId);
		List<BookDownloaded> list = new ArrayList<BookDownloaded>();		
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					BookDownloaded b = new BookDownloaded(userId, c.getString(c.getColumnIndexOrThrow("bookId")));
					try {
						// Integer.valueOf throws NumberFormatException on a null string, so a null
						// downloadType is caught the same way as a malformed one.
						b.downloadType = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("downloadType")));
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					// For example, downloadType 3 gives 3 & 2 = 2, so the row is kept even when
					// isDownloaded is "0". downloadType 1 gives 0, so that row needs isDownloaded
					// "1".
					int downloadFlag = b.downloadType & 2;
					if ("1".equals(c.getString(c.getColumnIndexOrThrow("isDownloaded"))) || downloadFlag == 2) {
						b.available = "1".equals(c.getString(c.getColumnIndexOrThrow("available")));
						b.bookIsTrial = "1".equals(c.getString(c.getColumnIndexOrThrow("bookIsTrial")));
						b.categoryId = c.getString(c.getColumnIndexOrThrow("categoryId"));
						try {
							b.chapter = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("chapter")));
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
						b.customCategoryId = c.getString(c.getColumnIndexOrThrow("customCategoryId"));
						try {
							// Float.valueOf throws NullPointerException on null, not
							// NumberFormatException, which is why this catch names both.
							b.downloadProgress = Float.valueOf(c.getString(c.getColumnIndexOrThrow("downloadProgress")));
						} catch (NumberFormatException | NullPointerException nfe) {
							nfe.printStackTrace();
						}
						try {
							b.downloadState = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("downloadState")));
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
						b.downloadTime = c.getString(c.getColumnIndexOrThrow("downloadTime"));
						b.encryption = c.getString(c.getColumnIndexOrThrow("encryption"));
						b.encryptionVersion = c.getString(c.getColumnIndexOrThrow("encryptionVersion"));
						b.fileSize = c.getString(c.getColumnIndexOrThrow("fileSize"));
						try {
							b.format = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("format")));
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
						
						b.isBookReady = "1".equals(c.getString(c.getColumnIndexOrThrow("isBookReady")));
						b.isDownloaded = "1".equals(c.getString(c.getColumnIndexOrThrow("isDownloaded")));
						b.isWarning = "1".equals(c.getString(c.getColumnIndexOrThrow("isWarning")));
						b.lastModifiedTime = c.getString(c.getColumnIndexOrThrow("lastModifiedTime"));
						b.lastReadTime = c.getString(c.getColumnIndexOrThrow("lastReadTime"));
						b.monthActivity = c.getString(c.getColumnIndexOrThrow("monthActivity"));
						try {
							// The typed getters sit in broad catches, so a missing column, where
							// getColumnIndexOrThrow throws, leaves that field at its default
							// instead of aborting the whole list.
							b.offsetX = c.getFloat(c.getColumnIndexOrThrow("offsetX"));
						} catch (Exception nfe) {
							nfe.printStackTrace();
						}
						try {
							b.offsetY = c.getFloat(c.getColumnIndexOrThrow("offsetY"));
						} catch (Exception nfe) {
							nfe.printStackTrace();
						}
						try {
							b.orderType = c.getInt(c.getColumnIndexOrThrow("orderType"));
						} catch (Exception nfe) {
							nfe.printStackTrace();
						}
						try {
							b.pageNo = c.getInt(c.getColumnIndexOrThrow("pageNo"));
						} catch (Exception nfe) {
							nfe.printStackTrace();
						}
						try {
							b.rate = c.getDouble(c.getColumnIndexOrThrow("rate"));
						} catch (Exception nfe) {
							nfe.printStackTrace();
						}
						try {
							b.scaleRatio = c.getFloat(c.getColumnIndexOrThrow("scaleRatio"));
						} catch (Exception nfe) {
							nfe.printStackTrace();
						}
						try {
							b.totalReadTime = c.getInt(c.getColumnIndexOrThrow("totalReadTime"));
						} catch (Exception nfe) {
							nfe.printStackTrace();
						}
						
						// A flag column counts as true only for the exact string "1"; null or any
						// other text reads as false.
						b.scaleRatioLock = "1".equals(c.getString(c.getColumnIndexOrThrow("scaleRatioLock")));
						
						list.add(b);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return list;
	}

	/**
	 * Moves guest-owned downloads to the signed-in user. A book the user already has is dropped
	 * from guest together with its logs, marks, cuts, memos, draw lines and paints. Any other book
	 * is re-keyed, and its chapter downloads, logs and notes follow it.
	 */
	public void transferGuestData(){
		Log.d("","transferGuestData()....");
		String currentUser = SystemManager.getInstance().getCurrentUser();
		List<BookDownloaded> bookDownloadedList = getBookDownloadedByUser("guest");
		Log.d("","transferGuestData()....BookDownloadedList Size: "+bookDownloadedList.size());
		for (BookDownloaded book : bookDownloadedList) {
			if(BookLogic.getInstance().getBookDownloadedByBookId(currentUser, book.getBookId()).size() > 0){
				BookDBManager.getInst().deleteBookDownloaded("guest", book.getBookId());
				BookDBManager.getInst().deleteLog("guest", book.getBookId());
				BookDBManager.getInst().deleteBookMark("guest", book.getBookId());
				BookDBManager.getInst().deleteBookCut("guest", book.getBookId());
				BookDBManager.getInst().deleteBookMemo("guest", book.getBookId());
				BookDBManager.getInst().deleteBookDrawLine("guest", book.getBookId());
				BookDBManager.getInst().deleteBookPaint("guest", book.getBookId());
			} else {
				// The row id is rebuilt as user id, underscore and book id, so user "u7" and book
				// "B12" give "u7_B12". The guest row is deleted only after the new row has been
				// inserted.
				book.setBDId(currentUser + "_" + book.getBookId());
				book.setUserId(currentUser);
				BookDBManager.getInst().insertAllBookDownloaded(book);
				BookDBManager.getInst().deleteBookDownloaded("guest", book.getBookId());
				BookDBManager.getInst().updateChpaterDownloadedUserId("guest", currentUser, book.getBookId());
				// order type 2: imported book
				if (book.orderType == 2) {
					BookDBManager.getInst().transferGuestImportBookInfo(currentUser, book.getBookId());
				}
				BookDBManager.getInst().updateLogUserId("guest", currentUser, book.getBookId());
				BookDBManager.getInst().updateMarkUserId("guest", currentUser, book.getBookId());
				BookDBManager.getInst().updateMemoUserId("guest", currentUser, book.getBookId());
				BookDBManager.getInst().updatePaintUserId("guest", currentUser, book.getBookId());
				BookDBManager.getInst().updateCutUserId("guest", currentUser, book.getBookId());
				BookDBManager.getInst().updateDrawLineUserId("guest", currentUser, book.getBookId());
			}
		}
		// Guest download rows that getBookDownloadedByUser filtered out, meaning neither
		// downloaded nor with bit 2 set, are never moved and are removed here.
		BookDBManager.getInst().deleteBookDownloaded("guest");
	}

	/**
	 * Flattens the personal folder. Under each first-level folder, it moves the files of any
	 * second-level folder named like the memo, cut or paint folder into the matching book-level
	 * directory. It then deletes that first-level folder unless the folder itself has one of those
	 * three names.
	 */
	public void movePersionalUserIdPath() {
		File rootFile = new File(BookManager.getInstance().getPersonalDir());
		File[] firstFiles = null;
		File[] secondFiles = null;
		File[] thirdFiles = null;
		if (rootFile.exists()) {
			firstFiles = rootFile.listFiles();
			// For example, root/A/memo/x is moved to the book memo directory and root/A is then
			// deleted, while a first-level folder named like the memo folder is kept. The moves
			// happen before the delete in the same pass, which is what lets the files survive.
			for (int m = 0; m < firstFiles.length; m++) {
				if (firstFiles[m].exists()) {
					secondFiles = firstFiles[m].listFiles();
					for (int n = 0; secondFiles != null && n < secondFiles.length; n++) {
						if (secondFiles[n].exists()) {
							thirdFiles = secondFiles[n].listFiles();
							if (thirdFiles != null) {
								for (int l = 0; l < thirdFiles.length; l++) {
									// The name test depends only on the second-level folder, so
									// all files of one folder go to the same place. Files in
									// second-level folders with any other name are not moved and
									// are removed with their tree.
									if (secondFiles[n].getName().equals(BookManager.getInstance().getPersonalMemo())) {
										FileUtil.moveFile(thirdFiles[l], BookManager.getInstance().getPersonalBookMemoDir());
									} else if (secondFiles[n].getName().equals(BookManager.getInstance().getPersonalCut())) {
										FileUtil.moveFile(thirdFiles[l], BookManager.getInstance().getPersonalBookCutDir());
									} else if (secondFiles[n].getName().equals(BookManager.getInstance().getPersonalPaint())) {
										FileUtil.moveFile(thirdFiles[l], BookManager.getInstance().getPersonalBookPaintDir());
									}
								}
							}
						}
					}
					if (!(firstFiles[m].getName().equals(BookManager.getInstance().getPersonalMemo()) ||
							firstFiles[m].getName().equals(BookManager.getInstance().getPersonalCut()) ||
							firstFiles[m].getName().equals(BookManager.getInstance().getPersonalPaint()))) {
						FileUtil.deleteTree(firstFiles[m]);
					}
				}
			}
		}
	}

    /**
     * Copies per-user preference values from the old key, the TPA id followed by the email (tpa
     * "T" and email "E" give "TE"), to the current user id. The old values are read, not removed.
     */
    public void changePreferenceUserId() {
        String userId = SystemManager.getInstance().getCurrentUser();
		String email = SystemManager.getInstance().getCurrentUserEmail();
        String tpaId = SystemManager.getInstance().getCurrentUserTPA();
        //UserPreferencesManager
        UserPreferencesManager.getInstance().setPisReadingRepoetSyncTime(userId,UserPreferencesManager.getInstance().getPisReadingRepoetSyncTime(tpaId + email));
        UserPreferencesManager.getInstance().setIsExistRentHistory(userId,UserPreferencesManager.getInstance().getIsExistRentHistory(tpaId + email));
        UserPreferencesManager.getInstance().setIsUnRentPress(userId, UserPreferencesManager.getInstance().getIsUnRentPress(tpaId + email));
        UserPreferencesManager.getInstance().setUserNotesLastModifiedTime(userId, UserPreferencesManager.getInstance().getUserNotesLastModifiedTime(tpaId + email));
        // The TuYa tool status is copied only when the old key has a non-empty array, and only its
        // first three entries are passed on.
        String[] TuYaToolStatus = UserPreferencesManager.getInstance().getTuYaToolStatusByUser(tpaId + email);
        if(TuYaToolStatus != null && TuYaToolStatus.length > 0){
        	UserPreferencesManager.getInstance().setTuYaToolStatusByUser(userId, 
                		UserPreferencesManager.getInstance().getTuYaToolStatusByUser(tpaId + email)[0], 
                		UserPreferencesManager.getInstance().getTuYaToolStatusByUser(tpaId + email)[1], 
                		UserPreferencesManager.getInstance().getTuYaToolStatusByUser(tpaId + email)[2]);
        }
        
    }

    /**
     * Re-keys every listed table from the TPA-plus-email id to the current user id, but only while
     * that old id still owns at least one package row. Otherwise nothing changes and the old rows
     * stay under the old id.
     */
    public void changeDBUserId() {
	   String userId = SystemManager.getInstance().getCurrentUser();
	   String email = SystemManager.getInstance().getCurrentUserEmail();
       String tpaId = SystemManager.getInstance().getCurrentUserTPA();
       Cursor cur = BookDBManager.getInst().getUserAllPackageOnId(tpaId + email);
		if (cur.getCount() > 0) {
			BookDBManager.getInst().updateCutUserId(tpaId + email,userId);
			BookDBManager.getInst().updateMarkUserId(tpaId + email,userId);
			BookDBManager.getInst().updatePaintUserId(tpaId + email,userId);
			BookDBManager.getInst().updateMemoUserId(tpaId + email,userId);
			BookDBManager.getInst().updateDrawLineUserId(tpaId + email,userId);					
			BookDBManager.getInst().updateBookDownloadedUserId(tpaId + email,userId);
			BookDBManager.getInst().updateChpaterDownloadedUserId(tpaId + email,userId);					
			BookDBManager.getInst().updateBookSettingUserId(tpaId + email,userId);
			BookDBManager.getInst().updateCloudBookListUserId(tpaId + email,userId);
			BookDBManager.getInst().updateCloudOrderDetailUserId(tpaId + email,userId);
			BookDBManager.getInst().updateCollectArticlesUserId(tpaId + email,userId);
			BookDBManager.getInst().updateCustomCategoryUserId(tpaId + email,userId);
			BookDBManager.getInst().updateDownloadQueueUserId(tpaId + email,userId);
			BookDBManager.getInst().updateFeedSyncUserId(tpaId + email,userId);
			BookDBManager.getInst().updateBookLocalReadReportUserId(tpaId + email,userId);
			BookDBManager.getInst().updateLogUserId(tpaId + email,userId);
			BookDBManager.getInst().updatePushItemUserId(tpaId + email,userId);
			BookDBManager.getInst().updatePisReadingFavoritesUserId(tpaId + email,userId);
			BookDBManager.getInst().updatePisReadingCategoriesUserId(tpaId + email,userId);
			BookDBManager.getInst().updateReadReportSummaryUserId(tpaId + email,userId);
			BookDBManager.getInst().updateRecommendArticleUserId(tpaId + email,userId);
			BookDBManager.getInst().updateRecommendBookUserId(tpaId + email,userId);
			BookDBManager.getInst().updateSubscriptionUserId(tpaId + email,userId);
			BookDBManager.getInst().updateTicketsUserId(tpaId + email,userId);
			BookDBManager.getInst().updateWebArticlesUserId(tpaId + email,userId);
		}
		cur.close();
   }

	public boolean getIsShowImportBookComment() {
		return UserPreferencesManager.getInstance().getIsShowImportBookComment();
	}

	public void setIsShowImportBookComment(boolean flag) {
		UserPreferencesManager.getInstance().setIsShowImportBookComment(flag);
	}

	/**
	 * Writes a fixed set of 27 help questions, with ids "1" to "27" and all marked visible, in one
	 * bulkInsert to the questions provider URI. Running it again hands the same ids to the
	 * provider again.
	 */
	public void insertDummyQandA(){
		List<ContentValues> cvs = new ArrayList<ContentValues>();
		ContentValues cv = new ContentValues();
		cv.put("qId", "1");
		cv.put("isVisible", "1");
		// lastmodifiedTime and startTime read the clock at each put, so the stored values can
		// differ by the milliseconds spent building the list.
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何購買電子書?");
		cv.put("solution", "Step 1. 至Kollect 輯卷坊(http://www.ereader.example/)選購您喜愛的電子書，選擇好您要購買的書籍後，點選 \"購買\" 按鈕。\n\n"
				+ "Step 2. 購買的書籍會放入購物車中，您可選擇繼續選購或結帳。\n\n"
				+ "Step 3. 結帳時會請您登入您的會員帳號，確認購買資料後會跳至信用卡付款頁面。 \n\n"
				+ "Step 4. 付款完畢後，該電子書會自動置入您的雲端書櫃裡面。 \n\n"
				+ "Step 5. 打開您的閱讀軟體並進入書櫃→「所有的書」→點選右下方「全部的書」→「購買的書」即可下載進行閱讀。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		// Each question gets a fresh ContentValues. Reusing the previous object would make every
		// list entry the same object, and only the last question would be written.
		cv = new ContentValues();
		cv.put("qId", "2");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何申租「VIP服務」?");
		cv.put("solution", "Step 1. 進入Kollect 輯卷坊(http://www.ereader.example/)，手機請選擇右上角選單的「VIP」選項，PC請直接點選「VIP」。\n\n"
				+ "Step 2. 點選「立即申租」並選擇申租方案。\n\n"
				+ "Step 3. 登入及結帳→選擇登入方式，開始結帳。\n\n"
				+ "Step 4. 立即閱讀→申租完成，下載KollectBook App進行閱讀，或是利用PC線上書櫃立即看書。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "3");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何取消「VIP服務」?");
		cv.put("solution", "使用信用卡申租VIP服務，每月自動續租扣款，若不使用，需主動進線客服專線並告知終止服務，自申租起七日內可全額退費；超過七日後退租該服務，當月不退費，用戶可持續使用到當月結束，服務自下個月開始止付。您可進線客服專線，進行取消事宜。客服專線：0800-000000。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "4");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何購買VIP服務儲值序號?");
		cv.put("solution", "您可以在下列賣場通路購買VIP服務儲值序號\n\n"
						+ "一.實體通路\n"
						+ "1. 全家便利商店FamiPort\n\n"
						+ "2.萊爾富 Life-ET\n\n"
						+ "3.iStore \n4.法雅客 \n5.良興電子資訊廣場\n\n"
						+ "二.網路通路\n"
						+ "1. 良興購物網");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "5");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何開通VIP服務儲值／體驗序號?");
		cv.put("solution", "您可使用下列二種方式開通序號：\n"
						+ "一.使用PC\n"
						+ "Step 1. 進入 Kollect 輯卷坊(http://www.ereader.example/)，點選右上方「剪刀 」圖示進入序號兌換頁面。\n\n"
						+ "Step 2. 在「兌換序號」欄位輸入序號，點選兌換鈕。序號大小寫需正確填寫，方能開通。\n\n"
						+ "Step 3. 顯示「兌換完成」，表示您已兌換成功，點選立即下載閱讀器，立即享受 Kollect 閱讀的美好。\n\n"
						+ "二.使用KollectBook APP\n"
						+ "Step 1. 開啟KollectBook，點選功能列裡的「序號兌換」\n\n"
						+ "Step 2. 在「兌換序號」欄位輸入序號，點選送出鈕。序號大小寫需正確填寫，方能開通。\n\n"
						+ "Step 3. 顯示「兌換完成」，表示您已兌換成功。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "6");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","「VIP服務」內容包含哪些(書籍／雜誌)?");
		cv.put("solution", "「VIP服務」內有壹週刊、商業周刊、今周刊、數位時代、大家說英語影音書、Taipei Walker、食尚玩家、BEAUTY美人誌、VOGUE、GQ……等雜誌，詳細內容請參見Kollect輯卷坊(http://www.ereader.example/)→刊物介紹。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "7");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何使用行動裝置(APP)閱讀電子書?");
		cv.put("solution", "Step1.登入購書或VIP服務的會員帳號。\n\n"
						+ "Step2. 至「書櫃→所有的書」選取書籍下載。\n\n"
						+ "Step3.書籍下載後即可至「書櫃→已下載的書」開啟閱讀。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "8");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何使用PC閱讀電子書?");
		cv.put("solution", "Step 1. 請至Kollect輯卷坊(http://www.ereader.example/)選擇「書櫃」。\n\n"
				+ "Step 2. 登入購書或VIP服務的會員帳號。\n\n"
				+ "Step 3. 選擇「所有的書」點選書籍，無須下載即可開啟閱讀。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "9");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","閱讀電子書時，一定要有網路連線嗎?");
		cv.put("solution", "1. 行動裝置在每次登入及同步書單時皆須開啟網路連線，書籍自雲端下載完成後，即可離線閱讀。\n\n"
						+ "2. PC閱讀器為線上閱讀方式，故需在網路連線狀態下才可以開啟閱讀。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "10");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","閱讀器功能(APP)－如何使用「新刊通知」");
		cv.put("solution", "Step 1. 看書時，點擊畫面中央，喚出工具列選單。\n\n"
						+ "Step 2. 點選工具列上的「眼睛」，將該書刊加入追蹤，就完成追蹤了。\n\n"
						+ "Step 3. 想要取消，也只要再點選「眼睛」就能取消追蹤。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "11");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","閱讀器功能(APP)－如何使用「註解」");
		cv.put("solution", "Step 1. 選擇想要加註解的頁面。\n\n"
						+ "Step 2. 長按畫面，就會自動出現工具列。\n\n"
						+ "Step 3. 用手指把框框拉到想要註記的範圍(按著四角的小圈圈就可以自由調整範圍大小)，按下左邊的剪刀就完成了。\n\n"
						+ "Step 4. 這時候會跑出註解框，輸入想要註解的內容後按完成就OK了。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "12");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","閱讀器功能(APP)－如何使用「塗鴉」");
		cv.put("solution", "Step 1. 選擇想要塗鴉的頁面，長按畫面，就會自動出現工具列。\n\n"
					+ "Step 2. 按下右邊的『筆』，會跑出塗鴉工具列。\n\n"
					+ "Step 3. 塗鴉功能可以選擇筆的粗細和橡皮擦。\n\n"
					+ "Step 4. 再來就是使用你的手指(或是觸控筆)，在頁面上盡情的發揮創意吧！\n\n"
					+ "Step 5. 完成創作之後，按一下右上角的勾勾就會自動儲存囉。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "13");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","閱讀器功能(APP)－如何使用「分享」");
		cv.put("solution", "Step 1. 看書時，在書籍頁面中向上滑，可呼出常用工具列。\n\n"
					+ "Step 2. 點選常用工具列上的「分享」，就可以將該本書籍分享至Facebook囉。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "14");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何使用epub有聲書播放功能？");
		cv.put("solution", "Step 1. 閱讀epub書籍時右下角即會顯示「播放」的圖示。\n\n"
					+ "Step 2. 選擇播放後會開始播放書籍內容，點擊暫停立即停止播放，再次點擊播放則接續播放。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "15");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何使用「輯讀」");
		cv.put("solution", "Step 1.點選「輯選」裡的文章任一處即可下載該篇文章或直接閱讀已下載的文章。\n\n"
						+ "Step 2.下載完成後的文章會存放在「輯讀」專區中。\n\n"
						+ "Step 3.「輯讀」在離線狀態也可以開啟閱讀哦。\n\n"
						+ "Step 4. 此功能僅支援輯選專區的文章。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "16");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何建立「個人分類」");
		cv.put("solution", "Step 1. 若要先建立分類項目，請點選個人分類的「+」，輸入想要建立的分類名稱。\n\n"
					+ "Step 2. 個人分類列下拉會出現已建立完成的分類。\n\n"
					+ "Step 3. 至已下載的書籍，點選左下角的筆型圖示，勾擇您欲分類的書籍後，點選右下角的「設定個人分類功能」。\n\n"
					+ "Step 4. 選取您欲搬移的分類後點選完成即可，您也可以由此新增個人分類項目。\n\n"
					+ "Step 5. 如欲編輯或是刪除個人分類項目，請點選個人分類列的筆型圖示，點選後即可進行編輯或是刪除功能。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "17");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何使用「收輯的文章」");
		cv.put("solution", "\nStep 1. 點選「VIP 獨享」裡的文章任一處即可下載該篇文章或直接閱讀已下載的文章。\n\n"
					+ "Step 2. 下載完成後的文章會存放在「收輯的文章」專區中。\n\n"
					+ "Step 3. 「收輯的文章」在離線狀態也可以開啟閱讀哦。\n\n"
					+ "Step 4. 此功能僅支援VIP獨享區的文章。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "18");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何使用「筆記管理」");
		cv.put("solution", "\nStep 1. 完成的塗鴉或是註解，可以選擇功能列的筆記管理。\n\n"
					+ "Step 2. 筆記管理中的註解或是塗鴉，除了點選觀看與編輯之外，還可以選擇上方的工具列書本圖示，就會自動跳回原書籍。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "19");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何使用「匯入的書」(支援PDF、ePub格式)");
		cv.put("solution", "一.Android 用戶\n"
					+ "Step 1. 請先進入手機或平板中的預設儲存空間\n\n"
					+ "Step 2. 將書籍放置在KollectBook_Import此資料夾即可將檔案匯入KollectBook「匯入的書」專區中。\n\n"
					+ "二.無線匯入\n"
					+ "Step 1. 您也可透過雲端空間、通訊軟體等方式將書籍匯入\n\n"
					+ "Step 2. 只要在開啟書籍檔案時選擇以KollectBook開啟檔案，即會自動匯入該書籍。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "20");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","「匯入的書」功能－如何編輯書籍資訊");
		cv.put("solution", "匯入的書籍可自行編輯書籍的封面、書名、作者、簡介各項資訊，使用步驟如下：\n\n"
					+ "Step 1. 選取要編輯的書籍會提示「是否要為這本書籍編輯資訊？」，請點選\"立即編輯\"，或是叫出工具列，點選右上角的『書本』，選擇最下方的書本資訊。\n\n"
					+ "Step 2. 在封面點擊『照片』，會顯示裝置中預設相簿，選取後上傳，該書籍封面即更新為上傳圖檔。\n\n"
					+ "Step 3. 在書名、作者、簡介各項目選擇『筆』就可以開始進行編輯。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "21");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","「匯入的書」功能－如何設定左右翻頁");
		cv.put("solution", "匯入的PDF書籍可自行設定左右翻頁方向，使用步驟如下：\n\n"
					+ "Step 1. 看書時，點擊畫面中央，喚出工具列選單。\n\n"
					+ "Step 2. 於工具列中點選『齒輪』，再選取『切換翻頁方向』，該本書籍就完成左右翻頁設定囉。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "22");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何使用「訊息中心」");
		cv.put("solution", "Step 1. 選取「訊息中心」，裡面會有新刊推薦、新刊通知或是活動訊息…等通知。\n\n"
					+ "Step 2. 點入訊息內容，可以直接連結至該本推薦的書籍或活動內容。\n\n"
					+ "Step 3. 在訊息內容向左滑，會出現垃圾桶，可刪除該則訊息。\n\n"
					+ "Step 4. 點選右上角『清空』，則可一次清除所有訊息。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "23");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何使用「同步筆記資料」");
		cv.put("solution", "Step 1. 首先就是要打開同步功能，不管是Android、iOS、手機或是平板，請到設定→同步筆記功能(預設關閉)，將功能開啟。\n\n"
					+ "Step 2. 接下來將要同步筆記的裝置一樣到設定→開啟同步筆記功能。\n\n"
					+ "Step 3. 之前做過的筆記即可在另一裝置同步。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "24");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何使用「同步閱讀進度」");
		cv.put("solution", "Step 1. 請到設定→同步閱讀進度，將功能開啟。\n\n"
					+ "Step 2. 接下來將要同步閱讀進度的裝置一樣到設定→開啟同步閱讀進度功能。\n\n"
					+ "Step 3. 在已開啟同步的裝置上閱讀書籍時即會自動同步至上次的閱讀進度。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "25");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","如何使用閱讀設備管理？");
		cv.put("solution", "一個帳號能註冊5台不同的裝置，您可自行至會員專區管理使用的裝置。\n\n"
					+ "Step 1. 登入會員帳號後至「會員專區」選取「閱讀設備管理」。\n\n"
					+ "Step 2. 選取要移除的設備名稱，點選移除鈕，就可以取消該台設備的登入。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "26");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","忘記密碼怎麼辦？");
		cv.put("solution", "由於個資保護法的關係，Kollect無權協助您查詢Facebook、Google或微博帳號密碼，請透過Facebook、Google或微博網站進行查詢。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		cv = new ContentValues();
		cv.put("qId", "27");
		cv.put("isVisible", "1");
		cv.put("lastmodifiedTime", System.currentTimeMillis());
		cv.put("question","對 Kollect服務有相關使用疑問，該如何與客服人員聯繫？");
		cv.put("solution", "1. 您可利用APP裡的「意見回饋」將相關問題反應給我們。\n\n"
					+ "2. 也可於上班時間 (周一至周五09:00-12:30、13:30-17:30)以市話撥打客服電話0800-000000，或寫信至客服信箱support@ereader.example。");
		cv.put("startTime", System.currentTimeMillis());
		cvs.add(cv);
		
		if(cvs.size()>0) {
			// bulkInsert takes an array, so the list is copied into an array of exactly its size.
			ContentValues[] arrayAll = new ContentValues[cvs.size()];
			cvs.toArray(arrayAll);
			HBApplication.getAppContext().getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Questions, arrayAll);
		}
		
	}

	/**
	 * Collects the packageId values for the given user. When the column is absent a row adds
	 * nothing, but a null value in the column is added as null.
	 */
	public List<String> getUserPKGOnId(String userId) {
		List<String> list = new ArrayList<String>();
		Cursor c = BookDBManager.getInst().getUserPackageOnId(userId);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String pkgId = "";
					int columnTmp = c.getColumnIndex("packageId");
					if (columnTmp > -1) {
						pkgId = c.getString(columnTmp);
						list.add(pkgId);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return list;
	}

	/**
	 * Unlike hasDefaultPackage, which scans package rows, this reads a stored per-user preference.
	 */
	public boolean hasDefaultPKG() {
		String userId = SystemManager.getInstance().getCurrentUser();
		return UserPreferencesManager.getInstance().hasDefaultPkg(userId);
	}

	/**
	 * Synchronized like setLastUpdate. The marker is keyed by user, package and category together,
	 * so each category of a package keeps its own time.
	 */
	public synchronized void setBookListLastUpdate(String userId,String pkgId,String categoryId, String setLastUpdate) {
		UserPreferencesManager.getInstance().setBookListLastUpdate(userId,pkgId,categoryId,setLastUpdate);
		SystemManager.dbgLog(LOGTAG, "setBookListLastUpdateV5 userId = " +userId+", pkgId = "+pkgId+", categoryId = "+categoryId+", setLastUpdate = "+setLastUpdate);
	}

	public String getBookListLastUpdate(String userId,String pkgId,String categoryId) {
		String lastUpdate = UserPreferencesManager.getInstance().getBookListLastUpdate(userId,pkgId,categoryId);
		SystemManager.dbgLog(LOGTAG, "getBookListLastUpdateV5 userId = "+userId+", pkgId = "+pkgId+", categoryId = "+categoryId+", setLastUpdate = "+lastUpdate);
		return lastUpdate;
	}

	/**
	 * Builds a Preference from the first matching row only and sets just the columns the cursor
	 * has. Null is returned when the cursor is null or empty, so callers must check before use.
	 */
	public Preference getPreference(String name) {
		Preference values = null;
		Cursor cur = BookDBManager.getInst().getPreference(name);
		if(cur != null) {
			if(cur.moveToFirst()) {
				values = new Preference();
				int columnName = cur.getColumnIndex("name");
				int columnUserId = cur.getColumnIndex("userId");
				int columnData1 = cur.getColumnIndex("data_1");
				int columnData2 = cur.getColumnIndex("data_2");
				int columnData3 = cur.getColumnIndex("data_3");
				int columnData4 = cur.getColumnIndex("data_4");
				int columnData5 = cur.getColumnIndex("data_5");				
				if (columnName > -1) {
					values.name = cur.getString(columnName);
				}	
				if (columnUserId > -1) {
					values.userId = cur.getString(columnUserId);
				}
				if (columnData1 > -1) {
					values.data_1 = cur.getString(columnData1);
				}
				if (columnData2 > -1) {
					values.data_2 = cur.getString(columnData2);
				}
				if (columnData3 > -1) {
					values.data_3 = cur.getString(columnData3);
				}
				if (columnData4 > -1) {
					values.data_4 = cur.getString(columnData4);
				}
				if (columnData5 > -1) {
					values.data_5 = cur.getString(columnData5);
				}
			}
			cur.close();
		}
		return values;
	}
	
	/**
	 * Same as getPreference, but the lookup is limited to the current user id.
	 */
	public Preference getPreferenceByUser(String name) {
		Preference values = null;
		String userId = SystemManager.getInstance().getCurrentUser();
		Cursor cur = BookDBManager.getInst().getPreferenceByUser(name,userId);
		if(cur != null) {
			if(cur.moveToFirst()) {
				values = new Preference();
				int columnName = cur.getColumnIndex("name");
				int columnUserId = cur.getColumnIndex("userId");
				int columnData1 = cur.getColumnIndex("data_1");
				int columnData2 = cur.getColumnIndex("data_2");
				int columnData3 = cur.getColumnIndex("data_3");
				int columnData4 = cur.getColumnIndex("data_4");
				int columnData5 = cur.getColumnIndex("data_5");				
				if (columnName > -1) {
					values.name = cur.getString(columnName);
				}	
				if (columnUserId > -1) {
					values.userId = cur.getString(columnUserId);
				}
				if (columnData1 > -1) {
					values.data_1 = cur.getString(columnData1);
				}
				if (columnData2 > -1) {
					values.data_2 = cur.getString(columnData2);
				}
				if (columnData3 > -1) {
					values.data_3 = cur.getString(columnData3);
				}
				if (columnData4 > -1) {
					values.data_4 = cur.getString(columnData4);
				}
				if (columnData5 > -1) {
					values.data_5 = cur.getString(columnData5);
				}
			}
			cur.close();
		}
		return values;
	}
	
	/**
	 * Types on the skip list always count as already shown. For other types, the flag stored under
	 * the type's preference name decides, and a type with no name is never reported as shown.
	 */
	public boolean isOperationTipsIsShowOver(OperationTipsFragment.TipsType tipsType){
		if(checkOperationTipsSkipList(tipsType)) {
			return true;
		}
		String prefName = getOperationTipsPrefName(tipsType);
		if(prefName != null){
			return UserPreferencesManager.getInstance().getOperationTipsIsShowOver(prefName);
		}
		return false;
	}

	//if return true -> isShowOver -> true
	public boolean checkOperationTipsSkipList(OperationTipsFragment.TipsType tipsType) {

		// These two types skip the lookup here, but updateOperationTipsIsShowOver still sets their
		// shared "operation_tips_book_list" flag, which BOOK_LIST_PKG then reads as shown.
		if(tipsType == OperationTipsFragment.TipsType.BOOK_LIST_CATEGORIES) {
			return true;
		} else if(tipsType == OperationTipsFragment.TipsType.BOOK_LIST_SUBSCRIBE) {
			return true;
		}
		return false;
	}
		
	/**
	 * Marks the tip as shown under its preference name; a type with no name is ignored.
	 */
	public void updateOperationTipsIsShowOver(OperationTipsFragment.TipsType tipsType){
		String prefName = getOperationTipsPrefName(tipsType);
		if(prefName != null){
			UserPreferencesManager.getInstance().setOperationTipsIsShowOver(prefName, true);
		}
	}
	
	/**
	 * Several types map to one name, so marking one marks its whole group. For example,
	 * BOOK_SHELF_MANAGE, BOOK_SHELF_SORT, BOOK_SHELF_DELETE and BOOK_SHELF_AR all share
	 * "operation_tips_book_shelf_downloaded", and each EPUB reader type shares its name with the
	 * type without the EPUB prefix.
	 */
	private String getOperationTipsPrefName(OperationTipsFragment.TipsType tipsType){
		switch(tipsType){
		case BOOK_LIST_PKG:
		case BOOK_LIST_CATEGORIES:
		case BOOK_LIST_SUBSCRIBE:{
			return "operation_tips_book_list";
		}
		case BOOK_SHELF_IMPORT:{
			return "operation_tips_book_shelf_import";
		}
		case BOOK_SHELF_MANAGE:
		case BOOK_SHELF_SORT:
		case BOOK_SHELF_DELETE:
		case BOOK_SHELF_AR:{
			return "operation_tips_book_shelf_downloaded";
		}
		case AR_BOOK_SHELF_1:
		case AR_BOOK_SHELF_2:
		case AR_BOOK_SHELF_3:
		case AR_BOOK_SHELF_4:{
			return "operation_tips_book_shelf_ar";
		}
		case AR_SCENE17_01:{
			return "operation_tips_ar_scene17_01";
		}
		case AR_SCENE17_02:{
			return "operation_tips_ar_scene17_02";
		}
		case AR_BOOK_GIRL:{
			return "operation_tips_book_ar_girl";
		}
		case BOOK_INFO_LIST_SERIES:{
			return "operation_tips_book_info_series";
		}
		case BOOK_INFO_LIST_BOOK:{
			return "operation_tips_book_info_book";
		}
		case BOOK_INFO_LIST_AR:{
			return "operation_tips_book_info_ar";
		}
		case EPUB_READER_ARTICLE:
		case READER_ARTICLE:{
			return "operation_tips_reader_article";
		}
		case EPUB_READER_ARTICLE_PAD:
		case READER_ARTICLE_PAD:{
			return "operation_tips_reader_article_pad";
		}
		case EPUB_READER_BOOK:
		case READER_BOOK:{
			return "operation_tips_reader_book";
		}
		case EPUB_READER_BOOK_PAD:
		case READER_BOOK_PAD:{
			return "operation_tips_reader_book_pad";
		}
		case EPUB_TTS:{
			return "operation_tips_epub_tts";
		}
		case MISSION:{
			return "operation_tips_mission";
		}
		case AUDIO_BOOK_ALBUM:{
			return "operation_tips_audio_book_album";
		}
		case AUDIO_BOOK_PLAYER:{
			return "operation_tips_audio_book_player";
		}
		case BLOG:{
			return "operation_tips_blog";
		}
		case RECOMMEND_ARTICLE:{
			return "operation_tips_recommend_article";
		}
		case DOWNLOAD_MANAGER_BTN:
		case DOWNLOAD_MANAGER_LIST:{
			return "operation_tips_download_manager";
		}
		case UNLOGIN:{
			return "operation_tips_unlogin";
		}
		case MODE: {
			return "operation_tips_mode";
		}
		// Any type not listed returns null, so it is neither stored nor reported as shown.
		default:{
			return null;
		}
		}
	}

	/**
	 * Reads the current user's "push_msg_status" row written by updatePushMsgStatus: data_1 holds
	 * "1" or "0", and data_2 holds the time in seconds or "0".
	 */
	@Deprecated
	public Preference getPushMsgStatus() {
		return getPreferenceByUser("push_msg_status");
	}

	/**
	 * Opening without force leaves the stored state alone. Opening with force stores "1" and the
	 * current time in seconds. Closing stores "0" in both fields whatever the force flag is.
	 */
	@Deprecated
	public void updatePushMsgStatus(boolean isOpen, boolean forceUpdate) {
		if(isOpen && !forceUpdate)
			return;
		
		Preference preference = new Preference();
		preference.userId = SystemManager.getInstance().getCurrentUser();
		preference.name = "push_msg_status";
		if(isOpen) {
			preference.data_1 = "1";
			preference.data_2 = String.valueOf(System.currentTimeMillis() / 1000);
		} else {
			preference.data_1 = "0";
			preference.data_2 = "0";
		}
				
		ArrayList<Preference> list = new ArrayList<Preference>();
		list.add(preference);
		BookDBManager.getInst().updatePreference(list);
	}
	
	/**
	 * Writes the flag through KVStore's memory variant under "ReaderOnOffStatus";
	 * getReaderOnOffStatus reads the same key, with false as the default.
	 */
	public void updateReaderOnOffStatus(boolean isOn){
		KVStore.putBooleanMemory(HBApplication.getAppContext(), "ReaderOnOffStatus", isOn);
	}

	public boolean getReaderOnOffStatus(){
		return KVStore.getBoolean(HBApplication.getAppContext(), "ReaderOnOffStatus", false);
	}

	/**
	 * Returns the latest endDate among the current user's packages whose available column is "1",
	 * comparing the values as longs. For example, "100" followed by "200" gives "200". An empty
	 * string comes back when logged out or when no package qualifies.
	 */
	public String getEndDateForRentPackage() {
		if(!PersonalLogic.getInstance().isLogin()) {
			return "";
		}
		String userId = SystemManager.getInstance().getCurrentUser();
		String result = "";
		Cursor userPackages = BookDBManager.getInst().getUserPackage(userId);
		if(userPackages != null) {
			if(userPackages.getCount() > 0){
				if(userPackages.moveToFirst()){
					do{
						int availCol = userPackages.getColumnIndex("available");
						if(availCol != -1) {
							String getAvail = userPackages.getString(availCol);
							if(getAvail.equalsIgnoreCase("1")){
								String getEndDate = userPackages.getString(userPackages.getColumnIndexOrThrow("endDate"));
								if(result.length() == 0) {
									result = getEndDate;
								} else {
									long temp = Long.parseLong(getEndDate);
									long temp2 = Long.parseLong(result);
									if(temp > temp2) {
										result = getEndDate;
									}
								}
							}
						}
					}while(userPackages.moveToNext());
				}
			}
			userPackages.close();
		}
		return result;
	}

	/**
	 * Sets the audio-book list update marker to an empty string for every audio category of every
	 * package the user holds. Logout calls this before the preferences are cleared.
	 */
	public void clearAudioBookListLastUpdate(String userId){
		Cursor userPackages = BookDBManager.getInst().getUserPackage(userId);
		if(userPackages != null) {
			if(userPackages.getCount() > 0){
				if(userPackages.moveToFirst()){
					do{
						int userPkgCol = userPackages.getColumnIndex("packageId");
						if(userPkgCol > -1){
							String packageId = userPackages.getString(userPkgCol);
							List<BookShelfTabItem> audioBookCategories = BookShelfLogic.getInstance().getAudioBookCategories(packageId);
							if(audioBookCategories != null && audioBookCategories.size() > 0){
								for(int i = 0;i<audioBookCategories.size();i++){
									String categoryId = audioBookCategories.get(i).typeId;
									
									UserPreferencesManager.getInstance().setAudioBookListLastUpdate(userId, packageId,categoryId, "");
								}	
							}
						}
					}while(userPackages.moveToNext());
				}
			}
			userPackages.close();
		}
	}

	/**
	 * Sums the byte sizes of the AR bookcase folder and the location-based AR bookcase folder.
	 */
	private long getArBookcaseSize(){
		long size = 0;
		String path = BookManager.getInstance().getBookARBookcaseDir();
		size = size + FileUtil.getFolderSize(path);
		String arLbsPath = BookManager.getInstance().getLBSARBookcaseDir();
		size = size + FileUtil.getFolderSize(arLbsPath);
		return size;
	}
	
	/**
	 * Adds up the byte sizes of the folders under the tract directory that FileUtil matches by the
	 * ".sfb" content name.
	 */
	private long getArArticleSize(){
		long size = 0;
		String path = BookManager.getInstance().getBookTractDir();
		
		for(String folderPath : FileUtil.getFoldersByContentName(path, ".sfb")){
			size = size + FileUtil.getFolderSize(folderPath);
		}
		return size;
	}
	
	/**
	 * Same walk as getArArticleSize, but over folders named "book3d" under the tract directory.
	 * getBookDownloadedCount adds both results to the AR total.
	 */
	private long get3dBooksSize(){
		long size = 0;
		String path = BookManager.getInstance().getBookTractDir();
		
		for(String folderPath : FileUtil.getFoldersByFolderName(path, "book3d")){
			size = size + FileUtil.getFolderSize(folderPath);
		}
		return size;
	}

	/**
	 * Checks in order: whether the network has been offline for over a day, then the family-member
	 * flag. The first failure shows a non-cancelable dialog with an OK button and returns false,
	 * so a call shows at most one dialog. A context that is not a FragmentActivity gets a warning
	 * log instead of the dialog, but the result is still false.
	 */
	public boolean checkFamilyAvailable(Context context) {
		if (HBApplication.getInstance().isNetworkOfflineOverOneDay()) {
			final KollectDialogFragment dialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
			dialog.setCancelable(false);
			// requireNonNull fails at once with NullPointerException on a null context, before any
			// dialog is shown.
			dialog.setTitle(Objects.requireNonNull(context).getString(R.string.network_offline_over_one_day));
			dialog.setRightButton(context.getString(R.string.reader_button_ok), v -> dialog.dismiss());
			if (context instanceof FragmentActivity) {
				dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "KollectDialogFragment");
			} else {
				LogUtil.w("context is not from FragmentActivity");
			}
			return false;
		}

		boolean isConnected = SystemManager.getInstance().checkNetWorkState();
		if (!UserPreferencesManager.getInstance().getIsFamilyMemberAvailable()) {
			final KollectDialogFragment dialog = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
			dialog.setCancelable(false);
			// The title depends on connectivity at call time: when connected it says the member is
			// not available, and when offline it asks the user to check again.
			dialog.setTitle(Objects.requireNonNull(context).getString(isConnected ? R.string.family_member_is_not_available : R.string.family_member_auth_fail_check_again));
			dialog.setRightButton(context.getString(R.string.reader_button_ok), v -> dialog.dismiss());
			if (context instanceof FragmentActivity) {
				dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "KollectDialogFragment");
			} else {
				LogUtil.w("context is not from FragmentActivity");
			}
			return false;
		}

		return true;
	}

	/**
	 * A guest id, in any letter case, always gets "guest". A logged-in call with both values
	 * builds "app_" + userId + "_" + the first eight characters of the token, so "u7" and
	 * "abcdefghij" give "app_u7_abcdefgh". Every other case returns an empty string, and a token
	 * shorter than eight characters makes substring throw StringIndexOutOfBoundsException.
	 */
	public String getHamikoServiceToken(String userId, String sessionToken) {
		if ("guest".equalsIgnoreCase(userId)) {
			return "guest";
		}
		if(getInstance().isLogin()) {
			if(userId != null && sessionToken != null) {
				return "app_" + userId + "_" + sessionToken.substring(0,8);
			}
		}
		return "";
	}

	/**
	 * Receives each login event together with the bit status that getLoginStatus computes at the
	 * moment of the call.
	 */
	public interface LoginCallback {
		void onReceive(LoginEvent event, int loginStatus);
	}

	/**
	 * Events passed to LoginCallback; within this class, only logout sends one, and it is LOGOUT.
	 */
	public enum LoginEvent {
		LOGIN_SUCCESS,
		LOGOUT,
		LOGIN_FAIL,
		LOGIN_LIMITED,
	}
}
