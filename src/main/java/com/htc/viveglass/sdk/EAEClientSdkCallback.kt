/*
 * Receives the same five kinds of event, except that the connection-state update here carries the
 * state alone, with no server key.
 */
package com.htc.viveglass.sdk

interface EAEClientSdkCallback {
    fun onKeyEvent(keyEvent: KeyEvent)

    fun onImageCaptureResult(event: CaptureEvent, image: ImagePayload)

    fun onSynthesisEvent(event: SynthesisEvent)

    fun onTranscribed(event: TranscribedEvent, message: String)

    fun onConnectionStateUpdate(state: ConnectionState)
}
