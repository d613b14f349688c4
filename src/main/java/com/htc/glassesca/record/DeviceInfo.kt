/*
 * Immutable set of device properties, all strings; getDeviceInfo fills any absent field with an
 * empty string.
 */
package com.htc.glassesca.record

data class DeviceInfo(
    val buildTaskId: String,
    val cid: String,
    val mid: String,
    val sn: String,
    val romVersion: String,
    val model: String,
    val btAddress: String,
    val wifiAddress: String,
    val colorId: String
)
