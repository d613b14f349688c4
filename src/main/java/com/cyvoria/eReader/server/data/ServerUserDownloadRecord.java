/*
 * Carries one download-history entry of fourteen String fields with getter/setter pairs, and lets
 * it cross Android Parcel boundaries. writeToParcel writes the fields in a fixed order, and the
 * protected Parcel constructor reads them back in exactly that order. CREATOR is the hook
 * Android's Parcelable mechanism uses to rebuild instances and arrays. No other constructor is
 * declared, so instances come only from a Parcel through CREATOR or from a subclass.
 */
package com.cyvoria.eReader.server.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerUserDownloadRecord implements Parcelable {
    private String book_id;
    private String ISBN;
    private String book_name;
    private String book_author;
    private String book_cp;
    private String book_category;
    private String book_category_name;
    private String book_cover_huge;
    private String book_cover_larage;
    private String format;
    private String desc;
    /**
     * downloadtime is kept as text. No time parsing or format check happens in this class.
     */
    private String downloadtime;
    private String fix_category;
    private String fix_category_name;

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public String getISBN() {
        return ISBN;
    }

    public void setISBN(String ISBN) {
        this.ISBN = ISBN;
    }

    public String getBook_name() {
        return book_name;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public String getBook_author() {
        return book_author;
    }

    public void setBook_author(String book_author) {
        this.book_author = book_author;
    }

    public String getBook_cp() {
        return book_cp;
    }

    public void setBook_cp(String book_cp) {
        this.book_cp = book_cp;
    }

    public String getBook_category() {
        return book_category;
    }

    public void setBook_category(String book_category) {
        this.book_category = book_category;
    }

    public String getBook_category_name() {
        return book_category_name;
    }

    public void setBook_category_name(String book_category_name) {
        this.book_category_name = book_category_name;
    }

    public String getBook_cover_huge() {
        return book_cover_huge;
    }

    public void setBook_cover_huge(String book_cover_huge) {
        this.book_cover_huge = book_cover_huge;
    }

    public String getBook_cover_larage() {
        return book_cover_larage;
    }

    public void setBook_cover_larage(String book_cover_larage) {
        this.book_cover_larage = book_cover_larage;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDownloadtime() {
        return downloadtime;
    }

    public void setDownloadtime(String downloadtime) {
        this.downloadtime = downloadtime;
    }

    public String getFix_category() {
        return fix_category;
    }

    public void setFix_category(String fix_category) {
        this.fix_category = fix_category;
    }

    public String getFix_category_name() {
        return fix_category_name;
    }

    public void setFix_category_name(String fix_category_name) {
        this.fix_category_name = fix_category_name;
    }

    /**
     * Returning 0 declares that the parcel holds no special objects such as file descriptors; only
     * Strings are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.book_id);
        dest.writeString(this.ISBN);
        dest.writeString(this.book_name);
        dest.writeString(this.book_author);
        dest.writeString(this.book_cp);
        dest.writeString(this.book_category);
        dest.writeString(this.book_category_name);
        dest.writeString(this.book_cover_huge);
        dest.writeString(this.book_cover_larage);
        dest.writeString(this.format);
        dest.writeString(this.desc);
        dest.writeString(this.downloadtime);
        dest.writeString(this.fix_category);
        dest.writeString(this.fix_category_name);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them. Any field added to the class
     * must be read here at the matching position.
     */
    protected ServerUserDownloadRecord(Parcel in) {
        this.book_id = in.readString();
        this.ISBN = in.readString();
        this.book_name = in.readString();
        this.book_author = in.readString();
        this.book_cp = in.readString();
        this.book_category = in.readString();
        this.book_category_name = in.readString();
        this.book_cover_huge = in.readString();
        this.book_cover_larage = in.readString();
        this.format = in.readString();
        this.desc = in.readString();
        this.downloadtime = in.readString();
        this.fix_category = in.readString();
        this.fix_category_name = in.readString();
    }

    /**
     * Android looks up a public static final field named CREATOR to rebuild Parcelable objects, so
     * its name and modifiers must stay as they are.
     */
    public static final Creator<ServerUserDownloadRecord> CREATOR = new Creator<ServerUserDownloadRecord>() {
        @Override
        public ServerUserDownloadRecord createFromParcel(Parcel source) {
            return new ServerUserDownloadRecord(source);
        }

        @Override
        public ServerUserDownloadRecord[] newArray(int size) {
            return new ServerUserDownloadRecord[size];
        }
    };
}
