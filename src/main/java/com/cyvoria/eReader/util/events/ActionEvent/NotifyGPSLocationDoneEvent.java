/*
 * Bundles a Location, a QR code string and an int request code, all set at construction and
 * exposed only through getters. Because there are no setters, the fields cannot be reassigned
 * afterwards, but the Location reference is stored as given, so the object itself is shared with
 * the sender.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

import android.location.Location;

/**
 * 持續接收 gps 資訊回報事件, 帶出位置資訊
 */
public class NotifyGPSLocationDoneEvent {

    private Location mLocation;
    private String qrCode;
    private int requestCode;

    public NotifyGPSLocationDoneEvent(Location location, String qrCode, int requestCode) {
        this.mLocation = location;
        this.qrCode = qrCode;
        this.requestCode = requestCode;
    }

    public Location getLocation() {
        return mLocation;
    }

    public String getQrCode() {
        return qrCode;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
