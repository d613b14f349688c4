/*
 * A Parcelable record of one frame's byte range in a buffer, given as offset and size, plus its
 * presentation time in microseconds and its flags.
 */
package com.htc.viveglass.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class FrameInfo implements Parcelable {
    public int offset ;
    public int size ;
    public long presentationTimeUs ;
    public int flags ;


    public FrameInfo(int offset, int size, long presentationTimeUs, int flags){
        this.offset = offset;
        this.size = size;
        this.presentationTimeUs = presentationTimeUs;
        this.flags = flags;
    }
    /**
     * Reads int, int, long, int in the exact order writeToParcel writes them; any mismatch would
     * shift every later field.
     */
    protected FrameInfo(Parcel in) {
        offset = in.readInt();
        size = in.readInt();
        presentationTimeUs = in.readLong();
        flags = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(offset);
        dest.writeInt(size);
        dest.writeLong(presentationTimeUs);
        // this.flags is the frame field, while the bare flags in this method is the parameter
        // holding the Parcelable write flags.
        dest.writeInt(this.flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FrameInfo> CREATOR = new Creator<FrameInfo>() {
        @Override
        public FrameInfo createFromParcel(Parcel in) {
            return new FrameInfo(in);
        }

        @Override
        public FrameInfo[] newArray(int size) {
            return new FrameInfo[size];
        }
    };
}
