/*
 * Forwards every ViveGlassClient call to the static adapter, which must be assigned before any
 * call has effect. When adapter is null, each method returns a fixed fallback instead of throwing:
 * nothing happens for void methods, int methods return -1, status checks return false, the
 * preferred locale is Locale.US and permission checks return DENIED.
 */
package com.htc.viveglass.sdk;

import android.app.Activity;

import com.htc.viveglass.sdk.client.StreamingBufferCallback;
import com.htc.viveglass.sdk.client.StreamingEventCallback;
import com.htc.viveglass.sdk.client.ViveGlassClient;
import com.htc.viveglass.sdk.client.ViveGlassClientCallback;

import java.util.Locale;

public class ViveGlass implements ViveGlassClient{

    /**
     * Shared by every ViveGlass instance; each call reads it when made, so assigning it redirects
     * later calls from all instances.
     */
    public static ViveGlassClient adapter = null;

    @Override
    public void connect(ViveGlassClientCallback callback) {
        // With no adapter, connect returns at once and the callback is not invoked by this call.
        if (adapter == null) {
            return;
        }
        adapter.connect(callback);
    }

    @Override
    public void disconnect() {
        if (adapter == null) {
            return;
        }
        adapter.disconnect();
    }

    @Override
    public boolean isConnected() {
        if (adapter == null) {
            return false;
        }
        return adapter.isConnected();
    }

    @Override
    public int captureImage(ImageQuality imageQuality) {
        if (adapter == null) {
            // Returns -1 without an adapter, the same fallback every int-returning method here
            // uses.
            return -1;
        }
        return adapter.captureImage(imageQuality);
    }

    @Override
    public int startAudioStreaming(Microphone microphone, int channelNumber, int sampleSizeInBits, AudioChannel audioChannel, StreamingBufferCallback streamingBufferCallback, StreamingEventCallback streamingEventCallback) {
        if (adapter == null) {
            return -1;
        }
        // Arguments are passed through unchanged; no range check on channel count or sample size
        // is made here.
        return adapter.startAudioStreaming(microphone,channelNumber,sampleSizeInBits,audioChannel,streamingBufferCallback,streamingEventCallback);
    }

    @Override
    public void stopAudioStreaming() {
        if (adapter == null) {
            return;
        }
        adapter.stopAudioStreaming();
    }

    @Override
    public int startVideoStreaming(VideoQuality videoQuality, StreamingBufferCallback streamingBufferCallback, StreamingBufferCallback metaCallback, StreamingEventCallback streamingEventCallback) {
        if (adapter == null) {
            return -1;
        }
        // Both startVideoStreaming overloads forward to the adapter's matching overload, passing
        // the two StreamingBufferCallback arguments in the same order.
        return adapter.startVideoStreaming(videoQuality, streamingBufferCallback, metaCallback, streamingEventCallback);
    }

    @Override
    public int startVideoStreaming(VideoQuality videoQuality, AudioStreamingFormat audioStreamingFormat, StreamingBufferCallback streamingBufferCallback, StreamingBufferCallback metaCallback, StreamingEventCallback streamingEventCallback) {
        if (adapter == null) {
            return -1;
        }
        return adapter.startVideoStreaming(videoQuality,audioStreamingFormat,streamingBufferCallback,metaCallback,streamingEventCallback);
    }

    @Override
    public void stopVideoStreaming() {
        if (adapter == null) {
            return;
        }
        adapter.stopVideoStreaming();
    }

    @Override
    public int speakText(String text, Locale locale) {
        if (adapter == null) {
            return -1;
        }
        return adapter.speakText(text,locale);
    }

    @Override
    public int startTranscription(boolean isEnglishOutputOnly) {
        if (adapter == null) {
            return -1;
        }
        return adapter.startTranscription(isEnglishOutputOnly);
    }

    @Override
    public void stopTranscription() {
        if (adapter == null) {
            return;
        }
        adapter.stopTranscription();
    }

    @Override
    public boolean isVideoStreaming() {
        if (adapter == null) {
            return false;
        }
        return adapter.isVideoStreaming();
    }

    @Override
    public boolean isAudioStreaming() {
        if (adapter == null) {
            return false;
        }
        return adapter.isAudioStreaming();
    }

    @Override
    public Locale getUserPreferredLocale() {
        if (adapter == null) {
            // Without an adapter the preferred locale is Locale.US rather than null, so callers
            // get a usable value either way.
            return Locale.US;
        }
        return adapter.getUserPreferredLocale();
    }

    @Override
    public PermissionResult checkPermission(Permission permission) {
        if (adapter == null) {
            // A missing adapter yields DENIED, the same as a refused permission, so callers cannot
            // tell the two apart from this result.
            return PermissionResult.DENIED;
        }
        return adapter.checkPermission(permission);
    }

    @Override
    public void requestPermission(Activity from, Permission permission) {
        if (adapter == null) {
            return;
        }
        // Does nothing without an adapter, so no permission request is made from the given
        // activity.
        adapter.requestPermission(from,permission);
    }
}
