/*
 * Lists the exception events a notify_event message can carry, each paired with the exact string
 * that identifies it in that message. fromValue maps a string back to its constant by exact,
 * case-sensitive comparison with value and returns null when nothing matches.
 */
package com.htc.glassesca.mock

/**
 * value differs from the lowercased name for several entries, e.g. FACTORY_RESET_FAIL_LOWBATTERY
 * uses "factoryreset_fail_lowbattery" and the MEETING_MINUTES entries use an "mm_" prefix, so
 * matching must go through value, not name.
 */
enum class ExceptionEvent(val value: String) {
  FACTORY_RESET_FAIL_LOWBATTERY("factoryreset_fail_lowbattery"),
  LIVESTREAMING_STOPPED_LOWBATTERY("livestreaming_stopped_lowbattery"),
  LIVESTREAMING_STOPPED_OVERHEAT("livestreaming_stopped_overheat"),
  LIVESTREAMING_STOPPED_DEVICE_DOFFED("livestreaming_stopped_device_doffed"),
  LIVESTREAMING_STOPPED_P_SENSOR_COVERED("livestreaming_stopped_p_sensor_covered"),
  LIVESTREAMING_STOPPED_INCOMING_CALL("livestreaming_stopped_incoming_call"),
  TUTORIALS_AI_QUERY_FAIL("tutorials_ai_query_fail"),
  TUTORIALS_CAMERA_KEY_FAIL("tutorials_camera_key_fail"),
  CHARGING_PAUSED_OVERHEAT("charging_paused_overheat"),
  INVALID_CHARGER_PLUGGED("invalid_charger_plugged"),
  CHARGER_UNPLUGGED("charger_unplugged"),
  MEETING_MINUTES_STREAMING_STOPPED_OVERHEAT("mm_streaming_stopped_overheat"),
  MEETING_MINUTES_STREAMING_STOPPED_LOWBATTERY("mm_streaming_stopped_lowbattery"),
  MEETING_MINUTES_STREAMING_STOPPED_DEVICE_DOFFED("mm_streaming_stopped_device_doffed"),
  MEETING_MINUTES_STREAMING_STOPPED_INCOMING_CALL("mm_streaming_stopped_incoming_call"),
  MEETING_MINUTES_STREAMING_STOPPED_REACH_MAX_TIME("mm_streaming_stopped_reach_max_time"),
  PERSONA_MODE_STOPPED_ANSWER_CALL("persona_mode_stopped_answer_call"),
  PERSONA_MODE_STOPPED_VIDEO_RECORDING("persona_mode_stopped_video_recording"),
  PERSONA_MODE_STOPPED_ACTION_CLICK("persona_mode_stopped_action_click"),
  PERSONA_MODE_STOPPED_OVERHEAT("persona_mode_stopped_overheat"),
  PERSONA_MODE_STOPPED_LOWBATTERY("persona_mode_stopped_lowbattery"),
  PERSONA_MODE_INTERRUPT_RESPONDING("persona_mode_interrupt_responding")
  ;

  companion object {
    /**
     * Scans all entries in declaration order and returns the first match, so if two constants
     * shared a value the later one could never be returned.
     */
    fun fromValue(value: String): ExceptionEvent? = entries.find { it.value == value }
  }
}
