/*
 * Lists four overheat states: NONE, NO_CHARGING, NO_DATA_TRANSFER and POWER_OFF.
 */
package com.htc.glassesca.mock

enum class OverheatState {
    NONE,
    NO_CHARGING,
    NO_DATA_TRANSFER,
    POWER_OFF
}
