/*
 * Downloads a list of byte ranges from one URL into one local file, writing each range at its own
 * file offset. doTask opens one request for every range from the current index to the end, then
 * reads the response in 32 KB chunks. writeToFile splits each chunk across ranges, advancing
 * prcIndex and moving the channel whenever a range's length is filled. prcIndex and itemReadByte
 * are shared by writeToFile, the progress callback and isTaskFinish, and initTask resets both. The
 * lifecycle hooks log, and they pass completion and failures to the MulitPartListener.
 */
package com.cyvoria.eReader.util.stream;

import android.util.Log;

import com.cyvoria.eReader.util.SheThreadUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SheMutliPartDownloader extends SheThreadUtil {
    private static final int BUFFER_SIZE = 1024 * 32;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    /*connect use var*/
    private final List<MultiPartOffset> offsets;
    private final String filePath;
    private final String downloadUrl;
    /**
     * Reused for every read; writeToFile takes its bytes from here, so it must run before the next
     * read.
     */
    private final byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * Index into offsets of the range now being written; writeToFile moves it forward one range at
     * a time.
     */
    private int prcIndex;
    /**
     * Bytes written so far into the current range; set to zero on init, on each new connection and
     * when writeToFile moves to the next range.
     */
    private int itemReadByte = 0;
    private InputStream mInputStream;
    private RandomAccessFile randomAccessFile;
    private FileChannel channel;
    private File file;

    // 下載執行接口
    private MulitPartListener listener;


    /**
     * Ranges are consumed in list order; the target file is not touched until initTask.
     */
    public SheMutliPartDownloader(List<MultiPartOffset> offsets, String downloadUrl, String filePath) {
        this.offsets = offsets;
        this.filePath = filePath;
        this.downloadUrl = downloadUrl;
    }

    public void setListener(MulitPartListener listener) {
        this.listener = listener;
    }

    /**
     * Create Connection...
     */
    private void createConnection(int sp, int ep, int position) {
        // Derived from the shared helper client with its own timeouts, and built again for each
        // connection.
        OkHttpClient client = HttpClientHelper.getOkHttpClient().newBuilder().
                connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS).
                readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS).build();
        // The ranges travel as a form field in the POST body, e.g. offsets (0,100) and (500,50)
        // give "Range=bytes=0-99,500-549".
        String range = "Range=bytes=" + createDownloadRange(sp, ep);

        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        RequestBody body = RequestBody.create(mediaType, range);
        Request request = new Request.Builder()
                .url(downloadUrl)
                .post(body)
                .build();
        try {
            Response response = client.newCall(request).execute();
            // The response is closed before throwing so its connection is released; the
            // RuntimeException below is caught by doTask's catch of Exception.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            // Stream and channel are kept in fields so doTask can read, writeToFile can write and
            // closeConnection can release them.
            mInputStream = new BufferedInputStream(response.body().byteStream(), BUFFER_SIZE);
            randomAccessFile = new RandomAccessFile(file, "rwd");
            channel = randomAccessFile.getChannel();
            // Starts at the first requested range; writeToFile positions the channel for later
            // ranges.
            channel.position(position);
            // A new connection restarts the current range from its first byte.
            itemReadByte = 0;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Close Connection...
     */
    private void closeConnection() throws IOException {
        if (mInputStream != null)
            mInputStream.close();
        if (randomAccessFile != null)
            randomAccessFile.close();
        if (channel != null)
            channel.close();
    }

    /**
     * Single Request Header Range Combination
     */
    private String createDownloadRange(int sp, int ep) {
        StringBuilder ranges = new StringBuilder();
        for (int i = sp; i < ep; i++) {
            MultiPartOffset offset = offsets.get(i);
            int start = offset.offset;
            // End is inclusive; Math.max keeps it at zero for an empty range at offset 0, giving
            // "0-0".
            int end = Math.max(start + offset.length - 1, 0);
            ranges.append(start).append("-").append(end);
            if (i < ep - 1)
                ranges.append(",");
        }
        return ranges.toString();
    }

    @Override
    protected void initTask() {
        Log.i(getClass().getSimpleName(), "task init!");
        try {
            file = checkFile(filePath);
            prcIndex = 0;
            itemReadByte = 0;
        } catch (IOException e) {
            e.printStackTrace();
            // If the file cannot be prepared, the task is stopped instead of run.
            stop();
        }
    }

    @Override
    protected void doTask() {
        MultiPartOffset offset = offsets.get(prcIndex);
        try {
            // One request covers ranges prcIndex to the end, so writeToFile expects the response
            // bytes to be those ranges laid end to end in list order.
            createConnection(prcIndex, offsets.size(), offset.offset);
            while (true) {
                int len = mInputStream.read(buffer);
                if (len != -1) {
                    // 讀取成功
                    MultiPartOffset rptOffset = offsets.get(prcIndex);
                    writeToFile(len, rptOffset);
                    // Fetched again because writeToFile may have moved prcIndex to a later range.
                    rptOffset = offsets.get(prcIndex);
                    if (listener != null)
                        listener.onDownloadProgress(prcIndex, rptOffset.offset, rptOffset.length, itemReadByte);

                    // Reading goes on only while running and not finished; otherwise control falls
                    // through to the break.
                    if (isRunning() && !isTaskFinish())
                        continue;
                }

                // End of stream before the last range is full is reported as a failure.
                if (len == -1 && !isTaskFinish()) {
                    // 讀取失敗
                    if (listener != null)
                        listener.onDownloadFail(prcIndex, "Download Fail");
                }

                Log.i(getClass().getSimpleName(), "read length: " + len);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onDownloadFail(prcIndex, e.toString());
            // Errors pause the task rather than stop it.
            pause();
        } finally {
            try {
                // Runs on every exit path, so stream and file are released after success, failure
                // or break.
                closeConnection();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onTaskFinish() {
        Log.i(getClass().getSimpleName(), "task finish!");
        if (listener != null)
            listener.onDownloadFinish();
    }

    @Override
    public void onTaskPause() {
        Log.i(getClass().getSimpleName(), "task pause!");
    }

    @Override
    public void onTaskStop() {
        Log.i(getClass().getSimpleName(), "task stop!");
    }

    @Override
    public void onTaskResume() {
        Log.i(getClass().getSimpleName(), "task resume!");
    }

    @Override
    public boolean isTaskFinish() {
        MultiPartOffset last = offsets.get(offsets.size() - 1);
        // True only on the last range with all its bytes written, e.g. last length 200 and
        // itemReadByte 200.
        return prcIndex >= offsets.size() - 1 && itemReadByte == last.length;
    }

    /**
     * 確認本機端檔案...
     */
    private File checkFile(String path) throws IOException {
        // When the path does not exist yet, its directory and an empty file are created.
        File file = new File(path);
        boolean status = true;

        // 看是否為檔案
        if (!file.exists()) {
            // 看是否資料夾存在
            File dir = file.getParentFile();
            // Missing parent directories are created before the empty file.
            if (dir == null || !dir.exists())
                status = Objects.requireNonNull(dir).mkdirs();

            if (status && !file.exists())
                status = file.createNewFile();
        }

        // Returns null when a directory or the file could not be created.
        if (status)
            return file;
        else
            return null;
    }


    /**
     * Execute Download Task Method...
     */
    public void download() {
        ExecuteTask task = new ExecuteTask();
        task.run();
    }

    /**
     * Write To File...
     */
    private void writeToFile(int len, MultiPartOffset offset) throws IOException {
        int off = 0;
        while (off < len) {
            // Example: range length 100, itemReadByte 90, len 30; 10 bytes finish this range, the
            // channel jumps to the next offset, and the other 20 go there with itemReadByte 20.
            int remain = offset.length - itemReadByte;
            if (len - off < remain) {
                channel.write(ByteBuffer.wrap(buffer, off, len - off));
                itemReadByte += len - off;
                break;
            } else {
                channel.write(ByteBuffer.wrap(buffer, off, remain));
                off += remain;
                itemReadByte += remain;
                if (prcIndex + 1 < offsets.size()) {
                    offset = offsets.get(++prcIndex);
                    channel.position(offset.offset);
                    itemReadByte = 0;
                } else {
                    // On the last range, bytes past its length are not written and itemReadByte
                    // stays at its length, which makes isTaskFinish true.
                    break;
                }
            }
        }
    }

    public interface MulitPartListener {
        void onDownloadProgress(int index, long offset, long length, int progress);

        void onDownloadFail(int index, String message);

        void onDownloadFinish();
    }

    /**
     * offset is both the file position and the start of the remote byte range; length is its size
     * in bytes.
     */
    public static class MultiPartOffset {
        public int offset;
        public int length;
    }
}
