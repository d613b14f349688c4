/*
 * Names the connection states by integer code, from -3 to 2, and fromValue looks a code up in a
 * table built once on first use.
 */
package com.htc.glassesca.connection.ble

/**
 * BLE handshake / connection state values.
 */
enum class BleHandshakeState(val value: Int) {
    NO_BOND(-3),
    OLD_BINDING(-2),
    FAILED(-1),
    CONNECTED(0),
    PAIRED_TO_OTHERS(1),
    CONNECTED_TO_OTHERS(2);

    companion object {
        private val map: Map<Int, BleHandshakeState> by lazy {
            values().associateBy { it.value }
        }

        /**
         * Returns null for any code that none of the six entries uses.
         */
        fun fromValue(value: Int): BleHandshakeState? = map[value]
    }
}
