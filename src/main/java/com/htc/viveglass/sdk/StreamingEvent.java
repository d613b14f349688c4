package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
Streaming events during video or audio streaming
 */
public enum StreamingEvent implements Parcelable {

    /**
     * @hide
     * streaming started event
     */
    STARTED("on_play_start"),

    /**
     * @hide
     * streaming stopped event
     */
    STOPPED("on_play_end"),


    /**
     * @hide
     *  Resource conflict error
     */
    ERROR_RESOURCE_CONFLICT("on_resource_conflict"),

    /**
     * @hide
     * glasses overheating event
     */
    GLASS_OVERHEATING("on_glasses_overheating"),

    /**
     * @hide
     * battery low event
     */
    BATTERY_LOW("on_battery_low"),

    /**
     * @hide
     * streaming unexpected stopped event
     */
    ERROR("on_error");


    /**
     * Parcels carry the constant's ordinal, so reordering or inserting constants changes what a
     * peer built from different source decodes.
     */
    public static final Parcelable.Creator<StreamingEvent> CREATOR = new Parcelable.Creator<StreamingEvent>() {

        @Override
        public StreamingEvent createFromParcel(Parcel source) {
            // An out-of-range int throws ArrayIndexOutOfBoundsException; there is no fallback
            // constant.
            return StreamingEvent.values()[source.readInt()];
        }

        @Override
        public StreamingEvent[] newArray(int size) {
            return new StreamingEvent[size];
        }
    };

    private  StreamingEvent(String event_name){
        this.event_name = event_name;
    }
    /**
     * Event name string delivered alongside the constant, e.g. STARTED maps to "on_play_start".
     */
    private  final String  event_name;

    public String getEventName(){
        return  event_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
