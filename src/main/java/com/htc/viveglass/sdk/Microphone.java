/*
 * Lists the two microphone directions, each with a numeric state and a description, and sends a
 * choice across Binder by constant name.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum Microphone implements Parcelable
{
    /**
     * getState returns 1 or 2, but only the name is parceled, so a receiver gets these numbers
     * from its own enum rather than from the Parcel.
     */
    MIC_DIRECTION_TOWARD_USER(1,"use toward user microphone"),
    MIC_DIRECTION_SURROUNDING(2,"use surrounding microphone");

    private int state;
    private String description;

    Microphone(int state, String description)
    {
        this.state = state;
        this.description = description;
    }

    public int getState()
    {
        return state;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;  // Use 0 as default
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
    }

    public static final Creator<Microphone> CREATOR = new Creator<Microphone>() {
        @Override
        public Microphone createFromParcel(Parcel in) {
            return Microphone.valueOf(in.readString());
        }

        @Override
        public Microphone[] newArray(int size) {
            return new Microphone[size];
        }
    };

}
