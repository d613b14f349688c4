/*
 * Connection type that FileSender maps to its 8192-byte read size; its write returns false for any
 * input.
 */
package com.htc.glassesca.connection.wifi

import android.content.Context

import com.htc.glassesca.connection.BaseConnection

class TlsPskConnection(val context: Context) : BaseConnection() {
    // TODO: Implement connection
    override fun write(bytes: ByteArray): Boolean {
        return false
    }
}
