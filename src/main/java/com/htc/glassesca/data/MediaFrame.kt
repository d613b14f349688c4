/*
 * Parses a media frame from big-endian bytes: an int offset, an int size, a long timestamp and an
 * int flags field (20 bytes in all), followed by a payload of size bytes.
 */
package com.htc.glassesca.data

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

class MediaFrame(rawData: ByteArray) {
  val offset: Int
  val size: Int
  val data: ByteArray
  var presentationTimeUs: Long
  val flags: Int

  init {
    val inputBuffer = ByteBuffer.wrap(rawData)
    offset = inputBuffer.int
    size = inputBuffer.int
    presentationTimeUs = inputBuffer.long
    flags = inputBuffer.int
    // A negative size, or one larger than the bytes left after the header, is rejected. A header
    // shorter than 20 bytes already throws in the reads above.
    if (size < 0 || size > inputBuffer.remaining()) {
      throw BufferUnderflowException()
    }
    data = ByteArray(size)
    inputBuffer.get(data)
  }
}
