/*
 * Holds image bytes plus a caller-supplied length and flattens both into a Parcel so they can
 * travel through onImageCaptureResult. writeToParcel and the Parcel constructor must keep the same
 * field order: length, then array count, then the bytes.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ImagePayload implements Parcelable
{

    public int length;

    public byte[] byteArray;

    public ImagePayload(int length, byte[] byteArray)
    {
        this.length = length;
        this.byteArray = byteArray;
    }

    protected ImagePayload(Parcel in) {
        this.length = in.readInt();
        // A count of zero or less leaves byteArray null, so a null array written by writeToParcel
        // comes back as null.
        int byteArrayLength = in.readInt();
        if (byteArrayLength > 0)
        {
            this.byteArray = new byte[byteArrayLength];
            in.readByteArray(this.byteArray);
        }
    }

    @Override
    public int describeContents() {
        return 0;  // Use 0 as default
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.length);
        // A null array is sent as count 0 with no bytes following.
        if(this.byteArray != null) {
            dest.writeInt(this.byteArray.length);
            dest.writeByteArray(this.byteArray);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<ImagePayload> CREATOR = new Creator<ImagePayload>() {
        @Override
        public ImagePayload createFromParcel(Parcel in) {
            return new ImagePayload(in);
        }

        @Override
        public ImagePayload[] newArray(int size) {
            return new ImagePayload[size];
        }
    };
}
