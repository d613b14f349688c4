/*
 * Concrete text-to-speech service that gives TTSBaseService its media-style, ongoing notification
 * and its warning broadcast. buildNotification stores the titles in the shared fields and attaches
 * a delete intent to STTSNotificationDismissReceiver tagged with this service's name. It uses a
 * fixed playback message when either title is missing. notifyActivityToShowDialog sends
 * ACTION_REQUIRE_POWER_DATA_DIALOG as a local broadcast for a listening screen.
 */
package com.cyvoria.eReader.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.STTSNotificationDismissReceiver;

public class TTSinReaderService extends TTSBaseService {
    @Override
    public Notification buildNotification(String currentMain,String currentSub) {

        this.currentMain = currentMain;
        this.currentSub = currentSub;
        Intent intent = new Intent(this, STTSNotificationDismissReceiver.class);
        Bundle bundle = new Bundle();
        // The "service" extra tells the dismiss receiver which service's notification was removed.
        bundle.putString("service","TTSinReaderService");
        intent.putExtras(bundle);
        // This intent fires when the user dismisses the notification.
        PendingIntent piDismiss = PendingIntent.getBroadcast(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        NotificationCompat.Builder build_instance = new NotificationCompat.Builder(this,TTSBaseService.CHANNEL_ID).setSmallIcon(R.drawable.push_icon).setOngoing(true).setDeleteIntent(piDismiss).setStyle(new  androidx.media.app.NotificationCompat.MediaStyle());
        // Both titles must be non-empty to be shown. For example, main "A" and sub "B" give the
        // text "B" plus the fixed message and the sub-text "A", while null or "" in either gives
        // the fixed message alone.
        if(currentMain==null || currentMain.isEmpty() || currentSub==null || currentSub.isEmpty()){
            build_instance.setContentTitle(getString(R.string.app_name_hami)).setContentText("串流TTS正在背景播放");
        }
        else{
            build_instance.setContentTitle(getString(R.string.app_name_hami)).setContentText(currentSub+" 串流TTS正在背景播放").setSubText(currentMain);
        }
        return build_instance.build();
    }

    @Override
    public void notifyActivityToShowDialog() {
        Log.d("###","notifyActivityToShowDialog");
        Intent intent = new Intent(ACTION_REQUIRE_POWER_DATA_DIALOG);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


}
