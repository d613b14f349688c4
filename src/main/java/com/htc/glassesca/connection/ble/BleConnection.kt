package com.htc.glassesca.connection.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import com.htc.viveglass.sdk.Log

private const val LOG_TAG = "BleConnection"

/**
 * Calls the hidden BluetoothGatt.refresh through reflection to clear the cached services. Any
 * failure, including the method being unavailable, is logged and reported as false.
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
