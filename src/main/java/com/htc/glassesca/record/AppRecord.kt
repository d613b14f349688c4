/*
 * Reads and writes app records that Settings keeps as strings: an unfinished-setup flag, a JSON
 * array of paired entries, a device info object and an account id. getPairedEae decodes the first
 * array entry as an object, and setPairedEae rewrites that entry while keeping the others. Readers
 * swallow parse failures and return empty or null results, so callers cannot tell a missing record
 * from a corrupt one.
 */
package com.htc.glassesca.record

import android.content.Context
import com.htc.glassesca.BuildConfig
import com.htc.viveglass.sdk.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppRecord {
    const val LOG_TAG = "AppRecord"

    /**
     * Position of the Eae record in the paired_device_ids array; reads and writes both use slot 0.
     */
    const val RECORD_INDEX_EAE = 0

    /**
     * True only when the property is exactly "true"; "TRUE" or any other value counts as false.
     */
    fun hasUnfinishedOobe(context: Context): Boolean = Settings.getProperty(context, "has_unfinished_oobe") == "true"

    fun hasPairedDevice(context: Context): Boolean = getPairedDeviceIds(context).isNotEmpty()

    fun getPairedDeviceIds(context: Context): Array<String> {
        try {
            val jsonString = Settings.getProperty(context, "paired_device_ids")
            val jsonArray = JSONArray(jsonString)
            val size = jsonArray.length()
            return Array<String>(size) { "" }.apply {
                for (i in 0..<size) {
                    set(i, jsonArray.getString(i))
                }
                val output = joinToString(", ")
                // Debug builds log full ids at info level; release builds log only their count and
                // lengths at debug level.
                if (BuildConfig.DEBUG) {
                    Log.i(LOG_TAG, "getPairedDeviceIds: $output")
                } else {
                    Log.d(LOG_TAG, "getPairedDeviceIds size: $size")
                    Log.d(LOG_TAG, "getPairedDeviceIds lengths: ${map { it.length }}")
                }
            }
        } catch (e: Exception) {
            // Any failure, including a property that is not a JSON array, yields an empty array,
            // which hasPairedDevice reads as no pairing.
            Log.i(LOG_TAG, "getPairedDeviceIds failed: ${e.message}")
            return arrayOf()
        }
    }

    fun getPairedEae(context: Context): PairedRecordEae? {
        val deviceIds = getPairedDeviceIds(context)
        if (deviceIds.isEmpty()) {
            return null
        }

        val output = deviceIds[RECORD_INDEX_EAE]
        var item: PairedRecordEae?
        try {
            JSONObject(output).apply {
                item = PairedRecordEae(
                    id = optString("id", ""),
                    name = optString("name", ""),
                    key = optString("key", ""),
                    doMtkBleWA = optBoolean("do_mtk_ble_wa", false)
                )
            }
        } catch (e: JSONException) {
            Log.i(LOG_TAG, "getPairedEae JSONException: ${e.message}")
            // An entry that is not a JSON object, such as a bare id string "abc", is kept whole as
            // the id, with empty name and key.
            item = PairedRecordEae(
                id = output,
                name = "",
                key = "",
                doMtkBleWA = false
            )
        } catch (e: Exception) {
            Log.i(LOG_TAG, "getPairedEae failed: ${e.message}")
            item = null
        }

        // An empty id makes the result null; a padded "" slot from setPairedEae fails to parse,
        // gets id "", and so reads as unpaired.
        if (item?.id?.isEmpty() == true) {
            item = null
        }
        Log.d(LOG_TAG, "getPairedEae: $item")
        return item
    }

    fun getDeviceInfo(context: Context): DeviceInfo? {
        try {
            // A property that is not a JSON object makes the constructor throw and the result
            // null; absent fields become empty strings instead.
            val jsonString = Settings.getProperty(context, "device_info")
            val jsonObject = JSONObject(jsonString)
            return DeviceInfo(
                buildTaskId = jsonObject.optString("build_taskid", ""),
                cid = jsonObject.optString("cid", ""),
                mid = jsonObject.optString("mid", ""),
                sn = jsonObject.optString("sn", ""),
                romVersion = jsonObject.optString("rom_version", ""),
                model = jsonObject.optString("model", ""),
                btAddress = jsonObject.optString("bt_address", ""),
                wifiAddress = jsonObject.optString("wifi_address", ""),
                colorId = jsonObject.optString("colorid", "")
            )
        } catch (e: Exception) {
            Log.i(LOG_TAG, "getDeviceInfo failed: ${e.message}")
            return null
        }
    }

    fun getAccountId(context: Context): String = Settings.getProperty(context, "account_account_id")

    fun setPairedEae(context: Context, record: PairedRecordEae) { // Only the first record slot is written.
        try {
            // Starting from the stored list keeps entries after slot 0; if that read fails, the
            // list is empty and only slot 0 is written.
            val deviceIds = getPairedDeviceIds(context).toMutableList()
            val jsonObject = JSONObject().apply {
                put("id", record.id)
                put("name", record.name)
                put("key", record.key)
                put("do_mtk_ble_wa", record.doMtkBleWA)
            }
            // Pads an empty list so slot 0 exists before assignment; with the index at 0, at most
            // one entry is added.
            while (deviceIds.size <= RECORD_INDEX_EAE) {
                deviceIds.add("")
            }
            deviceIds[RECORD_INDEX_EAE] = jsonObject.toString()
            val output = JSONArray().also { array ->
                deviceIds.forEach { array.put(it) }
            }.toString()
            Settings.setProperty(context, "paired_device_ids", output)
            Log.i(LOG_TAG, "setPairedEae: $record")
        } catch (e: Exception) {
            // Failures are logged, not rethrown, so callers get no signal that nothing was saved.
            Log.i(LOG_TAG, "setPairedEae failed: ${e.message}")
        }
    }
}
