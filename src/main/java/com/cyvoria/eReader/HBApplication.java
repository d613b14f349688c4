/*
 * Application-wide hub for this app's process: it keeps static handles to the application and its
 * context, and shared flags read by other classes. Activity lifecycle callbacks keep a foreground
 * count and a main-activity flag. A broadcast receiver and static helpers refresh a cached network
 * flag, and the offline start time is recorded in user preferences. Weak references hold the main
 * activity and a dialog without keeping them alive. Static helpers log Firebase Analytics events
 * and user IDs, and a crash handler closes the main activity's task and then kills the process.
 */
package com.cyvoria.eReader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleObserver;
import androidx.multidex.MultiDexApplication;

import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.CookieManager;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HBApplication extends MultiDexApplication implements LifecycleObserver {
    /**
     * Returned by getInstance and getAppContext; several methods below check these for null before
     * use, so callers must allow for a null result.
     */
    protected static HBApplication appInstance;
    protected static Context context;
    public static StaticResource staticResource = new StaticResource();
    /**
     * Net count of activity resumes minus pauses across all activities; a value above zero means
     * some activity is resumed. Example: A resumed (1), A paused (0), B resumed (1).
     */
    protected static int isMainProcessForeground = 0;
    protected static boolean isMainActivityForeground = false;
    protected FirebaseAnalytics mFirebaseAnalytics;
    protected FirebaseCrashlytics mCrashlytics;
    public static CookieManager mCookieManager = new CookieManager();
    /**
     * Cached result of isConnectingToInternet, refreshed by getNetworkConnectivity and
     * mNetworkStateReceiver; reading it does not query the system.
     */
    protected static boolean isNetworkConnectionOK;
    /**
     * showToastMsg posts through this handler and drops the toast while it is null.
     */
    protected static Handler mHandler;

    /**
     * Process name compared by initWebView; any process with a different name gets its own WebView
     * data directory suffix.
     */
    protected static final String PROCESSNAME = "com.weldevan.eReader";
    public static final String BLOG_BOOKINFO_BROADCAST_ACTION = "com.cyvoria.eReader.action.BLOG_BOOKINFO";
    public static final String BLOG_BOOKINFO_BROADCAST_PERMISSION = "com.cyvoria.eReader.permission.BLOG_BOOKINFO";

    protected MyActivityLifecycleCallbacks myActivityLifecycleCallbacks = new MyActivityLifecycleCallbacks();

    /**
     * Weak references let the activity and dialog be collected; the getters below then return
     * null.
     */
    protected WeakReference<MainActivityV5> mainActivityRef;
    protected WeakReference<CustomAlertDialogBuilder> dialogRef;
    /**
     * Wraps the previously installed handler so that handler still runs after this one finishes
     * the main task.
     */
    public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

        public CustomExceptionHandler(Thread.UncaughtExceptionHandler pDefaultUncaughtExceptionHandler) {
            defaultUncaughtExceptionHandler = pDefaultUncaughtExceptionHandler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            e.printStackTrace();

            Log.i(getClass().getSimpleName(), "CustomExceptionHandler handling...");

            final int processId = android.os.Process.myPid();

            if (mainActivityRef != null) {
                MainActivityV5 mainActivity = mainActivityRef.get();
                if (mainActivity != null) {
                    // Removes the main activity's task from recents before the process dies, if
                    // the activity is still alive.
                    mainActivity.finishAndRemoveTask();
                }
            }

            // The kill runs on the timer thread 200 ms after scheduling, whether or not the
            // wrapped default handler has returned by then.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    android.os.Process.killProcess(processId);
                }
            }, 200);
            defaultUncaughtExceptionHandler.uncaughtException(t, e);
        }
    }

    /**
     * The counters only change once this object is registered with
     * registerActivityLifecycleCallbacks; the empty callbacks exist only to satisfy the interface.
     */
    public class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof MainActivityV5) {
                isMainActivityForeground = true;
            }
            // Counted for every activity, not just the main one.
            isMainProcessForeground++;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity instanceof MainActivityV5) {
                isMainActivityForeground = false;
            }
            isMainProcessForeground--;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Uses the static context; if it is null or the process is not found, no suffix is set.
     * Android requires setDataDirectorySuffix before any WebView is created in the process.
     */
    protected void initWebView() {
        String processName = getProcessName(context);
        if (processName != null) {
            if (!PROCESSNAME.equals(processName)) {
                //判断不等于主进程名称
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * Finds the running-process entry whose pid matches this process; returns null when the
     * context is null, the list is null or empty, or no entry matches.
     */
    public String getProcessName(Context context) {
        String processName = null;
        if (context == null) return null;
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> runningAppsInfo = am.getRunningAppProcesses();
        if (runningAppsInfo != null) {
            if (runningAppsInfo.size() > 0) {
                for (ActivityManager.RunningAppProcessInfo procInfo : runningAppsInfo) {
                    if (procInfo.pid == android.os.Process.myPid()) {
                        processName = procInfo.processName;
                        break;
                    }
                }
            }
        }
        return processName;
    }

    public static HBApplication getInstance() {
        return appInstance;
    }

    public static Context getAppContext() {
        return context;
    }

    public boolean isNetworkConnectivity() {
        return isNetworkConnectionOK;
    }

    /**
     * Refreshes the cached flag read by isNetworkConnectivity.
     */
    public static void getNetworkConnectivity() {
        isNetworkConnectionOK = isConnectingToInternet(context);
    }

    /**
     * Stops at the first network whose state is CONNECTED. As a side effect it stores the offline
     * start time: it is cleared to 0 when online, and set to now only if it was 0, so repeated
     * offline checks keep the first moment offline was seen.
     */
    public static boolean isConnectingToInternet(Context context) {

        boolean found = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        NetworkInfo networkInfo;
        for (Network mNetwork : networks) {
            networkInfo = connectivityManager.getNetworkInfo(mNetwork);
            if (networkInfo != null) {
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    found = true;
                    break;
                }
            }
        }

        if (found == true) { //有網路
            UserPreferencesManager.getInstance().setNetworkOfflineTime(0);
        } else {
            if (UserPreferencesManager.getInstance().getNetworkOfflineTime() == 0) {
                UserPreferencesManager.getInstance().setNetworkOfflineTime(System.currentTimeMillis());
            }
        }

        return found;
    }

    /**
     * Example: offline time stored at T; a check at T+25h returns true, at T+23h false. The first
     * offline check stamps the time inside isConnectingToInternet and returns false.
     */
    public boolean isNetworkOfflineOverOneDay() {
        boolean isNetworkOverOneDay = false;;
        if (!isConnectingToInternet(context)) {
            long networkOfflineTime = UserPreferencesManager.getInstance().getNetworkOfflineTime();
            if (networkOfflineTime > 0) {
                // 24*60*60*1000 is 86,400,000 ms, which fits in an int.
                if (System.currentTimeMillis() - networkOfflineTime >= 24 * 60 * 60 * 1000) {
                    isNetworkOverOneDay = true;
                }
            }
        }
        return isNetworkOverOneDay;
    }

    /**
     * Builds the text in memory and returns it; the writer is closed in the finally block.
     */
    public static String  joinStackTrace(Throwable e) {

        StringWriter writer = null;

        try {

            writer = new StringWriter();
            joinStackTrace(e, writer);
            return writer.toString();
        } finally {

            if (writer != null) {

                try {
                    writer.close();
                } catch (IOException e1) {
                    //ignore
                }
            }
        }
    }

    /**
     * Prints each throwable in the cause chain with its frames, separating links with "Caused
     * by:". Closing the PrintWriter also closes the passed writer.
     */
    public static void joinStackTrace(Throwable e, StringWriter writer) {

        PrintWriter printer = null;

        try {

            printer = new PrintWriter(writer);

            while (e != null) {

                printer.println(e);

                StackTraceElement[] trace = e.getStackTrace();

                for (int i = 0; i < trace.length; i++) {

                    printer.println("\tat " + trace[i]);
                }

                e = e.getCause();

                if (e != null) {

                    printer.println("Caused by:\r\n");
                }
            }
        } finally {

            if (printer != null) {

                printer.close();
            }
        }
    }

    /**
     * Does nothing unless BuildFlag.openLog is true and mHandler is set; the toast is built on the
     * handler's thread, and only if context is non-null when it runs.
     */
    public static void showToastMsg(String message, boolean isLong) {
        if (!BuildFlag.openLog) return;
        if (mHandler == null) return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public boolean isMainProcessForeground() {
        return isMainProcessForeground > 0 ? true : false;
    }

    public boolean isMainActivityForeground() {
        return isMainActivityForeground;
    }

    /**
     * Uses the context passed to onReceive, not the static one, to refresh the cached flag.
     */
    protected final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isNetworkConnectionOK = isConnectingToInternet(context);
        }
    };

    public void setMainActivityRef(MainActivityV5 activityRef) {
        this.mainActivityRef = new WeakReference<MainActivityV5>(activityRef);
    }

    /**
     * Returns null when no activity was set or it has been collected.
     */
    public MainActivityV5 getMainActivity() {
        if (mainActivityRef != null) {
            if (mainActivityRef.get() != null) {
                return mainActivityRef.get();
            }
        }
        return null;
    }

    /**
     * Returns null when no dialog was set or it has been collected.
     */
    public CustomAlertDialogBuilder getDialogRef() {
        if (dialogRef != null) {
            if (dialogRef.get() != null) {
                return dialogRef.get();
            }
        }
        return null;
    }

    public void setDialogRef(CustomAlertDialogBuilder dialogRef) {
        this.dialogRef = new WeakReference<CustomAlertDialogBuilder>(dialogRef);
    }

    // Keeps the name of the fragment on screen in crash reports.
    public void updateCurrentFragment(Fragment fragment) {
        if (mCrashlytics != null) {
            mCrashlytics.setCustomKey("current_fragment", fragment != null ? fragment.getClass().getSimpleName() : "");
        }
    }

    /**
     * Each call returns a new Tracker instance.
     */
    public com.google.android.gms.analytics.Tracker getDefaultTracker() {
        return new com.google.android.gms.analytics.Tracker();
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    /**
     * "action" is always sent. "label" is sent only when non-empty, and "value" only together with
     * a label: a non-empty String or a Long, while other types are dropped. Example: ("read",
     * "open", "", 5L) sends only action.
     */
    public static void setFirebaseLogEvent(String event, String action, String label, Object value) {
        if (appInstance == null || appInstance.mFirebaseAnalytics == null) return;

        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        if (label != null && label.length() > 0) {
            bundle.putString("label", label);
            if (value != null) {
                if (value instanceof String) {
                    String stringValue = (String)value;
                    if (stringValue.length() != 0) {
                        bundle.putString("value", stringValue);
                    }
                } else if (value instanceof Long) {
                    bundle.putLong("value", (Long)value);
                }
            }
        }

        // Any exception from logging is printed and swallowed, so callers never see it.
        try {
            appInstance.mFirebaseAnalytics.logEvent(event, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Analytics receives the current user as returned. Crashlytics receives an empty ID for
     * "guest" in any letter case, so guest crashes are not tied to a user.
     */
    public static void setFirebaseUserID() {
        if (appInstance != null) {
            if (appInstance.mFirebaseAnalytics != null) {
                String currentUser = SystemManager.getInstance().getCurrentUser();
                appInstance.mFirebaseAnalytics.setUserId(currentUser);
            }
        }

        if (appInstance != null) {
            if (appInstance.mCrashlytics != null) {
                String currentUser = SystemManager.getInstance().getCurrentUser();
                if (currentUser.equalsIgnoreCase("guest")) {
                    appInstance.mCrashlytics.setUserId("");
                } else {
                    appInstance.mCrashlytics.setUserId(currentUser);
                }
            }
        }
    }
}
