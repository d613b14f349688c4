/*
 * When a notification is dismissed, sends the stts.action.USER_CANCEL action to a text-to-speech
 * service chosen by the "service" extra.
 */
package com.cyvoria.eReader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvoria.eReader.service.TTSinBookInfoService;
import com.cyvoria.eReader.service.TTSinReaderService;

public class STTSNotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Intent i;
        // A "service" value of "TTSinReaderService" in any letter case, or no extras or key at
        // all, targets TTSinReaderService; any other value targets TTSinBookInfoService.
        if (extras != null) {

            String s = extras.getString("service");
            if (s != null) {
                if (s.equalsIgnoreCase("TTSinReaderService"))
                    i = new Intent(context, TTSinReaderService.class);
                else
                    i = new Intent(context, TTSinBookInfoService.class);
            } else {
                i = new Intent(context, TTSinReaderService.class);
            }

        } else {
            i = new Intent(context, TTSinReaderService.class);
        }

        i.setAction("stts.action.USER_CANCEL");
        context.startService(i);
    }
}
