/*
 * Reports the outcome of a speech recognition request, sent across processes as a Parcelable by
 * writing the constant name and restoring it with valueOf.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Transcribe event
 */
public enum TranscribedEvent implements Parcelable {
    /**
     * Speech recognition successfully
     */
    SUCCESS,
    /**
     * Speech recognition failed
     */
    ERROR,
    /**
     * Resource is occupied by another application
     */
    ERROR_RESOURCE_CONFLICT;

    public static final Parcelable.Creator<TranscribedEvent> CREATOR = new Parcelable.Creator<TranscribedEvent>() {

        @Override
        public TranscribedEvent createFromParcel(Parcel source) {
            return TranscribedEvent.valueOf(source.readString());
        }

        @Override
        public TranscribedEvent[] newArray(int size) {
            return new TranscribedEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing the name instead of the ordinal lets constants be reordered without changing
        // what the receiving side decodes.
        dest.writeString(name());
    }
}
