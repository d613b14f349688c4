/*
 * Snapshots one encoded MediaCodec output buffer with its size, timestamp, flags and a config
 * marker, and converts it to and from a flat byte array through Parcel marshalling. toByteArray
 * and fromByteArray go through writeToParcel and the Parcel constructor, which must read fields in
 * the order they are written.
 */
package com.htc.viveglass.sdk;

import android.media.MediaCodec;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

class MediaPayload implements Parcelable {
    static String TAG = "MediaPayload";

    public final byte[] encodedBuffer;
    public final int size;
    public final long presentationTimeUs;
    public final int flags;
    public final boolean isConfig;

    public MediaPayload(ByteBuffer encodedBuffer, MediaCodec.BufferInfo bufferInfo, boolean isConfig) {
        // duplicate shares the buffer's contents but keeps its own position, so filling the array
        // leaves the caller's buffer position untouched. bufferInfo.size bytes are copied,
        // starting at the buffer's current position.
        ByteBuffer data = encodedBuffer.duplicate();
        this.encodedBuffer = new byte[bufferInfo.size];
        data.get(this.encodedBuffer);   // Deep copy to buffer[]
        this.size = bufferInfo.size;
        this.presentationTimeUs = bufferInfo.presentationTimeUs;
        this.flags = bufferInfo.flags;
        this.isConfig = isConfig;
    }

    protected MediaPayload(Parcel in) {
        this.size = in.readInt();
        this.presentationTimeUs = in.readLong();
        this.flags = in.readInt();
        this.isConfig = in.readByte() != 0;
        // The array count is stored before the bytes so the array can be sized before
        // readByteArray fills it.
        int byteArrayLength = in.readInt();
        this.encodedBuffer = new byte[byteArrayLength];
        in.readByteArray(this.encodedBuffer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size);
        dest.writeLong(this.presentationTimeUs);
        dest.writeInt(this.flags);
        dest.writeByte((byte) (this.isConfig ? 1 : 0));
        dest.writeInt(this.encodedBuffer.length);
        dest.writeByteArray(this.encodedBuffer);
    }

    public byte[] toByteArray() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        // Parcel's marshalled form is not meant for persistent storage, so this array suits
        // handing to fromByteArray rather than saving to disk.
        byte[] byteArray = parcel.marshall();
        parcel.recycle();

        Log.d(TAG, "Payload serialized to byte array. Total size: " + byteArray.length);

        return byteArray;
    }

    public static MediaPayload fromByteArray(byte[] byteArray) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(byteArray, 0, byteArray.length);
        // The read position is reset to 0 so the fields are read from the start of the restored
        // bytes.
        parcel.setDataPosition(0);

        MediaPayload payload = CREATOR.createFromParcel(parcel);
        parcel.recycle();

        Log.d(TAG, "Payload restored from byte array. Audio data size: " + payload.size);

        return payload;
    }

    public static final Creator<MediaPayload> CREATOR = new Creator<MediaPayload>() {
        @Override
        public MediaPayload createFromParcel(Parcel in) {
            return new MediaPayload(in);
        }

        @Override
        public MediaPayload[] newArray(int size) {
            return new MediaPayload[size];
        }
    };
}
