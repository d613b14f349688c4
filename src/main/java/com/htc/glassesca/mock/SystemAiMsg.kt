/*
 * Maps system AI messages to strings: ready, end and three failure reasons.
 */
package com.htc.glassesca.mock

enum class SystemAiMsg(val value: String) {
    READY("bt_sco_ready"),
    END("bt_sco_end"),
    FAIL_VIDEO_RECORDING("fail_video_recording"),
    FAIL_HFP("fail_hfp"),
    FAIL_TIMEOUT("fail_timeout");
}
