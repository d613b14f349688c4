/*
 * Callback that receives a timestamp report request tied to a request id.
 */
package com.htc.glassesca.mock

interface AssistantReportListener {
    fun onReport(rid: Int, data: Commands.JsonReportTimestampReq)
}
