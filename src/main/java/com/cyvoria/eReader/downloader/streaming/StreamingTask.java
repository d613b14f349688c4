/*
 * Runs a download queue one item at a time: a single QueueTask thread waits on a lock and,
 * whenever the shared cmd is empty, builds a Command that takes the next item from DownloadLogic
 * for the requested book, chapter or page and starts it on a one-thread executor. Each Command
 * drives either a HamiDownloader for whole files and articles or StreamingPdf for page-by-page PDF
 * streaming. It forwards their progress, completion and errors to DownloadLogic and the event bus,
 * and on finish, refusal or exception it clears cmd and wakes the loop for the next item. Public
 * start and pause calls record the requested position and then either stop the running Command or
 * wake the loop; the static task and cmd fields and the queueItem field are the state they all
 * share.
 */
package com.cyvoria.eReader.downloader.streaming;

import android.content.Context;
import android.util.Log;

import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.data.DownLoadItem;
import com.cyvoria.eReader.downloader.Downloader;
import com.cyvoria.eReader.downloader.HamiDownloader;
import com.cyvoria.eReader.downloader.streaming.pdf.StreamingPdf;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StreamingTask {
    private static final String TAG = "StreamingTask";
    /**
     * Copied from SystemManager.DBG_MSG each time the constructor runs; LOG writes only while it
     * is true.
     */
    public static boolean DEBUG;
    /**
     * The current queue loop; null before the first start and after a stopped loop exits, and
     * startTask then creates a new one.
     */
    private static QueueTask task;
    private static StreamingTask sTask;
    /**
     * Created once and shared; having one thread means no two Commands are ever inside run() at
     * the same time.
     */
    private static Executor executor;
    /**
     * The Command the loop built and has not yet released; while it is non-null the loop will not
     * build another, so clearing it is what advances the queue.
     */
    private static Command cmd;

    private HamiDownloader downloader;
    private StreamingPdf streamingPdf;
    private Context cxt;
    /**
     * Written by every Command constructor, so every Command, including one whose download is
     * still reporting, reads the item of the most recently built Command.
     */
    private DownLoadItem queueItem;

    /**
     * The requested position passed to getDownloadQueueItem; a part the request leaves out is
     * stored as an empty string, e.g. startPageStreaming("b1", 5) stores "b1", "" and "5".
     */
    private String bookId = "";
    private String chapter = "";
    private String pageNo = "";
    /**
     * Kept across Commands so PDF thumbnails are requested only when the streamed chapter changes.
     */
    private String lastChapter;
    private String lastBookId;

    /**
     * Set by the start*Streaming methods and cleared when a Command reaches the empty queue, is
     * refused, or starts an item whose queueType is 0.
     */
    private boolean isStreaming;

    /**
     * The executor is static, so it is created only for the first instance; registration with the
     * bus happens once because getInstance builds a single instance.
     */
    private StreamingTask(Context cxt) {
        this.cxt = cxt;

        if (executor == null)
            executor = Executors.newSingleThreadExecutor();

        DEBUG = SystemManager.DBG_MSG;
        BusProvider.getInstance().register(this);
    }

    /**
     * The Context of the first call is kept for the app's lifetime; later calls ignore their
     * argument.
     */
    public static synchronized StreamingTask getInstance(Context cxt) {
        if (sTask == null) {
            sTask = new StreamingTask(cxt);
        }
        return sTask;
    }

    /**
     * Reported by downloader callbacks and translated in onError into DownloadLogic error types;
     * ERROR_INIT and ERROR_DOWNLOADING both end up as DOWNLOAD_ERROR.
     */
    public enum ErrorType {
        ERROR_INIT,
        ERROR_DOWNLOADING,
        ERROR_FILE_SIZE_FAIL,
        ERROR_TIMEOUT,
        ERROR_SESSION_FAIL, ERROR_ORDER_FAIL, ERROR_STORAGE_SPACE;
    }

    /**
     * The loop that owns syncObj: it builds Commands while cmd is empty and sleeps in wait() until
     * a Command or a request notifies it.
     */
    private class QueueTask implements Runnable {
        private boolean isRunning;
        private Object syncObj = new Object();

        public QueueTask() {
            isRunning = true;
        }

        public void startDownload() {
            // startTask's drop again, under the lock the loop builds a Command in: one that read the
            // queue just before this request's items were queued is set only after startTask looked.
            synchronized (syncObj) {
                if (queueItem == null) cmd = null;
                syncObj.notify();
            }
        }

        /**
         * With a Command in flight the loop only exits after that Command later notifies; with
         * none, the direct notify lets wait() return so the loop sees isRunning false.
         */
        public void stop() {
            isRunning = false;

            if (cmd != null) {
                synchronized (syncObj) {
                    cmd.stopCommand();
                }
            } else {
                notifyTask();
            }
        }

        public void startChapterStreaming(String bookId, String cptId) {
            LOG(TAG, "startChapterStreaming");

            // A request for the item already in progress is ignored; once the book matches, cptId
            // must be non-null because equals is called on it.
            if (queueItem != null && (bookId != null && bookId.equals(queueItem.bookId) && cptId.equals(queueItem.chapter)))
                return;

            // The caller has already stored the new position, so once the current Command is
            // stopped, or the idle loop is woken, the next Command reads that position.
            if (cmd != null) {
                synchronized (syncObj) {
                    cmd.stopCommand();
                }
            } else {
                notifyTask();
            }
        }

        public void startPageStreaming(String bookId, int pageNo) {
            LOG(TAG, "startPageStreaming");

            // Same as the chapter variant but matches on the int page number.
            if (queueItem != null && (bookId != null && bookId.equals(queueItem.bookId) && queueItem.pageNo == pageNo))
                return;

            if (cmd != null) {
                synchronized (syncObj) {
                    cmd.stopCommand();
                }
            } else {
                notifyTask();
            }
        }

        public void startStreaming(String bookId, String cptId, int pageNo) {
            LOG(TAG, "startStreaming");

            // Ignored only when book, chapter and page all match the current item.
            if (queueItem != null && (bookId != null && bookId.equals(queueItem.bookId) && cptId.equals(queueItem.chapter) && queueItem.pageNo == pageNo))
                return;

            if (cmd != null) {
                synchronized (syncObj) {
                    cmd.stopCommand();
                }
            } else {
                notifyTask();
            }
        }

        public void pauseAll() {
            stop();
        }

        /**
         * Pauses only when the current item belongs to this book; requests for other books are
         * ignored.
         */
        public void pause(String bookId) {
            LOG(TAG, "pause");

            if (queueItem != null && bookId != null && bookId.equals(queueItem.bookId)) {
                if (cmd != null) {
                    synchronized (syncObj) {
                        cmd.stopCommand();
                    }
                } else {
                    notifyTask();
                }
            }
        }

        public void pause(String bookId, String cptId) {
            LOG(TAG, "pause");

            // Objects.equals lets a null chapter on either side compare without throwing.
            if (queueItem != null && bookId != null && bookId.equals(queueItem.bookId) && Objects.equals(queueItem.chapter, cptId)) {
                if (cmd != null) {
                    synchronized (syncObj) {
                        cmd.stopCommand();
                    }
                } else {
                    notifyTask();
                }
            }
        }

        public void pause(String bookId, String cptId, int pageNo) {
            LOG(TAG, "pause");

            if (queueItem != null && bookId != null && bookId.equals(queueItem.bookId) && Objects.equals(queueItem.chapter, cptId) && queueItem.pageNo == pageNo) {
                if (cmd != null) {
                    synchronized (syncObj) {
                        cmd.stopCommand();
                    }
                } else {
                    notifyTask();
                }
            }
        }

        /**
         * Wakes the loop without clearing cmd; if cmd is still set the loop simply waits again.
         */
        public void notifyTask() {
            synchronized (syncObj) {
                syncObj.notify();
            }
        }

        @Override
        public void run() {
            // streamingPdf is assigned only here, so getSreamingPdf returns null until the first
            // loop thread has started.
            streamingPdf = StreamingPdf.getInstance(cxt);

            LOG(TAG, "QueueTask Start");

            DownloadLogic.getInstance().onStartDownloadTask();

            while (isRunning) {
                try {
                    synchronized (syncObj) {
                        try {
                            // cmd acts as the loop's condition: a spurious or extra wakeup with
                            // cmd still set leads straight back to wait().
                            if (cmd == null) {
                                // The constructor reads the next queue item while syncObj is held,
                                // so startDownload's check of queueItem cannot interleave with it.
                                cmd = new Command();
                                executor.execute(cmd);

                            }

                            LOG(TAG, "syncObj wait");

                            syncObj.wait();

                            LOG(TAG, "syncObj notify");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Sleeping outside the lock spaces successive Commands at least 100 ms apart
                    // and leaves syncObj free for start and stop calls.
                    Thread.sleep(100);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Clearing the shared reference makes the next startTask() create and start a fresh
            // QueueTask thread. A stopped loop can end after startTask has already started the next
            // one: that one stays the shared task, or the Commands' notifies would find none.
            if (task == this) task = null;

            LOG(TAG, "QueueTask End");
        }
    }

    /**
     * One queue item: run() starts its download and returns, and the listener callbacks that
     * follow record results and release cmd.
     */
    private class Command implements Runnable, HamiDownloader.DownloaderListener, StreamingPdf.PdfDownloaderListener {
        /**
         * Set on completion so a later stopCommand leaves the finished download alone.
         */
        private boolean isExecute = false;

        public Command() {
            queueItem = DownloadLogic.getInstance().getDownloadQueueItem(bookId, chapter, pageNo);
        }

        /**
         * downloader is checked first and stays set from earlier items, so streamingPdf is stopped
         * here only while no HamiDownloader has ever been created.
         */
        public void stopCommand() {
            if (isExecute) return;
            if (downloader != null) {
                downloader.pause();
                downloader.setDownloaderListener(null);
            } else if (streamingPdf != null) {
                streamingPdf.stop();
            }
        }

        @Override
        public void run() {
            try {
                // A null item means the queue has nothing left. cmd is cleared without notifying (unless
                // a start request has dropped this Command meanwhile and the loop built the next), so
                // the loop stays waiting until a new start request.
                if (queueItem == null) {
                    if (cmd == this) cmd = null;
                    LOG(TAG, "Queue End");
                    isStreaming = false;
                    if (streamingPdf != null) streamingPdf.stop();
                    stopCommand();
                    DownloadLogic.getInstance().onDownloadTaskFinish();
                    return;
                } else {
                    // A refused item releases cmd and wakes the loop, so the queue moves on to the
                    // next item instead of stalling.
                    if (!DownloadLogic.getInstance().queueItemStartDownload(queueItem)) {
                        isStreaming = false;
                        DownloadLogic.getInstance().onDownloadTaskFinish();
                        notifyTask();
                        return;
                    }
                    // Articles are keyed by item id and type, e.g. itemId 12 and articleType 3
                    // give "12_3".
                    if (queueItem.isCollectArticle) {
                        // The listener is detached before pausing so the replaced downloader no
                        // longer reports to this Command.
                        if (downloader != null) {
                            downloader.setDownloaderListener(null);
                            downloader.pause();
                        }
                        String id = queueItem.itemId + "_" + queueItem.articleType;
                        downloader = new HamiDownloader(id, queueItem.url, queueItem.cacheFilePath);
                        downloader.setDownloaderListener(this);
                        downloader.download();

                    } else if ((queueItem != null && queueItem.format == BookDBManager.BOOK_FORMAT_PPDF) && queueItem.queueType != 2 && !queueItem.isDownloadAll) {
                        // A new book resets lastChapter to "-1", so its first chapter differs from
                        // it and gets a thumbnail request.
                        if (!queueItem.bookId.equals(lastBookId)) {
                            lastBookId = queueItem.bookId;
                            lastChapter = "-1";
                        }

                        // Thumbnails are only fetched when the chapter changes
                        if (!Objects.equals(lastChapter, queueItem.chapter)) {
                            DownloadLogic.getInstance().getPDFThumbnail(queueItem);
                        }
                        lastChapter = queueItem.chapter;
                        // StreamingPdf is a shared instance; pointing its listener at this Command
                        // routes page events here.
                        streamingPdf.setPdfDownloaderListener(this);
                        streamingPdf.startStreaming(queueItem.userId, queueItem.bookId, queueItem.pageNo, queueItem.url, queueItem.saveFilePath);
                    } else {
                        if (downloader != null) {
                            downloader.setDownloaderListener(null);
                            downloader.pause();
                        }
                        // Whole-file downloads are keyed by chapterId.
                        String id = queueItem.chapterId;
                        // A pause takes this lock. One that came after queueItemStartDownload, while
                        // this item had no downloader yet, stopped nothing, so the item is looked at
                        // again here; a later one finds this downloader started and pauses it.
                        synchronized (StreamingTask.this) {
                            if (!DownloadLogic.getInstance().queueItemDownloaderStart(queueItem)) {
                                notifyTask();
                                return;
                            }
                            downloader = new HamiDownloader(id, queueItem.url, queueItem.cacheFilePath);
                            downloader.setDownloaderListener(this);
                            downloader.download();
                        }
                    }
                    // For a queueType 0 item the streaming request is treated as finished once its
                    // download has started.
                    if (queueItem.queueType == 0 && isStreaming) {
                        isStreaming = false;
                        DownloadLogic.getInstance().onDownloadTaskFinish();
                    }
                }
            } catch (Exception e) {
                // An exception while starting releases cmd and wakes the loop so the queue keeps
                // moving.
                e.printStackTrace();
                notifyTask();
            }
        }

        @Override
        public void doDownloadCompleted(Downloader dl) {
            // Set before anything else so a stop arriving during the bookkeeping below does
            // nothing.
            isExecute = true;

            try {

                if (queueItem != null) {
                    // Passes true for a HamiDownloader completion; the PDF page completion passes
                    // false.
                    DownloadLogic.getInstance().queueItemDownloadCompleted(queueItem, true);
                }

                BusProvider.getInstance().post(
                        new DownloadTaskProgressEvent(queueItem.userId, queueItem.bookId, queueItem.chapter, queueItem.pageNo, (float) 100));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onDownloadPause(Downloader dl) {
            LOG(TAG, "onDownloadPause");
            // A paused download releases cmd, so the loop builds a Command for whatever the
            // current position now is.
            notifyTask();
        }

        @Override
        public void updatePercent(Downloader dl, String urlStrId, int percentage, int total) {
            LOG(TAG, "updatePercent dl=" + dl + ", urlstrId=" + urlStrId + ", percentage=" + percentage + ", total=" + total);

            if (queueItem == null) return;

            try {

                // DownloadLogic is updated only for article items, or when the callback comes from
                // the current downloader and its id equals the book id; the progress event is
                // posted in every case.
                if (queueItem.isCollectArticle || (downloader == dl && queueItem.bookId.equals(urlStrId))) {
                    DownloadLogic.getInstance().queueItemDownloading(queueItem, percentage);
                }

                BusProvider.getInstance().post(
                        new DownloadTaskProgressEvent(queueItem.userId, queueItem.bookId, queueItem.chapter, queueItem.pageNo, percentage));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Downloader dl, ErrorType errorType, Exception e) {
            try {
                if (queueItem != null) {
                    LOG(TAG, "StreamingTask error type =" + errorType.toString() + "chapter = " + queueItem.chapter + ", pageNo=" + queueItem.pageNo);

                    // Session, storage, order, file-size and timeout failures keep their own
                    // DownloadLogic type; any other type is recorded as DOWNLOAD_ERROR.
                    if (errorType == ErrorType.ERROR_SESSION_FAIL) {
                        DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.SESSION_KEY_FAIL_ERROR, e);
                    } else if (errorType == ErrorType.ERROR_STORAGE_SPACE) {
                        DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.ERROR_STORAGE_SPACE, e);
                    } else if (errorType == ErrorType.ERROR_ORDER_FAIL) {
                        DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.ERROR_ORDER_FAIL, e);
                    } else if (errorType == ErrorType.ERROR_FILE_SIZE_FAIL) {
                        DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.ERROR_FILE_SIZE_FAIL, e);
                    } else if (errorType == ErrorType.ERROR_TIMEOUT) {
                        DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT, e);
                    } else {
                        DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.DOWNLOAD_ERROR, e);
                    }

                    BusProvider.getInstance().post(
                            new DownloadTaskProgressEvent(queueItem.userId, queueItem.bookId, queueItem.chapter, queueItem.pageNo, e.getMessage()));
                } else {
                    LOG(TAG, "StreamingTask error executeItem = NULL");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onDownloadFinish(Downloader dl) {
            LOG(TAG, "onDownloadFinish");
            // The history flag is set before the loop is woken, so it is already true while the
            // next Command is built.
            StaticResource.updateDownloadHistory.set(true);
            notifyTask();
        }

        @Override
        public void PPDFMetaIsFinish(String bookId) {
            LOG(TAG, "PPDFMetaIsFinish");

            try {

                // Metadata completion counts only when it is for the book currently streaming.
                if (queueItem != null && queueItem.bookId.equals(bookId)) {
                    DownloadLogic.getInstance().PPDFMetaIsFinish(queueItem);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPdfDownloadCompleted(String bookId, int pageNo) {
            LOG(TAG, "onPdfDownloadCompleted pageNo=" + pageNo);
            isExecute = true;
            try {
                // Only the page this item asked for is marked completed; the progress event is
                // posted either way.
                if (queueItem != null && queueItem.pageNo == pageNo) {
                    DownloadLogic.getInstance().queueItemDownloadCompleted(queueItem, false);
                }

                BusProvider.getInstance().post(
                        new DownloadTaskProgressEvent(queueItem.userId, queueItem.bookId, queueItem.chapter, queueItem.pageNo, (float) 100));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPdfError(String bookId, int pageNo, ErrorType errorType, Exception e) {
            try {
                if (queueItem != null) {
                    LOG(TAG, "StreamingTask pdf error chapter = " + queueItem.chapter + ", pageNo=" + queueItem.pageNo + ", render pageNo=" + pageNo);
                }

                // Only an error for the current page is recorded, with timeouts kept apart from
                // all other errors.
                if (queueItem != null && queueItem.pageNo == pageNo) {
                    if (errorType == ErrorType.ERROR_TIMEOUT) {
                        DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT, e);
                    } else {
                        DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.DOWNLOAD_ERROR, e);
                    }
                } else {
                    LOG(TAG, "StreamingTask pdf error executeItem = NULL");
                }

                BusProvider.getInstance().post(
                        new DownloadTaskProgressEvent(queueItem.userId, queueItem.bookId, queueItem.chapter, queueItem.pageNo, e.getMessage()));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onPdfDownloadFinish(String bookId, int pageNo) {
            LOG(TAG, "onPdfDownloadFinish");
            // A finish for any other page leaves cmd set, so the queue does not advance.
            if (queueItem != null && queueItem.pageNo == pageNo) {
                notifyTask();
            }
        }

        /**
         * Clearing cmd before notifying is what lets the loop build the next Command. Without it,
         * the loop would wait again with nothing running. Only the current Command clears it: a
         * finished one, whose downloader a later stopCommand pauses, leaves the next one running.
         */
        public void notifyTask() {
            if (cmd == this) cmd = null;
            if (task != null) task.notifyTask();
        }

        @Override
        public void onPdfDownloadProgress(String bookId, int pageNo, float progress) {
            // The event carries the page and book from the callback, not the item's, so pages
            // other than the requested one are reported too.
            LOG(TAG, "onPdfDownloadProgress bookId=" + bookId + ", pageNo=" + pageNo + ", progress= " + progress);
            try {
                if (queueItem != null) {
                    BusProvider.getInstance().post(
                            new DownloadTaskProgressEvent(queueItem.userId, bookId, queueItem.chapter, pageNo, progress));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startTask() {
        // A Command that found the queue empty before this request's items were queued clears cmd
        // without notifying once it runs, and a loop that sees cmd still set waits on: it is
        // dropped, so the loop builds a Command that reads them.
        if (queueItem == null) cmd = null;
        // A running loop is reused; otherwise a new loop and its own thread replace the old
        // reference.
        if (task != null && task.isRunning) {
            task.startDownload();
        } else {
            task = new QueueTask();
            new Thread(task).start();
        }
    }

    /**
     * Same as startDownload; both run startTask under the instance lock.
     */
    public synchronized void start() {
        startTask();
    }

    public void stop() {
        if (task != null) task.stop();
    }

    public synchronized void startDownload() {
        startTask();
    }

    /**
     * isStreaming and the position are set before acting so any Command built afterwards reads
     * this chapter with an empty page.
     */
    public synchronized void startChapterStreaming(String bookId, String chapter) {
        isStreaming = true;
        this.bookId = bookId;
        this.chapter = chapter;
        this.pageNo = "";

        if (task != null && task.isRunning) {
            task.startChapterStreaming(bookId, chapter);
        } else {
            startTask();
        }
    }

    /**
     * Stores the page as a string with an empty chapter for the next Command's lookup.
     */
    public synchronized void startPageStreaming(String bookId, int pageNo) {
        isStreaming = true;
        this.bookId = bookId;
        this.chapter = "";
        this.pageNo = pageNo + "";

        if (task != null && task.isRunning) {
            task.startPageStreaming(bookId, pageNo);
        } else {
            startTask();
        }
    }

    /**
     * Stores book, chapter and page together so the next Command looks up that exact item.
     */
    public synchronized void startStreaming(String bookId, String chapter, int pageNo) {
        isStreaming = true;
        this.bookId = bookId;
        this.chapter = chapter;
        this.pageNo = pageNo + "";

        if (task != null && task.isRunning) {
            task.startStreaming(bookId, chapter, pageNo);
        } else {
            startTask();
        }
    }

    /**
     * Holding the instance lock makes this wait for a Command that is inside its downloader start
     * section.
     */
    public synchronized void pause(String bookId) {
        if (task != null) {
            task.pause(bookId);
        } else if (cmd != null && queueItem != null && queueItem.bookId.equals(bookId)) {
            // A loop that stop() ended (the queue paused while a book list loads) can leave the
            // Command it built running this book's downloader.
            cmd.stopCommand();
        }
    }

    /**
     * Does nothing while no loop exists.
     */
    public synchronized void pause(String bookId, String chapter) {
        if (task != null) {
            task.pause(bookId, chapter);
        }
    }

    public synchronized void pause(String bookId, String chapter, int pageNo) {
        if (task != null) {
            task.pause(bookId, chapter, pageNo);
        }
    }

    /**
     * Ends the loop; a Command in flight is stopped, and the loop exits once that Command
     * notifies.
     */
    public synchronized void pauseAll() {
        if (task != null) {
            task.pauseAll();
            task.stop();
        }
    }

    /**
     * False when no loop has been created or the last one was told to stop.
     */
    public boolean isRunning() {
        return task == null ? false : task.isRunning;
    }

    /**
     * Returns null until a queue loop has run.
     */
    public StreamingPdf getSreamingPdf() {
        return streamingPdf;
    }

    /**
     * Writes at warning level, and only while DEBUG is true.
     */
    public void LOG(String tag, String msg) {
        if (DEBUG) Log.w(tag, msg);
    }
}
