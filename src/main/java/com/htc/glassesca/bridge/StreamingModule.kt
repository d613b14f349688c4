/*
 * Passes streaming start and stop calls straight to StreamingManager. Each start call hands over
 * buffer callbacks: video streaming takes both a video and an audio callback, and audio streaming
 * takes only an audio one.
 */
package com.htc.glassesca.bridge

import android.content.Context
import com.htc.glassesca.connection.StreamingManager
import com.htc.viveglass.sdk.client.StreamingBufferCallback

object StreamingModule {

  fun startVideoStreaming(
      videoCallback: StreamingBufferCallback,
      audioCallback: StreamingBufferCallback
  ) {
    StreamingManager.startVideoStreaming(videoCallback, audioCallback)
  }

  fun stopVideoStreaming() {
    StreamingManager.stopVideoStreaming()
  }

  fun startAudioStreaming(audioCallback: StreamingBufferCallback) {
    StreamingManager.startAudioStreaming(audioCallback)
  }

  fun stopAudioStreaming() {
    StreamingManager.stopAudioStreaming()
  }

  fun init(context: Context) {
  }
}
