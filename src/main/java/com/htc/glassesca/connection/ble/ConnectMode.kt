/*
 * Lists three modes: pairing, a plain connect, and automatic reconnect.
 */
package com.htc.glassesca.connection.ble

enum class ConnectMode {
    PAIRING,
    CONNECT,
    AUTO_RECONNECT
}
