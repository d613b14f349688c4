/*
 * Groups connection-level enums inside a sealed class that serves only as a namespace. ErrorCode
 * values 0 to 2 mark progress, while failures fall in hex blocks by stage: receiving at 0x1000,
 * saving at 0x1010, STT and TTS at 0x1020, AI responses at 0x1030 and translation at 0x1040.
 */
package com.htc.glassesca.connection

sealed class Utils {
    enum class ErrorCode(val value: Int) {
        READY(0),
        AI_RES_RECEIVED(1),
        AI_RES_PLAYED(2),

        RECEIVE_INVALID_FILE(0x1000),
        RECEIVE_VOICE_FAILED(0x1001),
        RECEIVE_PHOTO_FAILED(0x1002),
        RECEIVE_MESSAGE_FAILED(0x1003),
        RECEIVE_EMPTY_FILE(0x1004),

        SAVE_VOICE_FAILED(0x1010),
        SAVE_PHOTO_FAILED(0x1011),
        SAVE_FILE_FAILED(0x1012),

        STT_FAILED(0x1020),
        STT_EMPTY(0x1021),

        TTS_FAILED(0x1022),
        TTS_EMPTY(0x1023),

        AI_RES_FAILED(0x1030),
        TRANSLATION_FAILED(0x1040)
    }

    enum class FileType {
        UNKNOWN,
        ASK_AI_AUDIO,
        ASK_AI_IMAGE,
        TRANSLATION_AUDIO,
        THUMBNAIL_IMAGE,
        PHOTO_IMAGE,
        VIDEO,
        OOBE_PHOTO_SNAPSHOT_IMAGE,
        OOBE_VIDEO_SNAPSHOT_IMAGE,
        REQUEST_VOICE_DATA,
        FEEDBACK_FILE
    }

    enum class FileSource(val rgb: Int) {
        HEADSET(1),
        PHONE(2),
    }

    enum class TranslationMode(val rgb: Int) {
        OFF(0), SPEAKER(1), LISTENER(2), CONVERSATION(3)
    }

    /**
     * Each value's string equals its constant name.
     */
    enum class RingingRequestType(val rgb: String) {
        play("play"),
        stop("stop")
    }
}
