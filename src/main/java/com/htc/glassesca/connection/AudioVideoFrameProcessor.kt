/*
 * Copies encoded media buffers into a bounded queue and hands them to a delegate on a separate
 * worker thread, paced to a target frame rate. The caller invokes checkBuffer for each codec
 * output. It logs the bitrate about once a second, copies the valid region, and enqueues the copy.
 * The worker thread starts at construction and takes frames in order. It waits for or resets a
 * running schedule, then calls onFrameDelegate. release interrupts the worker, which stops
 * delivery and leaves any queued frames undelivered.
 */
package com.htc.glassesca.connection

import android.media.MediaCodec
import com.htc.viveglass.sdk.Log
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

class AudioVideoFrameProcessor(
    private val targetFps: Int = 30,
    private val onFrameDelegate: (ByteBuffer, MediaCodec.BufferInfo) -> Unit,
) {

    private val LOG_INTERVAL_MS = 1000
    private var totalBytes = 0
    private var lastLogTime = System.currentTimeMillis()

    private data class FrameData(val byteBuffer: ByteBuffer, val bufferInfo: MediaCodec.BufferInfo)

    /**
     * Holds at most 100 frames. When the queue is full, checkBuffer drops the new frame instead of
     * blocking.
     */
    private val frameQueue = LinkedBlockingQueue<FrameData>(100)

    private val workerThread = Thread {
        // Integer division, so 30 fps gives 33 ms. targetFps must be positive.
        val frameInterval = 1000 / targetFps
        var lastFrameTimeMs = System.currentTimeMillis()

        try {
            while (!Thread.currentThread().isInterrupted) {
                val frame = frameQueue.take()

                val currentTimeMs = System.currentTimeMillis()
                // If ahead of schedule, wait for the slot. If more than two intervals behind (over
                // 66 ms at 30 fps), restart the schedule from now instead of sending a burst of
                // frames to catch up.
                if (currentTimeMs < lastFrameTimeMs) {
                    Thread.sleep(lastFrameTimeMs - currentTimeMs)
                } else if (currentTimeMs - lastFrameTimeMs > 2 * frameInterval) {
                    // 用於處理jitter 累積的延遲。如果final Fps低於 targetFps就把調整到現在的時間
                    lastFrameTimeMs = currentTimeMs
                }

                onFrameDelegate(frame.byteBuffer, frame.bufferInfo)
                lastFrameTimeMs += frameInterval
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }.apply { 
        name = "FrameWorkerThread" 
        start()
    }

    fun checkBuffer(sourceBuffer: ByteBuffer, sourceInfo: MediaCodec.BufferInfo) {
        totalBytes += sourceInfo.size
        val now = System.currentTimeMillis()
        val elapsed = now - lastLogTime
        if (elapsed >= LOG_INTERVAL_MS) {
            // Bits per millisecond equal kilobits per second: 250,000 bytes in 1000 ms gives 2000.
            val mbps = (totalBytes * 8) / elapsed
            Log.i(LOG_TAG, "Current Bitrate: $mbps kbps")
            totalBytes = 0
            lastLogTime = now
        }

        // The copy lets the codec reuse its buffer right away, and the original position and limit
        // are restored.
        val safeBuffer: ByteBuffer = ByteBuffer.allocate(sourceInfo.size)
        val oriPos = sourceBuffer.position()
        val oriLimit = sourceBuffer.limit()
        sourceBuffer.position(sourceInfo.offset)
        sourceBuffer.limit(sourceInfo.offset + sourceInfo.size)
        safeBuffer.put(sourceBuffer)
        safeBuffer.flip()
        sourceBuffer.limit(oriLimit)
        sourceBuffer.position(oriPos)

        val safeBufferInfo = MediaCodec.BufferInfo()
        safeBufferInfo.set(0, sourceInfo.size, sourceInfo.presentationTimeUs, sourceInfo.flags)

        val frameData = FrameData(safeBuffer, safeBufferInfo)

        if (!frameQueue.offer(frameData)) {
            Log.i(LOG_TAG, "Queue full, frame dropped!")
        }
    }

    fun release() {
        workerThread.interrupt()
    }

    companion object {
        private const val LOG_TAG = "AudioVideoFrameProcessor"
    }
}
