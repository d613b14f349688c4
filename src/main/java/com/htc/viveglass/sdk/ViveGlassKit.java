/*
 * Routes every request to one of two clients, chosen on the first connect and never cleared, so
 * the route stays fixed for the object's life. On the service route, mServiceListener receives
 * state, events and media frames over binder, then forwards them to mCallback and to the streaming
 * callbacks that were stored when streaming started. On the BLE route, connect first runs
 * AuthManager's handshake in the background and then connects EAEClientSdkImpl, whose listener
 * forwards events to the same mCallback. Camera and microphone requests need a connected link and
 * a granted permission, checked in that order.
 */
package com.htc.viveglass.sdk;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;

import com.htc.viveglass.sdk.auth.AuthManager;
import com.htc.viveglass.sdk.client.StreamingBufferCallback;
import com.htc.viveglass.sdk.client.StreamingEventCallback;
import com.htc.viveglass.sdk.client.ViveGlassClient;
import com.htc.viveglass.sdk.client.ViveGlassClientCallback;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The client an app installs as ViveGlass.adapter. On the first connect it picks its route: the
 * companion app's bound service when one answers ACTION_GLASSES_SERVICE, otherwise the direct BLE
 * (EAE) link, whose key and address come from the companion app's auth handshake.
 */
public class ViveGlassKit implements ViveGlassClient {
    private static final String TAG = "ViveGlassKit";

    /** Intent action of the companion app's IViveGlassClient service. */
    static final String ACTION_GLASSES_SERVICE = "com.htc.viveglass.action.GLASSES_SERVICE";

    private final Context mContext;
    /**
     * At most one of these two clients is ever set, and only connect sets them.
     */
    private GlassesClientSdkImpl mGlassesClient;
    private EAEClientSdkImpl mEaeClient;
    /**
     * Set by every connect; volatile so that listener callbacks see the latest value.
     */
    private volatile ViveGlassClientCallback mCallback;

    // Service route only: frames and streaming events arrive through mServiceListener.
    private volatile StreamingBufferCallback mVideoBufferCallback;
    private volatile StreamingBufferCallback mAudioBufferCallback;
    private volatile StreamingEventCallback mVideoEventCallback;
    private volatile StreamingEventCallback mAudioEventCallback;

    public ViveGlassKit(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Binder callback given to GlassesClientSdkImpl; several methods call mCallback without a null
     * check, so they rely on connect having run first.
     */
    private final IViveGlassClientCallback.Stub mServiceListener = new IViveGlassClientCallback.Stub() {
        @Override
        public void onConnectionStateUpdate(ConnectionState state) {
            // CONNECTED and every state that ends the link are passed to the service client;
            // CONNECTING changes nothing there.
            if (state == ConnectionState.CONNECTED) {
                mGlassesClient.onConnected();
            } else if (state != ConnectionState.CONNECTING) {
                // Any end of the link unbinds, so the next connect binds afresh.
                mGlassesClient.onDisconnected();
            }
            // Read once into a local, because the volatile field may change between the check and
            // the call.
            ViveGlassClientCallback callback = mCallback;
            if (callback != null) {
                callback.onConnectionStateChanged(state);
            }
        }

        @Override
        public void onGlassEvent(GlassEvent event) {
            // Glass events and device info are only logged, not forwarded to the app.
            Log.d(TAG, "onGlassEvent " + event);
        }

        @Override
        public void onDeviceInfo(DeviceInfo info) {
            Log.d(TAG, "onDeviceInfo " + info);
        }

        @Override
        public void onTextSpoken(SynthesisEvent synthesisEvent) {
            mCallback.onTextSpoken(synthesisEvent);
        }

        @Override
        public void onKeyEvent(KeyEvent keyEvent) {
            mCallback.onKeyEvent(keyEvent);
        }

        @Override
        public void onVideoFrame(byte[] data, FrameInfo frameInfo) {
            // Frames arriving when no callback is stored are dropped.
            deliver(mVideoBufferCallback, data, frameInfo);
        }

        @Override
        public void onAudioFrame(byte[] data, FrameInfo frameInfo) {
            deliver(mAudioBufferCallback, data, frameInfo);
        }

        @Override
        public void onImageCaptureResult(CaptureEvent captureEvent, ImagePayload imagePayload) {
            mCallback.onImageCaptured(captureEvent, imagePayload);
        }

        @Override
        public void onTranscribed(TranscribedEvent event, String text) {
            mCallback.onSpeechTranscribed(event, text);
        }

        @Override
        public void onVideoStreamingEvent(StreamingEvent event) {
            StreamingEventCallback callback = mVideoEventCallback;
            if (callback != null) {
                callback.onStreamingEvent(event);
            }
        }

        @Override
        public void onAudioStreamingEvent(StreamingEvent event) {
            StreamingEventCallback callback = mAudioEventCallback;
            if (callback != null) {
                callback.onStreamingEvent(event);
            }
        }
    };

    /**
     * Forwards every EAE event straight to mCallback, which connect sets before the EAE client is
     * created.
     */
    private final EAEClientSdkCallback mEaeListener = new EAEClientSdkCallback() {
        @Override
        public void onKeyEvent(KeyEvent keyEvent) {
            mCallback.onKeyEvent(keyEvent);
        }

        @Override
        public void onImageCaptureResult(CaptureEvent event, ImagePayload image) {
            mCallback.onImageCaptured(event, image);
        }

        @Override
        public void onSynthesisEvent(SynthesisEvent event) {
            mCallback.onTextSpoken(event);
        }

        @Override
        public void onTranscribed(TranscribedEvent event, String message) {
            mCallback.onSpeechTranscribed(event, message);
        }

        @Override
        public void onConnectionStateUpdate(ConnectionState state) {
            mCallback.onConnectionStateChanged(state);
        }
    };

    /**
     * Rebuilds MediaCodec buffer metadata from FrameInfo and wraps the array without copying it;
     * for example, offset 0 and size 4096 mark the first 4096 bytes of data as the frame.
     */
    private static void deliver(StreamingBufferCallback callback, byte[] data, FrameInfo frameInfo) {
        if (callback == null) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(frameInfo.offset, frameInfo.size, frameInfo.presentationTimeUs, frameInfo.flags);
        callback.onReceiveBuffer(ByteBuffer.wrap(data), info);
    }

    @Override
    public void connect(ViveGlassClientCallback callback) {
        // Stored before the route is chosen, so events from a newly created client find it.
        mCallback = callback;
        // Synchronized so that concurrent first calls create only one client; later calls reuse
        // it.
        synchronized (this) {
            if (mGlassesClient == null && mEaeClient == null) {
                if (BaseClient.getExplicitIntent(mContext, ACTION_GLASSES_SERVICE) != null) {
                    mGlassesClient = new GlassesClientSdkImpl(mContext, ACTION_GLASSES_SERVICE, mServiceListener);
                } else {
                    mEaeClient = new EAEClientSdkImpl(mContext, mEaeListener);
                }
            }
        }
        if (mGlassesClient != null) {
            mGlassesClient.connect(callback);
            return;
        }
        // When the EAE client refuses the connect, this returns without reporting any state.
        if (!mEaeClient.isConnectable()) {
            Log.d(TAG, "connect() skipped, EAE link busy");
            return;
        }
        // The handshake blocks until the companion app answers, so it runs off the calling thread.
        ThreadHelper.postToBackGround(() -> {
            try {
                // Failures map to specific states for an unregistered app or an unsupported ROM
                // version and to ERROR otherwise, and the EAE connect is then skipped.
                AuthManager.INSTANCE.performHandshakeSync(mContext);
            } catch (Exception e) {
                Log.e(TAG, "handshake failed ", e);
                ConnectionState state = ConnectionState.ERROR;
                if (e instanceof ViveGlassError.UnRegisteredAppException) {
                    state = ConnectionState.ERROR_UNREGISTER_APP;
                } else if (e instanceof ViveGlassError.UnsupportedROMVersionException) {
                    state = ConnectionState.ERROR_UNSUPPORTED_ROM_VERSION;
                }
                callback.onConnectionStateChanged(state);
                return;
            }
            // Reached only after the handshake succeeded.
            mEaeClient.connect(callback);
        }, "connect");
    }

    @Override
    public void disconnect() {
        // Disconnecting keeps the client, so the next connect uses the same route.
        if (mGlassesClient != null) {
            mGlassesClient.disconnect();
        } else if (mEaeClient != null) {
            mEaeClient.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        if (mGlassesClient != null) {
            return mGlassesClient.isConnected();
        }
        return mEaeClient != null && mEaeClient.isConnected();
    }

    /**
     * Throws GlassesPermissionDeniedException when the glasses do not grant the permission; the
     * requests that need one are refused with -1 while not connected.
     */
    private void requirePermission(Permission permission) {
        if (checkPermission(permission) != PermissionResult.GRANT) {
            throw new ViveGlassError.GlassesPermissionDeniedException();
        }
    }

    @Override
    public int captureImage(ImageQuality imageQuality) {
        // The link is checked first, so an unlinked call returns -1, while a linked call without
        // the grant throws.
        if (!isConnected()) {
            return -1;
        }
        requirePermission(Permission.CAMERA);
        // Passing isConnected means one client exists, so mEaeClient is set whenever
        // mGlassesClient is not.
        if (mGlassesClient != null) {
            return mGlassesClient.captureImage(imageQuality);
        }
        return mEaeClient.captureImage(imageQuality);
    }

    @Override
    public int startAudioStreaming(Microphone microphone, int bitrate, int sampleRate, AudioChannel audioChannel,
            StreamingBufferCallback streamingBufferCallback, StreamingEventCallback streamingEventCallback) {
        if (!isConnected()) {
            return -1;
        }
        requirePermission(Permission.MICROPHONE);
        if (mGlassesClient != null) {
            // Stored only for the service route, where frames come back through mServiceListener;
            // the BLE route receives the callbacks as arguments.
            mAudioBufferCallback = streamingBufferCallback;
            mAudioEventCallback = streamingEventCallback;
            return mGlassesClient.startAudioStreaming(microphone, bitrate, sampleRate, audioChannel);
        }
        return mEaeClient.startAudioStreaming(microphone, bitrate, sampleRate, audioChannel,
                streamingBufferCallback, streamingEventCallback);
    }

    @Override
    public void stopAudioStreaming() {
        if (mGlassesClient != null) {
            mGlassesClient.stopAudioStreaming();
        } else if (mEaeClient != null) {
            mEaeClient.stopAudioStreaming();
        }
    }

    /**
     * Link and permission checks happen in the overload this delegates to.
     */
    @Override
    public int startVideoStreaming(VideoQuality videoQuality, StreamingBufferCallback videoCallback,
            StreamingBufferCallback audioCallback, StreamingEventCallback streamingEventCallback) {
        // The BLE route needs a sound format; the glasses' defaults are used.
        return startVideoStreaming(videoQuality, new AudioStreamingFormat(Microphone.MIC_DIRECTION_TOWARD_USER,
                        AppInteractionManager.DEFAULT_AUDIO_STREAMING_BITRATE,
                        AppInteractionManager.DEFAULT_AUDIO_STREAMING_SAMPLE_RATE, AudioChannel.MONO),
                videoCallback, audioCallback, streamingEventCallback);
    }

    @Override
    public int startVideoStreaming(VideoQuality videoQuality, AudioStreamingFormat audioStreamingFormat,
            StreamingBufferCallback videoCallback, StreamingBufferCallback audioCallback,
            StreamingEventCallback streamingEventCallback) {
        if (!isConnected()) {
            return -1;
        }
        requirePermission(Permission.CAMERA);
        if (mGlassesClient != null) {
            // The service streams with its own sound format.
            mVideoBufferCallback = videoCallback;
            // Audio frames from a video stream replace any callback stored by startAudioStreaming;
            // mAudioEventCallback is left as it is.
            mAudioBufferCallback = audioCallback;
            mVideoEventCallback = streamingEventCallback;
            return mGlassesClient.startVideoStreaming(videoQuality);
        }
        return mEaeClient.startVideoStreaming(videoQuality, audioStreamingFormat, videoCallback, audioCallback,
                streamingEventCallback);
    }

    @Override
    public void stopVideoStreaming() {
        if (mGlassesClient != null) {
            mGlassesClient.stopVideoStreaming();
        } else if (mEaeClient != null) {
            mEaeClient.stopVideoStreaming();
        }
    }

    @Override
    public int speakText(String text, Locale locale) {
        // There is no link or permission check here, and the result is -1 when no client exists
        // yet.
        if (mGlassesClient != null) {
            return mGlassesClient.speakText(text, locale);
        }
        return mEaeClient != null ? mEaeClient.speakText(text, locale) : -1;
    }

    @Override
    public int startTranscription(boolean isEnglishOutputOnly) {
        if (!isConnected()) {
            return -1;
        }
        requirePermission(Permission.MICROPHONE);
        if (mGlassesClient != null) {
            return mGlassesClient.startTranscription(isEnglishOutputOnly);
        }
        return mEaeClient.startTranscription(isEnglishOutputOnly);
    }

    @Override
    public void stopTranscription() {
        if (mGlassesClient != null) {
            mGlassesClient.stopTranscription();
        } else if (mEaeClient != null) {
            mEaeClient.stopTranscription();
        }
    }

    @Override
    public boolean isVideoStreaming() {
        if (mGlassesClient != null) {
            return mGlassesClient.isVideoStreaming();
        }
        return mEaeClient != null && mEaeClient.isVideoStreaming();
    }

    @Override
    public boolean isAudioStreaming() {
        if (mGlassesClient != null) {
            return mGlassesClient.isAudioStreaming();
        }
        return mEaeClient != null && mEaeClient.isAudioStreaming();
    }

    @Override
    public Locale getUserPreferredLocale() {
        if (mGlassesClient != null) {
            return mGlassesClient.getUserPreferredLocale();
        }
        // Locale.US is returned before any client exists.
        return mEaeClient != null ? mEaeClient.getUserPreferredLocale() : Locale.US;
    }

    @Override
    public PermissionResult checkPermission(Permission permission) {
        if (mGlassesClient != null) {
            return mGlassesClient.checkPermission(permission);
        }
        if (mEaeClient == null) {
            // DENIED before the first connect; callers that check the link first return -1 before
            // reaching here.
            return PermissionResult.DENIED;
        }
        // The BLE route knows the grants the companion app reported in the last handshake.
        boolean granted = permission == Permission.CAMERA ? AuthManager.INSTANCE.hasCameraPermission()
                : AuthManager.INSTANCE.hasMicPermission();
        return granted ? PermissionResult.GRANT : PermissionResult.DENIED;
    }

    /**
     * On the service route the outcome is learnt through checkPermission; on the BLE route the
     * companion app asks the user and onPermissionResult reports the outcome.
     */
    @Override
    public void requestPermission(Activity from, Permission permission) {
        if (mGlassesClient != null) {
            mGlassesClient.requestPermission(from, permission);
            return;
        }
        if (mEaeClient == null) {
            return;
        }
        // The grant runs in the background like the handshake. Even when it throws, a fresh check
        // is reported, so a failed request reports whatever AuthManager then holds. Reporting uses
        // mCallback, so it needs a prior connect.
        ThreadHelper.postToBackGround(() -> {
            try {
                AuthManager.INSTANCE.performGrantPermissionSync(mContext, permission);
            } catch (Exception e) {
                Log.e(TAG, "grant permission failed ", e);
            }
            mCallback.onPermissionResult(permission, checkPermission(permission));
        }, "requestPermission");
    }
}
