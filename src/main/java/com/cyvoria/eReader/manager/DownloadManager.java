/*
 * Lazily created singleton that holds the application context; getLoginDeviceParam reports "gpad"
 * when SystemManager says the device is a tablet and "gphone" otherwise.
 */
package com.cyvoria.eReader.manager;

import android.content.Context;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.downloader.streaming.StreamingTask;

public class DownloadManager {
    private Context cxt;
    private static DownloadManager dbManager;
    private StreamingTask task;

    public static synchronized DownloadManager getInst() {
        if (dbManager == null) {
            dbManager = new DownloadManager(HBApplication.getAppContext());
        }
        return dbManager;
    }

    private DownloadManager(Context cxt) {
        this.cxt = cxt;
    }

    private String getLoginDeviceParam() {
        String loginDevice = "gphone";
        if (SystemManager.getInstance().isPad()) {
            loginDevice = "gpad";
        }
        return loginDevice;
    }

    public String getRealDownloadUrl(String bookId, String memId, int action) {
        return null;
    }

}
