/*
 * Single-value enum sent across Binder by constant name. createFromParcel looks the name up with
 * valueOf, which throws IllegalArgumentException for any name this enum does not declare.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum ImageQuality implements Parcelable {

    DEFAULT;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
    }

    public static final Creator<ImageQuality> CREATOR = new Creator<ImageQuality>() {
        @Override
        public ImageQuality createFromParcel(Parcel in) {
            return ImageQuality.valueOf(in.readString());
        }

        @Override
        public ImageQuality[] newArray(int size) {
            return new ImageQuality[size];
        }
    };

}
