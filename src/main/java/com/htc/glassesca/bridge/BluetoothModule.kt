/*
 * Exposes Bluetooth operations as bridge methods that forward to BleManager for LE connection,
 * transfer and RSSI work, and to BtManager for the live-stream SPP link. Callers store callbacks
 * per event name with addListener. Once enableEventListener subscribes nativeEventListener to the
 * dispatcher, each dispatched event goes through the matching sendEvent overload to the callbacks
 * stored under its name. init creates the one shared module, and getInstance depends on init
 * having run.
 */
package com.htc.glassesca.bridge

import android.content.Context
import com.htc.glassesca.connection.ble.BleManager
import com.htc.glassesca.connection.ble.ConnectMode
import com.htc.glassesca.connection.bt.BtManager
import com.htc.glassesca.mock.Promise
import com.htc.glassesca.mock.ReactContextBaseJavaModule
import com.htc.glassesca.mock.ReactMethod
import com.htc.viveglass.sdk.Log
import java.io.IOException

class BluetoothModule(reactContext: Context) : ReactContextBaseJavaModule() {

  private val bleManager = BleManager.init(reactContext)
  private val btManager = BtManager.init(reactContext)

  override fun getName(): String {
    return "BluetoothModule"
  }

  @ReactMethod
  fun initProfiles() {
    bleManager.initProfiles()
  }

  @ReactMethod
  fun destroy() {
    bleManager.destroy()
  }

  @ReactMethod
  fun addListener(eventName: String, callback: (Any) -> Unit) {
    // Callbacks keep their registration order, and a callback added twice runs twice per event.
    val listeners = listeners.getOrPut(eventName) { mutableListOf() }
    listeners.add(callback)
  }

  @ReactMethod
  fun enableEventListener() {
    Log.d(LOG_TAG, "enableEventListener")
    // Only these seven events are relayed, not the other NativeEvent keys. Calling this twice adds
    // nativeEventListener twice to each event's list.
    NativeEventDispatcher.getInstance().addListener(
        arrayOf(
            NativeEvent.BLE_CONNECTION_STATE_CHANGED,
            NativeEvent.BLE_GATT_COMMAND_RECEIVED,
            NativeEvent.BLE_GATT_FILE_RECEIVED,
            NativeEvent.BLE_GATT_FILE_RECEIVED_ERROR,
            NativeEvent.BLE_GATT_RSSI_RECEIVED,
            NativeEvent.BT_SPP_AUDIO_CONNECTION_STATE_CHANGED,
            NativeEvent.BT_SPP_VIDEO_CONNECTION_STATE_CHANGED
        ),
        nativeEventListener)
  }

  @ReactMethod
  fun disableEventListener() {
    Log.d(LOG_TAG, "disableEventListener")
    // Removes one copy from each event list in the dispatcher. Callbacks kept in listeners stay in
    // place and run again after re-enabling.
    NativeEventDispatcher.getInstance().removeListener(nativeEventListener)
  }

  @ReactMethod
  fun registerBluetoothStateReceiver() {
    bleManager.registerBluetoothStateReceiver()
  }

  @ReactMethod
  fun unregisterBluetoothStateReceiver() {
    bleManager.unregisterBluetoothStateReceiver()
  }

  /**
   * Shares the module lock with disconnect. connectMode indexes ConnectMode.values(): 0 picks the
   * first declared mode, while -1 or any index at or past the number of modes falls back to
   * AUTO_RECONNECT.
   */
  @Synchronized
  @ReactMethod
  fun connect(address: String, connectMode: Int, promise: Promise) {
    Log.i(LOG_TAG, "connect($address,$connectMode)")
    val mode =
        if (connectMode >= 0 && connectMode < ConnectMode.values().size) {
          ConnectMode.values()[connectMode]
        } else {
          ConnectMode.AUTO_RECONNECT
        }

    bleManager.connect(address, mode, promise)
  }

  @Synchronized
  @ReactMethod
  fun disconnect() {
    bleManager.disconnect()
  }

  @ReactMethod
  fun connectA2dp(address: String, promise: Promise) {
    bleManager.connectA2dp(address, promise)
  }

  @ReactMethod
  fun disconnectA2dp(address: String, promise: Promise) {
    bleManager.disconnectA2dp(address, promise)
  }

  @ReactMethod
  fun unpairDevice(address: String, promise: Promise) {
    bleManager.unpairDevice(address, promise)
  }

  @ReactMethod
  fun isConnected(promise: Promise) {
    // bleManager settles the promise, and ret is only logged.
    val ret = bleManager.isConnected(promise)
    Log.i(LOG_TAG, "isConnected() $ret")
  }

  @ReactMethod
  fun getConnectedDeviceId(promise: Promise) {
    bleManager.getConnectedDeviceId(promise)
  }

  @ReactMethod
  fun sendCommand(command: String, promise: Promise) {
    // If sendCommand throws, the exception leaves this method and the promise is never resolved.
    promise.resolve(bleManager.sendCommand(command))
  }

  @Throws(IOException::class)
  @ReactMethod
  fun sendFile(filePath: String, customName: String, promise: Promise) {
    promise.resolve(bleManager.sendFile(filePath, customName))
  }

  @ReactMethod
  fun sendFileData(base64Str: String, fileName: String, promise: Promise) {
    promise.resolve(bleManager.sendFileData(base64Str, fileName))
  }

  @ReactMethod
  fun runRssiMonitor(intervalMs: Int) {
    bleManager.runRssiMonitor(intervalMs)
  }

  @ReactMethod
  fun cancelRssiMonitor() {
    bleManager.cancelRssiMonitor()
  }

  @ReactMethod
  fun readRssi() {
    bleManager.readRssi()
  }

  @ReactMethod
  fun requestConnectionPriority(priority: Int, promise: Promise) {
    bleManager.requestConnectionPriority(priority, promise)
  }

  @ReactMethod
  fun startAutoConnectIfNeed(address: String) {
    bleManager.startAutoConnectIfNeed(address)
  }

  /**
   * Returns its result directly instead of using a promise: true when createSppForLiveStream
   * returns, and false when it throws, with the message logged.
   */
  @ReactMethod
  fun connectBtSpp(address: String): Boolean {
    Log.i(LOG_TAG, "connectBtSpp()")
    return try {
      btManager.createSppForLiveStream(address)
      true
    } catch (e: Exception) {
      Log.i(LOG_TAG, "connectBtSpp failed: ${e.message}")
      false
    }
  }

  @ReactMethod
  fun disconnectBtSpp() {
    btManager.destroySppForLiveStream()
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // No-op.
  }

  companion object {
    private const val LOG_TAG = "BluetoothModule"

    @Volatile
    private var instance: BluetoothModule? = null

    /**
     * Uses double-checked locking on the volatile field: the first call builds the module, and
     * later calls return it and ignore their context.
     */
    fun init(context: Context): BluetoothModule =
        instance
            ?: synchronized(this) { instance ?: BluetoothModule(context).also { instance = it } }

    /**
     * Throws NullPointerException if called before init.
     */
    fun getInstance() = instance!!
  }

  /**
   * Each overload forwards to the sendEvent overload for the same data type, so callbacks receive
   * a Map, an Int or a String.
   */
  private val nativeEventListener =
      object : NativeEventListener {
        override fun onDispatch(nativeEvent: String, data: Map<String, String>) {
          sendEvent(reactContext, nativeEvent, data)
        }

        override fun onDispatch(nativeEvent: String, data: Int) {
          sendEvent(reactContext, nativeEvent, data)
        }

        override fun onDispatch(nativeEvent: String, data: String) {
          sendEvent(reactContext, nativeEvent, data)
        }
      }
  private val listeners = mutableMapOf<String, MutableList<(Any) -> Unit>>()

  /** Invokes the callbacks registered for the given event. */
  private fun sendEvent(
      reactContext: Context,
      eventName: String,
      params: Map<String, String>
  ) {
    Log.i(LOG_TAG, "sendEvent 1 $eventName $params")
    // Callbacks run on the dispatching thread in stored order, and a name with no callbacks is
    // skipped.
    listeners[eventName]?.forEach { listener ->
      Log.i(LOG_TAG, "sendEvent 1 $eventName $params $listener")
      listener.invoke(params)
    }
  }

  private fun sendEvent(reactContext: Context, eventName: String, param: Int) {
    Log.i(LOG_TAG, "sendEvent 2 $eventName $param")
    listeners[eventName]?.forEach { listener ->
      Log.i(LOG_TAG, "sendEvent 2 $eventName $param $listener")
      listener.invoke(param)
    }
  }

  private fun sendEvent(reactContext: Context, eventName: String, param: String) {
    Log.i(LOG_TAG, "sendEvent 3 $eventName $param")
    listeners[eventName]?.forEach { listener ->
      Log.i(LOG_TAG, "sendEvent 3 $eventName $param $listener")
      listener.invoke(param)
    }
  }
}
