/*
 * Single callback delivering speech-to-text results as a nullable integer event and a nullable
 * message.
 */
package com.htc.glassesca.mock

interface SpeechToTextListener {
    fun onSpeechToText(event: Int?, message: String?)
}
