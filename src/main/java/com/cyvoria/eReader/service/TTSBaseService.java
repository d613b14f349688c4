/*
 * Base for streaming text-to-speech services that run in the foreground and are driven by action
 * intents. Every onStartCommand first promotes the service with the subclass's notification, then
 * passes the action to the StreamingTTSManager singleton, which onCreate links back to this
 * service. State changes are broadcast locally, and while playing so is the position once a
 * second. Subclasses supply the notification and decide how to raise the power or data warning
 * that INIT triggers.
 */
package com.cyvoria.eReader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.util.STTSState;
import com.cyvoria.eReader.util.StreamingTTSManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyTTSStreamingPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.BusProvider;

public abstract class TTSBaseService extends Service {
    public static final String ACTION_INIT = "stts.action.INIT";
    public static final String ACTION_PLAY = "stts.action.PLAY";
    public static final String ACTION_PAUSE = "stts.action.PAUSE";
    public static final String ACTION_STOP = "stts.action.STOP";
    public static final String ACTION_USER_CANCEL = "stts.action.USER_CANCEL";
    public static final String ACTION_SEEKTO = "stts.action.SEEKTO";
    public static final String ACTION_SET_SPEED = "stts.action.SET_SPEED";
    public static final String EXTRA_URL = "extra_hls_url";
    public static final String ACTION_STATE_CHANGED = "stts.action.STATE_CHANGED";
    public static final String ACTION_POSITION_UPDATE = "stts.action.POSITION_UPDATE";
    public static final String EXTRA_POSITION = "extra_position";
    public static final String EXTRA_STATE = "extra_state";

    public static final String CHANNEL_ID = "PlaybackKeepAliveChannel";
    public static final int NOTIFICATION_ID = 1001;

    public static final String MAIN_TITLE = "main_title";
    public static final String SUB_TITLE = "sub_title";
    public static final String POSITION_VALUE = "position_value";
    public static final String SPEED_VALUE = "speed_value";
    public static final String ACTION_REQUIRE_POWER_DATA_DIALOG = "stts.action.REQUIRE_POWER_DATA_DIALOG";
    private StreamingTTSManager ttsManager;
    /**
     * Starts as IDLE, and updateState compares against it so each distinct transition is broadcast
     * once.
     */
    private STTSState currentState = STTSState.IDLE;
    /**
     * The handler is bound to the main looper, so position ticks run on the UI thread.
     */
    private final Handler positionHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the last titles shown. Subclasses overwrite them in buildNotification, so a start
     * without titles rebuilds the same text.
     */
    public String currentMain = "";
    public String currentSub = "";
    /**
     * Once posted, the runnable reschedules itself every 1000 ms whether or not playback runs, and
     * only removeCallbacks in PAUSE or onDestroy ends the loop. A position is broadcast only while
     * the manager reports playing.
     */
    private final Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            if (ttsManager != null && ttsManager.isPlaying()) {
                long pos = ttsManager.getCurrentPosition();
                Intent intent = new Intent(ACTION_POSITION_UPDATE);
                intent.putExtra(EXTRA_POSITION, pos);
                LocalBroadcastManager.getInstance(HBApplication.getInstance()).sendBroadcast(intent);
            }
            positionHandler.postDelayed(this, 1000);
        }
    };


    public abstract Notification buildNotification(String mainTitle, String subTitle);

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        ttsManager = StreamingTTSManager.getInstance();
        ttsManager.setServiceRef(this);

    }

    /**
     * A repeat of the current state is ignored, so receivers get one ACTION_STATE_CHANGED per
     * change. The enum travels as a Serializable extra.
     */
    public void updateState(STTSState newState) {
        if (currentState == newState) return;
        currentState = newState;
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, currentState);
        LocalBroadcastManager.getInstance(HBApplication.getInstance()).sendBroadcast(intent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs first on every start, even for a null intent or no action, because
        // a service launched with startForegroundService must enter the foreground promptly.
        Notification notification = buildNotification(currentMain,currentSub);
        // From Android 14 (UPSIDE_DOWN_CAKE) the media-playback type is passed explicitly, and
        // older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }


        // A null intent comes from a sticky restart, so the service stays in the foreground with
        // the last titles and waits for a real action.
        if (intent == null || intent.getAction()==null)return START_STICKY;

        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action == null) return START_STICKY;

            switch (action) {
                case ACTION_INIT:
                    // INIT cancels the current notification and posts a new one under the same
                    // NOTIFICATION_ID with the new titles, which buildNotification also stores.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel(NOTIFICATION_ID);
                    }
                    String mainT = intent.getStringExtra(MAIN_TITLE);
                    String subT = intent.getStringExtra(SUB_TITLE);
                    Notification new_notification = buildNotification(mainT,subT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(NOTIFICATION_ID, new_notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    } else {
                        startForeground(NOTIFICATION_ID, new_notification);
                    }
                    String url = intent.getStringExtra(EXTRA_URL);
                    // Without EXTRA_URL only the notification changes. With it, the player is
                    // prepared, the state becomes PREPARING, the position loop restarts and the
                    // restriction checks run.
                    if (url != null) {
                        ttsManager.initPlayer(url, true);
                        updateState(STTSState.PREPARING);
                        // Removing before posting keeps one position loop, even when INIT or PLAY
                        // arrives twice.
                        positionHandler.removeCallbacks(positionRunnable);
                        positionHandler.post(positionRunnable);

                        checkBackgroundDataAndPowerSaver();

                    }
                    break;

                case ACTION_PLAY:
                    // PLAY is skipped while already playing, so repeated requests neither call
                    // Play again nor restart the loop.
                    if (!ttsManager.isPlaying()) {
                        ttsManager.Play();
                        updateState(STTSState.PLAYING);
                        positionHandler.removeCallbacks(positionRunnable);
                        positionHandler.post(positionRunnable);
                    }
                    break;

                case ACTION_PAUSE:
                    // Pausing ends the position loop, and PLAY posts it again.
                    ttsManager.Pause();
                    updateState(STTSState.PAUSED);
                    positionHandler.removeCallbacks(positionRunnable);
                    break;

                case ACTION_STOP:
                    // STOP marks the state STOPPED before stopSelf, and the loop and player are
                    // torn down in onDestroy.
                    updateState(STTSState.STOPPED);
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    break;

                case ACTION_USER_CANCEL:
                    // Works like STOP but also posts a bus event, so listeners can tell a user
                    // cancel from an ordinary stop.
                    updateState(STTSState.STOPPED);
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    BusProvider.getInstance().post(
                            new NotifyTTSStreamingPlayStateChangedEvent(NotifyTTSStreamingPlayStateChangedEvent.PLAY_STATE.USER_CANCEL)
                    );
                    break;

                case ACTION_SEEKTO:
                    // A missing position seeks to 0, and a missing speed below falls back to 1.0.
                    long seekPosition = intent.getLongExtra(POSITION_VALUE, 0L);
                    ttsManager.seekTo(seekPosition);
                    break;

                case ACTION_SET_SPEED:
                    float speed = intent.getFloatExtra(SPEED_VALUE, 1.0f);
                    ttsManager.setSpeed(speed);
                    break;
            }
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The loop is removed first so no tick reads the player after release.
        positionHandler.removeCallbacks(positionRunnable);
        if (ttsManager != null) {
            ttsManager.stopPlayer();
            ttsManager.releasePlayer();
        }
        stopForeground(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Recreating the channel on each onCreate keeps an existing channel's importance.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "背景播放守護", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    //==========================data usage or power saving mode==================================
    private void checkBackgroundDataAndPowerSaver() {
        // Requests the warning if any of these holds: Data Saver is ENABLED, system power-save
        // mode is on, or the app is not exempt from battery optimizations. DISABLED and
        // WHITELISTED do not count as data restriction.
        Log.d("###","checkBackgroundDataAndPowerSaver");
        ConnectivityManager connectivityManager = (ConnectivityManager) HBApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.isActiveNetworkMetered();
        boolean isRestrictBackgroundDataActive = false;
        // 檢查背景數據狀態
        int restrictBackgroundStatus = connectivityManager.getRestrictBackgroundStatus();
        switch (restrictBackgroundStatus) {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                Log.d("###","Data Saver Setting: RESTRICT_BACKGROUND_STATUS_DISABLED");
                // 數據節省模式關閉
                break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                Log.d("###","Data Saver Setting: RESTRICT_BACKGROUND_STATUS_ENABLED");
                // 數據節省模式開啟，背景數據受限
                isRestrictBackgroundDataActive = true;
                break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                Log.d("###","Data Saver Setting: RESTRICT_BACKGROUND_STATUS_WHITELISTED");
                // 背景數據被白名單
                break;
        }

        PowerManager powerManager = (PowerManager) HBApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        boolean isPowerSaveMode = powerManager.isPowerSaveMode();
        // Starts true, so the warning is requested unless the app is exempt. Example: Data Saver
        // off, power-save off and not exempt gives restrict_power true, and the dialog is
        // requested. Adding the exemption gives false and false, and nothing is sent.
        boolean isBatteryOptimizationEnabled = true;
        boolean isApplyPowerSavingSetting = false;
        if(isPowerSaveMode){
            isApplyPowerSavingSetting = true;
        }
        // 檢查電池優化狀態
        if (powerManager.isIgnoringBatteryOptimizations(HBApplication.getInstance().getPackageName())) {
            isBatteryOptimizationEnabled = false;
            // 設備正在忽略電池優化
        }
        final boolean final_is_restrict_power = isApplyPowerSavingSetting || isBatteryOptimizationEnabled;
        final boolean final_is_restrict_data = isRestrictBackgroundDataActive;
        if (final_is_restrict_power || final_is_restrict_data) {
            notifyActivityToShowDialog();
        }
    }

    /**
     * Called from INIT handling when a restriction is found, and implementations decide how the UI
     * learns of it.
     */
    public abstract void notifyActivityToShowDialog();


}
