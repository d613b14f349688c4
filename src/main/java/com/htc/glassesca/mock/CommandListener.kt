package com.htc.glassesca.mock

/**
 * Fallback receiver for incoming commands that no pending rid callback claims.
 */
interface CommandListener {
  /**
   * Executed when receiving a command from remote
   * @param jsonStr an JSONObject as String remote send
   */
  fun onReceiveCommand(jsonStr : String)
}
