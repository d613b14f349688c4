/*
 * Reassembles media frames from bytes that arrive in arbitrary chunks, where each packet is four
 * zero bytes, a four-byte big-endian payload length, then the payload. addData appends to buffer
 * and rescans from 0, while checkBuffer and decodeData call each other to advance a scan index.
 * header, dataRemaining and dataList carry partial progress across chunks, and a finished payload
 * is parsed as a MediaFrame for the callback.
 */
package com.htc.glassesca.util

import com.htc.glassesca.data.MediaFrame
import com.htc.glassesca.data.MediaType
import com.htc.viveglass.sdk.Log

class StreamingDataDecoder(type: MediaType, private val callback: Callback) {
    private val tag = "${type.value}DataDecoder"
    private var buffer = ByteArray(0)
    private var bufferPosition = 0
    private var header: ByteArray? = null
    /**
     * -1 while the length field is unread; otherwise, the payload bytes still missing.
     */
    private var dataRemaining = -1
    private var dataList = mutableListOf<ByteArray>()

    fun interface Callback {
        fun onFrame(frame: MediaFrame)
    }

    @Synchronized
    fun addData(data: ByteArray) {
        val requiredSize = bufferPosition + data.size
        if (buffer.size < requiredSize) {
            buffer = buffer.copyOf(requiredSize)
        }

        data.copyInto(buffer, destinationOffset = bufferPosition)
        bufferPosition += data.size
        checkBuffer(from = 0)
    }

    private fun checkBuffer(from: Int) {
        var index = from
        // Once all bytes are consumed, compact so bufferPosition drops to 0; with dataRemaining 0,
        // a finished payload must still be decoded, so this is skipped.
        if (index == bufferPosition && dataRemaining != 0) {
            removeBuffer(index)
            return
        }

        // Each packet starts with a 4-byte header that must be all zeros
        if (header == null) {
            val to = index + 4
            header = getBytes(index, to)
            if (header == null) {
                // With fewer than four header bytes, keep them at the front and wait for more
                // data.
                removeBuffer(index)
                return
            }
            index = to
        }

        header!!.forEach {
            if (it != 0x00.toByte()) {
                Log.i(tag, "Failed to decode streaming data: Invalid header")
                // A non-zero header byte discards all buffered data and decoding state.
                reset()
                return
            }
        }
        decodeData(index)
    }

    private fun removeBuffer(index: Int) {
        if (index > 0) {
            // Moves bytes from index up to the old end to offset 0; with end 10 and index 8, 2
            // bytes remain and bufferPosition becomes 2.
            bufferPosition -= index
            buffer.copyInto(buffer, startIndex = index, endIndex = bufferPosition + index)
        }
    }

    private fun decodeData(index: Int) {
        if (dataRemaining < 0) {
            // 4-byte big-endian payload size follows the header
            val to = index + 4
            // If too few bytes hold the length, this yields 0, and the last branch keeps the
            // partial length at the front.
            dataRemaining = getBytes(index, to)?.let { toInt(it) } ?: 0
            if (dataRemaining < 0) {
                Log.i(tag, "Failed to decode streaming data: Invalid size")
                reset()
                return
            }
            if (dataRemaining > 0) {
                checkBuffer(to)
                return
            }
            // A zero-length packet yields no frame; decoding continues after it.
            if (to <= bufferPosition) {
                reset(buffer = false)
                checkBuffer(from = to)
                return
            }
            dataRemaining = -1
            removeBuffer(index)
            return
        }

        if (dataRemaining > 0) {
            if (index < bufferPosition) {
                // Takes what is available up to the missing count; with 3 missing and 2 available,
                // it adds 2 and leaves 1 for the next chunk.
                val to = (index + dataRemaining).takeIf { it <= bufferPosition } ?: bufferPosition
                dataList.add(getBytes(index, to)!!)
                dataRemaining -= to - index
                checkBuffer(from = to)
            }
            return
        }

        if (decodeMediaFrame()) {
            reset(buffer = false)
            checkBuffer(from = index)
        } else {
            reset()
        }
    }

    private fun decodeMediaFrame(): Boolean {
        try {
            // A parsed frame is rejected if its size differs from its data length or any field is
            // negative.
            val data = dataList.fold(byteArrayOf()) { data, element -> data + element }
            val frame = MediaFrame(data)
            if (frame.offset >= 0 && frame.size == frame.data.size &&
                frame.presentationTimeUs >= 0L && frame.flags >= 0) {
                callback.onFrame(frame)
                return true
            }
            Log.i(tag, "Failed to decode media frame: Invalid data")
        } catch (e: Exception) {
            Log.i(tag, "Failed to decode media frame: ${e.message}")
        }
        return false
    }

    /**
     * buffer = false keeps unread bytes so parsing resumes at the next packet; the default
     * discards them too.
     */
    fun reset(buffer: Boolean = true) {
        if (buffer) bufferPosition = 0
        header = null
        dataRemaining = -1
        dataList.clear()
    }

    private fun getBytes(from: Int, to: Int): ByteArray? {
        return if (to <= bufferPosition) buffer.copyOfRange(from, to) else null
    }

    private fun toInt(value: ByteArray): Int {
        return if (value.size == 4) {
            var number = 0
            repeat(4) {
                // Big-endian: bytes 00 00 01 00 give 256, and a set top bit gives a negative
                // value, which decodeData rejects.
                number = number shl 8 or (value[it].toInt() and 0xFF)
            }
            number
        } else {
            -1
        }
    }
}
