/*
 * String constants for this package: intent action names for key presses and wear events, action
 * names for capture modes, mode names in two forms, and local streaming event keys.
 */
package com.htc.viveglass.sdk;

/**
 * Package-private, so only classes in this package can read these constants.
 */
class C {
    /**
     * Three press kinds, long, double and short, for each of two keys, each given as an intent
     * action string.
     */
    public static final String SystemEvent_LONGPRESS_ACTIONKEY = "com.htc.intent.action.LONGPRESS_ACTIONKEY";
    public static final String SystemEvent_DOUBLEPRESS_ACTIONKEY = "com.htc.intent.action.DOUBLEPRESS_ACTIONKEY";
    public static final String SystemEvent_SHORTPRESS_ACTIONKEY = "com.htc.intent.action.SHORTPRESS_ACTIONKEY";
    public static final String SystemEvent_LONGPRESS_CAMERAKEY = "com.htc.intent.action.LONGPRESS_CAMERAKEY";
    public static final String SystemEvent_DOUBLEPRESS_CAMERAKEY = "com.htc.intent.action.DOUBLEPRESS_CAMERAKEY";
    public static final String SystemEvent_SHORTPRESS_CAMERAKEY = "com.htc.intent.action.SHORTPRESS_CAMERAKEY";
    /**
     * Put-on and take-off events share the same action namespace as the key events.
     */
    public static final String SystemEvent_PUT_ON = "com.htc.intent.action.PUT_ON";
    public static final String SystemEvent_TAKE_OFF = "com.htc.intent.action.TAKE_OFF";

    /**
     * Capture-mode action names, each naming the media it combines: photo, audio or text message.
     */
    public static final String ActionEvent_TEXT_MESSAGE_ONLY = "com.htc.intent.action.TEXT_MESSAGE_ONLY";
    public static final String ActionEvent_TAKE_PHOTO_ONLY = "com.htc.intent.action.TAKE_PHOTO_ONLY";
    public static final String ActionEvent_TAKE_PHOTO_AND_AUDIO = "com.htc.intent.action.TAKE_PHOTO_AND_AUDIO";
    public static final String ActionEvent_TAKE_PHOTO_AND_TEXT_MESSAGE = "com.htc.intent.action.TAKE_PHOTO_AND_TEXT_MESSAGE";
    public static final String ActionEvent_RECORD_AUDIO_ONLY = "com.htc.intent.action.RECORD_AUDIO_ONLY";

    /**
     * Each of the five modes appears twice, as a full category name here and as the bare suffix
     * below, so the two lists pair up one to one by mode.
     */
    public static final String Protocol_Category_VISUAL_AND_AUDIO = "com.htc.arbiter.sdk.client.category.VISUAL_AND_AUDIO" ;
    public static final String Protocol_Category_VISUAL_AND_TEXT = "com.htc.arbiter.sdk.client.category.VISUAL_AND_TEXT" ;
    public static final String Protocol_Category_VISUAL_ONLY = "com.htc.arbiter.sdk.client.category.VISUAL_ONLY" ;
    public static final String Protocol_Category_TEXT_ONLY = "com.htc.arbiter.sdk.client.category.TEXT_ONLY" ;
    public static final String Protocol_Category_AUDIO_ONLY = "com.htc.arbiter.sdk.client.category.AUDIO_ONLY" ;
    public static final String Protocol_VISUAL_AND_AUDIO = "VISUAL_AND_AUDIO" ;
    public static final String Protocol_VISUAL_AND_TEXT = "VISUAL_AND_TEXT" ;
    public static final String Protocol_VISUAL_ONLY = "VISUAL_ONLY" ;
    public static final String Protocol_TEXT_ONLY = "TEXT_ONLY" ;
    public static final String Protocol_AUDIO_ONLY = "AUDIO_ONLY" ;

    /**
     * Short lowercase keys for the start, progress and end of local playback.
     */
    public static final String LOCAL_STREAMING_EVENT_ON_PLAY_START = "on_play_start";
    public static final String LOCAL_STREAMING_EVENT_ON_PLAYING = "on_playing";
    public static final String LOCAL_STREAMING_EVENT_ON_PLAY_END = "on_play_end";
}
