/*
 * Exposes device requests on the "settings" command channel as suspend functions, and answers
 * pings that arrive on it. Each request builds a command with CommandHelper and passes it to the
 * inherited dispatch with a callback. The callback parses a String reply with Gson and resumes the
 * waiting coroutine with the typed result. Incoming commands reach the listener given to the base
 * constructor, which reaches this class through getInstance, so init must run before any ping
 * arrives.
 */
package com.htc.glassesca.mock

import android.content.Context
import com.google.gson.Gson
import com.htc.glassesca.mock.Commands.JsonGetDeviceInfoRes
import com.htc.glassesca.mock.Commands.JsonGetDeviceSupportRes
import com.htc.glassesca.mock.Commands.JsonGetLanguageRes
import com.htc.glassesca.mock.Commands.JsonSetAppInteractionModeRes
import com.htc.viveglass.sdk.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * The listener is built as a constructor argument, before the instance exists, so it reaches the
 * manager through the singleton rather than through this.
 */
class DeviceSettingsManager(context: Context) : BaseDeviceManager(
    context, "settings",
    object : CommandListener {
        val LOG_TAG = "DeviceSettingsManager"
        override fun onReceiveCommand(jsonStr: String) {
            val jsonCommandRequest = CommandHelper.parseJSON(jsonStr)
            if (jsonCommandRequest.action == "ping") {
                Log.i(LOG_TAG, "PING received, rid: ${jsonCommandRequest.rid}")
                // getInstance throws NullPointerException if a ping arrives before init has stored
                // the instance.
                DeviceSettingsManager.getInstance().ping(jsonCommandRequest.rid)
            } else {
                Log.i(LOG_TAG, "OTHER: $jsonStr")
            }
        }
    }
) {
    override var LOG_TAG = "DeviceSettingsManager"

    // The call is cancelled with TimeoutCancellationException after COMMAND_TIMEOUT_MSEC if no
    // String reply resumes it.
    suspend fun getDeviceInfo(): JsonGetDeviceInfoRes? = withTimeout(COMMAND_TIMEOUT_MSEC) {
        suspendCancellableCoroutine { continuation ->
            val getDeviceInfoCommand = CommandHelper.genGetDeviceInfo()
            val subCommandRes = dispatch(getDeviceInfoCommand!!) { response ->
                if (response is String) {
                    val deviceInfoRes: JsonGetDeviceInfoRes =
                        Gson().fromJson(response, JsonGetDeviceInfoRes::class.java)
                    // The isActive check skips the resume once the timeout has cancelled the
                    // continuation or an earlier reply has already resumed it.
                    if (continuation.isActive) {
                        continuation.resume(deviceInfoRes)
                    }
                }
                true
            }
            // A false result from dispatch ends the call at once with null instead of waiting for
            // the timeout.
            if (!subCommandRes && continuation.isActive) {
                continuation.resume(null)
            }
        }
    }
    suspend fun getLanguage(): JsonGetLanguageRes = withTimeout(COMMAND_TIMEOUT_MSEC) {
        suspendCancellableCoroutine { continuation ->
            val getLanguageCommand = CommandHelper.genGetLanguage()
            val subCommandRes = dispatch(getLanguageCommand!!) { response ->
                if(response is String) {
                    val languageRes: JsonGetLanguageRes = Gson().fromJson(response, JsonGetLanguageRes::class.java)
                    if(continuation.isActive) {
                        continuation.resume(languageRes)
                    }
                }
                true
            }
            if(!subCommandRes && continuation.isActive) {
                // Unlike getDeviceInfo, a failed dispatch throws here, because the return type is
                // non-null.
                continuation.resumeWithException(Exception("dispatch failed"))
            }
        }
    }
    // There is no timeout, so if no String reply comes, this suspends until the caller's scope is
    // cancelled.
    suspend fun setAppInteractionMode(enable: Boolean, clientKey: String? = null): JsonSetAppInteractionModeRes? =
        suspendCancellableCoroutine { continuation ->
            val setAppInteractionModeCommand = CommandHelper.genSetAppInteractionMode(enable, clientKey)
            val subCommandRes = dispatch(setAppInteractionModeCommand!!) { response ->
                if(response is String) {
                    val setAppInteractionModeRes: JsonSetAppInteractionModeRes =
                        Gson().fromJson(response, JsonSetAppInteractionModeRes::class.java)
                    if(continuation.isActive) {
                        continuation.resume(setAppInteractionModeRes)
                    }
                }
                true
            }
            if(!subCommandRes) {
                if(continuation.isActive) {
                    continuation.resume(null)
                }
            }
        }

    // Follows the same pattern as setAppInteractionMode: null on dispatch failure, with no
    // timeout.
    suspend fun getSupportFeature(): JsonGetDeviceSupportRes? =
        suspendCancellableCoroutine { continuation ->
            val getSupportFeatureCommand = CommandHelper.genGetSupportFeature()
            val subCommandRes = dispatch(getSupportFeatureCommand!!) { response ->
                if(response is String) {
                    val getSupportFeatureRes: JsonGetDeviceSupportRes =
                        Gson().fromJson(response, JsonGetDeviceSupportRes::class.java)
                    if(continuation.isActive) {
                        continuation.resume(getSupportFeatureRes)
                    }
                }
                true
            }
            if(!subCommandRes) {
                if(continuation.isActive) {
                    continuation.resume(null)
                }
            }
        }


    // Replies through CommandManager directly and reuses the rid from the incoming request.
    private fun ping(rid: Int) {
        val cmd = CommandHelper.genPing(rid)
        CommandManager.sendCommand(cmd!!)
    }

    companion object {
        @Volatile
        private var instance: DeviceSettingsManager? = null

        /**
         * Only the context from the first call is used; later calls return the existing instance
         * and ignore their argument.
         */
        fun init(context: Context): DeviceSettingsManager {
            // The null check is repeated inside the lock so that two threads racing through the
            // first check still create only one instance.
            return instance ?: synchronized(this) {
                instance ?: run{
                    DeviceSettingsManager(context).apply {
                        instance = this
                    }
                }
            }
        }

        fun getInstance(): DeviceSettingsManager {
            return instance!!
        }
    }
}
