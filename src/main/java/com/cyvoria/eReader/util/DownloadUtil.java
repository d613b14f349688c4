/*
 * Wraps the system DownloadManager, fetched from the application context on each call, to enqueue
 * downloads into a given local File, look up their status and remove them. The id returned by
 * either requestDownload overload is the one queryDownloadStatusById and cancelDownload take.
 */
package com.cyvoria.eReader.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.cyvoria.eReader.HBApplication;

import java.io.File;
import java.util.List;

public class DownloadUtil {

    /**
     * DownloadManager.remove cancels the download and deletes any file it has already written.
     */
    public static void cancelDownload(long downloadId) {
        DownloadManager downloadManager = (DownloadManager) HBApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

        downloadManager.remove(downloadId);
    }

    public static int queryDownloadStatusById(long id) {
        DownloadManager downloadManager = (DownloadManager) HBApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

        return queryDownloadStatusById(downloadManager, id);
    }

    /**
     * Returns a DownloadManager STATUS value, or -1 when no row matches the id or the query
     * throws. The percentage is only logged: an unknown total size of -1 with bytes received shows
     * 100, otherwise it is bytes times 100 divided by total, so 512 of 2048 gives 25.
     */
    private static int queryDownloadStatusById(DownloadManager downloadManager, long id) {
        Cursor cursor = null;

        int downloadStatus = -1;

        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
            cursor = downloadManager.query(query);

            if (cursor != null && cursor.moveToFirst()) {
                downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

                long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long downloadedSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                int percentage = (totalSize == -1 && downloadedSize > 0) ? 100 : (int) (downloadedSize * 100 / totalSize);

                Log.d("###", "download " + percentage + "%, downloadStatus = " + downloadStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing in finally releases the cursor on both the normal path and the exception
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadStatus;
    }

    /**
     * Enqueues with a visible progress notification and no charging, metered or roaming limits,
     * and returns the download id.
     */
    public static long requestDownload(String fileUrl, File file) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl))
                .setTitle("下載AR物件")
                .setDescription("檔案正在下載中")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(file))
                .setRequiresCharging(false)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        DownloadManager downloadManager = (DownloadManager) HBApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

        return downloadManager.enqueue(request);
    }

    /**
     * downloadStatus goes straight to setNotificationVisibility, so it has to be one of the
     * Request VISIBILITY constants. Headers are added in list order; a null or empty list adds
     * none.
     */
    public static long requestDownload(String fileUrl, File file, List<Pair<String, String>> headers, int downloadStatus) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl))
                .setTitle("下載AR物件")
                .setDescription("檔案正在下載中")
                .setNotificationVisibility(downloadStatus)
                .setDestinationUri(Uri.fromFile(file))
                .setRequiresCharging(false)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        if (headers != null && headers.size() > 0) {
            for (Pair<String, String> header : headers) {
                request.addRequestHeader(header.first, header.second);
            }
        }

        DownloadManager downloadManager = (DownloadManager) HBApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

        return downloadManager.enqueue(request);
    }

}
