package com.htc.glassesca.mock

/**
 * Callbacks for wearing, video recording and touch events from the glasses.
 */
interface ActionEventListener {
    /**
     * Executed when the glasses are put on or taken off
     * @param isPutOn true is put on, false is put off
     */
    fun onPutOn(isPutOn : Boolean)
    fun onRecordVideo(boolean: Boolean)
    fun onTouch(eventCode : TouchEvent)
}
