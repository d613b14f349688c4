/*
 * Routes incoming status commands to app listeners and requests the device status on demand. Each
 * incoming JSON string reaches the CommandListener passed to the base class. That listener reads
 * the action, decodes the body with Gson and hands it to the dispatch methods of the single shared
 * instance. Those methods fan out to three copy-on-write listener sets, each filled through an add
 * method that returns a Subscription for removal. getDeviceStatus sends a request through the base
 * dispatch and suspends until a String reply arrives, dispatch fails, or the timeout expires.
 */
package com.htc.glassesca.mock

import android.content.Context
import com.google.gson.Gson
import com.htc.viveglass.sdk.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DeviceStatusManager(context: Context) : BaseDeviceManager(
  context,
  "status",
  object : CommandListener {
    /**
     * This tag belongs to the listener object; the class declares its own LOG_TAG further down for
     * its methods.
     */
    val LOG_TAG = "DeviceStatusManager"
    /**
     * Actions are told apart by the action field parsed from the raw string, and each branch then
     * parses the same string again into its own Gson type; actions not listed are only logged.
     */
    override fun onReceiveCommand(jsonStr: String) {
      val commandAction = CommandHelper.parseJSON(jsonStr).action
      when (commandAction) {
        "get_device_status" -> {
          Log.i(LOG_TAG, "GET_DEVICE_STATUS: $jsonStr")
          val json = Gson().fromJson(jsonStr, Commands.JsonGetDeviceStatusRes::class.java)
          getInstance().dispatchDeviceStatus(json)
        }
        "action_event" -> {
          // Only the first metadata entry is read, and an empty list throws here. touch_event must
          // be present because of the !!, while put_on and record_video may be null and are then
          // skipped in dispatchActionEvent.
          val json = Gson().fromJson(jsonStr, Commands.JsonActionEventReq::class.java)
          getInstance().dispatchActionEvent(
            json.metadata[0].put_on,
            json.metadata[0].record_video,
            TouchEvent.fromValue(json.metadata[0].touch_event!!.toByte())
          )
        }
        "update_device_status" -> {
          Log.i(LOG_TAG, "UPDATE_DEVICE_STATUS: $jsonStr")
          val json = Gson().fromJson(jsonStr, Commands.JsonUpdateDeviceStatusReq::class.java)
          getInstance().dispatchDeviceStatus(json)
        }
        "notify_event" -> {
          Log.i(LOG_TAG, "NOTIFY_EVENT: $jsonStr")
          val json = Gson().fromJson(jsonStr, Commands.JsonNotifyEventReq::class.java)
          val event = json.metadata[0].event
          // The first event enum that knows the name wins
          if (ExceptionEvent.entries.any { it.value == event }) {
            getInstance().dispatchExceptionEvent(ExceptionEvent.fromValue(event)!!)
          } else if (ActionKeyEvent.entries.any { it.name.lowercase() == event }) {
            getInstance().dispatchActionKeyEvent(ActionKeyEvent.fromValue(event)!!)
          } else if (VoiceCommandEvent.entries.any { it.name.lowercase() == event }) {
            getInstance().dispatchVoiceCommandEvent(VoiceCommandEvent.fromValue(event)!!)
          } else if (GeneralEvent.entries.any { it.name.lowercase() == event }) {
            getInstance().dispatchGeneralEvent(GeneralEvent.fromValue(event)!!)
          } else if (AppInteractionModeEvent.entries.any { it.name.lowercase() == event }) {
            getInstance().dispatchAppInteractionModeEvent(AppInteractionModeEvent.fromValue(event)!!)
          } else {
            Log.i(LOG_TAG, "NOTIFY_EVENT: $event is not handle")
          }
        }
        else -> {
          Log.i(LOG_TAG, "OTHER: $jsonStr")
        }
      }
    }
  }
) {

  companion object {
    @Volatile
    private var instance: DeviceStatusManager? = null

    /**
     * Double-checked locking: the volatile read skips the lock once the instance is set, and the
     * second check inside synchronized stops two racing callers from building two managers; later
     * calls return the first instance and ignore their context.
     */
    fun init(context: Context): DeviceStatusManager {
      return instance ?: synchronized(this) {
        instance ?: DeviceStatusManager(context).also { instance = it }
      }
    }

    /**
     * Throws NullPointerException until init has run, so init must come before any use, including
     * the command branches above.
     */
    fun getInstance(): DeviceStatusManager = instance!!
  }

  // Copy-on-write set: a dispatch iterates a snapshot, so listeners may be added or removed
  // while it runs.
  val actionEventListeners: MutableSet<ActionEventListener> = CopyOnWriteArraySet()
  // Adding a listener already in the set keeps a single copy; once the listener is gone, remove on
  // the returned handle does nothing, so a second call has no effect.
  fun addActionEventListener(listener: ActionEventListener): Subscription {
    actionEventListeners.add(listener)
    return object: Subscription {
      override fun remove() {
        if (actionEventListeners.contains(listener)) {
          actionEventListeners.remove(listener)
        }
      }
    }
  }
  // Receives general, action-key, voice-command, exception and overheat events.
  val notifyEventListeners: MutableSet<NotifyEventListener> = CopyOnWriteArraySet()
  fun addNotifyEventListener(listener: NotifyEventListener): Subscription {
    notifyEventListeners.add(listener)
    return object: Subscription {
      override fun remove() {
        if (notifyEventListeners.contains(listener)) {
          notifyEventListeners.remove(listener)
        }
      }
    }
  }
  // Kept apart from notifyEventListeners; only app interaction mode events reach it.
  val appInteractionModeListeners: MutableSet<AppInteractionModeListener> = CopyOnWriteArraySet()
  fun addAppInteractionModeListener(listener: AppInteractionModeListener): Subscription {
    appInteractionModeListeners.add(listener)
    return object: Subscription {
      override fun remove() {
        if (appInteractionModeListeners.contains(listener)) {
          appInteractionModeListeners.remove(listener)
        }
      }
    }
  }

  // For each listener, callbacks fire in the order put-on, record-video, touch, and only for
  // values the message carried; a message with all three null reaches no callback.
  private fun dispatchActionEvent(putOn: Boolean?, recordVideo: Boolean?, touchEvent: TouchEvent?) {
    actionEventListeners.forEach { it ->
      if (putOn != null) {
        it.onPutOn(putOn)
      }
      if (recordVideo != null) {
        it.onRecordVideo(recordVideo)
      }
      if (touchEvent != null) {
        it.onTouch(touchEvent)
      }
    }
  }

  private fun dispatchDeviceStatus(json: Commands.JsonGetDeviceStatusRes) {
    saveAndNotifyDeviceStatusUpdate(json)
  }

  private fun dispatchDeviceStatus(json: Commands.JsonUpdateDeviceStatusReq) {
    saveAndNotifyDeviceStatusUpdate(json)
  }

  private fun dispatchGeneralEvent(event: GeneralEvent) {
    notifyEventListeners.forEach { it ->
      it.onGeneral(event)
    }
  }

  private fun dispatchActionKeyEvent(event: ActionKeyEvent) {
    notifyEventListeners.forEach { it ->
      it.onActionKey(event)
    }
  }

  private fun dispatchVoiceCommandEvent(event: VoiceCommandEvent) {
    notifyEventListeners.forEach { it ->
      it.onVoiceCommand(event)
    }
  }

  private fun dispatchExceptionEvent(event: ExceptionEvent) {
    notifyEventListeners.forEach { it ->
      it.onException(event)
    }
  }

  private fun dispatchAppInteractionModeEvent(event: AppInteractionModeEvent) {
    Log.i(LOG_TAG, "dispatchAppInteractionModeEvent $event")
    appInteractionModeListeners.forEach { it ->
      it.onAppInteractionModeEvent(event)
    }
  }

  // The timeout comes from the base class; when it expires, withTimeout cancels the wait and
  // throws TimeoutCancellationException.
  suspend fun getDeviceStatus(): Commands.JsonGetDeviceStatusRes = withTimeout(this.COMMAND_TIMEOUT_MSEC) {
    suspendCancellableCoroutine<Commands.JsonGetDeviceStatusRes> { continuation ->
      val command = CommandHelper.genGetDeviceStatus()
      // Non-String responses leave the coroutine waiting, but the callback still returns true; the
      // isActive check skips replies that arrive after the timeout or a cancellation.
      val callback: (Any) -> Boolean = { response: Any ->
        if (response is String) {
          val json: Commands.JsonGetDeviceStatusRes = Gson().fromJson(response, Commands.JsonGetDeviceStatusRes::class.java)
          if (continuation.isActive) {
              continuation.resume(json)
          }

        }
        true
      }
      // When the base dispatch returns false, the caller gets an Exception at once instead of
      // waiting for the timeout.
      if (!dispatch(command!!, callback)) {
        if (continuation.isActive) {
          continuation.resumeWithException(Exception("dispatch failed"))
        }
      }
    }
  }

  // The overheat integer is used as an ordinal into OverheatState.entries, so 0 gives the first
  // constant; a value outside that range throws IndexOutOfBoundsException, and a null overheat
  // notifies nobody.
  private fun saveAndNotifyDeviceStatusUpdate(json: Commands.JsonGetDeviceStatusRes) {
    json.metadata[0].overheat?.let { info ->
      notifyEventListeners.forEach { it.onOverheat(OverheatState.entries[info]) }
    }
  }

  // Same mapping for the update request type, so a pushed update and a status reply reach
  // listeners the same way.
  private fun saveAndNotifyDeviceStatusUpdate(json: Commands.JsonUpdateDeviceStatusReq) {
    json.metadata[0].overheat?.let { info ->
      notifyEventListeners.forEach { it.onOverheat(OverheatState.entries[info]) }
    }
  }

  // Overrides the base tag; dispatchAppInteractionModeEvent logs with it.
  override var LOG_TAG: String = "DeviceStatusManager"

}
