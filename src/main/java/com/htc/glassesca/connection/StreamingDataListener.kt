package com.htc.glassesca.connection

/**
 * Receives video and audio payloads as byte arrays with sizes.
 */
interface StreamingDataListener {
    fun onReadVideo(data: ByteArray, size: Int)
    fun onReadAudio(data: ByteArray, size: Int)
}
