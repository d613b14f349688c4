/*
 * Singleton that turns shelf and reader requests into download-queue rows and book-downloaded
 * records through BookDBManager, then drives StreamingTask to process them. A whole-book request
 * adds one normal-priority item per book. A streaming request adds high-priority items for the
 * not-yet-downloaded items of a book or chapter, or one built item when the database lists none.
 * The queue side works through getDownloadQueueItem to pick an item and build its URL and paths,
 * then queueItemStartDownload and queueItemDownloaderStart to claim it unless it was paused, then
 * queueItemDownloading, and finally queueItemDownloadCompleted or updateQueueItemDownloadError.
 * Results are posted to the main thread for every registered DownloadingListener, while one
 * DownloadLogicListener hears start, pause and stop events.
 */
package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.CursorLoader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.data.DownLoadItem;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.StreamingDownloadProvider;
import com.cyvoria.eReader.downloader.streaming.StreamingTask;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.manager.db.DownloadDBManager;
import com.cyvoria.eReader.util.ZipUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.viewer.purepdf.PurePdfContentProtector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下載佇列：整本下載 (queueType 0)、線上閱讀 (queueType 1) 與收藏文章，
 * 由 StreamingTask 依序取出 DownloadQueue 的項目交給 HamiDownloader / StreamingPdf。
 */
public class DownloadLogic {
    /**
     * Tag passed to SystemManager.dbgLog for this class's debug lines.
     */
    private static final String TAG = "DownloadLogic";

    /**
     * Values for DownLoadItem.queueType: whole-book items use the normal value and streaming items
     * the high one; startAllDownload sets every item back to normal.
     */
    private static final int QUEUE_TYPE_NORMAL = 0;
    private static final int QUEUE_TYPE_HIGH = 1;

    // BookDownloaded.downloadState
    private static final int STATE_DOWNLOADING = 2;
    /**
     * STATE_WAITING is written on enqueue and on error, STATE_DOWNLOADING when a whole book's
     * downloader starts, STATE_UNZIP while its zip is extracted, and STATE_PAUSE on a pause.
     */
    private static final int STATE_UNZIP = 1;
    private static final int STATE_WAITING = 4;
    private static final int STATE_PAUSE = 5;

    // BookDownloaded.downloadType 位元：1 整本下載、2 線上閱讀
    private static final int TYPE_DOWNLOAD = 1;
    /**
     * ensureBookDownloaded ORs these bits into the record, so a book read online and later
     * downloaded whole carries 1 | 2 = 3.
     */
    private static final int TYPE_STREAMING = 2;

    /**
     * Within this class only DOWNLOAD_ERROR is raised, when a step of queueItemDownloadCompleted
     * throws; the other values reach listeners only through outside callers of
     * updateQueueItemDownloadError.
     */
    public enum DownloadErrorType {
        DOWNLOAD_ERROR,
        DOWNLOAD_TIMEOUT,
        ERROR_FILE_SIZE_FAIL,
        ERROR_ORDER_FAIL,
        ERROR_STORAGE_SPACE,
        SESSION_KEY_FAIL_ERROR
    }

    /**
     * 閱讀器收下載結果。舊閱讀器用數字章節的版本，數字章節由字串版轉過去。
     */
    public interface DownloadingListener {
        /**
         * This class always calls the string form; by default it converts with toInt and forwards,
         * so a chapter of "" or "3a" reaches the int overload as -1.
         */
        default void onDownloadFinish(String bookId, String chapter, int pageNo) {
            onDownloadFinish(bookId, toInt(chapter), pageNo);
        }

        /**
         * Forwards to the int form the same way, keeping pageNo and isFinish unchanged.
         */
        default void pageIsFinish(String bookId, String chapter, int pageNo, boolean isFinish) {
            pageIsFinish(bookId, toInt(chapter), pageNo, isFinish);
        }

        /**
         * Forwards to the int form the same way, keeping pageNo and the error type unchanged.
         */
        default void onDownloadError(String bookId, String chapter, int pageNo, DownloadErrorType errorType) {
            onDownloadError(bookId, toInt(chapter), pageNo, errorType);
        }

        /**
         * The int overloads do nothing by default, so a listener overrides either the string or
         * the int form; overriding a string form skips the conversion for that event.
         */
        default void onDownloadFinish(String bookId, int chapter, int pageNo) {}

        default void pageIsFinish(String bookId, int chapter, int pageNo, boolean isFinish) {}

        default void onDownloadError(String bookId, int chapter, int pageNo, DownloadErrorType errorType) {}
    }

    /**
     * Only one observer is held, and setDownloadLogicListener replaces any previous one; every
     * call site checks it for null before use.
     */
    public interface DownloadLogicListener {
        void startStreaming();

        void pauseStreaming();

        void stopStreaming();

        void startDownload();

        void pauseDownload();

        void stopDownload();
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DownloadLogic downloadLogic;

    /**
     * Application context from HBApplication, used for the content resolver and to get
     * StreamingTask.
     */
    private final Context cxt;
    /**
     * Main-looper handler: listener callbacks are posted through it so readers receive them on the
     * UI thread, whichever thread finished the download.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener can register or unregister while a posted callback is iterating
     * the list.
     */
    private final List<DownloadingListener> downloadingListeners = new CopyOnWriteArrayList<>();
    private DownloadLogicListener mLogicListener;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DownloadLogic getInstance() {
        if (downloadLogic == null) {
            downloadLogic = new DownloadLogic(HBApplication.getAppContext());
        }
        return downloadLogic;
    }

    private DownloadLogic(Context context) {
        cxt = context;
    }

    /**
     * Any parse failure, including a null string, yields -1 instead of an exception.
     */
    static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    public void setDownloadLogicListener(DownloadLogicListener l) {
        mLogicListener = l;
    }

    public void registerDownloadingListener(DownloadingListener l) {
        // Null and already-registered listeners are ignored, so no listener is notified twice for
        // one event.
        if (l != null && !downloadingListeners.contains(l)) downloadingListeners.add(l);
    }

    public void unRegisterDownloadingListener(DownloadingListener l) {
        downloadingListeners.remove(l);
    }

    /**
     * StreamingTask.getInstance is called on each use rather than kept in a field.
     */
    private StreamingTask task() {
        return StreamingTask.getInstance(cxt);
    }

    // ---------------------------------------------------------------- task control

    public void startDownloadTask() {
        task().startDownload();
    }

    public void startDownloadTask(String from) {
        // Behaves like the no-argument form, with a debug line naming the caller-given origin.
        SystemManager.dbgLog(TAG, "startDownloadTask from " + from);
        startDownloadTask();
    }

    public void stopDownloadTask() {
        task().stop();
    }

    public void pauseDownloadTask() {
        task().pauseAll();
    }

    public void onStartDownloadTask() {
        // Only relays the event to the logic listener; no queue or database state changes here.
        if (mLogicListener != null) mLogicListener.startDownload();
    }

    public void onDownloadTaskFinish() {
        if (mLogicListener != null) mLogicListener.stopDownload();
    }

    // ---------------------------------------------------------------- whole book

    public void startDownload(String userId, String bookId) {
        startDownload(userId, bookId, 0, null);
    }

    public void startDownload(String userId, String bookId, int shelfType) {
        startDownload(userId, bookId, shelfType, null);
    }

    public void startDownload(String userId, BookInfo info, int shelfType) {
        // Uses the package id from BookInfo; the next overload lets the caller pass a different
        // one.
        startDownload(userId, info.getBook_id(), shelfType, info.getBookPackageId());
    }

    public void startDownload(String userId, BookInfo info, int shelfType, String pkgId) {
        startDownload(userId, info.getBook_id(), shelfType, pkgId);
    }

    /**
     * 整本下載：書櫃記錄設為等待，佇列加入 bookId_all 一項後啟動佇列。
     */
    public synchronized void startDownload(String userId, String bookId, int shelfType, String pkgId) {
        BookDBManager db = BookDBManager.getInst();
        // Creates the record as a download when the book has none, or adds the download bit to an
        // existing streaming record.
        ensureBookDownloaded(userId, bookId, TYPE_DOWNLOAD);
        db.UpdateBookDownloadedState(userId, bookId, STATE_WAITING);
        // Download time is stored as whole seconds since the epoch.
        db.updateBookDownloadedDownloadTime(userId, bookId, System.currentTimeMillis() / 1000);

        DownLoadItem item = new DownLoadItem();
        item.userId = userId;
        item.bookId = bookId;
        // The whole book is one queue item with id bookId + "_all", e.g. "B1_all"; chapter "0" and
        // chapterId equal to bookId tell it apart from chapter items.
        item.itemId = bookId + "_all";
        item.chapterId = bookId;
        item.chapter = "0";
        item.packageId = pkgId;
        item.queueType = QUEUE_TYPE_NORMAL;
        item.queueState = StreamingDownloadProvider.QUEUE_STATE_WAITING;
        item.isDownloadAll = true;
        item.shelftype = shelfType;
        // notes holds the package id in the queue row; getDownloadQueueItem copies it back into
        // packageId and falls back to the book's own package id when it is null.
        item.notes = pkgId;
        ArrayList<DownLoadItem> items = new ArrayList<>();
        items.add(item);
        // The book's existing queue rows are deleted before the insert, so the single whole-book
        // item is what remains queued for it.
        db.deleteDownloadItemByBookId(bookId);
        db.insertDownloadQueue(items);
        startDownloadTask();
    }

    public void startDownloadByRecommendArticle(String userId, String bookId, int shelfType) {
        startDownload(userId, bookId, shelfType, null);
    }

    public void startAllDownload(String userId) {
        // Resets every book of the user, then every queue item's priority and state, before
        // restarting the queue.
        BookDBManager.getInst().waittingAllBookDownloadedState(userId);
        BookDBManager.getInst().updateDownloadQueueAllItemType(QUEUE_TYPE_NORMAL);
        BookDBManager.getInst().updateAllDownloadQueueItemState(StreamingDownloadProvider.QUEUE_STATE_WAITING);
        startDownloadTask();
    }

    public void pauseDownload(String userId, String bookId) {
        // The queue row is marked paused before task().pause, so if the queue claims the item in
        // between, queueItemStartDownload or queueItemDownloaderStart finds the pause and does not
        // start it.
        BookDBManager.getInst().pauseDownloadQueueItemState(bookId);
        task().pause(bookId);
        // After task().pause, which waits while the queue starts this book's downloader and sets the
        // book downloading.
        BookDBManager.getInst().UpdateBookDownloadedState(userId, bookId, STATE_PAUSE);
        if (mLogicListener != null) mLogicListener.pauseDownload();
    }

    public void pauseAllDownload(String userId) {
        // Database states are paused before the running downloads are stopped.
        BookDBManager.getInst().pauseAllBookDownloadedState(userId);
        BookDBManager.getInst().pauseAllDownloadQueueItemState();
        task().pauseAll();
    }

    /**
     * 取消下載：移除佇列、下載中的暫存與書櫃的下載記錄。
     */
    public void cancelDownload(String userId, String bookId) {
        // Stops any downloader for the book before its queue rows and DownloadDBManager data are
        // removed.
        task().pause(bookId);
        BookDBManager db = BookDBManager.getInst();
        db.deleteDownloadItemByBookId(bookId);
        DownloadDBManager.getInst().deleteByBookId(bookId);
        // The shelf record is kept when the book is already fully downloaded, so cancelling does
        // not drop a finished copy.
        if (!db.isBookDownloaded(userId, bookId)) {
            db.deleteBookDownloaded(userId, bookId);
        }
        // Deletes the partial whole-book zip at cacheDir + bookId + "_all".
        deleteFile(new File(cacheFilePath(bookId, "all")));
    }

    /**
     * 登出或換帳號時清空該使用者的下載佇列。
     */
    public void cancelAllDownloadQueue(String userId) {
        // Downloads are paused before the rows they use are deleted; the queue is emptied for
        // every book, not only this user's.
        task().pauseAll();
        BookDBManager.getInst().pauseAllBookDownloadedState(userId);
        BookDBManager.getInst().deleteAllDownloadQueue();
    }

    // ---------------------------------------------------------------- streaming

    public void startChapterStreaming(String userId, String bookId, String chapter, int shelfType) {
        // Queues the book's not-yet-downloaded items, then asks the task to begin at the requested
        // chapter.
        enqueueStreaming(userId, bookId, chapter, false, -1, shelfType);
        task().startChapterStreaming(bookId, chapter);
    }

    public void startChapterStreaming(String userId, String bookId, int chapter, int shelfType) {
        startChapterStreaming(userId, bookId, String.valueOf(chapter), shelfType);
    }

    public void startOnlyChapterStreaming(String userId, String bookId, String chapter, int shelfType) {
        // Like startChapterStreaming, but only the chapter's own items are queued.
        enqueueStreaming(userId, bookId, chapter, true, -1, shelfType);
        task().startChapterStreaming(bookId, chapter);
    }

    public void startOnlyChapterStreaming(String userId, String bookId, int chapter, int shelfType) {
        startOnlyChapterStreaming(userId, bookId, String.valueOf(chapter), shelfType);
    }

    public void startOnlyChapterStreaming(String userId, String bookId, String chapter, int pageNo, int shelfType) {
        enqueueStreaming(userId, bookId, chapter, true, pageNo, shelfType);
        // pageNo is used both for the fallback item and as the task's starting page.
        task().startStreaming(bookId, chapter, pageNo);
    }

    public void startOnlyChapterStreamingByTrial(String userId, String bookId, String chapter, int shelfType) {
        // Flags the record as a trial before queueing; getDownloadQueueItem reads that flag
        // through BookInfo to choose the trial URL and the trial extract path.
        BookDBManager.getInst().updateBookDownloadedIsTrial(userId, bookId, true);
        startOnlyChapterStreaming(userId, bookId, chapter, shelfType);
    }

    public void startOnlyChapterStreamingByTrial(String userId, String bookId, int chapter, int shelfType) {
        startOnlyChapterStreamingByTrial(userId, bookId, String.valueOf(chapter), shelfType);
    }

    public void startOnlyChapterStreamingByTrial(String userId, String bookId, String chapter, int pageNo, int shelfType) {
        BookDBManager.getInst().updateBookDownloadedIsTrial(userId, bookId, true);
        startOnlyChapterStreaming(userId, bookId, chapter, pageNo, shelfType);
    }

    public void startPageStreaming(String userId, String bookId, int pageNo, int shelfType) {
        // chapter is null here, so if the database lists no items the built item uses chapter "0".
        enqueueStreaming(userId, bookId, null, false, pageNo, shelfType);
        task().startPageStreaming(bookId, pageNo);
    }

    /**
     * 線上閱讀的項目以高優先加入佇列：onlyChapter 時只加入該章，否則加入全書未下載項目
     * (StreamingTask 會先取要讀的章或頁)。書的結構尚未取得時，只加入要讀的那一章或那一頁。
     */
    private synchronized void enqueueStreaming(String userId, String bookId, String chapter, boolean onlyChapter, int pageNo, int shelfType) {
        BookDBManager db = BookDBManager.getInst();
        // Creates or extends the record as streaming before any item is queued.
        ensureBookDownloaded(userId, bookId, TYPE_STREAMING);
        if (mLogicListener != null) mLogicListener.startStreaming();

        ArrayList<DownLoadItem> items = new ArrayList<>();
        // Columns are read with getColumnIndexOrThrow, so a cursor missing any of them throws
        // IllegalArgumentException.
        Cursor c = onlyChapter ? db.getChapterAllNotYetDownloadItemNoMask(userId, bookId, chapter)
                : db.getBookAllNotYetDownloadItemNoMask(userId, bookId);
        if (c != null) {
            while (c.moveToNext()) {
                DownLoadItem item = newStreamingItem(userId, bookId, shelfType);
                item.itemId = c.getString(c.getColumnIndexOrThrow("itemId"));
                item.chapterId = c.getString(c.getColumnIndexOrThrow("chapterId"));
                item.chapter = c.getString(c.getColumnIndexOrThrow("chapter"));
                item.pageNo = c.getInt(c.getColumnIndexOrThrow("pageNo"));
                item.rank = c.getInt(c.getColumnIndexOrThrow("rank"));
                item.fileName = c.getString(c.getColumnIndexOrThrow("fileName"));
                item.urlFileName = c.getString(c.getColumnIndexOrThrow("urlFileName"));
                items.add(item);
            }
            c.close();
        }
        // Fallback when nothing is listed. Example: bookId "B1", chapter "3", pageNo -1 gives
        // chapter "3", pageNo 0, chapterId and itemId "B1_3"; chapter null and pageNo 12 gives
        // chapter "0", chapterId "B1_0", itemId "B1_p12".
        if (items.isEmpty()) {
            DownLoadItem item = newStreamingItem(userId, bookId, shelfType);
            item.chapter = chapter != null ? chapter : "0";
            item.pageNo = Math.max(pageNo, 0);
            item.chapterId = bookId + "_" + item.chapter;
            item.itemId = pageNo > 0 ? bookId + "_p" + pageNo : item.chapterId;
            items.add(item);
        }
        db.insertDownloadQueue(items);
        // Applied to all of the book's queue rows after the insert, not only the new ones.
        db.updateAllDownloadQueueItemWaittingByStreaming(bookId);
    }

    /**
     * Fields shared by every streaming item: high priority, waiting, not whole-book; the caller
     * fills ids, chapter and page.
     */
    private DownLoadItem newStreamingItem(String userId, String bookId, int shelfType) {
        DownLoadItem item = new DownLoadItem();
        item.userId = userId;
        item.bookId = bookId;
        item.queueType = QUEUE_TYPE_HIGH;
        item.queueState = StreamingDownloadProvider.QUEUE_STATE_WAITING;
        item.isDownloadAll = false;
        item.shelftype = shelfType;
        return item;
    }

    public void pauseStreaming(String bookId) {
        // The database call is made with no book id, while task().pause is given only this book.
        BookDBManager.getInst().pauseAllStreamingTask();
        task().pause(bookId);
        if (mLogicListener != null) mLogicListener.pauseStreaming();
    }

    public void cancelStreaming(String userId, String bookId) {
        // Only the book's streaming rows are deleted; a queued whole-book item is left in the
        // queue.
        task().pause(bookId);
        BookDBManager.getInst().deleteDownloadQueueByStreaming(bookId);
        if (mLogicListener != null) mLogicListener.stopStreaming();
    }

    /**
     * 移除一章已下載的內容，讓下次閱讀時重新下載。
     */
    public void removeChapter(String bookId, String chapter) {
        // Uses the current user; chapterId is rebuilt as bookId + "_" + chapter, e.g. "B1" and "3"
        // give "B1_3", the same form enqueueStreaming builds.
        String userId = SystemManager.getInstance().getCurrentUser();
        String chapterId = bookId + "_" + chapter;
        BookDBManager.getInst().removeChapterIsDownloaded(userId, bookId, chapterId);
        // Clears the chapter items' downloaded flag and sets progress to 0, then drops the
        // chapter's queue rows, so the next read queues it afresh.
        BookDBManager.getInst().updateItemDetailIsDownloadedByChapter(bookId, chapterId, false, 0);
        BookDBManager.getInst().deleteDownloadItemByChapter(bookId, chapter);
    }

    public void removeChapter(String bookId, int chapter) {
        removeChapter(bookId, String.valueOf(chapter));
    }

    // ---------------------------------------------------------------- queries

    public boolean isBookDownloaded(String bookId) {
        // All the query methods below use the current user from SystemManager at call time.
        return BookDBManager.getInst().isBookDownloaded(SystemManager.getInstance().getCurrentUser(), bookId);
    }

    public boolean isBookDownloadedExist(String bookId) {
        return BookDBManager.getInst().isBookDownloadedExist(SystemManager.getInstance().getCurrentUser(), bookId);
    }

    public boolean isChapterDownloaded(String bookId, String chapter) {
        return BookDBManager.getInst().isChapterDownloaded(SystemManager.getInstance().getCurrentUser(), bookId, chapter);
    }

    public boolean isChapterDownloaded(String bookId, int chapter) {
        return isChapterDownloaded(bookId, String.valueOf(chapter));
    }

    public boolean isPageDownloaded(String bookId, int pageNo) {
        return BookDBManager.getInst().isPageDownloaded(bookId, pageNo);
    }

    public boolean isBookInDownloadQueue(String bookId) {
        // Selects only _id; a null cursor counts as not queued, otherwise any row means queued.
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_DownloadQueue, new String[]{"_id"},
                "bookId = ? ", new String[]{bookId}, null);
        if (c == null) return false;
        boolean result = c.getCount() > 0;
        c.close();
        return result;
    }

    /**
     * 書的結構 (PDF 為 meta 範圍) 是否已就緒。
     */
    public boolean bookMetaIsFinish(String bookId) {
        return BookDBManager.getInst().isBookDownloadedIsReady(SystemManager.getInstance().getCurrentUser(), bookId);
    }

    public CursorLoader getMonitorDownloadCountCursorLoader(Context context) {
        // The current user is the only selection argument and the selection is null, so the
        // multi-command provider decides how the argument is used.
        return new CursorLoader(context, BookMutliCmdProvider.URI_GetBookDownloadedCount, null, null,
                new String[]{SystemManager.getInstance().getCurrentUser()}, null);
    }

    public CursorLoader getMonitorDownloadingCursorLoader(Context context) {
        return new CursorLoader(context, BookMutliCmdProvider.URI_GetBookDownloadedAllItem, null, null,
                new String[]{SystemManager.getInstance().getCurrentUser()}, null);
    }

    public CursorLoader getMonitorBookDownloadedCursorLoader(Context context, String bookId) {
        return new CursorLoader(context, BookDBProvider.URI_BookDownloaded, null, "userId = ? AND bookId = ? ",
                new String[]{SystemManager.getInstance().getCurrentUser(), bookId}, null);
    }

    public CursorLoader getMonitorPushMessageCursorLoader(Context context) {
        return new CursorLoader(context, BookDBProvider.URI_PushItem, null, "userId = ? AND isVisible = 1 ",
                new String[]{SystemManager.getInstance().getCurrentUser()}, "push_time DESC");
    }

    public CursorLoader getMonitorPushMessageCountCursorLoader(Context context) {
        // The COUNT(*) AS count projection gives one row counting the current user's visible
        // unread messages.
        return new CursorLoader(context, BookDBProvider.URI_PushItem, new String[]{"COUNT(*) AS count"},
                "userId = ? AND isVisible = 1 AND isread = 0 ", new String[]{SystemManager.getInstance().getCurrentUser()}, null);
    }

    public CursorLoader getMonitorQusetionsMessageCursorLoader(Context context) {
        return new CursorLoader(context, BookDBProvider.URI_Questions, null, null, null, null);
    }

    public String getPdfOnlyChapterDownloadUrl(String bookId, String chapter, int format, String pkgId) {
        // Arguments fill the FeedApiURL template in order: session id, book id, chapter, format,
        // package id.
        return String.format(FeedApiURL.GetBookByPdfOnlyChapter(), UserPreferencesManager.getInstance().getSessionId(),
                bookId, chapter, format, pkgId);
    }

    // ---------------------------------------------------------------- queue (StreamingTask)

    /**
     * 下一個要下載的項目：收藏文章優先，其次依 StreamingDownloadProvider 的優先順序。
     */
    public DownLoadItem getDownloadQueueItem(String bookId, String chapter, String pageNo) {
        String userId = SystemManager.getInstance().getCurrentUser();
        // A pending collected-article item takes precedence and is returned as is, without the URL
        // and path setup below.
        DownLoadItem item = CollectArticleLogic.getInstance().getDownLoadItem(userId);
        if (item != null) return item;

        // The provider picks the row from userId, bookId, chapter and pageNo given as selection
        // arguments, so the reader's current position decides which item comes first.
        Cursor c = cxt.getContentResolver().query(StreamingDownloadProvider.URI_GET_DOWNLOAD_ITEM, null, null,
                new String[]{userId, bookId, chapter, pageNo}, null);
        if (c == null) return null;
        try {
            // An empty queue returns null, and the finally block still closes the cursor.
            if (!c.moveToFirst()) return null;
            item = new DownLoadItem();
            item._id = c.getInt(c.getColumnIndexOrThrow("_id"));
            item.userId = c.getString(c.getColumnIndexOrThrow("userId"));
            item.bookId = c.getString(c.getColumnIndexOrThrow("bookId"));
            item.itemId = c.getString(c.getColumnIndexOrThrow("itemId"));
            item.chapterId = c.getString(c.getColumnIndexOrThrow("chapterId"));
            item.chapter = c.getString(c.getColumnIndexOrThrow("chapter"));
            item.pageNo = c.getInt(c.getColumnIndexOrThrow("pageNo"));
            item.rank = c.getInt(c.getColumnIndexOrThrow("rank"));
            item.queueType = c.getInt(c.getColumnIndexOrThrow("queueType"));
            item.queueState = c.getInt(c.getColumnIndexOrThrow("queueState"));
            item.isDownloadAll = c.getInt(c.getColumnIndexOrThrow("isDownloadAll")) == 1;
            item.fileName = c.getString(c.getColumnIndexOrThrow("fileName"));
            item.urlFileName = c.getString(c.getColumnIndexOrThrow("urlFileName"));
            item.notes = c.getString(c.getColumnIndexOrThrow("notes"));
            // shelftype is read from the logType column.
            item.shelftype = c.getInt(c.getColumnIndexOrThrow("logType"));
        } finally {
            c.close();
        }
        // 只剩失敗的項目 (GET_DOWNLOAD_ITEM 最後才取)：佇列到此為止，不立刻再取，免得一直失敗的項目一再重下。
        if (item.queueState == StreamingDownloadProvider.QUEUE_STATE_ERROR) return null;

        // When book info is found it supplies format, trial flag, name and a fallback package id;
        // when it is not, those fields keep the values the new item was created with.
        BookInfo info = BookLogic.getInstance().getBookInfo(item.userId, item.bookId);
        if (info != null) {
            item.format = info.getFormat();
            item.isTrial = info.getBookDownloadedIsTrial();
            item.bookName = info.getBook_name();
            if (item.notes == null) item.notes = info.getBookPackageId();
        }
        item.packageId = item.notes;
        item.saveFilePath = BookManager.getInstance().getBookExtractDirPath(item.bookId, item.isTrial);
        // A whole book caches at cacheDir + bookId + "_all" and a chapter at cacheDir + bookId +
        // "_" + chapter, e.g. "B1_3".
        item.cacheFilePath = cacheFilePath(item.bookId, item.isDownloadAll ? "all" : item.chapter);

        String session = UserPreferencesManager.getInstance().getSessionId();
        int resolution = SystemManager.getInstance().findWindowResolution();
        String trial = item.isTrial ? "1" : "0";
        // Partial PPDF items use the PPDF pages URL with an empty last argument; all other items
        // use the pages URL, whose last argument is the chapter, or empty for a whole book.
        if (!item.isDownloadAll && item.format == BookDBManager.BOOK_FORMAT_PPDF) {
            item.url = String.format(Locale.US, FeedApiURL.GetBookByPagesForPPDFUrl(), session, item.bookId, item.format, resolution, trial, "");
        } else {
            item.url = String.format(Locale.US, FeedApiURL.GetBookByPagesUrl(), session, item.bookId, item.format, resolution, trial,
                    item.isDownloadAll ? "" : item.chapter);
        }
        // The package id is appended only for non-trial items that have one.
        if (!item.isTrial && item.packageId != null) {
            item.url += "&pkgid=" + item.packageId;
        }
        return item;
    }

    private String cacheFilePath(String bookId, String part) {
        return BookManager.getInstance().getBookCacheDir() + bookId + "_" + part;
    }

    public boolean queueItemStartDownload(DownLoadItem item) {
        // A collected article is always reported as started, without any queue-row check.
        if (item.isCollectArticle) {
            CollectArticleLogic.getInstance().startDownload(item);
            return true;
        }
        // An item paused (or cancelled) after the queue picked it up is not started, so its pause
        // stays.
        ContentValues values = new ContentValues();
        values.put("queueState", StreamingDownloadProvider.QUEUE_STATE_DOWNLOADING);
        // The update matches only when the row exists and is not paused, so a return of false
        // means the caller must not download the item.
        return cxt.getContentResolver().update(BookDBProvider.URI_DownloadQueue, values, "_id = ? AND queueState <> ? ",
                new String[]{item._id + "", StreamingDownloadProvider.QUEUE_STATE_PAUSE + ""}) > 0;
    }

    /**
     * The book's downloader is about to start, under the lock that pauseDownload's task().pause
     * takes: an item paused since queueItemStartDownload is not started, as that pause found no
     * downloader of it yet to stop. Otherwise the book shows as downloading.
     */
    public boolean queueItemDownloaderStart(DownLoadItem item) {
        // Repeats the not-paused check just before the downloader starts; a null cursor counts as
        // not startable.
        Cursor c = cxt.getContentResolver().query(BookDBProvider.URI_DownloadQueue, new String[]{"_id"}, "_id = ? AND queueState <> ? ",
                new String[]{item._id + "", StreamingDownloadProvider.QUEUE_STATE_PAUSE + ""}, null);
        if (c == null) return false;
        boolean start = c.getCount() > 0;
        c.close();
        // Only whole-book items change the shelf state; streaming items leave it as it was.
        if (start && item.isDownloadAll) {
            BookDBManager.getInst().UpdateBookDownloadedState(item.userId, item.bookId, STATE_DOWNLOADING);
        }
        return start;
    }

    public void queueItemDownloading(DownLoadItem item, int percentage) {
        // Progress goes to the collected-article logic, to the book record for a whole book, or to
        // the item's detail row; an item with no itemId is not recorded.
        if (item.isCollectArticle) {
            CollectArticleLogic.getInstance().downloading(item, percentage);
        } else if (item.isDownloadAll) {
            BookDBManager.getInst().updateBookDownloadedProgress(item.userId, item.bookId, percentage);
        } else if (item.itemId != null) {
            BookDBManager.getInst().updateItemDetailProgress(item.itemId, percentage);
        }
    }

    /**
     * 項目下載完成。isFileDownload 為 true 時下載的是 zip，需解壓並混淆；
     * false 為 StreamingPdf 已處理好的 PDF 頁。
     */
    public void queueItemDownloadCompleted(DownLoadItem item, boolean isFileDownload) {
        if (item.isCollectArticle) {
            CollectArticleLogic.getInstance().downloadFinish(item);
            return;
        }
        BookDBManager db = BookDBManager.getInst();
        try {
            if (isFileDownload) {
                // Marks the book ready as soon as any zip arrives, so the reader can open it
                // before every chapter is in.
                db.updateBookDownloadedIsReady(item.userId, item.bookId);
                if (item.isDownloadAll) {
                    db.UpdateBookDownloadedState(item.userId, item.bookId, STATE_UNZIP);
                }
                extractZipFile(item.bookId, item.saveFilePath, item.cacheFilePath);
                if (item.isDownloadAll && (item.format == BookDBManager.BOOK_FORMAT_EPUB_FIX || item.format == BookDBManager.BOOK_FORMAT_EPUB_REFLOW)) { // an EPUB 3's pages and their files, parsed as an import's, before its files are obfuscated
                    BookLogic.getInstance().parseEpub3Mata(cxt, item.format, item.bookId, item.saveFilePath);
                }
                obfuscateBook(item);
                // The zip is deleted only after every step succeeded; if one throws, the zip stays
                // and the error path runs instead.
                deleteFile(new File(item.cacheFilePath));
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateQueueItemDownloadError(item, DownloadErrorType.DOWNLOAD_ERROR, e);
            return;
        }

        String chapter = item.chapter == null ? "" : item.chapter;
        // Whole-book completion reports an empty chapter, which the default string-to-int
        // forwarding turns into -1.
        if (item.isDownloadAll) {
            db.completedAllBookItemIsDownloaded(item.userId, item.bookId);
            db.completedBookDownloaded(item.userId, item.bookId);
            db.deleteDownloadItemByBookId(item.bookId);
            chapter = "";
        } else if (isFileDownload) {
            db.updateItemDetailIsDownloadedByChapter(item.bookId, item.chapterId, true, 100);
            db.updateChapterIsDownloaded(item.userId, item.bookId, item.chapterId, true);
            db.deleteDownloadItemByChapter(item.bookId, item.chapter);
        } else {
            db.updateItemDetailIsDownloaded(item.itemId, true, 100);
            db.deleteDownloadItemById(item._id);
        }
        // DownloadDBManager's data for the book is cleared after each successful item, whatever
        // its kind.
        DownloadDBManager.getInst().deleteByBookId(item.bookId);

        final String bookId = item.bookId;
        final String ch = chapter;
        final int pageNo = item.pageNo;
        // Values are copied to finals for the lambda; each listener gets pageIsFinish before
        // onDownloadFinish.
        mHandler.post(() -> {
            for (DownloadingListener l : downloadingListeners) {
                l.pageIsFinish(bookId, ch, pageNo, true);
                l.onDownloadFinish(bookId, ch, pageNo);
            }
        });
    }

    public void updateQueueItemDownloadError(DownLoadItem item, final DownloadErrorType type, Exception e) {
        if (item.isCollectArticle) {
            CollectArticleLogic.getInstance().downloadError(item, type, e);
            return;
        }
        // 失敗的項目留在佇列的錯誤狀態、書設為等待；全部下載 (startAllDownload) 把錯誤的項目設回等待重試，使用者暫停的不動。
        if (item.isDownloadAll) {
            // Only a whole-book error puts the shelf record back to waiting; streaming errors
            // leave it as it was.
            BookDBManager.getInst().UpdateBookDownloadedState(item.userId, item.bookId, STATE_WAITING);
        }
        // Once only error rows are left, getDownloadQueueItem returns null for them, so the queue
        // stops until startAllDownload resets them to waiting.
        BookDBManager.getInst().updateDownloadQueueItemState(item._id, StreamingDownloadProvider.QUEUE_STATE_ERROR);
        final String bookId = item.bookId;
        // Whole-book items and items with no chapter report an empty chapter, as on completion.
        final String chapter = item.isDownloadAll || item.chapter == null ? "" : item.chapter;
        final int pageNo = item.pageNo;
        mHandler.post(() -> {
            for (DownloadingListener l : downloadingListeners) {
                l.onDownloadError(bookId, chapter, pageNo, type);
            }
        });
    }

    /**
     * PDF 的 meta 範圍下載完成，書可以開始翻頁。
     */
    public void PPDFMetaIsFinish(DownLoadItem item) {
        // Uses the same ready flag that bookMetaIsFinish reads.
        BookDBManager.getInst().updateBookDownloadedIsReady(item.userId, item.bookId);
    }

    /**
     * 章節換了時取 PDF 書的章節結構 (縮圖頁在章節資料中)。
     */
    public void getPDFThumbnail(DownLoadItem item) {
        try {
            // Exceptions are printed and swallowed, so a failure here never reaches
            // updateQueueItemDownloadError.
            StreamingTask.getInstance(cxt).getSreamingPdf().initStreaming(item.userId, item.bookId, item.saveFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- files

    public static void extractZipFile(String bookId, String saveFilePath, String cacheFilePath) throws Exception {
        // Creates the target directory first; an exception from ZipUtil.unzip propagates, and
        // queueItemDownloadCompleted turns it into a download error.
        SystemManager.dbgLog(TAG, "extract " + bookId + " to " + saveFilePath);
        new File(saveFilePath).mkdirs();
        ZipUtil.unzip(cacheFilePath, saveFilePath);
    }

    /**
     * 已解壓書檔中的 html/xhtml 以 ContentProtecter、PDF 以 PurePdfContentProtector 混淆，閱讀器讀取時再還原。
     */
    public void obfuscateBook(DownLoadItem item) {
        // Walks the whole extracted tree, so an EPUB or PDF in any subfolder is included.
        obfuscateDir(new File(item.saveFilePath));
    }

    private void obfuscateDir(File dir) {
        // listFiles returns null for a path that is not a readable directory, which ends that
        // branch silently.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                obfuscateDir(f);
            } else if ((f.getName().endsWith(".html") || f.getName().endsWith(".xhtml"))
                    && !new File(f.getPath() + ".dat").exists()) {
                ContentProtecter tool = ContentProtecter.getInstance(f.getPath(), (int) f.length());
                if (tool.createDefuscateKeyFile()) tool.obfuscate();
            } else if (f.getName().endsWith(".pdf") && !new File(f.getPath() + ".dat").exists()) {
                ContentProtecter tool = PurePdfContentProtector.getInstance(f.getPath());
                if (tool.createDefuscateKeyFile()) tool.obfuscate();
            }
        }
    }

    private static void deleteFile(File f) {
        // The result of delete is ignored, so a file that cannot be removed causes no error.
        if (f.exists()) f.delete();
    }

    private void ensureBookDownloaded(String userId, String bookId, int type) {
        BookDBManager db = BookDBManager.getInst();
        // A type of -1 is taken to mean there is no record for this user and book yet.
        int oldType = db.getBookDownloadedType(userId, bookId);
        if (oldType == -1) {
            BookDownloaded bd = new BookDownloaded(userId, bookId);
            BookInfo info = BookLogic.getInstance().getBookInfo(userId, bookId);
            if (info != null) {
                bd.bookIsTrial = info.getBookIsTrial();
                bd.categoryId = info.getBook_category(); // the 已下載 shelf's category strip groups by it
            }
            bd.downloadType = type;
            // A new download record starts waiting; a new streaming record gets -2 in
            // downloadState.
            bd.downloadState = type == TYPE_DOWNLOAD ? STATE_WAITING : -2;
            bd.isDownloaded = false;
            bd.downloadTime = "" + System.currentTimeMillis() / 1000;
            db.insertBookDownloaded(bd);
        } else if ((oldType & type) == 0) {
            db.updateBookDownloadedType(userId, bookId, oldType | type);
        }
    }
}
