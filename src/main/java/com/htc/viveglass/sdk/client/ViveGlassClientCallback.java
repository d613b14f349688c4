/*
 * Declares the six methods through which a client's owner learns about connection changes,
 * captured images, transcribed speech, finished speech output, key presses and permission answers.
 */
package com.htc.viveglass.sdk.client;

import com.htc.viveglass.sdk.CaptureEvent;
import com.htc.viveglass.sdk.ConnectionState;
import com.htc.viveglass.sdk.ImagePayload;
import com.htc.viveglass.sdk.KeyEvent;
import com.htc.viveglass.sdk.Permission;
import com.htc.viveglass.sdk.PermissionResult;
import com.htc.viveglass.sdk.SynthesisEvent;
import com.htc.viveglass.sdk.TranscribedEvent;

/**
 * Events a ViveGlassClient reports to the app; they may arrive on any thread.
 */
public interface ViveGlassClientCallback {

    void onConnectionStateChanged(ConnectionState state);

    void onImageCaptured(CaptureEvent event, ImagePayload payload);

    /**
     * The transcribed text comes as its own argument, next to the event.
     */
    void onSpeechTranscribed(TranscribedEvent event, String text);

    void onTextSpoken(SynthesisEvent event);

    void onKeyEvent(KeyEvent event);

    /**
     * The permission is passed with the result, so one implementation can tell which request each
     * answer belongs to.
     */
    void onPermissionResult(Permission permission, PermissionResult result);
}
