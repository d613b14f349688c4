/*
 * Acts as the assistant-channel manager for the glasses. It turns incoming JSON commands into
 * callbacks on registered listeners, and sends AI-inform and speech-to-text requests whose replies
 * come back as suspend results. Inbound commands arrive through the anonymous CommandListener
 * passed to BaseDeviceManager, which reaches listener sets through the companion singleton.
 * Outbound requests go through dispatch with a reply callback, bounded by COMMAND_TIMEOUT_MSEC.
 * The notify methods forward playback and error status to CommandManager. Call init before
 * getInstance, and register listeners through the add methods, whose Subscription undoes the
 * registration.
 */
package com.htc.glassesca.mock

import android.content.Context
import com.google.gson.Gson
import com.htc.glassesca.connection.Utils
import com.htc.glassesca.mock.Commands.JsonAskPersonaReq
import com.htc.glassesca.mock.Commands.JsonBaseRes
import com.htc.glassesca.mock.Commands.JsonReportTimestampReq
import com.htc.glassesca.mock.Commands.JsonRequestSpeechToTextRes
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Registers under the channel name "assistant". The listener object is built as a constructor
 * argument, so it cannot use this manager's this. It reads the companion instance instead, and
 * events arriving while that is null are dropped by the safe calls.
 */
class DeviceAssistantManager(context: Context) : BaseDeviceManager(
    context,
    "assistant",
    object : CommandListener {
        private val LOG_TAG: String = DeviceAssistantManager::class.java.simpleName
        override fun onReceiveCommand(jsonStr: String) {
            // Parsed once into the base form to read action and rid. Branches that need typed
            // metadata parse jsonStr again with Gson into their own request class.
            val jsonBaseRepeat = CommandHelper.parseJSON(jsonStr)
            val action: String = jsonBaseRepeat.action

            // Any action not named below is ignored without a reply.
            when (action) {
                "ask_system_assistant" -> {
                    // The first metadata entry's "message" value selects the callback. For
                    // example, "END" calls onAskSystemAssistantEnd with the same rid.
                    val ret = jsonBaseRepeat.metadata?.get(0)?.get("message")
                    // Throws if the message is missing or is not the exact name of a SystemAiMsg
                    // constant.
                    val msg = SystemAiMsg.valueOf(ret as String)
                    when (msg) {
                        SystemAiMsg.READY -> {
                            instance?.assistantListeners?.forEach {
                                it.onAskSystemAssistantReady(jsonBaseRepeat.rid)
                            }
                        }

                        SystemAiMsg.END -> {
                            instance?.assistantListeners?.forEach {
                                it.onAskSystemAssistantEnd(jsonBaseRepeat.rid)
                            }
                        }

                        // The three failure kinds share one callback and pass the enum along, so
                        // listeners can tell them apart.
                        SystemAiMsg.FAIL_VIDEO_RECORDING,
                        SystemAiMsg.FAIL_HFP,
                        SystemAiMsg.FAIL_TIMEOUT -> {
                            instance?.assistantListeners?.forEach {
                                it.onAskSystemAssistantError(jsonBaseRepeat.rid, msg)
                            }
                        }
                    }
                }

                "ask_persona" -> {
                    val jsonAskPersonaReq = Gson().fromJson(jsonStr, JsonAskPersonaReq::class.java)
                    // Reads only the first metadata entry and throws if the list is empty or the
                    // event name is not a PersonaEvent constant.
                    val event = PersonaEvent.valueOf(jsonAskPersonaReq.metadata[0].event as String)
                    val message = jsonAskPersonaReq.metadata[0].message

                    var jsonAskPersonaRes: String
                    // onStart fires for START whether or not a message is present; other events
                    // only take the message path below.
                    if (event == PersonaEvent.START) {
                        instance?.personaListeners?.forEach {
                            it.onStart(jsonAskPersonaReq.rid)
                        }
                    }
                    // A null message sends no READY reply and delivers no text. A non-null one is
                    // acknowledged to the device before listeners see it.
                    message?.let {
                        // Send result ok.
                        jsonAskPersonaRes = CommandHelper.genAskPersonaRes(jsonAskPersonaReq.rid, Utils.ErrorCode.READY)
                        CommandManager.sendCommand(jsonAskPersonaRes)
                        instance?.personaListeners?.forEach { listener ->
                            listener.onReceiveText(jsonAskPersonaReq.rid, it)
                        }
                    }
                }

                "request_speech_to_text" -> {
                    val jsonRequestSpeechToTextRes =
                        Gson().fromJson(jsonStr, JsonRequestSpeechToTextRes::class.java)
                    // Both values are passed through unchanged, so listeners see failed results as
                    // well as successful ones.
                    val result = jsonRequestSpeechToTextRes.metadata[0].result
                    val message = jsonRequestSpeechToTextRes.metadata[0].message
                    instance?.speechToTextListeners?.forEach {
                        it.onSpeechToText(result, message)
                    }
                }

                "start_ask" -> {
                    instance?.assistantListeners?.forEach {
                        it.onStart()
                    }
                }

                "report_timestamps" -> {
                    val jsonReportTimestampReq =
                        Gson().fromJson(jsonStr, JsonReportTimestampReq::class.java)
                    // Listeners get the rid from the base parse and the fully typed request,
                    // including its timestamps.
                    instance?.assistantReportListeners?.forEach {
                        it.onReport(jsonBaseRepeat.rid, jsonReportTimestampReq)
                    }
                }

                "cancel_ask" -> {
                    instance?.assistantListeners?.forEach {
                        it.onCancel()
                    }
                }
            }
        }
    }
) {
    // Sets, so registering the same listener twice keeps one entry, and a single remove drops it
    // for both subscriptions.
    val assistantListeners = mutableSetOf<AssistantListener>()
    val assistantArchiveListeners = mutableSetOf<AssistantArchiveListener>()
    val assistantReportListeners = mutableSetOf<AssistantReportListener>()
    val personaListeners = mutableSetOf<PersonaListener>()
    val speechToTextListeners = mutableSetOf<SpeechToTextListener>()

    fun addAssistantListener(listener: AssistantListener): Subscription {
        assistantListeners.add(listener)
        // The returned handle keeps the set and the listener. Calling remove more than once has no
        // further effect.
        return object : Subscription {
            private val assistantListeners = this@DeviceAssistantManager.assistantListeners
            private val assistantListener = listener

            override fun remove() {
                if (assistantListeners.contains(assistantListener)) assistantListeners.remove(assistantListener)
            }
        }
    }

    fun addAssistantReportListener(listener: AssistantReportListener): Subscription {
        assistantReportListeners.add(listener)
        return object : Subscription {
            private val assistantReportListeners = this@DeviceAssistantManager.assistantReportListeners
            private val assistantReportListener = listener
            override fun remove() {
                if (assistantReportListeners.contains(assistantReportListener)) {
                    assistantReportListeners.remove(assistantReportListener)
                }
            }
        }
    }

    fun addPersonaListener(listener: PersonaListener): Subscription {
        personaListeners.add(listener)
        return object : Subscription {
            private val personaListeners = this@DeviceAssistantManager.personaListeners
            private val personaListener = listener
            override fun remove() {
                if (personaListeners.contains(personaListener)) personaListeners.remove(personaListener)
            }
        }
    }

    fun addSpeechToTextListener(listener: SpeechToTextListener): Subscription {
        speechToTextListeners.add(listener)
        return object : Subscription {
            private val speechToTextListeners = this@DeviceAssistantManager.speechToTextListeners
            private val speechToTextListener = listener
            override fun remove() {
                if (speechToTextListeners.contains(speechToTextListener)) speechToTextListeners.remove(speechToTextListener)
            }
        }
    }

    /** Notify this when the custom AI response is received successfully. */
    fun notifyAskAiResReceived(rid: Int, message: String, language: String) {
        // Delegates directly to CommandManager. This and the notify methods below add no state or
        // checks here.
        CommandManager.notifyAskAiResReceived(rid, message, language)
    }

    /** Notify this when the custom AI response is played successfully. */
    fun notifyAskAiResPlayed(rid: Int) {
        CommandManager.notifyAskAiResPlayed(rid)
    }

    /** Notify this when the custom AI error occurs. */
    fun notifyAskAiError(rid: Int, errorCode: Int, message: String, language: String) {
        CommandManager.notifyAskAiError(rid, errorCode, message, language)
    }

    /** Notify this when the persona AI response is received successfully. */
    fun notifyAskPersonaResReceived(rid: Int) {
        CommandManager.notifyAskPersonaResReceived(rid)
    }

    /** Notify this when the persona AI response is played successfully. */
    fun notifyAskPersonaResPlayed(rid: Int) {
        CommandManager.notifyAskPersonaResPlayed(rid)
    }

    /** Notify this when the persona AI error occurs. */
    fun notifyAskPersonaError(rid: Int, errorCode: Int) {
        CommandManager.notifyAskPersonaError(rid, errorCode)
    }

    /**
     * @param message string
     * @param language string
     * @param immediate boolean
     * @param voiceName string
     * @return boolean
     *
     * @see Commands.JsonBaseRes
     */
    suspend fun notifyAiInform(
        message: String,
        language: String,
        immediate: Boolean = true,
        voiceName: String = "",
    ): Boolean {
        // If no reply resumes the continuation in time, withTimeout cancels it and throws
        // TimeoutCancellationException to the caller.
        return withTimeout(COMMAND_TIMEOUT_MSEC) {
            suspendCancellableCoroutine {
                // The voiceName argument is not passed here; only message, language, immediate and
                // the literal 0 are passed.
                val req = CommandHelper.genAiInform(message, language, immediate, 0)
                // Returns false on every path, while the speech-to-text callback always returns
                // true. How dispatch uses that value is up to dispatch.
                val callback: (Any) -> Boolean = callback@{ res ->
                    if (res is String) {
                        val jsonBaseRes = Gson().fromJson(res, JsonBaseRes::class.java)
                        // 1 resolves true, 0 false, 2 true; anything else resolves false.
                        when (jsonBaseRes.metadata[0].result) {
                            0, 1 -> {}
                            2 -> {
                                // Once resumed, the continuation is no longer active, so the
                                // generic resume below is skipped for result 2.
                                if (it.isActive) it.resumeWith(Result.success(true))
                            }

                            else -> {
                                if (it.isActive) it.resumeWith(Result.success(false))
                                return@callback false
                            }
                        }
                        // Reached for 0 and 1: result 1 yields true and 0 yields false.
                        if (it.isActive) it.resumeWith(Result.success(jsonBaseRes.metadata[0].result == 1))
                    }
                    // A non-String reply leaves the continuation suspended until another reply or
                    // the timeout.
                    false
                }
                // A false return from dispatch fails the call at once instead of waiting for the
                // timeout. The isActive check avoids resuming twice if the callback already ran.
                if (!dispatch(req, callback) && it.isActive) {
                    it.resumeWithException(Exception("Error"))
                }
            }
        }
    }

    /**
     * @param timeout int
     * @return [JsonRequestSpeechToTextRes]
     */
    suspend fun requestSpeechToText(timeout: Int): JsonRequestSpeechToTextRes {
        // Passes null for continuous, so the request carries only the timeout.
        return requestSpeechToText(timeout, null)
    }

    /**
     * @param continuous boolean
     * @return [JsonRequestSpeechToTextRes]
     */
    suspend fun requestSpeechToText(continuous: Boolean?): JsonRequestSpeechToTextRes {
        // Passes null for timeout, so the request carries only the continuous flag.
        return requestSpeechToText(null, continuous)
    }

    private suspend fun requestSpeechToText(
        timeout: Int?,
        continuous: Boolean?
    ): JsonRequestSpeechToTextRes {
        return withTimeout(COMMAND_TIMEOUT_MSEC) {
            suspendCancellableCoroutine {
                val req = CommandHelper.genRequestSpeechToText(timeout, continuous)
                val callback: (Any) -> Boolean = { res ->
                    if (res is String) {
                        val jsonRequestSpeechToTextRes =
                            Gson().fromJson(res, JsonRequestSpeechToTextRes::class.java)
                        // The parsed reply is returned whatever its result field says. Callers
                        // must check result and message themselves.
                        if (it.isActive) it.resumeWith(Result.success(jsonRequestSpeechToTextRes))
                    }
                    true
                }
                // Same fail-fast rule as notifyAiInform: a rejected dispatch throws unless the
                // callback already resumed.
                if (!dispatch(req, callback) && it.isActive) {
                    it.resumeWithException(Exception("Error"))
                }
            }
        }
    }

    companion object {
        /**
         * Volatile so the unlocked first read in init sees a fully published instance written by
         * another thread.
         */
        @Volatile
        private var instance: DeviceAssistantManager? = null

        fun init(
            context: Context
        ): DeviceAssistantManager {
            // Double-checked locking builds at most one manager. Later calls return it and ignore
            // the new context.
            return instance ?: synchronized(this) {
                instance ?: DeviceAssistantManager(context).also { instance = it }
            }
        }

        fun getInstance(): DeviceAssistantManager {
            // Throws NullPointerException if called before init has stored an instance.
            return instance!!
        }
    }
}
