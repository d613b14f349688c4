/*
 * Names the two click counts, once and twice, with their string values.
 */
package com.htc.glassesca.mock

enum class ActionClick(val value : String) {
    ONCE("once"),
    TWICE("twice");
}
