/*
 * Receives dispatched events through one overload for each data type the dispatcher can send.
 */
package com.htc.glassesca.bridge

interface NativeEventListener {

  fun onDispatch(nativeEvent: String, data: Map<String, String>)

  fun onDispatch(nativeEvent: String, data: Int)

  fun onDispatch(nativeEvent: String, data: String)
}
