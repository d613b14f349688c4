/*
 * Formats nullable Bluetooth addresses, names and UUIDs for logs: each function returns its
 * argument unchanged, or "null" when it is null, in debug and release builds alike.
 */
package com.htc.glassesca.util

import com.htc.glassesca.BuildConfig
import java.util.UUID

fun maskBtAddress(address: String?): String {
    return when (BuildConfig.DEBUG) {
        true -> address ?: "null"
        false -> address ?: "null"
    }
}

fun maskEaeName(name: String?): String {
    return when (BuildConfig.DEBUG) {
        true -> name ?: "null"
        false -> name ?: "null"
    }
}

fun maskUuidString(uuidString: String?): String {
    return when (BuildConfig.DEBUG) {
        true -> uuidString ?: "null"
        false -> uuidString ?: "null"
    }
}

fun maskUuid(uuid: UUID?): String {
    return maskUuidString(uuid?.toString())
}

@JvmName("maskBtAddressOf")
fun String?.maskBtAddress(): String = maskBtAddress(this)

@JvmName("maskEaeNameOf")
fun String?.maskEaeName(): String = maskEaeName(this)

@JvmName("maskUuidOf")
fun UUID?.maskUuid(): String = maskUuid(this)
