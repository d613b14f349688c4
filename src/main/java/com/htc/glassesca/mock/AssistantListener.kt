/*
 * Callbacks for an assistant session: start and cancel, then results keyed by request id as voice,
 * text, image, image with a message or voice, or a nudity notice, plus ready, error and end
 * signals from the system assistant.
 */
package com.htc.glassesca.mock

interface AssistantListener {
    fun onStart()
    fun onCancel()
    fun onReceiveVoice(rid: Int, voiceRaw: ByteArray, voicePath : String)

    /**
     * Text, image and image-with-message results also carry the shortcut, the click count, the
     * executor and the classes strings.
     */
    fun onReceiveText(rid: Int, text : String, language: String, action: ShortcutClick ,actionClick :ActionClick, executor: String, classes: String)
    fun onReceiveImage(rid: Int, imageRaw: ByteArray, imagePath : String, action: ShortcutClick , actionClick: ActionClick, executor: String, classes: String)

    fun onReceiveImageAndMessage(rid: Int, imageRaw: ByteArray, imagePath : String, message : String, action: ShortcutClick , actionClick: ActionClick, executor: String, classes: String)
    fun onReceiveImageAndVoice(rid: Int, imageRaw: ByteArray, imagePath : String, voiceRaw: ByteArray, voicePath : String)

    fun onReceiveNudity(rid : Int, imagePath : String,  voicePath : String, message: String, action: ShortcutClick , actionClick: ActionClick)


    fun onAskSystemAssistantReady(rid: Int)
    fun onAskSystemAssistantError(rid: Int, errorMsg : SystemAiMsg)
    fun onAskSystemAssistantEnd(rid: Int)

}
