/*
 * Identifies the SPP channel, audio or video, by a numeric value.
 */
package com.htc.glassesca.mock

enum class BtSppChannelType(val value: Int) {
    AUDIO(0),
    VIDEO(1),
}
