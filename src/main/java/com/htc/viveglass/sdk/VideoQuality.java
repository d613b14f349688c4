/*
 * Lists selectable video quality levels, currently one, and parcels a constant by its name,
 * restored with valueOf.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Video quality (video resolution) options.
 */
public enum VideoQuality implements Parcelable {
    /**
     * Default video quality
     */
    DEFAULT;

    public static final Parcelable.Creator<VideoQuality> CREATOR = new Parcelable.Creator<VideoQuality>() {

        @Override
        public VideoQuality createFromParcel(Parcel source) {
            // A name this enum lacks, such as one added only on the sending side, throws
            // IllegalArgumentException.
            return VideoQuality.valueOf(source.readString());
        }

        @Override
        public VideoQuality[] newArray(int size) {
            return new VideoQuality[size];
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
