package com.htc.viveglass.sdk.ca.util

import com.htc.viveglass.sdk.ca.data.MediaFrame
import com.htc.viveglass.sdk.ca.data.MediaType

/**
 * Decodes the [ByteArray] data received from the CA audio/video streaming packet stream and gets the [MediaFrame].
 *
 * @property tag The tag for logging.
 * @property buffer The buffer [ByteArray] to receive chunks of the data.
 * @property bufferPosition The limit position of the [buffer], indicating the remaining length of data in the [buffer].
 * @property header The 4 byte header value of each frame [ByteArray], which should be empty. Null if not yet parsed.
 * @property dataRemaining The remaining byte length of the frame data. -1 if not yet parsed.
 * @property dataList The [MediaFrame] data will be collected by serial.
 * @property callback The [MediaFrame] receiver.
 */
internal class StreamingDataDecoder(type: MediaType, private val callback: Callback) {
    private val tag = type.value + "DataDecoder"
    private var buffer = ByteArray(0)
    private var bufferPosition = 0
    private var header: ByteArray? = null
    private var dataRemaining = -1
    private val dataList = mutableListOf<ByteArray>()

    /**
     * Adds the data from glasses to the [buffer] chunk after chunk.
     *
     * @param data The new chunk received from glasses.
     */
    @Synchronized
    fun addData(data: ByteArray) {
        // Stream format per frame: four zero bytes, a 4-byte big-endian length, then that many
        // bytes parsed as a MediaFrame.
        val length = data.size

        // Extend the buffer size if needed
        if (buffer.size < bufferPosition + length) {
            val newBuffer = ByteArray(bufferPosition + length)
            System.arraycopy(buffer, 0, newBuffer, 0, bufferPosition)
            buffer = newBuffer
        }

        // Append the received data chunk to the buffer
        System.arraycopy(data, 0, buffer, bufferPosition, length)
        bufferPosition += length

        // Parsing restarts at 0 because each pass compacts consumed bytes to the buffer front.
        checkBuffer(0)
    }

    /**
     * Verifies the [header] of the start of each frame.
     *
     * @param from The position to start checking from. It should not be a position after [bufferPosition].
     */
    private fun checkBuffer(from: Int) {
        var position = from
        // All bytes consumed: shift nothing left over and wait for more data.
        if (position == bufferPosition && dataRemaining != 0) {
            removeBuffer(position)
            return
        }

        // Frame data assembly normally:
        // - Parse the header, it should be empty bytes, so continue to start decoding data
        // - Otherwise, reset the state to search for next available header
        // - Reset after we got one frame, and then continue checking from this position
        if (header == null) {
            header = getBytes(position, position + 4)
            // Fewer than four bytes so far: discard what was consumed and wait; header stays null
            // for the retry.
            if (header == null) {
                removeBuffer(position)
                return
            }
            position += 4
        }

        for (byte in header!!) {
            if (byte != 0.toByte()) {
                // A non-zero header drops every buffered byte, not just this one, and
                // resynchronises on the next chunk.
                reset()
                return
            }
        }

        decodeData(position)
    }

    /**
     * Removes the finished buffer [from] 0 to the start of next frame.
     */
    private fun removeBuffer(from: Int) {
        if (from > 0) {
            // Shifts the unread tail to index 0; for example, bufferPosition 30 and from 12 leave
            // 18 bytes at 0..17.
            bufferPosition -= from
            System.arraycopy(buffer, from, buffer, 0, bufferPosition)
        }
    }

    /**
     * Starts to parse the [dataRemaining] length first, and copy the following data.
     *
     * @param from The position to start checking from. It should not be a position after [bufferPosition].
     */
    private fun decodeData(from: Int) {
        var position = from
        // At the beginning, it is still in the initial state waiting for the data length.
        // After that, [dataRemaining] will indicate that we should collect data to [dataList].
        if (dataRemaining < 0) {
            val lengthData = getBytes(position, position + 4)
            // An incomplete length field yields 0, which drops to the last branch below and waits
            // for more data.
            dataRemaining = if (lengthData != null) {
                toInt(lengthData)
            } else {
                0
            }
            // A length of 0x80000000 or more reads as negative and resets the decoder.
            if (dataRemaining < 0) {
                reset()
                return
            }
            if (dataRemaining > 0) {
                checkBuffer(position + 4)
            } else if (lengthData != null) { // If we got a 0 bytes frame data, just clean up the buffer and continue searching for the next one.
                reset(buffer = false)
                checkBuffer(position + 4)
            } else {
                dataRemaining = -1
                // Only the bytes before the length field are dropped, and header is kept, so the
                // next call rereads the length there.
                removeBuffer(position)
            }
        } else if (dataRemaining > 0) {
            // We reached the end of the [buffer], so we first check the [dataRemaining]
            if (position >= bufferPosition) {
                return
            }
            // The remaining data will be collected to [dataList] in following iterations.
            // Set the endCutPosition to the end of data if it will be reached.
            val endCutPosition = if (position + dataRemaining <= bufferPosition) {
                position + dataRemaining
            } else {
                bufferPosition
            }
            dataList.add(getBytes(position, endCutPosition)!!)
            dataRemaining -= (endCutPosition - position)

            // Recursion continues parsing with the existing header still set, skipping the header
            // check.
            checkBuffer(endCutPosition)
        } else { // dataRemaining == 0
            // Finished collecting bytes for this frame. We can decode it now and then continue checking [buffer] to decode the following frame if there is any.
            if (decodeMediaFrame()) {
                // Keep the buffer, to allow checking the following frame
                reset(buffer = false)
                // Keep buffered bytes; header and length are cleared so the next frame's header is
                // parsed from position.
                checkBuffer(position)
            } else {
                reset()
            }
        }
    }

    /**
     * Decode the [MediaFrame] from [dataList] and passes it to registered listeners.
     */
    private fun decodeMediaFrame(): Boolean {
        try {
            // Create new ByteArray and copy bytes of frame data from [dataList]
            var frameData = byteArrayOf()
            for (bytes in dataList) {
                frameData += bytes
            }
            val mediaFrame = MediaFrame(frameData)

            // Filter out invalid frames. We requires offset and presentationTime >= 0.
            if (mediaFrame.offset >= 0 && mediaFrame.size == mediaFrame.data.size && mediaFrame.presentationTimeUs >= 0 && mediaFrame.flags >= 0) {
                callback.onFrame(mediaFrame)
                return true
            }
        } catch (e: Exception) { }
        return false
    }

    /**
     * Cleans up the states, [bufferPosition], [header], [dataRemaining] and [dataList], to reset the decoder.
     *
     * @param buffer Whether to also clear the [buffer] by resetting [bufferPosition].
     */
    fun reset(buffer: Boolean = true) {
        if (buffer) {
            // Only the logical length is cleared; the array keeps its capacity for reuse.
            bufferPosition = 0
        }
        header = null
        dataRemaining = -1
        dataList.clear()
    }

    /**
     * Extracts [ByteArray] from [buffer].
     *
     * @param from The start position (inclusive) to extract, should be a position before [bufferPosition].
     * @param to The end position (exclusive) to extract, should be a position before and equal to [bufferPosition].
     */
    private fun getBytes(from: Int, to: Int): ByteArray? {
        return if (to <= bufferPosition) {
            buffer.copyOfRange(from, to)
        } else {
            null
        }
    }

    /**
     * Converts a big-endian [ByteArray] to [Int].
     */
    private fun toInt(bytes: ByteArray): Int {
        if (bytes.size == 4) {
            var data = 0
            for (i in 0..3) {
                // For example, bytes 00 00 01 02 give 258.
                data = data shl 8 or (bytes[i].toInt() and 0xFF)
            }
            return data
        }

        return -1
    }

    internal interface Callback {
        fun onFrame(frame: MediaFrame)
    }
}
