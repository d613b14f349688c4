package com.htc.viveglass.sdk

import android.content.Context
import android.util.Log
import com.htc.glassesca.mock.AppInteractionModeEvent
import com.htc.glassesca.mock.AppInteractionModeListener
import com.htc.glassesca.mock.CommandManager
import com.htc.glassesca.mock.DeviceAssistantManager
import com.htc.glassesca.mock.DeviceMediaManager
import com.htc.glassesca.mock.DeviceSettingsManager
import com.htc.glassesca.mock.DeviceStatusManager
import com.htc.glassesca.mock.SdkEventListener
import com.htc.glassesca.mock.SpeechToTextListener
import com.htc.glassesca.mock.StreamingManagerBridge
import com.htc.glassesca.mock.Subscription
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback
import java.io.File
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * AppInteractionManager is the app interaction mode functionality provider. It supports starting
 * video/audio streaming, image capture, STT, TTS, app interaction mode and handles key press events.
 *
 * Supported features:
 * - App interaction mode
 * - Streaming: audio only, video + audio streaming
 * - Image capture
 * - Text to speech engine
 * - Speech to text engine
 * - User event: ai key short press
 */
class AppInteractionManager(
    private val context: Context,
    private val callback: AppInteractionManagerCallback
) {
    companion object {
        private const val TAG = "AppInteractionManager"

        // Audio streaming module limitation: sample rate
        val AUDIO_STREAMING_SAMPLE_RATE = intArrayOf(
            8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000
        )

        // Audio streaming module limitation: bitrate
        const val AUDIO_STREAMING_BITRATE_MIN = 4000
        const val AUDIO_STREAMING_BITRATE_MAX = 96000

        // Default audio streaming settings
        const val DEFAULT_AUDIO_STREAMING_SAMPLE_RATE = 16000
        const val DEFAULT_AUDIO_STREAMING_BITRATE = 32000

        // Timeout setting for single STT
        private const val SINGLE_STT_TIMEOUT = 10

        /**
         * Return the default sample rate if user sample rate is invalid.
         * The default value is 16KHZ.
         */
        fun getValidAudioStreamingSampleRate(userSampleRate: Int): Int {
            // Only the exact listed rates are accepted. There is no rounding to the nearest one,
            // so 44000 gives 16000.
            return if (AUDIO_STREAMING_SAMPLE_RATE.contains(userSampleRate))
                userSampleRate
            else
                DEFAULT_AUDIO_STREAMING_SAMPLE_RATE
        }

        /**
         * Return the default bitrate if user bitrate is invalid.
         * The default value is 32Kbps.
         */
        fun getValidAudioStreamingBitrate(userBitrate: Int): Int {
            // The range is inclusive of both ends: 4000 and 96000 pass, 3999 and 96001 give 32000.
            return if (userBitrate in AUDIO_STREAMING_BITRATE_MIN until (AUDIO_STREAMING_BITRATE_MAX + 1))
                userBitrate
            else
                DEFAULT_AUDIO_STREAMING_BITRATE
        }
    }

    // AppInteractionManager state
    enum class State {
        IDLE,
        VIDEO_STREAMING,
        AUDIO_STREAMING,
        SPEAK_TEXT,
        STT_SINGLE,
        STT_CONTINUOUS,
    }

    // Coroutine
    private val scope = MainScope()

    // AppInteractionManager current state
    private var state = State.IDLE

    // Whether enter app interaction mode
    val isInAppInteractionMode: Boolean
        get() = isAppInteractionModeEnabled

    // App interaction mode status and listeners
    private val appInteractionModeSubscriptions = mutableListOf<Subscription>()

    // Audio streaming event callback
    private var audioStreamingEventCallback: StreamingEventCallback? = null

    // Video streaming event callback
    private var videoStreamingEventCallback: StreamingEventCallback? = null

    // Whether app interaction mode is enabled
    private var isAppInteractionModeEnabled = false

    // Whether an image capture is in progress (app interaction mode)
    private var isCapturingImage = false

    // Whether the next audio streaming stop is reported as error (app interaction mode)
    private var isForceAudioStreamingError = false

    // Whether the next video streaming stop is reported as error (app interaction mode)
    private var isForceVideoStreamingError = false

    /**
     * Request or update app interaction mode status.
     * A request matching the current status is ignored.
     *
     * @param enabled enable/disable app interaction mode
     * @param clientKey client key (when enabled is on)
     */
    suspend fun requestAppInteractionMode(enabled: Boolean, clientKey: String? = null) {
        // This compares against the local flag only. If the glass was changed by other means, the
        // request is still skipped.
        if (isAppInteractionModeEnabled == enabled) {
            Log.i(TAG, "App interaction mode already ${if (enabled) "enabled" else "disabled"}, ignore")
            return
        }
        Log.i(TAG, "requestAppInteractionMode enabled=$enabled")
        if (enabled) {
            var serverKey: String? = null
            // Set app interaction mode to glass first, then set state
            var result = try {
                val res = DeviceSettingsManager.getInstance().setAppInteractionMode(true, clientKey)
                serverKey = res?.metadata?.getOrNull(0)?.server_key
                res?.metadata?.getOrNull(0)?.result == 0
            } catch (e: Exception) {
                Log.e(TAG, "setAppInteractionMode true failed", e)
                false
            }
            // Check if settings is really applied
            if (!result) {
                Log.i(TAG, "setAppInteractionMode true failed")
                callback.onConnectionStateUpdate(ConnectionState.ERROR)
                return
            }
            // Change state and register listeners
            enterAppInteractionMode(serverKey)
        } else {
            // Change state and unregister listeners
            exitAppInteractionMode()
            try {
                // Then set app interaction mode to glass
                DeviceSettingsManager.getInstance().setAppInteractionMode(false)
                Log.i(TAG, "setAppInteractionMode false success")
            } catch (e: Exception) {
                Log.e(TAG, "setAppInteractionMode false failed", e)
            }
        }
    }

    /**
     * Internal function to request entering app interaction mode state.
     */
    private fun enterAppInteractionMode(serverKey: String?) {
        // This guard only matters if the flag changed during the suspending call above.
        if (isAppInteractionModeEnabled) {
            Log.i(TAG, "App interaction mode already enabled, ignore")
            return
        }
        Log.i(TAG, "Entering app interaction mode")
        // Update state
        isAppInteractionModeEnabled = true
        // Register listeners
        registerAppInteractionModeListeners()
        // Notify client successfully entering app interaction mode
        callback.onConnectionStateUpdate(ConnectionState.CONNECTED, serverKey)
    }

    /**
     * Exit app interaction mode state. Also called when we:
     * - call requestAppInteractionMode() with false
     * - received app interaction mode stopped event.
     */
    suspend fun exitAppInteractionMode() {
        if (!isAppInteractionModeEnabled) {
            Log.i(TAG, "App interaction mode already disabled, ignore")
            return
        }
        Log.i(TAG, "Exiting app interaction mode")
        // Update state
        isAppInteractionModeEnabled = false
        // Unregister listeners
        unregisterAppInteractionModeListeners()
        // Stop current running task
        when (state) {
            State.VIDEO_STREAMING -> {
                StreamingManagerBridge.stopStreaming(context)
                Log.i(TAG, "Sending video streaming end event due to exit app interaction mode")
                videoStreamingEventCallback?.onStreamingEvent(StreamingEvent.STOPPED)
            }
            State.AUDIO_STREAMING -> {
                StreamingManagerBridge.stopAudioStreaming()
                Log.i(TAG, "Sending audio streaming end event due to exit app interaction mode")
                audioStreamingEventCallback?.onStreamingEvent(StreamingEvent.STOPPED)
            }
            State.SPEAK_TEXT -> {
                Log.i(TAG, "Sending synthesis error event due to exit app interaction mode")
                callback.onSynthesisEvent(SynthesisEvent.ERROR)
            }
            State.STT_SINGLE, State.STT_CONTINUOUS -> {
                Log.i(TAG, "Sending transcription error event due to exit app interaction mode")
                callback.onTranscribed(TranscribedEvent.ERROR, "")
            }
            else -> {
                // No need to stop current running task
            }
        }
        // Stop image capturing task
        if (isCapturingImage) {
            isCapturingImage = false
            callback.onImageCaptureResult(CaptureEvent.ERROR, ImagePayload(0, byteArrayOf()))
            Log.i(TAG, "Sending image capture error event due to exit app interaction mode")
        }
        // Change state to IDLE
        state = State.IDLE
        // Notify client successfully exiting app interaction mode
        callback.onConnectionStateUpdate(ConnectionState.DISCONNECTED)
    }

    /**
     * Capture image in app interaction mode.
     * The request will be sent to the glass immediately; the image arrives as a received file.
     *
     * @param quality image quality
     * @return success (0) / failed (-1)
     */
    suspend fun captureImage(quality: ImageQuality): Int {
        Log.i(TAG, "captureImage() quality=$quality")
        // While a capture is pending, a repeat request returns -1 with no callback. Only the first
        // request produces a result event.
        if (isCapturingImage) {
            Log.i(TAG, "Already capturing image, ignore capture image request")
            return -1
        }
        if (state == State.VIDEO_STREAMING) {
            callback.onImageCaptureResult(CaptureEvent.ERROR_RESOURCE_CONFLICT, ImagePayload(0, byteArrayOf()))
            return -1
        }
        // The flag is set before the request so an image file arriving during the call is
        // accepted. It is cleared on every failure path, and on success it stays set until a file
        // arrives or reception fails.
        isCapturingImage = true
        try {
            val res = DeviceMediaManager.getInstance().requestPhoto()
            // Reads the first metadata entry without a null or empty check. Any exception thrown
            // here is caught below and reported as ERROR.
            if (res.metadata[0].result != 0) {
                isCapturingImage = false
                callback.onImageCaptureResult(CaptureEvent.ERROR, ImagePayload(0, byteArrayOf()))
                return -1
            }
        } catch (e: Exception) {
            isCapturingImage = false
            Log.e(TAG, "captureImage failed", e)
            callback.onImageCaptureResult(CaptureEvent.ERROR, ImagePayload(0, byteArrayOf()))
            return -1
        }
        // 0 only means the glass accepted the request. The image itself comes later through the
        // file listener.
        return 0
    }

    /**
     * Start audio streaming.
     * @param microphone microphone direction
     * @param bitrate user specify bitrate, SDK will check and handle invalid bitrate automatically.
     * @param sampleRate user specify sample rate, SDK will check and handle invalid sample rate automatically.
     * @param audioChannel audio channel (mono/stereo)
     */
    suspend fun startAudioStreaming(
        microphone: Microphone,
        bitrate: Int,
        sampleRate: Int,
        audioChannel: AudioChannel,
        audioCallback: StreamingBufferCallback,
        eventCallback: StreamingEventCallback
    ): Int {
        Log.i(TAG, "startAudioStreaming microphone=$microphone bitrate=$bitrate sampleRate=$sampleRate audioChannel=$audioChannel")
        // A second start while audio is streaming stops the running stream instead of being
        // ignored. In app interaction mode the stop is reported later through the stop listener
        // as ERROR, because isForceAudioStreamingError is set here; otherwise it is reported here.
        // The new eventCallback gets no event.
        if (state == State.AUDIO_STREAMING) {
            isForceAudioStreamingError = true
            StreamingManagerBridge.stopAudioStreaming()
            Log.i(TAG, "Duplicate start audio streaming request, stop audio streaming")
            if (!isAppInteractionModeEnabled && state == State.AUDIO_STREAMING) {
                state = State.IDLE
                isForceAudioStreamingError = false
                audioStreamingEventCallback?.onStreamingEvent(StreamingEvent.ERROR)
            }
            return -1
        } else if (state != State.IDLE) {
            eventCallback.onStreamingEvent(StreamingEvent.ERROR_RESOURCE_CONFLICT)
            return -1
        }
        // Checks the bridge itself as well as the local state, so a stream started outside this
        // manager also blocks the start. Unlike startVideoStreaming, this method does not require
        // app interaction mode.
        if (StreamingManagerBridge.isAudioStreaming(context) || StreamingManagerBridge.isVideoStreaming(context)) {
            eventCallback.onStreamingEvent(StreamingEvent.ERROR)
            Log.i(TAG, "Something is streaming, cannot start audio streaming")
            return -1
        }
        isForceAudioStreamingError = false
        // The state is set before the start call, so a concurrent request sees AUDIO_STREAMING and
        // is rejected as a conflict. Every failure path below must reset it to IDLE.
        state = State.AUDIO_STREAMING
        // Out-of-range values fall back to the defaults. For example, a sample rate of 44000
        // becomes 16000, and a bitrate of 100000 becomes 32000.
        val audioStreamingFormat = StreamingManagerBridge.AudioStreamingFormat(
            getValidAudioStreamingSampleRate(sampleRate),
            getValidAudioStreamingBitrate(bitrate),
            audioChannel == AudioChannel.STEREO,
            microphone == Microphone.MIC_DIRECTION_TOWARD_USER,
            0
        )
        try {
            val result = StreamingManagerBridge.startAudioStreaming(audioStreamingFormat, audioCallback)
            if (result) {
                audioStreamingEventCallback = eventCallback
                eventCallback.onStreamingEvent(StreamingEvent.STARTED)
                Log.i(TAG, "startAudioStreaming success")
            } else {
                state = State.IDLE
                eventCallback.onStreamingEvent(StreamingEvent.ERROR)
                Log.i(TAG, "startAudioStreaming failed")
            }
        } catch (e: Exception) {
            state = State.IDLE
            eventCallback.onStreamingEvent(StreamingEvent.ERROR)
            Log.e(TAG, "startAudioStreaming exception", e)
            return -1
        }
        // A start call that returns false still reaches here and returns 0. Only an exception
        // returns -1, so the failure shows up only in the ERROR event.
        return 0
    }

    /**
     * Stop audio streaming in app interaction mode.
     */
    suspend fun stopAudioStreaming() {
        Log.i(TAG, "stopAudioStreaming()")
        StreamingManagerBridge.stopAudioStreaming()
        // In app interaction mode the callback is handled in sdkEventListener
        if (!isAppInteractionModeEnabled && state == State.AUDIO_STREAMING) {
            state = State.IDLE
            audioStreamingEventCallback?.onStreamingEvent(StreamingEvent.STOPPED)
        }
    }

    /**
     * Start video streaming in app interaction mode.
     * @param quality video quality
     * @param audioBitrate audio bitrate
     * @param audioSampleRate audio sample rate
     * @param audioIsStereo audio channel (mono/stereo)
     * @param audioUserOnly enable/disable audio from user only (direction)
     * @param videoCallback video buffer callback
     */
    suspend fun startVideoStreaming(
        quality: VideoQuality,
        audioBitrate: Int,
        audioSampleRate: Int,
        audioIsStereo: Boolean,
        audioUserOnly: Boolean,
        videoCallback: StreamingBufferCallback,
        audioCallback: StreamingBufferCallback,
        eventCallback: StreamingEventCallback
    ): Int {
        Log.i(TAG, "startVideoStreaming quality=$quality")
        if (!isAppInteractionModeEnabled) {
            Log.i(TAG, "startVideoStreaming not in app interaction mode")
            eventCallback.onStreamingEvent(StreamingEvent.ERROR)
            return -1
        }
        if (state == State.VIDEO_STREAMING) {
            isForceVideoStreamingError = true
            StreamingManagerBridge.stopStreaming(context)
            Log.i(TAG, "Duplicate start video streaming request, stop video streaming")
            return -1
        } else if (state != State.IDLE || isCapturingImage) {
            eventCallback.onStreamingEvent(StreamingEvent.ERROR_RESOURCE_CONFLICT)
            return -1
        }
        if (StreamingManagerBridge.isAudioStreaming(context) || StreamingManagerBridge.isVideoStreaming(context)) {
            eventCallback.onStreamingEvent(StreamingEvent.ERROR)
            Log.i(TAG, "Something is streaming, cannot start video streaming")
            return -1
        }
        isForceVideoStreamingError = false
        // Set before the bridge call for the same reason as in audio streaming. The audio
        // arguments are passed through without the sample-rate or bitrate checks used for
        // audio-only streaming.
        state = State.VIDEO_STREAMING
        try {
            val result = StreamingManagerBridge.startStreaming(
                quality, audioBitrate, audioSampleRate,
                audioIsStereo, audioUserOnly, videoCallback, audioCallback
            )
            if (result) {
                videoStreamingEventCallback = eventCallback
                eventCallback.onStreamingEvent(StreamingEvent.STARTED)
                Log.i(TAG, "startVideoStreaming success")
            } else {
                state = State.IDLE
                eventCallback.onStreamingEvent(StreamingEvent.ERROR)
                Log.i(TAG, "startVideoStreaming failed")
            }
        } catch (e: Exception) {
            state = State.IDLE
            eventCallback.onStreamingEvent(StreamingEvent.ERROR)
            Log.e(TAG, "startVideoStreaming exception", e)
            return -1
        }
        // As with audio, a false result still returns 0. Callers should rely on the event callback
        // for the outcome.
        return 0
    }

    /**
     * Stop video streaming in app interaction mode.
     */
    suspend fun stopVideoStreaming() {
        Log.i(TAG, "stopVideoStreaming()")
        StreamingManagerBridge.stopStreaming(context)
        // Callback is handled in sdkEventListener
    }

    /**
     * Glass speaks user input text.
     *
     * @param text speech text
     * @param locale speech language
     * @return success (0) / failed (-1)
     */
    suspend fun speakText(text: String, locale: Locale): Int {
        Log.i(TAG, "speakText text=$text locale=${locale.language}")
        // A repeat request while speaking returns -1 with no callback. Any other running task
        // produces ERROR_RESOURCE_CONFLICT.
        if (state == State.SPEAK_TEXT) {
            // Already speaking text, ignore new speak text request.
            Log.i(TAG, "Already in SPEAK_TEXT mode, ignore speak text request")
            return -1
        } else if (state != State.IDLE) {
            // When any other task is running, we should prompt error state
            // and return and don't send out the speaker text command.
            callback.onSynthesisEvent(SynthesisEvent.ERROR_RESOURCE_CONFLICT)
            return -1
        }
        // An empty text or an empty locale language is rejected before the state changes, so the
        // state stays IDLE.
        if (text.isEmpty()) {
            callback.onSynthesisEvent(SynthesisEvent.ERROR)
            return -1
        }
        if (locale.language.isEmpty()) {
            callback.onSynthesisEvent(SynthesisEvent.ERROR)
            return -1
        }
        state = State.SPEAK_TEXT
        try {
            // This awaits the complete result, so SPEAK_TEXT lasts only for the duration of this
            // call. A false result still returns 0.
            val result = DeviceAssistantManager.getInstance().notifyAiInform(text, locale.language)
            if (result) {
                Log.i(TAG, "speakText success")
                callback.onSynthesisEvent(SynthesisEvent.SUCCESS)
            } else {
                Log.i(TAG, "speakText failed")
                callback.onSynthesisEvent(SynthesisEvent.ERROR)
            }
            state = State.IDLE
        } catch (e: Exception) {
            state = State.IDLE
            Log.e(TAG, "speakText exception", e)
            callback.onSynthesisEvent(SynthesisEvent.ERROR)
            return -1
        }
        return 0
    }

    /**
     * Start speech to text operation.
     *
     * @param continuous true: start continuous transcription, false: single transcription operation
     * @return success (0) / failed (-1)
     */
    suspend fun startTranscription(continuous: Boolean): Int {
        Log.i(TAG, "startTranscription continuous=$continuous")
        if (state == State.STT_SINGLE || state == State.STT_CONTINUOUS) {
            // Already doing transcription, ignore new start transcription request.
            Log.i(TAG, "Already in STT mode, ignore start transcription request")
            return -1
        } else if (state != State.IDLE) {
            // When any other task is running, we should prompt error state
            // and return and don't send out the STT command.
            callback.onTranscribed(TranscribedEvent.ERROR_RESOURCE_CONFLICT, "")
            return -1
        }
        // Continuous mode stays in STT_CONTINUOUS until stopTranscription or an exit. Single mode
        // goes back to IDLE after the first result or error through finishSingleSttModeIfNeeded.
        if (continuous) {
            state = State.STT_CONTINUOUS
            try {
                val res = DeviceAssistantManager.getInstance().requestSpeechToText(true)
                val result = res?.metadata?.getOrNull(0)
                // A missing response or a nonzero result resets the state and reports ERROR, but
                // still returns 0. Only exceptions return -1.
                if (result == null || result.result != 0) {
                    state = State.IDLE
                    callback.onTranscribed(TranscribedEvent.ERROR, "")
                }
            } catch (e: Exception) {
                state = State.IDLE
                callback.onTranscribed(TranscribedEvent.ERROR, "")
                Log.e(TAG, "startTranscription continuous exception", e)
                return -1
            }
        } else {
            state = State.STT_SINGLE
            try {
                // SINGLE_STT_TIMEOUT (10) is passed as the request argument.
                val res = DeviceAssistantManager.getInstance().requestSpeechToText(SINGLE_STT_TIMEOUT)
                val result = res?.metadata?.getOrNull(0)
                if (result == null || result.result != 0) {
                    state = State.IDLE
                    callback.onTranscribed(TranscribedEvent.ERROR, "")
                }
            } catch (e: Exception) {
                state = State.IDLE
                callback.onTranscribed(TranscribedEvent.ERROR, "")
                Log.e(TAG, "startTranscription single exception", e)
                return -1
            }
        }
        return 0
    }

    /**
     * Stop continuous STT operation.
     * Note: only continuous transcription is stopped here.
     */
    suspend fun stopTranscription() {
        Log.i(TAG, "stopTranscription()")
        // In single mode this returns without action, and the state stays STT_SINGLE until a
        // result or error event arrives.
        if (state != State.STT_CONTINUOUS) {
            return
        }
        try {
            DeviceAssistantManager.getInstance().requestSpeechToText(false)
            // If the request throws, the state stays STT_CONTINUOUS, so the next start request is
            // ignored as a duplicate.
            state = State.IDLE
        } catch (e: Exception) {
            Log.e(TAG, "stopTranscription exception", e)
        }
    }

    /**
     * Handle image file received.
     */
    private fun handleImageFileReceived(filePath: String) {
        // The success callback runs before the file is deleted. A read failure reports ERROR and
        // leaves the file in place.
        try {
            val file = File(filePath)
            val buffer = file.readBytes()
            val imagePayload = ImagePayload(buffer.size, buffer)
            // Any received file is delivered as an image, even when no capture is pending.
            isCapturingImage = false
            callback.onImageCaptureResult(CaptureEvent.SUCCESS, imagePayload)
            Log.i(TAG, "Image capture success: $filePath")

            // Delete received image file after delivering it.
            try {
                file.delete()
                Log.i(TAG, "Image file deleted: $filePath")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to delete image file: $filePath, e: $e")
            }
        } catch (e: Exception) {
            isCapturingImage = false
            callback.onImageCaptureResult(CaptureEvent.ERROR, ImagePayload(0, byteArrayOf()))
            Log.e(TAG, "Failed to handle image file", e)
        }
    }

    /**
     * Register app interaction mode listeners.
     */
    private fun registerAppInteractionModeListeners() {
        // An existing subscription list is treated as already registered. The list is cleared only
        // by unregister, which keeps listeners from being added twice.
        if (appInteractionModeSubscriptions.isNotEmpty()) {
            Log.i(TAG, "App interaction mode listeners already registered, ignore")
            return
        }
        Log.i(TAG, "Registering app interaction mode listeners")
        // Handle device app interaction mode related event
        appInteractionModeSubscriptions.add(DeviceStatusManager.getInstance().addAppInteractionModeListener(
            object : AppInteractionModeListener {
                override fun onAppInteractionModeEvent(event: AppInteractionModeEvent) {
                    Log.i(TAG, "onAppInteractionModeEvent: $event")
                    when (event) {
                        AppInteractionModeEvent.APP_INTERACTION_ACTION_SINGLE_CLICK -> {
                            callback.onKeyEvent(KeyEvent.AIBUTTON)
                        }
                        AppInteractionModeEvent.APP_INTERACTION_STOPPED_DEVICE_DOFFED,
                        AppInteractionModeEvent.APP_INTERACTION_STOPPED_INCOMING_CALL,
                        AppInteractionModeEvent.APP_INTERACTION_STOPPED_TRIGGER_WORD_DETECTED,
                        AppInteractionModeEvent.APP_INTERACTION_STOPPED_BY_CA -> {
                            // The exit is launched on the main scope because
                            // exitAppInteractionMode is suspend. The glass is not told to disable
                            // the mode here, since the event says it already stopped.
                            scope.launch { exitAppInteractionMode() }
                        }
                        AppInteractionModeEvent.APP_INTERACTION_LAUNCH_APP1,
                        AppInteractionModeEvent.APP_INTERACTION_LAUNCH_APP2,
                        AppInteractionModeEvent.APP_INTERACTION_CAMERA_SINGLE_CLICK -> {
                            // Ignore these event.
                        }
                    }
                }
            }
        ))
        // Handle file received event
        appInteractionModeSubscriptions.add(CommandManager.addFileListener(
            object : CommandManager.FileListener {
                override fun onFileReceived(rid: Int, filePath: String?) {
                    // A received file is handled as the captured image.
                    if (filePath != null) {
                        handleImageFileReceived(filePath)
                    }
                }
                override fun onFileReceiveFailed(rid: Int, errorCode: Int) {
                    // Notify API error event
                    if (isCapturingImage) {
                        isCapturingImage = false
                        callback.onImageCaptureResult(CaptureEvent.ERROR, ImagePayload(0, byteArrayOf()))
                    }
                }
            }
        ))
        // Handle speech to text event
        appInteractionModeSubscriptions.add(DeviceAssistantManager.getInstance().addSpeechToTextListener(
            object : SpeechToTextListener {
                override fun onSpeechToText(event: Int?, message: String?) {
                    // Check STT state
                    if (state != State.STT_SINGLE && state != State.STT_CONTINUOUS) {
                        Log.i(TAG, "Not in STT mode, ignore onSpeechToText event")
                        return
                    }
                    // A non-null message is always treated as success, whatever the event code is.
                    if (message != null) {
                        // Transcription result
                        callback.onTranscribed(TranscribedEvent.SUCCESS, message)
                        finishSingleSttModeIfNeeded()
                    } else if (event == null) {
                        Log.i(TAG, "onSpeechToText event is undefined")
                    } else if (event == 8) {
                        callback.onTranscribed(TranscribedEvent.ERROR_RESOURCE_CONFLICT, "")
                        finishSingleSttModeIfNeeded()
                    } else if (event >= 3) {
                        // Transcription error code (3 or greater)
                        callback.onTranscribed(TranscribedEvent.ERROR, "")
                        finishSingleSttModeIfNeeded()
                    }
                }
            }
        ))
        // Handle streaming event
        appInteractionModeSubscriptions.add(StreamingManagerBridge.addSdkEventListener(
            object : SdkEventListener {
                // Runs for every stream stop, including ones started by
                // stopAudioStreaming/stopVideoStreaming and by a duplicate start. A stop for a
                // stream type this manager is not in is dropped, so a late stop after
                // exitAppInteractionMode (state already IDLE) is never reported twice.
                override fun onStopStreaming(isVideo: Boolean, error: StreamingManagerBridge.StreamingError?) {
                    // Check streaming state
                    if (isVideo && state != State.VIDEO_STREAMING) {
                        Log.i(TAG, "Not in video streaming mode, ignore onStopStreaming")
                        return
                    } else if (!isVideo && state != State.AUDIO_STREAMING) {
                        Log.i(TAG, "Not in audio streaming mode, ignore onStopStreaming")
                        return
                    }
                    state = State.IDLE
                    // Battery and overheat causes take priority over the forced-error flags. A
                    // forced flag is therefore left set when one of them applies, and is cleared
                    // only by the next successful start of that stream type.
                    val streamingEvent = if (error == StreamingManagerBridge.StreamingError.LOW_BATTERY) {
                        StreamingEvent.BATTERY_LOW
                    } else if (error == StreamingManagerBridge.StreamingError.OVERHEAT) {
                        StreamingEvent.GLASS_OVERHEATING
                    } else if (isVideo && isForceVideoStreamingError) {
                        isForceVideoStreamingError = false
                        StreamingEvent.ERROR
                    } else if (!isVideo && isForceAudioStreamingError) {
                        isForceAudioStreamingError = false
                        StreamingEvent.ERROR
                    } else {
                        StreamingEvent.STOPPED
                    }
                    // The event goes to the callback saved on the last successful start. That
                    // callback is never cleared, so it can belong to an earlier session.
                    if (isVideo) {
                        videoStreamingEventCallback?.onStreamingEvent(streamingEvent)
                    } else {
                        audioStreamingEventCallback?.onStreamingEvent(streamingEvent)
                    }
                }
            }
        ))
    }

    /**
     * Unregister app interaction mode listeners.
     */
    private fun unregisterAppInteractionModeListeners() {
        Log.i(TAG, "Unregistering app interaction mode listeners")
        // Each subscription is removed before the list is cleared, so a later register call starts
        // fresh.
        appInteractionModeSubscriptions.forEach { it.remove() }
        appInteractionModeSubscriptions.clear()
    }

    private fun finishSingleSttModeIfNeeded() {
        if (state == State.STT_SINGLE) {
            state = State.IDLE
        }
    }
}
