/*
 * Opens two Bluetooth SPP connections to one device, an audio one on channel 0 and a video one on
 * channel 1. Incoming bytes go to StreamingManager, and each state change is sent to native code
 * as an integer event for that channel. init creates the single instance from the application
 * context, and getInstance returns it afterwards. createSppForLiveStream picks the device, then
 * sets up and registers a callback on each channel. destroySppForLiveStream unregisters both
 * callbacks and empties both slots.
 */
package com.htc.glassesca.connection.bt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.htc.glassesca.bridge.NativeEventDispatcher
import com.htc.glassesca.connection.ConnectionState
import com.htc.glassesca.connection.IConnectionCallback
import com.htc.glassesca.connection.StreamingDataListener
import com.htc.glassesca.connection.StreamingManager
import com.htc.glassesca.record.AppRecord
import com.htc.glassesca.record.PairedRecordEae
import com.htc.viveglass.sdk.Log

/**
 * Central manager for Bluetooth classic (SPP) connections.
 */
class BtManager private constructor(val context: Context) {

    /**
     * Indexed by channel number; each slot is created on first use and reused after that.
     */
    private val btSppConnectionArray = arrayOfNulls<BtSppConnection>(BtSppConstants.TOTAL_CHANNELS)
    /**
     * While this is null, received data is dropped by the null-safe calls in the callbacks.
     */
    private var streamingDataListener: StreamingDataListener? = null

    fun createSppForLiveStream(_address: String) {
        Log.i(TAG, "createSppForLiveStream()++")

        // Prefers the first bonded device; if there is none, the stored paired record is used, and
        // the caller's address if there is no record or it has no id.
        val device = getPairedDevice()
        // An empty address means either no bonded device exists or the lookup failed.
        var address = device?.id ?: ""

        if (address.isEmpty()) {
            if (AppRecord.hasPairedDevice(context)) {
                address = AppRecord.getPairedEae(context)?.id ?: _address
            } else {
                address = _address
            }
        }

        Log.i(TAG, "createSppForLiveStream() address:$_address/$address")

        val btAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // getRemoteDevice throws IllegalArgumentException for an address that isn't a valid
        // Bluetooth address, such as an empty one.
        val sensor = btAdapter.getRemoteDevice(address)

        connectBtSppConnection(sensor, BT_CHANNEL_AUDIO)
        connectBtSppConnection(sensor, BT_CHANNEL_VIDEO)

        if (streamingDataListener != null) {
            streamingDataListener = null
        }

        // Callbacks read this field when they run, so setting it after registration still routes
        // later data.
        streamingDataListener = StreamingManager

        Log.i(TAG, "createSppForLiveStream()--")
    }

    fun getPairedDevice(): PairedRecordEae? {
        return try {
            val btAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            // bondedDevices is a set, so with several bonded devices the one chosen is whichever
            // the iterator returns first.
            val iter = btAdapter.bondedDevices.iterator()
            if (iter.hasNext()) {
                val btDevice = iter.next()
                val eae = PairedRecordEae(btDevice.address, btDevice.name, "", false)
                Log.i(TAG, "getPairedDevice() device: ${eae.name} ${eae.id}")
                eae
            } else {
                null
            }
        } catch (e: Exception) {
            Log.i(TAG, "getPairedDevice() failed: $e")
            null
        }
    }

    @Suppress("unused")
    fun destroySppForLiveStream() {
        Log.d(TAG, "destroySppForLiveStream")

        val connAudio = btSppConnectionArray[BT_CHANNEL_AUDIO]
        connAudio?.unregisterCallback()
        // Clearing the slot means the next createSppForLiveStream builds a new connection for this
        // channel.
        btSppConnectionArray[BT_CHANNEL_AUDIO] = null

        val connVideo = btSppConnectionArray[BT_CHANNEL_VIDEO]
        connVideo?.unregisterCallback()
        btSppConnectionArray[BT_CHANNEL_VIDEO] = null

        this.streamingDataListener = null
    }

    private fun connectBtSppConnection(device: BluetoothDevice?, selectedChannel: Int) {
        if (btSppConnectionArray[selectedChannel] == null) {
            btSppConnectionArray[selectedChannel] = BtSppConnection(context)
        }

        val conn = btSppConnectionArray[selectedChannel]!!
        // The old callback is removed and the new device and channel applied only when checkConfig
        // returns false.
        if (!conn.checkConfig(device, true, selectedChannel)) {
            conn.unregisterCallback()
            conn.setConfig(device, true, selectedChannel)
        }

        conn.registerCallback(object : IConnectionCallback {
            override fun onReceive(buffer: ByteArray, len: Int) {
                // Reads with zero or negative length are ignored; each callback knows its own
                // channel through the captured selectedChannel.
                if (len > 0) {
                    if (selectedChannel == BT_CHANNEL_AUDIO) {
                        // Only the first len bytes of the buffer are valid.
                        streamingDataListener?.onReadAudio(buffer, len)
                    } else if (selectedChannel == BT_CHANNEL_VIDEO) {
                        streamingDataListener?.onReadVideo(buffer, len)
                    }
                }
            }

            override fun onReadRemoteRssi(rssi: Int) {
                // no-op
            }

            override fun onConnectionStateChanged(state: ConnectionState, vararg params: String?) {
                Log.d(TAG, "[SPP][$selectedChannel]onConnectionStateChanged, [$state] ${params.contentToString()}")
                when (selectedChannel) {
                    // The channel picks the event name, and the state's integer value is the
                    // payload.
                    BT_CHANNEL_AUDIO -> fireBtSppAudioConnectionStateChangedEvent(state.value)
                    BT_CHANNEL_VIDEO -> fireBtSppVideoConnectionStateChangedEvent(state.value)
                    else -> Log.d(TAG, "onConnectionStateChanged, unknown channel: $selectedChannel")
                }
            }
        })
    }

    /**
     * Send event to native via NativeEventDispatcher
     */
    private fun fireBtSppAudioConnectionStateChangedEvent(value: Int) {
        Log.i(TAG, "fireBtSppAudioConnectionStateChangedEvent: $value")
        NativeEventDispatcher.getInstance().dispatch(
            "event_bt_spp_audio_connection_state_changed",
            value
        )
    }

    private fun fireBtSppVideoConnectionStateChangedEvent(value: Int) {
        Log.i(TAG, "fireBtSppVideoConnectionStateChangedEvent: $value")
        NativeEventDispatcher.getInstance().dispatch(
            "event_bt_spp_video_connection_state_changed",
            value
        )
    }

    companion object {
        private const val TAG = "BtManager"
        private const val REQUEST_BTSPP_SERVER_SECURE = true
        /**
         * These values are also the indices into btSppConnectionArray.
         */
        private const val BT_CHANNEL_AUDIO = 0
        private const val BT_CHANNEL_VIDEO = 1

        @Volatile
        private var instance: BtManager? = null

        /**
         * The instance is checked again inside the lock so that two threads racing cannot create
         * two managers; after the first call, any later context passed in is ignored.
         */
        fun init(context: Context): BtManager {
            return instance ?: synchronized(BtManager) {
                instance ?: BtManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Returns null until init has been called.
         */
        fun getInstance(): BtManager? = instance
    }
}
