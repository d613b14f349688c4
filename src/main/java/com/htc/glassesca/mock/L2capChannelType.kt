/*
 * Pairs each channel type with an integer code: AUDIO 1, VIDEO 2.
 */
package com.htc.glassesca.mock

enum class L2capChannelType(val value: Int) {
    AUDIO(1),
    VIDEO(2);
}
