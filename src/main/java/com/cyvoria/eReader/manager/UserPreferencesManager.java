/*
 * Keeps the app's user and device settings in Android SharedPreferences behind one lazily created
 * instance. It uses three kinds of storage: a plain file named by PREF_HEADER, an
 * EncryptedSharedPreferences file built on an AES-256 MasterKey, and a few side files opened on
 * demand. The constructor opens the plain file, then the encrypted one, then fetchData copies
 * login state and a set of flags into fields, so getInstance must not be reached before
 * HBApplication can supply a context. Session id, email, MSISDN, the protection passwords and
 * several notification and AR strings go to the encrypted file with a "####" marker, and their
 * plain copies are blanked. Their readers move any value still found in the plain file across on
 * first read. Most other accessors are thin get/put pairs whose keys append the current account or
 * a caller-given id, so one prefix holds one value per account, book or shelf.
 */
package com.cyvoria.eReader.manager;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.IapUnSendData;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.server.data.ServerHomeModeData;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scottyab.aescrypt.AESCrypt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 使用者偏好管理類別.
 * 此類別從SharedPreferences讀取使用者資料.
 */
public class UserPreferencesManager {
    /**
     * Login-state keys read by fetchData and written by saveData(). The EMAIL, SESSIONID and
     * MSISDN entries are only ever kept non-empty in the encrypted file; in the plain file they
     * are blanked to "" once moved.
     */
    private static final String PREF_LASTLOGIN_ACC = "last_login_acc";
    private static final String PREF_LASTLOGIN_EMAIL = "last_login_email";
    private static final String PREF_LASTLOGIN_TPAID = "last_login_tpaid";
    private static final String PREF_LASTLOGIN_RELOGINURL = "last_login_reloginUrl";
    private static final String PREF_LASTLOGIN_INFO = "last_login_info";
    private static final String PREF_LASTLOGIN_VERSION = "last_login_version";
    private static final String PREF_LASTLOGIN_SESSIONID = "last_login_sessionId";
    /**
     * These four are prefixes: the accessors append mAccount, so "last_login_is_push_" for the
     * guest account becomes "last_login_is_push_guest" and each account keeps its own flag.
     */
    private static final String PREF_LASTLOGIN_LASTREADSYNCALERT = "last_login_is_lastreadsyncalert_";
    private static final String PREF_LASTLOGIN_LASTREADSYNCSERVER = "last_login_is_lastreadsync_";
    private static final String PREF_LASTLOGIN_ISMYDOCSYNCSERVER = "last_login_is_mydocsync_";
    private static final String PREF_LASTLOGIN_ISPUSHSERVER = "last_login_is_push_";

	/**
	 * Stored by saveData() from mSN and mSubNoOther. getSN and getSubNo read these keys straight
	 * from the file rather than from the fields.
	 */
	private static final String PREF_LASTLOGIN_MEMBERSN = "last_login_memberSN";
	private static final String PREF_LASTLOGIN_SUBNOOTHER = "last_login_subNoOther";
	private static final String PREF_LASTLOGIN_SHELFSUB = "last_login_shelfsub";

	/**
	 * While a value is being moved, this key can exist in both files; _getMsisdn reads the
	 * encrypted side first and only falls back to the plain side when that is empty.
	 */
	private static final String PREF_LASTLOGIN_MSISDN = "lastlogin_msisdn";

	/**
	 * Defaults differ by reader: fetchData treats a missing key as true, getAuto3GLogin as false.
	 */
	private static final String PREF_AUTO_3GLOGIN = "last_auto_login_use_3g";
	private static final String PREF_AUTO_SYNC = "last_auto_sync";
	/**
	 * Stored as a long; 0 from either getter means the time was never recorded.
	 */
	private static final String PREF_FIRST_START_APP_TIME = "first_start_app_time";
	/**
	 * When nothing is stored, fetchData and getHighLightLastColor both fall back to the same rgba
	 * literal.
	 */
	private static final String PREF_LAST_EPUB_HIGHLIGHT_COLOR = "last_epub_highlight_color";
	/**
	 * The open count is persisted as a String, not an int; getAPPTimes parses it back.
	 */
	private static final String PREF_OPEN_APP_TIMES = "open_app_times";
	/**
	 * Integer codes for the reader prompts; fetchData loads them with default 0 and the save*Alert
	 * methods write field and file together.
	 */
	private static final String PREF_READER_ALERT = "reader_alert";
	private static final String PREF_SHELF_EDIT_ALERT = "shelf_edit_alert";
	// vip閱讀器提示
	private static final String PREF_READER_VIP_ALERT = "reader_vip_alert";
	/**
	 * Name of a second preferences file opened with MODE_MULTI_PROCESS by the reader-to-open and
	 * collected-article accessors, so those values are read afresh on every call.
	 */
	public static final String PREF_BOOKSHELF_READER_HEADER = "com.cyvoria.bookshelf.reader";

	/**
	 * Flag accessed only through setPrefAllowPP and getPrefAllowPP; default false.
	 */
	private static final String PREF_ALLOW_PP = "allow_pp";
	private static final String PREF_READER_IS_OPEN = "reader_is_open";
	/**
	 * The book id key lives in the PREF_HEADER file, while the collected-article keys below live
	 * in the PREF_BOOKSHELF_READER_HEADER file.
	 */
	private static final String PREF_READER_IS_OPEN_BOOKID = "pdf_reader_is_open_bookId";
	private static final String PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID = "pdf_reader_is_open_collected_article_id";
	private static final String PREF_READER_IS_OPEN_COLLECTED_ARTICLE_LIST = "pdf_reader_is_open_collected_article_list";
	private static final String PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID_INDEX = "pdf_reader_is_open_collected_article_id_index";
	/**
	 * Two-page flag; its getter defaults to true when nothing is stored.
	 */
	private static final String PREF_READER_IS_TWO_PAGE_MODE = "is_two_page_mode";
	private static final String PREF_READER_TO_OPEN_BOOK = "reader_to_open_book";
	/**
	 * Stored as a float; the getter falls back to 1.0.
	 */
	private static final String PREF_TTS_SPEECH_RATE = "tts_speech_rate";
	private static final String PREF_SELECTED_ARTICLE_CATEGORY = "selected_article_category";
	private static final String PREF_APP_SERVER_TIME = "app_server_time";
	/**
	 * setArticleFreeRead and isArticleFreeReadLimitReached append "_" and a Calendar month 0–11,
	 * giving twelve keys from "app_article_free_read_lst_0" to "..._11".
	 */
	private static final String PREF_ARTICLE_FREE_READ_LIST = "app_article_free_read_lst";
	private static final String PREF_ARTICLE_READ_LIMIT = "app_article_read_limit";
	/**
	 * Per-account keys: the accessors append mAccount, and for the selected package and category
	 * the value is stored as "id;title".
	 */
	private static final String PREF_USER_LAST_SHELF_POSITION = "user_last_shelf_position_";

	// 記錄userId資料
	private static final String PREF_USER_LAST_SELECTED_PKG = "user_last_selected_pkg_";
	private static final String PREF_USER_LAST_SELECTED_CATEGORY = "user_last_selected_category_";

	/**
	 * Placeholder used for account, session id and email when nobody is signed in; isDataAvailable
	 * and isSessionExist test against it.
	 */
	public static final String SESSION_GUEST = "guest";
	/**
	 * Platform ids saved through saveData and saveEmail into PREF_LASTLOGIN_TPAID; getTPAId forces
	 * 0, which none of these constants uses, for a guest account.
	 */
	public static final int TPAID_APPLE = 7;
	public static final int TPAID_CHT = 5;
	public static final int TPAID_EXP = 6;
	public static final int TPAID_FACEBOOK = 2;
	public static final int TPAID_GOOGLE = 3;
	public static final int TPAID_SHE = 1;
	public static final int TPAID_WEIBO = 4;
	/**
	 * Plain-file values with their own getters: an empty-string URL default and a false demo flag.
	 */
	private static final String PREF_DEMO_VIDEO_URL = "demo_video_url";
	private static final String PREF_IS_DEMO_SHOW = "is_demo_show";
	/**
	 * The clause-confirm key takes the account passed to its accessor as a suffix, not mAccount.
	 */
	private static final String PREF_JSA_OPEN_FLAG = "jsa_open_flag";
	private static final String PREF_JSA_CLAUSE_CONFIRM = "jsa_clause_confirm_";
	/**
	 * Read-only here; getHardwareLevel falls back to "2".
	 */
	private static final String PREF_HARDWARE_LEVEL = "hardware_level";
    private static final String PREF_SHOW_NC17_CATE = "show_nc17_cate";

    private static final String PREF_ASUS_CZ1000_LAYOUT_TYPE = "asus_cz1000_layout_type";

	/**
	 * Prefix followed by a caller uuid; the getter returns "" when that uuid has no pending
	 * article.
	 */
	private static final String PREF_ARTICLE_CLOSE_AND_DELETE = "article_close_and_delete";
	/**
	 * saveCheckMergeACC uses its argument both as the key suffix and as the stored value.
	 */
	private static final String PREF_CHECK_MERGE_ACC = "check_merge_acc";
	/**
	 * Merge flags: the books and notes keys take an account suffix, the merging flag does not.
	 */
	private static final String PREF_IS_MERGE_OLDDATA = "is_merge_old_date";
	private static final String PREF_MERGE_OLD_BOOKS = "merge_old_book";
	private static final String PREF_MERGE_OLD_NOTES = "merge_old_note";

	/**
	 * Shelf selection prefixes. Accessors append mAccount and, for the cloud type and the
	 * category, a shelf type or TypeID as well.
	 */
	private static final String PREF_BOOK_SHELF_LAST_SELECTED_TYPE = "book_shelf_last_selected_type_";
	private static final String PREF_BOOK_SHELF_LAST_SELECTED_CATEGORY = "book_shelf_last_selected_category_";
	private static final String PREF_CLOUD_LAST_SELECTED_TYPE = "cloud_last_selected_type_";
	/**
	 * Timestamps held both as long fields loaded by fetchData and as file entries; default 0.
	 */
	private static final String PREF_WEB_ARTICLE_TYPE_LAST_UPDATE_TIME = "web_article_type_last_update_time";
	private static final String PREF_VIP_ARTICLE_TYPE_LAST_UPDATE_TIME = "vip_article_type_last_update_time";
	private static final String PREF_LAST_TIME_GET_OMIA = "last_time_get_omia";//上次向自定義更新API請求資訊的時間
	private static final String PREF_LAST_TIME_GET_AUDIO = "last_time_get_audio";//上次向音樂API請求資訊的時間
	private static final String PREF_LAST_TIME_GET_AUDIO_INFO = "last_time_get_audio_info";//上次向音樂API請求播放網址的時間
	/**
	 * Written and read without any memory copy.
	 */
	private static final String PREF_APP_ON_FOCUS_TIME = "app_on_focus_time";
	/**
	 * Cache path string; "" when never saved.
	 */
	private static final String PREF_ANDROID_FILE_CACHE_PATH = "android_file_cache_path";
	private static final String PREF_IS_ALERT_EMAIL = "is_alert_email";
	/**
	 * Distinct from PROPERTY_APP_VERSION: this key is rewritten by every saveData() from
	 * mAppVersionCode, the other only by saveAPPVersion.
	 */
	private static final String PREF_APP_VERSION_CODE = "app_version_code";
	/**
	 * Rating prompt state: fetchData loads these into fields, and the getters return only the
	 * fields.
	 */
	private static final String PREF_APP_STORE_SCORE_LAST_SCORED = "app_store_score_last_scored";
	private static final String PREF_APP_STORE_SCORE_FIRST_SCORED = "app_store_score_first_scored";
	private static final String PREF_APP_STORE_SCORE_SAVE_TIME = "app_store_score_save_time";
	/**
	 * Default true, loaded once by fetchData.
	 */
	private static final String PREF_IMPORT_BOOK_COMMENT = "import_book_comment";
	private static final String PREF_WEB_ARTICLE_LAST_SELECTED_TYPE = "web_article_last_selected_type_";
	/**
	 * Push registration token, kept in the plain file; "" means none.
	 */
	public static final String PROPERTY_REG_ID = "property_reg_id";
	/**
	 * Default Integer.MIN_VALUE in getAppVersion lets callers tell "never saved" from any real
	 * version.
	 */
	public static final String PROPERTY_APP_VERSION = "property_app_version";
	// 我的書箱篩選排序資料
	private static final String PREF_MY_DOCUMENT_LAST_SELECTED_FILTER = "my_document_last_selected_filter";
	/**
	 * Position indexes loaded into fields by fetchData, default 0.
	 */
	private static final String PREF_MY_DOCUMENT_LAST_SELECTED_SORT = "my_document_last_selected_SORT";
	// 動畫有無播放過的記錄
	public static final String COLLECT_ANIMATION_PLAYED = "collect_animation_played";

	/**
	 * Per-account key; both getter and fetchData default to "-1".
	 */
	private static final String PREF_VIP_ARTICLE_LAST_SELECTED_TYPE = "vip_article_last_selected_type_";
	// 判斷是不是要提示vip文章Alert
	private static final String PREF_ARTICLE_READER_ALERT = "article_reader_alert";
	// 記錄使用者是否曾借閱
	private static final String PREF_USER_IS_RENT_HISTORY = "user_is_rent_history";
	// 記錄使用者是否曾點選解除
	private static final String PREF_USER_IS_UNRENT_PRESS = "user_is_unrent_press";
	// 記錄使用者預設選擇之下載格式
	private static final String PREF_USER_DOWNLOAD_FORMAT = "user_download_format";
	// 塗鴉工具狀態
	private static final String PREF_USER_TUYA_TOOL_STATUS = "user_tuya_tool_status";
	// notes撰寫時間
	private static final String PREF_USER_NOTES_LAST_MODIFIED_TIME = "user_notes_last_modified_time_";
	// 各種閱讀活動修改時間
	private static final String PREF_USER_LAST_READ_LAST_MODIFIED_TIME = "user_last_read_last_modified_time_";
	// 送出同步API之閱讀活動修改時間
	private static final String PREF_POST_USER_LAST_READ_LAST_MODIFIED_TIME = "post_user_last_read_last_modified_time_";
	/**
	 * Used as the full key by is18Alert and get18Alert, with nothing appended.
	 */
	private static final String PREF_IS_18_ALERT = "is_18_alert_";

	/**
	 * Default true.
	 */
	private static final String PREF_TTS_FUNCTION = "tts_function";

	/**
	 * Default true, so a fresh install reports a first launch until
	 * saveIsAppFirstTimeLaunched(false).
	 */
	private static final String PREF_APP_IS_FIRST_TIME_LAUNCHED = "app_is_first_time_launched";

	/**
	 * Directory string with deprecated accessors.
	 */
	private static final String PREF_CUSTOM_WELCOME_DIR = "custom_welcome_dir";

	// 聽書清單
	public static final String PREF_LISTEN_BOOKLIST = "listen_book_list";
	// 任務
	private static final String PREF_MISSION_POINTS = "mission_points";
	/**
	 * Mission values are all stored per uUID by appending it to these prefixes.
	 */
	private static final String PREF_MISSION_EXPIRING_POINTS = "mission_expiring_points";
	private static final String PREF_MISSION_POINTS_EXPIRATION_DATE = "mission_points_expiration_date";
	private static final String PREF_MISSION_EXCHANGE_RECORD = "mission_exchange_record";
	private static final String PREF_MISSION_CATEGORY_LAST_SELECTED = "mission_category_last_selected";
	/**
	 * The two authentication-token keys are written together by setMissionAuthToken and both must
	 * be non-empty for getMissionAuthToken to return a token.
	 */
	private static final String PREF_MISSION_AUTHENTICATION_X_CSRF_TOKEN = "mission_authentication_x_csrf_token";
	private static final String PREF_MISSION_AUTHENTICATION_X_AUTH_TOKEN = "mission_authentication_x_auth_token";
	/**
	 * Boolean per uUID, default false.
	 */
	private static final String PREF_MISSION_IS_GETTING_AUTHTOKEN = "mission_is_getting_authtoken";
	/**
	 * Cookie values per uUID; their setters refuse empty input and report the commit result.
	 */
	private static final String PREF_MISSION_AUTH_COOKIE_XSRF_TOKEN = "mission_auth_cookie_xsrf_token";
	private static final String PREF_MISSION_AUTH_COOKIE_HAMI_SESSIONS = "mission_auth_cookie_hami_sessions";
	/**
	 * Key with no accessor among these methods.
	 */
	private static final String PREF_EXPERENCE_SWITCH_TO_SPECIFIC_CATEGORY = "experince_switch_to_specific_category";
	// 部落格相關分類紀錄
	private static final String PREF_BLOG_CATEGORY_LAST_SELECTED = "blog_category_last_selected";
	// 記錄各個部落格分類被點擊次數
	private static final String PREF_BLOG_CATEGORY_CLICK_COUNT = "blog_category_click_count_";
	// 持續監控通知
	private static final String PREF_NOTIFICATION_MONITER_SERVICE_AUTH = "notification_moniter_service_auth";
	// 七天試用
	private static final String PREF_IS_7DAYS_EVALUATION_USER = "is_7days_evaluation_user";

	/**
	 * Show/hide default true; tone default 1, and its setter keeps it within 1–3.
	 */
	private static final String PREF_TTS_OPTION_SHOW_HIDE = "tts_option_show_hide";
	private static final String PREF_TTS_OPTION_TONE = "tts_option_tone";

	/**
	 * Coupon string per uUID, default "".
	 */
	private static final String PREF_COUPON_NEW_PACKAGE = "coupon_new_package";

	/**
	 * Long value written with apply(), default 0.
	 */
	private static final String PREF_NETWORK_OFFLINE_TIME = "network_offline_time";

	/**
	 * Stored as a string set; the getter returns null when absent.
	 */
	private static final String PREF_PERMISSION_DENY_LIST = "permission_deny_list";

	/**
	 * Flags set from server strings: "1" means true, and the two setters treat null differently.
	 */
	private static final String PREF_IS_CLEAR_BOOK = "is_clear_book";
	private static final String PREF_IS_UPDATE_BOOK40 = "is_update_book40";
	private static final String PREF_IS_423_CONTEST = "is_423_contest";
	private static final String PREF_IS_423_QUESTIONNAIRE_DONE = "is_423_questionnaire_done";

	/**
	 * Privacy confirm flag (default false) and declarant int (default 0).
	 */
	private static final String PREF_IS_PRIVACY_CONFIRM = "is_privacy_confirm";
	private static final String PREF_PRIVACY_DECLARANT = "privacy_declarant";

	/**
	 * Public prefix; the accessors append a uuid.
	 */
	public static final String PREF_SEARCH_LOCAL_ONLY = "search_local_only";

	/**
	 * Per-uuid flags; never-set defaults are false for paid, true for trial and true for default
	 * package.
	 */
	private static final String PREF_IS_PAID_USER = "is_paid_user";
	private static final String PREF_IS_TRIAL_USER = "is_trial_user";
	private static final String PREF_HAS_DEFAULTPKG = "has_default_pkg";

	/**
	 * Default 6000 when never saved.
	 */
	private static final String PREF_DL_HISTORY_SIZE = "dl_history_size";
	// 暫存專區的類別
	private static final String PREF_USER_PKG_CATEGORIES = "user_pkg_categories";
	/**
	 * The same data can be kept either as a string set or as a JSON array string under this second
	 * prefix.
	 */
	private static final String PREF_USER_PKG_CATEGORIES_JSON = "user_pkg_categories_json";

    /**
     * Per-uuid JSON array of category strings; removeHomeCustomCategories deletes the key.
     */
    private static final String PREF_HOME_CUSTOM_PKG_CATEGORIES = "home_custom_categories";

    /**
     * Default true per shellUUID.
     */
    private static final String PREF_HOME_IS_MODULE_TYPE = "home_is_module_type";

    /**
     * Key is prefix + shellUUID + a caller string, with no separator.
     */
    private static final String PREF_HOME_MODE_SELECTED = "home_mode_selected";

    /**
     * Public prefix for Gson-serialised ServerHomeModeData, keyed by shellUUID and a caller key.
     */
    public static final String PREF_HOME_MODE_DATA = "home_mode_data";

	// 操作提示是否show出的旗標
	private static final String PREF_OPERATION_TIPS_IS_SHOW = "operation_tips_is_show";

	/**
	 * Renew-contract confirmation stored as an int per uuid, default 0.
	 */
	private static final String PREF_IS_RENEW_CONTRACT_CONFIRM = "is_renew_contract_confirm";
	private static final String PREF_SETTING_COMPANY_NAME = "setting_company_name";
	private static final String PREF_CHT_ENABLE_AUTO_LOGIN = "cht_enable_auto_login";

	// Home Data 更新時間
	private static final String PREF_HOME_DATA_LAST_UPDATE_TIME = "home_data_last_update_time";

	// 閱讀器最後位置
	private static final String PREF_EPUB_REFLOWABLE_GOBACK_POSITION = "epub_reflowable_goback_position";
	/**
	 * Reading-position strings are stored per book id by appending it to the prefix.
	 */
	private static final String PREF_EPUB_FIXED_GOBACK_POSITION = "epub_fixed_goback_position";
	private static final String PREF_PDF_GOBACK_POSITION = "epub_reflowable_goback_position";

	/**
	 * Entry URLs written with apply(); each getter returns "" when unset.
	 */
	private static final String PREF_HAMIBOOK_STORE_URL = "hamibook_store_url";
	private static final String PREF_HAMIBOOK_SALE_URL = "hamibook_sale_url";
	private static final String PREF_HAMIBOOK_DEVICE_LIMIT_URL = "devicelimiturl";
	private static final String PREF_HAMIBOOK_FAQ_URL = "faqurl";
	private static final String PREF_HAMIBOOK_SEARCH_URL = "searchurl";
	private static final String PREF_HAMIBOOK_TERMS_URL = "termsurl";

	/**
	 * Prefix followed by the caller's network string.
	 */
	private static final String PREF_NOTIFY_UNDER_DATA_SAVER = "under_data_saver";

	/**
	 * Kept in its own "session_key_status" file, not in PREF_HEADER.
	 */
	private static final String PREF_SESSION_FAIL = "session_fail";

	// hamiko
	private static final String PREF_HAMIKO_ICON = "hamiko_icon";
	private static final String PREF_HAMIKO_TITLE = "hamiko_title";
	/**
	 * Promotion dialog strings, single values not keyed by user.
	 */
	private static final String PREF_PROMOTION_DIALOG_URL = "promotion_target_url";
	private static final String PREF_PROMOTION_DIALOG_TITLE = "promotion_dialog_text";

	/**
	 * Brightness switch (default false) and level (default -1, meaning none stored).
	 */
	private static final String PREF_CUSTOM_BRIGHTNESS_ONOFF = "custom_brightness_onoff";
	private static final String PREF_SCREEN_BRIGHTNESS = "screen_brightness";
	private static final String PREF_SUPPORT_VIVE_GLASSES = "support_vive_glasses";
	private static final String PREF_NIGHT_MODE_USE_BRIGHT_FONTCOLOR = "night_mode_use_bright_font_color";

	// ChatBot
	private static final String PREF_IS_CHATBOT_ACTIVATE = "is_chatbot_activate";

	// BookClub
	private static final String PREF_IS_BOOKCLUB_ACTIVATE = "is_bookclub_activate";

	/**
	 * Flags from here on are all plain-file booleans or strings with their own accessor pairs.
	 */
	private static final String PREF_IS_FIRST_TIME_SET_FOOTER_ITEM = "is_first_time_set_footer_item";
	/**
	 * Holds 0, 1 or 2; isNeedToCheckPISReadingReport compares it with the current login state.
	 */
	private static final String PREF_IS_NEED_TO_CHECK_PIS_READING_REPORT = "is_need_to_check_pis_reading_report";
	/**
	 * Prefix followed by "_" and a book id; the value is a millisecond timestamp.
	 */
	private static final String PREF_PIS_READING_REPORT_SYNCTIME = "pis_reading_report_synctime";
	/**
	 * Prefix followed by "_" and a book id.
	 */
	private static final String PREF_PIS_UPGRADE_SUCCESS = "pis_upgrade_success";
	/**
	 * Key is prefix + uUID + clientId + shelfType with no separators.
	 */
	private static final String PREF_GET_BOOKS_TIME_LIMIT = "get_books_time_limit";
	/**
	 * Module switches stored per caller id, all defaulting to false.
	 */
	private static final String PREF_IS_READ_USUAL_ON = "is_read_usual_on";
	private static final String PREF_IS_POPULAR_ON = "is_popular_on";
	private static final String PREF_IS_NEW_ARRIVAL_ON = "is_new_arrival_on";
	private static final String PREF_IS_BANNER_ON = "is_banner_on";

	// 體驗
	private static final String PREF_EXPERIENCE_DEADLINE = "experience_deadline";
	/**
	 * Suffixed with the current deadline string, so each deadline gets its own "already switched"
	 * flag.
	 */
	private static final String PREF_EXPERIENCE_SWITCHED_CATEGORY = "experience_switched_category_";
	/**
	 * Remaining experience fields are plain strings with "" defaults.
	 */
	private static final String PREF_EXPERIENCE_COUNTDOWN = "experience_countdown";
	/**
	 * Branch, company, unit, run and use-type strings for the experience, each read back with ""
	 * when unset.
	 */
	private static final String PREF_EXPERIENCE_BRANCHID = "experience_branchid";
	private static final String PREF_EXPERIENCE_COMPANYID = "experience_companyid";
	private static final String PREF_EXPERIENCE_UNITCODE = "experience_unitcode";
	private static final String PREF_EXPERIENCE_RUNID = "experience_runid";
	private static final String PREF_EXPERIENCE_USETYPE = "experience_usetype";

	// 取得推播訊息
	private static final String PREF_GCM_MESSAGE = "gcm_message";

	// 即時通知
	private static final String PREF_NOTIFICATION_VERSION = "notification_version";
	/**
	 * The version, link, word and push-word entries are kept in the encrypted file under these
	 * same names; their accessors use local copies of the strings.
	 */
	private static final String PREF_NOTIFICATION_DAY = "notification_day";
	private static final String PREF_NOTIFICATION_LINK = "notification_link";
	private static final String PREF_NOTIFICATION_WORD = "notification_word";
	private static final String PREF_NOTIFICATION_PUSHWORD = "notification_pushword";

	// 通知彈窗
	private static final String PREF_NOTIFICATION_DIA_VERSION = "notification_dia_version";
	/**
	 * Notification dialog fields, all plain-file values written with apply().
	 */
	private static final String PREF_NOTIFICATION_DIA_STARTTIME = "notification_dia_starttime";
	private static final String PREF_NOTIFICATION_DIA_ENDTIME = "notification_dia_endtime";
	private static final String PREF_NOTIFICATION_DIA_PUSHTITLE = "notification_dia_pushtitle";
	private static final String PREF_NOTIFICATION_DIA_PUSHNOTE = "notification_dia_pushnote";
	private static final String PREF_NOTIFICATION_DIA_PUSHCLICK = "notificationi_dia_pushclick";
	private static final String PREF_NOTIFICATION_DIA_DIALOG_NOTE_USER = "notification_dia_dialog_note_user";
	private static final String PREF_NOTIFICATION_DIA_DIALOG_NOTE_GUEST = "notification_dia_dialog_note_guest";
	private static final String PREF_NOTIFICATION_DIA_DIALOG_CLICK = "notification_dia_dialog_click";
	private static final String PREF_NOTIFICATION_DIA_MISSION_CLICK = "notification_dia_mission_click";
	private static final String PREF_NOTIFICATION_DIA_IS_NOTIFIED = "notification_dia_is_notified";
	private static final String PREF_NOTIFICATION_DIA_IS_SHOW_DIALOG = "notification_dia_is_show_dialog";
	private static final String PREF_NOTIFICATION_DIA_DIALOG_NOTE_LOGIN = "notification_dia_dialog_note_login";
	/**
	 * Dialog URL string; "" when unset.
	 */
	private static final String PREF_NOTIFICATION_DIA_URL = "notification_dia_dialog_url";


	// AR功能相關
	private static final String PREF_AR_BOOK_LIST = "ar_booklist";

	/**
	 * AR flag, default false.
	 */
	private static final String PREF_READ_AR_LOCAL_FILE = "read_ar_local_file";

	/**
	 * Per-oId index, default -1.
	 */
	private static final String PREF_AR_BOOKSHELF_SELECTED = "ar_bookshelf_selected";

	private static final String PREF_LAST_TIME_BOUGHT_BOOK = "last_time_bought_book";

	/**
	 * Kept in the encrypted file by setPrefLbsArBookcase.
	 */
	private static final String PREF_LBS_AR_BOOKCASE = "lbs_ar_bookcase";

	private static final String PREF_LBS_AR_BOOK_LIST = "lbs_ar_book_list";

	/**
	 * getLBSLoginTPUUsername substitutes LoginFragment.UUID when this key is empty or missing.
	 */
	private static final String PREF_LBS_LOGIN_TPU_USERNAME = "lbs_login_tpu_username";

	/**
	 * Long id, default 0.
	 */
	private static final String PREF_AR_BOOKCASE_DOWNLOAD_ID = "ar_bookcase_download_id";

	/**
	 * Boolean, default false.
	 */
	private static final String PREF_WEBVIEW_COOKIES_NOTIFIED = "webview_cookies_notified";

	//AR 導覽功能
	private static final String PREF_AR_GUIDED_TOUR_BN_LOGO = "ar_guided_tour_bn_logo";
	/**
	 * Written together with the logo key in a single commit by saveDataArGuidedTour.
	 */
	private static final String PREF_AR_GUIDED_TOUR_SERVICE_CHECK = "ar_guided_tour_service_check";
	/**
	 * Guided-tour service URL; "" when unset.
	 */
	private static final String PREF_AR_GUIDED_TOUR_SERVICE_URL = "ar_guided_tour_service_url";

	/**
	 * Last opened book id string; "" when unset.
	 */
	private static final String PREF_AR_3DBOOK_OPENED_BOOKID = "ar_3dbook_opened_bookid";

	//螢幕截圖功能
	private static final String PREF_SCREEN_CAPTURE_FUN_ONOFF = "last_time_mkg_fun";

	// 說書人 播放上下文
	private static final String PREF_AUDIO_BOOK_LAST_PLAY_PARAM = "audio_book_last_play_param";
	/**
	 * Play index (default -1) and play time (default 0) per audioLinkId.
	 */
	private static final String PREF_AUDIO_BOOK_LAST_PLAY_INDEX = "audio_book_last_play_index";
	private static final String PREF_AUDIO_BOOK_LAST_PLAY_TIME = "audio_book_last_play_time";

	/**
	 * Key is prefix + account + shelfType + srchConfig, with no separators.
	 */
	private static final String PREF_AUDIO_BOOKLIST_BY_CATEGORY_LASTUPDATE = "audio_booklist_by_category_lastupdate";
	// 說書人 上次選擇的類別
	private static final String PREF_AUDIO_BOOK_CAGEGORY_LAST_SELECTED = "audio_book_category_last_selected_";

	// 通知設定
	private static final String PREF_IS_NOTIFY_UNREAD = "is_notify_unread";
	/**
	 * Notification switches default to true.
	 */
	private static final String PREF_IS_NOTIFY_DISCOUNT = "is_notify_discount";
	private static final String PREF_IS_NOTIFY_AUDIO_STSTUSBAR = "is_notify_audio_ststusbar";

	// 書單更新時間
	private static final String PREF_BOOK_LIST_LAST_UPDATE = "book_list_last_update_";

	// 輔助選項
	private static final String PREF_PAGE_TURNING_ANIMATION = "page_turning_animation";
	/**
	 * Reader paging options; only the page-turning animation defaults to true.
	 */
	private static final String PREF_PAGE_MODE_BY_SCROLL = "page_mode_by_scroll";
	private static final String PREF_PAGE_METHOD_BY_CLICK = "page_method_by_click";
	private static final String PREF_PAGE_METHOD_BY_VOLUME = "page_method_by_volume";
	/**
	 * Alignment int, default 0.
	 */
	private static final String PREF_EPUB_CSS_ALIGN_OPTIONS = "epub_css_align_options";
	/**
	 * Custom line-height flag, default false.
	 */
	private static final String PREF_EPUB_CSS_CUSTOM_LINE_HEIGHT = "epub_css_custom_line_height";
	/**
	 * Black-and-white flag, default false.
	 */
	private static final String PREF_SWITCH_EPAPER_MODE = "switch_epaper_mode";

	//家庭共享
	private static final String PREF_IS_FAMILY = "is_family";
	/**
	 * Family id string per uuid, "" when unset.
	 */
	private static final String PREF_FAMILY_ID = "family_id";
	private static final String PREF_IS_FAMILY_MEMBER_AVAILABLE = "is_family_member_available";
	/**
	 * Per-uuid availability flag, default false.
	 */
	private static final String PREF_IS_CATEGORY_RECENT_BUY_AVAILABLE = "is_category_recent_buy_available";

	// 是否有虛擬專區
	private static final String PREF_USER_HAS_VIRTUAL_PKG = "user_has_virtual_pkg";

	/**
	 * Prefix followed by the account string passed to the accessor.
	 */
	private static final String PREF_PUSH_SYNC_TIME = "push_sync_time";

	/**
	 * Stored in the encrypted file rather than the plain one.
	 */
	private static final String PREF_IS_ENCRYPTED = "is_encryped";

	/**
	 * Name of the plain preferences file; the encrypted file name is this name with ".encrypted"
	 * appended.
	 */
	public final static String PREF_HEADER = "com.weldevan.hami.reader";
	/**
	 * Same value as ENCRYPTED_PREF_FILENAME.
	 */
	public final static String PREF_HEADER_ENCRYPTED = PREF_HEADER + ".encrypted";

	/**
	 * -1 means unknown. fetchData loads it, clearData resets it from the installed package, and
	 * saveData() writes it.
	 */
	public int mAppVersionCode = -1;                                // app version
	/**
	 * Plain preferences file opened in the constructor; most accessors go through this handle.
	 */
	SharedPreferences mSP;                                            // preference storage
	/**
	 * Current account. Many keys append it, so once saveData or clearData changes it, those
	 * accessors address another account's values.
	 */
	private String mAccount = SESSION_GUEST;
	/**
	 * Loaded by _getEmail; getEmail reloads it when empty.
	 */
	public String mEmail = "";
	/**
	 * fetchData loads it with default -1, while getTPAId defaults to 0.
	 */
	public int mTPAID = 0;
	/**
	 * Loaded by _getSessionId; setSessionID persists it with the "####" marker.
	 */
	private String mSessionId = SESSION_GUEST;
	/**
	 * Relogin URL and login info are plain-file strings persisted by saveData().
	 */
	private String mReloginUrl = "";
	private String mLoginInfo = "";
	Context mContext;

	/**
	 * Open count kept as a string; saveAPPTimes persists it through saveData().
	 */
	public String mAPPTimes = "0";    //開啟APP次數
	/**
	 * Field defaults only hold until fetchData overwrites them from the file.
	 */
	public boolean mIsPushServer = true;
	public boolean mIsAuto3GLogin = true;
	public boolean mIsAutoSync = true;
	public long mFirstStartAppTime = 0;
	/**
	 * Last highlight colour; saveHighLightLastColor ignores an empty string.
	 */
	public String mLastEpubHighLightColor = ""; //上次highlight的顏色

	/**
	 * Single shared instance created by getInstance.
	 */
	private static UserPreferencesManager prefMgr;

	/**
	 * The steps must run in this order: initEncryptedSharedPreferences writes its warning flag
	 * through mSP, and fetchData reads both files.
	 */
	private UserPreferencesManager(){
		mContext = HBApplication.getAppContext();
		mSP = mContext.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE);
		// Field initialisers run before the constructor body, so the "= null" on the declaration
		// of mEncryptedSp does not undo this assignment.
		mEncryptedSp = initEncryptedSharedPreferences();
		// Last step, because _getSessionId, _getEmail and _getMsisdn all read the encrypted file.
		fetchData();
	}

	/**
	 * synchronized so two threads racing on first use cannot build two instances, each reading the
	 * files separately.
	 */
	public static synchronized UserPreferencesManager getInstance(){
		if(prefMgr==null){
			prefMgr = new UserPreferencesManager();
		}
		return prefMgr;
	}

	/**
	 * Loaded by _getMsisdn, reset by clearData, and persisted by setMsisdn inside saveData().
	 */
	private String mMsisdn = "";
	/** Offer-wall ad ids; their values are not in the source, so they stay unset. */
	public int mSiteId;
	public String mSiteKey = "";
	public int mMediaID;
	/**
	 * True only when the login response string was exactly "Y".
	 */
	private boolean mSubNoOther = false;
	/**
	 * Fallback returned by getDownloadFormat when nothing valid is stored;
	 * setDownloadDefaultFormat replaces it.
	 */
	public DownloadFormat mDefaultDownloadFormat = DownloadFormat.Runtime_ask;

	// 未送出的IAP Token
	public static final String UN_SEND_IAP_TOKEN = "un_send_iap_token_";
	/**
	 * Prefix followed by mAccount; the value is a comma-joined list of item ids.
	 */
	public static final String IAP_LOCKED_PKG = "iap_locked_pkg_";

	/**
	 * Resolves mMsisdn from the encrypted file, or moves a value still held in the plain file
	 * across: a plain "@@@@" value is AESCrypt ciphertext, and any other non-empty plain value is
	 * taken as clear text.
	 */
	public void _getMsisdn(){
		// The encrypted side is checked first; its values carry the "####" marker added by
		// setMsisdn.
		String encryptMsisdn = mEncryptedSp.getString(PREF_LASTLOGIN_MSISDN, "");
		if (encryptMsisdn.length() == 0) {//Encrypted SP沒有資料
			// 檢查SP是否有資料
			encryptMsisdn = mSP.getString(PREF_LASTLOGIN_MSISDN, "");
			// SP也沒資料
			if (encryptMsisdn.length() == 0) {
				// encryptMsisdn is "" here, so both files are empty and mMsisdn becomes "".
				mMsisdn = encryptMsisdn;
				return;
			}
			//SP有加密資料
			if (encryptMsisdn.startsWith("@@@@")) {
				try {
					// substring(4) drops the four-character marker before decrypting.
					String cipherText = encryptMsisdn.substring(4);
					mMsisdn = AESCrypt.decrypt(DES_KEY, cipherText);
					// The encrypted copy is committed before the plain copy is blanked, so the
					// value is present in at least one file at every step.
					mEncryptedSp.edit().putString(PREF_LASTLOGIN_MSISDN, "####" + mMsisdn).commit();
					// 清空SP原本資料
					mSP.edit().putString(PREF_LASTLOGIN_MSISDN, "").commit();
				} catch (GeneralSecurityException e) {
					// On a decryption failure mMsisdn keeps its previous value and the plain
					// ciphertext stays put, so the next call tries again.
					e.printStackTrace();
				}
			} else {// SP有非加密資料
				// An unmarked plain value is trusted as clear text and moved across the same way.
				mMsisdn = encryptMsisdn;
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_MSISDN, "####" + mMsisdn).commit();
				// 清空SP原本資料
				mSP.edit().putString(PREF_LASTLOGIN_MSISDN, "").commit();
			}
		} else if (encryptMsisdn.startsWith("####")) {
			// "####abc" yields "abc".
			mMsisdn = encryptMsisdn.substring(4);
		} else {
			// A non-empty encrypted value without the marker is ignored in memory, and the stored
			// entry is left as it is.
			mMsisdn = "";
		}
	}

	/**
	 * Null until the constructor assigns it; stays null if both creation attempts in
	 * initEncryptedSharedPreferences fail.
	 */
	SharedPreferences mEncryptedSp = null;
	private static final String ENCRYPTED_PREF_FILENAME = PREF_HEADER + ".encrypted";
	/**
	 * Plain-file flag that limits the no-screen-lock toast to one showing.
	 */
	private static final String DISABLE_ENCRYPT_WARNING = "disable_encrypt_warning";
	// 舊版資料的解密密碼
	private static final String DES_KEY = "YOUR_LEGACY_AES_PASSWORD";

	/**
	 * Builds the encrypted file, retrying once after wiping the key and file if the first attempt
	 * fails.
	 */
	private SharedPreferences initEncryptedSharedPreferences() {
		SharedPreferences sharedPreferences;

		// A missing screen lock only triggers a warning; creation is still attempted.
		if (!isDeviceSecure()) {
			Log.e("UserPreferences", "Device has no screen lock set, encrypted storage may fail.");
			// The flag is written right after the toast, so the toast appears at most once across
			// launches.
			if (!mSP.getBoolean(DISABLE_ENCRYPT_WARNING, false)) {
				Toast.makeText(mContext, "舊裝置請開啟螢幕鎖，才能正常存取受保護資料，否則無法正常運作。", Toast.LENGTH_LONG).show();
				// 設定提示後不再顯示
				mSP.edit().putBoolean(DISABLE_ENCRYPT_WARNING, true).apply();
			}
		}

		// Any exception from key or file creation falls through to the recovery path below.
		try {
			MasterKey masterKey = getMasterKey();
			sharedPreferences = getEncryptedSharedPreferences(masterKey);
		} catch (Exception e) {
			e.printStackTrace();
			sharedPreferences = null;
		}

		// Recovery deletes the MasterKey entry under the androidx default alias and the encrypted
		// file, then retries once. Every value kept there, including session id, email, MSISDN and
		// the protection passwords, is lost.
		if (sharedPreferences == null) {
			// 建立失敗時刪除舊金鑰與檔案後重建
			String OLD_DES_KEYSTORE_ALIAS = "_androidx_security_master_key_";
			// deleteMasterKey does nothing if the alias is absent.
			deleteMasterKey(OLD_DES_KEYSTORE_ALIAS);
			// Only the encrypted file is removed; the plain file is untouched.
			deleteSharedPreferences();
			try {
				sharedPreferences = getEncryptedSharedPreferences(getMasterKey());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// May be null when the retry also fails.
		return sharedPreferences;
	}

	/**
	 * True only when a KeyguardManager exists and reports a secure lock.
	 */
	private boolean isDeviceSecure() {
		KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		return km != null && km.isDeviceSecure();
	}

	/**
	 * Builds an AES256_GCM MasterKey under the builder's default alias and returns null instead of
	 * throwing on any failure.
	 */
	private MasterKey getMasterKey() {
		MasterKey masterKey = null;
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			MasterKey.Builder keyGenParameterSpecBuilder = new MasterKey.Builder(mContext)
				.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);

			// build() reuses the existing keystore entry when there is one, so repeated calls
			// address the same key.
			masterKey = keyGenParameterSpecBuilder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return masterKey;
	}

	/**
	 * Opens or creates the encrypted file. Key names use AES256_SIV, which is deterministic, so
	 * the same name always maps to the same entry; values use AES256_GCM.
	 */
	private SharedPreferences getEncryptedSharedPreferences(MasterKey masterKey) {
		SharedPreferences encryptedSharedPreferences;
		try {
			encryptedSharedPreferences = EncryptedSharedPreferences.create(
				mContext,
				ENCRYPTED_PREF_FILENAME,
				masterKey,
				EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
				EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);
		} catch (GeneralSecurityException | IOException e) {
			// Only GeneralSecurityException and IOException are mapped to null here; other
			// exceptions reach the caller's catch.
			e.printStackTrace();
			encryptedSharedPreferences = null;
		}
		return encryptedSharedPreferences;
	}

	/**
	 * Removes the encrypted file by name, discarding all of its entries.
	 */
	private void deleteSharedPreferences() {
		mContext.deleteSharedPreferences(ENCRYPTED_PREF_FILENAME);
	}

	/**
	 * Removes a keystore entry if present; errors are only printed.
	 */
	private void deleteMasterKey(String keyAlias) {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			if (keyStore.containsAlias(keyAlias)) {
				keyStore.deleteEntry(keyAlias);
				Log.i("UserPreferences", "Deleted old keystore entry: " + keyAlias);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Memory only; the value reaches the file at the next saveData().
	 */
	public void setAppVersionCode(int version) {
		mAppVersionCode = version;
	}

	/**
	 * Must run after _getSessionId, because an empty email is resolved to "guest" only when
	 * mSessionId is the guest session.
	 */
	private void _getEmail() {
		String encryptEmail = mEncryptedSp.getString(PREF_LASTLOGIN_EMAIL, "");
		if (encryptEmail.length() == 0) {
			encryptEmail = mSP.getString(PREF_LASTLOGIN_EMAIL, "");
			if (encryptEmail == null || encryptEmail.length() == 0) {
				// With both files empty, a guest session gets "guest" written to the encrypted
				// file; a signed-in session gets "" and nothing is written.
				if(mSessionId.equalsIgnoreCase(SESSION_GUEST)){
					mEmail = SESSION_GUEST;
					mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + mEmail).commit();
					mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
				} else {
					mEmail = "";
				}
				return;
			}
			// A plain "guest" is moved across unchanged.
			if(encryptEmail.equalsIgnoreCase(SESSION_GUEST)){
				mEmail = SESSION_GUEST;
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + mEmail).commit();
				mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
				return;
			}
			// "%%%%" marks AESCrypt ciphertext in the plain file; the four marker characters are
			// stripped before decrypting.
			if (encryptEmail.startsWith("%%%%")) {
				try {
					String cipherText = encryptEmail.substring(4);
					mEmail = AESCrypt.decrypt(DES_KEY, cipherText);
					mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + mEmail).commit();
					mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
				} catch (GeneralSecurityException e) {
					// A failed decryption leaves mEmail and both files unchanged.
					e.printStackTrace();
				}
			} else {
				// SP有非加密資料
				mEmail = encryptEmail;
				// An unmarked plain value is treated as clear text.
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + mEmail).commit();
				mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
			}
		} else {
			if (encryptEmail.startsWith("####")) {
				mEmail = encryptEmail.substring(4);
			} else {
				// An encrypted value without the marker is read as "".
				mEmail = "";
			}
		}
	}

	/**
	 * Resolves mSessionId; the plain-file default is SESSION_GUEST, so a missing key is handled
	 * like an explicit guest session.
	 */
	private void _getSessionId() {
		String encryptSessionId = mEncryptedSp.getString(PREF_LASTLOGIN_SESSIONID, "");
		if (encryptSessionId.length() == 0) {
			encryptSessionId = mSP.getString(PREF_LASTLOGIN_SESSIONID, SESSION_GUEST);
			// Empty or guest (in any case) becomes "guest", stored as "####guest" with the plain
			// copy blanked.
			if (encryptSessionId == null || encryptSessionId.length() == 0 || encryptSessionId.equalsIgnoreCase(SESSION_GUEST)) {
				mSessionId = SESSION_GUEST;
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, "####" + mSessionId).commit();
				mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
				return;
			}
			// "@@@@" in the plain file means Base64 (NO_WRAP), decoded with the platform default
			// charset; for the MSISDN the same marker means ciphertext instead.
			if (encryptSessionId.startsWith("@@@@")) {
				String encoded = encryptSessionId.substring(4);
				mSessionId = new String(Base64.decode(encoded, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, "####" + mSessionId).commit();
				mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
			} else if (encryptSessionId.startsWith("%%%%")) {
				try {
					String cipherText = encryptSessionId.substring(4);
					mSessionId = AESCrypt.decrypt(DES_KEY, cipherText);
					mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, "####" + mSessionId).commit();
					mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			} else {
				// Any other plain value is taken as the clear session id.
				mSessionId = encryptSessionId;
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, "####" + mSessionId).commit();
				mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
			}
		} else {
			// Only "####"-marked encrypted values are accepted; anything else becomes "".
			if (encryptSessionId.startsWith("####")) {
				// 去掉存入用的開頭字串後返回
				mSessionId = encryptSessionId.substring(4);
			} else {
				mSessionId = "";
			}
		}
	}

	/**
	 * The order of reads matters: mAccount comes first because the push flag and the article-type
	 * keys append it, and _getSessionId must precede _getEmail because the guest session decides
	 * the email default.
	 */
	void fetchData() {
		// get account
		mAccount = mSP.getString(PREF_LASTLOGIN_ACC, SESSION_GUEST);

		// get account plateform id
		mTPAID = mSP.getInt(PREF_LASTLOGIN_TPAID, -1);

		// get shelf subscribe
		mShelfSub = mSP.getString(PREF_LASTLOGIN_SHELFSUB, "");

		// get last version
		mVersion = mSP.getString(PREF_LASTLOGIN_VERSION, "");

		// get session id
		_getSessionId();

		// get email
		_getEmail();

		// get msisdn
		_getMsisdn();

		// get relogin url
		mReloginUrl = mSP.getString(PREF_LASTLOGIN_RELOGINURL, "");

		// get login info
		mLoginInfo = mSP.getString(PREF_LASTLOGIN_INFO, "");

		// get open app times
		mAPPTimes = mSP.getString(PREF_OPEN_APP_TIMES, "");

		// Flags from here on are plain-file values copied into fields; fields loaded here are not
		// refreshed unless a setter or getter rereads them.
		mIsAlertEmail = mSP.getBoolean(PREF_IS_ALERT_EMAIL, true);

		mAppVersionCode = mSP.getInt(PREF_APP_VERSION_CODE, -1);

		// Push flag per account, e.g. "last_login_is_push_guest" before anyone signs in.
		mIsPushServer = mSP.getBoolean(PREF_LASTLOGIN_ISPUSHSERVER + mAccount, true);

		// Default true here, although getAuto3GLogin defaults to false for the same missing key.
		mIsAuto3GLogin = mSP.getBoolean(PREF_AUTO_3GLOGIN, true);

		mReaderAlert = mSP.getInt(PREF_READER_ALERT, 0);

		mShelfEditAlert = mSP.getInt(PREF_SHELF_EDIT_ALERT, 0);

		mIsAutoSync = mSP.getBoolean(PREF_AUTO_SYNC, true);

		mFirstStartAppTime = mSP.getLong(PREF_FIRST_START_APP_TIME, 0);

		// Same fallback colour as getHighLightLastColor.
		mLastEpubHighLightColor = mSP.getString(PREF_LAST_EPUB_HIGHLIGHT_COLOR, "rgba(82,209,246,0.3)");

		// VIP閱讀器提示
		mReaderVipAlert = mSP.getInt(PREF_READER_VIP_ALERT, 0);
		// VIP文章Alert
		mArticleReaderAlert = mSP.getInt(PREF_ARTICLE_READER_ALERT, 0);

		mAppStoreScoreSaveTime = mSP.getLong(PREF_APP_STORE_SCORE_SAVE_TIME, 0);

		mAppStoreScoreFirstIsScored = mSP.getBoolean(PREF_APP_STORE_SCORE_FIRST_SCORED, false);

		mAppStoreScoreLastIsScored = mSP.getBoolean(PREF_APP_STORE_SCORE_LAST_SCORED, false);

		mIsShowImportBookComment = mSP.getBoolean(PREF_IMPORT_BOOK_COMMENT, true);

		// 取得使用者上次部落格留言版點選之分類
		mWebArticleLastSelectedTypeId = mSP.getString(PREF_WEB_ARTICLE_LAST_SELECTED_TYPE + mAccount, "-1");

		// Per-account VIP type, "-1" when unset.
		mVipArticleLastSelectedTypeId = mSP.getString(PREF_VIP_ARTICLE_LAST_SELECTED_TYPE + mAccount, "-1");

		// Filter and sort positions are only read here; their getters return the fields.
		mMyDocumentLastSelectedFilter = mSP.getInt(PREF_MY_DOCUMENT_LAST_SELECTED_FILTER, 0);

		mMyDocumentLastSelectedSort = mSP.getInt(PREF_MY_DOCUMENT_LAST_SELECTED_SORT, 0);

		// 部落格上次updateTime
		mWebArticleTypeLastUpdateTime = mSP.getLong(PREF_WEB_ARTICLE_TYPE_LAST_UPDATE_TIME, 0L);

		// Timestamps default to 0, meaning never updated.
		mVipArticleTypeLastUpdateTime = mSP.getLong(PREF_VIP_ARTICLE_TYPE_LAST_UPDATE_TIME, 0L);

		// Member serial number; "" when not stored.
		mSN = mSP.getString(PREF_LASTLOGIN_MEMBERSN, "");
		// Defaults to false when never saved.
		mSubNoOther = mSP.getBoolean(PREF_LASTLOGIN_SUBNOOTHER, false);

	}

	// Reader preference

	/**
	 * 是否自動進入VIP Reader提示
	 */
	public int mReaderVipAlert = 0;
	/**
	 * 是否自動進入Reader提示
	 */
	public int mReaderAlert = 0;
	/**
	 * Loaded by fetchData; saveArticleReaderAlert updates field and file together.
	 */
	public int mArticleReaderAlert = 0;
	/**
	 * Loaded by fetchData with default 0.
	 */
	public int mShelfEditAlert = 0;

	/**
	 * 清除已儲存之SettingPreferences資料 <br>
	 * 在使用者已登出之後, 將Preference資料清除 <br>
	 */

	public void clearData(){
		// clear email
		mEmail = "";
		// clear account
		mAccount = SESSION_GUEST;
		// clear shelf sub
		mShelfSub = "";
		// clear last version
		mVersion = "";
		// Log-out reset: the fields below go back to guest values, and the closing saveData()
		// writes them out. mTPAID and the per-account keys are left as they are.
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			// The version code is reset from the installed package rather than left at its old
			// value.
			mAppVersionCode = packageInfo == null ? -1 : packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Package lookup failure leaves the version as unknown.
			mAppVersionCode = -1;
		}
		// clear session id
		mSessionId = SESSION_GUEST;
		// clear relogin url
		mReloginUrl = "";
		// clear login info
		mLoginInfo = "";
		// crear msisdn
		mMsisdn = "";
		// clear SN
		mSN = "";
		// After this, saveData() writes session "####guest", email "" and MSISDN "". The next
		// _getEmail then finds both email entries empty with a guest session and yields "guest".
		mSubNoOther = false;
		// save data
		saveData();
	}

	/**
	 * 進行登入後資料暫存至Preference <br>
	 * 在使用者登入後進行Preference的儲存資料 <br>
	 * 
	 * @param account
	 * @param sessionId
	 * @param reloginUrl
	 * @param loginInfo
	 * @param email
	 * @param tpaid
	 * @param msisdn
	 * @param memberSN
	 * @param subNoOther
	 */
	public void saveData(String account, String sessionId, String reloginUrl,
				 String loginInfo, String email, int tpaid, String msisdn, String memberSN, String subNoOther){
		// A null member serial is stored as "".
		if (memberSN == null) {
			memberSN = "";
		}
		// Null or empty maps to "N", so mSubNoOther becomes false; only exact "Y" gives true, not
		// "y".
		if (subNoOther == null || subNoOther.length() == 0) {
			subNoOther = "N";
		}
		// save account
		try {
			mAccount = URLDecoder.decode(account, "utf-8");
			mEmail = URLDecoder.decode(email, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// If decoding throws, mAccount and mEmail keep their previous values while the
			// remaining fields are still replaced.
			e.printStackTrace();
		}
		// save session id
		mSessionId = sessionId;
		// save relogin url
		mReloginUrl = reloginUrl;
		// save login info
		mLoginInfo = loginInfo;
		// save tpaid
		mTPAID = tpaid;
		// Stored as given; setMsisdn writes "" for null or empty.
		mMsisdn = msisdn;
		mSN = memberSN;
		// Exact "Y" → true; the normalisation above guarantees a non-null string here.
		mSubNoOther = "Y".equals(subNoOther);
		// save data
		saveData();
	}
	
	/**
	 * All three guided-tour values are written in one commit.
	 */
	public void saveDataArGuidedTour(String mBnLogo, String mServiceCheck, String mServiceUrl) {
		mSP.edit().putString(PREF_AR_GUIDED_TOUR_BN_LOGO, mBnLogo).putString(PREF_AR_GUIDED_TOUR_SERVICE_CHECK, mServiceCheck).putString(PREF_AR_GUIDED_TOUR_SERVICE_URL, mServiceUrl).commit();  
	}
	
	public String getDataArGuidedTourBnLogo() {
		return mSP.getString(PREF_AR_GUIDED_TOUR_BN_LOGO, "");
	}
	
	public String getDataArGuidedTourServiceCheck() {
		// Service check defaults to "0" when never saved.
		return mSP.getString(PREF_AR_GUIDED_TOUR_SERVICE_CHECK, "0");
	}
	
	public String getDataArGuidedTourServiceUrl() {
		return mSP.getString(PREF_AR_GUIDED_TOUR_SERVICE_URL, "");
	}

	/**
	 * In-memory cache of book list versions keyed by type; both methods below keep it in step with
	 * the file.
	 */
	public Map<String, String> mBookListVersion = new HashMap<String, String>();

	/**
	 * The type string is used as the raw key in the plain file, so it shares that namespace with
	 * every PREF_ key.
	 */
	public void saveBookListVersion(String type, String version) {
		mBookListVersion.put(type, version);
		mSP.edit().putString(type, version).commit();
		Log.d("UserPreferencesManager", "syncBookList saveVersion value=" + version);
	}

	public String getLastBookListVersion(String type) {
		// Always rereads the file, so the cache never serves a stale value; "" when unset.
		mBookListVersion.put(type, mSP.getString(type, ""));
		return mBookListVersion.get(type);
	}

	/**
	 * 儲存開啟APP次數 <br>
	 * 
	 * @param times
	 */
	public void saveAPPTimes(String times){

		// Persisted through the full saveData(), which also rewrites account, session and email.
		mAPPTimes = times;
		saveData();
	}

	/**
	 * Same as the nine-argument form, except that mMsisdn, mSN and mSubNoOther keep their current
	 * values, which saveData() then writes back unchanged.
	 */
	public void saveData(String account, String sessionId, String reloginUrl,
				 String loginInfo, String email, int tpaid){

		// save account
		try {
			mAccount = URLDecoder.decode(account, "utf-8");
			mEmail = URLDecoder.decode(email, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// save session id
		mSessionId = sessionId;
		// save relogin url
		mReloginUrl = reloginUrl;
		// save login info
		mLoginInfo = loginInfo;
		// save tpaid
		mTPAID = tpaid;
		// save data
		saveData();
	}

	/**
	 * Member serial number held in memory for saveData(); getSN reads the file instead.
	 */
	private String mSN = "";
	/**
	 * Loaded by fetchData; cleared by clearData.
	 */
	public String mShelfSub = "";
	/**
	 * fetchData defaults to "", getLastVersion to "0".
	 */
	public String mVersion = "";                                // ver
	/**
	 * Persisted only through saveData().
	 */
	public boolean mIsAlertEmail = true;

	public void saveHighLightLastColor(String color) {
		// Only the empty string is rejected; any other value, including null, is written.
		if (!"".equals(color)) {
			mLastEpubHighLightColor = color;
			mSP.edit().putString(PREF_LAST_EPUB_HIGHLIGHT_COLOR, mLastEpubHighLightColor).commit();
		}
	}

	public String getHighLightLastColor() {
		// Rereads the file and refreshes the field in one expression.
		return mLastEpubHighLightColor = mSP.getString(PREF_LAST_EPUB_HIGHLIGHT_COLOR, "rgba(82,209,246,0.3)");
	}

	public void setFirstStartAppTime(long time) {
		mFirstStartAppTime = time;
		// Memory and file are updated together.
		mSP.edit().putLong(PREF_FIRST_START_APP_TIME, mFirstStartAppTime).commit();
	}

	public long getFirstStartAppTime() {
		// 0 when the start time was never recorded.
		return mFirstStartAppTime = mSP.getLong(PREF_FIRST_START_APP_TIME, 0);
	}

	/**
	 * 儲存使用Push訊息.
	 * 
	 * @param isServer
	 */
	public void savePushServer(boolean isServer) {
		mIsPushServer = isServer;

		// Stored under the current account; after a login, a different key is used.
		mSP.edit().putBoolean(PREF_LASTLOGIN_ISPUSHSERVER + mAccount, mIsPushServer).commit();
	}

	/**
	 * 讀取推播設定, 回傳值固定為true.
	 */
	public boolean getPushServer() {
		mIsPushServer = mSP.getBoolean(PREF_LASTLOGIN_ISPUSHSERVER + mAccount, true);
		return true;
	}

	/**
	 * 儲存3G自動登入.
	 * 
	 * @param is3GAuto
	 */
	public void saveAuto3GLogin(boolean is3GAuto) {
		mIsAuto3GLogin = is3GAuto;

		// Memory and file are updated together.
		mSP.edit().putBoolean(PREF_AUTO_3GLOGIN, mIsAuto3GLogin).commit();
	}

	/**
	 * 取得是否使用3G自動登入.
	 */
	public boolean getAuto3GLogin() {
		// A missing key gives false here and also overwrites the field that fetchData had set to
		// true.
		return mIsAuto3GLogin = mSP.getBoolean(PREF_AUTO_3GLOGIN, false);
	}

	public void saveAutoSync(boolean isAutoSync) {
		mIsAutoSync = isAutoSync;
		// Memory and file are updated together.
		mSP.edit().putBoolean(PREF_AUTO_SYNC, mIsAutoSync).commit();
	}

	public boolean getAutoSync() {
		// A missing key counts as true.
		return mIsAutoSync = mSP.getBoolean(PREF_AUTO_SYNC, true);
	}

	/**
	 * 取得上次登入的版本 <br>
	 */
	public String getLastVersion() {
		// "0" when no version was ever stored.
		return mVersion = mSP.getString(PREF_LASTLOGIN_VERSION, "0");
	}

	/**
	 * 儲存是否使用MyDocSync伺服器.
	 * 
	 * @param isServer
	 */
	public void saveMyDocSyncServer(boolean isServer) {
		mIsMyDocSyncServer = isServer;

		// Per-account key, default false.
		mSP.edit().putBoolean(PREF_LASTLOGIN_ISMYDOCSYNCSERVER + mAccount, mIsMyDocSyncServer).commit();
	}

	/**
	 * 回傳是否使用MyDocSync伺服器.
	 */
	public boolean getMyDocSyncServer() {
		// Rereads the file and refreshes the field.
		return mIsMyDocSyncServer = mSP.getBoolean(PREF_LASTLOGIN_ISMYDOCSYNCSERVER + mAccount, false);
	}

	/**
	 * Mirror of the per-account MyDocSync flag.
	 */
	public boolean mIsMyDocSyncServer = false;

	/**
	 * 儲存是否使用LastRead伺服器.
	 * 
	 * @param isServer
	 */
	public void saveLastReadSyncServer(boolean isServer) {
		mIsLastReadSyncServer = isServer;

		// Per-account key.
		mSP.edit().putBoolean(PREF_LASTLOGIN_LASTREADSYNCSERVER + mAccount, mIsLastReadSyncServer).commit();
	}

	/**
	 * 回傳是否使用LastRead伺服器. LBS帳號為空時預設為true
	 */
	public boolean getLastReadSyncServer() {
		// The default for a missing key is true only when getLBSLoginTPUUsername returns null or
		// empty. That method substitutes LoginFragment.UUID for an empty stored name, so the
		// outcome depends on that value.
		String gotPassword = UserPreferencesManager.getInstance().getLBSLoginTPUUsername();
		boolean init = gotPassword == null || gotPassword.isEmpty();
		return mIsLastReadSyncServer = mSP.getBoolean(PREF_LASTLOGIN_LASTREADSYNCSERVER + mAccount, init);
	}

	/**
	 * Mirror of the per-account LastRead sync flag.
	 */
	public boolean mIsLastReadSyncServer = false;

	/**
	 * 儲存是否開啟LastRead伺服器提示.
	 * 
	 */
	public void saveLastReadSyncAlert(boolean isShow) {
		mIsLastReadSyncAlert = isShow;

		// Per-account key, default false.
		mSP.edit().putBoolean(PREF_LASTLOGIN_LASTREADSYNCALERT + mAccount, mIsLastReadSyncAlert).commit();
	}

	/**
	 * 回傳是否開啟LastRead伺服器提示.
	 */
	public boolean getLastReadSyncAlert() {
		// Rereads the file and refreshes the field.
		return mIsLastReadSyncAlert = mSP.getBoolean(PREF_LASTLOGIN_LASTREADSYNCALERT + mAccount, false);
	}

	/**
	 * Mirror of the per-account alert flag.
	 */
	public boolean mIsLastReadSyncAlert = false;

	/** get session id */
	public String getSessionId(){

		// Reloads only when the field is null, empty or the literal "無"; otherwise the cached id
		// is returned without touching the files.
		if (mSessionId == null || mSessionId.equals("") || mSessionId.equals("無")) {
			_getSessionId();
			// After the reload, any empty, "無" or guest value is normalised to "guest" and
			// persisted as "####guest".
			if (mSessionId == null || mSessionId.equals("") || mSessionId.equals("無") || mSessionId.equalsIgnoreCase(SESSION_GUEST)) {
				// 若取得出來的sesssionId不存在, 建立Guest的SessionId
				mSessionId = SESSION_GUEST;
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, "####" + mSessionId).commit();
				mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
			}
		}
		return mSessionId;
	}

	/** get account */
	public String getAccount(){
		// Reloads only when the field is null or empty; a missing key then becomes "guest", which
		// is written back.
		if ((mAccount == null || "".equals(mAccount))) {
			mAccount = mSP.getString(PREF_LASTLOGIN_ACC, "");
			if ("".equals(mAccount)) {
				mAccount = SESSION_GUEST;
				mSP.edit().putString(PREF_LASTLOGIN_ACC, mAccount).commit();
			}
		}
		return mAccount;
	}

	/** get email account */
	public String getEmail(){

		// Reloads when empty; _getEmail may already resolve a guest session to "guest".
		if (mEmail == null || "".equals(mEmail)) {
			_getEmail();

			// 若Email仍不存在, guest帳號則設為guest
			if (mEmail == null || "".equals(mEmail)) {

				// Only a guest account gets "guest"; a signed-in account with no email stays "".
				if (SESSION_GUEST.equals(mAccount)) {
					mEmail = SESSION_GUEST;
				}
				// 儲存Email
				mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + mEmail).commit();
				// For a signed-in account with no email this stores "####", which reads back as
				// "".
				mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
			}
		}
		return mEmail;
	}

	/**
	 * 取得第三方帳號平台
	 * 
	 * @return
	 */
	public int getTPAId(){
		// For a guest or empty account the stored platform id is reset to 0 first; the field is
		// then always reread from the file, with 0 as default.
		if ("".equals(mAccount) || SESSION_GUEST.equals(mAccount)) {
			mTPAID = 0;
			mSP.edit().putInt(PREF_LASTLOGIN_TPAID, mTPAID).commit();
		}
		return mTPAID = mSP.getInt(PREF_LASTLOGIN_TPAID, 0);
	}

	/**
	 * 取得登入資訊 <br>
	 */
	public String getLoginInfo(){
		// Lazily loaded; an empty result is retried on every call.
		if (mLoginInfo == null || "".equals(mLoginInfo)) {
			mLoginInfo = mSP.getString(PREF_LASTLOGIN_INFO, "");
		}
		return mLoginInfo;
	}

	/**
	 * 取得開啟APP次數 <br>
	 */

	public int getAPPTimes(){
		// The string comes back from the file: "" yields 0 and "12" yields 12, while non-numeric
		// text makes Integer.parseInt throw NumberFormatException.
		mAPPTimes =  mSP.getString(PREF_OPEN_APP_TIMES,"0");
		if(mAPPTimes.equals("")){
			return 0;
		}
		else return Integer.parseInt(mAPPTimes);
	}

	/**
	 * 可用來更改更換openId的狀況
	 * 
	 * @param email
	 */
	public void saveEmail(String email, int tpaId){
		// Platform id and email are replaced together, for example when the sign-in method
		// changes.
		mSP.edit().putInt(PREF_LASTLOGIN_TPAID, tpaId).commit();
		// The encrypted copy carries the "####" marker expected by _getEmail.
		mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, "####" + email).commit();
		mSP.edit().putString(PREF_LASTLOGIN_EMAIL, email).commit();
		mTPAID = tpaId;
		mEmail = email;
	}

	/**
	 * 是否自動進入Reader提示
	 * 
	 * @param type
	 */
	public void saveReaderAlert(int type){
		// Memory and file are updated together.
		mReaderAlert = type;
		mSP.edit().putInt(PREF_READER_ALERT, mReaderAlert).commit();
	}

	/**
	 * 是否自動進入VIPReader提示
	 * 
	 * @param type
	 */
	public void saveReaderVipAlert(int type){
		// Memory and file are updated together.
		mReaderVipAlert = type;
		mSP.edit().putInt(PREF_READER_VIP_ALERT, mReaderVipAlert).commit();
	}

	/**
	 * 儲存Email, 加密
	 * 
	 */
	private void setEmail(){
		// An empty value is written as "" rather than "####", so the email reads back as empty and
		// _getEmail falls through to its plain-file and guest checks.
		String storedValue = mEmail;
		// 如果mEmail內容為空, 則覆蓋掉原本的Email資料 (不管是加密還是非加密)
		if (storedValue == null || storedValue.length() == 0) {
			storedValue = "";
		} else {
			// 用前四個字元來識別加密/非加密
			storedValue = "####" + storedValue;
		}
		// The encrypted copy is written first; the plain copy is then blanked.
		mEncryptedSp.edit().putString(PREF_LASTLOGIN_EMAIL, storedValue).commit();
		// 清除NonEncrypted Sp內的Email
		mSP.edit().putString(PREF_LASTLOGIN_EMAIL, "").commit();
	}

	/**
	 * Same scheme as setEmail: "####" + id, or "" when empty.
	 */
	private void setSessionID(){
		String storedValue = mSessionId;
		// 如果mSessionId內容為空, 則覆蓋掉原本的SessionId資料 (不管是加密還是非加密)
		if (storedValue == null || storedValue.length() == 0) {
			storedValue = "";
		} else {
			// 用前四個字元來識別加密/非加密
			storedValue = "####" + storedValue;
		}
		mEncryptedSp.edit().putString(PREF_LASTLOGIN_SESSIONID, storedValue).commit();
		// 清除NonEncrypted Sp內的SessionId
		mSP.edit().putString(PREF_LASTLOGIN_SESSIONID, "").commit();
	}

	/**
	 * Same scheme as setEmail, applied to mMsisdn.
	 */
	private void setMsisdn(){
		String storedValue = mMsisdn;
		// 如果mMSISDN內容為空, 則覆蓋掉原本的MSISDN資料 (不管是加密還是非加密)
		if (storedValue == null || storedValue.length() == 0) {
			storedValue = "";
		} else {
			// 用前四個字元來識別加密/非加密
			storedValue = "####" + storedValue;
		}
		mEncryptedSp.edit().putString(PREF_LASTLOGIN_MSISDN, storedValue).commit();
		// 清除NonEncrypted Sp內的MSISDN
		mSP.edit().putString(PREF_LASTLOGIN_MSISDN, "").commit();
	}

	/**
	 * 儲存使用者資料到Preference內.
	 */
	public void saveData(){

		// All plain-file login fields are written in one commit before the three encrypted writers
		// run; each of those blanks its plain copy.
		mSP.edit().putString(PREF_LASTLOGIN_ACC, mAccount).putInt(PREF_LASTLOGIN_TPAID, mTPAID)
				.putString(PREF_LASTLOGIN_RELOGINURL, mReloginUrl)
				.putString(PREF_LASTLOGIN_INFO, mLoginInfo)
				.putString(PREF_OPEN_APP_TIMES, mAPPTimes)
				.putBoolean(PREF_IS_ALERT_EMAIL, mIsAlertEmail)
				.putInt(PREF_APP_VERSION_CODE, mAppVersionCode)
				.putString(PREF_LASTLOGIN_MEMBERSN, mSN)
				.putBoolean(PREF_LASTLOGIN_SUBNOOTHER, mSubNoOther)
				.commit();
		// Email, session id and MSISDN never stay non-empty in the plain file after saveData().
		setEmail();
		setSessionID();
		setMsisdn();
	}


	/**
	 * 判斷目前資料內狀態是否為已登入之會員資料.
	 * 
	 * @return boolean
	 */
	public boolean isDataAvailable(){
		// Lower-casing with Locale.TAIWAN makes "Guest" count as not signed in as well; null and
		// "" also return false.
		if (mAccount != null && !SESSION_GUEST.equals(mAccount.toLowerCase(Locale.TAIWAN)) && !"".equals(mAccount)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判斷目前的Session是否存在(非Guest).
	 * 
	 * @return boolean
	 */
	public boolean isSessionExist(){
		// Unlike isDataAvailable, this comparison is case-sensitive.
		if (mSessionId == null || SESSION_GUEST.equals(mSessionId) || mSessionId.equals("")) {// 判斷Session是否為有效資料
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Kept in the separate "update booklist" file.
	 */
	private static final String LAST_UPDATE_TIME = "lastUpdateTime_from4.0";

	public String getLastUpdateTime() {
		// The file is looked up on each call; no handle is cached.
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);
		return sharedPreferences.getString(LAST_UPDATE_TIME, "");
	}

	public void setLastUpdateTime(String date) {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(LAST_UPDATE_TIME, date).commit();
	}

	/**
	 * Recommend type and last shelf live in the "bookshelf" file and default to null.
	 */
	private static final String LAST_RECOMMEND_TYPE = "lastRecommendType";

	public void setLastRecommendType(String type) {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("bookshelf", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(LAST_RECOMMEND_TYPE, type).commit();
	}

	public String getLastRecommendType() {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("bookshelf", Context.MODE_PRIVATE);
		return sharedPreferences.getString(LAST_RECOMMEND_TYPE, null);
	}

	private static final String LAST_BOOKSHELF = "lastBookshelf";

	public void setLastBookShelf(String shelf) {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("bookshelf", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(LAST_BOOKSHELF, shelf).commit();
	}

	public String getLastBookShelf() {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("bookshelf", Context.MODE_PRIVATE);
		return sharedPreferences.getString(LAST_BOOKSHELF, null);
	}

	private static final String LAST_UPDATE = "lastUpdate_";

	/**
	 * Key is "lastUpdate_" + category; the getter returns "0" when unset.
	 */
	public void setLastUpdate(String category, String updateTime) {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(LAST_UPDATE + category, updateTime).commit();
		SystemManager.dbgLog("UserPreferencesManager", "setLastUpdate=" + updateTime);
	}

	public String getLastUpdate(String category) {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);
		return sharedPreferences.getString(LAST_UPDATE + category, "0");
	}

	private static final String MINIMAL_VERSION = "minimalVersion";

	/**
	 * Version numbers are stored as floats in the "pis api" file, default 0.
	 */
	public void setMinimalVersion(float version) {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("pis api", Context.MODE_PRIVATE);
		sharedPreferences.edit().putFloat(MINIMAL_VERSION, version).commit();
	}

	public float getMinimalVersion() {
		return HBApplication.getAppContext().getSharedPreferences("pis api", Context.MODE_PRIVATE).getFloat(MINIMAL_VERSION, 0);
	}

	private static final String LATEST_VERSION = "latestVersion";

	public void setLatestVersion(float version) {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("pis api", Context.MODE_PRIVATE);
		sharedPreferences.edit().putFloat(LATEST_VERSION, version).commit();
	}

	public float getLatestVersion() {
		return HBApplication.getAppContext().getSharedPreferences("pis api", Context.MODE_PRIVATE).getFloat(LATEST_VERSION, 0);
	}
	
	/**
	 * Flag kept in the "session_key_status" file, default false.
	 */
	public void setSessionFail(boolean failed){
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("session_key_status", Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean(PREF_SESSION_FAIL, failed).commit();
	}
	
	public boolean getSessionIsFail(){
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("session_key_status", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(PREF_SESSION_FAIL, false);
	}
	
	/**
	 * Opens the main file with MODE_MULTI_PROCESS and commits the flag and the book id as two
	 * separate writes.
	 */
	public void setReaderIsOpen(String data) {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences(UserPreferencesManager.PREF_HEADER, Context.MODE_MULTI_PROCESS);
		sharedPreferences.edit().putBoolean(PREF_READER_IS_OPEN, true).commit();
		sharedPreferences.edit().putString(PREF_READER_IS_OPEN_BOOKID, data).commit();
	}

	/**
	 * Resets the flag to false and the book id to "".
	 */
	public void setReaderIsClose() {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences(UserPreferencesManager.PREF_HEADER, Context.MODE_MULTI_PROCESS);
		sharedPreferences.edit().putBoolean(PREF_READER_IS_OPEN, false).commit();
		sharedPreferences.edit().putString(PREF_READER_IS_OPEN_BOOKID, "").commit();
	}

	/**
	 * Default false when never set.
	 */
	public boolean getReaderIsOpen() {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences(UserPreferencesManager.PREF_HEADER, Context.MODE_MULTI_PROCESS);
		return sharedPreferences.getBoolean(PREF_READER_IS_OPEN, false);
	}

	public String getReaderIsOpenBookId() {
		SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences(UserPreferencesManager.PREF_HEADER, Context.MODE_MULTI_PROCESS);
		return sharedPreferences.getString(PREF_READER_IS_OPEN_BOOKID, "");
	}

	/**
	 * Key is prefix + "_" + bookId; this overload records the current time in milliseconds.
	 */
	public void setPisReadingRepoetSyncTime(String bookId){
		Context context = HBApplication.getAppContext();
		context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE).edit()
			.putLong(PREF_PIS_READING_REPORT_SYNCTIME + "_" + bookId, System.currentTimeMillis()).commit();
	}
	/**
	 * Same key, with the caller's timestamp.
	 */
	public void setPisReadingRepoetSyncTime(String bookId, long timeStamp){
		Context context = HBApplication.getAppContext();
		context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE).edit()
			.putLong(PREF_PIS_READING_REPORT_SYNCTIME + "_" + bookId, timeStamp).commit();
	}
	/**
	 * 0 when no sync was recorded for the book.
	 */
	public long getPisReadingRepoetSyncTime(String bookId){
		Context context = HBApplication.getAppContext();
        return context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE).
				getLong(PREF_PIS_READING_REPORT_SYNCTIME + "_" + bookId, 0l);
    }

	/**
	 * Key is prefix + "_" + bookId; default false.
	 */
	public void setPisUpgradeSuccess(String bookId, boolean status) {
		Context context = HBApplication.getAppContext();
		context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE).edit()
				.putBoolean(PREF_PIS_UPGRADE_SUCCESS + "_" + bookId, status).commit();
	}

	public boolean getPisUpgradeSuccess(String bookId) {
		Context context = HBApplication.getAppContext();
		return context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE)
				.getBoolean(PREF_PIS_UPGRADE_SUCCESS + "_" + bookId, false);
	}

	// GCM TOKEN
	/**
	 * 儲存GCM Token
	 */
	public void saveGCMToken(String token){
		// An empty token is ignored, so an existing token is never replaced by "".
		if (!"".equals(token)) {
			LogUtil.i("UserPreferencesManager", "儲存GCM Token");
			Context context = HBApplication.getAppContext();
			SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE);
			sharedPreferences.edit().putString(PROPERTY_REG_ID, token).commit();
		}
	}

	/**
	 * Writes "" rather than removing the key; getGCMToken then returns "".
	 */
	public void clearGCMToken(){
		LogUtil.i("UserPreferencesManager", "清除GCM Token ");
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREF_HEADER, Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(PROPERTY_REG_ID, "").commit();
	}

	/**
	 * 取得GCM Token
	 * 
	 * @return
	 */
	public String getGCMToken(){
		// "" when no token is stored.
		Context context = HBApplication.getAppContext();
		String token = context.getSharedPreferences(PREF_HEADER,
			Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
		return token;
	}

	/**
	 * 儲存AppVersion
	 */
	public void saveAPPVersion(int AppVersion){
		// Separate key from PREF_APP_VERSION_CODE; only this method writes it.
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREF_HEADER, Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt(PROPERTY_APP_VERSION, AppVersion)
				.commit();
	}

	/**
	 * 取得 App Version
	 * 
	 * @return
	 */
	public int getAppVersion(){
		Context context = HBApplication.getAppContext();
		// Integer.MIN_VALUE signals that no version was ever saved.
		int version = context.getSharedPreferences(PREF_HEADER,
			Context.MODE_PRIVATE).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		return version;
	}

	public void setCollectAcimationPlayed(boolean isPlayed) {
		Context ctx = HBApplication.getAppContext();
		// Writes the animation flag to the main file.
		ctx.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE).edit().putBoolean(COLLECT_ANIMATION_PLAYED, isPlayed).commit();
	}

	/**
	 * 固定回傳true
	 */
	public boolean getCollectAcimationPlayed() {
		return true;
	}

	/**
	 * 儲存是否提示vip文章
	 * 
	 * @param type
	 */
	public void saveArticleReaderAlert(int type) {
		// Memory and file are updated together.
		mArticleReaderAlert = type;
		mSP.edit().putInt(PREF_ARTICLE_READER_ALERT, mArticleReaderAlert).commit();
	}

	/**
	 * 儲存此書是否曾借閱過
	 * 
	 * @param oId
	 * @param isExist
	 */
	public void setIsExistRentHistory(String oId, boolean isExist) {
		// Key is prefix + "_" + oId.
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean(PREF_USER_IS_RENT_HISTORY + "_" + oId, isExist).commit();
	}

	/**
	 * 取得此書是否曾借閱過
	 * 
	 * @param oId
	 * @return
	 */
	public boolean getIsExistRentHistory(String oId) {
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE);
		// Default false when the book was never marked.
		return sharedPreferences.getBoolean(PREF_USER_IS_RENT_HISTORY + "_" + oId, false);
	}

	/**
	 * 儲存此本書是否被按過解除
	 * 
	 * @param oId
	 * @param isExist
	 */
	public void setIsUnRentPress(String oId, boolean isExist) {
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE);
		// Key is prefix + "_" + oId.
		sharedPreferences.edit().putBoolean(PREF_USER_IS_UNRENT_PRESS + "_" + oId, isExist).commit();
	}

	/**
	 * 取得此本書是否被按過解除
	 * 
	 * @param oId
	 * @return
	 */
	public boolean getIsUnRentPress(String oId) {
		// Default false.
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(PREF_USER_IS_UNRENT_PRESS + "_" + oId, false);
	}


	/**
	 * 儲存 使用者 Tuya Tool 使用狀態
	 * 
	 * @param oId
	 */
	public void setTuYaToolStatusByUser(String oId, String brushTypeCode, String colorTypeCode, String alpahvalue) {
		// The three tool values go under separate keys: prefix + "_" + oId plus "_BrushType",
		// "_ColorType" or "_AlphaValue".
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(PREF_USER_TUYA_TOOL_STATUS + "_" + oId + "_BrushType", brushTypeCode).commit();
		sharedPreferences.edit().putString(PREF_USER_TUYA_TOOL_STATUS + "_" + oId + "_ColorType", colorTypeCode).commit();
		sharedPreferences.edit().putString(PREF_USER_TUYA_TOOL_STATUS + "_" + oId + "_AlphaValue", alpahvalue).commit();
	}

	public String[] getTuYaToolStatusByUser(String oId) {
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE);
		String brushTypeCode = sharedPreferences.getString(PREF_USER_TUYA_TOOL_STATUS + "_" + oId + "_BrushType", null);
		String colorTypeCode = sharedPreferences.getString(PREF_USER_TUYA_TOOL_STATUS + "_" + oId + "_ColorType", null);
		String alphaValue = sharedPreferences.getString(PREF_USER_TUYA_TOOL_STATUS + "_" + oId + "_AlphaValue", null);
		// Returns the three values as {brush, colour, alpha} only when all of them exist;
		// otherwise null.
		if (brushTypeCode != null && colorTypeCode != null && alphaValue != null) {
			return new String[] { brushTypeCode, colorTypeCode, alphaValue };
		} else {
			return null;
		}
	}

	/**
	 * Field loaded by fetchData; the setter writes the file first, and the getter returns only the
	 * field.
	 */
	private long mAppStoreScoreSaveTime = 0;

	public void setAppStoreScoreSaveTime(long time) {
		mSP.edit().putLong(PREF_APP_STORE_SCORE_SAVE_TIME, time).commit();
		mAppStoreScoreSaveTime = time;
	}

	public long getAppStoreScoreSaveTime() {
		return mAppStoreScoreSaveTime;
	}

	/**
	 * Same pattern as the save time: file plus field, getter reads the field.
	 */
	private boolean mAppStoreScoreFirstIsScored = false;

	public void setAppStoreScoreFirstIsScored(boolean has) {
		mSP.edit().putBoolean(PREF_APP_STORE_SCORE_FIRST_SCORED, has).commit();
		mAppStoreScoreFirstIsScored = has;

	}

	public boolean getAppStoreScoreFirstIsScored() {
		return mAppStoreScoreFirstIsScored;
	}

	/**
	 * Same pattern as the save time.
	 */
	private boolean mAppStoreScoreLastIsScored = false;

	public void setAppStoreScoreLastIsScored(boolean has) {
		mSP.edit().putBoolean(PREF_APP_STORE_SCORE_LAST_SCORED, has).commit();
		mAppStoreScoreLastIsScored = has;
	}

	public boolean getAppStoreScoreLastIsScored() {
		return mAppStoreScoreLastIsScored;
	}

	/**
	 * Loaded by fetchData with default true.
	 */
	private boolean mIsShowImportBookComment = true;

	public boolean getIsShowImportBookComment() {
		return mIsShowImportBookComment;
	}

	public void setIsShowImportBookComment(boolean type) {
		mSP.edit().putBoolean(PREF_IMPORT_BOOK_COMMENT, type).commit();
		mIsShowImportBookComment = type;
	}

	// 取得使用者上次部落格留言版點選之分類
	private String mWebArticleLastSelectedTypeId = "0";

	/**
	 * Per-account key; the "0" field initialiser is already replaced by fetchData with the stored
	 * value or "-1".
	 */
	public String getWebArticleLastSelectedTypeId() {
		mWebArticleLastSelectedTypeId = mSP.getString(PREF_WEB_ARTICLE_LAST_SELECTED_TYPE + mAccount, "-1");
		return mWebArticleLastSelectedTypeId;
	}

	public void setWebArticleLastSelectedTypeId(String typeId) {
		mSP.edit().putString(PREF_WEB_ARTICLE_LAST_SELECTED_TYPE + mAccount, typeId).commit();
		mWebArticleLastSelectedTypeId = typeId;
	}

	// 取得使用者上次付費部落格留言版點選之分類
	private String mVipArticleLastSelectedTypeId = "0";

	/**
	 * Per-account VIP type; "-1" when unset.
	 */
	public String getVipArticleLastSelectedTypeId() {
		mVipArticleLastSelectedTypeId = mSP.getString(PREF_VIP_ARTICLE_LAST_SELECTED_TYPE + mAccount, "-1");
		return mVipArticleLastSelectedTypeId;
	}

	public void setVipArticleLastSelectedTypeId(String typeId) {
		mSP.edit().putString(PREF_VIP_ARTICLE_LAST_SELECTED_TYPE + mAccount, typeId).commit();
		mVipArticleLastSelectedTypeId = typeId;
	}

	// 我的書箱
	// ============================================================================

	private int mMyDocumentLastSelectedFilter = 0;

	/**
	 * Returns the field loaded by fetchData and kept current by the setter.
	 */
	public int getMyDocumentLastSelectedFilterPosition() {
		return mMyDocumentLastSelectedFilter;
	}

	public void setMyDocumentLastSelectedFilterPosition(int position) {
		mSP.edit().putInt(PREF_MY_DOCUMENT_LAST_SELECTED_FILTER, position).commit();
		mMyDocumentLastSelectedFilter = position;
	}

	private int mMyDocumentLastSelectedSort = 0;

	/**
	 * Returns the field; the setter updates file and field.
	 */
	public int getMyDocumentLastSelectedSortPosition() {
		return mMyDocumentLastSelectedSort;
	}

	public void setMyDocumentLastSelectedSortPosition(int position) {
		mSP.edit().putInt(PREF_MY_DOCUMENT_LAST_SELECTED_SORT, position).commit();
		mMyDocumentLastSelectedSort = position;
	}

	// ============================================================================

	public void setAppOnFocusTime(long timeInSecond) {
		// No memory copy; default 0.
		mSP.edit().putLong(PREF_APP_ON_FOCUS_TIME, timeInSecond).commit();
	}

	public long getAppOnFocusTime() {
		return mSP.getLong(PREF_APP_ON_FOCUS_TIME, 0);
	}

	// 部落格上次updateTime
	private long mWebArticleTypeLastUpdateTime = 0;

	/**
	 * Field loaded by fetchData; the setter updates file and field.
	 */
	public long getWebArticleTypeLastUpdateTime() {
		return mWebArticleTypeLastUpdateTime;
	}

	public void setWebArticleTypeLastUpdateTime(long updateTime) {
		mSP.edit().putLong(PREF_WEB_ARTICLE_TYPE_LAST_UPDATE_TIME, updateTime).commit();
		mWebArticleTypeLastUpdateTime = updateTime;
	}

	private long mVipArticleTypeLastUpdateTime = 0;

	/**
	 * Same pattern as the web article update time.
	 */
	public long getVipArticleTypeLastUpdateTime() {
		return mVipArticleTypeLastUpdateTime;
	}

	public void setVipArticleTypeLastUpdateTime(long updateTime) {
		mSP.edit().putLong(PREF_VIP_ARTICLE_TYPE_LAST_UPDATE_TIME, updateTime).commit();
		mVipArticleTypeLastUpdateTime = updateTime;
	}

	/**
	 * Cache path string; the getter returns "" when unset.
	 */
	public void saveAndroidFileCachePath(String path) {
		mSP.edit().putString(PREF_ANDROID_FILE_CACHE_PATH, path).commit();
	}

	public String getAndroidFileCachePath() {
		return mSP.getString(PREF_ANDROID_FILE_CACHE_PATH, "");
	}

	/**
	 * 下載格式
	 */
	public enum DownloadFormat {
		/**
		 * Values are persisted by ordinal, so reordering or inserting constants changes what
		 * stored numbers mean; pdf is stored as 2.
		 */
		Runtime_ask, epub, pdf;
	}
	/**
	 * 儲存使用者選擇的下載格式
	 */
	public void setDownloadFormat(String userId, DownloadFormat formatId){
		// Key is prefix + "_" + userId; the ordinal is stored, e.g. epub → 1.
		Context context = HBApplication.getAppContext();
		context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE).edit()
				.putInt(PREF_USER_DOWNLOAD_FORMAT + "_" + userId, formatId.ordinal())
				.commit();
	}

	/**
	 * 依裝置設定預設下載格式<br>
	 * 平板為pdf, 其他為epub
	 */
	public void setDownloadDefaultFormat() {
		// Tablets get pdf and other devices epub; the choice is then saved for mAccount, so
		// getDownloadFormat(mAccount) returns it afterwards.
		if (SystemManager.getInstance().isPad())
			mDefaultDownloadFormat = UserPreferencesManager.DownloadFormat.pdf;
		else
			mDefaultDownloadFormat = UserPreferencesManager.DownloadFormat.epub;
		setDownloadFormat(mAccount, mDefaultDownloadFormat);
	}

	/**
	 * 取得使用者選擇的下載格式, 沒有紀錄時回傳預設格式
	 */
	public DownloadFormat getDownloadFormat(String userId){
		Context context = HBApplication.getAppContext();
		// -1 marks a missing entry.
		int downloadFormatInt = context.getSharedPreferences(PREF_HEADER, Context.MODE_PRIVATE)
				.getInt(PREF_USER_DOWNLOAD_FORMAT + "_" + userId, -1);
		// A stored int matching no ordinal, including the -1 default, falls through to
		// mDefaultDownloadFormat.
		for (DownloadFormat p : DownloadFormat.values())
			if (p.ordinal() == downloadFormatInt)
				return p;
		return mDefaultDownloadFormat;
	}

	public void clearReaderToOpenBookId() {
		// Stores null for the book id.
		setReaderToOpenBook(null);
	}

	/**
	 * 取得要開啟的書籍
	 */
	public String getReaderToOpenBookId() {
		// Null when no book is queued.
		return HBApplication.getAppContext().getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_MULTI_PROCESS).getString(PREF_READER_TO_OPEN_BOOK, null);
	}

	/**
	 * 設定要開啟的書籍
	 */
	public void setReaderToOpenBook(String bookId) {
		// Written through a multi-process handle of the separate reader file.
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_MULTI_PROCESS);
		sharedPreferences.edit().putString(PREF_READER_TO_OPEN_BOOK, bookId).commit();
	}

	public void setReaderIsOpenCollectedArticleInfo(int index, String articleId) {
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_MULTI_PROCESS);
		// Article id and index are written in one commit.
		sharedPreferences.edit().putString(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID, articleId).putInt(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID_INDEX, index).commit();
	}

	public int getReaderIsOpenCollectedArticleIdIndex() {
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_MULTI_PROCESS);
		// -1 when no index is stored.
		return sharedPreferences.getInt(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID_INDEX, -1);
	}

	public String getReaderIsOpenCollectedArticleId() {
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_MULTI_PROCESS);
		// Null when no article id is stored.
		return sharedPreferences.getString(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_ID, null);
	}

	public void setReaderIsOpenCollectedArticleList(ArrayList<String> ids) {
		// Any previous index and id are reset to -1 and null before the new list is stored.
		setReaderIsOpenCollectedArticleInfo(-1, null);
		StringBuilder stringBuilder = new StringBuilder();
		// Ids are comma-joined, so ["a","b","c"] becomes "a,b,c" and a null list becomes ""; an id
		// containing a comma would split into two on reading.
		if (ids != null) {
			// 用逗號做為分隔
			for (int i = 0; i < ids.size(); i++) {
				String id = ids.get(i);
				if (i == ids.size() - 1) {
					stringBuilder.append(id);
				} else {
					stringBuilder.append(id).append(",");
				}
			}
		}
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_MULTI_PROCESS);
		sharedPreferences.edit().putString(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_LIST, stringBuilder.toString()).commit();
	}

	public ArrayList<String> getReaderIsOpenCollectedArticleList() {
		Context context = HBApplication.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_BOOKSHELF_READER_HEADER, Context.MODE_MULTI_PROCESS);
		// For a missing list, "".split(",") yields [""], so the result holds one empty string.
		String[] ids = sharedPreferences.getString(PREF_READER_IS_OPEN_COLLECTED_ARTICLE_LIST, "").split(",");
		ArrayList<String> result = new ArrayList<String>();
		if (ids.length > 0) {
			result.addAll(Arrays.asList(ids));
		}
		return result;
	}

	public String getUserNotesLastModifiedTime(){
		// Per-account timestamp string, "0" when unset; the overloads below take an explicit
		// account instead of mAccount.
		return mSP.getString(PREF_USER_NOTES_LAST_MODIFIED_TIME + mAccount, "0");
	}

	public void setUserNotesLastModifiedTime(String time) {
		mSP.edit().putString(PREF_USER_NOTES_LAST_MODIFIED_TIME + mAccount, time).commit();
	}

	public String getUserNotesLastModifiedTime(String account) {
		return mSP.getString(PREF_USER_NOTES_LAST_MODIFIED_TIME + account, "0");
	}

	public void setUserNotesLastModifiedTime(String account, String time) {
		mSP.edit().putString(PREF_USER_NOTES_LAST_MODIFIED_TIME + account, time).commit();
	}

	public String getUserLastReadLastModifiedTime(){
		// Per-account last-read time, "0" when unset.
		return mSP.getString(PREF_USER_LAST_READ_LAST_MODIFIED_TIME + mAccount, "0");
	}

	public void setUserLastReadLastModifiedTime(String time) {
		mSP.edit().putString(PREF_USER_LAST_READ_LAST_MODIFIED_TIME + mAccount, time).commit();
	}

	public String getUserLastReadLastModifiedTime(String account) {
		return mSP.getString(PREF_USER_LAST_READ_LAST_MODIFIED_TIME + account, "0");
	}

	public void setUserLastReadLastModifiedTime(String account, String time) {
		mSP.edit().putString(PREF_USER_LAST_READ_LAST_MODIFIED_TIME + account, time).commit();
	}

	public String getPostUserLastReadLastModifiedTime(){
		// Not per account: one shared value, "0" when unset.
		return mSP.getString(PREF_POST_USER_LAST_READ_LAST_MODIFIED_TIME, "0");
	}

	public void setPostUserLastReadLastModifiedTime(String time) {
		mSP.edit().putString(PREF_POST_USER_LAST_READ_LAST_MODIFIED_TIME, time).commit();
	}

	public void is18Alert(boolean type) {
		// Stored under the bare prefix, without a suffix.
		mSP.edit().putBoolean(PREF_IS_18_ALERT, type).commit();
	}

	public boolean get18Alert() {
		return mSP.getBoolean(PREF_IS_18_ALERT, false);
	}

	public boolean getTTSFunction() {
		// TTS is on by default.
		return mSP.getBoolean(PREF_TTS_FUNCTION, true);
	}

	public void setTTSFunction(boolean ison) {
		mSP.edit().putBoolean(PREF_TTS_FUNCTION, ison).commit();
	}

	public void setSelectedArticleCategory(ArrayList<String> ids) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			stringBuilder.append((stringBuilder.toString() != "") ? "," : "").append(ids.get(i));
		}
		// The comma-joined list is stored under a per-account key.
		mSP.edit().putString(PREF_SELECTED_ARTICLE_CATEGORY + mAccount, stringBuilder.toString()).commit();
	}

	public ArrayList<String> getSelectedArticleCategory() {
		String categories = mSP.getString(PREF_SELECTED_ARTICLE_CATEGORY + mAccount, "");
		ArrayList<String> result = new ArrayList<String>();
		// Empty pieces are dropped: "" gives [] and "a,,b" gives [a, b].
		String[] splitdata = categories.split(",");
		for (int i = 0; i < splitdata.length; i++) {
			if (!"".equals(splitdata[i])) {
				result.add(splitdata[i]);
			}
		}
		return result;
	}

	public void copyGuestSelectedArticleCategory() {
		// Copies the guest account's list to mAccount's key; nothing happens when the guest list
		// is empty.
		String categories = mSP.getString(PREF_SELECTED_ARTICLE_CATEGORY + SESSION_GUEST, "");
		if (!"".equals(categories)) {
			ArrayList<String> result = new ArrayList<String>();
			String[] splitdata = categories.split(",");
			for (int i = 0; i < splitdata.length; i++) {
				if (!"".equals(splitdata[i])) {
					result.add(splitdata[i]);
				}
			}
			setSelectedArticleCategory(result);
		}
	}

	public String getAppServerTime() {
		// With nothing stored, the current device time in epoch seconds is returned as a string.
		return mSP.getString(PREF_APP_SERVER_TIME, "" + System.currentTimeMillis() / 1000);
	}

	public void setAppServerTime(String time) {
		mSP.edit().putString(PREF_APP_SERVER_TIME, time).commit();
	}

	public int getArticleReadLimit() {
		// Default limit of 10 free articles.
		return mSP.getInt(PREF_ARTICLE_READ_LIMIT, 10);
	}

	public void setArticleReadLimit(int limit) {
		mSP.edit().putInt(PREF_ARTICLE_READ_LIMIT, limit).commit();
	}

	public boolean isArticleFreeReadLimitReached() {
		// Uses the server time, not the device clock, to pick the month key.
		final int limit = getArticleReadLimit();

		// Seconds become milliseconds for Calendar; non-numeric stored text makes Long.valueOf
		// throw NumberFormatException.
		final long currentSecond = Long.valueOf(getAppServerTime()) * 1000;
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentSecond);
		final int currentMonth = calendar.get(Calendar.MONTH);

		// Calendar.MONTH is 0–11, e.g. a March time reads key "..._2".
		final String listString = mSP.getString(PREF_ARTICLE_FREE_READ_LIST + "_" + currentMonth, "");
		if (listString == null || listString.length() < 1) {
			return false;
		}
		// Trailing empty strings are dropped by split: "1,2,3," gives three entries.
		final String[] list = listString.split(",");

		// Limit reached once entries ≥ limit, e.g. three entries with limit 3 → true.
		if (list.length < limit) {
			return false;
		}

		return true;
	}

	/**
	 * 將此篇文章記錄為已閱讀. 如果超過閱讀上限將回報false, 
	 * 如果名單上已有紀錄依然回報true. 
	 * 否則回報true表示閱讀紀錄成功.
	 * 
	 * @param id 此篇文章的id
	 * @return boolean 是否閱讀記錄成功. 閱讀紀錄名單超過閱讀上限將回傳false.
	 */
	public boolean setArticleFreeRead(final String id) {
		// Uses the same limit and server-time month as isArticleFreeReadLimitReached.
		final int limit = getArticleReadLimit();

		final long currentSecond = Long.valueOf(getAppServerTime()) * 1000;
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentSecond);
		final int currentMonth = calendar.get(Calendar.MONTH);

		final ArrayList<String> monthArrayList = new ArrayList<String>();
		// All twelve month entries are loaded because all twelve are rewritten at the end.
		for (int index = 0; index < 12; index++) {
			monthArrayList.add(mSP.getString(PREF_ARTICLE_FREE_READ_LIST + "_" + index, ""));
		}

		String currentMonthRecordString = monthArrayList.get(currentMonth);

		// 本月沒有紀錄時清空所有月份
		if (currentMonthRecordString == null || currentMonthRecordString.length() < 1) {
			// When the current month has no record, every month is reset to "", so other months'
			// lists are erased when a new month's first article is recorded.
			monthArrayList.clear();
			for (int index = 0; index < 12; index++) {
				monthArrayList.add(index, "");
			}
		}

		// "12,34," splits to two entries, so the count is 2.
		String[] currentMonthRecordArray = currentMonthRecordString.split(",");
		int currentMonthReadCount = currentMonthRecordArray.length;
		boolean canReadArticle = true;
		// An id already in the list leaves it unchanged and keeps the result true.
		if (!currentMonthRecordString.contains(id + ",")) {
			if (currentMonthReadCount < limit) {
				// With limit 10, "12,34," plus id 56 becomes "12,34,56,"; every entry ends with a
				// comma.
				currentMonthRecordString = currentMonthRecordString + id + ",";
				monthArrayList.remove(currentMonth);
				monthArrayList.add(currentMonth, currentMonthRecordString);
			} else {
				// At the limit a new id is not added and false is returned.
				canReadArticle = false;
			}
		}

		// Each month is committed separately, twelve writes in all.
		for (int index = 0; index < 12; index++) {
			String monthEntry = monthArrayList.get(index);
			mSP.edit().putString(PREF_ARTICLE_FREE_READ_LIST + "_" + index, monthEntry).commit();
		}

		return canReadArticle;
	}

	/**
	 * 在測試環境下清除本月的免費閱讀紀錄.
	 */
	public void clearArticleFreeRead() {

		// 在非 production 的環境下.
		if (FeedApiURL.isTest()) {
			// Only runs when FeedApiURL.isTest() is true; clears only the current month's key.
			final long currentSecond = Long.valueOf(getAppServerTime()) * 1000;
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(currentSecond);
			final int currentMonth = calendar.get(Calendar.MONTH);
			mSP.edit().putString(PREF_ARTICLE_FREE_READ_LIST + "_" + currentMonth, "").commit();
		}

	}

	public void saveUserLastShelfPosition(final int position) {
		// Per-account position written with apply(); the getter defaults to 1.
		mSP.edit().putInt(PREF_USER_LAST_SHELF_POSITION + mAccount, position).apply();
	}

	/**
	 * return user's last shelf position, default 1.
	 */
	public int getUserLastShelfPosition() {
		return mSP.getInt(PREF_USER_LAST_SHELF_POSITION + mAccount, 1);
	}

	public void saveUserLastSelectedPkg(final String id, final String title) {
		// Stored as "id;title", so a title containing ";" cannot be read back.
		mSP.edit().putString(PREF_USER_LAST_SELECTED_PKG + mAccount, id + ";" + title).apply();
	}

	public ShePair getUserLastSelectedPkg() {

		String value = "";
		String id = "-2";
		String title = "";

		// Decoding: "12;Novels" → ("12","Novels"); ";Novels" → ("-2","Novels"); "12;" splits to
		// one piece → ("-2",""); anything with more than two pieces → ("-2","").
		value = mSP.getString(PREF_USER_LAST_SELECTED_PKG + mAccount, "");

		if (value.isEmpty()) {
			id = "-2";
			title = "";
		} else {
			String[] tmp = value.split(";");
			if (tmp.length == 2) {
				id = tmp[0] == null ? "-2" : tmp[0].isEmpty() ? "-2" : tmp[0];
				title = tmp[1] == null ? "" : tmp[1];
			} else {
				id = "-2";
				title = "";
			}
		}

		// Returns "-2" as the id when nothing usable is stored.
		return new ShePair(id, title);
	}

	public void saveUserLastSelectedCategory(final String id, final String title) {
		// Same "id;title" format, per account.
		mSP.edit().putString(PREF_USER_LAST_SELECTED_CATEGORY + mAccount, id + ";" + title).apply();
	}

	public ShePair getUserLastSelectedCategory() {

		String value = "";
		String id = "-1";
		String title = "";

		value = mSP.getString(PREF_USER_LAST_SELECTED_CATEGORY + mAccount, "");

		if ("".equals(value)) {
			id = "-1";
			title = "";
		} else {
			String[] tmp = value.split(";");
			if (tmp.length == 2) {
				// Same rules as the package decoder, with "-1" as the fallback id.
				id = tmp[0] == null ? "-1" : !"".equals(tmp[0]) ? tmp[0] : "-1";
				title = tmp[1] == null ? "" : tmp[1];
			} else {
				id = "-1";
				title = "";
			}
		}

		return new ShePair(id, title);
	}

	public String getDemoVideoUrl() {
		return mSP.getString(PREF_DEMO_VIDEO_URL, "");
	}

	public void saveDemoVideoUrl(String value) {
		// Null is stored as "".
		if (value == null)
			value = "";
		mSP.edit().putString(PREF_DEMO_VIDEO_URL, value).commit();
	}

	public String getMsisdn() {
		// Returns the field only; it is filled by fetchData or a saveData call.
		return mMsisdn;
	}

	/** The JSA flag from the PIS preference response; false after a failed fetch. */
	public void saveJSAOpenFlag(boolean value) {
		mSP.edit().putBoolean(PREF_JSA_OPEN_FLAG, value).commit();
	}

	public boolean getJSAOpenFlag() {
		// Default false.
		return mSP.getBoolean(PREF_JSA_OPEN_FLAG, false);
	}

	/**
	 * Stored under the account passed in, not mAccount.
	 */
	public void saveJSAClauseConfirm(String account, boolean value) {
		mSP.edit().putBoolean(PREF_JSA_CLAUSE_CONFIRM + account, value).commit();
	}

	public boolean getIsJSAClauseConfirm(String account) {
		return mSP.getBoolean(PREF_JSA_CLAUSE_CONFIRM + account, false);
	}

	/** "1" selects the plain PDF page provider, "2" (the default) the extended one. */
	public String getHardwareLevel() {
		return mSP.getString(PREF_HARDWARE_LEVEL, "2");
	}

	public boolean getIsDemoShow() {
		return mSP.getBoolean(PREF_IS_DEMO_SHOW, false);
	}

	public void saveDemoShow(boolean value) {
		mSP.edit().putBoolean(PREF_IS_DEMO_SHOW, value).commit();
	}

	public void saveShowNC17Category(boolean value) {
		// Uses getAccount(), which may first write "guest" as the account when none is stored.
		mSP.edit().putBoolean(PREF_SHOW_NC17_CATE + getAccount(), value).commit();
	}

	public boolean getShowNC17Category() {
		return mSP.getBoolean(PREF_SHOW_NC17_CATE + getAccount(), false);
	}

	public void saveCheckMergeACC(String value) {
		// The argument is both key suffix and value, so getCheckMergeACC(x) returns x once saved
		// and "" before.
		mSP.edit().putString(PREF_CHECK_MERGE_ACC + value, value).commit();
	}

	public String getCheckMergeACC(String value) {
		return mSP.getString(PREF_CHECK_MERGE_ACC + value, "");
	}

	public void saveIsMergingOldData(boolean value) {
		// Global flag, default false.
		mSP.edit().putBoolean(PREF_IS_MERGE_OLDDATA, value).commit();
	}

	public boolean getIsMergingOldData() {
		return mSP.getBoolean(PREF_IS_MERGE_OLDDATA, false);
	}

	public void saveNeedMergeOldBooks(String account, boolean value) {
		// Per-account flag, default false.
		mSP.edit().putBoolean(PREF_MERGE_OLD_BOOKS + account, value).commit();
	}

	public boolean getNeedMergeOldBooks(String account) {
		return mSP.getBoolean(PREF_MERGE_OLD_BOOKS + account, false);
	}

	public void saveNeedMergeOldNotes(String account, boolean value) {
		mSP.edit().putBoolean(PREF_MERGE_OLD_NOTES + account, value).commit();
	}


	public String getSN() {
		// Reads the file directly, not the mSN field.
		return mSP.getString(PREF_LASTLOGIN_MEMBERSN, "");
	}

	public boolean getSubNo() {
		// Reads the file directly, not the mSubNoOther field.
		return mSP.getBoolean(PREF_LASTLOGIN_SUBNOOTHER, false);
	}

	public boolean getNeedMergeOldNotes(String account) {
		return mSP.getBoolean(PREF_MERGE_OLD_NOTES + account, false);
	}

	public void saveIsAppFirstTimeLaunched(boolean value) {
		mSP.edit().putBoolean(PREF_APP_IS_FIRST_TIME_LAUNCHED, value).commit();
	}

	public boolean getIsAppFirstTimeLaunched() {
		// Defaults to true until saveIsAppFirstTimeLaunched(false).
		return mSP.getBoolean(PREF_APP_IS_FIRST_TIME_LAUNCHED, true);
	}

	/**
	 * 設定最後瀏覽的雲端書櫃類別
	 * 
	 * @param value
	 */
	public void setCloudLastSelectedTypeId(String shelfType,String value) {
		// Key is prefix + mAccount + shelfType, e.g. "cloud_last_selected_type_guest" plus the
		// shelf type.
		mSP.edit().putString(PREF_CLOUD_LAST_SELECTED_TYPE + mAccount+shelfType, value).commit();
		mCloudLastSelectedTypeId = value;
	}

	/**
	 * 取得最後瀏覽的雲端書櫃類別
	 */
	private String mCloudLastSelectedTypeId = "0";
	public String getCloudLastSelectedTypeId(String shelfType) {
		// "0" when unset.
		mCloudLastSelectedTypeId = mSP.getString(PREF_CLOUD_LAST_SELECTED_TYPE + mAccount+shelfType, "0");
		return mCloudLastSelectedTypeId;
	}

	/**
	 * 取得最後瀏覽的BookShelf類別
	 */
	private String mBookShelfLastSelectedTypeId = "0";
	public String getBookShelfLastSelectedTypeId() {
		// Per-account type, "0" when unset.
		mBookShelfLastSelectedTypeId = mSP.getString(PREF_BOOK_SHELF_LAST_SELECTED_TYPE + mAccount, "0");
		return mBookShelfLastSelectedTypeId;
	}

	/**
	 * 取得最後瀏覽的BookShelf Category
	 * 
	 * @value
	 * <pre>
	 * all:-1,<br>
	 * ....<br>
	 * </pre>
	 */
	private String mBookShelfLastSelectedCategory = "-1";
	public String getBookShelfLastSelectedCategory(String TypeID) {
		// Key is prefix + TypeID + mAccount, so the type id sits before the account; "-1" when
		// unset.
		mBookShelfLastSelectedCategory = mSP.getString(PREF_BOOK_SHELF_LAST_SELECTED_CATEGORY+TypeID + mAccount,"-1");
		return mBookShelfLastSelectedCategory;
	}
	/**
	 * 設定最後瀏覽的BookShelf類別
	 * 
	 * @param value
	 */
	public void setBookShelfLastSelectedTypeId(String value) {
		// Memory and file are updated together.
		mSP.edit().putString(PREF_BOOK_SHELF_LAST_SELECTED_TYPE + mAccount, value).commit();
		mBookShelfLastSelectedTypeId = value;
	}
    /**
     * 設定最後瀏覽的BookShelf Category
     *
     * @value
     * <pre>
     * all:-1,<br>
     * ....<br>
     * </pre>
     */
    public void setBookShelfLastSelectedCategory(String TypeID,String value) {
        // Same key layout as the getter: prefix, TypeID, then mAccount.
        mSP.edit().putString(PREF_BOOK_SHELF_LAST_SELECTED_CATEGORY+TypeID + mAccount, value).commit();
        mBookShelfLastSelectedCategory = value;
    }

	/**
	 * 儲存18禁密碼.
	 * 
	 * @param mima
	 */
	public void set18ProtectMiMa(String mima) {
		// 如果mima內容為空, 則覆蓋掉原本的mima資料 (不管是加密還是非加密)
		String PREF_MIMA = "set_18_protect_password";
		// Empty clears the entry to ""; otherwise "####" + value goes to the encrypted file and
		// the plain copy is blanked.
		if (mima == null || mima.length() == 0) {
			mima = "";
		} else {
			// 用前四個字元來識別加密/非加密
			mima = "####" + mima;
		}
		mEncryptedSp.edit().putString(PREF_MIMA, mima).commit();
		// 清除NonEncrypted Sp內的資料
		mSP.edit().putString(PREF_MIMA, "").commit();
	}

	/**
	 * 取得18禁密碼.
	 * 
	 * @return
	 */
	public String get18ProtectMiMa() {
		// Reads the protection password from the encrypted file, or moves a value found in the
		// plain file across. For these strings "%%%%" marks AESCrypt ciphertext, and an unmarked
		// plain value is Base64 text rather than clear text.
		String PREF_MIMA = "set_18_protect_password";
		String encryptPw = mEncryptedSp.getString(PREF_MIMA, "");
		if (encryptPw.length() == 0) {
			//進行非加密資料的判斷
			encryptPw = mSP.getString(PREF_MIMA, "");
			//SP沒資料
			if (encryptPw.length() == 0) {
				// Both files empty → "".
				return encryptPw;
			}
			//SP有加密資料
			if (encryptPw.startsWith("%%%%")) {
				String cipherText = encryptPw.substring(4);
				try {
					// Decrypts with DES_KEY after dropping the four marker characters.
					encryptPw = AESCrypt.decrypt(DES_KEY, cipherText);
					mEncryptedSp.edit().putString(PREF_MIMA, "####" + encryptPw).commit();
					mSP.edit().putString(PREF_MIMA, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					// On failure "" is returned and the plain ciphertext is left for a later
					// attempt.
					encryptPw = "";
				}
			} else {
				// SP有非加密資料
				encryptPw = new String(Base64.decode(encryptPw, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_MIMA, "####" + encryptPw).commit();
				mSP.edit().putString(PREF_MIMA, "").commit();
			}
		} else {
			// "####secret" yields "secret".
			if (encryptPw.startsWith("####")) {
				// 去掉存入用的開頭字串後返回
				encryptPw = encryptPw.substring(4);
			}
			else {
				// An encrypted value without the marker is returned as "".
				encryptPw = "";
			}
		}
		return encryptPw;
	}

	public void setUniversalMiMa(String universalKey) {
		// Same storage scheme as set18ProtectMiMa, under a second key name.
		String PREF_MIMA = "set_18_protect_universal_password";
		// 如果mima內容為空, 則覆蓋掉原本的mima資料 (不管是加密還是非加密)
		if (universalKey == null || universalKey.length() == 0) {
			universalKey = "";
		} else {
			// 用前四個字元來識別加密/非加密
			universalKey = "####" + universalKey;
		}
		mEncryptedSp.edit().putString(PREF_MIMA, universalKey).commit();
		// 清除NonEncrypted Sp內的資料
		mSP.edit().putString(PREF_MIMA, "").commit();
	}

	public String getUniversalMiMa() {
		// Same reading and moving rules as get18ProtectMiMa.
		String PREF_MIMA = "set_18_protect_universal_password";
		String encryptPw = mEncryptedSp.getString(PREF_MIMA, "");
		if (encryptPw.length() == 0) {
			//進行非加密資料的判斷
			encryptPw = mSP.getString(PREF_MIMA, "");
			//SP沒有資料
			if (encryptPw.length() == 0) {
				return encryptPw;
			}
			//SP有加密資料
			if (encryptPw.startsWith("%%%%")) {
				String cipherText = encryptPw.substring(4);
				try {
					encryptPw = AESCrypt.decrypt(DES_KEY, cipherText);
					mEncryptedSp.edit().putString(PREF_MIMA, "####" + encryptPw).commit();
					mSP.edit().putString(PREF_MIMA, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					encryptPw = "";
				}
			} else {
				//SP有非加密資料
				encryptPw = new String(Base64.decode(encryptPw, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_MIMA, "####" + encryptPw).commit();
				mSP.edit().putString(PREF_MIMA, "").commit();
			}
		} else {
			if (encryptPw.startsWith("####")) {
				// 去掉存入用的開頭字串後返回
				encryptPw = encryptPw.substring(4);
			}
			else {
				encryptPw = "";
			}
		}
		return encryptPw;
	}

	/*
	 * 即時通知相關
	 * 
	 */
	/**
	 * 儲存 通知版本號
	 * 
	 * @param version
	 */
	public void setNotificationVersion(String version) {
		// The local name equals PREF_NOTIFICATION_VERSION; the value is stored "####"-marked in
		// the encrypted file.
		String PREF_VERSION = "notification_version";
		// 如果內容為空, 則覆蓋掉原本的資料 (不管是加密還是非加密)
		if (version == null || version.length() == 0) {
			version = "";
		} else {
			// 用前四個字元來識別加密/非加密
			version = "####" + version;
		}
		mEncryptedSp.edit().putString(PREF_VERSION, version).commit();
		// 清除NonEncrypted Sp內的資料
		mSP.edit().putString(PREF_VERSION, "").commit();
	}

	/**
	 * 取得 通知版本號
	 * 
	 * @return version 通知版本號
	 */
	public String getNotificationVersion() {
		// Same reading and moving rules as get18ProtectMiMa, applied to the notification version.
		String PREF_VERSION = "notification_version";
		String encryptVer = mEncryptedSp.getString(PREF_VERSION, "");
		if (encryptVer.length() == 0) {
			//進行非加密資料的判斷
			encryptVer = mSP.getString(PREF_VERSION, "");
			//SP沒資料
			if (encryptVer.length() == 0) {
				return encryptVer;
			}
			//SP有加密資料
			if (encryptVer.startsWith("%%%%")) {
				String cipherText = encryptVer.substring(4);
				try {
					encryptVer = AESCrypt.decrypt(DES_KEY, cipherText);
					mEncryptedSp.edit().putString(PREF_VERSION, "####" + encryptVer).commit();
					mSP.edit().putString(PREF_VERSION, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					encryptVer = "";
				}
			} else {
				//SP有非加密資料
				encryptVer = new String(Base64.decode(encryptVer, Base64.NO_WRAP));
				mEncryptedSp.edit().putString(PREF_VERSION, "####" + encryptVer).commit();
				mSP.edit().putString(PREF_VERSION, "").commit();
			}
		} else {
			if (encryptVer.startsWith("####")) {
				// 去掉存入用的開頭字串後返回
				encryptVer = encryptVer.substring(4);
			} else {
				encryptVer = "";
			}
		}
		return encryptVer;
	}

	/**
	 * 儲存 通知對象
	 * 
	 * @param day
	 */
	public void setNotificationDay(int day) {
		// Plain-file int; the getter defaults to 1.
		mSP.edit().putInt(PREF_NOTIFICATION_DAY, day).commit();
	}

	/** 取得 通知對象 */
	public int getNotificationDay() {
		return mSP.getInt(PREF_NOTIFICATION_DAY, 1);
	}

	/**
	 * 儲存 通知連結
	 * 
	 * @param link
	 */
	public void setNotificationLink(String link) {
		// Encrypted like the version: "####" + link, or "" when empty.
		String PREF_LINK = "notification_link";
		if (link == null || link.length() == 0) {
			link = "";
		} else {
			// 用前四個字元來識別加密/非加密
			link = "####" + link;
		}
		mEncryptedSp.edit().putString(PREF_LINK, link).commit();
		// 清除NonEncrypted Sp內的資料
		mSP.edit().putString(PREF_LINK, "").commit();
	}

	/** 取得 通知連結 */
	public String getNotificationLink() {
		// Same rules as get18ProtectMiMa: "%%%%" is ciphertext, and other plain text is
		// Base64-decoded.
		String PREF_LINK = "notification_link";
		String encryptLink = mEncryptedSp.getString(PREF_LINK, "");
		if (encryptLink.length() == 0) {
			encryptLink = mSP.getString(PREF_LINK, "");//非加密資料
			if (encryptLink.length() == 0) {
				return encryptLink;
			}
			if (encryptLink.startsWith("%%%%")) {
				//SP有加密資料
				String cipherText = encryptLink.substring(4);
				try {
					encryptLink = AESCrypt.decrypt(DES_KEY, cipherText);
					mEncryptedSp.edit().putString(PREF_LINK, "####" + encryptLink).commit();
					mSP.edit().putString(PREF_LINK, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					encryptLink = "";
				}
			} else {
				encryptLink = new String(Base64.decode(encryptLink, Base64.NO_WRAP));//非加密資料轉加密
				mEncryptedSp.edit().putString(PREF_LINK, "####" + encryptLink).commit();
				mSP.edit().putString(PREF_LINK, "").commit();
			}
		} else {
			if (encryptLink.startsWith("####")) {
				// 去掉存入用的開頭字串後返回
				encryptLink = encryptLink.substring(4);
			} else {
				encryptLink = "";
			}
		}
		return encryptLink;
	}

	/**
	 * 儲存 通知文字內容
	 * 
	 * @param word
	 */
	public void setPrefNotificationWord(String word) {
		// Encrypted storage of the notification text.
		String PREF_WORD = "notification_word";
		// 如果內容為空, 則覆蓋掉原本的資料 (不管是加密還是非加密)
		if (word == null || word.length() == 0) {
			word = "";
		} else {
			// 用前四個字元來識別加密/非加密
			word = "####" + word;
		}
		mEncryptedSp.edit().putString(PREF_WORD, word).commit();
		// 清除NonEncrypted Sp內的資料
		mSP.edit().putString(PREF_WORD, "").commit();
	}

	/** 取得 通知文字內容 */
	public String getPrefNotificationWord() {
		// Same reading and moving rules as get18ProtectMiMa.
		String PREF_WORD = "notification_word";
		String encryptWord = mEncryptedSp.getString(PREF_WORD, "");
		if (encryptWord.length() == 0) {
			encryptWord = mSP.getString(PREF_WORD, "");//非加密資料
			if (encryptWord.length() == 0) {
				return encryptWord;
			}
			if (encryptWord.startsWith("%%%%")) {
				//SP有加密資料
				String cipherText = encryptWord.substring(4);
				try {
					encryptWord = AESCrypt.decrypt(DES_KEY, cipherText);
					mEncryptedSp.edit().putString(PREF_WORD, "####" + encryptWord).commit();
					mSP.edit().putString(PREF_WORD, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					encryptWord = "";
				}
			} else {
				encryptWord = new String(Base64.decode(encryptWord, Base64.NO_WRAP));//非加密資料轉加密
				mEncryptedSp.edit().putString(PREF_WORD, "####" + encryptWord).commit();
				mSP.edit().putString(PREF_WORD, "").commit();
			}
		} else {
			if (encryptWord.startsWith("####")) {
				// 去掉存入用的開頭字串後返回
				encryptWord = encryptWord.substring(4);
			} else {
				encryptWord = "";
			}
		}
		return encryptWord;
	}

	/**
	 * 儲存 推播訊息文字內容
	 * 
	 * @param pushword
	 */
	public void setPrefNotificationPushword(String pushword) {
		// Encrypted storage of the push text.
		String PREF_PUSH_WORD = "notification_pushword";
		// 如果內容為空, 則覆蓋掉原本的資料 (不管是加密還是非加密)
		if (pushword == null || pushword.length() == 0) {
			pushword = "";
		} else {
			// 用前四個字元來識別加密/非加密
			pushword = "####" + pushword;
		}
		mEncryptedSp.edit().putString(PREF_PUSH_WORD, pushword).commit();
		// 清除NonEncrypted Sp內的資料
		mSP.edit().putString(PREF_PUSH_WORD, "").commit();
	}

	/** 取得 推播訊息文字內容 */
	public String getPrefNotificationPushword() {
		// Same reading and moving rules as get18ProtectMiMa.
		String PREF_PUSH_WORD = "notification_pushword";
		String encryptPushword = mEncryptedSp.getString(PREF_PUSH_WORD, "");
		if (encryptPushword.length() == 0) {
			encryptPushword = mSP.getString(PREF_PUSH_WORD, "");//非加密資料
			if (encryptPushword.length() == 0) {
				return encryptPushword;
			}
			if (encryptPushword.startsWith("%%%%")) {
				//SP有加密資料
				String cipherText = encryptPushword.substring(4);
				try {
					encryptPushword = AESCrypt.decrypt(DES_KEY, cipherText);
					mEncryptedSp.edit().putString(PREF_PUSH_WORD, "####" + encryptPushword).commit();
					mSP.edit().putString(PREF_PUSH_WORD, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					encryptPushword = "";
				}
			} else {
				encryptPushword = new String(Base64.decode(encryptPushword, Base64.NO_WRAP));//非加密資料轉加密
				mEncryptedSp.edit().putString(PREF_PUSH_WORD, "####" + encryptPushword).commit();
				mSP.edit().putString(PREF_PUSH_WORD, "").commit();
			}
		} else {
			if (encryptPushword.startsWith("####")) {
				// 去掉存入用的開頭字串後返回
				encryptPushword = encryptPushword.substring(4);
			} else {
				encryptPushword = "";
			}
		}
		return encryptPushword;
	}

	/**
	 * 儲存 AR 功能的書單
	 * 
	 * @param booklist
	 */
	public void setPrefArBookList(String booklist) {
		// Encrypted storage of the AR book list string.
		String PREF_BOOKLIST = "ar_booklist";

		if (booklist == null || booklist.length() == 0) {
			booklist = "";
		} else {
			// 用前四個字元來識別加密/非加密
			booklist = "####" + booklist;
		}
		mEncryptedSp.edit().putString(PREF_BOOKLIST, booklist).commit();
		// 清除NonEncrypted Sp內的資料
		mSP.edit().putString(PREF_BOOKLIST, "").commit();
	};

	/** 取得 AR 功能的書單 */
	public String getPrefArBookList() {
		// Same reading and moving rules as get18ProtectMiMa.
		String PREF_BOOKLIST = "ar_booklist";
		String encryptBookList = mEncryptedSp.getString(PREF_BOOKLIST, "");
		if (encryptBookList.length() == 0) {
			encryptBookList = mSP.getString(PREF_BOOKLIST, "");//非加密資料
			if (encryptBookList.length() == 0) {
				return encryptBookList;
			}
			if (encryptBookList.startsWith("%%%%")) {
				//SP有加密資料
				String cipherText = encryptBookList.substring(4);
				try {
					encryptBookList = AESCrypt.decrypt(DES_KEY, cipherText);
					mEncryptedSp.edit().putString(PREF_BOOKLIST, "####" + encryptBookList).commit();
					mSP.edit().putString(PREF_BOOKLIST, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					encryptBookList = "";
				}
			} else {
				encryptBookList = new String(Base64.decode(encryptBookList, Base64.NO_WRAP));//非加密資料轉加密
				mEncryptedSp.edit().putString(PREF_BOOKLIST, "####" + encryptBookList).commit();
				mSP.edit().putString(PREF_BOOKLIST, "").commit();
			}
		} else {
			if (encryptBookList.startsWith("####")) {
				// 去掉存入用的開頭字串後返回
				encryptBookList = encryptBookList.substring(4);
			} else {
				encryptBookList = "";
			}
		}
		return encryptBookList;
	}

	/*
	 * AR 功能相關
	 * 
	 * 儲存手機目前的書櫃
	 */
	public void setPrefLbsArBookcase(String lbsBookcase) {
		// Encrypted storage of the bookcase string.
		String PREF_LBSBOOKCASE = "lbs_ar_bookcase";

		if (lbsBookcase == null || lbsBookcase.length() == 0) {
			lbsBookcase = "";
		} else {
			// 用前四個字元來識別加密/非加密
			lbsBookcase = "####" + lbsBookcase;
		}
		mEncryptedSp.edit().putString(PREF_LBSBOOKCASE, lbsBookcase).commit();
		// 清除NonEncrypted Sp內的資料
		mSP.edit().putString(PREF_LBSBOOKCASE, "").commit();
	};

	/** 取得手機目前的書櫃 */
	public String getPrefLbsArBookcase() {
		// Same reading and moving rules as get18ProtectMiMa.
		String PREF_LBSBOOKCASE = "lbs_ar_bookcase";
		String encryptLBSBookCase = mEncryptedSp.getString(PREF_LBSBOOKCASE, "");
		if (encryptLBSBookCase.length() == 0) {
			encryptLBSBookCase = mSP.getString(PREF_LBSBOOKCASE, "");//非加密資料
			if (encryptLBSBookCase.length() == 0) {
				return encryptLBSBookCase;
			}
			if (encryptLBSBookCase.startsWith("%%%%")) {
				//SP有加密資料
				String cipherText = encryptLBSBookCase.substring(4);
				try {
					encryptLBSBookCase = AESCrypt.decrypt(DES_KEY, cipherText);
					mEncryptedSp.edit().putString(PREF_LBSBOOKCASE, "####" + encryptLBSBookCase).commit();
					mSP.edit().putString(PREF_LBSBOOKCASE, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					encryptLBSBookCase = "";
				}
			} else {
				encryptLBSBookCase = new String(Base64.decode(encryptLBSBookCase, Base64.NO_WRAP));//非加密資料轉加密
				mEncryptedSp.edit().putString(PREF_LBSBOOKCASE, "####" + encryptLBSBookCase).commit();
				mSP.edit().putString(PREF_LBSBOOKCASE, "").commit();
			}
		} else {
			if (encryptLBSBookCase.startsWith("####")) {
				// 去掉存入用的開頭字串後返回
				encryptLBSBookCase = encryptLBSBookCase.substring(4);
			} else {
				encryptLBSBookCase = "";
			}
		}
		return encryptLBSBookCase;
	}

	/*
	 * AR 功能相關
	 * 
	 * 儲存手機目前的書櫃的書籍
	 */
	public void setPrefLbsArBookList(String lbsBookList) {
		// Encrypted storage of the bookcase book list.
		String PREF_LBSBOOKLIST = "lbs_ar_book_list";

		if (lbsBookList == null || lbsBookList.length() == 0) {
			lbsBookList = "";
		} else {
			// 用前四個字元來識別加密/非加密
			lbsBookList = "####" + lbsBookList;
		}
		mEncryptedSp.edit().putString(PREF_LBSBOOKLIST, lbsBookList).commit();
		// 清除NonEncrypted Sp內的資料
		mSP.edit().putString(PREF_LBSBOOKLIST, "").commit();
	};

	/** 取得手機目前的書櫃的書籍 */
	public String getPrefLbsArBookList() {
		// Same reading and moving rules as get18ProtectMiMa.
		String PREF_LBSBOOKLIST = "lbs_ar_book_list";
		String encryptLBSBookList = mEncryptedSp.getString(PREF_LBSBOOKLIST, "");
		if (encryptLBSBookList.length() == 0) {
			encryptLBSBookList = mSP.getString(PREF_LBSBOOKLIST, "");//非加密資料
			if (encryptLBSBookList.length() == 0) {
				return encryptLBSBookList;
			}
			if (encryptLBSBookList.startsWith("%%%%")) {
				//SP有加密資料
				String cipherText = encryptLBSBookList.substring(4);
				try {
					encryptLBSBookList = AESCrypt.decrypt(DES_KEY, cipherText);
					mEncryptedSp.edit().putString(PREF_LBSBOOKLIST, "####" + encryptLBSBookList).commit();
					mSP.edit().putString(PREF_LBSBOOKLIST, "").commit();
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					encryptLBSBookList = "";
				}
			} else {
				encryptLBSBookList = new String(Base64.decode(encryptLBSBookList, Base64.NO_WRAP));//非加密資料轉加密
				mEncryptedSp.edit().putString(PREF_LBSBOOKLIST, "####" + encryptLBSBookList).commit();
				mSP.edit().putString(PREF_LBSBOOKLIST, "").commit();
			}
		} else {
			if (encryptLBSBookList.startsWith("####")) {
				// 去掉存入用的開頭字串後返回
				encryptLBSBookList = encryptLBSBookList.substring(4);
			} else {
				encryptLBSBookList = "";
			}
		}
		return encryptLBSBookList;
	}

	/**
	 * 儲存 更新完成時間
	 *
	 * @param finishTime
	 */

	public void setBookListLastUpdate(String url, String shelfType, String cloudStyle, String finishTime) {
		// Stored in the "update booklist" file under prefix + url + "_" + shelfType + "_" +
		// cloudStyle, written with apply().
		HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE).edit().putString(PREF_BOOK_LIST_LAST_UPDATE+url+"_"+shelfType +"_"+ cloudStyle, finishTime).apply();
	}

	/**
	 * 取得 更新完成時間
	 * @return finishTime 完成時間
	 */
	public String getBookListLastUpdate(String url, String shelfType, String cloudStyle) {
		// "0" when no update time is stored for that combination.
		return HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE).getString(PREF_BOOK_LIST_LAST_UPDATE+url+"_"+shelfType +"_"+ cloudStyle, "0");

	}

	/**
	 * 得知第一次是否選定觀看閱讀教學底部項目
	 * @return
	 */
	public boolean isFooterItemSelectedFirstTime() {
		// Default false.
		return mSP.getBoolean(PREF_IS_FIRST_TIME_SET_FOOTER_ITEM, false);
	}

	/**
	 * 設定第一次選定觀看閱讀教學底部項目
	 * @param is
	 */
	public void setFooterItemSelectedFirstTime(boolean is) {
		mSP.edit().putBoolean(PREF_IS_FIRST_TIME_SET_FOOTER_ITEM, is).commit();
	}

	/**
	 * 是否需要檢查PIS閱讀回報
	 * 已登入時紀錄值為2, 未登入時為1
	 */
	public boolean isNeedToCheckPISReadingReport() {
		// 0 means never set, 1 was set while signed out, 2 while signed in; true only when the
		// stored value matches the current login state.
		int check = mSP.getInt(PREF_IS_NEED_TO_CHECK_PIS_READING_REPORT, 0);
		if(PersonalLogic.getInstance().isLogin()){
			// Example: set while a guest (1), then sign in → false until
			// setNeedToCheckPISReadingReport runs again.
			return check == 2;
		}
		else{
			return check == 1;
		}
	}

	public void setNeedToCheckPISReadingReport(){
		mSP.getInt(PREF_IS_NEED_TO_CHECK_PIS_READING_REPORT,0);
		// Records 2 when signed in and 1 otherwise.
		boolean need = PersonalLogic.getInstance().isLogin();
		if(need){
			mSP.edit().putInt(PREF_IS_NEED_TO_CHECK_PIS_READING_REPORT,2).commit();
		}
		else{
			mSP.edit().putInt(PREF_IS_NEED_TO_CHECK_PIS_READING_REPORT,1).commit();
		}

	}


	public String getStoreEntryUrl() {
		// Entry URLs default to "" and are written with apply().
		return mSP.getString(PREF_HAMIBOOK_STORE_URL, "");
	}

	public void setStoreEntryUrl(final String url) {
		mSP.edit().putString(PREF_HAMIBOOK_STORE_URL, url).apply();
	}


	public String getSaleEntryUrl() {
		return mSP.getString(PREF_HAMIBOOK_SALE_URL, "");
	}

	public void setSaleEntryUrl(final String url) {
		mSP.edit().putString(PREF_HAMIBOOK_SALE_URL, url).apply();
	}

	public String getDeviceLimitUrl() {
		return mSP.getString(PREF_HAMIBOOK_DEVICE_LIMIT_URL, "");
	}

	public void setDeviceLimitUrl(String url) {
		mSP.edit().putString(PREF_HAMIBOOK_DEVICE_LIMIT_URL, url).apply();
	}

	public String getFaqUrl() {
		return mSP.getString(PREF_HAMIBOOK_FAQ_URL, "");
	}

	public void setFaqUrl(String url) {
		mSP.edit().putString(PREF_HAMIBOOK_FAQ_URL, url).apply();
	}

	public String getSearchUrl() {
		return mSP.getString(PREF_HAMIBOOK_SEARCH_URL, "");
	}

	public void setSearchUrl(String url) {
		mSP.edit().putString(PREF_HAMIBOOK_SEARCH_URL, url).apply();
	}


	public String getTermsUrl() {
		return mSP.getString(PREF_HAMIBOOK_TERMS_URL, "");
	}

	public void setTermsUrl(String url) {
		mSP.edit().putString(PREF_HAMIBOOK_TERMS_URL, url).apply();
	}

	private String mGCMMessage = "";

	public String getGCMMessage() {
		// Rereads the file on every call; "" when unset.
		mGCMMessage = mSP.getString(PREF_GCM_MESSAGE, "");
		return mGCMMessage;
	}

	public void setGCMMessage(String message) {
		// Memory and file are updated together.
		mSP.edit().putString(PREF_GCM_MESSAGE, message).commit();
		mGCMMessage = message;
	}

	public void setArticleIDWaitForDelete(String uuid, String articleId) {
		// Prefix followed directly by the uuid.
		mSP.edit().putString(PREF_ARTICLE_CLOSE_AND_DELETE + uuid, articleId).apply();
	}

	public String getArticleIDWaitForDelete(String uuid) {
		return mSP.getString(PREF_ARTICLE_CLOSE_AND_DELETE + uuid, "");
	}


	public void setMissionCategoryLastSelected(String uuid ,String data) {
		// Prefix followed directly by the uuid; the getter defaults to "0".
		mSP.edit().putString(PREF_MISSION_CATEGORY_LAST_SELECTED + uuid, data).commit();
	}
	/**
	 * 取得最後瀏覽的 MissionCategory 類別ID
	 * <pre>
	 * all:0
	 * </pre>
	 */
	public String getMissionCategoryLastSelected(String uuid) {
		return mSP.getString(PREF_MISSION_CATEGORY_LAST_SELECTED + uuid, "0");
	}

	/**
	 * 儲存Blog分類的類別ID
	 */
	public void setBlogCategoryLastSelected(String blogUUID) {
		// The key suffix here comes from SystemManager's current user.
		mSP.edit().putString(
			PREF_BLOG_CATEGORY_LAST_SELECTED +
				SystemManager.getInstance().getCurrentUser(),
			blogUUID).apply();
	}

	/**
	 * 取得最後瀏覽的 Blog Category 類別ID
	 * <pre>
	 * 預設:-1
	 * </pre>
	 */
	public String getBlogArticleLastSelectedTypeId() {
		// The key suffix here is mAccount; default "-1".
		return mSP.getString(
			PREF_BLOG_CATEGORY_LAST_SELECTED+mAccount, "-1");
	}

	/**
	 * 記錄部落格分類被點擊次數
	 * 
	 * @param blogUUID      部落格UUID
	 * @param categoryName  分類名稱
	 */
	public void recordBlogCategoryClick(String blogUUID, String categoryName) {

		// Empty blog or category names are ignored.
		if (TextUtils.isEmpty(blogUUID) || TextUtils.isEmpty(categoryName)) {
			return;
		}
		// 獲取現有的點擊次數
		Map<String, Integer> categoryClickCount = getBlogCategoryClickMap(blogUUID);

		// 更新點擊次數
		int count = 0;
		// A first click starts from 0, so the stored count becomes 1; {"News":2} becomes
		// {"News":3}.
		if (categoryClickCount.containsKey(categoryName)) {
			count = categoryClickCount.get(categoryName);
		}
		count++;
		categoryClickCount.put(categoryName, count);

		// 儲存更新後的點擊次數
		saveBlogCategoryClickMap(blogUUID, categoryClickCount);
	}

	/**
	 * 從 SharedPreferences 中獲取指定 BlogUUID 的分類點擊次數
	 * 
	 * @param blogUUID 部落格UUID
	 * @return 分類點擊次數Map
	 */
	private Map<String, Integer> getBlogCategoryClickMap(String blogUUID) {
		// 獲取點擊次數的 JSON 字符串
		String json = mSP.getString(PREF_BLOG_CATEGORY_CLICK_COUNT + blogUUID, "");

		// A missing entry gives a new empty map.
		if (TextUtils.isEmpty(json)) {
			return new HashMap<>();
		} else {
			try {
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, Integer>>(){}.getType();
				// JSON 字符串轉換為 Map 對象
				return gson.fromJson(json, type);
			} catch (Exception e) {
				// Unparseable JSON also gives an empty map, which the next save writes over the
				// bad entry.
				return new HashMap<>();
			}
		}
	}

	/**
	 * 將更新後的分類點擊次數 Map 存儲到 SharedPreferences
	 * 
	 * @param blogUUID 部落格 UUID
	 * @param categoryClickCount 分類點擊次數 Map
	 */
	private void saveBlogCategoryClickMap(String blogUUID, Map<String, Integer> categoryClickCount) {
		// Map 轉換為 JSON 字符串
		Gson gson = new Gson();
		// The whole map is written back as one JSON string with apply().
		String json = gson.toJson(categoryClickCount);
		mSP.edit().putString(PREF_BLOG_CATEGORY_CLICK_COUNT + blogUUID, json).apply();
	}

	/**
	 * 獲取指定 BlogUUID 的分類點擊次數排行（由多至少）
	 * 
	 * @param blogUUID 部落格UUID
	 * @return 分類名稱排行列表
	 */
	public ArrayList<String> getBlogCategoryClickRank(String blogUUID) {
		// 獲取點擊次數 Map
		Map<String, Integer> categoryClickCount = getBlogCategoryClickMap(blogUUID);

		// No clicks → empty list.
		if (categoryClickCount.isEmpty()) {
			return new ArrayList<>();
		}

		// 將 Map 轉換為 List 以便進行排序
		List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(categoryClickCount.entrySet());

		// 根據點擊次數由多至少排序
		Collections.sort(sortedEntries, (entry1, entry2) ->
			entry2.getValue().compareTo(entry1.getValue())
		);

		// 結果提取排序後的分類名稱
		ArrayList<String> rank = new ArrayList<>();
		// Sorted by count, highest first: {"A":3,"B":5} → ["B","A"]; ties keep the map's unordered
		// iteration order.
		for (Map.Entry<String, Integer> entry : sortedEntries) {
			rank.add(entry.getKey());
		}

		return rank;
	}

	/**
	 * 儲存使用者的 X-XSRF-TOKEN 設定
	 * 
	 * @param uUID
	 *            使用者的 UUID
	 * @param messageEncoded
	 *            XSRF TOKEN Encode 後的 Message
	 * @return 儲存設定結果
	 */
	public boolean setMissionXSRFTOKEN(final String uUID, final String messageEncoded) {
		// Returns false and writes nothing when the uUID or the value is null or empty.
		if (uUID == null || uUID.length() == 0) {
			return false;
		}
		if (messageEncoded == null || messageEncoded.length() == 0) {
			return false;
		}

		SharedPreferences.Editor editor = mSP.edit();
		final String prefKey = PREF_MISSION_AUTH_COOKIE_XSRF_TOKEN + uUID;
		// Returns the commit result, so false also covers a failed disk write.
		final boolean isResult = editor.putString(prefKey, messageEncoded).commit();

		return isResult;
	}

	/**
	 * 儲存使用者的 HAMI_SESSIONS 設定
	 * 
	 * @param uUID
	 *            使用者的 UUID
	 * @param messageEncoded
	 *            HAMI SESSION Encode 後的 Message
	 * @return 儲存設定結果
	 */
	public boolean setMissionHamiSessions(final String uUID, final String messageEncoded) {
		// Same checks and return rule as setMissionXSRFTOKEN.
		if (uUID == null || uUID.length() == 0) {
			return false;
		}
		if (messageEncoded == null || messageEncoded.length() == 0) {
			return false;
		}

		SharedPreferences.Editor editor = mSP.edit();
		final String prefKey = PREF_MISSION_AUTH_COOKIE_HAMI_SESSIONS + uUID;
		final boolean isResult = editor.putString(prefKey, messageEncoded).commit();

		return isResult;
	}

	public String getMissionXSRFTOKEN(final String uUID) {
		// "" when nothing is stored for the uUID.
		final String prefKey = PREF_MISSION_AUTH_COOKIE_XSRF_TOKEN + uUID;
		return mSP.getString(prefKey, "");
	}

	public String getMissionHamiSessions(final String uUID) {
		final String prefKey = PREF_MISSION_AUTH_COOKIE_HAMI_SESSIONS + uUID;
		return mSP.getString(prefKey, "");
	}

	/**
	 * 儲存使用者的 X_CSRF_TOKEN 與 X_AUTH_TOKEN 設定
	 * 
	 * @param uUID
	 *            使用者的 UUID
	 * @param xCSRFTokenEncoded
	 *            XCSRF Encode 後的 Message
	 * @param xAuthTokenEncoded
	 *            XAuth Encode 後的 Message
	 * @return 儲存設定結果
	 */
	public MissionToken setMissionAuthToken(final String uUID, final String xCSRFTokenEncoded, final String xAuthTokenEncoded) {
		// Any empty input returns null before anything is written.
		if (uUID == null || uUID.length() == 0) {
			return null;
		}
		if (xCSRFTokenEncoded == null || xCSRFTokenEncoded.length() == 0) {
			return null;
		}
		if (xAuthTokenEncoded == null || xAuthTokenEncoded.length() == 0) {
			return null;
		}
		// The two tokens are committed separately, then returned together in a MissionToken.
		String prefKey = PREF_MISSION_AUTHENTICATION_X_CSRF_TOKEN + uUID;
		mSP.edit().putString(prefKey, xCSRFTokenEncoded).commit();
		prefKey = PREF_MISSION_AUTHENTICATION_X_AUTH_TOKEN + uUID;
		mSP.edit().putString(prefKey, xAuthTokenEncoded).commit();
		final MissionToken missionToken = new MissionToken().setX_CSRF_TOKEN(xCSRFTokenEncoded).setX_AUTH_TOKEN(xAuthTokenEncoded);
		return missionToken;
	}

	public void clearMissionAuthToken(final String uUID) {
		if (uUID == null || uUID.length() == 0) return;
		// Writes "" to both entries rather than removing them, which makes getMissionAuthToken
		// return null afterwards.
		mSP.edit().putString(PREF_MISSION_AUTHENTICATION_X_CSRF_TOKEN + uUID, "").commit();
		mSP.edit().putString(PREF_MISSION_AUTHENTICATION_X_AUTH_TOKEN + uUID, "").commit();
	}

	public MissionToken getMissionAuthToken(final String uUID) {
		if (uUID == null || uUID.length() == 0) {
			return null;
		}
		// Returns null unless both tokens are non-empty.
		final String x_CSRF_token = mSP.getString(PREF_MISSION_AUTHENTICATION_X_CSRF_TOKEN + uUID, "");
		final String x_auth_token = mSP.getString(PREF_MISSION_AUTHENTICATION_X_AUTH_TOKEN + uUID, "");
		if (x_CSRF_token == null || x_CSRF_token.length() == 0) {
			return null;
		}
		if (x_auth_token == null || x_auth_token.length() == 0) {
			return null;
		}
		final MissionToken missionToken = new MissionToken().setX_CSRF_TOKEN(x_CSRF_token).setX_AUTH_TOKEN(x_auth_token);
		return missionToken;
	}

	public void setIsGettingMissionAuthToken(final String uUID, final boolean isGetting) {
		// Per-uUID flag, default false.
		mSP.edit().putBoolean(PREF_MISSION_IS_GETTING_AUTHTOKEN + uUID, isGetting).commit();
	}

	public boolean getIsGettingMissionAuthToken(final String uUID) {
		return mSP.getBoolean(PREF_MISSION_IS_GETTING_AUTHTOKEN + uUID, false);
	}

	public void setMissionPoints(String uUID, int data) {
		// Point counts per uUID, default 0.
		mSP.edit().putInt(PREF_MISSION_POINTS + uUID, data).commit();
	}

	public void setMissionExpiringPoints(String uUID, int data) {
		mSP.edit().putInt(PREF_MISSION_EXPIRING_POINTS + uUID, data).commit();
	}

	public void setPrefMissionPointsExpirationDate(String uUID, long unixTime) {
		// Expiration time per uUID as a long, default 0.
		mSP.edit().putLong(PREF_MISSION_POINTS_EXPIRATION_DATE + uUID, unixTime).commit();
	}

	public int getMissionPoints(String uUID) {
		return mSP.getInt(PREF_MISSION_POINTS + uUID, 0);
	}

	public int getMissionExpiringPoints(String uUID) {
		return mSP.getInt(PREF_MISSION_EXPIRING_POINTS + uUID, 0);
	}

	public long getMissionPointExpirationDate(String uUID) {
		return mSP.getLong(PREF_MISSION_POINTS_EXPIRATION_DATE + uUID, 0L);
	}

	public void setMissionExchangeRecord(String uUID ,String data) {
		// Exchange record string per uUID; the getter defaults to "0".
		mSP.edit().putString(PREF_MISSION_EXCHANGE_RECORD + uUID, data).commit();
	}

	public String getMissionExchangeRecord(String uUID) {
		return mSP.getString(PREF_MISSION_EXCHANGE_RECORD + uUID, "0");
	}

	public void setShowPermissionAuthForMoniterNotificationOrNot(boolean has) {
		// Default false.
		mSP.edit().putBoolean(PREF_NOTIFICATION_MONITER_SERVICE_AUTH, has).commit();
	}

	public boolean hasShowedPermissionAuthForMoniterNotification() {
		return mSP.getBoolean(PREF_NOTIFICATION_MONITER_SERVICE_AUTH, false);
	}

	public void setIs7DaysEvaluationUser(String uUID ,boolean has) {
		// Per-uUID flag, default false.
		mSP.edit().putBoolean(PREF_IS_7DAYS_EVALUATION_USER + uUID, has).commit();
	}

	public boolean Is7DaysEvaluationUser(String uUID) {
		return mSP.getBoolean(PREF_IS_7DAYS_EVALUATION_USER + uUID, false);
	}

	/**
	 * 儲存體驗期限(秒), 同時計算剩餘秒數
	 */
	public void setExperienceDeadline(String deadline) {
		// The deadline is in epoch seconds. The countdown stores deadline minus now: deadline 5000
		// at now 4000 → "1000", and an empty deadline stores "". Non-numeric text makes
		// Long.parseLong throw.
		mSP.edit().putString(PREF_EXPERIENCE_DEADLINE, deadline).commit();
		setExperienceCountDown(deadline != null && deadline.length() > 0
				? "" + (Long.parseLong(deadline) - System.currentTimeMillis() / 1000L) : "");
	}

	/**
	 * True if the shelf was already switched to the specific category during the current
	 * experience (keyed by its deadline); the first call for an experience records the switch.
	 */
	public boolean checkExperienceIsSwitchToSpecficCategory() {
		// Uses the deadline string as the key suffix, so a new deadline starts with an unset flag.
		String key = PREF_EXPERIENCE_SWITCHED_CATEGORY + getExperienceDeadline();
		boolean switched = mSP.getBoolean(key, false);
		// The first call for a deadline records the switch and returns false; later calls return
		// true.
		if (!switched)
			mSP.edit().putBoolean(key, true).commit();
		return switched;
	}

	public String getExperienceDeadline() {
		// "" when no deadline is stored.
		return mSP.getString(PREF_EXPERIENCE_DEADLINE, "");
	}

	public void setExperienceCountDown(String countDown) {
		// Countdown string as computed by setExperienceDeadline; "" when unset.
		mSP.edit().putString(PREF_EXPERIENCE_COUNTDOWN, countDown).commit();
	}

	public String getExperienceCountDown() {
		return mSP.getString(PREF_EXPERIENCE_COUNTDOWN, "");
	}

	public void setExperienceBranchID(String branchId) {
		mSP.edit().putString(PREF_EXPERIENCE_BRANCHID, branchId).commit();
	}

	public String getExperienceBranchID() {
		return mSP.getString(PREF_EXPERIENCE_BRANCHID, "");
	}

	public void setExperienceCompanyID(String companyId) {
		mSP.edit().putString(PREF_EXPERIENCE_COMPANYID, companyId).commit();
	}

	public String getExperienceCompanyID() {
		return mSP.getString(PREF_EXPERIENCE_COMPANYID, "");
	}

	public void setExperienceUnitCode(String unitCode) {
		mSP.edit().putString(PREF_EXPERIENCE_UNITCODE, unitCode).commit();
	}

	public String getExperienceUnitCode() {
		return mSP.getString(PREF_EXPERIENCE_UNITCODE, "");
	}

	public void setExperienceRunID(String runId) {
		mSP.edit().putString(PREF_EXPERIENCE_RUNID, runId).commit();
	}

	public String getExperienceRunID() {
		return mSP.getString(PREF_EXPERIENCE_RUNID, "");
	}

	public void setExperienceUseType(String useType) {
		mSP.edit().putString(PREF_EXPERIENCE_USETYPE, useType).commit();
	}

	public String getExperienceUseType() {
		return mSP.getString(PREF_EXPERIENCE_USETYPE, "");
	}

	/**
	 * TTS 選項顯示/隱藏
	 * 
	 * @param show
	 */
	public void setPrefTTSOptionShowHide(boolean show){
		// Written with apply(); default true.
		mSP.edit().putBoolean(PREF_TTS_OPTION_SHOW_HIDE, show).apply();
	}

	/**
	 * TTS 選項顯示/隱藏
	 */
	public boolean isPrefTTSOptionShowHide(){
		return mSP.getBoolean(PREF_TTS_OPTION_SHOW_HIDE, true);
	}

	/**
	 * TTS 音調, 超出1~3時設為1
	 * 
	 * @param tone
	 */
	public void setPrefTTSOptionTone(int tone){
		// Out-of-range tones become 1: 0 → 1, 4 → 1, 2 stays 2.
		if (tone < 1 || tone > 3) {
			tone = 1;
		}
		mSP.edit().putInt(PREF_TTS_OPTION_TONE, tone).apply();
	}

	/**
	 * TTS 音調
	 */
	public int getPrefTTSOptionTone(){
		// Default 1.
		return mSP.getInt(PREF_TTS_OPTION_TONE, 1);
	}

	/**
	 * 新方案優惠券
	 */
	public void setCouponNewPackage(String uUID, String coupon) {
		// Coupon string per uUID; "" when unset.
		mSP.edit().putString(PREF_COUPON_NEW_PACKAGE + uUID, coupon).commit();
	}

	/**
	 * 新方案優惠券
	 */
	public String getCouponNewPackage(String uUID) {
		return mSP.getString(PREF_COUPON_NEW_PACKAGE + uUID, "");
	}

	/**
	 * 自訂歡迎頁
	 */
	@Deprecated
	public void setWelcomeDir(String dir) {
		mSP.edit().putString(PREF_CUSTOM_WELCOME_DIR, dir).commit();
	}

	/**
	 * 自訂歡迎頁
	 */
	@Deprecated
	public String getWelcomeDir() {
		return mSP.getString(PREF_CUSTOM_WELCOME_DIR, "");
	}

	/**
	 * 購物車
	 */
	public void addUnSendIapToken(IapUnSendData data){
		// Entries missing an item id or token are ignored.
		if (data.itemId == null || data.itemId.length() == 0) return;
		if (data.token == null || data.token.length() == 0) return;
		List<IapUnSendData> dataList = getUnSendIapTokenList();
		// Merging into the current list is done by IapUnSendData.ListAddData.
		dataList = IapUnSendData.ListAddData(data, dataList);
		// Nothing is written when the merged list comes back null or empty.
		if (dataList == null || dataList.size() == 0) return;
		// Stored per account through IapUnSendData.ListToString, written with apply().
		mSP.edit().putString(UN_SEND_IAP_TOKEN + mAccount, IapUnSendData.ListToString(dataList)).apply();
	}

	/**
	 * 購物車
	 */
	public void delUnSendIapToken(IapUnSendData data){
		// Same input checks as addUnSendIapToken.
		if (data.itemId == null || data.itemId.length() == 0) return;
		if (data.token == null || data.token.length() == 0) return;
		List<IapUnSendData> dataList = getUnSendIapTokenList();
		dataList = IapUnSendData.ListDelData(data, dataList);
		// An emptied list removes the key instead of storing an empty string.
		if (dataList == null || dataList.size() == 0) {
			mSP.edit().remove(UN_SEND_IAP_TOKEN + mAccount).apply();
			return;
		}
		mSP.edit().putString(UN_SEND_IAP_TOKEN + mAccount, IapUnSendData.ListToString(dataList)).apply();
	}

	/**
	 * 購物車
	 */
	public void clearUnSendIapToken(){
		// Removes the current account's list.
		mSP.edit().remove(UN_SEND_IAP_TOKEN + mAccount).apply();
	}

	/**
	 * 購物車
	 */
	public List<IapUnSendData> getUnSendIapTokenList(){
		// "" when the account has no pending entries; parsing is left to
		// IapUnSendData.StringToList.
		final String userIapUnSendData = mSP.getString(UN_SEND_IAP_TOKEN + mAccount, "");
		List<IapUnSendData> dataList = IapUnSendData.StringToList(userIapUnSendData);
		return dataList;
	}

	/**
	 * 購物車，鎖住項目
	 */
	public void addIapLockedPkg(String itemId){
		// Empty ids are ignored, and an id already locked is not added twice.
		if (itemId == null || itemId.length() == 0) return;
		String[] list = getIapLockedPkg();
		if (list != null && list.length > 0 && Arrays.asList(list).contains(itemId)) return;
		String out = "";
		if (list != null && list.length > 0) out = TextUtils.join(",", list);
		// A comma is added only when the list is non-empty: "a,b" plus "c" → "a,b,c"; an empty
		// list plus "c" → "c".
		out += out.length() <= 0 ? "" : ",";
		out += itemId;
		mSP.edit().putString(IAP_LOCKED_PKG + mAccount, out).apply();
	}

	/**
	 * 購物車，解鎖項目
	 */
	public void delIapLockedPkg(String itemId){
		// Returns early when the id is empty, nothing is locked, or the id is absent.
		if (itemId == null || itemId.length() == 0) return;
		String[] list = getIapLockedPkg();
		if (list == null || list.length == 0) return;
		if (!Arrays.asList(list).contains(itemId)) return;
		String out = "";
		// Rebuilds the list without the id: "a,b,c" minus "b" → "a,c".
		for(String id : list) {
            if (!id.equals(itemId)) {
                out += out.length() > 0 ? "," : "";
                out += id;
            }
		}
		// Removing the last id deletes the key, so getIapLockedPkg then returns null.
		if (out.length() == 0) {
			mSP.edit().remove(IAP_LOCKED_PKG + mAccount).apply();
			return;
		}
		mSP.edit().putString(IAP_LOCKED_PKG + mAccount, out).apply();
	}

	/**
	 * 購物車，全解鎖
	 */
	public void clearIapLockedPkg(){
		// Removes the current account's locked list.
		mSP.edit().remove(IAP_LOCKED_PKG + mAccount).apply();
	}

	/**
	 * 購物車，取得鎖起來的商品
	 */
	public String[] getIapLockedPkg(){
		// Null rather than an empty array when nothing is locked.
		final String data = mSP.getString(IAP_LOCKED_PKG + mAccount, "");
		if (data.length() > 0) return data.split(",");
		return null;
	}

	/**
	 * 說書人, 記錄最後選擇的類別
	 */
	public void setAudioBookCategoryLastSelected(String CategoryId) {
		// The key suffix comes from SystemManager's current user.
		mSP.edit().putString(PREF_AUDIO_BOOK_CAGEGORY_LAST_SELECTED + SystemManager.getInstance().getCurrentUser(), CategoryId).apply();
	}

	/**
	 * 說書人, 取得最後選擇的類別
	 */
	public String getAudioBookLastSelectedCategory() {
		// The key suffix is mAccount; default "-1".
		return mSP.getString(
				PREF_AUDIO_BOOK_CAGEGORY_LAST_SELECTED + mAccount, "-1");
	}

	/**
	 * 說書人, 紀錄全列表最新版本
	 * 
	 * @param value
	 */
	public void setAudioBookListLastUpdate(String account,String shelfType,String srchConfig,String value) {
		// Key is prefix + account + shelfType + srchConfig with no separators.
		mSP.edit().putString(PREF_AUDIO_BOOKLIST_BY_CATEGORY_LASTUPDATE + account+shelfType+srchConfig, value).commit();
	}

	/**
	 * 說書人, 取回全列表最新版本
	 * @param srchConfig 額外識別
	 * @return
	 */
	public String getAudioBookListLastUpdate(String account,String shelfType,String srchConfig) {
		// "" when no version is stored.
		return mSP.getString(PREF_AUDIO_BOOKLIST_BY_CATEGORY_LASTUPDATE + account+shelfType+srchConfig, "");
	}

	/** 是否提示有未讀訊息 */
	public boolean getIsNotifyUnread() {
		// Default true.
		return mSP.getBoolean(PREF_IS_NOTIFY_UNREAD, true);
	}

	/** 是否提示有未讀訊息 */
	public void setIsNotifyUnread(boolean isnotify) {
		// Written with apply().
		mSP.edit().putBoolean(PREF_IS_NOTIFY_UNREAD, isnotify).apply();
	}

	/** 是否提示有訂閱書籍的折扣書 */
	public boolean getIsNotifyDiscount() {
		// Default true.
		return mSP.getBoolean(PREF_IS_NOTIFY_DISCOUNT, true);
	}

	/** 是否提示有訂閱書籍的折扣書 */
	public void setIsNotifyDiscount(boolean isnotify) {
		mSP.edit().putBoolean(PREF_IS_NOTIFY_DISCOUNT, isnotify).apply();
	}

	/**
	 * 是否要顯示說書人狀態列
	 * 
	 * @return
	 */
	public boolean getIsNotifyAudioStatusbar() {
		// Default true.
		return mSP.getBoolean(PREF_IS_NOTIFY_AUDIO_STSTUSBAR, true);
	}

	/**
	 * 是否要顯示說書人狀態列
	 */
	public void setIsNotifyAudioStatusbar(boolean isnotify) {
		mSP.edit().putBoolean(PREF_IS_NOTIFY_AUDIO_STSTUSBAR, isnotify).apply();
	}

	/**
	 * 推播同步時間
	 * 
	 * @param time
	 */
	public void setPushSyncTime(String account, String time) {
		// Key is prefix + account; the getter returns "" when unset.
		mSP.edit().putString(PREF_PUSH_SYNC_TIME + account, time).apply();
	}

	public String getPushSyncTime(String account) {
		return mSP.getString(PREF_PUSH_SYNC_TIME + account, "");
	}

	/**
	 * 儲存是否已提示數據節省模式
	 */
	public void setDataSaverNotified(String netcafe, boolean is) {
		// Key is prefix + the network string; default false.
		mSP.edit().putBoolean(PREF_NOTIFY_UNDER_DATA_SAVER + netcafe, is).apply();
	}

	/**
	 * 取得是否已提示數據節省模式
	 */
	public boolean getDataSaverNotified(String netcafe) {
		return mSP.getBoolean(PREF_NOTIFY_UNDER_DATA_SAVER + netcafe, false);
	}

	/**
	 * 存下通知彈窗版本
	 * @param version
	 */
	public void setNotificationDiaVersion(String version) {
		// Dialog fields from here on are plain strings or booleans written with apply(), with ""
		// or false as defaults.
		mSP.edit().putString(PREF_NOTIFICATION_DIA_VERSION, version).apply();
	}

	/**
	 * 取得通知彈窗版本
	 * @return String
	 */
	public String getNotificationDiaVersion() {
		return mSP.getString(PREF_NOTIFICATION_DIA_VERSION, "");
	}

	/**
	 * 存下開啟彈窗時間從幾點開始
	 * @param value
	 */
	public void setNotificationDiaStartTime(String value) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_STARTTIME, value).apply();
	}

	/**
	 * 取得開啟彈窗時間從幾點開始
	 * @return String
	 */
	public String getNotificationDiaStartTime() {
		return mSP.getString(PREF_NOTIFICATION_DIA_STARTTIME, "");
	}

	/**
	 * 存下開啟彈窗時間到幾點結束
	 * @param value
	 */
	public void setNotificationDiaEndTime(String value) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_ENDTIME, value).apply();
	}

	/**
	 * 取得開啟彈窗時間到幾點結束
	 * @return String
	 */
	public String getNotificationDiaEndTime() {
		return mSP.getString(PREF_NOTIFICATION_DIA_ENDTIME, "");
	}

	/**
	 * 存下推送訊息抬頭
	 * @param value
	 */
	public void setNotificationDiaPushTitle(String value) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_PUSHTITLE, value).apply();
	}

	/**
	 * 取得推送訊息抬頭
	 * @return String
	 */
	public String getNotificationDiaPushTitle() {
		return mSP.getString(PREF_NOTIFICATION_DIA_PUSHTITLE, "");
	}

	/**
	 * 存下推送訊息內容
	 * @param value
	 */
	public void setNotificationDiaPushNote(String value) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_PUSHNOTE, value).apply();
	}

	/**
	 * 取得推送訊息內容
	 * @return String
	 */
	public String getNotificationDiaPushNote() {
		return mSP.getString(PREF_NOTIFICATION_DIA_PUSHNOTE, "");
	}

	/**
	 * 存下推送訊息點擊
	 * @param value
	 */
	public void setNotificationDiaPushClick(String value) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_PUSHCLICK, value).apply();
	}

	/**
	 * 取得推送訊息點擊
	 * @return String
	 */
	public String getNotificationDiaPushClick() {
		return mSP.getString(PREF_NOTIFICATION_DIA_PUSHCLICK, "");
	}

	/**
	 * 存下彈窗訊息內容的有登入者文字
	 * @param value
	 */
	public void setNotificationDiaDialogNoteForUser(String value) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_USER, value).apply();
	}

	/**
	 * 取得彈窗訊息內容的有登入者文字
	 * @return String
	 */
	public String getNotificationDiaDialogNoteForUser() {
		return mSP.getString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_USER, "");
	}

	/**
	 * 存下彈窗訊息內容的Guest登入者文字
	 * @param value
	 */
	public void setNotificationDiaDialogNoteForGuest(String value) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_GUEST, value).apply();
	}

	/**
	 * 取得彈窗訊息內容的Guest登入者文字
	 * @return String
	 */
	public String getNotificationDiaDialogNoteForGuest() {
		return mSP.getString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_GUEST, "");
	}

	/**
	 * 存下彈窗點擊
	 * @param value
	 */
	public void setNotificationDiaDialogClick(String value) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_DIALOG_CLICK, value).apply();
	}

	/**
	 * 取得彈窗點擊
	 * @return String
	 */
	public String getNotificationDiaDialogClick() {
		return mSP.getString(PREF_NOTIFICATION_DIA_DIALOG_CLICK, "");
	}

	/**
	 * 存下跳轉到Mission的按鈕文字
	 * @param value
	 */
	public void setNotificationDiaMissionClick(String value) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_MISSION_CLICK, value).apply();
	}

	/**
	 * 取得跳轉到Mission的按鈕文字
	 * @return String
	 */
	public String getNotificationDiaMissionClick() {
		return mSP.getString(PREF_NOTIFICATION_DIA_MISSION_CLICK, "");
	}

	/**
	 * 存下是否已推送通知
	 * @param value
	 */
	public void setNotificationDiaIsNotified(boolean value) {
		mSP.edit().putBoolean(PREF_NOTIFICATION_DIA_IS_NOTIFIED, value).apply();
	}

	/**
	 * 取得是否已推送通知
	 * @return boolean
	 */
	public boolean getNotificationDiaIsNotified() {
		return mSP.getBoolean(PREF_NOTIFICATION_DIA_IS_NOTIFIED, false);
	}

	/**
	 * 存下是否已顯示通知彈窗
	 * @param value
	 */
	public void setNotificationDiaIsShowDialog(boolean value) {
		mSP.edit().putBoolean(PREF_NOTIFICATION_DIA_IS_SHOW_DIALOG, value).apply();
	}

	/**
	 * 取得是否已顯示通知彈窗
	 * @return boolean
	 */
	public boolean getNotificationDiaIsShowDialog() {
		return mSP.getBoolean(PREF_NOTIFICATION_DIA_IS_SHOW_DIALOG, false);
	}

	/**
	 * 存下彈窗訊息內容的登入者文字
	 * @param value
	 */
	public void setNotificationDiaDialogNoteLogin(String value) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_LOGIN, value).apply();
	}

	/**
	 * 取得彈窗訊息內容的登入者文字
	 * @return String
	 */
	public String getNotificationDiaDialogNoteLogin() {
		return mSP.getString(PREF_NOTIFICATION_DIA_DIALOG_NOTE_LOGIN, "");
	}

	/**
	 * 存下彈窗的url
	 * @param value
	 */
	public void setNotificationDiaDialogUrl(String value) {
		mSP.edit().putString(PREF_NOTIFICATION_DIA_URL, value).apply();
	}

	/**
	 * 取得彈窗的url
	 * @return String
	 */
	public String getNotificationDiaDialogUrl() {
		// "" when no dialog URL is stored.
		return mSP.getString(PREF_NOTIFICATION_DIA_URL, "");
	}

	/**
	 * 儲存 LBS 登入帳號
	 * @param lbsLoginName
	 */
	public void setLBSLoginTPUUsername(final String lbsLoginName){
		// Written with apply().
		mSP.edit().putString(PREF_LBS_LOGIN_TPU_USERNAME, lbsLoginName).apply();
	}

	/**
	 * 取得 LBS 登入帳號, 沒有時回傳LoginFragment.UUID
	 */
	public String getLBSLoginTPUUsername(){
		// An empty or missing name is replaced by LoginFragment.UUID, so this returns "" only if
		// that value is "".
		String gotPassWord = mSP.getString(PREF_LBS_LOGIN_TPU_USERNAME, "");
		if (gotPassWord.isEmpty())
			gotPassWord = LoginFragment.UUID;
		return gotPassWord;
	}

	public void setShowWebViewCookiesNotified(boolean value) {
		// Default false.
		mSP.edit().putBoolean(PREF_WEBVIEW_COOKIES_NOTIFIED,value).apply();
	}

	public boolean getShowWebViewCookiesNotified() {
		return mSP.getBoolean(PREF_WEBVIEW_COOKIES_NOTIFIED,false);
	}

	public void setARBookcaseDownloadId(long id){
		// Default 0 when no download id is stored.
		mSP.edit().putLong(PREF_AR_BOOKCASE_DOWNLOAD_ID, id).apply();
	}

	public long getARBookcaseDownloadId(){
		return mSP.getLong(PREF_AR_BOOKCASE_DOWNLOAD_ID, 0L);
	}

	/**
	 * 說書人, 記錄播放上下文
	 * 
	 * @param audioLinkId
	 * @param userId
	 * @param categoryId
	 * @param bookId
	 *            三者皆有值時以%串接儲存, 否則存空字串
	 */
	public void setAudioBookLastPlayParam(String audioLinkId, String userId,
				 String categoryId, String bookId) {
		// Stored as "user%category%book", e.g. "u1%c2%b3"; if any of the three is null or empty,
		// "" is stored instead.
		String newaudioPre = "";
		if (userId != null && userId.length() != 0) {
			if (categoryId != null && categoryId.length() != 0) {
				if (bookId != null && bookId.length() != 0) {
					newaudioPre = userId + "%" + categoryId + "%" + bookId;
				}
			}
		}
		// Keyed by prefix + audioLinkId.
		mSP.edit().putString(PREF_AUDIO_BOOK_LAST_PLAY_PARAM + audioLinkId, newaudioPre).apply();
	}

	/**
	 * 說書人
	 * 
	 * @param audioLinkId
	 * @return 獲得播放上下文
	 */
	public String getAudioBookLastPlayParam(String audioLinkId) {
		// "" when no play context is stored.
		return mSP.getString(PREF_AUDIO_BOOK_LAST_PLAY_PARAM+ audioLinkId, "");
	}

	/**
	 * 說書人
	 * 
	 * @param audioLinkId
	 * @param index
	 *            播放的索引
	 */
	public void setAudioBookLastPlayIndex(String audioLinkId, int index) {
		// Index per audioLinkId; the getter defaults to -1.
		mSP.edit().putInt(PREF_AUDIO_BOOK_LAST_PLAY_INDEX + audioLinkId, index).apply();
	}

	/**
	 * 說書人
	 * 
	 * @param audioLinkId
	 * @return 播放的索引
	 */
	public int getAudioBookLastPlayIndex(String audioLinkId) {
		return mSP.getInt(PREF_AUDIO_BOOK_LAST_PLAY_INDEX + audioLinkId, -1);
	}

	/**
	 * 說書人
	 * 
	 * @param audioLinkId
	 * @param time
	 *            Play Time
	 */
	public void setAudioBookLastPlayTime(String audioLinkId, long time) {
		// Play time per audioLinkId; the getter defaults to 0.
		mSP.edit().putLong(PREF_AUDIO_BOOK_LAST_PLAY_TIME + audioLinkId, time).apply();
	}

	/**
	 * 說書人
	 * 
	 * @param audioLinkId
	 * @return 獲得最後一次播放 Time
	 */
	public long getAudioBookLastPlayTime(String audioLinkId) {
		return mSP.getLong(PREF_AUDIO_BOOK_LAST_PLAY_TIME + audioLinkId, 0);
	}

	public void setReadARLocalFile(boolean ison) {
		// Default false.
		mSP.edit().putBoolean(PREF_READ_AR_LOCAL_FILE, ison).apply();
	}

	public boolean getReadARLocalFile() {
		return mSP.getBoolean(PREF_READ_AR_LOCAL_FILE, false);
	}


	public void
	setLastTimeBoughtBook(int count) {
		// Count stored as an int; default 0.
		mSP.edit().putInt(PREF_LAST_TIME_BOUGHT_BOOK, count).apply();
	}

	public int getLastTimeBoughtBook() {
		return mSP.getInt(PREF_LAST_TIME_BOUGHT_BOOK, 0);
	}


	public void setARBookshelfSelected(String oId, int index) {
		// Index per oId; -1 when unset.
		mSP.edit().putInt(PREF_AR_BOOKSHELF_SELECTED + oId, index).apply();
	}

	public int getARBookshelfSelected(String oId) {
		return mSP.getInt(PREF_AR_BOOKSHELF_SELECTED + oId, -1);
	}

	/**
	 * @param isBlack
	 *            true:設定黑白  false:恢復設定
	 */
	public void setPrefEPaperMode(boolean isBlack){
		// Written with apply(); default false.
		mSP.edit().putBoolean(PREF_SWITCH_EPAPER_MODE, isBlack).apply();
	}

	/**
	 * @return 是否為黑白模式
	 */
	public boolean getPrefEPaperMode(){
		return mSP.getBoolean(PREF_SWITCH_EPAPER_MODE, false);
	}

	/**
	 * 閱讀器是否有翻頁動畫
	 * @param animation
	 *            true:使用  false:無
	 */
	public void setPrefPageTurningAnimation(boolean animation){
		// Default true.
		mSP.edit().putBoolean(PREF_PAGE_TURNING_ANIMATION, animation).apply();
	}

	/**
	 * @return 閱讀器是否有翻頁動畫
	 */
	public boolean getPrefPageTurningAnimation(){
		return mSP.getBoolean(PREF_PAGE_TURNING_ANIMATION, true);
	}

	/**
	 * 閱讀器是否允許點按翻頁
	 * @param isAllow
	 *            true:允許  false:禁止
	 */
	public void setPrefPageMethodByClick(boolean isAllow){
		// Default false.
		mSP.edit().putBoolean(PREF_PAGE_METHOD_BY_CLICK, isAllow).apply();
	}

	/**
	 * @return 閱讀器是否允許點按翻頁
	 */
	public boolean getPrefPageMethodByClick(){
		return mSP.getBoolean(PREF_PAGE_METHOD_BY_CLICK, false);
	}

	/**
	 * 閱讀器是否允許音量翻頁
	 * @param isAllow
	 *            true:允許  false:禁止
	 */
	public void setPrefPageMethodByVolume(boolean isAllow){
		// Default false.
		mSP.edit().putBoolean(PREF_PAGE_METHOD_BY_VOLUME, isAllow).apply();
	}

	/**
	 * @return 閱讀器是否允許音量翻頁
	 */
	public boolean getPrefPageMethodByVolume(){
		return mSP.getBoolean(PREF_PAGE_METHOD_BY_VOLUME, false);
	}

	/**
	 * 閱讀器是否使用捲頁模式
	 * @param isScroll
	 *            true:允許  false:禁止
	 */
	public void setPrefPageModeByScroll(boolean isScroll){
		// Default false.
		mSP.edit().putBoolean(PREF_PAGE_MODE_BY_SCROLL, isScroll).apply();
	}

	/**
	 * @return 閱讀器是否使用捲頁模式
	 */
	public boolean isPrefPageModeByScroll(){
		return mSP.getBoolean(PREF_PAGE_MODE_BY_SCROLL, false);
	}

	/**
	 * @param type
	 *            閱讀器字體樣式之對齊方式
	 */
	public void setPrefAlignOptions(int type) {
		// Alignment code stored as an int; default 0.
		mSP.edit().putInt(PREF_EPUB_CSS_ALIGN_OPTIONS, type).apply();
	}

	/**
	 * @return 取得閱讀器字體樣式之對齊方式
	 */
	public int getPrefAlignOptions() {
		return mSP.getInt(PREF_EPUB_CSS_ALIGN_OPTIONS, 0);
	}

	/**
	 * 是否使用自訂行高
	 * @param enabled
	 */
	public void enablePrefCustomLineHeight(boolean enabled){
		// Default false.
		mSP.edit().putBoolean(PREF_EPUB_CSS_CUSTOM_LINE_HEIGHT, enabled).apply();
	}

	/**
	 * @return enabled
	 */
	public boolean isPrefCustomLineHeight(){
		return mSP.getBoolean(PREF_EPUB_CSS_CUSTOM_LINE_HEIGHT, false);
	}

	/**
	 * 該使用者是否設定自訂亮度
	 */
	public void enablePrefCustomBrightness(boolean enabled){
		// Default false.
		mSP.edit().putBoolean(PREF_CUSTOM_BRIGHTNESS_ONOFF, enabled).apply();
	}

	/**
	 * 該使用者是否設定自訂亮度
	 * 
	 * @return
	 */
	public boolean isCustomPrefBrightnessEnabled(){
		return mSP.getBoolean(PREF_CUSTOM_BRIGHTNESS_ONOFF, false);
	}

	public void setPrefAr3dbookOpenedBookID(String bookId) {
		// "" when no book id is stored.
		mSP.edit().putString(PREF_AR_3DBOOK_OPENED_BOOKID, bookId).apply();
	}

	public String getPrefAr3dbookOpenedBookID() {
		return mSP.getString(PREF_AR_3DBOOK_OPENED_BOOKID, "");
	}

	public void setPrefScreenCaptureFunOnOff(boolean isOn) {
		// Default true.
		mSP.edit().putBoolean(PREF_SCREEN_CAPTURE_FUN_ONOFF, isOn).apply();
	}

	public boolean getPrefScreenCaptureFunOnOff() {
		return mSP.getBoolean(PREF_SCREEN_CAPTURE_FUN_ONOFF, true);
	}

	public void setPrefSupportViveGlasses(boolean isSupport) {
		// Default false.
		mSP.edit().putBoolean(PREF_SUPPORT_VIVE_GLASSES, isSupport).apply();
	}

	public boolean getPrefSupportViveGlasses() {
		return mSP.getBoolean(PREF_SUPPORT_VIVE_GLASSES, false);
	}

	public void setPrefAllowPP(boolean isAllow) {
		// Default false.
		mSP.edit().putBoolean(PREF_ALLOW_PP, isAllow).apply();
	}

	public boolean getPrefAllowPP() {
		return mSP.getBoolean(PREF_ALLOW_PP, false);
	}

	public void setASUS_CZ1000_IS_Pad(boolean isPad) {
		// Uses commit rather than apply, unlike its neighbours.
		mSP.edit().putBoolean(PREF_ASUS_CZ1000_LAYOUT_TYPE, isPad).commit();
	}

	public boolean getASUS_CZ1000_IS_Pad() {
		return mSP.getBoolean(PREF_ASUS_CZ1000_LAYOUT_TYPE, false);
	}

	// 網路離線時間
	public void setNetworkOfflineTime(long viewedlasttime) {
		// Offline time stored as a long; default 0.
		mSP.edit().putLong(PREF_NETWORK_OFFLINE_TIME, viewedlasttime).apply();
	}

	// 網路離線時間
	public long getNetworkOfflineTime() {
		return mSP.getLong(PREF_NETWORK_OFFLINE_TIME, 0L);
	}

	// 紀錄每個userID所對應到是否是family類別
	public void setIsFamily(final String uuid, final Boolean state) {
		// The Boolean argument is unboxed for putBoolean, so null throws NullPointerException.
		mSP.edit().putBoolean(PREF_IS_FAMILY + uuid, state).apply();
	}
	
	public boolean getIsFamily(final String uuid) {
		return mSP.getBoolean(PREF_IS_FAMILY + uuid, false);
	}
	
	
	public void setFamilyId(final String uuid, final String FAMILY_ID) {
		// Family id per uuid; "" when unset.
		mSP.edit().putString(PREF_FAMILY_ID + uuid, FAMILY_ID).apply();
	}
	
	public String getFamilyId(final String uuid) {
		return mSP.getString(PREF_FAMILY_ID + uuid, "");
	}

	
	public void setIsFamilyMemberAvailable(final boolean state) {
		// Global flag, default false.
		mSP.edit().putBoolean(PREF_IS_FAMILY_MEMBER_AVAILABLE, state).apply();
	}

	public boolean getIsFamilyMemberAvailable() {
		return mSP.getBoolean(PREF_IS_FAMILY_MEMBER_AVAILABLE, false);
	}

	// 紀錄是否有最近購買類別
	public void setCategoryRecentBuyAvailable(final String uuid,final boolean state) {
		// Per-uuid flag, default false.
		mSP.edit().putBoolean(PREF_IS_CATEGORY_RECENT_BUY_AVAILABLE + uuid, state).apply();
	}

	// 取得是否有最近購買類別
	public boolean getCategoryRecentBuyAvailable(final String uuid) {
		return mSP.getBoolean(PREF_IS_CATEGORY_RECENT_BUY_AVAILABLE + uuid, false);
	}


	// 記錄取得書籍的時間
	public void setPrefGetBooksTimeLimit(final String uUID, final String clientId, final String shelfType) {
		// Records the current time in milliseconds under prefix + uUID + clientId + shelfType.
		final long currentTimeMillis = System.currentTimeMillis();
		mSP.edit().putLong(PREF_GET_BOOKS_TIME_LIMIT + uUID + clientId + shelfType, currentTimeMillis).commit();
	}
	// 取得上次取得書籍的時間
	public long getPrefGetBooksTimeLimit(final String uUID, final String clientId, final String shelfType) {
		// -1 when books were never fetched for that combination.
		return mSP.getLong(PREF_GET_BOOKS_TIME_LIMIT + uUID + clientId + shelfType, -1L);
	}

	// 是否開啟常讀
	public void setPrefIsReadUsualOn(String usuuid, final boolean isOn){
		// Module switches per id; each getter defaults to false.
		mSP.edit().putBoolean(PREF_IS_READ_USUAL_ON+usuuid, isOn).commit();
	}

	// 是否開啟常讀
	public boolean getPrefIsReadUsualOn(String usuuid){
		return mSP.getBoolean(PREF_IS_READ_USUAL_ON+usuuid, false);
	}

	// 是否開啟熱門
	public void setPrefIsPopularOn(String shuuid, final boolean isOn){
		mSP.edit().putBoolean(PREF_IS_POPULAR_ON+shuuid, isOn).commit();
	}

	// 是否開啟熱門
	public boolean getPrefIsPopularOn(String shuuid){
		return mSP.getBoolean(PREF_IS_POPULAR_ON+shuuid, false);
	}

	// 是否開啟新到
	public void setPrefIsNewArrivalOn(String shslljffUuid,final boolean isOn){
		mSP.edit().putBoolean(PREF_IS_NEW_ARRIVAL_ON+shslljffUuid,isOn).commit();
	}

	// 是否開啟新到
	public boolean getPrefIsNewArrivalOn(String shslljffUuid){
		return mSP.getBoolean(PREF_IS_NEW_ARRIVAL_ON+shslljffUuid,false);
	}

	// 是否開啟Banner
	public void setPrefIsBannerOn(String shddfdgUuid, final boolean isOn){
		mSP.edit().putBoolean(PREF_IS_BANNER_ON + shddfdgUuid,isOn).commit();
	}

	// 是否開啟Banner
	public boolean getPrefIsBannerOn(String shddfdgUuid){
		return mSP.getBoolean(PREF_IS_BANNER_ON + shddfdgUuid,false);
	}

	/**
	 * 上次向自定義更新API請求資訊的時間
	 * 
	 * @param lastTimeInMilliseconds
	 *            等同於System.currentTimeMillis
	 */
	public void setPrefLastTimeGetOmia(String uuid, final long lastTimeInMilliseconds) {
		// Milliseconds per uuid; 0 when unset.
		mSP.edit().putLong(PREF_LAST_TIME_GET_OMIA + uuid, lastTimeInMilliseconds).commit();
	}

	/**
	 * 上次向自定義更新API請求資訊的時間
	 * 
	 * @return 等同於System.currentTimeMillis
	 */
	public long getPrefLastTimeGetOmia(String uuid) {
		return mSP.getLong(PREF_LAST_TIME_GET_OMIA + uuid, 0L);
	}
	
	/**
	 * 上次向部落格API請求資訊的時間
	 * 
	 * @param lastTimeInMilliseconds
	 *            等同於System.currentTimeMillis
	 */
	public void setPrefLastTimeGetBlog(String uuid, String categoryLinkId, final long lastTimeInMilliseconds) {
		// Shares the PREF_LAST_TIME_GET_OMIA prefix, with categoryLinkId appended after the uuid.
		mSP.edit().putLong(PREF_LAST_TIME_GET_OMIA + uuid + categoryLinkId, lastTimeInMilliseconds).commit();
	}

	/**
	 * 上次向部落格API請求資訊的時間
	 * 
	 * @return 等同於System.currentTimeMillis
	 */
	public long getPrefLastTimeGetBlog(String uuid, String categoryLinkId) {
		return mSP.getLong(PREF_LAST_TIME_GET_OMIA + uuid + categoryLinkId, 0L);
	}

	/**
	 * 上次向音樂API請求資訊的時間
	 *
	 * @param lastTimeInMilliseconds
	 *            等同於System.currentTimeMillis
	 */
	public void setPrefLastTimeGetAudio(String uuid, String categoryLinkId, final long lastTimeInMilliseconds) {
		// Milliseconds per uuid + categoryLinkId; 0 when unset.
		mSP.edit().putLong(PREF_LAST_TIME_GET_AUDIO + uuid + categoryLinkId, lastTimeInMilliseconds).commit();
	}

	/**
	 * 上次向音樂API請求資訊的時間
	 *
	 * @return 等同於System.currentTimeMillis
	 */
	public long getPrefLastTimeGetAudio(String uuid, String categoryLinkId) {
		return mSP.getLong(PREF_LAST_TIME_GET_AUDIO + uuid + categoryLinkId, 0L);
	}

	/**
	 * 上次向音樂API請求播放網址的時間
	 *
	 * @param lastTimeInMilliseconds
	 *            等同於System.currentTimeMillis
	 */
	public void setPrefLastTimeGetAudioInfo(final String isoCode, String categoryLinkId, String bookId, final long lastTimeInMilliseconds) {
		// Null parts become "", so key "last_time_get_audio_info_zh_7_" results when bookId is
		// null.
		String isoCode2 = isoCode;
		if (isoCode == null) {
			isoCode2 = "";
		}
		String categoryLinkId2 = categoryLinkId;
		if (categoryLinkId == null) {
			categoryLinkId2 = "";
		}
		String bookId2 = bookId;
		if (bookId == null) {
			bookId2 = "";
		}

		// Parts are joined with "_" so that empty parts keep their positions.
		mSP.edit().putLong(PREF_LAST_TIME_GET_AUDIO_INFO + "_" + isoCode2 + "_" + categoryLinkId2 + "_" + bookId2, lastTimeInMilliseconds).commit();
	}

	public void setPrefLastTimeGetAudioInfo(final String isoCode, String categoryLinkId, String bookId) {
		// Records the current time.
		setPrefLastTimeGetAudioInfo(isoCode, categoryLinkId, bookId, System.currentTimeMillis());
	}

	/**
	 * 上次向音樂API請求播放網址的時間
	 *
	 * @return 等同於System.currentTimeMillis
	 */
	public long getPrefLastTimeGetAudioInfo(final String isoCode, String categoryLinkId, String bookId) {
		// The same null-to-"" mapping as the setter, so null and "" address the same key.
		String isoCode2 = isoCode;
		if (isoCode == null) {
			isoCode2 = "";
		}
		String categoryLinkId2 = categoryLinkId;
		if (categoryLinkId == null) {
			categoryLinkId2 = "";
		}
		String bookId2 = bookId;
		if (bookId == null) {
			bookId2 = "";
		}
		return mSP.getLong(PREF_LAST_TIME_GET_AUDIO_INFO + "_" + isoCode2 + "_" + categoryLinkId2 + "_" + bookId2, 0L);
	}

	/**
	 * 是否有虛擬專區
	 */

	public void setPrefUserHasVirtualPkg(String uuid, String isYes){
		// Stored as a string per uuid; "" when unset.
		mSP.edit().putString(PREF_USER_HAS_VIRTUAL_PKG + uuid, isYes).commit();
	}

	/**
	 * 是否有虛擬專區
	 */
	public String getPrefUserHasVirtualPkg(String uuid){
		return mSP.getString(PREF_USER_HAS_VIRTUAL_PKG + uuid, "");
	}

	/**
	 * 被拒絕的權限清單
	 */
	public void setPrefPermissionDenyList(HashSet<String> set){
		// Stored as a string set.
		mSP.edit().putStringSet(PREF_PERMISSION_DENY_LIST, set).commit();
	}

	/**
	 * 被拒絕的權限清單
	 */
	public Set<String> getPrefPermissionDenyList(){
		// Null when never saved.
		return mSP.getStringSet(PREF_PERMISSION_DENY_LIST, null);
	}

	/**
	 * 是否清除書籍, 值為"1"時為true
	 *
	 * @param value
	 */
	public void setPrefIsClearBook(final String value) {
		// Only "1" (in any case) gives true; null gives false. The getter defaults to true.
		mSP.edit().putBoolean(PREF_IS_CLEAR_BOOK, value != null && value.equalsIgnoreCase("1")).commit();
	}
	public boolean getPrefIsClearBook(){
		return mSP.getBoolean(PREF_IS_CLEAR_BOOK, true);
	}

	public void setPrefIsUpdateBook40(final String value) {
		// Unlike the clear-book flag, null gives true here: null → true, "1" → true, "0" → false.
		mSP.edit().putBoolean(PREF_IS_UPDATE_BOOK40, value == null || value.equalsIgnoreCase("1")).commit();
	}
	public boolean getPrefIsUpdateBook40(){
		return mSP.getBoolean(PREF_IS_UPDATE_BOOK40, true);
	}

	public void setPrefIs423Contest(final String value) {
		// Same "1" rule as the clear-book flag; default false.
		mSP.edit().putBoolean(PREF_IS_423_CONTEST, value != null && value.equalsIgnoreCase("1")).commit();
	}
	public boolean getPrefIs423Contest(){
		return mSP.getBoolean(PREF_IS_423_CONTEST, false);
	}

	public void setPrefIs423QuestNotifyDialogPopup(boolean value) {
		// Default false.
		mSP.edit().putBoolean(PREF_IS_423_QUESTIONNAIRE_DONE,value).commit();
	}

	public boolean getPrefIs423QuestNotifyDialogPopup(){
		return mSP.getBoolean(PREF_IS_423_QUESTIONNAIRE_DONE,false);
	}

	public void setPrefIsEncrypted(boolean value) {
		// Stored in the encrypted file with apply().
		mEncryptedSp.edit().putBoolean(PREF_IS_ENCRYPTED,value).apply();
	}

	public boolean getPrefIsEncrypted(){
		// Default false when never set.
		boolean state = mEncryptedSp.getBoolean(PREF_IS_ENCRYPTED,false);
		return state;
	}

	public boolean getPrefIsPrivacyConfirm() {
		// Default false.
		return mSP.getBoolean(PREF_IS_PRIVACY_CONFIRM, false);
	}

	public void setPrefIsPrivacyConfirm(boolean value) {
		mSP.edit().putBoolean(PREF_IS_PRIVACY_CONFIRM, value).commit();
	}

	public int getPrivacyDeclarant() {
		// Default 0.
		return mSP.getInt(PREF_PRIVACY_DECLARANT, 0);
	}

	public void setPrivacyDeclarant(int value) {
		mSP.edit().putInt(PREF_PRIVACY_DECLARANT, value).commit();
	}

	/**
	 * 夜間閱讀 字型顏色
	 */
	public void setNightModeUseBrightFontcolor(String uuid, boolean isOn) {
		// Per-uuid flag; default false.
		mSP.edit().putBoolean(PREF_NIGHT_MODE_USE_BRIGHT_FONTCOLOR + uuid, isOn).apply();
	}

	public boolean getNightModeUseBrightFontcolor(String uuid) {
		return mSP.getBoolean(PREF_NIGHT_MODE_USE_BRIGHT_FONTCOLOR + uuid, false);
	}

	/**
	 * 是否為付費會員
	 * 
	 * @param status
	 */
	public void setPaidUser(String uuid, boolean status){
		// Per-uuid flag; default false.
		mSP.edit().putBoolean(PREF_IS_PAID_USER + uuid, status).apply();
	}

	public boolean isPaidUser(String uuid){
		return mSP.getBoolean(PREF_IS_PAID_USER + uuid, false);
	}

	/**
	 * Per-uuid trial flag; default true.
	 */
	public void setTrialUser(String uuid,boolean status){
		mSP.edit().putBoolean(PREF_IS_TRIAL_USER + uuid,status).apply();
	}

	public boolean isTrialUser(String uuid){
		return mSP.getBoolean(PREF_IS_TRIAL_USER + uuid, true);
	}

	/**
	 * Per-uuid flag; default true.
	 */
	public void setHasDefaultPkg(String uuid,boolean status){
		mSP.edit().putBoolean(PREF_HAS_DEFAULTPKG + uuid,status).apply();
	}

	public boolean hasDefaultPkg(String uuid){
		return mSP.getBoolean(PREF_HAS_DEFAULTPKG + uuid,true);
	}

	/**
	 * 下載歷史的大小
	 */
	public void setDlHistorySize(int size){
		// Written with apply().
		mSP.edit().putInt(PREF_DL_HISTORY_SIZE,size).apply();
	}

	public int getDLHistorySize(){
		// Default 6000 when never saved.
		return mSP.getInt(PREF_DL_HISTORY_SIZE,6000);
	}

	public void setUserPkgCategories(String uuid,String uUID,Set<String> categories){
		// Key is prefix + uuid + uUID with no separator.
		mSP.edit().putStringSet(PREF_USER_PKG_CATEGORIES + uuid+uUID , categories).apply();
	}

	public Set<String> getUserPkgCategories(String uuid,String uUID){
		return mSP.getStringSet(PREF_USER_PKG_CATEGORIES + uuid + uUID, null);
	}

	public void setUserPkgCategoriesByJSON(String uuid,String uUID, List<String> categories){
		// Serialised with org.json, e.g. ["a","b"] is stored as the text ["a","b"].
		JSONArray categoriesJSONArray = new JSONArray(categories);
		mSP.edit().putString(PREF_USER_PKG_CATEGORIES_JSON + uuid + uUID, categoriesJSONArray.toString()).apply();
	}
	public ArrayList<String> getUserPkgCategoriesByJSON(String uuid,String uUID){
		// A missing key reads as "[]", so it yields an empty list.
		String json = mSP.getString(PREF_USER_PKG_CATEGORIES_JSON + uuid + uUID, "[]");
		ArrayList<String> categories = new ArrayList<>();
		try {
			JSONArray jsonArr = new JSONArray(json);
			for (int i = 0; i < jsonArr.length(); ++i) {
				categories.add(jsonArr.getString(i));
			}
		}
		catch (JSONException e){
			e.printStackTrace();
			// Malformed JSON returns null, not an empty list.
			return null;
		}
		return categories;
	}

	/**
	 * 首頁自訂類別
	 */
	public void setHomeCustomCategoriesByJSON(String uuid,List<String> categories) {
		// Per-uuid JSON array of category names.
		JSONArray categoriesJSONArray = new JSONArray(categories);
		mSP.edit().putString(PREF_HOME_CUSTOM_PKG_CATEGORIES + uuid, categoriesJSONArray.toString()).apply();
	}

	/**
	 * 首頁自訂類別
	 */
	public ArrayList<String> getHomeCustomCategoriesByJSON(String uuid) {
		// Same rules as getUserPkgCategoriesByJSON: missing → empty list, malformed → null.
		String json = mSP.getString(PREF_HOME_CUSTOM_PKG_CATEGORIES + uuid, "[]");
		ArrayList<String> categories = new ArrayList<>();
		try {
			JSONArray jsonArr = new JSONArray(json);
			for (int i = 0; i < jsonArr.length(); ++i) {
				categories.add(jsonArr.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return categories;
	}

	/**
	 * 首頁自訂類別
	 */
	public void removeHomeCustomCategories(String uuid) {
		// Removes the key, so the getter then returns an empty list.
		mSP.edit().remove(PREF_HOME_CUSTOM_PKG_CATEGORIES + uuid).apply();
	}

	/**
	 * 操作提示是否show出的旗標
	 */
	public void setOperationTipsIsShowOver(String uuid, boolean isShowOver) {
		// Per-uuid flag; default false.
		mSP.edit().putBoolean(PREF_OPERATION_TIPS_IS_SHOW + uuid, isShowOver).apply();
	}

	public boolean getOperationTipsIsShowOver(String uuid) {
		return mSP.getBoolean(PREF_OPERATION_TIPS_IS_SHOW + uuid, false);
	}

	/**
	 * 確認續約合約
	 */
	public int getPrefIsConfirmRenewContact(String uuid) {
		int result = 0;
		// Default 0 when no confirmation is stored.
		result = mSP.getInt(PREF_IS_RENEW_CONTRACT_CONFIRM + uuid, 0);
		return result;
	}

	public void setPrefIsConfirmRenewContact(String uuid, int isConfirmed) {
		mSP.edit().putInt(PREF_IS_RENEW_CONTRACT_CONFIRM + uuid, isConfirmed).commit();
	}

	/**
	 *  閱讀器是否為雙頁模式
	 */
	public boolean getPrefIsReaderTwoPageMode() {
		// Default true.
		return mSP.getBoolean(PREF_READER_IS_TWO_PAGE_MODE, true);
	}

	public void setPrefIsReaderTwoPageMode(boolean isreadertwopage) {
		mSP.edit().putBoolean(PREF_READER_IS_TWO_PAGE_MODE, isreadertwopage).commit();
	}

	/**
	 * TTS 語速
	 */
	public float getPrefTTSSpeechRate() {
		// Default rate 1.0.
		return mSP.getFloat(PREF_TTS_SPEECH_RATE, 1.0F);
	}
	/**
	 * TTS 語速
	 */
	public void setPrefTTSSpeechRate(float state){
		mSP.edit().putFloat(PREF_TTS_SPEECH_RATE, state).commit();
	}

    /**
     * 公司名稱
     */
    public String getSettingCompanyName() {
        // "" when no company name is stored.
        return mSP.getString(PREF_SETTING_COMPANY_NAME, "");
    }

    public void setSettingCompanyName(String companyName){
        mSP.edit().putString(PREF_SETTING_COMPANY_NAME, companyName).commit();
    }

	/**
	 * 自動登入設定
	 */
	public boolean isAutoLoginEnabled() {
		// Default true.
		return mSP.getBoolean(PREF_CHT_ENABLE_AUTO_LOGIN, true);
	}
	public void setAutoLogin(boolean enable){
		mSP.edit().putBoolean(PREF_CHT_ENABLE_AUTO_LOGIN, enable).commit();
	}


    /**
     * Home Data最後更新時間
     */
    public void setHomeDataLastUpdateTime(String uuid, long datetime) {
        // Milliseconds per uuid; 0 when never updated.
        mSP.edit().putLong(PREF_HOME_DATA_LAST_UPDATE_TIME + uuid, datetime).commit();
	}
    public long getHomeDataLastUpdateTime(String uuid){
        return mSP.getLong(PREF_HOME_DATA_LAST_UPDATE_TIME + uuid, 0L);
    }

	/**
	 * 保存使用者上次離開的位置，下次開啟時能夠記憶位置
	 * 
	 * @param bookId
	 * @param position
	 */
	public void setEPubReflowableGobackPosition(String bookId, String position) {
		// Position string per book id; "" when unset.
		mSP.edit().putString(PREF_EPUB_REFLOWABLE_GOBACK_POSITION + bookId, position).commit();
	}

	/**
	 * 取得使用者上次離開的位置
	 * 
	 * @param bookId
	 * @return position
	 */
	public String getEPubReflowableGobackPosition(String bookId) {
		return mSP.getString(PREF_EPUB_REFLOWABLE_GOBACK_POSITION + bookId, "");
	}


	/**
	 * Position string per book id; "" when unset.
	 */
	public void setEPubFixedGobackPosition(String bookId, String position) {
		mSP.edit().putString(PREF_EPUB_FIXED_GOBACK_POSITION + bookId, position).commit();
	}

	public String getEPubFixedGobackPosition(String bookId) {
		return mSP.getString(PREF_EPUB_FIXED_GOBACK_POSITION + bookId, "");
	}

	public void setPDFGobackPosition(String bookId, String position) {
		mSP.edit().putString(PREF_PDF_GOBACK_POSITION + bookId, position).commit();
	}

	public String getPDFGobackPosition(String bookId) {
		return mSP.getString(PREF_PDF_GOBACK_POSITION + bookId, "");
	}

	public void setPrefHamikoIcon(String uUID, String icon){
		// Icon and title strings per uUID; the title getter falls back to a fixed literal.
		mSP.edit().putString(PREF_HAMIKO_ICON + uUID, icon).commit();
	}

	public String getPrefHamikoIcon(String uUID){
		return mSP.getString(PREF_HAMIKO_ICON + uUID, "");
	}

	public void setPrefHamikoTitle(String uUID, String title){
		mSP.edit().putString(PREF_HAMIKO_TITLE + uUID, title).commit();
	}

	public String getPrefHamikoTitle(String uUID){
		return mSP.getString(PREF_HAMIKO_TITLE + uUID, "Hamiko");
	}
	/**
	 * Single values not tied to a user; "" when unset.
	 */
	public void setPrefPromotionDialogTitle(String title){
		mSP.edit().putString(PREF_PROMOTION_DIALOG_TITLE, title).commit();
	}
	public String getPrefPromotionDialogTitle(){
		return mSP.getString(PREF_PROMOTION_DIALOG_TITLE, "");
	}
	public void setPrefPromotionDialogUrl(String url){
		mSP.edit().putString(PREF_PROMOTION_DIALOG_URL, url).commit();
	}
	public String getPrefPromotionDialogUrl(){
		return mSP.getString(PREF_PROMOTION_DIALOG_URL, "");
	}

	public void setPrefScreenBrightness(int brightness){
		// Brightness int; -1 when nothing is stored.
		mSP.edit().putInt(PREF_SCREEN_BRIGHTNESS, brightness).commit();
	}

	public int getPrefScreenBrightness(){
		return mSP.getInt(PREF_SCREEN_BRIGHTNESS, -1);
	}


	/**
	 * 是否啟動ChatBot
	 */
	public void setPrefChatBotActivate(String shellUUID,boolean isActivate) {
		// Per-shellUUID flag; default true.
		mSP.edit().putBoolean(PREF_IS_CHATBOT_ACTIVATE + shellUUID, isActivate).commit();
	}


	public boolean getPrefChatBotActivate(String shellUUID) {
		return mSP.getBoolean(PREF_IS_CHATBOT_ACTIVATE + shellUUID,true);
	}

	/**
	 * 是否啟動Book club
	 */
	public void setPrefIsBookClubActivate(String shellUUID,boolean isActivate) {
		// Per-shellUUID flag; default false.
		mSP.edit().putBoolean(PREF_IS_BOOKCLUB_ACTIVATE + shellUUID, isActivate).commit();
	}


	public boolean getPrefBookClubActivate(String shellUUID) {
		return mSP.getBoolean(PREF_IS_BOOKCLUB_ACTIVATE + shellUUID,false);
	}

	// 首頁是否為模組類型
	public void setPrefHomeIsModuleType(String shellUUID,boolean isModule){
		// Per-shellUUID flag; default true.
		mSP.edit().putBoolean(PREF_HOME_IS_MODULE_TYPE+shellUUID, isModule).commit();
	}

	public boolean getPrefHomeIsModuleType(String shellUUID){
		return mSP.getBoolean(PREF_HOME_IS_MODULE_TYPE+shellUUID,true);
	}

	// 首頁選擇的模式
	public void setPrefHomeModeSelected(String shellUUID,String hyphenatedString, String modeItemName){
		// Key is prefix + shellUUID + the caller's string, with no separator.
		mSP.edit().putString(PREF_HOME_MODE_SELECTED + shellUUID + hyphenatedString, modeItemName).commit();
	}

	public String getPrefHomeModeSelected(String shellUUID,String hyphenatedString){
		// Returns a fixed literal when nothing is stored.
		return mSP.getString(PREF_HOME_MODE_SELECTED + shellUUID + hyphenatedString, "所有專區;0");
	}


	/**
	 * 是否只搜尋本地已下載內容
	 */
	public void setPrefSearchLocalOnly(String uuid,boolean value) {
		// Per-uuid flag; default false.
		mSP.edit().putBoolean(PREF_SEARCH_LOCAL_ONLY + uuid, value).commit();
	}

	public boolean isPrefSearchLocalOnly(String uuid) {
		return mSP.getBoolean(PREF_SEARCH_LOCAL_ONLY + uuid, false);
	}

	/**
	 * 聽書清單類型
	 */
	public enum LISTEN_TYPE {
		/**
		 * Constant names become part of the key, so renaming a constant leaves its stored list
		 * unreachable.
		 */
		NEW_RELEASE,//newrelease
		COMMUTE,//通勤
		BEDTIME//睡前
	}

	public void setPrefListenBooklist(String shellUUID, LISTEN_TYPE type, Set<String> booklist) {
		// The type is appended by its name, e.g. shellUUID + "COMMUTE".
		mSP.edit().putStringSet(PREF_LISTEN_BOOKLIST + shellUUID + type, booklist).commit();
	}

	public List<String> getPrefListenBooklist(String shellUUID, LISTEN_TYPE type) {
		// Null when the set was never saved.
		Set<String> list = mSP.getStringSet(PREF_LISTEN_BOOKLIST + shellUUID + type, null);
		if (list == null) {
			return new ArrayList<>();
		}
		// Returns a new list, in the set's own iteration order, not insertion order.
		return new ArrayList<>(list);
	}

	/**
	 * 儲存 HomeModeData
	 * 
	 * @param shellUUID
	 * @param key
	 * @param homeModeData
	 */
	public void saveHomeModeData(String shellUUID, String key, ServerHomeModeData homeModeData) {
		// A null object is ignored, leaving any stored JSON in place.
		if (homeModeData == null) {
			return;
		}
		Gson gson = new Gson();
		String json = gson.toJson(homeModeData);
		// Stored as Gson JSON with apply().
		mSP.edit().putString(PREF_HOME_MODE_DATA + shellUUID + key, json).apply();
	}

	/**
	 * 讀取 HomeModeData
	 * 
	 * @param shellUUID
	 * @param key
	 * @return
	 */
	public ServerHomeModeData loadHomeModeData(String shellUUID, String key) {
		String json = mSP.getString(PREF_HOME_MODE_DATA + shellUUID + key, null);
		// Null for a missing or empty entry.
		if (json == null || json.isEmpty()) {
			return null;
		}
		Gson gson = new Gson();
		try {
			return gson.fromJson(json, ServerHomeModeData.class);
		}
		catch (Exception e){
			// Null also when Gson cannot parse the stored JSON.
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 刪除所有包含指定文字的key
	 * 
	 * @param contains
	 */
	public void removeKeysContains(String contains){
		// Only the plain file is scanned; the encrypted file is untouched.
		Map<String, ?> prefAll = mSP.getAll();
		SharedPreferences.Editor editor = mSP.edit();
		Set<String> keys = prefAll.keySet();
		for (String key: keys){
			// Substring match: "guest" removes "last_login_is_push_guest" and every other key
			// containing it.
			if(key.contains(contains)){
				editor.remove(key);
			}
		}
		// All removals are applied in one batch.
		editor.apply();
	}

	/**
	 * Holder for the two authentication tokens. Both start as "", and the setters return the same
	 * object so they can be chained, as setMissionAuthToken does.
	 */
	public static class MissionToken {
		private String X_CSRF_TOKEN = "", X_AUTH_TOKEN = "";

		public String getX_CSRF_TOKEN() {
			return X_CSRF_TOKEN;
		}

		public String getX_AUTH_TOKEN() {
			return X_AUTH_TOKEN;
		}

		public MissionToken setX_CSRF_TOKEN(final String X_CSRF_TOKEN) {
			this.X_CSRF_TOKEN = X_CSRF_TOKEN;
			return this;
		}

		public MissionToken setX_AUTH_TOKEN(final String X_AUTH_TOKEN) {
			this.X_AUTH_TOKEN = X_AUTH_TOKEN;
			return this;
		}

	}

	public enum ShelfType {
		Cloud,
		Carry,
		None
	}

	public enum ShelfMode {
		Hami,
		Mr
	}

}
