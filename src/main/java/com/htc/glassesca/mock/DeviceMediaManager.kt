/*
 * DeviceMediaManager is a process-wide singleton that sends media commands over the "media"
 * channel of BaseDeviceManager and turns each asynchronous reply into the result of a suspend
 * function. The commands are starting and stopping video or audio streaming and requesting a
 * photo. Each method builds its command with CommandHelper and passes it, with a callback, to
 * dispatch. It then suspends until the callback parses the JSON reply with Gson, dispatch reports
 * failure, or COMMAND_TIMEOUT_MSEC runs out. Unsolicited messages reach the listener given to the
 * superclass, which only logs them. init must run before getInstance.
 */
package com.htc.glassesca.mock

import android.content.Context
import com.google.gson.Gson
import com.htc.viveglass.sdk.Log
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DeviceMediaManager internal constructor(
    context: Context
) : BaseDeviceManager(context, "media", object : CommandListener {
    /**
     * The listener is built as a constructor argument, before the instance exists, so it keeps its
     * own tag instead of reading the overriding LOG_TAG property.
     */
    val LOG_TAG = "DeviceMediaManager"

    /**
     * Nothing is stored or forwarded: a "notify_changed" action is logged under GET_DEVICE_STATUS,
     * and every other action is logged under OTHER.
     */
    override fun onReceiveCommand(jsonStr: String) {
        val jsonObj = CommandHelper.parseJSON(jsonStr)
        when {
            jsonObj.action == "notify_changed" -> {
                Log.i(LOG_TAG, "GET_DEVICE_STATUS: $jsonStr")
            }
            else -> {
                Log.i(LOG_TAG, "OTHER: $jsonStr")
            }
        }
    }
}) {

    companion object {

        @Volatile
        private var instance: DeviceMediaManager? = null

        fun init(context: Context): DeviceMediaManager {
            // Double-checked locking: the unlocked read returns an existing instance quickly, and
            // the recheck inside the lock makes sure concurrent first calls create only one. Later
            // calls ignore their context.
            return instance ?: synchronized(this) {
                instance ?: DeviceMediaManager(context).also {
                    instance = it
                }
            }
        }

        fun getInstance(): DeviceMediaManager {
            // Throws NullPointerException if init has not run yet.
            return instance!!
        }
    }

    override var LOG_TAG = "DeviceMediaManager"

    // If no reply arrives in time, withTimeout throws TimeoutCancellationException and cancels the
    // suspended continuation.
    suspend fun startStreaming(format: StreamingManagerBridge.StreamingFormat, isShortcut: Boolean): Int = withTimeout(
        COMMAND_TIMEOUT_MSEC
    ) {
        suspendCancellableCoroutine { cont: CancellableContinuation<Int> ->

            val command = CommandHelper.genStartStreaming(format)
            // Only String replies are parsed. Any other type is ignored, so the caller waits until
            // the timeout. The isActive check ignores a reply that arrives after cancellation, or
            // a second reply.
            val resultCallback: (Any) -> Boolean = { result ->
                if (result is String) {
                    val json: Commands.JsonBaseRes = Gson().fromJson(result, Commands.JsonBaseRes::class.java)
                    if (cont.isActive) {
                        // The status code is read from the first metadata entry. An empty list
                        // throws inside the callback rather than in the caller.
                        cont.resume(json.metadata[0].result)
                    }
                }
                true
            }
            // A null command throws here. A false return from dispatch means no reply will come,
            // so the caller fails at once.
            if (!dispatch(command!!, resultCallback)) {
                if (cont.isActive) {
                    cont.resumeWithException(Exception("dispatch failed"))
                }
            }
        }

    }

    // Same flow as startStreaming, with a stop command that takes no arguments.
    suspend fun stopStreaming(): Int = withTimeout(COMMAND_TIMEOUT_MSEC) {
        suspendCancellableCoroutine { cont: CancellableContinuation<Int> ->

            val command = CommandHelper.genStopStreaming()
            val resultCallback: (Any) -> Boolean = { result ->
                if (result is String) {
                    val json: Commands.JsonBaseRes = Gson().fromJson(result, Commands.JsonBaseRes::class.java)
                    if (cont.isActive) {
                        cont.resume(json.metadata[0].result)
                    }
                }
                true
            }
            if (!dispatch(command!!, resultCallback)) {
                if (cont.isActive) {
                    cont.resumeWithException(Exception("dispatch failed"))
                }
            }
        }

    }

    // Same flow as startStreaming, using an audio format.
    suspend fun startAudioStreaming(format: StreamingManagerBridge.AudioStreamingFormat, isShortcut: Boolean): Int = withTimeout(
        COMMAND_TIMEOUT_MSEC
    ) {
        suspendCancellableCoroutine { cont: CancellableContinuation<Int> ->

            val command = CommandHelper.genStartAudioStreaming(format)
            val resultCallback: (Any) -> Boolean = { result ->
                if (result is String) {
                    val json: Commands.JsonBaseRes = Gson().fromJson(result, Commands.JsonBaseRes::class.java)
                    if (cont.isActive) {
                        cont.resume(json.metadata[0].result)
                    }
                }
                true
            }
            if (!dispatch(command!!, resultCallback)) {
                if (cont.isActive) {
                    cont.resumeWithException(Exception("dispatch failed"))
                }
            }
        }

    }

    // Same flow as stopStreaming, for the audio stream.
    suspend fun stopAudioStreaming(): Int = withTimeout(COMMAND_TIMEOUT_MSEC) {
        suspendCancellableCoroutine { cont: CancellableContinuation<Int> ->

            val command = CommandHelper.genStopAudioStreaming()
            val resultCallback: (Any) -> Boolean = { result ->
                if (result is String) {
                    val json: Commands.JsonBaseRes = Gson().fromJson(result, Commands.JsonBaseRes::class.java)
                    if (cont.isActive) {
                        cont.resume(json.metadata[0].result)
                    }
                }
                true
            }
            if (!dispatch(command!!, resultCallback)) {
                if (cont.isActive) {
                    cont.resumeWithException(Exception("dispatch failed"))
                }
            }
        }

    }

    suspend fun requestPhoto(): Commands.JsonRequestPhotoRes = withTimeout(COMMAND_TIMEOUT_MSEC) {
        suspendCancellableCoroutine { cont: CancellableContinuation<Commands.JsonRequestPhotoRes> ->

            val command = CommandHelper.genRequestPhoto()
            val resultCallback: (Any) -> Boolean = { result ->
                if (result is String) {
                    // Unlike the streaming calls, this returns the whole parsed reply rather than
                    // a single status code.
                    val json: Commands.JsonRequestPhotoRes = Gson().fromJson(result, Commands.JsonRequestPhotoRes::class.java)
                    if (cont.isActive) {
                        cont.resume(json)
                    }
                }
                true
            }
            if (!dispatch(command!!, resultCallback)) {
                if (cont.isActive) {
                    cont.resumeWithException(Exception("dispatch failed"))
                }
            }
        }

    }
}
