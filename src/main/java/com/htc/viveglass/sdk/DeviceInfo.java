/*
 * A Parcelable pair of model name and ROM version strings. The Parcel constructor reads the fields
 * in the order writeToParcel writes them, model then rom_version, so the two must change together.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {
    public String model ;
    public String rom_version ;

    /**
     * The no-argument constructor starts with fixed model and version strings; both fields are
     * public and can be set afterwards.
     */
    public DeviceInfo(){
        model = "Glasses 1" ;
        rom_version = "1.0.0";
    }

    protected DeviceInfo(Parcel in) {
        model = in.readString();
        rom_version = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(model);
        dest.writeString(rom_version);
    }

    @Override
    public String toString(){
        // Produces text such as model:Glasses 1,rom_verison:1.0.0 for logging.
        StringBuffer sb = new StringBuffer();
        sb.append("model:").append(model).append(",")
                .append("rom_verison:").append(rom_version);
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
