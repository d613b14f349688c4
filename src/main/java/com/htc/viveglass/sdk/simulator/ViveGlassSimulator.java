/*
 * Simulates a glasses client on the phone, serving connection, image capture, audio and video
 * streaming, text-to-speech and transcription from sample media files and the platform speech
 * services. One process-wide instance is built with create and fetched with instance, and every
 * operation needs a prior successful connect, which needs the power and wear flags both on. The
 * connection flag, mIsListening, mCapturing, the TTS speaking state and the extractors' running
 * state act as a shared lock: capture, streaming, speech and transcription refuse to start while a
 * conflicting one is active and report ERROR_RESOURCE_CONFLICT through the matching callback.
 * Results come back asynchronously, either posted on mHandler or called from worker and listener
 * threads. Package-private setters toggle power and wear and tear the connection down when either
 * turns off.
 */
package com.htc.viveglass.sdk.simulator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.htc.viveglass.sdk.AudioChannel;
import com.htc.viveglass.sdk.CaptureEvent;
import com.htc.viveglass.sdk.ConnectionState;
import com.htc.viveglass.sdk.ImagePayload;
import com.htc.viveglass.sdk.ImageQuality;
import com.htc.viveglass.sdk.KeyEvent;
import com.htc.viveglass.sdk.Microphone;
import com.htc.viveglass.sdk.Permission;
import com.htc.viveglass.sdk.PermissionResult;
import com.htc.viveglass.sdk.StreamingEvent;
import com.htc.viveglass.sdk.SynthesisEvent;
import com.htc.viveglass.sdk.TranscribedEvent;
import com.htc.viveglass.sdk.VideoQuality;
import com.htc.viveglass.sdk.client.StreamingBufferCallback;
import com.htc.viveglass.sdk.client.StreamingEventCallback;
import com.htc.viveglass.sdk.client.ViveGlassClient;
import com.htc.viveglass.sdk.client.ViveGlassClientCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements ViveGlassClient so an app can use this simulator in place of a real device
 * connection; all state lives in the single instance.
 */
public class ViveGlassSimulator implements ViveGlassClient {
    private static final String TAG = "ViveGlassSimulator";

    private static ViveGlassSimulator mSimulator;

    /**
     * Only the first call builds the instance, so the Context kept is the one from that first call
     * and later contexts are ignored.
     */
    public static void create(Context context) {
        if (mSimulator == null) {
            mSimulator = new ViveGlassSimulator(context);
        }
    }

    /**
     * Returns null until create has run.
     */
    public static ViveGlassSimulator instance() {
        return mSimulator;
    }

    private final Context mContext;
    /**
     * A Handler built with no Looper argument binds to the creating thread's looper, so create
     * must run on a looper thread; every mHandler.post callback runs there.
     */
    private final Handler mHandler;
    private final TextToSpeech mTTS;
    private final SpeechRecognizer mRecognizer;
    private final Intent mRecognizerIntent;

    /**
     * The video sample is read by two extractors, one for its video track and one for its audio
     * track, while mAudioExtractor serves audio-only streaming.
     */
    private MediaFrameExtractor mVideoExtractor;
    private MediaFrameExtractor mVideoAudioExtractor;
    private MediaFrameExtractor mAudioExtractor;
    private ViveGlassClientCallback mClientCallback;
    /**
     * App-supplied event callbacks, stored so the internal per-extractor callbacks below can
     * forward to them.
     */
    private StreamingEventCallback mVideoStreamingEventCallback;
    private StreamingEventCallback mAudioStreamingEventCallback;

    private boolean mConnected = false;
    private boolean mIsListening = false;
    private boolean mWear = true;
    private boolean mPower = true;
    /**
     * Volatile because the capture worker thread clears it while caller threads read it.
     */
    private volatile boolean mCapturing = false;

    /**
     * SUCCESS_RESULT means the request was taken and its outcome, even an error, goes to a
     * callback; ERROR_RESULT means it was rejected at once, mostly for no connection.
     */
    private final int SUCCESS_RESULT = 0;
    private final int ERROR_RESULT = -1;

    private ViveGlassSimulator(Context context) {
        mContext = context;
        mHandler = new Handler();
        mTTS = new TextToSpeech(context, mTTSInit);
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                mIsListening = true;
            }

            @Override
            public void onBeginningOfSpeech() {

            }

            @Override
            public void onRmsChanged(float rmsdB) {

            }

            @Override
            public void onBufferReceived(byte[] buffer) {

            }

            @Override
            public void onEndOfSpeech() {
                mIsListening = false;
            }

            @Override
            public void onError(int error) {
                // Any recognizer error reaches the client as ERROR with an empty transcript.
                mIsListening = false;
                mClientCallback.onSpeechTranscribed(TranscribedEvent.ERROR, "");
            }

            @Override
            public void onResults(Bundle results) {
                mIsListening = false;
                // Only the first candidate is forwarded; a missing list gives an empty string.
                ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                mClientCallback.onSpeechTranscribed(TranscribedEvent.SUCCESS, list != null ? list.get(0) : "");
            }

            @Override
            public void onPartialResults(Bundle partialResults) {

            }

            @Override
            public void onEvent(int eventType, Bundle params) {

            }
        });
        // Built once and reused by every startTranscription call, with the free-form language
        // model.
        mRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    }

    /**
     * Last event seen from each extractor. ERROR works as a latch: while set, the matching
     * internal callback drops all further events until a new start resets it to STOPPED.
     */
    private StreamingEvent mVideoStreamingEvent = StreamingEvent.STOPPED;
    private StreamingEvent mVideoAudioStreamingEvent = StreamingEvent.STOPPED;
    private StreamingEvent mAudioStreamingEvent = StreamingEvent.STOPPED;

    /**
     * Merges the two extractors of one video stream into a single event stream for the client.
     * STARTED is forwarded as soon as the video track reports it, but STOPPED only when the audio
     * track is already STOPPED. Example: the video track ends first while the audio track is still
     * STARTED, so nothing is sent; when the audio track later stops, its callback sees video
     * STOPPED and sends the one STOPPED.
     */
    private final StreamingEventCallback mVideoEventCallback = new StreamingEventCallback() {
        @Override
        public void onStreamingEvent(StreamingEvent event) {
            if (mVideoStreamingEvent == StreamingEvent.ERROR) {
                return;
            }
            if (event == StreamingEvent.STARTED) {
                if (mVideoStreamingEventCallback != null) {
                    mVideoStreamingEventCallback.onStreamingEvent(StreamingEvent.STARTED);
                }
            } else if (event == StreamingEvent.STOPPED) {
                if (mVideoAudioStreamingEvent == StreamingEvent.STOPPED) {
                    if (mVideoStreamingEventCallback != null) {
                        mVideoStreamingEventCallback.onStreamingEvent(StreamingEvent.STOPPED);
                    }
                }
            }
            // Updated after the checks, so the ERROR test above sees this track's previous state.
            mVideoStreamingEvent = event;
        }
    };

    /**
     * The video's audio track never forwards STARTED; it only decides, with the video track, when
     * the combined STOPPED is sent.
     */
    private final StreamingEventCallback mVideoAudioEventCallback = new StreamingEventCallback() {
        @Override
        public void onStreamingEvent(StreamingEvent event) {
            if (mVideoAudioStreamingEvent == StreamingEvent.ERROR) {
                return;
            }
            if (event == StreamingEvent.STOPPED) {
                if (mVideoStreamingEvent == StreamingEvent.STOPPED) {
                    if (mVideoStreamingEventCallback != null) {
                        mVideoStreamingEventCallback.onStreamingEvent(StreamingEvent.STOPPED);
                    }
                }
            }
            mVideoAudioStreamingEvent = event;
        }
    };

    /**
     * Audio-only streaming has one extractor, so every event passes straight through unless the
     * ERROR latch is set.
     */
    private final StreamingEventCallback mAudioEventCallback = new StreamingEventCallback() {
        @Override
        public void onStreamingEvent(StreamingEvent event) {
            if (mAudioStreamingEvent == StreamingEvent.ERROR) {
                return;
            }
            if (mAudioStreamingEventCallback != null) {
                mAudioStreamingEventCallback.onStreamingEvent(event);
            }
            mAudioStreamingEvent = event;
        }
    };

    /**
     * Runs when the TextToSpeech engine finishes starting; on failure no language or progress
     * listener is set, so speech results never reach the client.
     */
    private TextToSpeech.OnInitListener mTTSInit = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                mTTS.setLanguage(Locale.US);
                mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {

                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Called on the TTS engine's thread, not through mHandler.
                        mClientCallback.onTextSpoken(SynthesisEvent.SUCCESS);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        mClientCallback.onTextSpoken(SynthesisEvent.ERROR);
                    }
                });
            }
        }
    };

    /**
     * The callback is stored before the power and wear check so the ERROR state can still be
     * delivered to it; a repeat connect while connected returns without any callback.
     */
    @Override
    public void connect(ViveGlassClientCallback callback) {
        Log.i(TAG, "connect");
        if (callback == null) {
            Log.i(TAG, "Callback is null");
            return;
        }
        mClientCallback = callback;
        if (!mPower || !mWear) {
            Log.i(TAG, "Glasses is not power on or put on");
            // Posted rather than called directly, so the state change reaches the client after
            // connect has returned.
            mHandler.post(() -> mClientCallback.onConnectionStateChanged(ConnectionState.ERROR));
            return;
        }
        if (mConnected) {
            Log.i(TAG, "Already connected");
            return;
        }
        mConnected = true;
        mHandler.post(() -> mClientCallback.onConnectionStateChanged(ConnectionState.CONNECTED));
    }

    @Override
    public void disconnect() {
        Log.i(TAG, "disconnect");
        if (!mConnected) {
            Log.i(TAG, "Already disconnected");
            return;
        }
        // The flag is cleared first so the stop calls below run as a disconnected client, and the
        // posted DISCONNECTED arrives after this method has finished.
        mConnected = false;
        mHandler.post(() -> mClientCallback.onConnectionStateChanged(ConnectionState.DISCONNECTED));
        if (isVideoStreaming()) {
            stopVideoStreaming();
        }
        if (isAudioStreaming()) {
            stopAudioStreaming();
        }
        // Ends any transcription or speech in progress, since both belong to the connection.
        mRecognizer.stopListening();
        mTTS.stop();
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public int captureImage(ImageQuality quality) {
        Log.i(TAG, "captureImage");
        if (!mConnected) {
            Log.i(TAG, "Not connected");
            return ERROR_RESULT;
        }
        // Capture and video streaming exclude each other; startVideoStreaming checks mCapturing
        // for the other direction.
        if (isVideoStreaming()) {
            mHandler.post(() -> mClientCallback.onImageCaptured(CaptureEvent.ERROR_RESOURCE_CONFLICT, null));
            return SUCCESS_RESULT;
        }
        // A capture requested while one is still running is dropped with no callback.
        if (mCapturing) {
            return SUCCESS_RESULT;
        }
        mCapturing = true;
        // The file is read on a new thread so the caller is not blocked; the callbacks below run
        // on this worker thread, not on mHandler.
        new Thread(() -> {
            InputStream is;
            // A file of this name in the app's files directory overrides the bundled raw resource.
            File file = new File(mContext.getFilesDir(), "image_sample.heic");
            if (file.exists()) {
                try {
                    is = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    Log.i(TAG, "image sample not found");
                    mCapturing = false;
                    mClientCallback.onImageCaptured(CaptureEvent.ERROR, null);
                    return;
                }
            } else {
                is = mContext.getResources().openRawResource(R.raw.image_sample);
            }
            try (ByteArrayOutputStream byteBuff = new ByteArrayOutputStream()) {
                int len;
                byte[] buffer = new byte[1024];
                // Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
                while ((len = is.read(buffer)) != -1) {
                    byteBuff.write(buffer, 0, len);
                }

                // mCapturing is cleared only after the callback returns, so a captureImage call
                // made from inside onImageCaptured is dropped.
                mClientCallback.onImageCaptured(CaptureEvent.SUCCESS, new ImagePayload(byteBuff.size(), byteBuff.toByteArray()));
                mCapturing = false;
            } catch (IOException e) {
                Log.i(TAG, "Fail to load resource");
                mCapturing = false;
                mClientCallback.onImageCaptured(CaptureEvent.ERROR, null);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.i(TAG, "Fail to load resource");
                }
            }
        }).start();
        return SUCCESS_RESULT;
    }

    @Override
    public int startAudioStreaming(Microphone microphone, int sampleRate, int channelCount, AudioChannel channel, StreamingBufferCallback callback, StreamingEventCallback eventCallback) {
        Log.i(TAG, "startAudioStreaming");
        if (!mConnected) {
            Log.i(TAG, "Not connected");
            return ERROR_RESULT;
        }
        // Starting again while audio streams ends the current stream with ERROR: the event is
        // posted, the latch is set so the extractor's later STOPPED is dropped, and the extractor
        // is stopped.
        if (isAudioStreaming()) {
            Log.i(TAG, "Already streaming");
            mHandler.post(() -> eventCallback.onStreamingEvent(StreamingEvent.ERROR));
            mAudioStreamingEvent = StreamingEvent.ERROR;
            stopAudioStreaming();
            return SUCCESS_RESULT;
        }
        if (isVideoStreaming() || mTTS.isSpeaking() || mIsListening) {
            mHandler.post(() -> eventCallback.onStreamingEvent(StreamingEvent.ERROR_RESOURCE_CONFLICT));
            return SUCCESS_RESULT;
        }
        // Clears any ERROR latch from an earlier stream before a new extractor can report events.
        mAudioStreamingEvent = StreamingEvent.STOPPED;
        mAudioStreamingEventCallback = eventCallback;

        AssetFileDescriptor afd;
        // Same override rule as capture: a file in the files directory wins over the raw resource.
        File file = new File(mContext.getFilesDir(), "audio_sample.aac");
        if (file.exists()) {
            ParcelFileDescriptor pfd;
            try {
                pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                Log.i(TAG, "audio sample not found");
                return ERROR_RESULT;
            }
            // Start offset 0 with UNKNOWN_LENGTH makes the descriptor span the whole file.
            afd = new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } else {
            afd = mContext.getResources().openRawResourceFd(R.raw.audio_sample);
        }
        mAudioExtractor = new MediaFrameExtractor(afd, "audio/", callback, mAudioEventCallback);
        // The event callback is already stored at this point, so the client keeps it even when the
        // start fails.
        if (!mAudioExtractor.processFrames()) {
            return ERROR_RESULT;
        }
        return SUCCESS_RESULT;
    }

    /**
     * Does nothing before any audio stream was started; stop events come through
     * mAudioEventCallback.
     */
    @Override
    public void stopAudioStreaming() {
        Log.i(TAG, "stopAudioStreaming");
        if (mAudioExtractor != null) {
            mAudioExtractor.stopExtract();
        }
    }

    @Override
    public int startVideoStreaming(VideoQuality quality, StreamingBufferCallback videoCallback, StreamingBufferCallback audioCallback, StreamingEventCallback eventCallback) {
        Log.i(TAG, "startVideoStreaming");
        if (!mConnected) {
            Log.i(TAG, "Not connected");
            return ERROR_RESULT;
        }
        // Same restart rule as audio, with both track latches set to ERROR so neither extractor's
        // STOPPED reaches the client.
        if (isVideoStreaming()) {
            Log.i(TAG, "Already streaming");
            mHandler.post(() -> eventCallback.onStreamingEvent(StreamingEvent.ERROR));
            mVideoStreamingEvent = StreamingEvent.ERROR;
            mVideoAudioStreamingEvent = StreamingEvent.ERROR;
            stopVideoStreaming();
            return SUCCESS_RESULT;
        }
        if (isAudioStreaming() || mTTS.isSpeaking() || mIsListening || mCapturing) {
            mHandler.post(() -> eventCallback.onStreamingEvent(StreamingEvent.ERROR_RESOURCE_CONFLICT));
            return SUCCESS_RESULT;
        }
        // Resets both latches so the merge logic starts from a clean state.
        mVideoStreamingEvent = StreamingEvent.STOPPED;
        mVideoAudioStreamingEvent = StreamingEvent.STOPPED;

        AssetFileDescriptor vfd;
        AssetFileDescriptor afd;
        // The file is opened twice so each extractor owns a separate descriptor and read position.
        File file = new File(mContext.getFilesDir(), "video_sample.mp4");
        if (file.exists()) {
            ParcelFileDescriptor vpfd = null;
            ParcelFileDescriptor apfd = null;
            try {
                vpfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                apfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                Log.i(TAG, "video sample not found");
                // If the second open fails, the first descriptor is closed so it does not stay
                // open.
                if (vpfd != null) {
                    try {
                        vpfd.close();
                    } catch (IOException ignored) {
                    }
                }
                return ERROR_RESULT;
            }
            vfd = new AssetFileDescriptor(vpfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            afd = new AssetFileDescriptor(apfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } else {
            vfd = mContext.getResources().openRawResourceFd(R.raw.video_sample);
            // The raw resource is opened twice for the same reason as the file above.
            afd = mContext.getResources().openRawResourceFd(R.raw.video_sample);
        }
        // Set before the extractors are created so their first events can be forwarded.
        mVideoStreamingEventCallback = eventCallback;
        mVideoExtractor = new MediaFrameExtractor(vfd, "video/", videoCallback, mVideoEventCallback);
        // On video failure the audio descriptor, not yet owned by any extractor, is closed here.
        if (!mVideoExtractor.processFrames()) {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
            return ERROR_RESULT;
        }
        mVideoAudioExtractor = new MediaFrameExtractor(afd, "audio/", audioCallback, mVideoAudioEventCallback);
        if (!mVideoAudioExtractor.processFrames()) {
            // On audio failure the already running video extractor is stopped, so no half stream
            // is left.
            mVideoExtractor.stopExtract();
            return ERROR_RESULT;
        }
        return SUCCESS_RESULT;
    }

    @Override
    public void stopVideoStreaming() {
        Log.i(TAG, "stopVideoStreaming");
        // Stops both tracks; each null check covers a stream that was never started.
        if (mVideoExtractor != null) {
            mVideoExtractor.stopExtract();
        }
        if (mVideoAudioExtractor != null) {
            mVideoAudioExtractor.stopExtract();
        }
    }

    @Override
    public int speakText(String text, Locale locale) {
        Log.i(TAG, "speakText");
        if (!mConnected) {
            Log.i(TAG, "Not connected");
            return ERROR_RESULT;
        }
        // A request while speaking is dropped with no callback.
        if (mTTS.isSpeaking()) {
            Log.i(TAG, "Already speak");
            return SUCCESS_RESULT;
        }
        if (isAudioStreaming() || isVideoStreaming() || mIsListening) {
            mHandler.post(() -> mClientCallback.onTextSpoken(SynthesisEvent.ERROR_RESOURCE_CONFLICT));
            return SUCCESS_RESULT;
        }
        // QUEUE_FLUSH drops anything still queued; the outcome arrives through the progress
        // listener set in mTTSInit.
        mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, "Simulator");
        return SUCCESS_RESULT;
    }

    @Override
    public int startTranscription(boolean endSilence) {
        Log.i(TAG, "startTranscription");
        if (!mConnected) {
            Log.i(TAG, "Not connected");
            return ERROR_RESULT;
        }
        if (mIsListening) {
            Log.i(TAG, "Already transcription");
            return SUCCESS_RESULT;
        }
        if (isAudioStreaming() || isVideoStreaming() || mTTS.isSpeaking()) {
            mHandler.post(() -> mClientCallback.onSpeechTranscribed(TranscribedEvent.ERROR_RESOURCE_CONFLICT, ""));
            return SUCCESS_RESULT;
        }
        // Set at once rather than waiting for onReadyForSpeech, so a conflicting start made right
        // after this call is refused.
        mIsListening = true;
        mRecognizer.startListening(mRecognizerIntent);
        return SUCCESS_RESULT;
    }

    @Override
    public void stopTranscription() {
        Log.i(TAG, "stopTranscription");
    }

    /**
     * True while either track runs, so a stream whose video has ended but whose audio track still
     * plays still counts as video streaming.
     */
    @Override
    public boolean isVideoStreaming() {
        return (mVideoExtractor != null && mVideoExtractor.isRunning())
                || (mVideoAudioExtractor != null && mVideoAudioExtractor.isRunning());
    }

    @Override
    public boolean isAudioStreaming() {
        return (mAudioExtractor != null && mAudioExtractor.isRunning());
    }

    /**
     * Shows a new dialog under the "simulator" tag each time it is called.
     */
    public void showUI(FragmentManager manager) {
        SimulatorDialog dialog = SimulatorDialog.newInstance();
        dialog.show(manager, "simulator");
    }

    boolean isPowerOn() {
        return mPower;
    }

    /**
     * Turning power off while connected runs the same teardown as disconnect; turning it back on
     * does not reconnect, so the client must call connect again.
     */
    void setPower(boolean power) {
        if (mPower != power) {
            mPower = power;
        }

        if (mConnected) {
            if (!mPower) {
                mConnected = false;
                mHandler.post(() -> mClientCallback.onConnectionStateChanged(ConnectionState.DISCONNECTED));
                if (isVideoStreaming()) {
                    stopVideoStreaming();
                }
                if (isAudioStreaming()) {
                    stopAudioStreaming();
                }
                mRecognizer.stopListening();
                mTTS.stop();
            }
        }
    }

    boolean isPutOn() {
        return mWear;
    }

    /**
     * Taking the glasses off follows the same rule as power: teardown when connected, no automatic
     * reconnect when put back on.
     */
    void setWear(boolean wear) {
        if (mWear != wear) {
            mWear = wear;
        }

        if (mConnected) {
            if (!mWear) {
                mConnected = false;
                mHandler.post(() -> mClientCallback.onConnectionStateChanged(ConnectionState.DISCONNECTED));
                if (isVideoStreaming()) {
                    stopVideoStreaming();
                }
                if (isAudioStreaming()) {
                    stopAudioStreaming();
                }
                mRecognizer.stopListening();
                mTTS.stop();
            }
        }
    }

    /**
     * Delivered at once on the caller's thread and only while connected.
     */
    void sendAIButton() {
        if (mConnected) {
            mClientCallback.onKeyEvent(KeyEvent.AIBUTTON);
        }
    }

    @Override
    public Locale getUserPreferredLocale() {
        return Locale.US;
    }

    /**
     * Every permission is reported as granted, and requestPermission below does nothing.
     */
    @Override
    public PermissionResult checkPermission(Permission permission) {
        return PermissionResult.GRANT;
    }

    @Override
    public void requestPermission(Activity activity, Permission permission) {
    }
}
