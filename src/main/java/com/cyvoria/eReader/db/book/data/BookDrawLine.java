/*
 * Mutable record of one marked passage. It is located by chapter and page, by whole-book and
 * in-chapter percentages, and by start and end offsets, and it carries its text, note, colour and
 * sync state. The constructor fixes the owner and the combined BDId, and everything else is filled
 * through setters or the public fields. The public _id, syncId, isModified and syncStatus fields
 * can be read or written directly as well as through their accessors.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * A marked passage (highlight or underline) with an optional note. -1 / null mark unset values,
 * which the partial update form leaves out.
 */
public class BookDrawLine {
    /**
     * Row id; it stays 0 until set_id or a direct write gives it a value.
     */
    public long _id;

    private String BDId;
    private String userId;
    private String bookId;

    /**
     * Set for lines drawn in an article: the article and its type.
     */
    public String articleId;
    /**
     * Boxed so it can be null for lines outside an article, matching the null-means-unset rule.
     */
    public Integer type;

    private String chapter;
    /**
     * -1 is the unset marker, so passing -1 to setPageNo makes the page look unset again.
     */
    private int pageNo = -1;
    public double percent = -1;
    public double percentInChapter = -1;
    private String CFI;
    /**
     * The offsets also start at -1, so an unset start or end can be told apart from a range
     * beginning at 0.
     */
    private int startOffset = -1;
    private int endOffset = -1;
    private int startNodeIndex = -1;
    private String content;
    public String note;
    private String color;
    public String lastModifiedTime;

    public String syncId;
    /**
     * A boxed Boolean, so null is a third state beside true and false; unboxing it directly before
     * a check throws NullPointerException.
     */
    public Boolean isModified;
    /**
     * Starts at -1 like the other unset markers.
     */
    public int syncStatus = -1;

    /**
     * BDId is built as userId + "_" + bookId, like BookMark.
     */
    public BookDrawLine(String userId, String bookId) {
        // For example, userId "u1" and bookId "b2" give BDId "u1_b2". BDId is computed only here,
        // and setUserId or setBookId leave it unchanged.
        this.BDId = userId + "_" + bookId;
        this.userId = userId;
        this.bookId = bookId;
    }

    public long get_id() {
        return _id;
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

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    /**
     * Stores the number as text, so setChapter(3) leaves chapter as "3", the same as
     * setChapter("3").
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

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public double getPercentInChapter() {
        return percentInChapter;
    }

    public void setPercentInChapter(double percentInChapter) {
        this.percentInChapter = percentInChapter;
    }

    public String getCFI() {
        return CFI;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public int getStartNodeIndex() {
        return startNodeIndex;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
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

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public Boolean getIsModified() {
        return isModified;
    }

    public void setIsModified(Boolean isModified) {
        this.isModified = isModified;
    }

    public int getSyncStatus() {
        return syncStatus;
    }
}
