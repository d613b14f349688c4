/*
 * Key iteration contract: hasNextKey reports whether nextKey can supply another key string.
 */
package com.htc.glassesca.mock

interface ReadableMapKeySetIterator {
    fun hasNextKey(): Boolean
    fun nextKey(): String
}
