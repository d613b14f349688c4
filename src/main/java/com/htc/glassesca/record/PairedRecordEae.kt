package com.htc.glassesca.record

data class PairedRecordEae(
    val id: String,
    val name: String,
    val key: String,
    val doMtkBleWA: Boolean = false // MediaTek BLE workaround flag
)
