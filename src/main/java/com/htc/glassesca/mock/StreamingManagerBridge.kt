/*
 * Runs one streaming session with the glasses at a time. It tracks whether a video stream or an
 * audio-only stream is running, starts the local buffer pipeline through StreamingModule and the
 * device side through DeviceMediaManager, and stops both through the shared onStopStreaming path.
 * All state lives in this singleton's mutable flags, so each start must be followed by a stop
 * before another start can succeed. Bluetooth listeners share one subscription slot, and a
 * reported disconnect launches onStopStreaming on sppscope. connectBtSpp suspends until both SPP
 * channels report connected or either reports a loss.
 */
package com.htc.glassesca.mock

import android.content.Context
import com.htc.glassesca.bridge.BluetoothModule
import com.htc.glassesca.bridge.StreamingModule
import com.htc.viveglass.sdk.StreamingEvent
import com.htc.viveglass.sdk.VideoQuality
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object StreamingManagerBridge {

    /**
     * These constants fill every video StreamingFormat built by startStreaming, so the bitrate
     * sent is 500 * 1000 = 500000.
     */
    private const val DEFAULT_VIDEO_TYPE = "h264"
    private const val DEFAULT_VIDEO_WIDTH = 856
    private const val DEFAULT_VIDEO_HEIGHT = 480
    private const val DEFAULT_VIDEO_BITRATE = 500 * 1000

    /**
     * Each start checks getIsStreaming before setting its own flag, so the start methods never
     * leave both flags set at once.
     */
    var isStreaming = false
    var isAudioStreaming = false
    /**
     * Only a successful connectBtSpp sets this, and only disconnectBtSpp clears it;
     * onStopStreaming reads it to decide whether to tear SPP down.
     */
    internal var isBtSppConnected = false

    var streamingEventCallback: StreamingEventCallback? = null
    var bleStateListeners = ArrayList<BluetoothManagerBridge.BleStateListener>()
    /**
     * addBleListener and addBtSppListener share this single slot, so only the most recently added
     * listener stays registered; onStopStreaming clears it.
     */
    var bluetoothStateSubscription: Subscription? = null

    var btSppStateListeners = ArrayList<BluetoothManagerBridge.BtSppStateListener>()

    /**
     * This is true while either kind of stream runs, and it is what makes a second start return
     * false.
     */
    fun getIsStreaming(): Boolean = isStreaming || isAudioStreaming

    fun addBleListener() {
        // The old listener is removed first, so repeated starts never stack several disconnect
        // listeners.
        bluetoothStateSubscription?.remove()
        bluetoothStateSubscription = BluetoothManagerBridge.addBleStateListener(object : BluetoothManagerBridge.BleStateListener {
            override fun onBleStateChanged(isConnected: Boolean) {
                // A lost BLE link ends the running stream
                if (!isConnected) {
                    // The callback is not a suspend function, so the suspending stop is launched
                    // on sppscope.
                    sppscope.launch {
                        onStopStreaming(StreamingError.BLUETOOTH_DISCONNECTED)
                    }
                }
            }
        })
    }

    fun addBtSppListener() {
        // This uses the same slot as the BLE listener, so calling it replaces any BLE listener
        // currently registered.
        bluetoothStateSubscription?.remove()
        bluetoothStateSubscription = BluetoothManagerBridge.addBtSppStateListener(object : BluetoothManagerBridge.BtSppStateListener {
            override fun onBtSppStateChanged(type: BtSppChannelType, isConnected: Boolean) {
                // A lost SPP channel ends the running stream
                if (!isConnected) {
                    sppscope.launch {
                        onStopStreaming(StreamingError.BLUETOOTH_DISCONNECTED)
                    }
                }
            }
        })
    }

    data class StreamingFormat(
        val videoType: String,
        val videoWidth: Int,
        val videoHeight: Int,
        val videoBitrate: Int,
        val audioBitrate: Int,
        val audioSampleRate: Int,
        val audioIsStereo: Boolean,
        val audioUserOnly: Boolean
    )

    /**
     * instance.startAudioStreaming
     */
    data class AudioStreamingFormat(
        val audioSampleRate: Int,
        val audioBitrate: Int,
        val isStereo: Boolean,
        val audioUserOnly: Boolean,
        val maxTime: Int
    )

    enum class StreamingError {
        UNKNOWN,
        BLUETOOTH_DISCONNECTED,
        LOW_BATTERY,
        OVERHEAT,
        DEVICE_DOFFED,
        P_SENSOR_COVERED,
        INCOMING_CALL,
        IN_CALL,
        VIDEO_RECORDING,
        YOUTUBE,
        FACEBOOK,
        TWITCH,
        REACH_MAX_TIME
    }

    /**
     * Turns a nonzero device result into a stop reason, for example 2 becomes OVERHEAT. Any code
     * not listed, including negative ones, becomes UNKNOWN.
     */
    private fun parseError(error: Int): StreamingError {
        return when (error) {
            2 -> StreamingError.OVERHEAT
            3 -> StreamingError.DEVICE_DOFFED
            4 -> StreamingError.P_SENSOR_COVERED
            9 -> StreamingError.VIDEO_RECORDING
            7 -> StreamingError.IN_CALL
            1 -> StreamingError.LOW_BATTERY
            else -> StreamingError.UNKNOWN
        }
    }

    /**
     * MainScope runs its launches on the main dispatcher, so the listener callbacks and the SPP
     * state changes launched here run on the main thread.
     */
    val sppscope = MainScope()

    var sdkEventListeners = ArrayList<SdkEventListener>()
    /**
     * The returned Subscription removes this listener instance. Adding the same listener twice
     * registers it twice, and each remove drops one occurrence.
     */
    fun addSdkEventListener(listener: SdkEventListener): Subscription {
        sdkEventListeners.add(listener)
        return object : Subscription {
            override fun remove() {
                sdkEventListeners.remove(listener)
            }
        }
    }

    fun isAudioStreaming(context: Context): Boolean {
        return isAudioStreaming
    }

    fun isVideoStreaming(context: Context): Boolean {
        return isStreaming
    }

    /**
     * 1. Streaming
     */
    suspend fun startStreaming(
        quality: VideoQuality?,
        audioBitrate: Int,
        audioSampleRate: Int,
        audioIsStereo: Boolean,
        audioUserOnly: Boolean,
        videoBufferCallback: StreamingBufferCallback,
        audioBufferCallback: StreamingBufferCallback
    ): Boolean {
        /**
         * note: repeated call is disabled.
         * Need to call stopStreaming first, then call again.
         */
        if (getIsStreaming()) return false
        // The flag is set before the device call so that another start is refused meanwhile. On
        // failure, onStopStreaming clears it again.
        isStreaming = true

        addBleListener()

        // The local side starts before the device is asked to stream. If the device refuses,
        // onStopStreaming stops the local side again.
        StreamingModule.startVideoStreaming(videoBufferCallback, audioBufferCallback)

        val streamingFormat = StreamingFormat(
            videoType = DEFAULT_VIDEO_TYPE,
            videoWidth = DEFAULT_VIDEO_WIDTH,
            videoHeight = DEFAULT_VIDEO_HEIGHT,
            videoBitrate = DEFAULT_VIDEO_BITRATE,
            audioBitrate = audioBitrate,
            audioSampleRate = audioSampleRate,
            audioIsStereo = audioIsStereo,
            audioUserOnly = audioUserOnly
        )

        val mediaManager = DeviceMediaManager.getInstance()
        val result = mediaManager.startStreaming(
            streamingFormat,
            false
        )
        // Only 0 counts as success. Any other code, such as 3, is mapped by parseError (3 becomes
        // DEVICE_DOFFED) and sent to the listeners through the stop path.
        if (result == 0) return true

        onStopStreaming(parseError(result))
        return false
    }

    suspend fun stopStreaming(context: Context?) {
        // A null error marks a requested stop rather than a failure.
        onStopStreaming(null)
    }

    /**
     * 2. Only Audio Streaming
     */
    suspend fun startAudioStreaming(
        audioFormat: AudioStreamingFormat,
        audioBufferCallback: StreamingBufferCallback
    ): Boolean {
        /**
         * note: repeated call is disabled.
         * Need to call stopStreaming first, then call again.
         */
        if (getIsStreaming()) return false
        // Setting this flag also blocks startStreaming until the audio stream is stopped.
        isAudioStreaming = true

        addBleListener()

        StreamingModule.startAudioStreaming(audioBufferCallback)

        val mediaManager = DeviceMediaManager.getInstance()
        val result = mediaManager.startAudioStreaming(
            audioFormat,
            false
        )
        if (result == 0) return true

        onStopStreaming(parseError(result))
        return false
    }

    /**
     * This stops whichever stream is running, because onStopStreaming checks the video flag first.
     */
    suspend fun stopAudioStreaming() {
        onStopStreaming(null)
    }

    // -------------------------------------------------------------

    suspend fun connectBtSpp(): Boolean = suspendCancellableCoroutine { continuation ->
        var isAudioConnected = false
        // These keep the last reported state of each channel across callbacks. If AUDIO and then
        // VIDEO both report true, the call resumes with true; if AUDIO reports true and VIDEO then
        // reports false, it resumes with false.
        var isVideoConnected = false
        var sppSubscription: Subscription? = null
        sppscope.launch {
            sppSubscription = BluetoothManagerBridge.addBtSppStateListener(object : BluetoothManagerBridge.BtSppStateListener {
                override fun onBtSppStateChanged(type: BtSppChannelType, isConnected: Boolean) {
                    if (type == BtSppChannelType.AUDIO) {
                        isAudioConnected = isConnected
                    } else if (type == BtSppChannelType.VIDEO) {
                        isVideoConnected = isConnected
                    }
                    // A continuation may be resumed only once. Later reports after the first
                    // resume, or after cancellation, return here.
                    if (!continuation.isActive) return
                    // Resume on the first failure, or once both channels are up
                    if (!isConnected) {
                        sppSubscription?.remove()
                        continuation.resume(false)
                    } else if (isAudioConnected && isVideoConnected) {
                        sppSubscription?.remove()
                        isBtSppConnected = true
                        continuation.resume(true)
                    }
                }
            })
            // The connection requests go out after the listener is registered, so a quick state
            // report is still caught.
            DeviceConnectionManager.getInstance().requestBtSppConnection(BtSppChannelType.AUDIO, true)
            DeviceConnectionManager.getInstance().requestBtSppConnection(BtSppChannelType.VIDEO, true)
        }
        // When the caller is cancelled, the listener is removed on sppscope so it stops receiving
        // channel reports.
        continuation.invokeOnCancellation {
            sppscope.launch {
                sppSubscription?.remove()
            }
        }
    }

    /**
     * The flag is cleared only after the stop requests for both channels have been issued.
     */
    suspend fun disconnectBtSpp() {
        BluetoothModule.getInstance().disconnectBtSpp()
        DeviceConnectionManager.getInstance().stopBtSppConnection(BtSppChannelType.AUDIO)
        DeviceConnectionManager.getInstance().stopBtSppConnection(BtSppChannelType.VIDEO)
        isBtSppConnected = false
    }

    // --------------------------------------------

    /**
     * Below Callback
     */
    suspend fun onStopStreaming(error: StreamingError?) {
        // This value is reported to listeners. It stays false for an audio-only stream and when
        // nothing was running.
        var isVideo = false
        // Video is checked first. The audio branch runs only when no video stream is active.
        if (isStreaming) {
            isStreaming = false
            isVideo = true

            StreamingModule.stopVideoStreaming()
            val mediaManager = DeviceMediaManager.getInstance()
            mediaManager.stopStreaming()
        } else if (isAudioStreaming) {
            isAudioStreaming = false

            StreamingModule.stopAudioStreaming()
            val mediaManager = DeviceMediaManager.getInstance()
            mediaManager.stopAudioStreaming()
        }
        // Listeners are told even when nothing was running, so a second stop call notifies them
        // again with isVideo false.
        for (listener in sdkEventListeners) {
            listener.onStopStreaming(isVideo, error)
        }
        streamingEventCallback?.onStreamingEvent(StreamingEvent.STOPPED)
        // Removing the subscription keeps a later disconnect from running this stop path again for
        // a session that has already ended.
        bluetoothStateSubscription?.remove()
        bluetoothStateSubscription = null

        // The SPP teardown is launched rather than awaited, so this method can return before both
        // channels are stopped.
        if (isBtSppConnected) {
            sppscope.launch {
                disconnectBtSpp()
            }
        }
        isStreaming = false
    }

}
