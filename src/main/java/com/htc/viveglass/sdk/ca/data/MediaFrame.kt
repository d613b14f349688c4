package com.htc.viveglass.sdk.ca.data

import java.nio.ByteBuffer

/**
 * Represents a single media frame decoded from the CA audio/video streaming packet stream.
 *
 * @property offset The start offset of the frame data in [data].
 * @property size The effective length of the frame data after the offset.
 * @property presentationTimeUs The [android.media.MediaCodec.BufferInfo.presentationTimeUs].
 * @property flags The [android.media.MediaCodec.BufferInfo.flags].
 * @property data The serialized frame data received from glasses.
 */
class MediaFrame(rawData: ByteArray) {
    val offset: Int
    val size: Int
    var presentationTimeUs: Long // It may be revised later by MediaFrameDispatcher, so we declare it as var.
    val flags: Int
    val data: ByteArray

    init {
        // Layout: offset(4) size(4) presentationTimeUs(8) flags(4), then size payload bytes, so a
        // 0-size frame is 20 bytes.
        val buffer = ByteBuffer.wrap(rawData)

        offset = buffer.int
        size = buffer.int
        presentationTimeUs = buffer.long
        flags = buffer.int
        // Rejects a negative or oversized size before allocation; fewer than 20 header bytes throw
        // BufferUnderflowException earlier.
        require(size >= 0 && size <= buffer.remaining()) { "Frame size $size exceeds available ${buffer.remaining()} bytes" }
        data = ByteArray(size)
        buffer.get(data)
    }
}
