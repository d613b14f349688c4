/*
 * Maps action key event strings to constants; fromValue returns the entry whose value matches
 * exactly, or null for anything else.
 */
package com.htc.glassesca.mock

enum class ActionKeyEvent(val value : String) {
    LIVE_STREAM("action_live_stream"),
    MEETING_MINUTES_STREAM("action_mm_stream"),
    PERSONA_START("action_persona_start"),
    PERSONA_STOP("action_persona_stop");

    companion object {
        fun fromValue(value: String): ActionKeyEvent? {
            return ActionKeyEvent.entries.find { it.value == value }
        }
    }
}
