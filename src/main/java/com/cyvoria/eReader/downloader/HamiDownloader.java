/*
 * Downloads one file from a fixed URL and relays the base downloader's pause, completion, error
 * and finish callbacks to an optional listener. Progress reaches the listener through an Otto bus
 * event rather than the base-class progress hook. Each relay checks for a null listener, so the
 * class also runs with no listener set.
 */
package com.cyvoria.eReader.downloader;

import com.cyvoria.eReader.downloader.streaming.StreamingTask;
import com.cyvoria.eReader.util.events.RequestEvent.DownloadProgressEvent;
import com.squareup.otto.Subscribe;

public class HamiDownloader extends Downloader {
    /**
     * Returned unchanged by getRealDownloadUrl as the address to fetch.
     */
    private String downloadURL;

    private DownloaderListener mListener;
    private long time = 0;

    public HamiDownloader(String filename, String url, String filepath) {
        super(filename, filepath, 1);
        downloadURL = url;
    }

    public void setDownloaderListener(DownloaderListener downloaderListener) {
        mListener = downloaderListener;
    }

    @Override
    public void pause() {
        // The base pause runs before the listener is told.
        super.pause();
        if (mListener != null) {
            mListener.onDownloadPause(this);
        }
    }

    /**
     * Each call starts a new thread, so calling it twice starts two downloads; synchronized covers
     * only the thread's creation, not the sleep.
     */
    public synchronized void downloadByDelay(final int delay) {
        Thread delayDownloadThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep((long) (delay));
                } catch (InterruptedException e) {
                    // If the sleep is interrupted, the download still starts, just earlier.
                    e.printStackTrace();
                }
                HamiDownloader.super.download();
            }
        };
        delayDownloadThread.start();
    }

    @Subscribe
    public void downloadProgressChanged(DownloadProgressEvent evt) {
        if (mListener != null) {
            mListener.updatePercent(this, evt.getUrlstrId(), evt.getPercentage(), evt.getTotal());
        }
    }


    @Override
    protected void updatePercent(Downloader downloader, String urlstrID, int nowSize, int total) {

    }

    @Override
    protected void doDownloadCompleted(Downloader downloader) {
        if (mListener != null) {
            mListener.doDownloadCompleted(this);
        }
    }

    @Override
    protected void error(Downloader downloader, StreamingTask.ErrorType errorType, Exception e) {
        if (mListener != null) {
            mListener.onError(this, errorType, e);
        }
    }

    @Override
    public String getRealDownloadUrl() {
        return downloadURL;
    }

    @Override
    protected void onFinish(Downloader downloader) {
        if (mListener != null) {
            mListener.onDownloadFinish(this);
        }
    }

    /**
     * Every callback passes this downloader first, so one listener can serve several downloads.
     */
    public interface DownloaderListener {
        public void updatePercent(Downloader downloader, String urlstrId, int percentage, int total);

        public void doDownloadCompleted(Downloader downloader);

        public void onError(Downloader downloader, StreamingTask.ErrorType errorType, Exception e);

        public void onDownloadFinish(Downloader downloader);

        public void onDownloadPause(Downloader downloader);
    }
}
