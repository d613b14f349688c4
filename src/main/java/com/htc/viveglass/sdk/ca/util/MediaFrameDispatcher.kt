package com.htc.viveglass.sdk.ca.util

import android.media.MediaCodec
import com.htc.viveglass.sdk.ca.data.MediaFrame
import com.htc.viveglass.sdk.ca.data.MediaType
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Dispatches [MediaCodec] frames with interval matching the presentation time between each frame.
 *
 * @property tag The tag for logging.
 * @property queue The queue for frames.
 * @property isRunning The indicator of the main worker is running.
 * @property executor The worker to call [Callback.onFrame] to [callback].
 * @property firstFrameNanos The system time of the first frame received in nanoseconds.
 * @property firstFrameMicros The presentation time of the first frame in microseconds.
 * @property callback The [MediaCodec] frame receiver.
 */
internal class MediaFrameDispatcher(type: MediaType, private val callback: Callback) {
    /**
     * For example, VIDEO gives the tag "VideoFrameDispatcher".
     */
    private val tag = type.value + "FrameDispatcher"
    private val queue = LinkedBlockingQueue<MediaFrame>()
    private val isRunning = AtomicBoolean(false)
    private var executor: ExecutorService? = null
    private var firstFrameNanos: Long = -1
    private var firstFrameMicros: Long = -1

    /**
     * Adds a [MediaCodec] frame to the queue for later dispatch.
     */
    fun addFrame(frame: MediaFrame) {
        // Queued before starting the worker, so the first take() always has this frame.
        queue.offer(frame)

        // Create an executor on a new thread when the first frame was received.
        if (isRunning.compareAndSet(false, true)) {
            executor = Executors.newSingleThreadExecutor().apply {
                execute {
                    try {
                        var mediaFrame = queue.take()
                        var byteBuffer = ByteBuffer.wrap(mediaFrame.data)
                        var bufferInfo = MediaCodec.BufferInfo()
                        bufferInfo.set(
                            mediaFrame.offset,
                            mediaFrame.size,
                            0L, // Dispatch the first frame with presentationTimeUs = 0.
                            mediaFrame.flags
                        )
                        // The first frame goes out immediately; the pacing clocks are anchored on
                        // the next frame, not this one.
                        callback.onFrame(byteBuffer, bufferInfo)

                        // Dispatch following frames with interval matching the presentation time between each frame.
                        while (isRunning.get()) {
                            mediaFrame = queue.take()

                            // Both anchors are taken from the second frame, so it is dispatched
                            // with presentationTimeUs 0 as well.
                            if (firstFrameNanos == -1L) {
                                firstFrameNanos = System.nanoTime()
                            }

                            if (firstFrameMicros == -1L) {
                                firstFrameMicros = mediaFrame.presentationTimeUs
                            }

                            // Rebases timestamps on the anchor; for example, an anchor of
                            // 5_000_000 and a frame at 5_040_000 become 40_000.
                            if (mediaFrame.presentationTimeUs >= firstFrameMicros) {
                                mediaFrame.presentationTimeUs -= firstFrameMicros
                            } else {
                                // The [MediaCodec.BufferInfo.presentationTimeUs] should be increasing monotonically.
                                // Set presentationTimeUs = 0 if we received a frame with smaller presentation time.
                                mediaFrame.presentationTimeUs = 0
                            }

                            // Elapsed wall time since the anchor frame; for example, 30_000_000 ns
                            // is 30_000 us.
                            val interval = (System.nanoTime() - firstFrameNanos) / 1000 // in microseconds;
                            val delay = mediaFrame.presentationTimeUs - interval
                            // A frame 40_000 us ahead of 30_000 us elapsed sleeps 10 ms; late
                            // frames or gaps under 1 ms are sent at once.
                            if (delay >= 1000) { // Sleep only on millisecond interval
                                Thread.sleep(delay / 1000)
                            }
                            byteBuffer = ByteBuffer.wrap(mediaFrame.data)
                            bufferInfo = MediaCodec.BufferInfo()
                            bufferInfo.set(
                                mediaFrame.offset,
                                mediaFrame.size,
                                mediaFrame.presentationTimeUs,
                                mediaFrame.flags
                            )

                            callback.onFrame(byteBuffer, bufferInfo)
                        }
                    } catch (e: InterruptedException) { }
                }
            }
        }
    }

    /**
     * Ends the [executor] so that following frames will start a new [executor].
     */
    fun shutdown() {
        // Only one caller tears down; clearing the anchors lets the next addFrame start fresh
        // timing.
        if (isRunning.compareAndSet(true, false)) {
            executor?.shutdownNow()
            executor = null
            queue.clear()
            firstFrameNanos = -1
            firstFrameMicros = -1
        }
    }

    /**
     * Formats the frame dispatcher states for logging.
     */
    fun dispatcherState() =
        "$tag (" +
            "isRunning: ${isRunning.get()}, " +
            "queuedFrames: ${queue.size}, " +
            "firstFrameNanos: $firstFrameNanos, " +
            "firstFrameMicros: $firstFrameMicros)"

    internal interface Callback {
        fun onFrame(buffer: ByteBuffer, info: MediaCodec.BufferInfo)
    }
}
