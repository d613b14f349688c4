/*
 * Sends JSON commands and routes their replies by request id. dispatch registers a callback under
 * the command's rid and then sends the command over BLE. The listener set up by the context
 * constructor parses each incoming command of one message type and invokes the callback stored for
 * its rid. Commands with no stored callback go to the optional listener.
 */
package com.htc.glassesca.mock

import android.content.Context
import com.htc.glassesca.connection.ble.BleManager
import com.htc.viveglass.sdk.Log

open class BaseDeviceManager {
  open var LOG_TAG = "BaseDeviceManager"

  lateinit var mContext: Context

  val COMMAND_TIMEOUT_MSEC = 15000L

  /**
   * Keyed by rid, so a later command with the same rid replaces the earlier callback.
   */
  var callbacks: MutableMap<Int, (Any) -> Boolean> = HashMap()
  var subscription: Subscription? = null

  constructor()

  constructor(context: Context, msgType: String, listener: CommandListener?) {
    mContext = context

    subscription = CommandManager.addCommandListener(msgType, object: CommandListener {
      override fun onReceiveCommand(jsonStr: String) {
        val data = CommandHelper.parseJSON(jsonStr)
        if (data != null) {
          val callback = callbacks.get(data.rid)
          if (callback != null) {
            // A callback returning true is done and is dropped
            if (callback.invoke(jsonStr)) {
              callbacks.remove(data.rid)
            }
          }
          else {
            listener?.onReceiveCommand(jsonStr)
          }
        }
      }
    })
  }

  fun dispatch(jsonStr: String, callback: (Any) -> Boolean): Boolean {
    // Nothing is sent when the rid is invalid.
    if (addCallback(jsonStr, callback) == false) {
      return false
    }

    BleManager.getInstance().sendCommand(jsonStr)
    return true
  }

  fun addCallback(jsonStr: String, callback: (Any) -> Boolean): Boolean {
    // A negative rid marks an invalid command.
    val rid = CommandHelper.parseRID(jsonStr)
    if (rid < 0) {
      Log.i(LOG_TAG, "addCallback: Invalid rid " + rid)
      return false
    }
    callbacks.put(rid, callback)
    return true
  }
}
