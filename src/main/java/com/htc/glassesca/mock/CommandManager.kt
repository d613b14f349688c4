package com.htc.glassesca.mock

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.htc.glassesca.bridge.BluetoothModule
import com.htc.glassesca.connection.RequestPool
import com.htc.glassesca.connection.Utils
import com.htc.glassesca.connection.ble.BleManager
import com.htc.viveglass.sdk.Log

/**
 * Manages communication between BLE and app listeners
 * Handles command and file listeners, manages request pools, and dispatches commands
 */
object CommandManager {
    const val TAG = "CommandManager"

    /**
     * Interface for receiving file reception notifications
     */
    interface FileListener {
        /** Called when file reception fails */
        fun onFileReceiveFailed(rid: Int, errorCode: Int)

        /** Called when a file is successfully received */
        fun onFileReceived(rid: Int, filePath: String?)
    }

    // App command listeners grouped by message type
    private val cmdListeners: MutableMap<String, MutableList<CommandListener>> = HashMap()
    private val fileListeners: MutableList<FileListener?> = ArrayList()

    // RIDs of photo requests still waiting for their file
    private val requestPhotoRidSet: MutableSet<Int> = LinkedHashSet<Int>()

    private val requestPool = RequestPool()
    private var isInitialized = false

    /**
     * Initialize BLE communication listeners
     * Called once to set up event listeners for incoming BLE data
     */
    fun initializeBleListeners() {
        // Guards against registering the BLE listeners twice, which would deliver each command and
        // file twice.
        if (isInitialized) return

        isInitialized = true
        Log.i(TAG, "Initializing BLE listeners")

        // Listen for incoming BLE commands
        setupBleCommandListener()

        // Listen for incoming BLE files
        setupBleFileListener()
    }

    private fun setupBleCommandListener() {
        // Payloads that are not String are ignored silently.
        BluetoothModule.getInstance().addListener("event_ble_gatt_command_received") { data ->
            if (data is String) {
                Log.d(TAG, "BLE_GATT_COMMAND_RECEIVED: $data")
                prepareReceivedCommand(data)
            }
        }
    }

    private fun setupBleFileListener() {
        BluetoothModule.getInstance().addListener("event_ble_gatt_file_received") { data ->
            if (data is String) {
                Log.d(TAG, "BLE_GATT_FILE_RECEIVED: $data")
                handleFileReceived(data)
            }
        }
    }

    fun addFileListener(listener: FileListener): Subscription {
        fileListeners.add(listener)

        // Subscription object for unsubscription
        return object : Subscription {
            override fun remove() {
                // Removes only the first matching entry; a listener added twice needs two remove()
                // calls.
                fileListeners.remove(listener)
            }
        }
    }

    private fun parseFileNameFromPath(filePath: String): String {
        val lastSlashIndex = filePath.lastIndexOf('/')
        return filePath.substring(lastSlashIndex + 1)
    }

    private fun parseRID(fileName: String): Int {
        // Take the digits enclosed by underscores, e.g. "_123_"
        // \d+ matches one or more digits
        val pattern = Regex("_(\\d+)_")
        val match = pattern.find(fileName)

        // A name with no "_digits_" group, or digits too large for Int, cannot yield a RID: no
        // match or an overflowing number gives 0. For "IMG_123_a.jpg" the
        // result is 123.
        return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    fun handleFileReceived(filePath: String?) {
        Log.d(TAG, "handleFileReceived: $filePath")

        if (filePath == null) return

        // Only files whose RID was added on a pending request_photo (result == 1) reach the file
        // listeners; any other file is logged and dropped.
        val rid = parseRID(parseFileNameFromPath(filePath))
        if (requestPhotoRidSet.contains(rid)) {
            // The RID is removed before listeners run, so a second file with the same RID is
            // ignored.
            requestPhotoRidSet.remove(rid)
            Log.i(TAG, "REQUEST_PHOTO file received: $filePath, rid=$rid")
            // Notify all file listeners
            for (listener in fileListeners) {
                listener?.onFileReceived(rid, filePath)
            }
        }
    }

    /**
     * Register a listener for a specific command message type
     */
    fun addCommandListener(msgType: String, listener: CommandListener): Subscription {
        Log.i(TAG, "addCommandListener, msgType: $msgType, listener: $listener")
        // The list is created once per type and captured by the subscription, so remove() affects
        // this exact list even after later registrations.
        val list: MutableList<CommandListener> = cmdListeners.computeIfAbsent(msgType
        ) { key: String -> ArrayList<CommandListener>() }

        list.add(listener)

        // Subscription object for unsubscription
        return object : Subscription {
            override fun remove() {
                list.remove(listener)
            }
        }
    }

    /**
     * Process received JSON command from BLE
     * First tries to handle as response to pending request, then falls back to dispatching
     */
    fun prepareReceivedCommand(jsonStr: String?) {
        // A null string skips handling and then fails at the non-null assertion below.
        if (jsonStr != null && handleReceivedCommand(jsonStr)) {
            return
        }

        // Dispatch command to registered listeners based on message type
        dispatchCommand(jsonStr!!)
    }

    /**
     * Attempts to match received command as a response to pending request
     * Returns true if command was handled as a response
     */
    fun handleReceivedCommand(jsonStr: String): Boolean {
        // Parse JSON using Gson
        val jsonBase = try {
            Gson().fromJson(jsonStr, Commands.JsonBase::class.java)
        } catch (e: JsonParseException) {
            null
        } ?: return true

        // A media notify_changed without metadata gets an empty list so it passes the null check
        // below and reaches dispatch instead of being swallowed.
        if (jsonBase.msg_type == "media" && jsonBase.action == "notify_changed" && jsonBase.metadata == null) {
            jsonBase.metadata = ArrayList()
        }

        // Any other command with null metadata is reported as handled, so it never reaches
        // dispatchCommand or any command listener.
        if (jsonBase.metadata == null) {
            Log.i(TAG, "handleReceivedCommand, invalid metadata: " + jsonBase.msg_type + ", " + jsonBase.rid)
            return true
        }

        // Empty metadata skips pooling but still continues to the result check, where getOrNull(0)
        // yields null.
        if (!jsonBase.metadata.isNullOrEmpty()) {
            // Skip processing for extra data commands
            if (jsonBase.action == "send_extra_data") {
                // send_extra_data with metadata is consumed here and is neither pooled nor
                // dispatched.
                return true
            }

            val fileReceiveCommand = CommandHelper.isFileReceiveCommand(jsonBase)
            val needToResponseCommand = CommandHelper.isNeedToResponseCommand(jsonBase)
            // Keep commands that expect a file or a response
            if (fileReceiveCommand || needToResponseCommand) {
                // Store the JSON string in the request pool for later reference
                requestPool.add(jsonStr)
            }
        }

        // Only the first metadata entry's "result" is read; a missing or non-numeric value leaves
        // result null and the command falls through to dispatch.
        val value = jsonBase.metadata?.getOrNull(0)?.get("result") as? Number
        val result = value?.toInt()

        // result: 1 = pending, greater than 1 = error
        if (jsonBase.msg_type == "media" &&
            jsonBase.action == "request_photo" &&
            result != null && result != 0
        ) {
            // A result below zero matches neither branch and falls through to return false, so it
            // is dispatched like a normal command.
            when {
                result == 1 -> {
                    Log.i(
                        TAG,
                        "REQUEST_PHOTO pending, add rid=${jsonBase.rid} to requestPhotoRidSet"
                    )
                    // Returning true keeps the pending reply away from media listeners; completion
                    // arrives later as a file through handleFileReceived.
                    requestPhotoRidSet.add(jsonBase.rid)
                    return true
                }
                result > 1 -> {
                    Log.i(
                        TAG,
                        "REQUEST_PHOTO error, result=$result, rid=${jsonBase.rid}"
                    )
                    for (listener in fileListeners) {
                        listener?.onFileReceiveFailed(jsonBase.rid, result)
                    }
                    // Listeners are told of the failure before the RID is dropped, so a late file
                    // for this RID is then ignored.
                    requestPhotoRidSet.remove(jsonBase.rid)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Routes received command to appropriate listeners based on message type
     */
    private fun dispatchCommand(jsonStr: String) {
        // Unparseable JSON or a missing msg_type ends dispatch without notifying anyone.
        val jsonBase = CommandHelper.parseJSON(jsonStr) ?: return

        // Find and notify listeners registered for this message type
        jsonBase.msg_type?.let {
            val listeners = cmdListeners[it]
            Log.i(TAG, "dispatchCommand, msgType: $it, listeners: ${listeners?.size}")
            listeners?.forEach { listener ->
                listener.onReceiveCommand(jsonStr)
            }
        }
    }

    /**
     * Notify that AI response was received
     * Sends acknowledgment over BLE
     */
    fun notifyAskAiResReceived(rid: Int, message: String?, language: String?) {
        val metadata: MutableMap<String, Any> = HashMap()

        // Find original request to complete the command cycle
        val jsonOri = requestPool.find(rid, "assistant", "ask_ai", null, metadata, false)
        // Parse the JSON string using the JsonBase class

        val jsonBase = Gson().fromJson<Commands.JsonBase?>(jsonOri, Commands.JsonBase::class.java)

        if (jsonBase != null) {
            val jsonStr =
                CommandHelper.genAskAiResReceived(jsonBase.rid, message, language)

            // Reaching here with jsonBase non-null requires a matching pooled request; with none
            // found, nothing is sent.
            sendCommand(jsonStr!!)

            // Remove from pool if message was provided (complete flow)
            if (message != null) {
                // Without a message the request stays pooled, so a later notifyAskAiResPlayed can
                // still find it.
                requestPool.removeJson(jsonOri)
            }
        }
    }

    /**
     * Notify that AI response was played
     * Sends acknowledgment over BLE
     */
    fun notifyAskAiResPlayed(rid: Int) {
        val metadata: MutableMap<String, Any> = HashMap()
        val jsonOri = requestPool.find(rid, "assistant", "ask_ai", null, metadata, false)
        // Parse the JSON string using the JsonBase class

        val jsonBase = Gson().fromJson<Commands.JsonBase?>(jsonOri, Commands.JsonBase::class.java)

        if (jsonBase != null) {
            val jsonStr =
                CommandHelper.genAskAiResPlayed(jsonBase.rid)

            sendCommand(jsonStr!!)
            // Remove from pool after response is played
            requestPool.removeJson(jsonOri)
        }
    }

    /**
     * Persona error notification; currently does nothing
     */
    fun notifyAskPersonaError(rid: Int?, errorCode: Int?) {

    }

    /**
     * Persona response received notification; currently does nothing
     */
    fun notifyAskPersonaResReceived(rid: Int?) {

    }

    /**
     * Persona response played notification; currently does nothing
     */
    fun notifyAskPersonaResPlayed(rid: Int?) {

    }

    /**
     * Notify that AI request failed
     * Sends error notification and cleans up pending request
     */
    fun notifyAskAiError(rid: Int, errorCode: Int, message: String?, language: String?) {
        // Generate error response
        // Send error notification
        val jsonStr =
            CommandHelper.genAskAiError(rid, errorCode, message, language)
        // The error is sent before pool cleanup, so it goes out even if no pooled request matches.
        sendCommand(jsonStr!!)

        // Clean up from request pool based on error type
        val metadata: MutableMap<String, Any> = HashMap()
        var jsonOri: String? = null

        // Handle different error codes by finding relevant request in pool
        when (errorCode) {
            // Voice-related errors
            Utils.ErrorCode.RECEIVE_VOICE_FAILED.value,
            Utils.ErrorCode.SAVE_VOICE_FAILED.value,
            Utils.ErrorCode.STT_EMPTY.value,
            Utils.ErrorCode.STT_FAILED.value -> {
                // The empty value marks which metadata key the pooled request must carry; the
                // actual matching is done by RequestPool.find.
                metadata["voice_name"] = ""
                jsonOri = requestPool.find(
                    rid,
                    "assistant",
                    "ask_ai",
                    null,
                    metadata,
                    false
                )
            }

            Utils.ErrorCode.RECEIVE_PHOTO_FAILED.value, Utils.ErrorCode.SAVE_PHOTO_FAILED.value ->
            {
                metadata["photo_name"] = ""
                jsonOri = requestPool.find(
                    rid,
                    "assistant",
                    "ask_ai",
                    null,
                    metadata,
                    false
                )
            }

            Utils.ErrorCode.RECEIVE_MESSAGE_FAILED.value -> {
                metadata["message"] = ""
                jsonOri = requestPool.find(
                    rid,
                    "assistant",
                    "ask_ai",
                    null,
                    metadata,
                    false
                )
            }

            Utils.ErrorCode.RECEIVE_INVALID_FILE.value, Utils.ErrorCode.AI_RES_FAILED.value ->
            // For general errors, just find by rid
                jsonOri = requestPool.find(rid, "assistant", "ask_ai", null, metadata, false)


            else -> {}
        }

        // Remove the found request from pool
        if (jsonOri != null) {
            requestPool.removeJson(jsonOri)
        }
    }

    /**
     * Send command string via BLE to connected device
     */
    fun sendCommand(jsonStr: String) {
        val bleManager = BleManager.getInstance()
        // With no BLE manager the command is silently dropped.
        if (bleManager != null) {
            bleManager.sendCommand(jsonStr)
        }
    }
}
