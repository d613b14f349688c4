/*
 * Runs app-wide startup for the reader when the process starts. It fixes the store type, reads
 * debug switches from a private preferences file, wraps the default crash handler and sets up
 * Firebase. When a network is reachable, it also touches the communication and system managers and
 * starts the background service. A connectivity broadcast receiver is registered for later network
 * changes. If the user preference enables Vive Glasses support, it is initialized at once and
 * connected 1.5 seconds later on the main thread. The parent onCreate runs before any of this.
 */
package com.weldevan.eReader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.BackgroundService;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.viveglass.ViveGlassesKitManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class HBApplication extends com.cyvoria.eReader.HBApplication {

    /**
     * Store the app is distributed through; storeType is static, so every class reads the value
     * chosen in onCreate.
     */
    public enum StoreType { GOOGLE, HAMI, SAMSUNG };
    public static StoreType storeType = StoreType.GOOGLE;

    /**
     * 本次 App 執行週期是否 使用最新版本的google play service
     * 在 onCreate 時只檢測一次
     */
    public boolean isGooglePlayServiceUpToDate = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Check if is Main Process
        if (SystemManager.isMainProcess(this) == true) {
            // Checked only in the main process; in any other process the flag keeps its false
            // default.
            isGooglePlayServiceUpToDate = isGooglePlayServicesAvailable(this);
        }

        // Check Store Type
        try {
            // The literal compared below is fixed, so as written the chain always takes the final
            // branch and storeType stays GOOGLE.
            String finalVar = "google";
            if (finalVar.equals("hami")) {
                storeType = StoreType.HAMI;
            } else if (finalVar.equals ("samsung")) {
                storeType = StoreType.SAMSUNG;
            } else {
                storeType = StoreType.GOOGLE;
            }

            Log.d("###","Check Manifest StoreType = " + finalVar);
        } catch (Exception e) {
            e.printStackTrace();
        }


        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
        // context must be set before the network check on the next line, which receives it.
        context = getApplicationContext();

        isNetworkConnectionOK = isConnectingToInternet(context);

        initWebView();

        // Created before the Vive Glasses block, whose delayed connection is posted to this
        // main-looper handler.
        mHandler = new Handler(Looper.getMainLooper());

        // The cache directory is configured only when external storage read and write are both
        // already granted; otherwise BookManager gets no cache directory at startup.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            BookManager.getInstance().setCacheDir(getApplicationContext());
        }

        // DEBUG_MODE
        SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences("DEBUG_MODE", MODE_PRIVATE);
        // The single debug flag from the DEBUG_MODE preferences, false by default, is copied into
        // BuildFlag, SystemManager and LogUtil so all three logging switches agree.
        BuildFlag.openLog = sp.getBoolean("debug", false);
        SystemManager.DBG_MSG = BuildFlag.openLog;
        LogUtil.openLog =  BuildFlag.openLog;
        SystemManager.dbgLog("", "debug mode="+ BuildFlag.openLog);

        // Same preferences file under a separate key; defaults to false when never written.
        BuildFlag.OPEN_CP_READER =  sp.getBoolean("CP_READER", false);

        // appInstance is assigned only if it is still null, so a value set earlier is kept.
        if(appInstance == null)
        {
            appInstance = this;
        }

        Thread.UncaughtExceptionHandler UEH = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured first and handed to the new
        // CustomExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(UEH));

        // initializeApp runs before the Analytics and Crashlytics instances are fetched and before
        // setFirebaseUserID is called.
        FirebaseApp.initializeApp(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mCrashlytics = FirebaseCrashlytics.getInstance();
        setFirebaseUserID();
        Log.i("HBApplication","Application onCreate...");

        // Uses the connectivity result taken at startup; when offline, the managers and
        // BackgroundService are not started here.
        if(isNetworkConnectionOK)
        {//schedule (back ground job)
            CommunicationsManager.getInstance();
            SystemManager.getInstance();
            startService(new Intent(getAppContext(), BackgroundService.class));
        }

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Android 14以上註冊廣播，要以export flag指定為NOT_EXPORTED (Receiver非公開給其他APP呼叫)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(mNetworkStateReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNetworkStateReceiver, mIntentFilter);
        }

        // Vive Glasses setup happens only when the user preference allows it.
        if(UserPreferencesManager.getInstance().getPrefSupportViveGlasses())
        {
            // 初始化 HTC Vive Glasses 管理員
            ViveGlassesKitManager.init(this);

            // 延後 1.5 秒在啟動
            mHandler.postDelayed(()->{
                // getInstance may return null, so the connection is started only when a manager
                // exists.
                ViveGlassesKitManager mgr = ViveGlassesKitManager.getInstance();

                // 啟動 與遠端的服務的連線
                if (mgr != null) {
                    mgr.startConnection();
                }
            }, 1500);
        }

    }

    /**
     * 判斷 GooglePlayService 是否有安裝 且是最新版本
     * @param applicationContext
     * @return - true 有安裝 且 目前為最新版本
     */
    private boolean isGooglePlayServicesAvailable(Context applicationContext) {
        // Any status other than SUCCESS, for example the service being missing, disabled or in
        // need of an update, yields false.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(applicationContext);
        if(status != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }
}
