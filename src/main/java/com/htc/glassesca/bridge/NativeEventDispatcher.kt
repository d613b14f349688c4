/*
 * Routes named events to listeners. addListener files one listener under each given name, and each
 * dispatch overload calls the same-typed onDispatch on every listener filed under that name, in
 * insertion order. The map and lists are used without locking.
 */
package com.htc.glassesca.bridge

import java.util.LinkedHashMap

class NativeEventDispatcher private constructor() {

  private val listenerMap: MutableMap<String, MutableList<NativeEventListener>> = LinkedHashMap()

  fun addListener(nativeEvents: Array<String>, listener: NativeEventListener): Boolean {
    for (nativeEvent: String in nativeEvents) {
      listenerMap.getOrPut(nativeEvent) { mutableListOf() }.add(listener)
    }
    return true
  }

  /**
   * Drops the first match from each event's list and returns true if any list held it. remove runs
   * before removed is checked, so every list is visited.
   */
  fun removeListener(listener: NativeEventListener): Boolean {
    var removed = false
    for (entryListeners: MutableList<NativeEventListener> in listenerMap.values) {
      if (entryListeners.remove(listener) || removed) {
        removed = true
      }
    }
    return removed
  }

  fun dispatch(nativeEvent: String, data: Map<String, String>) {
    listenerMap[nativeEvent]?.forEach { it.onDispatch(nativeEvent, data) }
  }

  fun dispatch(nativeEvent: String, data: Int) {
    listenerMap[nativeEvent]?.forEach { it.onDispatch(nativeEvent, data) }
  }

  fun dispatch(nativeEvent: String, data: String) {
    listenerMap[nativeEvent]?.forEach { it.onDispatch(nativeEvent, data) }
  }

  companion object {
    private var instance: NativeEventDispatcher? = null

    /**
     * Created lazily on the first call without locking, then reused.
     */
    fun getInstance(): NativeEventDispatcher {
      if (instance != null) {
        return instance!!
      }
      instance = NativeEventDispatcher()
      return instance!!
    }
  }
}
