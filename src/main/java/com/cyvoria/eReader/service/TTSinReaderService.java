package com.cyvoria.eReader.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.STTSNotificationDismissReceiver;
import com.cyvoria.eReader.util.STTSState;

/**
 * TTS service for the reader screen. The "service" extra tells the dismiss receiver which service
 * to stop. Besides the streamed URL of the base service, INIT may carry the page's text
 * (EXTRA_TEXT), which is read aloud with the device's speech engine; pause and stop silence it and
 * SET_SPEED sets its rate.
 */
public class TTSinReaderService extends TTSBaseService {
    public static final String EXTRA_TEXT = "extra_text";

    private TextToSpeech mSpeech;
    private boolean mIsSpeechReady = false;
    private String mPendingText;
    private float mSpeechRate = 1.0f;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        if (intent == null || intent.getAction() == null) {
            return result;
        }
        switch (intent.getAction()) {
            case ACTION_INIT:
                String text = intent.getStringExtra(EXTRA_TEXT);
                if (text != null) {
                    speak(text);
                }
                break;
            case ACTION_PAUSE:
            case ACTION_STOP:
            case ACTION_USER_CANCEL:
                mPendingText = null;
                if (mSpeech != null) {
                    mSpeech.stop();
                }
                break;
            case ACTION_SET_SPEED:
                mSpeechRate = intent.getFloatExtra(SPEED_VALUE, 1.0f);
                if (mSpeech != null) {
                    mSpeech.setSpeechRate(mSpeechRate);
                }
                break;
        }
        return result;
    }

    /** The engine starts on first use; text asked for before it is ready is read once it is. */
    private void speak(String text) {
        if (mSpeech == null) {
            mPendingText = text;
            mSpeech = new TextToSpeech(this, status -> {
                mIsSpeechReady = status == TextToSpeech.SUCCESS;
                if (mIsSpeechReady && mPendingText != null) {
                    speak(mPendingText);
                }
            });
            return;
        }
        if (!mIsSpeechReady) {
            mPendingText = text;
            return;
        }
        mPendingText = null;
        mSpeech.setSpeechRate(mSpeechRate);
        mSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "reader_page");
        updateState(STTSState.PLAYING);
    }

    @Override
    public void onDestroy() {
        if (mSpeech != null) {
            mSpeech.shutdown();
            mSpeech = null;
        }
        super.onDestroy();
    }

    @Override
    public Notification buildNotification(String currentMain,String currentSub) {

        this.currentMain = currentMain;
        this.currentSub = currentSub;
        Intent intent = new Intent(this, STTSNotificationDismissReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putString("service","TTSinReaderService");
        intent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT means each build replaces the extras of the
        // single pending delete intent.
        PendingIntent piDismiss = PendingIntent.getBroadcast(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        NotificationCompat.Builder build_instance = new NotificationCompat.Builder(this,TTSBaseService.CHANNEL_ID).setSmallIcon(R.drawable.push_icon).setOngoing(true).setDeleteIntent(piDismiss).setStyle(new  androidx.media.app.NotificationCompat.MediaStyle());
        // A null or empty title falls back to the generic text, so a sticky restart with "" titles
        // still works.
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
