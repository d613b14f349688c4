package com.htc.viveglass.sdk.ca.data

/**
 * Indicates the type of media stream, audio or video.
 */
enum class MediaType(val value: String) {
    /**
     * The value strings prefix the log tags in the dispatcher and decoder.
     */
    AUDIO("Audio"),
    VIDEO("Video")
}
