/*
 * Handles Firebase Cloud Messaging callbacks. Incoming messages become local notifications through
 * SyncDataLogic, and refreshed registration tokens are saved and uploaded. onMessageReceived first
 * drops messages sent more than 48 hours ago, then takes one of two paths. A data payload is
 * parsed into a message, a numeric pid and at most one navigation target, which become a type code
 * and an id pair for sendPushtoUser. A payload with no data but a notification block is passed as
 * ticker, title, body and image to sendNormalPushtoUser.
 */
package com.cyvoria.eReader;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LogUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = MyFcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        long sentTime = remoteMessage.getSentTime();
        long currentTime = System.currentTimeMillis();
        // The product is 172,800,000 ms, which fits in an int, so nothing overflows before it
        // widens to long; a sentTime of 0 or less skips the age check entirely.
        long timeTolerance = 48 * 60 * 60 * 1000; // 容差 48 小時

        // 驗證推播訊息時間，防止舊訊息重複推播
        if (sentTime > 0 && (currentTime - sentTime) > timeTolerance) {
            Log.w(TAG, "跳過過期推播: sentTime=" + sentTime + ", currentTime=" + currentTime);
            return;
        }

        Log.d("###", "onMessageReceived from" + remoteMessage.getFrom());

        // Data payloads take precedence; the notification block is read only when the data map is
        // empty.
        if (!remoteMessage.getData().isEmpty()) {
            Map<String, String> data = remoteMessage.getData();
            for (Map.Entry<String, String> entryData : data.entrySet()) {
                Log.d("###", "onMessageReceived data key:" + entryData.getKey() + " value:" + entryData.getValue());
            }
            // In these defaults, -1 marks an id that is absent or not an integer and "" marks an
            // absent target; the type selection further down relies on both markers.
            String message = null;
            int pid = -1;
            int blog_id = -1;
            String blogID = "";
            String pidString = "";
            String book_id = "";
            String open_url = "";
            String open_omia_id = "";
            String open_omia_article_id = "";

            if (data.containsKey("message")) {
                message = data.get("message");
            }
            if (data.containsKey("pid")) {
                // A value that is not a number, such as "7a", throws NumberFormatException, which
                // is caught here, so pid stays -1.
                try {
                    pidString = data.get("pid");
                    if (pidString != null && pidString.length() > 0) {
                        pid = Integer.parseInt(pidString);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // type：若 type 有 omia，表示要導頁 OMIA 文章。
            if (data.containsKey("type") && data.get("type") != null && data.get("type").contains("omia")) {
                // The type check is a substring match, so any type value containing "omia" lands
                // here; only the OMIA ids are read, so blog_id, book_id and open_url keep their
                // defaults.
                open_omia_id = data.get("omia_id");
                if (open_omia_id == null || open_omia_id.length() <= 0) {
                    open_omia_id = "";
                }
                open_omia_article_id = data.get("omia_article");
                if (open_omia_article_id == null || open_omia_article_id.length() <= 0) {
                    open_omia_article_id = "";
                }
                Log.d("###", "onMessageReceived Message data payload msg:" + message + " pid:" + pid + " omia_id(=book_id):" + open_omia_id + " omia_article(=article_id):" + open_omia_article_id);
            }
            // type：若 type 無 omia，表示要導頁文章或書籍。
            else {
                // Only one of blog_id, book_id and open_url is read, in that priority. If blog_id
                // is present but holds "abc", it stays -1 and book_id is never examined, so the
                // message ends with type -1.
                if (data.containsKey("blog_id")) {
                    try {
                        blogID = data.get("blog_id");
                        if (blogID != null && blogID.length() > 0) {
                            blog_id = Integer.parseInt(blogID);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (data.containsKey("book_id")) {
                    book_id = data.get("book_id");
                    if (book_id == null || book_id.length() <= 0) {
                        book_id = "";
                    }
                }
                else if (data.containsKey("open_url")) {
                    open_url = data.get("open_url");
                    if (open_url == null || open_url.length() <= 0) {
                        open_url = "";
                    }
                }
                Log.d("###", "onMessageReceived Message data payload msg:" + message + " pid:" + pid + " blog_id:" + blog_id + " book_id:" + book_id + " open_url:" + open_url);
            }

            // These three states are only written to the log and do not change which notification
            // is sent.
            boolean isMainProcessForeground = HBApplication.getInstance().isMainProcessForeground();
            boolean isProcessRunning = isReaderProcessRunning();
            boolean isMainActivityOnFront = HBApplication.getInstance().isMainActivityForeground();
            Log.d("###", "onMessageReceived " + "MainProcess is in " + (isMainProcessForeground ? "foreground" : "background"));
            Log.d("###", "onMessageReceived " + "MainActivity is in " + (isMainActivityOnFront ? "foreground" : "background"));
            Log.d("###", "onMessageReceived " + "Reader is in " + (isProcessRunning ? "foreground" : "background"));

            // The current time in milliseconds, as text, is what sendPushtoUser receives as guid.
            String guid = "" + System.currentTimeMillis();
            int type = -1;
            Pair<String, String> openBookIdPair;
            // Type codes follow the parsing priority: 0 is an article, 1 a book, 2 a URL, 3 an
            // OMIA article needing both ids, and otherwise -1 with an empty pair. For example
            // {blog_id:"12"} gives 0 and ("12",""), while omia_id without omia_article falls to
            // -1.
            if (blog_id != -1) {
                type = 0; // open article
                openBookIdPair = new Pair<>("" + blog_id, "");
            }
            else if (book_id != null && book_id.length() > 0) {
                type = 1; // open book
                openBookIdPair = new Pair<>(book_id, "");
            }
            else if (open_url != null && open_url.length() > 0) {
                type = 2; // open url
                openBookIdPair = new Pair<>(open_url, "");
            }
            else if (open_omia_id != null && open_omia_id.length() > 0 &&
                    open_omia_article_id != null && open_omia_article_id.length() >0) {
                type = 3; // open OMIA article
                openBookIdPair = new Pair<>(open_omia_id, open_omia_article_id);
            }
            else {
                openBookIdPair = new Pair<>("", "");
            }

            // Push data is stored before the notification is sent. With no message the stored text
            // is empty and the shown text is a fixed notice ending in the pid, e.g. "(-1)" when
            // pid was missing.
            if (message != null) {
                SyncDataLogic.getInstance().setPushData(message, pid);
                SyncDataLogic.getInstance().sendPushtoUser(message, MainActivityV5.class, type, openBookIdPair, guid);
            } else {
                SyncDataLogic.getInstance().setPushData("", pid);
                SyncDataLogic.getInstance().sendPushtoUser("您有訊息通知!(" + pid + ")", MainActivityV5.class, type, openBookIdPair, guid);
            }
        }
        else if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            String ticker = remoteMessage.getNotification().getTicker();
            Uri imgUrl = remoteMessage.getNotification().getImageUrl();
            // The image Uri is passed as a string, or null when the notification has none.
            SyncDataLogic.getInstance().sendNormalPushtoUser(ticker, title, body, imgUrl != null ? imgUrl.toString() : null, MainActivityV5.class);
            Log.d(TAG, "onMessageReceived Message Notification Body: " + remoteMessage.getNotification().getBody());
        } else {
            Log.d(TAG, "onMessageReceived Message has no data & notification");
        }
    }


    /**
     * Returns true as soon as any running process name contains the package name followed by
     * ".reader"; because it is a substring test, longer names containing it also match. A null
     * list or no match gives false.
     */
    private boolean isReaderProcessRunning() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses may return null on some devices; treat that as not running.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            //the getRunningAppProcesses() method will return all the running process' name
            //if the running process' name is equal to the process' name you passed in the parameter, it means the process is alive
            if (process.processName.contains(getApplicationContext().getPackageName() + ".reader")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // The token is saved before uploadGCMToken runs, and that call takes no argument.
        super.onNewToken(token);
        LogUtil.d(TAG, "onNewToken token: " + token);
        UserPreferencesManager.getInstance().saveGCMToken(token);
        SyncDataLogic.getInstance().uploadGCMToken();
    }
}
