/*
 * Names the two media kinds, each carrying a display string.
 */
package com.htc.glassesca.data

enum class MediaType(val value: String) {
  AUDIO("Audio"),
  VIDEO("Video"),
}
