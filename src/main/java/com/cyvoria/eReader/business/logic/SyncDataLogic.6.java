package com.cyvoria.eReader.business.logic;

import android.content.Context;
import android.database.Cursor;
import com.cyvoria.eReader.book.data.BookLogData;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.PisResultCode;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.UploadGCMTokenRequest;
import com.cyvoria.eReader.server.data.ServerPisPreference;
import com.cyvoria.eReader.server.data.ServerPisReading;
import com.cyvoria.eReader.util.LogUtil;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;

public class SyncDataLogic {

    private static final String LOGTAG;

    private Context cxt;

    /**
     * Builds one JSON object per stored log row for userId, in cursor order.
     */
    private JSONArray getJsonObject(String userId) {
        Cursor cursor = null;
        JSONArray array = new JSONArray();
        try {
            cursor = BookDBManager.getInst().gePISLogs(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No cursor means an empty array, so a failed query looks the same as a user with no logs.
        if (cursor == null)
            return array;
        if (cursor == null)
            return array;
        SystemManager.dbgLog("Push", "Receive push message count: " + cursor.getCount());
        // Any exception inside the loop ends the walk silently, so the array may hold only the
        // rows read so far; the cursor is still closed below.
        if (cursor.moveToFirst()) {
            try {
                do {
                    BookLogData data = new BookLogData();
                    SystemManager.dbgLog("Push", "userId=" + cursor.getString(cursor.getColumnIndexOrThrow("userId")));

                    data.user = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
                    data.startSec = cursor.getLong(cursor.getColumnIndexOrThrow("startTime"));
                    data.endSec = cursor.getLong(cursor.getColumnIndexOrThrow("endTime"));
                    data.type = cursor.getInt(cursor.getColumnIndexOrThrow("logType"));
                    data.bookID = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                    data.chapterID = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
                    data.pageHit = cursor.getString(cursor.getColumnIndexOrThrow("pageHit"));
                    data.pkgID = cursor.getString(cursor.getColumnIndexOrThrow("packageId"));
                    data.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                    data.isStreaming = cursor.getInt(cursor.getColumnIndexOrThrow("isStreaming"));
                    data.bookshelftype = cursor.getInt(cursor.getColumnIndexOrThrow("bookShelfType"));
                    data.device = cursor.getString(cursor.getColumnIndexOrThrow("device"));
                    data.sessionKey = cursor.getString(cursor.getColumnIndexOrThrow("sessionKey"));
                    data.orderId = cursor.getString(cursor.getColumnIndexOrThrow("orderId"));
                    data.message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                    data.pushId = cursor.getString(cursor.getColumnIndexOrThrow("pushId"));
                    data.rent = cursor.getString(cursor.getColumnIndexOrThrow("rent"));
                    // The rent package list depends only on userId, yet it is fetched again for
                    // every row and attached to each entry.
                    data.rentlist = BookShelfLogic.getInstance().getUserRentPackageList(userId);

                    data.isHot = cursor.getInt(cursor.getColumnIndexOrThrow("isHot"));
                    data.keyword = cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
                    data.categoryId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
                    data.articleType = cursor.getString(cursor.getColumnIndexOrThrow("articleType"));
                    data.articleId = cursor.getString(cursor.getColumnIndexOrThrow("articleId"));
                    data.articleAuthor = cursor.getString(cursor.getColumnIndexOrThrow("articleAuthor"));
                    data.articleSource = cursor.getString(cursor.getColumnIndexOrThrow("articleSource"));
                    data.articleLink = cursor.getString(cursor.getColumnIndexOrThrow("articleLink"));
                    // These flags are read as strings: only the exact text "1" gives 1; null, "0"
                    // or "true" all give 0.
                    data.isLater = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isLater"))) ? 1 : 0;
                    data.isSource = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isSource"))) ? 1 : 0;
                    data.isImport = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isImport"))) ? 1 : 0;
                    data.mainItem = cursor.getString(cursor.getColumnIndexOrThrow("mainItem"));
                    data.subItem = cursor.getString(cursor.getColumnIndexOrThrow("subItem"));
                    JSONObject jObj = null;
                    try {
                        jObj = BookLogManager.getJSONObject(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A row whose JSON build fails is skipped rather than ending the batch.
                    if (jObj != null) {
                        array.put(jObj);
                    }
                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return array;
    }

    /**
     * 定义当前状态是更新失败还是更新成功.
     */
    public enum AppUpdateState {
        APP_UPDATE_FAIL, //更新失败
        APP_UPDATEING,   //更新中
        APP_UPDATE_SUCCESS, //更新成功(已有最新更新)
        APP_UPDATE_TIMEOUT, //更新超時
        APP_SESSION_KEY_FAIL; //sessionKey timeout

    }

    private Map<String, AppUpdateState> APPUpdateStatus;

    /**
     * Returns null for a version with no recorded state.
     */
    public AppUpdateState getAPPUpdateStatus(String appVersion) {
        return APPUpdateStatus.get(appVersion);
    }

    public void clearAPPUpdateStatus() {
        APPUpdateStatus.clear();
    }

    @Deprecated
    public long syncWelecome() {
        SystemManager.dbgLog(LOGTAG, "syncWelecome");
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WELECOME_LIST, getLoginDeviceParam());
    }

    public long syncPrefererence() {
        SystemManager.dbgLog(LOGTAG, "syncPrefererence");
        UserPreferencesManager ump = UserPreferencesManager.getInstance();
        String sessionKey = "guest";
        // The account is URL-decoded before it is sent as the session key; if decoding fails the
        // raw account is kept. An empty or null account sends "guest".
        if (ump.getAccount() != null && !ump.getAccount().equals("")) {
            sessionKey = UserPreferencesManager.getInstance().getAccount();
            try {
                sessionKey = URLDecoder.decode(UserPreferencesManager.getInstance().getAccount(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Device info is the device and model joined by one space.
        String deviceInfo = new StringBuilder(SystemManager.getInstance().getDevice())
                .append(" ")
                .append(SystemManager.getInstance().getModel())
                .toString();
        Object[] paramArr = new Object[]{sessionKey, SystemManager.getInstance().getManufacturer(), deviceInfo};
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_PREFERENCE, paramArr);
    }

    public static interface SyncBookListListener {
        public abstract void onSyncBookListFinish(String bookType, long listHashCode);
    }

    /**
     * Listeners are kept in registration order; registering the same one twice adds it twice, and
     * remove drops only one copy.
     */
    private ArrayList<SyncBookListListener> syncBookListListeners = new ArrayList<>();

    public void unRegisterSyncBookListListener(SyncBookListListener syncBookListListener) {
        syncBookListListeners.remove(syncBookListListener);
    }

    public void registerSyncBookListListener(SyncBookListListener syncBookListListener) {
        syncBookListListeners.add(syncBookListListener);
    }

    public void parsePreference(ServerPisPreference input) {

        // Any return code other than OK changes no stored setting and only logs the code.
        if (PisResultCode.OK.equals(PisResultCode.fromInt(input.getReturnCode()))) {
            float newLatestVersion = input.getPreference().getLatest();
            float newMinimalVersion = input.getPreference().getMin();
            boolean tts = input.getPreference().isTts();
            LogUtil.v(LOGTAG, "latestVersion:" + newLatestVersion + " ,minimalVersion:" + newMinimalVersion + ", tts=" + tts);
            String introvid = input.getPreference().getIntrovid();
            String universal_mima = input.getPreference().getPassword();
            // for Notification Dialog
            String notificationVersion = input.getPreference().getNotificationVersion();
            // A null notification version leaves the stored notification settings as they are; the
            // block runs only when the version differs from the stored one.
            if (null != notificationVersion && !notificationVersion.equals(UserPreferencesManager.getInstance().getNotificationVersion())) { // DIFF version
                String notificationDay = input.getPreference().getNotificationDay();
                String notificationLink = input.getPreference().getNotificationLink();
                String notificationWord = input.getPreference().getNotificationWord();
                String notificationPushword = input.getPreference().getNotificationPushword();
                // Null texts become "" so the stored strings are never null.
                notificationWord = notificationWord == null ? "" : notificationWord;
                notificationPushword = notificationPushword == null ? "" : notificationPushword;
                notificationLink = notificationLink == null ? "" : notificationLink;
                UserPreferencesManager.getInstance().setNotificationVersion(notificationVersion);
                // notificationDay is parsed as a float and truncated, so "3.7" stores 3; a null or
                // non-numeric value throws and aborts the whole parse, leaving the later settings
                // unsaved.
                UserPreferencesManager.getInstance().setNotificationDay(Float.valueOf(notificationDay).intValue());
                UserPreferencesManager.getInstance().setNotificationLink(notificationLink);
                UserPreferencesManager.getInstance().setPrefNotificationWord(notificationWord);
                UserPreferencesManager.getInstance().setPrefNotificationPushword(notificationPushword);
            }

            /* for Notification Dialog 2.0 */
            // 判斷是否需要執行🔴行為🔴
            String ndiaVersion = input.getPreference().getNoti_dia_version();
            // An empty or null dialog version skips the whole 2.0 block, and the stored dialog
            // settings stay as they were.
            if (null != ndiaVersion && ndiaVersion.length() > 0) { // isDIFF ndiaVersion
                String localVersion = UserPreferencesManager.getInstance().getNotificationDiaVersion();
                // Shown and notified flags are reset only when a stored version exists and
                // differs, ignoring case; on the first save nothing is reset.
                if (null != localVersion && localVersion.length() > 0 && !ndiaVersion.equalsIgnoreCase(localVersion)) {
                    // 不相同時, 重置Notification Dialog 2.0狀態
                    UserPreferencesManager.getInstance().setNotificationDiaIsShowDialog(false);
                    UserPreferencesManager.getInstance().setNotificationDiaIsNotified(false);
                }

                // 獲取屬性內容
                long startTime = input.getPreference().getNoti_dia_starttime();
                long endTime = input.getPreference().getNoti_dia_endtime();
                String pushTitle = input.getPreference().getNoti_dia_pushtitle();
                String pushNote = input.getPreference().getNoti_dia_pushnote();
                int pushClick = input.getPreference().getNoti_dia_pushclick();
                String dialogNoteUser = input.getPreference().getNoti_dia_dialog_note_user();
                String dialogNoteGuest = input.getPreference().getNoti_dia_dialog_note_guest();
                int dialogClick = input.getPreference().getNoti_dia_dialog_click();
                int missionClick = input.getPreference().getNoti_dia_mission_click();
                String dialogNoteLogin = input.getPreference().getNoti_dia_dialog_note_login();
                String dialogUrl = input.getPreference().getNoti_dia_dialog_url();

                int dlHistorySize = input.getPreference().getDlHistorySize();

                pushTitle = (null == pushTitle) ? "" : pushTitle;
                pushNote = (null == pushNote) ? "" : pushNote;
                dialogNoteUser = (null == dialogNoteUser) ? "" : dialogNoteUser;
                dialogNoteGuest = (null == dialogNoteGuest) ? "" : dialogNoteGuest;
                // exception : dlHistorySize==0? // default limit is 6000
                dlHistorySize = (dlHistorySize <= 0) ? 6000 : dlHistorySize;

                UserPreferencesManager.getInstance().setNotificationDiaVersion(ndiaVersion);
                // Numbers are stored as text, for example 0 becomes "0".
                UserPreferencesManager.getInstance().setNotificationDiaStartTime("" + startTime);
                UserPreferencesManager.getInstance().setNotificationDiaEndTime("" + endTime);
                UserPreferencesManager.getInstance().setNotificationDiaPushTitle(pushTitle);
                UserPreferencesManager.getInstance().setNotificationDiaPushNote(pushNote);
                UserPreferencesManager.getInstance().setNotificationDiaPushClick("" + pushClick);
                UserPreferencesManager.getInstance().setNotificationDiaDialogNoteForUser(dialogNoteUser);
                UserPreferencesManager.getInstance().setNotificationDiaDialogNoteForGuest(dialogNoteGuest);
                UserPreferencesManager.getInstance().setNotificationDiaDialogClick("" + dialogClick);
                UserPreferencesManager.getInstance().setNotificationDiaMissionClick("" + missionClick);
                UserPreferencesManager.getInstance().setNotificationDiaDialogNoteLogin(dialogNoteLogin);
                UserPreferencesManager.getInstance().setNotificationDiaDialogUrl(dialogUrl);
                UserPreferencesManager.getInstance().setDlHistorySize(dlHistorySize);
            }
            /* end for Notification Dialog 2.0 */

            UserPreferencesManager.getInstance().saveDemoVideoUrl(introvid);
            String storeurl = input.getPreference().getStoreurl();
            if (storeurl != null) {
                storeurl = storeurl.trim();
                if (storeurl.length() > 0 && storeurl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setStoreEntryUrl(storeurl);
                } else {
                    UserPreferencesManager.getInstance().setStoreEntryUrl("");
                }
            }
            String saleurl = input.getPreference().getSaleurl();
            if (saleurl != null) {
                saleurl = saleurl.trim();
                if (saleurl.length() > 0 && saleurl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setSaleEntryUrl(saleurl);
                } else {
                    UserPreferencesManager.getInstance().setSaleEntryUrl("");
                }
            }
            String devicelimiturl = input.getPreference().getDevicelimiturl();
            if (devicelimiturl != null) {
                devicelimiturl = devicelimiturl.trim();
                if (devicelimiturl.length() > 0 && devicelimiturl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setDeviceLimitUrl(devicelimiturl);
                } else {
                    UserPreferencesManager.getInstance().setDeviceLimitUrl("");
                }
            }
            String faqUrl = input.getPreference().getFaqUrl();
            if (faqUrl != null) {
                faqUrl = faqUrl.trim();
                if (faqUrl.length() > 0 && faqUrl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setFaqUrl(faqUrl);
                } else {
                    UserPreferencesManager.getInstance().setFaqUrl("");
                }
            }
            String searchUrl = input.getPreference().getSearchurl();
            if (searchUrl != null) {
                searchUrl = searchUrl.trim();
                if (searchUrl.length() > 0 && searchUrl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setSearchUrl(searchUrl);
                } else {
                    UserPreferencesManager.getInstance().setSearchUrl("");
                }
            }
            String termsUrl = input.getPreference().getTermsurl();
            if (termsUrl != null) {
                termsUrl = termsUrl.trim();
                if (termsUrl.length() > 0 && termsUrl.startsWith("http")) {
                    UserPreferencesManager.getInstance().setTermsUrl(termsUrl);
                } else {
                    UserPreferencesManager.getInstance().setTermsUrl("");
                }
            }
            PersonalLogic.getInstance().setMinimalVersion(newMinimalVersion);
            PersonalLogic.getInstance().setLatestVersion(newLatestVersion);
            PersonalLogic.getInstance().setUniversalMiMa(universal_mima);
            BookShelfLogic.getInstance().setTTSFunction(tts);

            // ar_book_list
            String ar_book_list = input.getPreference().getArBookList();
            // The AR list is stored and fetched only when it is non-null and differs from the
            // stored one, so an unchanged list causes no request.
            if (null != ar_book_list && !ar_book_list.equals(UserPreferencesManager.getInstance().getPrefArBookList())) {
                UserPreferencesManager.getInstance().setPrefArBookList(ar_book_list);
                getInstance().getSingleBookV5("ar_book_list", ar_book_list);
            }
            // for About privacy
            int prefPrivacyDeclarant = input.getPreference().getPrivacyDeclarant();
            // Unlike the fields above, these values are written even when null or zero.
            UserPreferencesManager.getInstance().setPrivacyDeclarant(prefPrivacyDeclarant);
            // for platform company name
            String companyName = input.getPreference().getSettingCompanyName();
            UserPreferencesManager.getInstance().setSettingCompanyName(companyName);
            // for auto login
            boolean autologin = input.getPreference().isAutologin();
            UserPreferencesManager.getInstance().setAutoLogin(autologin);
            // for promotion_dialog_text
            String promotion_text = input.getPreference().getPromotion_dialog_text();
            String promotion_url = input.getPreference().getPromotion_target_url();
            UserPreferencesManager.getInstance().setPrefPromotionDialogTitle(promotion_text);
            UserPreferencesManager.getInstance().setPrefPromotionDialogUrl(promotion_url);
        } else {
            LogUtil.v(LOGTAG, "ReturnCode:" + input.getReturnCode());
        }
    }

    public void syncPisReadingReport() {
        Object[] paramArr = new Object[]{SystemManager.getInstance().getCurrentUser()};
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_PIS_READING, paramArr);
    }

    /**
     * A null output does nothing and deletes nothing; otherwise the server's update time bounds
     * which local logs get removed for currentUser.
     */
    public void parsePisReadingReport(ServerPisReading output, String currentUser) {
        if (output != null) {
            String responseSyncTime = output.updateTime;
            try {
                // All lists feed one try block, so a null list or id, or a failing insert, stops
                // every later insert and the change notifications, and the error is only printed.
                ArrayList categories = new ArrayList<>();
                ArrayList favorites = new ArrayList<>();
                // Each rated list is tagged with its period code (1 month, 2 week, -1 total) and
                // entries whose id is "UNKNOWN" are dropped in place; i-- after remove keeps the
                // next element, which shifted into slot i, from being skipped. Example: [A,
                // UNKNOWN, B] removes index 1, steps back to 0, then checks B at index 1.
                for (int i = 0; i < output.month.favorites.size(); i++) {
                    output.month.favorites.get(i).type = 1;   // month
                    if (output.month.favorites.get(i).id.equals("UNKNOWN")) {
                        output.month.favorites.remove(i--);
                    }
                }
                favorites.addAll(output.month.favorites);
                for (int i = 0; i < output.week.favorites.size(); i++) {
                    output.week.favorites.get(i).type = 2; // week
                    if (output.week.favorites.get(i).id.equals("UNKNOWN")) {
                        output.week.favorites.remove(i--);
                    }
                }
                favorites.addAll(output.week.favorites);
                for (int i = 0; i < output.total.favorites.size(); i++) {
                    output.total.favorites.get(i).type = -1;  // total
                    if (output.total.favorites.get(i).id.equals("UNKNOWN")) {
                        output.total.favorites.remove(i--);
                    }
                }
                favorites.addAll(output.total.favorites);
                SystemManager.dbgLog("SyncDataLogic", "favorites size " + favorites.size());
                BookDBManager.getInst().insertPisReadingFavorites(favorites, currentUser);

                for (int i = 0; i < output.month.categories.size(); i++) {
                    output.month.categories.get(i).type = 1; // month
                    if (output.month.categories.get(i).id.equals("UNKNOWN")) {
                        output.month.categories.remove(i--);
                    }
                }
                categories.addAll(output.month.categories);
                for (int i = 0; i < output.week.categories.size(); i++) {
                    output.week.categories.get(i).type = 2; // week
                    if (output.week.categories.get(i).id.equals("UNKNOWN")) {
                        output.week.categories.remove(i--);
                    }
                }
                categories.addAll(output.week.categories);
                for (int i = 0; i < output.total.categories.size(); i++) {
                    output.total.categories.get(i).type = -1; // total
                    if (output.total.categories.get(i).id.equals("UNKNOWN")) {
                        output.total.categories.remove(i--);
                    }
                }
                categories.addAll(output.total.categories);
                SystemManager.dbgLog("SyncDataLogic", "categories size " + categories.size());
                BookDBManager.getInst().insertPisReadingCategories(categories, currentUser);

                // Stats get the same period codes as the lists and are stored as exactly three
                // rows in month, week, total order. Any of the three being null throws before the
                // insert.
                ArrayList<ServerPisReading.Stats> stats = new ArrayList<>();
                output.month.stats.type = 1;  // month
                output.week.stats.type = 2;   // week
                output.total.stats.type = -1; // total
                stats.add(output.month.stats);
                stats.add(output.week.stats);
                stats.add(output.total.stats);
                BookDBManager.getInst().insertPisReadingStats(stats, currentUser);

                // The delete runs inside the log argument, so it happens even when debug logging
                // prints nothing; it comes after the three inserts, so a failure above leaves the
                // local logs in place.
                SystemManager.dbgLog("SyncDataLogic", "responseSyncTime " + responseSyncTime + ", deleteCount="
                        + BookDBManager.getInst().deleteLogBySynTime(currentUser, responseSyncTime));

                // Notifications go out only after all inserts and the delete succeed; observers of
                // these URIs reload from the new data. This needs cxt to be set, or the call
                // throws and is swallowed by the catch below.
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetFavoriteBook, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetFavoriteType, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetOtherRecord, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void couponTicket(int type, String data) {
        String userEmail = SystemManager.getInstance().getCurrentUser();
        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        Object[] paramArr = new Object[]{userEmail, sessionKey, type, data};
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_COUPON_TICKET, paramArr);
    }

    public void uploadGCMToken() {
        String token = UserPreferencesManager.getInstance().getGCMToken();
        // The identity sent is the third-party prefix joined straight to the email, with no
        // separator.
        String userEmail = SystemManager.getInstance().getCurrentUserTPA() + UserPreferencesManager.getInstance().getEmail();
        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        String loginDeviceType = getLoginDeviceParam();
        // An empty token sends nothing. A null token throws here, since only emptiness is checked.
        if (!token.isEmpty()) {
            long reqId = Request.generateRequestId(UploadGCMTokenRequest.class, true);
            UploadGCMTokenRequest request = new UploadGCMTokenRequest(reqId, sessionKey, token, userEmail, loginDeviceType);
            // The upload runs on its own thread with no callback; any failure is only printed.
            Runnable r = () -> {
                try {
                    request.executeHttp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            new Thread(r).start();
        } else {
            LogUtil.w(LOGTAG, "GCM Token is empty !");
        }
    }

    public void syncSelectionRecommendArticle(int page, int dayRange, boolean reset, String category) {
        String userEmail = SystemManager.getInstance().getCurrentUser();
        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        String deviceInfo = getInstance().getLoginDeviceParam();
        Object[] paramArr = new Object[]{sessionKey, deviceInfo, userEmail, page, dayRange, reset, category};
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_ARTICLE, paramArr);
    }

    public void syncBannerArticlePackage(String id) {
        String userEmail = SystemManager.getInstance().getCurrentUser();
        Object[] paramArr = new Object[]{userEmail, id};
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BANNER_ARTICLE_PACKAGE_V5, paramArr);
    }
}
