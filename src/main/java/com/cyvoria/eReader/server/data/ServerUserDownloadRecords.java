/*
 * Wraps a list of ServerUserDownloadRecord entries so the whole list can travel through a Parcel.
 * writeList writes the elements, and the Parcel constructor reads them back into a new list using
 * ServerUserDownloadRecord's class loader, so each element is rebuilt through that class's
 * CREATOR.
 */
package com.cyvoria.eReader.server.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ServerUserDownloadRecords implements Parcelable {
    private List<ServerUserDownloadRecord> books;

    public List<ServerUserDownloadRecord> getBooks() {
        return books;
    }

    public void setBooks(List<ServerUserDownloadRecord> books) {
        this.books = books;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.books);
    }

    protected ServerUserDownloadRecords(Parcel in) {
        this.books = new ArrayList<>();
        // Passing ServerUserDownloadRecord's class loader lets readList locate the element class
        // when unparceling.
        in.readList(this.books, ServerUserDownloadRecord.class.getClassLoader());
    }

    public static final Creator<ServerUserDownloadRecords> CREATOR = new Creator<ServerUserDownloadRecords>() {
        @Override
        public ServerUserDownloadRecords createFromParcel(Parcel source) {
            return new ServerUserDownloadRecords(source);
        }

        @Override
        public ServerUserDownloadRecords[] newArray(int size) {
            return new ServerUserDownloadRecords[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for(ServerUserDownloadRecord r : books){
            builder.append(r.getBook_id());
            builder.append(" : ");
            builder.append(r.getBook_name());
            builder.append("\r\n");
        }
        return builder.toString();
    }
}
