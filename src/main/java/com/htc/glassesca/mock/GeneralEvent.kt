/*
 * Maps general event strings to constants; fromValue searches linearly and returns null for
 * unknown strings.
 */
package com.htc.glassesca.mock

enum class GeneralEvent(val value: String) {
    POWER_OFF_SCHEDULED("power_off_scheduled"),
    TUTORIAL_VOLUME_CHANGED("tutorial_volume_changed");

    companion object {
        fun fromValue(value: String): GeneralEvent? {
            return entries.find { it.value == value }
        }
    }
}
