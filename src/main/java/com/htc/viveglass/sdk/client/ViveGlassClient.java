package com.htc.viveglass.sdk.client;

import android.app.Activity;

import com.htc.viveglass.sdk.AudioChannel;
import com.htc.viveglass.sdk.AudioStreamingFormat;
import com.htc.viveglass.sdk.ImageQuality;
import com.htc.viveglass.sdk.Microphone;
import com.htc.viveglass.sdk.Permission;
import com.htc.viveglass.sdk.PermissionResult;
import com.htc.viveglass.sdk.VideoQuality;

import java.util.Locale;

/**
 * What an app can ask of the glasses. The int results are 0 when the request was issued and -1
 * when it was refused; outcomes arrive through the callbacks.
 */
public interface ViveGlassClient {

    void connect(ViveGlassClientCallback callback);

    void disconnect();

    boolean isConnected();

    int captureImage(ImageQuality imageQuality);

    int startAudioStreaming(Microphone microphone, int bitrate, int sampleRate, AudioChannel audioChannel,
            StreamingBufferCallback streamingBufferCallback, StreamingEventCallback streamingEventCallback);

    void stopAudioStreaming();

    int startVideoStreaming(VideoQuality videoQuality, StreamingBufferCallback videoCallback,
            StreamingBufferCallback audioCallback, StreamingEventCallback streamingEventCallback);

    /**
     * A client that cannot choose the audio format streams with its own format.
     */
    default int startVideoStreaming(VideoQuality videoQuality, AudioStreamingFormat audioStreamingFormat,
            StreamingBufferCallback videoCallback, StreamingBufferCallback audioCallback,
            StreamingEventCallback streamingEventCallback) {
        return startVideoStreaming(videoQuality, videoCallback, audioCallback, streamingEventCallback);
    }

    void stopVideoStreaming();

    int speakText(String text, Locale locale);

    int startTranscription(boolean isEnglishOutputOnly);

    void stopTranscription();

    boolean isVideoStreaming();

    boolean isAudioStreaming();

    Locale getUserPreferredLocale();

    PermissionResult checkPermission(Permission permission);

    void requestPermission(Activity from, Permission permission);
}
