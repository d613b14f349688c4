/*
 * Callback that receives one parsed app interaction mode event per call.
 */
package com.htc.glassesca.mock

interface AppInteractionModeListener{
    fun onAppInteractionModeEvent(event : AppInteractionModeEvent)
}
