/*
 * Lifecycle states of a connection, each with a fixed integer code.
 */
package com.htc.glassesca.connection

enum class ConnectionState(val value : Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    DISCONNECTING(3),
    ERROR(4)
}
