/*
 * Lists the output channel layouts with their channel counts. They are Parcelable: writeToParcel
 * writes the constant's name, and createFromParcel reads it back with valueOf.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum AudioChannel implements Parcelable {
    MONO(1, "mono channel, 1 audio channel for output"),
    STEREO(2, "stereo channels, 2 audio channel for output");

    private int state;
    private String description;
    AudioChannel(int state, String description) {
        this.state = state;
        this.description = description;
    }

    /**
     * Returns the number of output channels: 1 for MONO, 2 for STEREO.
     */
    public int getState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name());
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioChannel> CREATOR = new Creator<AudioChannel>() {
        public AudioChannel createFromParcel(Parcel source) {
            // The string must match a constant name exactly, as writeToParcel writes it, or
            // valueOf throws IllegalArgumentException.
            return AudioChannel.valueOf(source.readString());
        }

        public AudioChannel[] newArray(int size) {
            return new AudioChannel[size];
        }
    };
}
