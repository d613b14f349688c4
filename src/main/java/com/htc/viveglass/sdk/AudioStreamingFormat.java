/*
 * Carries the microphone, bitrate, sample rate and channel setting of a streaming request, stored
 * unchanged and without range checks.
 */
package com.htc.viveglass.sdk;

/**
 * Audio settings for the sound track of a video stream.
 */
public class AudioStreamingFormat {

    private final Microphone microphone;
    private final int bitrate;
    private final int sampleRate;
    /**
     * Holds an AudioChannel setting such as MONO, not a number.
     */
    private final AudioChannel channelCount;

    /**
     * ViveGlassKit builds one from its default bitrate and sample rate when the caller gives no
     * format.
     */
    public AudioStreamingFormat(Microphone microphone, int bitrate, int sampleRate, AudioChannel channelCount) {
        this.microphone = microphone;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public Microphone getMicrophone() {
        return microphone;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public AudioChannel getChannelCount() {
        return channelCount;
    }
}
