/*
 * Names the actions a shortcut click can select, each paired with a lowercase string value; unlike
 * the other enums here, no fromValue lookup is defined.
 */
package com.htc.glassesca.mock

enum class ShortcutClick(val value: String) {
    NONE("none"),
    OFF("off"),
    CUSTOM("custom"),
    VIVE_AI("vive_ai"),
    PHONE_ASSISTANT("phone_assistant"),
    RATE_RESTAURANT("rate_restaurant"),
    LATEST_NEWS("latest_news"),
    VISUAL_TRANSLATION("visual_translation"),
    RECIPES("recipes"),
    LIVE_STREAM("live_stream"),
    /**
     * The three identify constants drop the prefix in their values, so string matching must use
     * "plant", "animal" and "artwork".
     */
    IDENTIFY_PLANT("plant"),
    IDENTIFY_ANIMAL("animal"),
    IDENTIFY_ARTWORK("artwork"),
    LANDMARK("landmark"),
    ACCESSIBILITY("accessibility"),
    READ_ARTICLE("read_article"),
    ART_RECOGNITION("art_recognition"),
    MEETING_MINUTES_STREAM("mm_stream"),
    PERSONA("persona"),
    LAUNCH_APP1("launch_app1"),
    LAUNCH_APP2("launch_app2");
}
