/*
 * Maps touch gestures to byte codes, with ONE_TAP as 0 and swipes as 16 to 19; fromValue returns
 * null for any other byte.
 */
package com.htc.glassesca.mock

enum class TouchEvent(val value: Byte) {
    ONE_TAP(0),
    SWIPE_FORWARD(16),
    SWIPE_BACKWARD(17),
    SWIPE_UPWARD(18),
    SWIPE_DOWNWARD(19);

    companion object {
        fun fromValue(value: Byte): TouchEvent? {
            return entries.find { it.value == value }
        }
    }
}
