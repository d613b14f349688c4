/*
 * Tests whether a string names a constant of enum T ignoring case, e.g. "charger_unplugged" for
 * CHARGER_UNPLUGGED.
 */
package com.htc.glassesca.mock

inline fun <reified T : Enum<T>> isValueInEnum(value: String) =
    enumValues<T>().any { it.name.equals(value, ignoreCase = true) }
