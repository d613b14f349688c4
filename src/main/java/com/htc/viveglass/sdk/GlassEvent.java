package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Each constant carries one string; LOW_BATTERY holds a sentence while the others hold intent
 * action names, and description is always empty.
 */
public enum GlassEvent implements Parcelable {
    PUT_ON_VR_DEVICE("com.htc.intent.action.PUT_ON"),
    TAKE_OFF_VR_DEVICE("com.htc.intent.action.TAKE_OFF"),
    LOW_BATTERY("the Glasses battery level is low.");

    private String event_name;
    private String description;

    /**
     * Constructor
     */
    private GlassEvent(String event_name) {
        this.event_name = event_name;
        this.description = "";
    }

    /**
     * Constructor
     */
    private GlassEvent(String event_name, String description) {
        this.event_name = event_name;
        this.description = description;
    }

    /**
     * Get Event name
     */
    public String getEventName() {
        return this.event_name;
    }

    /**
     * Get Event description
     */
    String getDescription() {
        return this.description;
    }

    /**
     * flatten this object in to a Parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the constant name is written, so renaming a constant breaks parcels exchanged with
        // a peer still using the old name.
        dest.writeString(name());
    }

    /**
     * Internal method used for creating elements of type GlassEvent
     */
    public static final Parcelable.Creator<GlassEvent> CREATOR = new Parcelable.Creator<GlassEvent>() {
        /**
         * Create a GlassEvent from the Parcel
         */
        @Override
        public GlassEvent createFromParcel(Parcel source) {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // if the parcel string is null.
            return valueOf(source.readString());
        }

        /**
         * Create a new array of the GlassEvent class.
         */
        @Override
        public GlassEvent[] newArray(int size) {
            return new GlassEvent[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation
     */
    @Override
    public int describeContents() {
        // Zero because the parcel holds just one string and no file descriptors.
        return 0;
    }
}
