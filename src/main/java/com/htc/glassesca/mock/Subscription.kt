package com.htc.glassesca.mock

/**
 * Handle returned when a listener is added; remove() takes that listener off again.
 */
interface Subscription {
  fun remove()
}
