/*
 * Lists the glasses permissions and makes them Parcelable, so a value crosses processes as its
 * constant name.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A glasses permission the app can check or request. Parceled by constant name.
 */
public enum Permission implements Parcelable {
    CAMERA,
    MICROPHONE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
    }

    public static final Creator<Permission> CREATOR = new Creator<Permission>() {
        @Override
        public Permission createFromParcel(Parcel in) {
            // valueOf throws for an unknown or null name, so both sides must share the same
            // constants.
            return Permission.valueOf(in.readString());
        }

        @Override
        public Permission[] newArray(int size) {
            return new Permission[size];
        }
    };
}
