/*
 * Mutable memo record: the constructor fixes the owner, the book and the combined BDId, and every
 * other value arrives through setters or public fields. Position is kept both as chapter and page
 * and as whole-book and in-chapter percentages, and the sync fields sit beside the drawing data.
 * All fields are primitives, String or Boolean, so default Java serialization covers the whole
 * object.
 */
package com.cyvoria.eReader.db.book.data;

import java.io.Serializable;

/**
 * A memo mark on a page: a rectangle stored as fractions of the page (left/top/right/bottom at the
 * given scale), its mask colour, the cut image file and a note. Passed to the memo editor as a
 * Serializable argument.
 */
public class BookMemo implements Serializable {
    /**
     * Row id; it stays 0 until set_id or a direct write gives it one.
     */
    public long _id;

    private String BDId;
    private String userId;
    private String bookId;

    private String contents;
    public String fileName;
    /**
     * An empty string, not null, means no chapter has been set.
     */
    public String chapter = "";
    public int pageNo = -1;
    /**
     * -1 marks an unset percentage, matching pageNo.
     */
    private double percentInChapter = -1;
    private double percent = -1;
    /**
     * pos has no unset marker and starts at 0f, so an unset value reads as 0.
     */
    private float pos;
    /**
     * The rectangle fields and scale start at 0f until set; they are public, so callers may also
     * write them directly.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float scale;
    public String note;
    public String maskColor;
    public String lastModifiedTime;

    public String syncId;
    /**
     * A boxed Boolean, so null is a possible third state; unboxing it directly throws
     * NullPointerException.
     */
    public Boolean isModified;
    /**
     * Starts at -1 like the other unset markers.
     */
    public int syncStatus = -1;

    /**
     * BDId is built as userId + "_" + bookId, like BookMark.
     */
    public BookMemo(String userId, String bookId) {
        // For userId "u1" and bookId "b2" this gives BDId "u1_b2"; nothing else in the class
        // changes BDId.
        this.BDId = userId + "_" + bookId;
        this.userId = userId;
        this.bookId = bookId;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getBDId() {
        return BDId;
    }

    public String getUserId() {
        return userId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    /**
     * setChapter(5) stores "5", so both overloads leave chapter as text.
     */
    public void setChapter(int chapter) {
        this.chapter = String.valueOf(chapter);
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public double getPercentInChapter() {
        return percentInChapter;
    }

    public void setPercentInChapter(double percentInChapter) {
        this.percentInChapter = percentInChapter;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public float getPos() {
        return pos;
    }

    public void setPos(float pos) {
        this.pos = pos;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getMaskColor() {
        return maskColor;
    }

    public void setMaskColor(String maskColor) {
        this.maskColor = maskColor;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getSyncId() {
        return syncId;
    }
}
