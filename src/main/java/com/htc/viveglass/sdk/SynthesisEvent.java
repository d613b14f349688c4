/*
 * Reports the outcome of a text-to-speech request and crosses process boundaries as a Parcelable
 * by writing the constant's name and reading it back with valueOf.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Synthesis event
 */
public enum SynthesisEvent implements Parcelable {
    /**
     * @hide
     * Synthesis successfully
     */
    SUCCESS,

    /**
     * @hide
     * Synthesis failed
     */
    ERROR,

    /**
     * Resource is occupied by another application
     */
    ERROR_RESOURCE_CONFLICT,

    /**
     * Client locale not supported
     */
    ERROR_UNSUPPORTED_LOCALE;

    public static final Parcelable.Creator<SynthesisEvent> CREATOR = new Parcelable.Creator<SynthesisEvent>() {

        @Override
        public SynthesisEvent createFromParcel(Parcel source) {
            // valueOf needs an exact constant name, so renaming a constant breaks parcels coming
            // from the other side, and an unknown name throws IllegalArgumentException.
            return SynthesisEvent.valueOf(source.readString());
        }

        @Override
        public SynthesisEvent[] newArray(int size) {
            return new SynthesisEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
