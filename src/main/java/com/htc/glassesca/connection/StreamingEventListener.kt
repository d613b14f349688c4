package com.htc.glassesca.connection

/**
 * Receives streaming events as an untyped, possibly null object.
 */
interface StreamingEventListener {
    fun onEvent(event: Any?)
}
