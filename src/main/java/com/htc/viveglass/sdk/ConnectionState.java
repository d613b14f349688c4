/*
 * Connection states reported to client callbacks, Parcelable so they can be sent in a Parcel
 * between processes.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum  ConnectionState implements Parcelable {
    DISCONNECTED("DISCONNECTED"),
    CONNECTING("CONNECTING"),
    CONNECTED("CONNECTED"),
    ERROR("ERROR"),
    ERROR_UNREGISTER_APP("ERROR_UNREGISTER_APP"),
    ERROR_UNSUPPORTED_ROM_VERSION("ERROR_UNSUPPORTED_ROM_VERSION");
    /**
     * Each event name equals its constant's own name; getEventName returns it.
     */
    private final String event_name;

    ConnectionState(String s) {
        event_name = s;
    }

    public String getEventName(){
        return event_name;
    }


    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // Written by ordinal, unlike CaptureEvent, which uses the name, so reordering or inserting
        // constants changes what each number means on the reading side.
        dest.writeInt(this.ordinal());
    }

    public static final Creator<ConnectionState> CREATOR = new Creator<ConnectionState>() {
        @Override
        public ConnectionState createFromParcel(Parcel source) {
            // An ordinal outside 0 to 5 throws ArrayIndexOutOfBoundsException.
            return ConnectionState.values()[source.readInt()];
        }

        @Override
        public ConnectionState[] newArray(int size) {
            return new ConnectionState[size];
        }
    };
}
