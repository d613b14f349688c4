/*
 * Foreground service that keeps the glasses integration running in the main process while the user
 * preference is on, and stops itself otherwise. On its first accepted start it goes to the
 * foreground with a low-importance notification and starts a ViveGlassesConnector to watch for the
 * glasses being worn. Any later start intent with the action "ACTION_UPGRADE_MICROPHONE" asks
 * ViveGlassesKitManager to start transcription. It returns START_STICKY so the system may restart
 * it, and stopping it stops the monitor.
 */
package com.cyvoria.eReader.viveglass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class ViveGlassesService extends Service {

    private static final String TAG = "ViveGlassesService";

    private static final String CHANNEL_ID = "vive_glasses_service_channel";
    private static final int NOTIFICATION_ID = 8818;

    /**
     * Created once per service instance, on the first start that goes to the foreground, and
     * stopped in onDestroy.
     */
    private ViveGlassesConnector connector;

    // 紀錄 startForeground 是否已經呼叫過，防止重複呼叫
    private boolean isForegroundStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "ViveGlassesService 實例建立。");
        // The channel is created here so it exists before startForeground posts a notification on
        // it.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 1. 【背景服務防禦】
        if (!SystemManager.isMainProcess(this)) {
            Log.w(TAG, "❌ [多程序防禦] 偵測到屬於子程序，拒絕在此進程初始化 VIVE 監聽哨兵。強制退場。");
            stopSelf();
            return START_NOT_STICKY;
        }

        // 2. 【數據層攔截】：
        if (!UserPreferencesManager.getInstance().getPrefSupportViveGlasses()) {
            // With the preference off, stopSelf leads to onDestroy, which also stops any monitor
            // started earlier.
            Log.d(TAG, "開關未開啟，拒絕啟動眼鏡背景服務。");
            stopSelf();
            return START_NOT_STICKY;
        }

        // 3. 【通訊服務化】：
        if (!isForegroundStarted) {
            // From API 34 a foreground service type must be passed; the microphone type is used
            // for the transcription audio.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, buildNotification(),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            isForegroundStarted = true;
            // 啟動配戴監聽
            connector = new ViveGlassesConnector(this);
            connector.startMonitoring();
            Log.i(TAG, "🚀 基礎 A2DP 佩戴監聽哨兵部署完畢。");
        }

        if (intent != null) {

            // Checked on every start, including the first; a sticky restart delivers a null
            // intent, so that start only redoes the setup.
            if ("ACTION_UPGRADE_MICROPHONE".equals(intent.getAction())) {
                Log.d(TAG, "收到 ACTION_UPGRADE_MICROPHONE 指令，通知 KitManager 正式啟動錄音鏈路。");

                ViveGlassesKitManager kitManager = ViveGlassesKitManager.getInstance();
                // If init was never called, getInstance returns null and the request is dropped.
                if (kitManager != null) {
                    kitManager.prepareAndStartTranscription();
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "ViveGlassesService 已完全銷毀。");
        if (connector != null) {
            connector.stopMonitoring();
        }
        isForegroundStarted = false;
    }

    @Override
    public Binder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    // ================= 內部引擎 =================

    private Notification buildNotification() {
        Intent notificationIntent = new Intent(this, MainActivityV5.class);
        // These flags bring an existing activity back to the front instead of stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
        // on each build.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("VIVE Eagle 眼鏡智慧同步中")
                .setContentText("已開啟硬體配戴偵測，隨時為您連線語音服務。")
                .setSmallIcon(R.drawable.ic_vive_glasses_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void createNotificationChannel() {
        // Low importance matches the notification's low priority, so the ongoing notification
        // stays quiet.
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID, "VIVE 眼鏡連線服務", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
