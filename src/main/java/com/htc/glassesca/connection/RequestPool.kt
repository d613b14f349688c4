/*
 * Keeps the most recent JSON request strings and looks them up by request fields. add appends a
 * string and evicts the oldest once there are more than 100. find parses each stored string into
 * Commands.JsonBase and returns the first match, or an empty string if none matches. removeJson
 * deletes an entry.
 */
package com.htc.glassesca.connection

import com.google.gson.Gson
import com.htc.glassesca.mock.Commands

class RequestPool() {
    private val dataPool = mutableListOf<String>()
    val MAX_POOL_SIZE = 100
    val LOG_TAG = "RequestPool"

    fun add(jsonString: String) {
        dataPool.add(jsonString)

        if (dataPool.size > MAX_POOL_SIZE) {
            dataPool.removeAt(0)
        }

    }

    fun find(rid: Int,
             msgType:String?,
             action:String?,
             fileName:String?,
             metadata:Any,
             useAndCondition: Boolean?
    ): String {
        return dataPool.find {
            val jsonBase = Gson().fromJson(it, Commands.JsonBase::class.java)
            // Only the first metadata map is matched. If there is none, an empty map is used.
            val jsonMetadata: Map<String, Any?> = jsonBase.metadata?.get(0) ?: mapOf()

            //示範可以自行定義的條件
            fun matchCondition(targetMap: Map<String, Any?>): Boolean {
                fun matchKeyValue(entry: Map.Entry<String, Any?>): Boolean {
                    val key = entry.key
                    val value = entry.value
                    // A null target value matches on key presence alone. Example: target {a=1,
                    // b=null} against {a=1} fails under AND because b is absent, and passes under
                    // OR.
                    return if (value == null) {
                        jsonMetadata.containsKey(key) // 鍵名匹配即可
                    } else {
                        jsonMetadata[key] == value // 鍵名和值同時匹配
                    }
                }

                // A null flag counts as OR. An empty target map passes under AND and fails under
                // OR.
                return if (useAndCondition == true) {
                    // AND 條件：所有動態鍵值對都匹配
                    targetMap.all { matchKeyValue(it) }
                } else {
                    // OR 條件：任意一個動態鍵值對匹配
                    targetMap.any { matchKeyValue(it) }
                }
            }

            jsonBase.rid == rid &&
                    (msgType == null || jsonBase.msg_type == msgType) &&
                    (action == null || jsonBase.action == action) &&
                    (fileName == null || jsonMetadata["photo_name"] == fileName || jsonMetadata["video_name"] == fileName || jsonMetadata["voice_name"] == fileName || jsonMetadata["name"] == fileName) &&
                    (metadata == null || matchCondition(metadata as Map<String, Any?>))
        }?: ""
    }

    fun removeJson(json: String): Boolean {
        val requestIndex = dataPool.indexOf(json)
        // True only when an equal string was found. Only the first equal entry is removed.
        return requestIndex >= 0 && dataPool.removeAt(requestIndex) != null
    }
}
