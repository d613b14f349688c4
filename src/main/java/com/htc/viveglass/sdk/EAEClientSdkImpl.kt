/*
 * Manages the link to the glasses and forwards feature calls to them. Construction sets up the
 * device managers and the Bluetooth module and registers a listener for BLE connection state.
 * connect() moves the shared mConnectState from DISCONNECTED to CONNECTING_BLE, starts
 * auto-connect and arms a timeout watchdog. Once BLE reports CONNECTED, handleBleConnected asks
 * the AppInteractionManager for app interaction mode, and that manager's callback settles the
 * state to CONNECTED or DISCONNECTED. Capture, streaming, speech and transcription calls launch on
 * the main scope and forward to that manager without waiting for a result.
 */
package com.htc.viveglass.sdk

import android.content.Context
import com.htc.glassesca.bridge.BluetoothModule
import com.htc.glassesca.bridge.StreamingModule
import com.htc.glassesca.mock.CommandManager
import com.htc.glassesca.mock.DeviceAssistantManager
import com.htc.glassesca.mock.DeviceConnectionManager
import com.htc.glassesca.mock.DeviceMediaManager
import com.htc.glassesca.mock.DeviceSettingsManager
import com.htc.glassesca.mock.DeviceStatusManager
import com.htc.glassesca.mock.StreamingManagerBridge
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback
import com.htc.viveglass.sdk.client.ViveGlassClientCallback
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Building an instance has side effects: it initialises every manager and adds a BLE listener
 * through init, so each new instance registers one more listener.
 */
class EAEClientSdkImpl(context: Context, listener: EAEClientSdkCallback) {

    private val mListener: EAEClientSdkCallback = listener

    companion object {
        private const val TAG = "EAEClientSdkImpl"
        /**
         * A single budget covers both the BLE phase and the app interaction phase, counted from
         * the connect() call.
         */
        private const val CONNECT_TIMEOUT_MS = 30_000L
        /**
         * A compile-time switch that logs each BLE state change.
         */
        private const val isDebug = true
    }

    /**
     * Every state-changing callback and every forwarded feature call is launched here, so they run
     * one at a time on the main dispatcher.
     */
    private val scope = MainScope()
    /**
     * Set by connect(). It is cleared when the state reaches CONNECTED, by disconnect(), or by the
     * watchdog itself once it fires.
     */
    private var connectTimeoutJob: Job? = null
    /**
     * Created on the first BLE connect and reused after that, so reconnects keep the same manager
     * and callback.
     */
    private var appInteractionManager: AppInteractionManager? = null
    /**
     * Atomic so that compareAndSet in connect() lets only one caller leave DISCONNECTED. The other
     * transitions use plain set() calls.
     */
    private val mConnectState = AtomicReference(ConnectState.DISCONNECTED)
    private val mContext: Context = context

    /**
     * The usual path is DISCONNECTED, then CONNECTING_BLE, then CONNECTING_APP_INTERACTION, then
     * CONNECTED. DISCONNECTING is only a short step inside disconnect().
     */
    private enum class ConnectState {
        DISCONNECTED,
        CONNECTING_BLE,
        CONNECTING_APP_INTERACTION,
        CONNECTED,
        DISCONNECTING
    }

    init {
        Log.d(TAG, "EAEClientSdkImpl init")
        initializeManagers(context)
        setupBleConnectionListener()
    }

    /**
     * The Bluetooth module must be initialised before getInstance() is called below, and before
     * the listener setup that runs after this method in init.
     */
    private fun initializeManagers(context: Context) {
        // Initialize modules before using them
        DeviceAssistantManager.init(context)
        DeviceStatusManager.init(context)
        DeviceSettingsManager.init(context)
        DeviceMediaManager.init(context)
        DeviceConnectionManager.init(context)
        StreamingModule.init(context)
        BluetoothModule.init(context)
        BluetoothModule.getInstance().enableEventListener()
        CommandManager.initializeBleListeners()
    }

    private fun setupBleConnectionListener() {
        BluetoothModule.getInstance()
            .addListener("event_ble_connection_state_changed") state@{ state ->
                if (state !is Int) {
                    return@state
                }
                // The Int payload is used as an ordinal into ConnectionState.entries. Payloads
                // that are not an Int were already dropped above.
                val connectionState = com.htc.glassesca.connection.ConnectionState.entries[state]
                // The state is handled on the main scope, not on the thread that delivered the
                // event.
                scope.launch {
                    when (connectionState) {
                        com.htc.glassesca.connection.ConnectionState.CONNECTED -> handleBleConnected()
                        else -> {
                            // BLE is no longer connected: leave app interaction mode if still in it
                            if (appInteractionManager?.isInAppInteractionMode == true) {
                                appInteractionManager?.exitAppInteractionMode()
                            }
                        }
                    }
                }
                // This log runs at once, often before the coroutine launched above has run.
                if (isDebug) {
                    Log.d(TAG, "BLE_CONNECTION_STATE_CHANGED: $connectionState")
                }
            }
    }

    /**
     * This method builds the manager once, then asks for app interaction mode using the client
     * key. Any exception rolls the connection back and reports ERROR.
     */
    private suspend fun handleBleConnected() {
        try {
            // create app interaction manager
            if (appInteractionManager == null) {
                appInteractionManager =
                    AppInteractionManager(
                        mContext,
                        object : AppInteractionManagerCallback {
                            // Runs on the main scope so that these state updates do not race with
                            // connect() and disconnect().
                            override fun onConnectionStateUpdate(
                                state: ConnectionState,
                                serverKey: String?
                            ) {
                                scope.launch {
                                    when (state) {
                                        ConnectionState.CONNECTED -> {
                                            // CONNECTED is set before the key check. On a
                                            // mismatch, disconnect() therefore sees CONNECTED and
                                            // tears down instead of skipping.
                                            mConnectState.set(ConnectState.CONNECTED)
                                            connectTimeoutJob?.cancel()
                                            connectTimeoutJob = null
                                            // The listener hears CONNECTED only if the server key
                                            // is non-null, non-empty and equal to the EAE key. A
                                            // null, empty or different key leads to disconnect().
                                            if (serverKey?.isNotEmpty() == true &&
                                                serverKey == AuthManager.getEaeKey()
                                            ) {
                                                mListener.onConnectionStateUpdate(state)
                                            } else {
                                                Log.e(TAG, "server key mismatch")
                                                disconnect()
                                            }
                                        }

                                        // When the app link drops or fails, BLE is closed too and
                                        // the state returns to DISCONNECTED, so connect() can be
                                        // called again.
                                        ConnectionState.DISCONNECTED,
                                        ConnectionState.ERROR ->
                                            {
                                                // disconnect ble
                                                BluetoothModule.getInstance().disconnect()

                                                mConnectState.set(ConnectState.DISCONNECTED)
                                                mListener.onConnectionStateUpdate(state)
                                            }

                                        else -> mListener.onConnectionStateUpdate(state)
                                    }
                                }
                            }

                            // This callback and the three below forward straight to the listener
                            // without switching to scope.
                            override fun onImageCaptureResult(
                                event: CaptureEvent,
                                image: ImagePayload
                            ) {
                                mListener.onImageCaptureResult(event, image)
                            }

                            override fun onTranscribed(
                                event: TranscribedEvent,
                                text: String
                            ) {
                                mListener.onTranscribed(event, text)
                            }

                            override fun onSynthesisEvent(event: SynthesisEvent) {
                                mListener.onSynthesisEvent(event)
                            }

                            override fun onKeyEvent(event: KeyEvent) {
                                mListener.onKeyEvent(event)
                            }
                        })
            }
            // The client key is read on every BLE connect, so a key changed between connections
            // takes effect.
            val authKey = AuthManager.getClientKey()
            if (authKey.isEmpty()) {
                // An empty key is thrown as an Exception, so the catch below logs it, runs
                // disconnect() and reports ERROR.
                throw IllegalStateException("clientKey is empty")
            }
            // The state is set before the request so that, if the watchdog fires now, it takes the
            // app interaction branch and leaves that mode.
            mConnectState.set(ConnectState.CONNECTING_APP_INTERACTION)
            appInteractionManager?.requestAppInteractionMode(true, authKey)
        } catch (e: Exception) {
            // disconnect() skips when the state is already DISCONNECTED, but ERROR is reported in
            // every case.
            Log.e(TAG, "handleBleConnected failed", e)
            disconnect()
            mListener.onConnectionStateUpdate(ConnectionState.ERROR)
        }
    }

    /**
     * True only when idle, meaning connect() would not be skipped.
     */
    fun isConnectable(): Boolean {
        return mConnectState.get() == ConnectState.DISCONNECTED
    }

    /**
     * The callback argument is not used here; results go to mListener. A call made in any state
     * other than DISCONNECTED returns without doing anything.
     */
    fun connect(callback: ViveGlassClientCallback) {
        if (!mConnectState.compareAndSet(
                ConnectState.DISCONNECTED,
                ConnectState.CONNECTING_BLE
            )
        ) {
            Log.d(TAG, "connect() skipped, state=${mConnectState.get()}")
            return
        }
        // With no address there is nothing to connect to, so the state is rolled back to
        // DISCONNECTED right after ERROR is reported.
        val bleAddress = AuthManager.getBleAddress()
        if (bleAddress.isEmpty()) {
            Log.e(TAG, "connect() failed, bleAddress is empty")
            mListener.onConnectionStateUpdate(ConnectionState.ERROR)
            mConnectState.set(ConnectState.DISCONNECTED)
            return
        }
        // From here the flow goes on in the BLE listener. When CONNECTED arrives,
        // handleBleConnected runs.
        BluetoothModule.getInstance().startAutoConnectIfNeed(bleAddress)

        // start connect timeout watchdog
        connectTimeoutJob = scope.launch {
            // If the job is cancelled during this delay, the checks below never run.
            delay(CONNECT_TIMEOUT_MS)
            val currentState = mConnectState.get()
            Log.w(TAG, "connect() timeout, state=$currentState")
            when (currentState) {
                // BLE never came up in time, so only the BLE link needs closing.
                ConnectState.CONNECTING_BLE -> {
                    BluetoothModule.getInstance().disconnect()
                    mListener.onConnectionStateUpdate(ConnectionState.ERROR)
                    mConnectState.set(ConnectState.DISCONNECTED)
                }

                // BLE is up but the app has not confirmed. The mode request is withdrawn before
                // BLE is closed.
                ConnectState.CONNECTING_APP_INTERACTION -> {
                    appInteractionManager?.requestAppInteractionMode(false)
                    BluetoothModule.getInstance().disconnect()
                    mListener.onConnectionStateUpdate(ConnectionState.ERROR)
                    mConnectState.set(ConnectState.DISCONNECTED)
                }

                else -> Log.d(TAG, "connect() timeout, but current state is $currentState, ignore")
            }
            // Clears the field only after the watchdog has actually run.
            connectTimeoutJob = null
        }
    }

    /**
     * Returns at once. The teardown finishes later on the main scope.
     */
    fun disconnect() {
        val currentState = mConnectState.get()
        if (currentState == ConnectState.DISCONNECTED || currentState == ConnectState.DISCONNECTING) {
            Log.d(TAG, "disconnect() skipped, state=$currentState")
            return
        }
        // Set at once, before the launch, so a second disconnect() made during teardown is
        // skipped.
        mConnectState.set(ConnectState.DISCONNECTING)
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        // Order matters: leave app interaction mode first, then close BLE. DISCONNECTED is set
        // last, so connect() stays blocked until teardown is done.
        scope.launch {
            appInteractionManager?.requestAppInteractionMode(false)
            BluetoothModule.getInstance().disconnect()
            mConnectState.set(ConnectState.DISCONNECTED)
        }
    }

    fun isConnected(): Boolean {
        return mConnectState.get() == ConnectState.CONNECTED
    }

    /**
     * Always returns 0 at once. If no manager exists yet, meaning BLE has never connected, the
     * request is silently dropped.
     */
    fun captureImage(quality: ImageQuality): Int {
        scope.launch {
            appInteractionManager?.captureImage(quality)
        }
        return 0
    }

    /**
     * Like captureImage, this is fire-and-forget. Results arrive through the given buffer and
     * event callbacks.
     */
    fun startAudioStreaming(
        microphone: Microphone,
        bitrate: Int,
        sampleRate: Int,
        audioChannel: AudioChannel,
        audioBufferCallback: StreamingBufferCallback,
        streamingEventCallback: StreamingEventCallback
    ): Int {
        scope.launch {
            appInteractionManager?.startAudioStreaming(
                microphone,
                bitrate,
                sampleRate,
                audioChannel,
                audioBufferCallback,
                streamingEventCallback
            )
        }
        return 0
    }

    fun stopAudioStreaming() {
        scope.launch {
            appInteractionManager?.stopAudioStreaming()
        }
    }

    fun startVideoStreaming(
        quality: VideoQuality,
        audioStreamingFormat: AudioStreamingFormat,
        videoBufferCallback: StreamingBufferCallback,
        audioBufferCallback: StreamingBufferCallback,
        streamingEventCallback: StreamingEventCallback
    ): Int {
        scope.launch {
            // The format is split into flags: mono is true only for AudioChannel.MONO, and the
            // toward-user flag is true only for MIC_DIRECTION_TOWARD_USER.
            appInteractionManager?.startVideoStreaming(
                quality,
                audioStreamingFormat.bitrate,
                audioStreamingFormat.sampleRate,
                audioStreamingFormat.channelCount == AudioChannel.MONO,
                audioStreamingFormat.microphone == Microphone.MIC_DIRECTION_TOWARD_USER,
                videoBufferCallback,
                audioBufferCallback,
                streamingEventCallback
            )
        }
        return 0
    }

    fun stopVideoStreaming() {
        scope.launch {
            appInteractionManager?.stopVideoStreaming()
        }
    }

    fun speakText(text: String, locale: Locale): Int {
        scope.launch {
            appInteractionManager?.speakText(text, locale)
        }
        return 0
    }

    fun startTranscription(continuous: Boolean): Int {
        scope.launch {
            appInteractionManager?.startTranscription(continuous)
        }
        return 0
    }

    fun stopTranscription() {
        scope.launch {
            appInteractionManager?.stopTranscription()
        }
    }

    /**
     * Asks the streaming bridge directly and does not look at the connection state.
     */
    fun isVideoStreaming(): Boolean {
        return StreamingManagerBridge.isVideoStreaming(mContext)
    }

    fun isAudioStreaming(): Boolean {
        return StreamingManagerBridge.isAudioStreaming(mContext)
    }

    /**
     * Uses the first metadata entry's language as a BCP 47 tag, so "en-US" becomes Locale en_US. A
     * missing entry, an empty language or any exception gives null.
     */
    suspend fun getUserPreferredLocaleSuspend(): Locale? {
        return try {
            val result = DeviceSettingsManager.getInstance().getLanguage()
            val languageResult = result.metadata.firstOrNull()
            val language = languageResult?.language
            if (!language.isNullOrEmpty()) {
                Locale.forLanguageTag(language)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "getUserPreferredLocale failed", e)
            null
        }
    }

    /**
     * runBlocking blocks the calling thread until the settings query finishes.
     */
    fun getUserPreferredLocale(): Locale? {
        return runBlocking {
            getUserPreferredLocaleSuspend()
        }
    }
}
