package com.cyvoria.eReader.viveglass;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Wear monitor: the glasses' Bluetooth A2DP output appears when they are put on and linked. Each
 * time it appears, ViveGlassesService is sent ACTION_UPGRADE_MICROPHONE so the kit manager starts
 * listening.
 */
public class ViveGlassesConnector {

    private static final String TAG = "ViveGlassesConnector";

    private final Context context;
    private final AudioManager audioManager;

    private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            for (AudioDeviceInfo device : addedDevices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        && String.valueOf(device.getProductName()).contains("VIVE")) {
                    Log.d(TAG, "偵測到 VIVE 眼鏡音訊通道: " + device.getProductName());
                    Intent intent = new Intent(context, ViveGlassesService.class);
                    intent.setAction("ACTION_UPGRADE_MICROPHONE");
                    context.startService(intent);
                    return;
                }
            }
        }
    };

    public ViveGlassesConnector(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The outputs present at registration are reported at once, so glasses already worn count too.
     */
    public void startMonitoring() {
        if (audioManager != null) {
            audioManager.registerAudioDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));
        }
    }

    public void stopMonitoring() {
        if (audioManager != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
        }
    }
}
