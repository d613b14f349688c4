/*
 * Capture results that can be sent in a Parcel: each is written as its constant name and read back
 * with valueOf, so both sides must share the same names, and an unknown name makes valueOf throw
 * IllegalArgumentException.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum CaptureEvent  implements Parcelable {
    SUCCESS, ERROR, ERROR_RESOURCE_CONFLICT;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
    }

    public static final Creator<CaptureEvent> CREATOR = new Creator<CaptureEvent>() {
        @Override
        public CaptureEvent createFromParcel(Parcel source) {
            String name = source.readString();
            return valueOf(name);
        }

        @Override
        public CaptureEvent[] newArray(int size) {
            return new CaptureEvent[size];
        }
    };
}
