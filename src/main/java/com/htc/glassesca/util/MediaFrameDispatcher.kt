/*
 * Plays queued media frames back in real time on one worker thread, passing each to the callback
 * as a wrapped ByteBuffer with a MediaCodec BufferInfo. addFrame enqueues a frame, and its first
 * call while stopped starts the worker, which blocks on the queue and sleeps until each frame's
 * rebased timestamp is due. shutdown interrupts the worker, drops queued frames and clears the
 * timing baseline, so the next addFrame starts a fresh session.
 */
package com.htc.glassesca.util

import android.media.MediaCodec.BufferInfo
import com.htc.glassesca.data.MediaFrame
import com.htc.glassesca.data.MediaType
import com.htc.viveglass.sdk.Log
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

class MediaFrameDispatcher(type: MediaType, private val callback: Callback) {
    private val tag = "${type.value}FrameDispatcher"
    private val queue = LinkedBlockingQueue<MediaFrame>()
    private val isRunning = AtomicBoolean(false)
    private var executor: ExecutorService? = null
    /**
     * Wall-clock time and presentation timestamp of the first paced frame; -1 means not yet set.
     */
    private var firstFrameNanos = -1L
    private var firstFrameMicros = -1L

    fun interface Callback {
        fun onFrame(buffer: ByteBuffer, info: BufferInfo)
    }

    fun addFrame(frame: MediaFrame) {
        queue.offer(frame)
        // Only the call that flips isRunning from false to true creates the executor; other calls
        // just enqueue.
        if (isRunning.compareAndSet(false, true)) {
            executor = Executors.newSingleThreadExecutor().apply {
                execute {
                    try {
                        // The first frame goes out at once with timestamp 0 and does not set the
                        // baseline, so pacing starts with the second frame.
                        var frame = queue.take()
                        val buffer = ByteBuffer.wrap(frame.data)
                        val info = BufferInfo().apply {
                            set(frame.offset, frame.size, 0, frame.flags)
                        }
                        callback.onFrame(buffer!!, info)
                        while (isRunning.get()) {
                            frame = queue.take()
                            if (firstFrameNanos == -1L) {
                                firstFrameNanos = System.nanoTime()
                            }
                            if (firstFrameMicros == -1L) {
                                firstFrameMicros = frame.presentationTimeUs
                            }

                            // Timestamps become offsets from the baseline: with a baseline of
                            // 1,000,000 µs, a frame at 1,033,000 µs gets 33,000, and earlier
                            // frames are clamped to 0.
                            if (frame.presentationTimeUs >= firstFrameMicros) {
                                frame.presentationTimeUs -= firstFrameMicros
                            } else {
                                Log.i(tag, "Unexpected frame timestamp: ${frame.presentationTimeUs} < $firstFrameMicros")
                                frame.presentationTimeUs = 0L
                            }
                            // If 20,000 µs have passed and the frame is due at 33,000, the worker
                            // sleeps 13 ms; waits under 1 ms and late frames are sent at once.
                            val elapsedMicros = (System.nanoTime() - firstFrameNanos) / 1000L
                            val remainingMicros = frame.presentationTimeUs - elapsedMicros
                            if (remainingMicros >= 1000L) {
                                Thread.sleep(remainingMicros / 1000L)
                            }

                            val buffer = ByteBuffer.wrap(frame.data)
                            val info = BufferInfo().apply {
                                set(frame.offset, frame.size, frame.presentationTimeUs, frame.flags)
                            }
                            callback.onFrame(buffer!!, info)
                        }
                    } catch (e: InterruptedException) {
                        Log.i(tag, "Media frame dispatching interrupted")
                    }
                }
            }
        }
    }

    fun shutdown() {
        if (isRunning.compareAndSet(true, false)) {
            executor?.shutdownNow()
            executor = null
            queue.clear()
            firstFrameNanos = -1L
            firstFrameMicros = -1L
        }
    }

    fun dispatcherState(): String {
        val isRunning = isRunning.get()
        return "$tag (isRunning: $isRunning, queuedFrames: ${queue.size}, firstFrameNanos: $firstFrameNanos, firstFrameMicros: $firstFrameMicros)"
    }
}
