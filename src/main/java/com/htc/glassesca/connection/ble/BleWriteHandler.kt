/*
 * Splits queued byte arrays into chunks no larger than maxBufferSize for BLE writes, allowing only
 * one chunk in flight at a time. Callers offer arrays, call pollBuffer to take the next chunk, and
 * call onWriteFinish after it is written. A chunk may join the tail of one array with the start of
 * the next. The unsent tail of an array is kept in writeBuffer between writeBufferIndex and
 * writeBufferLen, and later polls send it first. Every method is synchronized on the instance.
 */
package com.htc.glassesca.connection.ble

import com.htc.viveglass.sdk.Log
import java.util.ArrayDeque
import java.util.Queue

/**
 * mtuSize only sets the size of the first, empty writeBuffer; chunk size comes from maxBufferSize.
 */
class BleWriteHandler(val mtuSize: Int) {
    private val writeBytes: Queue<ByteArray> = ArrayDeque()

    private var writeBuffer: ByteArray = ByteArray(mtuSize)
    private var writeBufferIndex = 0
    private var writeBufferLen = 0

    private var isWriting = false
    private var isCheckConnection = false

    /**
     * Chunk limit, starting at 20 until setMTU replaces it.
     */
    private var maxBufferSize: Int = 15 + 5

    @Synchronized
    fun offerBytes(bytes: ByteArray?) {
        Log.d(LOG_TAG, "offerBytes: ${bytes?.size}")
        writeBytes.offer(bytes)
    }

    @Synchronized
    fun pollBuffer(): ByteArray? {
        var result: ByteArray? = null

        // Returns null while a chunk is in flight, until onWriteFinish resets the flag.
        if (!isWriting) {
            // The leftover from the last array fills a whole chunk by itself, so only it is sent
            // and the queue is left alone.
            if (writeBufferLen - writeBufferIndex >= maxBufferSize) {
                // Write a part of the remaining bytes
                result = ByteArray(maxBufferSize)
                System.arraycopy(writeBuffer, writeBufferIndex, result, 0, maxBufferSize)
                writeBufferIndex += maxBufferSize
                isWriting = true
            } else {
                var poll = ArrayDeque<ByteArray>()
                val remainBuffer = ByteArray(writeBufferLen - writeBufferIndex)

                if (remainBuffer.isNotEmpty()) {
                    // put remain bytes to queue
                    poll.offer(remainBuffer)
                    System.arraycopy(writeBuffer, writeBufferIndex, remainBuffer, 0, remainBuffer.size)
                    writeBufferIndex += remainBuffer.size
                }

                var current = remainBuffer.size
                var peek: ByteArray? = writeBytes.poll()
                Log.d(LOG_TAG, "pollBuffer: polled ${peek?.size}")
                while (peek != null) {
                    poll.offer(peek)
                    // Example with limit 20 and queued arrays of 8 and 30 bytes: current goes 0,
                    // then 8, then 8 + min(30, 12) = 20, and the loop stops, so the chunk holds 8
                    // + 12 bytes.
                    current += peek.size.coerceAtMost(maxBufferSize - current)
                    if (current >= maxBufferSize) {
                        break
                    } else {
                        peek = writeBytes.poll()
                    }
                }

                if (!poll.isEmpty()) {
                    result = ByteArray(current)
                    var next = poll.poll()
                    var index = 0

                    while (next != null) {
                        val copyLength = next.size.coerceAtMost(result.size - index)
                        System.arraycopy(next, 0, result, index, copyLength)
                        // Each piece becomes writeBuffer in turn, so only the last piece's tail
                        // stays (in the example, index 12 of 30) and is sent first on the next
                        // poll.
                        writeBuffer = next
                        writeBufferIndex = copyLength
                        writeBufferLen = next.size
                        index += copyLength
                        next = poll.poll()
                    }
                    // Not reached when nothing is left over and the queue is empty; the result is
                    // then null and the flag stays false.
                    isWriting = true
                }
            }
        }
        Log.d(LOG_TAG, "pollBuffer: returning ${result?.size}")
        return result
    }

    @Synchronized
    fun clear() {
        // maxBufferSize is not reset here, so a size set by setMTU still applies.
        writeBytes.clear()
        writeBufferIndex = 0
        writeBufferLen = 0
        isWriting = false
    }

    @Synchronized
    fun isWriting(): Boolean = isWriting

    @Synchronized
    fun onWriteFinish() {
        isWriting = false
    }

    @Synchronized
    fun setMTU(mtu: Int) {
        Log.d(LOG_TAG, "setMTU $mtu")
        // Example: an MTU of 23 gives 18-byte chunks.
        maxBufferSize = mtu - 5
    }

    companion object {
        private const val LOG_TAG = "BleWriteHandler"
    }
}
