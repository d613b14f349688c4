/*
 * Downloads one remote file into a local path on a background task, resuming from where an earlier
 * run stopped. download() first builds a LoadInfo from the saved DownloadInfo rows, or creates a
 * first row, and checks free storage. It then builds a Downloadable runnable for the first saved
 * row and runs it on the ExecutorService if one was set, or on a new Thread. The runnable asks
 * getRealDownloadUrl() for the address, requests the bytes past the local file's length, and
 * writes them with a RandomAccessFile. It saves progress to the download database and reports it
 * through the event bus and updatePercent; the volatile state field lets pause() stop the write
 * loop, and results reach the subclass through error, doDownloadCompleted and onFinish.
 */
package com.cyvoria.eReader.downloader;

import android.os.SystemClock;

import com.cyvoria.eReader.db.download.data.DownloadInfo;
import com.cyvoria.eReader.downloader.streaming.StreamingTask.ErrorType;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.RequestRunnable;
import com.cyvoria.eReader.manager.db.DownloadDBManager;
import com.cyvoria.eReader.server.data.SheBaseApiReturnGsonClass;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.DownloadProgressEvent;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

/**
 * The subclass supplies the download address and receives every callback; urlstrId is the key
 * passed to the database look-ups and to the delete.
 */
public abstract class Downloader {
    private static final String TAG = "Downloader";

    /**
     * Each network read asks for up to this many bytes, and one buffer is reused for every chunk
     * of an attempt.
     */
    private static final int BUFFER_SIZE = 512 * 1024; // 512KB
    /**
     * Both timeouts are in milliseconds and apply to each attempt in Downloadable.run; a timeout
     * there uses up one of its three attempts.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;
    private static final long SLEEP_TIME = 3000;
    private ExecutorService executorService;

    /**
     * Values for state: DOWNLOADING makes a second download() call return early, PAUSE stops the
     * write loop, and delete() sets COMOLETED.
     */
    public static final int INIT = 1;
    public static final int DOWNLOADING = 2;
    public static final int PAUSE = 3;
    public static final int COMOLETED = 4;
    public static final int SLEEP = 5;

    /**
     * Set by download() before any Downloadable is built; while it is non-null, isFirst() reports
     * false without asking the database.
     */
    protected LoadInfo loadInfo;
    /**
     * Saved rows for this download, loaded or created by getDownloaderInfors; the runnables are
     * built from them.
     */
    private List<DownloadInfo> infos;
    private Vector<Runnable> runnables;
    /**
     * Only used to derive the thread id of the single row created on a first start, which is
     * threadcount - 1.
     */
    private int threadcount;

    protected String localfile;
    // local id
    protected String urlstrId;
    /**
     * Starts at -1; getDownloaderInfors sets it from the saved rows on resume, and run()
     * overwrites it with offset plus content length, which updateProgress divides by.
     */
    protected int fileSize;
    /**
     * When positive, the resume sum measures each row from its start up to this size instead of up
     * to its saved end.
     */
    protected int serverFileSize = -1;
    /**
     * Volatile because pause() and the other setters run on the caller's thread while the worker
     * reads it after every chunk.
     */
    protected volatile int state = INIT;
    /**
     * State saved by sleep(); -1 until the first sleep.
     */
    protected int oldState = -1;

    /**
     * Result codes from an error body that processReturnMessage turns into the ERROR_ORDER_FAIL
     * and ERROR_SESSION_FAIL messages.
     */
    private static final String USER_ORDER_FAIL = "1";
    private static final String SESSION_KEY_FAIL = "-1";

    /**
     * Get download url.
     *
     * @return
     */
    protected abstract String getRealDownloadUrl ();

    /**
     * Error occurred while downloading.
     *
     * @param task
     * @param errorType
     * @param e
     */
    protected abstract void error(Downloader task, ErrorType errorType, Exception e);

    /**
     * Download completed.
     *
     * @param task
     */
    protected abstract void doDownloadCompleted(Downloader task);

    /**
     * Invoked when the download task ends.
     *
     * @param task
     */
    protected abstract void onFinish(Downloader task);

    /**
     * Update download progress.
     *
     * @param task
     * @param localurl
     * @param percent
     * @param size
     */
    protected abstract void updatePercent(Downloader task, String localurl, int percent, int size);

    /**
     * Undoes the event-bus registration made in the constructor once the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Only stores the arguments and registers on the event bus; no database or network work
     * happens until download().
     */
    public Downloader(String urlstr, String localfile, int threadcount) {
        this.urlstrId = urlstr;
        this.localfile = localfile;
        this.threadcount = threadcount;
        this.fileSize = -1;

        initialize();

        // Register to the event bus.
        BusProvider.getInstance().register(this);
    }

    private void initialize() {
        this.runnables = new Vector<Runnable>();
    }

    /**
     * Reads the volatile state, so it reflects pause() or completion set from another thread.
     */
    public boolean isdownloading() {
        return state == DOWNLOADING;
    }

    /**
     * Builds the LoadInfo for this download and sets actionType. On a first start it saves one row
     * with start 0, end fileSize - 1 and nothing complete; otherwise it sums the saved rows.
     */
    public LoadInfo getDownloaderInfors() throws Exception {
        if (isFirst(urlstrId)) {
            LogUtil.w(TAG, "getDownloaderInfors(), isFirst");
            init();

            infos = new ArrayList<DownloadInfo>();
            DownloadInfo info = new DownloadInfo(threadcount - 1, 0, fileSize - 1, 0, urlstrId, null);
            infos.add(info);

            DownloadDBManager.getInst().saveInfos(infos);
            String contentExtra = null;
            LoadInfo loadInfo = new LoadInfo(fileSize, 0, urlstrId, contentExtra);
            actionType = ACTION_TYPE_FIRST_START;

            return loadInfo;
        } else {
            infos = DownloadDBManager.getInst().getInfos(urlstrId);
            LogUtil.w(TAG, "getDownloaderInfors NOT first, infos.size() : " + infos.size());

            int size = 0;
            int compeleteSize = 0;
            String contentExtra = null;
            int oWcThreadId = -1;
            for (DownloadInfo info : infos) {
                contentExtra = info.getContentExtra();
                //同一个threadid，分为多段下载的情况下，不累加文件大小
                if (oWcThreadId != info.getThreadId()) {
                    // Example: one row with start 0, end 999 and 400 bytes done, with
                    // serverFileSize still -1, gives size 1000 and compeleteSize 400; with
                    // serverFileSize 1500 the size would be 1500.
                    compeleteSize += info.getCompeleteSize();
                    if (serverFileSize > 0) {
                        size += serverFileSize - info.getStartPos();
                    } else {
                        size += info.getEndPos() - info.getStartPos() + 1;
                    }
                }
                oWcThreadId = info.getThreadId();
            }
            // The resumed size replaces fileSize, so the storage check in download() uses the sum
            // of the saved ranges.
            fileSize = size;
            actionType = ACTION_TYPE_RESUME;

            LoadInfo loadInfo = new LoadInfo(fileSize, compeleteSize, urlstrId, contentExtra);
            return loadInfo;
        }
    }

    /**
     * Get file length
     * @return
     * @throws Exception
     */
    @Deprecated
    protected long getFileSize() throws IOException, Exception {

        // Sends a GET and takes Content-Length as the size only while fileSize is still -1;
        // otherwise the cached value is returned without a request.
        LogUtil.i(TAG, "check file length bookId: " + urlstrId);

        if (fileSize == -1) {
            HttpURLConnection conn = HttpClientHelper.getDefaultHttpsClient(
                    new URL(getRealDownloadUrl()));
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Os", "Android");
            conn.setRequestProperty("Accept", "Application/json-v1");
            conn.setRequestProperty("Ver", RequestRunnable.VER_VALUE);
            conn.setRequestProperty("App", RequestRunnable.APP_VALUE);
            conn.setRequestProperty("Vendor", SystemManager.getInstance().getBrand());
            conn.setRequestProperty("Model", SystemManager.getInstance().getModel());
            conn.setRequestProperty("OsVer", SystemManager.getInstance().getOSVersion());
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestMethod("GET");
            // setRequestProperty replaces the earlier gzip value, so the request asks for an
            // unencoded body and Content-Length counts the file's own bytes.
            conn.setRequestProperty("Accept-Encoding", "identity");

            conn.connect();
            // Any 2xx status is accepted; an HTML or JSON body is read as an error message, and
            // processReturnMessage throws for every such body.
            if (conn.getResponseCode() / 100 == 2) {
                if (conn.getContentType().startsWith("text/html")
                        || conn.getContentType().startsWith("application/json")) {
                    LogUtil.e("回傳的是錯誤訊息，處理Error Code");
                    processReturnMessage(conn);
                    fileSize = -1;
                } else {
                    fileSize = conn.getContentLength();
                    LogUtil.i(TAG, "check file length: " + fileSize);
                }
            } else {
                // Disconnects before throwing so the connection is not left open on a bad status.
                conn.disconnect();
                throw new Exception("Invalid response code!");
            }

            conn.disconnect();
        }
        return fileSize;
    }

    private void init() throws Exception {
        LogUtil.i(TAG, "create file completed: " + urlstrId + ", " + localfile);
    }

    /**
     * A loaded LoadInfo means this object has run before, so it counts as a resume; otherwise the
     * answer depends on whether the database has rows for the id.
     */
    private boolean isFirst(String urlstr) {
        if (loadInfo != null) {
            return false;
        }

        return !DownloadDBManager.getInst().isHasInfors(urlstr);
    }

    /**
     * Loads the progress, checks storage, then launches each entry in runnables; any failure
     * before launch sets PAUSE and is reported through error().
     */
    public void download() {
        try {
            loadInfo = getDownloaderInfors();
            long availableSdSize = SystemManager.getInstance().getStorageAvailaleSize(1);
            // The size is cut to whole megabytes and tripled before comparing with
            // getStorageAvailaleSize(1); a 10,485,760-byte file is 10 MB, so 30 is needed, and any
            // file under 1 MB gives 0 and passes.
            long mFileSize = fileSize / (1024 * 1024); // MB
            LogUtil.i(TAG, "download(), mFileSize : " + mFileSize + ", availableSdSize=" + availableSdSize);
            if ((mFileSize * 3) > availableSdSize) {
                throw new Exception(ErrorType.ERROR_STORAGE_SPACE.toString());
            }
            LogUtil.i(TAG, "download(), loadInfo : " + loadInfo.toString());
            if (infos != null) {
                // A second call while the worker runs returns here, after the database reads and
                // the storage check have already happened.
                if (state == DOWNLOADING) {
                    LogUtil.w(TAG, "Already downloading, ignore this request: " + urlstrId);
                    return;
                }

                if (actionType == ACTION_TYPE_FIRST_START) {
                    LogUtil.i(TAG, "start download: " + getUrlStrId());
                } else if (actionType == ACTION_TYPE_RESUME) {
                    LogUtil.i(TAG, "resume download: " + getUrlStrId());
                }

                // Builds the runnable for the first saved row only, then marks DOWNLOADING so
                // later calls stop at the check above.
                readyToDownloadByOnly();
                state = DOWNLOADING;
                for (Runnable runnable : runnables) {
                    // Uses the executor given through setExecutorService when there is one;
                    // otherwise each runnable gets its own thread.
                    if (executorService != null) {
                        executorService.submit(runnable);
                    } else {
                        new Thread(runnable).start();
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // A timeout before launch is reported as ERROR_TIMEOUT, and onFinish is not called on
            // this path, unlike the branch below.
            state = PAUSE;
            LogUtil.e(TAG, "SocketTimeoutException : " + e.toString());
            error(this, ErrorType.ERROR_TIMEOUT, e);
        } catch (Exception e) {
            state = PAUSE;
            e.printStackTrace();
            // The ErrorType is recovered by comparing the exception message with each type's name,
            // since processReturnMessage and the storage check pass the type as message text; any
            // other message becomes ERROR_INIT.
            if (ErrorType.ERROR_SESSION_FAIL.toString().equals(e.getMessage())) {
                error(this, ErrorType.ERROR_SESSION_FAIL, e);
            } else if (ErrorType.ERROR_ORDER_FAIL.toString().equals(e.getMessage())) {
                error(this, ErrorType.ERROR_ORDER_FAIL, e);
            } else if (ErrorType.ERROR_STORAGE_SPACE.toString().equals(e.getMessage())) {
                error(this, ErrorType.ERROR_STORAGE_SPACE, e);
            } else if (ErrorType.ERROR_FILE_SIZE_FAIL.toString().equals(e.getMessage())) {
                error(this, ErrorType.ERROR_FILE_SIZE_FAIL, e);
            } else {
                error(this, ErrorType.ERROR_INIT, e);
            }
            // Every other failure ends the task here, as no runnable was started.
            onFinish(this);
        }
    }

    /**
     * Builds one runnable per saved row, each starting from its own saved range and progress;
     * skipped while DOWNLOADING so running work is not replaced.
     */
    protected void readyToDownload() {
        LogUtil.w(TAG, "readyToDownload");
        if (state != DOWNLOADING) {
            runnables.clear();
            for (DownloadInfo info : infos) {
                Downloader.Downloadable r = new Downloader.Downloadable(info.getThreadId(),
                        info.getStartPos(), info.getEndPos(),
                        info.getCompeleteSize(), info.getUrl(), info.getContentExtra());

                runnables.add(r);
            }
        }
    }

    /**
     * 目前都單載第一則。
     */
    protected void readyToDownloadByOnly() {
        // Rows after the first are ignored, and with no rows runnables stays empty, so download()
        // starts nothing.
        LogUtil.w(TAG, "readyToDownloadByOnly");
        if (state != DOWNLOADING) {
            runnables.clear();
            if (infos.size() > 0) {
                DownloadInfo info = infos.get(0);

                Downloader.Downloadable r = new Downloader.Downloadable(info.getThreadId(),
                        info.getStartPos(), info.getEndPos(),
                        info.getCompeleteSize(), info.getUrl(), info.getContentExtra());

                runnables.add(r);
            }
        }
    }

    /**
     * Called by the worker after a verified completion: sets COMOLETED and removes the saved rows
     * for urlstrId, so a new Downloader for the same id starts as a first run.
     */
    public void delete() {
        state = COMOLETED;
        DownloadDBManager.getInst().delete(urlstrId);
        LogUtil.i(TAG, "delete download url: " + urlstrId);
    }

    /**
     * Only sets the flag; the worker notices it after its current chunk, closes the file and
     * leaves its retry loop without counting an attempt.
     */
    public void pause() {
        state = PAUSE;
        LogUtil.i(TAG, "pause download: " + getUrlStrId());
    }


    /**
     * INIT lets download() start again, since only DOWNLOADING makes it return early.
     */
    public void reset() {
        state = INIT;
    }

    public void sleep() {
        // Saves the prior state only when neither the saved nor the current state is SLEEP, so a
        // second sleep() does not overwrite it with SLEEP.
        if (oldState != SLEEP && state != SLEEP) {
            oldState = state;
        }
        state = SLEEP;
    }

    /**
     * Must be set before download() to take effect, because the executor is only read when the
     * runnables are launched.
     */
    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Read by each attempt in run(), so a change applies from the next attempt.
     */
    public void setLocalfile(String localfile) {
        this.localfile = localfile;
    }

    public int getDownloadState() {
        return state;
    }

    public String getUrlStrId() {
        return urlstrId;
    }

    /**
     * Worker for one saved row; it keeps its own offset, progress and Content-Extra value, and
     * shares state, fileSize and localfile with the outer Downloader.
     */
    class Downloadable implements Runnable {

        private int threadId;
        private int startPos;
        private int endPos;
        /**
         * Bytes already in the local file; it is replaced by the server's range start on each
         * response and is the write offset.
         */
        private long compeleteSize;
        private String urlstr;
        private String contentExtra;

        /**
         * Elapsed real time of the last stored progress; 0 lets the first chunk whose percent
         * changed be saved.
         */
        private long curTime;
        private int percentage;

        public Downloadable(int threadId, int startPos, int endPos,
                            long compeleteSize, String urlstr,
                            String contentExtra) {
            super();
            this.threadId = threadId;
            this.startPos = startPos;
            this.endPos = endPos;
            this.compeleteSize = compeleteSize;
            this.urlstr = urlstr;
            this.contentExtra = contentExtra;

            curTime = 0;
            // Initial percent from saved progress, which needs the outer loadInfo set first, as
            // download() does before building runnables. Example: 400 done of 1000 gives 40.
            percentage = (int) (compeleteSize * 100 / loadInfo.fileSize);

            LogUtil.i(TAG
                    , "compeleteSize : " + compeleteSize + " | loadInfo.fileSize : " + loadInfo.fileSize
            );
        }

        @Override
        public void run() {
            // Makes up to three attempts. Timeouts, I/O errors, an incomplete body and an empty
            // file after completion each use one attempt; error bodies, bad status codes and
            // failed storage checks end the loop at once.
            RandomAccessFile out = null;
            BufferedInputStream inputStream = null;
            HttpURLConnection conn = null;

            boolean downloadCompleted = false;
            int maxRetry = 3;
            int attempt = 0;

            while (attempt < maxRetry && !downloadCompleted) {
                LogUtil.i(TAG, "start Downloader download (attempt " + (attempt + 1) + "): " + urlstr);
                long startTime = System.currentTimeMillis();
                try {
                    // The address is asked for again on every attempt, so the subclass can return
                    // a fresh one each time.
                    String downloadUrl = getRealDownloadUrl();
                    conn = HttpClientHelper.getDefaultHttpsClient(new URL(downloadUrl));
                    conn.setRequestProperty("Os", "Android");
                    conn.setRequestProperty("Accept", "Application/json-v1");
                    conn.setRequestProperty("Ver", RequestRunnable.VER_VALUE);
                    conn.setRequestProperty("App", RequestRunnable.APP_VALUE);
                    conn.setRequestProperty("Vendor", SystemManager.getInstance().getBrand());
                    conn.setRequestProperty("Model", SystemManager.getInstance().getModel());
                    conn.setRequestProperty("OsVer", SystemManager.getInstance().getOSVersion());
                    // The Content-Extra value from the saved row is sent to the server, then
                    // replaced by the response's own header, which may be null.
                    if (null != contentExtra) {
                        conn.setRequestProperty("Content-Extra", contentExtra);
                    }
                    LogUtil.w(TAG, "db contentExtra=" + contentExtra + ", compeleteSize=" + compeleteSize);
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    File file = new File(localfile);

                    // 從本地檔案長度續傳
                    if (file.exists()) {
                        conn.setAllowUserInteraction(true);
                        // Example: a 1,048,576-byte partial file gives Range bytes=1048576-; the
                        // saved compeleteSize plays no part in the offset sent.
                        conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
                    }

                    // 設定下載 Timeout
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.connect();
                    // Read right after connecting, so the value saved to the database and written
                    // at the end is the one from this response.
                    contentExtra = conn.getHeaderField("Content-Extra");
                    LogUtil.w("", "server contentExtra=" + contentExtra);
                    // A 2xx status is required; a 2xx with an HTML or JSON body still goes to
                    // processReturnMessage, whose exception the generic handler treats as fatal.
                    if (conn.getResponseCode() / 100 == 2) {
                        if (conn.getContentType().startsWith("text/html")
                                || conn.getContentType().startsWith("application/json")) {
                            // 下載ERROR
                            LogUtil.e("回傳的是錯誤訊息，處理Error Code");
                            processReturnMessage(conn);
                        } else {
                            // With a Content-Range header the server is resuming, so the offset is
                            // the number after the first six characters up to the first hyphen.
                            // Example: bytes 1048576-2097151/2097152 gives 1048576.
                            String rangeInfo = conn.getHeaderField("content-range");
                            if (rangeInfo == null) {
                                compeleteSize = 0;
                                // Server未提供Range時，再刪除原有檔案。
                                if (file.exists()) {
                                    file.delete();
                                }
                            } else {
                                compeleteSize = Long.valueOf(rangeInfo.substring("bytes=".length()).split("-")[0]);
                            }

                            // Total size is the offset plus this response's length, and it
                            // replaces the outer fileSize used by updateProgress. A missing length
                            // of -1 with offset 0 gives -1 and fails the size check below.
                            fileSize = (int)(compeleteSize + conn.getContentLength());

                            // 驗證檔案容量
                            if (fileSize >= 1) {
                                // Same whole-megabyte, three-times rule as in download(), now with
                                // the size the server reported.
                                long availableSdSize = SystemManager.getInstance().getStorageAvailaleSize(1);
                                long mFileSize = fileSize / (1024 * 1024); // MB
                                LogUtil.i(TAG, "download(), mFileSize : " + mFileSize + ", availableSdSize=" + availableSdSize);
                                if ((mFileSize * 3) > availableSdSize) {
                                    throw new Exception(ErrorType.ERROR_STORAGE_SPACE.toString());
                                }
                            } else {
                                throw new Exception(ErrorType.ERROR_FILE_SIZE_FAIL.toString());
                            }

                            // Parent folders and the file are created only if missing; a failed
                            // createNewFile is only logged, and the RandomAccessFile opened in rw
                            // mode below creates the file if it is still absent.
                            File parent = file.getParentFile();
                            if (parent != null && !parent.exists()) {
                                parent.mkdirs();
                            }
                            if (!file.exists()) {
                                try {
                                    file.createNewFile();
                                } catch (java.io.IOException e) {
                                    LogUtil.e(TAG, "Failed to create new file: " + e.getMessage());
                                }
                            }
                            // Computed like fileSize but kept as a long; the percent is measured
                            // against it.
                            long totalLength = conn.getContentLength() + compeleteSize;
                            inputStream = new BufferedInputStream(conn.getInputStream());
                            LogUtil.i(TAG,
                                "Ready to write file: " + localfile + ", seek pos: " + compeleteSize);
                            out = new RandomAccessFile(file, "rw");

                            // Writing starts at compeleteSize: 0 after a full restart, or the
                            // range start on a resume.
                            out.seek(compeleteSize);
                            byte[] buf = new byte[BUFFER_SIZE];
                            int len = 0;
                            int percent = 0;
                            long temp_compeleteSize = 0;

                            int preCompeelteSize = 0;
                            // Progress is saved once before the first read, so the database holds
                            // the confirmed offset even if the first chunk fails.
                            DownloadDBManager.getInst().updataInfos(threadId, (int)compeleteSize, urlstr, contentExtra);
                            // The loop ends at end of stream, when percent reaches 100, or after a
                            // chunk once pause() was called. Example: 1,500,000 of 3,000,000 bytes
                            // gives percent 50.
                            while ((len = inputStream.read(buf, 0, BUFFER_SIZE)) != -1
                                    && percent != 100) {
                                compeleteSize += len;
                                out.write(buf, 0, len);
                                percent = (int) (compeleteSize * 100 / totalLength);
                                // Progress is stored and posted at most about once a second and
                                // only when the whole percent changes, measured in elapsed real
                                // time.
                                if (SystemClock.elapsedRealtime() - curTime > 1000
                                        && preCompeelteSize != percent) {
                                    DownloadDBManager.getInst().updataInfos(threadId, (int)compeleteSize, urlstr, contentExtra);
                                    if (percent != percentage) {
                                        percentage = percent;
                                    }

                                    // Growth since the last report, used only in the log line.
                                    long downloadedSize = compeleteSize - temp_compeleteSize;
                                    if (LogUtil.openLog) {
                                        LogUtil.i(TAG
                                            , "urlstr : "
                                                + urlstr + " | percentage : " + percentage
                                                + " | compelete : "
                                                + compeleteSize + " / " + totalLength
                                                + " |downloadedSize : " + downloadedSize / 1024 + " KB"
                                        );
                                    }

                                    temp_compeleteSize = compeleteSize;
                                    // Reports through the outer updateProgress, which scales by
                                    // fileSize and posts the bus event.
                                    updateProgress(temp_compeleteSize);
                                    curTime = SystemClock.elapsedRealtime();
                                    preCompeelteSize = percent;
                                }
                                // Checked after each chunk is written, so at most one more buffer
                                // lands in the file after pause().
                                if (state == PAUSE) {
                                    break;
                                }
                            }
                            inputStream.close();
                            conn.disconnect();
                            // Completion is judged by percent, not by end of stream; a stream that
                            // ends early falls to the retry branch.
                            if (percent >= 100) {
                                LogUtil.i(TAG, getRealDownloadUrl() + " download completed! ");
                                LogUtil.i(TAG, "local file: " + localfile);
                                LogUtil.i(TAG, "message for download completed: " + urlstrId);

                                // When the header is non-blank, the text Content-Extra followed by
                                // its value is appended at the final offset, encoded with the
                                // platform default charset.
                                if (contentExtra != null && ! "".equals(contentExtra.trim())) {
                                    out.seek(compeleteSize);
                                    String tmp = "Content-Extra" + this.contentExtra;
                                    byte[] tmpbuf = tmp.getBytes();
                                    out.write(tmpbuf, 0, tmpbuf.length);
                                }

                                try {
                                    // The file is flushed to storage and closed before its length
                                    // is checked; out is cleared so finally does not close it
                                    // again.
                                    out.getFD().sync();
                                    out.close();
                                    out = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                File file2 = new File(localfile);
                                // Success needs a non-empty file: delete() then drops the saved
                                // rows and sets COMOLETED before doDownloadCompleted runs.
                                if (file2.exists() && file2.length() > 0) {
                                    downloadCompleted = true;
                                    delete();
                                    doDownloadCompleted(Downloader.this);
                                } else {
                                    LogUtil.e(TAG, "Download attempt " + (attempt + 1) + " failed: File not found or empty after completion.");
                                    attempt++;
                                    // Before another try the offset and percent are reset and the
                                    // thread waits one second; after the third failure it is
                                    // reported as ERROR_DOWNLOADING.
                                    if (attempt < maxRetry) {
                                        compeleteSize = 0;
                                        percentage = 0;
                                        SystemClock.sleep(1000);
                                    } else {
                                        error(Downloader.this, ErrorType.ERROR_DOWNLOADING, new Exception("File missing after 3 attempts"));
                                    }
                                }
                            } else {
                                out.close();
                                // Paused: stop; otherwise try again from the current position.
                                if (state == PAUSE) {
                                    downloadCompleted = true;
                                } else {
                                    // An early-ended stream retries at once with no wait; the next
                                    // attempt resumes from the file's new length through the Range
                                    // header.
                                    attempt++;
                                    if (attempt >= maxRetry) {
                                        state = PAUSE;
                                        error(Downloader.this, ErrorType.ERROR_DOWNLOADING, new Exception("Incomplete download"));
                                    }
                                }
                                out = null;
                            }
                        }
                    } else {
                        // A non-2xx status is not retried: its message matches no ErrorType, so
                        // the handler below reports ERROR_DOWNLOADING and stops.
                        throw new Exception("Invalid response code!");
                    }
                } catch (SocketTimeoutException e) {
                    // Timeouts and other I/O errors are retried after a one-second wait; on the
                    // third failure state becomes PAUSE and the error is reported.
                    attempt++;
                    LogUtil.e(TAG, "SocketTimeoutException (attempt " + attempt + "): " + e.toString());
                    if (attempt >= maxRetry) {
                        state = PAUSE;
                        error(Downloader.this, ErrorType.ERROR_TIMEOUT, e);
                    } else {
                        SystemClock.sleep(1000);
                    }
                } catch (IOException e) {
                    attempt++;
                    LogUtil.e(TAG, "IOException (attempt " + attempt + "): " + e.toString());
                    if (attempt >= maxRetry) {
                        state = PAUSE;
                        error(Downloader.this, ErrorType.ERROR_DOWNLOADING, e);
                    } else {
                        SystemClock.sleep(1000);
                    }
                } catch (Exception e) {
                    // Any other exception is fatal; its ErrorType is read back from the message
                    // text as in download(), with ERROR_DOWNLOADING as the default instead of
                    // ERROR_INIT.
                    state = PAUSE;
                    LogUtil.e(TAG, "Exception : " + e.toString());
                    if (ErrorType.ERROR_SESSION_FAIL.toString().equals(e.getMessage())) {
                        error(Downloader.this, ErrorType.ERROR_SESSION_FAIL, e);
                    } else if (ErrorType.ERROR_ORDER_FAIL.toString().equals(e.getMessage())) {
                        error(Downloader.this, ErrorType.ERROR_ORDER_FAIL, e);
                    } else if (ErrorType.ERROR_STORAGE_SPACE.toString().equals(e.getMessage())) {
                        error(Downloader.this, ErrorType.ERROR_STORAGE_SPACE, e);
                    } else if (ErrorType.ERROR_FILE_SIZE_FAIL.toString().equals(e.getMessage())) {
                        error(Downloader.this, ErrorType.ERROR_FILE_SIZE_FAIL, e);
                    } else {
                        error(Downloader.this, ErrorType.ERROR_DOWNLOADING, e);
                    }
                    downloadCompleted = true; // avoid retry on fatal error
                } finally {
                    // Runs after every attempt, so each retry opens a new connection and file
                    // handle.
                    if (inputStream != null) {
                        try { inputStream.close(); } catch (Exception e) {}
                    }
                    if (conn != null) {
                        try { conn.disconnect(); } catch (Exception e) {}
                    }
                    if (out != null) {
                        try { out.close(); } catch (Exception e) {}
                    }
                }
            }
            // Reached after the loop ends by completion, pause or failure, so the subclass hears
            // that the task ended in each of these cases.
            onFinish(Downloader.this);
        }
    }

    /**
     * Last progress value compared in updateProgress; starts at 0.
     */
    private float nowProgress;

    /**
     * Scales progress by 0.99, so a finished file gives 99 here. Example: 500,000 of 1,000,000
     * bytes gives 49.5, posted as 49. The bus event goes out on every call; updatePercent runs
     * only when progress has risen.
     */
    private void updateProgress(long compeleteSize) {
        float longCompeleteSize = compeleteSize;
        float progress = longCompeleteSize * 100 / fileSize * 0.99F;
        LogUtil.d(TAG, "updateProgress, post DownloadProgressEvent through Otto");

        // 發送下載事件
        BusProvider.getInstance().post(new DownloadProgressEvent(urlstrId, (int) progress, fileSize));
        if (nowProgress < progress) {
            updatePercent(this, urlstrId, (int) progress, fileSize);
        }
        nowProgress = progress;
    }

    /**
     * Reads the error body as JSON and throws on every path. Codes 1 and -1 become the
     * ERROR_ORDER_FAIL and ERROR_SESSION_FAIL messages that callers map back to types; 999 and any
     * other code give a message that callers report as their default error.
     */
    private void processReturnMessage(HttpURLConnection httpConn) throws Exception {
        InputStreamReader is = null;
        try {
            InputStream inputStream = httpConn.getInputStream();
            Gson gson = new Gson();
            is = new InputStreamReader(inputStream);
            SheBaseApiReturnGsonClass errResp = gson.fromJson(is, SheBaseApiReturnGsonClass.class);

            httpConn.disconnect();
            if (errResp.resultCode.equals("999")) {
                LogUtil.e(TAG, "resultCode : " + errResp.resultCode + " | message : " + errResp.errorMessage);
                throw new Exception("Error Code " + errResp.resultCode + " Exception");
            } else if (errResp.resultCode.equals(USER_ORDER_FAIL)) { //error code: 1
                LogUtil.e(TAG, "resultCode : " + errResp.resultCode + " | message : " + errResp.errorMessage);
                throw new Exception(ErrorType.ERROR_ORDER_FAIL.toString());
            } else if (errResp.resultCode.equals(SESSION_KEY_FAIL)) { //error code: -1
                LogUtil.e(TAG, "resultCode : " + errResp.resultCode + " | message : " + errResp.errorMessage);
                throw new Exception(ErrorType.ERROR_SESSION_FAIL.toString());
            } else {
                LogUtil.e(TAG, "resultCode : " + errResp.resultCode + " | message : " + errResp.errorMessage);
                throw new Exception(errResp.resultCode);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Set by getDownloaderInfors to one of the two constants below; download() only uses it to
     * pick a log line.
     */
    private int actionType;

    public final int ACTION_TYPE_FIRST_START = 0;

    public final int ACTION_TYPE_RESUME = 1;

}
