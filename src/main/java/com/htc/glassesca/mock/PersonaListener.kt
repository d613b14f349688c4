/*
 * Persona callbacks, each carrying an integer rid: one on start, one per received text.
 */
package com.htc.glassesca.mock

interface PersonaListener {
    fun onStart(rid: Int)
    fun onReceiveText(rid: Int, text: String)
}
