/*
 * Turns raw audio and video notification bytes into decoded media buffers for the SDK's streaming
 * callbacks. Each onRead call queues work on that type's single-thread executor. That task appends
 * the bytes to a ByteArrayOutputStream, cuts off whole CHUNK_SIZE packets, decrypts each with the
 * AesGcmCrypto fetched from AuthManager at start, and feeds the plaintext to a
 * StreamingDataDecoder. Decoded frames go to a MediaFrameDispatcher, which passes ByteBuffer and
 * BufferInfo to the StreamingBufferCallback. A non-null callback is what lets data through, so
 * data only counts after a start method has run, and the stop methods clear the callbacks to drop
 * it.
 */
package com.htc.glassesca.connection

import android.media.MediaCodec
import com.htc.glassesca.data.MediaFrame
import com.htc.glassesca.util.MediaFrameDispatcher
import com.htc.glassesca.util.StreamingDataDecoder
import com.htc.glassesca.data.MediaType
import com.htc.viveglass.sdk.Log
import com.htc.viveglass.sdk.auth.AuthManager
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.crypto.AesGcmCrypto
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object StreamingManager : StreamingDataListener {
    private const val LOG_TAG = "StreamingManager"
    /**
     * Byte length of one encrypted packet; incoming bytes are regrouped into slices of exactly
     * this size, however the notifications split them.
     */
    private const val CHUNK_SIZE = 4124
    /**
     * Read on both executor threads by decrypt, set by the start methods and cleared by stop;
     * while it is null every packet is dropped.
     */
    @Volatile
    private var aesGcmCrypto: AesGcmCrypto? = null
    @Volatile
    private var videoBufferCallback: StreamingBufferCallback? = null
    @Volatile
    private var audioBufferCallback: StreamingBufferCallback? = null

    /**
     * Each buffer is only touched inside tasks on its own type's executor, so writes, resets and
     * the slicing in processAndDecrypt never overlap.
     */
    private val audioBuffer = ByteArrayOutputStream()
    private val videoBuffer = ByteArrayOutputStream()
    private val audioDecryptExecutor = Executors.newSingleThreadExecutor()
    private val videoDecryptExecutor = Executors.newSingleThreadExecutor()


    /**
     * Frames are dropped once the audio callback is null; the dispatcher declared below is only
     * read when a frame is emitted, after the object is fully initialized.
     */
    private val audioDataDecoder =
        StreamingDataDecoder(MediaType.AUDIO) { frame: MediaFrame ->
            if (audioBufferCallback != null) audioFrameDispatcher.addFrame(
                frame
            )
        }
    private val videoDataDecoder =
        StreamingDataDecoder(MediaType.VIDEO) { frame: MediaFrame ->
            if (videoBufferCallback != null) videoFrameDispatcher.addFrame(
                frame
            )
        }

    private val audioFrameDispatcher =
        MediaFrameDispatcher(MediaType.AUDIO) { buffer: ByteBuffer, info: MediaCodec.BufferInfo ->
            audioBufferCallback?.onReceiveBuffer(buffer, info)
        }

    private val videoFrameDispatcher =
        MediaFrameDispatcher(MediaType.VIDEO) { buffer: ByteBuffer, info: MediaCodec.BufferInfo ->
            videoBufferCallback?.onReceiveBuffer(buffer, info)
        }

    // ========== 供 SDK 的 stream/ 相关接口调用 ==========
    private val isSdkVideoStreaming = AtomicBoolean(false)
    private val isSdkAudioStreaming = AtomicBoolean(false)


    // 启动 SDK 的视频流传输
    fun startVideoStreaming(
        videoCallback: StreamingBufferCallback?,
        audioCallback: StreamingBufferCallback?
    ) {
        // Only the first start takes effect; later calls, and their callbacks, are ignored until
        // stopVideoStreaming resets the flag.
        if (isSdkVideoStreaming.compareAndSet(false, true)) {
            this.videoBufferCallback = videoCallback
            this.audioBufferCallback = audioCallback
            // Resets are queued behind any data already on each executor rather than run here, so
            // they never interleave with a processAndDecrypt in progress.
            videoDecryptExecutor.execute { videoDataDecoder.reset(); videoBuffer.reset() }
            audioDecryptExecutor.execute { audioDataDecoder.reset(); audioBuffer.reset() }
            this.aesGcmCrypto = AuthManager.getAesGcmCrypto()
        }
    }

    // 停止 SDK 的视频流传输
    fun stopVideoStreaming() {
        if (isSdkVideoStreaming.compareAndSet(true, false)) {
            videoFrameDispatcher.shutdown()
            audioFrameDispatcher.shutdown()
            this.videoBufferCallback = null
            this.audioBufferCallback = null
            videoDecryptExecutor.execute { videoBuffer.reset() }
            audioDecryptExecutor.execute { audioBuffer.reset() }
            this.aesGcmCrypto = null
        }
    }

    // 启动 SDK 的音频流传输
    fun startAudioStreaming(audioCallback: StreamingBufferCallback) {
        if (isSdkAudioStreaming.compareAndSet(false, true)) {
            this.audioBufferCallback = audioCallback
            audioDecryptExecutor.execute { audioDataDecoder.reset(); audioBuffer.reset() }
            this.aesGcmCrypto = AuthManager.getAesGcmCrypto()
        }
    }

    // 停止 SDK 的音频流传输
    fun stopAudioStreaming() {
        if (isSdkAudioStreaming.compareAndSet(true, false)) {
            audioFrameDispatcher.shutdown()
            this.audioBufferCallback = null
            audioDecryptExecutor.execute { audioBuffer.reset() }
            // The crypto is kept while the video path, which shares it, is still streaming.
            if (!isSdkVideoStreaming.get()) this.aesGcmCrypto = null
        }
    }

    private fun decrypt(bytes: ByteArray): ByteArray? {
        if (aesGcmCrypto == null) {
            Log.i(LOG_TAG, "decrypt failed: aesGcmCrypto is null")
            return null
        }
        try {
            // If a stop clears the field between the check above and this call, the resulting
            // exception is caught below and also yields null.
            return aesGcmCrypto!!.decrypt(bytes)
        } catch (e: Exception) {
            Log.i(LOG_TAG, "decrypt failed: ${e.message}")
            return null
        }
    }


    private fun processAndDecrypt(type: MediaType, rawData: ByteArray) {
        val byteBuffer = if (type == MediaType.AUDIO) audioBuffer else videoBuffer
        val dataDecoder = if (type == MediaType.AUDIO) audioDataDecoder else videoDataDecoder
        // 将接收到的数据添加到缓存区
        byteBuffer.write(rawData)

        if (byteBuffer.size() >= CHUNK_SIZE) {
            val bufferData = byteBuffer.toByteArray()
            var processedIndex = 0

            // Example: 3000 bytes buffered plus 7000 arriving gives 10000. Two packets covering
            // bytes 0 to 8247 are decrypted, and the remaining 1752 bytes are carried over.
            while (processedIndex + CHUNK_SIZE <= bufferData.size) {
                // 截取一个完整的数据包
                val packet =
                    bufferData.copyOfRange(processedIndex, processedIndex + CHUNK_SIZE)
                processedIndex += CHUNK_SIZE
                // 解密数据包
                val decryptedData = decrypt(packet)
                // A failed packet is skipped, but the loop keeps its fixed stride, so later
                // packets stay aligned.
                if (decryptedData == null) {
                    Log.i(LOG_TAG, "processAndDecrypt $type decrypt failed")
                } else {
                    // 将解密后的数据添加到解码器
                    dataDecoder.addData(decryptedData)
                }
            }

            // 清空当前缓冲区，准备接收下一批数据
            byteBuffer.reset()

            // 如果有未处理的数据，将其重新写入缓冲区
            if (processedIndex < bufferData.size) {
                val lastPacketCount = bufferData.size - processedIndex
                byteBuffer.write(bufferData, processedIndex, lastPacketCount)
            }
        }
    }

    /**
     * Only the first size bytes of the array are appended. The callback check runs on the
     * executor, so data that arrives after a stop is discarded there.
     */
    override fun onReadAudio(data: ByteArray, size: Int) {
        audioDecryptExecutor.execute {
            if (audioBufferCallback != null)
                processAndDecrypt(MediaType.AUDIO, data.copyOf(size))
        }
    }

    override fun onReadVideo(data: ByteArray, size: Int) {
        videoDecryptExecutor.execute {
            if (videoBufferCallback != null)
                processAndDecrypt(MediaType.VIDEO, data.copyOf(size))
        }
    }
}
