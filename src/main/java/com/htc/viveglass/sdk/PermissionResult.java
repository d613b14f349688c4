/*
 * Makes permission answers Parcelable by writing the constant's name, so they can cross process
 * boundaries as an enum.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer to a permission check or grant. Parceled by constant name.
 */
public enum PermissionResult implements Parcelable {
    GRANT,
    DENIED;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing the name rather than the ordinal keeps parcels independent of the order of the
        // constants.
        dest.writeString(this.name());
    }

    public static final Creator<PermissionResult> CREATOR = new Creator<PermissionResult>() {
        @Override
        public PermissionResult createFromParcel(Parcel in) {
            // valueOf throws for a name this side does not know, and reading an empty parcel gives
            // null, which also throws.
            return PermissionResult.valueOf(in.readString());
        }

        @Override
        public PermissionResult[] newArray(int size) {
            return new PermissionResult[size];
        }
    };
}
