/*
 * Single callback reporting a stopped stream, whether it was video, and a nullable error.
 */
package com.htc.glassesca.mock

interface SdkEventListener {
    fun onStopStreaming(isVideo: Boolean, error: StreamingManagerBridge.StreamingError?)
}
