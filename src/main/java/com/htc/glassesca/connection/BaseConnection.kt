/*
 * Base for a connection that tracks one state and passes state changes and received bytes to a
 * single registered callback. Subclasses implement write and report transitions through
 * onConnectionChanged.
 */
package com.htc.glassesca.connection

import com.htc.viveglass.sdk.Log

abstract class BaseConnection() {
    companion object {
        private const val LOG_TAG = "BaseConnection"
    }

    var connectionState : ConnectionState = ConnectionState.DISCONNECTED
    /**
     * Defaults to a logging no-op, so calls never need a null check. unregisterCallback restores
     * this default.
     */
    var connectionCallback : IConnectionCallback = IConnectionCallback.EmptyCallback

    abstract fun write(bytes : ByteArray) : Boolean

    /**
     * Pushes the current state to the new callback right away, except the starting DISCONNECTED,
     * which listeners would read as a dropped link before the connect attempt.
     */
    open fun registerCallback(iConnectionCallback : IConnectionCallback) {
        Log.d(LOG_TAG, "registerCallback $iConnectionCallback")
        connectionCallback = iConnectionCallback
        Log.d(LOG_TAG, "registerCallback onConnectionChanged")
        if (connectionState != ConnectionState.DISCONNECTED) {
            connectionCallback.onConnectionStateChanged(connectionState, null)
        }
    }

    open fun unregisterCallback() {
        Log.d(LOG_TAG, "unregisterCallback")
        connectionCallback = IConnectionCallback.EmptyCallback
    }

    protected fun onConnectionChanged(connectionState : ConnectionState) {
        onConnectionChanged(connectionState, null)
    }

    protected fun onConnectionChanged(connectionState : ConnectionState, msg : String?) {
        // A repeat of the current state is ignored, so listeners see each transition once.
        if(connectionState != this.connectionState) {
            this.connectionState = connectionState
            connectionCallback.onConnectionStateChanged(connectionState, msg)
        }
    }

    fun onReceive(buffer: ByteArray?, len: Int) {
        // A null buffer throws NullPointerException here.
        connectionCallback.onReceive(buffer!!, len)
    }

    open fun clear() {}
}
