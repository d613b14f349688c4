/*
 * Describes the JSON messages of a request/response protocol as plain data classes nested in
 * Commands. Most messages share an envelope of msg_type, action and rid plus a metadata list, and
 * the element type of that list depends on the action. JsonBase reads any message with untyped
 * metadata, while the typed classes fix one action's payload. Most metadata fields are nullable,
 * so a message may carry any subset of its keys.
 */
package com.htc.glassesca.mock

import com.google.gson.annotations.SerializedName

class Commands {
    /**
     * Element type of the timestamps array in JsonReportTimestampReqMeta, pairing an integer t
     * with a name.
     */
    interface EaeTimestamp{
        val t: Int
        val name: String
    }

    /**
     * Reply whose metadata carries only a result code in MetaRes.
     */
    data class JsonBaseRes(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<MetaRes>
    )

    data class MetaRes(
        @SerializedName("result") var result: Int
    )

    /**
     * Has the same fields as JsonUpdateDeviceStatusReqMeta, so a status read and a status push use
     * the same keys. Every field is nullable, and by default Gson leaves null fields out of the
     * JSON it writes.
     */
    data class JsonGetDeviceStatusResMeta(
        var put_on: Boolean?,
        var battery: Int?,
        var charging: Boolean?,
        var battery_age: Int?,
        var overheat: Int?,
        var storage_used: Double?,
        var storage_total: Double?
    )

    data class JsonGetDeviceStatusRes(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonGetDeviceStatusResMeta>
    )

    data class JsonUpdateDeviceStatusReqMeta(
        var put_on: Boolean?,
        var battery: Int?,
        var charging: Boolean?,
        var battery_age: Int?,
        var overheat: Int?,
        var storage_used: Double?,
        var storage_total: Double?
    )

    data class JsonUpdateDeviceStatusReq(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonUpdateDeviceStatusReqMeta>
    )

    /**
     * Here result is a Double, while most other result fields in this file are Int.
     */
    data class JsonGetLanguageResMeta(
        var result: Double?,
        var language: String?,
        var source_language: String?,
        var target_language: String?
    )

    /**
     * Has no msg_type, action or rid properties, so Gson ignores those keys when it parses a reply
     * into this class.
     */
    data class JsonGetLanguageRes(
        var metadata: List<JsonGetLanguageResMeta>
    )

    data class JsonNotifyEventReqMeta(
        val event: String
    )

    data class JsonNotifyEventReq(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonNotifyEventReqMeta>
    )

    data class JsonRequestSpeechToTextResMeta(
        val result: Int,
        val message: String?
    )

    data class JsonRequestSpeechToTextRes(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonRequestSpeechToTextResMeta>
    )

    /**
     * Besides the result code, carries the channel number for the Bluetooth SPP request.
     */
    data class JsonRequestBtSppResMeta(
        var result: Int,
        var channel: Int
    )

    data class JsonRequestBtSppRes(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonRequestBtSppResMeta>
    )

    /**
     * Has the same shape as JsonRequestBtSppResMeta, with result and channel for stopping SPP.
     */
    data class JsonStopBtSppResMeta(
        var result: Int,
        var channel: Int
    )

    data class JsonStopBtSppRes(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonStopBtSppResMeta>
    )

    data class JsonRequestPhotoResMeta(
        var result: Int,
        var photo_name: String
    )

    data class JsonRequestPhotoRes(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonRequestPhotoResMeta>
    )

    /**
     * Metadata is a nullable list of string-keyed maps, so a message of any action can be parsed
     * before its typed class is known.
     */
    data class JsonBase(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<Map<String, Any>>?
    )

    /**
     * support_meeting_minutes is the only non-nullable field here, unlike the other optional
     * device info fields.
     */
    data class JsonGetDeviceInfoResMeta(
        var build_taskid: String?,
        var cid: String?,
        var mid: String?,
        var sn: String?,
        var rom_version: String?,
        var model: String?,
        var change_list: String?,
        var support_pair_confirm: Boolean?,
        var bt_address: String?,
        var wifi_address: String?,
        var colorid: String?,
        var support_meeting_minutes: Boolean
    )

    data class JsonGetDeviceInfoRes(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonGetDeviceInfoResMeta>
    )

    data class JsonSetAppInteractionModeResMeta(
        val result: Int,
        val server_key: String?
    )

    data class JsonSetAppInteractionModeRes(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonSetAppInteractionModeResMeta>
    )

    /**
     * Capability flags where meeting_minutes is non-nullable and every other field is nullable.
     * ai_language is a list of strings, and viverse_persona and app_interaction are strings rather
     * than booleans.
     */
    data class JsonGetDeviceSupportResMeta(
        val blur_warning: Boolean?,
        val meeting_minutes: Boolean,
        val upgrade_stt: Boolean?,
        val upgrade_tts: Boolean?,
        val customize_shortcut: Boolean?,
        val reboot_device: Boolean?,
        val set_wifi_band: Boolean?,
        val set_flicker_reduction: Boolean?,
        val set_followup_timeout: Boolean?,
        val ai_language: List<String>?,
        val wearing_detection: Boolean?,
        val announce_caller_name: Boolean?,
        val segmentable_ai_response: Boolean?,
        val viverse_persona: String?,
        val app_interaction: String?,
        val supports_3K_slowmotion_video: Boolean?
    )

    data class JsonGetDeviceSupportRes(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonGetDeviceSupportResMeta>
    )

    /**
     * ask_rid holds an integer rid. Because timestamps is an Array, the generated equals and
     * hashCode compare it by reference rather than by content.
     */
    data class JsonReportTimestampReqMeta(
        val ask_rid: Int,
        val timestamps: Array<EaeTimestamp>?
    )

    data class JsonReportTimestampReq(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonReportTimestampReqMeta>
    )

    /**
     * Every field is nullable, so each event sets only the fields that apply to it.
     */
    data class JsonActionEventReqMeta(
        val put_on: Boolean?,
        val record_video: Boolean?,
        val touch_event: Int?
    )

    data class JsonActionEventReq(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonActionEventReqMeta>
    )

    data class JsonAskPersonaReqMeta(
        val event: String?,
        val message: String?
    )

    data class JsonAskPersonaReq(
        var msg_type: String,
        var action: String,
        var rid: Int,
        var metadata: List<JsonAskPersonaReqMeta>
    )
}
