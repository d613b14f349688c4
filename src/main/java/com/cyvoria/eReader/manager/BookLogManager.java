/*
 * Builds usage-event records (Log objects) for reader actions and writes each one to the local
 * database through BookDBManager. These actions include opening or downloading books, reading or
 * collecting articles, push taps, audio and blog use, and button clicks. Almost every save method
 * starts from saveDefaultLog, which stamps user, session, device id, device class, event type and
 * the current time as both start and end, then overrides a few fields and calls insertLog. The
 * MyDoc methods share a single pending entry (the doc_* fields), guarded by the instance lock: a
 * start can defer an entry, and the next start, a matching end or saveLastMyDocLog writes it.
 * getJSONObject turns a BookLogData into a JSON payload whose keys depend on the event type code.
 */
package com.cyvoria.eReader.manager;

import android.content.Context;
import android.database.Cursor;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.book.data.BookLogData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.Log;
import com.cyvoria.eReader.manager.db.BookDBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constants form three families. LOG_ID_* are source or shelf codes stored in the shelf-type
 * field. LOG_TYPE_* are event codes stored as the log type and switched on in getJSONObject.
 * LOG_MAINITEM_* and LOG_SUBITEM_* are labels for function-click records.
 */
public class BookLogManager {
	/**
	 * Article methods map articleKind 1 to the vip value and every other kind to the rss value;
	 * saveSelectArticleCategory joins both as "rss/vip".
	 */
	public final static String LOG_ARTICLE_RSS_TYPE = "rss";
	public final static String LOG_ARTICLE_VIP_TYPE = "vip";
	public final static String LOG_FORMAT_READ = "%s/%s/%s";
	/**
	 * Besides the shelf types callers pass in, this class stores LOG_ID_Buy_Book,
	 * LOG_ID_Audio_book and LOG_ID_Blog directly as shelf-type strings, for example "24" for
	 * audio.
	 */
	public final static int LOG_ID_Recommend_Book = 1;
	public final static int LOG_ID_Recommend_Article = 2;
	public final static int LOG_ID_Cloud = 3;
	public final static int LOG_ID_Subscrption = 4;
	public final static int LOG_ID_Local_Read_Time = 5;
	public final static int LOG_ID_Local = 6;

	/**
	 * 15 * 60 = 900, so the unit is seconds, not the milliseconds used for the time fields in this
	 * class.
	 */
	public final static int LOG_PAGE_TIMEOUT = 15 * 60; // page view timeout:
														// 15 minutes

	public final static int LOG_ID_Custom_Category = 7;
	public final static int LOG_ID_Personal_Knowledge = 8;
	public final static int LOG_ID_Push_Msg = 9;
	public final static int LOG_ID_Personal_Lover = 10;
	public final static int LOG_ID_Search = 11;
	public final static int LOG_ID_Local_Web_Article = 12; // 本機網路文章
	public final static int LOG_ID_Re_Collect_Article = 13; // 重新收藏文章
	public final static int LOG_ID_Local_EDM = 14; // 本機EDM
	public final static int LOG_ID_Local_Book_Import = 15; // 本機書籍匯入
	public final static int LOG_ID_Reader = 16;
	public final static int LOG_ID_From_Facebook = 17;
	public final static int LOG_ID_From_Reader_Extension_Article = 18;
	public final static int LOG_ID_Buy_Book = 19;
	public final static int LOG_ID_Download_History = 20; // 下載記錄
	public final static int LOG_ID_Local_Collect_Article = 21; // 本機收藏
	public final static int LOG_ID_Recommend_Theme = 22; // 雲端書櫃-推薦主題
	public final static int LOG_ID_Book_Chapter = 23;
	public final static int LOG_ID_Audio_book = 24; // 雲端書櫃-聽書
	public final static int LOG_ID_Blog = 25; // 雲端書櫃-快讀

	/**
	 * Created on the first getInstance call; the private constructor keeps this the only instance.
	 */
	private static BookLogManager logMgr;

	/**
	 * saveDefaultLog stores the code as a string, e.g. 14 becomes "14", while getJSONObject
	 * switches on BookLogData.type as an int.
	 */
	public final static int LOG_TYPE_UPDATE_BOOKLIST = 1;
	public final static int LOG_TYPE_DOWNLOAD = 2;
	public final static int LOG_TYPE_OPEN_BOOK = 3;
	public final static int LOG_TYPE_CHANGE_CHAPTER = 4;
	public final static int LOG_TYPE_PUSH_ONCLICK = 5;
	public final static int LOG_TYPE_APP_START = 6;
	public final static int LOG_TYPE_GO_STORE = 7;
	public final static int LOG_TYPE_KEYWORD_CLICK = 8;
	public final static int LOG_TYPE_LOGIN = 9;
	public final static int LOG_TYPE_IS_LATER = 10;
	public final static int LOG_TYPE_ARTICLE_READ = 11;
	public final static int LOG_TYPE_ARTICLE_PRESS_LINK = 12;
	public final static int LOG_TYPE_APP_OUT_FOCUS = 13;
	public final static int LOG_TYPE_FUNCTION_CLICK = 14;
	public final static int LOG_TYPE_KEYWORLD_SEARCH = 15;
	public final static int LOG_TYPE_SELECT_ARTICLE_CATEGORY = 16;
	public final static int LOG_TYPE_DOWNLOAD_BOOK_CHAPTER = 17;
	public final static int LOG_TYPE_AUDIO_OPEN = 18; // 開啟聽書
	public final static int LOG_TYPE_AUDIO_TRACK = 19; // 聽書每一首歌曲
	public final static int LOG_TYPE_BLOG_OPEN = 20; // 開啟快讀
	public final static int LOG_TYPE_BLOG_READ = 21; // 每一篇文章

	/**
	 * getJSONObject adds an InstMode key only when an app-start record's main item equals one of
	 * these two values.
	 */
	public final static String LOG_MAINITEM_APP_NEW_INSTALL = "new";
	public final static String LOG_MAINITEM_APP_UPDATE = "update";
	public final static String LOG_MAINITEM_FUNCTION_BOOKSHELF = "書櫃";
	public final static String LOG_MAINITEM_FUNCTION_COLLECTED = "收藏";
	public final static String LOG_MAINITEM_FUNCTION_APPSTORE = "評分";
	public final static String LOG_MAINITEM_FUNCTION_MYDOC = "筆記";
	public final static String LOG_MAINITEM_FUNCTION_SETTING = "設定";

	/**
	 * Short numeric codes rather than words; the sub-item codes below reuse the same "0"/"1"/"2"
	 * values.
	 */
	public final static String LOG_MAINITEM_TRANSLATION = "0";
	public final static String LOG_MAINITEM_SEARCH = "1";
	public final static String LOG_MAINITEM_COPY = "2";

	public final static String LOG_MAINITEM_DOWNLOADED_SORT = "下載的書排序";
	public final static String LOG_MAINITEM_HISTORY_SORT = "歷史紀錄排序";
	public final static String LOG_MAINITEM_SUBSCRIPT_SORT = "追蹤書籍排序";
	public final static String LOG_MAINITEM_BTN_CANCEL_COLLECT = "取消文章";
	public final static String LOG_MAINITEM_BTN_COLLECT_ARTICLE = "文章收藏 ";
	public final static String LOG_MAINITEM_BTN_LINE = "Line專頁";
	public final static String LOG_MAINITEM_BTN_FB_FANS = "FB粉絲團";
	public final static String LOG_MAINITEM_BTN_TOOL = "工具";
	public final static String LOG_MAINITEM_BTN_SUBSCRIBE = "追蹤書籍";
	public final static String LOG_MAINITEM_FREE_ARTICLE = "免費文章用完";
	public final static String LOG_MAINITEM_BUYRECOMMEND = "推薦購買";

	public final static String LOG_SUBITEM_DOWNLOADED_SORT_BOOK_NAME = "書籍名稱";
	public final static String LOG_SUBITEM_DOWNLOADED_SORT_READ_TIME = "閱讀時間";
	public final static String LOG_SUBITEM_DOWNLOADED_SORT_DOWNLOAD_TIME = "下載時間";
	public final static String LOG_SUBITEM_HISTORY_SORT_DATA_ORDER = "下載排序";
	/**
	 * The three "book name" sort labels share one text, so only the main item tells which list was
	 * sorted.
	 */
	public final static String LOG_SUBITEM_HISTORY_SORT_BOOK_NAME = "書籍名稱";
	public final static String LOG_SUBITEM_SUBSCRIPT_SORT_BOOK_NAME = "書籍名稱";
	public final static String LOG_SUBITEM_SUBSCRIPT_SORT_PUBLICSH_TIME = "上架時間";

	public final static String LOG_SUBITEM_SUBSCRIPT_IS_JOIN = "加入追蹤";
	public final static String LOG_SUBITEM_SUBSCRIPT_IS_CANCEL = "取消追蹤";

	public final static String LOG_SUBITEM_GOOGLE_SEARCH = "0";
	public final static String LOG_SUBITEM_WIKI = "1";
	public final static String LOG_SUBITEM_READER = "2";

	public final static String LOG_SUBITEM_BOOKMARK_TOOL = "工具列";
	public final static String LOG_SUBITEM_BOOKMARK_MARK = "摺角";
	public final static String LOG_SUBITEM_DRAWLINE_TOOL_NOTE = "選單註解";
	public final static String LOG_SUBITEM_DRAWLINE_TOOL_COLOR = "選單顏色";
	public final static String LOG_SUBITEM_DRAWLINE_COLOR_NOTE = "色票";
	public final static String LOG_SUBITEM_DRAWLINE_KM = "KM";
	public final static String LOG_SUBITEM_SWITCH_CHAPTER = "SWITCH_CHAPTER";

	public final static String LOG_MAINITEM_READER_TTS = "TTS";
	public final static String LOG_SUBITEM_TTS_PLAY = "PLAY";
	public final static String LOG_SUBITEM_TTS_STOP = "STOP";
	
	public final static String LOG_MAINITEM_READER_AI_TTS = "AI_TTS";

	public final static String LOG_MAINITEM_READER_FB_SHARE = "FB_SHARE";
	public final static String LOG_SUBITEM_FB_SHARE_CLICK = "CLICK";
	public final static String LOG_SUBITEM_FB_SHARE_POSTED = "POSTED";
	public final static String LOG_SUBITEM_FB_SHARE_POSTED_ARTICLE = "POSTED_ARTICLE";
	public final static String LOG_SUBITEM_FB_SHARE_CLICK_ARTICLE = "CLICK_ARTICLE";

	public final static String LOG_MAINITEM_MYDOC_BOOKMARK = "BOOKMARK";
	public final static String LOG_MAINITEM_MYDOC_DRAWLINE = "DRAWLINE";
	public final static String LOG_MAINITEM_MYDOC_MEMO = "CLIP";
	public final static String LOG_MAINITEM_MYDOC_PAINT = "PAINT";
	/**
	 * Several sub items share text with the drawline ones ("色票", "KM", "選單"); the MyDoc main item
	 * is what separates them in a record.
	 */
	public final static String LOG_SUBITEM_MEMO_COLOR_NOTE = "色票";
	public final static String LOG_SUBITEM_MEMO_KM = "KM";
	public final static String LOG_SUBITEM_MEMO_TOOL_NOTE = "選單";
	public final static String LOG_SUBITEM_PAINT_KM = "KM";
	public final static String LOG_SUBITEM_PAINT_TOOL = "選單";

	public final static String LOG_SUBITEM_BOOK_SHELF_DOWNLOAD_HISTORY = "連線查看下載紀錄";
	public final static String LOG_SUBITEM_BOOK_SHELF_ANALYSIS = "閱讀分析";

	/**
	 * saveLogFooterTab puts one of these labels in the main item and the fixed footer marker in
	 * the sub item.
	 */
	public final static String LOG_MAINITEM_FOOTER_BOOK_SHELF = "書櫃";
	public final static String LOG_MAINITEM_FOOTER_BOOK_LIST = "書單";
	public final static String LOG_MAINITEM_FOOTER_MISSION = "任務";
	public final static String LOG_MAINITEM_FOOTER_ARTICLE = "推薦";
	public final static String LOG_MAINITEM_FOOTER_BLOG = "快讀";
	public final static String LOG_MAINITEM_FOOTER_AUDIO = "聽書";
	public final static String LOG_MAINITEM_FOOTER_SETTING = "設定";
	public final static String LOG_SUBITEM_FOOTER = "Footer";

	public final static String LOG_MAINITEM_BOOK_SUMMARY = "book_summary";
	public final static String LOG_MAINITEM_BOOK_GUIDE = "book_guide";
	public final static String LOG_SUBITEM_SUMMARY_BOOKINFO = "book_info";
	public final static String LOG_SUBITEM_SUMMARY_READER = "reader";
	public final static String LOG_MAINITEM_BANNER = "Banner";
	/**
	 * Chosen by saveSDToggleLog from its boolean and logged under the settings main item.
	 */
	public final static String LOG_SUBITEM_SD_ON = "SD_ON";
	public final static String LOG_SUBITEM_SD_OFF = "SD_OFF";

	/**
	 * The initializer runs on every construction, before the constructor body, so the first
	 * getInstance call already reads the current user, session id and device id through
	 * saveDefaultLog.
	 */
	Log l = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);

	/**
	 * Despite the name this only builds a record; nothing is written until a caller passes it to
	 * insertLog. Callers then overwrite whichever defaults their event needs.
	 */
	public Log saveDefaultLog(int type) {
		Log log = new Log();
		log.setUserId(SystemManager.getInstance().getCurrentUser());
		log.setLogType(String.valueOf(type));
		log.setSessionKey(UserPreferencesManager.getInstance().getSessionId());
		log.setUuid(SystemManager.getInstance().getIMEI());
		// Start and end come from two separate clock reads, so they can differ by a millisecond;
		// records that never override them carry a near-zero duration.
		log.setStartTime(String.valueOf(System.currentTimeMillis()));
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		// The device class is one of two fixed strings, chosen by SystemManager.isPad.
		log.setDevice(SystemManager.getInstance().isPad() ? "gpad" : "gphone");
		return log;
	}

	/**
	 * Synchronized so that two threads making the first call cannot each create an instance.
	 */
	public static synchronized BookLogManager getInstance() {
		if (logMgr == null) {
			logMgr = new BookLogManager();
		}
		return logMgr;
	}

	private BookLogManager() {
	}

	/**
	 * Forwards to the Firebase event helper only when both action and label are non-null; a null
	 * category is sent as an empty string, and the fourth argument is always empty.
	 */
	private void sendGALog(String action, String label, String category) {
		if (action != null && label != null) {
			if(category != null){
				HBApplication.setFirebaseLogEvent(action, label, category,"");
			}else{
				HBApplication.setFirebaseLogEvent(action, label,"","");
			}
		}
	}

	/**
	 * The category argument becomes the sub item under the rating main item.
	 */
	public void saveAppStoreLog(String category) {
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_FUNCTION_APPSTORE);
		log.setSubItem(category);
		insertLog(log);
	}

	/**
	 * BookLogic converts the shelf enum to a code, and appending "" turns that code into the
	 * sub-item string.
	 */
	public void saveSwitchBookShelfLog(BookLogic.BookSelfType type) {
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_FUNCTION_BOOKSHELF);
		log.setSubItem(BookLogic.getInstance().convertLogShelfType(type) + "");
		insertLog(log);
	}

	/**
	 * Mapped to the MyDoc main-item strings in saveMyDocLog; MEMO is recorded as "CLIP".
	 */
	public static enum MyDocMainType {
		DRAWLINE, MEMO, PAINT, BOOKMARK,
	};

	/**
	 * Sub types are not tied to a main type here; any pair reaches saveMyDocLog unchanged.
	 */
	public static enum MyDocSubType {
		BOOKMARK_MARK, BOOKMARK_TOOL, // 書籤
		DRAWLINE_TOOL_COLOR, DRAWLINE_TOOL_NOTE, DRAWLINE_COLOR_NOTE, DRAWLINE_KM, // 劃線
		MEMO_TOOL_NOTE, MEMO_COLOR_NOTE, MEMO_KM, // 摘錄
		PAINT_TOOL, PAINT_KM, // 塗鴉
	};

	/**
	 * A non-null doc_userId marks a pending entry. doc_startTime stays 0 when nothing is pending,
	 * and saveMyDocLog ignores a start time below 1.
	 */
	private String doc_userId;
	private MyDocMainType doc_mainType;
	private MyDocSubType doc_subType;
	private long doc_startTime;

	/**
	 * When isSaveToDB is true the event is written at once; otherwise it is held as the pending
	 * entry. In both modes any entry already pending is first written with end time 0, so no start
	 * is lost.
	 */
	public void saveMyDocStartLog(MyDocMainType mainType, MyDocSubType subType, boolean isSaveToDB) {
		synchronized (this) {
			String userId = SystemManager.getInstance().getCurrentUser();
			if (SystemManager.DBG_MSG) {
				android.util.Log.d("", "saveMyDocStartLog mainType=" + mainType + ", subType=" + subType + ", isSaveToDB=" + isSaveToDB);
				android.util.Log.d("", "saveMyDocStartLog doc_mainType=" + doc_mainType + ", doc_subType=" + doc_subType + ", isSaveToDB=" + isSaveToDB);
				android.util.Log.d("", "------------------");
			}
			// Immediate mode clears the pending fields after flushing them, so a later end call
			// finds nothing to close.
			if (isSaveToDB) {
				if (doc_userId != null) {
					saveMyDocLog(doc_userId, doc_mainType, doc_subType, doc_startTime, 0);
					doc_userId = null;
					doc_mainType = null;
					doc_subType = null;
					doc_startTime = 0;
				}
				// The new event gets the current time as start and 0 as end, i.e. no duration.
				saveMyDocLog(userId, mainType, subType, System.currentTimeMillis(), 0);
			} else {
				// Deferred mode flushes the old entry but does not clear it, because the four
				// assignments below replace every pending field anyway.
				if (doc_userId != null) {
					saveMyDocLog(doc_userId, doc_mainType, doc_subType, doc_startTime, 0);
				}
				doc_userId = userId;
				doc_mainType = mainType;
				doc_subType = subType;
				doc_startTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Writes the pending entry with the current time as end only when it has the same main type,
	 * e.g. a pending PAINT entry closed with DRAWLINE is dropped. The pending state is cleared in
	 * every case.
	 */
	public void saveMyDocEndLog(MyDocMainType mainType) {
		synchronized (this) {
			// Enum constants are compared by identity, which is exact for Java enums.
			if (doc_userId != null && doc_mainType == mainType) {
				saveMyDocLog(doc_userId, doc_mainType, doc_subType, doc_startTime, System.currentTimeMillis());
			}
			doc_userId = null;
			doc_mainType = null;
			doc_subType = null;
			doc_startTime = 0;
		}
	}

	/**
	 * Flushes any pending MyDoc entry with end time 0, then clears the state. Like the start and
	 * end methods, this one takes the lock.
	 */
	public void saveLastMyDocLog() {
		synchronized (this) {
			if (doc_userId != null) {
				saveMyDocLog(doc_userId, doc_mainType, doc_subType, doc_startTime, 0);
			}
			doc_userId = null;
			doc_mainType = null;
			doc_subType = null;
			doc_startTime = 0;
		}
	}

	/**
	 * Turns a MyDoc start or end into a function-click record with the mapped main and sub item
	 * labels and explicit start and end times in milliseconds.
	 */
	private void saveMyDocLog(String userId, MyDocMainType mainType, MyDocSubType subType, long startTime, long endTime) {
		// A cleared pending state (null types or start time 0) ends here without writing, which is
		// why callers can flush without checking first.
		if (mainType == null || subType == null || startTime < 1) {
			return;
		}
		if (SystemManager.DBG_MSG) {
			android.util.Log.d("", "saveMyDocLog mainType=" + mainType + ", subType=" + subType + ", startTime=" + startTime + ", endTime=" + endTime);
			android.util.Log.d("", "------------------");
		}
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		switch (mainType) {
		case DRAWLINE:
			log.setMainItem(LOG_MAINITEM_MYDOC_DRAWLINE);
			break;
		case MEMO:
			log.setMainItem(LOG_MAINITEM_MYDOC_MEMO);
			break;
		case PAINT:
			log.setMainItem(LOG_MAINITEM_MYDOC_PAINT);
			break;
		case BOOKMARK:
			log.setMainItem(LOG_MAINITEM_MYDOC_BOOKMARK);
			break;
		}
		// The sub item is mapped without checking that it belongs to the main type, e.g. MEMO with
		// PAINT_KM yields "CLIP" / "KM".
		switch (subType) {
		case BOOKMARK_MARK:
			log.setSubItem(LOG_SUBITEM_BOOKMARK_MARK);
			break;
		case BOOKMARK_TOOL:
			log.setSubItem(LOG_SUBITEM_BOOKMARK_TOOL);
			break;
		case DRAWLINE_COLOR_NOTE:
			log.setSubItem(LOG_SUBITEM_DRAWLINE_COLOR_NOTE);
			break;
		case DRAWLINE_KM:
			log.setSubItem(LOG_SUBITEM_DRAWLINE_KM);
			break;
		case DRAWLINE_TOOL_COLOR:
			log.setSubItem(LOG_SUBITEM_DRAWLINE_TOOL_COLOR);
			break;
		case DRAWLINE_TOOL_NOTE:
			log.setSubItem(LOG_SUBITEM_DRAWLINE_TOOL_NOTE);
			break;
		case MEMO_COLOR_NOTE:
			log.setSubItem(LOG_SUBITEM_MEMO_COLOR_NOTE);
			break;
		case MEMO_KM:
			log.setSubItem(LOG_SUBITEM_MEMO_KM);
			break;
		case MEMO_TOOL_NOTE:
			log.setSubItem(LOG_SUBITEM_MEMO_TOOL_NOTE);
			break;
		case PAINT_KM:
			log.setSubItem(LOG_SUBITEM_PAINT_KM);
			break;
		case PAINT_TOOL:
			log.setSubItem(LOG_SUBITEM_PAINT_TOOL);
			break;
		}
		// The user id captured at start replaces the current one from saveDefaultLog, so a
		// deferred entry keeps the user who began it.
		log.setUserId(userId);
		log.setStartTime("" + startTime);
		log.setEndTime("" + endTime);
		insertLog(log);
	}

	/**
	 * The caller passes the moment focus was lost, and the end time is taken now, so the record
	 * spans the time the app was away.
	 */
	public void saveAppOutFocus(long startTime) {
		Log log = saveDefaultLog(LOG_TYPE_APP_OUT_FOCUS);
		log.setStartTime("" + startTime);
		log.setEndTime("" + System.currentTimeMillis());
		insertLog(log);
	}

	/**
	 * Records a book-list refresh. When a JSON result is given, its text is stored in the sub
	 * item, and getJSONObject later reparses it for the update-booklist payload.
	 */
	public void saveBookUpdateLog(long startTime, long endTime, JSONObject json) {

		Log bulog = saveDefaultLog(LOG_TYPE_UPDATE_BOOKLIST);
		bulog.setStartTime("" + startTime);
		bulog.setEndTime("" + endTime);
		if (json != null) {
			bulog.setMainItem("booklist_log");
			bulog.setSubItem(json.toString()); // 更新返回值Log的JSON
		}
		insertLog(bulog);
	}

	/**
	 * Empty, null and the literal text "null" are all stored as an empty package id.
	 */
	public void saveOpenBookLog(String orderId, String packageId, int shelftype, boolean isStreaming, boolean isImport, String categoryId) {
		Log log = saveDefaultLog(LOG_TYPE_OPEN_BOOK);
		log.setBookId(orderId);
		if (packageId == null || packageId.equals("") || packageId.equals("null")) {
			packageId = "";
		}
		log.setPackageId(packageId);
		log.setCategoryId(categoryId);
		log.setBookshelftype(String.valueOf(shelftype));
		// Boolean flags are stored as "1" or "0", and getJSONObject compares them to 1 to rebuild
		// booleans.
		log.setIsStreaming(isStreaming ? "1" : "0");
		log.setIsImport(isImport ? "1" : "0");
		android.util.Log.d("Log", "streaming:" + log.isStreaming()
				+ ",device:" + log.getDevice()
				+ ",shelftype:" + shelftype
				+ "," + log.getBookshelftype());
		insertLog(log);
	}

	/**
	 * Start is the string "0" and end is now: a push-tap record with no receive time. The readTime
	 * argument goes into the message field.
	 */
	public void savePushReadLog(String readTime, String pushId) {
		Log log = saveDefaultLog(LOG_TYPE_PUSH_ONCLICK);
		log.setStartTime(String.valueOf("0"));
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		log.setMessage(readTime);
		log.setPushId(pushId);
		insertLog(log);
	}

	/**
	 * The mirror of savePushReadLog: start is now and end is "0". It returns the record without
	 * inserting it, so the caller decides whether to save it.
	 */
	public Log getPushReceiveLog(String recvTime, String pushId) {
		Log log = saveDefaultLog(LOG_TYPE_PUSH_ONCLICK);
		log.setStartTime(String.valueOf(System.currentTimeMillis()));
		log.setEndTime(String.valueOf("0"));
		log.setMessage(recvTime);
		log.setPushId(pushId);
		return log;
	}

	/**
	 * Records a plain app-start event with only the default fields; the context argument is not
	 * read.
	 */
	public void insertAppStartLog(Context context) {
		Log log = saveDefaultLog(LOG_TYPE_APP_START);
		insertLog(log);
	}

	/**
	 * Same event type as app start, with "new" as the main item so getJSONObject emits InstMode.
	 */
	public void insertNewInstallAppLog() {
		Log log = saveDefaultLog(LOG_TYPE_APP_START);
		log.setMainItem(LOG_MAINITEM_APP_NEW_INSTALL);
		insertLog(log);
	}

	/**
	 * As for a new install, but with "update" as the main item.
	 */
	public void insertUpdateAppLog() {
		Log log = saveDefaultLog(LOG_TYPE_APP_START);
		log.setMainItem(LOG_MAINITEM_APP_UPDATE);
		insertLog(log);
	}

	public void saveToStoreLog() {
		Log log = saveDefaultLog(LOG_TYPE_GO_STORE);
		insertLog(log);
	}

	/**
	 * isKeywordClick is stored as the hot flag, which getJSONObject emits as IsHot.
	 */
	public void saveSearchKeywordLog(String keyword, boolean isKeywordClick) {
		Log log = saveDefaultLog(LOG_TYPE_KEYWORD_CLICK);
		log.setIsHot(isKeywordClick ? "1" : "0");
		log.setKeyword(keyword);
		insertLog(log);
	}

	public void saveLoginLog() {
		Log log = saveDefaultLog(LOG_TYPE_LOGIN);
		insertLog(log);
	}

	/**
	 * cats is kept as one comma-separated string; getJSONObject splits it into the Cats array.
	 */
	public void saveSelectArticleCategory(String cats) {
		Log log = saveDefaultLog(LOG_TYPE_SELECT_ARTICLE_CATEGORY);
		log.setArticleType(LOG_ARTICLE_RSS_TYPE + "/" + LOG_ARTICLE_VIP_TYPE);
		log.setCategoryId(cats);
		insertLog(log);
	}

	/**
	 * Records a read-later toggle for an article, together with its shelf type and category.
	 */
	public void saveCollectStateLog(int articleKind, String articleId, String articleAuthor, String articleSource, String categoryId, boolean isLater, int bookshelftype) {
		android.util.Log.d("", "saveCollectStateLog mBookShelfType=" + bookshelftype);
		Log log = saveDefaultLog(LOG_TYPE_IS_LATER);
		log.setArticleType(articleKind == 1 ? LOG_ARTICLE_VIP_TYPE : LOG_ARTICLE_RSS_TYPE);
		log.setArticleId(articleId);
		log.setArticleAuthor(articleAuthor);
		log.setArticleSource(articleSource);
		log.setIsLater(isLater ? "1" : "0");
		log.setBookshelftype(String.valueOf(bookshelftype));
		log.setCategoryId(categoryId);
		insertLog(log);
	}

	/**
	 * The article's start time comes from the caller and its end time is now; the record is
	 * written only if the span is positive.
	 */
	public void saveArticleReadingLog(int articleKind, String articleId, String articleAuthor, String articleSource, String categoryId, boolean isLater, long startTime, int bookshelftype) {
		Log log = saveDefaultLog(LOG_TYPE_ARTICLE_READ);
		log.setArticleType(articleKind == 1 ? LOG_ARTICLE_VIP_TYPE : LOG_ARTICLE_RSS_TYPE);
		log.setArticleId(articleId);
		log.setArticleAuthor(articleAuthor);
		log.setArticleSource(articleSource);
		log.setIsLater(isLater ? "1" : "0");
		log.setStartTime("" + startTime);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		log.setCategoryId(categoryId);
		log.setBookshelftype(String.valueOf(bookshelftype));
		// Both times are parsed back from their strings. A span below 1 ms (start equal to or
		// after now) or an unparsable value drops the record silently.
		try {
			long s = Long.valueOf(log.getStartTime());
			long e = Long.valueOf(log.getEndTime());
			long diff = e - s;
			if (diff < 1) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		insertLog(log);
	}

	/**
	 * Records a tap on an article link; isSource is stored as "1" or "0" beside the read-later
	 * flag.
	 */
	public void saveArticlePressLinkLog(int articleKind, String articleId, String articleAuthor, String articleSource, String articleLink, String categoryId, boolean isLater, boolean isSource) {
		Log log = saveDefaultLog(LOG_TYPE_ARTICLE_PRESS_LINK);
		log.setArticleType(articleKind == 1 ? LOG_ARTICLE_VIP_TYPE : LOG_ARTICLE_RSS_TYPE);
		log.setArticleId(articleId);
		log.setArticleAuthor(articleAuthor);
		log.setArticleSource(articleSource);
		log.setArticleLink(articleLink);
		log.setIsLater(isLater ? "1" : "0");
		log.setIsSource(isSource ? "1" : "0");
		log.setCategoryId(categoryId);
		insertLog(log);
	}

	/**
	 * Builds the upload payload: common identity keys first, then type-specific keys. The pkgID
	 * normalization writes back into the passed object.
	 */
	public static JSONObject getJSONObject(BookLogData data) throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		// Every rent entry is copied in order into the Rent array.
		for (String r : data.rentlist) {
			array.put(r);
		}
		json.put("SessionKey", data.sessionKey);
		json.put("UserId", data.user);
		json.put("EvtType", data.type);
		json.put("Rent", array);
		json.put("UUID", data.uuid);
		json.put("DevType", data.device);
		json.put("Timestamp", data.startSec);
		// Both null and the text "null" become an empty package id on data itself, so later uses
		// of the same object see "" too.
		if (data.pkgID == null || data.pkgID.equals("null")) {
			data.pkgID = "";
		}
		switch (data.type) {
		// subItem must hold the JSON text stored by saveBookUpdateLog. ListType and AllResult have
		// defaults, but the remaining keys are required.
		case LOG_TYPE_UPDATE_BOOKLIST:
			try {
				JSONObject jsonSub = new JSONObject(data.subItem);
				json.put("ListType", jsonSub.has("ListType") ? jsonSub.get("ListType") : "");
				json.put("AllResult", jsonSub.has("AllResult") ? jsonSub.get("AllResult") : "0");
				// A missing required key throws here and the catch below swallows it. Keys put
				// before that point stay in the payload, and EndTime is skipped.
				json.put("StartIndex", jsonSub.get("StartIndex"));
				json.put("MaxResult", jsonSub.get("MaxResult"));
				json.put("LastUpdate", jsonSub.get("LastUpdate"));
				json.put("RespCode", jsonSub.get("RespCode"));
				json.put("RespStatus", jsonSub.get("RespStatus"));
				json.put("RespTime", jsonSub.get("RespTime"));
				json.put("RespCount", jsonSub.get("RespCount"));
				json.put("ExecuteCount", jsonSub.get("ExecuteCount"));
				json.put("EndTime", data.endSec);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case LOG_TYPE_DOWNLOAD:
			json.put("OrderID", data.orderId);
			json.put("PkgID", data.pkgID);
			json.put("ProdID", data.bookID);
			json.put("DLFrom", data.bookshelftype);
			break;
		case LOG_TYPE_OPEN_BOOK:
			json.put("PkgID", data.pkgID);
			json.put("ProdID", data.bookID);
			json.put("DLFrom", data.bookshelftype);
			// Stored 1/0 integers become JSON booleans: 1 gives true, anything else gives false.
			json.put("IsStream", data.isStreaming == 1);
			json.put("IsImport", data.isImport == 1);
			json.put("CatID", data.categoryId);
			break;
		case LOG_TYPE_CHANGE_CHAPTER:
			json.put("PkgID", data.pkgID);
			json.put("ProdID", data.bookID);
			json.put("ChapID", data.chapterID);
			json.put("PgHits", data.pageHit);
			json.put("EndTime", data.endSec);
			json.put("IsImport", data.isImport == 1);
			json.put("CatID", data.categoryId);
			break;
		// A start or end second of 0 means "not known": the matching RcvdTime or ReadTime key is
		// not added.
		case LOG_TYPE_PUSH_ONCLICK:
			json.put("MsgID", data.pushId);
			if (data.startSec == 0) {
				json.isNull("RcvdTime");
			} else {
				json.put("RcvdTime", data.startSec);
			}
			if (data.endSec == 0) {
				json.isNull("ReadTime");
			} else {
				json.put("ReadTime", data.endSec);
			}
			// IsPushKey is always false for push records built here.
			json.put("IsPushKey", false);
			break;
		// Only the two install modes add InstMode; a plain app start carries just the common keys.
		case LOG_TYPE_APP_START:
			if (data.mainItem != null && (LOG_MAINITEM_APP_NEW_INSTALL.equals(data.mainItem) || LOG_MAINITEM_APP_UPDATE.equals(data.mainItem))) {
				json.put("InstMode", data.mainItem);
				if (SystemManager.DBG_MSG) android.util.Log.d("", "LOG_TYPE_APP_START InstMode:" + data.mainItem);
			}
			break;
		// Store visits and logins need no keys beyond the common ones.
		case LOG_TYPE_GO_STORE:
			break;
		case LOG_TYPE_KEYWORD_CLICK:
			json.put("Keyword", data.keyword);
			json.put("IsHot", data.isHot == 1);
			break;
		case BookLogManager.LOG_TYPE_LOGIN:
			break;
		case LOG_TYPE_APP_OUT_FOCUS:
			json.put("EndTime", data.endSec);
			break;
		case LOG_TYPE_IS_LATER:
			json.put("ArtType", data.articleType);
			json.put("ArtID", data.articleId);
			// A single category id becomes a one-element Cats array; a null or empty id omits
			// Cats.
			if (data.categoryId != null && !"".equals(data.categoryId)) {
				JSONArray catArray = new JSONArray();
				catArray.put(data.categoryId);
				json.put("Cats", catArray);
			}
			json.put("Author", data.articleAuthor);
			json.put("Source", data.articleSource);
			json.put("IsLater", data.isLater == 1);
			json.put("DLFrom", data.bookshelftype);
			break;
		case LOG_TYPE_ARTICLE_READ:
			json.put("ArtType", data.articleType);
			json.put("ArtID", data.articleId);
			if (data.categoryId != null && !"".equals(data.categoryId)) {
				JSONArray catArray = new JSONArray();
				catArray.put(data.categoryId);
				json.put("Cats", catArray);
			}
			json.put("Author", data.articleAuthor);
			json.put("Source", data.articleSource);
			json.put("IsLater", data.isLater == 1);
			json.put("EndTime", data.endSec);
			json.put("DLFrom", data.bookshelftype);
			break;
		// Like the read case but without EndTime, and with the link and the IsSource flag.
		case LOG_TYPE_ARTICLE_PRESS_LINK:
			json.put("ArtType", data.articleType);
			json.put("ArtID", data.articleId);
			if (data.categoryId != null && !"".equals(data.categoryId)) {
				JSONArray catArray = new JSONArray();
				catArray.put(data.categoryId);
				json.put("Cats", catArray);
			}
			json.put("Author", data.articleAuthor);
			json.put("Source", data.articleSource);
			json.put("ArtLink", data.articleLink);
			json.put("IsLater", data.isLater == 1);
			json.put("IsSource", data.isSource == 1);
			break;
		// ProdID and ChapID are added only when non-empty; EndTime only when positive, so a 0 end
		// leaves the key out.
		case LOG_TYPE_FUNCTION_CLICK:
			json.put("MainItem", data.mainItem);
			json.put("SubItem", data.subItem);
			if (data.bookID != null && !"".equals(data.bookID)) {
				json.put("ProdID", data.bookID);
			}
			if (data.chapterID != null && !"".equals(data.chapterID)) {
				json.put("ChapID", data.chapterID);
			}
			if (data.endSec > 0) {
				json.put("EndTime", data.endSec);
			} else {
				json.isNull("EndTime");
			}
			break;
		// For keyword searches the main item is sent as Action and the sub item as ActType.
		case LOG_TYPE_KEYWORLD_SEARCH:
			json.put("Action", data.mainItem);
			json.put("Keyword", data.keyword);
			json.put("ActType", data.subItem);
			json.put("PkgID", data.pkgID);
			json.put("ProdID", data.bookID);
			json.put("ChapID", data.chapterID);
			json.put("IsImport", data.isImport == 1);
			json.put("CatID", data.categoryId);
			json.put("DLFrom", data.bookshelftype);
			break;
		case LOG_TYPE_SELECT_ARTICLE_CATEGORY:
			json.put("ArtType", data.articleType);
			if (data.categoryId != null && !"".equals(data.categoryId)) {
				// A value such as "12,34" becomes ["12","34"]; "12," splits to ["12"] because
				// String.split drops trailing empty strings.
				String[] cats = data.categoryId.split(",");
				JSONArray catArray = new JSONArray();
				for (int i = 0; i < cats.length; i++) {
					catArray.put(cats[i]);
				}
				json.put("Cats", catArray);
			}
			break;
		case LOG_TYPE_DOWNLOAD_BOOK_CHAPTER: {
			json.put("OrderID", data.orderId);
			json.put("PkgID", data.pkgID);
			json.put("ProdID", data.bookID);
			json.put("ChapID", data.chapterID);
			json.put("DLFrom", data.bookshelftype);
			break;
		}
		case LOG_TYPE_AUDIO_OPEN: {
			json.put("PkgID", data.pkgID);
			json.put("ProdID", data.bookID);
			json.put("CatID", data.categoryId);
			json.put("DLFrom", data.bookshelftype);
			break;
		}
		// The isImport value is sent under IsText for audio tracks.
		case LOG_TYPE_AUDIO_TRACK: {
			json.put("PkgID", data.pkgID);
			json.put("ProdID", data.bookID);
			json.put("CatID", data.categoryId);
			json.put("ChapID", data.chapterID);
			json.put("IsText", data.isImport == 1);
			json.put("EndTime", data.endSec);
			break;
		}
		// Blog records carry the post id in the chapter field, sent as PostID.
		case LOG_TYPE_BLOG_OPEN: {
			json.put("PostID", data.chapterID);
			json.put("ProdID", data.bookID);
			json.put("CatID", data.categoryId);
			json.put("DLFrom", data.bookshelftype);
			break;
		}
		case LOG_TYPE_BLOG_READ: {
			json.put("PostID", data.chapterID);
			json.put("ProdID", data.bookID);
			json.put("CatID", data.categoryId);
			json.put("EndTime", data.endSec);
			break;
		}
		}
		// Type codes with no case, e.g. an unknown value, return only the common keys.
		return json;
	}

	/**
	 * Asks BookDBManager for the current user's total reading time of one book and reads the
	 * totalReadTimeSec column; the value is read as an int and widened to long.
	 */
	public long statisticReadTime(String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = BookDBManager.getInst().getTotalReadTimeByBookId(userId, bookId);
		// Stays 0 when the cursor is null, empty, or lacks the column.
		int totalReadTimeSec = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					int t = cursor.getColumnIndexOrThrow("totalReadTimeSec");
					totalReadTimeSec = cursor.getInt(t);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The cursor is closed whether or not a row was read.
			cursor.close();
		}
		SystemManager.dbgLog("", "statisticReadTime totalReadTimeSec=" + totalReadTimeSec + ", bookId=" + bookId);
		return totalReadTimeSec;
	}

	/**
	 * Returns the database cursor unchanged; the caller owns it and must close it.
	 */
	public Cursor getLogByBookId(String bookId, String logType) {
		return BookDBManager.getInst().getBookLogByLogType(SystemManager.getInstance().getCurrentUser(), bookId, logType);
	}

	/**
	 * Validating insert for reading records: null logs, short category ids, non-positive spans and
	 * bad chapter numbers are dropped without notice.
	 */
	public void insertReadingLog(Log log) {
		if (log != null) {
			// Category ids shorter than 6 characters, e.g. "12345", are rejected before any time
			// parsing.
			if (log.categoryId == null || log.categoryId.length() < 6) {
				return;
			}
			else {
				try {
					// A null or non-numeric start or end time throws and is dropped by the catch
					// below.
					long s = Long.valueOf(log.getStartTime());
					long e = Long.valueOf(log.getEndTime());
					long diff = e - s;
					if (diff < 1) {
						return;
					}
					// The chapter must parse as an integer of at least -1; for example -1 passes
					// and -2 is rejected.
					int chapterNo = Integer.valueOf(log.getChapter());
					if (chapterNo < -1) {
						return;
					}
				}
				catch (Exception e) {
					return;
				}
				BookDBManager.getInst().insertLog(log);
			}
		}
	}

	/**
	 * Unconditional insert used by every save method here; unlike insertReadingLog it checks
	 * nothing.
	 */
	public void insertLog(Log log) {
		BookDBManager.getInst().insertLog(log);
	}


	/**
	 * The banner identifier passed in becomes the sub item.
	 */
	public void saveLogBanner(String subItem){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_BANNER);
		log.setSubItem(subItem);
		insertLog(log);
	}
	/**
	 * Only the main item is set; the sub item keeps whatever the new Log holds by default.
	 */
	public void saveLogFreeArticle(){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_FREE_ARTICLE);
		insertLog(log);
	}
	/**
	 * The footer label goes in the main item, not the sub item, and the fixed marker "Footer" is
	 * the sub item.
	 */
	public void saveLogFooterTab(String subItem){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(subItem);
		log.setSubItem(LOG_SUBITEM_FOOTER);
		insertLog(log);
	}
	public void saveLogShelfBtn(String mainitem,String subItem){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(mainitem);
		log.setSubItem(subItem);
		insertLog(log);
	}
	/**
	 * The given label becomes the main item, with no sub item.
	 */
	public void saveLogReaderBtn(String summary){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(summary);
		insertLog(log);
	}

	/**
	 * A null subItem is skipped, leaving the record's default sub item.
	 */
	public void saveLogBtn(String mainitem,String subItem){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(mainitem);
		if(subItem != null){
			log.setSubItem(subItem);
		}
		insertLog(log);
	}

	public void saveLogShelfSortBtn(String mainitem,String subItem){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(mainitem);
		log.setSubItem(subItem);
		insertLog(log);
	}
	/**
	 * Besides the labels, the shelf type is set to the buy-book code, "19".
	 */
	public void saveLogBuyRecommend(String subitem){
		Log log = saveDefaultLog(BookLogManager.LOG_TYPE_FUNCTION_CLICK);
		log.setBookshelftype(LOG_ID_Buy_Book+"");
		log.setMainItem(LOG_MAINITEM_BUYRECOMMEND);
		log.setSubItem(subitem);
		insertLog(log);
	}

	/**
	 * The MainItem argument is written into the start-time field, replacing the current time set
	 * by saveDefaultLog. The package id uses the same empty, null and "null" normalization as
	 * saveOpenBookLog.
	 */
	public void StartLogDownloadBook(String BookId, String MainItem, int shelftype, String orderId, String packageId) {
		Log log = getInstance().saveDefaultLog(LOG_TYPE_DOWNLOAD);
		if (packageId != null && !packageId.equals("") && !packageId.equals("null")) {
			log.setPackageId(packageId);
		} else {
			log.setPackageId("");
		}
		log.setBookId(BookId);
		log.setStartTime(MainItem);
		log.setOrderId(orderId);
		log.setBookshelftype(String.valueOf(shelftype));
		android.util.Log.i("Log", "download log: " + BookId + ",logtype:" + shelftype + ",packageId:" + packageId + ",orderId:" + orderId + "");
		insertLog(log);
	}

	/**
	 * Builds the same download record as StartLogDownloadBook, including the
	 * MainItem-to-start-time step, so the record content comes entirely from the caller's
	 * arguments.
	 */
	public void EndLogDownloadBook(String BookId, String MainItem, int shelftype, String orderId, String packageId) {
		Log log = getInstance().saveDefaultLog(LOG_TYPE_DOWNLOAD);
		if (packageId != null && !packageId.equals("") && !packageId.equals("null")) {
			log.setPackageId(packageId);
		} else {
			log.setPackageId("");
		}
		log.setBookId(BookId);
		log.setStartTime(MainItem);
		log.setOrderId(orderId);
		log.setBookshelftype(String.valueOf(shelftype));
		android.util.Log.i("Log", "download log: " + BookId + ",logtype:" + shelftype + ",packageId:" + packageId);
		insertLog(log);
	}

	/**
	 * getInstance() returns this same object, since the private constructor allows only the
	 * singleton.
	 */
	public void saveChangeCollectLog(String bookID){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_FUNCTION_COLLECTED);
		log.setSubItem(LOG_SUBITEM_SWITCH_CHAPTER);
		log.setBookId(bookID);
		
		getInstance().insertLog(log);
	}
	
	/**
	 * Text-to-speech playback with book and chapter index; the end time is set again to now.
	 */
	public void savePlayTTSLog(String bookID, String chapIndex){
		
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_READER_TTS);
		log.setSubItem(LOG_SUBITEM_TTS_PLAY);
		log.setBookId(bookID);
		log.setChapter(chapIndex);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		getInstance().insertLog(log);
	}
	
	/**
	 * Same as savePlayTTSLog with the stop sub item, so a play/stop pair brackets one listening
	 * session.
	 */
	public void saveStopTTSLog(String bookID, String chapIndex){

		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_READER_TTS);
		log.setSubItem(LOG_SUBITEM_TTS_STOP);
		log.setBookId(bookID);
		log.setChapter(chapIndex);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		getInstance().insertLog(log);
	}
	
	// AI TTS
	public void savePlayAITTSLog(String bookID, String chapIndex){

		// Identical to savePlayTTSLog except for the AI_TTS main item.
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_READER_AI_TTS);
		log.setSubItem(LOG_SUBITEM_TTS_PLAY);
		log.setBookId(bookID);
		log.setChapter(chapIndex);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		getInstance().insertLog(log);
	}

	/**
	 * Identical to saveStopTTSLog except for the AI_TTS main item.
	 */
	public void saveStopAITTSLog(String bookID, String chapIndex){

		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_READER_AI_TTS);
		log.setSubItem(LOG_SUBITEM_TTS_STOP);
		log.setBookId(bookID);
		log.setChapter(chapIndex);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		getInstance().insertLog(log);
	}	
	
	/**
	 * The four Facebook-share methods differ only in the sub item: click, posted, posted article
	 * or click article.
	 */
	public void saveFBShareClickLog(String bookId){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_READER_FB_SHARE);
		log.setSubItem(LOG_SUBITEM_FB_SHARE_CLICK);
		log.setBookId(bookId);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		getInstance().insertLog(log);
	}
	
	public void saveFBSharePostedLog(String bookId){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_READER_FB_SHARE);
		log.setSubItem(LOG_SUBITEM_FB_SHARE_POSTED);
		log.setBookId(bookId);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		getInstance().insertLog(log);
	}
	
	public void saveFBSharePostedArticleLog(String bookId){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_READER_FB_SHARE);
		log.setSubItem(LOG_SUBITEM_FB_SHARE_POSTED_ARTICLE);
		log.setBookId(bookId);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		getInstance().insertLog(log);
	}
	
	public void saveFBShareClickArticleLog(String bookId){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_READER_FB_SHARE);
		log.setSubItem(LOG_SUBITEM_FB_SHARE_CLICK_ARTICLE);
		log.setBookId(bookId);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		getInstance().insertLog(log);
	}

	/** Button presses on the settings screens, logged as function clicks under the settings item. */
	public void savePressSettingBtnLog() {
		savePressSettingLog(null);
	}

	/**
	 * The fixed label is the login button's sub item under the settings main item.
	 */
	public void savePressLoginBtnLog() {
		savePressSettingLog("登入");
	}

	/**
	 * The fixed label is the free-exchange button's sub item under the settings main item.
	 */
	public void savePressVIPFreeExchangeBtnLog() {
		savePressSettingLog("VIP免費兌換");
	}

	/**
	 * Shared body of the settings-press methods; a null subItem is set as is.
	 */
	private void savePressSettingLog(String subItem) {
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_FUNCTION_SETTING);
		log.setSubItem(subItem);
		insertLog(log);
	}

	/**
	 * Logged under the settings main item, with the sub item chosen from the toggle state.
	 */
	public void saveSDToggleLog(boolean isOn){
		Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(LOG_MAINITEM_FUNCTION_SETTING);
		log.setSubItem(isOn ? BookLogManager.LOG_SUBITEM_SD_ON : BookLogManager.LOG_SUBITEM_SD_OFF);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		getInstance().insertLog(log);
	}

	/**
	 * Like StartLogDownloadBook, with the chapter id added and its own event type. MainItem again
	 * fills the start-time field.
	 */
	public void StartLogDownloadBookChapter(String BookId, String MainItem, int shelftype, String orderId, String packageId,String chapterId) {
		Log log = getInstance().saveDefaultLog(LOG_TYPE_DOWNLOAD_BOOK_CHAPTER);
		if (packageId != null && !packageId.equals("") && !packageId.equals("null")) {
			log.setPackageId(packageId);
		} else {
			log.setPackageId("");
		}
		log.setBookId(BookId);
		log.setStartTime(MainItem);
		log.setOrderId(orderId);
		log.setChapter(chapterId);
		log.setBookshelftype(String.valueOf(shelftype));
		android.util.Log.d("Log", "download book chapter log: " + BookId + ",logtype:" + shelftype + ",packageId:" + packageId + ",orderId:" + orderId + "");
		insertLog(log);

	}

	/**
	 * The shelf type is always the audio-book code; the package id is stored without the "null"
	 * normalization the download methods use.
	 */
	public void saveAudioBookOpenLog(String packageId, String categoryId, String productId){
		Log log = getInstance().saveDefaultLog(LOG_TYPE_AUDIO_OPEN);
		log.setPackageId(packageId);
		log.setBookId(productId);
		log.setCategoryId(categoryId);
		log.setBookshelftype(String.valueOf(LOG_ID_Audio_book));
		android.util.Log.d("Log", "saveAudioBookOpenLog packageId=" + packageId + " categoryId=" + categoryId + " productId=" + productId);
		insertLog(log);
	}
	
	/**
	 * Start and end come from the caller. The text-opened flag is stored in the import field, and
	 * the track id in the chapter field.
	 */
	public void saveAudioBookTrackLog(String packageId, String categoryId, String productId, String trackId, boolean isTextOpened, long startTime, long endTime){
		Log log = getInstance().saveDefaultLog(LOG_TYPE_AUDIO_TRACK);
		log.setStartTime("" + startTime);
		log.setEndTime("" + endTime);
		log.setPackageId(packageId);
		log.setBookId(productId);
		log.setCategoryId(categoryId);
		log.setIsImport(isTextOpened ? "1" : "0");
		log.setChapter(trackId);
		log.setBookshelftype(String.valueOf(LOG_ID_Audio_book));
		android.util.Log.d("Log", "saveAudioBookTrackLog packageId=" + packageId + " categoryId=" + categoryId + " productId=" + productId + " trackId=" + trackId + " isTextOpened=" + isTextOpened + " startTime=" + startTime + " endTime=" + endTime);
		insertLog(log);
	}

	/**
	 * The blog id goes into the chapter field and the shelf type is always the blog code.
	 */
	public void saveBlogOpenLog(String blogId, String productId, String cmsCatId){
		Log log = getInstance().saveDefaultLog(LOG_TYPE_BLOG_OPEN);
		log.setChapter(blogId);
		log.setBookId(productId);
		log.setCategoryId(cmsCatId);
		log.setBookshelftype(String.valueOf(LOG_ID_Blog));
		android.util.Log.d("Log", "saveBlogOpenLog blogId=" + blogId + " bookId=" + productId + " categoryId=" + cmsCatId);
		insertLog(log);
	}
	
	/**
	 * Unlike saveBlogOpenLog, no shelf type is set; start and end come from the caller.
	 */
	public void saveBlogReadLog(String blogId, String productId, String cmsCatId, long startTime, long endTime){
		Log log = getInstance().saveDefaultLog(LOG_TYPE_BLOG_READ);
		log.setStartTime("" + startTime);
		log.setChapter(blogId);
		log.setBookId(productId);
		log.setCategoryId(cmsCatId);
		log.setEndTime("" + endTime);
		android.util.Log.d("Log", "saveBlogReadLog blogId=" + blogId + " bookId=" + productId + " categoryId=" + cmsCatId + " startTime=" + startTime + " endTime=" + endTime);
		insertLog(log);
	}

	/**
	 * The book id is set only for a non-null, non-empty product id.
	 */
	public void saveLogNewHomeClickEvent(String mainItem,String subitem,String productId){
		Log log = getInstance().saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(mainItem);
		log.setSubItem(subitem);
		if(productId != null && productId.length()>0){
			log.setBookId(productId);
		}
		insertLog(log);
	}

	/**
	 * Same fields and rule as saveLogNewHomeClickEvent; only the caller's labels differ.
	 */
	public void saveLogNewHomeFollowEvent(String mainItem,String subitem,String productId){
		Log log = getInstance().saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(mainItem);
		log.setSubItem(subitem);
		if(productId != null && productId.length()>0){
			log.setBookId(productId);
		}
		insertLog(log);
	}

	/**
	 * The first argument becomes the main item and the second the sub item; the end time is now.
	 * Book and chapter ids are set only when non-empty.
	 */
	public void saveSummaryClickLog(String subItem,String mainItem,String bookId,String chapteriD){
		Log log = getInstance().saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
		log.setMainItem(subItem);
		log.setSubItem(mainItem);
		log.setEndTime(String.valueOf(System.currentTimeMillis()));
		if(bookId!=null && !bookId.isEmpty()){
			log.setBookId(bookId);
		}
		if(chapteriD!=null && !chapteriD.isEmpty()){
			log.setChapter(chapteriD);
		}


		insertLog(log);
	}

}
