/*
 * Defines the events a connection reports: state changes with optional messages, received bytes,
 * and signal strength.
 */
package com.htc.glassesca.connection

import com.htc.viveglass.sdk.Log

interface IConnectionCallback {

    companion object {
        private const val LOG_TAG = "IConnectionCallback"
    }

    fun onConnectionStateChanged(state : ConnectionState, vararg params : String?)
    fun onReceive(buffer: ByteArray, len: Int)
    fun onReadRemoteRssi(rssi: Int)

    /**
     * No-op default that only logs each event. BaseConnection uses it while no callback is
     * registered.
     */
    object EmptyCallback : IConnectionCallback {
        override fun onReceive(buffer: ByteArray, len: Int) {
            Log.d(LOG_TAG, "onReceive $len")
        }

        override fun onConnectionStateChanged(state : ConnectionState, vararg params : String?) {
            Log.d(LOG_TAG, "onConnectionStateChanged ${state.name}")
        }

        override fun onReadRemoteRssi(rssi : Int) {
            Log.d(LOG_TAG, "onReadRemoteRssi $rssi")
        }
    }
}
