/*
 * Holds persona event names as strings; START, as "start", is the only one.
 */
package com.htc.glassesca.mock

enum class PersonaEvent(val value: String) {
    START("start");
}
