/*
 * Foreground service that holds one media-playback notification and is driven by two action
 * strings. The start action creates a high-importance channel, builds the notification and
 * promotes the service to the foreground under id 11. The stop action cancels that notification,
 * leaves the foreground and stops the service. A missing or unknown action does nothing.
 */
package com.cyvoria.eReader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.cyvoria.eReader.R;

public class AudioBookKeepForgroundService extends Service {
    private static final String CHANNEL_ID = "audio_book";
    private static final String DESCRIPTION = "audio book player control";


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system recreating the service after a START_STICKY return,
        // and START_NOT_STICKY ends that restart with no work.
        if(intent == null)
            return START_NOT_STICKY;
        final String action = intent.getAction();
        // Actions are compared without regard to case, and the cancel uses the same id 11 that
        // startForeground posts under.
        if(action != null && action.equalsIgnoreCase("com.weldevan.eReader.action_stop_foreground")){
            NotificationManager notify_manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notify_manager.cancel(11);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        if(action != null && action.equalsIgnoreCase("com.weldevan.eReader.action_start_foreground")) {
            generateForegroundNotification();
            // START_STICKY lets the system recreate the service after it is killed, and that
            // restart then meets the null check above.
            return START_STICKY;
        }

        return START_NOT_STICKY;
    }

    private void generateForegroundNotification(){
        NotificationManager notify_manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android keeps an existing channel's importance, so calling this again on later starts
        // leaves the first settings in place.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,DESCRIPTION,NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notify_manager.createNotificationChannel(channel);

        Notification notification;
        String title;
        title = getString(R.string.app_name_hami);

        notification = new NotificationCompat.Builder(this,CHANNEL_ID).setOnlyAlertOnce(true).setSmallIcon(R.drawable.push_icon).setColor(Color.BLUE)
                .setContentTitle(title).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).build();
        // Before Android 11 (R) the type stays 0, meaning no declared foreground type, and from R
        // on the type is media playback.
        int type = 0;
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.R){
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }
        ServiceCompat.startForeground(this, 11, notification,type);
    }
}
