/*
 * Callback that hands over a voice clip by request id, raw bytes and path.
 */
package com.htc.glassesca.mock

interface AssistantArchiveListener {

    fun onReceiveVoice(rid: Int, raw: ByteArray, path : String)

}
