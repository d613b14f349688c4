/*
 * Lists app interaction mode events with their string values: two app launches, two single clicks
 * and four reasons the mode stopped.
 */
package com.htc.glassesca.mock

enum class AppInteractionModeEvent(val value : String) {
    APP_INTERACTION_LAUNCH_APP1("app_interaction_launch_app1"),
    APP_INTERACTION_LAUNCH_APP2("app_interaction_launch_app2"),
    APP_INTERACTION_ACTION_SINGLE_CLICK("app_interaction_action_single_click"),
    APP_INTERACTION_CAMERA_SINGLE_CLICK("app_interaction_camera_single_click"),
    APP_INTERACTION_STOPPED_DEVICE_DOFFED("app_interaction_stopped_device_doffed"),
    APP_INTERACTION_STOPPED_INCOMING_CALL("app_interaction_stopped_incoming_call"),
    APP_INTERACTION_STOPPED_TRIGGER_WORD_DETECTED("app_interaction_stopped_trigger_word_detected"),
    APP_INTERACTION_STOPPED_BY_CA("app_interaction_stopped_by_ca");

    companion object {
        /**
         * Searches the entries in order and compares strings exactly, including case, so an
         * unknown or differently cased value returns null and callers must handle it.
         */
        fun fromValue(value: String): AppInteractionModeEvent?{
            return AppInteractionModeEvent.entries.find { it.value == value }
        }
    }
}
