/*
 * Sends and receives in-process broadcasts through LocalBroadcastManager, keeps the last saved app
 * and book-list version strings, and owns a single-thread executor for RequestRunnable wrappers. A
 * running wrapper stores itself in the shared runnable field, so stop and clean can flag it. Both
 * of them swap in a fresh executor before shutting down the old one, which leaves the manager
 * usable afterwards. stopPushServer clears the stored push token and cancels the alarm aimed at
 * PushReceiver.
 */
package com.cyvoria.eReader.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.manager.communication.PushReceiver;
import com.cyvoria.eReader.manager.communication.RequestType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommunicationsManager {
    public static final String TICKET = "ticket";
    public static final String REQUEST_TYPE = "request type";

    public static final String RESULT_CODE = "result code";

    public static final String EVENT = "event";
    public static final String DATA = "data";

    public static final String MESSAGE = "message";
    private static final String TAG = "CommunicationsManager";
    private static CommunicationsManager commMgr;
    private String version;
    private String bookListVersion;
    private RequestListener listener;
    private ExecutorService executorService;
    /**
     * The wrapper currently inside run(); it is set at the start of run() and reset to null at the
     * end, so it is null when idle.
     */
    private RequestRunnable runnable;

    private Thread pushThread;

    public static synchronized CommunicationsManager getInstance() {
        if (commMgr == null) {
            commMgr = new CommunicationsManager();
        }
        return commMgr;
    }

    private CommunicationsManager() {
        // A single worker thread means submitted tasks run one at a time, in submission order.
        executorService = Executors.newSingleThreadExecutor();
    }

    public void unRegisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(HBApplication.getAppContext()).unregisterReceiver(receiver);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(HBApplication.getAppContext())
                .registerReceiver(receiver, intentFilter);
    }

    public boolean sendBroadcast(Intent intent) {
        return LocalBroadcastManager.getInstance(HBApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * The new executor is installed first, so later work is not handed to the one being shut down.
     * setStop then flags the running wrapper and reports onStop. shutdownNow interrupts the
     * worker, which can end the wrapper's sleep early.
     */
    public void stop() {

        ExecutorService oldexecutorService = executorService;
        executorService = Executors.newSingleThreadExecutor();


        // Copied to a local because run() may reset the field to null at any moment.
        RequestRunnable currentRunnable = runnable;
        if (currentRunnable != null) {
            currentRunnable.setStop();
        }

        oldexecutorService.shutdownNow();
    }

    /**
     * Same sequence as stop, except that listeners get no onStop callback.
     */
    public void clean() {

        ExecutorService oldexecutorService = executorService;
        executorService = Executors.newSingleThreadExecutor();


        RequestRunnable currentRunnable = runnable;
        if (currentRunnable != null) {
            currentRunnable.setClean();
        }

        oldexecutorService.shutdownNow();
    }

    public void setListener(RequestListener requestListener) {
        listener = requestListener;
    }

    public void saveVersion(String version, String bookListVer) {
        this.version = version;
        this.bookListVersion = bookListVer;

        SystemManager.dbgLog(TAG, "setLastUpdate app version=" + this.version + ", bookListVer=" + this.bookListVersion);
    }

    public String getVersion() {
        return version;
    }

    public String getBookListVersion() {
        return bookListVersion;
    }

    public interface RequestListener {
        void onFinish(RequestType requestType);

        void onStop(RequestType requestType);
    }


    /**
     * Wraps another RequestRunnable and delegates to it only if not stopped, then reports onFinish
     * unless a stop arrived while the delegate ran. Exceptions from the delegate or the listener
     * are caught and printed.
     */
    private class RequestRunnable implements Runnable {
        private RequestRunnable requestRunnable;
        private boolean isStop;
        private RequestType requestType;

        public RequestRunnable(RequestRunnable requestRunnable, RequestType requestType) {
            this.requestRunnable = requestRunnable;
            this.requestType = requestType;
        }

        @Override
        public void run() {
            runnable = this;

            long t = System.currentTimeMillis();

            try {
                // If stop or clean sets isStop during this 100 ms pause, the delegate is skipped
                // entirely.
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                t = System.currentTimeMillis();

                if (requestRunnable != null && !isStop) {
                    requestRunnable.run();

                    if (listener != null && !isStop) {
                        listener.onFinish(requestType);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Reached even after an exception, because the catch above absorbs it.
            runnable = null;
        }

        public void setStop() {
            isStop = true;

            if (null != listener) {
                listener.onStop(requestType);
            }
        }

        public void setClean() {
            isStop = true;
        }
    }

    /**
     * Clears the saved push token only if it is non-empty. The alarm is cancelled on a separate
     * thread; cancel matches a PendingIntent equal to one built with the same receiver class and
     * request code 0.
     */
    public void stopPushServer() {
        String gcmToken = UserPreferencesManager.getInstance().getGCMToken();
        if (!gcmToken.isEmpty()) {
            UserPreferencesManager.getInstance().clearGCMToken();
        }

        new Thread(() -> {
            AlarmManager mgr = (AlarmManager) HBApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(HBApplication.getAppContext(), PushReceiver.class);
            // The mutability flag is required when creating PendingIntents on recent Android
            // versions.
            PendingIntent pi = PendingIntent.getBroadcast(HBApplication.getAppContext(), 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            mgr.cancel(pi);
        }).start();
        // Reset at once, without waiting for the cancel thread to finish.
        pushThread = null;
    }

    public void sendPushServer() {
    }
}
