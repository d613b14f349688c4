/*
 * Keeps one BLE link to the glasses and turns its traffic into native events. connect builds a
 * BleConnection for each new address or session key, hooks connectionCallback onto it and makes a
 * FileSender bound to it, and the send methods write through that link. Incoming bytes go to
 * handleReceive, which cuts encrypted data into whole frames in receiveBuffer, decrypts them and
 * feeds the decoder. The decoder's callback dispatches JSON commands and builds received files
 * with fileWriter. The adapter-state receiver drops the link when Bluetooth turns off and
 * reconnects to lastAddress when it comes back on.
 */
package com.htc.glassesca.connection.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.htc.glassesca.bridge.NativeEvent
import com.htc.glassesca.bridge.NativeEventDispatcher
import com.htc.glassesca.connection.ConnectionState
import com.htc.glassesca.connection.IConnectionCallback
import com.htc.glassesca.connection.StreamingManager
import com.htc.glassesca.data.DataBufferDecoder
import com.htc.glassesca.data.DataBufferUtils
import com.htc.glassesca.data.FileSender
import com.htc.glassesca.data.FileWriter
import com.htc.glassesca.mock.Promise
import com.htc.glassesca.util.Utils
import com.htc.glassesca.util.maskBtAddress
import com.htc.viveglass.sdk.Log
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.crypto.AesGcmCrypto
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Holds the one BLE link to the glasses. Outgoing commands and files are framed by DataBufferUtils
 * and encrypted by the connection; incoming bytes are decrypted, unframed, and reported as native
 * events together with the link state and RSSI.
 */
class BleManager private constructor(val context: Context) {

  /**
   * Disconnects are launched as coroutines in this main-thread scope rather than run inline.
   */
  private val scope = MainScope()
  /**
   * The current link, replaced only in connect; while it is null, sends and queries answer false
   * or an empty string, and RSSI calls do nothing.
   */
  private var connection: BleConnection? = null
  /**
   * Rebuilt with each new connection, so files always go out over the current link.
   */
  private var fileSender: FileSender? = null
  /**
   * Address of the latest connect call, set even when the link is reused; the state receiver
   * reconnects to it.
   */
  private var lastAddress: String? = null
  /**
   * A2DP proxy set by the listener in initProfiles; it is null until that service connects and
   * after destroy.
   */
  private var a2dp: BluetoothProfile? = null

  /** Encrypted frames, 12-byte IV + 4-byte length + ciphertext, may span several notifications. */
  private val receiveBuffer = ByteArrayOutputStream()
  /**
   * Writer for the file being received, kept across chunk callbacks and cleared when a transfer
   * finishes or is reported failed by a -1 count.
   */
  private var fileWriter: FileWriter? = null

  /**
   * Reassembles the plaintext from handleReceive into JSON commands and file chunks; its callback
   * turns them into native events.
   */
  private val decoder = DataBufferDecoder(context, object : DataBufferDecoder.DecoderCallback {
    // The payload is read as UTF-8 and dispatched as the received command string.
    override fun onReceiveJsonData(jsonData: ByteArray) {
      NativeEventDispatcher.getInstance()
          .dispatch(NativeEvent.BLE_GATT_COMMAND_RECEIVED, String(jsonData, Charsets.UTF_8))
    }

    // Called once per chunk: a positive addCount passes recvBytes, addIndex and addCount to the
    // writer, and a zero count with completionRate of at least 1 ends the file. For example, calls
    // with counts 512 and 300 followed by one with count 0 and rate 1.0 write twice, then close
    // the writer and dispatch the file's absolute path.
    override fun onReceiveFile(
        fileName: String,
        recvBytes: ByteArray,
        addIndex: Int,
        addCount: Int,
        completionRate: Float
    ) {
      // Every delete and the reported path combine this cache directory with fileName.
      val directory = Utils.getCacheDirectory(context).absolutePath
      // A count of -1 marks a failed transfer; the partial file is dropped.
      if (addCount < 0) {
        fileWriter?.close()
        fileWriter = null
        File(directory, fileName).delete()
        NativeEventDispatcher.getInstance().dispatch(NativeEvent.BLE_GATT_FILE_RECEIVED_ERROR, fileName)
        return
      }
      // The open writer is reused while chunks keep naming the same file; otherwise a new writer
      // is made and stored.
      val writer = fileWriter?.takeIf { it.fileName == fileName }
          ?: run {
            // A different file means the previous transfer was cut off; its partial file is dropped.
            fileWriter?.let { old ->
              old.close()
              File(directory, old.fileName).delete()
            }
            FileWriter(directory, fileName).also { fileWriter = it }
          }
      // A writer already closed here had a failed write; the rest of its file is skipped.
      val failed = writer.isFinished
      // Chunks that carry data are written; a zero count is the end marker, which closes the file
      // only once completionRate reaches 1.
      if (addCount > 0) {
        if (failed) return
        try {
          writer.write(recvBytes, addIndex, addCount)
        } catch (e: Exception) {
          // The file cannot be completed, so it is dropped and reported like a failed transfer.
          writer.close()
          // fileWriter still holds this writer, so later chunks with the same name reuse it
          // instead of starting a new file.
          File(directory, fileName).delete()
          NativeEventDispatcher.getInstance().dispatch(NativeEvent.BLE_GATT_FILE_RECEIVED_ERROR, fileName)
        }
      } else if (completionRate >= 1f) {
        // The writer is closed and released even after a failed write, so the next file starts
        // with a fresh writer.
        writer.close()
        fileWriter = null
        // A failed file was already reported as an error, so success is dispatched only for a file
        // written without failure.
        if (!failed) {
          NativeEventDispatcher.getInstance()
              .dispatch(NativeEvent.BLE_GATT_FILE_RECEIVED, File(directory, fileName).absolutePath)
        }
      }
    }
  })

  /**
   * Registered on each new BleConnection; it turns the link's state, data and RSSI callbacks into
   * native events.
   */
  private val connectionCallback = object : IConnectionCallback {
    override fun onConnectionStateChanged(state: ConnectionState, vararg params: String?) {
      Log.i(LOG_TAG, "onConnectionStateChanged $state")
      // A dropped link can end the stream mid-frame, so leftover encrypted bytes are discarded
      // before the next link starts.
      if (state == ConnectionState.DISCONNECTED) {
        synchronized(receiveBuffer) { receiveBuffer.reset() }
      }
      NativeEventDispatcher.getInstance().dispatch(NativeEvent.BLE_CONNECTION_STATE_CHANGED, state.value)
    }

    override fun onReceive(buffer: ByteArray, len: Int) {
      handleReceive(buffer, len)
    }

    override fun onReadRemoteRssi(rssi: Int) {
      NativeEventDispatcher.getInstance().dispatch(NativeEvent.BLE_GATT_RSSI_RECEIVED, rssi)
    }
  }

  /**
   * Follows adapter on/off broadcasts once registerBluetoothStateReceiver has run.
   */
  private val bluetoothStateReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // A missing extra reads as ERROR, which matches no branch and is ignored.
      when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
        BluetoothAdapter.STATE_TURNING_OFF -> disconnect()
        // Reconnects only when some address was connected before, and startAutoConnectIfNeed skips
        // it if that link is already up or connecting.
        BluetoothAdapter.STATE_ON -> lastAddress?.let { startAutoConnectIfNeed(it) }
      }
    }
  }

  /**
   * The adapter is looked up on each call; when there is no Bluetooth service, callers do nothing
   * or report failure.
   */
  private fun adapter(): BluetoothAdapter? =
      (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

  /**
   * Without a cipher on the connection, bytes go straight to the decoder. With one, each frame is
   * a 12-byte IV, a 4-byte big-endian length n and n bytes of ciphertext, so it spans 16 + n
   * bytes. For example, a 20-byte notification whose header gives n = 10 needs 26 bytes, so it
   * waits in the buffer until 6 more bytes arrive.
   */
  private fun handleReceive(buffer: ByteArray, len: Int) {
    // connection is read once, so the whole batch uses the same cipher.
    val crypto = connection?.aesGcmCrypto
    try {
      if (crypto == null) {
        decoder.addBuffer(buffer, len)
        return
      }
      val frames = ArrayList<ByteArray>()
      // Framing runs under the buffer lock because state changes and connect reset the buffer from
      // other threads; decryption runs after the lock is released.
      synchronized(receiveBuffer) {
        receiveBuffer.write(buffer, 0, len)
        val data = receiveBuffer.toByteArray()
        var index = 0
        while (data.size - index >= FRAME_HEADER_SIZE) {
          // The length field sits right after the IV, and the frame size adds the header to it.
          val frameSize = FRAME_HEADER_SIZE + ByteBuffer.wrap(data, index + AesGcmCrypto.IV_SIZE, 4).int
          // An incomplete trailing frame stops the scan and stays buffered for the next
          // notification.
          if (data.size - index < frameSize) break
          frames.add(data.copyOfRange(index, index + frameSize))
          index += frameSize
        }
        // Only the unconsumed tail is kept; for example, 40 bytes holding one 26-byte frame leave
        // 14 bytes waiting.
        receiveBuffer.reset()
        receiveBuffer.write(data, index, data.size - index)
      }
      for (frame in frames) {
        // The whole frame, header included, is passed to decryptWithLength.
        val plain = crypto.decryptWithLength(frame)
        decoder.addBuffer(plain, plain.size)
      }
    } catch (e: Exception) {
      // A frame that cannot be read leaves the stream misaligned, so everything buffered is dropped.
      Log.i(LOG_TAG, "handleReceive failed: ${e.message}")
      synchronized(receiveBuffer) { receiveBuffer.reset() }
    }
  }

  /**
   * The proxy arrives later in the listener, so connectA2dp and disconnectA2dp resolve false until
   * it does.
   */
  fun initProfiles() {
    adapter()?.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
      override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        a2dp = proxy
      }

      override fun onServiceDisconnected(profile: Int) {
        a2dp = null
      }
    }, BluetoothProfile.A2DP)
  }

  /**
   * Disconnect is only launched here, so the link may still be closing when the receiver and the
   * proxy are released.
   */
  fun destroy() {
    disconnect()
    unregisterBluetoothStateReceiver()
    a2dp?.let { adapter()?.closeProfileProxy(BluetoothProfile.A2DP, it) }
    a2dp = null
  }

  fun registerBluetoothStateReceiver() {
    context.registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
  }

  fun unregisterBluetoothStateReceiver() {
    // Unregistering a receiver that was never registered throws IllegalArgumentException; it is
    // logged and ignored so destroy can run in any case.
    try {
      context.unregisterReceiver(bluetoothStateReceiver)
    } catch (e: IllegalArgumentException) {
      Log.d(LOG_TAG, "bluetooth state receiver was not registered")
    }
  }

  /**
   * Resolves the promise with the BleHandshakeState value once the handshake ends; a new address or
   * a new session key replaces the old connection.
   */
  @Synchronized
  fun connect(address: String, mode: ConnectMode, promise: Promise?) {
    // The method is synchronized on the manager, so two concurrent connects cannot both build a
    // connection.
    Log.i(LOG_TAG, "connect ${address.maskBtAddress()} $mode")
    val adapter = adapter()
    if (adapter == null || !adapter.isEnabled) {
      promise?.reject("E_BLUETOOTH_OFF", "bluetooth is not enabled")
      return
    }
    // Compared by identity, so any new key object forces a fresh connection even to the same
    // address.
    val crypto = AuthManager.getAesGcmCrypto()
    var conn = connection
    if (conn == null || conn.device.address != address || conn.aesGcmCrypto !== crypto) {
      // The old link is unhooked from connectionCallback before it is closed, and its disconnect
      // runs in scope.
      conn?.let { old ->
        old.unregisterCallback()
        old.close()
        scope.launch { old.disconnect() }
      }
      val device: BluetoothDevice = adapter.getRemoteDevice(address)
      // Only ConnectMode.AUTO_RECONNECT sets the connection's boolean flag.
      conn = BleConnection(context, device, mode == ConnectMode.AUTO_RECONNECT, crypto)
      // Bytes left from the previous link would corrupt the first frame of the new one.
      synchronized(receiveBuffer) { receiveBuffer.reset() }
      conn.registerCallback(connectionCallback)
      conn.setStreamingDataListener(StreamingManager)
      connection = conn
      fileSender = FileSender(context, conn)
    }
    lastAddress = address
    // This also runs for a reused connection, so repeating connect with the same address and key
    // retries on the existing link; the promise receives the handshake state's value.
    conn.connect { state -> promise?.resolve(state.value) }
  }

  /**
   * The connection object is kept, so a later connect with the same address and key reuses it.
   */
  fun disconnect() {
    val conn = connection ?: return
    scope.launch { conn.disconnect() }
  }

  /** Connects unless the link to this address is already up or being set up. */
  fun startAutoConnectIfNeed(address: String) {
    val conn = connection
    if (conn != null && conn.device.address == address &&
        (conn.connectionState == ConnectionState.CONNECTED || conn.connectionState == ConnectionState.CONNECTING)) {
      return
    }
    // No promise is passed, so the outcome shows only through state events.
    connect(address, ConnectMode.AUTO_RECONNECT, null)
  }

  fun connectA2dp(address: String, promise: Promise) {
    // Resolves false when the proxy has not connected yet or the reflective call fails.
    promise.resolve(callHidden(a2dp, "connect", address))
  }

  fun disconnectA2dp(address: String, promise: Promise) {
    promise.resolve(callHidden(a2dp, "disconnect", address))
  }

  fun unpairDevice(address: String, promise: Promise?) {
    val device = adapter()?.getRemoteDevice(address)
    val result = try {
      // removeBond is a hidden method, so it is reached by reflection; a missing adapter or a null
      // result resolves false.
      device?.javaClass?.getMethod("removeBond")?.invoke(device) as Boolean? ?: false
    } catch (e: Exception) {
      Log.i(LOG_TAG, "unpairDevice failed: $e")
      false
    }
    promise?.resolve(result)
  }

  /** Calls a hidden profile method taking the device, e.g. BluetoothA2dp.connect. */
  private fun callHidden(profile: BluetoothProfile?, method: String, address: String): Boolean {
    if (profile == null) return false
    return try {
      // Returns false without an adapter; a result that is not a Boolean fails the cast and lands
      // in the catch.
      val device = adapter()?.getRemoteDevice(address) ?: return false
      profile.javaClass.getMethod(method, BluetoothDevice::class.java).invoke(profile, device) as Boolean
    } catch (e: Exception) {
      Log.i(LOG_TAG, "$method failed: $e")
      false
    }
  }

  fun isConnected(promise: Promise): Boolean {
    // Only CONNECTED counts, so CONNECTING or no connection gives false.
    val ret = connection?.connectionState == ConnectionState.CONNECTED
    promise.resolve(ret)
    return ret
  }

  fun getConnectedDeviceId(promise: Promise) {
    val conn = connection
    // Resolves an empty string unless the link is CONNECTED.
    promise.resolve(if (conn?.connectionState == ConnectionState.CONNECTED) conn.device.address else "")
  }

  fun sendCommand(command: String): Boolean {
    Log.d(LOG_TAG, "sendCommand $command")
    // The UTF-8 bytes are wrapped into buffers by DataBufferUtils and written in one call.
    return connection?.write(DataBufferUtils.GetWrappedBuffersFromBuffer(command.toByteArray(Charsets.UTF_8)))
        ?: false
  }

  /**
   * Returns false until the first connect creates a FileSender; IOException from the sender
   * reaches the caller.
   */
  @Throws(IOException::class)
  fun sendFile(filePath: String, customName: String): Boolean =
      fileSender?.sendFile(filePath, customName) ?: false

  fun sendFileData(base64Str: String, fileName: String): Boolean =
      fileSender?.sendFileData(base64Str, fileName) ?: false

  /**
   * Results of these RSSI calls arrive through onReadRemoteRssi as BLE_GATT_RSSI_RECEIVED events.
   */
  fun runRssiMonitor(intervalMs: Int) {
    connection?.runRssiMonitor(intervalMs.toLong())
  }

  fun cancelRssiMonitor() {
    connection?.cancelRssiMonitor()
  }

  fun readRssi() {
    connection?.readRssi()
  }

  fun requestConnectionPriority(priority: Int, promise: Promise) {
    // Resolves false without a connection.
    promise.resolve(connection?.requestConnectionPriority(priority) ?: false)
  }

  companion object {
    private const val LOG_TAG = "BleManager"
    /**
     * The IV plus the 4-byte ciphertext length; with a 12-byte IV, a header is 16 bytes.
     */
    private const val FRAME_HEADER_SIZE = AesGcmCrypto.IV_SIZE + 4

    /**
     * Volatile so the unlocked first check in init sees a fully built manager.
     */
    @Volatile
    private var instance: BleManager? = null

    /** The first context wins; its application context is kept. */
    fun init(context: Context): BleManager =
        instance ?: synchronized(this) {
          // Checked again under the lock, so two first calls create only one manager.
          instance ?: BleManager(context.applicationContext).also { instance = it }
        }

    /** Throws if init has not run yet. */
    fun getInstance(): BleManager = instance!!
  }
}
