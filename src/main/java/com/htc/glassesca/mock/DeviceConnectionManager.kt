/*
 * Turns Bluetooth SPP connect and stop commands into suspending calls that return a Boolean. Each
 * call builds a command string with CommandHelper and hands it to the inherited dispatch together
 * with a callback. The coroutine stays suspended until that callback parses a JSON String reply
 * with Gson, or until the timeout fires. One shared instance must be created by init before
 * getInstance is used.
 */
package com.htc.glassesca.mock

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DeviceConnectionManager(context: Context) :
    BaseDeviceManager(context, "connection", null) {
    override var LOG_TAG: String = "DeviceConnectionManager"

    /**
     * If no reply resumes the continuation within COMMAND_TIMEOUT_MSEC, withTimeout cancels it and
     * throws TimeoutCancellationException.
     */
    suspend fun requestBtSppConnection(_channel: BtSppChannelType, _secure: Boolean) = withTimeout(COMMAND_TIMEOUT_MSEC) {
        suspendCancellableCoroutine<Boolean> { cont ->
            val cmdStr = CommandHelper.genRequestBtSpp(_channel.value, _secure)
            val invokeCb: ((res: Any) -> Boolean) = { res ->
                when (res) {
                    is String -> {
                        val status = Gson().fromJson(res, Commands.JsonRequestBtSppRes::class.java)
                        // Resuming makes isActive false, so a result of 0 skips the second resume;
                        // the call yields true only for result 1 (for example, result 2 gives
                        // false).
                        if (status.metadata[0].result == 0 && cont.isActive)
                            cont.resume(false)
                        if (cont.isActive)
                            cont.resume((status.metadata[0].result == 1))
                    }
                }
                true
            }

            // When dispatch reports failure, the caller gets an exception instead of waiting for
            // the timeout.
            if (dispatch(cmdStr, invokeCb) == false) {
                if (cont.isActive)
                    cont.resumeWithException(java.lang.Exception("Error"))
            }
        }
    }

    suspend fun stopBtSppConnection(_channel: BtSppChannelType) = withTimeout(COMMAND_TIMEOUT_MSEC) {
        suspendCancellableCoroutine<Boolean> { cont ->
            val cmdStr = CommandHelper.genStopBtSpp(_channel.value)
            val invokeCb: ((res: Any) -> Boolean) = { res ->
                when (res) {
                    is String -> {
                        val status = Gson().fromJson(res, Commands.JsonStopBtSppRes::class.java)
                        // The same rule applies here: only a first metadata result of 1 gives
                        // true.
                        if (status.metadata[0].result == 0 && cont.isActive) {
                            cont.invokeOnCancellation { }
                            cont.resume(false)
                        }
                        if (cont.isActive)
                            cont.resume((status.metadata[0].result == 1))
                    }
                }
                true
            }

            if (dispatch(cmdStr, invokeCb) == false) {
                if (cont.isActive)
                    cont.resumeWithException(java.lang.Exception("Error"))
            }
        }
    }

    companion object {
        @Volatile private var instance: DeviceConnectionManager? = null

        fun init(context: Context): DeviceConnectionManager =
            instance ?: synchronized(this) {
                instance ?: DeviceConnectionManager(context).also { instance = it }
            }

        /**
         * Throws NullPointerException if init has not run yet.
         */
        fun getInstance(): DeviceConnectionManager = instance!!
    }
}
