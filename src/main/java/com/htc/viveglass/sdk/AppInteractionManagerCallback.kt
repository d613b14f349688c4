/*
 * Receives key, image-capture, speech synthesis, transcription and connection-state events; the
 * connection update may also carry a server key, which is null when omitted.
 */
package com.htc.viveglass.sdk

interface AppInteractionManagerCallback {
    fun onKeyEvent(event: KeyEvent)
    fun onImageCaptureResult(event: CaptureEvent, image: ImagePayload)
    fun onSynthesisEvent(event: SynthesisEvent)
    fun onTranscribed(event: TranscribedEvent, text : String)
    fun onConnectionStateUpdate(state: ConnectionState, serverKey: String? = null)
}
