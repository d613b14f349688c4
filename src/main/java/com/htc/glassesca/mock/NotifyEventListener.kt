/*
 * Callback contract for device notifications: action keys, voice commands, general events,
 * overheat states and exceptions.
 */
package com.htc.glassesca.mock

interface NotifyEventListener {
    fun onActionKey(event: ActionKeyEvent)
    fun onVoiceCommand(event: VoiceCommandEvent)
    fun onGeneral(event: GeneralEvent)
    fun onOverheat(state: OverheatState)
    fun onException(event: ExceptionEvent)
}
