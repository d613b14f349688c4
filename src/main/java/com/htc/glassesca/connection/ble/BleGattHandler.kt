/*
 * Wraps a BluetoothGatt for one service. Its write characteristic (txUUID) and notifying
 * characteristics (rxUUID plus optional audio and video) are looked up once at construction, with
 * notifications turned on locally for all but the write one. Outgoing bytes are queued in a
 * BleWriteHandler and sent one buffer at a time: tryWrite sends the next buffer, and each
 * onCharacteristicWrite for the write characteristic either resends a failed buffer or finishes it
 * and sends the next. Incoming notifications are routed to Callback by UUID. Public methods are
 * synchronized on this object, since GATT callbacks and callers may run on different threads.
 */
package com.htc.glassesca.connection.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.htc.glassesca.util.maskUuid
import com.htc.viveglass.sdk.Log
import java.util.UUID

class BleGattHandler(
    private val context: Context,
    private val gatt: BluetoothGatt,
    private val serviceUUID: UUID,
    private val txUUID: UUID,
    private val rxUUID: UUID,
    private val audioUUID: UUID?,
    private val videoUUID: UUID?,
    private val callback: Callback,
    private val requirePairingApproval: Boolean = false
) {
    companion object {
        private const val LOG_TAG = "BleGattHandler"
    }

    private val writeHandler = BleWriteHandler(20)
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var readCharacteristic: BluetoothGattCharacteristic? = null
    private var audioCharacteristic: BluetoothGattCharacteristic? = null
    private var videoCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Last buffer handed to writeCharacteristic, kept so that a completion with a failure status
     * can send it again.
     */
    private var lastBuffer: ByteArray? = null
    /**
     * Buffer the stack refused even after the retry; tryWrite sends it before polling a new one.
     */
    private var unsentBuffer: ByteArray? = null

    init {
        initialize()
    }

    private lateinit var handlerThread: HandlerThread
    private var mainHandler: Handler? = null

    private var setNotificationRet: Boolean = false

    private fun initialize() {
        Log.i(LOG_TAG, "initialize, requirePairingApproval=${requirePairingApproval}")
        writeHandler.clear()
        handlerThread = HandlerThread("GattHandlerThread")
        handlerThread.start()

        mainHandler = Handler(Looper.getMainLooper())

        // getService is used without a null check; BleConnection only builds this handler after
        // finding the service.
        writeCharacteristic = gatt.getService(serviceUUID).getCharacteristic(txUUID)?.apply {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        readCharacteristic = gatt.getService(serviceUUID).getCharacteristic(rxUUID)
        Log.i(LOG_TAG, "readCharacteristic: ${readCharacteristic}")
        readCharacteristic?.let {
            // This only enables notification delivery on the phone side; the result is logged.
            setNotificationRet = gatt.setCharacteristicNotification(it, true)
            Log.i(LOG_TAG, "setCharacteristicNotification for read: $setNotificationRet")
        }

        audioUUID?.let {
            audioCharacteristic = gatt.getService(serviceUUID).getCharacteristic(audioUUID)
            Log.i(LOG_TAG, "audioCharacteristic: $audioCharacteristic")
            audioCharacteristic?.let {
                val setNotificationRet = gatt.setCharacteristicNotification(it, true)
                Log.i(LOG_TAG, "setCharacteristicNotification for audio: $setNotificationRet")
            }
        }

        videoUUID?.let {
            videoCharacteristic = gatt.getService(serviceUUID).getCharacteristic(videoUUID)
            Log.i(LOG_TAG, "videoCharacteristic: $videoCharacteristic")
            videoCharacteristic?.let {
                val setNotificationRet = gatt.setCharacteristicNotification(it, true)
                Log.i(LOG_TAG, "setCharacteristicNotification for video: $setNotificationRet")
            }
        }
    }

    /**
     * Stops the handler thread and drops queued data; lastBuffer and unsentBuffer are left as they
     * are.
     */
    fun clear() {
        Log.i(LOG_TAG, "clear")
        handlerThread.quit()
        handlerThread.interrupt()
        writeHandler.clear()
    }

    /**
     * Returns false only if the first buffer was refused twice; that buffer then stays in
     * unsentBuffer for the next call.
     */
    @Synchronized
    fun write(bytes: ByteArray): Boolean {
        Log.i(LOG_TAG, "write size: ${bytes.size}")
        writeHandler.offerBytes(bytes)
        return tryWrite()
    }

    @Synchronized
    fun onMtuChanged(mtu: Int) {
        Log.i(LOG_TAG, "onMtuChanged, $mtu")
        writeHandler.setMTU(mtu)
    }

    @Synchronized
    fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic, status: Int) {
        // Completions for other characteristics are ignored.
        if (writeCharacteristic?.uuid == characteristic.uuid) {
            val pending = lastBuffer
            // If the stack refuses the resend, the chunk is treated as finished and the next one
            // is sent, so it is not retried further.
            if (status != BluetoothGatt.GATT_SUCCESS && pending != null) {
                // A failed chunk is sent again before the queue moves on.
                writeCharacteristic?.value = pending
                val resent = gatt.writeCharacteristic(writeCharacteristic)
                Log.i(LOG_TAG, "resend after status $status isSuccess: $resent")
                if (resent) {
                    return
                }
            }
            writeHandler.onWriteFinish()
            tryWrite()
        }
    }

    @Synchronized
    fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        // Read data is passed with its length and stream data as the bare array; notifications
        // from any other characteristic are dropped.
        if (readCharacteristic?.uuid == characteristic.uuid) {
            val data = characteristic.value
            callback.onReadReceive(data, data.size)
        } else if (audioCharacteristic?.uuid == characteristic.uuid) {
            callback.onReadAudio(characteristic.value)
        } else if (videoCharacteristic?.uuid == characteristic.uuid) {
            callback.onReadVideo(characteristic.value)
        }
    }


    /**
     * Sends at most one queued chunk per call. The following chunks are sent from
     * onCharacteristicWrite. If the queue is empty it reports true. A chunk the stack refused is
     * kept and goes first on the next call.
     */
    fun tryWrite(): Boolean {
        synchronized(this) {
            // A previously refused buffer takes priority, so order is kept.
            val buffer = unsentBuffer ?: writeHandler.pollBuffer()
            Log.i(
                LOG_TAG,
                "tryWrite ${buffer?.size ?: "null"} writeCharacteristic: ${maskUuid(writeCharacteristic?.uuid)}"
            )
            if (buffer == null) {
                return true
            }
            // Set before writing so that a failure reported in onCharacteristicWrite can resend
            // this buffer.
            lastBuffer = buffer
            writeCharacteristic?.value = buffer
            var isSuccess = gatt.writeCharacteristic(writeCharacteristic)
            Log.i(LOG_TAG, "tryWrite isSuccess: $isSuccess")
            // One retry follows after 500 ms. The sleep holds this object's lock and blocks the
            // calling thread, so other writes and GATT callbacks into this handler wait.
            if (!isSuccess) {
                Thread.sleep(500)
                writeCharacteristic?.value = buffer
                isSuccess = gatt.writeCharacteristic(writeCharacteristic)
                Log.i(LOG_TAG, "retryWrite isSuccess: $isSuccess")
            }
            unsentBuffer = if (isSuccess) null else buffer
            return isSuccess
        }
    }

    /**
     * Implemented by BleConnection to forward control data to its onReceive and stream data to the
     * streaming listener.
     */
    interface Callback {
        fun onReadReceive(bytes: ByteArray, len: Int)
        fun onReadAudio(bytes: ByteArray)
        fun onReadVideo(bytes: ByteArray)
    }
}
