/*
 * Keeps a queue of download requests that arrive as a "download" deep link, stored as a JSON array
 * string in private SharedPreferences so it survives until it is processed. setWebReturn parses
 * the link into entries of book id, trial flag and an optional cancel flag, then drains the queue
 * at once if the app update status is success. executeWebBookDownload reads each stored entry,
 * records its id in the in-memory waitBooklist, optionally cancels an earlier download, and hands
 * it to processWebDownload. processWebDownload starts a download either directly or, for a trial
 * book unknown locally, after a background sync that waits up to about thirty seconds. Each
 * handled entry is removed from both the memory list and the stored array by
 * removeWaitDownloadBook.
 */
package com.cyvoria.eReader.book;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBookDownloader {

    private static final String TAG = "WebBookDownloader";
    /**
     * The background sync thread sets this false before requesting the trial book and the sync
     * listener sets it true; the polling loop reads it to decide success.
     */
    private static boolean isSyncFinish;

    /**
     * The queue is stored under the booklist key as a JSON array; each object has bookId, isTrail
     * and sometimes isCancel, with "1" meaning true for both flags.
     */
    public static String PREF_WEBDOWNLOAD = "WebDownload";
    public static String PREF_WEBDOWNLOAD_BOOKLIST = "webdownload_booklist";
    public static String PREF_WEBDOWNLOAD_BOOKID = "bookId";
    public static String PREF_WEBDOWNLOAD_ISTRAIL = "isTrail";
    public static String PREF_WEBDOWNLOAD_ISCANCEL = "isCancel";
    public static int PREF_WEBDOWNLOAD_COUNT = 0;

    /**
     * Holds the ids already dispatched in this process so a second drain does not start them
     * twice; it is created lazily in executeWebBookDownload and shrunk by removeWaitDownloadBook.
     */
    private static List<String> waitBooklist = null;

    /**
     * 處理 WEB 的下載列表
     */
    public static void setWebReturn(final Context cnt, String uri) {
        SharedPreferences syncPrefs = cnt.getSharedPreferences(PREF_WEBDOWNLOAD, Context.MODE_PRIVATE);

        String userId = SystemManager.getInstance().getCurrentUser();

        // 1.
        // Add package to waiting list.
        // 2.
        // After APP update finish, do download.

        String booklist = syncPrefs.getString(PREF_WEBDOWNLOAD_BOOKLIST, "");

        // Stored text that fails to parse leaves this null, and the first valid segment below then
        // starts a fresh array, so the unparsable contents are overwritten on save.
        JSONArray jBooklist = null;
        if (booklist != null && !"".equals(booklist)) {
            try {
                jBooklist = new JSONArray(booklist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The URI prefix is removed by length alone; for "<scheme>://download/A/1&B/0" the
        // remainder splits into "A/1" and "B/0".
        String downloadUrlStr = cnt.getString(R.string.app_scheme_txt) + "://download/";
        String booklistStr = uri.toString().substring(downloadUrlStr.length());
        String[] booklistArr = booklistStr.split("&");

        for (String str : booklistArr) {
            String[] books = str.split("/");
            // A segment must split into exactly two non-empty parts: "A/1" is kept, while "A",
            // "A/" or "A/1/x" are skipped.
            if (books.length == 2) {
                if (books[0] == null || books[1] == null) {
                    continue;
                }
                if ("".equals(books[0]) || "".equals(books[1])) {
                    continue;
                }

                if (jBooklist == null) {
                    jBooklist = new JSONArray();
                }

                String bookId = books[0];
                String isTrial = books[1];
                JSONObject obj = new JSONObject();
                try {
                    obj.put(PREF_WEBDOWNLOAD_BOOKID, bookId);
                    obj.put(PREF_WEBDOWNLOAD_ISTRAIL, isTrial);

                    // bookIsTrial only feeds the log and the cancel flag; for a segment with "1"
                    // it stays true without any lookup.
                    boolean bookIsTrial = true;
                    // A "0" request is for the full book; if the local copy is a trial with order
                    // type 0, isCancel is set so the drain cancels that download before starting
                    // again.
                    if ("0".equals(isTrial)) {
                        bookIsTrial = checkBookTrialIsExist(userId, bookId);
                        if (bookIsTrial) {
                            obj.put(PREF_WEBDOWNLOAD_ISCANCEL, "1");// cancel and reDownload
                            debugInfo(TAG, "checkTrialIsExist=true isReDownload General");
                        }
                    }

                    // Duplicates are found by comparing JSON text, so the same bookId with a
                    // different isTrail or isCancel is queued as another entry.
                    if (jBooklist.toString().indexOf(obj.toString()) < 0) {
                        jBooklist.put(obj);

                        debugInfo(TAG, "setWebReturn bookId=" + bookId
                                + ",bookIsTrial=" + bookIsTrial + ",isTrial=" + isTrial);
                        debugInfo(TAG, "setWebReturn book=" + obj.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // commit writes synchronously, so the queue is on disk before any drain below reads it
        // back.
        if (jBooklist != null) {
            syncPrefs.edit().putString(PREF_WEBDOWNLOAD_BOOKLIST, jBooklist.toString()).commit();
            debugInfo(TAG, "setWebWaitDownloadBook booklist=" + jBooklist.toString());
        }

        // For any other update status the entries just wait in preferences for a later
        // executeWebBookDownload call.
        SyncDataLogic.AppUpdateState appUpdateState = SyncDataLogic.getInstance().getAPPUpdateStatus(userId);
        if (SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.equals(appUpdateState)) {
            executeWebBookDownload(cnt);
        }
    }

    /**
     * Reports the trial flag only for a local book with order type 0; no local book, or any other
     * order type, gives false.
     */
    private static boolean checkBookTrialIsExist(String userId, String bookId) {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo != null && bookInfo.getOrderType() == 0) {
            return bookInfo.getBookIsTrial();
        }
        return false;
    }

    /**
     * Any non-empty stored string counts as pending, without parsing it.
     */
    public synchronized static boolean hasWebBookDownload(final Context cnt) {
        SharedPreferences syncPrefs = cnt.getSharedPreferences(PREF_WEBDOWNLOAD, Context.MODE_PRIVATE);
        String booklistStr = syncPrefs.getString(PREF_WEBDOWNLOAD_BOOKLIST, "");
        if ("".equals(booklistStr)) {
            return false;
        }

        return true;
    }

    /**
     * As a synchronized static method it shares the class lock with hasWebBookDownload and
     * removeWaitDownloadBook, so direct download starts and queue removals happen while the lock
     * is held.
     */
    public synchronized static void executeWebBookDownload(final Context cnt) {
        debugInfo(TAG, "executeWebBookDownload");
        String userId = SystemManager.getInstance().getCurrentUser();
        // The user's trial status is read once and passed to every entry in this drain.
        boolean isTrial = PersonalLogic.getInstance().isTrialUser();

        SharedPreferences syncPrefs = cnt.getSharedPreferences(PREF_WEBDOWNLOAD, Context.MODE_PRIVATE);

        String booklist = syncPrefs.getString(PREF_WEBDOWNLOAD_BOOKLIST, "");

        JSONArray jBooklist = null;
        if (booklist != null && !"".equals(booklist)) {
            try {
                jBooklist = new JSONArray(booklist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jBooklist != null) {
            if(waitBooklist == null) {
                waitBooklist = new ArrayList<>();
            }
            for (int i = 0; i < jBooklist.length(); i++) {
                JSONObject book;
                try {
                    book = (JSONObject) jBooklist.get(i);
                    String bookId = book.getString(PREF_WEBDOWNLOAD_BOOKID);
                    // An id still in waitBooklist has been dispatched and not yet removed, so it
                    // is logged and skipped.
                    if(waitBooklist.contains(bookId)) {
                        debugInfo(TAG, "executeWebBookDownload waitBooklistis contains is bookId(" + bookId + ") = true");
                    } else {
                        waitBooklist.add(bookId);
                        boolean isBookTrail = "1".equals(book.getString(PREF_WEBDOWNLOAD_ISTRAIL));

                        String isReDownloadStr = "";
                        // isCancel is optional; getString throws JSONException for a missing key,
                        // which is caught so the string stays empty and no cancel happens.
                        try {
                            isReDownloadStr = book.getString(PREF_WEBDOWNLOAD_ISCANCEL);
                        } catch (JSONException ignored) {
                        }
                        boolean isReDownload = "1".equals(isReDownloadStr);

                        // The earlier download is cancelled before processWebDownload starts the
                        // book again.
                        if (isReDownload && !"".equals(bookId)) {
                            debugInfo(TAG, "isReDownload=" + isReDownload);
                            DownloadLogic.getInstance().cancelDownload(userId, bookId);
                        }

                        processWebDownload(cnt, isTrial, bookId, isBookTrail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes every stored entry with this bookId, including any duplicates that differ only in
     * flags.
     */
    private synchronized static void removeWaitDownloadBook(Context cnt, String bookId) {
        debugInfo(TAG, "removeWaitDownloadBook bookId=" + bookId);

        waitBooklist.remove(bookId);

        SharedPreferences syncPrefs = cnt.getSharedPreferences(PREF_WEBDOWNLOAD, Context.MODE_PRIVATE);

        String booklist = syncPrefs.getString(PREF_WEBDOWNLOAD_BOOKLIST, "");

        JSONArray jBooklist = null;
        if (booklist != null && !"".equals(booklist)) {
            try {
                jBooklist = new JSONArray(booklist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray newBooklist = new JSONArray();
        if (jBooklist != null && jBooklist.length() > 0) {
            for (int i = 0; i < jBooklist.length(); i++) {
                JSONObject obj = null;
                try {
                    obj = (JSONObject) jBooklist.get(i);

                    String oldbookId = obj.getString(PREF_WEBDOWNLOAD_BOOKID);
                    if (!bookId.equals(oldbookId)) {
                        newBooklist.put(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (newBooklist.length() > 0) {
                syncPrefs.edit().putString(PREF_WEBDOWNLOAD_BOOKLIST, newBooklist.toString()).commit();
            } else {
                // clear() empties the whole WebDownload preferences file, so afterwards
                // hasWebBookDownload returns false.
                syncPrefs.edit().clear().commit();
            }
        } else {
            syncPrefs.edit().clear().commit();
        }

        debugInfo(TAG, "removeWaitDownloadBook newBooklist=" + newBooklist.toString());
    }

    /**
     * Runs on the draining thread except for the trial-sync path, which moves to a new thread;
     * every path but a sync timeout ends in removeWaitDownloadBook.
     */
    private static void processWebDownload(final Context cnt, final boolean isTrial, final String bookId, boolean isBookTrail) {
        debugInfo(TAG, "processWebDownload bookId=" + bookId);

        final String userId = SystemManager.getInstance().getCurrentUser();

        BookInfo b = BookLogic.getInstance().getBookInfo(userId, bookId);

        // 訂單有無效(被刪除狀態)
        if(b != null && (b.getOrderType() == 0 && b.isBookOff())) {
            // For a book with order type 0 that is off, the order type and time are replaced from
            // its extend info, which changes the branch chosen below.
            BookInfo.ExtendInfo extend = b.getExtendInfo();
            if(extend != null) {
                b.setOrderType(extend.orderType);
                b.setOrderTime(extend.orderTime);
            }
        }

        if (isBookTrail) {
            // Because && binds tighter than ||, this is true when there is no local info, or when
            // the local book id is empty, the order type is 1 and the user is a trial user.
            if (b == null
                    || ("".equals(b.getBook_id()))
                    && (1 == b.getOrderType())
                    && isTrial) {
                // The sync and the wait run off the calling thread so the one-second sleeps do not
                // block it.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Looper.prepare throws if the thread already has a looper; that
                            // exception is ignored.
                            Looper.prepare();
                        } catch (Exception e) {
                        }

                        debugInfo(TAG, "insert to db: " + bookId);
                        isSyncFinish = false;
                        SyncDataLogic.getInstance().registerSyncTrialBookListener(new SyncDataLogic.SyncTrialBookListener() {
                            @Override
                            public void onSyncBookInfoFinish(String bookId) {
                                isSyncFinish = true;
                            }
                        });
                        SyncDataLogic.getInstance().syncTrialBook(bookId);

                        // At most 30 checks one second apart, so about thirty seconds, ending
                        // early once the flag turns true.
                        int timeout = 30;
                        int i = 0;
                        while (i < timeout) {
                            if (!isSyncFinish) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                break;
                            }
                            i++;
                        }

                        // On timeout nothing is removed, so the entry stays both in preferences
                        // and in waitBooklist.
                        if (!isSyncFinish) {
                            debugInfo(TAG, "從Server取得該書籍資料失敗!!");
                            // 等待時間超過，結束同步。
                        } else {
                            DownloadLogic.getInstance().startDownload(userId,
                                    bookId);
                            removeWaitDownloadBook(cnt, bookId);
                        }
                    }
                }).start();
            } else if (b != null && !"".equals(b.getBook_id())) {
                // A local book that is already ready is not downloaded again but is still removed
                // from the queue.
                if (!b.isBookReady()) {
                    try {
                        Looper.prepare();
                    } catch (Exception e) {
                    }

                    DownloadLogic.getInstance().startDownload(userId, bookId);
                }

                removeWaitDownloadBook(cnt, bookId);
            } else {
                // Local info with an empty book id that fails the trial condition is dropped
                // without a download.
                removeWaitDownloadBook(cnt, bookId);
            }
        } else {// !isBookTrail
            // A full-book request starts a download only when local info with a book id exists;
            // the entry is removed either way, so an unknown book leaves the queue without a
            // download.
            if (b != null && !"".equals(b.getBook_id())) {
                if (!b.isBookReady()) {
                    try {
                        Looper.prepare();
                    } catch (Exception e) {
                    }

                    DownloadLogic.getInstance().startDownload(userId, bookId);
                }
            }

            removeWaitDownloadBook(cnt, bookId);
        }
    }

    /**
     * Every log line in this class goes through SystemManager.dbgLog with the given tag.
     */
    private static void debugInfo(String tag, String str) {
        SystemManager.dbgLog(tag, str);
    }

}
