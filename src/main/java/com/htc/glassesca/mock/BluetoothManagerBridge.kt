/*
 * Relays native Bluetooth events to Kotlin listeners. enableNativeEventMonitor registers handlers
 * for BLE and for the audio and video SPP channels, converts each integer to a ConnectionState by
 * ordinal, and passes the result to listeners kept in copy-on-write lists. The BLE handler also
 * keeps the last connected flag. Each add method returns a Subscription whose remove drops that
 * listener.
 */
package com.htc.glassesca.mock

import android.content.Context
import com.htc.glassesca.bridge.BluetoothModule
import com.htc.glassesca.connection.ConnectionState
import java.util.concurrent.CopyOnWriteArrayList

object BluetoothManagerBridge {

  /**
   * Copy-on-write, so listeners can be added or removed while events are being delivered.
   */
  var bleStateListeners = CopyOnWriteArrayList<BleStateListener>()
  var connected = false

  interface BleStateListener {
    fun onBleStateChanged(isConnected: Boolean)
  }

  fun addBleStateListener(listener : BleStateListener): Subscription {

    bleStateListeners.add(listener)

    return object: Subscription {
      override fun remove() {
        // Removes only the first equal entry, so a listener added twice needs two removals.
        val idx = bleStateListeners.indexOf(listener)
        if (idx >= 0) {
          bleStateListeners.removeAt(idx)
        }
      }
    }
  }

  var btSppStateListeners = CopyOnWriteArrayList<BtSppStateListener>()

  interface BtSppStateListener {
    fun onBtSppStateChanged(type: BtSppChannelType, isConnected: Boolean)
  }

  fun addBtSppStateListener(listener : BtSppStateListener): Subscription {

    btSppStateListeners.add(listener)

    return object: Subscription {
      override fun remove() {
        val idx = btSppStateListeners.indexOf(listener)
        if (idx >= 0) {
          btSppStateListeners.removeAt(idx)
        }
      }
    }
  }

  /**
   * Enable native event monitor.  Do not remove listeners.
   */
  fun enableNativeEventMonitor(context: Context) {
    BluetoothModule.getInstance().addListener("event_ble_connection_state_changed", { value ->
      if (value is Int) {
        // The int is the enum ordinal; a value outside the range of the entries throws.
        val state = ConnectionState.entries[value]
        when (state) {
          ConnectionState.CONNECTED -> {
            connected = true
          }
          ConnectionState.DISCONNECTED -> {
            connected = false
          }
          else -> {}
        }
        // Listeners are called for every BLE event, intermediate states included, with the last
        // settled flag; for example, CONNECTING after CONNECTED still reports true.
        bleStateListeners.stream().forEach { listener ->
          listener.onBleStateChanged(connected)
        }
      }
    })

    BluetoothModule.getInstance().addListener("event_bt_spp_audio_connection_state_changed", { value ->
      if (value is Int) {
        dispatchBtSppState(BtSppChannelType.AUDIO, ConnectionState.entries[value])
      }
    })

    BluetoothModule.getInstance().addListener("event_bt_spp_video_connection_state_changed", { value ->
      if (value is Int) {
        dispatchBtSppState(BtSppChannelType.VIDEO, ConnectionState.entries[value])
      }
    })
  }

  /**
   * Only settled states reach the listeners: CONNECTED as connected, DISCONNECTED and ERROR as not.
   */
  private fun dispatchBtSppState(type: BtSppChannelType, state: ConnectionState) {
    if (state == ConnectionState.CONNECTING || state == ConnectionState.DISCONNECTING) {
      return
    }
    btSppStateListeners.stream().forEach { listener ->
      listener.onBtSppStateChanged(type, state == ConnectionState.CONNECTED)
    }
  }
}
