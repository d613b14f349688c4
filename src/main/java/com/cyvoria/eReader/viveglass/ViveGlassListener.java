package com.cyvoria.eReader.viveglass;

import com.htc.viveglass.sdk.KeyEvent;

/**
 * What ViveGlassesKitManager passes on to the screen; calls may arrive off the main thread.
 */
public interface ViveGlassListener {

    void onConnectionChanged(boolean status);

    void onSpeechTranscribed(String text);

    void onKeyEvent(KeyEvent keyEvent);
}
