/*
 * Maps voice command strings to constants; fromValue returns null for anything but
 * "voice_cmd_play_music".
 */
package com.htc.glassesca.mock

enum class VoiceCommandEvent(val value: String) {
    VOICE_CMD_PLAY_MUSIC("voice_cmd_play_music");

    companion object {
        fun fromValue(value: String): VoiceCommandEvent? {
            return entries.find { it.value == value }
        }
    }
}
