/*
 * Enumerates hardware key events, each pairing an intent action string with a description. Only
 * the constant's name is sent across Binder.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum KeyEvent implements Parcelable {

    /**
     * Because only the name is parceled, the receiving side takes event_name and description from
     * its own definition of this enum.
     */
    AIBUTTON("com.htc.intent.action.SHORTPRESS_ACTIONKEY",  "to find my device.");

    private String event_name;
    private String description;

    KeyEvent(String event_name)
    {
        this.event_name = event_name;
        this.description = "";
    }

    KeyEvent(String event_name, String description)
    {
        this.event_name = event_name;
        this.description = description;
    }

    public String getEventName() {
        return event_name;
    }

    String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
    }

    public static final Creator<KeyEvent> CREATOR = new Creator<KeyEvent>() {
        @Override
        public KeyEvent createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException if the string is not the name of a constant
            // in this enum.
            return KeyEvent.valueOf(in.readString());
        }

        @Override
        public KeyEvent[] newArray(int size) {
            return new KeyEvent[size];
        }
    };
}
