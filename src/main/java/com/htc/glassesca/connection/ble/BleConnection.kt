/*
 * Runs one BLE GATT link to a device and turns it into a BaseConnection. Connecting asks for 2M
 * PHY and a 512-byte MTU, and the MTU reply starts service discovery. Once the service with its
 * read and write characteristics is found, a BleGattHandler is built; it sends encrypted outgoing
 * bytes and routes notifications either to onReceive or to the StreamingDataListener. The
 * CONNECTED handshake result is posted on the main handler one second later under handshakeToken,
 * so clearGattTasks on a disconnect or rediscovery can cancel it. RSSI polling, connection
 * priority changes and a bounded discovery retry loop share the same main handler.
 */
package com.htc.glassesca.connection.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.htc.glassesca.connection.BaseConnection
import com.htc.glassesca.connection.ConnectionState
import com.htc.glassesca.connection.StreamingDataListener
import com.htc.glassesca.util.maskBtAddress
import com.htc.glassesca.util.maskEaeName
import com.htc.glassesca.util.maskUuid
import com.htc.viveglass.sdk.Log
import com.htc.viveglass.sdk.crypto.AesGcmCrypto

import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private const val LOG_TAG = "BleConnection"

/**
 * Calls the non-public BluetoothGatt.refresh method by reflection; any exception, such as the
 * method being absent or access being refused, is logged and reported as false.
 */
@SuppressLint("DiscouragedPrivateApi")
fun BluetoothGatt.refresh(): Boolean = try {
    BluetoothGatt::class.java.getDeclaredMethod("refresh")
        .apply { isAccessible = true }
        .invoke(this) as Boolean
} catch (e: Exception) {
    Log.d(LOG_TAG, "BluetoothGatt.refresh exception $e")
    false
}

class BleConnection(
    val context: Context,
    val device: BluetoothDevice,
    val autoConnect: Boolean,
    val aesGcmCrypto: AesGcmCrypto?
) : BaseConnection() {
    /**
     * Identity hash used only in log lines to tell instances apart.
     */
    private val instanceId = System.identityHashCode(this)
    private var bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private var bluetoothGatt: BluetoothGatt? = null
    private var connectCallback: ((BleHandshakeState) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Token passed to postAtTime, so removeCallbacksAndMessages(handshakeToken) cancels just the
     * pending handshake result and leaves RSSI and discovery-retry posts alone.
     */
    private val handshakeToken = Any()

    // handshake
    private var isPairingApproved: Boolean = false

    // service discovery
    private var discoverServiceCount = MAX_DISCOVER_SERVICE_COUNT

    // GATT handler (includes MTU handling)
    private var gattHandler: BleGattHandler? = null
    private var streamingDataListener: StreamingDataListener? = null

    // BLE connection priority
    private var bleConnectionPriority: Int = 0

    // rssi monitor
    private var rssiMonitorIntervalMs: Long = RSSI_MONITOR_THRESHOLD_MS
    /**
     * Self-rescheduling RSSI poll. An interval equal to RSSI_MONITOR_THRESHOLD_MS means off: once
     * cancelRssiMonitor restores that value, this check ends the loop on its next run without
     * removing the post.
     */
    private val rssiRunnable = object : Runnable {
        override fun run() {
            if (rssiMonitorIntervalMs > RSSI_MONITOR_THRESHOLD_MS) {
                bluetoothGatt?.readRemoteRssi()
                handler.postDelayed(this, rssiMonitorIntervalMs)
            }
        }
    }

    private var usePhy2 = false
    private val bleGattCallback = object : BluetoothGattCallback() {
        // Last MTU reported by onMtuChanged, -1 until one arrives; kept so that a handler built
        // later in onServicesDiscovered can be given it.
        private var gattMtu = -1
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.i(TAG, "onConnectionStateChange, status: $status newState: $newState")
            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Cancels a pending handshake result so CONNECTED can't be reported after the
                    // link dropped, then fails any connect still waiting.
                    clearGattTasks()
                    isPairingApproved = false
                    connectCallback?.let { it(BleHandshakeState.FAILED) }
                    connectCallback = null
                    onConnectionChanged(ConnectionState.DISCONNECTED)
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // on status 19 the bond is removed as well
                        if (status == 19) {
                            Log.i(TAG, "remove bond for android 14 and below phone")
                            bluetoothGatt?.disconnect()
                            BleManager.getInstance().unpairDevice(gatt.device.address, null)
                        }
                    }
                }
                BluetoothProfile.STATE_CONNECTED -> {
                    // Discovery is not started here; it waits for onMtuChanged, so the MTU
                    // exchange finishes before the handler is built.
                    gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                    val result = gatt.requestMtu(BLE_GATT_MTU)
                    Log.i(TAG, "onConnectionStateChange, requestMtu $BLE_GATT_MTU result: $result")
                }
            }
            super.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Inside the object expression, this is the callback object, so overlapping discovery
            // results are handled one at a time.
            synchronized(this) {
                Log.i(TAG, "onServicesDiscovered, status: $status")
                // find eeg service
                val gattService = gatt.getService(EEG_BLE_SERVICE)
                Log.i(TAG, "onServicesDiscovered, gattService: ${gattService?.uuid.maskUuid()}")
                if (gattService != null) {
                    val txReadBuffer = gattService.getCharacteristic(TX_READ_BUFFER)
                    val rxWriteBuffer = gattService.getCharacteristic(RX_WRITE_BUFFER)
                    val txAudioData = gattService.getCharacteristic(TX_AUDIO_DATA)
                    val txVideoData = gattService.getCharacteristic(TX_VIDEO_DATA)
                    Log.i(TAG, "onServicesDiscovered, tx:${txReadBuffer?.uuid.maskUuid()}, rx:${rxWriteBuffer?.uuid.maskUuid()}, asx:${txAudioData?.uuid.maskUuid()}")
                    // Both control characteristics are required; audio and video are optional and
                    // passed as null UUIDs when absent, so the handler skips them.
                    if (txReadBuffer != null && rxWriteBuffer != null) {
                        // clearGattTasks sets gattHandler to null. The block below therefore
                        // builds a new handler and schedules a fresh handshake result on every
                        // successful discovery, including one triggered by onServiceChanged.
                        clearGattTasks()
                        // create ble gatt handler for the gatt
                        if (gattHandler == null) {
                            // Control notifications go to this connection's onReceive and stream
                            // notifications to the current listener, each with the full array
                            // length.
                            gattHandler = BleGattHandler(context, gatt, EEG_BLE_SERVICE, TX_READ_BUFFER, RX_WRITE_BUFFER, if (txAudioData != null) TX_AUDIO_DATA else null, if (txVideoData != null) TX_VIDEO_DATA else null, object : BleGattHandler.Callback {
                                override fun onReadReceive(bytes: ByteArray, len: Int) {
                                    this@BleConnection.onReceive(bytes, len)
                                }
                                override fun onReadAudio(bytes: ByteArray) {
                                    streamingDataListener?.onReadAudio(bytes, bytes.size)
                                }
                                override fun onReadVideo(bytes: ByteArray) {
                                    streamingDataListener?.onReadVideo(bytes, bytes.size)
                                }
                            }, false)
                            returnHandshakeResult(BleHandshakeState.CONNECTED)
                        }

                        // inject mtu for ble gatt handler
                        if (gattMtu > 0) {
                            // If no MTU reply has arrived yet, gattMtu is still -1 and the handler
                            // is not told any MTU.
                            gattHandler?.onMtuChanged(gattMtu)
                        }
                    }

                    discoverServiceCount = MAX_DISCOVER_SERVICE_COUNT
                } else {
                    Log.d(TAG, "onServicesDiscovered, other services:${gatt.services.map { it.uuid.maskUuid() }}")
                    val refreshResult = gatt.refresh()
                    Log.i(TAG, "$EEG_BLE_SERVICE not found, refresh: $refreshResult")
                    // Example with MAX_DISCOVER_SERVICE_COUNT of 3: the first miss schedules a
                    // retry that lowers the count to 2, then 1, then 0. Four discoveries run in
                    // all, and the fourth miss reports FAILED.
                    if (discoverServiceCount > 0) {
                        handler.postDelayed({
                            gatt.discoverServices()
                            discoverServiceCount -= 1
                        }, 1000)
                    } else {
                        // Out of retries: the connect callback gets FAILED and the counter is
                        // restored for the next attempt, while the GATT link itself is left as it
                        // is.
                        clearGattTasks()
                        connectCallback?.let { it(BleHandshakeState.FAILED) }
                        connectCallback = null
                        discoverServiceCount = MAX_DISCOVER_SERVICE_COUNT
                    }
                }
                super.onServicesDiscovered(gatt, status)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int) {
            Log.i(TAG, "onCharacteristicRead ${characteristic.uuid.maskUuid()}, status: $status")
            super.onCharacteristicRead(gatt, characteristic, status)
            // Reads are only logged; nothing here forwards a read value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicRead ${characteristic.uuid.maskUuid()}, value: ${characteristic.value.toList()}")
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int) {
            Log.i(TAG, "onCharacteristicWrite ${characteristic.uuid.maskUuid()}, status: $status")
            super.onCharacteristicWrite(gatt, characteristic, status)
            // The handler needs every completion to resend a failed chunk or send the next queued
            // one.
            gattHandler?.onCharacteristicWrite(characteristic, status)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic) {
            // RX_WRITE_BUFFER is what BleGattHandler subscribes to as its read side, so only
            // control notifications are logged here, by size, and stream ones are not.
            if (characteristic.uuid == RX_WRITE_BUFFER) {
                Log.i(TAG, "onCharacteristicChanged ${characteristic.uuid.maskUuid()}, value size: ${characteristic.value.size}")
            }
            super.onCharacteristicChanged(gatt, characteristic)
            gattHandler?.onCharacteristicChanged(characteristic)
        }

        @Deprecated("Deprecated in Java")
        override fun onDescriptorRead(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int) {
            Log.d(TAG, "onDescriptorRead")
            super.onDescriptorRead(gatt, descriptor, status)

        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int) {
            Log.d(TAG, "onDescriptorWrite")
            super.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
            Log.d(TAG, "onReliableWriteCompleted")
            super.onReliableWriteCompleted(gatt, status)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            Log.i(TAG, "onReadRemoteRssi, rssi: $rssi, status: $status")
            super.onReadRemoteRssi(gatt, rssi, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only successful reads are forwarded; failures are just logged.
                connectionCallback.onReadRemoteRssi(rssi)
            }
        }

        // The status is not checked. Before a handler exists, this reply is what starts discovery;
        // afterwards it only updates the handler's MTU.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            Log.i(TAG, "onMtuChanged, $mtu")
            gattMtu = mtu
            if (gattHandler != null) {
                gattHandler?.onMtuChanged(gattMtu)
            } else {
                gatt.discoverServices()
            }
            super.onMtuChanged(gatt, gattMtu, status)
        }

        override fun onServiceChanged(gatt: BluetoothGatt) {
            Log.i(TAG, "onServiceChanged")
            // A service change triggers a new discovery, which replaces the handler through
            // onServicesDiscovered.
            gatt.discoverServices()
            super.onServiceChanged(gatt)
        }
    }

    /**
     * Sets hasBtProfileConnected when a headset-profile connection is reported, then unregisters
     * itself; disconnections are only logged.
     */
    private val btProfileStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    val state =
                        intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                    when (state) {
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            Log.i(TAG, "Headset disconnected")
                        }

                        BluetoothProfile.STATE_CONNECTED -> {
                            Log.i(TAG, "Headset connected")
                            hasBtProfileConnected = true
                            unregisterBtProfileStateReceiver()
                        }
                    }
                }
                else -> {
                    // do nothing
                }
            }
        }
    }
    private var hasBtProfileConnected = false

    /**
     * Drops every post on the shared main handler: the handshake result, RSSI polling and
     * discovery retries. The GATT is not disconnected or closed here.
     */
    fun close() {
        Log.i(TAG, "close [instance:$instanceId], removing all pending callbacks")
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Reports CONNECTING, then reuses the existing GATT object if there is one or creates it. The
     * callback replaces any earlier one and is called once with the handshake result.
     */
    fun connect(connectCallback: (BleHandshakeState) -> Unit) {
        onConnectionChanged(ConnectionState.CONNECTING)
        Log.i(TAG, "connect [instance:$instanceId]")
        this.connectCallback = connectCallback
        val gatt = bluetoothGatt
        if (gatt == null) {
            connectGatt(autoConnect)
        } else {
            Log.i(TAG, "connect directly")
            gatt.connect()
        }
        bluetoothGatt?.readRemoteRssi()
    }

    /**
     * Suspends until the delayed task has closed the GATT, reset state and reported DISCONNECTED
     * and FAILED; bluetoothGatt is nulled so the next connect creates a new GATT object.
     */
    suspend fun disconnect() {
        Log.i(TAG, "disconnect")
        return suspendCoroutine { cancellableContinuation ->
            bluetoothGatt?.disconnect()
            // close the gatt and report the disconnection after a short delay
            var handler = Handler(Looper.getMainLooper())
            // This uses a local Handler rather than the field, so close() cannot remove this task
            // and the coroutine still resumes.
            handler.postDelayed(object: Runnable {
                override fun run() {
                    bluetoothGatt?.close()
                    bluetoothGatt = null
                    clearGattTasks()
                    isPairingApproved = false
                    onConnectionChanged(ConnectionState.DISCONNECTED)
                    connectCallback?.let { it(BleHandshakeState.FAILED) }
                    connectCallback = null
                    cancellableContinuation.resume(Unit)
                }
            }, 300)
        }
    }

    /**
     * Synchronized so that encrypting and queuing one message finish before another starts.
     * Returns false when no handler exists, that is before discovery or after clearGattTasks.
     */
    @Synchronized
    override fun write(bytes: ByteArray): Boolean {
        val encryptedBytes = encrypt(bytes)
        return gattHandler?.write(encryptedBytes) ?: false
    }

    fun runRssiMonitor(intervalMs: Long) {
        Log.d(TAG, "runRssiMonitor, intervalMs: $intervalMs")
        // The interval must be at least 1000 ms; a valid value also replaces the interval of a
        // loop already running.
        if (intervalMs > RSSI_MONITOR_THRESHOLD_MS) {
            rssiMonitorIntervalMs = intervalMs
            handler.post(rssiRunnable)
        } else {
            Log.d(TAG, "runRssiMonitor, invalid intervalMs: $intervalMs")
        }
    }

    /**
     * The already-posted run still fires, but it sees the threshold value and so neither reads nor
     * reposts.
     */
    fun cancelRssiMonitor() {
        rssiMonitorIntervalMs = RSSI_MONITOR_THRESHOLD_MS
    }

    fun readRssi() {
        bluetoothGatt?.readRemoteRssi()
    }

    fun setStreamingDataListener(listener: StreamingDataListener) {
        if (streamingDataListener != null) streamingDataListener = null
        streamingDataListener = listener
    }

    /**
     * Returns false without a GATT, for the priority already set, or when HIGH is asked while the
     * current one is not BALANCED. The field starts at 0, which is CONNECTION_PRIORITY_BALANCED,
     * so HIGH is allowed first; after LOW_POWER, HIGH needs BALANCED in between. The value is
     * stored only if the request was accepted.
     */
    fun requestConnectionPriority(priority: Int): Boolean {
        bluetoothGatt?.let {
            if (priority == bleConnectionPriority) {
                return false
            }
            if (priority == BluetoothGatt.CONNECTION_PRIORITY_HIGH && bleConnectionPriority != BluetoothGatt.CONNECTION_PRIORITY_BALANCED) {
                return false
            }

            val result = it.requestConnectionPriority(priority)
            if (result) {
                bleConnectionPriority = priority
            }

            Log.i(TAG, "requestConnectionPriority $priority, result: $result")
            return result
        } ?: return false
    }

    /**
     * The created GATT is stored so a later connect() reuses it; usePhy2 picks the overload that
     * also asks for the 2M PHY.
     */
    private fun connectGatt(autoConnect: Boolean) {
        Log.i(TAG, "connectGatt, address: ${device.address.maskBtAddress()} (${device.name.maskEaeName()}), autoConnect: $autoConnect")
        bluetoothGatt = if (usePhy2) {
            device.connectGatt(context, autoConnect, bleGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_2M_MASK)
        } else {
            device.connectGatt(context, autoConnect, bleGattCallback, BluetoothDevice.TRANSPORT_LE)
        }
    }

    /**
     * Only posts tagged with handshakeToken are removed. The handler is cleared and dropped, so
     * write() returns false until discovery builds a new one.
     */
    private fun clearGattTasks() {
        Log.i(TAG, "clearGattTasks")
        handler.removeCallbacksAndMessages(handshakeToken)
        gattHandler?.clear()
        gattHandler = null
    }

    /**
     * Runs one second later under handshakeToken. It reports CONNECTED before invoking the
     * callback, then clears connectCallback so only one result is delivered per connect.
     */
    private fun returnHandshakeResult(result: BleHandshakeState) {
        handler.postAtTime({
            Log.i(TAG, "returnHandshakeResult [instance:$instanceId]: ${result.name}, current connectionState: $connectionState")
            onConnectionChanged(ConnectionState.CONNECTED)
            connectCallback?.let { it(result) }
            connectCallback = null
        }, handshakeToken, SystemClock.uptimeMillis() + 1000)
    }

    /**
     * Registration errors are logged and swallowed, as are errors from unregistering when not
     * registered.
     */
    private fun registerBtProfileStateReceiver() {
        try {
            context.registerReceiver(btProfileStateReceiver, IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
            Log.i(TAG, "registerBtProfileStateReceiver")
        } catch (e: Exception) {
            Log.i(TAG, "registerBtProfileStateReceiver exception: $e")
        }
    }

    private fun unregisterBtProfileStateReceiver() {
        try {
            context.unregisterReceiver(btProfileStateReceiver)
            Log.i(TAG, "unregisterBtProfileStateReceiver")
        } catch (e: Exception) {
            Log.i(TAG, "unregisterBtProfileStateReceiver exception: $e")
        }
    }

    /**
     * Encrypts the input bytes using the `aesGcmCrypto` instance if available.
     *
     * If no encryption is available, the encryption yields nothing or it fails,
     * the original bytes are returned; a failure is logged.
     *
     * @return The encrypted byte array or the original input.
     */
    private fun encrypt(bytes: ByteArray): ByteArray {
        try {
            return aesGcmCrypto?.encryptWithLength(bytes) ?: bytes
        } catch (e: Exception) {
            Log.i(TAG, "encrypt failed: ${e.message}")
            return bytes
        }
    }

    companion object {
        private const val TAG = "BleConnection"

        // max count to try discover services
        private const val MAX_DISCOVER_SERVICE_COUNT = 3
        /**
         * MTU requested right after the link comes up.
         */
        private const val BLE_GATT_MTU = 512
        /**
         * RSSI intervals must exceed this value; the value itself marks the monitor as stopped.
         */
        private const val RSSI_MONITOR_THRESHOLD_MS = 999L

        // uuid
        private val EEG_BLE_SERVICE = UUID.fromString("7ab36400-80f1-4e5e-be80-2235c8e831b1")
        private val RX_WRITE_BUFFER = UUID.fromString("7ab36402-80f1-4e5e-be80-2235c8e831b1")
        private val TX_READ_BUFFER = UUID.fromString("7ab36401-80f1-4e5e-be80-2235c8e831b1")
        private val TX_AUDIO_DATA = UUID.fromString("7ab36403-80f1-4e5e-be80-2235c8e831b1")
        private val TX_VIDEO_DATA = UUID.fromString("7ab36404-80f1-4e5e-be80-2235c8e831b1")
    }
}
